/*
 * Poses the model from a render state each frame. Every part is reset, the keyframe pose sampled
 * for the current action is added, and procedural gait, breathing, head look, cape, hair, blink,
 * finger grasp, ornament, death and hurt offsets are layered on top. Finally blend cross-fades the
 * whole layout from state.blendFrom by state.blendWeight and hands the result to state.memory.
 * Those blend fields must be set on the state before setupAnim runs, or the frame is not blended.
 */
package org.welvenia.welvenia;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;

public final class WelveniaEoranModel extends EntityModel<WelveniaEoranClient.State> {
    /**
     * Lookup of parts by name. Every name read in setupAnim has to be present, since a missing one
     * leaves a null part.
     */
    private final Map<String, ModelPart> parts;
    /**
     * Fixed order of all parts. The index of a part here sets its 9-float slot in the blend
     * arrays, so a stored layout only lines up with the same ordering.
     */
    private final ModelPart[] ordered;

    public WelveniaEoranModel(ModelPart root) {
        super(root);
        this.parts = WelveniaEoranGeometry.index(root);
        this.ordered = root.getAllParts().toArray(ModelPart[]::new);
    }

    public ModelPart part(String name) {
        return parts.get(name);
    }

    @Override
    public void setupAnim(WelveniaEoranClient.State s) {
        super.setupAnim(s);
        // Each frame starts from the default pose. Without this reset, every += below would
        // accumulate across frames.
        for (ModelPart part : ordered) {
            part.resetPose();
        }
        // Falls from 1 while alive to 0 as deathTime goes from 0 to 20 (deathTime 10 gives
        // ease(0.5) = 0.5, so death = 0.5). It fades most motion out as the body settles.
        float death = 1.0f - WelveniaEoranStory.ease(s.deathTime / 20.0f);
        float age = s.ageInTicks;
        // Rotations come in JOINTS order, so rotations()[i] belongs to the part named
        // JOINTS.get(i).
        WelveniaEoranMotion.Pose pose = WelveniaEoranMotion.sample(s.action, s.elapsed);
        for (int i = 0; i < WelveniaEoranMotion.JOINTS.size(); i++) {
            ModelPart part = parts.get(WelveniaEoranMotion.JOINTS.get(i));
            float[] rotation = pose.rotations()[i];
            part.xRot += rotation[0] * death;
            part.yRot += rotation[1] * death;
            part.zRot += rotation[2] * death;
        }
        // The pelvis acts as the root. The keyframe position and the gait bob move it.
        ModelPart root = parts.get("pelvis");
        root.x += pose.position()[0];
        root.y += pose.position()[1];
        root.z += pose.position()[2];
        boolean walking = s.action > 0;
        // Every non-zero action counts as walking, but its gait is damped to 8%. For example,
        // walkAnimationSpeed 0.5 during action 3 gives 0.5 * 0.08 = 0.04, while idle uses the
        // speed capped at 1.
        float speed = Math.min(1.0f, s.walkAnimationSpeed) * (walking ? 0.080f : 1.0f) * death;
        float phase = s.walkAnimationPos * 0.66f;
        // During ticks 38 to 55 of action 2, the gait is driven by elapsed time instead. Phase
        // runs from 0 to 17 * 0.85 = 14.45 radians at speed 0.85.
        if (s.action == 2 && s.elapsed >= 38 && s.elapsed <= 55) {
            speed = 0.85f * death;
            phase = (s.elapsed - 38) * 0.85f;
        }
        float sine = (float) Math.sin(phase) * speed;
        parts.get("right_leg").xRot += sine * 0.34f;
        parts.get("left_leg").xRot -= sine * 0.34f;
        // Each shin bends only on its half of the cycle: the right one while sine is negative, the
        // left one while it is positive.
        parts.get("right_shin").xRot += Math.max(0.0f, -sine) * 0.24f;
        parts.get("left_shin").xRot += Math.max(0.0f, sine) * 0.24f;
        // 1 - cos(2 * phase) bobs twice per stride, between 0 and 0.22 * speed.
        root.y = (float) (root.y + (1.0 - Math.cos(phase * 2.0f)) * speed * 0.11f);
        root.zRot += (float) Math.sin(phase) * speed * 0.012f;
        ModelPart torso = parts.get("torso");
        torso.xRot += (float) Math.sin(age * 0.045) * 0.008f * death;
        torso.yRot += sine * 0.035f;
        ModelPart head = parts.get("head");
        float look = (walking ? 0.10f : 0.38f) * death;
        // Degrees are clamped, converted to radians and scaled by look. A yaw of 90 becomes 55
        // degrees, which is 0.96 rad, times 0.38 while idle, giving about 0.365.
        head.yRot += Math.clamp(s.yRot, -55.0f, 55.0f) * 3.1415927f / 180.0f * look;
        head.xRot += Math.clamp(s.xRot, -30.0f, 30.0f) * 3.1415927f / 180.0f * look * 0.5f;
        parts.get("right_arm").xRot -= sine * 0.05f;
        parts.get("left_arm").xRot += sine * 0.10f;
        // Current torso yaw minus the yaw of the second joint in the keyframe sampled three ticks
        // earlier (clamped at 0). The cape panels turn against this difference by 28%.
        float lagging = torso.yRot - WelveniaEoranMotion.sample(s.action, Math.max(0, s.elapsed - 3)).rotations()[1][1];
        for (int panel = 0; panel < 5; panel++) {
            parts.get("cape_" + panel).yRot -= lagging * 0.28f;
            for (int segment = 0; segment < 3; segment++) {
                ModelPart link = parts.get("cape_" + panel + "_" + segment);
                // Panel and segment offsets shift the sway so it travels down the cape. The speed
                // term adds a steady lift while moving.
                link.xRot += (float) Math.sin(age * 0.035 - panel * 0.25 - segment * 0.6) * 0.022f * death + speed * 0.050f;
                link.zRot += (float) Math.sin(phase - 0.7 - segment * 0.35) * speed * 0.018f;
            }
        }
        for (String tail : List.of("left", "right")) {
            parts.get("coat_tail_" + tail).xRot += Math.abs(sine) * 0.090f;
        }
        parts.get("hair_back").xRot += (float) Math.sin(age * 0.036) * 0.012f * death + speed * 0.020f;
        for (int lock = 0; lock < 5; lock++) {
            parts.get("hair_back_lock_" + lock).zRot += (float) Math.sin(age * 0.034 + lock * 0.6) * 0.012f * death;
        }
        // Blinks on a 167-tick cycle. During the last 10 ticks, eye yScale dips to 1 - sin(0.5π) *
        // 0.86 = 0.14 at tick 162.
        float blinkClock = age % 167f;
        float blink = blinkClock > 157f ? 1f - (float) Math.sin((blinkClock - 157f) / 10f * Math.PI) * 0.86f : 1f;
        // Blinks only while idle and alive; otherwise the eyes keep their reset scale.
        if (!walking && s.deathTime == 0f) {
            for (String eye : List.of("left", "right")) {
                parts.get(eye + "_eye").yScale = blink;
            }
        }
        // Walking actions other than 6 close the fingers over their first 20 ticks, and action 6
        // closes them between ticks 78 and 108. Action 0 leaves them open.
        float grasp = walking && s.action != 6 ? WelveniaEoranStory.ease(s.elapsed / 20f)
                : s.action == 6 ? WelveniaEoranStory.ease((s.elapsed - 78f) / 30f) : 0f;
        for (int finger = 0; finger < 4; finger++) {
            parts.get("left_finger_" + finger).xRot -= grasp * 0.270f;
        }
        // These are assignments, not additions, so any earlier rotation on these parts is
        // replaced. The rings counter-rotate faster when enraged, and the clock hands turn only
        // while enraged.
        parts.get("astrolabe_outer").zRot = age * (s.enraged ? 0.0040f : 0.00050f);
        parts.get("astrolabe_inner").zRot = -age * (s.enraged ? 0.0030f : 0.00030f);
        parts.get("clock_hands").zRot = s.enraged ? -age * 0.012f : 0.0f;
        parts.get("royal_pendulum").zRot += (float) Math.sin(age * 0.037) * 0.025f * death;
        for (String charge : List.of("heart_hourglass", "crown_stone", "pendulum_weight")) {
            ModelPart item = parts.get(charge);
            // A scale multiplier of about ±1.2%, or ±2.7% when enraged, shared by all three items.
            float pulse = 1.0f + (float) Math.sin(age * 0.075) * (s.enraged ? 0.027f : 0.012f);
            item.xScale *= pulse;
            item.yScale *= pulse;
        }
        // The slump is applied at full eased strength, while the motion above has already been
        // faded by death.
        if (s.deathTime > 0.0f) {
            float smoothDeath = WelveniaEoranStory.ease(s.deathTime / 20f);
            root.y += smoothDeath * 2.0f;
            torso.xRot += smoothDeath * 0.35f;
            head.xRot += smoothDeath * 0.20f;
            parts.get("right_leg").xRot -= smoothDeath * 0.20f;
            parts.get("right_shin").xRot += smoothDeath * 0.50f;
        }
        if (s.hurtTicks > 0f) {
            // A half-sine over hurtTicks 0 to 10 that peaks at 5, faded by death.
            float recoil = (float) Math.sin(s.hurtTicks / 10.0f * Math.PI) * death;
            torso.xRot -= recoil * 0.040f;
            head.zRot += recoil * 0.025f;
        }
        // Runs last so that the procedural offsets are part of both the blended layout and the
        // remembered one.
        blend(s);
    }

    private void blend(WelveniaEoranClient.State state) {
        float[] source = state.blendFrom;
        // A fresh array every frame keeps a stored layout, which may later become the blend
        // source, from being overwritten by later frames.
        float[] memory = state.memory == null ? null : new float[ordered.length * 9];
        for (int index = 0; index < ordered.length; index++) {
            ModelPart part = ordered[index];
            int base = index * 9;
            float[] value = {
                part.x, part.y, part.z, part.xRot, part.yRot, part.zRot, part.xScale, part.yScale, part.zScale
            };
            // Blends only when a source exists, matches this model's part count and the weight is
            // below 1. For example, source x 0, current x 4 and weight 0.25 give 0 + 4 * 0.25 = 1.
            if (source != null && source.length == ordered.length * 9 && state.blendWeight < 1f) {
                for (int channel = 0; channel < 9; channel++) {
                    value[channel] = source[base + channel]
                        + (value[channel] - source[base + channel]) * state.blendWeight;
                }
            }
            part.x = value[0];
            part.y = value[1];
            part.z = value[2];
            part.xRot = value[3];
            part.yRot = value[4];
            part.zRot = value[5];
            part.xScale = value[6];
            part.yScale = value[7];
            part.zScale = value[8];
            if (memory != null) {
                System.arraycopy(value, 0, memory, base, 9);
            }
        }
        if (memory != null) {
            state.memory.remember(memory);
        }
    }
}
