/*
 * Checks where the camera sits, where the crosshair is picked from, and how view bob behaves, each
 * in a small world built by TestWorld. The camera sits at Transform's full offset in the open and
 * a shorter one before a wall. The crosshair ray starts at the camera and keeps to entity reach
 * and to blocks in the way. The bob's m31 translation shrinks frame by frame beside a wall. Each
 * new TestWorld rebinds the shared MINECRAFT instance, so no world carries over into the next.
 */
package gg.galrivel.firstpersoncamera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CameraTest {
	@Test
	void cameraSitsAtTheOffsetInTheOpenAndShrinksItBeforeAWall() {
		TestWorld open = new TestWorld(0.0F, 30.0F);
		Vec3 fullOffset = Transform.getOffset(30.0F, 0.0F);
		assertEquals(0.0D, open.camera().distanceTo(open.player.getEyePosition().add(fullOffset)), 1.0E-9D);

		TestWorld walled = new TestWorld(0.0F, 30.0F).wall(1);
		Vec3 offset = walled.camera().subtract(walled.player.getEyePosition());
		// The wall at z 1 cuts the forward offset short: it stays positive but is at least 0.01
		// below the full value, and the camera stays outside the block.
		assertTrue(offset.z > 0.0D && offset.z < fullOffset.z - 0.01D, "horizontal offset " + offset.z);
		assertTrue(walled.camera().z < 1.0D);
	}

	@Test
	void crosshairIsPickedFromTheCamera() {
		TestWorld world = new TestWorld(0.0F, 30.0F).wall(2);
		Vec3 camera = world.camera();
		TestWorld.MINECRAFT.pick(1.0F);
		Vec3 hit = TestWorld.MINECRAFT.hitResult.getLocation();
		assertEquals(2.0D, hit.z, 1.0E-9D);
		// At pitch 30 the ray falls tan 30° ≈ 0.577 per block forward, so from the camera it drops
		// (2 − camera.z) × 0.577 before it meets the wall face at z 2.
		assertEquals(camera.y - (2.0D - camera.z) * Math.tan(Math.toRadians(30.0D)), hit.y, 1.0E-6D);

		world = new TestWorld(0.0F, 0.0F);
		LocalPlayer inFront = new LocalPlayer(world.level);
		inFront.setPos(0.5D, 0.0D, 2.5D);
		world.level.addEntity(inFront);
		TestWorld.MINECRAFT.pick(1.0F);
		assertSame(inFront, TestWorld.MINECRAFT.crosshairPickEntity);

		inFront.setPos(0.5D, 0.0D, 4.5D);
		TestWorld.MINECRAFT.pick(1.0F);
		// At z 4.5 the entity is past the entity reach, and with no wall in front the whole pick
		// is a miss.
		assertNull(TestWorld.MINECRAFT.crosshairPickEntity, "beyond the entity reach");
		assertEquals(HitResult.Type.MISS, TestWorld.MINECRAFT.hitResult.getType());

		// A wall face at z 2 now stands between the camera and the entity at z 3.5, so the block
		// is picked and the entity is not.
		world.wall(2);
		inFront.setPos(0.5D, 0.0D, 3.5D);
		TestWorld.MINECRAFT.pick(1.0F);
		assertNull(TestWorld.MINECRAFT.crosshairPickEntity);
		assertEquals(HitResult.Type.BLOCK, TestWorld.MINECRAFT.hitResult.getType());
	}

	private static float bobLeft(CameraRenderState state) {
		PoseStack pose = new PoseStack();
		TestWorld.MINECRAFT.gameRenderer.bobView(state, pose);
		return pose.pose().m31();
	}

	@Test
	void viewBobFadesNearAWallOnly() throws InterruptedException {
		CameraRenderState state = new CameraRenderState();
		state.entityRenderState.isPlayer = true;
		state.entityRenderState.bob = 0.1F;
		state.entityRenderState.backwardsInterpolatedWalkDistance = 0.3F;
		// Expected full sway: cos(0.3π) ≈ 0.588, times bob 0.1 ≈ 0.0588, negated to about −0.0588.
		float fullBob = -Math.abs((float) Math.cos(0.3D * Math.PI) * 0.1F);
		new TestWorld(0.0F, 0.0F);
		assertEquals(fullBob, bobLeft(state), 1.0E-6F);

		new TestWorld(0.0F, 0.0F).wall(1);
		float previous = fullBob;
		for(int frame = 0; frame < 3; frame++) {
			// After each 20 ms pause the sway must be more than 1e-4 smaller in size than on the
			// frame before, so the fade has to keep going for at least three frames.
			Thread.sleep(20L);
			float left = bobLeft(state);
			assertTrue(Math.abs(left) < Math.abs(previous) - 1.0E-4F, "frame " + frame + ": " + left);
			previous = left;
		}
	}
}
