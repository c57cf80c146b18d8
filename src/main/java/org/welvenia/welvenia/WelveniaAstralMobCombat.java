/*
 * Defines the action codes and the per-action tick counts and strip sizes that both the hit tests
 * and WelveniaAstralMobEffects read. An action runs for warning ticks of telegraph, then active
 * ticks, then a 30- or 23-tick tail. Hit shapes are tested on the horizontal plane with a 3-block
 * vertical tolerance. PIERCE and LANCE use forward strips, while HALO_STOMP and each TRIAD star
 * use annuli.
 */
package org.welvenia.welvenia;

import net.minecraft.world.phys.Vec3;

/**
 * Shared timing, geometry, and hit tests for the astral-mob attacks.
 */
public final class WelveniaAstralMobCombat {
    public static final int IDLE = 0;
    public static final int PIERCE = 1;
    public static final int SCUTTLE = 2;
    public static final int LANCE = 3;
    public static final int HALO_STOMP = 4;
    public static final int WARDEN_RUSH = 5;
    public static final int TRIAD = 6;

    /**
     * Telegraph length in ticks before the action turns active; IDLE and unknown codes give 0.
     */
    public static int warning(int action) {
        return switch (action) {
            case PIERCE -> 26;
            case SCUTTLE -> 24;
            case LANCE -> 22;
            case HALO_STOMP -> 36;
            case WARDEN_RUSH -> 32;
            case TRIAD -> 30;
            default -> 0;
        };
    }

    public static int active(int action) {
        // SCUTTLE gets 10, WARDEN_RUSH 14 and TRIAD 25; every other code, IDLE included, gets 1.
        return action == SCUTTLE ? 10 : action == WARDEN_RUSH ? 14 : action == TRIAD ? 25 : 1;
    }

    public static int duration(int action) {
        // HALO_STOMP lasts 36 + 1 + 30 = 67 ticks and PIERCE lasts 26 + 1 + 23 = 50; the >= test
        // depends on code order, so renumbering changes which actions get the longer tail.
        return warning(action) + active(action) + (action >= HALO_STOMP ? 30 : 23);
    }

    public static double width(int action) {
        // Callers treat this as a half-width, so PIERCE spans 1.1 blocks side to side.
        return action == PIERCE ? 0.55 : action == LANCE ? 0.7 : action == SCUTTLE ? 0.9 : 1.4;
    }

    public static double length(int action) {
        return action == PIERCE ? 13.0 : action == LANCE ? 4.5 : action == SCUTTLE ? 7.0 : 10.0;
    }

    public static Vec3 flat(Vec3 forward) {
        // Drops the vertical part; a vertical or zero forward falls back to +Z, so normalize never
        // sees a zero vector.
        Vec3 candidate = forward.multiply(1.0, 0.0, 1.0);
        return candidate.lengthSqr() < 1.0E-9 ? new Vec3(0.0, 0.0, 1.0) : candidate.normalize();
    }

    public static Vec3 right(Vec3 forward) {
        // Rotates a horizontal direction 90° about Y, turning (0, 0, 1) into (-1, 0, 0); callers
        // pass an already flattened vector.
        return new Vec3(-forward.z, 0.0, forward.x);
    }

    public static Vec3 star(Vec3 aim, Vec3 forward, int index) {
        // Indices 0, 1 and 2 place stars 3.5 blocks to one side of aim, at aim, and 3.5 blocks to
        // the other side.
        return aim.add(right(flat(forward)).scale((index - 1) * 3.5));
    }

    public static boolean strip(Vec3 point, Vec3 origin, Vec3 forward, double length, double halfWidth) {
        Vec3 local = point.subtract(origin);
        Vec3 direction = flat(forward);
        double ahead = local.dot(direction);
        // For PIERCE, a point 5 ahead and 0.5 to the side of origin hits, since 0 ≤ 5 ≤ 13 and 0.5
        // ≤ 0.55.
        return Math.abs(local.y) <= 3.0 && ahead >= 0.0 && ahead <= length
                && Math.abs(local.dot(right(direction))) <= halfWidth;
    }

    public static boolean ring(Vec3 point, Vec3 center, double inner, double outer) {
        Vec3 local = point.subtract(center);
        double distance = local.horizontalDistanceSqr();
        // Compares squared distances so no square root is needed; an inner radius of 0 turns the
        // annulus into a disc.
        return Math.abs(local.y) <= 3.0 && distance >= inner * inner && distance <= outer * outer;
    }

    public static boolean hit(int action, Vec3 point, Vec3 origin, Vec3 aim, Vec3 forward, int triadStar) {
        return switch (action) {
            // SCUTTLE, WARDEN_RUSH, IDLE and unknown codes always return false here; the TRIAD
            // star index is clamped to 0..2.
            case PIERCE, LANCE -> strip(point, origin, forward, length(action), width(action));
            case HALO_STOMP -> ring(point, origin, 2.0, 6.5);
            case TRIAD -> ring(point, star(aim, forward, Math.clamp(triadStar, 0, 2)), 0.0, 1.45);
            default -> false;
        };
    }

    private WelveniaAstralMobCombat() {}
}
