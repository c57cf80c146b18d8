// Stand-in for the host's net.minecraft.client.renderer.SubmitNodeCollector (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** Where renderers submit what they draw this frame (see SubmitNodeStorage: it counts, never rasterises). */
public interface SubmitNodeCollector {
    /** The collector for a later draw order (higher draws after lower). */
    SubmitNodeCollector order(int order);

    <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                         int light, int overlay, int tintColor, TextureAtlasSprite sprite, int outlineColor,
                         ModelFeatureRenderer.CrumblingOverlay crumblingOverlay);

    default <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                 int light, int overlay, int outlineColor,
                                 ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        submitModel(model, state, poseStack, renderType, light, overlay, -1, null, outlineColor, crumblingOverlay);
    }

    void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int light, int overlay,
                         TextureAtlasSprite sprite, int tintColor);

    default void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int light, int overlay,
                                 TextureAtlasSprite sprite) {
        submitModelPart(part, poseStack, renderType, light, overlay, sprite, -1);
    }

    void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer);

    void submitNameTag(PoseStack poseStack, Vec3 attachment, int offset, Component text, boolean seeThrough,
                       int light, double distanceToCameraSq, CameraRenderState camera);

    /** Stand-in's item submission: the stack's render state with its light and overlay. */
    void submitItem(PoseStack poseStack, ItemStackRenderState item, int light, int overlay, int outlineColor);

    /** Writes vertices for one custom submission, in the pose it was submitted with. */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
