/*
 * Builds and animates a hooded, bell-carrying wraith on top of the vanilla humanoid model, in two
 * layer variants that share one geometry builder. createLayer extends the humanoid mesh with named
 * child parts on the head, body and arms, and the fields look those same names up when the model
 * is constructed. setupAnim runs per render state in fixed stages: the humanoid base pose, then
 * idle sine motion, then echo-dependent visibility, then phase additions, then cast-state poses,
 * and finally the phased jitter. Later stages either add to or overwrite values from earlier ones,
 * so their order decides the final pose.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class WelveniaWraithModel extends HumanoidModel<WelveniaWraithRenderState> {
    /**
     * Both locations use the same namespace and the "main" layer name; each is meant to pair with
     * one of the two factory methods below.
     */
    public static final ModelLayerLocation BOSS_LAYER = new ModelLayerLocation(Identifier.fromNamespaceAndPath("welvenia", "belltower_wraith"), "main");
    public static final ModelLayerLocation ECHO_LAYER = new ModelLayerLocation(Identifier.fromNamespaceAndPath("welvenia", "belltower_wraith_echo"), "main");

    /**
     * These initializers run after super(root) has assigned head, body and the arms. Each name
     * must match an addOrReplaceChild call in createLayer, because getChild fails on a missing
     * child and construction would fail with it.
     */
    private final ModelPart hood = head.getChild("hood");
    private final ModelPart hoodPeak = hood.getChild("peak");
    private final ModelPart hoodLeft = hood.getChild("left_flap");
    private final ModelPart hoodRight = hood.getChild("right_flap");
    private final ModelPart mask = head.getChild("executioner_mask");
    private final ModelPart maskBeak = mask.getChild("beak");
    private final ModelPart mantle = body.getChild("executioner_mantle");
    private final ModelPart chestShroud = body.getChild("chest_shroud");
    private final ModelPart soulFrame = body.getChild("soul_frame");
    private final ModelPart soulCore = soulFrame.getChild("core");
    private final ModelPart backCloak = body.getChild("back_cloak");
    private final ModelPart lowerCenter = body.getChild("lower_center");
    private final ModelPart lowerLeft = body.getChild("lower_left");
    private final ModelPart lowerRight = body.getChild("lower_right");
    private final ModelPart mistLeft = lowerLeft.getChild("mist_left");
    private final ModelPart mistRight = lowerRight.getChild("mist_right");
    private final ModelPart shoulderBellLeft = body.getChild("shoulder_bell_left");
    private final ModelPart shoulderBellRight = body.getChild("shoulder_bell_right");
    private final ModelPart chainAcrossLeft = body.getChild("chain_across_left");
    private final ModelPart chainAcrossRight = body.getChild("chain_across_right");
    private final ModelPart chainDropLeft = body.getChild("chain_drop_left");
    private final ModelPart chainDropRight = body.getChild("chain_drop_right");
    /**
     * The great bell hangs from the left arm, so it inherits every arm rotation set in setupAnim
     * before its own zRot is applied.
     */
    private final ModelPart greatBell = leftArm.getChild("great_bell");
    private final ModelPart greatBellClapper = greatBell.getChild("clapper");
    private final ModelPart greatBellRimLeft = greatBell.getChild("rim_left");
    private final ModelPart greatBellRimBack = greatBell.getChild("rim_back");
    private final ModelPart greatBellRimRight = greatBell.getChild("rim_right");
    /**
     * The weapon chain is nested four links deep under the right arm. Each link's rotation
     * composes with all the links above it, so a small change near the top moves the clapper at
     * the tip noticeably.
     */
    private final ModelPart weaponChain0 = rightArm.getChild("weapon_chain_0");
    private final ModelPart weaponChain1 = weaponChain0.getChild("weapon_chain_1");
    private final ModelPart weaponChain2 = weaponChain1.getChild("weapon_chain_2");
    private final ModelPart weaponChain3 = weaponChain2.getChild("weapon_chain_3");
    private final ModelPart weaponClapper = weaponChain3.getChild("weapon_clapper");
    private final ModelPart fragmentLeft = body.getChild("fragment_left");
    private final ModelPart fragmentRight = body.getChild("fragment_right");
    private final ModelPart runeLeft = body.getChild("rune_left");
    private final ModelPart runeRight = body.getChild("rune_right");

    public WelveniaWraithModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBossLayer() {
        return createLayer(false);
    }

    public static LayerDefinition createEchoLayer() {
        return createLayer(true);
    }

    /**
     * Both variants build the full part tree, so every field lookup succeeds for either layer. The
     * echo flag only changes the hood's inflation, 0.08 instead of 0.22, giving the echo a
     * slightly tighter hood.
     */
    private static LayerDefinition createLayer(boolean echo) {
        // The base humanoid mesh supplies head, hat, body, arms and legs with no deformation or y
        // offset; setupAnim hides the legs and hat every frame.
        MeshDefinition mesh = HumanoidModel.createMesh(CubeDeformation.NONE, 0.0f);
        PartDefinition root = mesh.getRoot();
        PartDefinition head = root.getChild("head");
        PartDefinition body = root.getChild("body");
        PartDefinition left = root.getChild("left_arm");
        PartDefinition right = root.getChild("right_arm");
        // addOrReplaceChild returns the new PartDefinition, which is kept whenever the part needs
        // children of its own, as with the hood, mask and frame.
        PartDefinition hood = head.addOrReplaceChild("hood", CubeListBuilder.create().texOffs(64, 0).addBox(-5.65f, -9.25f, -5.20f, 11.3f, 9.6f, 10.4f, new CubeDeformation(echo ? 0.08f : 0.22f)), PartPose.offset(0.0f, -0.35f, 0.35f));
        hood.addOrReplaceChild("peak", CubeListBuilder.create().texOffs(110, 0).addBox(-1.8f, -4.2f, -1.8f, 3.6f, 4.4f, 3.6f), PartPose.offsetAndRotation(0.0f, -8.8f, 0.6f, -0.1f, 0.0f, 0.0f));
        hood.addOrReplaceChild("left_flap", CubeListBuilder.create().texOffs(126, 0).addBox(-2.3f, 0.0f, -0.7f, 2.8f, 6.4f, 1.4f), PartPose.offsetAndRotation(-4.45f, -1.0f, -3.95f, 0.08f, 0.0f, 0.18f));
        hood.addOrReplaceChild("right_flap", CubeListBuilder.create().texOffs(136, 0).addBox(-0.5f, 0.0f, -0.7f, 2.8f, 5.4f, 1.4f), PartPose.offsetAndRotation(4.45f, -1.0f, -3.95f, 0.08f, 0.0f, -0.18f));
        PartDefinition mask = head.addOrReplaceChild("executioner_mask", CubeListBuilder.create().texOffs(64, 28).addBox(-3.45f, -4.0f, -0.65f, 6.9f, 7.8f, 1.3f).texOffs(84, 28).addBox(-2.65f, 2.2f, -0.92f, 5.3f, 2.5f, 1.6f), PartPose.offset(0.0f, -3.0f, -4.55f));
        mask.addOrReplaceChild("beak", CubeListBuilder.create().texOffs(100, 28).addBox(-1.1f, -0.5f, -1.0f, 2.2f, 4.2f, 1.8f), PartPose.offsetAndRotation(0.0f, 0.4f, -0.25f, 0.1f, 0.0f, 0.0f));
        body.addOrReplaceChild("executioner_mantle", CubeListBuilder.create().texOffs(64, 48).addBox(-7.1f, -1.15f, -3.1f, 14.2f, 4.3f, 6.2f, new CubeDeformation(0.1f)), PartPose.ZERO);
        body.addOrReplaceChild("chest_shroud", CubeListBuilder.create().texOffs(108, 48).addBox(-4.8f, 1.4f, -2.65f, 9.6f, 10.7f, 5.1f, new CubeDeformation(0.14f)), PartPose.ZERO);
        PartDefinition soulFrame = body.addOrReplaceChild("soul_frame", CubeListBuilder.create().texOffs(64, 70).addBox(-2.9f, -3.0f, -0.55f, 5.8f, 6.0f, 1.1f), PartPose.offset(0.0f, 5.3f, -3.05f));
        soulFrame.addOrReplaceChild("core", CubeListBuilder.create().texOffs(82, 70).addBox(-2.05f, -2.35f, -0.55f, 4.1f, 4.9f, 1.1f), PartPose.offset(0.0f, 0.15f, -0.48f));
        body.addOrReplaceChild("back_cloak", CubeListBuilder.create().texOffs(100, 70).addBox(-5.8f, 0.0f, -0.65f, 11.6f, 18.0f, 1.3f), PartPose.offsetAndRotation(0.0f, 0.8f, 2.95f, 0.12f, 0.0f, 0.0f));
        body.addOrReplaceChild("lower_center", CubeListBuilder.create().texOffs(128, 70).addBox(-3.7f, 0.0f, -2.1f, 7.4f, 13.7f, 4.2f), PartPose.offsetAndRotation(0.0f, 10.3f, 0.4f, 0.03f, 0.0f, 0.0f));
        PartDefinition lowerLeft = body.addOrReplaceChild("lower_left", CubeListBuilder.create().texOffs(154, 70).addBox(-3.6f, 0.0f, -1.8f, 4.4f, 12.0f, 3.6f), PartPose.offsetAndRotation(-3.2f, 10.7f, 0.55f, 0.02f, 0.0f, 0.14f));
        PartDefinition lowerRight = body.addOrReplaceChild("lower_right", CubeListBuilder.create().texOffs(174, 70).addBox(-0.8f, 0.0f, -1.8f, 4.4f, 10.7f, 3.6f), PartPose.offsetAndRotation(3.2f, 10.7f, 0.55f, 0.02f, 0.0f, -0.14f));
        lowerLeft.addOrReplaceChild("mist_left", CubeListBuilder.create().texOffs(194, 70).addBox(-1.3f, 0.0f, -1.2f, 2.6f, 7.0f, 2.4f), PartPose.offsetAndRotation(-1.4f, 9.2f, 0.1f, 0.12f, 0.0f, 0.26f));
        lowerRight.addOrReplaceChild("mist_right", CubeListBuilder.create().texOffs(208, 70).addBox(-1.3f, 0.0f, -1.2f, 2.6f, 6.2f, 2.4f), PartPose.offsetAndRotation(1.4f, 8.5f, 0.1f, 0.10f, 0.0f, -0.28f));
        body.addOrReplaceChild("chain_across_left", CubeListBuilder.create().texOffs(64, 100).addBox(-0.45f, -0.45f, -0.45f, 0.9f, 8.8f, 0.9f), PartPose.offsetAndRotation(-5.25f, 0.25f, -3.25f, 0.0f, 0.0f, -0.86f));
        body.addOrReplaceChild("chain_across_right", CubeListBuilder.create().texOffs(70, 100).addBox(-0.45f, -0.45f, -0.45f, 0.9f, 8.2f, 0.9f), PartPose.offsetAndRotation(0.6f, 4.0f, -3.22f, 0.0f, 0.0f, -1.02f));
        body.addOrReplaceChild("chain_drop_left", CubeListBuilder.create().texOffs(76, 100).addBox(-0.38f, 0.0f, -0.38f, 0.76f, 8.7f, 0.76f), PartPose.offsetAndRotation(-5.0f, 2.0f, -3.0f, 0.0f, 0.0f, -0.1f));
        body.addOrReplaceChild("chain_drop_right", CubeListBuilder.create().texOffs(82, 100).addBox(-0.38f, 0.0f, -0.38f, 0.76f, 7.4f, 0.76f), PartPose.offsetAndRotation(5.15f, 1.9f, -3.0f, 0.0f, 0.0f, 0.12f));
        body.addOrReplaceChild("shoulder_bell_left", CubeListBuilder.create().texOffs(90, 100).addBox(-1.3f, -1.0f, -1.2f, 2.6f, 2.9f, 2.4f).texOffs(90, 106).addBox(-1.65f, 1.45f, -1.5f, 3.3f, 0.7f, 3.0f), PartPose.offsetAndRotation(-5.0f, 3.0f, -3.2f, 0.1f, 0.0f, 0.0f));
        body.addOrReplaceChild("shoulder_bell_right", CubeListBuilder.create().texOffs(104, 100).addBox(-1.2f, -0.9f, -1.1f, 2.4f, 2.6f, 2.2f).texOffs(104, 106).addBox(-1.5f, 1.25f, -1.4f, 3.0f, 0.7f, 2.8f), PartPose.offsetAndRotation(5.1f, 2.6f, -3.2f, -0.08f, 0.0f, 0.0f));
        // The bell has two cubes, the body and a small crown above it, and its offset of 11.1
        // places it near the lower end of the arm.
        PartDefinition greatBell = left.addOrReplaceChild("great_bell", CubeListBuilder.create().texOffs(150, 0).addBox(-3.25f, -2.1f, -3.25f, 6.5f, 7.0f, 6.5f).texOffs(180, 0).addBox(-1.25f, -3.45f, -1.25f, 2.5f, 1.8f, 2.5f), PartPose.offsetAndRotation(-0.4f, 11.1f, -0.2f, 0.2f, 0.0f, 0.08f));
        // The three rim pieces share the same 4.6 offset; their box coordinates alone put them on
        // the left, back and right of the bell's mouth.
        greatBell.addOrReplaceChild("rim_left", CubeListBuilder.create().texOffs(194, 0).addBox(-3.75f, -0.6f, -3.8f, 1.4f, 1.35f, 7.6f), PartPose.offset(0.0f, 4.6f, 0.0f));
        greatBell.addOrReplaceChild("rim_back", CubeListBuilder.create().texOffs(214, 0).addBox(-2.55f, -0.6f, 2.35f, 5.6f, 1.35f, 1.45f), PartPose.offset(0.0f, 4.6f, 0.0f));
        greatBell.addOrReplaceChild("rim_right", CubeListBuilder.create().texOffs(230, 0).addBox(2.25f, -0.6f, -1.7f, 1.45f, 1.35f, 5.5f), PartPose.offset(0.0f, 4.6f, 0.0f));
        greatBell.addOrReplaceChild("clapper", CubeListBuilder.create().texOffs(150, 22).addBox(-0.65f, 0.0f, -0.65f, 1.3f, 3.8f, 1.3f).texOffs(158, 22).addBox(-1.15f, 3.2f, -1.15f, 2.3f, 2.1f, 2.3f), PartPose.offset(0.0f, 3.7f, 0.0f));
        // Each following link is offset 2.7 below its parent's pivot while the boxes are 2.7 to
        // 3.1 long, so neighbouring links meet or overlap instead of leaving gaps.
        PartDefinition chain0 = right.addOrReplaceChild("weapon_chain_0", CubeListBuilder.create().texOffs(150, 40).addBox(-0.45f, 0.0f, -0.45f, 0.9f, 3.1f, 0.9f), PartPose.offsetAndRotation(0.0f, 10.0f, 0.0f, 0.12f, 0.0f, -0.10f));
        PartDefinition chain1 = chain0.addOrReplaceChild("weapon_chain_1", CubeListBuilder.create().texOffs(156, 40).addBox(-0.45f, 0.0f, -0.45f, 0.9f, 3.0f, 0.9f), PartPose.offsetAndRotation(0.0f, 2.7f, 0.0f, 0.0f, 0.0f, 0.26f));
        PartDefinition chain2 = chain1.addOrReplaceChild("weapon_chain_2", CubeListBuilder.create().texOffs(162, 40).addBox(-0.45f, 0.0f, -0.45f, 0.9f, 3.0f, 0.9f), PartPose.offsetAndRotation(0.0f, 2.7f, 0.0f, 0.0f, 0.0f, -0.28f));
        PartDefinition chain3 = chain2.addOrReplaceChild("weapon_chain_3", CubeListBuilder.create().texOffs(168, 40).addBox(-0.45f, 0.0f, -0.45f, 0.9f, 2.7f, 0.9f), PartPose.offsetAndRotation(0.0f, 2.7f, 0.0f, 0.0f, 0.0f, 0.24f));
        chain3.addOrReplaceChild("weapon_clapper", CubeListBuilder.create().texOffs(176, 40).addBox(-1.75f, 0.0f, -1.75f, 3.5f, 4.7f, 3.5f).texOffs(192, 40).addBox(-0.65f, 4.0f, -0.65f, 1.3f, 2.5f, 1.3f), PartPose.offsetAndRotation(0.0f, 2.3f, 0.0f, 0.1f, 0.0f, 0.0f));
        body.addOrReplaceChild("fragment_left", CubeListBuilder.create().texOffs(208, 40).addBox(-1.0f, -1.25f, -0.5f, 2.0f, 2.5f, 1.0f), PartPose.offsetAndRotation(-8.2f, 2.8f, 0.2f, 0.15f, 0.2f, -0.35f));
        body.addOrReplaceChild("fragment_right", CubeListBuilder.create().texOffs(218, 40).addBox(-0.85f, -1.0f, -0.45f, 1.7f, 2.0f, 0.9f), PartPose.offsetAndRotation(8f, 5.5f, -0.2f, -0.1f, -0.18f, 0.3f));
        body.addOrReplaceChild("rune_left", CubeListBuilder.create().texOffs(228, 40).addBox(-0.45f, -3.2f, -0.25f, 0.9f, 6.4f, 0.5f).texOffs(232, 40).addBox(-1.9f, -0.35f, -0.24f, 3.8f, 0.7f, 0.48f), PartPose.offset(-9.1f, 5.8f, 0f));
        body.addOrReplaceChild("rune_right", CubeListBuilder.create().texOffs(242, 40).addBox(-0.4f, -2.8f, -0.25f, 0.8f, 5.6f, 0.5f).texOffs(246, 40).addBox(-1.6f, -0.3f, -0.24f, 3.2f, 0.6f, 0.48f), PartPose.offset(9f, 4f, 0f));
        // All texOffs values lie inside the 256 by 256 texture declared here.
        return LayerDefinition.create(mesh, 256, 256);
    }

    @Override
    public void setupAnim(WelveniaWraithRenderState state) {
        // super sets the standard humanoid pose from the state. It must run first, because several
        // lines below subtract from or add to the rotations it produced.
        super.setupAnim(state);
        // The legs are hidden every frame; the robe panels hanging from the body take their place.
        hat.visible = false;
        leftLeg.visible = false;
        rightLeg.visible = false;
        // body.xRot is replaced outright, while head and arm xRot are only offset from what super
        // computed.
        body.xRot = 0.055f;
        head.xRot -= 0.065f;
        rightArm.xRot -= 0.18f;
        rightArm.zRot = 0.08f;
        leftArm.xRot -= 0.14f;
        leftArm.zRot = -0.05f;

        // Three shared waves drive most idle motion. For example, chainSway has a period of
        // 2π/0.115, about 54.6 ticks, and weightedBob about 83.8 ticks, so body.y drifts between
        // -0.18 and 0.18 over roughly four seconds.
        float age = state.ageInTicks;
        float weightedBob = Mth.sin(age * 0.075f);
        float weightedTwist = Mth.sin(age * 0.047f);
        float chainSway = Mth.sin(age * 0.115f);
        body.y = weightedBob * 0.18f;
        head.y = weightedBob * 0.14f;
        // Each rest value here equals that part's rotation in createLayer, so when its wave is at
        // zero the part sits exactly in its built pose.
        hoodPeak.xRot = -0.1f + weightedTwist * 0.035f;
        hoodLeft.zRot = 0.18f + weightedTwist * 0.06f;
        hoodRight.zRot = -0.18f - weightedTwist * 0.06f;
        maskBeak.xRot = 0.1f + Mth.sin(age * 0.052f) * 0.015f;
        backCloak.xRot = 0.12f + weightedTwist * 0.065f;
        lowerCenter.xRot = 0.03f + weightedTwist * 0.035f;
        lowerLeft.zRot = 0.14f + Mth.sin(age * 0.062f) * 0.055f;
        lowerRight.zRot = -0.14f - Mth.sin(age * 0.058f) * 0.055f;
        mistLeft.zRot = 0.26f + Mth.sin(age * 0.082f) * 0.14f;
        mistRight.zRot = -0.28f - Mth.sin(age * 0.078f) * 0.14f;
        chainAcrossLeft.zRot = -0.86f + chainSway * 0.025f;
        chainAcrossRight.zRot = -1.02f - chainSway * 0.025f;
        chainDropLeft.zRot = -0.1f + chainSway * 0.08f;
        chainDropRight.zRot = 0.12f - chainSway * 0.075f;
        shoulderBellLeft.zRot = chainSway * 0.08f;
        shoulderBellRight.zRot = -chainSway * 0.075f;
        greatBell.zRot = 0.08f + chainSway * 0.07f;
        // The clapper counter-rotates by 85% of the bell's tilt and then adds its own wave. With
        // greatBell.zRot at 0.15, for example, the clapper gets -0.1275 plus up to 0.12, so it
        // stays closer to hanging straight down than the bell does.
        greatBellClapper.zRot = -greatBell.zRot * 0.85f + Mth.sin(age * 0.17f) * 0.12f;
        // The rims are reset to zero each frame because part rotations persist between calls.
        greatBellRimLeft.zRot = 0.0f;
        greatBellRimBack.xRot = 0.0f;
        greatBellRimRight.zRot = 0.0f;
        // The sway amplitude grows link by link, 0.08, 0.12, 0.15, 0.18, and alternates sign, so
        // motion increases toward the clapper at the tip.
        weaponChain0.zRot = -0.1f + chainSway * 0.08f;
        weaponChain1.zRot = 0.26f - chainSway * 0.12f;
        weaponChain2.zRot = -0.28f + chainSway * 0.15f;
        weaponChain3.zRot = 0.24f - chainSway * 0.18f;
        weaponClapper.zRot = Mth.sin(age * 0.09f) * 0.08f;
        soulFrame.zRot = Mth.sin(age * 0.055f) * 0.018f;
        soulCore.zRot = Mth.sin(age * 0.16f) * 0.045f;

        // Fragments and runes appear only on the non-echo model. At phase 2 both fragments and the
        // left rune show, and from phase 3 the right rune shows as well; for example, a real
        // wraith at phase 2 shows three of the four, while an echo shows none at any phase.
        boolean realInkPhase = !state.echo;
        fragmentLeft.visible = realInkPhase && state.phase >= 2;
        fragmentRight.visible = realInkPhase && state.phase >= 2;
        runeLeft.visible = realInkPhase && state.phase >= 2;
        runeRight.visible = realInkPhase && state.phase >= 3;
        // Positions and rotations of these parts are updated even while hidden, so they do not
        // jump when they become visible.
        fragmentLeft.y = 2.8f + Mth.sin(age * 0.1f) * 0.45f;
        fragmentRight.y = 5.5f + Mth.sin(age * 0.095f + 2.2f) * 0.42f;
        // yRot grows linearly with age, so the fragments spin continuously in opposite directions
        // rather than oscillating.
        fragmentLeft.yRot = age * 0.025f;
        fragmentRight.yRot = -age * 0.022f;
        runeLeft.zRot = Mth.sin(age * 0.060f) * 0.08f;
        runeRight.zRot = -Mth.sin(age * 0.058f) * 0.08f;

        // Hiding weaponChain0 also hides every link and the clapper below it, since they are its
        // children. The echo's arm and body xRot are assigned absolutely, so they discard super's
        // values and the offsets applied above.
        if (state.echo) {
            greatBell.visible = false;
            weaponChain0.visible = false;
            shoulderBellLeft.visible = false;
            shoulderBellRight.visible = false;
            chainAcrossLeft.visible = false;
            chainAcrossRight.visible = false;
            mantle.visible = false;
            chestShroud.visible = true;
            soulFrame.visible = true;
            rightArm.xRot = -0.42f;
            leftArm.xRot = -0.52f;
            body.xRot = 0.1f;
        } else {
            // The else branch sets these parts visible again explicitly, because visibility
            // persists on the parts from one call to the next.
            greatBell.visible = true;
            weaponChain0.visible = true;
            shoulderBellLeft.visible = true;
            shoulderBellRight.visible = true;
            chainAcrossLeft.visible = true;
            chainAcrossRight.visible = true;
            mantle.visible = true;
            soulFrame.visible = true;
        }

        // From phase 2 the real wraith's mantle sways and the two lower panels spread 0.05 further
        // on top of their idle wave; otherwise the mantle's zRot is reset to rest.
        if (state.phase >= 2 && realInkPhase) {
            mantle.zRot = Mth.sin(age * 0.055f) * 0.025f;
            lowerLeft.zRot += 0.05f;
            lowerRight.zRot -= 0.05f;
        } else {
            mantle.zRot = 0.0f;
        }
        // Phase 3 layers faster, larger waves on the existing values, so the bell and the lower
        // chain links swing harder than at idle.
        if (state.phase >= 3 && realInkPhase) {
            body.xRot += 0.055f;
            head.xRot -= 0.08f;
            greatBell.zRot += Mth.sin(age * 0.30f) * 0.11f;
            greatBellClapper.zRot -= Mth.sin(age * 0.34f) * 0.22f;
            weaponChain2.zRot += Mth.sin(age * 0.24f) * 0.10f;
            weaponChain3.zRot -= Mth.sin(age * 0.26f) * 0.13f;
        }

        // Cast states come after the phase stages and assign many values outright. In state 1 the
        // bell's zRot is replaced, dropping any phase 3 addition, and it swings between -0.06 and
        // 0.66 while the clapper follows at -1.15 times that angle. Any castState other than 1, 2
        // or 3 leaves the pose unchanged.
        if (state.castState == 1) {
            leftArm.xRot = -1.36f;
            leftArm.yRot = -0.24f;
            leftArm.zRot = -0.18f;
            rightArm.xRot = -0.58f;
            rightArm.yRot = 0.16f;
            head.xRot -= 0.16f;
            greatBell.zRot = 0.30f + Mth.sin(age * 0.48f) * 0.36f;
            greatBellClapper.zRot = -greatBell.zRot * 1.15f;
            shoulderBellLeft.zRot += Mth.sin(age * 0.55f) * 0.20f;
            shoulderBellRight.zRot -= Mth.sin(age * 0.51f) * 0.18f;
        } else if (state.castState == 2) {
            // State 2 sets absolute xRot values on the body, arms, cloak and lower panels, so it
            // overrides both the idle waves and the echo-branch arm pose.
            body.xRot = 0.24f;
            head.xRot += 0.08f;
            rightArm.xRot = 0.62f;
            leftArm.xRot = 0.52f;
            backCloak.xRot = 0.40f;
            lowerLeft.xRot = 0.18f;
            lowerRight.xRot = 0.16f;
            mistLeft.xRot = 0.28f;
            mistRight.xRot = 0.28f;
        } else if (state.castState == 3) {
            // State 3 raises and spreads both arms to fixed angles, while the weapon chain and
            // bell only get an offset on top of their current swing.
            rightArm.xRot = -1.28f;
            leftArm.xRot = -1.16f;
            rightArm.zRot = 0.48f;
            leftArm.zRot = -0.42f;
            weaponChain0.zRot -= 0.18f;
            greatBell.zRot += 0.18f;
            head.xRot -= 0.14f;
        }

        // The phased adjustments run last, so they add to whatever pose the earlier stages
        // produced, including a cast pose.
        if (state.phased) {
            body.xRot -= 0.08f;
            head.yRot += Mth.sin(age * 0.24f) * 0.18f;
            lowerLeft.zRot += Mth.sin(age * 0.42f) * 0.12f;
            lowerRight.zRot -= Mth.sin(age * 0.40f) * 0.12f;
        }
    }
}
