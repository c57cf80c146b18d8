/*
 * Client renderer for relic entities. It copies the relic kind into the shared boss render state,
 * shrinks bait relics to 70 percent, and picks one of five textures by kind. It draws a two-part
 * model: a flat pedestal and a tilted core that spins and bobs with the entity's age. The mesh
 * from createLayer is baked from LAYER in the constructor, and Model looks up its core part by the
 * name given there, so the two must stay in step.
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

public final class WelveniaDemonBossRelicRenderer
        extends MobRenderer<WelveniaDemonBossRelicEntity, WelveniaDemonBossRenderState, WelveniaDemonBossRelicRenderer.Model> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("welvenia", "demon_boss_relic"), "main");

    public WelveniaDemonBossRelicRenderer(EntityRendererProvider.Context context) {
        // Passes a shadow radius of 0.4 to the base renderer.
        super(context, new Model(context.bakeLayer(LAYER)), 0.4f);
    }

    @Override
    public WelveniaDemonBossRenderState createRenderState() {
        return new WelveniaDemonBossRenderState();
    }

    @Override
    public void extractRenderState(WelveniaDemonBossRelicEntity entity,
                                   WelveniaDemonBossRenderState state,
                                   float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // The kind is the only relic-specific field copied, so the boss-only fields of the shared
        // state keep their defaults.
        state.relicType = entity.getRelicType();
    }

    @Override
    protected void scale(WelveniaDemonBossRenderState state, com.mojang.blaze3d.vertex.PoseStack stack) {
        float size = state.relicType == WelveniaDemonBossRelicEntity.BAIT ? 0.7f : 1f;
        stack.scale(size, size, size);
    }

    @Override
    public Identifier getTextureLocation(WelveniaDemonBossRenderState state) {
        // Clamping to 1 to 5 keeps an unknown kind on an existing file name, for example 0 gives
        // relic_1 and 9 gives relic_5.
        int type = Math.max(1, Math.min(5, state.relicType));
        return Identifier.fromNamespaceAndPath("welvenia", "textures/entity/demon_relic/relic_" + type + ".png");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The pedestal spans y 21 to 24 in model space, with a thin slab just above it that reuses
        // the texture region at 128,0.
        mesh.getRoot().addOrReplaceChild("pedestal", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-6f, 21f, -6f, 12f, 3f, 12f)
                        .texOffs(128, 0).addBox(-6.15f, 20.5f, -6.15f, 12.3f, 0.6f, 12.3f),
                PartPose.ZERO);
        // The core is raised 10 units and rolled 0.55 radians about z, which gives the tilted
        // look; its spin and bob are added in setupAnim.
        mesh.getRoot().addOrReplaceChild("core", CubeListBuilder.create()
                        .texOffs(64, 0).addBox(-3.7f, -5f, -3.7f, 7.4f, 10f, 7.4f)
                        .texOffs(128, 0).addBox(-4f, -1f, -4f, 8f, 1f, 8f),
                PartPose.offsetAndRotation(0f, 10f, 0f, 0f, 0f, 0.55f));
        // The 256 by 64 texture size has to cover the offsets used above, which reach x 128.
        return LayerDefinition.create(mesh, 256, 64);
    }

    public static final class Model extends EntityModel<WelveniaDemonBossRenderState> {
        private final ModelPart core;

        Model(ModelPart root) {
            super(root);
            // "core" must match the child name used in createLayer, or the lookup fails.
            core = root.getChild("core");
        }

        @Override
        public void setupAnim(WelveniaDemonBossRenderState state) {
            super.setupAnim(state);
            // Slow spin with a gentle bob.
            core.yRot += state.ageInTicks * 0.024f;
            // 0.024 radians per tick gives a full turn in about 262 ticks, and the bob swings 0.6
            // units with a period of about 90 ticks.
            core.y += (float) Math.sin(state.ageInTicks * 0.07f) * 0.6f;
        }
    }

    @Override
    protected int getModelTint(WelveniaDemonBossRenderState state) {return WelveniaSoldierClient.tint(state, super.getModelTint(state));}
}
