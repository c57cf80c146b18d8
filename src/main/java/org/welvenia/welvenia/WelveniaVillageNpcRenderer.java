/*
 * Renders village NPCs with the packed-appearance model. Each frame it copies appearance, stance,
 * dreaming, a stilled flag and a per-entity rhythm into the render state. It picks one of 96
 * textures using the same appearance number that the model splits into look and presence.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public final class WelveniaVillageNpcRenderer
			extends MobRenderer<WelveniaVillageNpcEntity, WelveniaVillageNpcRenderState, WelveniaVillageNpcModel> {
	static final ModelLayerLocation LAYER = new ModelLayerLocation(
			Identifier.fromNamespaceAndPath("welvenia", "village_npc"), "main");
	/**
	 * Entry i is the texture for look i / 4 and variant i % 4, so 96 entries cover 24 looks times
	 * 4 variants. Index 45 names look 11, variant 1.
	 */
	private static final Identifier[] SKINS = new Identifier[96];

	static {
		for (int i = 0; i < SKINS.length; i++) {
			SKINS[i] = Identifier.fromNamespaceAndPath(
					"welvenia",
					"textures/entity/village_npc/"
							+ WelveniaNpcLooks.name(i / 4)
							+ "_" + (i % 4) + ".png");
		}
	}

	public WelveniaVillageNpcRenderer(EntityRendererProvider.Context context) {
		// The model is built from the mesh baked under LAYER, and 0.35 is the shadow radius.
		super(context, new WelveniaVillageNpcModel(context.bakeLayer(LAYER)), 0.35F);
	}

	@Override
	public WelveniaVillageNpcRenderState createRenderState() {
		return new WelveniaVillageNpcRenderState();
	}

	@Override
	public void extractRenderState(
			WelveniaVillageNpcEntity entity,
			WelveniaVillageNpcRenderState state,
			float partialTick
	) {
		super.extractRenderState(entity, state, partialTick);
		state.appearance = Math.clamp(entity.appearance(), 0, SKINS.length - 1);
		state.stance = entity.stance();
		state.dreaming = entity.dreaming();
		// Stilled needs no AI, the Stillmere level and not dreaming, so the model never sees both
		// flags set.
		state.stilled = entity.isNoAi()
			&& WelveniaStillmereWorld.isStillmere(entity.level())
			&& !state.dreaming;
		// floorMod keeps the hash in 0–520 even when hashCode is negative, and the UUID keeps the
		// value fixed for the entity across frames.
		state.rhythm = Math.floorMod(entity.getUUID().hashCode(), 521);
	}

	@Override
	public Identifier getTextureLocation(WelveniaVillageNpcRenderState state) {
		return SKINS[Math.clamp(state.appearance, 0, SKINS.length - 1)];
	}

}
