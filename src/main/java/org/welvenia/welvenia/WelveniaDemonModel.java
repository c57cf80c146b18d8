/*
 * Builds and animates the client-side model of a demon mob. createBodyLayer defines the part tree.
 * The constructor looks up the moving parts by the same names. Each frame, setupAnim first writes
 * a walk, breathing and idle-sway pose. An action code from 1 to 4 then overwrites selected joints
 * with an eased attack or crouch pose, and the state is finally handed to the shared rig.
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

public final class WelveniaDemonModel extends EntityModel<WelveniaDemonRenderState> {
    /**
     * Built from the same root under the key "demon"; setupAnim calls it last, after every pose
     * write in this class.
     */
    private final WelveniaCommonMobRemake.Rig remake;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart jaw;
    private final ModelPart hatTip;
    private final ModelPart leftArm;
    private final ModelPart rightArm;
    private final ModelPart leftForearm;
    private final ModelPart rightForearm;
    private final ModelPart leftHand;
    private final ModelPart rightHand;
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;
    private final ModelPart leftFoot;
    private final ModelPart rightFoot;
    private final ModelPart tail;

    /**
     * Each getChild name must match a name given in createBodyLayer, and lookups walk the same
     * tree (hands are reached through arm, then forearm), so renaming a part there makes
     * construction fail here.
     */
    public WelveniaDemonModel(ModelPart root) {
        super(root);
        this.remake = new WelveniaCommonMobRemake.Rig(root, "demon");
        this.body = root.getChild("body");
        this.head = this.body.getChild("head");
        this.jaw = this.head.getChild("jaw");
        this.hatTip = this.head.getChild("hat_tip");
        this.leftArm = this.body.getChild("left_arm");
        this.rightArm = this.body.getChild("right_arm");
        this.leftForearm = this.leftArm.getChild("left_forearm");
        this.rightForearm = this.rightArm.getChild("right_forearm");
        this.leftHand = this.leftForearm.getChild("left_hand");
        this.rightHand = this.rightForearm.getChild("right_hand");
        // Legs hang from root rather than from body, so body pitch and roll tilt the torso, head,
        // arms and tail without swinging the legs.
        this.leftLeg = root.getChild("left_leg");
        this.rightLeg = root.getChild("right_leg");
        this.leftFoot = this.leftLeg.getChild("left_foot");
        this.rightFoot = this.rightLeg.getChild("right_foot");
        this.tail = this.body.getChild("tail");
    }

    @Override
    public void setupAnim(WelveniaDemonRenderState state) {
        float age = state.ageInTicks;
        float walk = state.walkAnimationPos;
        // Walk speed is capped at 1.2 so every speed-scaled term stays bounded; body pitch, for
        // example, gains at most 1.2 * 0.07 = 0.084 rad.
        float speed = Mth.clamp(state.walkAnimationSpeed, 0.0F, 1.2F);
        float leftStep = Mth.sin(walk * 0.72F) * speed;
        // Adding PI makes rightStep the negative of leftStep, so the two sides swing in opposite
        // directions by the same amount.
        float rightStep = Mth.sin(walk * 0.72F + Mth.PI) * speed;
        // Double frequency gives two bob cycles per stride cycle; bob only feeds the tail.
        float bob = Mth.sin(walk * 1.44F) * speed;
        // breathe and idleSway depend only on age, so they keep moving at rest, when speed and
        // both step values are zero.
        float breathe = Mth.sin(age * 0.10F);
        float idleSway = Mth.sin(age * 0.07F + 1.4F);

        // The body keeps a forward hunch of 0.30 rad and leans further with speed: at speed 1.2 it
        // reaches 0.384 rad, plus up to 0.012 from breathing.
        this.body.xRot = 0.30F + speed * 0.07F + breathe * 0.012F;
        this.body.yRot = breathe * 0.04F;
        this.body.zRot = idleSway * 0.014F;
        // The look angles are scaled by 0.0065 and 0.0105, well below the degree-to-radian factor
        // of about 0.01745, so the head follows only part of the look; a 45-degree turn gives
        // 0.4725 rad, about 27 degrees.
        this.head.xRot = -0.20F + state.xRot * 0.0065F - speed * 0.02F;
        this.head.yRot = state.yRot * 0.0105F;
        this.head.zRot = -idleSway * 0.03F;
        this.jaw.xRot = 0.10F + breathe * 0.03F + speed * 0.02F;
        this.hatTip.xRot = -0.18F + breathe * 0.03F;
        this.hatTip.zRot = 0.12F + idleSway * 0.03F;

        // Each arm swings with its own side's step but with its own rest angle and gain, so the
        // left arm is held higher and swings wider (-0.58 with gain 0.22) than the right (-0.20
        // with gain 0.18).
        this.leftArm.xRot = -0.58F - leftStep * 0.22F;
        this.rightArm.xRot = -0.20F - rightStep * 0.18F;
        this.leftArm.yRot = 0.10F;
        this.rightArm.yRot = -0.10F;
        this.leftArm.zRot = -0.32F;
        this.rightArm.zRot = 0.18F;
        this.leftForearm.xRot = -0.56F - leftStep * 0.12F;
        this.rightForearm.xRot = -0.44F - rightStep * 0.10F;
        this.leftForearm.zRot = -0.12F;
        this.rightForearm.zRot = 0.08F;
        this.leftHand.xRot = 0.18F + breathe * 0.03F;
        this.rightHand.xRot = -0.08F - breathe * 0.02F;
        this.leftHand.zRot = -0.20F;
        this.rightHand.zRot = 0.12F;

        // Each leg is driven by the other side's step; since rightStep is -leftStep, the left
        // leg's pitch works out to -0.36 - leftStep * 0.26, and the two legs always move opposite
        // to each other.
        this.leftLeg.xRot = -0.36F + rightStep * 0.26F;
        this.rightLeg.xRot = -0.36F + leftStep * 0.26F;
        this.leftLeg.yRot = 0.04F;
        this.rightLeg.yRot = -0.04F;
        this.leftLeg.zRot = -0.03F;
        this.rightLeg.zRot = 0.03F;
        // Each foot uses its leg's step with the opposite sign and a smaller gain, so it partly
        // counters the leg swing: at leftStep 1 the right leg gains 0.26 while the right foot
        // loses 0.08.
        this.leftFoot.xRot = 0.72F - rightStep * 0.08F;
        this.rightFoot.xRot = 0.72F - leftStep * 0.08F;

        // Tail pitch mixes breathing with the double-rate bob, and its yaw follows idle sway; the
        // action branches below may replace or add to these.
        this.tail.xRot = 0.50F + breathe * 0.08F - bob * 0.04F;
        this.tail.yRot = idleSway * 0.15F;
        this.tail.zRot = breathe * 0.06F;

        // Codes 1 and 2 share one pose, while 3 and 4 each have their own, and any other code
        // keeps the pose above. Each branch overwrites only some joints, so the rest, such as the
        // legs in codes 1 to 3, keep their walk values.
        if (state.action == 1 || state.action == 2) {
            // actionTicks counts down from actionDuration to 0, so progress runs from 0 to 1, and
            // Math.max stops a zero duration from dividing by zero. With duration 20 and 15 ticks
            // left, progress is 0.25, ease gives 0.15625 and wave is sin(0.15625 * PI), about
            // 0.47. wave peaks at 1 when progress is 0.5 and is 0 at both ends.
            float progress = 1.0F - state.actionTicks / Math.max(1.0F, state.actionDuration);
            float wave = Mth.sin(ease(progress) * Mth.PI);
            this.body.xRot = 0.35F + wave * 0.10F;
            this.head.xRot = -0.45F - wave * 0.05F;
            this.jaw.xRot = 0.18F + wave * 0.10F;
            this.leftArm.xRot = -1.15F - wave * 0.20F;
            this.rightArm.xRot = -1.05F - wave * 0.24F;
            this.leftArm.zRot = -0.48F - wave * 0.10F;
            this.rightArm.zRot = 0.48F + wave * 0.10F;
            this.leftForearm.xRot = -0.92F + wave * 0.15F;
            this.rightForearm.xRot = -0.86F + wave * 0.15F;
            this.leftHand.zRot = -0.45F;
            this.rightHand.zRot = 0.45F;
            // This one is added rather than assigned, so the attack swing stacks on the idle tail
            // sway set earlier in this call.
            this.tail.yRot += wave * 0.12F;
        } else if (state.action == 3) {
            // Progress and wave are the same as in the first branch; here the left arm, forearm
            // and hand make the large sweep while the right forearm is held fixed.
            float progress = 1.0F - state.actionTicks / Math.max(1.0F, state.actionDuration);
            float wave = Mth.sin(ease(progress) * Mth.PI);
            this.body.xRot = 0.30F + wave * 0.08F;
            this.head.xRot = -0.30F - wave * 0.18F;
            this.jaw.xRot = 0.20F + wave * 0.06F;
            this.leftArm.xRot = -0.88F - wave * 0.28F;
            this.rightArm.xRot = -0.68F + wave * 0.10F;
            this.leftForearm.xRot = -0.40F + wave * 0.45F;
            this.rightForearm.xRot = -0.65F;
            this.leftHand.xRot = wave * 0.35F;
            this.tail.xRot = 0.60F + wave * 0.18F;
        } else if (state.action == 4) {
            float progress = 1.0F - state.actionTicks / Math.max(1.0F, state.actionDuration);
            float wave = Mth.sin(ease(progress) * Mth.PI);
            // Crouch pose: every joint set in this branch is fixed, and wave only drives a
            // side-to-side body roll of up to 0.08 rad.
            this.body.xRot = 0.48F;
            this.body.zRot = wave * 0.08F;
            this.head.xRot = -0.58F;
            this.leftArm.xRot = -1.28F;
            this.rightArm.xRot = -1.28F;
            this.leftForearm.xRot = -0.20F;
            this.rightForearm.xRot = -0.20F;
            this.leftLeg.xRot = -0.72F;
            this.rightLeg.xRot = -0.72F;
            this.leftFoot.xRot = 0.92F;
            this.rightFoot.xRot = 0.92F;
        }

        // Runs after every assignment above, so any change the shared rig makes to these parts
        // lands on top of the pose set here.
        this.remake.animate(state);
    }

    /**
     * Smoothstep, 3v^2 - 2v^3 after clamping to 0..1, with zero slope at both ends: 0.25 maps to
     * 0.15625 and 0.5 to 0.5, and a negative progress from ticks above duration clamps to 0.
     */
    private static float ease(float value) {
        float v = Mth.clamp(value, 0.0F, 1.0F);
        return v * v * (3.0F - 2.0F * v);
    }

    /**
     * Offsets place each child's pivot in its parent's space, and the angles are the rest pose.
     * setupAnim reassigns the x rotation of every tracked part each frame. Untracked parts, such
     * as the shoulders, horns and hat brim, keep these angles and only follow their parent.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-3.4F, -4.5F, -2.6F, 6.8F, 6.6F, 5.4F)
                .texOffs(24, 0).addBox(-2.7F, -5.4F, -1.9F, 5.4F, 1.6F, 4.0F)
                .texOffs(0, 14).addBox(-2.3F, 1.0F, -1.7F, 4.6F, 2.2F, 3.4F),
                PartPose.offsetAndRotation(0.0F, 13.8F, -0.2F, 0.0F, 0.0F, 0.0F));

        body.addOrReplaceChild("shoulder_left", CubeListBuilder.create()
                .texOffs(24, 8).addBox(-0.6F, -1.4F, -1.8F, 2.5F, 2.3F, 3.2F),
                PartPose.offsetAndRotation(2.6F, -3.4F, -0.2F, 0.0F, 0.0F, -0.18F));
        // mirror() flips the shared texture region at 24, 8 for the right side, and mirror(false)
        // turns flipping off again for any later boxes.
        body.addOrReplaceChild("shoulder_right", CubeListBuilder.create()
                .texOffs(24, 8).mirror().addBox(-1.9F, -1.4F, -1.8F, 2.5F, 2.3F, 3.2F).mirror(false),
                PartPose.offsetAndRotation(-2.6F, -3.4F, -0.2F, 0.0F, 0.0F, 0.18F));

        PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(64, 0).addBox(-2.9F, -4.0F, -4.0F, 5.8F, 4.8F, 5.4F)
                .texOffs(86, 0).addBox(-1.35F, -1.5F, -5.0F, 2.7F, 1.7F, 1.5F),
                PartPose.offsetAndRotation(0.0F, -3.3F, -1.5F, -0.08F, 0.0F, 0.0F));

        // Each tooth box here gets its own texture offset, whereas teeth_overlay below sets one
        // offset and reuses it for all six boxes, because the builder keeps the last texOffs.
        PartDefinition jaw = head.addOrReplaceChild("jaw", CubeListBuilder.create()
                .texOffs(64, 12).addBox(-2.1F, -0.4F, -3.9F, 4.2F, 1.2F, 3.6F)
                .texOffs(80, 12).addBox(-1.8F, 0.4F, -3.8F, 0.3F, 0.8F, 0.3F)
                .texOffs(82, 12).addBox(-1.2F, 0.4F, -3.8F, 0.3F, 0.8F, 0.3F)
                .texOffs(84, 12).addBox(-0.6F, 0.4F, -3.8F, 0.3F, 0.8F, 0.3F)
                .texOffs(86, 12).addBox(0.3F, 0.4F, -3.8F, 0.3F, 0.8F, 0.3F)
                .texOffs(88, 12).addBox(0.9F, 0.4F, -3.8F, 0.3F, 0.8F, 0.3F)
                .texOffs(90, 12).addBox(1.5F, 0.4F, -3.8F, 0.3F, 0.8F, 0.3F),
                PartPose.offsetAndRotation(0.0F, -0.1F, -0.1F, 0.14F, 0.0F, 0.0F));

        head.addOrReplaceChild("hat_brim", CubeListBuilder.create()
                .texOffs(64, 32).addBox(-3.8F, -0.3F, -3.8F, 7.6F, 0.6F, 7.6F),
                PartPose.offsetAndRotation(0.0F, -3.8F, -0.7F, 0.0F, 0.0F, 0.0F));
        head.addOrReplaceChild("hat_base", CubeListBuilder.create()
                .texOffs(96, 32).addBox(-2.2F, -3.6F, -2.0F, 4.0F, 3.6F, 4.0F),
                PartPose.offsetAndRotation(0.1F, -3.9F, -0.6F, -0.08F, 0.0F, -0.12F));
        // hat_tip hangs from head, not from hat_base, so its animated rotations turn it about its
        // own pivot without moving the base.
        head.addOrReplaceChild("hat_tip", CubeListBuilder.create()
                .texOffs(96, 44).addBox(-1.2F, -4.4F, -1.2F, 2.4F, 4.6F, 2.4F),
                PartPose.offsetAndRotation(0.8F, -7.0F, -0.2F, -0.25F, 0.0F, 0.28F));
        head.addOrReplaceChild("horn_left", CubeListBuilder.create()
                .texOffs(112, 0).addBox(0.0F, -0.4F, -0.4F, 2.0F, 0.8F, 0.8F),
                PartPose.offsetAndRotation(2.4F, -2.0F, -1.4F, 0.0F, -0.2F, -0.22F));
        head.addOrReplaceChild("horn_right", CubeListBuilder.create()
                .texOffs(112, 0).mirror().addBox(-2.0F, -0.4F, -0.4F, 2.0F, 0.8F, 0.8F)
                .mirror(false),
                PartPose.offsetAndRotation(-2.4F, -2.0F, -1.4F, 0.0F, 0.2F, 0.22F));

        // The mask, eyes and snout_shadow are thin boxes just in front of the head box's front
        // face at z -4.0; the eyes (-4.50) and shadow (-4.48) sit slightly further out than the
        // mask (-4.42), so they draw over it.
        head.addOrReplaceChild("face_mask", CubeListBuilder.create()
                .texOffs(0, 80).addBox(-1.8F, -1.8F, -4.42F, 3.6F, 2.5F, 0.35F),
                PartPose.offsetAndRotation(0.0F, -0.4F, 0.0F, 0.0F, 0.0F, 0.0F));
        head.addOrReplaceChild("eye_left", CubeListBuilder.create()
                .texOffs(20, 80).addBox(-0.95F, -1.15F, -4.50F, 0.70F, 0.32F, 0.18F),
                PartPose.offsetAndRotation(0.0F, -0.35F, 0.0F, 0.0F, 0.0F, 0.0F));
        head.addOrReplaceChild("eye_right", CubeListBuilder.create()
                .texOffs(20, 83).addBox(0.25F, -1.15F, -4.50F, 0.70F, 0.32F, 0.18F),
                PartPose.offsetAndRotation(0.0F, -0.35F, 0.0F, 0.0F, 0.0F, 0.0F));
        head.addOrReplaceChild("snout_shadow", CubeListBuilder.create()
                .texOffs(28, 80).addBox(-0.85F, -0.55F, -4.48F, 1.7F, 0.55F, 0.16F),
                PartPose.offsetAndRotation(0.0F, -0.15F, 0.0F, 0.0F, 0.0F, 0.0F));
        jaw.addOrReplaceChild("teeth_overlay", CubeListBuilder.create()
                .texOffs(36, 80).addBox(-1.45F, -0.10F, -4.18F, 0.24F, 0.55F, 0.18F)
                .addBox(-0.90F, -0.02F, -4.18F, 0.24F, 0.52F, 0.18F)
                .addBox(-0.35F, -0.08F, -4.18F, 0.24F, 0.58F, 0.18F)
                .addBox(0.18F, -0.02F, -4.18F, 0.24F, 0.52F, 0.18F)
                .addBox(0.72F, -0.08F, -4.18F, 0.24F, 0.58F, 0.18F)
                .addBox(1.26F, -0.02F, -4.18F, 0.24F, 0.52F, 0.18F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The forearm pivots at y 4.6, near the bottom of the arm box (which spans -0.9 to 5.3),
        // and the hand pivots 4.6 further down, so rotations compound from shoulder to claw.
        PartDefinition leftArm = body.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(0, 32).addBox(0.0F, -0.9F, -1.3F, 2.3F, 6.2F, 2.6F),
                PartPose.offsetAndRotation(2.8F, -2.5F, -0.8F, -0.50F, 0.0F, -0.25F));
        PartDefinition leftForearm = leftArm.addOrReplaceChild("left_forearm", CubeListBuilder.create()
                .texOffs(10, 32).addBox(-0.45F, 0.0F, -1.15F, 2.0F, 5.2F, 2.3F),
                PartPose.offsetAndRotation(1.0F, 4.6F, 0.0F, -0.60F, 0.0F, -0.10F));
        PartDefinition leftHand = leftForearm.addOrReplaceChild("left_hand", CubeListBuilder.create()
                .texOffs(20, 32).addBox(-0.9F, 0.0F, -1.1F, 2.0F, 1.9F, 2.2F),
                PartPose.offsetAndRotation(0.1F, 4.6F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Claws tilt 0.35 rad forward from the hand; being untracked, they keep that angle while
        // following the hand.
        leftHand.addOrReplaceChild("left_claw", CubeListBuilder.create()
                .texOffs(112, 10).addBox(-0.9F, 1.1F, -1.4F, 0.3F, 1.2F, 0.4F)
                .addBox(-0.15F, 1.2F, -1.5F, 0.3F, 1.3F, 0.4F)
                .addBox(0.6F, 1.1F, -1.4F, 0.3F, 1.2F, 0.4F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.35F, 0.0F, 0.0F));

        PartDefinition rightArm = body.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(0, 42).addBox(-2.3F, -0.9F, -1.3F, 2.3F, 6.2F, 2.6F),
                PartPose.offsetAndRotation(-2.8F, -2.5F, -0.8F, -0.20F, 0.0F, 0.18F));
        PartDefinition rightForearm = rightArm.addOrReplaceChild("right_forearm", CubeListBuilder.create()
                .texOffs(10, 42).addBox(-1.55F, 0.0F, -1.15F, 2.0F, 5.2F, 2.3F),
                PartPose.offsetAndRotation(-1.0F, 4.6F, 0.0F, -0.40F, 0.0F, 0.08F));
        PartDefinition rightHand = rightForearm.addOrReplaceChild("right_hand", CubeListBuilder.create()
                .texOffs(20, 42).addBox(-1.1F, 0.0F, -1.1F, 2.0F, 1.9F, 2.2F),
                PartPose.offsetAndRotation(-0.1F, 4.6F, 0.0F, 0.0F, 0.0F, 0.0F));
        rightHand.addOrReplaceChild("right_claw", CubeListBuilder.create()
                .texOffs(112, 16).addBox(-0.9F, 1.1F, -1.4F, 0.3F, 1.2F, 0.4F)
                .addBox(-0.15F, 1.2F, -1.5F, 0.3F, 1.3F, 0.4F)
                .addBox(0.6F, 1.1F, -1.4F, 0.3F, 1.2F, 0.4F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.35F, 0.0F, 0.0F));

        // Legs pivot at y 16.3 below the body's 13.8, and each foot pivot 5.2 down sits near the
        // bottom of the leg box, which spans -0.2 to 5.8.
        PartDefinition leftLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(32, 32).addBox(-1.1F, -0.2F, -1.05F, 2.3F, 6.0F, 2.2F),
                PartPose.offsetAndRotation(1.6F, 16.3F, 0.35F, -0.42F, 0.0F, -0.03F));
        leftLeg.addOrReplaceChild("left_foot", CubeListBuilder.create()
                .texOffs(32, 42).addBox(-1.1F, 0.0F, -0.8F, 2.2F, 1.3F, 3.8F)
                .texOffs(112, 22).addBox(-0.95F, 0.5F, -1.3F, 0.3F, 0.4F, 0.7F)
                .addBox(-0.15F, 0.4F, -1.45F, 0.3F, 0.4F, 0.8F)
                .addBox(0.65F, 0.5F, -1.3F, 0.3F, 0.4F, 0.7F),
                PartPose.offsetAndRotation(0.0F, 5.2F, 0.7F, 0.74F, 0.0F, 0.0F));

        PartDefinition rightLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(44, 32).addBox(-1.2F, -0.2F, -1.05F, 2.3F, 6.0F, 2.2F),
                PartPose.offsetAndRotation(-1.6F, 16.3F, 0.35F, -0.42F, 0.0F, 0.03F));
        rightLeg.addOrReplaceChild("right_foot", CubeListBuilder.create()
                .texOffs(44, 42).addBox(-1.1F, 0.0F, -0.8F, 2.2F, 1.3F, 3.8F)
                .texOffs(112, 28).addBox(-0.95F, 0.5F, -1.3F, 0.3F, 0.4F, 0.7F)
                .addBox(-0.15F, 0.4F, -1.45F, 0.3F, 0.4F, 0.8F)
                .addBox(0.65F, 0.5F, -1.3F, 0.3F, 0.4F, 0.7F),
                PartPose.offsetAndRotation(0.0F, 5.2F, 0.7F, 0.74F, 0.0F, 0.0F));

        body.addOrReplaceChild("tail", CubeListBuilder.create()
                .texOffs(56, 32).addBox(-0.6F, 0.0F, -0.6F, 1.2F, 5.0F, 1.2F)
                .texOffs(62, 32).addBox(-0.4F, 4.7F, -0.4F, 0.8F, 2.6F, 0.8F)
                .texOffs(68, 32).addBox(-0.9F, 6.9F, -0.9F, 1.8F, 1.1F, 1.8F),
                PartPose.offsetAndRotation(0.0F, 1.0F, 2.55F, 0.52F, 0.0F, 0.0F));

        // The mesh goes to the shared helper under the same "demon" key the constructor gives the
        // rig, along with 128 and 128.
        return WelveniaCommonMobRemake.layer(mesh, "demon", 128, 128);
    }
}
