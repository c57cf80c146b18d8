/*
 * Draws the wraith with WelveniaVillageWraithModel at 1.25 times normal scale and picks one of
 * five textures by variant. Each frame it copies the entity's variant and action timing into the
 * render state, so setupAnim and texture choice work from the state alone.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public final class WelveniaVillageWraithRenderer
        extends MobRenderer<WelveniaVillageWraithEntity, WelveniaVillageWraithRenderState, WelveniaVillageWraithModel> {
    /**
     * Layer key baked in the constructor; the model's getChild lookups need it to resolve to the
     * mesh from createBodyLayer.
     */
    public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(
        Identifier.fromNamespaceAndPath("welvenia", "village_wraith"),
        "main"
    );
    /**
     * Indexed by state.variant in getTextureLocation, so the order here fixes which variant number
     * shows which texture.
     */
    private static final Identifier[] TEXTURES = new Identifier[]{
        tex("village_wraith"),
        tex("village_wraith_hungry"),
        tex("village_wraith_angry"),
        tex("village_wraith_sad"),
        tex("village_wraith_cursed")
    };

    private static Identifier tex(final String name) {
        return Identifier.fromNamespaceAndPath("welvenia", "textures/entity/wraith/" + name + ".png");
    }

    public WelveniaVillageWraithRenderer(final EntityRendererProvider.Context context) {
        // 0.23 is the shadow radius.
        super(context, new WelveniaVillageWraithModel(context.bakeLayer(MODEL_LAYER)), 0.23F);
    }

    @Override
    protected void scale(final WelveniaVillageWraithRenderState state, final PoseStack poseStack) {
        super.scale(state, poseStack);
        // Applied after the default scaling, enlarging the model by 25 percent on all three axes.
        poseStack.scale(1.25F, 1.25F, 1.25F);
    }

    @Override
    public WelveniaVillageWraithRenderState createRenderState() {
        return new WelveniaVillageWraithRenderState();
    }

    @Override
    public void extractRenderState(final WelveniaVillageWraithEntity entity, final WelveniaVillageWraithRenderState state, final float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.variant = entity.getWraithVariant();
        state.action = entity.getWraithAction();
        // Subtracting partialTick smooths the countdown between ticks: 10 ticks with partialTick
        // 0.4 gives 9.6. The result never goes below zero.
        state.actionTicks = Math.max(0.0F, entity.getWraithActionTicks() - partialTick);
        // The floor of 1 mirrors the guard in the model's progress, so the division there never
        // uses zero.
        state.actionDuration = Math.max(1.0F, entity.getWraithActionDuration());
    }

    @Override
    public Identifier getTextureLocation(final WelveniaVillageWraithRenderState state) {
        // Clamps out-of-range variants to the nearest end of the array: -1 maps to index 0 and 7
        // maps to index 4.
        return TEXTURES[Math.max(0, Math.min(TEXTURES.length - 1, state.variant))];
    }

    @Override
    protected int getModelTint(final WelveniaVillageWraithRenderState state) {
        // Passes the default tint through WelveniaSoldierClient.tint along with the state.
        return WelveniaSoldierClient.tint(state, super.getModelTint(state));
    }
}
