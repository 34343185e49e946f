/*
 * Checks how the active camera changes the player's rotation and movement. Only the active camera
 * player may pitch past straight down, to 100, and sent packets still carry at most 90. The body
 * is held back or pushed out where the offset camera would enter a block, whether it turns, walks,
 * falls or leaves the swimming pose, and a push-out keeps the collision flags. On a ladder the
 * climb boost outlasts the loss of wall contact for a few ticks, only while forward input holds
 * and only after contact made on the ladder.
 */
package gg.galrivel.firstpersoncamera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.CameraType;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class MovementTest {
	@Test
	void onlyTheActiveCameraPlayerLooksPastStraightDown() {
		TestWorld world = new TestWorld(0.0F, 0.0F);
		world.player.turn(0.0D, 150.0D);
		// A 150 turn stops at 100, and setXRot(120) also ends at 100, so 100 is the cap for this
		// player; the other player below stops at the usual 90.
		assertEquals(100.0F, world.player.getXRot());
		world.player.setXRot(120.0F);
		assertEquals(100.0F, world.player.getXRot());

		LocalPlayer other = new LocalPlayer(world.level);
		other.turn(0.0D, 150.0D);
		assertEquals(90.0F, other.getXRot());

		world.player.connection.send(new ServerboundMovePlayerPacket.PosRot(0.5D, 0.0D, 0.5D, 0.0F, 100.0F, true, false));
		// The client keeps 100 while the copy the connection received reads 90.
		assertEquals(90.0F, ((ServerboundMovePlayerPacket) world.player.connection.getConnection().received.get(0)).getXRot());

		TestWorld.MINECRAFT.options.setCameraType(CameraType.THIRD_PERSON_BACK);
		world.player.turn(0.0D, 0.0D);
		// In third person even a zero turn pulls the held 100 back to 90.
		assertEquals(90.0F, world.player.getXRot());
	}

	@Test
	void turningTowardAWallPushesTheBodyBackWithinTheLimitAndKeepsItsState() {
		TestWorld world = new TestWorld(180.0F, 0.0F).wall(1);
		world.player.setPos(0.5D, 0.0D, 0.7D);
		// At z 0.7 the box already meets the wall at z 1, so this small move lands on the floor
		// and hits the wall, setting onGround and horizontalCollision.
		world.player.move(MoverType.SELF, new Vec3(0.0D, -0.1D, 0.1D));
		assertTrue(world.player.onGround() && world.player.horizontalCollision);

		world.player.turn(180.0D, 0.0D);
		// The push-out moves the body back by more than 0.01 and by at most 0.12, the limit that
		// TransformTest also checks.
		assertTrue(world.player.getZ() < 0.7D - 0.01D && world.player.getZ() >= 0.7D - 0.12D - 1.0E-9D, "z " + world.player.getZ());
		assertTrue(world.player.onGround() && world.player.horizontalCollision && world.player.verticalCollision
			&& world.player.verticalCollisionBelow);
	}

	@Test
	void walkingIntoAWallStopsWhereTheCameraStaysClear() {
		TestWorld world = new TestWorld(0.0F, 0.0F).wall(1);
		world.player.move(MoverType.SELF, new Vec3(0.0D, 0.0D, 0.4D));
		// From z 0.5 a 0.4 step would end at z 0.7, with the box touching the wall; with the
		// camera ahead of the eye the body must stop at least 0.05 sooner.
		assertTrue(world.player.getZ() < 0.7D - 0.05D, "z " + world.player.getZ());
		assertTrue(world.camera().z < 1.0D);

		world.player.move(MoverType.SELF, new Vec3(0.3D, 0.0D, 0.0D));
		// Motion along the wall is not shortened: x goes from 0.5 to exactly 0.8.
		assertEquals(0.8D, world.player.getX(), 1.0E-9D);
	}

	@Test
	void fallingWithTheCameraIntoAWallPushesTheBodyOut() {
		TestWorld world = new TestWorld(0.0F, 0.0F);
		for(int x = -8; x <= 8; x++) world.level.setBlock(x, 1, 1, true);
		world.player.setPos(0.5D, 1.0D, 0.7D);
		world.player.move(MoverType.SELF, new Vec3(0.0D, -1.0D, 0.0D));
		// The fall reaches the floor at y 0 unblocked, yet the body must end farther from the row
		// at z 1 than it started.
		assertEquals(0.0D, world.player.getY(), 1.0E-9D);
		assertTrue(world.player.getZ() < 0.7D - 0.01D, "z " + world.player.getZ());
	}

	@Test
	void leavingTheSwimmingPoseLookingDownPushesTheBodyOffALowBlock() {
		// Only the body-high camera volume of the post-swimming transition reaches the block at the feet.
		for(float pitch : new float[] {30.0F, -30.0F}) {
			TestWorld world = new TestWorld(0.0F, pitch);
			for(int x = -8; x <= 8; x++) world.level.setBlock(x, 0, 1, true);
			world.player.setPose(Pose.SWIMMING);
			world.player.setPos(0.5D, 0.0D, 0.7D);
			// The standing pose is set after the position, so the change of pose is the step whose
			// effect the assertion checks.
			world.player.setPose(Pose.STANDING);
			// Pitch 30 looks down and must push the body back; pitch −30 looks up and must leave
			// it at z 0.7.
			assertEquals(pitch > 0.0F, world.player.getZ() < 0.7D - 0.01D, "pitch " + pitch + ": z " + world.player.getZ());
		}
	}

	/** Ticks once at the given distance from the wall at z 1, and gives the climb speed for the next tick. */
	private static double climbAfterTick(TestWorld world, double z) {
		world.player.setPos(world.player.getX(), world.player.getY(), z);
		world.player.tick();
		return world.player.getVerticalSpeed();
	}

	/** A ladder up from the player's feet against the wall, with forward input. */
	private static TestWorld ladder() {
		TestWorld world = new TestWorld(0.0F, 0.0F).wall(1);
		// The false flag places ladder blocks in column x 0, z 0, the one the player stands in at
		// (0.5, 0.5).
		for(int y = 0; y < 8; y++) world.level.setBlock(0, y, 0, false);
		world.player.zza = 1.0F;
		return world;
	}

	@Test
	void ladderClimbOutlastsTheWallContactWhileTheInputHolds() {
		for(float input : new float[] {1.0F, 0.0F}) {
			TestWorld world = ladder();
			// z 0.7 is where the box meets the wall, so this tick climbs and the next speed is
			// 0.2.
			assertEquals(0.2D, climbAfterTick(world, 0.7D));
			world.player.zza = input;
			// Off the wall at z 0.4 and with input 1 the boost holds 0.2 for three more ticks;
			// with input 0 the loop is skipped, and the next assertion already expects 0.
			for(int tick = 0; tick < 3 && input > 0.0F; tick++) assertEquals(0.2D, climbAfterTick(world, 0.4D), "tick " + tick);
			assertEquals(0.0D, climbAfterTick(world, 0.4D));
		}

		// Off a ladder the contact opens no window for the ladder that follows.
		TestWorld world = ladder();
		// The contact tick happens at x 2.5, outside the ladder column, so going back onto the
		// ladder away from the wall climbs at 0 at once.
		world.player.setPos(2.5D, 0.0D, 0.7D);
		climbAfterTick(world, 0.7D);
		world.player.setPos(0.5D, 0.0D, 0.4D);
		assertEquals(0.0D, climbAfterTick(world, 0.4D));
	}
}
