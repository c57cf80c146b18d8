/*
 * Maps the two boss profile numbers to an id string, health from the balance table, a kill reward
 * and named actions. pattern and action are inverse lookups over action numbers 0 to 14: 0 to 6
 * differ by profile, 7 to 12 are shared, and 13 and 14 are each profile's own.
 */
package org.welvenia.welvenia;

public final class WelveniaDemonBossProfile {
    public static final int GRIMOS = 0;
    public static final int BELGRAS = 1;

    private WelveniaDemonBossProfile() {
    }

    public static boolean valid(int profile) {
        return profile == GRIMOS || profile == BELGRAS;
    }

    public static String id(int profile) {
        // Any number other than GRIMOS yields "belgras", so callers should check valid first.
        return profile == GRIMOS ? "grimos" : "belgras";
    }

    public static double health(int profile) {
        return WelveniaBalance.boss(id(profile)).health();
    }

    public static int reward(int profile) {
        return profile == GRIMOS ? 1000 : 900;
    }

    public static String pattern(int profile, int action) {
        String[] base = profile == GRIMOS
                ? new String[]{"idle", "swallow", "shatter", "spit", "charge", "roar", "barrier"}
                : new String[]{"idle", "absorb", "auction", "mortgage", "prison", "rain", "mine"};
        // Numbers outside 0 to 14 fall through to the default and read as "idle".
        if (action >= 0 && action < base.length) return base[action];
        return switch (action) {
            case 7 -> "walk";
            case 8 -> "hurt";
            case 9 -> "defeat";
            case 10 -> "intro";
            case 11 -> "phase2";
            case 12 -> "phase3";
            case 13 -> profile == GRIMOS ? "faultline" : "levy_cross";
            case 14 -> profile == GRIMOS ? "ravenous_ring" : "gold_procession";
            default -> "idle";
        };
    }

    public static int action(int profile, String name) {
        // Matching ignores case and returns the first hit, so "idle" gives 0 and an unknown name
        // gives -1.
        for (int i = 0; i <= 14; i++) if (pattern(profile, i).equalsIgnoreCase(name)) return i;
        return -1;
    }
}
