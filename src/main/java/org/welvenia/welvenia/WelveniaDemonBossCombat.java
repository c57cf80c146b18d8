/*
 * Holds static combat rules for the two boss variants: timing and damage per attack id, phase from
 * health, attack order per phase, and recovery. It also provides geometric hit tests that `inside`
 * dispatches to by variant and id. Variant 0 picks the first table or branch, and every other
 * variant value picks the second. Hit tests work on the x/z plane and share one vertical tolerance
 * through `height`, so each area is a slab three units above and below its centre. Every method is
 * pure, so callers can evaluate any point at any time.
 */
package org.welvenia.welvenia;

public final class WelveniaDemonBossCombat {
    /**
     * `NEW_A` and `NEW_B` are checked before the table lookups in `release`, `damage` and
     * `inside`, and they lie outside the tables' index range 0..6.
     */
    public static final int NEW_A = 13;
    public static final int NEW_B = 14;
    public static final double FISSURE_HALF = 1.2;
    public static final double RING_INNER = 4.0;
    public static final double RING_OUTER = 13.0;
    public static final double CROSS_HALF = 0.85;
    public static final double CROSS_LENGTH = 6.0;
    /**
     * `LANE_SIDE` is the sideways offset `shift` applies to place two parallel lanes, and
     * `LANE_FROM`/`LANE_TO` bound how far along forward each lane runs.
     */
    public static final double LANE_HALF = 1.0;
    public static final double LANE_SIDE = 3.7;
    public static final double LANE_FROM = 3.0;
    public static final double LANE_TO = 18.0;

    public record Point(double x, double y, double z) { }

    private WelveniaDemonBossCombat() {
    }

    /**
     * Ids 1..6 index the variant's table and id 0 gives 0. Any other id gives `Integer.MAX_VALUE`.
     * Example: variant 1 with id 3 gives 52.
     */
    public static int release(int variant, int id) {
        if (id == NEW_A) return variant == 0 ? 48 : 44;
        if (id == NEW_B) return variant == 0 ? 62 : 56;
        int[] grimos = {0, 42, 48, 44, 36, 48, 58};
        int[] belgras = {0, 40, 42, 52, 44, 48, 60};
        int[] table = variant == 0 ? grimos : belgras;
        return id >= 0 && id < table.length ? table[id] : Integer.MAX_VALUE;
    }

    /**
     * Mirrors `release`, but an id outside the tables yields 0 damage rather than a sentinel.
     */
    public static float damage(int variant, int id) {
        if (id == NEW_A) return variant == 0 ? 16F : 14F;
        if (id == NEW_B) return variant == 0 ? 14F : 13F;
        float[] grimos = {0F, 14F, 16F, 10F, 18F, 9F, 8F};
        float[] belgras = {0F, 10F, 12F, 10F, 8F, 12F, 18F};
        float[] table = variant == 0 ? grimos : belgras;
        return id >= 0 && id < table.length ? table[id] : 0F;
    }

    /**
     * Taking the max with `current` means the phase can rise but never fall when health recovers.
     * Example: health 60 of max 100 meets the 70% threshold and gives 2, but a current phase of 3
     * stays 3. Both thresholds are inclusive.
     */
    public static int phase(float health, float max, int current) {
        return Math.max(current, health <= max * 0.30F ? 3 : health <= max * 0.70F ? 2 : 1);
    }

    /**
     * `floorMod` wraps any index, negative included, into the sequence. Example: phase 2 with
     * index 8 gives 8 mod 7 = 1, which is `NEW_A`, and index -1 in phase 1 gives `NEW_B`. A phase
     * of 1 or below uses the first list, and any phase from 3 up uses the last.
     */
    public static int next(int phase, int index) {
        int[] one = {1, 2, NEW_A, 3, 4, NEW_B};
        int[] two = {1, NEW_A, 2, 3, NEW_B, 4, 5};
        int[] three = {1, NEW_A, 2, 3, NEW_B, 4, 5, 6};
        int[] sequence = phase <= 1 ? one : phase == 2 ? two : three;
        return sequence[Math.floorMod(index, sequence.length)];
    }

    /**
     * Recovery drops 7 per phase above 1 and is not clamped. Example: variant 0 in phase 3 gives
     * 42 - 14 = 28.
     */
    public static int recovery(int variant, int phase) {
        return (variant == 0 ? 42 : 38) - (phase - 1) * 7;
    }

    public static boolean height(Point point, Point origin) {
        return Math.abs(point.y - origin.y) <= 3.0;
    }

    /**
     * Compares squared distances, so no square root is needed. Together with `height` the area is
     * a vertical cylinder.
     */
    public static boolean disk(Point point, Point origin, double radius) {
        double dx = point.x - origin.x;
        double dz = point.z - origin.z;
        return height(point, origin) && dx * dx + dz * dz <= radius * radius;
    }

    /**
     * Both radii are inclusive, and the test uses squared distance like `disk`.
     */
    public static boolean ring(Point point, Point origin, double inner, double outer) {
        double dx = point.x - origin.x;
        double dz = point.z - origin.z;
        double distance = dx * dx + dz * dz;
        return height(point, origin) && distance >= inner * inner && distance <= outer * outer;
    }

    /**
     * `angle` is the half-angle from forward. The cosine of the offset's angle to forward must be
     * at least `cos(angle)`. A point within 0.001 of the origin hits before forward is examined,
     * and a zero forward misses everything else. Example: a 42° cone needs about 0.743, so a point
     * 45° off forward (0.707) misses.
     */
    public static boolean cone(Point point, Point origin, Point forward, double length, double angle) {
        double dx = point.x - origin.x;
        double dz = point.z - origin.z;
        double distance = Math.sqrt(dx * dx + dz * dz);
        double forwardDistance = Math.hypot(forward.x, forward.z);
        if (!height(point, origin) || distance > length) return false;
        if (distance < 0.001) return true;
        if (forwardDistance <= 0.001) return false;
        double alignment = dx * forward.x + dz * forward.z;
        return alignment / (distance * forwardDistance) >= Math.cos(Math.toRadians(angle));
    }

    /**
     * Projects the point onto the from→to segment in x/z and clamps the fraction to 0..1. It
     * interpolates y as well, so the height check follows the segment. A segment shorter than
     * about 0.003 collapses to `from`.
     */
    public static boolean sweep(Point point, Point from, Point to, double radius) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        double squared = dx * dx + dz * dz;
        double amount = squared < 1.0E-5
                ? 0
                : Math.max(0, Math.min(1, ((point.x - from.x) * dx + (point.z - from.z) * dz) / squared));
        Point nearest = new Point(
                from.x + dx * amount,
                from.y + (to.y - from.y) * amount,
                from.z + dz * amount);
        return disk(point, nearest, radius);
    }

    /**
     * `along` is the projection onto normalized forward, and `across` the projection onto its
     * perpendicular (-fz, fx). Example: forward (0,0,1) and offset dx=1, dz=5 give along 5 and
     * across -1, which is inside with half 1.0. A near-zero forward never hits.
     */
    public static boolean lane(Point point, Point origin, Point forward, double from, double to, double half) {
        double length = Math.hypot(forward.x, forward.z);
        if (length < 1.0E-4 || !height(point, origin)) return false;
        double dx = point.x - origin.x;
        double dz = point.z - origin.z;
        double along = (dx * forward.x + dz * forward.z) / length;
        double across = (dx * -forward.z + dz * forward.x) / length;
        return along >= from && along <= to && Math.abs(across) <= half;
    }

    /**
     * Rotates about the vertical axis and drops y to 0. Callers use the result only as a
     * horizontal direction. Example: (0,0,1) by 90° becomes (-1,0,0).
     */
    public static Point rotate(Point point, double degrees) {
        double radians = Math.toRadians(degrees);
        double sine = Math.sin(radians);
        double cosine = Math.cos(radians);
        return new Point(point.x * cosine - point.z * sine, 0.0, point.x * sine + point.z * cosine);
    }

    /**
     * Moves sideways along the same (-fz, fx) axis that `lane` measures `across` on, and a
     * negative amount goes to the other side. Example: forward (0,0,2) with amount 3.7 moves x by
     * -3.7. The 1.0E-5 floor avoids division by zero, and a zero forward yields no shift.
     */
    public static Point shift(Point origin, Point forward, double amount) {
        double length = Math.max(1.0E-5, Math.hypot(forward.x, forward.z));
        return new Point(
                origin.x - forward.z / length * amount,
                origin.y,
                origin.z + forward.x / length * amount);
    }

    public static boolean inside(
            int variant,
            int id,
            Point point,
            Point origin,
            Point target,
            Point forward,
            int seed
    ) {
        // For variant 0, three lanes fan out at -40°, 0° and 40° from the boss and run from
        // `RING_INNER` to 22. Other variants form a cross of two 12-long lanes centred on the
        // target.
        if (id == NEW_A) {
            if (variant == 0) {
                int[] angles = {-40, 0, 40};
                for (int angle : angles) {
                    if (lane(point, origin, rotate(forward, angle), RING_INNER, 22.0, FISSURE_HALF)) {
                        return true;
                    }
                }
                return false;
            }
            return lane(point, target, forward, -CROSS_LENGTH, CROSS_LENGTH, CROSS_HALF)
                    || lane(point, target, rotate(forward, 90.0), -CROSS_LENGTH, CROSS_LENGTH, CROSS_HALF);
        }
        // `||` binds tighter than `?:`, so both parallel lanes, at ±`LANE_SIDE`, belong to the
        // non-zero variant's branch.
        if (id == NEW_B) {
            return variant == 0
                    ? ring(point, origin, RING_INNER, RING_OUTER)
                    : lane(point, shift(origin, forward, -LANE_SIDE), forward, LANE_FROM, LANE_TO, LANE_HALF)
                    || lane(point, shift(origin, forward, LANE_SIDE), forward, LANE_FROM, LANE_TO, LANE_HALF);
        }
        // Variant 0 areas centre on the boss origin, and id 4 never hits. Variant 1 centres ids
        // 2–5 on the target instead.
        if (variant == 0) {
            return switch (id) {
                case 1 -> cone(point, origin, forward, 15.0, 42.0);
                case 2 -> disk(point, origin, 10.5);
                case 3 -> cone(point, origin, forward, 23.0, 30.0);
                case 4 -> false;
                case 5 -> disk(point, origin, 17.0);
                case 6 -> ring(point, origin, 5.0, 9.0);
                default -> false;
            };
        }
        return switch (id) {
            case 1 -> cone(point, origin, forward, 14.0, 32.0);
            case 2 -> disk(point, target, 2.8);
            case 3 -> disk(point, target, 3.2);
            case 4 -> disk(point, target, 2.8);
            case 5 -> disk(point, target, 2.4);
            case 6 -> ring(point, origin, 5.5, 11.5);
            default -> false;
        };
    }
}
