/*
 * Draws the boss on the client. Each frame it copies the synced action, countdown, duration and
 * phase into a render state that the model reads, and colour tinting is handed to a shared helper.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public final class WelveniaArmorLordRenderer extends MobRenderer<WelveniaArmorLordEntity, WelveniaArmorLordRenderState, WelveniaArmorLordModel> {
    /**
     * This layer location must match the layer the model was registered under for bakeLayer to
     * find it.
     */
    public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(Identifier.fromNamespaceAndPath("welvenia", "ancient_armor_lord"), "main");
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
            "welvenia",
            "textures/entity/ancient_armor/ancient_armor_lord.png"
    );

    public WelveniaArmorLordRenderer(EntityRendererProvider.Context context) {
        // 2.05 is the shadow radius.
        super(context, new WelveniaArmorLordModel(context.bakeLayer(MODEL_LAYER)), 2.05F);
    }

    @Override
    public WelveniaArmorLordRenderState createRenderState() {
        return new WelveniaArmorLordRenderState();
    }

    @Override
    public void extractRenderState(WelveniaArmorLordEntity lord, WelveniaArmorLordRenderState state, float partialTick) {
        super.extractRenderState(lord, state, partialTick);
        state.action = lord.getArmorAction();
        // Subtracting partialTick smooths the countdown between server ticks, clamped at 0: 10
        // remaining ticks with a partial tick of 0.25 gives 9.75.
        state.actionTicks = Math.max(0.0F, lord.getArmorActionTicks() - partialTick);
        // At least 1 so the model can divide by it safely.
        state.actionDuration = Math.max(1.0F, lord.getArmorActionDuration());
        // The boss phase, 1 or 2, is passed on as the variant.
        state.variant = lord.getArmorPhase();
        state.hurt = lord.hurtTime > 0;
    }

    @Override public Identifier getTextureLocation(WelveniaArmorLordRenderState state) { return TEXTURE; }

    @Override
    protected int getModelTint(WelveniaArmorLordRenderState state) {
        return WelveniaSoldierClient.tint(state, super.getModelTint(state));
    }
}
