/*
 * Poses an orc-shaped entity model each frame from a render state. The constructor resolves a
 * fixed tree of parts under the root. setupAnim works out which attachments show from the variant
 * and captain flags, builds a resting walk-and-breath pose from walk position, speed and age, then
 * layers on an action-specific offset driven by a 0-to-1 progress value. Small helpers clamp,
 * smooth-step and linearly mix those values. Captains take their own pose and action branch and
 * return early, while other orcs go through a shared action branch, then staff, rage, iron-leg and
 * hurt adjustments, and finally pass the state to a second rig built from the same root.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public final class WelveniaOrcModel extends EntityModel<WelveniaOrcRenderState> {
    /**
     * Second rig built from the same root; setupAnim passes it the state only at the end of the
     * non-captain path.
     */
    private final WelveniaCommonMobRemake.Rig remake;

    /**
     * Part handles are looked up once by name in the constructor, and their nesting (head under
     * torso, forearm under arm, hand under forearm, shin under leg, foot under shin) means any
     * rotation on a parent also carries every child.
     */
    private final ModelPart pelvis;
    private final ModelPart torso;
    private final ModelPart head;
    private final ModelPart lowerJaw;
    private final ModelPart leftTusk;
    private final ModelPart rightTusk;
    private final ModelPart leftArm;
    private final ModelPart rightArm;
    private final ModelPart leftForearm;
    private final ModelPart rightForearm;
    private final ModelPart leftHand;
    private final ModelPart rightHand;
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;
    private final ModelPart leftShin;
    private final ModelPart rightShin;
    private final ModelPart leftFoot;
    private final ModelPart rightFoot;
    private final ModelPart leftShoulder;
    private final ModelPart rightShoulder;
    private final ModelPart leftPec;
    private final ModelPart rightPec;
    private final ModelPart abdomen;
    private final ModelPart loincloth;
    private final ModelPart backcloth;
    private final ModelPart backPack;
    private final ModelPart axe;
    private final ModelPart axeHead;
    private final ModelPart shamanStaff;
    /**
     * The variant attachments from here down are never rotated in this class, only shown or hidden
     * by setupAnim on each call; they hang off the head, torso, shoulders, hands or axe head and
     * move with those parts.
     */
    private final ModelPart bloodNecklace;
    private final ModelPart bloodBackSpike;
    private final ModelPart bloodLeftSpike;
    private final ModelPart ironHelmet;
    private final ModelPart ironChest;
    private final ModelPart ironRightShoulder;
    private final ModelPart ironAxeFang;
    private final ModelPart shamanMask;
    private final ModelPart shamanMantle;
    private final ModelPart shamanBack;
    private final ModelPart captainCrest;
    private final ModelPart captainChest;
    private final ModelPart captainLeftShoulder;
    private final ModelPart captainRightShoulder;
    private final ModelPart captainAxeSpike;
    private final ModelPart captainLeftKnuckle;
    private final ModelPart captainRightKnuckle;

    /**
     * Each child is fetched from a parent field assigned earlier in this constructor, so the line
     * order follows the tree; a lookup placed before its parent's assignment would not compile,
     * because the final field would not yet be definitely assigned. The names must match the layer
     * definition that built the root.
     */
    public WelveniaOrcModel(ModelPart root) {
        super(root);
        // The rig receives the same root plus a fixed "orc" key; its behaviour lives in
        // WelveniaCommonMobRemake.
        this.remake = new WelveniaCommonMobRemake.Rig(root, "orc");
        this.pelvis = root.getChild("pelvis");
        this.loincloth = this.pelvis.getChild("loincloth");
        this.backcloth = this.pelvis.getChild("backcloth");
        this.torso = root.getChild("torso");
        this.leftPec = this.torso.getChild("left_pec");
        this.rightPec = this.torso.getChild("right_pec");
        this.abdomen = this.torso.getChild("abdomen");
        this.backPack = this.torso.getChild("back_pack");
        this.head = this.torso.getChild("head");
        this.lowerJaw = this.head.getChild("lower_jaw");
        this.leftTusk = this.lowerJaw.getChild("left_tusk");
        this.rightTusk = this.lowerJaw.getChild("right_tusk");
        this.leftArm = this.torso.getChild("left_arm");
        this.rightArm = this.torso.getChild("right_arm");
        this.leftShoulder = this.leftArm.getChild("left_shoulder");
        this.rightShoulder = this.rightArm.getChild("right_shoulder");
        this.leftForearm = this.leftArm.getChild("left_forearm");
        this.rightForearm = this.rightArm.getChild("right_forearm");
        this.leftHand = this.leftForearm.getChild("left_hand");
        this.rightHand = this.rightForearm.getChild("right_hand");
        this.axe = this.rightHand.getChild("axe");
        this.axeHead = this.axe.getChild("axe_head");
        this.shamanStaff = this.rightHand.getChild("shaman_staff");
        this.leftLeg = root.getChild("left_leg");
        this.rightLeg = root.getChild("right_leg");
        this.leftShin = this.leftLeg.getChild("left_shin");
        this.rightShin = this.rightLeg.getChild("right_shin");
        this.leftFoot = this.leftShin.getChild("left_foot");
        this.rightFoot = this.rightShin.getChild("right_foot");
        this.bloodNecklace = this.torso.getChild("blood_necklace");
        this.bloodBackSpike = this.torso.getChild("blood_back_spike");
        this.bloodLeftSpike = this.leftShoulder.getChild("blood_left_spike");
        this.ironHelmet = this.head.getChild("iron_helmet");
        this.ironChest = this.torso.getChild("iron_chest");
        this.ironRightShoulder = this.rightShoulder.getChild("iron_right_shoulder");
        this.ironAxeFang = this.axeHead.getChild("iron_axe_fang");
        this.shamanMask = this.head.getChild("shaman_mask");
        this.shamanMantle = this.torso.getChild("shaman_mantle");
        this.shamanBack = this.torso.getChild("shaman_back_totem");
        this.captainCrest = this.head.getChild("captain_crest");
        this.captainChest = this.torso.getChild("captain_chest");
        this.captainLeftShoulder = this.leftShoulder.getChild("captain_left_shoulder");
        this.captainRightShoulder = this.rightShoulder.getChild("captain_right_shoulder");
        this.captainAxeSpike = this.axeHead.getChild("captain_axe_spike");
        this.captainLeftKnuckle = this.leftHand.getChild("captain_left_knuckle");
        this.captainRightKnuckle = this.rightHand.getChild("captain_right_knuckle");
    }

    /**
     * Bounds a blend factor to [0, 1], so the timing formulas below can pass negative or
     * overshooting ratios and get a flat 0 or 1. For example, (progress - 0.55) / 0.45 is negative
     * before progress 0.55 and clamps to 0.
     */
    private static float clamp01(float value) {
        return Mth.clamp(value, 0.0F, 1.0F);
    }

    /**
     * Smooth-step 3t² - 2t³ on the clamped input, which starts and ends with zero slope: 0.25
     * gives 0.0625 * 2.5 = 0.15625 and 0.5 gives 0.5.
     */
    private static float ease(float value) {
        float clamped = clamp01(value);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Linear blend with the amount clamped, so mix(-0.66, -1.05, 0.5) gives -0.855 and any amount
     * past 1 stays at end.
     */
    private static float mix(float start, float end, float amount) {
        return start + (end - start) * clamp01(amount);
    }

    /**
     * Turns the remaining action ticks into an elapsed fraction: with actionDuration 20 and
     * actionTicks 15, the result is 1 - 15/20 = 0.25. The divisor is at least 1, so a zero or
     * negative duration cannot divide by zero. Ticks above the duration clamp to 0 and negative
     * ticks clamp to 1.
     */
    private static float progress(WelveniaOrcRenderState state) {
        return clamp01(1.0F - state.actionTicks / Math.max(1.0F, state.actionDuration));
    }

    /**
     * Every animated value is written absolutely in the base block before any branch adds to it,
     * because the parts keep their last rotations between calls. A new += in an action branch
     * needs a matching reset above it, or its offset piles up frame after frame.
     */
    @Override
    public void setupAnim(WelveniaOrcRenderState state) {
        // A captain is never a blood or shaman orc but always counts as iron, so captains show the
        // iron helmet, chest and right shoulder as well as the crest, chest piece and knuckles. A
        // non-captain with a variant other than 1, 2 or 3 gets all three flags false.
        boolean bloodOrc = state.variant == 1 && !state.captain;
        boolean ironOrc = state.variant == 2 || state.captain;
        boolean shamanOrc = state.variant == 3 && !state.captain;
        this.bloodNecklace.visible = bloodOrc;
        this.bloodBackSpike.visible = bloodOrc;
        this.bloodLeftSpike.visible = bloodOrc;
        this.ironHelmet.visible = ironOrc;
        this.ironChest.visible = ironOrc;
        this.ironRightShoulder.visible = ironOrc;
        this.shamanMask.visible = shamanOrc;
        this.shamanMantle.visible = shamanOrc;
        this.shamanBack.visible = shamanOrc;
        this.captainCrest.visible = state.captain;
        this.captainChest.visible = state.captain;
        // These three captain parts, the axe and the iron fang are hidden on every call, whatever
        // the variant.
        this.captainLeftShoulder.visible = false;
        this.captainRightShoulder.visible = false;
        this.captainAxeSpike.visible = false;
        this.captainLeftKnuckle.visible = state.captain;
        this.captainRightKnuckle.visible = state.captain;
        // The staff shows only for a shaman in action 0, 4, 5 or 6, and the override near the end
        // of the non-captain path keys off this same visibility.
        boolean staffActive = state.action == 6 || state.action == 0 || state.action == 5 || state.action == 4;
        this.shamanStaff.visible = shamanOrc && staffActive;
        this.axe.visible = false;
        this.ironAxeFang.visible = false;

        // walk is clamped to [0, 1] and scales both legPose and strafe, so a standing orc gets
        // legPose 0 and none of the stride terms move. Captains advance gait about 14% faster per
        // unit of walk position (0.72 against 0.63).
        float walk = clamp01(state.walkAnimationSpeed);
        float gait = state.walkAnimationPos * (state.captain ? 0.72F : 0.63F);
        float legPose = Mth.cos(gait) * walk;
        float strafe = Mth.sin(gait * 2.0F) * walk;
        float time = state.ageInTicks;
        // Idle sway speed depends on the variant: at 0.24 radians per tick a blood orc completes a
        // cycle in about 26 ticks, while an iron orc or captain at 0.14 takes about 45. idleSide
        // is offset by 0.8 radians, so the side sway runs out of phase with idle.
        float breath = Mth.sin(time * 0.12F);
        float idle = Mth.sin(time * (ironOrc ? 0.14F : bloodOrc ? 0.24F : 0.20F));
        float idleSide = Mth.sin(time * (ironOrc ? 0.10F : bloodOrc ? 0.17F : 0.14F) + 0.8F);
        float look = Mth.sin(time * 0.036F + 0.9F);

        // Pelvis and torso lean further forward near either end of the stride because the walk
        // term uses |legPose|. Torso yRot follows legPose while pelvis yRot takes the opposite
        // sign, which gives a counter-twist.
        this.pelvis.xRot = 0.075F + Math.abs(legPose) * 0.025F - idle * 0.009F;
        this.pelvis.yRot = -legPose * 0.04F - idleSide * 0.018F;
        this.pelvis.zRot = -idleSide * 0.035F;
        this.torso.xRot = 0.27F + breath * 0.025F + Math.abs(legPose) * 0.035F + idle * 0.023F;
        this.torso.yRot = legPose * 0.055F + idleSide * 0.04F;
        this.torso.zRot = strafe * 0.024F + idleSide * 0.065F;
        this.leftPec.xRot = -0.08F + breath * 0.014F;
        this.rightPec.xRot = -0.08F + breath * 0.014F;
        this.abdomen.xRot = 0.05F + breath * 0.011F;
        // Head pitch and yaw follow the state's look angles, converted from degrees by π/180 and
        // damped to 40% and 70%. Yaw subtracts 38% of the torso's yaw and roll subtracts 56% of
        // its roll, since the head inherits both as a torso child.
        this.head.xRot = -0.20F + state.xRot * 0.0174532925F * 0.4F - idle * 0.014F;
        this.head.yRot = state.yRot * 0.0174532925F * 0.7F + look * 0.034F - this.torso.yRot * 0.38F;
        this.head.zRot = -this.torso.zRot * 0.56F;
        this.lowerJaw.xRot = 0.055F + breath * 0.020F;
        this.leftTusk.zRot = -0.12F;
        this.rightTusk.zRot = 0.12F;
        // The legs swing in opposite directions, with amplitude 0.77 for captains and 0.66
        // otherwise; the captain branch later resets both to 0.66.
        this.leftLeg.xRot = legPose * (state.captain ? 0.77F : 0.66F);
        this.rightLeg.xRot = -legPose * (state.captain ? 0.77F : 0.66F);
        this.leftLeg.yRot = -0.045F;
        this.rightLeg.yRot = 0.045F;
        this.leftLeg.zRot = -0.115F + idleSide * 0.009F;
        this.rightLeg.zRot = 0.115F - idleSide * 0.009F;
        // Each shin and foot bend only while their own leg's xRot is negative: the left side uses
        // max(0, -legPose) and the right side max(0, legPose). With legPose = -0.5 the left shin
        // reaches 0.14 + 0.5 * 0.43 = 0.355, while the right stays at 0.14.
        this.leftShin.xRot = 0.14F + Math.max(0.0F, -legPose) * 0.43F;
        this.rightShin.xRot = 0.14F + Math.max(0.0F, legPose) * 0.43F;
        this.leftFoot.xRot = -0.03F - Math.max(0.0F, -legPose) * 0.16F;
        this.rightFoot.xRot = -0.03F - Math.max(0.0F, legPose) * 0.16F;

        // Arms swing against the legs: the left arm moves with -legPose while the left leg moves
        // with +legPose. The forearms sit near -1.9 to -2.0 radians, a tight bend that the strike
        // branches blend away from.
        this.leftArm.xRot = -0.57F - legPose * 0.13F + idle * 0.023F;
        this.rightArm.xRot = -0.61F + legPose * 0.13F - idle * 0.020F;
        this.leftArm.yRot = 0.22F - idleSide * 0.03F;
        this.rightArm.yRot = -0.22F + idleSide * 0.03F;
        this.leftArm.zRot = 0.13F - idleSide * 0.025F;
        this.rightArm.zRot = -0.14F + idleSide * 0.025F;
        // The arm z offsets are reset here because the strike and recoil branches subtract from
        // them on every call.
        this.leftArm.z = -0.16F;
        this.rightArm.z = -0.16F;
        this.leftForearm.xRot = -1.99F + idle * 0.035F;
        this.rightForearm.xRot = -1.91F - idle * 0.032F;
        this.leftForearm.yRot = 0.10F;
        this.rightForearm.yRot = -0.10F;
        this.leftForearm.zRot = 0.20F;
        this.rightForearm.zRot = -0.20F;
        this.leftHand.xRot = 0.07F;
        this.leftHand.yRot = 0.0F;
        this.leftHand.zRot = -0.03F;
        this.rightHand.xRot = 0.07F;
        this.rightHand.yRot = 0.0F;
        this.rightHand.zRot = 0.03F;
        this.leftShoulder.zRot = -0.07F + idleSide * 0.018F;
        this.rightShoulder.zRot = 0.07F - idleSide * 0.018F;

        // The loincloth lifts with |legPose| and rolls with sin(gait), while the back cloth swings
        // back in proportion to walk speed alone.
        this.loincloth.xRot = 0.09F + Math.abs(legPose) * 0.13F;
        this.loincloth.zRot = Mth.sin(gait) * walk * 0.06F;
        this.backcloth.xRot = -0.11F - walk * 0.14F;
        this.backPack.xRot = 0.08F + breath * 0.010F;
        // Axe and staff angles are reset on each call; only the non-captain action 6 later turns
        // the staff.
        this.axe.xRot = 0.0F;
        this.axe.yRot = 0.0F;
        this.axe.zRot = 0.0F;
        this.axeHead.zRot = 0.0F;
        this.shamanStaff.xRot = 0.0F;
        this.shamanStaff.yRot = 0.0F;
        this.shamanStaff.zRot = -0.03F;

        // Computed once and shared by every action branch on both paths: 0 at the start of the
        // action and 1 at its end.
        float progress = progress(state);
        // Captains overwrite much of the base pose with their own values, including more forward
        // lean, wider arm spread and a shorter shin bend, then run a captain-only action set.
        // Parts not reassigned here, such as the feet, tusks and shoulders, keep their base
        // values.
        if (state.captain) {
            this.torso.xRot = 0.31F + breath * 0.020F + Math.abs(legPose) * 0.025F;
            this.torso.yRot = legPose * 0.045F + idleSide * 0.025F;
            this.torso.zRot = strafe * 0.018F + idleSide * 0.035F;
            this.pelvis.xRot = 0.09F + Math.abs(legPose) * 0.020F;
            this.pelvis.yRot = -legPose * 0.035F;
            this.head.xRot = -0.23F + state.xRot * 0.0174532925F * 0.34F;
            this.head.yRot = state.yRot * 0.0174532925F * 0.58F - this.torso.yRot * 0.32F;
            this.lowerJaw.xRot = 0.075F + breath * 0.018F;
            this.leftArm.xRot = -0.63F - legPose * 0.10F;
            this.rightArm.xRot = -0.66F + legPose * 0.10F;
            this.leftArm.yRot = 0.24F;
            this.rightArm.yRot = -0.24F;
            this.leftArm.zRot = 0.12F;
            this.rightArm.zRot = -0.12F;
            this.leftForearm.xRot = -2.03F + idle * 0.028F;
            this.rightForearm.xRot = -1.98F - idle * 0.028F;
            this.leftForearm.yRot = 0.10F;
            this.rightForearm.yRot = -0.10F;
            this.leftForearm.zRot = 0.18F;
            this.rightForearm.zRot = -0.18F;
            this.leftHand.xRot = 0.04F;
            this.rightHand.xRot = 0.04F;
            this.leftHand.yRot = 0.04F;
            this.rightHand.yRot = -0.04F;
            this.leftArm.z = -0.22F;
            this.rightArm.z = -0.22F;
            this.leftLeg.xRot = legPose * 0.66F;
            this.rightLeg.xRot = -legPose * 0.66F;
            this.leftShin.xRot = 0.17F + Math.max(0.0F, -legPose) * 0.34F;
            this.rightShin.xRot = 0.17F + Math.max(0.0F, legPose) * 0.34F;
            this.loincloth.xRot = 0.11F + Math.abs(legPose) * 0.10F;
            this.backcloth.xRot = -0.14F - walk * 0.10F;

            // Action 1 eases in a forward lean and raised arms over the whole action, and pins the
            // legs at fixed angles, so the stride stops while it runs.
            if (state.action == 1) {
                float windup = ease(progress);
                this.torso.xRot += windup * 0.12F;
                this.pelvis.xRot += windup * 0.07F;
                this.head.xRot += windup * 0.05F;
                this.leftArm.xRot -= windup * 0.13F;
                this.rightArm.xRot -= windup * 0.13F;
                this.leftForearm.xRot -= windup * 0.14F;
                this.rightForearm.xRot -= windup * 0.14F;
                this.leftArm.yRot += windup * 0.05F;
                this.rightArm.yRot -= windup * 0.05F;
                this.leftLeg.xRot = 0.12F;
                this.rightLeg.xRot = -0.08F;
            } else if (state.action == 6) {
                float left = Mth.sin(clamp01(progress / 0.48F) * 3.1415927F);
                float right = Mth.sin(clamp01((progress - 0.42F) / 0.58F) * 3.1415927F);
                float smashLeft = Math.max(0.0F, left);
                float smashRight = Math.max(0.0F, right);
                this.torso.yRot -= smashLeft * 0.16F;
                this.pelvis.yRot -= smashLeft * 0.07F;
                this.leftArm.xRot = mix(this.leftArm.xRot, -1.80F, smashLeft);
                this.leftArm.yRot = mix(this.leftArm.yRot, 0.02F, smashLeft);
                this.leftArm.z -= 1.15F * smashLeft;
                this.leftForearm.xRot = mix(this.leftForearm.xRot, -0.05F, smashLeft);
                this.rightForearm.xRot -= smashLeft * 0.08F;
                this.torso.yRot += smashRight * 0.31F;
                this.pelvis.yRot += smashRight * 0.16F;
                this.torso.xRot += smashRight * 0.06F;
                this.rightArm.xRot = mix(this.rightArm.xRot, -1.84F, smashRight);
                this.rightArm.yRot = mix(this.rightArm.yRot, -0.02F, smashRight);
                this.rightArm.z -= 1.42F * smashRight;
                this.rightForearm.xRot = mix(this.rightForearm.xRot, -0.06F, smashRight);
                this.leftForearm.xRot -= smashRight * 0.08F;
                // Head yaw takes back a quarter of the torso yaw once both twists are summed.
                this.head.yRot -= this.torso.yRot * 0.25F;
            } else if (state.action == 2) {
                float raise = Mth.sin(time * 0.88F);
                float lift = ease((progress - 0.55F) / 0.45F);
                this.torso.xRot = 0.47F + raise * 0.022F;
                this.pelvis.xRot = 0.17F;
                this.head.xRot = -0.30F;
                this.leftArm.xRot = -0.78F;
                this.leftForearm.xRot = -1.92F;
                this.rightArm.xRot = mix(-0.78F, -1.78F, lift);
                this.rightForearm.xRot = mix(-1.92F, -0.08F, lift);
                this.rightArm.z -= 1.20F * lift;
                this.leftLeg.xRot = 0.34F + raise * 0.40F;
                this.rightLeg.xRot = -0.34F - raise * 0.40F;
                this.loincloth.xRot = 0.28F;
                this.backcloth.xRot = -0.32F;
            } else if (state.action == 3) {
                float windup = ease(progress / 0.38F);
                float strike = ease((progress - 0.34F) / 0.38F) * (1.0F - ease((progress - 0.76F) / 0.24F) * 0.75F);
                this.torso.yRot -= windup * 0.34F;
                this.pelvis.yRot -= windup * 0.18F;
                this.rightArm.xRot = mix(-0.66F, -1.05F, windup);
                this.rightArm.yRot = mix(-0.24F, -0.72F, windup);
                this.rightForearm.xRot = mix(-1.98F, -1.15F, windup);
                this.torso.yRot += strike * 0.80F;
                this.pelvis.yRot += strike * 0.42F;
                this.torso.zRot -= strike * 0.08F;
                this.rightArm.xRot = mix(this.rightArm.xRot, -1.28F, strike);
                this.rightArm.yRot = mix(this.rightArm.yRot, 0.58F, strike);
                this.rightArm.zRot = mix(this.rightArm.zRot, 0.10F, strike);
                this.rightForearm.xRot = mix(this.rightForearm.xRot, -0.72F, strike);
                this.rightArm.z -= 0.70F * strike;
                this.leftForearm.xRot -= strike * 0.14F;
                this.head.yRot -= this.torso.yRot * 0.25F;
                this.lowerJaw.xRot += strike * 0.10F;
            } else if (state.action == 4) {
                float impact = 1.0F - ease(progress);
                this.torso.xRot += impact * 0.10F;
                this.leftForearm.xRot -= impact * 0.08F;
                this.rightForearm.xRot -= impact * 0.08F;
            } else if (state.action == 5) {
                float charge = Mth.sin(progress * 3.1415927F);
                this.torso.xRot -= charge * 0.16F;
                this.head.xRot -= charge * 0.18F;
                this.lowerJaw.xRot += charge * 0.36F;
                this.leftArm.xRot -= charge * 0.22F;
                this.rightArm.xRot -= charge * 0.22F;
                this.leftForearm.xRot += charge * 0.12F;
                this.rightForearm.xRot += charge * 0.12F;
            }

            // Rage and hurt add small extras to values already set on this call, and the hurt roll
            // oscillates with age at 1.55 radians per tick.
            if (state.raging) {
                this.head.zRot += Mth.sin(time * 0.62F) * 0.018F;
                this.lowerJaw.xRot += 0.055F;
            }

            if (state.hurt) {
                this.torso.xRot -= 0.10F;
                this.torso.zRot += Mth.sin(time * 1.55F) * 0.065F;
            }
            // Returning here means a captain skips the whole non-captain tail: the staff override,
            // the 0.86 leg damping that ironOrc would otherwise trigger, and the rig's animate
            // call.
            return;
        }

        // For non-captains, swing eases in over the action, and the sign of each side-dependent
        // twist comes from punchLeft (+1 for left, -1 for right). pulse adds two full sine cycles
        // that fade as swing grows, so it is largest early; at progress 0.25, swing is 0.15625 and
        // pulse is sin(0.5π) · 0.84375 · 0.065 ≈ 0.055.
        if (state.action == 1) {
            float swing = ease(progress);
            float pulse = Mth.sin(progress * 3.1415927F * 2.0F) * (1.0F - swing) * 0.065F;
            this.torso.xRot += swing * 0.08F;
            this.torso.yRot += (state.punchLeft ? 1.0F : -1.0F) * swing * 0.17F + pulse;
            this.pelvis.yRot -= (state.punchLeft ? 1.0F : -1.0F) * swing * 0.05F;
            this.head.yRot -= this.torso.yRot * 0.24F;
            // chargeWindup takes priority over punchLeft and raises both arms evenly instead of
            // loading one side.
            if (state.chargeWindup) {
                this.leftArm.xRot -= swing * 0.10F;
                this.rightArm.xRot -= swing * 0.10F;
                this.leftForearm.xRot -= swing * 0.09F;
                this.rightForearm.xRot -= swing * 0.09F;
                this.torso.xRot += swing * 0.07F;
            } else if (state.punchLeft) {
                this.leftArm.xRot -= swing * 0.19F;
                this.leftArm.yRot += swing * 0.09F;
                this.leftForearm.xRot -= swing * 0.10F;
                this.rightForearm.xRot -= swing * 0.05F;
            } else {
                this.rightArm.xRot -= swing * 0.30F;
                this.rightArm.yRot -= swing * 0.14F;
                this.rightForearm.xRot -= swing * 0.12F;
                this.leftForearm.xRot -= swing * 0.05F;
            }
        } else if (state.action == 2) {
            float phase = Mth.sin(time * 0.85F);
            this.torso.xRot = 0.40F + phase * 0.026F;
            this.torso.yRot = phase * 0.042F;
            this.pelvis.xRot = 0.15F;
            this.head.xRot = -0.27F;
            this.leftArm.xRot = -0.67F + phase * 0.060F;
            this.rightArm.xRot = -0.67F - phase * 0.060F;
            this.leftForearm.xRot = -1.96F;
            this.rightForearm.xRot = -1.96F;
            this.leftLeg.xRot = 0.36F + phase * 0.42F;
            this.rightLeg.xRot = -0.36F - phase * 0.42F;
            this.leftShin.xRot = 0.18F + Math.max(0.0F, -phase) * 0.33F;
            this.rightShin.xRot = 0.18F + Math.max(0.0F, phase) * 0.33F;
            this.loincloth.xRot = 0.28F;
            this.backcloth.xRot = -0.32F;
        } else if (state.action == 3) {
            boolean punchLeft = state.punchLeft;
            // A left strike reaches 1 at progress 0.40 and starts dropping at 0.59, while a right
            // one peaks at 0.50 and drops from 0.63. Both end at 1 - 0.70 = 0.30 at progress 1,
            // which leaves the arm 30% extended.
            float strike = ease(progress / (punchLeft ? 0.40F : 0.50F)) * (1.0F - ease((progress - (punchLeft ? 0.59F : 0.63F)) / (punchLeft ? 0.41F : 0.37F)) * 0.70F);
            float side = punchLeft ? 1.0F : -1.0F;
            float loadUp = 1.0F - ease(progress / 0.18F);
            this.torso.xRot += loadUp * 0.08F;
            this.torso.yRot += side * loadUp * 0.17F;
            this.pelvis.yRot -= side * loadUp * 0.05F;
            if (punchLeft) {
                this.leftArm.xRot -= loadUp * 0.19F;
                this.leftArm.yRot += loadUp * 0.09F;
                this.leftForearm.xRot -= loadUp * 0.10F;
            } else {
                this.rightArm.xRot -= loadUp * 0.30F;
                this.rightArm.yRot -= loadUp * 0.14F;
                this.rightForearm.xRot -= loadUp * 0.12F;
            }
            // The torso counter-twist is almost twice as large for a right-hand strike (0.34
            // against 0.18), and the head takes back 29% of the resulting torso yaw.
            this.torso.yRot -= side * strike * (punchLeft ? 0.18F : 0.34F);
            this.pelvis.yRot -= side * strike * (punchLeft ? 0.09F : 0.20F);
            this.torso.xRot += strike * (punchLeft ? 0.04F : 0.09F);
            this.torso.zRot += side * strike * 0.035F;
            this.head.yRot -= this.torso.yRot * 0.29F;
            this.head.zRot -= side * strike * 0.025F;
            // mix pulls the striking arm, forearm and hand toward a straight forward reach and
            // pushes the arm's z by up to 1.22 on the left or 1.48 on the right; the other arm
            // only pulls in slightly.
            if (punchLeft) {
                this.leftArm.xRot = mix(this.leftArm.xRot, -1.77F, strike);
                this.leftArm.yRot = mix(this.leftArm.yRot, 0.02F, strike);
                this.leftArm.zRot = mix(this.leftArm.zRot, -0.02F, strike);
                this.leftArm.z -= 1.22F * strike;
                this.leftForearm.xRot = mix(this.leftForearm.xRot, -0.045F, strike);
                this.leftForearm.yRot = mix(this.leftForearm.yRot, 0.0F, strike);
                this.leftForearm.zRot = mix(this.leftForearm.zRot, 0.0F, strike);
                this.leftHand.xRot = mix(this.leftHand.xRot, 0.04F, strike);
                this.leftHand.yRot = mix(this.leftHand.yRot, 0.09F, strike);
                this.rightArm.xRot -= strike * 0.05F;
                this.rightForearm.xRot -= strike * 0.07F;
            } else {
                this.rightArm.xRot = mix(this.rightArm.xRot, -1.83F, strike);
                this.rightArm.yRot = mix(this.rightArm.yRot, -0.02F, strike);
                this.rightArm.zRot = mix(this.rightArm.zRot, 0.02F, strike);
                this.rightArm.z -= 1.48F * strike;
                this.rightForearm.xRot = mix(this.rightForearm.xRot, -0.055F, strike);
                this.rightForearm.yRot = mix(this.rightForearm.yRot, 0.0F, strike);
                this.rightForearm.zRot = mix(this.rightForearm.zRot, 0.0F, strike);
                this.rightHand.xRot = mix(this.rightHand.xRot, 0.04F, strike);
                this.rightHand.yRot = mix(this.rightHand.yRot, -0.09F, strike);
                this.leftArm.xRot -= strike * 0.05F;
                this.leftForearm.xRot -= strike * 0.07F;
            }
            // The leg angles are set outright here, replacing the stride: at full strike the left
            // leg sits at -0.13 and the right at 0.19.
            this.leftLeg.xRot = -0.13F * strike;
            this.rightLeg.xRot = 0.19F * strike;
            this.loincloth.xRot += strike * 0.11F;
        } else if (state.action == 4) {
            float recoil = 0.30F * (1.0F - ease(progress));
            float side = state.punchLeft ? 1.0F : -1.0F;
            this.torso.xRot += recoil * (state.punchLeft ? 0.04F : 0.09F);
            this.torso.yRot -= side * recoil * (state.punchLeft ? 0.18F : 0.34F);
            this.pelvis.yRot -= side * recoil * (state.punchLeft ? 0.09F : 0.20F);
            this.torso.zRot += side * recoil * 0.035F;
            if (state.punchLeft) {
                this.leftArm.xRot = mix(this.leftArm.xRot, -1.77F, recoil);
                this.leftArm.yRot = mix(this.leftArm.yRot, 0.02F, recoil);
                this.leftArm.zRot = mix(this.leftArm.zRot, -0.02F, recoil);
                this.leftArm.z -= 1.22F * recoil;
                this.leftForearm.xRot = mix(this.leftForearm.xRot, -0.045F, recoil);
                this.leftForearm.yRot = mix(this.leftForearm.yRot, 0.0F, recoil);
                this.leftForearm.zRot = mix(this.leftForearm.zRot, 0.0F, recoil);
                this.leftHand.xRot = mix(this.leftHand.xRot, 0.04F, recoil);
                this.leftHand.yRot = mix(this.leftHand.yRot, 0.09F, recoil);
                this.rightArm.xRot -= recoil * 0.05F;
                this.rightForearm.xRot -= recoil * 0.07F;
            } else {
                this.rightArm.xRot = mix(this.rightArm.xRot, -1.83F, recoil);
                this.rightArm.yRot = mix(this.rightArm.yRot, -0.02F, recoil);
                this.rightArm.zRot = mix(this.rightArm.zRot, 0.02F, recoil);
                this.rightArm.z -= 1.48F * recoil;
                this.rightForearm.xRot = mix(this.rightForearm.xRot, -0.055F, recoil);
                this.rightForearm.yRot = mix(this.rightForearm.yRot, 0.0F, recoil);
                this.rightForearm.zRot = mix(this.rightForearm.zRot, 0.0F, recoil);
                this.rightHand.xRot = mix(this.rightHand.xRot, 0.04F, recoil);
                this.rightHand.yRot = mix(this.rightHand.yRot, -0.09F, recoil);
                this.leftArm.xRot -= recoil * 0.05F;
                this.leftForearm.xRot -= recoil * 0.07F;
            }
            // The head counters the torso yaw only after all recoil twists are applied.
            this.head.yRot -= this.torso.yRot * 0.29F;
        } else if (state.action == 5) {
            float charge = Mth.sin(progress * 3.1415927F);
            this.torso.xRot -= charge * 0.12F;
            this.head.xRot -= charge * 0.12F;
            this.leftArm.xRot -= charge * 0.24F;
            this.rightArm.xRot -= charge * 0.24F;
            this.leftForearm.xRot += charge * 0.15F;
            this.rightForearm.xRot += charge * 0.15F;
            this.lowerJaw.xRot += charge * 0.34F;
        } else if (state.action == 6) {
            this.torso.xRot = 0.18F + idleSide * 0.030F;
            this.torso.yRot = idleSide * 0.040F;
            this.head.xRot = -0.25F;
            this.rightArm.xRot = -1.20F;
            this.rightArm.yRot = 0.13F;
            this.rightForearm.xRot = -0.38F;
            this.leftArm.xRot = -1.01F;
            this.leftArm.zRot = -0.20F;
            this.leftForearm.xRot = -0.62F;
            this.rightHand.xRot = -0.09F;
            this.shamanStaff.zRot = -0.17F + idleSide * 0.045F;
            this.lowerJaw.xRot = 0.15F;
        }

        // A visible staff outside action 6 means action 0, 4 or 5. The right arm is then forced
        // into a lowered staff hold, discarding whatever the branch above wrote to that arm,
        // forearm and hand.
        if (shamanOrc && this.shamanStaff.visible && state.action != 6) {
            this.rightArm.xRot = -0.42F + legPose * 0.15F;
            this.rightForearm.xRot = -0.24F;
            this.rightHand.xRot = -0.06F;
        }
        // Rage adds a head shake and spreads both arms outward by 0.04 on top of whatever pose was
        // reached.
        if (state.raging) {
            this.head.zRot += Mth.sin(time * 0.54F) * 0.018F;
            this.leftArm.zRot += 0.04F;
            this.rightArm.zRot -= 0.04F;
            this.lowerJaw.xRot += 0.07F;
        }
        // ironOrc is true here only for variant 2, since captains returned earlier, and the
        // damping scales the final leg angle to 86%, including angles set by actions 2 and 3.
        if (ironOrc) {
            this.leftLeg.xRot *= 0.86F;
            this.rightLeg.xRot *= 0.86F;
        }
        // Hurt offsets come last, so they apply over every action.
        if (state.hurt) {
            this.torso.xRot -= 0.13F;
            this.torso.zRot += Mth.sin(time * 1.65F) * 0.085F;
            this.head.zRot -= 0.08F;
        }
        // The rig runs only after this model's own pose is complete; captains never reach this
        // call.
        this.remake.animate(state);
    }
}
