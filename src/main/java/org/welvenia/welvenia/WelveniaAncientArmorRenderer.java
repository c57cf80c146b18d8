/*
 * Renders the ancient armor entity. The constructor bakes the model from MODEL_LAYER, and
 * extractRenderState copies the entity's variant, action code and action timing into the render
 * state the model animates from. The texture is chosen by variant from five fixed files, and the
 * model tint is passed through WelveniaSoldierClient.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public final class WelveniaAncientArmorRenderer extends MobRenderer<WelveniaAncientArmorEntity, WelveniaAncientArmorRenderState, WelveniaAncientArmorModel> {
    public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(Identifier.fromNamespaceAndPath("welvenia", "ancient_armor"), "main");
    /**
     * The array index is the variant number, so this order must match the variants the entity
     * reports.
     */
    private static final Identifier[] TEXTURES = {
            tex("ancient_armor"),
            tex("ancient_armor_ash"),
            tex("ancient_armor_blood"),
            tex("ancient_armor_frost"),
            tex("ancient_armor_abyss")
    };

    private static Identifier tex(String name) {
        return Identifier.fromNamespaceAndPath("welvenia", "textures/entity/ancient_armor/" + name + ".png");
    }

    public WelveniaAncientArmorRenderer(EntityRendererProvider.Context context) {
        // 0.82 is the shadow radius passed to MobRenderer.
        super(context, new WelveniaAncientArmorModel(context.bakeLayer(MODEL_LAYER)), 0.82F);
    }

    @Override
    public WelveniaAncientArmorRenderState createRenderState() {
        return new WelveniaAncientArmorRenderState();
    }

    @Override
    public void extractRenderState(WelveniaAncientArmorEntity entity, WelveniaAncientArmorRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.variant = entity.getArmorVariant();
        state.action = entity.getArmorAction();
        // Subtracting partialTick interpolates the countdown between game ticks: 12 ticks left at
        // partialTick 0.3 gives 11.7, and the value never drops below 0.
        state.actionTicks = Math.max(0.0F, entity.getArmorActionTicks() - partialTick);
        // A floor of 1 keeps the model's ticks / duration division finite even if the entity
        // reports 0.
        state.actionDuration = Math.max(1.0F, entity.getArmorActionDuration());
    }

    @Override
    public Identifier getTextureLocation(WelveniaAncientArmorRenderState state) {
        // Out-of-range variants clamp to the ends: 7 becomes 4 and -1 becomes 0.
        int variant = Math.max(0, Math.min(TEXTURES.length - 1, state.variant));
        return TEXTURES[variant];
    }

    @Override
    protected int getModelTint(WelveniaAncientArmorRenderState state) {
        return WelveniaSoldierClient.tint(state, super.getModelTint(state));
    }
}
