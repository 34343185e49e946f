// Stand-in for Minecraft's Entity (stubs/, see the README): position, rotation, pose and body box, and movement
// clipped against the level's blocks axis by axis.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Entity {
	private static int nextId;
	private final int id = ++nextId;
	private final Level level;
	public int tickCount;
	private Vec3 position = Vec3.ZERO;
	public double xo;
	public double yo;
	public double zo;
	private float xRot;
	private float yRot;
	public float xRotO;
	public float yRotO;
	private Pose pose = Pose.STANDING;
	private AABB bb;
	private boolean onGround;
	public boolean horizontalCollision;
	public boolean verticalCollision;
	public boolean verticalCollisionBelow;
	private boolean shiftKeyDown;
	private Entity vehicle;

	protected Entity(Level level) {
		this.level = level;
		this.bb = this.makeBoundingBox();
	}

	public int getId() {
		return this.id;
	}

	public Level level() {
		return this.level;
	}

	public void tick() {
		this.xo = this.getX();
		this.yo = this.getY();
		this.zo = this.getZ();
		this.xRotO = this.xRot;
		this.yRotO = this.yRot;
		this.tickCount++;
	}

	public void setPos(double x, double y, double z) {
		this.position = new Vec3(x, y, z);
		this.bb = this.makeBoundingBox();
	}

	private AABB makeBoundingBox() {
		double half = this.pose.width / 2.0D;
		return new AABB(this.getX() - half, this.getY(), this.getZ() - half, this.getX() + half, this.getY() + this.pose.height, this.getZ() + half);
	}

	public double getX() {
		return this.position.x;
	}

	public double getY() {
		return this.position.y;
	}

	public double getZ() {
		return this.position.z;
	}

	public AABB getBoundingBox() {
		return this.bb;
	}

	public double getEyeY() {
		return this.getY() + this.pose.eyeHeight;
	}

	public Vec3 getEyePosition() {
		return new Vec3(this.getX(), this.getEyeY(), this.getZ());
	}

	public Vec3 getEyePosition(float partialTick) {
		return new Vec3(Mth.lerp(partialTick, this.xo, this.getX()), Mth.lerp(partialTick, this.yo, this.getY()) + this.pose.eyeHeight,
			Mth.lerp(partialTick, this.zo, this.getZ()));
	}

	public Pose getPose() {
		return this.pose;
	}

	/** The body box and the eye height follow the pose. */
	public void setPose(Pose pose) {
		this.pose = pose;
		this.bb = this.makeBoundingBox();
	}

	public float getXRot() {
		return this.xRot;
	}

	public float getYRot() {
		return this.yRot;
	}

	public float getXRot(float partialTick) {
		return Mth.lerp(partialTick, this.xRotO, this.xRot);
	}

	public float getYRot(float partialTick) {
		return Mth.lerp(partialTick, this.yRotO, this.yRot);
	}

	public void setXRot(float xRot) {
		this.xRot = Math.clamp(xRot, -90.0F, 90.0F);
	}

	public void setYRot(float yRot) {
		this.yRot = yRot;
	}

	/** Turns by the mouse delta, in degrees; the pitch stays within its limits. */
	public void turn(double yRot, double xRot) {
		// Minecraft's turn scales both deltas by 0.15 and shifts the previous rotation along; this
		// one adds whole degrees and leaves xRotO and yRotO.
		this.setYRot(this.getYRot() + (float) yRot);
		this.setXRot(Mth.clamp(this.getXRot() + (float) xRot, -90.0F, 90.0F));
	}

	/** Yaw 0 looks toward +Z, pitch 90 straight down. */
	public Vec3 getViewVector(float partialTick) {
		double pitch = Math.toRadians(this.getXRot(partialTick));
		double yaw = Math.toRadians(-this.getYRot(partialTick));
		return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
	}

	public boolean onGround() {
		return this.onGround;
	}

	public boolean isSpectator() {
		return false;
	}

	public boolean isPickable() {
		// Always true here, while Minecraft's Entity returns false and leaves picking to
		// subclasses such as living entities.
		return true;
	}

	public float getPickRadius() {
		return 0.0F;
	}

	public boolean isShiftKeyDown() {
		return this.shiftKeyDown;
	}

	public void setShiftKeyDown(boolean shiftKeyDown) {
		this.shiftKeyDown = shiftKeyDown;
	}

	public boolean isPassenger() {
		return this.vehicle != null;
	}

	public boolean startRiding(Entity vehicle) {
		// Minecraft checks whether riding is allowed and adds the passenger to the vehicle; this
		// stub only records the vehicle and always succeeds.
		this.vehicle = vehicle;
		return true;
	}

	public void move(MoverType type, Vec3 movement) {
		// Unlike Minecraft, no step up onto a ledge is tried, so a blocked horizontal move just
		// stops.
		Vec3 moved = this.collide(movement);
		this.setPos(this.getX() + moved.x, this.getY() + moved.y, this.getZ() + moved.z);
		this.horizontalCollision = moved.x != movement.x || moved.z != movement.z;
		this.verticalCollision = moved.y != movement.y;
		this.verticalCollisionBelow = this.verticalCollision && movement.y < 0.0D;
		this.onGround = this.verticalCollisionBelow;
	}

	private Vec3 collide(Vec3 movement) {
		return collideBoundingBox(this, movement, this.getBoundingBox(), this.level, List.of());
	}

	/** Clips the movement of the box against the shapes and the level's blocks, Y first, then X, then Z. */
	public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> entityShapes) {
		List<AABB> obstacles = new ArrayList<>();
		for(VoxelShape shape : entityShapes) obstacles.addAll(shape.toAabbs());
		for(VoxelShape shape : level.getBlockCollisions(entity, box.expandTowards(movement))) obstacles.addAll(shape.toAabbs());

		Vec3 moved = Vec3.ZERO;
		// Minecraft moves Z before X when the Z movement is larger; this stub always takes X then
		// Z after Y.
		for(Direction.Axis axis : List.of(Direction.Axis.Y, Direction.Axis.X, Direction.Axis.Z)) {
			double allowed = movement.get(axis);
			for(AABB obstacle : obstacles) {
				allowed = clipAxis(box.move(moved), obstacle, axis, allowed);
			}
			moved = moved.with(axis, allowed);
		}
		return moved;
	}

	private static double clipAxis(AABB box, AABB obstacle, Direction.Axis axis, double movement) {
		for(Direction.Axis other : Direction.Axis.values()) {
			if(other != axis && (box.max(other) <= obstacle.min(other) + 1.0E-7D || box.min(other) >= obstacle.max(other) - 1.0E-7D)) return movement;
		}
		if(movement > 0.0D && box.max(axis) <= obstacle.min(axis) + 1.0E-7D) return Math.min(movement, obstacle.min(axis) - box.max(axis));
		if(movement < 0.0D && box.min(axis) >= obstacle.max(axis) - 1.0E-7D) return Math.max(movement, obstacle.max(axis) - box.min(axis));
		return movement;
	}
}
