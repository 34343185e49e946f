// Stand-in for the FirstPersonModel mod's API (stubs/, see the README): keeps the registered offset handlers.
package dev.tr7zw.firstperson.api;

import java.util.ArrayList;
import java.util.List;

public class FirstPersonAPI {
	private static final List<PlayerOffsetHandler> PLAYER_OFFSET_HANDLERS = new ArrayList<>();

	public static void registerPlayerHandler(Object handler) {
		if(handler instanceof PlayerOffsetHandler offsetHandler) PLAYER_OFFSET_HANDLERS.add(offsetHandler);
	}

	public static List<PlayerOffsetHandler> getPlayerOffsetHandlers() {
		return PLAYER_OFFSET_HANDLERS;
	}
}
