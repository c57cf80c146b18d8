/*
 * Holds pure helpers for animation timing and rotation math, plus a small per-entity memory used
 * for pose blending. sampleTicks remaps an action's elapsed ticks onto a fixed keyframe timeline,
 * and ease applies a smoothstep curve. The rotation helpers build row-major 3x3 matrices and
 * recover Euler angles relative to a parent. Memory.prepare runs each frame and compares the new
 * render state with the previous one to detect a restarted action. On a restart it puts the last
 * remembered pose and a blend weight on the state, and remember stores the finished pose that a
 * later restart blends from.
 */
package org.welvenia.welvenia;

public final class WelveniaLucerinaMotion {
    private WelveniaLucerinaMotion() {}

    /**
     * Timeline length for each action index; index 0 is never sampled because sampleTicks returns
     * 0 for action <= 0.
     */
    private static final int[] LENGTH = {1, 22, 20, 24, 35, 44, 42};
    /**
     * Tick up to which elapsed time maps one-to-one onto the timeline; after it the rest of the
     * action is stretched or squeezed to fit the remaining length.
     */
    private static final int[] ANCHOR = {0, 11, 12, 8, 23, 35, 32};

    /**
     * Elapsed ticks are clamped to [0, duration] and then mapped. Example: action 4 (length 35,
     * anchor 23), duration 47, elapsed 35 gives 23 + 12 * 12 / 24 = 29.
     */
    static float sampleTicks(int action, float ticks, float duration) {
        if (action <= 0 || action >= LENGTH.length) {
            return 0.0F;
        }
        final float length = LENGTH[action];
        final float anchor = ANCHOR[action];
        final float elapsed = Math.max(0.0F, Math.min(duration, ticks));
        // Special timing for action 2 over 26 ticks. The first 6 ticks play one-to-one, ticks 6 to
        // 18 cover 6..12, and the last 8 ticks cover 12..20. For example, elapsed 12 gives 6 + 6 *
        // 6 / 12 = 9.
        if (action == 2 && duration == 26.0F) {
            if (elapsed <= 6.0F) {
                return elapsed;
            }
            if (elapsed <= 18.0F) {
                return 6.0F + (elapsed - 6.0F) * (anchor - 6.0F) / 12.0F;
            }
            return anchor + (elapsed - 18.0F) * (length - anchor) / (duration - 18.0F);
        }
        // When the duration does not exceed the anchor there is nothing to stretch, and the result
        // is capped at the length. This also keeps the division below from getting a zero or
        // negative divisor.
        if (elapsed <= anchor || duration <= anchor) {
            return Math.min(length, elapsed);
        }
        return anchor + (elapsed - anchor)
                * (length - anchor) / (duration - anchor);
    }

    /**
     * Smoothstep on a clamped input: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with a flat slope at both
     * ends.
     */
    static float ease(float value) {
        final float clamped = Math.max(0.0F, Math.min(1.0F, value));
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    public static final class Memory {
        private int action = -1;
        private int phase = -1;
        private int scene = -1;
        private float lastAge = -1.0F;
        private float lastElapsed;
        private float startedAt;
        private float duration;
        private float[] lastPose;
        private float[] fromPose;

        void prepare(WelveniaLucerinaRenderState state) {
            final float age = state.ageInTicks;
            // A first frame, a backwards step in age or a jump of more than 8 ticks drops the
            // stored poses, so nothing is blended from a stale pose.
            if (lastAge < 0.0F || age < lastAge || age - lastAge > 8.0F) {
                fromPose = null;
                lastPose = null;
            }
            // Because && binds tighter than ||, the elapsed check applies only when action > 0. It
            // catches the same action being replayed, since elapsed fell back by more than 1.5
            // ticks.
            final boolean restarted =
                    action != state.action
                            || phase != state.phase
                            || scene != state.storyScene
                            || state.action > 0
                            && state.elapsedTicks + 1.5F < lastElapsed;
            if (restarted) {
                fromPose = lastPose;
                startedAt = age;
                // Blending takes 5 ticks when returning to action 0 and 2.5 ticks into any other
                // action.
                duration =
                        state.action == 0 ? 5.0F : 2.5F;
            }
            state.blendFrom = fromPose;
            // A weight of 1 means the new pose is used fully. For example, 1.25 ticks into a
            // 2.5-tick blend gives ease(0.5) = 0.5.
            state.blendWeight = fromPose == null
                    ? 1.0F
                    : WelveniaLucerinaMotion.ease(
                            (age - startedAt) / duration);
            // While deathTime is positive, blending is bypassed and the new pose is used fully.
            if (state.deathTime > 0.0F) {
                state.blendWeight = 1.0F;
            }
            state.motionMemory = this;
            action = state.action;
            phase = state.phase;
            scene = state.storyScene;
            lastAge = age;
            // These are saved last, after the comparison above, so the next frame compares against
            // this frame.
            lastElapsed = state.elapsedTicks;
        }

        void remember(float[] pose) {
            lastPose = pose;
        }
    }

    /**
     * Row-major matrix equal to Rz * Ry * Rx for angles in radians, so X is applied first.
     */
    static double[] rotation(float x, float y, float z) {
        final double sinX = Math.sin(x), cosX = Math.cos(x);
        final double sinY = Math.sin(y), cosY = Math.cos(y);
        final double sinZ = Math.sin(z), cosZ = Math.cos(z);
        return new double[] {
                cosZ * cosY, cosZ * sinY * sinX - sinZ * cosX, cosZ * sinY * cosX + sinZ * sinX,
                sinZ * cosY, sinZ * sinY * sinX + cosZ * cosX, sinZ * sinY * cosX - cosZ * sinX,
                -sinY, cosY * sinX, cosY * cosX
        };
    }

    /**
     * Row-major 3x3 product a × b; each result entry is the dot product of a row of a with a
     * column of b.
     */
    static double[] multiply(double[] a, double[] b) {
        final double[] result = new double[9];
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                for (int index = 0; index < 3; index++) {
                    result[row * 3 + column] +=
                            a[row * 3 + index] * b[index * 3 + column];
                }
            }
        }
        return result;
    }

    /**
     * The transpose inverts the parent rotation, so the product is the child rotation expressed in
     * the parent frame. That product is then split back into X, Y and Z angles in the same
     * convention that rotation uses.
     */
    static float[] relativeAngles(double[] parent, float x, float y, float z) {
        final double[] transposed = {
                parent[0], parent[3], parent[6],
                parent[1], parent[4], parent[7],
                parent[2], parent[5], parent[8]
        };
        final double[] relative = multiply(transposed, rotation(x, y, z));
        // The value is clamped because rounding can push it slightly outside [-1, 1], where asin
        // returns NaN.
        final double angleY = Math.asin(Math.max(-1.0, Math.min(1.0, -relative[6])));
        final double angleX;
        final double angleZ;
        // When cos(Y) is near zero (gimbal lock), X and Z cannot be separated, so X is set to 0
        // and Z takes the whole remaining turn.
        if (Math.abs(Math.cos(angleY)) > 0.000001) {
            angleX = Math.atan2(relative[7], relative[8]);
            angleZ = Math.atan2(relative[3], relative[0]);
        } else {
            angleX = 0.0;
            angleZ = Math.atan2(-relative[1], relative[4]);
        }
        return new float[] { (float) angleX, (float) angleY, (float) angleZ };
    }
}
