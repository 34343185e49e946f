// Stand-in for Minecraft's Vec3 (stubs/, see the README): the members the mod, the start and the tests use.
package net.minecraft.world.phys;

import net.minecraft.core.Direction;

public class Vec3 {
	public static final Vec3 ZERO = new Vec3(0.0D, 0.0D, 0.0D);
	public final double x;
	public final double y;
	public final double z;

	public Vec3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vec3 add(Vec3 other) {
		return new Vec3(this.x + other.x, this.y + other.y, this.z + other.z);
	}

	public Vec3 subtract(double x, double y, double z) {
		return new Vec3(this.x - x, this.y - y, this.z - z);
	}

	public Vec3 subtract(Vec3 other) {
		return this.subtract(other.x, other.y, other.z);
	}

	public Vec3 scale(double factor) {
		return new Vec3(this.x * factor, this.y * factor, this.z * factor);
	}

	public double dot(Vec3 other) {
		return this.x * other.x + this.y * other.y + this.z * other.z;
	}

	public double lengthSqr() {
		return this.dot(this);
	}

	public double length() {
		return Math.sqrt(this.lengthSqr());
	}

	public Vec3 normalize() {
		double length = this.length();
		return length < 1.0E-5D ? ZERO : this.scale(1.0D / length);
	}

	public double distanceToSqr(Vec3 other) {
		return this.subtract(other).lengthSqr();
	}

	public double distanceTo(Vec3 other) {
		return Math.sqrt(this.distanceToSqr(other));
	}

	public double get(Direction.Axis axis) {
		return switch(axis) {
			case X -> this.x;
			case Y -> this.y;
			case Z -> this.z;
		};
	}

	public Vec3 with(Direction.Axis axis, double value) {
		return new Vec3(axis == Direction.Axis.X ? value : this.x, axis == Direction.Axis.Y ? value : this.y,
			axis == Direction.Axis.Z ? value : this.z);
	}

	/**
	 * Rounds each coordinate to three decimals with the root locale, unlike Minecraft's Vec3,
	 * whose toString concatenates the full double values.
	 */
	@Override
	public String toString() {
		return String.format(java.util.Locale.ROOT, "(%.3f, %.3f, %.3f)", this.x, this.y, this.z);
	}
}
