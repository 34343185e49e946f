// Stand-in for Minecraft's client (stubs/, see the README): the game object, which starts the mods' client entry
// points as it is created, and its pick of the crosshair target from the eye.
package net.minecraft.client;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
	private static Minecraft instance;
	public final Options options = new Options();
	public final GameRenderer gameRenderer = new GameRenderer();
	@Nullable public ClientLevel level;
	@Nullable public LocalPlayer player;
	@Nullable public HitResult hitResult;
	@Nullable public Entity crosshairPickEntity;
	@Nullable private Entity cameraEntity;

	public Minecraft() {
		instance = this;
		FabricLoaderImpl.INSTANCE.startClient();
	}

	public static Minecraft getInstance() {
		return instance;
	}

	@Nullable
	public Entity getCameraEntity() {
		return this.cameraEntity;
	}

	public void setCameraEntity(Entity entity) {
		this.cameraEntity = entity;
	}

	/** Picks the block in front of the camera entity's eye, within the block interaction range. */
	public void pick(float partialTick) {
		Entity entity = this.getCameraEntity();
		if(entity == null || this.level == null || this.player == null) return;

		Vec3 eye = entity.getEyePosition(partialTick);
		Vec3 end = eye.add(entity.getViewVector(partialTick).scale(this.player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE)));
		this.hitResult = this.level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, entity));
		// Entities are never picked here; Minecraft also picks entities within the entity
		// interaction range.
		this.crosshairPickEntity = null;
	}
}
