// Stand-in for Minecraft's ServerboundMovePlayerPacket (stubs/, see the README): the player's position and rotation.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public abstract class ServerboundMovePlayerPacket implements Packet<Object> {
	protected final double x;
	protected final double y;
	protected final double z;
	protected final float yRot;
	protected final float xRot;
	protected final boolean onGround;
	protected final boolean horizontalCollision;

	protected ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean onGround, boolean horizontalCollision) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.yRot = yRot;
		this.xRot = xRot;
		this.onGround = onGround;
		this.horizontalCollision = horizontalCollision;
	}

	/**
	 * Minecraft's getters take a fallback for a packet without position or rotation; these take
	 * none and return the field.
	 */
	public double getX() {
		return this.x;
	}

	public double getY() {
		return this.y;
	}

	public double getZ() {
		return this.z;
	}

	public float getYRot() {
		return this.yRot;
	}

	public float getXRot() {
		return this.xRot;
	}

	public static class PosRot extends ServerboundMovePlayerPacket {
		public PosRot(double x, double y, double z, float yRot, float xRot, boolean onGround, boolean horizontalCollision) {
			super(x, y, z, yRot, xRot, onGround, horizontalCollision);
		}
	}
}
