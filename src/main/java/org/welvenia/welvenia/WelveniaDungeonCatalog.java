/*
 * Holds a fixed table of dungeons, each with its boss, level gates, experience reward and display
 * colour. Helpers place a dungeon on a paged cell grid and size the selection screen. Each
 * Dungeon's experience is recomputed at construction from boss balance data, and unlocked combines
 * the level minimum with the chapter-seven and trial gates. cell turns a page and a dungeon into a
 * cell number, which cellX and cellZ turn into block coordinates.
 */
package org.welvenia.welvenia;

import java.util.List;

final class WelveniaDungeonCatalog {
	record Dungeon(String id, String boss, int minimum, int recommended, int experience,
			boolean chapterSeven, int color) {
		Dungeon {
			// Boss balance data overrides the listed experience before the kill reward is applied.
			WelveniaBalance.Boss bossBalance = WelveniaBalance.boss(boss);
			experience = WelveniaExperience.killReward(bossBalance == null ? experience : bossBalance.experience(),
					true);
		}

		/**
		 * For example, suffix "name" on belltower gives dungeon.welvenia.belltower.name.
		 */
		String key(String suffix) {
			return "dungeon.welvenia." + id + "." + suffix;
		}

		boolean trial() {
			return id.equals("lucerina_veil_trial");
		}

		/**
		 * Treats the trial's prerequisite as unmet, so the trial is always locked through this
		 * overload.
		 */
		boolean unlocked(int level, boolean chapterSevenDefeated) {
			return unlocked(level, chapterSevenDefeated, false);
		}

		/**
		 * Requires the level minimum, a defeated chapter-seven boss only for chapter-seven
		 * dungeons, and the prime boss only for the trial; for example, level 55 unlocks ivelia
		 * only once chapter seven is defeated.
		 */
		boolean unlocked(int level, boolean chapterSevenDefeated, boolean primeBelgrasDefeated) {
			return level >= minimum && (!chapterSeven || chapterSevenDefeated)
					&& (!trial() || primeBelgrasDefeated);
		}
	}

	/**
	 * The listed experience is the pre-balance figure, which the compact constructor replaces.
	 */
	static final List<Dungeon> ALL = List.of(
			new Dungeon("bone_spider", "forest_spider", 3, 5, 180, false, 0xFFD1C9AC),
			new Dungeon("goblin_raid", "gruk", 5, 8, 350, false, 0xFF86B887),
			new Dungeon("belltower", "belltower_wraith", 7, 10, 430, false, 0xFFA9B5DD),
			new Dungeon("scarred_forest", "ancient_bear", 9, 12, 480, false, 0xFF8BAA77),
			new Dungeon("whisper_sanctum", "lucerina", 14, 18, 1050, false, 0xFFD08EB2),
			new Dungeon("iron_pit", "bulga", 16, 20, 650, false, 0xFFBD986E),
			new Dungeon("sleepless_crypt", "sleepless_one", 18, 22, 720, false, 0xFF9EB6B2),
			new Dungeon("collapsed_mine", "mine_predator", 18, 24, 900, false, 0xFFD3AE7C),
			new Dungeon("dream_vault", "letheia", 20, 26, 1500, false, 0xFFB5A2DC),
			new Dungeon("forgotten_armory", "ancient_armor_lord", 22, 28, 1000, false, 0xFF91ADCA),
			new Dungeon("bloodstained_keep", "bloodstained_armor", 24, 30, 1100, false, 0xFFCF8992),
			new Dungeon("flooded_sewer", "sewer_predator", 26, 32, 1150, false, 0xFF81B6A8),
			new Dungeon("golden_garden", "belgras", 28, 34, 2000, false, 0xFFDAC17E),
			new Dungeon("deserter_citadel", "deserter_knight", 32, 38, 1350, false, 0xFFA9A19A),
			new Dungeon("oathbroken_barrows", "morvain", 32, 40, 2400, false, 0xFF8CAAB6),
			new Dungeon("hunger_altar", "grimos", 36, 42, 2400, false, 0xFFC58A92),
			new Dungeon("crimson_court", "seravelle", 40, 50, 3400, false, 0xFFD16F94),
			new Dungeon("fallen_tribunal", "arteon", 44, 50, 3000, false, 0xFFE3D9B5),
			new Dungeon("thorn_gallery", "vaelith", 48, 56, 4200, false, 0xFFADCEDC),
			new Dungeon("hollow_archive", "nerez", 48, 60, 4800, false, 0xFF93D6CB),
			new Dungeon("ivelia", "ivelia", 55, 60, 5200, true, 0xFF81CFC3),
			new Dungeon("pride_sanctum", "pride_idol", 60, 70, 4800, false, 0xFFE4D3A1),
			new Dungeon("astral_observatory", "astral_sentinel", 70, 80, 6400, false, 0xFF8BBFD9),
			new Dungeon("wrath_bastion", "wrath_warlord", 80, 80, 7200, false, 0xFFCC665D),
			new Dungeon("lucerina_veil_trial", "awakened_lucerina", 80, 80, 20, false, 0xFFDFA0F3),
			new Dungeon("abyssal_gate", "nerakh", 80, 80, 7800, false, 0xFF79D7D1),
			new Dungeon("eremia_sanctuary", "eremia", 80, 80, 7600, false, 0xFFE4D5A5),
			new Dungeon("eclipse_observatory", "eclipse_letheia", 80, 80,
					6400, false, 0xFFA8DDD5), new Dungeon("first_contract_ballroom",
							"prime_belgras", 80, 80, 20, false, 0xFFE3AE75));
	/**
	 * Same figure as the experience listed for eclipse_observatory.
	 */
	static final int ECLIPSE_BASE_EXP = 6400;

	/**
	 * Fixes each dungeon's slot within a page. Its order differs from ALL, so reordering ALL moves
	 * no dungeon, but reordering or inserting here does. Each of the 29 ids in ALL appears once,
	 * which fits within the 32 slots per page used by cell.
	 */
	private static final List<String> CELLS = List.of(
			"goblin_raid", "belltower", "collapsed_mine", "bloodstained_keep", "ivelia",
			"bone_spider", "scarred_forest", "whisper_sanctum", "iron_pit", "sleepless_crypt",
			"dream_vault", "forgotten_armory", "flooded_sewer", "golden_garden", "deserter_citadel",
			"hunger_altar", "fallen_tribunal", "thorn_gallery", "oathbroken_barrows",
			"crimson_court", "hollow_archive", "pride_sanctum", "astral_observatory", "wrath_bastion",
			"lucerina_veil_trial", "abyssal_gate", "eremia_sanctuary", "eclipse_observatory",
			"first_contract_ballroom");

	private WelveniaDungeonCatalog() {
	}

	/**
	 * Packs the page above 32 slots per page; for example, page 1 with belltower (slot 1) gives
	 * 33. A page outside 0..65535 or an id missing from CELLS throws.
	 */
	static int cell(int page, Dungeon dungeon) {
		int index = CELLS.indexOf(dungeon.id());
		if (page < 0 || page >= 65536 || index < 0) {
			throw new IllegalArgumentException("Dungeon address");
		}
		return page * 32 + index;
	}

	/**
	 * Entries per page for a width, clamped to 2..6; for example, width 300 gives (300 - 105) / 37
	 * = 5, and any width up to 215 gives 2.
	 */
	static int pageSize(int width) {
		return Math.max(2, Math.min(6, (width - 105) / 37));
	}

	/**
	 * Linear search by id; returns null when no dungeon matches.
	 */
	static Dungeon find(String id) {
		return ALL.stream().filter(dungeon -> dungeon.id().equals(id)).findFirst().orElse(null);
	}

	record Layout(int x, int y, int width, int height, boolean narrow) {
		boolean compact() {
			return width < 246 || height < 214;
		}
	}

	/**
	 * Centres a panel with a 10-pixel margin on each side, capped at 620 by 342; for example, an
	 * 800 by 600 screen gives a full-size panel at (90, 129). Widths under 480 are flagged narrow,
	 * and a screen under 20 wide yields width 0.
	 */
	static Layout layout(int screenWidth, int screenHeight) {
		int width = Math.min(620, Math.max(0, screenWidth - 20));
		int height = Math.min(342, Math.max(0, screenHeight - 20));
		return new Layout((screenWidth - width) / 2, (screenHeight - height) / 2, width,
				height, width < 480);
	}

	/** Cells lie on a 256-wide grid of 1024-block squares centred on the origin. */
	static int cellX(int cell) {
		// For example, cell 33 gives 33 * 1024 - 131072 = -97280.
		return (cell % 256) * 1024 - 131072;
	}

	/**
	 * Rows advance every 256 cells, so cell 33 is still row 0, at z -131072.
	 */
	static int cellZ(int cell) {
		return (cell / 256) * 1024 - 131072;
	}

	/**
	 * At level 80 or above the trial, the first-contract ballroom and the
	 * eclipse observatory show no experience.
	 */
	static int shownExperience(Dungeon dungeon, int level) {
		if (level >= 80 && dungeon.trial()) {
			return 0;
		}
		if (level >= 80
				&& "first_contract_ballroom".equals(dungeon.id())) {
			return 0;
		}
		if (level >= 80
				&& "eclipse_observatory".equals(dungeon.id())) {
			return 0;
		}
		return dungeon.experience();
	}
}
