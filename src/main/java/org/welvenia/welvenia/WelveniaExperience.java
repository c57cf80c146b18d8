/*
 * Gives the experience needed per level, clamped to 1–80, and a boss kill reward that is halved,
 * to at least 1, for a duplicate kill.
 */
package org.welvenia.welvenia;

public final class WelveniaExperience {
    public static int needed(int level) {
        // Level 0 counts as 1 and needs 100; level 90 counts as 80 and needs 100 + 79 × 50 = 4050.
        int clamped = Math.max(1, Math.min(80, level));
        return 100 + (clamped - 1) * 50;
    }

    public static int killReward(int bossExperience, boolean duplicate) {
        if (bossExperience <= 0) {
            return 0;
        }

        return duplicate ? Math.max(1, bossExperience / 2) : bossExperience;
    }

    private WelveniaExperience() {}
}
