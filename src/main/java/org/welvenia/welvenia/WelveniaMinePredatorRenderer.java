/*
 * Draws the mine predator on the client. Each frame it copies the entity's action, phase, hurt
 * flag and action timing into a render state, scales the model up per axis, and picks a normal or
 * enraged texture by phase. The tint comes from WelveniaSoldierClient.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

/**
 * 광산 포식체의 3D 모델 상태를 엔티티에서 렌더 상태로 추출한다.
 */
public final class WelveniaMinePredatorRenderer
        extends MobRenderer<WelveniaMinePredatorEntity, WelveniaMinePredatorRenderState, WelveniaMinePredatorModel> {
    public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("welvenia", "mine_predator"), "main");
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("welvenia",
            "textures/entity/mine_predator/mine_predator.png");
    private static final Identifier TEXTURE_ENRAGED = Identifier.fromNamespaceAndPath("welvenia",
            "textures/entity/mine_predator/mine_predator_enraged.png");

    public WelveniaMinePredatorRenderer(EntityRendererProvider.Context context) {
        // 7.4 is the shadow radius.
        super(context, new WelveniaMinePredatorModel(context.bakeLayer(MODEL_LAYER)), 7.4F);
    }

    @Override
    protected void scale(WelveniaMinePredatorRenderState state, PoseStack pose) {
        super.scale(state, pose);
        // 모델을 축마다 다른 배율로 크게 늘려 렌더링한다.
        pose.scale(3.72F, 2.55F, 3.96F);
    }

    @Override
    public WelveniaMinePredatorRenderState createRenderState() {
        return new WelveniaMinePredatorRenderState();
    }

    @Override
    public void extractRenderState(WelveniaMinePredatorEntity entity,
            WelveniaMinePredatorRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.action = entity.getPredatorAction();
        state.phase = entity.getPredatorPhase();
        state.hurt = entity.hurtTime > 0;
        // Subtracts the partial tick so the countdown moves smoothly between ticks. 5 ticks at
        // partial 0.4 gives 4.6, and 0 clamps to 0 instead of -0.4.
        state.actionTicks = Math.max(0.0F, entity.getPredatorActionTicks() - partialTick);
        // Floors the duration at 1, so 0 becomes 1 and any division by it cannot divide by zero.
        state.actionDuration = Math.max(1.0F, entity.getPredatorActionDuration());
    }

    @Override
    public Identifier getTextureLocation(WelveniaMinePredatorRenderState state) {
        // Phase 2 and above use the enraged texture; phases 0 and 1 use the normal one.
        return state.phase >= 2 ? TEXTURE_ENRAGED : TEXTURE;
    }

    @Override
    protected int getModelTint(WelveniaMinePredatorRenderState state) {
        // Tinting is shared with WelveniaSoldierClient, which starts from the default tint.
        return WelveniaSoldierClient.tint(state, super.getModelTint(state));
    }
}
