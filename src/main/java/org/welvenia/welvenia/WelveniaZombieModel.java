/*
 * Poses the zombie model from a render state by showing the parts of one variant and then layering
 * adjustments in a fixed order: base walk and idle motion, variant tweaks, aggressive guard, hurt
 * shake, low-health slump, a strike swing, and finally the shared rig. Later steps either add to
 * or overwrite angles set earlier, so reordering them changes the pose. The constructor needs
 * every named child in the part tree, nested as looked up.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public final class WelveniaZombieModel extends EntityModel<WelveniaZombieRenderState> {
    /**
     * Built from the same root and animated last, after every pose below.
     */
    private final WelveniaCommonMobRemake.Rig remake;
    private final ModelPart pelvis;
    private final ModelPart torso;
    private final ModelPart chestRag;
    private final ModelPart ribs;
    private final ModelPart head;
    private final ModelPart jaw;
    private final ModelPart leftArm;
    private final ModelPart leftForearm;
    private final ModelPart rightArm;
    private final ModelPart rightForearm;
    private final ModelPart leftLeg;
    private final ModelPart leftShin;
    private final ModelPart rightLeg;
    private final ModelPart rightShin;

    // 좀비 전용 이상 변이 파츠.
    private final ModelPart scarTissue;
    private final ModelPart twistedSpine;
    private final ModelPart twistedShoulderBone;
    private final ModelPart rottenGrowth;
    private final ModelPart rottenDrip;
    private final ModelPart armorChest;
    private final ModelPart armorLeftShoulder;
    private final ModelPart armorRightShoulder;
    private final ModelPart armorKnee;

    public WelveniaZombieModel(ModelPart root) {
        super(root);
        this.remake = new WelveniaCommonMobRemake.Rig(root, "zombie");
        this.pelvis = root.getChild("pelvis");
        this.torso = root.getChild("torso");
        this.chestRag = torso.getChild("chest_rag");
        this.ribs = torso.getChild("ribs");
        this.scarTissue = torso.getChild("scar_tissue");
        this.twistedSpine = torso.getChild("twisted_spine");
        this.rottenGrowth = torso.getChild("rotten_growth");
        this.armorChest = torso.getChild("armor_chest");
        this.head = root.getChild("head");
        this.jaw = head.getChild("jaw");
        this.leftArm = root.getChild("left_arm");
        this.leftForearm = leftArm.getChild("left_forearm");
        this.armorLeftShoulder = leftArm.getChild("armor_left_shoulder");
        this.rottenDrip = leftForearm.getChild("rotten_drip");
        this.rightArm = root.getChild("right_arm");
        this.rightForearm = rightArm.getChild("right_forearm");
        this.twistedShoulderBone = rightArm.getChild("twisted_shoulder_bone");
        this.armorRightShoulder = rightArm.getChild("armor_right_shoulder");
        this.leftLeg = root.getChild("left_leg");
        this.leftShin = leftLeg.getChild("left_shin");
        this.rightLeg = root.getChild("right_leg");
        this.rightShin = rightLeg.getChild("right_shin");
        this.armorKnee = rightShin.getChild("armor_knee");
    }

    @Override
    public void setupAnim(WelveniaZombieRenderState state) {
        // Variants 1 to 4 each show their own parts only, and variant 0 shows none.
        scarTissue.visible = state.variant == 1;
        twistedSpine.visible = state.variant == 2;
        twistedShoulderBone.visible = state.variant == 2;
        rottenGrowth.visible = state.variant == 3;
        rottenDrip.visible = state.variant == 3;
        armorChest.visible = state.variant == 4;
        armorLeftShoulder.visible = state.variant == 4;
        armorRightShoulder.visible = state.variant == 4;
        armorKnee.visible = state.variant == 4;

        // Walk speed is capped at 1 so fast movement cannot exaggerate the swing.
        float s = Math.min(1.0F, state.walkAnimationSpeed);
        float walk = state.walkAnimationPos * 0.65F;
        // At walk position 0 and full speed, stride is cos(0) * 0.64 = 0.64 radians, which drives
        // the legs and arms in opposite phase.
        float stride = Mth.cos(walk) * 0.64F * s;
        float idle = Mth.sin(state.ageInTicks * 0.105F) * 0.022F;
        float sway = Mth.sin(state.ageInTicks * 0.12F) * 0.018F;

        torso.xRot = 0.08F + Math.abs(Mth.sin(walk)) * 0.026F * s + idle;
        torso.yRot = 0.0F;
        torso.zRot = sway;
        pelvis.zRot = -sway * 0.48F;

        leftLeg.xRot = stride;
        rightLeg.xRot = -stride * 0.88F;
        // Each shin bends only while its leg swings back, which is why negative values are clamped
        // to zero.
        leftShin.xRot = Math.max(0.0F, -stride) * 0.38F;
        rightShin.xRot = Math.max(0.0F, stride) * 0.46F;

        leftArm.xRot = -stride * 0.34F - 0.12F;
        rightArm.xRot = stride * 0.30F - 0.18F;
        leftArm.zRot = -0.075F;
        rightArm.zRot = 0.100F;
        leftForearm.xRot = -0.14F;
        rightForearm.xRot = -0.20F;

        // Degrees become radians, and the head follows only 42% of the yaw and 34% of the pitch.
        head.yRot = state.yRot * ((float) Math.PI / 180F) * 0.42F;
        head.xRot = 0.055F + state.xRot * ((float) Math.PI / 180F) * 0.34F;
        head.zRot = -0.045F + sway * 0.55F;
        jaw.xRot = 0.18F + Mth.sin(state.ageInTicks * 0.155F) * 0.035F;

        chestRag.zRot = Mth.sin(state.ageInTicks * 0.075F) * 0.020F;
        ribs.zRot = Mth.sin(state.ageInTicks * 0.090F) * 0.008F;

        // --- 변이별 애니메이션 차이 ---
        if (state.variant == 2) { torso.xRot += 0.18F; torso.zRot -= 0.12F; head.zRot += 0.17F; rightArm.zRot += 0.28F; rightForearm.xRot -= 0.32F; leftLeg.xRot *= 1.12F; }
        if (state.variant == 4) { leftArm.xRot *= 0.80F; rightArm.xRot *= 0.80F; leftLeg.xRot *= 0.82F; rightLeg.xRot *= 0.82F; torso.xRot -= 0.025F; }

        // The guard sets arm pitch outright, discarding the walk swing and variant 4's arm
        // scaling, and holds the jaw open.
        if (state.aggressive) {
            float guard = Mth.sin(state.ageInTicks * 0.3F) * 0.07F;
            leftArm.xRot = -1.02F + guard;
            rightArm.xRot = -0.92F - guard;
            leftForearm.xRot = -0.26F;
            rightForearm.xRot = -0.34F;
            torso.xRot += 0.095F;
            head.xRot += 0.085F;
            jaw.xRot = 0.34F;
        }
        if (state.hurt) {
            torso.zRot += Mth.sin(state.ageInTicks * 1.7F) * 0.10F;
            head.zRot -= 0.10F;
            leftArm.zRot -= 0.14F;
            rightArm.zRot += 0.14F;
        }
        // Below 35% health the torso and head slump further forward.
        if (state.healthRatio < 0.35F) {
            torso.xRot += 0.085F;
            head.xRot += 0.065F;
        }

        float strike = WelveniaSoldierClient.strike(state);
        // The swing peaks halfway: at strike 0.5, cut is sin(pi/2) = 1, so the right arm reaches
        // -1.80, overriding the guard pose.
        if (strike > 0.0F) {
            float cut = (float) Math.sin(strike * Math.PI);
            rightArm.xRot = -0.45F - cut * 1.35F;
            rightForearm.xRot = -0.20F - cut * 0.25F;
            torso.yRot = -cut * 0.15F;
            head.xRot += cut * 0.045F;
        }

        remake.animate(state);
    }

}
