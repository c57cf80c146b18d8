/*
 * Poses a boss entity's model each frame from client-side state: idle sway and walking when no
 * action runs, and timed curves for three actions that move the arms, torso, sashes, a floating
 * balance scale and a seal held in the right forearm. The constructor caches parts from the baked
 * tree once. setupAnim resets every cached part and then adds offsets, shaping each action with
 * hold envelopes. It sets the scale's beam and pans last, from the gravity and pan values built up
 * along the way.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;

public final class WelveniaPrimeBelgrasModel extends EntityModel<WelveniaPrimeBelgrasClient.State> {
    private final ModelPart body, pelvis, torso, head, arm, fore, free, elbow, ll, rl, ls, rs, sashA, sashB, tipA, tipB;
    private final ModelPart scale, beam, house, ruby, seal;
    /**
     * chain is the parent path of seal from body down to the forearm and is read by tossHeight;
     * animated must list every part setupAnim touches, because only these are reset each frame.
     */
    private final ModelPart[] chain, animated;
    /**
     * Scratch vector shared by every tossHeight call, so each call rewrites all three components
     * before use.
     */
    private final float[] offset = new float[3];

    public WelveniaPrimeBelgrasModel(ModelPart root) {
        super(root);
        body = root.getChild("body");
        pelvis = body.getChild("pelvis");
        torso = pelvis.getChild("torso");
        head = torso.getChild("head");
        arm = torso.getChild("right_arm");
        fore = arm.getChild("right_forearm");
        free = torso.getChild("left_arm");
        elbow = free.getChild("left_forearm");
        ll = pelvis.getChild("left_leg");
        rl = pelvis.getChild("right_leg");
        ls = ll.getChild("left_shin");
        rs = rl.getChild("right_shin");
        sashA = pelvis.getChild("sash_left");
        sashB = pelvis.getChild("sash_right");
        tipA = sashA.getChild("sash_left_tip");
        tipB = sashB.getChild("sash_right_tip");
        scale = body.getChild("scale");
        beam = scale.getChild("scale_beam");
        house = beam.getChild("pan_manor");
        ruby = beam.getChild("pan_ruby");
        seal = fore.getChild("seal");
        chain = new ModelPart[] {body, pelvis, torso, arm, fore};
        animated = new ModelPart[] {body, pelvis, torso, head, arm, fore, free, elbow, ll, rl, ls, rs,
                sashA, sashB, tipA, tipB, scale, beam, house, ruby, seal};
    }

    private static float sin(float value) { return (float) Math.sin(value); }

    /**
     * Clamped smoothstep 3t² − 2t³: value 3 over 0..6 gives t 0.5 and result 0.5, value 1.5 gives
     * t 0.25 and 0.15625; expects end greater than begin.
     */
    private static float ease(float value, float begin, float end) {
        float t = Math.max(0, Math.min(1, (value - begin) / (end - begin)));
        return t * t * (3 - 2 * t);
    }

    /**
     * With lift's 0, 6, 35, 53 the result is 1 from elapsed 6 through 35 and 0.5 at 44.
     */
    private static float hold(float value, float in0, float in1, float out0, float out1) {
        return ease(value, in0, in1) * (1 - ease(value, out0, out1));
    }

    // Rotates an upward offset through the rotations of the arm chain and shifts the seal by the result.
    private void tossHeight(float height) {
        // The result is added to seal's position, so this must run after resetPose and after the
        // arm chain's rotations for the frame are set, as action 1 does.
        offset[0] = 0;
        offset[1] = -height;
        offset[2] = 0;
        for (ModelPart part : chain) {
            float x = offset[0], y = offset[1], z = offset[2], c, s;
            c = (float) Math.cos(part.zRot); s = sin(part.zRot);
            float ax = c * x + s * y, ay = -s * x + c * y;
            c = (float) Math.cos(part.yRot); s = sin(part.yRot);
            float bx = c * ax - s * z, bz = s * ax + c * z;
            c = (float) Math.cos(part.xRot); s = sin(part.xRot);
            offset[0] = bx; offset[1] = c * ay + s * bz; offset[2] = -s * ay + c * bz;
        }
        seal.x += offset[0]; seal.y += offset[1]; seal.z += offset[2];
    }

    @Override
    public void setupAnim(WelveniaPrimeBelgrasClient.State state) {
        super.setupAnim(state);
        // Without this reset the additive offsets below would pile up across frames.
        for (ModelPart part : animated) part.resetPose();

        float age = state.ageInTicks, elapsed = state.elapsed;
        float weight = sin(age * 0.085F);
        // Walking counts only while action is 0; speed is scaled by 1.8 and capped at 1, so 0.4
        // gives 0.72.
        float moving = state.action == 0 ? Math.min(1, state.walkAnimationSpeed * 1.8F) : 0;
        float walk = sin(state.walkAnimationPos * 0.67F) * moving;
        float breath = sin(age * 0.105F);

        body.y += 0.18F * weight - 0.46F * Math.abs(walk);
        torso.yRot += walk * 0.10F;
        pelvis.yRot -= walk * 0.08F;
        // Look angles are clamped first, capping head yaw at 50 × 0.0105 = 0.525 and pitch at 34 ×
        // 0.009 = 0.306.
        head.yRot += Math.max(-50, Math.min(50, state.yRot)) * 0.0105F;
        head.xRot += Math.max(-34, Math.min(34, state.xRot)) * 0.009F;
        head.zRot += 0.016F * weight;

        ll.xRot += walk * 0.51F; rl.xRot -= walk * 0.51F;
        // Each shin bends only during its own half of the stride, since the other sign of walk is
        // clipped to 0.
        ls.xRot += Math.max(0, -walk) * 0.63F; rs.xRot += Math.max(0, walk) * 0.63F;
        free.xRot -= walk * 0.30F; arm.xRot += walk * 0.18F;
        elbow.xRot -= Math.max(0, walk) * 0.14F;

        sashA.xRot += 0.05F * breath + moving * 0.14F;
        sashB.xRot += sin(age * 0.105F + 1.1F) * 0.055F + moving * 0.19F;
        tipA.zRot += 0.080F * sin(age * 0.100F - 0.56F) + walk * 0.065F;
        tipB.zRot += 0.075F * sin(age * 0.100F + 0.64F) - walk * 0.060F;
        scale.y += sin(age * 0.065F) * 0.26F;

        float gravity = 0.035F * sin(age * 0.048F), pan = 0;
        if (state.action == 1) {
            float lift = hold(elapsed, 0, 6, 35, 53);
            float aim = hold(elapsed, 1, 5, 6, 16);
            float chant = hold(elapsed, 28, 32, 34, 43);
            // progress runs 0 to 1 over elapsed 5..32 and arc = 4p(1 − p) peaks at 1 at elapsed
            // 18.5, so the seal rises up to 15 units while spinning 12.566371 (4π, two turns).
            float progress = Math.max(0, Math.min(1, (elapsed - 5) / 27F));
            float arc = 4 * progress * (1 - progress);
            arm.zRot += 0.21F * lift; arm.xRot -= 0.31F * lift;
            fore.xRot -= 0.38F * lift + 0.38F * aim; fore.zRot -= 0.15F * lift;
            torso.yRot += 0.15F * lift - 0.21F * chant; body.y += 0.70F * chant;
            head.zRot -= 0.07F * lift;
            if (arc > 0) {
                tossHeight(15 * arc); seal.yRot += progress * 12.566371F;
                seal.xRot += arc * 0.61F;
            }
            // The idle sway fades as the arm lifts and is replaced by a 0.55 tip that is full from
            // elapsed 33 to 39.
            gravity = 0.035F * sin(age * 0.048F) * (1 - lift) + 0.55F * hold(elapsed, 30, 33, 39, 54);
            pan = 0.115F * sin((elapsed - 32) * 0.39F) * hold(elapsed, 32, 34, 41, 54);
            tipA.zRot += 0.08F * chant; free.zRot -= 0.17F * lift;
        } else if (state.action == 2) {
            // raise falls over 35..47 while the second envelope rises over 35..48, so terms
            // written as raise − hold carry the tilt across to the other side instead of dropping
            // to rest.
            float rise = hold(elapsed, 0, 14, 51, 68), raise = hold(elapsed, 16, 30, 35, 47);
            float hold = hold(elapsed, 35, 48, 53, 68);
            gravity += 0.58F * (raise - hold);
            pan = 0.09F * (sin(elapsed * 0.30F) * raise + sin(elapsed * 0.31F + 1.5F) * hold);
            torso.yRot += 0.28F * (raise - hold); head.zRot += 0.09F * (hold - raise);
            free.xRot -= rise * 0.43F; elbow.xRot -= rise * 0.28F;
            arm.zRot += rise * 0.32F; fore.xRot -= rise * 0.25F;
            sashA.zRot += 0.12F * (raise - hold); tipB.zRot += 0.16F * (hold - raise);
        } else if (state.action == 3) {
            float raise = hold(elapsed, 0, 22, 32, 40), chant = hold(elapsed, 28, 34, 39, 48);
            float smash = hold(elapsed, 44, 53, 60, 78);
            arm.xRot -= 0.65F * raise + 1.10F * chant; fore.xRot -= 0.65F * raise;
            free.xRot -= 1.0F * smash; elbow.xRot -= 0.37F * smash;
            torso.yRot += 0.38F * raise - 0.46F * chant + 0.37F * smash;
            body.y += 0.49F * (chant + smash); sashB.zRot -= 0.17F * (chant - smash);
            tipA.zRot += 0.21F * (chant - smash);
            gravity += 0.36F * raise - 0.52F * chant + 0.53F * smash;
            pan = 0.08F * sin(elapsed * 0.33F) * (chant + smash);
        } else if (state.phase >= 2) {
            gravity += 0.10F; free.zRot -= 0.075F;
        }

        // Pans are children of beam, so subtracting gravity cancels the beam's tilt, while pan
        // tips the two pans in opposite directions.
        beam.zRot += gravity;
        house.zRot -= gravity - pan; ruby.zRot -= gravity + pan;
    }
}
