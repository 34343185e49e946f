/*
 * Client entry point that runs FirstPersonModelIntegration's setup when the client starts, and
 * holds a shared logger named firstpersoncamera.
 */
package gg.galrivel.firstpersoncamera;

import gg.galrivel.firstpersoncamera.firstpersonintegration.FirstPersonModelIntegration;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Client implements ClientModInitializer {
	public static final Logger LOGGER = LoggerFactory.getLogger("firstpersoncamera");

	@Override
	public void onInitializeClient() {
		FirstPersonModelIntegration.initialize();
	}
}
