/*
 * Checks Transform's offset and server pitch math, and the two push-out amounts beside a wall.
 */
package gg.galrivel.firstpersoncamera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class TransformTest {
	@Test
	void offsetRunsForwardWithThePitchAndDipsOnlyLookingDown() {
		Vec3 up = Transform.getOffset(-90.0F, 0.0F);
		// Worked values: pitch −90 (straight up) gives z −0.1 with no dip, pitch 0 gives z 0.2,
		// and pitch 90 at yaw 90 gives x −0.5 and y −0.1, so a yaw of 90 turns the forward run
		// toward −x.
		assertEquals(-0.1D, up.z, 1.0E-9D);
		assertEquals(0.0D, up.y, 1.0E-9D);
		assertEquals(0.2D, Transform.getOffset(0.0F, 0.0F).z, 1.0E-9D);
		Vec3 down = Transform.getOffset(90.0F, 90.0F);
		assertEquals(-0.5D, down.x, 1.0E-9D);
		assertEquals(-0.1D, down.y, 1.0E-9D);
	}

	@Test
	void serverPitchStaysWithin90BothWays() {
		assertEquals(90.0F, Transform.clampServerPitch(100.0F));
		assertEquals(-90.0F, Transform.clampServerPitch(-120.0F));
	}

	@Test
	void pushOutStopsAtItsLimit() {
		TestWorld world = new TestWorld(0.0F, 60.0F).wall(1);
		world.player.setPos(0.5D, 0.0D, 0.7D);
		Vec3 offset = Transform.getOffset(60.0F, 0.0F);
		// At pitch 60 and 0.3 from the wall the normal push-out stops at 0.12, while the emergency
		// one goes past 0.13, up to 0.35.
		assertEquals(0.12D, Transform.getCameraPushOut(world.level, world.player, world.player.getEyePosition(), offset).length(), 1.0E-9D);
		double emergency = Transform.getEmergencyCameraPushOut(world.level, world.player, world.player.getEyePosition(), offset).length();
		assertTrue(emergency > 0.13D && emergency <= 0.35D + 1.0E-9D, "emergency push " + emergency);
	}
}
