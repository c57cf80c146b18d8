/*
 * Builds and poses the blocky model for the ancient armor mob. createBodyLayer defines a body
 * carrying the head, arms, hands, sword, tabard and two cape strips, plus two legs hung from the
 * root, and the constructor looks those parts up by the same names. Each frame setupAnim first
 * assigns an idle pose from walk speed and age. For action codes 1, 2 or 3 it then overwrites or
 * adds to some of those rotations, and last it passes the state to the shared Rig. The Rig is
 * built from the same root and key as the layer, and its animate call runs after every assignment
 * here.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

public final class WelveniaAncientArmorModel extends EntityModel<WelveniaAncientArmorRenderState> {
    /**
     * Built from the same root in the constructor; it is used only by the final call in setupAnim.
     */
    private final WelveniaCommonMobRemake.Rig remake;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart leftArm;
    private final ModelPart rightArm;
    private final ModelPart leftHand;
    private final ModelPart rightHand;
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;
    private final ModelPart sword;
    private final ModelPart tabard;
    private final ModelPart capeLeft;
    private final ModelPart capeRight;

    public WelveniaAncientArmorModel(ModelPart root) {
        super(root);
        // Uses the same "ancient_armor" key that createBodyLayer passes to
        // WelveniaCommonMobRemake.layer.
        this.remake = new WelveniaCommonMobRemake.Rig(root, "ancient_armor");
        // Each lookup follows the parent chain that createBodyLayer defines, so names and nesting
        // must match it. The sword sits under right_hand, under right_arm, under body, while the
        // legs hang from the root, so body tilt does not move them.
        this.body = root.getChild("body");
        this.head = this.body.getChild("head");
        this.leftArm = this.body.getChild("left_arm");
        this.rightArm = this.body.getChild("right_arm");
        this.leftHand = this.leftArm.getChild("left_hand");
        this.rightHand = this.rightArm.getChild("right_hand");
        this.sword = this.rightHand.getChild("sword");
        this.leftLeg = root.getChild("left_leg");
        this.rightLeg = root.getChild("right_leg");
        this.tabard = this.body.getChild("tabard");
        this.capeLeft = this.body.getChild("cape_left");
        this.capeRight = this.body.getChild("cape_right");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The body pivot sits 11 units down the root, and the head, arms, tabard and capes are its
        // children, so every body rotation in setupAnim carries them along.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(2, 2).addBox(-4.0F, -4.0F, -2.0F, 8.0F, 8.0F, 4.0F) // torso
                        .texOffs(29, 2).addBox(-3.0F, -5.0F, -2.0F, 6.0F, 1.0F, 4.0F) // ribs
                        .texOffs(52, 2).addBox(-4.0F, -2.0F, -2.5F, 8.0F, 2.0F, 0.5F) // front plate
                        .texOffs(86, 2).addBox(-4.0F, 3.0F, -2.2F, 8.0F, 1.0F, 4.5F) // hip guard
                        .texOffs(115, 2).addBox(-3.0F, 4.0F, -1.8F, 6.0F, 2.0F, 3.7F) // skirt
                .texOffs(138, 2).addBox(-4.0F, -1.0F, 1.8F, 8.0F, 4.0F, 0.5F) // back plate
                .texOffs(179, 2).addBox(-2.6F, -5.9F, -1.9F, 5.2F, 2.5F, 3.8F), // upper chest cuirass
                PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(202, 2).addBox(-3.0F, -5.0F, -3.0F, 6.0F, 5.0F, 6.0F) // skull
                .texOffs(229, 2).addBox(-3.0F, -4.0F, -3.5F, 6.0F, 1.0F, 0.6F) // brow bar
                .texOffs(246, 2).addBox(-3.0F, -2.0F, -3.5F, 1.0F, 2.0F, 0.6F) // faceplate left
                .texOffs(2, 17).addBox(2.0F, -2.0F, -3.5F, 1.0F, 2.0F, 0.6F) // faceplate right
                .texOffs(9, 17).addBox(-2.0F, -3.2F, -3.62F, 4.0F, 1.55F, 0.32F) // eye ribbon
                .texOffs(22, 17).addBox(-2.0F, -1.6F, -3.55F, 4.0F, 1.5F, 0.5F) // mouth grille
                .texOffs(35, 17).addBox(-0.2F, -1.5F, -3.75F, 0.4F, 1.3F, 0.3F) // teeth/nose guard
                .texOffs(42, 17).addBox(-1.7F, -2.85F, -3.92F, 1.1F, 0.42F, 0.26F) // left eye socket glow
                .texOffs(51, 17).addBox(0.6F, -2.85F, -3.92F, 1.1F, 0.42F, 0.26F) // right eye socket glow
                .texOffs(60, 17).addBox(-0.35F, -5.4F, -3.4F, 0.7F, 3.0F, 0.55F) // crest
                .texOffs(67, 17).addBox(-3.0F, -5.0F, 2.7F, 6.0F, 4.0F, 0.5F) // head guard plate
                .texOffs(120, 17).addBox(-0.8F, -6.4F, -2.2F, 1.6F, 1.5F, 2.0F), // crest base
                PartPose.offsetAndRotation(0.0F, -5.1F, -0.2F, 0.0F, 0.0F, 0.0F));

        // The small ±0.06 z tilt in the arm poses, like the sword's tilt below, is replaced every
        // frame because setupAnim assigns xRot, yRot and zRot on the arms and the sword. Only the
        // offsets of these poses stay in effect.
        PartDefinition leftArm = body.addOrReplaceChild("left_arm", CubeListBuilder.create()
                        .texOffs(131, 17).addBox(-0.5F, -1.2F, -2.3F, 3.4F, 2.7F, 4.6F) // shoulder plate
                .texOffs(154, 17).addBox(1.5F, -1.5F, -2.6F, 2.0F, 1.0F, 5.2F) // shoulder wing
                .texOffs(173, 17).addBox(2.3F, -2.0F, -0.7F, 1.1F, 2.0F, 1.4F) // shoulder point
                .texOffs(184, 17).addBox(0.0F, 1.4F, -2.3F, 3.0F, 4.9F, 4.4F) // forearm guard
                .texOffs(203, 17).addBox(0.2F, 3.6F, -2.6F, 2.7F, 1.2F, 0.55F), // forearm trim
                PartPose.offsetAndRotation(4.4F, -3.8F, 0.0F, 0.0F, 0.0F, -0.06F));
        // The hand pivot at y 6.4 lies at the end of the forearm guard, which spans 1.4 to 6.3, so
        // hand rotation turns there rather than at the shoulder.
        leftArm.addOrReplaceChild("left_hand", CubeListBuilder.create()
                .texOffs(214, 17).addBox(-1.4F, 0.0F, -1.7F, 2.8F, 3.5F, 3.4F) // gauntlet
                .texOffs(231, 17).addBox(-1.5F, 2.0F, -1.9F, 3.0F, 1.0F, 0.6F) // knuckle bar
                .texOffs(242, 17).addBox(-1.2F, 3.1F, -2.1F, 0.6F, 1.0F, 0.8F) // finger plate
                .texOffs(249, 17).addBox(0.6F, 3.1F, -2.1F, 0.6F, 1.0F, 0.8F), // finger plate
                PartPose.offsetAndRotation(1.25F, 6.4F, 0.0F, 0.0F, 0.0F, 0.0F));

        PartDefinition rightArm = body.addOrReplaceChild("right_arm", CubeListBuilder.create()
                        .texOffs(2, 30).addBox(-2.9F, -1.2F, -2.3F, 3.4F, 2.7F, 4.6F) // shoulder plate
                .texOffs(25, 30).addBox(-3.5F, -1.5F, -2.6F, 2.0F, 1.0F, 5.2F) // shoulder wing
                .texOffs(44, 30).addBox(-3.4F, -2.0F, -0.7F, 1.1F, 2.0F, 1.4F) // shoulder point
                .texOffs(55, 30).addBox(-3.0F, 1.4F, -2.3F, 3.0F, 4.9F, 4.4F) // forearm guard
                .texOffs(74, 30).addBox(-2.8F, 3.6F, -2.6F, 2.7F, 1.2F, 0.55F), // forearm trim
                PartPose.offsetAndRotation(-4.4F, -3.8F, 0.0F, 0.0F, 0.0F, 0.06F));
        PartDefinition rightHand = rightArm.addOrReplaceChild("right_hand", CubeListBuilder.create()
                .texOffs(85, 30).addBox(-1.4F, 0.0F, -1.7F, 2.8F, 3.5F, 3.4F) // gauntlet
                .texOffs(102, 30).addBox(-1.5F, 2.0F, -1.9F, 3.0F, 1.0F, 0.6F) // knuckle bar
                .texOffs(113, 30).addBox(-1.2F, 3.1F, -2.1F, 0.6F, 1.0F, 0.8F) // finger plate
                .texOffs(120, 30).addBox(0.6F, 3.1F, -2.1F, 0.6F, 1.0F, 0.8F), // finger plate
                PartPose.offsetAndRotation(-1.25F, 6.4F, 0.0F, 0.0F, 0.0F, 0.0F));
        rightHand.addOrReplaceChild("sword", CubeListBuilder.create()
                .texOffs(127, 30).addBox(-0.4F, -2.0F, -1.0F, 0.8F, 4.0F, 0.8F) // grip
                .texOffs(134, 30).addBox(-2.8F, 1.2F, -1.1F, 5.6F, 0.8F, 1.0F) // guard
                .texOffs(151, 30).addBox(-0.9F, 1.9F, -0.8F, 1.8F, 9.0F, 0.55F) // blade back
                .texOffs(160, 30).addBox(-0.65F, 10.8F, -0.72F, 1.3F, 2.2F, 0.4F) // blade fuller
                .texOffs(169, 30).addBox(-0.19F, 2.0F, -1.13F, 0.38F, 10.0F, 0.35F) // blade edge
                .texOffs(176, 30).addBox(-1.4F, -0.3F, -1.3F, 2.8F, 0.45F, 1.4F), // pommel
                PartPose.offsetAndRotation(0.0F, 2.0F, -1.4F, -1.05F, 0.0F, 0.1F));

        // The legs attach to the root at x ±2.15 and y 14.4 rather than to the body, so they stay
        // upright while the body leans forward.
        PartDefinition leftLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                        .texOffs(189, 30).addBox(-1.5F, -0.4F, -1.9F, 3.1F, 4.5F, 3.8F) // thigh
                .texOffs(208, 30).addBox(-1.6F, 2.5F, -2.2F, 3.3F, 2.2F, 4.1F) // knee plate
                .texOffs(229, 30).addBox(-1.25F, 4.6F, -1.65F, 2.5F, 3.0F, 3.2F) // greave
                .texOffs(2, 44).addBox(-1.5F, 6.5F, -2.0F, 3.0F, 2.6F, 4.2F) // shin armor
                .texOffs(21, 44).addBox(-1.6F, 8.1F, -3.2F, 3.2F, 1.4F, 5.6F) // sabaton
                .texOffs(246, 44).addBox(-0.65F, 2.2F, -2.35F, 0.4F, 0.5F, 0.4F) // knee stud
                .texOffs(2, 63).addBox(0.5F, 2.2F, -2.35F, 0.4F, 0.5F, 0.4F), // knee stud
                PartPose.offsetAndRotation(2.15F, 14.4F, 0.0F, 0.0F, 0.0F, 0.0F));

        root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                        .texOffs(44, 44).addBox(-1.6F, -0.4F, -1.9F, 3.1F, 4.5F, 3.8F) // thigh
                .texOffs(63, 44).addBox(-1.7F, 2.5F, -2.2F, 3.3F, 2.2F, 4.1F) // knee plate
                .texOffs(84, 44).addBox(-1.25F, 4.6F, -1.65F, 2.5F, 3.0F, 3.2F) // greave
                .texOffs(101, 44).addBox(-1.5F, 6.5F, -2.0F, 3.0F, 2.6F, 4.2F) // shin armor
                .texOffs(120, 44).addBox(-1.6F, 8.1F, -3.2F, 3.2F, 1.4F, 5.6F) // sabaton
                .texOffs(9, 63).addBox(-0.65F, 2.2F, -2.35F, 0.4F, 0.5F, 0.4F) // knee stud
                .texOffs(16, 63).addBox(0.5F, 2.2F, -2.35F, 0.4F, 0.5F, 0.4F), // knee stud
                PartPose.offsetAndRotation(-2.15F, 14.4F, 0.0F, 0.0F, 0.0F, 0.0F));

        body.addOrReplaceChild("tabard", CubeListBuilder.create()
                        .texOffs(143, 44).addBox(-2.0F, 0.0F, 0.0F, 4.0F, 6.0F, 0.35F) // front cloth
                .texOffs(156, 44).addBox(-2.2F, 5.8F, 0.0F, 1.2F, 2.0F, 0.35F) // left tatter
                .texOffs(165, 44).addBox(-0.5F, 5.8F, 0.0F, 1.2F, 2.8F, 0.35F) // center notch
                .texOffs(174, 44).addBox(1.0F, 5.8F, 0.0F, 1.0F, 1.4F, 0.35F) // right tatter
                .texOffs(181, 44).addBox(-0.3F, 1.3F, -0.12F, 0.6F, 3.0F, 0.3F), // fabric trim
                PartPose.offsetAndRotation(0.0F, 4.0F, -2.55F, 0.0F, 0.0F, 0.0F));
        body.addOrReplaceChild("cape_left", CubeListBuilder.create()
                        .texOffs(188, 44).addBox(-1.6F, 0.0F, 0.0F, 3.1F, 13.0F, 0.45F) // torn cape edge
                .texOffs(201, 44).addBox(-1.5F, 12.5F, -0.1F, 1.1F, 2.4F, 0.5F) // tattered band
                .texOffs(210, 44).addBox(0.65F, 12.5F, -0.1F, 0.8F, 1.1F, 0.5F), // torn strip
                PartPose.offsetAndRotation(-2.4F, -4.0F, 2.5F, 0.0F, 0.0F, 0.0F));

        body.addOrReplaceChild("cape_right", CubeListBuilder.create()
                        .texOffs(217, 44).addBox(-1.5F, 0.0F, 0.0F, 3.1F, 15.0F, 0.45F) // torn cape edge
                .texOffs(230, 44).addBox(-0.35F, 14.2F, -0.1F, 1.6F, 2.0F, 0.5F) // ruined trim
                .texOffs(239, 44).addBox(-1.4F, 13.2F, -0.1F, 0.75F, 1.1F, 0.5F), // tattered hole
                PartPose.offsetAndRotation(2.4F, -4.0F, 2.5F, 0.0F, 0.0F, 0.0F));

        // Texture offsets reach column 249 and row 63, which fits inside the 256 by 256 size given
        // here.
        return WelveniaCommonMobRemake.layer(mesh, "ancient_armor", 256, 256);
    }

    @Override
    public void setupAnim(WelveniaAncientArmorRenderState state) {
        // w is the walk speed clamped to 0..1, so walkAnim stays within -1..1 and is 0 when
        // standing still. A full leg cycle takes about 12.3 units of walk position (2π / 0.51).
        // breath repeats about every 105 ticks and sway about every 63.
        float t = state.ageInTicks;
        float w = Mth.clamp(state.walkAnimationSpeed, 0.0F, 1.0F);
        float walkAnim = Mth.cos(state.walkAnimationPos * 0.510F) * w;
        float breath = Mth.sin(t * 0.060F);
        float sway = Mth.sin(t * 0.100F);

        // The idle forward lean is 0.08 rad plus a slight sway. It grows by up to 0.03 at either
        // end of a stride, because the absolute value of walkAnim is used.
        this.body.xRot = 0.080F + sway * 0.005F + Math.abs(walkAnim) * 0.030F;
        this.body.yRot = breath * 0.010F;
        this.body.zRot = 0.0F;
        // Look angles are scaled down heavily: an xRot of 30 gives 30 × 0.006 - 0.05 = 0.13 rad of
        // head pitch.
        this.head.xRot = state.xRot * 0.006F - 0.050F;
        this.head.yRot = state.yRot * 0.0085F;
        this.head.zRot = 0.0F;

        // The legs swing in opposite phase, so at walkAnim = 1 the left leg is at -0.34 rad and
        // the right at +0.34.
        this.leftLeg.xRot = -walkAnim * 0.340F;
        this.rightLeg.xRot = walkAnim * 0.340F;
        this.leftLeg.yRot = 0.0F;
        this.rightLeg.yRot = 0.0F;
        this.leftLeg.zRot = 0.020F;
        this.rightLeg.zRot = -0.020F;

        // The arm bases -0.40 and -0.82 are the same values the cleave and sweep branches start
        // from, so those actions settle back near this idle pose.
        this.leftArm.xRot = -0.400F - walkAnim * 0.100F;
        this.leftArm.yRot = 0.120F;
        this.leftArm.zRot = -0.160F;
        this.rightArm.xRot = -0.820F + walkAnim * 0.080F;
        this.rightArm.yRot = -0.080F;
        this.rightArm.zRot = 0.180F;
        this.leftHand.xRot = 0.0F;
        this.rightHand.xRot = 0.040F;
        this.sword.xRot = -0.960F;
        this.sword.yRot = 0.030F;
        this.sword.zRot = 0.060F;

        // Cloth uses abs(walkAnim) so it lifts on every step. The two capes take opposite signs of
        // sway and breath so they flutter apart instead of together.
        this.tabard.xRot = 0.090F + Math.abs(walkAnim) * 0.040F;
        this.capeLeft.xRot = 0.180F + Math.abs(walkAnim) * 0.130F + sway * 0.015F;
        this.capeRight.xRot = 0.170F + Math.abs(walkAnim) * 0.120F - sway * 0.015F;
        this.capeLeft.zRot = -0.050F + breath * 0.020F;
        this.capeRight.zRot = 0.050F - breath * 0.020F;

        // Branches run after the idle pose, so any part a branch leaves untouched keeps its idle
        // rotation. The cape += lines add onto the idle values set just above.
        if (state.action == 1) {
            // Heavy cleave in three phases: windup, impact, recover.
            float progress = 1.0F - Mth.clamp(state.actionTicks / Math.max(1.0F, state.actionDuration), 0.0F, 1.0F);
            // actionTicks counts down, so progress rises from 0 to 1 over the action; for example,
            // a duration of 20 with 12 ticks left gives 0.4. The phases are windup 0–0.38, a hold
            // until 0.43, impact 0.43–0.70, a hold until 0.79, then recover 0.79–1. At 0.4, windup
            // is 1 and impact and recover are both 0.
            float windup = ease(progress / 0.380F);
            float impact = ease((progress - 0.430F) / 0.270F);
            float recover = ease((progress - 0.790F) / 0.210F);
            this.body.xRot = 0.025F - windup * 0.070F + impact * 0.220F - recover * 0.150F;
            this.body.yRot = -windup * 0.140F + impact * 0.220F - recover * 0.080F;
            this.head.xRot = -windup * 0.080F + impact * 0.100F;
            this.leftArm.xRot = -0.400F - windup * 0.160F + impact * 0.100F;
            // The weights cancel over the full action. Right arm xRot goes from -0.82 to -1.90
            // after windup, to 0.12 after impact, and back to -0.82, its idle base, after recover.
            // Body yRot likewise nets -0.14 + 0.22 - 0.08 = 0.
            this.rightArm.xRot = -0.820F - windup * 1.080F + impact * 2.020F - recover * 0.940F;
            this.rightArm.yRot = -0.080F - windup * 0.140F + impact * 0.140F;
            this.rightArm.zRot = 0.180F + windup * 0.100F - impact * 0.170F + recover * 0.070F;
            this.rightHand.xRot = 0.040F - windup * 0.120F + recover * 0.120F;
            this.sword.xRot = -0.960F - windup * 0.220F + impact * 0.160F + recover * 0.060F;
            // The term (windup - recover) lifts the capes during the windup and returns to 0 once
            // recover reaches 1.
            this.capeLeft.xRot += 0.120F * (windup - recover);
            this.capeRight.xRot += 0.120F * (windup - recover);
        } else if (state.action == 2) {
            // Full side sweep. The body twists and the arm travels around the chest.
            float progress = 1.0F - Mth.clamp(state.actionTicks / Math.max(1.0F, state.actionDuration), 0.0F, 1.0F);
            // The sweep phases are windup 0–0.34, release 0.39–0.63 and recover 0.76–1, with holds
            // between them.
            float windup = ease(progress / 0.340F);
            float release = ease((progress - 0.390F) / 0.240F);
            float recover = ease((progress - 0.760F) / 0.240F);
            this.body.xRot = 0.040F + 0.080F * (release - recover);
            // Body yaw reaches -0.55 after windup, +0.55 after release and 0 after recover. Arm
            // yaw nets -0.64 + 1.20 - 0.56 = 0 and arm pitch nets -0.18 + 0.10 + 0.08 = 0, so the
            // sweep returns to its base.
            this.body.yRot = -windup * 0.550F + release * 1.100F - recover * 0.550F;
            this.rightArm.xRot = -0.820F - windup * 0.180F + release * 0.100F + recover * 0.080F;
            this.rightArm.yRot = -0.080F - windup * 0.640F + release * 1.200F - recover * 0.560F;
            this.rightArm.zRot = 0.180F + 0.220F * (windup - recover);
            this.rightHand.xRot = 0.040F;
            this.sword.xRot = -0.960F;
            this.capeLeft.xRot += 0.160F * (windup - recover);
            this.capeRight.xRot += 0.160F * (windup - recover);
        } else if (state.action == 3) {
            // Forward-leaning charge.
            float progress = 1.0F - state.actionTicks / Math.max(1.0F, state.actionDuration);
            // progress is not clamped in this branch, but ease clamps its input, so a tick count
            // above the duration gives a weight of 0 rather than a negative one.
            float ease = ease(progress);
            this.body.xRot = 0.220F;
            this.body.yRot = 0.0F;
            this.head.xRot = -0.180F;
            // The charge replaces the idle leg swing with a wider 0.48 amplitude and a -0.06
            // offset on both legs.
            this.leftLeg.xRot = -walkAnim * 0.480F - 0.060F;
            this.rightLeg.xRot = walkAnim * 0.480F - 0.060F;
            this.leftArm.xRot = -0.760F - walkAnim * 0.120F;
            this.leftArm.yRot = 0.100F;
            this.leftArm.zRot = -0.180F;
            this.rightArm.xRot = -1.000F + walkAnim * 0.080F;
            this.rightArm.yRot = -0.180F + ease * 0.030F;
            this.rightArm.zRot = 0.220F;
            this.rightHand.xRot = -0.050F;
            this.sword.xRot = -1.080F;
            this.sword.yRot = 0.020F;
            this.sword.zRot = 0.050F;
            this.capeLeft.xRot = 0.340F;
            this.capeRight.xRot = 0.320F;
        }

        this.remake.animate(state);
    }

    /**
     * Smoothstep: clamps the input to 0..1 and returns 3t² - 2t³, so each weight starts and ends
     * with zero slope. For example, ease(0.25) = 0.15625 and ease(0.5) = 0.5. Any input at or
     * below 0 gives 0 and any at or above 1 gives 1, which holds each phase at rest outside its
     * window.
     */
    private static float ease(float value) {
        float t = Mth.clamp(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }
}
