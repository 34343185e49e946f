// Stand-in for Minecraft's CameraRenderState (stubs/, see the README): what a frame knows of the camera and its entity.
package net.minecraft.client.renderer.state.level;

import org.joml.Quaternionf;

public class CameraRenderState {
	public EntityRenderState entityRenderState = new EntityRenderState();
	public Quaternionf orientation = new Quaternionf();

	public static class EntityRenderState {
		public boolean isPlayer;
		public float bob;
		public float backwardsInterpolatedWalkDistance;
	}
}
