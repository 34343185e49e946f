// Stand-in for Minecraft's GameRenderer (stubs/, see the README): the main camera and the view bob.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;

public class GameRenderer {
	private final Camera mainCamera = new Camera();

	public Camera mainCamera() {
		return this.mainCamera;
	}

	/** Sways the view with the player's walk: sideways by half the bob, and down by up to the whole bob. */
	public void bobView(CameraRenderState camera, PoseStack pose) {
		if(camera.entityRenderState == null || !camera.entityRenderState.isPlayer) return;

		float walk = camera.entityRenderState.backwardsInterpolatedWalkDistance;
		float bob = camera.entityRenderState.bob;
		// Minecraft also tilts the view here, while this stub only translates.
		pose.translate(Mth.sin(walk * (float) Math.PI) * bob * 0.5F, -Math.abs(Mth.cos(walk * (float) Math.PI) * bob), 0.0F);
	}
}
