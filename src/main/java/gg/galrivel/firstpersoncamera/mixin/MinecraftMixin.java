/*
 * Recomputes the crosshair target after the game's own pick whenever Transform reports the player
 * camera as active, casting from the eye plus a clamped camera offset instead of the eye. A block
 * ray runs first over the larger of the two reach values. An entity search then runs only up to
 * the nearer of that block hit and the entity reach. The result overwrites the shadowed hitResult
 * and crosshairPickEntity fields, so the rest of the client sees the offset pick.
 */
package gg.galrivel.firstpersoncamera.mixin;

import gg.galrivel.firstpersoncamera.Transform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftMixin {
    @Shadow
    @Nullable public ClientLevel level;
    @Shadow
    @Nullable public LocalPlayer player;
    @Shadow
    @Nullable public HitResult hitResult;
    @Shadow
    @Nullable public Entity crosshairPickEntity;

    @Shadow
    @Nullable
    public abstract Entity getCameraEntity();

    // Redo the crosshair pick from the offset camera position instead of the eye.
    @Inject(method = "pick(F)V", at = @At("TAIL"))
    private void fpc$fixPickOrigin(float partialTick, CallbackInfo ci) {
        if (this.level == null) {
            return;
        }
        if (this.player == null) {
            return;
        }
        var camEnt = this.getCameraEntity();
        if (camEnt == null) {
            return;
        }
        // Camera entities that are not players keep the result the game's own pick already set.
        if (camEnt instanceof Player playerEnt) {
            if (!Transform.isActiveCameraEntity((Minecraft) (Object) this, playerEnt)) {
                return;
            }
            var pitch = playerEnt.getXRot(partialTick);
            var yaw = playerEnt.getYRot(partialTick);

            var eye = playerEnt.getEyePosition(partialTick);
            var offset = Transform.getOffset(pitch, yaw);
            // The raw offset is passed through clampOffset with the level, player and eye before
            // the ray start is built from it.
            offset = Transform.clampOffset(playerEnt.level(), playerEnt, eye, offset);
            var start = eye.add(offset);

            var view = playerEnt.getViewVector(partialTick);
            var blockReach = playerEnt.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
            var entityReach = playerEnt.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
            // The block ray uses the longer reach so one clip serves both checks; for example,
            // block reach 4.5 and entity reach 3 give a 4.5 ray, and entities past 3 are cut
            // later.
            var reach = Math.max(blockReach, entityReach);
            var end = start.add(view.scale(reach));

            var blockHit = this.level.clip(new ClipContext(start, end, ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.NONE, camEnt));
            // Entities are only accepted closer than the first block hit and within the entity reach,
            // so a wall in front hides entities behind it.
            double maxDist = reach;
            // On a MISS the limit stays at full reach, and that MISS result is still stored below
            // if no entity is found.
            if (blockHit.getType() != HitResult.Type.MISS) {
                maxDist = blockHit.getLocation().distanceTo(start);
            }

            // The entity segment is shortened to end at the block hit, so entities behind a wall
            // cannot be picked through it.
            end = start.add(view.scale(maxDist));
            // The box grows along the view for the full distance and by one block more, so
            // entities whose pick boxes only reach into the path are still collected.
            AABB searchBox = camEnt.getBoundingBox().expandTowards(view.scale(maxDist)).inflate(1.0);
            var entityMaxDist = Math.min(maxDist, entityReach);
            // The limit is passed squared because the search compares squared distances; an entity
            // limit of 3 becomes 9.
            var entityHit = this.getEntityHitResult(camEnt, start, end, searchBox, entityMaxDist * entityMaxDist);
            if (entityHit != null) {
                this.hitResult = entityHit;
                this.crosshairPickEntity = entityHit.getEntity();
            } else {
                this.hitResult = blockHit;
                this.crosshairPickEntity = null;
            }
        }
    }

    /**
     * Collects pickable, non-spectator entities in searchBox other than cameraEntity, and returns
     * the one whose pick box the start-to-end segment enters nearest, or null.
     */
    @Unique
    private @Nullable EntityHitResult getEntityHitResult(Entity cameraEntity,
                                                         Vec3 start,
                                                         Vec3 end,
                                                         AABB searchBox,
                                                         double maxDistanceSqr) {
        if (this.level == null) {
            return null;
        }

        double bestDistanceSqr = maxDistanceSqr;
        Entity bestEntity = null;
        Vec3 bestLocation = null;
        for (var entity : this.level.getEntities(cameraEntity, searchBox, e -> !e.isSpectator() && e.isPickable())) {
            var box = entity.getBoundingBox().inflate(entity.getPickRadius());
            var hit = box.clip(start, end);
            // A start inside a box counts as distance zero; a later entity that also contains
            // start replaces it, since 0 >= 0 still holds.
            if (box.contains(start)) {
                if (bestDistanceSqr >= 0.0) {
                    bestEntity = entity;
                    // Uses the clip point when the segment crosses the box surface, otherwise the
                    // start itself.
                    bestLocation = hit.orElse(start);
                    bestDistanceSqr = 0.0;
                }
            } else if (hit.isPresent()) {
                var location = hit.get();
                var distanceSqr = start.distanceToSqr(location);
                // A strict comparison means a tie keeps the earlier entity, and a hit exactly at
                // the limit is rejected.
                if (distanceSqr < bestDistanceSqr) {
                    bestEntity = entity;
                    bestLocation = location;
                    bestDistanceSqr = distanceSqr;
                }
            }
        }

        if (bestEntity == null) {
            return null;
        }
        return new EntityHitResult(bestEntity, bestLocation);
    }
}
