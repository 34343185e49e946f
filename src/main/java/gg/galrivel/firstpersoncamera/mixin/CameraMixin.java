/*
 * After the camera finishes its update, this shifts its position by an offset computed from the
 * camera's own pitch and yaw. The offset is first limited against the world around the player's
 * eye, and the shift is applied only while the player is the active camera entity.
 */
package gg.galrivel.firstpersoncamera.mixin;

import gg.galrivel.firstpersoncamera.Transform;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraMixin {
   @Shadow
   private Vec3 position;
   @Shadow
   private float xRot;
   @Shadow
   private float yRot;

   /**
    * TAIL injection means the normal camera position is final before the offset is added to it.
    */
   @Inject(method = {"update"}, at = {@At("TAIL")})
   private void fpc$offsetCamera(DeltaTracker deltaTracker, CallbackInfo ci) {
      Minecraft minecraft = Minecraft.getInstance();
      Entity entity = minecraft.getCameraEntity();
      if (entity instanceof Player player) {
         if (!Transform.isActiveCameraEntity(minecraft, player)) {
            return;
         }

         Vec3 offset = Transform.getOffset(this.xRot, this.yRot);
         // A squared length below 1e-9, about 3e-5 blocks, is treated as no offset, which skips
         // the collision query.
         if (offset.lengthSqr() < 1.0E-9) {
            return;
         }

         // Clamping is measured from the eye position, not from the already moved camera position,
         // and the clamped result is added on top.
         this.position = this.position.add(Transform.clampOffset(player.level(), player, player.getEyePosition(), offset));
      }
   }
}
