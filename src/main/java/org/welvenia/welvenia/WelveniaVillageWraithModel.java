/*
 * Builds and animates the wraith's tree of parts. createBodyLayer nests named parts under body,
 * head, arms, forearms and skirt and hands the mesh to WelveniaCommonMobRemake.layer with a 512 by
 * 256 texture size. The constructor looks up the parts it moves by those same names. Each frame
 * setupAnim sets an idle pose from two slow sine waves of ageInTicks plus a walk swing. An action
 * code in the render state can then bend that pose, and last of all the state goes to the shared
 * Rig.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;

public final class WelveniaVillageWraithModel extends EntityModel<WelveniaVillageWraithRenderState> {
    /**
     * Shared rig built over the same root as the part fields below; setupAnim calls it only after
     * its own pose is complete.
     */
    private final WelveniaCommonMobRemake.Rig remake;
    /**
     * Handles to the parts setupAnim moves. Parts such as hood, brow, eyes, mouth, teeth and
     * neck_scarf get no field, so they are never posed directly and only follow their parent.
     */
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart leftArm;
    private final ModelPart rightArm;
    private final ModelPart leftForearm;
    private final ModelPart rightForearm;
    private final ModelPart leftHand;
    private final ModelPart rightHand;
    private final ModelPart skirt;
    private final ModelPart frontLeft;
    private final ModelPart frontRight;
    private final ModelPart frontMid;
    private final ModelPart backLeft;
    private final ModelPart backRight;
    private final ModelPart mistTail;
    private final ModelPart leftHair;
    private final ModelPart rightHair;
    private final ModelPart leftWisp;
    private final ModelPart rightWisp;
    private final ModelPart leftSleeveShred;
    private final ModelPart rightSleeveShred;
    private final ModelPart shoulderShroud;

    public WelveniaVillageWraithModel(ModelPart root) {
        // Every part is drawn with the translucent entity render type, so alpha in the wraith
        // textures shows through.
        super(root, RenderTypes::entityTranslucent);
        // Uses the same name, "village_wraith", as the layer built by
        // WelveniaCommonMobRemake.layer at the end of createBodyLayer.
        this.remake = new WelveniaCommonMobRemake.Rig(root, "village_wraith");
        // Each lookup follows the nesting in createBodyLayer, so the name and the parent it is
        // read from must match that method; renaming or re-parenting a part there makes getChild
        // fail when the model is built.
        this.body = root.getChild("body");
        this.head = this.body.getChild("head");
        this.leftArm = this.body.getChild("left_arm");
        this.rightArm = this.body.getChild("right_arm");
        this.leftForearm = this.leftArm.getChild("left_forearm");
        this.rightForearm = this.rightArm.getChild("right_forearm");
        this.leftHand = this.leftForearm.getChild("left_hand");
        this.rightHand = this.rightForearm.getChild("right_hand");
        this.skirt = this.body.getChild("skirt");
        this.frontLeft = this.skirt.getChild("front_left");
        this.frontRight = this.skirt.getChild("front_right");
        this.frontMid = this.skirt.getChild("front_mid");
        this.backLeft = this.skirt.getChild("back_left");
        this.backRight = this.skirt.getChild("back_right");
        this.mistTail = this.skirt.getChild("mist_tail");
        this.leftHair = this.head.getChild("left_hair");
        this.rightHair = this.head.getChild("right_hair");
        this.leftWisp = this.body.getChild("left_wisp");
        this.rightWisp = this.body.getChild("right_wisp");
        this.leftSleeveShred = this.body.getChild("left_sleeve_shred");
        this.rightSleeveShred = this.body.getChild("right_sleeve_shred");
        this.shoulderShroud = this.body.getChild("shoulder_shroud");
    }

    /**
     * Turns the remaining action ticks into progress through the action: as actionTicks falls from
     * actionDuration to 0, the result rises from 0 to 1. Example: duration 20 with 15 ticks left
     * gives 1 - 0.75 = 0.25.
     */
    private static float progress(final WelveniaVillageWraithRenderState state) {
        // Math.max keeps a zero or negative duration from dividing by zero. The clamp keeps tick
        // counts above the duration or below zero inside 0..1.
        return 1.0F - Mth.clamp(state.actionTicks / Math.max(1.0F, state.actionDuration), 0.0F, 1.0F);
    }

    @Override
    public void setupAnim(final WelveniaVillageWraithRenderState state) {
        // The two idle waves run at different rates and fabric has a phase offset. float_sway
        // repeats about every 69 ticks and fabric about every 134, so the drift does not repeat in
        // a short loop. walk is zero whenever walkAnimationSpeed is zero.
        final float t = state.ageInTicks;
        final float float_sway = Mth.sin(t * 0.091F);
        final float fabric = Mth.sin(t * 0.047F + 1.4F);
        final float walk = Mth.sin(state.walkAnimationPos * 0.48F) * state.walkAnimationSpeed;

        // Every channel below is assigned outright rather than added to, so nothing builds up
        // across frames. body.y starts from the 9.80 rest offset in createBodyLayer and bobs
        // between 9.37 and 10.23.
        this.body.y = 9.8F + float_sway * 0.43F;
        this.body.xRot = 0.06F + fabric * 0.025F;
        this.body.zRot = fabric * 0.034F;
        // Head tracking is heavily damped. An xRot of 30 gives -0.07 + 0.18 = 0.11.
        this.head.xRot = -0.07F + state.xRot * 0.006F;
        this.head.yRot = state.yRot * 0.009F;
        this.head.zRot = -fabric * 0.022F;

        // The arms swing in opposite phase. With walk at 1, the left arm goes to -0.36 and the
        // right to 0.04.
        this.leftArm.xRot = -0.16F - walk * 0.2F;
        this.rightArm.xRot = -0.16F + walk * 0.2F;
        // The zRot signs are mirrored so the two arms tilt as a pair and sway together with
        // float_sway.
        this.leftArm.zRot = 0.18F + float_sway * 0.045F;
        this.rightArm.zRot = -0.18F - float_sway * 0.045F;
        this.leftForearm.xRot = -0.13F + fabric * 0.05F;
        this.rightForearm.xRot = -0.13F - fabric * 0.05F;
        this.leftHand.xRot = 0.12F + float_sway * 0.07F;
        this.rightHand.xRot = 0.12F - float_sway * 0.07F;

        // Panels are children of skirt, so skirt.xRot tilts them all first. Each panel then adds
        // its own base angle and wave weight, so the panels do not move as one sheet.
        this.skirt.xRot = -0.04F + fabric * 0.05F;
        this.frontLeft.xRot = 0.12F + float_sway * 0.07F;
        this.frontRight.xRot = 0.14F - float_sway * 0.06F;
        this.frontMid.xRot = 0.10F + fabric * 0.09F;
        this.backLeft.xRot = -0.10F - float_sway * 0.06F;
        this.backRight.xRot = -0.12F + float_sway * 0.07F;
        this.mistTail.xRot = 0.20F + fabric * 0.09F;
        this.mistTail.yRot = fabric * 0.11F;

        // The hair strands take fabric with opposite signs, and the wisp and shred pairs are
        // mirrored, so each pair flutters against itself.
        this.leftHair.xRot = 0.08F + fabric * 0.035F;
        this.rightHair.xRot = 0.08F - fabric * 0.035F;
        this.leftWisp.zRot = -0.18F + float_sway * 0.10F;
        this.rightWisp.zRot = 0.18F - float_sway * 0.10F;
        this.leftSleeveShred.zRot = 0.16F + fabric * 0.10F;
        this.rightSleeveShred.zRot = -0.15F - fabric * 0.09F;
        this.shoulderShroud.xRot = 0.08F - fabric * 0.07F;

        // The action branches run after the idle pose. A plain assignment replaces the idle value,
        // and for arms it also drops the walk swing; += keeps the idle sway and adds the gesture.
        // Each envelope is sin(progress * PI): 0 at the start and end and 1 halfway, so the
        // gesture eases in and out and returns to idle without a jump. Action values other than 1
        // to 3 leave the idle pose untouched.
        if (state.action == 1) {
            final float puppet = Mth.sin(progress(state) * (float)Math.PI);
            this.body.xRot += 0.10F * puppet;
            this.head.xRot -= 0.13F * puppet;
            // At the peak, where puppet is 1, the right arm reaches -1.48, the right forearm -0.55
            // and the left arm -0.64.
            this.rightArm.xRot = -0.38F - 1.10F * puppet;
            this.rightForearm.xRot = -0.12F - 0.43F * puppet;
            this.rightHand.xRot = -0.20F * puppet;
            this.leftArm.xRot = -0.30F - 0.34F * puppet;
        } else if (state.action == 2) {
            final float ghostly = Mth.sin(progress(state) * (float)Math.PI);
            this.head.xRot -= 0.28F * ghostly;
            // Both arms get the same values with mirrored zRot. At the peak, xRot is -1.09 and
            // zRot is ±0.69, and the head pitches a further 0.28.
            this.leftArm.xRot = -0.18F - 0.91F * ghostly;
            this.rightArm.xRot = -0.18F - 0.91F * ghostly;
            this.leftArm.zRot = 0.19F + 0.50F * ghostly;
            this.rightArm.zRot = -0.19F - 0.50F * ghostly;
            this.leftHand.xRot = -0.23F * ghostly;
            this.rightHand.xRot = -0.23F * ghostly;
        } else if (state.action == 3) {
            final float blink = Mth.sin(progress(state) * (float)Math.PI);
            // This branch only adds, so the idle sway and walk swing stay. At the peak, body.y
            // drops by 0.65 and each arm's xRot by 0.50.
            this.body.xRot += 0.24F * blink;
            this.body.y -= 0.65F * blink;
            this.leftArm.xRot -= 0.50F * blink;
            this.rightArm.xRot -= 0.50F * blink;
            this.mistTail.xRot += 0.30F * blink;
        }

        // Runs after every assignment above, so any part the Rig sets takes precedence over this
        // method's pose.
        this.remake.animate(state);
    }

    /**
     * Each pivot offset is relative to its parent. For example, left_hand sits 4.75 + 3.95 = 8.7
     * units below the left_arm pivot before rotations. All texOffs lie in rows at v 2 and v 20 of
     * the 512 by 256 sheet passed at the end.
     */
    public static LayerDefinition createBodyLayer() {
        final MeshDefinition mesh = new MeshDefinition();
        final PartDefinition root = mesh.getRoot();
        // The 9.80 y offset and zero rotations are only starting values; setupAnim overwrites
        // body.y and all three body rotations every frame.
        final PartDefinition body = root.addOrReplaceChild(
            "body",
            CubeListBuilder.create()
                .texOffs(2, 2).addBox(-2.15F, -1.20F, -1.65F, 4.30F, 7.10F, 3.40F)
                .texOffs(25, 2).addBox(-2.35F, -1.10F, -1.89F, 4.70F, 2.25F, 0.42F)
                .texOffs(42, 2).addBox(-1.90F, 1.70F, -1.82F, 3.80F, 2.70F, 0.24F),
            PartPose.offsetAndRotation(0.0F, 9.80F, 0.0F, 0.0F, 0.0F, 0.0F)
        );
        final PartDefinition head = body.addOrReplaceChild(
            "head",
            CubeListBuilder.create()
                .texOffs(57, 2).addBox(-2.14F, -6.45F, -2.70F, 4.28F, 5.80F, 4.85F)
                .texOffs(82, 2).addBox(-1.50F, -4.50F, -3.04F, 3.00F, 3.65F, 0.28F),
            PartPose.offsetAndRotation(0.0F, -1.4F, -0.52F, 0.0F, 0.0F, 0.0F)
        );
        // The hood and the face pieces below sit at zero offset under head, so they share its
        // pivot and turn with it.
        head.addOrReplaceChild(
            "hood",
            CubeListBuilder.create()
                .texOffs(95, 2).addBox(-2.65F, -6.85F, -2.90F, 5.30F, 1.05F, 5.50F)
                .texOffs(124, 2).addBox(-2.55F, -6.45F, -2.92F, 0.70F, 6.05F, 5.15F)
                .texOffs(143, 2).addBox(1.85F, -6.45F, -2.92F, 0.70F, 6.05F, 5.15F)
                .texOffs(162, 2).addBox(-2.35F, -6.65F, 1.75F, 4.70F, 9.60F, 0.74F),
            PartPose.offset(0.0F, 0.0F, 0.0F)
        );
        head.addOrReplaceChild(
            "left_hair",
            CubeListBuilder.create()
                .texOffs(179, 2).addBox(-0.67F, 0.00F, -0.48F, 1.18F, 8.70F, 0.94F)
                .texOffs(190, 2).addBox(-0.58F, 6.75F, -0.44F, 0.89F, 2.65F, 0.83F),
            PartPose.offsetAndRotation(-1.90F, -5.40F, -2.72F, 0.08F, 0.0F, -0.06F)
        );
        head.addOrReplaceChild(
            "right_hair",
            CubeListBuilder.create()
                .texOffs(199, 2).addBox(-0.50F, 0.00F, -0.48F, 1.17F, 9.60F, 0.94F)
                .texOffs(210, 2).addBox(-0.37F, 7.70F, -0.44F, 0.82F, 2.45F, 0.82F),
            PartPose.offsetAndRotation(1.90F, -5.30F, -2.72F, 0.08F, 0.0F, 0.07F)
        );
        head.addOrReplaceChild(
            "brow",
            CubeListBuilder.create().texOffs(219, 2).addBox(-1.57F, -4.83F, -3.38F, 3.14F, 0.53F, 0.36F),
            PartPose.offset(0.0F, 0.0F, 0.0F)
        );
        head.addOrReplaceChild(
            "left_eye",
            CubeListBuilder.create().texOffs(234, 2).addBox(-1.10F, -3.91F, -3.45F, 0.66F, 0.48F, 0.23F),
            PartPose.offset(0.0F, 0.0F, 0.0F)
        );
        head.addOrReplaceChild(
            "right_eye",
            CubeListBuilder.create().texOffs(243, 2).addBox(0.44F, -3.91F, -3.45F, 0.66F, 0.48F, 0.23F),
            PartPose.offset(0.0F, 0.0F, 0.0F)
        );
        head.addOrReplaceChild(
            "mouth",
            CubeListBuilder.create().texOffs(252, 2).addBox(-0.94F, -2.18F, -3.41F, 1.88F, 0.91F, 0.19F),
            PartPose.offset(0.0F, 0.0F, 0.0F)
        );
        head.addOrReplaceChild(
            "teeth",
            CubeListBuilder.create()
                .texOffs(263, 2).addBox(-0.82F, -2.18F, -3.64F, 0.25F, 0.43F, 0.22F)
                .texOffs(272, 2).addBox(-0.32F, -2.13F, -3.64F, 0.24F, 0.55F, 0.22F)
                .texOffs(281, 2).addBox(0.22F, -2.18F, -3.64F, 0.24F, 0.43F, 0.22F)
                .texOffs(290, 2).addBox(0.68F, -2.11F, -3.64F, 0.21F, 0.52F, 0.22F),
            PartPose.offset(0.0F, 0.0F, 0.0F)
        );
        body.addOrReplaceChild(
            "neck_scarf",
            CubeListBuilder.create()
                .texOffs(299, 2).addBox(-2.40F, 0.00F, -0.40F, 4.80F, 1.08F, 0.84F)
                .texOffs(316, 2).addBox(-2.16F, 0.35F, -0.75F, 0.88F, 4.20F, 0.50F)
                .texOffs(325, 2).addBox(1.22F, 0.35F, -0.75F, 0.76F, 5.10F, 0.50F),
            PartPose.offsetAndRotation(0.0F, -0.25F, -1.10F, 0.0F, 0.0F, 0.0F)
        );

        // The arm pivots mirror each other at x ±2.70, and their box x extents mirror too
        // (-1.12..0.91 against -0.91..1.12). setupAnim replaces these starting rotations each
        // frame.
        final PartDefinition leftArm = body.addOrReplaceChild(
            "left_arm",
            CubeListBuilder.create()
                .texOffs(334, 2).addBox(-1.12F, -0.75F, -1.15F, 2.03F, 5.95F, 2.10F)
                .texOffs(351, 2).addBox(-1.27F, 4.10F, -1.20F, 2.35F, 1.10F, 2.30F),
            PartPose.offsetAndRotation(-2.70F, 0.0F, -0.33F, 0.10F, 0.0F, 0.15F)
        );
        final PartDefinition leftForearm = leftArm.addOrReplaceChild(
            "left_forearm",
            CubeListBuilder.create()
                .texOffs(368, 2).addBox(-0.75F, 0.00F, -0.77F, 1.50F, 4.25F, 1.55F)
                .texOffs(381, 2).addBox(-0.84F, 2.95F, -0.85F, 1.66F, 0.72F, 1.70F),
            PartPose.offsetAndRotation(-0.15F, 4.75F, -0.12F, -0.26F, 0.0F, -0.07F)
        );
        leftForearm.addOrReplaceChild(
            "left_hand",
            CubeListBuilder.create()
                .texOffs(394, 2).addBox(-0.83F, -0.06F, -0.80F, 1.68F, 1.57F, 1.62F)
                .texOffs(407, 2).addBox(-1.00F, 1.34F, -0.92F, 0.40F, 2.20F, 0.54F)
                .texOffs(416, 2).addBox(-0.32F, 1.38F, -1.01F, 0.38F, 2.53F, 0.55F)
                .texOffs(425, 2).addBox(0.36F, 1.30F, -0.87F, 0.36F, 2.00F, 0.52F),
            PartPose.offsetAndRotation(0.0F, 3.95F, -0.10F, 0.0F, 0.0F, 0.0F)
        );

        final PartDefinition rightArm = body.addOrReplaceChild(
            "right_arm",
            CubeListBuilder.create()
                .texOffs(434, 2).addBox(-0.91F, -0.75F, -1.15F, 2.03F, 5.95F, 2.10F)
                .texOffs(451, 2).addBox(-1.08F, 4.10F, -1.20F, 2.35F, 1.10F, 2.30F),
            PartPose.offsetAndRotation(2.70F, 0.05F, -0.33F, 0.11F, 0.0F, -0.15F)
        );
        final PartDefinition rightForearm = rightArm.addOrReplaceChild(
            "right_forearm",
            CubeListBuilder.create()
                .texOffs(468, 2).addBox(-0.75F, 0.00F, -0.77F, 1.50F, 4.25F, 1.55F)
                .texOffs(481, 2).addBox(-0.84F, 2.95F, -0.85F, 1.66F, 0.72F, 1.70F),
            PartPose.offsetAndRotation(0.15F, 4.75F, -0.12F, -0.26F, 0.0F, 0.07F)
        );
        rightForearm.addOrReplaceChild(
            "right_hand",
            CubeListBuilder.create()
                .texOffs(494, 2).addBox(-0.84F, -0.06F, -0.80F, 1.68F, 1.57F, 1.62F)
                .texOffs(2, 20).addBox(-1.00F, 1.34F, -0.92F, 0.40F, 2.20F, 0.54F)
                .texOffs(11, 20).addBox(-0.32F, 1.38F, -1.01F, 0.38F, 2.53F, 0.55F)
                .texOffs(20, 20).addBox(0.36F, 1.30F, -0.87F, 0.36F, 2.00F, 0.52F),
            PartPose.offsetAndRotation(0.0F, 3.95F, -0.10F, 0.0F, 0.0F, 0.0F)
        );

        // The skirt pivot is 5.25 below the body pivot, so the body's bob and tilt carry the skirt
        // and all its panels.
        final PartDefinition skirt = body.addOrReplaceChild(
            "skirt",
            CubeListBuilder.create()
                .texOffs(29, 20).addBox(-2.32F, -0.45F, -1.75F, 4.64F, 6.10F, 3.65F)
                .texOffs(52, 20).addBox(-2.50F, 1.30F, -1.95F, 4.99F, 3.30F, 0.35F),
            PartPose.offsetAndRotation(0.0F, 5.25F, 0.10F, 0.0F, 0.0F, 0.0F)
        );
        skirt.addOrReplaceChild(
            "front_left",
            CubeListBuilder.create()
                .texOffs(69, 20).addBox(-0.70F, 0.00F, -0.18F, 1.40F, 4.15F, 0.34F)
                .texOffs(80, 20).addBox(-0.55F, 3.28F, -0.17F, 0.89F, 1.40F, 0.32F),
            PartPose.offsetAndRotation(-1.65F, 3.80F, -1.79F, 0.08F, 0.0F, -0.07F)
        );
        skirt.addOrReplaceChild(
            "front_right",
            CubeListBuilder.create()
                .texOffs(89, 20).addBox(-0.70F, 0.00F, -0.18F, 1.40F, 5.05F, 0.34F)
                .texOffs(100, 20).addBox(-0.46F, 4.10F, -0.17F, 0.86F, 1.30F, 0.32F),
            PartPose.offsetAndRotation(1.60F, 3.80F, -1.79F, 0.06F, 0.0F, 0.09F)
        );
        skirt.addOrReplaceChild(
            "front_mid",
            CubeListBuilder.create()
                .texOffs(109, 20).addBox(-0.63F, 0.00F, -0.17F, 1.26F, 4.90F, 0.30F)
                .texOffs(120, 20).addBox(-0.40F, 4.08F, -0.17F, 0.72F, 1.24F, 0.26F),
            PartPose.offsetAndRotation(0.0F, 3.40F, -1.95F, 0.10F, 0.0F, 0.0F)
        );
        skirt.addOrReplaceChild(
            "back_left",
            CubeListBuilder.create().texOffs(129, 20).addBox(-0.74F, 0.00F, -0.18F, 1.48F, 4.10F, 0.35F),
            PartPose.offsetAndRotation(-1.36F, 3.80F, 1.78F, -0.15F, 0.0F, -0.12F)
        );
        skirt.addOrReplaceChild(
            "back_right",
            CubeListBuilder.create().texOffs(140, 20).addBox(-0.74F, 0.00F, -0.18F, 1.48F, 4.55F, 0.35F),
            PartPose.offsetAndRotation(1.30F, 3.80F, 1.78F, -0.13F, 0.0F, 0.10F)
        );
        skirt.addOrReplaceChild(
            "mist_tail",
            CubeListBuilder.create()
                .texOffs(151, 20).addBox(-0.70F, 0.00F, -0.61F, 1.40F, 3.75F, 1.20F)
                .texOffs(164, 20).addBox(-0.40F, 3.20F, -0.42F, 0.80F, 1.65F, 0.85F),
            PartPose.offsetAndRotation(0.0F, 4.10F, 0.08F, 0.20F, 0.0F, 0.0F)
        );

        // The sleeve shreds, shroud and wisps hang from body, not from the arms, so arm swings and
        // action gestures do not move them.
        body.addOrReplaceChild(
            "left_sleeve_shred",
            CubeListBuilder.create()
                .texOffs(173, 20).addBox(-0.45F, 0.00F, -0.17F, 0.90F, 5.60F, 0.38F)
                .texOffs(182, 20).addBox(-0.34F, 4.85F, -0.15F, 0.64F, 1.60F, 0.30F),
            PartPose.offsetAndRotation(-3.00F, 3.20F, -0.90F, 0.09F, 0.0F, 0.16F)
        );
        body.addOrReplaceChild(
            "right_sleeve_shred",
            CubeListBuilder.create()
                .texOffs(191, 20).addBox(-0.43F, 0.00F, -0.17F, 0.86F, 4.80F, 0.38F)
                .texOffs(200, 20).addBox(-0.34F, 3.95F, -0.15F, 0.58F, 1.70F, 0.30F),
            PartPose.offsetAndRotation(3.00F, 3.40F, -0.90F, 0.06F, 0.0F, -0.15F)
        );
        body.addOrReplaceChild(
            "shoulder_shroud",
            CubeListBuilder.create()
                .texOffs(209, 20).addBox(-2.10F, 0.00F, -0.15F, 4.20F, 5.10F, 0.35F)
                .texOffs(226, 20).addBox(-1.40F, 4.15F, -0.13F, 0.90F, 3.55F, 0.32F)
                .texOffs(235, 20).addBox(0.65F, 4.05F, -0.13F, 0.85F, 4.00F, 0.32F),
            PartPose.offsetAndRotation(0.0F, -0.7F, 1.60F, 0.08F, 0.0F, 0.0F)
        );
        body.addOrReplaceChild(
            "left_wisp",
            CubeListBuilder.create().texOffs(244, 20).addBox(-0.26F, -0.20F, -0.28F, 0.52F, 2.00F, 0.54F),
            PartPose.offsetAndRotation(-2.75F, 4.10F, 0.20F, 0.0F, 0.0F, -0.18F)
        );
        body.addOrReplaceChild(
            "right_wisp",
            CubeListBuilder.create().texOffs(253, 20).addBox(-0.26F, -0.20F, -0.28F, 0.52F, 2.30F, 0.54F),
            PartPose.offsetAndRotation(2.75F, 4.40F, 0.20F, 0.0F, 0.0F, 0.18F)
        );
        // The name must match the one the constructor's Rig uses, and 512 by 256 must match the
        // texture size the texOffs values assume.
        return WelveniaCommonMobRemake.layer(mesh, "village_wraith", 512, 256);
    }
}
