/*
 * Poses the shared clock-city model for one render state. It first hides every roster subtree
 * except the one chosen by the state's kind. It then drives that subtree from time, walk speed and
 * the current attack's timing: one family of branches for the moth, hound and scribe, and a
 * humanoid branch for the rest. Attack timing comes from the pattern tables as a warning length
 * and an active length, turned into wind-up, strike and recovery weights.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

final class WelveniaClockAnimation {
    /**
     * Delegates to the shared easing curve, so every phase weight below follows the same curve.
     */
    private static float ease(float t) {
        return WelveniaEoranStory.ease(t);
    }

    static void apply(ModelPart root, WelveniaClockClient.State s) {
        // Resetting the whole tree first is required because many lines below use += on rotations
        // and offsets, and without a reset these would pile up from frame to frame.
        root.getAllParts().forEach(ModelPart::resetPose);
        for (WelveniaClockRoster k : WelveniaClockRoster.values()) {
            // All kinds live in one baked model, so only the child whose roster ordinal equals
            // s.kind is drawn. A kind outside the roster range would throw on the lookup below.
            root.getChild(k.id).visible = k.ordinal() == s.kind;
        }
        WelveniaClockRoster k = WelveniaClockRoster.values()[s.kind];
        var b = root.getChild(k.id);
        // Walk speed is capped at 1 so legs never swing past their full amplitude, and the stride
        // phase is scaled by 0.67 to slow the gait.
        float time = s.ageInTicks, walk = Math.min(1, s.walkAnimationSpeed), stride = s.walkAnimationPos * .67f;
        int warning = WelveniaClockPatterns.warning(s.action);
        // Wind-up progress over the warning window. For example, with warning 20 and elapsed 10
        // this is ease(0.5); Math.max avoids dividing by zero when a pattern has no warning.
        float wind = ease(s.elapsed / Math.max(1, warning));
        float strike = ease((s.elapsed - warning) / 5f);
        // Recovery starts after warning plus active ticks and fades over 25 ticks. It multiplies
        // wind so the pose relaxes back once the attack is over.
        float recover = 1 - ease((s.elapsed - warning - WelveniaClockPatterns.active(s.action)) / 25f);
        // Actions 0 and 6 add no generic cast pose; action 6 gets its own staged pose in the EORAN
        // branch instead.
        float cast = s.action == 0 || s.action == 6 ? 0 : wind * recover;
        if (k == WelveniaClockRoster.MOTH) {
            b.y = (float)Math.sin(time * .12) * .7f; b.xRot = cast * -.17f;
            for (int side : new int[]{-1,1}) for (int i = 0; i < 2; i++) {
                var wing = b.getChild("wing" + side + "_" + i);
                wing.yRot = side * (.42f + (float)Math.sin(time * .65 + i * .7) * (.65f - cast * .25f));
                wing.zRot += side * cast * .3f;
            }
            b.getChild("torso").getChild("drive").zRot = time * .04f;
        } else if (k == WelveniaClockRoster.HOUND) {
            // The crouch applies only during the warning window; after that the hound keeps only
            // the jaw part of the cast pose.
            float crouch = cast * (s.elapsed <= warning ? 1 : 0); b.y += crouch * 1.1f;
            b.getChild("head").xRot += crouch * .22f; b.getChild("head").getChild("jaw").xRot += cast * .28f;
            for (int side : new int[]{-1,1}) for (int i = 0; i < 2; i++) {
                var leg = b.getChild("paw" + side + "_" + i);
                // The two sides are offset by about a quarter turn (1.57) and front and back pairs
                // by half a turn, which gives a four-beat gait.
                float swing = (float)Math.sin(stride + side * 1.57 + i * Math.PI) * walk;
                leg.xRot = swing * .8f - crouch * .25f; leg.getChild("lower").xRot += Math.max(0, -swing) * .65f + crouch * .4f;
            }
            var tail = b;
            // Each tail segment is a child of the previous one, so the per-segment yaw adds up
            // along the chain while the phase shift makes it ripple.
            for (int i = 0; i < 5; i++) { tail = tail.getChild("tail" + i); tail.yRot = (float)Math.sin(time * .1 - i * .5) * .1f; }
            for (int side : new int[]{-1,1}) b.getChild("flank" + side).zRot = time * .045f * side;
        } else if (k == WelveniaClockRoster.SCRIBE) {
            b.y = (float)Math.sin(time * .075) * .8f; b.getChild("book").y -= cast * 1.8f;
            b.getChild("book").xRot -= cast * .2f; for (int side : new int[]{-1,1}) b.getChild("arm" + side).xRot -= cast * .3f;
            for (int i = 0; i < 8; i++) b.getChild("robe" + i).xRot += (float)Math.sin(time * .06 + i * .7) * .06f;
            for (int i = 0; i < 3; i++) {
                var p = b.getChild("loose_page" + i); p.y += (float)Math.sin(time * .06 + i * 2) * .9f - cast * 1.7f; p.yRot += (float)Math.sin(time * .035 + i) * .18f;
            }
            b.getChild("head").yRot = s.yRot * Mth.PI / 180 * .4f;
        } else {
            // Walking is damped by up to 80% while casting, so the legs nearly stop at a full
            // wind-up.
            float move = walk * (1 - cast * .8f);
            for (int side : new int[]{-1,1}) {
                var leg = b.getChild("leg" + side); float swing = (float)Math.sin(stride + side * 1.57) * move;
                leg.xRot = swing * .62f; leg.getChild("shin").xRot = Math.max(0, -swing) * .45f;
                b.getChild("arm" + side).xRot = -swing * .2f + (float)Math.sin(time * .04 + side) * .025f;
                // Only some humanoid kinds have coat parts, so their presence is checked first.
                if (b.hasChild("coat" + side)) b.getChild("coat" + side).xRot = Math.abs(swing) * .13f;
            }
            b.getChild("head").yRot = s.yRot * Mth.PI / 180 * .35f; b.getChild("head").xRot = s.xRot * Mth.PI / 180 * .25f;
            // arm-1 is the side -1 arm and carries the elbow child; arm1 is the side +1 arm.
            var right = b.getChild("arm-1"); var elbow = right.getChild("elbow"); var left = b.getChild("arm1");
            // Action 1 winds the arm back and twists the body, then swings through: at strike 1
            // the terms flip sign, for example 1 - 1.6 = -0.6 on xRot.
            if (s.action == 1) { right.xRot -= cast * (1 - strike * 1.6f); right.yRot -= cast * (.45f - strike * 1.2f); elbow.xRot -= cast * .35f; b.yRot += cast * (.28f - strike * .65f); }
            else if (s.action == 2) { right.xRot -= cast * 1.25f; elbow.xRot += cast * .5f; b.xRot += cast * .14f; left.xRot -= cast * .6f; }
            else if (cast > 0) { right.xRot -= cast * 1.5f; right.zRot -= cast * .35f; elbow.xRot -= cast * .35f; left.xRot -= cast * .8f; left.zRot += cast * .4f;
                // impact swing repeats every 24 ticks after the warning
                if (s.action == 7) { int b2 = (int)Math.max(0, s.elapsed - warning) / 24; float impact = ease((s.elapsed - warning - b2 * 24) / 5f); right.xRot += cast * impact * .8f; } }
            // EORAN adds halo, hand and cape motion on top of the humanoid pose; other humanoids
            // spin a back drive instead.
            if (k == WelveniaClockRoster.EORAN) {
                // The outer halo spins faster while enraged (0.019 against 0.007 per tick).
                b.getChild("halo").zRot = time * (s.enraged ? .019f : .007f); b.getChild("halo_inner").zRot = -time * .011f;
                b.getChild("halo_hands").zRot = -time * .025f;
                for (int i = 0; i < 5; i++) { var child = b.getChild("cape" + i); child.xRot += Math.sin(time * .045 + i * .45) * .045f + walk * .12f + cast * .08f; }
                // Action 6 sets poses outright rather than adding to them, staging the arm lift,
                // head and left arm to begin at elapsed 22, 40 and 110.
                if (s.action == 6) { float lift = ease((s.elapsed - 22) / 50f); right.xRot = -.3f - lift * .42f; elbow.xRot = -.35f; b.getChild("head").xRot = .23f - .25f * ease((s.elapsed - 40) / 40f); left.xRot = -.15f - .4f * ease((s.elapsed - 110) / 40f); }
            } else b.getChild("back_drive").zRot = time * .025f;
        }
    }
    private WelveniaClockAnimation() {
    }
}
