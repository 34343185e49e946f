/*
 * Checks what the mod's start leaves in place and when its camera work switches off. After start
 * the use packet implements UseItemRayPacket, FirstPersonModel's offsets read −25, −27 and −20,
 * and exactly one offset handler is registered. That handler brings the managed offsets back when
 * they are edited, both in the live config and in the saved settings. Freecam or a third-person
 * camera turns off all three jobs checked here: the camera offset, the pick from the camera and
 * the push-out.
 */
package gg.galrivel.firstpersoncamera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.tr7zw.firstperson.FirstPersonModelCore;
import dev.tr7zw.firstperson.api.FirstPersonAPI;

import gg.galrivel.firstpersoncamera.firstpersonintegration.FirstPersonModelIntegration;

import net.minecraft.client.CameraType;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.xolt.freecam.Freecam;

import org.junit.jupiter.api.Test;

class ModStartTest {
	private static final FirstPersonModelCore.Config CONFIG = FirstPersonModelCore.instance.getConfig();

	@Test
	void startAppliesTheMixinsAndSetsUpFirstPersonModel() {
		assertTrue(TestWorld.MINECRAFT != null && UseItemRayPacket.class.isAssignableFrom(ServerboundUseItemPacket.class));
		assertEquals(List.of(-25, -27, -20), List.of(CONFIG.xOffset, CONFIG.sneakXOffset, CONFIG.sitXOffset));
		assertEquals(1, FirstPersonAPI.getPlayerOffsetHandlers().size());
	}

	@Test
	void firstPersonModelHandlerCancelsOnlyAChangedOffsetAndRestoresIt() {
		TestWorld world = new TestWorld(0.0F, 0.0F);
		LocalPlayer sneaking = new LocalPlayer(world.level);
		sneaking.setShiftKeyDown(true);
		LocalPlayer riding = new LocalPlayer(world.level);
		riding.startRiding(world.player);
		// The stub divides the hundredths by 100, so −25, −27 and −20 give −0.25 standing, −0.27
		// sneaking and −0.20 riding.
		assertEquals(-0.25D, FirstPersonModelCore.instance.getBodyOffset(world.player, 1.0F).x, 1.0E-9D);
		assertEquals(-0.27D, FirstPersonModelCore.instance.getBodyOffset(sneaking, 1.0F).x, 1.0E-9D);
		assertEquals(-0.20D, FirstPersonModelCore.instance.getBodyOffset(riding, 1.0F).x, 1.0E-9D);

		CONFIG.xOffset = -10;
		// With xOffset edited to −10 the result is still −0.25: −0.10 from the edited value plus a
		// −0.15 correction from the handler, and the field itself reads −25 again after the call.
		assertEquals(-0.10D - 0.15D, FirstPersonModelCore.instance.getBodyOffset(world.player, 1.0F).x, 1.0E-9D);
		assertEquals(-25, CONFIG.xOffset);

		CONFIG.sitXOffset = 5;
		FirstPersonModelIntegration.applyManagedOffsets();
		assertEquals(-20, CONFIG.sitXOffset);
		// In the stub the saved copy changes only through writeSettings, so −20 here shows that
		// applyManagedOffsets saved the restored value.
		assertEquals(-20, FirstPersonModelCore.instance.getSavedConfig().sitXOffset);
	}

	@Test
	void freecamOrADetachedCameraTurnsTheCameraJobsOff() {
		// State 0 is plain first person, state 1 has Freecam toggled on, and state 2 uses the
		// third-person back camera.
		for(int state = 0; state < 3; state++) {
			TestWorld world = new TestWorld(0.0F, 30.0F).wall(1);
			world.player.setPos(0.5D, 0.0D, 0.7D);
			if(state == 1) Freecam.toggle();
			if(state == 2) TestWorld.MINECRAFT.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			try {
				Vec3 eye = world.player.getEyePosition();
				Vec3 camera = world.camera();
				TestWorld.MINECRAFT.pick(1.0F);
				HitResult hit = TestWorld.MINECRAFT.hitResult;
				// The one-degree turn gives the push-out a chance to act; the last assertion then
				// checks whether the body left z 0.7.
				world.player.turn(0.0D, 1.0D);
				boolean on = state == 0;
				assertEquals(on, camera.distanceTo(eye) > 0.1D, "camera offset in state " + state);
				// The player stands at z 0.7, 0.3 from the wall face at z 1, so a pick from the
				// eye at pitch 30 lands 0.3 × tan 30° ≈ 0.173 below eye height; only a pick from
				// the camera lands elsewhere.
				assertEquals(on, Math.abs(hit.getLocation().y - (eye.y - 0.3D * Math.tan(Math.toRadians(30.0D)))) > 0.01D, "pick in state " + state);
				assertEquals(on, world.player.getZ() < 0.7D, "push-out in state " + state);
			} finally {
				// Freecam is global, so it is toggled back off even when an assertion fails, and
				// later tests start without it.
				if(state == 1) Freecam.toggle();
			}
		}
	}
}
