package gg.galrivel.firstpersoncamera;

import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/** A floor of full blocks at y -1, with the local player standing on it at (0.5, 0, 0.5) in first person. */
final class TestWorld {
	/**
	 * One game instance is shared by every test. Each TestWorld repoints its level, player and
	 * camera.
	 */
	static final Minecraft MINECRAFT = Minecraft.getInstance() == null ? new Minecraft() : Minecraft.getInstance();
	final ClientLevel level = new ClientLevel();
	final LocalPlayer player = new LocalPlayer(this.level);

	TestWorld(float yaw, float pitch) {
		for(int x = -8; x <= 8; x++) {
			for(int z = -8; z <= 8; z++) this.level.setBlock(x, -1, z, true);
		}
		MINECRAFT.level = this.level;
		MINECRAFT.player = this.player;
		// This clears the pick left by an earlier test.
		MINECRAFT.hitResult = null;
		MINECRAFT.setCameraEntity(this.player);
		MINECRAFT.options.setCameraType(CameraType.FIRST_PERSON);
		this.player.setPos(0.5D, 0.0D, 0.5D);
		this.player.setYRot(yaw);
		this.player.setXRot(pitch);
		// The camera is updated once so a test never reads one placed for the previous player.
		this.camera();
	}

	/** A wall across X from the floor up, filling z to z + 1. */
	TestWorld wall(int z) {
		for(int x = -8; x <= 8; x++) {
			// The wall is three blocks high, so it spans the eye height of 1.62 and the camera's
			// reach.
			for(int y = 0; y < 3; y++) this.level.setBlock(x, y, z, true);
		}
		return this;
	}

	Vec3 camera() {
		MINECRAFT.gameRenderer.mainCamera().update(DeltaTracker.ONE);
		return MINECRAFT.gameRenderer.mainCamera().position();
	}
}
