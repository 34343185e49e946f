// Stand-in for Minecraft's Attribute (stubs/, see the README): an attribute with its default value.
package net.minecraft.world.entity.ai.attributes;

public record Attribute(double defaultValue) {
}
