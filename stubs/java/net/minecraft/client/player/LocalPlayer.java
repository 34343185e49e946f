// Stand-in for Minecraft's LocalPlayer (stubs/, see the README): the client's own player and its connection.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.Connection;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
	public final ClientCommonPacketListenerImpl connection = new ClientCommonPacketListenerImpl(new Connection());

	public LocalPlayer(ClientLevel level) {
		super(level);
	}
}
