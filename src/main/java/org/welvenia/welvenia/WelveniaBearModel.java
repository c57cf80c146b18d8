/*
 * Poses the bear model each frame from its render state. A base pose is built from the walk cycle,
 * breathing and sway; the current synced action then overrides parts of it, enraged jitter is
 * added, and the state goes to the shared rig last. Action progress p runs from 0 at the start of
 * an action to 1 at its end: it comes from remaining ticks over duration and is smoothed by ease.
 * Each action splits p into overlapping phases. The boss flag toggles boss-only parts and selects
 * different slam and roar poses.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public final class WelveniaBearModel extends EntityModel<WelveniaBearRenderState> {
    private final WelveniaCommonMobRemake.Rig remake;
    private final ModelPart body;
    private final ModelPart hump;
    private final ModelPart head;
    private final ModelPart jaw;
    private final ModelPart leftEar;
    private final ModelPart rightEar;
    private final ModelPart leftFront;
    private final ModelPart rightFront;
    private final ModelPart leftRear;
    private final ModelPart rightRear;
    private final ModelPart tail;
    private final ModelPart bossScars;
    private final ModelPart bossRidge;
    private final ModelPart bossNecklace;

    public WelveniaBearModel(ModelPart root) {
        super(root);
        // The rig is built from the same root under the key "bear" and is animated after this
        // model's own pose is written.
        remake = new WelveniaCommonMobRemake.Rig(root, "bear");
        body = root.getChild("body");
        hump = body.getChild("hump");
        head = root.getChild("head");
        jaw = head.getChild("jaw");
        leftEar = head.getChild("left_ear");
        rightEar = head.getChild("right_ear");
        leftFront = root.getChild("left_front_leg");
        rightFront = root.getChild("right_front_leg");
        leftRear = root.getChild("left_rear_leg");
        rightRear = root.getChild("right_rear_leg");
        tail = root.getChild("tail");
        bossScars = head.getChild("boss_scars");
        bossRidge = body.getChild("boss_ridge");
        bossNecklace = body.getChild("boss_necklace");
    }

    /**
     * Smoothstep: clamps to 0..1, then computes 3v² - 2v³, so ease(0.25) = 0.15625 and inputs
     * outside the range hold at 0 or 1. Phase curves below pass (p - start) / length to get a ramp
     * that begins at start and finishes at start + length.
     */
    private static float ease(float value) {
        float v = Mth.clamp(value, 0.0F, 1.0F);
        return v * v * (3.0F - 2.0F * v);
    }

    @Override
    public void setupAnim(WelveniaBearRenderState state) {
        bossScars.visible = state.boss;
        bossRidge.visible = state.boss;
        bossNecklace.visible = state.boss;

        // Walk frequency and leg amplitude are lower for bosses, giving a slower, heavier stride.
        float speed = Mth.clamp(state.walkAnimationSpeed, 0.0F, 1.0F);
        float walk = state.walkAnimationPos * (state.boss ? 0.49F : 0.58F);
        float leg = Mth.cos(walk) * speed * (state.boss ? 0.48F : 0.54F);
        float bodyBob = Mth.sin(walk * 2.0F) * speed * (state.boss ? 0.12F : 0.085F);
        float breath = Mth.sin(state.ageInTicks * 0.09F);
        float sway = Mth.sin(state.ageInTicks * 0.055F);

        body.y = 11.8F + bodyBob + breath * 0.1F;
        body.z = 2.0F;
        // The body pitches slightly forward in proportion to the size of the leg swing, whichever
        // way the legs move.
        body.xRot = 0.015F + Mth.abs(leg) * 0.045F;
        body.yRot = sway * 0.018F;
        body.zRot = sway * 0.018F;
        hump.xRot = breath * 0.012F;

        head.y = 8.8F + bodyBob * 0.58F;
        head.z = -8.6F;
        // 0.017453292 converts degrees to radians; the head follows only part of the look angles.
        head.xRot = state.xRot * 0.017453292F * 0.36F + breath * 0.022F;
        head.yRot = state.yRot * 0.017453292F * 0.55F + sway * 0.025F;
        head.zRot = sway * 0.018F;
        // The enraged jaw is a fixed 0.18; only the calm jaw breathes, because the breath term
        // belongs to the else operand.
        jaw.xRot = state.enraged ? 0.18F : 0.04F + breath * 0.018F;

        leftEar.zRot = -0.06F + sway * 0.028F;
        rightEar.zRot = 0.06F - sway * 0.028F;
        leftFront.y = 13.3F;
        rightFront.y = 13.3F;
        leftFront.z = -4.65F;
        rightFront.z = -4.65F;
        // Front legs swing opposite each other, and each rear leg follows its diagonal front leg
        // at 0.81, so left front and right rear move together.
        leftFront.xRot = leg;
        rightFront.xRot = -leg;
        leftRear.xRot = -leg * 0.81F;
        rightRear.xRot = leg * 0.81F;
        leftFront.zRot = -0.028F;
        rightFront.zRot = 0.028F;
        leftRear.zRot = -0.025F;
        rightRear.zRot = 0.025F;
        tail.xRot = 0.15F + sway * 0.07F;
        tail.yRot = sway * 0.08F;
        bossRidge.xRot = breath * 0.015F;
        bossNecklace.xRot = breath * 0.012F;

        // Example: 6 ticks left of a 15-tick swipe gives 1 - 6/15 = 0.6, and ease(0.6) = 0.648.
        // The max with 1 keeps the divisor positive.
        float p = ease(1.0F - state.actionTicks / Math.max(1.0F, state.actionDuration));
        if (state.action == WelveniaBearEntity.WARNING) {
            head.xRot = -0.1F + p * 0.22F;
            jaw.xRot = 0.16F + p * 0.11F;
            body.xRot = -0.02F - p * 0.065F;
            leftFront.xRot = -0.08F;
            rightFront.xRot = -0.08F;
        } else if (state.action == WelveniaBearEntity.SWIPE) {
            float windup = ease(p / 0.36F);
            float swing = ease((p - 0.44F) / 0.18F);
            float recover = ease((p - 0.71F) / 0.25F);
            ModelPart paw = state.leftPaw ? leftFront : rightFront;
            ModelPart opposite = state.leftPaw ? rightFront : leftFront;
            paw.xRot = -0.53F * windup - 0.77F * swing + 1.30F * recover;
            paw.zRot = state.leftPaw ? -0.20F : 0.20F;
            opposite.xRot = -0.12F;
            body.yRot = (state.leftPaw ? 1.0F : -1.0F) * (0.02F + 0.12F * swing - 0.12F * recover);
            head.xRot = -0.07F + swing * 0.12F;
            jaw.xRot = 0.18F;
        } else if (state.action == WelveniaBearEntity.SLAM && !state.boss) {
            float windup = ease(p / 0.35F);
            float lift = ease((p - 0.38F) / 0.25F);
            float slam = ease((p - 0.72F) / 0.28F);
            float impact = Mth.sin(ease((p - 0.63F) / 0.37F) * Mth.PI);
            float side = state.leftPaw ? 1.0F : -1.0F;
            ModelPart leadPaw = state.leftPaw ? leftFront : rightFront;
            ModelPart trailPaw = state.leftPaw ? rightFront : leftFront;

            leadPaw.xRot = Mth.lerp(slam, -0.10F - 0.93F * windup + 1.16F * lift, -0.10F);
            trailPaw.xRot = Mth.lerp(slam, -0.10F + 0.04F * windup - 0.02F * lift, -0.10F);
            // These add to the base roll set earlier in this call, so the resting tilt stays under
            // the offset.
            leadPaw.zRot += side * (0.05F * windup - 0.03F * lift) * (1.0F - slam);
            trailPaw.zRot -= side * (0.025F * windup - 0.015F * lift) * (1.0F - slam);
            body.y = 11.8F + breath * 0.1F + (-0.30F * windup + 0.70F * lift) * (1.0F - slam) - 0.10F * impact;
            body.xRot = Mth.lerp(slam, body.xRot - 0.10F * windup + 0.24F * lift - 0.045F * impact, 0.05F);
            body.yRot += side * (0.045F * windup - 0.035F * lift) * (1.0F - slam);
            body.zRot += side * (0.060F * windup - 0.040F * lift) * (1.0F - slam);
            head.xRot = Mth.lerp(slam, head.xRot - 0.09F * windup + 0.24F * lift - 0.04F * impact, 0.11F);
            jaw.xRot = Mth.lerp(slam, jaw.xRot + 0.13F * windup + 0.06F * lift, 0.04F + breath * 0.018F);
        } else if (state.action == WelveniaBearEntity.SLAM) {
            float lift = ease(p / 0.45F);
            float down = ease((p - 0.44F) / 0.20F);
            float recover = ease((p - 0.75F) / 0.24F);
            leftFront.xRot = -0.92F * lift + 0.98F * down - 0.06F * recover;
            rightFront.xRot = leftFront.xRot;
            body.y = 11.8F - lift * 0.95F + down * 1.6F - recover * 0.65F;
            body.xRot = -lift * 0.19F + down * 0.35F - recover * 0.12F;
            head.xRot = -0.16F + down * 0.34F;
            jaw.xRot = 0.24F;
        } else if (state.action == WelveniaBearEntity.CHARGE) {
            float units = ease((p - 0.51F) / 0.12F);
            body.xRot = -0.08F + units * 0.19F;
            head.xRot = -0.10F + units * 0.18F;
            jaw.xRot = 0.25F;
            leftFront.xRot = -0.16F + leg * (1.0F + units * 0.5F);
            rightFront.xRot = -0.16F - leg * (1.0F + units * 0.5F);
            leftRear.xRot = -leg * (0.9F + units * 0.45F);
            rightRear.xRot = leg * (0.9F + units * 0.45F);
        } else if (state.action == WelveniaBearEntity.ROAR) {
            // The long boss roar needs a duration of at least 48 ticks. Each phase is a pulse
            // built as one ramp minus a later one: raise climbs to 1 by p 0.12, then falls back to
            // 0 between 0.14 and 0.26.
            if (state.boss && state.actionDuration >= 48.0F) {
                float raise = ease(p / 0.12F) - ease((p - 0.14F) / 0.12F);
                float lunge = ease((p - 0.10F) / 0.24F) - ease((p - 0.80F) / 0.15F);
                float roar = ease((p - 0.36F) / 0.08F) - ease((p - 0.74F) / 0.11F);
                float recover = ease((p - 0.84F) / 0.08F) - ease((p - 0.965F) / 0.035F);
                // jawShake oscillates with age, but only while roar is above 0.
                float jawShake = Mth.sin(state.ageInTicks * 0.72F) * roar;

                body.y = 11.8F + 0.34F * raise - 1.52F * lunge + 0.28F * recover;
                body.z = 2.0F + lunge * 0.70F;
                body.xRot = 0.09F * raise - lunge * 0.76F + recover * 0.12F + jawShake * 0.01F;
                body.zRot = Mth.sin(state.ageInTicks * 0.10F) * lunge * 0.012F;

                head.y = 8.8F + raise * 0.42F - lunge * 3.15F + recover * 0.18F;
                head.z = -8.6F + lunge * 0.78F;
                head.xRot = 0.08F * raise - lunge * 0.44F + roar * 0.07F - jawShake * 0.02F;
                // Keeps about a third of the look yaw computed above while this roar plays.
                head.yRot *= 0.32F;
                jaw.xRot = 0.05F + roar * 1.08F + lunge * 0.12F + Math.abs(jawShake) * 0.035F;

                leftFront.y = 13.3F - lunge * 2.75F + recover * 0.25F;
                rightFront.y = leftFront.y;
                leftFront.z = -4.65F + lunge * 0.58F;
                rightFront.z = leftFront.z;
                leftFront.xRot = -lunge * 1.23F + recover * 0.18F;
                rightFront.xRot = leftFront.xRot;
                leftFront.zRot = -0.03F - lunge * 0.27F;
                rightFront.zRot = 0.03F + lunge * 0.27F;
                leftRear.xRot = lunge * 0.13F - recover * 0.04F;
                rightRear.xRot = lunge * 0.13F - recover * 0.04F;
                leftEar.zRot = -0.06F - roar * 0.09F;
                rightEar.zRot = 0.06F + roar * 0.09F;
            } else {
                // The shorter or non-boss roar rises over p 0 to 0.38 and falls over 0.69 to 0.93,
                // rearing the body and opening the jaw.
                float windup = ease(p / 0.38F);
                float release = ease((p - 0.69F) / 0.24F);
                float roar = windup - release;
                body.xRot = -roar * 0.32F;
                head.xRot = -roar * 0.39F;
                head.y = 8.8F - roar * 1.35F;
                jaw.xRot = 0.16F + roar * 0.72F;
                leftFront.xRot = -roar * 0.64F;
                rightFront.xRot = -roar * 0.64F;
            }
        } else if (state.action == WelveniaBearEntity.RECOVER) {
            // settle is sin(p·π): 0 at both ends and 1 at mid-recovery. The body dips and returns
            // while the forepaws ease from -0.10 to 0.
            float settle = Mth.sin(p * Mth.PI);
            body.xRot = 0.05F + settle * 0.08F;
            head.xRot = 0.11F - p * 0.09F;
            leftFront.xRot = -0.10F * (1.0F - p);
            rightFront.xRot = -0.10F * (1.0F - p);
        }

        // Added after the action pose, so the jitter rides on top of whatever action is playing.
        if (state.enraged) {
            head.zRot += Mth.sin(state.ageInTicks * 0.25F) * 0.027F;
            hump.xRot += Mth.sin(state.ageInTicks * 0.18F) * 0.025F;
        }
        remake.animate(state);
    }
}
