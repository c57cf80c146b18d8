/*
 * Draws the boss on the client. Each frame it copies the synched action, counter, duration, phase
 * and hurt flag into a render state, scales the model unevenly, and picks the enraged texture in
 * phase 2.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public final class WelveniaSewerPredatorRenderer extends MobRenderer<WelveniaSewerPredatorEntity, WelveniaSewerPredatorRenderState, WelveniaSewerPredatorModel> {
    public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(Identifier.fromNamespaceAndPath("welvenia", "sewer_predator"), "main");
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("welvenia", "textures/entity/sewer_predator/sewer_predator.png");
    private static final Identifier TEXTURE_ENRAGED = Identifier.fromNamespaceAndPath("welvenia", "textures/entity/sewer_predator/sewer_predator_enraged.png");

    public WelveniaSewerPredatorRenderer(EntityRendererProvider.Context context) {
        // 2.28 is the shadow radius, matching the x scale below.
        super(context, new WelveniaSewerPredatorModel(context.bakeLayer(MODEL_LAYER)), 2.28F);
    }

    @Override
    protected void scale(WelveniaSewerPredatorRenderState state, PoseStack poseStack) {
        super.scale(state, poseStack);
        // On top of the base scale, the model is stretched to 2.28 wide, 1.84 tall and 2.50 long.
        poseStack.scale(2.28F, 1.84F, 2.50F);
    }

    @Override
    public WelveniaSewerPredatorRenderState createRenderState() {
        return new WelveniaSewerPredatorRenderState();
    }

    @Override
    public void extractRenderState(WelveniaSewerPredatorEntity entity, WelveniaSewerPredatorRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.action = entity.getPredatorAction();
        state.phase = entity.getPredatorPhase();
        state.hurt = entity.hurtTime > 0;
        // Subtracting partialTick smooths the per-tick counter between ticks, so 9 at partial 0.4
        // gives 8.6. The counter is floored at 0 and the duration at 1.
        state.actionTicks = Math.max(0.0F, entity.getPredatorActionTicks() - partialTick);
        state.actionDuration = Math.max(1.0F, entity.getPredatorActionDuration());
    }

    @Override
    public Identifier getTextureLocation(WelveniaSewerPredatorRenderState state) {
        return state.phase >= 2 ? TEXTURE_ENRAGED : TEXTURE;
    }

    @Override
    protected int getModelTint(WelveniaSewerPredatorRenderState renderState) {
        // The tint is computed by WelveniaSoldierClient.tint, given the state and the default
        // tint.
        return WelveniaSoldierClient.tint(renderState, super.getModelTint(renderState));
    }
}
