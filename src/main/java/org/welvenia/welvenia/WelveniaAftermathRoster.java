/*
 * Holds the fixed stat table for each kind. Registration names come from id, boss splits the spawn
 * commands and blocks natural spawning, and minLevel sets the player level that spawnRules
 * requires.
 */
package org.welvenia.welvenia;

public enum WelveniaAftermathRoster {
    GHOUL("grave_ghoul", 76, 8, 0.27D, 3, 72, 30, 38, 3.8D, 20, 26, 40, false),
    TROLL("rift_troll", 130, 12, 0.21D, 7, 108, 34, 44, 5.5D, 36, 38, 58, false),
    WEREWOLF("dusk_werewolf", 112, 11, 0.30D, 4, 116, 38, 48, 7.0D, 26, 30, 48, false),
    VAMPIRE("bloodline_vampire", 124, 11, 0.25D, 5, 134, 42, 52, 12.0D, 32, 32, 58, false),
    ARCANIST("ossuary_arcanist", 118, 12, 0.22D, 4, 152, 48, 58, 16.0D, 34, 34, 64, false),
    MORVAIN("morvain", 680, 17, 0.25D, 11, 2400, 32, 40, 8.0D, 34, 40, 48, true),
    SERAVELLE("seravelle", 850, 18, 0.27D, 7, 3400, 40, 50, 17.0D, 36, 38, 50, true),
    NEREZ("nerez", 1000, 20, 0.23D, 8, 4800, 48, 60, 18.0D, 40, 42, 56, true);
    public final String id;
    public final int health;
    public final int damage;
    public final double speed;
    public final int armor;
    public final int experience;
    public final int minLevel;
    public final int maxLevel;
    public final double range;
    public final int warning;
    public final int recovery;
    public final int cooldown;
    public final boolean boss;

    /**
     * Arguments follow the field order, so GHOUL reads health 76, damage 8, speed 0.27, armor 3,
     * experience 72, levels 30 to 38, range 3.8, then warning 20, recovery 26 and cooldown 40.
     */
    WelveniaAftermathRoster(String id, int health, int damage, double speed, int armor, int experience, int minLevel, int maxLevel, double range, int warning, int recovery, int cooldown, boolean boss) {
        this.id = id;
        this.health = health;
        this.damage = damage;
        this.speed = speed;
        this.armor = armor;
        this.experience = experience;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        this.range = range;
        this.warning = warning;
        this.recovery = recovery;
        this.cooldown = cooldown;
        this.boss = boss;
    }
}
