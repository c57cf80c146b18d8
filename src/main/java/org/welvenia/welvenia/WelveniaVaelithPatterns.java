/*
 * Provides horizontal-plane hit tests and warning outlines. The cone, circle, annulus and capsule
 * tests take a target's offset from the boss and a forward direction. `fan` and `corridor` build
 * warning outlines as `Trace` points in forward/side coordinates. Per-action tables give total
 * duration and the end of the warning, and the int constants give hit times.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

/** Pure damage and warning geometry. */
final class WelveniaVaelithPatterns {
    static final double SWEEP_RANGE = 2.8D, REFLECTION_RANGE = 9.0D;
    /**
     * These are the cosines of half-angles: the default cone spans ±58°, and mirror cones span
     * ±27°.
     */
    static final double CONE_DOT = Math.cos(Math.toRadians(58)), MIRROR_DOT = Math.cos(Math.toRadians(27));
    static final double RUPTURE_RADIUS = 5.2D, OUTER_RADIUS = 8.6D, LUNGE_HALF_WIDTH = 1.05D, LUNGE_STEP = 0.8D;
    static final int LUNGE_FIRST = 35, LUNGE_LAST = 42, SWEEP_HIT = 32, MIRROR_FIRST = 37, MIRROR_SECOND = 53, RUPTURE_HIT = 42, OUTER_HIT = 62;
    static final double LUNGE_LENGTH = 6.4D;

    private WelveniaVaelithPatterns() {}
    record Trace(double forward, double side) {}

    static int duration(int action) { return switch (action) { case 1 -> 66; case 2 -> 68; case 3 -> 82; case 4 -> 90; case 5 -> 184; case 6 -> 158; default -> 0; }; }
    static int warningEnd(int action) { return switch (action) { case 1 -> 31; case 2 -> 34; case 3 -> 52; case 4 -> 61; default -> 0; }; }
    static boolean cone(double dx, double dz, double forwardX, double forwardZ, double range) { return cone(dx, dz, forwardX, forwardZ, range, CONE_DOT); }
    /**
     * The forward vector must be unit length for the dot comparison to mean an angle; a target
     * closer than 1e-8 counts as inside, which avoids dividing by zero.
     */
    static boolean cone(double dx, double dz, double forwardX, double forwardZ, double range, double dot) {
        double dist = Math.hypot(dx, dz);
        return dist < range && (dist < 1.0E-8D || (dx * forwardX + dz * forwardZ) / dist > dot);
    }
    static boolean circle(double dx, double dz, double radius) { return dx * dx + dz * dz < radius * radius; }
    static boolean annulus(double dx, double dz) { double d = dx * dx + dz * dz; return d >= RUPTURE_RADIUS * RUPTURE_RADIUS && d < OUTER_RADIUS * OUTER_RADIUS; }
    static boolean capsule(double x, double z, double forwardX, double forwardZ, double length, double radius) {
        // Projects the point onto the forward axis and clamps the projection to the segment, then
        // measures distance to that nearest point. With forward (1,0), length 6.4 and radius 1.05,
        // point (8,0.5) clamps to t=6.4, giving 2.56+0.25 > 1.1025, so it misses.
        double t = Math.max(0, Math.min(length, x * forwardX + z * forwardZ));
        double cx = x - forwardX * t, cz = z - forwardZ * t;
        return cx * cx + cz * cz < radius * radius;
    }
    static List<Trace> fan(double range) { return fan(range, CONE_DOT); }
    static List<Trace> fan(double range, double dot) {
        ArrayList<Trace> warning = new ArrayList<>();
        // The outline is 25 arc points from -angle to +angle, then 10 points along each edge, then
        // the origin.
        double angle = Math.acos(dot);
        for (int index = 0; index <= 24; index++) {
            double theta = -angle + angle * 2D * index / 24D;
            warning.add(new Trace(range * Math.cos(theta), range * Math.sin(theta)));
        }
        for (int side : new int[] {-1, 1}) for (int index = 1; index <= 10; index++)
            warning.add(new Trace(range * index / 10D * Math.cos(angle), side * range * index / 10D * Math.sin(angle)));
        warning.add(new Trace(0, 0)); return List.copyOf(warning);
    }
    static List<Trace> corridor() { return corridor(LUNGE_LENGTH, LUNGE_HALF_WIDTH); }
    static List<Trace> corridor(double length, double width) {
        ArrayList<Trace> warning = new ArrayList<>();
        // Each long edge gets 17 points at ±width; the loop below adds a 13-point semicircular cap
        // at each end.
        for (int index = 0; index <= 16; index++) for (int side : new int[] {-1, 1}) warning.add(new Trace(length * index / 16D, side * width));
        for (int index = 0; index <= 12; index++) { double theta = Math.PI * index / 12D; warning.add(new Trace(length + Math.sin(theta) * width, Math.cos(theta) * width)); warning.add(new Trace(-Math.sin(theta) * width, Math.cos(theta) * width)); }
        return List.copyOf(warning);
    }
}
