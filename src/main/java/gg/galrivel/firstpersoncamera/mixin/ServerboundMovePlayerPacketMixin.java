/*
 * Lets callers that see the movement packet as UseItemRayPacket overwrite its rotation after
 * construction. Yaw is stored as given, while pitch always goes through
 * Transform.clampServerPitch, whether it is newly set or already present in the packet.
 */
package gg.galrivel.firstpersoncamera.mixin;

import gg.galrivel.firstpersoncamera.Transform;
import gg.galrivel.firstpersoncamera.UseItemRayPacket;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ServerboundMovePlayerPacket.class)
public abstract class ServerboundMovePlayerPacketMixin implements UseItemRayPacket {
    @Shadow
    @Mutable
    @Final
    protected float yRot;

    @Shadow
    @Mutable
    @Final
    protected float xRot;

    @Override
    public void fpc$setRotation(float yaw, float pitch) {
        this.yRot = yaw;
        this.xRot = Transform.clampServerPitch(pitch);
    }

    @Override
    public void fpc$clampPitchForServer() {
        this.xRot = Transform.clampServerPitch(this.xRot);
    }
}
