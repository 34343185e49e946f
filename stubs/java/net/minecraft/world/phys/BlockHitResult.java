// Stand-in for Minecraft's BlockHitResult (stubs/, see the README): where a ray met a block, or its end on a miss.
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {
	private final boolean miss;

	/**
	 * Takes no block position or hit face, unlike Minecraft's BlockHitResult.
	 */
	public BlockHitResult(Vec3 location, boolean miss) {
		super(location);
		this.miss = miss;
	}

	@Override
	public Type getType() {
		return this.miss ? Type.MISS : Type.BLOCK;
	}
}
