/*
 * Renders the forest spider by copying entity state into a render state each frame and supplying
 * the model's geometry, texture and tint. extractRenderState derives the aggressive, pouncing,
 * moving and health-ratio flags that WelveniaForestSpiderModel reads in setupAnim. createBodyLayer
 * builds the named part tree that the model constructor looks up. That tree has an abdomen, thorax
 * and head on the root, and eight legs, each a nested coxa, femur, tibia and tarsus chain, with
 * bone decorations on some of them.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public final class WelveniaForestSpiderRenderer
        extends MobRenderer<WelveniaForestSpiderEntity, WelveniaForestSpiderRenderState, WelveniaForestSpiderModel> {
    /**
     * The layer baked in the constructor must hold the part tree from createBodyLayer, because the
     * model fails on any missing part name.
     */
    public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("welvenia", "forest_spider"),
            "main");
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
            "welvenia",
            "textures/entity/forest_spider/bone_collector.png");

    public WelveniaForestSpiderRenderer(EntityRendererProvider.Context context) {
        // 5.1 is the shadow radius passed to MobRenderer.
        super(context, new WelveniaForestSpiderModel(context.bakeLayer(MODEL_LAYER)), 5.1F);
    }

    @Override
    public WelveniaForestSpiderRenderState createRenderState() {
        return new WelveniaForestSpiderRenderState();
    }

    @Override
    public void extractRenderState(
            WelveniaForestSpiderEntity entity,
            WelveniaForestSpiderRenderState state,
            float partialTick) {
        // The base call fills the shared fields setupAnim uses, such as walk position, age and
        // look angles, before the spider-specific flags are added.
        super.extractRenderState(entity, state, partialTick);
        state.aggressive = entity.isAggressive();
        // A squared horizontal speed above 0.08, about 0.28 blocks per tick, while airborne counts
        // as a pounce. Moving uses the lower 0.012 threshold, about 0.11 blocks per tick.
        state.pouncing = !entity.onGround() && entity.getDeltaMovement().horizontalDistanceSqr() > 0.08;
        state.moving = entity.getDeltaMovement().horizontalDistanceSqr() > 0.012;
        // The floor of 1 keeps the division finite when max health is below 1. A spider at 6 of 20
        // health gets 0.30, which triggers the model's low-health intensity.
        state.healthRatio = entity.getHealth() / Math.max(1.0F, entity.getMaxHealth());
    }

    @Override
    public Identifier getTextureLocation(WelveniaForestSpiderRenderState state) {
        return TEXTURE;
    }

    /**
     * Part names here are the ones WelveniaForestSpiderModel looks up, so renaming one breaks the
     * model's constructor. All texture offsets must fit the 256 by 256 sheet given at the end.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Negative z is toward the head: the abdomen sits at z 13, the thorax at -10 and the head
        // at -27. The second abdomen box is a raised plate across the top.
        PartDefinition abdomen = root.addOrReplaceChild(
                "abdomen",
                CubeListBuilder.create()
                        .texOffs(0, 0)
                        .addBox(-15.0F, -12.0F, -15.0F, 30.0F, 24.0F, 36.0F)
                        .texOffs(0, 64)
                        .addBox(-11.0F, -14.0F, -8.0F, 22.0F, 4.0F, 25.0F),
                PartPose.offset(0.0F, 9.0F, 13.0F));
        // The ridges and spines are children of the abdomen, so they follow its breathing and sway
        // rotations.
        abdomen.addOrReplaceChild(
                "bone_ridge_left",
                CubeListBuilder.create()
                        .texOffs(96, 74)
                        .addBox(-9.0F, -1.0F, -1.0F, 18.0F, 2.0F, 2.0F),
                PartPose.offsetAndRotation(-4.0F, -13.4F, -1.0F, 0.0F, 0.38F, -0.05F));
        abdomen.addOrReplaceChild(
                "bone_ridge_right",
                CubeListBuilder.create()
                        .texOffs(96, 80)
                        .addBox(-8.0F, -1.0F, -1.0F, 16.0F, 2.0F, 2.0F),
                PartPose.offsetAndRotation(4.0F, -13.1F, 6.0F, 0.0F, -0.44F, 0.05F));
        abdomen.addOrReplaceChild(
                "spine_cluster",
                CubeListBuilder.create()
                        .texOffs(150, 74)
                        .addBox(-1.4F, -8.0F, -1.4F, 2.8F, 8.0F, 2.8F)
                        .texOffs(160, 74)
                        .addBox(-1.1F, -6.0F, -1.1F, 2.2F, 6.0F, 2.2F),
                PartPose.offsetAndRotation(0.0F, -12.0F, 9.0F, -0.18F, 0.0F, 0.0F));

        root.addOrReplaceChild(
                "thorax",
                CubeListBuilder.create()
                        .texOffs(136, 0)
                        .addBox(-11.0F, -8.5F, -11.0F, 22.0F, 17.0F, 24.0F)
                        .texOffs(136, 44)
                        .addBox(-8.0F, -10.5F, -7.0F, 16.0F, 4.0F, 15.0F),
                PartPose.offset(0.0F, 10.5F, -10.0F));

        // Eyes and fangs are children of the head, so they turn with the look direction that
        // setupAnim applies.
        PartDefinition head = root.addOrReplaceChild(
                "head",
                CubeListBuilder.create()
                        .texOffs(0, 100)
                        .addBox(-9.0F, -7.0F, -10.0F, 18.0F, 14.0F, 16.0F)
                        .texOffs(72, 100)
                        .addBox(-6.5F, -8.5F, -10.5F, 13.0F, 4.0F, 6.0F),
                PartPose.offset(0.0F, 11.5F, -27.0F));
        // The two arrays are read in pairs by index. Entries 0 to 3 form an upper, wider row and
        // entries 4 to 7 a lower row, each laid out mirror-symmetrically about x = 0.
        float[] eyeOffsets = new float[] { -5.8F, -2.2F, 2.2F, 5.8F, -4.3F, -1.45F, 1.45F, 4.3F };
        float[] eyeHeights = new float[] { -3.0F, -4.5F, -4.5F, -3.0F, 0.0F, -1.0F, -1.0F, 0.0F };
        for (int index = 0; index < 8; index++) {
            head.addOrReplaceChild(
                    "eye" + index,
                    CubeListBuilder.create()
                            .texOffs(112, 100)
                            .addBox(-1.0F, -1.0F, -0.9F, 2.0F, 2.0F, 1.8F),
                    PartPose.offset(eyeOffsets[index], eyeHeights[index], -10.0F));
        }
        // Both fangs share one texture region and mirror each other in x and roll. The model
        // overwrites zRot every frame, so only the 0.20 pitch set here stays in effect.
        head.addOrReplaceChild(
                "fang_left",
                CubeListBuilder.create()
                        .texOffs(128, 100)
                        .addBox(-1.5F, 0.0F, -6.0F, 3.0F, 9.0F, 6.0F),
                PartPose.offsetAndRotation(4.8F, 2.0F, -8.0F, 0.20F, 0.0F, -0.14F));
        head.addOrReplaceChild(
                "fang_right",
                CubeListBuilder.create()
                        .texOffs(128, 100)
                        .addBox(-1.5F, 0.0F, -6.0F, 3.0F, 9.0F, 6.0F),
                PartPose.offsetAndRotation(-4.8F, 2.0F, -8.0F, 0.20F, 0.0F, 0.14F));

        for (int index = 0; index < 8; index++) {
            addLeg(root, index);
        }
        // Every texOffs above refers to this 256 by 256 texture.
        return LayerDefinition.create(mesh, 256, 256);
    }

    /**
     * Left legs mirror right ones by side, so each box grows away from the body. Each child is
     * offset to its parent's outer end, so rotating a joint swings everything beyond it.
     */
    private static void addLeg(PartDefinition root, int index) {
        boolean right = index < 4;
        int tier = index & 3;
        float side = right ? 1.0F : -1.0F;
        // Tiers sit 9 units apart, from z -19 at the front to z 8 at the rear. The front and rear
        // legs are the longest.
        float z = switch (tier) {
            case 0 -> -19.0F;
            case 1 -> -10.0F;
            case 2 -> -1.0F;
            default -> 8.0F;
        };
        float femurLength = switch (tier) {
            case 0 -> 28.0F;
            case 1 -> 25.0F;
            case 2 -> 24.0F;
            default -> 27.0F;
        };
        float tibiaLength = switch (tier) {
            case 0 -> 27.0F;
            case 1 -> 24.0F;
            case 2 -> 23.0F;
            default -> 26.0F;
        };
        float tarsusLength = switch (tier) {
            case 0 -> 15.0F;
            case 1 -> 14.0F;
            case 2 -> 13.0F;
            default -> 15.0F;
        };

        // The coxa spans x 0 to 7 on the right and -7 to 0 on the left, and the femur joint sits
        // at side * 7, its tip. For leg 6 (left, tier 2) the chain is anchored at x -8.5, z -1,
        // with a femur of 24, a tibia of 23 and a tarsus of 13.
        PartDefinition coxa = root.addOrReplaceChild(
                "leg" + index,
                CubeListBuilder.create()
                        .texOffs(0, 136)
                        .addBox(right ? 0.0F : -7.0F, -2.2F, -2.2F, 7.0F, 4.4F, 4.4F),
                PartPose.offset(side * 8.5F, 11.5F, z));
        coxa.addOrReplaceChild(
                "hip_bone",
                CubeListBuilder.create()
                        .texOffs(204, 96)
                        .addBox(-2.6F, -2.6F, -2.6F, 5.2F, 5.2F, 5.2F),
                PartPose.offset(side * 6.5F, 0.0F, 0.0F));

        PartDefinition femur = coxa.addOrReplaceChild(
                "femur",
                CubeListBuilder.create()
                        .texOffs(32, 136)
                        .addBox(right ? 0.0F : -femurLength, -2.0F, -2.0F, femurLength, 4.0F, 4.0F),
                PartPose.offset(side * 7.0F, 0.0F, 0.0F));
        // The knee and ankle caps sit at the same offset as the next segment, so they centre on
        // each joint.
        femur.addOrReplaceChild(
                "knee_bone",
                CubeListBuilder.create()
                        .texOffs(204, 108)
                        .addBox(-3.0F, -3.0F, -3.0F, 6.0F, 6.0F, 6.0F),
                PartPose.offset(side * femurLength, 0.0F, 0.0F));

        PartDefinition tibia = femur.addOrReplaceChild(
                "tibia",
                CubeListBuilder.create()
                        .texOffs(100, 136)
                        .addBox(right ? 0.0F : -tibiaLength, -1.7F, -1.7F, tibiaLength, 3.4F, 3.4F),
                PartPose.offset(side * femurLength, 0.0F, 0.0F));
        tibia.addOrReplaceChild(
                "ankle_bone",
                CubeListBuilder.create()
                        .texOffs(204, 122)
                        .addBox(-2.5F, -2.5F, -2.5F, 5.0F, 5.0F, 5.0F),
                PartPose.offset(side * tibiaLength, 0.0F, 0.0F));

        // The second tarsus box is a 3-long cap at the outer end: x length-3 to length on the
        // right, -length to -length+3 on the left.
        PartDefinition tarsus = tibia.addOrReplaceChild(
                "tarsus",
                CubeListBuilder.create()
                        .texOffs(164, 136)
                        .addBox(right ? 0.0F : -tarsusLength, -1.35F, -1.35F, tarsusLength, 2.7F, 2.7F)
                        .texOffs(164, 148)
                        .addBox(right ? tarsusLength - 3.0F : -tarsusLength, -1.8F, -1.8F, 3.0F, 3.6F, 3.6F),
                PartPose.offset(side * tibiaLength, 0.0F, 0.0F));

        // Decorations are placed at fractions of the segment lengths, so they stay on their
        // segment if a length changes. Legs 3 and 6 get none. Part names only need to be unique
        // under each parent.
        switch (index) {
            case 0 -> {
                addSkull(femur, "skull_front_joint", side * (femurLength - 3.0F), 4.8F, 0.0F, side * 0.16F);
                addHangingBone(tibia, "front_bone", side * (tibiaLength * 0.60F), 4.5F, 0.4F, side);
            }
            case 1 -> addRibCage(tibia, "ribs_left_mid", side * (tibiaLength * 0.52F), 5.0F, 0.0F, side);
            case 2 -> addSkull(tibia, "skull_left_rear", side * (tibiaLength * 0.62F), 4.0F, 0.2F, -side * 0.18F);
            case 4 -> addHelmetedSkull(femur, "helmeted_skull", side * (femurLength - 4.0F), 5.4F, -0.4F, side);
            case 5 -> {
                addSkull(tibia, "skull_right_mid", side * (tibiaLength * 0.58F), 4.3F, 0.5F, side * 0.20F);
                addHangingBone(tarsus, "right_bone", side * (tarsusLength * 0.45F), 3.4F, 0.0F, side);
            }
            case 7 -> addRibCage(femur, "ribs_right_rear", side * (femurLength * 0.70F), 5.2F, -0.2F, side);
            default -> {
            }
        }
    }

    /**
     * A two-box skull tilted 0.15 in pitch, with a thin web strand crossing it at 0.72 roll. The
     * caller picks the full roll value.
     */
    private static void addSkull(
            PartDefinition parent,
            String name,
            float x,
            float y,
            float z,
            float roll) {
        parent.addOrReplaceChild(
                name,
                CubeListBuilder.create()
                        .texOffs(0, 188)
                        .addBox(-2.7F, -2.7F, -2.5F, 5.4F, 5.4F, 5.0F)
                        .texOffs(24, 188)
                        .addBox(-2.0F, 2.3F, -1.9F, 4.0F, 2.0F, 3.8F),
                PartPose.offsetAndRotation(x, y, z, 0.15F, 0.0F, roll))
                .addOrReplaceChild(
                        "web_wrap",
                        CubeListBuilder.create()
                                .texOffs(124, 188)
                                .addBox(-3.5F, -0.35F, -0.35F, 7.0F, 0.7F, 0.7F),
                        PartPose.offsetAndRotation(0.0F, -1.5F, 0.0F, 0.0F, 0.0F, 0.72F));
    }

    /**
     * Roll is scaled by 0.26, so side ±1 gives ±0.26 rad. The helmet box and rim sit above the
     * skull.
     */
    private static void addHelmetedSkull(
            PartDefinition parent,
            String name,
            float x,
            float y,
            float z,
            float roll) {
        parent.addOrReplaceChild(
                name,
                CubeListBuilder.create()
                        .texOffs(0, 188)
                        .addBox(-2.8F, -2.8F, -2.6F, 5.6F, 5.6F, 5.2F)
                        .texOffs(50, 188)
                        .addBox(-3.4F, -3.7F, -3.1F, 6.8F, 2.5F, 6.2F),
                PartPose.offsetAndRotation(x, y, z, -0.10F, 0.0F, roll * 0.26F))
                .addOrReplaceChild(
                        "helmet_rim",
                        CubeListBuilder.create()
                                .texOffs(50, 202)
                                .addBox(-3.9F, -0.7F, -3.4F, 7.8F, 1.4F, 6.8F),
                        PartPose.offset(0.0F, -1.4F, 0.0F));
    }

    /**
     * A vertical bar spanning y -4.8 to 4.8 carries the ribs, and its roll is scaled by 0.32.
     */
    private static void addRibCage(
            PartDefinition parent,
            String name,
            float x,
            float y,
            float z,
            float roll) {
        PartDefinition spine = parent.addOrReplaceChild(
                name,
                CubeListBuilder.create()
                        .texOffs(82, 188)
                        .addBox(-0.7F, -4.8F, -0.7F, 1.4F, 9.6F, 1.4F),
                PartPose.offsetAndRotation(x, y, z, 0.0F, 0.0F, roll * 0.32F));
        // Ribs sit at y -3, -1, 1 and 3 on the bar, and each reads its own texture row, 4 pixels
        // apart starting at v 188.
        for (int rib = 0; rib < 4; rib++) {
            spine.addOrReplaceChild(
                    "rib" + rib,
                    CubeListBuilder.create()
                            .texOffs(92, 188 + rib * 4)
                            .addBox(-4.5F, -0.5F, -0.5F, 9.0F, 1.0F, 1.0F),
                    PartPose.offset(0.0F, -3.0F + rib * 2.0F, 0.0F));
        }
    }

    /**
     * An 8-long bone hanging from its anchor, with roll scaled by 0.14 and an end knob at y 7.6
     * near its far end.
     */
    private static void addHangingBone(
            PartDefinition parent,
            String name,
            float x,
            float y,
            float z,
            float roll) {
        parent.addOrReplaceChild(
                name,
                CubeListBuilder.create()
                        .texOffs(150, 188)
                        .addBox(-0.8F, 0.0F, -0.8F, 1.6F, 8.0F, 1.6F),
                PartPose.offsetAndRotation(x, y, z, 0.08F, 0.0F, roll * 0.14F))
                .addOrReplaceChild(
                        "joint_end",
                        CubeListBuilder.create()
                                .texOffs(158, 188)
                                .addBox(-1.5F, -1.0F, -1.5F, 3.0F, 2.0F, 3.0F),
                        PartPose.offset(0.0F, 7.6F, 0.0F));
    }

    @Override
    protected int getModelTint(WelveniaForestSpiderRenderState state) {
        // The default tint from MobRenderer is handed to WelveniaSoldierClient.tint together with
        // the render state, and its result is used.
        return WelveniaSoldierClient.tint(state, super.getModelTint(state));
    }
}
