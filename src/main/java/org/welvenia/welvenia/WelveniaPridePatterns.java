/*
 * Defines numeric ids for the boss's attack patterns, along with their timing and the geometry
 * tests that decide whether a point is hit. warning, active and duration give each pattern's phase
 * lengths, and duration adds a recovery tail. direction and side build a horizontal facing and its
 * perpendicular. bladeStart and judgment use these to spread lanes sideways from a player
 * position. segment, corridor and cone are hit shapes that work in the horizontal plane and add
 * only a vertical band of 3.2 around their reference point.
 */
package org.welvenia.welvenia;

import net.minecraft.world.phys.Vec3;

public final class WelveniaPridePatterns {
    public static final int IDLE = 0;
    public static final int BLADES = 1;
    public static final int JUDGMENT = 2;
    public static final int PROCESSION = 3;
    public static final int CLAW = 4;
    public static final int BREATH = 5;
    public static final int DIVE = 6;
    public static final int INTRO = 7;
    public static final int TRANSFORM = 8;
    public static final int DEFEAT = 9;
    public static final float WYRM_SCALE = 1.8f;
    public static final double CLAW_RADIUS = 7.2;
    /**
     * A cosine of 0.25 matches the 0.25 dot-product threshold used in cone, roughly 75.5 degrees
     * to each side.
     */
    public static final double CLAW_HALF_ANGLE = Math.acos(0.25);
    public static final double BREATH_START = 8.0;
    public static final double MOUTH_FORWARD = 6.029999840259552;
    public static final double MOUTH_HEIGHT = 3.779999899864197;
    public static final double BLADE_WIDTH = 1.05;
    public static final double BLADE_LENGTH = 16.0;
    public static final double JUDGMENT_RADIUS = 2.8;
    public static final double BREATH_WIDTH = 2.25;
    public static final double BREATH_LENGTH = 22.0;
    public static final double DIVE_RADIUS = 4.2;

    public static int warning(int pattern) {
        // Patterns without a warning, including IDLE and the scene ids, get 0.
        return switch (pattern) {
            case BLADES -> 34;
            case JUDGMENT -> 42;
            case PROCESSION -> 46;
            case CLAW -> 32;
            case BREATH -> 52;
            case DIVE -> 68;
            default -> 0;
        };
    }

    public static int active(int pattern) {
        return switch (pattern) {
            case BLADES -> 37;
            case JUDGMENT -> 33;
            case PROCESSION -> 20;
            case CLAW -> 21;
            case BREATH -> 44;
            case DIVE -> 12;
            default -> 0;
        };
    }

    public static int duration(int pattern) {
        if (pattern == DEFEAT) return 160;
        if (pattern == INTRO || pattern == TRANSFORM) return 180;
        // The recovery tail is 38 for BREATH and DIVE and 26 otherwise, so BLADES gives 34 + 37 +
        // 26 = 97 and IDLE gives 0 + 0 + 26 = 26.
        return warning(pattern) + active(pattern) + (pattern == BREATH || pattern == DIVE ? 38 : 26);
    }

    public static Vec3 direction(Vec3 origin, Vec3 target) {
        Vec3 value = target.subtract(origin).multiply(1.0, 0.0, 1.0).normalize();
        // Height is dropped before normalizing. When the target is straight above or below the
        // origin the flat vector is degenerate, so +Z is used instead.
        return value.lengthSqr() < 0.001 ? new Vec3(0.0, 0.0, 1.0) : value;
    }

    public static Vec3 side(Vec3 direction) {
        // Rotates a horizontal direction a quarter turn; (0, 0, 1) becomes (-1, 0, 0).
        return new Vec3(-direction.z, 0.0, direction.x);
    }

    public static Vec3 bladeStart(Vec3 player, Vec3 direction, int line) {
        return player.add(side(direction).scale((line - 1) * 3.5));
    }

    public static Vec3 judgment(Vec3 player, Vec3 direction, int index) {
        // Index 0, 1 and 2 give offsets of -5.9, 0 and +5.9.
        return player.add(side(direction).scale((index - 1) * 5.9));
    }

    public static boolean segment(Vec3 point, Vec3 start, Vec3 end, double radius) {
        double x = end.x - start.x;
        double z = end.z - start.z;
        double length = x * x + z * z;
        // The projection of the point onto the segment is clamped to [0, 1], so the ends act as
        // round caps, and a zero-length segment becomes a circle around start. Example: start
        // (0,0,0), end (10,0,0) and point (5,y,2) give t 0.5, nearest point (5,0) and squared
        // distance 4, which is a hit for radius 2 or more.
        double distance = length < 0.000000001 ? 0.0
                : Math.clamp(((point.x - start.x) * x + (point.z - start.z) * z) / length, 0.0, 1.0);
        return Math.abs(point.y - start.y) < 3.2
                && Math.pow(point.x - start.x - x * distance, 2)
                + Math.pow(point.z - start.z - z * distance, 2) <= radius * radius;
    }

    public static boolean corridor(Vec3 point, Vec3 start, Vec3 end, double width) {
        Vec3 flat = end.subtract(start).multiply(1.0, 0.0, 1.0);
        double length = flat.length();
        // Unlike segment, a zero-length corridor hits nothing.
        if (length < 0.00000001) return false;
        Vec3 forward = flat.scale(1.0 / length);
        Vec3 offset = point.subtract(start);
        double ahead = offset.dot(forward);
        // ahead keeps the point between start and end with a tiny tolerance and no rounded ends.
        // The cross product gives the perpendicular distance, so width is a half-width.
        return Math.abs(offset.y) < 3.2 && ahead >= -0.000001 && ahead <= length + 0.000001
                && Math.abs(offset.x * forward.z - offset.z * forward.x) <= width;
    }

    public static boolean cone(Vec3 point, Vec3 origin, Vec3 direction, double radius) {
        Vec3 offset = point.subtract(origin).multiply(1.0, 0.0, 1.0);
        // direction is expected to be a unit horizontal vector. Points within 0.1 of the origin
        // horizontally count regardless of angle, where normalizing the offset would be unstable.
        return Math.abs(point.y - origin.y) < 3.2 && offset.lengthSqr() <= radius * radius
                && (offset.lengthSqr() < 0.01 || offset.normalize().dot(direction) > 0.25);
    }

    private WelveniaPridePatterns() {
    }
}
