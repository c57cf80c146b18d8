/*
 * Fixed stats for the six clock-region mobs. Note that the constructor takes speed fourth and
 * armor fifth, which differs from the field declaration order.
 */
package org.welvenia.welvenia;

public enum WelveniaClockRoster {
	SENTINEL("clockwork_sentinel", 180, 13, 0.25, 8, 180, 61, 2.15f, 0.80f),
	MOTH("brass_moth", 145, 12, 0.27, 4, 195, 62, 1.25f, 1.30f),
	HOUND("hour_hound", 195, 15, 0.31, 6, 210, 64, 1.10f, 1.25f),
	SCRIBE("frozen_scribe", 170, 14, 0.23, 5, 230, 65, 2.30f, 0.80f),
	WARDEN("clockwork_warden", 1450, 22, 0.24, 12, 1600, 65, 3.00f, 1.35f),
	EORAN("eoran", 3400, 25, 0.24, 13, 4500, 70, 3.20f, 1.15f);

	public final String id;
	public final int health, damage, armor, experience, level;
	public final double speed;
	public final float height, width;

	WelveniaClockRoster(
		String id,
		int health,
		int damage,
		double speed,
		int armor,
		int experience,
		int level,
		float height,
		float width
	) {
		this.id = id;
		this.health = health;
		this.damage = damage;
		this.speed = speed;
		this.armor = armor;
		this.experience = experience;
		this.level = level;
		this.height = height;
		this.width = width;
	}

	/**
	 * Only WARDEN and EORAN count as bosses.
	 */
	public boolean boss() {
		return this == WARDEN || this == EORAN;
	}
}
