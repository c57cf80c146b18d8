/*
 * Poses the deserter knight's part tree once per frame from a render state. Every part is first
 * reset. An idle stance is then laid down: breathing, a damped head look, and a walk cycle scaled
 * by walk speed. Next, the parts named for the current action code are overwritten. Finally, an
 * attack swing, a desperate sway and a hurt shake are added on top. The constructor caches parts
 * by the child names that the renderer's layer builds, so the two files must stay in step. Legs
 * hang from the root rather than the body, so body twists leave them in place.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public final class WelveniaDeserterKnightModel extends EntityModel<WelveniaDeserterKnightRenderState> {
    /**
     * Kept so setupAnim can reset every descendant part before posing.
     */
    private final ModelPart rootPart;
    private final ModelPart body;
    private final ModelPart chestPlate;
    private final ModelPart head;
    private final ModelPart visor;
    private final ModelPart cape;
    private final ModelPart capeLeft;
    private final ModelPart capeRight;
    private final ModelPart leftArm;
    private final ModelPart leftForearm;
    private final ModelPart rightArm;
    private final ModelPart rightForearm;
    private final ModelPart sword;
    private final ModelPart heldKnife;
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;
    private final ModelPart leftShin;
    private final ModelPart rightShin;

    public WelveniaDeserterKnightModel(ModelPart rootPart) {
        super(rootPart);
        this.rootPart = rootPart;
        // Each lookup path mirrors the nesting in createBodyLayer; for example, held_knife sits
        // under left_forearm, left_arm and body. Renaming or re-parenting a part there breaks the
        // lookup here.
        this.body = rootPart.getChild("body");
        this.chestPlate = this.body.getChild("chest_plate");
        this.cape = this.body.getChild("cape");
        this.capeLeft = this.cape.getChild("cape_left");
        this.capeRight = this.cape.getChild("cape_right");
        this.head = this.body.getChild("head");
        this.visor = this.head.getChild("visor");
        this.leftArm = this.body.getChild("left_arm");
        this.leftForearm = this.leftArm.getChild("left_forearm");
        this.heldKnife = this.leftForearm.getChild("held_knife");
        this.rightArm = this.body.getChild("right_arm");
        this.rightForearm = this.rightArm.getChild("right_forearm");
        this.sword = this.rightForearm.getChild("sword");
        this.leftLeg = rootPart.getChild("left_leg");
        this.leftShin = this.leftLeg.getChild("left_shin");
        this.rightLeg = rootPart.getChild("right_leg");
        this.rightShin = this.rightLeg.getChild("right_shin");
    }

    @Override
    public void setupAnim(WelveniaDeserterKnightRenderState state) {
        // Resetting must come first. Later steps add to existing values (head.yRot -= 0.10F,
        // cape.xRot +=), and each action sets only some parts, so without it offsets would pile up
        // frame after frame.
        this.rootPart.getAllParts().forEach(ModelPart::resetPose);

        // Capped at 1 so a fast-moving mob never swings its legs past the 0.52 rad amplitude.
        float moving = Math.min(1.0F, state.walkAnimationSpeed);
        float phase = state.walkAnimationPos * 0.73F;
        // Example: moving 1 and cos(phase) = -1 give step -0.52. The left leg goes to -0.52 and
        // the right to 0.52. The left shin bends 0.52 * 0.28 ≈ 0.146 while the right shin stays at
        // 0, so each shin bends only on its own half of the cycle.
        float step = Mth.cos(phase) * 0.52F * moving;
        float time = state.ageInTicks;
        // Slow sway of ±0.018 rad with a period of about 2π / 0.075 ≈ 84 ticks.
        float breathing = Mth.sin(time * 0.075F) * 0.018F;

        this.body.xRot = 0.08F + breathing;
        this.body.yRot = -0.2F;
        this.body.zRot = -0.025F;
        this.chestPlate.yRot = 0.04F;
        // Look angles arrive in degrees and are converted to radians. They are then damped (0.42
        // pitch, 0.58 yaw), so the head follows the look only partly, around a small fixed bias.
        this.head.xRot = state.xRot * ((float) Math.PI / 180.0F) * 0.42F - 0.04F;
        this.head.yRot = state.yRot * ((float) Math.PI / 180.0F) * 0.58F + 0.10F;

        this.visor.xRot = -0.035F;
        this.cape.xRot = 0.1F + moving * 0.12F;
        this.capeLeft.xRot = Mth.sin(phase) * 0.05F * moving;
        this.capeRight.xRot = -Mth.sin(phase) * 0.04F * moving;
        this.capeLeft.zRot = -0.055F;
        this.capeRight.zRot = 0.08F;

        this.leftLeg.xRot = step;
        this.rightLeg.xRot = -step;
        this.leftShin.xRot = Math.max(0.0F, -step) * 0.28F;
        this.rightShin.xRot = Math.max(0.0F, step) * 0.28F;
        this.leftArm.xRot = -0.12F - step * 0.12F;
        this.leftArm.yRot = 0.10F;
        this.leftArm.zRot = 0.10F;
        this.leftForearm.xRot = -0.25F;
        this.leftForearm.yRot = -0.10F;
        this.rightArm.xRot = -0.25F + step * 0.10F;
        this.rightArm.yRot = -0.08F;
        this.rightArm.zRot = 0.08F;
        this.rightForearm.xRot = -0.18F;
        this.rightForearm.yRot = 0.0F;
        this.sword.xRot = -Mth.HALF_PI;
        this.sword.yRot = 0.0F;
        this.sword.zRot = -0.05F;

        int action = state.action;
        // Example: duration 20 and actionTicks 5 give remaining 14. The knife stays hidden until
        // remaining drops below 10, and it is hidden in every action other than 6.
        float remaining = Math.max(0.0F, state.actionDuration - state.actionTicks - 1.0F);
        this.heldKnife.visible = action == 6 && remaining < 10.0F;

        // Each branch replaces the idle values only for the parts it names; other parts keep the
        // walk pose. Actions 1, 4 and 6 derive t = remaining / duration clamped to 0..1. For
        // example, 14 / 20 = 0.7 gives action 1 body.yRot = -0.30 + 0.119 = -0.181. The max(1, …)
        // keeps the divisor non-zero.
        if (action == 1) {
            float t = Mth.clamp(remaining / Math.max(1.0F, state.actionDuration), 0.0F, 1.0F);
            this.body.yRot = -0.30F + t * 0.17F;
            this.rightArm.xRot = -0.55F - t * 0.26F;
            this.rightArm.yRot = -0.56F;
            this.rightForearm.xRot = -0.73F;
            this.sword.zRot = -0.23F;
            this.leftArm.xRot = -0.65F;
            this.head.yRot -= 0.10F;
        } else if (action == 2) {
            // Here t comes from WelveniaDeserterCombat.cutAngle, with the duration truncated to
            // int. Math.abs below keeps the cape lift non-negative whichever sign t has.
            float t = WelveniaDeserterCombat.cutAngle(remaining, (int) state.actionDuration);
            this.body.yRot = -0.20F + t * 0.30F;
            this.body.xRot = 0.12F;
            this.rightArm.xRot = -0.25F;
            this.rightArm.yRot = t * 0.90F;
            this.rightArm.zRot = -0.16F + t * 0.12F;
            this.rightForearm.xRot = -0.25F;
            this.sword.zRot = -0.18F + t * 0.12F;
            this.leftArm.xRot = -0.78F;
            this.leftArm.yRot = -t * 0.15F;
            this.leftForearm.xRot = -0.38F;
            this.leftLeg.xRot = -0.10F - t * 0.12F;
            this.rightLeg.xRot = 0.18F + t * 0.10F;
            this.cape.xRot += Math.abs(t) * 0.18F;
        } else if (action == 3) {
            this.body.yRot = -0.07F;
            this.body.xRot = 0.11F;
            this.rightArm.xRot = -1.18F;
            this.rightArm.yRot = -0.22F;
            this.rightForearm.xRot = -0.86F;
            this.rightForearm.yRot = 0.42F;
            this.sword.zRot = 0.30F;
            this.leftArm.xRot = -0.72F;
            this.leftForearm.xRot = -0.78F;
            this.head.xRot -= 0.08F;
        } else if (action == 4) {
            float t = Mth.clamp(remaining / Math.max(1.0F, state.actionDuration), 0.0F, 1.0F);
            this.body.xRot = 0.28F;
            // Body and right-arm yaw in this branch are driven by remaining through
            // WelveniaDeserterCombat.blend, with remaining / 4 as input.
            this.body.yRot = -0.36F + (float) WelveniaDeserterCombat.blend(0.0, 0.6, remaining / 4.0F);
            this.rightArm.xRot = -0.20F;
            this.rightArm.yRot = -0.62F + (float) WelveniaDeserterCombat.blend(0.0, 0.5, remaining / 4.0F);
            this.rightForearm.xRot = -0.05F;
            this.sword.xRot = -Mth.HALF_PI - 0.2F;
            this.leftArm.xRot = -0.92F;
            this.leftLeg.xRot = -0.28F;
            this.rightLeg.xRot = 0.48F;
            this.cape.xRot += 0.25F;
        } else if (action == 5) {
            this.body.zRot = 0.18F;
            this.body.yRot = -0.34F;
            this.leftArm.xRot = -0.78F;
            this.rightArm.xRot = -0.82F;
            this.rightForearm.xRot = -0.56F;
            this.leftLeg.xRot = -0.40F;
            this.rightLeg.xRot = 0.52F;
            this.cape.xRot += 0.30F;
            this.capeLeft.zRot -= 0.13F;
        } else if (action == 6) {
            float t = Mth.clamp(remaining / Math.max(1.0F, state.actionDuration), 0.0F, 1.0F);
            this.body.yRot = 0.08F;
            this.leftArm.xRot = -1.18F + t * 0.58F;
            this.leftArm.yRot = 0.18F;
            this.leftForearm.xRot = -0.28F;
            this.rightArm.xRot = -0.70F;
            this.rightForearm.xRot = -0.65F;
            this.head.yRot -= 0.12F;
        } else if (action == 7) {
            this.body.xRot = 0.16F;
            this.rightArm.xRot = -0.57F;
            this.rightForearm.xRot = -0.58F;
            this.leftArm.xRot = -0.54F;
        }

        float swing = WelveniaSoldierClient.strike(state);
        // Applied only when no action is active, so it never stacks on an action pose. Example:
        // swing 0.5 gives wave 1, adding 0.35 to body yaw, -0.65 to arm pitch and 0.70 to arm yaw.
        if (swing > 0.0F && action == 0) {
            float wave = Mth.sin(swing * (float) Math.PI);
            this.body.yRot += wave * 0.35F;
            this.rightArm.xRot -= wave * 0.65F;
            this.rightArm.yRot += wave * 0.70F;
        }
        // Added after the action block, so it layers onto whatever pose the action set.
        if (state.desperate) {
            this.body.xRot += 0.025F;
            this.head.zRot = Mth.sin(time * 0.14F) * 0.015F;
            this.capeLeft.zRot -= 0.025F;
        }
        if (state.hurt) {
            // Fast shake with a period of about 2π / 1.8 ≈ 3.5 ticks and an amplitude of 0.08 rad.
            this.body.zRot += Mth.sin(time * 1.8F) * 0.08F;
            this.head.zRot -= 0.08F;
        }
    }
}
