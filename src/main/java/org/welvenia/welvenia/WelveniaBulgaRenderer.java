/*
 * Draws the boss with the shared orc model and a fixed texture. Each frame it copies the synced
 * action id, countdown, duration and enraged flag into the render state so the model can animate
 * attacks, and it takes the model tint from a shared helper.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public final class WelveniaBulgaRenderer extends MobRenderer<WelveniaBulgaEntity, WelveniaOrcRenderState, WelveniaOrcModel> {
    public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(Identifier.fromNamespaceAndPath("welvenia", "bulga"), "main");
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("welvenia", "textures/entity/orc/bulga.png");

    public WelveniaBulgaRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new WelveniaOrcModel(ctx.bakeLayer(MODEL_LAYER)), 1.55F);
    }

    @Override
    public WelveniaOrcRenderState createRenderState() {
        return new WelveniaOrcRenderState();
    }

    @Override
    public void extractRenderState(WelveniaBulgaEntity entity, WelveniaOrcRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.variant = 2;
        state.captain = true;
        state.action = entity.getBulgaAction();
        // Subtracting partialTick smooths the countdown between server ticks: with 10 ticks left
        // and a frame halfway through, actionTicks is 9.5, clamped at 0.
        state.actionTicks = Math.max(0.0F, entity.getBulgaActionTicks() - partialTick);
        state.actionDuration = Math.max(1.0F, entity.getBulgaActionDuration());
        state.raging = entity.isBulgaEnraged();
        state.hurt = entity.hurtTime > 0;
        // Animation flags come from the action: the combo sets punchLeft and the guard sets
        // chargeWindup.
        state.punchLeft = entity.getBulgaAction() == WelveniaBulgaEntity.ACTION_COMBO;
        state.chargeWindup = entity.getBulgaAction() == WelveniaBulgaEntity.ACTION_GUARD;
    }

    @Override
    public Identifier getTextureLocation(WelveniaOrcRenderState state) {
        return TEXTURE;
    }

    public static LayerDefinition createBodyLayer() {
        return WelveniaOrcRenderer.createBossBodyLayer();
    }

    @Override
    protected int getModelTint(WelveniaOrcRenderState state) {
        return WelveniaSoldierClient.tint(state, super.getModelTint(state));
    }
}
