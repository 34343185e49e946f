// Stand-in for Minecraft's Direction (stubs/, see the README): only its axes.
package net.minecraft.core;

public enum Direction {
	;

	public enum Axis {
		X, Y, Z
	}
}
