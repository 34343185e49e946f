// Stand-in for Minecraft's MoverType (stubs/, see the README).
package net.minecraft.world.entity;

public enum MoverType {
	SELF
}
