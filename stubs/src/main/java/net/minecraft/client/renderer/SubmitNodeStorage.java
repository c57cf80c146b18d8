// Stand-in for the host's net.minecraft.client.renderer.SubmitNodeStorage (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The headless collector: every submission is recorded with its kind, render type, order and the
 * number of vertices it produced (models are posed with setupAnim and walked, custom geometry is
 * run), so a run can count what a frame drew. Nothing is rasterised.
 */
public class SubmitNodeStorage implements SubmitNodeCollector {
    /** One recorded submission; text is set for name tags, vertices for geometry. */
    public record Submission(String kind, RenderType renderType, int order, int vertices, String text) {
    }

    /** One entity drawn in a frame and the vertices its renderer submitted. */
    public record Drawn(Entity entity, int vertices) {
    }

    private final List<Submission> submissions = new ArrayList<>();
    private final List<Drawn> drawn = new ArrayList<>();
    private final int order;
    private final SubmitNodeStorage owner;

    public SubmitNodeStorage() {
        this.order = 0;
        this.owner = this;
    }

    private SubmitNodeStorage(SubmitNodeStorage owner, int order) {
        this.owner = owner;
        this.order = order;
    }

    @Override
    public SubmitNodeCollector order(int order) {
        return order == this.order ? this : new SubmitNodeStorage(owner, order);
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                int light, int overlay, int tintColor, TextureAtlasSprite sprite, int outlineColor,
                                ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        model.setupAnim(state);
        VertexCounter counter = new VertexCounter();
        model.renderToBuffer(poseStack, counter, light, overlay, tintColor);
        record("model", renderType, counter.vertices, null);
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int light, int overlay,
                                TextureAtlasSprite sprite, int tintColor) {
        VertexCounter counter = new VertexCounter();
        part.render(poseStack, counter, light, overlay, tintColor);
        record("model_part", renderType, counter.vertices, null);
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        VertexCounter counter = new VertexCounter();
        renderer.render(poseStack.last().copy(), counter);
        record("custom_geometry", renderType, counter.vertices, null);
    }

    @Override
    public void submitNameTag(PoseStack poseStack, Vec3 attachment, int offset, Component text, boolean seeThrough,
                              int light, double distanceToCameraSq, CameraRenderState camera) {
        record("name_tag", null, 0, text == null ? "" : text.getString());
    }

    @Override
    public void submitItem(PoseStack poseStack, ItemStackRenderState item, int light, int overlay, int outlineColor) {
        record("item", null, 0, String.valueOf(item.stack()));
    }

    private void record(String kind, RenderType renderType, int vertices, String text) {
        owner.submissions.add(new Submission(kind, renderType, order, vertices, text));
    }

    /** Records that a frame drew this entity through its renderer (the renderer's vertices counted apart). */
    public void drawn(Entity entity, int vertices) {
        owner.drawn.add(new Drawn(entity, vertices));
    }

    public List<Drawn> drawnEntities() {
        return List.copyOf(owner.drawn);
    }

    public List<Submission> submissions() {
        return List.copyOf(owner.submissions);
    }

    public long count(String kind) {
        return owner.submissions.stream().filter(s -> s.kind().equals(kind)).count();
    }

    public int vertexCount() {
        return owner.submissions.stream().mapToInt(Submission::vertices).sum();
    }

    public void clear() {
        owner.submissions.clear();
    }

    /** Counts the vertices written to it and drops their attributes. */
    private static final class VertexCounter implements VertexConsumer {
        int vertices;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
