/*
 * Draws each relic as a two-part pillar scaled by 1.5: a flat pedestal and a tilted core that
 * spins and bobs with the entity's age. It reuses WelveniaArteonRenderState, copying the relic
 * kind into it during extraction, and passes the tint through WelveniaSoldierClient.tint. Every
 * kind uses the same texture. createLayer builds the mesh for LAYER, and the model looks up its
 * child named "core", so the mesh must keep that name.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public final class WelveniaArteonRelicRenderer
        extends MobRenderer<WelveniaArteonRelicEntity, WelveniaArteonRenderState, WelveniaArteonRelicRenderer.Model> {
    /**
     * Baked in the constructor, so the definition from createLayer must be registered under this
     * location first.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("welvenia", "arteon_light_pillar"),
            "main"
    );

    public WelveniaArteonRelicRenderer(EntityRendererProvider.Context context) {
        // 0.4 is the shadow radius.
        super(context, new Model(context.bakeLayer(LAYER)), 0.4F);
    }

    @Override
    public WelveniaArteonRenderState createRenderState() {
        return new WelveniaArteonRenderState();
    }

    @Override
    public void extractRenderState(
            WelveniaArteonRelicEntity entity,
            WelveniaArteonRenderState state,
            float partialTick
    ) {
        super.extractRenderState(entity, state, partialTick);
        // Kind is copied so code reading the render state can tell relics apart; this renderer's
        // model and texture do not vary by it.
        state.relicType = entity.getRelicType();
    }

    @Override
    protected void scale(WelveniaArteonRenderState state, PoseStack stack) {
        // Uniform scale applied to the whole pose, shadow excluded.
        float value = 1.5F;
        stack.scale(value, value, value);
    }

    @Override
    public Identifier getTextureLocation(WelveniaArteonRenderState state) {
        return Identifier.fromNamespaceAndPath(
                "welvenia",
                "textures/entity/arteon/pillar.png"
        );
    }

    public static final class Model extends EntityModel<WelveniaArteonRenderState> {
        private final ModelPart core;

        Model(ModelPart root) {
            super(root);
            // Fails when the mesh has no child named "core".
            this.core = root.getChild("core");
        }

        @Override
        public void setupAnim(WelveniaArteonRenderState state) {
            // The inherited call resets parts to their base pose, so the += below offset that pose
            // each frame instead of piling up.
            super.setupAnim(state);
            // 0.024 rad per tick is one full turn in about 262 ticks; the bob swings 0.6 units
            // either way over about 90 ticks.
            core.yRot += state.ageInTicks * 0.024F;
            core.y += (float) Math.sin(state.ageInTicks * 0.07F) * 0.6F;
        }
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // A 12x3x12 base sitting at y 21 to 24, plus a 0.6-thick rim just above it taken from the
        // texture region at column 128.
        mesh.getRoot().addOrReplaceChild(
                "pedestal",
                CubeListBuilder.create()
                        .texOffs(0, 0)
                        .addBox(-6.0F, 21.0F, -6.0F, 12.0F, 3.0F, 12.0F)
                        .texOffs(128, 0)
                        .addBox(-6.15F, 20.5F, -6.15F, 12.3F, 0.6F, 12.3F),
                PartPose.ZERO
        );
        // Core pivots at y 10 and is tilted 0.55 rad about z; its box spans y -5 to 5 around that
        // pivot.
        mesh.getRoot().addOrReplaceChild(
                "core",
                CubeListBuilder.create()
                        .texOffs(64, 0)
                        .addBox(-3.7F, -5.0F, -3.7F, 7.4F, 10.0F, 7.4F)
                        .texOffs(128, 0)
                        .addBox(-4.0F, -1.0F, -4.0F, 8.0F, 1.0F, 8.0F),
                PartPose.offsetAndRotation(0.0F, 10.0F, 0.0F, 0.0F, 0.0F, 0.55F)
        );
        // 256x64 sheet, wide enough for the offsets at columns 64 and 128.
        return LayerDefinition.create(mesh, 256, 64);
    }

    @Override
    protected int getModelTint(WelveniaArteonRenderState state) {
        // Base tint is routed through the shared helper used by the other renderers.
        return WelveniaSoldierClient.tint(state, super.getModelTint(state));
    }
}
