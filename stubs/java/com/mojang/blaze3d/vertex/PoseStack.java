// Stand-in for Minecraft's PoseStack (stubs/, see the README): the transform that rendering applies.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class PoseStack {
	private final Matrix4f pose = new Matrix4f();

	public void translate(float x, float y, float z) {
		this.pose.translate(x, y, z);
	}

	public Matrix4f pose() {
		return this.pose;
	}
}
