/*
 * Pure lookups for a boss fight: attack order per phase, per-attack timings and damage, and a hit
 * test in a local (u, v) frame.
 */
package org.welvenia.welvenia;

final class WelveniaPrimeContractMath {
    static final int SEAL = 1, SCALE = 2, LEDGER = 3;
    static final int[] P1 = {1, 2, 1}, P2 = {3, 1, 2, 3, 2};

    /**
     * floorMod keeps the index in range for any count; phase 2 with attacks 7 picks P2[2] = 2, and
     * other phases cycle P1.
     */
    static int next(int phase, int attacks) { int[] p = phase == 2 ? P2 : P1; return p[Math.floorMod(attacks, p.length)]; }
    static int duration(int state) { return state == 1 ? 55 : state == 2 ? 68 : state == 3 ? 79 : 0; }
    static int release(int state, int variant) { return state == 1 ? 32 : state == 2 ? variant == 0 ? 30 : 48 : variant == 0 ? 34 : 53; }
    static int bands(int state) { return state == 1 ? 1 : state == 2 ? 2 : state == 3 ? 3 : 0; }
    static int warnStart(int state, int variant) { return variant == 0 ? 0 : state == 2 ? 24 : 29; }
    static double minU(int state, double anchor) { return state == 1 ? anchor - 2.65 : 0.65; }
    /**
     * For states other than 1, anchor + 3.5 is clamped to 12..28, so anchor 20 gives 23.5 and
     * anchor 5 gives 12.
     */
    static double maxU(int state, double anchor) { return state == 1 ? anchor + 2.65 : Math.min(28.0, Math.max(12.0, anchor + 3.5)); }
    static double centerV(int state, int variant) { return state == 2 ? variant == 0 ? 0 : -4.6 : state == 3 ? variant == 0 ? 0 : variant == 1 ? 3.6 : -3.6 : 0; }
    static double halfW(int state) { return state == 1 ? 2.65 : state == 2 ? 2.03 : 1.02; }
    /**
     * State 3 with variant 1 hits when u lies within that range and v lies within 3.6 ± 1.02.
     */
    static boolean hit(int state, int variant, double anchor, double u, double v) { return u >= minU(state, anchor) && u <= maxU(state, anchor) && Math.abs(v - centerV(state, variant)) <= halfW(state); }
    static float damage(int state, int variant) { return state == 1 ? variant == 2 ? 23 : 20 : state == 2 ? 18 : 24; }

    private WelveniaPrimeContractMath() {}
}
