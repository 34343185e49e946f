// Stand-in for the FirstPersonModel mod's PlayerOffsetHandler (stubs/, see the README).
package dev.tr7zw.firstperson.api;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public interface PlayerOffsetHandler {
	Vec3 applyOffset(Entity player, float delta, Vec3 original, Vec3 current);
}
