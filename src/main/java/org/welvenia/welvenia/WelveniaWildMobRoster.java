/*
 * Fixed table of six wild mob types, each pairing a string id with combat, reward and level
 * numbers held in public final fields.
 */
package org.welvenia.welvenia;

public enum WelveniaWildMobRoster {
	/**
	 * Arguments follow the constructor order, not the field declarations, so the fourth value is
	 * speed and armor comes fifth; MOSSBACK thus has speed .24, armor 3, minLevel 8, maxLevel 16
	 * and range 3.4.
	 */
	MOSSBACK("mossback_spriggan", 28, 4, .24, 3, 18, 8, 16, 24, 24, 44, 3.4),
	CRYSTALBACK("crystalback_crab", 44, 6, .22, 8, 32, 18, 27, 26, 28, 48, 3.1),
	BRIAR("briar_spitter", 48, 6, .2, 3, 42, 25, 35, 24, 26, 64, 13),
	CHAINBOUND("chainbound_revenant", 70, 8, .24, 7, 58, 33, 43, 30, 32, 58, 4.8),
	FROSTHORN("frosthorn_ram", 88, 9, .27, 6, 74, 40, 50, 28, 30, 56, 6),
	MIRROR("mirror_shardling", 96, 10, .25, 5, 92, 48, 56, 32, 34, 70, 11);

	public final String id; public final int health, damage, armor, experience; public final int minLevel, maxLevel;
	public final int warning, recovery, cooldown; public final double speed, range;

	WelveniaWildMobRoster(String id, int health, int damage, double speed, int armor, int experience, int minLevel,
			int maxLevel, int warning, int recovery, int cooldown, double range) {
		this.id = id; this.health = health; this.damage = damage; this.speed = speed; this.armor = armor;
		this.experience = experience; this.minLevel = minLevel; this.maxLevel = maxLevel; this.warning = warning;
		this.recovery = recovery; this.cooldown = cooldown; this.range = range;
	}
}
