/*
 * While the offset camera is active for the local player, this raises the upper pitch clamp and
 * moves the player's body so the offset camera stays clear of blocks. The body is pushed after
 * each turn, after movement with a vertical component, and after leaving the swimming pose while
 * looking down, and normal collided movement is also constrained. Push moves go through a helper
 * that restores the collision flags afterward. The move hooks skip their work while Transform
 * reports a push in progress, so a push's own move is not constrained or pushed again.
 */
package gg.galrivel.firstpersoncamera.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import gg.galrivel.firstpersoncamera.Transform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityMixin {
   @Shadow
   private boolean onGround;
   @Shadow
   public boolean horizontalCollision;
   @Shadow
   public boolean verticalCollision;
   @Shadow
   public boolean verticalCollisionBelow;
   @Shadow
   public double xo;
   @Shadow
   public double yo;
   @Shadow
   public double zo;
   /**
    * Written at the HEAD of setPose and read, then cleared, at its TAIL; it only holds a value
    * during a single setPose call.
    */
   @Unique
   private Pose fpc$poseBeforeSetPose;

   @ModifyArg(method = {"turn"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Mth;clamp(FFF)F"), index = 1)
   private float fpc$extendClientPitchClampMin(float value) {
      return value;
   }

   /**
    * Index 2 is the upper bound passed to clamp, so only the downward pitch limit is raised, and
    * only for the active local player.
    */
   @ModifyArg(method = {"turn"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Mth;clamp(FFF)F"), index = 2)
   private float fpc$extendClientPitchClampMax(float value) {
      return this.fpc$shouldUseExtendedClientPitch() ? Transform.CLIENT_PITCH_LIMIT : value;
   }

   /**
    * The same upper bound is raised in setXRot, so a pitch set directly is not clamped back to the
    * normal limit.
    */
   @ModifyArg(method = {"setXRot"}, at = @At(value = "INVOKE", target = "Ljava/lang/Math;clamp(FFF)F"), index = 2)
   private float fpc$extendClientSetXRotClampMax(float value) {
      return this.fpc$shouldUseExtendedClientPitch() ? Transform.CLIENT_PITCH_LIMIT : value;
   }

   @Unique
   private boolean fpc$shouldUseExtendedClientPitch() {
      Entity self = (Entity)(Object)this;
      if (self instanceof LocalPlayer player) {
         return Transform.isActiveCameraEntity(Minecraft.getInstance(), player);
      } else {
         return false;
      }
   }

   @Inject(method = {"setPose"}, at = {@At("HEAD")})
   private void fpc$capturePoseBeforeSetPose(Pose pose, CallbackInfo ci) {
      this.fpc$poseBeforeSetPose = ((Entity)(Object)this).getPose();
   }

   @Inject(method = {"setPose"}, at = {@At("TAIL")})
   private void fpc$pushLocalPlayerAfterLeavingSwimmingPose(Pose pose, CallbackInfo ci) {
      Entity self = (Entity)(Object)this;
      if (self instanceof LocalPlayer player) {
         Pose previousPose = this.fpc$poseBeforeSetPose;
         // Cleared at once, so a later setPose never sees a stale pose.
         this.fpc$poseBeforeSetPose = null;
         if (previousPose != Pose.SWIMMING) {
            return;
         }

         if (player.getPose() != Pose.SWIMMING) {
            Minecraft minecraft = Minecraft.getInstance();
            if (Transform.isActiveCameraEntity(minecraft, player)) {
               // Acts only when pitch is positive; a pitch of 0 or less returns here.
               if (!(player.getXRot() <= 0.0F)) {
                  // The transition starts before the offset check, so it begins even when the
                  // offset is near zero and no push follows.
                  Transform.startPostSwimmingPoseTransition(player, 3);
                  Vec3 offset = Transform.getOffset(player.getXRot(), player.getYRot());
                  if (offset.lengthSqr() < 1.0E-9) {
                     return;
                  }

                  // The emergency push-out is applied unconstrained, unlike the turn path, which
                  // limits its push to what the body can move.
                  Vec3 rawPush = Transform.getEmergencyCameraPushOut(player.level(), player, player.getEyePosition(), offset);
                  if (rawPush.lengthSqr() < 1.0E-12) {
                     return;
                  }

                  this.fpc$moveForCameraTurnPushWithoutLeakingCollisionState(player, rawPush);
                  // Previous-tick coordinates are set to the pushed position, so rendering does
                  // not interpolate a slide from where the player stood before the push.
                  this.xo = player.getX();
                  this.yo = player.getY();
                  this.zo = player.getZ();
               }
            }
         }
      }
   }

   /**
    * Runs after turn has applied the new rotation, so the offset is computed for the new angle.
    * The raw push-out is limited to the camera volume's movement and then to what the body can
    * actually move.
    */
   @Inject(method = {"turn"}, at = {@At("TAIL")})
   private void fpc$pushLocalPlayerForOffsetCameraRotation(double yRot, double xRot, CallbackInfo ci) {
      Entity self = (Entity)(Object)this;
      if (self instanceof LocalPlayer player) {
         Minecraft minecraft = Minecraft.getInstance();
         if (Transform.isActiveCameraEntity(minecraft, player)) {
            Vec3 offset = Transform.getOffset(player.getXRot(), player.getYRot());
            if (offset.lengthSqr() < 1.0E-9) {
               return;
            }

            Vec3 rawPush = Transform.getCameraPushOut(player.level(), player, player.getEyePosition(), offset);
            Vec3 push = rawPush;
            // A squared length of 1e-12 is a length of 1e-6 blocks; smaller pushes are ignored.
            if (rawPush.lengthSqr() > 1.0E-12) {
               push = Transform.constrainCameraVolumeMovement(player.level(), player, player.getEyePosition(), rawPush, offset);
               push = Transform.getBodyMoveableCameraPush(player.level(), player, player.getEyePosition(), offset, push);
            }

            if (push.lengthSqr() > 1.0E-12) {
               this.fpc$moveForCameraTurnPushWithoutLeakingCollisionState(player, push);
            }
         }
      }
   }

   @ModifyExpressionValue(
      method = {"move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V"},
      at = {@At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;collide(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;")}
   )
   private Vec3 fpc$constrainCollidedMovementForCamera(Vec3 bodyMovement, MoverType type, Vec3 requestedMovement) {
      Entity self = (Entity)(Object)this;
      if (self instanceof LocalPlayer player) {
         if (bodyMovement.lengthSqr() < 1.0E-12) {
            return bodyMovement;
         } else if (Transform.isMovingForCameraTurnPush()) {
            return bodyMovement;
         } else {
            Minecraft minecraft = Minecraft.getInstance();
            if (!Transform.isActiveCameraEntity(minecraft, player)) {
               return bodyMovement;
            } else {
               Vec3 offset = Transform.getOffset(player.getXRot(), player.getYRot());
               return offset.lengthSqr() < 1.0E-9
                  ? bodyMovement
                  : Transform.constrainMovementForCamera(player.level(), player, player.getEyePosition(), bodyMovement, offset);
            }
         }
      } else {
         return bodyMovement;
      }
   }

   @Inject(method = {"move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V"}, at = {@At("TAIL")})
   private void fpc$pushLocalPlayerForOffsetCameraAfterMovement(MoverType type, Vec3 movement, CallbackInfo ci) {
      Entity self = (Entity)(Object)this;
      if (self instanceof LocalPlayer player) {
         if (!Transform.isMovingForCameraTurnPush()) {
            // Pushes only after movement with a vertical component; purely horizontal moves are
            // already limited by the collide hook above.
            if (!(Math.abs(movement.y) < 1.0E-12)) {
               Minecraft minecraft = Minecraft.getInstance();
               if (Transform.isActiveCameraEntity(minecraft, player)) {
                  Vec3 offset = Transform.getOffset(player.getXRot(), player.getYRot());
                  if (offset.lengthSqr() < 1.0E-9) {
                     return;
                  }

                  Vec3 rawPush = Transform.getCameraPushOut(player.level(), player, player.getEyePosition(), offset);
                  Vec3 push = rawPush;
                  if (rawPush.lengthSqr() > 1.0E-12) {
                     push = Transform.constrainCameraVolumeMovement(player.level(), player, player.getEyePosition(), rawPush, offset);
                     push = Transform.getBodyMoveableCameraPush(player.level(), player, player.getEyePosition(), offset, push);
                  }

                  if (push.lengthSqr() > 1.0E-12) {
                     this.fpc$moveForCameraTurnPushWithoutLeakingCollisionState(player, push);
                  }
               }
            }
         }
      }
   }

   @Unique
   private void fpc$moveForCameraTurnPushWithoutLeakingCollisionState(LocalPlayer player, Vec3 push) {
      boolean wasOnGround = this.onGround;
      boolean wasHorizontalCollision = this.horizontalCollision;
      boolean wasVerticalCollision = this.verticalCollision;
      boolean wasVerticalCollisionBelow = this.verticalCollisionBelow;
      Transform.moveEntityForCameraTurnPush(player, push);
      this.onGround = wasOnGround;
      this.horizontalCollision = wasHorizontalCollision;
      this.verticalCollision = wasVerticalCollision;
      this.verticalCollisionBelow = wasVerticalCollisionBelow;
   }
}
