/*
 * Holds the vanguard's attack timetable and hit geometry as static functions with no state. next
 * picks the next action from a fixed ring per phase, and duration gives how long that action runs.
 * beat maps a tick within the action to an active window (0 or 1) or to -1, and damage prices each
 * beat. hit tests one target position against the shape the action covers on that tick. The vector
 * helpers work in the horizontal plane and expect forward to be a flat unit vector, such as flat
 * returns.
 */
package org.welvenia.welvenia;

import net.minecraft.world.phys.Vec3;

public final class WelveniaDawnCombat {
    public static final int IDLE = 0;
    public static final int CUT = 1;
    public static final int THRUST = 2;
    public static final int STEP = 3;
    public static final int REWIND = 4;
    public static final int BEACONS = 5;
    public static final int REVEAL = 38;
    /**
     * BACKSWING is a tick inside REWIND, not an action code; REWIND's second beat starts on it.
     */
    public static final int BACKSWING = 63;
    public static final double SHORT_REACH = 3.85D;
    public static final double LONG_REACH = 7.35D;
    public static final double HALF_ARC = 72.0D;
    public static final double THRUST_REACH = 8.5D;
    public static final double RUSH_REACH = 10.0D;

    /**
     * Rings of action codes indexed by the attack count modulo 5. Phase 2 uses SECOND, and every
     * other phase uses FIRST.
     */
    private static final int[] FIRST = {1, 2, 1, 3, 2};
    private static final int[] SECOND = {5, 2, 4, 3, 1};

    private WelveniaDawnCombat() {
    }

    /**
     * floorMod keeps negative counts in range. A CUT picked at a distance over 5 is swapped for
     * STEP, or, in phase 2 at a distance over 11, for BEACONS. For example, phase 1, count 2 and
     * distance 6 picks CUT, which then becomes STEP.
     */
    static int next(int phase, int count, double distance) {
        int[] ring = phase == 2 ? SECOND : FIRST;
        int action = ring[Math.floorMod(count, ring.length)];
        if (action == CUT && distance > 5.0D) {
            return phase == 2 && distance > 11.0D ? BEACONS : STEP;
        }
        return action;
    }

    public static int duration(int action) {
        return switch (action) {
            case CUT -> 46;
            case THRUST -> 54;
            case STEP -> 58;
            case REWIND -> 96;
            case BEACONS -> 88;
            default -> 0;
        };
    }

    /**
     * Returns the beat active on a tick, or -1 outside every window. Bounds are inclusive, so CUT
     * strikes on ticks 21 through 29. Only REWIND and BEACONS have a second beat.
     */
    public static int beat(int action, int actionTick) {
        return switch (action) {
            case CUT -> actionTick >= 21 && actionTick <= 29 ? 0 : -1;
            case THRUST -> actionTick >= 29 && actionTick <= 37 ? 0 : -1;
            case STEP -> actionTick >= 26 && actionTick <= 37 ? 0 : -1;
            case REWIND -> actionTick >= 25 && actionTick <= 33 ? 0 : actionTick >= BACKSWING && actionTick <= 75 ? 1 : -1;
            case BEACONS -> actionTick >= 35 && actionTick <= 42 ? 0 : actionTick >= 60 && actionTick <= 67 ? 1 : -1;
            default -> -1;
        };
    }

    public static float damage(int action, int beat) {
        return switch (action) {
            case CUT -> 18.0F;
            case THRUST -> 20.0F;
            case STEP -> 19.0F;
            case REWIND -> beat == 0 ? 15.0F : 23.0F;
            case BEACONS -> 16.0F;
            default -> 0.0F;
        };
    }

    /**
     * Drops the vertical part and normalizes. A zero or near-vertical vector falls back to +Z, so
     * callers always get a unit direction.
     */
    public static Vec3 flat(Vec3 vector) {
        Vec3 planar = vector.multiply(1.0D, 0.0D, 1.0D);
        return planar.lengthSqr() < 1.0E-8D ? new Vec3(0.0D, 0.0D, 1.0D) : planar.normalize();
    }

    /**
     * Rotates forward 90 degrees about the vertical axis; for example, (1,0,0) gives (0,0,1).
     */
    public static Vec3 side(Vec3 forward) {
        return new Vec3(-forward.z, 0.0D, forward.x);
    }

    /**
     * Positive degrees turn toward side(forward); a turn of 90 gives exactly side(forward).
     */
    public static Vec3 turn(Vec3 forward, double degrees) {
        double radians = Math.toRadians(degrees);
        return forward.scale(Math.cos(radians)).add(side(forward).scale(Math.sin(radians)));
    }

    static double sat(double value) {
        return Math.clamp(value, 0.0D, 1.0D);
    }

    /**
     * Gives the blade angle in degrees relative to forward. A normal sweep goes from -72 to +72
     * over 8 ticks, starting at tick 21 for CUT and at 25 otherwise. REWIND's second beat runs
     * back from +72 to -72 over 12 ticks from tick 63. For CUT at tick 25, the angle is -72 + 144
     * × 0.5 = 0.
     */
    static double sweep(int action, float actionTick, int beat) {
        if (action == REWIND && beat == 1) {
            return HALF_ARC - 144.0D * sat((actionTick - BACKSWING) / 12.0D);
        }
        return -HALF_ARC + 144.0D * sat((actionTick - (action == CUT ? 21 : 25)) / 8.0D);
    }

    public static boolean hit(int action, int actionTick, Vec3 target, Vec3 center, Vec3 forward,
            Vec3 beaconA, Vec3 beaconB, Vec3 beaconC) {
        int beat = beat(action, actionTick);
        // A target more than 2.6 above or below center is never hit, whatever the action.
        if (beat < 0 || Math.abs(target.y - center.y) > 2.6D) {
            return false;
        }

        Vec3 relative = target.subtract(center);
        Vec3 right = side(forward);
        double ahead = relative.dot(forward);
        double across = relative.dot(right);

        return switch (action) {
            case CUT, REWIND -> {
                double distance = relative.horizontalDistance();
                double angle = Math.toDegrees(Math.atan2(across, ahead));
                double from = sweep(action, actionTick, beat);
                // Using the previous tick's angle as well makes the hit zone the whole arc covered
                // since the last tick, widened by 10 degrees on each side, so a fast sweep cannot
                // jump past a target.
                double to = sweep(action, actionTick - 1, beat);
                yield distance <= (beat == 1 ? LONG_REACH : SHORT_REACH)
                        && distance >= 0.25D
                        && angle >= Math.min(from, to) - 10.0D
                        && angle <= Math.max(from, to) + 10.0D;
            }
            case THRUST -> {
                // The thrust lane grows from 1.9 long at tick 29 to 8.5 at tick 34, and reaches
                // 0.85 to each side of forward.
                double length = 1.9D + 6.6D * sat((actionTick - 29) / 5.0D);
                yield ahead >= 0.0D && ahead <= length && Math.abs(across) <= 0.85D;
            }
            case STEP -> {
                Vec3 line = beaconB.subtract(beaconC).multiply(1.0D, 0.0D, 1.0D);
                Vec3 offset = target.subtract(beaconC).multiply(1.0D, 0.0D, 1.0D);
                // Projects the target onto the segment from beacon C to beacon B, clamped to its
                // ends; a zero-length segment collapses to point C. The target is hit when it lies
                // within 1.15 horizontally of that closest point.
                double amount = line.lengthSqr() < 1.0E-6D ? 0.0D : sat(offset.dot(line) / line.lengthSqr());
                yield offset.subtract(line.scale(amount)).lengthSqr() <= 1.15D * 1.15D;
            }
            case BEACONS -> {
                Vec3 local = target.subtract(beaconA);
                double laneAcross = local.dot(right);
                double rowAhead = local.dot(forward);
                // Beat 0 hits a lane along forward through beacon A, 1.7 wide and 11.6 long. Beat
                // 1 hits the crossing lane of the same size.
                yield beat == 0
                        ? Math.abs(laneAcross) <= 0.85D && Math.abs(rowAhead) <= 5.8D
                        : Math.abs(rowAhead) <= 0.85D && Math.abs(laneAcross) <= 5.8D;
            }
            default -> false;
        };
    }
}
