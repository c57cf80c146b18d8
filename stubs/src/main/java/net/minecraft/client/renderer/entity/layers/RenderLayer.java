// Stand-in for the host's net.minecraft.client.renderer.entity.layers.RenderLayer (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/** Something drawn on top of a renderer's model (glow, armour, overlays), sharing its pose. */
public abstract class RenderLayer<S extends EntityRenderState, M extends EntityModel<? super S>> {
    private final RenderLayerParent<S, M> renderer;

    public RenderLayer(RenderLayerParent<S, M> renderer) {
        this.renderer = renderer;
    }

    protected static <S extends LivingEntityRenderState> void coloredCutoutModelCopyLayerRender(
            Model<? super S> model, Identifier texture, PoseStack poseStack, SubmitNodeCollector collector,
            int light, S state, int color, int order) {
        if (!state.isInvisible) renderColoredCutoutModel(model, texture, poseStack, collector, light, state, color, order);
    }

    protected static <S extends LivingEntityRenderState> void renderColoredCutoutModel(
            Model<? super S> model, Identifier texture, PoseStack poseStack, SubmitNodeCollector collector,
            int light, S state, int color, int order) {
        collector.order(order).submitModel(model, state, poseStack, RenderTypes.entityCutoutNoCull(texture), light,
                LivingEntityRenderer.getOverlayCoords(state, 0.0F), color, null, state.outlineColor, null);
    }

    public M getParentModel() {
        return renderer.getModel();
    }

    public abstract void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state,
                                float yRot, float xRot);
}
