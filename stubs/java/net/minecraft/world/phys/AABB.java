// Stand-in for Minecraft's AABB (stubs/, see the README): an axis-aligned box with the members the mod and the stand-ins use.
package net.minecraft.world.phys;

import java.util.Optional;

import net.minecraft.core.Direction;

public class AABB {
	public final double minX;
	public final double minY;
	public final double minZ;
	public final double maxX;
	public final double maxY;
	public final double maxZ;

	public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
		this.minX = Math.min(x1, x2);
		this.minY = Math.min(y1, y2);
		this.minZ = Math.min(z1, z2);
		this.maxX = Math.max(x1, x2);
		this.maxY = Math.max(y1, y2);
		this.maxZ = Math.max(z1, z2);
	}

	public AABB(Vec3 from, Vec3 to) {
		this(from.x, from.y, from.z, to.x, to.y, to.z);
	}

	public double min(Direction.Axis axis) {
		return new Vec3(this.minX, this.minY, this.minZ).get(axis);
	}

	public double max(Direction.Axis axis) {
		return new Vec3(this.maxX, this.maxY, this.maxZ).get(axis);
	}

	public double getXsize() {
		return this.maxX - this.minX;
	}

	public double getYsize() {
		return this.maxY - this.minY;
	}

	public double getZsize() {
		return this.maxZ - this.minZ;
	}

	public AABB inflate(double x, double y, double z) {
		return new AABB(this.minX - x, this.minY - y, this.minZ - z, this.maxX + x, this.maxY + y, this.maxZ + z);
	}

	public AABB inflate(double value) {
		return this.inflate(value, value, value);
	}

	public AABB move(Vec3 movement) {
		return new AABB(this.minX + movement.x, this.minY + movement.y, this.minZ + movement.z,
			this.maxX + movement.x, this.maxY + movement.y, this.maxZ + movement.z);
	}

	public AABB expandTowards(Vec3 movement) {
		return new AABB(this.minX + Math.min(0.0D, movement.x), this.minY + Math.min(0.0D, movement.y), this.minZ + Math.min(0.0D, movement.z),
			this.maxX + Math.max(0.0D, movement.x), this.maxY + Math.max(0.0D, movement.y), this.maxZ + Math.max(0.0D, movement.z));
	}

	public boolean intersects(AABB other) {
		return this.minX < other.maxX && this.maxX > other.minX && this.minY < other.maxY && this.maxY > other.minY
			&& this.minZ < other.maxZ && this.maxZ > other.minZ;
	}

	public boolean contains(Vec3 point) {
		return point.x >= this.minX && point.x < this.maxX && point.y >= this.minY && point.y < this.maxY
			&& point.z >= this.minZ && point.z < this.maxZ;
	}

	/**
	 * The point where the segment from from to to enters the box; empty when it misses the box or
	 * starts inside it.
	 */
	public Optional<Vec3> clip(Vec3 from, Vec3 to) {
		Vec3 delta = to.subtract(from);
		double enter = 0.0D;
		double exit = 1.0D;
		boolean startsInside = true;
		for(Direction.Axis axis : Direction.Axis.values()) {
			double start = from.get(axis);
			double d = delta.get(axis);
			if(start < this.min(axis) || start > this.max(axis)) startsInside = false;
			if(Math.abs(d) < 1.0E-12D) {
				if(start < this.min(axis) || start > this.max(axis)) return Optional.empty();
				continue;
			}
			double t1 = (this.min(axis) - start) / d;
			double t2 = (this.max(axis) - start) / d;
			enter = Math.max(enter, Math.min(t1, t2));
			exit = Math.min(exit, Math.max(t1, t2));
		}
		if(startsInside || enter > exit) return Optional.empty();
		return Optional.of(from.add(delta.scale(enter)));
	}
}
