/*
 * Holds a fixed table of ascension skill profiles. Every constant pairs a WelveniaSkills.Skill
 * with a lifetime, a reach, two ints stored as color and light, and zero or more impact ticks.
 * Static lookups resolve a skill id or a job back to these entries. forId depends on declaration
 * order lining up with skill ids, so reordering or inserting constants changes which ids resolve.
 */
package org.welvenia.welvenia;

enum WelveniaAscensionSpec {
	CRESCENT_FOLLOW(WelveniaSkills.Skill.WARRIOR_CRESCENT_FOLLOW, 25, 5.5, 15308863, 16768906, 4, 12),
	IRON_REPRISAL(WelveniaSkills.Skill.WARRIOR_IRON_REPRISAL, 40, 6.0, 12089145, 16765582),
	DIVINE_BLADE(WelveniaSkills.Skill.WARRIOR_DIVINE_BLADE, 39, 11.0, 15378511, 16773804, 19),
	ELEMENT_BREAK(WelveniaSkills.Skill.MAGE_ELEMENT_BREAK, 26, 18.0, 10121951, 15256575, 7),
	REFRACTION_VEIL(WelveniaSkills.Skill.MAGE_REFRACTION_VEIL, 60, 4.0, 5345231, 13038591),
	TRIUNE_COLLAPSE(WelveniaSkills.Skill.MAGE_TRIUNE_COLLAPSE, 55, 18.0, 8152272, 15321855, 15, 26, 38),
	WEDGE_SHOT(WelveniaSkills.Skill.ARCHER_WEDGE_SHOT, 21, 19.0, 4430004, 12383727, 5),
	GRAPPLE_STEP(WelveniaSkills.Skill.ARCHER_GRAPPLE_STEP, 22, 15.0, 5750180, 13696998, 5),
	STAR_PIERCER(WelveniaSkills.Skill.ARCHER_STAR_PIERCER, 40, 27.0, 5811936, 15269119, 20),
	SCAR_CUT(WelveniaSkills.Skill.ROGUE_SCAR_CUT, 21, 6.0, 8869570, 15385855, 4),
	HOLLOW_STEP(WelveniaSkills.Skill.ROGUE_HOLLOW_STEP, 32, 5.0, 9202122, 13611263, 13),
	ECLIPSE_VERDICT(WelveniaSkills.Skill.ROGUE_ECLIPSE_VERDICT, 45, 8.0, 10177193, 16760051, 9, 25),
	HALO_ECHO(WelveniaSkills.Skill.HEALER_HALO_ECHO, 22, 15.0, 12689993, 16774834, 6),
	PURIFYING_CIRCLE(WelveniaSkills.Skill.HEALER_PURIFYING_CIRCLE, 62, 4.5, 6731421, 15269858, 0, 20, 40),
	DAWN_BASTION(WelveniaSkills.Skill.HEALER_DAWN_BASTION, 84, 5.5, 14001993, 16775110, 8, 28, 48, 62),
	ROOT_FANG(WelveniaSkills.Skill.DRUID_ROOT_FANG, 24, 9.0, 5675866, 12449936, 7),
	BARK_OATH(WelveniaSkills.Skill.DRUID_BARK_OATH, 50, 4.4, 4816451, 14021016),
	HEART_OF_WOOD(WelveniaSkills.Skill.DRUID_HEART_OF_WOOD, 73, 5.4, 6530906, 13563550, 12, 32, 52),
	GRAVE_COMMAND(WelveniaSkills.Skill.NECROMANCER_GRAVE_COMMAND, 80, 17.0, 6913130, 12841163, 6),
	LEGION_RECALL(WelveniaSkills.Skill.NECROMANCER_LEGION_RECALL, 28, 5.5, 7114638, 12250575),
	GRAVE_CROWN(WelveniaSkills.Skill.NECROMANCER_GRAVE_CROWN, 56, 16.0, 4953472, 10942422, 18, 37),
	SOUL_HOOK(WelveniaSkills.Skill.SOUL_REAPER_SOUL_HOOK, 24, 10.0, 10702766, 15647487, 7),
	SOUL_MANTLE(WelveniaSkills.Skill.SOUL_REAPER_SOUL_MANTLE, 56, 4.0, 8934831, 15579647),
	TWILIGHT_GUILLOTINE(WelveniaSkills.Skill.SOUL_REAPER_TWILIGHT_GUILLOTINE, 47, 14.0, 11361481, 16764151, 16, 27),
	RALLY_CRY(WelveniaSkills.Skill.WARRIOR_RALLY_CRY, 24, 5.1, 12617287, 16768920, 6),
	TWIN_FAULT(WelveniaSkills.Skill.WARRIOR_TWIN_FAULT, 39, 10.5, 13530933, 16761731, 9, 12, 17, 20),
	IRON_TETHER(WelveniaSkills.Skill.WARRIOR_IRON_TETHER, 67, 10.5, 12886151, 16772279, 8),
	ELEMENT_RELAY(WelveniaSkills.Skill.MAGE_ELEMENT_RELAY, 36, 16.0, 10384086, 14996735, 7, 11, 15, 19),
	GRAVITY_KNOT(WelveniaSkills.Skill.MAGE_GRAVITY_KNOT, 54, 16.0, 6645181, 11388415, 11, 23, 35),
	AURORA_LANCE(WelveniaSkills.Skill.MAGE_AURORA_LANCE, 35, 21.0, 6204604, 13107185, 13),
	SNARE_MINE(WelveniaSkills.Skill.ARCHER_SNARE_MINE, 108, 14.0, 6791292, 13105075, 8),
	TRIDENT_VOLLEY(WelveniaSkills.Skill.ARCHER_TRIDENT_VOLLEY, 30, 16.0, 5151675, 12711679, 7, 10, 13),
	HAWK_TRACE(WelveniaSkills.Skill.ARCHER_HAWK_TRACE, 37, 22.0, 5411503, 13956092, 9, 19),
	RETURNING_EDGE(WelveniaSkills.Skill.ROGUE_RETURNING_EDGE, 43, 9.0, 8807359, 14729471, 7, 24),
	SIDELONG_FANG(WelveniaSkills.Skill.ROGUE_SIDELONG_FANG, 29, 6.4, 10052533, 15779823, 5, 12),
	NIGHT_KNOT(WelveniaSkills.Skill.ROGUE_NIGHT_KNOT, 40, 11.0, 10773151, 16763119, 15, 23),
	SILVER_RELAY(WelveniaSkills.Skill.HEALER_SILVER_RELAY, 30, 8.5, 10267271, 16252879, 5, 10, 15),
	DAYBREAK_LANCE(WelveniaSkills.Skill.HEALER_DAYBREAK_LANCE, 32, 14.0, 14789458, 16774321, 10),
	LIFE_ANCHOR(WelveniaSkills.Skill.HEALER_LIFE_ANCHOR, 64, 13.0, 8368808, 15990744, 18, 41),
	SAP_SIPHON(WelveniaSkills.Skill.DRUID_SAP_SIPHON, 28, 11.0, 6918988, 14876575, 8),
	CANOPY_SPIRAL(WelveniaSkills.Skill.DRUID_CANOPY_SPIRAL, 51, 3.9, 4891240, 13107108, 7, 21, 35),
	BRIAR_RAMPART(WelveniaSkills.Skill.DRUID_BRIAR_RAMPART, 60, 9.0, 7639889, 12970124, 12),
	GRAVE_LANTERN(WelveniaSkills.Skill.NECROMANCER_GRAVE_LANTERN, 39, 14.0, 7574395, 13106402, 9, 24),
	WRAITH_VOLLEY(WelveniaSkills.Skill.NECROMANCER_WRAITH_VOLLEY, 38, 17.0, 5676686, 11927266, 8, 13, 18),
	OSSUARY_RITE(WelveniaSkills.Skill.NECROMANCER_OSSUARY_RITE, 53, 15.0, 5217662, 12189647, 33),
	CINDER_HARVEST(WelveniaSkills.Skill.SOUL_REAPER_CINDER_HARVEST, 35, 11.0, 10705838, 15646975, 7, 20),
	SOUL_DASH(WelveniaSkills.Skill.SOUL_REAPER_SOUL_DASH, 28, 5.4, 8740264, 14465535, 7),
	SOUL_TRADE(WelveniaSkills.Skill.SOUL_REAPER_SOUL_TRADE, 42, 10.5, 11752343, 16760284, 12, 20);

	/**
	 * Cached once because values() returns a fresh array copy on each call, and forId indexes
	 * straight into this array.
	 */
	private static final WelveniaAscensionSpec[] ALL = values();

	final WelveniaSkills.Skill skill;
	final int lifetime;
	final int color;
	final int light;
	final double reach;
	/**
	 * Impact ticks kept in the order given; an entry with no trailing arguments gets an empty
	 * array rather than null, so BARK_OATH has count() 0.
	 */
	private final int[] impacts;

	WelveniaAscensionSpec(WelveniaSkills.Skill skill, int lifetime, double reach, int color, int light, int... impacts) {
		this.skill = skill;
		this.lifetime = lifetime;
		this.reach = reach;
		this.color = color;
		this.light = light;
		this.impacts = impacts;
	}

	int count() {
		return impacts.length;
	}

	/**
	 * Valid indexes run from 0 to count() - 1, and anything else throws
	 * ArrayIndexOutOfBoundsException; TRIUNE_COLLAPSE gives tick(0) 15, tick(1) 26, tick(2) 38.
	 */
	int tick(int index) {
		return impacts[index];
	}

	/**
	 * Returns the first impact tick, or 0 when there are none; PURIFYING_CIRCLE's first impact is
	 * also 0, so callers must use count() to tell the two cases apart.
	 */
	int windup() {
		return impacts.length == 0 ? 0 : impacts[0];
	}

	/**
	 * Under the layout forId expects, with ids rising from 0x385 in declaration order, 0x39D is
	 * index 24 (RALLY_CRY), so this holds from RALLY_CRY through SOUL_TRADE.
	 */
	boolean addedIn258() {
		return skill.getId() >= 0x39D;
	}

	/**
	 * An exact match on level 80, so a skill requiring a higher level would not count.
	 */
	boolean ultimate() {
		return skill.getRequiredLevel() == 80;
	}

	/**
	 * Subtracts the base id to get a declaration index, then confirms that entry's skill really
	 * has this id. It returns null for ids out of range or when order and ids disagree; for
	 * example, 0x386 gives index 1, IRON_REPRISAL, only if that skill's getId() is 0x386.
	 */
	static WelveniaAscensionSpec forId(int id) {
		int index = id - 0x385;
		return index >= 0 && index < ALL.length && ALL[index].skill.getId() == id ? ALL[index] : null;
	}

	/**
	 * Linear scan over all 48 entries that stops at the first match; a job with no entry gives
	 * false.
	 */
	static boolean hasJob(Welvenia.Job job) {
		for (WelveniaAscensionSpec spec : ALL) if (spec.skill.getJob() == job) return true;
		return false;
	}
}
