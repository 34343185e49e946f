/*
 * Checks the path a use packet takes through UseItemRayTransform. With the active camera, one use
 * goes out as three packets: a move to the spot the body can reach, the use aimed from there at
 * the crosshair target, and a move back. A use whose server ray cannot land on the target is
 * dropped, and without the active camera the use passes alone and unchanged.
 */
package gg.galrivel.firstpersoncamera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class UseItemRayTransformTest {
	/**
	 * It picks first so hitResult is fresh for the plan, sends a use with the player's own
	 * rotation, and returns every packet the connection recorded.
	 */
	private static List<Packet<?>> use(TestWorld world) {
		TestWorld.MINECRAFT.pick(1.0F);
		world.player.connection.send(new ServerboundUseItemPacket(world.player.getYRot(), world.player.getXRot()));
		return world.player.connection.getConnection().received;
	}

	@Test
	void useInTheOpenMovesTheBodyAimsAtTheTargetAndMovesBack() {
		TestWorld world = new TestWorld(0.0F, 60.0F);
		List<Packet<?>> received = use(world);
		assertEquals(3, received.size());
		ServerboundMovePlayerPacket before = assertInstanceOf(ServerboundMovePlayerPacket.class, received.get(0));
		ServerboundUseItemPacket use = assertInstanceOf(ServerboundUseItemPacket.class, received.get(1));
		ServerboundMovePlayerPacket after = assertInstanceOf(ServerboundMovePlayerPacket.class, received.get(2));

		// In the open the body moves all the way to the camera's horizontal spot, z 0.5 plus the
		// offset's z, with no change in height.
		assertEquals(0.5D + Transform.getOffset(60.0F, 0.0F).z, before.getZ(), 1.0E-9D);
		assertEquals(0.0D, before.getY(), 1.0E-9D);
		// The server's eye is rebuilt from the move packet using 1.62, the standing eye height
		// above the feet.
		Vec3 serverEye = new Vec3(before.getX(), before.getY() + 1.62D, before.getZ());
		Vec3 aim = TestWorld.MINECRAFT.hitResult.getLocation().subtract(serverEye);
		assertEquals(Math.toDegrees(Math.atan2(-aim.y, Math.hypot(aim.x, aim.z))), use.getXRot(), 1.0E-3D);
		// The pre-use move already carries the use's pitch, so the server faces the aim before the
		// use arrives.
		assertEquals(use.getXRot(), before.getXRot());
		assertEquals(0.5D, after.getZ());
		// The move back restores z 0.5 and the player's own pitch 60.
		assertEquals(60.0F, after.getXRot());

		TestWorld steep = new TestWorld(0.0F, 100.0F);
		assertEquals(100.0F, steep.player.getXRot());
		received = use(steep);
		assertEquals(3, received.size());
		// At pitch 100 the use pitch must fit within 90, and the return move sends 90 while the
		// player keeps 100.
		assertTrue(((ServerboundUseItemPacket) received.get(1)).getXRot() <= 90.0F);
		assertEquals(90.0F, ((ServerboundMovePlayerPacket) received.get(2)).getXRot());
	}

	@Test
	void useIsNotSentWhenTheServerCannotReachTheTargetFromWhereTheBodyCanGo() {
		// A step of one block stops the body at z 0.8, but the camera passes over it; the floor it
		// looks at lies just within reach of the camera.
		TestWorld world = new TestWorld(0.0F, 21.3F);
		for(int x = -8; x <= 8; x++) world.level.setBlock(x, 0, 1, true);
		TestWorld.MINECRAFT.pick(1.0F);
		assertEquals(HitResult.Type.BLOCK, TestWorld.MINECRAFT.hitResult.getType());
		// The server ray from where the body stops meets the step before it reaches the floor
		// target, so the use is cancelled and nothing at all is sent.
		assertEquals(List.of(), use(world));
	}

	@Test
	void useWithoutTheActiveCameraPassesUnchanged() {
		TestWorld world = new TestWorld(10.0F, 60.0F);
		TestWorld.MINECRAFT.options.setCameraType(CameraType.THIRD_PERSON_BACK);
		List<Packet<?>> received = use(world);
		// THIRD_PERSON_BACK makes the camera inactive, so no plan is made, and yaw 10 and pitch 60
		// go out as given.
		assertEquals(1, received.size());
		ServerboundUseItemPacket use = (ServerboundUseItemPacket) received.get(0);
		assertEquals(10.0F, use.getYRot());
		assertEquals(60.0F, use.getXRot());
	}
}
