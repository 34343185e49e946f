// Stand-in for Minecraft's Camera (stubs/, see the README): placed at the camera entity's eye, with its rotation.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
	private Vec3 position = Vec3.ZERO;
	private float xRot;
	private float yRot;
	private boolean detached;

	/** The camera is detached when the camera type is not first person. */
	public void update(DeltaTracker deltaTracker) {
		Minecraft minecraft = Minecraft.getInstance();
		Entity entity = minecraft.getCameraEntity();
		float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
		this.detached = !minecraft.options.getCameraType().isFirstPerson();
		this.xRot = entity.getXRot(partialTick);
		this.yRot = entity.getYRot(partialTick);
		// Always the eye, even when detached; Minecraft moves a detached camera back from the eye.
		this.position = entity.getEyePosition(partialTick);
	}

	public Vec3 position() {
		return this.position;
	}

	public boolean isDetached() {
		return this.detached;
	}
}
