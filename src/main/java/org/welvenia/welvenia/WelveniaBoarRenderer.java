/*
 * Renders a custom boar mob on the Minecraft client. Each frame, extractRenderState copies the
 * entity's combat flags and variant into a WelveniaBoarRenderState; the texture choice and tint
 * are then made from that state alone. The model is baked from MODEL_LAYER, whose geometry
 * createBodyLayer builds as a tree of boxes hung from the root, with head features and hooves
 * parented so that they move with their parent part.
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
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public final class WelveniaBoarRenderer
        extends MobRenderer<WelveniaBoarEntity, WelveniaBoarRenderState, WelveniaBoarModel> {

    /**
     * Public so that code outside this class can pair this location with createBodyLayer;
     * bakeLayer in the constructor needs a definition already registered under this exact
     * namespace, path and layer name.
     */
    public static final ModelLayerLocation MODEL_LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("welvenia", "welvenia_boar"), "main");

    private static final Identifier FOREST_TEXTURE =
            Identifier.fromNamespaceAndPath("welvenia", "textures/entity/boar/boar_forest.png");

    private static final Identifier PLAINS_TEXTURE =
            Identifier.fromNamespaceAndPath("welvenia", "textures/entity/boar/boar_plains.png");

    private static final Identifier SNOW_TEXTURE =
            Identifier.fromNamespaceAndPath("welvenia", "textures/entity/boar/boar_snow.png");

    /**
     * Bakes the model once per renderer instance; 0.54F is the shadow radius handed to
     * MobRenderer.
     */
    public WelveniaBoarRenderer(EntityRendererProvider.Context context) {
        super(context, new WelveniaBoarModel(context.bakeLayer(MODEL_LAYER)), 0.54F);
    }

    @Override
    public WelveniaBoarRenderState createRenderState() {
        return new WelveniaBoarRenderState();
    }

    /**
     * Render code receives only the state object, never the entity, so every entity value the
     * model, texture or tint needs must be copied here.
     */
    @Override
    public void extractRenderState(
            WelveniaBoarEntity entity,
            WelveniaBoarRenderState state,
            float partialTick
    ) {
        // The superclass fills the shared fields such as position and rotation first, and the
        // boar-specific fields are added on top of them.
        super.extractRenderState(entity, state, partialTick);

        // The boar counts as aggressive whenever it has any target, whether or not it is winding
        // up or charging.
        state.aggressive = entity.getTarget() != null;
        state.windingUp = entity.isChargeWindingUp();
        state.charging = entity.isCharging();
        state.staggered = entity.isStaggered();
        state.variant = entity.getVisualVariant();
    }

    /**
     * Variant 2 picks the snow texture and 1 the plains texture; 0, negative values and any other
     * number fall back to the forest texture.
     */
    @Override
    public Identifier getTextureLocation(WelveniaBoarRenderState state) {
        return switch (state.variant) {
            case 2 -> SNOW_TEXTURE;
            case 1 -> PLAINS_TEXTURE;
            default -> FOREST_TEXTURE;
        };
    }

    /**
     * Units are model pixels with Y pointing down. A child's offset is measured from its parent's
     * pivot. Rotations are in radians, and each left/right pair mirrors X offsets and yaw and roll
     * signs. Reusing a part name under the same parent would replace the earlier part, which is
     * why each leg can have its own child named "hoof".
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshDefinition = new MeshDefinition();
        PartDefinition root = meshDefinition.getRoot();

        // The body pivots at z 1.3, so its 14-deep box spans z -5.7 to 8.3. The shoulder (-9 to
        // -1.5) and rump (2.6 to 10.1) overlap it at each end to round off the torso.
        root.addOrReplaceChild(
                "body",
                CubeListBuilder.create()
                        .texOffs(0, 0)
                        .addBox(-5.0F, -4.0F, -7.0F,
                                10.0F, 8.0F, 14.0F,
                                new CubeDeformation(0.0F)),
                PartPose.offset(0.0F, 15.2F, 1.3F)
        );

        root.addOrReplaceChild(
                "shoulder",
                CubeListBuilder.create()
                        .texOffs(0, 24)
                        .addBox(-5.4F, -4.4F, -4.0F,
                                10.8F, 8.7F, 7.5F),
                PartPose.offset(0.0F, 15.0F, -5.0F)
        );

        root.addOrReplaceChild(
                "rump",
                CubeListBuilder.create()
                        .texOffs(0, 42)
                        .addBox(-4.7F, -3.8F, -4.0F,
                                9.4F, 7.6F, 7.5F),
                PartPose.offset(0.0F, 15.35F, 6.6F)
        );

        // The head box spans z -14.2 to -6.2 in model space and overlaps the front of the
        // shoulder. Every feature added below is its child, so any pose given to the head carries
        // them along.
        PartDefinition head = root.addOrReplaceChild(
                "head",
                CubeListBuilder.create()
                        .texOffs(46, 0)
                        .addBox(-4.0F, -3.2F, -5.0F,
                                8.0F, 6.5F, 8.0F),
                PartPose.offset(0.0F, 14.55F, -9.2F)
        );

        // In head space the snout box runs from z -9.55 to -4.35, extending the face forward from
        // the head's front face at -5.
        head.addOrReplaceChild(
                "snout",
                CubeListBuilder.create()
                        .texOffs(46, 16)
                        .addBox(-3.05F, -1.7F, -5.0F,
                                6.1F, 3.7F, 5.2F),
                PartPose.offset(0.0F, 1.0F, -4.55F)
        );

        // The nose spans head-space z -10.45 to -9.05, so it overlaps the snout's front by 0.5
        // instead of floating in front of it.
        head.addOrReplaceChild(
                "nose",
                CubeListBuilder.create()
                        .texOffs(46, 27)
                        .addBox(-2.45F, -1.2F, -1.0F,
                                4.9F, 2.5F, 1.4F),
                PartPose.offset(0.0F, 1.6F, -9.45F)
        );

        // The jaw reaches head-space y 3.85 while the head box ends at 3.3, so it hangs 0.55 below
        // the head.
        head.addOrReplaceChild(
                "jaw",
                CubeListBuilder.create()
                        .texOffs(46, 33)
                        .addBox(-2.55F, -0.4F, -4.2F,
                                5.1F, 1.7F, 4.5F),
                PartPose.offset(0.0F, 2.55F, -4.65F)
        );

        // The eye box spans head-space z -5.2 to -4.65, standing 0.2 proud of the head's front
        // face at -5 so it is not hidden inside the head.
        head.addOrReplaceChild(
                "left_eye",
                CubeListBuilder.create()
                        .texOffs(74, 16)
                        .addBox(-0.55F, -0.55F, -0.25F,
                                1.1F, 1.1F, 0.55F),
                PartPose.offset(2.75F, -0.85F, -4.95F)
        );

        head.addOrReplaceChild(
                "right_eye",
                CubeListBuilder.create()
                        .texOffs(79, 16)
                        .addBox(-0.55F, -0.55F, -0.25F,
                                1.1F, 1.1F, 0.55F),
                PartPose.offset(-2.75F, -0.85F, -4.95F)
        );

        head.addOrReplaceChild(
                "left_brow",
                CubeListBuilder.create()
                        .texOffs(84, 16)
                        .addBox(-1.2F, -0.45F, -0.35F,
                                2.4F, 0.9F, 0.65F),
                PartPose.offset(2.35F, -1.75F, -4.82F)
        );

        head.addOrReplaceChild(
                "right_brow",
                CubeListBuilder.create()
                        .texOffs(84, 20)
                        .addBox(-1.2F, -0.45F, -0.35F,
                                2.4F, 0.9F, 0.65F),
                PartPose.offset(-2.35F, -1.75F, -4.82F)
        );

        // The box starts at x 0 and extends to +3, so it grows outward from the head's left side;
        // the right ear uses -3 to 0 for the same reason.
        head.addOrReplaceChild(
                "left_ear",
                CubeListBuilder.create()
                        .texOffs(96, 0)
                        .addBox(0.0F, -1.55F, -1.0F,
                                3.0F, 3.1F, 2.0F),
                PartPose.offsetAndRotation(
                        3.15F, -2.35F, -1.25F,
                        0.0F, -0.16F, 0.16F
                )
        );

        head.addOrReplaceChild(
                "right_ear",
                CubeListBuilder.create()
                        .texOffs(96, 7)
                        .addBox(-3.0F, -1.55F, -1.0F,
                                3.0F, 3.1F, 2.0F),
                PartPose.offsetAndRotation(
                        -3.15F, -2.35F, -1.25F,
                        0.0F, 0.16F, -0.16F
                )
        );

        // As with the ears, the box origin is flipped between sides so each cheek tuft points away
        // from the face.
        head.addOrReplaceChild(
                "left_cheek_fur",
                CubeListBuilder.create()
                        .texOffs(108, 0)
                        .addBox(0.0F, -1.4F, -1.7F,
                                2.0F, 3.6F, 3.4F),
                PartPose.offsetAndRotation(
                        3.55F, 0.15F, -1.55F,
                        0.0F, 0.12F, 0.10F
                )
        );

        head.addOrReplaceChild(
                "right_cheek_fur",
                CubeListBuilder.create()
                        .texOffs(108, 8)
                        .addBox(-2.0F, -1.4F, -1.7F,
                                2.0F, 3.6F, 3.4F),
                PartPose.offsetAndRotation(
                        -3.55F, 0.15F, -1.55F,
                        0.0F, -0.12F, -0.10F
                )
        );

        // A pitch of -0.52 rad tilts each tusk about 30 degrees. The small opposite yaw and roll
        // on the two sides splay them apart symmetrically.
        head.addOrReplaceChild(
                "left_tusk",
                CubeListBuilder.create()
                        .texOffs(120, 0)
                        .addBox(-0.65F, -2.2F, -0.7F,
                                1.3F, 3.8F, 1.4F),
                PartPose.offsetAndRotation(
                        3.05F, 2.10F, -7.25F,
                        -0.52F, 0.02F, -0.14F
                )
        );

        head.addOrReplaceChild(
                "right_tusk",
                CubeListBuilder.create()
                        .texOffs(126, 0)
                        .addBox(-0.65F, -2.2F, -0.7F,
                                1.3F, 3.8F, 1.4F),
                PartPose.offsetAndRotation(
                        -3.05F, 2.10F, -7.25F,
                        -0.52F, -0.02F, 0.14F
                )
        );

        // The mane strips hang from the root, not the head, so a head pose does not move them.
        // They step back from z -6 to 5.45 and shrink in width from 6.8 to 4.8 toward the rump.
        root.addOrReplaceChild(
                "mane_front",
                CubeListBuilder.create()
                        .texOffs(140, 0)
                        .addBox(-3.4F, -2.3F, -1.6F,
                                6.8F, 3.5F, 3.2F),
                PartPose.offsetAndRotation(
                        0.0F, 10.40F, -6.0F,
                        -0.13F, 0.0F, 0.0F
                )
        );

        root.addOrReplaceChild(
                "mane_mid_a",
                CubeListBuilder.create()
                        .texOffs(140, 8)
                        .addBox(-3.1F, -2.25F, -1.8F,
                                6.2F, 3.4F, 3.6F),
                PartPose.offset(0.0F, 10.25F, -2.0F)
        );

        root.addOrReplaceChild(
                "mane_mid_b",
                CubeListBuilder.create()
                        .texOffs(140, 17)
                        .addBox(-2.8F, -2.0F, -1.8F,
                                5.6F, 3.0F, 3.6F),
                PartPose.offset(0.0F, 10.45F, 1.9F)
        );

        root.addOrReplaceChild(
                "mane_back",
                CubeListBuilder.create()
                        .texOffs(140, 26)
                        .addBox(-2.4F, -1.65F, -1.6F,
                                4.8F, 2.6F, 3.2F),
                PartPose.offset(0.0F, 10.85F, 5.45F)
        );

        // Legs pivot at the top (box y starts at 0), so rotating the leg part swings it from the
        // hip. The front leg ends at 17 + 5.2 + 2 = 24.2 once the hoof is added.
        PartDefinition leftFrontLeg = root.addOrReplaceChild(
                "left_front_leg",
                CubeListBuilder.create()
                        .texOffs(0, 62)
                        .addBox(-1.55F, 0.0F, -1.55F,
                                3.1F, 5.6F, 3.1F),
                PartPose.offset(3.45F, 17.0F, -4.4F)
        );

        // The hoof starts at 5.2, inside the 5.6-long leg, and is slightly wider, so the two
        // overlap by 0.4 and the hoof reads as a cap.
        leftFrontLeg.addOrReplaceChild(
                "hoof",
                CubeListBuilder.create()
                        .texOffs(0, 73)
                        .addBox(-1.7F, 0.0F, -1.8F,
                                3.4F, 2.0F, 3.6F),
                PartPose.offset(0.0F, 5.20F, -0.10F)
        );

        PartDefinition rightFrontLeg = root.addOrReplaceChild(
                "right_front_leg",
                CubeListBuilder.create()
                        .texOffs(15, 62)
                        .addBox(-1.55F, 0.0F, -1.55F,
                                3.1F, 5.6F, 3.1F),
                PartPose.offset(-3.45F, 17.0F, -4.4F)
        );

        rightFrontLeg.addOrReplaceChild(
                "hoof",
                CubeListBuilder.create()
                        .texOffs(15, 73)
                        .addBox(-1.7F, 0.0F, -1.8F,
                                3.4F, 2.0F, 3.6F),
                PartPose.offset(0.0F, 5.20F, -0.10F)
        );

        // The back legs are thicker and use a hoof offset of 5.3, which puts their bottom at 17 +
        // 5.3 + 2 = 24.3, just below the front legs.
        PartDefinition leftBackLeg = root.addOrReplaceChild(
                "left_back_leg",
                CubeListBuilder.create()
                        .texOffs(31, 62)
                        .addBox(-1.65F, 0.0F, -1.65F,
                                3.3F, 5.7F, 3.3F),
                PartPose.offset(3.5F, 17.0F, 5.4F)
        );

        leftBackLeg.addOrReplaceChild(
                "hoof",
                CubeListBuilder.create()
                        .texOffs(31, 73)
                        .addBox(-1.8F, 0.0F, -1.9F,
                                3.6F, 2.0F, 3.8F),
                PartPose.offset(0.0F, 5.30F, -0.10F)
        );

        PartDefinition rightBackLeg = root.addOrReplaceChild(
                "right_back_leg",
                CubeListBuilder.create()
                        .texOffs(48, 62)
                        .addBox(-1.65F, 0.0F, -1.65F,
                                3.3F, 5.7F, 3.3F),
                PartPose.offset(-3.5F, 17.0F, 5.4F)
        );

        rightBackLeg.addOrReplaceChild(
                "hoof",
                CubeListBuilder.create()
                        .texOffs(48, 73)
                        .addBox(-1.8F, 0.0F, -1.9F,
                                3.6F, 2.0F, 3.8F),
                PartPose.offset(0.0F, 5.30F, -0.10F)
        );

        // The tail roots at z 10, inside the rump's back end at 10.1, and is pitched -0.24 rad.
        PartDefinition tail = root.addOrReplaceChild(
                "tail",
                CubeListBuilder.create()
                        .texOffs(70, 62)
                        .addBox(-0.8F, -0.8F, 0.0F,
                                1.6F, 1.6F, 3.2F),
                PartPose.offsetAndRotation(
                        0.0F, 14.0F, 10.0F,
                        -0.24F, 0.0F, 0.0F
                )
        );

        // The tip begins at 2.75 along the 3.2-long tail, overlapping it by 0.45. Its +0.16 pitch
        // bends it back, leaving a net pitch of -0.08 rad.
        tail.addOrReplaceChild(
                "tail_tip",
                CubeListBuilder.create()
                        .texOffs(70, 69)
                        .addBox(-1.1F, -1.0F, 0.0F,
                                2.2F, 2.0F, 2.5F),
                PartPose.offsetAndRotation(
                        0.0F, 0.0F, 2.75F,
                        0.16F, 0.0F, 0.0F
                )
        );

        // The texture offsets above reach u 140 and v 73, which fit only within the 256 by 128
        // values passed here.
        return WelveniaCommonMobRemake.layer(meshDefinition, "boar", 256, 128);
    }

    /**
     * The default tint from MobRenderer is computed first and handed, together with the state, to
     * the shared helper, whose result is returned unchanged.
     */
    @Override
    protected int getModelTint(WelveniaBoarRenderState state) {
        return WelveniaSoldierClient.tint(state, super.getModelTint(state));
    }
}
