// Stand-in for Minecraft's Attributes (stubs/, see the README): the two interaction ranges.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
	public static final Attribute BLOCK_INTERACTION_RANGE = new Attribute(4.5D);
	public static final Attribute ENTITY_INTERACTION_RANGE = new Attribute(3.0D);
}
