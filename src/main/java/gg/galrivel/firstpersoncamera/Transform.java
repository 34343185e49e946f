/*
 * Builds a first-person camera offset from pitch and yaw, and keeps that camera, and the entity
 * carrying it, out of block collision shapes. getMovementCollisionProxy turns each offset into a
 * proxy whose center stays inside the body box and whose horizontal segment reaches forward to the
 * camera. Every clear test, push-out and movement limit sizes a query box from that proxy and
 * scores each block AABB with getHorizontalProxyBoxPushOut. Offset clamps and push-outs bisect
 * over scale factors, and movement is limited one axis at a time in both X/Z orders. Static fields
 * hold a coyote-climb window and a post-swimming window, each keyed to one entity id and tick,
 * plus a flag raised only during moveEntityForCameraTurnPush and a reflective Freecam check.
 */
package gg.galrivel.firstpersoncamera;

import java.lang.reflect.Method;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Transform {
	/**
	 * Default side and vertical radius of the proxy, and the upper bound for the body-contained
	 * side radius.
	 */
	private static final double CAMERA_RADIUS = 0.18D;
	/**
	 * Added to the proxy reach beyond the horizontal offset length, so the segment extends past
	 * the camera point.
	 */
	private static final double CAMERA_NEAR_PLANE_GUARD = 0.08D;
	private static final double EPS = 0.02D;
	/**
	 * Extra radius for movement clear checks and default push steps; also subtracted from the
	 * diagonal slack in getBodyContainedSideRadius.
	 */
	private static final double CLEAR_EPS = 0.005D;
	/**
	 * Caps the total length of a normal push-out; EMERGENCY_CAMERA_PUSH_MAX is the larger cap for
	 * getEmergencyCameraPushOut.
	 */
	private static final double CAMERA_PUSH_MAX = 0.12D;
	private static final double EMERGENCY_CAMERA_PUSH_MAX = 0.35D;
	/**
	 * Floor for body half widths, so narrow boxes still get a proxy of usable size.
	 */
	private static final double MIN_BODY_HALF_WIDTH = 0.3D;
	private static final double MIN_BODY_MARGIN = 0.03D;
	/**
	 * Smallest side radius a proxy may have, and the radius its cross-section shrinks to at the
	 * top and bottom of its vertical extent.
	 */
	private static final double MIN_PROXY_CAP_RADIUS = 0.04D;
	/**
	 * Tolerance for treating push lengths, backward scores or movement progress as equal before
	 * tie-break rules apply.
	 */
	private static final double TIE_EPS = 1.0E-6D;
	private static final double PUSH_AXIS_EPS = 1.0E-5D;
	/**
	 * The client pitch range runs from -90 to 100, so the view can tilt past straight down; the
	 * server range stops at 90.
	 */
	public static final float CLIENT_PITCH_LIMIT = 100.0F;
	public static final float SERVER_PITCH_LIMIT = 90.0F;

	/**
	 * Ticks after the last collision with input during which climbing still gets the boost.
	 */
	private static final int COYOTE_CLIMB_TICKS = 4;
	/**
	 * True only while moveEntityForCameraTurnPush is inside entity.move; the finally block resets
	 * it.
	 */
	private static boolean movingForCameraTurnPush = false;
	/**
	 * Entity id whose post-swimming window is open; Integer.MIN_VALUE means none. Only one entity
	 * can hold the window.
	 */
	private static int postSwimmingPoseEntityId = Integer.MIN_VALUE;
	private static int postSwimmingPoseUntilTick = 0;
	/**
	 * Same single-entity scheme for the coyote climb window; the end tick is exclusive.
	 */
	private static int coyoteClimbEntityId = Integer.MIN_VALUE;
	private static int coyoteClimbUntilTick = Integer.MIN_VALUE;

	/**
	 * Resolved once when the freecam mod is loaded; stays null if lookup fails, and is nulled
	 * after the first failed invoke.
	 */
	private static Method FREECAM_CHECK;
	static {
		if(FabricLoader.getInstance().isModLoaded("freecam")) {
			try {
				var cls = Class.forName("net.xolt.freecam.Freecam");
				FREECAM_CHECK = cls.getMethod("isEnabled");
			} catch (Throwable ignored) {}
		}
	}

	/**
	 * Returns true if the player should get climb boost this tick. While on a
	 * climbable block, a brief coyote time after the last horizontal collision
	 * with movement input keeps the boost active as long as input continues.
	 */
	public static boolean shouldClimbBoost(Player player, boolean horizontalCollision) {
		// Off a climbable block there is no coyote time, and the collision alone decides.
		if(!player.onClimbable()) {
			return horizontalCollision;
		}

		// Movement input counts when either forward or strafe impulse is above a small threshold.
		boolean hasMovementInput = Math.abs(player.zza) > 1.0E-5F || Math.abs(player.xxa) > 1.0E-5F;
		if(horizontalCollision) {
			// The window is refreshed only with input. Example: collision with input at tick 100
			// sets the end to 104, so ticks 101 to 103 still boost without collision while input
			// lasts, and tick 104 does not.
			if(hasMovementInput) {
				coyoteClimbEntityId = player.getId();
				coyoteClimbUntilTick = player.tickCount + COYOTE_CLIMB_TICKS;
			}
			return true;
		}

		// Without collision, the boost needs input, the same entity that opened the window, and a
		// tick before the window end.
		return hasMovementInput
			&& player.getId() == coyoteClimbEntityId
			&& player.tickCount < coyoteClimbUntilTick;
	}

	/**
	 * Non-player entities stay active unless freecam is on; players are excluded while spectating,
	 * sleeping or in swimming pose.
	 */
	public static boolean isActiveFor(Entity entity) {
		if(isFreecamActive()) return false;

		if(!(entity instanceof Player player)) return true;

		return !player.isSpectator() && !player.isSleeping() && player.getPose() != Pose.SWIMMING;
	}

	/**
	 * Active only in a loaded level, in a first-person camera mode, when this entity is the camera
	 * entity, and when isActiveFor agrees.
	 */
	public static boolean isActiveCameraEntity(Minecraft minecraft, Entity entity) {
		return minecraft.level != null
			&& minecraft.options.getCameraType().isFirstPerson()
			&& minecraft.getCameraEntity() == entity
			&& isActiveFor(entity);
	}

	/**
	 * Example: a pitch of 120 clamps to 100 here and to 90 in clampServerPitch; -100 becomes -90
	 * in both.
	 */
	public static float clampClientPitch(float pitch) {
		return (float) clamp(pitch, -90.0D, CLIENT_PITCH_LIMIT);
	}

	public static float clampServerPitch(float pitch) {
		return (float) clamp(pitch, -90.0D, SERVER_PITCH_LIMIT);
	}

	/**
	 * Offset is relative to the head. Yaw turns a forward distance into X/Z, and pitch both
	 * lengthens that distance and drops the camera when looking down.
	 */
	public static Vec3 getOffset(float xRotDeg, float yRotDeg) {
		double rx = Math.toRadians(xRotDeg);
		double ry = Math.toRadians(yRotDeg);

		// Example: at pitch 0, forward is 0.2; at 90 it is 0.5; at -90 it is -0.1, so looking up
		// moves the camera behind the head.
		double forward = 0.2D + 0.30D * Math.sin(rx);
		// Down is zero when looking level or up. Example: at pitch 90 it is 0.1; at pitch 100 it
		// is about 0.1 * 1.174 * 0.985, about 0.116.
		double down = 0.10D * (1.0D - Math.cos(rx)) * Math.max(0.0D, Math.sin(rx));

		// At yaw 0 the offset points along +Z; at yaw 90 it points along -X.
		double x = -Math.sin(ry) * forward;
		double z =  Math.cos(ry) * forward;

		return new Vec3(x, -down, z);
	}

	public static Vec3 clampOffset(Level level, Entity entity, Vec3 headPos, Vec3 offset) {
		return clampCameraProxyOffset(level, entity, headPos, offset);
	}

	// Pass-through: render offsets are not clamped.
	public static Vec3 clampRenderOffset(Level level, Entity entity, Vec3 headPos, Vec3 offset) {
		return offset;
	}

	/**
	 * Uses the normal push cap and the CLEAR_EPS margin of the step overload; the result moves the
	 * proxy center, not the offset.
	 */
	public static Vec3 pushRenderCameraOut(Level level, Entity entity, Vec3 headPos, Vec3 offset) {
		CameraCollisionProxy proxy = getMovementCollisionProxy(entity, offset);
		return getCameraHorizontalProxyPushOut(level, entity, headPos.add(proxy.offset()), proxy, CAMERA_PUSH_MAX);
	}

	/**
	 * The radius is passed as extra side radius, so this reports blocks within that distance of
	 * the proxy as well as overlaps.
	 */
	public static boolean isRenderCameraNearCollision(Level level, Entity entity, Vec3 headPos, Vec3 offset, double radius) {
		return !isCameraProxyClear(level, entity, headPos, offset, radius);
	}

	/**
	 * Shrinks only the horizontal part of the offset until the proxy is clear; the vertical part
	 * is kept as given.
	 */
	private static Vec3 clampCameraProxyOffset(Level level, Entity entity, Vec3 headPos, Vec3 offset) {
		double horizontalLength = Math.sqrt(offset.x * offset.x + offset.z * offset.z);
		// A purely vertical offset is returned unclamped.
		if(horizontalLength < 1.0E-9D) return offset;
		if(isCameraProxyClear(level, entity, headPos, offset, 0.0D)) return offset;

		double low = 0.0D;
		double high = 1.0D;
		// Ten halvings give a horizontal scale resolution of 1/1024. low always holds a scale that
		// tested clear, or 0 if none did. The proxy is rebuilt for each scaled offset, so its
		// center distance and reach change with the scale.
		for(int i = 0; i < 10; i++) {
			double mid = (low + high) * 0.5D;
			Vec3 test = new Vec3(offset.x * mid, offset.y, offset.z * mid);
			if(isCameraProxyClear(level, entity, headPos, test, 0.0D)) {
				low = mid;
			} else {
				high = mid;
			}
		}

		return new Vec3(offset.x * low, offset.y, offset.z * low);
	}

	/**
	 * Builds the proxy for this offset and tests it in place; extraRadius widens only its side
	 * radius.
	 */
	private static boolean isCameraProxyClear(Level level, Entity entity, Vec3 headPos, Vec3 offset, double extraRadius) {
		CameraCollisionProxy proxy = getMovementCollisionProxy(entity, offset);
		return isCameraProxyDirectlyClear(level, entity, headPos.add(proxy.offset()), proxy, extraRadius);
	}

	/**
	 * Returns false on the first block AABB that yields any push. The query box is grown slightly
	 * so boxes that only touch the proxy are still fetched.
	 */
	private static boolean isCameraProxyDirectlyClear(Level level, Entity entity, Vec3 proxyCenter, CameraCollisionProxy proxy, double extraRadius) {
		AABB queryBox = getCameraHorizontalProxyBox(proxyCenter, proxy, extraRadius);
		AABB collisionQueryBox = queryBox.inflate(0.0001D);
		for(VoxelShape shape : level.getBlockCollisions(entity, collisionQueryBox)) {
			for(AABB blockBox : shape.toAabbs()) {
				Vec3 push = getHorizontalProxyBoxPushOut(proxyCenter, blockBox, proxy, extraRadius);
				if(push.lengthSqr() > 1.0E-12D) return false;
			}
		}

		return true;
	}

	public static Vec3 getCameraPushOut(Level level, Entity entity, Vec3 headPos, Vec3 offset) {
		return getCameraPushOutWithMax(level, entity, headPos, offset, CAMERA_PUSH_MAX);
	}

	public static Vec3 getEmergencyCameraPushOut(Level level, Entity entity, Vec3 headPos, Vec3 offset) {
		return getCameraPushOutWithMax(level, entity, headPos, offset, EMERGENCY_CAMERA_PUSH_MAX);
	}

	/**
	 * Returns zero when the proxy is already clear with the CLEAR_EPS margin. It first tries
	 * shape-based push-outs, then falls back to moving the head straight back, against the proxy
	 * direction.
	 */
	private static Vec3 getCameraPushOutWithMax(Level level, Entity entity, Vec3 headPos, Vec3 offset, double maxPush) {
		CameraCollisionProxy proxy = getMovementCollisionProxy(entity, offset);
		if(isMovementCameraProxyClear(level, entity, headPos, proxy)) return Vec3.ZERO;

		Vec3 shapePush = getCameraHorizontalProxyPushOut(level, entity, headPos.add(proxy.offset()), proxy, maxPush);
		// A zero shape push here means the per-shape pushes produced nothing usable, so the
		// backward search is tried.
		if(shapePush.lengthSqr() > 1.0E-12D) return shapePush;

		double horizontalLength = Math.sqrt(proxy.offset().x * proxy.offset().x + proxy.offset().z * proxy.offset().z);
		if(horizontalLength < 1.0E-9D) return Vec3.ZERO;

		Vec3 pushDir = new Vec3(-proxy.offset().x / horizontalLength, 0.0D,
			-proxy.offset().z / horizontalLength);
		double low = 0.0D;
		// The search distance covers the whole proxy length plus a margin, capped by maxPush.
		// Example: center distance 0.2, reach 0.08, side 0.107 gives about 0.41, so the normal cap
		// of 0.12 wins.
		double high = Math.min(maxPush, horizontalLength + proxy.reach() + proxy.sideRadius() + EPS);

		// If even the farthest distance is blocked, no backward push is returned.
		if(!isMovementCameraProxyClear(level, entity, headPos.add(pushDir.scale(high)), proxy)) {
			return Vec3.ZERO;
		}

		// Eight halvings keep high on a distance that tested clear, converging on the smallest
		// clear backward push.
		for(int i = 0; i < 8; i++) {
			double mid = (low + high) * 0.5D;
			if(isMovementCameraProxyClear(level, entity, headPos.add(pushDir.scale(mid)), proxy)) {
				high = mid;
			} else {
				low = mid;
			}
		}

		return pushDir.scale(high);
	}

	public static Vec3 constrainCameraVolumeMovement(Level level, Entity entity, Vec3 headPos, Vec3 movement, Vec3 offset) {
		return constrainMovementForCamera(level, entity, headPos, movement, offset);
	}

	/**
	 * Checks how much of a camera push the body itself can make under vanilla block collision.
	 * Entity colliders are left out through the empty list.
	 */
	public static Vec3 getBodyMoveableCameraPush(Level level, Entity entity, Vec3 headPos, Vec3 offset, Vec3 requestedPush) {
		if(requestedPush.lengthSqr() < 1.0E-12D) return Vec3.ZERO;

		Vec3 body = getVanillaBodyMovement(level, entity, requestedPush);
		// The body result is accepted only if its horizontal direction stays within the cos 0.9
		// cone, about 25.8 degrees, of the request.
		if(isSameHorizontalDirection(requestedPush, body)) return body;

		double horizontalLength = Math.sqrt(offset.x * offset.x + offset.z * offset.z);
		if(horizontalLength < 1.0E-9D) return Vec3.ZERO;

		// Fallback request: the same length, pointing straight back against the horizontal offset
		// direction.
		Vec3 backMovement = new Vec3(-offset.x / horizontalLength * requestedPush.length(), 0.0D,
			-offset.z / horizontalLength * requestedPush.length());
		body = getVanillaBodyMovement(level, entity, backMovement);
		if(isSameHorizontalDirection(backMovement, body)) return body;

		return Vec3.ZERO;
	}

	/**
	 * A zero horizontal result is never the same direction. A purely vertical request divides zero
	 * by zero, and the NaN comparison returns false.
	 */
	private static boolean isSameHorizontalDirection(Vec3 requested, Vec3 result) {
		double requestedLength = Math.sqrt(requested.x * requested.x + requested.z * requested.z);
		double resultLength = Math.sqrt(result.x * result.x + result.z * result.z);
		if(resultLength < 1.0E-9D) return false;

		double dot = requested.x * result.x + requested.z * result.z;
		return dot / (requestedLength * resultLength) > 0.9D;
	}

	private static Vec3 getVanillaBodyMovement(Level level, Entity entity, Vec3 movement) {
		return Entity.collideBoundingBox(entity, movement, entity.getBoundingBox(), level, List.of());
	}

	private static boolean isMovementCameraProxyClear(Level level, Entity entity, Vec3 headPos, CameraCollisionProxy proxy) {
		return isCameraProxyDirectlyClear(level, entity, headPos.add(proxy.offset()), proxy, CLEAR_EPS);
	}

	/**
	 * Keeps the proxy center inside the body footprint and lets a horizontal segment of length
	 * reach carry the rest of the offset forward. The vertical extent is fitted inside the body
	 * height.
	 */
	private static CameraCollisionProxy getMovementCollisionProxy(Entity entity, Vec3 offset) {
		double horizontalLength = Math.sqrt(offset.x * offset.x + offset.z * offset.z);
		// A purely vertical offset gets a point proxy: reach 0, a placeholder axis of +Z, both
		// radii CAMERA_RADIUS, and no vertical fitting.
		if(horizontalLength < 1.0E-9D) {
			return new CameraCollisionProxy(offset, 0.0D, 1.0D, 0.0D, CAMERA_RADIUS, CAMERA_RADIUS);
		}

		AABB body = entity.getBoundingBox();
		double bodyHalfX = Math.max(MIN_BODY_HALF_WIDTH, body.getXsize() * 0.5D);
		double bodyHalfZ = Math.max(MIN_BODY_HALF_WIDTH, body.getZsize() * 0.5D);
		// Example: a body 0.6 wide gives half width 0.3 and a max center distance of 0.27. An
		// offset of 0.5 then gives center 0.27 and reach 0.5 - 0.27 + 0.08 = 0.31; an offset of
		// 0.2 gives center 0.2 and reach 0.08.
		double maxCenterDistance = Math.max(0.0D, Math.min(bodyHalfX, bodyHalfZ) - MIN_BODY_MARGIN);
		double centerDistance = Math.min(horizontalLength, maxCenterDistance);
		double axisX = offset.x / horizontalLength;
		double axisZ = offset.z / horizontalLength;
		double reach = horizontalLength - centerDistance + CAMERA_NEAR_PLANE_GUARD;
		double sideRadius = getBodyContainedSideRadius(Math.min(bodyHalfX, bodyHalfZ));
		boolean swimming = entity.getPose() == Pose.SWIMMING;
		boolean postSwimmingPoseTransition = isPostSwimmingPoseTransition(entity);
		// When the offset drops the camera, the vertical radius grows by that drop; the swimming
		// pose ignores the drop and the offset's own Y.
		double verticalStretch = swimming ? 0.0D : Math.max(0.0D, -offset.y);
		// Never below CAMERA_RADIUS, even for a body too short to hold it with margin.
		double maxVerticalRadius = Math.max(CAMERA_RADIUS, body.getYsize() * 0.5D - MIN_BODY_MARGIN);
		double verticalRadius = postSwimmingPoseTransition
			? maxVerticalRadius
			: Math.min(CAMERA_RADIUS + verticalStretch, maxVerticalRadius);
		double proxyOffsetY = swimming ? 0.0D : offset.y;
		double eyeY = entity.getEyeY();
		double bodyBottom = body.minY;
		double bodyTop = body.maxY;
		// Keeps the vertical extent inside the body with margin. Example: height 1.8, eye 1.62
		// above the bottom, radius 0.18 gives a center range of -1.41 to -0.03 relative to the
		// eye, so a level offset of 0 becomes -0.03.
		double minCenterYOffset = bodyBottom - eyeY + verticalRadius + MIN_BODY_MARGIN;
		double maxCenterYOffset = bodyTop - eyeY - verticalRadius - MIN_BODY_MARGIN;
		if(proxyOffsetY < minCenterYOffset) proxyOffsetY = minCenterYOffset;
		if(proxyOffsetY > maxCenterYOffset) proxyOffsetY = maxCenterYOffset;
		// During the post-swimming window, the proxy is centered on the body's mid-height with the
		// largest vertical radius, overriding the clamp above.
		if(postSwimmingPoseTransition) {
			proxyOffsetY = (bodyBottom + bodyTop) * 0.5D - eyeY;
		}

		return new CameraCollisionProxy(new Vec3(axisX * centerDistance, proxyOffsetY, axisZ * centerDistance),
			axisX, axisZ, reach, sideRadius, verticalRadius);
	}

	/**
	 * The expired window is cleared lazily, on the first check by the owning entity at or after
	 * its end tick.
	 */
	private static boolean isPostSwimmingPoseTransition(Entity entity) {
		if(entity.getId() != postSwimmingPoseEntityId) return false;
		if(entity.tickCount < postSwimmingPoseUntilTick) return true;

		postSwimmingPoseEntityId = Integer.MIN_VALUE;
		postSwimmingPoseUntilTick = 0;
		return false;
	}

	/**
	 * Example: a half width of 0.3 gives 0.27 * 0.4142 - 0.005, about 0.107, which lies between
	 * MIN_PROXY_CAP_RADIUS and CAMERA_RADIUS, so it is used as is.
	 */
	private static double getBodyContainedSideRadius(double bodyHalfWidth) {
		double diagonalSlack = Math.max(0.0D, bodyHalfWidth - MIN_BODY_MARGIN) * (Math.sqrt(2.0D) - 1.0D) - CLEAR_EPS;
		return Math.max(MIN_PROXY_CAP_RADIUS, Math.min(CAMERA_RADIUS, diagonalSlack));
	}

	private static Vec3 getCameraHorizontalProxyPushOutStep(Level level, Entity entity, Vec3 proxyCenter, CameraCollisionProxy proxy) {
		return getCameraHorizontalProxyPushOutStep(level, entity, proxyCenter, proxy, CLEAR_EPS);
	}

	/**
	 * Combines pushes from every block AABB around the proxy. It tracks the largest push in each
	 * sign on X and Z, the matching AABB-overlap exits, and the single longest push.
	 */
	private static Vec3 getCameraHorizontalProxyPushOutStep(Level level, Entity entity, Vec3 proxyCenter, CameraCollisionProxy proxy, double extraRadius) {
		Vec3 bestPush = Vec3.ZERO;
		double bestPushLength = 0.0D;
		boolean hasPlusX = false;
		boolean hasMinusX = false;
		boolean hasPlusZ = false;
		boolean hasMinusZ = false;
		double plusX = 0.0D;
		double minusX = 0.0D;
		double plusZ = 0.0D;
		double minusZ = 0.0D;
		double axisOnlyPlusX = 0.0D;
		double axisOnlyMinusX = 0.0D;
		double axisOnlyPlusZ = 0.0D;
		double axisOnlyMinusZ = 0.0D;
		AABB queryBox = getCameraHorizontalProxyBox(proxyCenter, proxy, extraRadius);
		AABB collisionQueryBox = queryBox.inflate(0.0001D);

		for(VoxelShape shape : level.getBlockCollisions(entity, collisionQueryBox)) {
			for(AABB blockBox : shape.toAabbs()) {
				Vec3 push = getHorizontalProxyBoxPushOut(proxyCenter, blockBox, proxy, extraRadius);
				if(push.lengthSqr() < 1.0E-12D) continue;

				if(push.x > PUSH_AXIS_EPS) {
					hasPlusX = true;
					plusX = Math.max(plusX, push.x);
				} else if(push.x < -PUSH_AXIS_EPS) {
					hasMinusX = true;
					minusX = Math.max(minusX, -push.x);
				}

				if(push.z > PUSH_AXIS_EPS) {
					hasPlusZ = true;
					plusZ = Math.max(plusZ, push.z);
				} else if(push.z < -PUSH_AXIS_EPS) {
					hasMinusZ = true;
					minusZ = Math.max(minusZ, -push.z);
				}

				// Axis-only exits use the query box, not the rounded proxy, so they are plain box
				// overlap depths along one axis.
				Vec3 axisPushX = getAxisOnlyProxyPushOut(queryBox, blockBox, Direction.Axis.X);
				if(axisPushX.x > PUSH_AXIS_EPS) {
					axisOnlyPlusX = Math.max(axisOnlyPlusX, axisPushX.x);
				} else if(axisPushX.x < -PUSH_AXIS_EPS) {
					axisOnlyMinusX = Math.max(axisOnlyMinusX, -axisPushX.x);
				}

				Vec3 axisPushZ = getAxisOnlyProxyPushOut(queryBox, blockBox, Direction.Axis.Z);
				if(axisPushZ.z > PUSH_AXIS_EPS) {
					axisOnlyPlusZ = Math.max(axisOnlyPlusZ, axisPushZ.z);
				} else if(axisPushZ.z < -PUSH_AXIS_EPS) {
					axisOnlyMinusZ = Math.max(axisOnlyMinusZ, -axisPushZ.z);
				}

				double pushLength = push.length();
				// Longer pushes win; lengths within TIE_EPS fall to isBetterProxyPush.
				if(pushLength > bestPushLength + TIE_EPS || Math.abs(pushLength - bestPushLength) <= TIE_EPS && isBetterProxyPush(push, bestPush, proxy)) {
					bestPush = push;
					bestPushLength = pushLength;
				}
			}
		}

		boolean conflictingX = hasPlusX && hasMinusX;
		boolean conflictingZ = hasPlusZ && hasMinusZ;
		// When no axis is pushed both ways, the per-axis maxima are merged into one corner push.
		// Example: one box pushing X by -0.05 and another pushing Z by +0.03 gives (-0.05, 0,
		// 0.03).
		if(!conflictingX && !conflictingZ) {
			double cornerX = hasPlusX ? plusX : hasMinusX ? -minusX : 0.0D;
			double cornerZ = hasPlusZ ? plusZ : hasMinusZ ? -minusZ : 0.0D;
			Vec3 corner = new Vec3(cornerX, 0.0D, cornerZ);
			return corner.lengthSqr() > 1.0E-12D ? corner : bestPush;
		}

		// An axis pushed both ways, as between two walls, gets no push. The other axis takes its
		// axis-only exit if that points one way only; if both end up zero, the longest single push
		// is used.
		double safeX = 0.0D;
		double safeZ = 0.0D;

		if(!conflictingX) {
			if(axisOnlyPlusX > PUSH_AXIS_EPS && axisOnlyMinusX <= PUSH_AXIS_EPS) {
				safeX = axisOnlyPlusX;
			} else if(axisOnlyMinusX > PUSH_AXIS_EPS && axisOnlyPlusX <= PUSH_AXIS_EPS) {
				safeX = -axisOnlyMinusX;
			}
		}

		if(!conflictingZ) {
			if(axisOnlyPlusZ > PUSH_AXIS_EPS && axisOnlyMinusZ <= PUSH_AXIS_EPS) {
				safeZ = axisOnlyPlusZ;
			} else if(axisOnlyMinusZ > PUSH_AXIS_EPS && axisOnlyPlusZ <= PUSH_AXIS_EPS) {
				safeZ = -axisOnlyMinusZ;
			}
		}

		Vec3 safePush = new Vec3(safeX, 0.0D, safeZ);
		return safePush.lengthSqr() > 1.0E-12D ? safePush : bestPush;
	}

	/**
	 * Returns zero unless the boxes overlap with positive depth on all three axes. Otherwise
	 * returns the shorter exit along the axis, with ties going negative. Example: proxy X 0.5 to
	 * 0.9 against a block at 0.8 to 1.8 gives -0.1, not 1.3.
	 */
	private static Vec3 getAxisOnlyProxyPushOut(AABB proxyBox, AABB blockBox, Direction.Axis axis) {
		if(proxyBox.maxX <= blockBox.minX || proxyBox.minX >= blockBox.maxX) return Vec3.ZERO;
		if(proxyBox.maxY <= blockBox.minY || proxyBox.minY >= blockBox.maxY) return Vec3.ZERO;
		if(proxyBox.maxZ <= blockBox.minZ || proxyBox.minZ >= blockBox.maxZ) return Vec3.ZERO;

		if(axis == Direction.Axis.X) {
			double pushNegativeX = blockBox.minX - proxyBox.maxX;
			double pushPositiveX = blockBox.maxX - proxyBox.minX;
			return Math.abs(pushNegativeX) <= Math.abs(pushPositiveX)
				? new Vec3(pushNegativeX, 0.0D, 0.0D)
				: new Vec3(pushPositiveX, 0.0D, 0.0D);
		}

		double pushNegativeZ = blockBox.minZ - proxyBox.maxZ;
		double pushPositiveZ = blockBox.maxZ - proxyBox.minZ;
		return Math.abs(pushNegativeZ) <= Math.abs(pushPositiveZ)
			? new Vec3(0.0D, 0.0D, pushNegativeZ)
			: new Vec3(0.0D, 0.0D, pushPositiveZ);
	}

	/**
	 * Spans the segment from the center to center plus axis times reach, widened by the side
	 * radius plus extraRadius and by the vertical radius above and below.
	 */
	private static AABB getCameraHorizontalProxyBox(Vec3 proxyCenter, CameraCollisionProxy proxy, double extraRadius) {
		double reachX = proxy.axisX() * proxy.reach();
		double reachZ = proxy.axisZ() * proxy.reach();
		double sideRadius = proxy.sideRadius() + extraRadius;
		return new AABB(
			proxyCenter.x + Math.min(0.0D, reachX) - sideRadius,
			proxyCenter.y - proxy.verticalRadius(),
			proxyCenter.z + Math.min(0.0D, reachZ) - sideRadius,
			proxyCenter.x + Math.max(0.0D, reachX) + sideRadius,
			proxyCenter.y + proxy.verticalRadius(),
			proxyCenter.z + Math.max(0.0D, reachZ) + sideRadius
		);
	}

	/**
	 * Models the proxy as horizontal capsules that narrow with height in an ellipse. Vertical
	 * distance from the center to the block's Y range sets the slice; at or beyond the vertical
	 * radius there is no contact.
	 */
	private static Vec3 getHorizontalProxyBoxPushOut(Vec3 proxyCenter, AABB blockBox, CameraCollisionProxy proxy, double extraRadius) {
		double closestY = clamp(proxyCenter.y, blockBox.minY, blockBox.maxY);
		double yDistance = proxyCenter.y - closestY;
		double verticalRatio = Math.abs(yDistance) / proxy.verticalRadius();
		if(verticalRatio >= 1.0D) return Vec3.ZERO;

		// Example: a ratio of 0.6 gives scale 0.8, so a side radius of 0.107 becomes 0.04 + 0.067
		// * 0.8, about 0.094, and a reach of 0.31 becomes 0.248.
		double sphereScale = Math.sqrt(1.0D - verticalRatio * verticalRatio);
		double effectiveSideRadius = MIN_PROXY_CAP_RADIUS + (proxy.sideRadius() - MIN_PROXY_CAP_RADIUS) * sphereScale;
		double effectiveReach = proxy.reach() * sphereScale;
		if(effectiveSideRadius < 1.0E-9D && effectiveReach < 1.0E-9D) return Vec3.ZERO;

		ClosestSegmentBox closest = getClosestHorizontalSegmentBoxPoints(proxyCenter, proxy.axisX(), proxy.axisZ(), effectiveReach, blockBox);
		double dx = closest.segmentX() - closest.boxX();
		double dz = closest.segmentZ() - closest.boxZ();
		double distanceSq = dx * dx + dz * dz;

		// With the segment outside the block footprint, the push runs along the separation line by
		// the overlap depth.
		if(distanceSq > 1.0E-12D) {
			double distance = Math.sqrt(distanceSq);
			double depth = effectiveSideRadius + extraRadius - distance;
			if(depth <= 0.0D) return Vec3.ZERO;

			return new Vec3(dx / distance * depth, 0.0D, dz / distance * depth);
		}

		// With the segment touching or inside the footprint, there is no separation direction.
		// Each of the four exits from the block, grown by the radius, is scored instead, and the
		// shortest wins.
		double segmentMinX = Math.min(proxyCenter.x, proxyCenter.x + proxy.axisX() * effectiveReach);
		double segmentMaxX = Math.max(proxyCenter.x, proxyCenter.x + proxy.axisX() * effectiveReach);
		double segmentMinZ = Math.min(proxyCenter.z, proxyCenter.z + proxy.axisZ() * effectiveReach);
		double segmentMaxZ = Math.max(proxyCenter.z, proxyCenter.z + proxy.axisZ() * effectiveReach);
		AABB expandedBox = blockBox.inflate(effectiveSideRadius + extraRadius, 0.0D, effectiveSideRadius + extraRadius);
		double exitX = expandedBox.minX - segmentMaxX;
		double exitPosX = expandedBox.maxX - segmentMinX;
		double exitZ = expandedBox.minZ - segmentMaxZ;
		double exitPosZ = expandedBox.maxZ - segmentMinZ;

		Vec3 bestPush = new Vec3(exitX, 0.0D, 0.0D);
		bestPush = getBetterInsideProxyPush(bestPush, new Vec3(exitPosX, 0.0D, 0.0D), proxy);
		bestPush = getBetterInsideProxyPush(bestPush, new Vec3(0.0D, 0.0D, exitZ), proxy);
		bestPush = getBetterInsideProxyPush(bestPush, new Vec3(0.0D, 0.0D, exitPosZ), proxy);
		return bestPush;
	}

	/**
	 * A candidate shorter by more than TIE_EPS wins; a longer one loses; near-equal lengths go to
	 * isBetterProxyPush.
	 */
	private static Vec3 getBetterInsideProxyPush(Vec3 current, Vec3 candidate, CameraCollisionProxy proxy) {
		double currentLength = current.length();
		double candidateLength = candidate.length();
		if(candidateLength < currentLength - TIE_EPS) return candidate;
		if(candidateLength > currentLength + TIE_EPS) return current;

		return isBetterProxyPush(candidate, current, proxy) ? candidate : current;
	}

	/**
	 * A zero push never wins. Preference goes to the push pointing more against the proxy axis,
	 * back toward the body, then to the larger |x|, then to the larger |z|. Example: with axis +Z,
	 * (0,0,-0.1) scores 1 and beats (0.1,0,0), which scores 0.
	 */
	private static boolean isBetterProxyPush(Vec3 candidate, Vec3 current, CameraCollisionProxy proxy) {
		if(candidate.lengthSqr() < 1.0E-12D) return false;
		if(current.lengthSqr() < 1.0E-12D) return true;

		double candidateBackward = -(candidate.x * proxy.axisX() + candidate.z * proxy.axisZ()) / candidate.length();
		double currentBackward = -(current.x * proxy.axisX() + current.z * proxy.axisZ()) / current.length();
		if(candidateBackward > currentBackward + TIE_EPS) return true;
		if(candidateBackward < currentBackward - TIE_EPS) return false;

		if(Math.abs(candidate.x) > Math.abs(current.x) + TIE_EPS) return true;
		if(Math.abs(candidate.x) < Math.abs(current.x) - TIE_EPS) return false;

		return Math.abs(candidate.z) > Math.abs(current.z) + TIE_EPS;
	}

	/**
	 * Squared distance from a point moving along the segment to a box is convex in t, so ternary
	 * search finds its minimum. Sixteen rounds shrink the interval to about (2/3)^16, roughly
	 * 0.0015 of reach. When d1 equals d2, the search keeps the far part.
	 */
	private static ClosestSegmentBox getClosestHorizontalSegmentBoxPoints(Vec3 proxyCenter, double axisX, double axisZ, double reach, AABB blockBox) {
		if(reach < 1.0E-9D) {
			double boxX = clamp(proxyCenter.x, blockBox.minX, blockBox.maxX);
			double boxZ = clamp(proxyCenter.z, blockBox.minZ, blockBox.maxZ);
			return new ClosestSegmentBox(proxyCenter.x, proxyCenter.z, boxX, boxZ);
		}

		double low = 0.0D;
		double high = reach;
		for(int i = 0; i < 16; i++) {
			double m1 = low + (high - low) / 3.0D;
			double m2 = high - (high - low) / 3.0D;
			double d1 = horizontalSegmentBoxDistanceSqr(proxyCenter, axisX, axisZ, m1, blockBox);
			double d2 = horizontalSegmentBoxDistanceSqr(proxyCenter, axisX, axisZ, m2, blockBox);
			if(d1 < d2) {
				high = m2;
			} else {
				low = m1;
			}
		}

		double t = (low + high) * 0.5D;
		double segmentX = proxyCenter.x + axisX * t;
		double segmentZ = proxyCenter.z + axisZ * t;
		double boxX = clamp(segmentX, blockBox.minX, blockBox.maxX);
		double boxZ = clamp(segmentZ, blockBox.minZ, blockBox.maxZ);
		return new ClosestSegmentBox(segmentX, segmentZ, boxX, boxZ);
	}

	private static double horizontalSegmentBoxDistanceSqr(Vec3 proxyCenter, double axisX, double axisZ, double t, AABB blockBox) {
		double segmentX = proxyCenter.x + axisX * t;
		double segmentZ = proxyCenter.z + axisZ * t;
		double boxX = clamp(segmentX, blockBox.minX, blockBox.maxX);
		double boxZ = clamp(segmentZ, blockBox.minZ, blockBox.maxZ);
		double dx = segmentX - boxX;
		double dz = segmentZ - boxZ;
		return dx * dx + dz * dz;
	}

	/**
	 * Applies up to four push steps, each re-evaluated at the moved center. Each step is scaled
	 * down so the length of the accumulated push never exceeds maxPush. Example: with cap 0.12, a
	 * first step of 0.1 leaves 0.02, and a second step of 0.05 is cut to 0.02.
	 */
	private static Vec3 getCameraHorizontalProxyPushOut(Level level, Entity entity, Vec3 proxyCenter, CameraCollisionProxy proxy, double maxPush) {
		Vec3 totalPush = Vec3.ZERO;
		Vec3 testCenter = proxyCenter;

		for(int i = 0; i < 4; i++) {
			Vec3 push = getCameraHorizontalProxyPushOutStep(level, entity, testCenter, proxy);
			if(push.lengthSqr() < 1.0E-12D) break;

			double remaining = maxPush - totalPush.length();
			if(remaining <= 0.0D) break;
			if(push.length() > remaining) {
				push = push.normalize().scale(remaining);
			}

			totalPush = totalPush.add(push);
			testCenter = testCenter.add(push);
			// Stops early once the moved center needs no further push.
			if(getCameraHorizontalProxyPushOutStep(level, entity, testCenter, proxy).lengthSqr() < 1.0E-12D) break;
		}

		return totalPush;
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * offset is the proxy center relative to the head; axisX/axisZ is the unit horizontal
	 * direction of the segment; reach is its length.
	 */
	private record CameraCollisionProxy(Vec3 offset, double axisX, double axisZ, double reach, double sideRadius, double verticalRadius) {}

	private record ClosestSegmentBox(double segmentX, double segmentZ, double boxX, double boxZ) {}


	/**
	 * entity.move runs with MoverType.SELF while the flag is up, so code reached from inside it
	 * can see the move came from here.
	 */
	public static void moveEntityForCameraTurnPush(Entity entity, Vec3 movement) {
		movingForCameraTurnPush = true;
		try {
			entity.move(MoverType.SELF, movement);
		} finally {
			movingForCameraTurnPush = false;
		}
	}

	public static boolean isMovingForCameraTurnPush() {
		return movingForCameraTurnPush;
	}

	/**
	 * Opens the window for this entity alone, replacing any other entity's window; it ends
	 * durationTicks after the current tickCount.
	 */
	public static void startPostSwimmingPoseTransition(Entity entity, int durationTicks) {
		postSwimmingPoseEntityId = entity.getId();
		postSwimmingPoseUntilTick = entity.tickCount + durationTicks;
	}

	/**
	 * Vertical movement is applied unconstrained and moves the proxy center first. Horizontal
	 * movement is then limited axis by axis in both X-then-Z and Z-then-X order, and the returned
	 * Y is always the requested Y.
	 */
	public static Vec3 constrainMovementForCamera(Level level, Entity entity, Vec3 headPos, Vec3 movement, Vec3 offset) {
		if(movement.lengthSqr() < 1.0E-12D) return movement;

		CameraCollisionProxy proxy = getMovementCollisionProxy(entity, offset);
		Vec3 proxyCenter = headPos.add(proxy.offset());
		Vec3 verticalMovement = new Vec3(0.0D, movement.y, 0.0D);
		Vec3 afterVerticalCenter = proxyCenter.add(verticalMovement);

		Vec3 horizontalXZ = constrainHorizontalMovementForCamera(level, entity, afterVerticalCenter, proxy, movement, Direction.Axis.X, Direction.Axis.Z)
			.add(verticalMovement);
		Vec3 horizontalZX = constrainHorizontalMovementForCamera(level, entity, afterVerticalCenter, proxy, movement, Direction.Axis.Z, Direction.Axis.X)
			.add(verticalMovement);

		return getBetterConstrainedMovement(movement, horizontalXZ, horizontalZX);
	}

	/**
	 * The second axis is tested from the center already shifted by the first axis's allowed
	 * movement, so the order changes what fits.
	 */
	private static Vec3 constrainHorizontalMovementForCamera(Level level, Entity entity, Vec3 proxyCenter, CameraCollisionProxy proxy, Vec3 movement, Direction.Axis firstAxis, Direction.Axis secondAxis) {
		Vec3 result = Vec3.ZERO;
		Vec3 testCenter = proxyCenter;

		double firstMovement = movement.get(firstAxis);
		if(firstMovement != 0.0D) {
			double allowed = getCameraHorizontalProxyAxisMovement(level, entity, testCenter, proxy, firstAxis, firstMovement);
			result = result.with(firstAxis, allowed);
			testCenter = testCenter.add(result);
		}

		double secondMovement = movement.get(secondAxis);
		if(secondMovement != 0.0D) {
			double allowed = getCameraHorizontalProxyAxisMovement(level, entity, testCenter, proxy, secondAxis, secondMovement);
			result = result.with(secondAxis, allowed);
		}

		return result;
	}

	/**
	 * Prefers more progress along the request, then the longer result, then the X-then-Z result.
	 * Example: for (0.2,0,0.2), a result of (0.2,0,0) scores 0.04 and loses to (0.05,0,0.2), which
	 * scores 0.05.
	 */
	private static Vec3 getBetterConstrainedMovement(Vec3 requested, Vec3 firstOrder, Vec3 secondOrder) {
		double firstProgress = firstOrder.dot(requested);
		double secondProgress = secondOrder.dot(requested);
		if(firstProgress > secondProgress + TIE_EPS) return firstOrder;
		if(secondProgress > firstProgress + TIE_EPS) return secondOrder;

		double firstLength = firstOrder.lengthSqr();
		double secondLength = secondOrder.lengthSqr();
		if(firstLength > secondLength + TIE_EPS) return firstOrder;
		if(secondLength > firstLength + TIE_EPS) return secondOrder;

		return firstOrder;
	}

	private static double getCameraHorizontalProxyAxisMovement(Level level, Entity entity, Vec3 proxyCenter, CameraCollisionProxy proxy, Direction.Axis axis, double movement) {
		Vec3 movementVector = Vec3.ZERO.with(axis, movement);
		AABB sweptBox = getCameraHorizontalProxyBox(proxyCenter, proxy, 0.0D).expandTowards(movementVector);
		AABB collisionQueryBox = sweptBox.inflate(0.0001D);
		boolean possibleCollision = false;
		// Any collision shape with at least one AABB in the swept box counts as a possible hit;
		// with none, the full movement is allowed without further tests.
		for(VoxelShape shape : level.getBlockCollisions(entity, collisionQueryBox)) {
			for(AABB blockBox : shape.toAabbs()) {
				possibleCollision = true;
				break;
			}
			if(possibleCollision) break;
		}
		if(!possibleCollision) return movement;

		Vec3 testCenter = proxyCenter.add(movementVector);
		if(isCameraProxyDirectlyClear(level, entity, testCenter, proxy, 0.0D)) return movement;

		// If the proxy already overlaps and its push-out has no component on this axis, or points
		// the same way as the movement, the movement is allowed in full, so moves that escape or
		// slide are not blocked.
		Vec3 currentPush = getCameraHorizontalProxyPushOutStep(level, entity, proxyCenter, proxy, 0.0D);
		if(currentPush.lengthSqr() > 1.0E-12D && currentPush.get(axis) * movement >= 0.0D) {
			return movement;
		}

		double low = 0.0D;
		double high = 1.0D;
		// Eight halvings find the largest clear fraction of the movement to 1/256; the result is 0
		// when no tested fraction is clear.
		for(int i = 0; i < 8; i++) {
			double mid = (low + high) * 0.5D;
			Vec3 test = proxyCenter.add(Vec3.ZERO.with(axis, movement * mid));
			if(isCameraProxyDirectlyClear(level, entity, test, proxy, 0.0D)) {
				low = mid;
			} else {
				high = mid;
			}
		}

		return movement * low;
	}

	// A detached camera or Freecam's isEnabled counts as freecam; the reflective check is dropped after its first failure.
	public static boolean isFreecamActive() {
		Minecraft mc = Minecraft.getInstance();
		Camera camera = mc.gameRenderer.mainCamera();
		if(camera.isDetached()) return true;

		if(FREECAM_CHECK == null) return false;
		try {
			Object v = FREECAM_CHECK.invoke(null);
			// A null or non-Boolean result counts as freecam off.
			return v instanceof Boolean b && b;
		} catch (Throwable t) {
			FREECAM_CHECK = null;
			return false;
		}
	}
}
