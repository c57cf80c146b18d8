/*
 * Renders the custom slime with its own mesh and a single texture. The constructor lets
 * SlimeRenderer build its defaults and then swaps in a WelveniaSlimeModel baked from MODEL_LAYER,
 * whose mesh comes from createBodyLayer. The part names written in createBodyLayer are the ones
 * the model looks up. Tint goes through the shared soldier tint helper, with the vanilla tint
 * passed in.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.SlimeRenderer;
import net.minecraft.client.renderer.entity.state.SlimeRenderState;
import net.minecraft.resources.Identifier;

public final class WelveniaSlimeRenderer extends SlimeRenderer {
    public static final ModelLayerLocation MODEL_LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("welvenia", "welvenia_slime"), "main");

    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("welvenia", "textures/entity/slime/welvenia_slime.png");

    public WelveniaSlimeRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Replaces the model built by super with one baked from MODEL_LAYER. That layer must hold
        // every part WelveniaSlimeModel looks up.
        this.model = new WelveniaSlimeModel(context.bakeLayer(MODEL_LAYER));
        // Set after super so it replaces the shadow radius that SlimeRenderer chose.
        this.shadowRadius = 0.32F;
    }

    @Override
    public Identifier getTextureLocation(SlimeRenderState state) {
        // The state is ignored, so every instance uses one texture.
        return TEXTURE;
    }

    /**
     * The cube, eyes and mouth keep slime part names. The other names are looked up by
     * WelveniaSlimeModel. Renaming one on either side breaks model construction.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshDefinition = new MeshDefinition();
        PartDefinition root = meshDefinition.getRoot();

        // A 6×6×6 body spanning y 17 to 23, centered on x and z. The negative deformation pulls
        // each face in by 0.03 units.
        root.addOrReplaceChild(
                "cube",
                CubeListBuilder.create()
                        .texOffs(0, 16)
                        .addBox(-3.0F, 17.0F, -3.0F, 6.0F, 6.0F, 6.0F, new CubeDeformation(-0.03F)),
                PartPose.ZERO
        );
        // The 3-unit core sits at y 20, the body's middle height, nudged 0.4 toward +z. setupAnim
        // scales and turns it around this pivot.
        root.addOrReplaceChild(
                "inner_core",
                CubeListBuilder.create()
                        .texOffs(36, 12)
                        .addBox(-1.5F, -1.5F, -1.5F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-0.04F)),
                PartPose.offset(0.0F, 20.0F, 0.4F)
        );

        // Eyes and mouth use PartPose.ZERO, so their box coordinates are absolute and place them
        // just in front of the body face at z -3.
        root.addOrReplaceChild(
                "right_eye",
                CubeListBuilder.create().texOffs(32, 0).addBox(-3.0F, 18.1F, -3.45F, 1.5F, 1.8F, 0.8F),
                PartPose.ZERO
        );
        root.addOrReplaceChild(
                "left_eye",
                CubeListBuilder.create().texOffs(38, 0).addBox(1.5F, 18.1F, -3.45F, 1.5F, 1.8F, 0.8F),
                PartPose.ZERO
        );
        root.addOrReplaceChild(
                "mouth",
                CubeListBuilder.create().texOffs(44, 0).addBox(-0.5F, 20.65F, -3.48F, 1.0F, 0.75F, 0.7F),
                PartPose.ZERO
        );
        // The cheeks pivot at y 20.70, the base that setupAnim uses for their breathing, and their
        // boxes are offset sideways from that pivot.
        root.addOrReplaceChild(
                "cheek_left",
                CubeListBuilder.create().texOffs(48, 0).addBox(-2.75F, -0.35F, -3.50F, 1.0F, 0.7F, 0.55F),
                PartPose.offset(0.0F, 20.70F, 0.0F)
        );
        root.addOrReplaceChild(
                "cheek_right",
                CubeListBuilder.create().texOffs(52, 0).addBox(1.75F, -0.35F, -3.50F, 1.0F, 0.7F, 0.55F),
                PartPose.offset(0.0F, 20.70F, 0.0F)
        );

        // The stem pivots at the top of the body (y 17) and its box rises 3.6 units above that, so
        // setupAnim's rotations swing it from its base.
        root.addOrReplaceChild(
                "sprout_stem",
                CubeListBuilder.create().texOffs(56, 0).addBox(-0.45F, -3.6F, -0.45F, 0.9F, 3.8F, 0.9F),
                PartPose.offset(0.0F, 17.0F, 0.0F)
        );
        // The leaves pivot near the top of the stem at slightly different heights and start
        // mirrored. setupAnim assigns their roll each frame from the same ∓0.30 base.
        root.addOrReplaceChild(
                "sprout_leaf_left",
                CubeListBuilder.create().texOffs(48, 5).addBox(-3.0F, -0.65F, -0.85F, 3.0F, 1.3F, 1.7F),
                PartPose.offsetAndRotation(-0.15F, 13.90F, 0.0F, 0.0F, -0.1F, -0.3F)
        );
        root.addOrReplaceChild(
                "sprout_leaf_right",
                CubeListBuilder.create().texOffs(48, 10).addBox(0.0F, -0.65F, -0.85F, 3.0F, 1.3F, 1.7F),
                PartPose.offsetAndRotation(0.15F, 13.20F, 0.0F, 0.0F, 0.1F, 0.3F)
        );

        // Passes the mesh and the "slime" key to the shared remake helper with a 64×32 texture
        // size. The model's Rig is built with the same key.
        return WelveniaCommonMobRemake.layer(meshDefinition, "slime", 64, 32);
    }

    @Override
    protected int getModelTint(SlimeRenderState state) {
        // The vanilla tint is handed to the shared soldier helper, which returns the final tint.
        return WelveniaSoldierClient.tint(state, super.getModelTint(state));
    }
}
