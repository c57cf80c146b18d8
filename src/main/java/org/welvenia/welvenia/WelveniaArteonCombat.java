/*
 * Pure static rules for the boss fight: phase choice, next-attack choice, per-attack timing,
 * damage and recovery, and hit-shape tests. The shape tests convert each local Point into the
 * shared WelveniaDemonBossCombat.Point and delegate. No state is held, so every result depends
 * only on the arguments.
 */
package org.welvenia.welvenia;

public final class WelveniaArteonCombat {
    public record Point(double x, double y, double z) {}

    private WelveniaArteonCombat() {}

    /**
     * The phase never goes back down, because the stored value wins the max. For example, 60
     * health of 100 gives 60 <= 60, so the result is 2, and it stays 2 even after healing.
     */
    public static int phase(float health, float maximum, int stored) {
        return Math.max(stored, health <= maximum * 0.60F ? 2 : 1);
    }

    /**
     * Picks an action from 1 to 6 once lastIndex is at least 2, otherwise from 1 to 4. floorMod
     * keeps negative noise in range: noise -1 with lastIndex 0 gives 3 + 1 = 4.
     */
    public static int next(int lastIndex, int noise) {
        return 1 + Math.floorMod(noise, lastIndex >= 2 ? 6 : 4);
    }

    /**
     * The tick at which each action's hit lands; unknown actions return Integer.MAX_VALUE so the
     * release tick is never reached.
     */
    public static int release(int variant, int action) {
        return switch (action) {
            case 0 -> 0;
            case 1 -> 34;
            case 2 -> 28;
            case 3 -> 50;
            case 4 -> 36;
            case 5 -> 48;
            case 6 -> 58;
            default -> Integer.MAX_VALUE;
        };
    }

    public static float damage(int variant, int action) {
        return switch (action) {
            case 1 -> 14.0F;
            case 2 -> 8.0F;
            case 3 -> 13.0F;
            case 4 -> 16.0F;
            case 5 -> 11.0F;
            case 6 -> 5.0F;
            default -> 0.0F;
        };
    }

    public static int recovery(int variant, int action) {
        return action >= 2 ? 30 : 40;
    }

    private static WelveniaDemonBossCombat.Point q(Point point) {
        return new WelveniaDemonBossCombat.Point(point.x, point.y, point.z);
    }

    public static boolean disk(Point center, Point player, double radius) {
        return WelveniaDemonBossCombat.disk(q(center), q(player), radius);
    }

    public static boolean ring(Point center, Point player, double inner, double outer) {
        return WelveniaDemonBossCombat.ring(q(center), q(player), inner, outer);
    }

    public static boolean cone(Point origin, Point forward, Point player, double radius, double half) {
        return WelveniaDemonBossCombat.cone(q(origin), q(forward), q(player), radius, half);
    }

    public static boolean sweep(Point origin, Point forward, Point player, double length) {
        return WelveniaDemonBossCombat.sweep(q(origin), q(forward), q(player), length);
    }

    /**
     * Only actions 1, 3 and 5 have a hit area here. Action 5 counts only from phase 2, using a
     * longer, narrower cone than action 1.
     */
    public static boolean inside(int variant, int action, Point boss, Point target, Point stamp, Point player, int phase) {
        return switch (action) {
            case 1 -> cone(boss, target, player, 16.0, 70.0);
            case 3 -> disk(boss, stamp, 3.0);
            case 5 -> phase >= 2 && cone(boss, target, player, 25.0, 24.0);
            default -> false;
        };
    }
}
