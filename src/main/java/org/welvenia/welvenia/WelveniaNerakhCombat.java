/*
 * Defines fixed timing and hit geometry for the boss's six attacks, identified by int ids 1 to 6,
 * with 0 meaning idle. Per-action tables give the release tick, total length, damage and the beat
 * ticks on which hits land. Tick-based helpers choose the current sub-strike and its reach, and
 * inside combines them with disk and corridor shape tests to decide whether a point is struck.
 * Every direction is first flattened onto the horizontal plane, and height is checked separately
 * against a half-height. Unknown ids give 0, -1 or false.
 */
package org.welvenia.welvenia;

import net.minecraft.world.phys.Vec3;

/** Stable gameplay geometry for every Nerakh attack. */
public final class WelveniaNerakhCombat {
    public static final int IDLE = 0;

    public static final int SLAM = 1;
    public static final int WAVE = 2;
    public static final int CROWN = 3;
    public static final int UNDERTOW = 4;
    public static final int BREACH = 5;
    public static final int MAELSTROM = 6;

    public static final double SLAM_FORWARD = 4.7;
    public static final double SLAM_SIDE = 2.8;
    public static final double SLAM_RADIUS = 3.1;
    public static final double WAVE_HALF_WIDTH = 0.85;

    public static final double CROWN_START = 3.0;
    public static final double CROWN_LENGTH = 24.0;
    public static final double CROWN_HALF_WIDTH = 1.65;

    public static final double UNDERTOW_START = 3.0;
    public static final double UNDERTOW_LENGTH = 19.0;
    public static final double UNDERTOW_HALF_WIDTH = 3.1;

    public static final double BREACH_RADIUS = 4.7;

    public static final int INHALE_FROM = 28;
    public static final int INHALE_UNTIL = 62;
    public static final int BITE_TICK = 72;

    /**
     * After a wave, next picks the follow-up from this six-step order instead of the five-step
     * cycle.
     */
    private static final int[] WAVE_CHAIN = {UNDERTOW, CROWN, MAELSTROM, BREACH, WAVE, SLAM};

    /**
     * Each value equals the first tick on which beat returns 0 for that action.
     */
    public static int release(int action) {
        return switch (action) {
            case SLAM -> 34;
            case WAVE -> 40;
            case CROWN -> 44;
            case BREACH -> 56;
            case UNDERTOW -> BITE_TICK;
            case MAELSTROM -> 56;
            default -> 0;
        };
    }

    /**
     * Each duration is longer than the action's last beat; for example, MAELSTROM's final hit at
     * 128 falls inside its 154 ticks.
     */
    public static int duration(int action) {
        return switch (action) {
            case SLAM -> 88;
            case WAVE -> 126;
            case CROWN -> 124;
            case BREACH -> 88;
            case UNDERTOW -> 110;
            case MAELSTROM -> 154;
            default -> 0;
        };
    }

    public static int recovery(int action) {
        return action == WAVE ? 22 : 32;
    }

    /**
     * history works as a rotating index, and floorMod keeps negative values in range. Tracing
     * history 7: after WAVE, 7 mod 6 = 1 selects CROWN; after any other action, 7 mod 5 = 2 also
     * selects CROWN.
     */
    public static int next(int action, int history) {
        if (action == WAVE) return WAVE_CHAIN[Math.floorMod(history, WAVE_CHAIN.length)];
        int[] cycle = {SLAM, WAVE, CROWN, BREACH, UNDERTOW};
        return cycle[Math.floorMod(history, cycle.length)];
    }

    public static float damage(int action) {
        return switch (action) {
            case SLAM -> 29.0F;
            case WAVE -> 25.0F;
            case CROWN -> 31.0F;
            case BREACH -> 38.0F;
            case UNDERTOW -> 45.0F;
            case MAELSTROM -> 36.0F;
            default -> 0.0F;
        };
    }

    /**
     * Returns the sub-strike number, or -1 when no hit lands on this tick. WAVE's beats and
     * MAELSTROM's first beat span a window, so they hit on every tick inside it.
     */
    public static int beat(int action, int tick) {
        return switch (action) {
            case SLAM -> tick == 34 ? 0 : tick == 58 ? 1 : -1;
            case WAVE -> tick >= 40 && tick <= 70 ? 0 : tick >= 80 && tick <= 110 ? 1 : -1;
            case CROWN -> tick == 44 ? 0 : tick == 68 ? 1 : tick == 92 ? 2 : -1;
            case BREACH -> tick == 56 ? 0 : -1;
            case UNDERTOW -> tick == BITE_TICK ? 0 : -1;
            case MAELSTROM -> tick >= 56 && tick <= 78 ? 0 : tick == 104 ? 1 : tick == 128 ? 2 : -1;
            default -> -1;
        };
    }

    public static boolean strike(int action, int tick) {
        return beat(action, tick) >= 0;
    }

    public static Vec3 horizontal(Vec3 vector) {
        Vec3 flat = vector.multiply(1.0, 0.0, 1.0);
        // Vectors with almost no horizontal length, such as a straight-up look, fall back to +Z
        // instead of being normalized.
        return flat.lengthSqr() < 1.0E-10 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
    }

    public static Vec3 side(Vec3 forward) {
        Vec3 f = horizontal(forward);
        // Gives the horizontal perpendicular; forward (0,0,1) yields (-1,0,0).
        return new Vec3(-f.z, 0.0, f.x);
    }

    public static Vec3 rotate(Vec3 vector, double degrees) {
        Vec3 v = horizontal(vector);
        double r = Math.toRadians(degrees);
        double c = Math.cos(r), s = Math.sin(r);
        // Rotates in the x-z plane; for example, (1,0,0) rotated by 90 degrees becomes (0,0,1).
        return new Vec3(v.x * c - v.z * s, 0.0, v.x * s + v.z * c);
    }

    public static Vec3 slamCenter(Vec3 position, Vec3 forward, int beat) {
        // Beat 0 lands 2.8 blocks to the negative side and beat 1 lands 2.8 to the positive side,
        // each 4.7 blocks ahead.
        return position.add(horizontal(forward).scale(SLAM_FORWARD))
                .add(side(forward).scale(beat == 0 ? -SLAM_SIDE : SLAM_SIDE));
    }

    public static int slamIndex(float tick) {
        // Switches at 46, between the first slam at 34 and the second at 58.
        return tick < 46.0F ? 0 : 1;
    }

    public static int crownReleaseTick(int barrage) {
        // Gives 44, 68 and 92, matching CROWN's beat ticks; out-of-range barrages are clamped to
        // 0..2.
        return 44 + Math.clamp(barrage, 0, 2) * 24;
    }

    public static double crownAngle(int barrage) {
        return switch (Math.clamp(barrage, 0, 2)) {
            case 0 -> -28.0;
            case 1 -> 28.0;
            default -> 0.0;
        };
    }

    public static Vec3 crownLane(Vec3 forward, int barrage) {
        return rotate(forward, crownAngle(barrage));
    }

    public static int crownIndex(float tick) {
        // The inclusive bounds put each beat tick in its own lane: 44 maps to 0, 68 to 1, and
        // later ticks to 2.
        return tick <= 44.0F ? 0 : tick <= 68.0F ? 1 : 2;
    }

    public static double waveRadius(float tick) {
        // Each ring starts at radius 3.5 and grows 0.55 per tick for up to 30 ticks, reaching
        // 20.0. The second ring counts from 80; for example, tick 50 gives 3.5 + 10 × 0.55 = 9.0.
        return 3.5 + Math.clamp(tick < 75.0F ? tick - 40.0F : tick - 80.0F, 0.0F, 30.0F) * 0.55;
    }

    public static int waveIndex(float tick) {
        return tick < 75.0F ? 0 : 1;
    }

    public static boolean waveActive(float tick) {
        return tick >= 40.0F && tick <= 70.0F || tick >= 80.0F && tick <= 110.0F;
    }

    public static double breachProgress(float tick) {
        // Smoothstep from tick 35 to 54; tick 44.5 gives t = 0.5, and the eased value is also 0.5.
        double t = Math.clamp((tick - 35.0F) / 19.0, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    public static double maelstromRadius(float tick) {
        // Grows from 8.0 at tick 56 to 8 + 22 × 0.55 = 20.1 at tick 78.
        return 8.0 + Math.clamp(tick - 56.0F, 0.0F, 22.0F) * 0.55;
    }

    public static double maelstromInner(float tick) {
        // Three stages: through tick 78, a band 2.2 wide around the growing radius; through 104, a
        // filled disk of radius 8; after that, a ring from 8 to 20.
        return tick <= 78.0F ? Math.max(0.0, maelstromRadius(tick) - 1.1) : tick <= 104.0F ? 0.0 : 8.0;
    }

    public static double maelstromOuter(float tick) {
        return tick <= 78.0F ? maelstromRadius(tick) + 1.1 : tick <= 104.0F ? 8.0 : 20.0;
    }

    public static boolean disk(Vec3 point, Vec3 center, double radius, double halfHeight) {
        // Tests a vertical cylinder: the height difference within halfHeight and the horizontal
        // distance within radius.
        return Math.abs(point.y - center.y) <= halfHeight
                && point.subtract(center).horizontalDistanceSqr() <= radius * radius;
    }

    public static boolean corridor(Vec3 point, Vec3 origin, Vec3 forward, double start, double length,
                                   double halfWidth, double halfHeight) {
        Vec3 f = horizontal(forward);
        Vec3 d = point.subtract(origin);
        double along = d.dot(f);
        // along is the distance projected onto the lane, and across is the signed sideways offset
        // from the lane's center line.
        double across = d.x * f.z - d.z * f.x;
        return Math.abs(d.y) <= halfHeight && along >= start && along <= length
                && Math.abs(across) <= halfWidth;
    }

    public static boolean inside(int action, Vec3 point, Vec3 position, Vec3 target, Vec3 look, int beat, int tick) {
        return switch (action) {
            case SLAM -> disk(point, slamCenter(position, look, slamIndex(tick)), SLAM_RADIUS, 3.5);
            case WAVE -> {
                double radius = waveRadius(tick);
                double flat = point.subtract(position).horizontalDistance();
                // The vertical band is asymmetric, from 0.6 below the boss's feet to 0.95 above,
                // and only points within 0.85 of the ring's radius are hit.
                yield point.y - position.y >= -0.6 && point.y - position.y <= 0.95
                        && Math.abs(flat - radius) <= WAVE_HALF_WIDTH;
            }
            // The lane is chosen from the tick, so it rotates -28, then +28, then 0 degrees across
            // the three barrages.
            case CROWN -> corridor(point, position, crownLane(look, crownIndex(tick)), CROWN_START, CROWN_LENGTH,
                    CROWN_HALF_WIDTH, 3.5);
            case UNDERTOW -> corridor(point, position, look, UNDERTOW_START, UNDERTOW_LENGTH,
                    UNDERTOW_HALF_WIDTH, 3.5);
            // Unlike the other attacks, BREACH is centered on the target rather than on the boss.
            case BREACH -> disk(point, target, BREACH_RADIUS, 3.5);
            case MAELSTROM -> {
                double flat = point.subtract(position).horizontalDistance();
                yield Math.abs(point.y - position.y) <= 4.0 && flat <= maelstromOuter(tick)
                        && (maelstromInner(tick) == 0.0 || flat >= maelstromInner(tick));
            }
            default -> false;
        };
    }

    public static boolean pulling(Vec3 point, Vec3 position, Vec3 look) {
        // Uses the same corridor as UNDERTOW's hit, but it begins at 4.0 instead of 3.0.
        return corridor(point, position, look, 4.0, UNDERTOW_LENGTH, UNDERTOW_HALF_WIDTH, 3.5);
    }

    private WelveniaNerakhCombat() {
    }
}
