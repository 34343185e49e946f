// Stand-in for Minecraft's start (stubs/, see the README): does the game's part for one moment. It creates the game,
// so the loader starts the mods, a floor and a wall ahead, and a local player in first person with the yaw and pitch
// given on the command line; it updates the camera, picks, and prints the eye, the camera and the crosshair target.
package net.minecraft.client.main;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

public class Main {
	/**
	 * Unlike Minecraft's Main, this reads only a yaw and a pitch and runs no game loop.
	 */
	public static void main(String[] args) {
		Minecraft minecraft = new Minecraft();
		ClientLevel level = new ClientLevel();
		for(int x = -8; x <= 8; x++) {
			for(int z = -8; z <= 8; z++) {
				level.setBlock(x, -1, z, true);
			}
			for(int y = 0; y < 3; y++) {
				level.setBlock(x, y, 2, true);
			}
		}
		LocalPlayer player = new LocalPlayer(level);
		player.setPos(0.5D, 0.0D, 0.5D);
		player.setYRot(args.length > 0 ? Float.parseFloat(args[0]) : 0.0F);
		player.setXRot(args.length > 1 ? Float.parseFloat(args[1]) : 30.0F);
		minecraft.level = level;
		minecraft.player = player;
		minecraft.setCameraEntity(player);

		minecraft.gameRenderer.mainCamera().update(DeltaTracker.ONE);
		minecraft.pick(1.0F);
		Vec3 eye = player.getEyePosition();
		Vec3 camera = minecraft.gameRenderer.mainCamera().position();
		System.out.println("eye:    " + eye);
		System.out.println("camera: " + camera + ", offset " + camera.subtract(eye));
		System.out.println("target: " + minecraft.hitResult.getType() + " at " + minecraft.hitResult.getLocation());
	}
}
