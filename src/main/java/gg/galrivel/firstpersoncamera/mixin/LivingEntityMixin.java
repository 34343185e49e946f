package gg.galrivel.firstpersoncamera.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import gg.galrivel.firstpersoncamera.Transform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {
   /**
    * The camera pushes the body back off a ladder's wall, so the body stops touching it every few
    * ticks; the climb boost then keeps going through Transform's coyote window.
    */
   @ModifyExpressionValue(
      method = {"travel"},
      at = {@At(value = "FIELD", target = "Lnet/minecraft/world/entity/LivingEntity;horizontalCollision:Z")}
   )
   private boolean fpc$keepClimbBoost(boolean horizontalCollision) {
      // At runtime this is the LivingEntity whose travel is running.
      LivingEntity self = (LivingEntity)(Object)this;
      // Other entities, other players, and a detached camera or freecam keep the vanilla collision
      // value.
      if (self instanceof LocalPlayer player && Transform.isActiveCameraEntity(Minecraft.getInstance(), player)) {
         // This may report a collision that did not happen, so the climb speed holds.
         return Transform.shouldClimbBoost(player, horizontalCollision);
      } else {
         return horizontalCollision;
      }
   }
}
