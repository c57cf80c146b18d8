/*
 * Holds frame-timing constants for the deserter's attacks and a swing-angle curve over a cut, both
 * built on one smoothstep blend.
 */
package org.welvenia.welvenia;

final class WelveniaDeserterCombat {
    static final int CUT_A = 5;
    static final int CUT_B = 15;
    static final int RIPOSTE_HIT = 4;
    static final int KNIFE_AIM = 7;
    static final int KNIFE_RELEASE = 10;

    /**
     * Inclusive on both ends: times 3 through 11.
     */
    static boolean parryWindow(int time) {
        return time >= 3 && time <= 11;
    }

    static double blend(double a, double b, double progress) {
        double p = Math.max(0.0, Math.min(1.0, progress));
        return a + (b - a) * p * p * (3.0 - 2.0 * p);
    }

    /**
     * The angle winds up to -1.05 by time 3, cuts to 0.95 by CUT_A, drifts to 1.10 by 12, cuts
     * back to -0.95 by CUT_B, then recovers to -0.20; at time 4 the blend is halfway, giving
     * -0.05. The Math.max covers durations of 15 or less.
     */
    static float cutAngle(double time, int duration) {
        if (time < 3.0) return (float) blend(-0.55, -1.05, time / 3.0);
        if (time <= CUT_A) return (float) blend(-1.05, 0.95, (time - 3.0) / 2.0);
        if (time < 12.0) return (float) blend(0.95, 1.10, (time - CUT_A) / 7.0);
        if (time <= CUT_B) return (float) blend(1.10, -0.95, (time - 12.0) / 3.0);
        return (float) blend(-0.95, -0.20, (time - CUT_B) / Math.max(1, duration - CUT_B));
    }

    private WelveniaDeserterCombat() {
    }
}
