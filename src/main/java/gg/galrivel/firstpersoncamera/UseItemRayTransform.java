package gg.galrivel.firstpersoncamera;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The crosshair is picked from the offset camera, but the server casts a used item's ray from its
 * own copy of the eye along the use packet's rotation. Each use packet gets a plan: the body moves
 * toward the camera as far as it really can, and the use aims from there at the crosshair target.
 */
public class UseItemRayTransform {
	// How far, in blocks, the server's ray may end from the target and still count as reaching it.
	private static final double TARGET_EPS = 1.0E-3D;
	/**
	 * Holds one plan at a time. It matches only the packet it names, by identity, and is dropped
	 * when the next use packet is planned or after the move back.
	 */
	private static UseAimPlan plan;

	private record UseAimPlan(Packet<?> packet, Vec3 move, float yaw, float pitch) {}

	/**
	 * Plans a use packet; true, and no plan, when the server's ray along the aim would not end at
	 * the target: it meets a block before it, or the target is a block it does not reach.
	 */
	public static boolean cancelUsePacketIfNeeded(Packet<?> packet) {
		// Only use packets get a plan. Any other packet passes through and leaves the current plan
		// in place.
		if(!(packet instanceof ServerboundUseItemPacket)) return false;

		// This is cleared before any early return, so a plan from an earlier use cannot outlive
		// this packet.
		plan = null;
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft.player;
		// When no camera offset is active, the use goes out unchanged and without moves.
		if(player == null || !Transform.isActiveCameraEntity(minecraft, player)) return false;

		Level level = player.level();
		Vec3 eye = player.getEyePosition();
		// The origin is the camera position: the eye plus the offset, cut short by blocks.
		Vec3 origin = eye.add(Transform.clampOffset(level, player, eye, Transform.getOffset(player.getXRot(), player.getYRot())));
		double reach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
		HitResult hit = minecraft.hitResult;
		boolean hasTarget = hit != null && hit.getType() != HitResult.Type.MISS;
		// With no target, aim at the point reach blocks along the camera's view.
		Vec3 target = hasTarget ? hit.getLocation() : origin.add(player.getViewVector(1.0F).scale(reach));

		// This is how far the body can really move toward the camera. In the test, a one-block
		// step stops it at z 0.8 while the camera passes over.
		Vec3 move = Entity.collideBoundingBox(player, origin.subtract(eye), player.getBoundingBox(), level, List.of());
		Vec3 serverEye = eye.add(move);
		Vec3 aim = target.subtract(serverEye);
		HitResult serverHit = level.clip(new ClipContext(serverEye, serverEye.add(aim.normalize().scale(reach)),
			ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
		// A block target needs the server ray to hit a block within 0.001 of it. Otherwise the
		// server ray must not stop more than 0.001 short of the target.
		boolean endsAtTarget = (hasTarget && hit.getType() == HitResult.Type.BLOCK)
			? serverHit.getType() == HitResult.Type.BLOCK && serverHit.getLocation().distanceTo(target) < TARGET_EPS
			: serverHit.getType() == HitResult.Type.MISS || serverHit.getLocation().distanceTo(serverEye) > aim.length() - TARGET_EPS;
		if(!endsAtTarget) return true;

		// Yaw 0 faces +z and positive pitch looks down. For example, aim (0, -1, 1) gives yaw 0
		// and pitch 45.
		float yaw = (float) Math.toDegrees(Math.atan2(-aim.x, aim.z));
		float pitch = (float) Math.toDegrees(Math.atan2(-aim.y, Math.sqrt(aim.x * aim.x + aim.z * aim.z)));
		plan = new UseAimPlan(packet, move, yaw, pitch);
		return false;
	}

	/**
	 * Call this after cancelUsePacketIfNeeded has planned this same packet. It does nothing for
	 * any other packet.
	 */
	public static void applyUseAimPlanToPacket(Packet<?> packet) {
		if(plan != null && plan.packet() == packet) {
			((UseItemRayPacket) packet).fpc$setRotation(plan.yaw(), plan.pitch());
		}
	}

	/**
	 * The body moves to the planned spot, with the use's rotation, ahead of the use. The move is
	 * skipped when the planned shift is under 1e-6 blocks.
	 */
	public static void sendPreUseMoveBeforeUsePacket(Packet<?> packet) {
		if(plan != null && plan.packet() == packet && plan.move().lengthSqr() > 1.0E-12D) {
			sendMove(Minecraft.getInstance().player, plan.move(), plan.yaw(), plan.pitch());
		}
	}

	/**
	 * After the use, this ends the plan and sends the real position and rotation back to the
	 * server.
	 */
	public static void restoreMoveAfterUsePacket(Packet<?> packet) {
		if(plan != null && plan.packet() == packet) {
			plan = null;
			LocalPlayer player = Minecraft.getInstance().player;
			sendMove(player, Vec3.ZERO, player.getYRot(), player.getXRot());
		}
	}

	private static void sendMove(LocalPlayer player, Vec3 move, float yaw, float pitch) {
		// The position sent is the client's own position plus move, so Vec3.ZERO sends the real
		// one.
		player.connection.send(new ServerboundMovePlayerPacket.PosRot(player.getX() + move.x, player.getY() + move.y,
			player.getZ() + move.z, yaw, pitch, player.onGround(), player.horizontalCollision));
	}
}
