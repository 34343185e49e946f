// Stand-in for Minecraft's Level (stubs/, see the README): full solid blocks and ladders on a grid, and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Level {
	/** true for a full solid block, false for a ladder, which has no shape. */
	private final Map<List<Integer>, Boolean> blocks = new HashMap<>();
	private final List<Entity> entities = new ArrayList<>();

	public void setBlock(int x, int y, int z, boolean solid) {
		this.blocks.put(List.of(x, y, z), solid);
	}

	public boolean isClimbable(int x, int y, int z) {
		return Boolean.FALSE.equals(this.blocks.get(List.of(x, y, z)));
	}

	public void addEntity(Entity entity) {
		this.entities.add(entity);
	}

	private List<AABB> solidBlocksAround(AABB area) {
		List<AABB> boxes = new ArrayList<>();
		for(int x = Mth.floor(area.minX); x <= Mth.floor(area.maxX); x++) {
			for(int y = Mth.floor(area.minY); y <= Mth.floor(area.maxY); y++) {
				for(int z = Mth.floor(area.minZ); z <= Mth.floor(area.maxZ); z++) {
					// Ladders get no box here, though Minecraft gives them a thin shape.
					if(Boolean.TRUE.equals(this.blocks.get(List.of(x, y, z)))) boxes.add(new AABB(x, y, z, x + 1, y + 1, z + 1));
				}
			}
		}
		return boxes;
	}

	/** The shapes of the blocks that the box overlaps. */
	public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
		return this.solidBlocksAround(box).stream().filter(box::intersects).map(block -> new VoxelShape(List.of(block))).toList();
	}

	/** The nearest block that the segment meets, or a miss at its end. */
	public BlockHitResult clip(ClipContext context) {
		BlockHitResult result = new BlockHitResult(context.getTo(), true);
		double nearest = Double.MAX_VALUE;
		for(AABB block : this.solidBlocksAround(new AABB(context.getFrom(), context.getTo()))) {
			Vec3 hit = block.clip(context.getFrom(), context.getTo()).orElse(null);
			if(hit != null && hit.distanceToSqr(context.getFrom()) < nearest) {
				nearest = hit.distanceToSqr(context.getFrom());
				result = new BlockHitResult(hit, false);
			}
		}
		return result;
	}

	public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
		return this.entities.stream().filter(entity -> entity != except && entity.getBoundingBox().intersects(box) && predicate.test(entity)).toList();
	}
}
