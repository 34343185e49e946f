// Stand-in for Minecraft's Pose (stubs/, see the README); here each pose carries a player's body size and eye height.
package net.minecraft.world.entity;

public enum Pose {
	STANDING(0.6D, 1.8D, 1.62D),
	CROUCHING(0.6D, 1.5D, 1.27D),
	SWIMMING(0.6D, 0.6D, 0.4D),
	SLEEPING(0.2D, 0.2D, 0.2D);

	final double width;
	final double height;
	final double eyeHeight;

	Pose(double width, double height, double eyeHeight) {
		this.width = width;
		this.height = height;
		this.eyeHeight = eyeHeight;
	}
}
