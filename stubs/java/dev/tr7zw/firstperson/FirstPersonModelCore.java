// Stand-in for the FirstPersonModel mod's core (stubs/, see the README): its config, and the body offset it computes
// for a player, run through every registered handler.
package dev.tr7zw.firstperson;

import dev.tr7zw.firstperson.api.FirstPersonAPI;
import dev.tr7zw.firstperson.api.PlayerOffsetHandler;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

public class FirstPersonModelCore {
	public static FirstPersonModelCore instance = new FirstPersonModelCore();
	private final Config config = new Config();
	private Config savedConfig = new Config();

	public Config getConfig() {
		return this.config;
	}

	public void writeSettings() {
		this.savedConfig = new Config();
		this.savedConfig.xOffset = this.config.xOffset;
		this.savedConfig.sneakXOffset = this.config.sneakXOffset;
		this.savedConfig.sitXOffset = this.config.sitXOffset;
	}

	public Config getSavedConfig() {
		return this.savedConfig;
	}

	/** The sideways shift of the body for the player's pose, in blocks, after every handler. */
	public Vec3 getBodyOffset(Entity player, float delta) {
		int offset = player.getPose() == Pose.CROUCHING || player.isShiftKeyDown() ? this.config.sneakXOffset
			: player.isPassenger() ? this.config.sitXOffset : this.config.xOffset;
		Vec3 original = new Vec3(offset / 100.0D, 0.0D, 0.0D);
		Vec3 current = original;
		for(PlayerOffsetHandler handler : FirstPersonAPI.getPlayerOffsetHandlers()) {
			current = handler.applyOffset(player, delta, original, current);
		}
		return current;
	}

	public static class Config {
		public int xOffset;
		public int sneakXOffset;
		public int sitXOffset;
	}
}
