// Stand-in for Fabric Loader (stubs/, see the README): the mods are the fabric.mod.json files on the class path.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class FabricLoaderImpl implements FabricLoader {
	public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
	private final Set<String> modIds = new HashSet<>();
	private final List<String> mixinConfigs = new ArrayList<>();
	private final List<String> clientEntrypoints = new ArrayList<>();

	private FabricLoaderImpl() {
		try {
			for(URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("fabric.mod.json"))) {
				try(Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
					JsonObject mod = new JsonParser().parse(reader).getAsJsonObject();
					this.modIds.add(mod.get("id").getAsString());
					if(mod.has("mixins")) {
						// Only plain string entries are read here, unlike Fabric Loader, which
						// also accepts an object with a config and an environment.
						for(JsonElement config : mod.getAsJsonArray("mixins")) this.mixinConfigs.add(config.getAsString());
					}
					if(mod.has("entrypoints") && mod.getAsJsonObject("entrypoints").has("client")) {
						// Each entry is read as a class name, unlike Fabric Loader, which also
						// accepts objects with an adapter and Class::member references.
						for(JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) this.clientEntrypoints.add(entrypoint.getAsString());
					}
				}
			}
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public boolean isModLoaded(String id) {
		return this.modIds.contains(id);
	}

	List<String> getMixinConfigs() {
		return this.mixinConfigs;
	}

	/** Called by the game as it is created: runs each mod's client entry point. */
	public void startClient() {
		for(String entrypoint : this.clientEntrypoints) {
			try {
				Class<?> type = Class.forName(entrypoint, true, ClassLoader.getSystemClassLoader());
				((ClientModInitializer) type.getConstructor().newInstance()).onInitializeClient();
			} catch(ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot start " + entrypoint, e);
			}
		}
	}
}
