/*
 * Static balance formulas for level scaling and a table of boss stats keyed by string id.
 * damageMultiplier and mitigation both measure levels above 5. healingMultiplier is derived from
 * the elite damage curve. manaCost scales linearly up to level 80, and skillManaCost replaces it
 * with a flat-plus-per-level rate at high levels. ascensionPower and manaRegen step up at fixed
 * level thresholds.
 */
package org.welvenia.welvenia;

/** Level-based scaling values and boss stats. */
public final class WelveniaBalance {
    static final float ASCENSION_HEALING = 1.1F;

    private WelveniaBalance() {
    }

    /**
     * Holds a boss's level, base health, damage multiplier and experience reward.
     */
    public record Boss(int level, double health, float damageMultiplier, int experience) {
    }

    /**
     * Unknown ids return null, so callers must check the result before reading fields.
     */
    public static Boss boss(String id) {
        return switch (id) {
            case "dawn_vanguard" -> new Boss(80, 6600.0, 1.0f, 0);
            case "eremia" -> new Boss(80, 6400.0, 1.0f, 7600);
            case "nerakh" -> new Boss(80, 7400.0, 1.0f, 7800);
            case "wrath_warlord" -> new Boss(80, 6800.0, 1.0f, 7200);
            case "astral_sentinel" -> new Boss(80, 5400.0, 1.0f, 6400);
            case "star_warden" -> new Boss(77, 1800.0, 1.0f, 2200);
            case "pride_idol" -> new Boss(70, 3800.0, 1.0f, 4800);
            case "arteon" -> new Boss(50, 3200.0, 2.4f, 3000);
            case "lucerina" -> new Boss(18, 560.0, 1.35f, 1050);
            case "letheia" -> new Boss(26, 1000.0, 1.7f, 1500);
            case "belgras" -> new Boss(34, 1500.0, 1.9f, 2000);
            case "grimos" -> new Boss(42, 2200.0, 2.1f, 2400);
            case "ivelia" -> new Boss(60, 2800.0, 2.6f, 5000);
            case "vaelith" -> new Boss(56, 2400.0, 2.5f, 4200);
            case "bulga" -> new Boss(20, 440.0, 1.25f, 650);
            case "sleepless_one" -> new Boss(22, 460.0, 1.3f, 720);
            case "mine_predator" -> new Boss(24, 620.0, 1.35f, 900);
            case "ancient_armor_lord" -> new Boss(28, 760.0, 1.45f, 1000);
            case "bloodstained_armor" -> new Boss(30, 880.0, 1.5f, 1100);
            case "sewer_predator" -> new Boss(32, 900.0, 1.5f, 1150);
            case "deserter_knight" -> new Boss(38, 1100.0, 1.8f, 1350);
            case "gruk" -> new Boss(8, 280.0, 1.0f, 350);
            case "ancient_bear" -> new Boss(12, 380.0, 1.1f, 480);
            case "belltower_wraith" -> new Boss(10, 320.0, 1.1f, 430);
            default -> null;
        };
    }

    public static float damageMultiplier(int level, boolean elite) {
        double gap = Math.max(0.0, level - 5.0);
        // Levels above 105 count at half rate. For example, level 125 gives gap 120 and normal 100
        // + 10 = 110. That makes 1 + 110 * 0.020 = 3.2 for normal enemies and 3.42 for elites.
        double normal = Math.min(100, gap) + Math.max(0, gap - 100) * 0.5;
        return (float) (1.0 + normal * (elite ? 0.022 : 0.020));
    }

    public static float mitigation(int level, float reduction) {
        double gap = Math.max(0.0, level - 5.0);
        // raw approaches 1 as gap grows but is capped at 0.65; level 105 gives 100 / 200 = 0.5.
        // reduction is clamped to [0, 1] and removes that share of raw, so a reduction of 1 yields
        // 0.
        double raw = Math.min(0.65, gap / (gap + 100.0));
        return (float) (raw * (1.0 - Math.max(0.0, Math.min(1.0, reduction))));
    }

    public static float healingMultiplier(int level) {
        // Healing grows at 55% of the elite damage bonus.
        return 1.0f + (damageMultiplier(level, true) - 1.0f) * 0.55f;
    }

    public static int manaCost(int baseCost, int level) {
        if (baseCost <= 0) return 0;
        // level is clamped to 1..80 and the result is rounded up. For example, base 10 at level 80
        // gives 10 * 2.975 = 29.75, which becomes 30. A base of 0 or less costs 0.
        int clampedLevel = Math.max(1, Math.min(80, level));
        return (int) Math.ceil(baseCost * (1.0 + 0.025 * (clampedLevel - 1)));
    }

    /** For characters of level 55 or higher, skills above level 55 cost 235% of the base plus one
     *  percent per level beyond 55 (capped at 80); otherwise the ordinary curve applies. */
    public static int skillManaCost(int baseCost, int level, int characterLevel) {
        if (characterLevel >= 55 && level > 55 && baseCost > 0) {
            // For example, base 10 at skill level 60 gives 10 * 240 = 2400, and ceilDiv by 100
            // gives 24.
            return Math.ceilDiv(baseCost * (235 + (Math.min(80, level) - 55)), 100);
        }
        return manaCost(baseCost, level);
    }

    static float ascensionPower(int level) {
        // The thresholds are checked from highest to lowest, so level 75 gets 1.15.
        return level >= 80 ? 1.20f : level >= 70 ? 1.15f : level >= 55 ? 1.10f : 1.0f;
    }

    public static int manaRegen(int level, boolean domain) {
        // Level is capped at 80, and each 15 levels above 1 add one point. Level 80 gives 1 + 79 /
        // 15 = 6, or 7 with domain.
        return 1 + Math.max(0, Math.min(80, level) - 1) / 15 + (domain ? 1 : 0);
    }
}
