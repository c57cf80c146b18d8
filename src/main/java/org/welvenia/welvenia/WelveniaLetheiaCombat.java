/*
 * Holds the attack rules for a boss as pure math, with no game objects. Stages 1 to 6, DREAM_LANES
 * and SHATTER_STAR each have a release tick and damage, and inside tests their hit areas on
 * horizontal distance within 3 blocks of height. phase turns health into a phase that never goes
 * back. next picks a stage from that phase's pool, and recovery and rain also depend on the phase.
 */
package org.welvenia.welvenia;

public final class WelveniaLetheiaCombat {
    private WelveniaLetheiaCombat() {
    }

    public record Point(double x, double y, double z) {
    }

    /**
     * Both tables are indexed by stage. Index 0 is a placeholder because release and damage read
     * only indices 1 to 6.
     */
    private static final int[] RELEASE = {0, 36, 45, 53, 60, 62, 65};
    private static final float[] DAMAGE = {0F, 9F, 10F, 12F, 6F, 8F, 16F};
    public static final int DREAM_LANES = 10;
    public static final int SHATTER_STAR = 11;
    public static final double LANE_LENGTH = 13.0;
    public static final double LANE_CENTER = 2.8;
    public static final double LANE_HALF_WIDTH = 1.6;
    public static final double STAR_ORBIT = 3.8;
    public static final double STAR_RADIUS = 1.6;

    /**
     * Any other stage, such as 0 or 7, gives -1 here and 0 damage below.
     */
    public static int release(int stage) {
        return stage == DREAM_LANES ? 36 : stage == SHATTER_STAR ? 48
                : stage >= 1 && stage <= 6 ? RELEASE[stage] : -1;
    }

    public static float damage(int stage) {
        return stage == DREAM_LANES ? 12F : stage == SHATTER_STAR ? 14F
                : stage >= 1 && stage <= 6 ? DAMAGE[stage] : 0F;
    }

    /**
     * maxHealth is floored at 1 so a zero maximum does not divide by zero. The max with current
     * stops the phase from going back: 60 of 100 health gives 2, but a boss already at phase 3
     * stays at 3.
     */
    public static int phase(float health, float maxHealth, int current) {
        float ratio = health / Math.max(1F, maxHealth);
        return Math.max(current, ratio <= 0.3F ? 3 : ratio <= 0.7F ? 2 : 1);
    }

    /**
     * floorMod wraps any index, including negative ones, into the pool. In phase 1 the pool has 5
     * entries, so index 7 gives stage 3 and index -1 gives stage 10. Stage 11 first appears in
     * phase 2 and stage 6 in phase 3.
     */
    public static int next(int phase, int index) {
        int[] pool = phase >= 3 ? new int[]{1, 2, 3, 4, 5, 6, 10, 11}
                : phase >= 2 ? new int[]{1, 2, 3, 4, 5, 10, 11}
                : new int[]{1, 2, 3, 4, 10};
        return pool[Math.floorMod(index, pool.length)];
    }

    public static int recovery(int phase) {
        return phase >= 3 ? 28 : phase == 2 ? 36 : 44;
    }

    /**
     * Only stages 3 to 6 have a radius, and it matches the disk sizes inside uses. Line, cone,
     * lane and star stages give 0.
     */
    public static double radius(int stage) {
        return switch (stage) {
            case 3 -> 2.1;
            case 4 -> 7.0;
            case 5 -> 5.5;
            case 6 -> 4.6;
            default -> 0;
        };
    }

    /**
     * Tests a vertical cylinder: horizontal distance within radius and height within 3 blocks of
     * the center.
     */
    public static boolean disk(Point p, Point center, double radius) {
        double dx = p.x - center.x, dz = p.z - center.z;
        return Math.abs(p.y - center.y) <= 3.0 && dx * dx + dz * dz <= radius * radius;
    }

    /**
     * along is the forward distance on the unit horizontal direction, and the cross term is the
     * sideways distance. A point behind origin, past length, or tested with a zero horizontal dir
     * is outside.
     */
    public static boolean line(Point p, Point origin, Point dir, double length, double halfWidth) {
        double dx = p.x - origin.x, dz = p.z - origin.z;
        double dirLen = Math.hypot(dir.x, dir.z);
        if (dirLen < 0.0001 || Math.abs(p.y - origin.y) > 3.0) return false;
        double ux = dir.x / dirLen, uz = dir.z / dirLen;
        double along = dx * ux + dz * uz;
        return along >= 0 && along <= length && Math.abs(dx * uz - dz * ux) <= halfWidth;
    }

    /**
     * Tests a sector with a 38-degree half angle. For dir (1,0,0) and offset (5,0,3), dist is
     * about 5.83 and the cosine about 0.86, which is above cos 38° ≈ 0.79, so the point hits at
     * range 10. A point at the origin counts as inside.
     */
    public static boolean cone(Point p, Point origin, Point dir, double range) {
        double dx = p.x - origin.x, dz = p.z - origin.z;
        double dirLen = Math.hypot(dir.x, dir.z);
        double dist = Math.hypot(dx, dz);
        return dirLen > 0.0001 && Math.abs(p.y - origin.y) <= 3.0
                && dist <= range && (dist < 0.001
                || (dx * dir.x + dz * dir.z) / (dist * dirLen) >= Math.cos(Math.toRadians(38)));
    }

    /**
     * From phase 2 on, two extra impacts sit at fixed world offsets of ±3.6 on x and +2.1 on z.
     * They are not turned with any facing.
     */
    public static Point[] rain(Point point, int phase) {
        if (phase < 2) return new Point[]{point};
        return new Point[]{point, new Point(point.x + 3.6, point.y, point.z + 2.1),
                new Point(point.x - 3.6, point.y, point.z + 2.1)};
    }

    /**
     * Places five points 72 degrees apart on a STAR_ORBIT circle at the center's height.
     */
    public static Point[] stars(Point point) {
        Point[] points = new Point[5];
        for (int i = 0; i < points.length; i++) {
            double a = i * Math.PI * 2 / 5;
            points[i] = new Point(point.x + Math.cos(a) * STAR_ORBIT,
                    point.y, point.z + Math.sin(a) * STAR_ORBIT);
        }
        return points;
    }

    public static boolean inside(int kind, Point p, Point origin, Point center,
                                 Point dir, int phase) {
        return switch (kind) {
            case 1 -> line(p, origin, dir, LANE_LENGTH, 1.25);
            case 2 -> cone(p, origin, dir, 10.0);
            case 3 -> {
                boolean any = false;
                for (Point sample : rain(center, phase)) any |= disk(p, sample, 2.1);
                yield any;
            }
            case 4 -> disk(p, origin, 7.0);
            case 5 -> disk(p, center, 5.5);
            // Phase 3 adds a ring from 7.2 to 9.6 blocks out. The band between 4.6 and 7.2 is not
            // hit.
            case 6 -> {
                double dist = Math.hypot(p.x - center.x, p.z - center.z);
                yield disk(p, center, 4.6) || phase >= 3
                        && Math.abs(p.y - center.y) <= 3.0
                        && dist >= 7.2 && dist <= 9.6;
            }
            // Two lanes sit 2.8 blocks to each side of the direction line. With half width 1.6,
            // each covers sideways offsets 1.2 to 4.4, so a 2.4-wide strip down the middle is not
            // hit.
            case DREAM_LANES -> {
                double dirLen = Math.hypot(dir.x, dir.z);
                if (dirLen < 0.0001) yield false;
                Point left = new Point(origin.x - dir.z / dirLen * LANE_CENTER,
                        origin.y, origin.z + dir.x / dirLen * LANE_CENTER);
                Point right = new Point(origin.x + dir.z / dirLen * LANE_CENTER,
                        origin.y, origin.z - dir.x / dirLen * LANE_CENTER);
                yield line(p, left, dir, LANE_LENGTH, LANE_HALF_WIDTH)
                        || line(p, right, dir, LANE_LENGTH, LANE_HALF_WIDTH);
            }
            case SHATTER_STAR -> {
                boolean any = false;
                for (Point sample : stars(center)) {
                    any |= disk(p, sample, STAR_RADIUS);
                }
                yield any;
            }
            default -> false;
        };
    }

    /**
     * True on exactly three ticks, spaced 30 apart.
     */
    public static boolean dreamPulse(int tick) {
        return tick == 30 || tick == 60 || tick == 90;
    }
}
