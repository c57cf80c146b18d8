/*
 * Builds and animates a four-legged creature model for the client renderer. createBodyLayer
 * defines the part tree on a 256x192 texture: a body carrying a head with two fanged jaws, a spine
 * ridge, side spikes, three-segment legs and a four-segment tail. The constructor looks up the
 * moving parts by the same child names. Each frame, setupAnim resets every part to its defined
 * pose, then layers on a walk and idle pose, an alert variant, one timed attack chosen by
 * state.action, a hurt flinch and a death slump. The attack helpers share progress, window and
 * smooth, which turn the action tick counter into eased 0..1 envelopes.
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

/**
 * Only parts that setupAnim or an attack helper moves are kept as fields. The shell, brows,
 * crowns, eyes, fangs, tusks, claws and spike tips are never looked up, so they only follow their
 * parents.
 */
public final class WelveniaSewerPredatorModel extends EntityModel<WelveniaSewerPredatorRenderState> {
    /**
     * Kept so setupAnim can reach every descendant through getAllParts and reset it before posing.
     */
    private final ModelPart rootPart;
    /**
     * Top-level empty group. setupAnim assigns its offset and rotation outright each frame, so its
     * values are absolute rather than added to the definition pose.
     */
    private final ModelPart beast;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart upperJaw;
    private final ModelPart lowerJaw;
    private final ModelPart ridge;
    /**
     * Group parents for each side's spikes. Rotating the group flares all of that side's spikes
     * together.
     */
    private final ModelPart sideSpikesLeft;
    private final ModelPart sideSpikesRight;
    private final ModelPart frontLeftUpper;
    private final ModelPart frontLeftLower;
    private final ModelPart frontLeftFoot;
    private final ModelPart frontRightUpper;
    private final ModelPart frontRightLower;
    private final ModelPart frontRightFoot;
    private final ModelPart rearLeftUpper;
    private final ModelPart rearLeftLower;
    private final ModelPart rearLeftFoot;
    private final ModelPart rearRightUpper;
    private final ModelPart rearRightLower;
    private final ModelPart rearRightFoot;
    /**
     * Nested chain tail0 > tail1 > tail2 > tail3. Each segment's yaw adds to the yaw of the
     * segments before it, so the tip swings the furthest.
     */
    private final ModelPart tail0;
    private final ModelPart tail1;
    private final ModelPart tail2;
    private final ModelPart tail3;

    /**
     * Walks the same hierarchy that createBodyLayer builds, so each child name and its parent must
     * match exactly. A renamed or re-parented part breaks the lookup here.
     */
    public WelveniaSewerPredatorModel(ModelPart rootPart) {
        super(rootPart);
        this.rootPart = rootPart;
        this.beast = rootPart.getChild("beast");
        this.body = this.beast.getChild("body");
        this.head = this.body.getChild("head");
        this.upperJaw = this.head.getChild("upper_jaw");
        this.lowerJaw = this.head.getChild("lower_jaw");
        this.ridge = this.body.getChild("ridge");
        this.sideSpikesLeft = this.body.getChild("side_spikes_left");
        this.sideSpikesRight = this.body.getChild("side_spikes_right");
        this.frontLeftUpper = this.body.getChild("front_left_upper");
        this.frontLeftLower = this.frontLeftUpper.getChild("front_left_lower");
        this.frontLeftFoot = this.frontLeftLower.getChild("front_left_foot");
        this.frontRightUpper = this.body.getChild("front_right_upper");
        this.frontRightLower = this.frontRightUpper.getChild("front_right_lower");
        this.frontRightFoot = this.frontRightLower.getChild("front_right_foot");
        this.rearLeftUpper = this.body.getChild("rear_left_upper");
        this.rearLeftLower = this.rearLeftUpper.getChild("rear_left_lower");
        this.rearLeftFoot = this.rearLeftLower.getChild("rear_left_foot");
        this.rearRightUpper = this.body.getChild("rear_right_upper");
        this.rearRightLower = this.rearRightUpper.getChild("rear_right_lower");
        this.rearRightFoot = this.rearRightLower.getChild("rear_right_foot");
        this.tail0 = this.body.getChild("tail0");
        this.tail1 = this.tail0.getChild("tail1");
        this.tail2 = this.tail1.getChild("tail2");
        this.tail3 = this.tail2.getChild("tail3");
    }

    /**
     * Smoothstep on a clamped input. It is flat at 0 below zero and flat at 1 above one. Examples:
     * 0.5 gives 0.25 * 2 = 0.5, and 0.25 gives 0.0625 * 2.5 = 0.15625.
     */
    private static float smooth(float value) {
        float clamped = Mth.clamp(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Maps the remaining ticks to eased progress. If actionTicks falls from actionDuration to 0, t
     * rises from 0 to 1. Example: duration 20 with 15 ticks left gives smooth(0.25) = 0.15625. The
     * max with 1 avoids dividing by a zero duration; with duration 0 and 0 ticks left, the result
     * is smooth(1) = 1.
     */
    private static float progress(WelveniaSewerPredatorRenderState state) {
        return smooth(1.0F - state.actionTicks / Math.max(1.0F, state.actionDuration));
    }

    // Eases up to 1 between riseStart and riseEnd, then back down to 0 between fallStart and fallEnd.
    private static float window(float value, float riseStart, float riseEnd, float fallStart, float fallEnd) {
        // The 0.001 floor keeps a zero-width ramp from dividing by zero and turns it into a near
        // step. The peak reaches 1 only when riseEnd is no later than fallStart. Example:
        // window(0.3, 0, 0.24, 0.34, 0.44) = smooth(1.25) - smooth(-0.4) = 1 - 0 = 1.
        return smooth((value - riseStart) / Math.max(0.001F, riseEnd - riseStart))
                - smooth((value - fallStart) / Math.max(0.001F, fallEnd - fallStart));
    }

    /**
     * Order matters here. Each block after the base pose uses += or *=, so later blocks build on
     * earlier ones: base, then alert, then attack, then hurt, then death.
     */
    @Override
    public void setupAnim(WelveniaSewerPredatorRenderState state) {
        // Restores the definition pose on every part. Without it, the += adjustments below would
        // keep piling up from one frame to the next.
        this.rootPart.getAllParts().forEach(ModelPart::resetPose);

        float time = state.ageInTicks;
        // Scales walk speed by 1.2 and caps it at 1. Example: 0.5 becomes 0.6, and 0.9 becomes 1.0
        // rather than 1.08. All leg swing amplitudes scale with this value.
        float moveSpeed = Mth.clamp(state.walkAnimationSpeed * 1.2F, 0.0F, 1.0F);
        float walkCycle = state.walkAnimationPos * 0.66F;
        float trot = Mth.cos(walkCycle) * moveSpeed;
        // Adding pi gives cos(x + pi) = -cos(x), so countertrot is always the negative of trot.
        // Legs driven by opposite signals move in opposite phase.
        float countertrot = Mth.cos(walkCycle + (float)Math.PI) * moveSpeed;
        // Runs at half the walk frequency, so the body sways once for every two steps. Like trot,
        // it drops to zero when standing still.
        float sway = Mth.sin(walkCycle * 0.5F) * moveSpeed;
        float idle = Mth.sin(time * 0.075F);
        // Shifted and halved into the range 0..1 so the jaws only open further, never past their
        // base angles.
        float breath = (Mth.sin(time * 0.115F) + 1.0F) * 0.5F;
        // Phase 2 and above switch on the faster tail, the stronger spike flare and the extra
        // alert offsets further down.
        boolean alert = state.phase >= 2;

        this.beast.x = 0.0F;
        // Matches the definition offset of 15.15. Using abs(trot) bobs the model twice per walk
        // cycle, by at most 0.08.
        this.beast.y = 15.15F + Math.abs(trot) * 0.08F;
        this.beast.z = -0.55F;
        this.beast.xRot = 0.0F;
        this.beast.yRot = sway * 0.012F;
        this.beast.zRot = sway * 0.012F;

        this.body.xRot = 0.025F + Math.abs(trot) * 0.012F + idle * 0.006F;
        this.body.yRot = sway * 0.035F;
        this.body.zRot = sway * 0.015F;

        this.head.xRot = 0.075F + idle * 0.010F;
        // Converts state.yRot from degrees to radians and keeps only 8% of it. Example: 45 degrees
        // is about 0.785 rad, which times 0.08 is about 0.063 rad of head turn.
        this.head.yRot = state.yRot * ((float)Math.PI / 180.0F) * 0.08F;
        this.head.zRot = 0.0F;
        this.upperJaw.xRot = -0.02F - breath * 0.02F;
        // The 0.215 base matches the lower jaw's definition pitch. Breath adds up to 0.034 on top,
        // so the base opening stays between 0.215 and 0.249 rad.
        this.lowerJaw.xRot = 0.215F + breath * 0.034F;

        // abs(idle) makes the flare pulse twice per idle cycle. Alert roughly doubles the depth.
        this.ridge.xRot = -0.015F - Math.abs(idle) * (alert ? 0.025F : 0.012F);
        this.ridge.yRot = 0.0F;
        this.ridge.zRot = 0.0F;
        // The left and right values are mirrored in sign, so both spike groups tilt outward by the
        // same amount.
        this.sideSpikesLeft.zRot = -0.28F - Math.abs(idle) * (alert ? 0.040F : 0.018F);
        this.sideSpikesRight.zRot = 0.28F + Math.abs(idle) * (alert ? 0.040F : 0.018F);

        // These assignments replace the definition pitch of -0.34 each frame. The upper leg swings
        // 0.36 either side of -0.18, and the lower leg below it counter-swings at half that rate,
        // so the knee bends against the stride.
        this.frontLeftUpper.xRot = -0.18F + trot * 0.36F;
        this.frontLeftUpper.yRot = -0.10F;
        this.frontLeftUpper.zRot = -0.24F;
        this.frontLeftLower.xRot = 0.52F - trot * 0.18F;
        this.frontLeftLower.zRot = -0.06F;
        // abs lifts the foot on both halves of the stride.
        this.frontLeftFoot.xRot = -0.18F + Math.abs(trot) * 0.08F;

        // The right front leg uses countertrot while the left front uses trot. Pairing front-left
        // with rear-right, and front-right with rear-left, makes diagonal legs move together.
        this.frontRightUpper.xRot = -0.18F + countertrot * 0.36F;
        this.frontRightUpper.yRot = 0.10F;
        this.frontRightUpper.zRot = 0.24F;
        this.frontRightLower.xRot = 0.52F - countertrot * 0.18F;
        this.frontRightLower.zRot = 0.06F;
        this.frontRightFoot.xRot = -0.18F + Math.abs(countertrot) * 0.08F;

        // Rear left follows countertrot, the same signal as front right, to complete the diagonal
        // pairing.
        this.rearLeftUpper.xRot = 0.12F + countertrot * 0.30F;
        this.rearLeftUpper.yRot = -0.08F;
        this.rearLeftUpper.zRot = -0.18F;
        this.rearLeftLower.xRot = 0.38F - countertrot * 0.15F;
        this.rearLeftLower.zRot = -0.05F;
        this.rearLeftFoot.xRot = -0.12F + Math.abs(countertrot) * 0.06F;

        this.rearRightUpper.xRot = 0.12F + trot * 0.30F;
        this.rearRightUpper.yRot = 0.08F;
        this.rearRightUpper.zRot = 0.18F;
        this.rearRightLower.xRot = 0.38F - trot * 0.15F;
        this.rearRightLower.zRot = 0.05F;
        this.rearRightFoot.xRot = -0.12F + Math.abs(trot) * 0.06F;

        // Alert speeds the tail wave by a factor of 1.4 (0.105 against 0.075). The same frequency
        // choice is repeated inline for each lower segment.
        float tail = Mth.sin(time * (alert ? 0.105F : 0.075F));
        this.tail0.xRot = 0.025F;
        // Each segment subtracts sway with a larger weight than the one before (0.24 up to 0.42),
        // so the tail swings against the body's sway.
        this.tail0.yRot = tail * 0.060F - sway * 0.240F;
        this.tail0.zRot = 0.0F;
        this.tail1.xRot = 0.015F;
        // Phase lags of 0.7, 1.35 and 2.0 behind tail0, with growing amplitude, send the wave down
        // the chain toward the tip.
        this.tail1.yRot = Mth.sin(time * (alert ? 0.105F : 0.075F) - 0.7F) * 0.100F - sway * 0.300F;
        this.tail1.zRot = 0.0F;
        this.tail2.xRot = 0.008F;
        this.tail2.yRot = Mth.sin(time * (alert ? 0.105F : 0.075F) - 1.35F) * 0.150F - sway * 0.360F;
        this.tail2.zRot = 0.0F;
        this.tail3.xRot = 0.0F;
        this.tail3.yRot = Mth.sin(time * (alert ? 0.105F : 0.075F) - 2.0F) * 0.210F - sway * 0.420F;
        this.tail3.zRot = 0.0F;

        // Applied after the base pose and before any attack, so an attack's += changes are
        // measured from the alert stance.
        if (alert) {
            this.body.xRot -= 0.020F;
            this.head.xRot += 0.010F;
            this.lowerJaw.xRot += 0.055F;
            // Subtracting abs(sin) gives a small upward twitch at twice the sine's frequency, up
            // to 0.045.
            this.beast.y -= Math.abs(Mth.sin(time * 0.180F)) * 0.045F;
        }

        // 1 bite, 2 claw, 3 tail sweep, 4 lunge, 5 frenzy
        if (state.action == 1) {
            // Any action value outside 1 to 5, including 0, leaves the base pose untouched.
            animateBite(state);
        } else if (state.action == 2) {
            animateClaw(state);
        } else if (state.action == 3) {
            animateTailSweep(state);
        } else if (state.action == 4) {
            animateLunge(state);
        } else if (state.action == 5) {
            animateFrenzy(state);
        }

        // Skipped while dying, so the flinch and the death slump never stack. It is added after
        // the attack, so a flinch tilts whatever attack pose is showing.
        if (state.hurt && state.deathTime <= 0.0F) {
            this.body.zRot -= 0.090F;
            this.head.zRot += 0.070F;
            this.frontLeftUpper.zRot -= 0.080F;
            this.frontRightUpper.zRot += 0.080F;
            this.tail0.yRot += 0.110F;
        }

        if (state.deathTime > 0.0F) {
            // Full slump is reached at 20 death ticks and held after that, because smooth clamps
            // its input. Example: deathTime 10 gives smooth(0.5) = 0.5, so beast.y rises by 0.9.
            float death = smooth(state.deathTime / 20.0F);
            this.beast.y += 1.800F * death;
            this.beast.zRot -= 0.180F * death;
            this.body.xRot += 0.340F * death;
            this.head.xRot += 0.260F * death;
            this.lowerJaw.xRot += 0.160F * death;
            this.frontLeftUpper.xRot += 0.420F * death;
            this.frontRightUpper.xRot += 0.320F * death;
            this.rearLeftUpper.xRot -= 0.220F * death;
            this.rearRightUpper.xRot -= 0.180F * death;
            this.tail0.yRot += 0.140F * death;
            this.tail1.yRot -= 0.180F * death;
            this.tail2.yRot += 0.120F * death;
        }
    }

    /**
     * Two envelopes drive the bite. Pull opens the jaws and draws the head back. Snap starts at
     * 0.39, before pull has finished fading at 0.44, so the closing overlaps the end of the
     * windup. Example: at t = 0.3, pull is 1 and snap is 0, so the lower jaw gains 0.82 rad.
     */
    private void animateBite(WelveniaSewerPredatorRenderState state) {
        float t = progress(state);
        float pull = window(t, 0.000F, 0.240F, 0.340F, 0.440F);
        float snap = window(t, 0.390F, 0.530F, 0.660F, 0.820F);

        this.beast.y += pull * 0.180F - snap * 0.080F;
        this.body.xRot -= pull * 0.120F;
        this.head.xRot -= pull * 0.200F;
        this.head.xRot += snap * 0.340F;
        this.head.z -= pull * 0.160F;
        // Snap's forward offset (0.24) exceeds pull's backward offset (0.16), so at the snap peak
        // the head ends up ahead of its rest position.
        this.head.z += snap * 0.240F;
        this.upperJaw.xRot -= pull * 0.300F;
        this.lowerJaw.xRot += pull * 0.820F;
        this.upperJaw.xRot += snap * 0.220F;
        this.lowerJaw.xRot -= snap * 0.520F;
        this.frontLeftUpper.xRot -= snap * 0.140F;
        this.frontRightUpper.xRot -= snap * 0.140F;
        this.tail0.yRot -= pull * 0.090F;
        this.tail1.yRot += pull * 0.120F;
    }

    /**
     * The front left leg is assigned outright here, which discards its walk swing so the slash
     * plays the same at any speed. Other parts keep their base pose and add to it. Example: with
     * load at 1 and slash at 0, frontLeftUpper.xRot = -1.00; with slash at 1 and load at 0, it is
     * 0.82.
     */
    private void animateClaw(WelveniaSewerPredatorRenderState state) {
        float t = progress(state);
        float load = window(t, 0.000F, 0.230F, 0.330F, 0.430F);
        float slash = window(t, 0.370F, 0.530F, 0.690F, 0.850F);

        this.body.yRot += load * 0.320F - slash * 0.620F;
        this.head.yRot += load * 0.120F - slash * 0.200F;
        this.frontLeftUpper.xRot = -0.18F - load * 0.82F + slash * 1.00F;
        this.frontLeftUpper.yRot = -0.10F + load * 0.34F - slash * 0.26F;
        this.frontLeftUpper.zRot = -0.24F - load * 0.42F + slash * 0.50F;
        this.frontLeftLower.xRot = 0.52F - load * 0.32F + slash * 0.38F;
        this.frontLeftFoot.xRot = -0.18F + slash * 0.24F;
        // The opposite front leg only dips slightly, so the slash reads as a single-limb strike.
        this.frontRightUpper.xRot -= slash * 0.080F;
        this.tail0.yRot += load * 0.100F - slash * 0.160F;
    }

    /**
     * The tail first winds back (negative yaw), then sweeps the other way. The amplitude grows
     * toward the tip, and because the segments are nested, the tip's yaw relative to the body is
     * the sum of all four segments.
     */
    private void animateTailSweep(WelveniaSewerPredatorRenderState state) {
        float t = progress(state);
        float wind = window(t, 0.000F, 0.280F, 0.380F, 0.480F);
        float sweep = window(t, 0.400F, 0.570F, 0.740F, 0.900F);

        this.body.yRot += -wind * 0.200F + sweep * 0.340F;
        this.head.yRot += -wind * 0.080F + sweep * 0.140F;
        this.tail0.yRot += -wind * 0.620F + sweep * 1.000F;
        this.tail1.yRot += -wind * 0.900F + sweep * 1.360F;
        this.tail2.yRot += -wind * 1.160F + sweep * 1.720F;
        this.tail3.yRot += -wind * 1.420F + sweep * 2.080F;
        // The front legs brace outward in mirrored directions during the sweep.
        this.frontLeftUpper.zRot -= sweep * 0.060F;
        this.frontRightUpper.zRot += sweep * 0.060F;
        this.beast.y += sweep * 0.060F;
    }

    /**
     * Leap uses smooth directly rather than window, so once t passes 0.64 it stays at 1 until the
     * action ends. Example: at t = 0.5, (0.14 / 0.28) = 0.5, and smooth gives 0.5.
     */
    private void animateLunge(WelveniaSewerPredatorRenderState state) {
        float t = progress(state);
        float brace = window(t, 0.000F, 0.260F, 0.340F, 0.440F);
        float leap = smooth((t - 0.360F) / 0.280F);

        this.beast.y += brace * 0.440F - leap * 0.120F;
        this.body.xRot += brace * 0.160F - leap * 0.070F;
        this.head.xRot += leap * 0.040F;
        this.head.z += leap * 0.200F;
        this.lowerJaw.xRot += leap * 0.380F;
        this.upperJaw.xRot -= leap * 0.120F;
        // The front legs are assigned outright, so walking does not disturb the lunge pose. Both
        // move in unison, unlike the diagonal gait.
        this.frontLeftUpper.xRot = -0.24F + leap * 0.17F;
        this.frontRightUpper.xRot = -0.24F + leap * 0.17F;
        this.rearLeftUpper.xRot = 0.18F + brace * 0.22F - leap * 0.10F;
        this.rearRightUpper.xRot = 0.18F + brace * 0.22F - leap * 0.10F;
        // Multiplying by 0.18 damps the existing walk, idle and alert tail swing instead of adding
        // motion, which keeps the tail nearly straight behind the leap.
        this.tail0.yRot *= 0.18F;
        this.tail1.yRot *= 0.18F;
        this.tail2.yRot *= 0.18F;
        this.tail3.yRot *= 0.18F;
    }

    /**
     * Crouch and boil overlap, since boil starts at 0.30 before crouch begins to fade at 0.38. The
     * jaw, ridge, spikes and legs all flare under boil.
     */
    private void animateFrenzy(WelveniaSewerPredatorRenderState state) {
        float t = progress(state);
        float crouch = window(t, 0.020F, 0.260F, 0.380F, 0.480F);
        float boil = window(t, 0.300F, 0.500F, 0.720F, 0.880F);

        this.beast.y -= crouch * 0.340F;
        this.body.xRot -= crouch * 0.180F;
        this.head.xRot += crouch * 0.050F;
        this.upperJaw.xRot -= boil * 0.300F;
        this.lowerJaw.xRot += boil * 0.960F;
        this.ridge.xRot -= boil * 0.080F;
        this.sideSpikesLeft.zRot -= boil * 0.180F;
        this.sideSpikesRight.zRot += boil * 0.180F;
        this.frontLeftUpper.zRot -= boil * 0.120F;
        this.frontRightUpper.zRot += boil * 0.120F;
        this.frontLeftLower.xRot += boil * 0.100F;
        this.frontRightLower.xRot += boil * 0.100F;
        // The jitter is driven by progress t, not by age, so its speed is fixed per action. Over t
        // from 0 to 1, sin(t * 18) runs about 18 / (2 * pi), roughly 2.9 cycles. Multiplying by
        // boil makes it zero outside the boil window.
        this.tail0.yRot += Mth.sin(t * 18.0F) * 0.060F * boil;
        this.tail1.yRot -= Mth.sin(t * 16.0F) * 0.080F * boil;
        this.tail2.yRot += Mth.sin(t * 14.0F) * 0.100F * boil;
    }

    /**
     * Defines the rest pose that resetPose returns to each frame. Animated parts need matching
     * names in the constructor.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Empty group whose offset equals the value setupAnim writes, so the reset pose and the
        // animated base line up.
        PartDefinition beast = root.addOrReplaceChild(
                "beast",
                CubeListBuilder.create(),
                PartPose.offset(0.0F, 15.15F, -0.55F)
        );

        // Posed at zero relative to beast, so any motion of beast moves the whole creature.
        PartDefinition body = beast.addOrReplaceChild(
                "body",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-7.20F, -3.55F, -5.90F, 14.40F, 7.10F, 13.70F)
                        .texOffs(0, 42).addBox(-9.25F, -4.50F, -7.90F, 18.50F, 8.40F, 7.20F)
                        .texOffs(62, 0).addBox(-6.00F, -3.05F, 7.00F, 12.00F, 6.10F, 7.00F)
                        .texOffs(62, 30).addBox(-6.45F, 2.65F, -4.30F, 12.90F, 1.40F, 12.10F)
                        .texOffs(118, 42).addBox(-5.20F, -2.30F, -9.45F, 10.40F, 4.30F, 2.35F),
                PartPose.ZERO
        );

        // The shell and its two plates are not looked up by the constructor. They only follow the
        // body.
        PartDefinition shell = body.addOrReplaceChild(
                "shell",
                CubeListBuilder.create()
                        .texOffs(0, 118).addBox(-6.55F, -1.00F, -4.80F, 13.10F, 1.30F, 5.10F)
                        .texOffs(42, 118).addBox(-5.85F, -1.10F, 0.05F, 11.70F, 1.40F, 4.80F)
                        .texOffs(82, 118).addBox(-5.10F, -0.95F, 4.65F, 10.20F, 1.25F, 4.10F),
                PartPose.offsetAndRotation(0.0F, -3.35F, 0.0F, -0.035F, 0.0F, 0.0F)
        );
        shell.addOrReplaceChild(
                "left_plate",
                CubeListBuilder.create().texOffs(120, 118).addBox(-4.70F, -0.45F, -3.90F, 4.70F, 0.90F, 8.00F),
                PartPose.offsetAndRotation(-5.40F, 0.25F, -0.25F, 0.0F, -0.04F, -0.17F)
        );
        shell.addOrReplaceChild(
                "right_plate",
                CubeListBuilder.create().texOffs(156, 118).addBox(0.00F, -0.45F, -3.90F, 4.70F, 0.90F, 8.00F),
                PartPose.offsetAndRotation(5.40F, 0.25F, -0.25F, 0.0F, 0.04F, 0.17F)
        );

        // Offset forward along negative z to the front of the body. The head boxes step narrower
        // as they go further forward.
        PartDefinition head = body.addOrReplaceChild(
                "head",
                CubeListBuilder.create()
                        .texOffs(104, 0).addBox(-7.60F, -4.20F, -4.50F, 15.20F, 6.80F, 5.80F)
                        .texOffs(104, 26).addBox(-7.00F, -4.50F, -7.40F, 14.00F, 5.40F, 3.80F)
                        .texOffs(158, 0).addBox(-6.20F, -4.10F, -10.40F, 12.40F, 4.50F, 3.60F)
                        .texOffs(158, 18).addBox(-5.10F, -3.75F, -13.10F, 10.20F, 4.00F, 3.00F)
                        .texOffs(196, 18).addBox(-4.20F, -3.30F, -14.20F, 8.40F, 4.70F, 1.60F)
                        .texOffs(210, 0).addBox(-8.45F, -2.30F, -5.60F, 2.40F, 4.20F, 5.10F)
                        .texOffs(222, 0).addBox(6.05F, -2.30F, -5.60F, 2.40F, 4.20F, 5.10F),
                PartPose.offsetAndRotation(0.0F, -1.10F, -7.95F, 0.055F, 0.0F, 0.0F)
        );
        // Paired features mirror their x offset and the sign of their yaw and roll between left
        // and right.
        head.addOrReplaceChild(
                "brow_left",
                CubeListBuilder.create().texOffs(210, 18).addBox(-5.20F, -0.60F, -3.40F, 5.20F, 1.20F, 3.60F),
                PartPose.offsetAndRotation(-0.60F, -3.35F, -6.75F, 0.18F, -0.10F, -0.18F)
        );
        head.addOrReplaceChild(
                "brow_right",
                CubeListBuilder.create().texOffs(210, 24).addBox(0.00F, -0.60F, -3.40F, 5.20F, 1.20F, 3.60F),
                PartPose.offsetAndRotation(0.60F, -3.35F, -6.75F, 0.18F, 0.10F, 0.18F)
        );
        head.addOrReplaceChild(
                "crown_left",
                CubeListBuilder.create().texOffs(210, 30).addBox(-0.65F, -4.80F, -0.65F, 1.30F, 4.80F, 1.30F),
                PartPose.offsetAndRotation(-3.40F, -3.30F, -6.10F, -0.20F, -0.08F, -0.20F)
        );
        head.addOrReplaceChild(
                "crown_right",
                CubeListBuilder.create().texOffs(216, 30).addBox(-0.65F, -4.80F, -0.65F, 1.30F, 4.80F, 1.30F),
                PartPose.offsetAndRotation(3.40F, -3.30F, -6.10F, -0.20F, 0.08F, 0.20F)
        );
        head.addOrReplaceChild(
                "eye_left",
                CubeListBuilder.create().texOffs(240, 18).addBox(-1.00F, -0.42F, -0.28F, 2.00F, 0.84F, 0.34F),
                PartPose.offsetAndRotation(-3.80F, -1.95F, -13.10F, 0.0F, 0.0F, -0.05F)
        );
        head.addOrReplaceChild(
                "eye_right",
                CubeListBuilder.create().texOffs(240, 22).addBox(-1.00F, -0.42F, -0.28F, 2.00F, 0.84F, 0.34F),
                PartPose.offsetAndRotation(3.80F, -1.95F, -13.10F, 0.0F, 0.0F, 0.05F)
        );

        // The pitch of -0.02 matches the base that setupAnim sets, but it is overwritten each
        // frame.
        PartDefinition upperJaw = head.addOrReplaceChild(
                "upper_jaw",
                CubeListBuilder.create()
                        .texOffs(104, 48).addBox(-7.05F, -1.80F, -8.60F, 14.10F, 3.20F, 8.90F)
                        .texOffs(160, 48).addBox(-6.10F, -2.05F, -11.90F, 12.20F, 2.60F, 3.80F)
                        .texOffs(208, 48).addBox(-5.20F, -1.75F, -14.50F, 10.40F, 2.20F, 2.80F)
                        .texOffs(196, 28).addBox(-3.10F, -1.00F, -15.60F, 6.20F, 1.30F, 1.20F),
                PartPose.offsetAndRotation(0.0F, 1.00F, -0.45F, -0.02F, 0.0F, 0.0F)
        );
        // Parallel arrays. The loop runs to upperFangX.length, so the length array must have at
        // least as many entries. The index suffix keeps each child name unique under the jaw.
        float[] upperFangX = {-5.55F, -4.10F, -2.65F, -1.15F, 0.55F, 2.05F, 3.55F, 5.00F};
        float[] upperFangLength = {2.55F, 1.85F, 2.75F, 1.95F, 2.85F, 2.10F, 2.60F, 1.90F};
        for (int i = 0; i < upperFangX.length; i++) {
            upperJaw.addOrReplaceChild(
                    "ufang_" + i,
                    CubeListBuilder.create().texOffs(232, 48).addBox(-0.45F, 0.00F, -0.45F, 0.90F, upperFangLength[i], 0.90F),
                    PartPose.offsetAndRotation(upperFangX[i], 1.10F, -9.65F + (i % 2) * 0.40F, i % 2 == 0 ? -0.05F : 0.04F, 0.0F, upperFangX[i] < 0.0F ? -0.06F : 0.06F)
            );
        }

        PartDefinition lowerJaw = head.addOrReplaceChild(
                "lower_jaw",
                CubeListBuilder.create()
                        .texOffs(104, 68).addBox(-6.70F, -0.70F, -8.40F, 13.40F, 2.80F, 8.80F)
                        .texOffs(160, 68).addBox(-5.70F, -0.55F, -11.60F, 11.40F, 2.30F, 3.60F)
                        .texOffs(206, 68).addBox(-4.70F, -0.35F, -13.50F, 9.40F, 1.90F, 2.40F)
                        .texOffs(196, 38).addBox(-2.50F, 0.10F, -14.80F, 5.00F, 1.70F, 1.50F),
                PartPose.offsetAndRotation(0.0F, 2.70F, -0.20F, 0.215F, 0.0F, 0.0F)
        );
        // The middle entry has x = 0. The strict < 0 test gives it the positive roll.
        float[] lowerFangX = {-4.95F, -3.35F, -1.75F, 0.0F, 1.75F, 3.35F, 4.95F};
        float[] lowerFangLength = {1.85F, 2.30F, 1.70F, 2.50F, 1.70F, 2.30F, 1.85F};
        for (int i = 0; i < lowerFangX.length; i++) {
            lowerJaw.addOrReplaceChild(
                    "lfang_" + i,
                    CubeListBuilder.create().texOffs(236, 68).addBox(-0.42F, -lowerFangLength[i], -0.42F, 0.84F, lowerFangLength[i], 0.84F),
                    PartPose.offsetAndRotation(lowerFangX[i], -0.15F, -9.45F + (i % 2) * 0.34F, i % 2 == 0 ? 0.04F : -0.05F, 0.0F, lowerFangX[i] < 0.0F ? -0.05F : 0.05F)
            );
        }
        lowerJaw.addOrReplaceChild(
                "tusk_left",
                CubeListBuilder.create().texOffs(228, 28).addBox(-0.50F, -0.50F, -3.60F, 1.00F, 1.00F, 4.20F),
                PartPose.offsetAndRotation(-5.80F, 0.80F, -10.60F, 0.10F, -0.35F, -0.15F)
        );
        lowerJaw.addOrReplaceChild(
                "tusk_right",
                CubeListBuilder.create().texOffs(238, 28).addBox(-0.50F, -0.50F, -3.60F, 1.00F, 1.00F, 4.20F),
                PartPose.offsetAndRotation(5.80F, 0.80F, -10.60F, 0.10F, 0.35F, 0.15F)
        );

        // Empty group, so setupAnim can tilt all ridge spikes with one rotation.
        PartDefinition ridge = body.addOrReplaceChild(
                "ridge",
                CubeListBuilder.create(),
                PartPose.offsetAndRotation(0.0F, -3.10F, 0.0F, -0.015F, 0.0F, 0.0F)
        );
        float[] ridgeZ = {-5.20F, -2.70F, 0.30F, 3.30F, 6.15F, 8.80F};
        float[] ridgeHeight = {4.20F, 6.20F, 7.10F, 5.90F, 4.50F, 3.60F};
        float[] ridgeLean = {-0.10F, 0.05F, -0.08F, 0.08F, -0.06F, 0.10F};
        // Each spike's texture u offset steps by 8 and each tip's by 6, so every spike and tip
        // gets its own texture area. The three arrays must have matching lengths.
        for (int i = 0; i < ridgeZ.length; i++) {
            PartDefinition spine = ridge.addOrReplaceChild(
                    "spike_" + i,
                    CubeListBuilder.create().texOffs(0 + i * 8, 136).addBox(-0.95F, -ridgeHeight[i], -0.85F, 1.90F, ridgeHeight[i], 1.70F),
                    PartPose.offsetAndRotation(i % 2 == 0 ? -0.18F : 0.22F, 0.0F, ridgeZ[i], ridgeLean[i], 0.0F, i % 2 == 0 ? -0.10F : 0.12F)
            );
            // Offset to -ridgeHeight[i], the top of its parent spike's box, so each tip sits on
            // its own spike whatever its height.
            spine.addOrReplaceChild(
                    "tip",
                    CubeListBuilder.create().texOffs(50 + i * 6, 136).addBox(-0.48F, -2.30F, -0.52F, 0.96F, 2.30F, 1.04F),
                    PartPose.offsetAndRotation(0.0F, -ridgeHeight[i], 0.0F, -0.10F, 0.0F, i % 2 == 0 ? 0.10F : -0.10F)
            );
        }

        PartDefinition leftSpikes = body.addOrReplaceChild(
                "side_spikes_left",
                CubeListBuilder.create(),
                PartPose.offsetAndRotation(-7.00F, -1.05F, 0.0F, 0.0F, 0.0F, -0.16F)
        );
        PartDefinition rightSpikes = body.addOrReplaceChild(
                "side_spikes_right",
                CubeListBuilder.create(),
                PartPose.offsetAndRotation(7.00F, -1.05F, 0.0F, 0.0F, 0.0F, 0.16F)
        );
        // Parallel arrays shared by both sides, so the left and right spikes are always mirror
        // pairs.
        float[] sideZ = {-4.30F, 0.10F, 4.35F};
        float[] sideLength = {4.20F, 3.60F, 3.00F};
        for (int i = 0; i < sideZ.length; i++) {
            leftSpikes.addOrReplaceChild(
                    "l_" + i,
                    CubeListBuilder.create().texOffs(96 + i * 10, 136).addBox(-sideLength[i], -0.55F, -0.55F, sideLength[i], 1.10F, 1.10F),
                    PartPose.offsetAndRotation(0.0F, -0.10F, sideZ[i], 0.0F, -0.10F, -0.20F)
            );
            rightSpikes.addOrReplaceChild(
                    "r_" + i,
                    CubeListBuilder.create().texOffs(96 + i * 10, 142).addBox(0.0F, -0.55F, -0.55F, sideLength[i], 1.10F, 1.10F),
                    PartPose.offsetAndRotation(0.0F, -0.10F, sideZ[i], 0.0F, 0.10F, 0.20F)
            );
        }

        // Upper > lower > foot chain. Pitching the upper part carries the rest of the leg with it.
        // setupAnim replaces the x, y and z rotations of this upper part every frame.
        PartDefinition frontLeftUpper = body.addOrReplaceChild(
                "front_left_upper",
                CubeListBuilder.create()
                        .texOffs(0, 88).addBox(-2.25F, -1.00F, -2.15F, 4.50F, 5.20F, 4.30F)
                        .texOffs(22, 88).addBox(-2.55F, -0.55F, -1.75F, 5.10F, 2.40F, 3.50F),
                PartPose.offsetAndRotation(-7.70F, 1.65F, -5.45F, -0.34F, -0.18F, -0.40F)
        );
        PartDefinition frontLeftLower = frontLeftUpper.addOrReplaceChild(
                "front_left_lower",
                CubeListBuilder.create()
                        .texOffs(42, 88).addBox(-1.95F, -0.65F, -1.90F, 3.90F, 5.10F, 3.80F)
                        .texOffs(62, 88).addBox(-2.20F, 2.70F, -2.10F, 4.40F, 2.10F, 4.20F),
                PartPose.offsetAndRotation(-0.20F, 4.10F, -0.05F, 0.52F, 0.0F, -0.06F)
        );
        PartDefinition frontLeftFoot = frontLeftLower.addOrReplaceChild(
                "front_left_foot",
                CubeListBuilder.create().texOffs(82, 88).addBox(-2.65F, -0.45F, -3.60F, 5.30F, 1.45F, 5.30F),
                PartPose.offsetAndRotation(0.0F, 4.25F, -0.95F, -0.18F, 0.0F, -0.04F)
        );
        // The left flag flips the sign of the claws' x offsets and of their yaw and roll.
        addFrontClaws(frontLeftFoot, true);

        PartDefinition frontRightUpper = body.addOrReplaceChild(
                "front_right_upper",
                CubeListBuilder.create()
                        .texOffs(0, 104).addBox(-2.25F, -1.00F, -2.15F, 4.50F, 5.20F, 4.30F)
                        .texOffs(22, 104).addBox(-2.55F, -0.55F, -1.75F, 5.10F, 2.40F, 3.50F),
                PartPose.offsetAndRotation(7.70F, 1.65F, -5.45F, -0.34F, 0.18F, 0.40F)
        );
        PartDefinition frontRightLower = frontRightUpper.addOrReplaceChild(
                "front_right_lower",
                CubeListBuilder.create()
                        .texOffs(42, 104).addBox(-1.95F, -0.65F, -1.90F, 3.90F, 5.10F, 3.80F)
                        .texOffs(62, 104).addBox(-2.20F, 2.70F, -2.10F, 4.40F, 2.10F, 4.20F),
                PartPose.offsetAndRotation(0.20F, 4.10F, -0.05F, 0.52F, 0.0F, 0.06F)
        );
        PartDefinition frontRightFoot = frontRightLower.addOrReplaceChild(
                "front_right_foot",
                CubeListBuilder.create().texOffs(82, 104).addBox(-2.65F, -0.45F, -3.60F, 5.30F, 1.45F, 5.30F),
                PartPose.offsetAndRotation(0.0F, 4.25F, -0.95F, -0.18F, 0.0F, 0.04F)
        );
        addFrontClaws(frontRightFoot, false);

        // Rear legs get no claws and have a single box per segment.
        PartDefinition rearLeftUpper = body.addOrReplaceChild(
                "rear_left_upper",
                CubeListBuilder.create().texOffs(112, 88).addBox(-1.90F, -0.70F, -1.90F, 3.80F, 4.55F, 3.80F),
                PartPose.offsetAndRotation(-5.95F, 1.90F, 6.60F, 0.14F, -0.10F, -0.26F)
        );
        PartDefinition rearLeftLower = rearLeftUpper.addOrReplaceChild(
                "rear_left_lower",
                CubeListBuilder.create().texOffs(132, 88).addBox(-1.55F, -0.35F, -1.55F, 3.10F, 4.00F, 3.10F),
                PartPose.offsetAndRotation(-0.15F, 3.60F, 0.55F, 0.38F, 0.0F, -0.05F)
        );
        rearLeftLower.addOrReplaceChild(
                "rear_left_foot",
                CubeListBuilder.create().texOffs(150, 88).addBox(-2.05F, -0.30F, -2.95F, 4.10F, 1.10F, 4.30F),
                PartPose.offsetAndRotation(0.0F, 3.45F, -0.60F, -0.12F, 0.0F, 0.0F)
        );

        PartDefinition rearRightUpper = body.addOrReplaceChild(
                "rear_right_upper",
                CubeListBuilder.create().texOffs(112, 102).addBox(-1.90F, -0.70F, -1.90F, 3.80F, 4.55F, 3.80F),
                PartPose.offsetAndRotation(5.95F, 1.90F, 6.60F, 0.14F, 0.10F, 0.26F)
        );
        PartDefinition rearRightLower = rearRightUpper.addOrReplaceChild(
                "rear_right_lower",
                CubeListBuilder.create().texOffs(132, 102).addBox(-1.55F, -0.35F, -1.55F, 3.10F, 4.00F, 3.10F),
                PartPose.offsetAndRotation(0.15F, 3.60F, 0.55F, 0.38F, 0.0F, 0.05F)
        );
        rearRightLower.addOrReplaceChild(
                "rear_right_foot",
                CubeListBuilder.create().texOffs(150, 102).addBox(-2.05F, -0.30F, -2.95F, 4.10F, 1.10F, 4.30F),
                PartPose.offsetAndRotation(0.0F, 3.45F, -0.60F, -0.12F, 0.0F, 0.0F)
        );

        // Each segment's z offset (7.80, 8.20, 8.60) places the next segment just short of the end
        // of its parent's box (depths 8.60, 9.10, 9.40), so the joints overlap slightly.
        PartDefinition tail0 = body.addOrReplaceChild(
                "tail0",
                CubeListBuilder.create().texOffs(0, 152).addBox(-3.55F, -2.65F, -0.45F, 7.10F, 5.30F, 8.60F)
                        .texOffs(34, 152).addBox(-2.95F, -3.15F, 0.60F, 5.90F, 1.00F, 6.90F),
                PartPose.offsetAndRotation(0.0F, -0.20F, 10.55F, 0.025F, 0.0F, 0.0F)
        );
        // The tail spikes are not looked up by the constructor, so they only ride along with their
        // segment.
        tail0.addOrReplaceChild(
                "tail_spike0",
                CubeListBuilder.create().texOffs(66, 152).addBox(-0.70F, -3.20F, -0.60F, 1.40F, 3.20F, 1.20F),
                PartPose.offsetAndRotation(-0.15F, -2.20F, 3.00F, -0.12F, 0.0F, -0.08F)
        );
        PartDefinition tail1 = tail0.addOrReplaceChild(
                "tail1",
                CubeListBuilder.create().texOffs(76, 152).addBox(-2.85F, -2.10F, -0.40F, 5.70F, 4.20F, 9.10F)
                        .texOffs(108, 152).addBox(-2.25F, -2.55F, 0.40F, 4.50F, 0.85F, 7.70F),
                PartPose.offset(0.0F, 0.0F, 7.80F)
        );
        tail1.addOrReplaceChild(
                "tail_spike1",
                CubeListBuilder.create().texOffs(132, 152).addBox(-0.60F, -2.65F, -0.55F, 1.20F, 2.65F, 1.10F),
                PartPose.offsetAndRotation(0.20F, -1.75F, 3.70F, -0.10F, 0.0F, 0.10F)
        );
        PartDefinition tail2 = tail1.addOrReplaceChild(
                "tail2",
                CubeListBuilder.create().texOffs(142, 152).addBox(-2.05F, -1.55F, -0.30F, 4.10F, 3.10F, 9.40F)
                        .texOffs(170, 152).addBox(-1.55F, -1.90F, 0.50F, 3.10F, 0.75F, 7.80F),
                PartPose.offset(0.0F, 0.0F, 8.20F)
        );
        tail2.addOrReplaceChild(
                "tail_spike2",
                CubeListBuilder.create().texOffs(192, 152).addBox(-0.50F, -2.10F, -0.45F, 1.00F, 2.10F, 0.90F),
                PartPose.offsetAndRotation(-0.15F, -1.25F, 4.20F, -0.08F, 0.0F, -0.10F)
        );
        // Not kept in a variable since it has no children. The constructor reaches it through
        // tail2.
        tail2.addOrReplaceChild(
                "tail3",
                CubeListBuilder.create().texOffs(202, 152).addBox(-1.35F, -1.00F, -0.20F, 2.70F, 2.00F, 10.20F)
                        .texOffs(226, 152).addBox(-0.62F, -2.20F, 5.00F, 1.24F, 4.40F, 4.80F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 8.60F, 0.0F, 0.0F, 0.0F)
        );

        // Every texOffs above must lie within this 256x192 texture size.
        return LayerDefinition.create(mesh, 256, 192);
    }

    /**
     * With left set, side is -1. Example: claw_outer then sits at x = -1.70 and claw_inner at
     * +1.70, with yaw and roll signs flipped to match. Reusing the claw names is fine because
     * names only need to be unique per foot.
     */
    private static void addFrontClaws(PartDefinition foot, boolean left) {
        float side = left ? -1.0F : 1.0F;
        foot.addOrReplaceChild(
                "claw_outer",
                CubeListBuilder.create().texOffs(236, 104).addBox(-0.42F, -0.38F, -2.40F, 0.84F, 0.76F, 2.70F),
                PartPose.offsetAndRotation(side * 1.70F, 0.45F, -2.85F, 0.08F, side * 0.12F, side * 0.06F)
        );
        foot.addOrReplaceChild(
                "claw_mid",
                CubeListBuilder.create().texOffs(240, 112).addBox(-0.44F, -0.40F, -2.70F, 0.88F, 0.80F, 3.00F),
                PartPose.offsetAndRotation(0.0F, 0.45F, -3.05F, 0.06F, 0.0F, 0.0F)
        );
        foot.addOrReplaceChild(
                "claw_inner",
                CubeListBuilder.create().texOffs(236, 120).addBox(-0.42F, -0.38F, -2.35F, 0.84F, 0.76F, 2.65F),
                PartPose.offsetAndRotation(-side * 1.70F, 0.45F, -2.80F, 0.08F, -side * 0.10F, -side * 0.05F)
        );
    }
}
