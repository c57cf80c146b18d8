/*
 * Draws the bloodstained armor mob with its own baked model and a texture chosen by phase. Each
 * frame, extractRenderState copies the entity's action, action timing, phase and hurt flag into a
 * shared armor-lord render state. getTextureLocation and getModelTint then read that state, not
 * the entity.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public final class WelveniaBloodstainedArmorRenderer
        extends MobRenderer<WelveniaBloodstainedArmorEntity, org.welvenia.welvenia.WelveniaArmorLordRenderState, org.welvenia.welvenia.WelveniaBloodstainedArmorModel> {
    /**
     * Key for the baked geometry; the constructor bakes this layer, so a layer definition must be
     * registered under the same key.
     */
    public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("welvenia", "bloodstained_armor"),
            "main"
    );
    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("welvenia", "textures/entity/ancient_armor/bloodstained_armor.png");
    private static final Identifier TEXTURE_ENRAGED =
            Identifier.fromNamespaceAndPath("welvenia", "textures/entity/ancient_armor/bloodstained_armor_enraged.png");

    /**
     * 2.15F is the shadow radius passed to MobRenderer.
     */
    public WelveniaBloodstainedArmorRenderer(EntityRendererProvider.Context context) {
        super(
                context,
                new org.welvenia.welvenia.WelveniaBloodstainedArmorModel(context.bakeLayer(MODEL_LAYER)),
                2.15F
        );
    }

    @Override
    public org.welvenia.welvenia.WelveniaArmorLordRenderState createRenderState() {
        return new org.welvenia.welvenia.WelveniaArmorLordRenderState();
    }

    @Override
    public void extractRenderState(
            WelveniaBloodstainedArmorEntity entity,
            org.welvenia.welvenia.WelveniaArmorLordRenderState state,
            float partialTicks
    ) {
        super.extractRenderState(entity, state, partialTicks);
        state.action = entity.getArmorAction();
        // Interpolates the remaining action ticks between server ticks and clamps at zero, e.g. 5
        // remaining with partialTicks 0.4 gives 4.6, while 0 remaining with 0.4 gives 0 rather
        // than -0.4.
        state.actionTicks = Math.max(0.0F, entity.getArmorActionTicks() - partialTicks);
        // Forced to at least 1, so a zero or negative duration from the entity arrives as 1.
        state.actionDuration = Math.max(1.0F, entity.getArmorActionDuration());
        state.variant = entity.getArmorPhase();
        state.hurt = entity.hurtTime > 0;
    }

    @Override
    public Identifier getTextureLocation(org.welvenia.welvenia.WelveniaArmorLordRenderState state) {
        // Phase 2 and above use the enraged texture; phases 0 and 1 use the base one.
        return state.variant >= 2 ? TEXTURE_ENRAGED : TEXTURE;
    }

    @Override
    protected int getModelTint(org.welvenia.welvenia.WelveniaArmorLordRenderState state) {
        // The tint helper gets the render state plus MobRenderer's default tint to build on.
        return org.welvenia.welvenia.WelveniaSoldierClient.tint(state, super.getModelTint(state));
    }
}
