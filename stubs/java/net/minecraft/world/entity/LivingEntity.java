// Stand-in for Minecraft's LivingEntity (stubs/, see the README): movement input, attributes, and the movement
// step with its climb on ladders.
package net.minecraft.world.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
	private static final double WALK_SPEED = 0.1D;
	private static final double GRAVITY = 0.08D;
	public float xxa;
	public float zza;
	public boolean jumping;
	private double verticalSpeed;

	protected LivingEntity(Level level) {
		super(level);
	}

	public double getAttributeValue(Attribute attribute) {
		// Always the attribute's default; Minecraft's value includes the entity's modifiers.
		return attribute.defaultValue();
	}

	public boolean isSleeping() {
		return this.getPose() == Pose.SLEEPING;
	}

	public boolean onClimbable() {
		return this.level().isClimbable(Mth.floor(this.getX()), Mth.floor(this.getY()), Mth.floor(this.getZ()));
	}

	public double getVerticalSpeed() {
		return this.verticalSpeed;
	}

	@Override
	public void tick() {
		super.tick();
		this.travel();
	}

	/**
	 * Walks by the input along the yaw and moves by the vertical speed; then an entity on a
	 * climbable block that pushes against a wall, or jumps, climbs at 0.2 per tick.
	 */
	public void travel() {
		float yaw = (float) Math.toRadians(this.getYRot());
		double x = (this.xxa * Mth.cos(yaw) - this.zza * Mth.sin(yaw)) * WALK_SPEED;
		double z = (this.zza * Mth.cos(yaw) + this.xxa * Mth.sin(yaw)) * WALK_SPEED;
		this.move(MoverType.SELF, new Vec3(x, this.verticalSpeed, z));
		if((this.horizontalCollision || this.jumping) && this.onClimbable()) {
			this.verticalSpeed = 0.2D;
		} else {
			this.verticalSpeed = this.onGround() || this.onClimbable() ? 0.0D : this.verticalSpeed - GRAVITY;
		}
	}
}
