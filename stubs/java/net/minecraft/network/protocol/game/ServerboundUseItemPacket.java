// Stand-in for Minecraft's ServerboundUseItemPacket (stubs/, see the README): an item use, with the rotation the
// server casts its ray along.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundUseItemPacket implements Packet<Object> {
	private final float yRot;
	private final float xRot;

	public ServerboundUseItemPacket(float yRot, float xRot) {
		this.yRot = yRot;
		this.xRot = xRot;
	}

	public float getYRot() {
		return this.yRot;
	}

	public float getXRot() {
		return this.xRot;
	}
}
