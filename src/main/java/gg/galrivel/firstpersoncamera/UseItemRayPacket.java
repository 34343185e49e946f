package gg.galrivel.firstpersoncamera;

/**
 * A packet whose rotation the client may rewrite before it is sent; the pitch always ends within
 * the server's range.
 */
public interface UseItemRayPacket {
	/**
	 * Yaw and pitch are in degrees and replace the ones the packet was built with.
	 */
	void fpc$setRotation(float yaw, float pitch);

	void fpc$clampPitchForServer();
}
