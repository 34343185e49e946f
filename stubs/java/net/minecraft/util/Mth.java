// Stand-in for Minecraft's Mth (stubs/, see the README): the math helpers the mod and the stand-ins use.
package net.minecraft.util;

public class Mth {
	public static float sin(float value) {
		// Exact, unlike Minecraft's table-based approximation.
		return (float) Math.sin(value);
	}

	public static float cos(float value) {
		return (float) Math.cos(value);
	}

	public static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	public static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	public static int floor(double value) {
		return (int) Math.floor(value);
	}

	public static double lerp(double delta, double start, double end) {
		return start + delta * (end - start);
	}

	public static float lerp(float delta, float start, float end) {
		return start + delta * (end - start);
	}
}
