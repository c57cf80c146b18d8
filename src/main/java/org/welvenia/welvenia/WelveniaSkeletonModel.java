/*
 * Poses the skeleton every frame from its render state. The constructor looks up named parts from
 * the baked tree, keeping the nesting of bow under left forearm and shins under legs. setupAnim
 * first sets variant visibility and writes a base pose with walk swing and breathing. It then
 * layers adjustments in a fixed order: alert, aiming, recoil, the variant 1 tilt, rusted
 * stiffness, hurt shake and death slump. Later layers either add to or overwrite earlier values,
 * so reordering them changes the result. The shared Rig receives the same state after all of these
 * steps.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public final class WelveniaSkeletonModel extends EntityModel<WelveniaSkeletonRenderState> {

    private final WelveniaCommonMobRemake.Rig remake;
    private final ModelPart pelvis, torso, ribs, head, jaw, neck, hipRag, quiver;
    private final ModelPart leftArm, leftForearm, rightArm, rightForearm, bow, nockedArrow, upperString, lowerString;
    private final ModelPart leftLeg, leftShin, rightLeg, rightShin;
    private final ModelPart crackPlate, rustHelmet, rustShoulder, rustChest, rustShield, leftEye, rightEye;

    public WelveniaSkeletonModel(ModelPart root) {
        super(root);
        this.remake = new WelveniaCommonMobRemake.Rig(root, "skeleton");

        // Each name must exist under the stated parent in the layer's tree, or getChild fails and
        // the model cannot be constructed.
        this.pelvis = root.getChild("pelvis");
        this.torso = root.getChild("torso");
        this.ribs = this.torso.getChild("ribs");
        this.neck = this.torso.getChild("neck");
        this.hipRag = this.pelvis.getChild("hip_rag");
        this.quiver = this.torso.getChild("quiver");

        this.head = root.getChild("head");
        this.jaw = this.head.getChild("jaw");
        this.crackPlate = this.head.getChild("crack_plate");
        this.rustHelmet = this.head.getChild("rust_helmet");
        this.leftEye = this.head.getChild("left_eye");
        this.rightEye = this.head.getChild("right_eye");

        this.leftArm = root.getChild("left_arm");
        this.leftForearm = this.leftArm.getChild("left_forearm");
        this.bow = this.leftForearm.getChild("bow");
        this.upperString = this.bow.getChild("upper_string");
        this.lowerString = this.bow.getChild("lower_string");
        this.nockedArrow = this.bow.getChild("nocked_arrow");

        this.rightArm = root.getChild("right_arm");
        this.rightForearm = this.rightArm.getChild("right_forearm");

        this.leftLeg = root.getChild("left_leg");
        this.leftShin = this.leftLeg.getChild("left_shin");
        this.rightLeg = root.getChild("right_leg");
        this.rightShin = this.rightLeg.getChild("right_shin");

        this.rustShoulder = this.torso.getChild("rust_shoulder");
        this.rustChest = this.torso.getChild("rust_chest");
        this.rustShield = this.torso.getChild("rust_shield");
    }

    @Override
    public void setupAnim(WelveniaSkeletonRenderState state) {
        // Variant 1 shows only the crack plate and variant 2 only the rust pieces; variant 0 shows
        // neither. The eyes hide once death time reaches 9. The nocked arrow shows only while
        // aggressive, with no recoil left and not dying.
        boolean rusted = state.variant == 2;
        this.crackPlate.visible = state.variant == 1;
        this.rustHelmet.visible = rusted;
        this.rustShoulder.visible = rusted;
        this.rustChest.visible = rusted;
        this.rustShield.visible = rusted;
        this.leftEye.visible = state.deathTime < 9.0F;
        this.rightEye.visible = state.deathTime < 9.0F;
        this.nockedArrow.visible = state.aggressive && state.shotTicks == 0 && state.deathTime <= 0.0F;

        // Speed is capped at 1, so the legs swing at most ±0.6 radians. For example, at position 0
        // with speed 1 the left leg sits at 0.6 and the right at −0.6.
        float speed = Math.min(1.0F, state.walkAnimationSpeed);
        float position = state.walkAnimationPos * 0.75F;
        float walk = Mth.cos(position) * 0.6F * speed;

        float age = state.ageInTicks;
        float breath = Mth.sin(age * 0.13F) * 0.012F;
        // Degrees to radians, then the head follows 57% of the yaw and 45% of the pitch: a yaw of
        // 30° turns the head about 0.30 radians.
        float turn = state.yRot * 0.017453292F * 0.57F;
        float nod = state.xRot * 0.017453292F * 0.45F;

        // Every rotation is written explicitly here, so each += below starts from a fresh base
        // this frame rather than from last frame's value.
        this.pelvis.xRot = 0.0F;
        this.pelvis.yRot = 0.0F;
        this.pelvis.zRot = -breath * 0.52F;

        this.torso.xRot = 0.035F + Mth.abs(walk) * 0.025F;
        this.torso.yRot = 0.0F;
        this.torso.zRot = breath;

        this.ribs.xRot = 0.0F;
        this.ribs.yRot = 0.0F;
        this.ribs.zRot = breath * 0.42F;
        this.neck.xRot = 0.0F;
        this.neck.zRot = -breath * 0.35F;

        this.hipRag.xRot = 0.03F + Math.abs(walk) * 0.065F;
        this.hipRag.zRot = 0.02F + Mth.sin(position * 0.82F) * speed * 0.075F;

        this.quiver.xRot = 0.16F + Mth.sin(age * 0.11F) * 0.016F;
        this.quiver.zRot = -0.23F + Mth.sin(age * 0.105F) * 0.018F;

        this.head.xRot = 0.015F + nod;
        this.head.yRot = turn;
        this.head.zRot = -0.025F + breath;
        this.jaw.xRot = 0.12F + Mth.sin(age * 0.17F) * 0.018F;
        this.jaw.zRot = 0.025F;

        this.leftLeg.xRot = walk;
        this.rightLeg.xRot = -walk;
        this.leftLeg.zRot = -0.035F;
        this.rightLeg.zRot = 0.035F;
        // Each shin bends only while its leg swings back. At walk −0.6 the left shin bends 0.18
        // and the right stays straight.
        this.leftShin.xRot = Math.max(0.0F, -walk) * 0.30F;
        this.rightShin.xRot = Math.max(0.0F, walk) * 0.30F;

        this.leftArm.xRot = -walk * 0.31F - 0.08F;
        this.rightArm.xRot = walk * 0.28F - 0.08F;
        this.leftArm.yRot = 0.0F;
        this.rightArm.yRot = 0.0F;
        this.leftArm.zRot = -0.06F;
        this.rightArm.zRot = 0.06F;
        this.leftForearm.xRot = -0.08F;
        this.rightForearm.xRot = -0.08F;
        this.leftForearm.yRot = 0.0F;
        this.rightForearm.yRot = 0.0F;
        this.leftForearm.zRot = 0.0F;
        this.rightForearm.zRot = 0.0F;
        this.bow.xRot = 1.63F;
        this.bow.yRot = -1.41F;
        this.bow.zRot = -1.57F;
        this.upperString.zRot = -0.045F;
        this.lowerString.zRot = 0.045F;
        this.nockedArrow.xRot = 0.0F;
        this.nockedArrow.yRot = 0.0F;
        this.nockedArrow.zRot = 0.0F;
        // 2.43 is the arrow's resting position on the bow; the aiming pose moves it back from here
        // as the draw increases.
        this.nockedArrow.x = 2.43F;
        this.nockedArrow.y = 0.0F;
        this.nockedArrow.z = 0.0F;

        // Twelve alert ticks give full strength and six give half: at alert 0.5 the head lifts
        // 0.11 and the left arm rises 0.25.
        float alert = Mth.clamp(state.alertTicks / 12.0F, 0.0F, 1.0F);

        if (alert > 0.0F) {
            this.head.xRot -= alert * 0.22F;
            this.head.yRot += alert * 0.16F;
            this.torso.zRot += alert * 0.07F;
            this.leftArm.xRot -= alert * 0.50F;
            this.jaw.xRot += alert * 0.12F;
        }
        
        // The aiming pose replaces the arm, forearm and bow values outright, discarding the alert
        // lift of the left arm. At draw 0.5 the strings open to ±0.09, the arrow moves to x 2.90
        // and the right arm's xRot is −1.0345.
        if (state.aggressive) {
            float aim = Mth.clamp(state.drawProgress, 0.0F, 1.0F);

            this.torso.xRot += 0.035F;
            this.torso.yRot = -0.10F;

            // While aiming, the stride shrinks to 55% of the walk swing.
            this.leftLeg.xRot *= 0.55F;
            this.rightLeg.xRot *= 0.55F;

            this.leftArm.xRot = -0.748F;
            this.leftArm.yRot = 0.005F;
            this.leftArm.zRot = 0.037F;

            this.leftForearm.xRot = -1.318F;
            this.leftForearm.yRot = 0.19F;
            this.leftForearm.zRot = 0.209F;

            this.bow.xRot = 1.355F;
            this.bow.yRot = 0.489F;
            this.bow.zRot = -1.896F;

            float string = 0.035F + 0.11F * aim;
            this.upperString.zRot = -string;
            this.lowerString.zRot = string;
            this.nockedArrow.x = 2.43F + 0.94F * aim;

            this.rightArm.xRot = Mth.lerp(aim, -0.91F, -1.159F);
            this.rightArm.yRot = Mth.lerp(aim, -0.28F, -0.46F);
            this.rightArm.zRot = Mth.lerp(aim, 0.20F, 0.361F);

            this.rightForearm.xRot = Mth.lerp(aim, -1.15F, -1.562F);
            this.rightForearm.yRot = Mth.lerp(aim, -0.48F, -0.669F);
            this.rightForearm.zRot = Mth.lerp(aim, 0.04F, 0.084F);

            this.jaw.xRot = 0.13F;
        }

        if (state.shotTicks > 0) {
            // Recoil is added on top of whatever pose is set: seven ticks give full recoil and one
            // tick gives one seventh of it.
            float recoil = state.shotTicks / 7.0F;
            this.rightArm.xRot += 0.18F * recoil;
            this.rightForearm.xRot += 0.24F * recoil;
            this.leftArm.xRot -= 0.10F * recoil;
            this.bow.zRot += 0.16F * recoil;
            this.torso.yRot += 0.13F * recoil;
            this.jaw.xRot += 0.055F * recoil;
        }

        if (state.variant == 1) {
            this.head.zRot -= 0.035F;
            this.jaw.zRot += 0.03F;
        }

        if (rusted) {
            this.torso.xRot += 0.05F;
            // Rusted skeletons stride at 83%; combined with aiming, that is about 46% of the
            // normal swing.
            this.leftLeg.xRot *= 0.83F;
            this.rightLeg.xRot *= 0.83F;
            this.leftArm.zRot -= 0.08F;
        }

        if (state.hurt) {
            // A fast sine at 1.35 radians per tick shakes the torso by up to 0.11 while the hurt
            // flag is set.
            this.torso.zRot += Mth.sin(age * 1.35F) * 0.11F;
            this.head.zRot -= 0.12F;
            this.jaw.xRot += 0.14F;
            this.leftArm.zRot -= 0.16F;
            this.rightArm.zRot += 0.16F;
        }

        if (state.deathTime > 0.0F) {
            // Death time 19 is the fully slumped pose, and 9.5 gives half, for example a head xRot
            // of 0.175. These are assignments, so they discard earlier layers for these parts.
            // Values not set here, such as head yaw or the arrow position, keep what earlier steps
            // wrote.
            float death = Mth.clamp(state.deathTime / 19.0F, 0.0F, 1.0F);

            this.head.xRot = 0.35F * death;
            this.head.zRot = -0.18F * death;
            this.torso.xRot = 0.15F + death * 0.28F;
            this.torso.zRot = death * 0.16F;
            this.jaw.xRot = 0.40F * death;

            this.leftArm.xRot = -0.23F + death * 0.70F;
            this.rightArm.xRot = -0.22F + death * 0.86F;
            this.leftArm.zRot = -death * 0.58F;
            this.rightArm.zRot = death * 0.58F;
            this.leftForearm.xRot = death * 0.55F;
            this.rightForearm.xRot = death * 0.63F;
            this.leftLeg.xRot = death * 0.38F;
            this.rightLeg.xRot = -death * 0.42F;
            this.leftShin.xRot = death * 0.55F;
            this.rightShin.xRot = death * 0.52F;
            this.bow.zRot = death * 0.48F;
        }
        this.remake.animate(state);
    }
}
