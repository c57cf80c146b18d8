/*
 * Holds the boss's fixed attack data and hit geometry as static functions with no shared state.
 * Integer action codes index tables for release tick, duration, recovery, strike ticks and damage,
 * and next cycles through attack orders. The vector helpers flatten directions onto the horizontal
 * plane, disk, corridor and sector test a point against one shape, and inside picks the shape,
 * size and tick-dependent aim for an action kind.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Pure attack timings and geometry for the wrath boss. */
public final class WelveniaWrathCombat {
    /**
     * Codes shared by the switches below; IDLE and any unknown value fall to the default branches
     * of release, duration, strike, damage and inside, which return 0, 0.0 or false.
     */
    public static final int IDLE = 0;
    public static final int CLEAVE = 1;
    public static final int SWEEP = 2;
    public static final int RUPTURE = 3;
    public static final int DIVE = 4;
    public static final int CROSSCUT = 5;
    public static final int CATACLYSM = 6;

    public static final double CLEAVE_START = 1.0;
    public static final double CLEAVE_LENGTH = 18.0;
    public static final double CLEAVE_HALF_WIDTH = 1.8;
    public static final double SWEEP_RADIUS = 10.0;
    public static final double SWEEP_HALF_ANGLE = 65.0;
    public static final double RUPTURE_RADIUS = 2.8;
    public static final double RUPTURE_SPACING = 6.5;
    public static final double DIVE_DISTANCE = 16.0;
    public static final double DIVE_RADIUS = 5.0;
    public static final double CROSS_LENGTH = 12.0;
    public static final double CROSS_HALF_WIDTH = 1.5;
    public static final double CATACLYSM_INNER = 5.0;
    public static final double CATACLYSM_MIDDLE = 12.0;
    public static final double CATACLYSM_OUTER = 20.0;

    /**
     * Each value equals the first tick at which strike reports true for that action, for example
     * 50 for RUPTURE.
     */
    public static int release(int action) {
        return switch (action) {
            case CLEAVE, SWEEP -> 34;
            case RUPTURE -> 50;
            case DIVE -> 54;
            case CROSSCUT -> 46;
            case CATACLYSM -> 52;
            default -> 0;
        };
    }

    public static int duration(int action) {
        return switch (action) {
            case CLEAVE -> 76;
            case SWEEP -> 122;
            case RUPTURE -> 94;
            case DIVE -> 94;
            case CROSSCUT -> 112;
            case CATACLYSM -> 156;
            default -> 0;
        };
    }

    /** Recovery time after the given action. */
    public static int recovery(int action) {
        return action == SWEEP ? 24 : 34;
    }

    /**
     * Hits land on exact ticks only, so callers must test every tick; SWEEP lands at 34, 58 and
     * 86, one hit for each angle sweepDirection uses.
     */
    public static boolean strike(int action, int tick) {
        return switch (action) {
            case CLEAVE -> tick == 34;
            case SWEEP -> tick == 34 || tick == 58 || tick == 86;
            case RUPTURE -> tick == 50;
            case DIVE -> tick == 54;
            case CROSSCUT -> tick == 46 || tick == 76;
            case CATACLYSM -> tick == 52 || tick == 84 || tick == 116;
            default -> false;
        };
    }

    public static int next(int action, int attackIndex) {
        int[] attacks = {CLEAVE, SWEEP, RUPTURE, DIVE};
        // After a SWEEP the six-entry order is used, otherwise the four basic attacks; floorMod
        // keeps negative indexes in range, so next(CLEAVE, -1) picks index 3, DIVE, and
        // next(SWEEP, 7) picks index 1, SWEEP.
        int[] sequence = action == SWEEP ? new int[]{CROSSCUT, SWEEP, DIVE, CATACLYSM, CLEAVE, RUPTURE} : attacks;
        return sequence[Math.floorMod(attackIndex, sequence.length)];
    }

    public static float damage(int action) {
        return switch (action) {
            case CLEAVE -> 40.0F;
            case SWEEP -> 25.0F;
            case RUPTURE -> 38.0F;
            case DIVE -> 44.0F;
            case CROSSCUT -> 34.0F;
            case CATACLYSM -> 42.0F;
            default -> 0.0F;
        };
    }

    public static Vec3 horizontal(Vec3 vector) {
        Vec3 value = vector.multiply(1.0, 0.0, 1.0);
        // A vertical or zero vector has no horizontal direction, so +Z is returned, keeping
        // normalize and later dot products away from a zero-length vector.
        if (value.lengthSqr() < 1.0E-10) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        return value.normalize();
    }

    public static Vec3 side(Vec3 forward) {
        Vec3 f = horizontal(forward);
        // Quarter turn about the vertical axis; forward (0,0,1) gives (-1,0,0), the same result as
        // rotate by 90 degrees.
        return new Vec3(-f.z, 0.0, f.x);
    }

    public static Vec3 rotate(Vec3 vector, double degrees) {
        Vec3 v = horizontal(vector);
        double radians = Math.toRadians(degrees);
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        return new Vec3(v.x * cosine - v.z * sine, 0.0, v.x * sine + v.z * cosine);
    }

    public static Vec3 sweepDirection(Vec3 forward, float actionTick) {
        // Aim swings -35 degrees up to tick 34, +35 up to 58 and straight ahead after.
        double angle = actionTick <= 34.0F ? -35.0 : actionTick <= 58.0F ? 35.0 : 0.0;
        return rotate(forward, angle);
    }

    public static Vec3 crossDirection(Vec3 forward, float actionTick) {
        // The second CROSSCUT strike at tick 76 uses a cross turned 45 degrees from the one at 46.
        return rotate(forward, actionTick <= 46.0F ? 0.0 : 45.0);
    }

    public static double diveProgress(float actionTick) {
        // Linear 0 to 1 between ticks 35 and 51; tick 43 gives (43-35)/16 = 0.5.
        return Math.clamp((actionTick - 35.0F) / 16.0, 0.0, 1.0);
    }

    public static double ringInner(float actionTick) {
        // With ringOuter this gives the band 0-5 up to tick 52, 5-12 up to 84 and 12-20 after, one
        // band per CATACLYSM strike.
        return actionTick <= 52.0F ? 0.0 : actionTick <= 84.0F ? CATACLYSM_INNER : CATACLYSM_MIDDLE;
    }

    public static double ringOuter(float actionTick) {
        return actionTick <= 52.0F ? CATACLYSM_INNER : actionTick <= 84.0F ? CATACLYSM_MIDDLE : CATACLYSM_OUTER;
    }

    public static List<Vec3> stars(Vec3 center, Vec3 forward, int action) {
        Vec3 lateral = side(forward);
        Vec3 front = horizontal(forward);
        // The action argument, not the shape kind, picks the layout: after SWEEP five points in a
        // plus shape at RUPTURE_SPACING, otherwise three points in a line across the facing
        // direction.
        if (action == SWEEP) {
            return List.of(
                    center,
                    center.add(lateral.scale(RUPTURE_SPACING)),
                    center.add(lateral.scale(-RUPTURE_SPACING)),
                    center.add(front.scale(RUPTURE_SPACING)),
                    center.add(front.scale(-RUPTURE_SPACING)));
        }
        return List.of(
                center,
                center.add(lateral.scale(RUPTURE_SPACING)),
                center.add(lateral.scale(-RUPTURE_SPACING)));
    }

    public static boolean disk(Vec3 query, Vec3 center, double radius) {
        // Vertical tolerance is a fixed 4.5 blocks either way; the radius is compared squared to
        // avoid a square root.
        return Math.abs(query.y - center.y) <= 4.5 && query.subtract(center).horizontalDistanceSqr() <= radius * radius;
    }

    public static boolean corridor(
            Vec3 query,
            Vec3 start,
            Vec3 forward,
            double from,
            double to,
            double halfWidth) {
        Vec3 direction = horizontal(forward);
        Vec3 relative = query.subtract(start);
        // Projection gives distance along the path, and since direction has length 1 the
        // horizontal cross product gives sideways distance; with forward (0,0,1), a query at
        // (1,0,5) has distance 5 and lateral 1.
        double distance = relative.dot(direction);
        double lateral = Math.abs(relative.x * direction.z - relative.z * direction.x);
        return Math.abs(relative.y) <= 4.5 && distance >= from && distance <= to && lateral <= halfWidth;
    }

    public static boolean sector(Vec3 query, Vec3 center, Vec3 forward, double radius, double halfAngle) {
        Vec3 relative = query.subtract(center);
        if (!disk(query, center, radius)) {
            return false;
        }
        // Within 0.2 blocks (0.04 squared) of the center the bearing is unstable, so such points
        // count as hits.
        if (relative.horizontalDistanceSqr() < 0.04) {
            return true;
        }
        double cosine = horizontal(relative).dot(horizontal(forward));
        return cosine >= Math.cos(Math.toRadians(halfAngle));
    }

    public static boolean inside(
            int kind,
            Vec3 query,
            Vec3 origin,
            Vec3 center,
            Vec3 forward,
            int action,
            int actionTick) {
        // CLEAVE, SWEEP and CATACLYSM measure from origin, RUPTURE, DIVE and CROSSCUT from center.
        return switch (kind) {
            case CLEAVE -> corridor(query, origin, forward, CLEAVE_START, CLEAVE_LENGTH, CLEAVE_HALF_WIDTH);
            case SWEEP -> sector(query, origin, sweepDirection(forward, actionTick), SWEEP_RADIUS, SWEEP_HALF_ANGLE);
            case RUPTURE -> stars(center, forward, action).stream().anyMatch(point -> disk(query, point, RUPTURE_RADIUS));
            case DIVE -> disk(query, center, DIVE_RADIUS);
            case CROSSCUT -> {
                Vec3 horizontal = crossDirection(forward, actionTick);
                Vec3 vertical = side(horizontal);
                yield corridor(query, center, horizontal, -CROSS_LENGTH, CROSS_LENGTH, CROSS_HALF_WIDTH)
                        || corridor(query, center, vertical, -CROSS_LENGTH, CROSS_LENGTH, CROSS_HALF_WIDTH);
            }
            // An inner radius of 0 means a full disk; otherwise points on or within the inner
            // radius are excluded, since disk uses less-or-equal.
            case CATACLYSM -> disk(query, origin, ringOuter(actionTick))
                    && (ringInner(actionTick) == 0.0 || !disk(query, origin, ringInner(actionTick)));
            default -> false;
        };
    }

    private WelveniaWrathCombat() {
    }
}
