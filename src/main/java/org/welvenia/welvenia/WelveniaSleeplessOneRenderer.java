/*
 * Draws the sleepless one mob. extractRenderState copies action, rage, echo and hurt flags and the
 * action timing from the entity into a per-frame render state. scale, getTextureLocation and
 * getModelTint then read only that state, never the entity. The model is baked from MODEL_LAYER,
 * so a layer definition must be registered under that same location.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public final class WelveniaSleeplessOneRenderer
        extends MobRenderer<WelveniaSleeplessOneEntity, WelveniaSleeplessOneRenderState, WelveniaSleeplessOneModel> {
    public static final ModelLayerLocation MODEL_LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("welvenia", "sleepless_one"), "main");

    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("welvenia", "textures/entity/sleepless/sleepless_one.png");
    private static final Identifier TEXTURE_ENRAGED =
            Identifier.fromNamespaceAndPath("welvenia", "textures/entity/sleepless/sleepless_one_enraged.png");
    private static final Identifier TEXTURE_ECHO =
            Identifier.fromNamespaceAndPath("welvenia", "textures/entity/sleepless/sleepless_one_echo.png");

    public WelveniaSleeplessOneRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius, 1.30 blocks.
        super(context, new WelveniaSleeplessOneModel(context.bakeLayer(MODEL_LAYER)), 1.30F);
    }

    @Override
    protected void scale(WelveniaSleeplessOneRenderState state, PoseStack poseStack) {
        super.scale(state, poseStack);
        // Enlarges height and width by 1.72 and depth by a little less. An echo is shrunk further,
        // so its height factor is 1.72 × 0.98 = 1.6856.
        poseStack.scale(1.72F, 1.72F, 1.68F);
        if (state.echo) {
            poseStack.scale(0.98F, 0.98F, 0.98F);
        }
    }

    @Override
    public WelveniaSleeplessOneRenderState createRenderState() {
        return new WelveniaSleeplessOneRenderState();
    }

    @Override
    public void extractRenderState(WelveniaSleeplessOneEntity entity, WelveniaSleeplessOneRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.action = entity.getSleeplessAction();
        state.enraged = entity.isSleeplessEnraged();
        state.echo = entity.isEcho();
        state.hurt = entity.hurtTime > 0;
        // Subtracting the partial tick lets the countdown move smoothly between ticks, and the
        // result is clamped at zero. With 3 ticks left at partialTick 0.4 this gives 2.6, and with
        // 0 ticks left it gives 0 rather than -0.4.
        state.actionTicks = Math.max(0.0F, entity.getSleeplessActionTicks() - partialTick);
        // The duration is floored at 1, so a reported duration of zero becomes 1.
        state.actionDuration = Math.max(1.0F, entity.getSleeplessActionDuration());
    }

    @Override
    public Identifier getTextureLocation(WelveniaSleeplessOneRenderState state) {
        // Echo is checked first, so an enraged echo still uses the echo texture.
        if (state.echo) {
            return TEXTURE_ECHO;
        }
        return state.enraged ? TEXTURE_ENRAGED : TEXTURE;
    }

    @Override
    protected int getModelTint(WelveniaSleeplessOneRenderState state) {
        return WelveniaSoldierClient.tint(state, super.getModelTint(state));
    }

}
