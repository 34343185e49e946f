/*
 * Wraps every outgoing packet send. At HEAD a packet can be dropped, rewritten with the current
 * use-aim plan, have its pitch clamped if it is a ray packet, and be preceded by a pre-use move;
 * at TAIL the move state is restored.
 */
package gg.galrivel.firstpersoncamera.mixin;

import gg.galrivel.firstpersoncamera.UseItemRayPacket;
import gg.galrivel.firstpersoncamera.UseItemRayTransform;

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.protocol.Packet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientCommonPacketListenerImpl.class)
public abstract class ClientCommonPacketListenerImplMixin {
   /**
    * Cancellation is checked first, so a dropped packet is neither rewritten nor preceded by a
    * move.
    */
   @Inject(method = {"send"}, at = {@At("HEAD")}, cancellable = true)
   private void fpc$sendServerPositionBeforeRaycastItemUse(Packet<?> packet, CallbackInfo ci) {
      if (UseItemRayTransform.cancelUsePacketIfNeeded(packet)) {
         ci.cancel();
         return;
      }

      UseItemRayTransform.applyUseAimPlanToPacket(packet);
      // Only packets implementing UseItemRayPacket get the pitch clamp, and it runs after the aim
      // plan has rewritten them.
      if (packet instanceof UseItemRayPacket rayPacket) {
         rayPacket.fpc$clampPitchForServer();
      }

      // This runs last at HEAD, so the move goes out before the use packet itself is sent.
      UseItemRayTransform.sendPreUseMoveBeforeUsePacket(packet);
   }

   /**
    * A send cancelled at HEAD returns early and never reaches this point, so restoring happens
    * only for packets that were actually sent.
    */
   @Inject(method = {"send"}, at = {@At("TAIL")})
   private void fpc$restoreServerPositionAfterRaycastItemUse(Packet<?> packet, CallbackInfo ci) {
      UseItemRayTransform.restoreMoveAfterUsePacket(packet);
   }
}
