/*
 * Computes a figure's joint angles for one tick of a numbered move. It starts from a rest pose,
 * with legs swinging by stride. It adds offsets for each shape, each scaled by smoothstep ramps
 * over tick windows. It then aims the wrist by turning a blade yaw/elevation direction back
 * through the body, upper and elbow rotations. The rotation helpers apply X, Y, Z in order, and
 * inverse undoes that.
 */
package org.welvenia.welvenia;

final class WelveniaVaelithPose {
    record Angles(float x, float y, float z) {}

    /**
     * bladeYaw and bladeElevation are the final aim angles; wrist holds the joint angles solved
     * from them, so the two stay consistent.
     */
    record Pose(
            Angles body,
            Angles upper,
            Angles elbow,
            Angles wrist,
            Angles left,
            float legL,
            float legR,
            float cape,
            float bladeYaw,
            float bladeElevation
    ) {}

    private WelveniaVaelithPose() {}

    /**
     * Clamped smoothstep, e.g. 0.25 gives 0.0625 * 2.5 = 0.15625, while inputs below 0 or above 1
     * give exactly 0 or 1.
     */
    private static float easeStatic(float value) {
        float t = Math.max(0.0F, Math.min(1.0F, value));
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Maps a tick window to 0..1 eased, e.g. ramp(11, 0, 22) = ease(0.5) = 0.5; ticks before start
     * give 0 and after end give 1.
     */
    private static float ramp(float tick, float start, float end) {
        return easeStatic((tick - start) / (end - start));
    }

    /**
     * Any shape other than 1 to 6 keeps the rest pose, changed only by stride and breath; time
     * drives just the breathing.
     */
    static Pose at(int shape, float tick, float time, float stride) {
        float bodyX = 0.015F;
        float bodyY = -0.16F;
        float bodyZ = 0.0F;
        float rightX = -0.48F;
        float rightY = 0.08F;
        float rightZ = -0.08F;
        float lowerX = -0.48F;
        float lowerY = 0.0F;
        float lowerZ = 0.0F;
        float leftX = -0.16F;
        float leftY = 0.0F;
        float leftZ = 0.12F;
        float leftLeg = stride;
        float rightLeg = -stride;
        // Cape lifts with stride size in either direction, e.g. stride -0.4 gives 0.12 + 0.06 =
        // 0.18.
        float coat = 0.12F + Math.abs(stride) * 0.15F;
        float smallYaw = 0.08F;
        float smallElevation = -0.68F;
        // Breath is added only to the left arm's z and the cape, never to the right arm chain.
        float breath = (float) Math.sin(time * 0.028) * 0.008F;

        if (shape == 1) {
            float anticipate = ramp(tick, 0.0F, 22.0F);
            float sweep = ramp(tick, 24.0F, 32.0F);
            float recover = ramp(tick, 32.0F, 42.0F);
            // h1 rises over ticks 0 to 22, holds, and falls over 45 to 66, so every shape-1 offset
            // returns to rest. At tick 28 h1 = 1 and sweep = 0.5, so bodyY becomes -0.16 + 0.5 -
            // 0.525 = -0.185.
            float h1 = anticipate * (1.0F - ramp(tick, 45.0F, 66.0F));
            bodyY += h1 * (0.5F - 1.05F * sweep);
            rightX += h1 * (-0.4F + 0.16F * recover);
            rightY += h1 * (0.55F - 1.35F * sweep);
            rightZ += h1 * (-0.24F + 0.48F * sweep);
            lowerX -= h1 * 0.25F;
            smallYaw += h1 * (-1.12F + 2.15F * sweep);
            smallElevation += h1 * 0.68F;
            rightLeg -= h1 * 0.3F;
            leftLeg += h1 * 0.22F;
            coat += h1 * 0.18F;
        } else if (shape == 2) {
            float rise = ramp(tick, 0.0F, 25.0F);
            float throwPose = ramp(tick, 30.0F, 35.0F);
            float h2 = rise * (1.0F - ramp(tick, 44.0F, 68.0F));
            bodyX += h2 * 0.17F;
            bodyY += h2 * 0.17F;
            rightY -= h2 * 0.08F;
            rightX += h2 * (-0.1F - 0.68F * throwPose);
            lowerX += h2 * (-0.64F + 0.96F * throwPose);
            // At full h2 the blade yaw is scaled to 0, so it points straight ahead in yaw.
            smallYaw *= 1.0F - h2;
            smallElevation += h2 * 0.68F;
            leftX += h2 * 0.4F;
            rightLeg -= h2 * 0.47F;
            leftLeg += h2 * 0.32F;
            coat += h2 * 0.19F;
        } else if (shape == 3) {
            float guard = ramp(tick, 0.0F, 23.0F) * (1.0F - ramp(tick, 57.0F, 82.0F));
            // The twitch stays zero until tick 28 and is scaled by guard, so it fades with the
            // rest of the guard pose.
            float spiralTwitch = (float) Math.sin(Math.max(0.0F, tick - 28.0F) * 0.13) * 0.1F * guard;
            bodyY += guard * 0.27F;
            rightX += guard * -0.12F;
            rightY += guard * 0.1F;
            lowerX += guard * -0.12F;
            leftX += guard * -1.2F;
            leftZ += guard * 0.34F;
            leftY += guard * -0.18F;
            coat += guard * 0.1F + spiralTwitch;
        } else if (shape == 4) {
            float cast = ramp(tick, 0.0F, 29.0F) * (1.0F - ramp(tick, 65.0F, 90.0F));
            bodyX += cast * -0.09F;
            rightX += cast * -1.2F;
            rightY += cast * 0.28F;
            rightZ += cast * -0.12F;
            lowerX += cast * 0.2F;
            leftX += cast * -1.38F;
            leftZ += cast * 0.2F;
            smallYaw -= cast * 0.13F;
            smallElevation += cast * 1.84F;
            coat += cast * 0.16F;
        } else if (shape == 5) {
            float fieldOpen = ramp(tick, 4.0F, 30.0F);
            float sweeping = ramp(tick, 36.0F, 64.0F) * (1.0F - ramp(tick, 78.0F, 100.0F));
            float seal = ramp(tick, 78.0F, 104.0F);
            float pull = ramp(tick, 110.0F, 126.0F);
            float buildBlades = ramp(tick, 139.0F, 165.0F);
            bodyX += fieldOpen * -0.06F;
            bodyY += seal * 0.32F - pull * 0.24F;
            bodyZ -= pull * 0.035F;
            rightY += seal * 0.14F;
            rightX -= fieldOpen * 0.32F + pull * 0.55F - buildBlades * 0.18F;
            lowerX -= fieldOpen * 0.28F - pull * 0.42F;
            leftX -= sweeping * 1.14F + seal * 0.2F;
            leftZ += sweeping * 0.24F;
            leftY -= sweeping * 0.22F;
            smallYaw += fieldOpen * 0.3F - pull * 0.42F;
            smallElevation += fieldOpen * 0.37F + pull * 0.27F;
            rightLeg += seal * -0.16F;
            leftLeg += seal * 0.1F;
            // Sine of a 78 to 144 ramp makes a hump, zero at both ends and peaking at 0.3 near
            // tick 111.
            coat += fieldOpen * 0.08F + (float) Math.sin(Math.PI * ramp(tick, 78.0F, 144.0F)) * 0.3F;
        } else if (shape == 6) {
            // Shape 6 starts fully in the beside offsets, which fade over 96 to 104; halting then
            // scales down the lifting terms over 133 to 158.
            float beside = 1.0F - ramp(tick, 96.0F, 104.0F);
            float lifting = ramp(tick, 104.0F, 120.0F);
            float cracking = ramp(tick, 121.0F, 124.0F);
            float halting = 1.0F - ramp(tick, 133.0F, 158.0F);
            bodyX += beside * 0.24F + lifting * 0.18F * halting;
            bodyY += beside * 0.12F;
            bodyZ -= beside * 0.13F;
            rightX += (-0.1F * lifting - 0.72F * cracking) * halting;
            lowerX += (-0.6F * lifting + 0.94F * cracking) * halting;
            leftX += beside * 0.48F + lifting * 0.32F * halting;
            leftZ += beside * 0.1F;
            smallYaw *= 1.0F - lifting * halting;
            smallElevation += lifting * 0.68F * halting;
            float sway = (float) Math.sin(tick * 0.95F) * 0.44F * beside;
            // Legs are assigned here rather than added, so stride has no effect in shape 6.
            leftLeg = sway + 0.32F * lifting * halting;
            rightLeg = -sway - 0.47F * lifting * halting;
            coat += beside * 0.38F + lifting * 0.25F * halting;
        }

        Angles body = new Angles(bodyX, bodyY, bodyZ);
        Angles right = new Angles(rightX, rightY, rightZ);
        Angles lower = new Angles(lowerX, lowerY, lowerZ);
        // Blade direction in world space, brought into the elbow's local frame to aim the wrist.
        double[] base = {
                Math.sin(smallYaw) * Math.cos(smallElevation),
                -Math.sin(smallElevation),
                -Math.cos(smallYaw) * Math.cos(smallElevation)
        };
        // Parents are undone outermost first (body, then upper, then elbow), leaving the direction
        // in the elbow frame. Yaw 0 and elevation 0 start as (0, 0, -1).
        base = inverse(base, body);
        base = inverse(base, right);
        base = inverse(base, lower);
        // Wrist x tilts the direction out of the local xy plane and wrist z turns it within that
        // plane; wrist y stays 0.
        Angles hand = new Angles(
                (float) Math.atan2(base[2], Math.hypot(base[0], base[1])),
                0.0F,
                (float) Math.atan2(-base[0], base[1])
        );
        return new Pose(
                body,
                right,
                lower,
                hand,
                new Angles(leftX, leftY, leftZ + breath),
                leftLeg,
                rightLeg,
                coat + breath,
                smallYaw,
                smallElevation
        );
    }

    /**
     * Each helper returns a new array and rotates by angle a about one axis with the right-hand
     * rule.
     */
    private static double[] rotateX(double[] v, double a) {
        double c = Math.cos(a);
        double s = Math.sin(a);
        return new double[]{v[0], v[1] * c - v[2] * s, v[1] * s + v[2] * c};
    }

    private static double[] rotateY(double[] v, double a) {
        double c = Math.cos(a);
        double s = Math.sin(a);
        return new double[]{v[0] * c + v[2] * s, v[1], -v[0] * s + v[2] * c};
    }

    private static double[] rotateZ(double[] v, double a) {
        double c = Math.cos(a);
        double s = Math.sin(a);
        return new double[]{v[0] * c - v[1] * s, v[0] * s + v[1] * c, v[2]};
    }

    /**
     * Applies X, then Y, then Z. Inverse negates the angles and reverses the order, so
     * inverse(forward(v, a), a) gives v back up to rounding.
     */
    static double[] forward(double[] local, Angles a) {
        return rotateZ(rotateY(rotateX(local, a.x), a.y), a.z);
    }

    private static double[] inverse(double[] global, Angles a) {
        return rotateX(rotateY(rotateZ(global, -a.z), -a.y), -a.x);
    }
}
