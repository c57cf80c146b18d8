/*
 * Renders the demon minion. Each frame, extractRenderState copies the entity's variant, action
 * code and countdown into the render state, WelveniaDemonModel reads them in setupAnim, and the
 * variant picks one of five textures.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public final class WelveniaDemonRenderer extends MobRenderer<WelveniaDemonMinionEntity, WelveniaDemonRenderState, WelveniaDemonModel> {
    public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("welvenia", "demon_minion"), "main");
    /**
     * Indexed by variant; getTextureLocation clamps the index, so -1 gives the first texture and 7
     * the last.
     */
    private static final Identifier[] TEX = {
            texture("demon_minion"), texture("demon_minion_flame"), texture("demon_minion_frost"),
            texture("demon_minion_poison"), texture("demon_minion_abyss")
    };

    private static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath("welvenia", "textures/entity/demon/" + name + ".png");
    }

    public WelveniaDemonRenderer(EntityRendererProvider.Context context) {
        // 0.54 is the shadow radius; a layer definition must be registered under MODEL_LAYER for
        // bakeLayer to find it.
        super(context, new WelveniaDemonModel(context.bakeLayer(MODEL_LAYER)), 0.54F);
    }

    @Override
    public WelveniaDemonRenderState createRenderState() {
        return new WelveniaDemonRenderState();
    }

    @Override
    public void extractRenderState(WelveniaDemonMinionEntity entity, WelveniaDemonRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.variant = entity.getDemonVariant();
        state.action = entity.getDemonAction();
        // Subtracting the partial tick moves the countdown smoothly between game ticks (10 ticks
        // at partial tick 0.4 gives 9.6), and the floor at 0 keeps the model's progress from
        // exceeding 1.
        state.actionTicks = Math.max(0.0F, entity.getDemonTicks() - partialTick);
        state.actionDuration = Math.max(1.0F, entity.getDemonDuration());
    }

    @Override
    public Identifier getTextureLocation(WelveniaDemonRenderState state) {
        return TEX[Math.max(0, Math.min(TEX.length - 1, state.variant))];
    }

    @Override
    protected int getModelTint(WelveniaDemonRenderState state) {
        return WelveniaSoldierClient.tint(state, super.getModelTint(state));
    }
}
