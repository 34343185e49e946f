// Stand-in for the Freecam mod (stubs/, see the README): whether it is on, and a switch.
package net.xolt.freecam;

public class Freecam {
	private static boolean enabled;

	public static boolean isEnabled() {
		return enabled;
	}

	public static void toggle() {
		enabled = !enabled;
	}
}
