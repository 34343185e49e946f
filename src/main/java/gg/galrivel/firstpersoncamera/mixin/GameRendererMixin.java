/*
 * After view bobbing is applied, this adds a translation that undoes part of the bob while the
 * offset render camera is near a collision. The share undone is smoothed over time: it engages
 * with a time constant of 0.08 s and releases with 0.16 s, then passes through smoothstep. The bob
 * is rebuilt from the render state and converted into world space and back through the camera
 * orientation.
 */
package gg.galrivel.firstpersoncamera.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import gg.galrivel.firstpersoncamera.Transform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
   /**
    * Distance passed to the collision test; the render camera counts as near a collision within
    * this margin.
    */
   private static final double BOB_SUPPRESS_MARGIN = 0.12;
   @Unique
   private double fpc$bobSuppression;
   @Unique
   private long fpc$lastBobSuppressionNanos;

   @Inject(
      method = {"bobView"},
      at = {@At("TAIL")}
   )
   private void fpc$clampOffsetCameraAfterBob(CameraRenderState camera, PoseStack pose, CallbackInfo ci) {
      Minecraft minecraft = Minecraft.getInstance();
      Entity entity = minecraft.getCameraEntity();
      if (entity instanceof Player player) {
         if (!Transform.isActiveCameraEntity(minecraft, player)) {
            return;
         }

         // The bob values come from the entity render state, so without a player render state
         // there is nothing to undo.
         if (camera.entityRenderState == null || !camera.entityRenderState.isPlayer) {
            return;
         }

         Vec3 offset = Transform.getOffset(player.getXRot(), player.getYRot());
         boolean shouldSuppress = Transform.isRenderCameraNearCollision(player.level(), player, player.getEyePosition(), offset, BOB_SUPPRESS_MARGIN);
         double suppression = this.fpc$updateBobSuppression(shouldSuppress);
         if (suppression < 1.0E-4) {
            return;
         }

         float bob = camera.entityRenderState.bob;
         if (Math.abs(bob) < 1.0E-6F) {
            return;
         }

         float walk = camera.entityRenderState.backwardsInterpolatedWalkDistance;
         // Rebuilds the bob from walk distance and bob strength: x = sin(walk·π)·bob·0.5, y =
         // -|cos(walk·π)·bob|.
         float bobX = Mth.sin(walk * 3.1415927F) * bob * 0.5F;
         float bobY = -Math.abs(Mth.cos(walk * 3.1415927F) * bob);
         Vec3 bobWorld = this.fpc$bobToWorld(camera, bobX, bobY);
         if (bobWorld.lengthSqr() < 1.0E-12) {
            return;
         }

         double easedSuppression = this.fpc$easeBobSuppression(suppression);
         // The negated, eased share is converted back to bob-local space; at full suppression the
         // whole bob is cancelled.
         Vector3f undoLocal = this.fpc$worldToBob(camera, bobWorld.scale(-easedSuppression));
         pose.translate(undoLocal.x, undoLocal.y, undoLocal.z);
      }
   }

   @Unique
   private double fpc$updateBobSuppression(boolean suppressed) {
      long now = System.nanoTime();
      // The first frame assumes 0.05 s, because there is no earlier timestamp.
      double dt = this.fpc$lastBobSuppressionNanos == 0L ? 0.05 : (now - this.fpc$lastBobSuppressionNanos) / 1.0E9;
      this.fpc$lastBobSuppressionNanos = now;
      double target = suppressed ? 1.0 : 0.0;
      double tau = suppressed ? 0.08 : 0.16;
      // dt is capped at 0.1 s so a long pause cannot jump the value. Example: dt = 0.016 and tau =
      // 0.08 give alpha = 1 - e^-0.2 ≈ 0.181, so about 18% of the remaining gap closes this frame.
      double alpha = 1.0 - Math.exp(-Mth.clamp(dt, 0.0, 0.1) / tau);
      this.fpc$bobSuppression += (target - this.fpc$bobSuppression) * alpha;
      // Snaps the value to exactly 0 or 1 near either end, so the caller's early return triggers
      // instead of approaching forever.
      if (this.fpc$bobSuppression < 1.0E-4) {
         this.fpc$bobSuppression = 0.0;
      }

      if (this.fpc$bobSuppression > 0.9999) {
         this.fpc$bobSuppression = 1.0;
      }

      return this.fpc$bobSuppression;
   }

   @Unique
   private double fpc$easeBobSuppression(double value) {
      // Smoothstep: 0.5 maps to 0.5 and 0.25 maps to 0.15625, which softens the start and end of
      // the fade.
      return value * value * (3.0 - 2.0 * value);
   }

   private Vec3 fpc$bobToWorld(CameraRenderState camera, float x, float y) {
      // The local components are negated and then rotated by the camera orientation;
      // fpc$worldToBob reverses both steps, so a round trip returns (x, y, 0).
      Vector3f local = new Vector3f(-x, -y, 0.0F);
      local.rotate(camera.orientation);
      return new Vec3(local.x, local.y, local.z);
   }

   private Vector3f fpc$worldToBob(CameraRenderState camera, Vec3 world) {
      Vector3f local = new Vector3f((float)(-world.x), (float)(-world.y), (float)(-world.z));
      // conjugate writes into a new quaternion, which leaves the camera's own orientation
      // unchanged.
      local.rotate(camera.orientation.conjugate(new Quaternionf()));
      return local;
   }
}
