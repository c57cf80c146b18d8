/*
 * Builds a fixed plan that maps block positions to tiles for a walled village on flat ground,
 * joined by a stair to an underground corridor and arena. create() runs the builder methods in a
 * set order over one shared LinkedHashMap, and each put overwrites whatever an earlier stage
 * placed at that position, so later stages cut into earlier ones: the church clears its own
 * footprint, the crypt stair digs down through the church floor, and the seal then closes the top
 * of that stair. The only variation comes from hash(x, z), a pure function of the coordinates, so
 * every build yields the same tiles. The static helpers expose positions and area tests that match
 * what the builders place.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Deterministic block plan for Erdia. */
public final class WelveniaErdiaLayout {
	public static final int VERSION = 1;
	/**
	 * Y of the ground layer. Most above-ground builders place relative to it, while the crypt and
	 * arena use absolute heights such as 43 and 44.
	 */
	public static final int GROUND = 63;

	/**
	 * Stands on the cobblestone pad that enclosure() lays at z 74..81, outside the gate in the
	 * south wall at z 68.
	 */
	public static final WelveniaVillageLayout.Pos ENTRY = new WelveniaVillageLayout.Pos(0, GROUND + 1, 76);
	/**
	 * enclosure() places a lodestone at this position, on the same pad as ENTRY.
	 */
	public static final WelveniaVillageLayout.Pos RETURN_STONE = new WelveniaVillageLayout.Pos(4, GROUND + 1, 78);

	/**
	 * Each entry pairs a target name with two positions. Several first positions match blocks the
	 * builders place: the gate's chiseled stone at (0, 63, 65), the clock marker, the well
	 * cauldron, the church rune and candle pedestal, and the crypt's chiseled deepslate at (0, 43,
	 * -87).
	 */
	public static final List<WelveniaVillageLayout.StoryPoint> POINTS = List.of(
		new WelveniaVillageLayout.StoryPoint("erdia_gate", new WelveniaVillageLayout.Pos(0, GROUND, 65),
			new WelveniaVillageLayout.Pos(0, GROUND + 1, 65)),
		new WelveniaVillageLayout.StoryPoint("erdia_clock", new WelveniaVillageLayout.Pos(-7, GROUND, 15),
			new WelveniaVillageLayout.Pos(-7, GROUND + 1, 16)),
		new WelveniaVillageLayout.StoryPoint("erdia_well", new WelveniaVillageLayout.Pos(14, GROUND + 1, 22),
			new WelveniaVillageLayout.Pos(14, GROUND + 1, 23)),
		new WelveniaVillageLayout.StoryPoint("erdia_guard", new WelveniaVillageLayout.Pos(28, GROUND + 1, 16),
			new WelveniaVillageLayout.Pos(26, GROUND + 1, 16)),
		new WelveniaVillageLayout.StoryPoint("church_rune", new WelveniaVillageLayout.Pos(0, GROUND, -39),
			new WelveniaVillageLayout.Pos(0, GROUND + 1, -37)),
		new WelveniaVillageLayout.StoryPoint("church_candles", new WelveniaVillageLayout.Pos(0, GROUND + 1, -42),
			new WelveniaVillageLayout.Pos(0, GROUND + 1, -41)),
		new WelveniaVillageLayout.StoryPoint("dream_sanctum", new WelveniaVillageLayout.Pos(0, 43, -87),
			new WelveniaVillageLayout.Pos(0, 44, -87)),
		new WelveniaVillageLayout.StoryPoint("letheia_arena", new WelveniaVillageLayout.Pos(0, 44, -110),
			new WelveniaVillageLayout.Pos(0, 44, -97)),
		new WelveniaVillageLayout.StoryPoint("erdia_oldman", new WelveniaVillageLayout.Pos(-35, GROUND + 1, 45),
			new WelveniaVillageLayout.Pos(-35, GROUND + 1, 47))
	);

	/**
	 * Both dreamer positions sit at y 44 inside the region that insideArena accepts. The other
	 * residents stand one block above the village ground.
	 */
	public static final List<Resident> RESIDENTS = List.of(
		new Resident("market_keeper", "잠든 상인", new WelveniaVillageLayout.Pos(-28, GROUND + 1, 25), 1, 1),
		new Resident("garden_keeper", "잠든 정원사", new WelveniaVillageLayout.Pos(35, GROUND + 1, 45), 3, 0),
		new Resident("street_traveler", "멈춘 여행자", new WelveniaVillageLayout.Pos(19, GROUND + 1, 37), 4, 0),
		new Resident("workshop_smith", "잠든 대장장이", new WelveniaVillageLayout.Pos(-37, GROUND + 1, -6), 2, 0),
		new Resident("dreamer_west", "꿈에 붙잡힌 주민", new WelveniaVillageLayout.Pos(-19, 44, -107), 1, 2),
		new Resident("dreamer_east", "꿈에 붙잡힌 주민", new WelveniaVillageLayout.Pos(19, 44, -116), 3, 2)
	);

	/** Interior boxes checked by {@link #indoors(double, double, double)}. */
	public static final List<WelveniaVillageFinish.Interior> INTERIORS = List.of(
		new WelveniaVillageFinish.Interior(-17, 64, -62, 17, 97, -25),
		new WelveniaVillageFinish.Interior(-48, 64, -16, -27, 82, 2),
		new WelveniaVillageFinish.Interior(29, 64, -16, 49, 82, 2),
		new WelveniaVillageFinish.Interior(-48, 64, 37, -27, 82, 54),
		new WelveniaVillageFinish.Interior(29, 64, 38, 49, 82, 55),
		new WelveniaVillageFinish.Interior(30, 64, 9, 47, 78, 28),
		new WelveniaVillageFinish.Interior(-13, 64, 3, -1, 91, 13),
		new WelveniaVillageFinish.Interior(-4, 43, -84, 4, 69, -52),
		new WelveniaVillageFinish.Interior(-25, 44, -131, 25, 62, -84)
	);

	/**
	 * The role and stance numbers are stored exactly as given and carry no checks here.
	 */
	public record Resident(String id, String name, WelveniaVillageLayout.Pos pos, int role, int stance) {}

	/**
	 * Shared by every builder. Rewriting a key replaces its tile but keeps the slot from the first
	 * insertion, so iteration order follows first placement, not last write.
	 */
	private final LinkedHashMap<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> tiles = new LinkedHashMap<>();

	private WelveniaErdiaLayout() {}

	/**
	 * The call order matters because later builders overwrite earlier ones. For example, streets()
	 * paves over ground(), church() clears its own footprint, and crypt() must run after church()
	 * so that its stair and seal replace the church floor.
	 */
	public static WelveniaErdiaLayout create() {
		WelveniaErdiaLayout value = new WelveniaErdiaLayout();
		value.ground();
		value.enclosure();
		value.streets();
		value.homes();
		value.clockTower();
		value.well();
		value.market();
		value.church();
		value.crypt();
		value.gardens();
		return value;
	}

	/**
	 * Returns a read-only view, not a copy, of the map this layout holds.
	 */
	public Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> tiles() {
		return Collections.unmodifiableMap(tiles);
	}

	/** Block list in insertion order. */
	public List<WelveniaVillageLayout.Placement> placements() {
		// Air tiles are included. Since LinkedHashMap keeps a key's first slot, a position that
		// was cleared and later filled still comes out at its original place in the list.
		return tiles.entrySet().stream()
			.map(entry -> new WelveniaVillageLayout.Placement(entry.getKey(), entry.getValue()))
			.toList();
	}

	/**
	 * Returns the first point with an equal target name, or null when no point matches.
	 */
	public static WelveniaVillageLayout.StoryPoint point(String target) {
		return POINTS.stream().filter(point -> point.target().equals(target)).findFirst().orElse(null);
	}

	/**
	 * Upper y is exclusive, so y 44 up to but not including 54 counts. X and z are inclusive and
	 * cover a 41 by 31 part of the arena box that crypt() hollows out.
	 */
	public static boolean insideArena(double x, double y, double z) {
		return x >= -20.0D && x <= 20.0D && y >= 44.0D && y < 54.0D
			&& z >= -126.0D && z <= -96.0D;
	}

	/**
	 * True when any interior box contains the point. The boxes overlap nothing else here, so their
	 * order only affects which box answers first.
	 */
	public static boolean indoors(double x, double y, double z) {
		return INTERIORS.stream().anyMatch(candidate -> candidate.contains(x, y, z));
	}

	/**
	 * Index 1..7 gives x -6, -4, ... 6. For example, index 1 gives (1-4)*2 = -6 and index 4 gives
	 * x 0. The candle stands at y 65 on a pedestal that church() places at y 64.
	 */
	public static WelveniaVillageLayout.Pos candle(int index) {
		return new WelveniaVillageLayout.Pos((index - 4) * 2, GROUND + 2, -44);
	}

	/**
	 * Covers x -2..2 and y 64..67 at z -53, which is 20 positions over the top step of the crypt
	 * stair.
	 */
	public static List<WelveniaVillageLayout.Pos> seal() {
		var out = new ArrayList<WelveniaVillageLayout.Pos>();
		for (int x = -2; x <= 2; x++) {
			for (int y = 64; y <= 67; y++) {
				out.add(new WelveniaVillageLayout.Pos(x, y, -53));
			}
		}
		// Returns an unmodifiable copy, so callers cannot change the list that crypt() also uses.
		return List.copyOf(out);
	}

	/**
	 * Covers a 177 by 173 square, wider than the walls. Trees grow only where |x| > 65, so they
	 * stay outside the x walls at ±60. With h % 191 == 0, roughly one cell in 191 in that band
	 * gets a tree, and h % 2 chooses spruce or oak.
	 */
	private void ground() {
		for (int x = -88; x <= 88; x++) {
			for (int z = -80; z <= 92; z++) {
				int h = hash(x, z);
				put(x, GROUND, z, h % 23 == 0 ? "coarse_dirt" : "grass_block");
				if (Math.abs(x) > 65 && h % 191 == 0) tree(x, z, h % 2 == 0);
			}
		}
	}

	/**
	 * Walls run along x = ±60 and z = -64 and 68. The loops overlap at the four corners, which
	 * then get square towers.
	 */
	private void enclosure() {
		for (int x = -60; x <= 60; x++) for (int z : new int[]{-64, 68}) wall(x, z);
		for (int z = -64; z <= 68; z++) for (int x : new int[]{-60, 60}) wall(x, z);
		// Each corner becomes a 7 by 7 stone block that is hollowed to a 5 by 5 room and capped
		// with a slab roof one layer above it.
		for (int x : new int[]{-60, 60}) for (int z : new int[]{-64, 68}) {
			fill(x - 3, GROUND, z - 3, x + 3, GROUND + 8, z + 3, "stone_bricks");
			air(x - 2, GROUND + 1, z - 2, x + 2, GROUND + 7, z + 2);
			fill(x - 3, GROUND + 9, z - 3, x + 3, GROUND + 9, z + 3, "dark_oak_slab");
		}
		// The air cut opens a 9 wide, 7 high gate through the south wall at x -4..4. The pillars
		// and lintel around it are filled afterwards so that they frame the gap.
		air(-4, GROUND + 1, 67, 4, GROUND + 7, 69);
		fill(-6, GROUND + 1, 67, -5, GROUND + 10, 69, "stone_bricks");
		fill(5, GROUND + 1, 67, 6, GROUND + 10, 69, "stone_bricks");
		fill(-5, GROUND + 8, 67, 5, GROUND + 10, 69, "stone_bricks");
		for (int x : new int[]{-5, 5}) {
			put(x, GROUND + 7, 66, "lantern");
			put(x, GROUND + 7, 70, "lantern");
		}
		fill(-5, GROUND, 74, 7, GROUND, 81, "cobblestone");
		put(RETURN_STONE, "lodestone");
	}

	/**
	 * Sums use Java's %, which can be negative for negative sums, but the tests only compare with
	 * 0, so that does not change which cells match. For example, x + z = -12 gives 0 for % 12 and
	 * % 3, which places a full brick cap, a raised post and a lantern.
	 */
	private void wall(int x, int z) {
		fill(x, GROUND + 1, z, x, GROUND + 4, z, "stone_bricks");
		put(x, GROUND + 5, z, (x + z) % 3 == 0 ? "stone_bricks" : "stone_brick_slab");
		if ((x + z) % 12 == 0) {
			put(x, GROUND + 6, z, "stone_bricks");
			put(x, GROUND + 7, z, "lantern");
		}
	}

	private void streets() {
		// main north-south road, cross streets and side paths
		path(-3, -26, 3, 78);
		path(-52, 6, 52, 10);
		path(-52, 29, 52, 33);
		path(-52, 56, 52, 60);
		path(-40, 0, -34, 60);
		path(35, 0, 41, 60);
		// Paves a disc of radius 22 around (0, 18) over the roads placed just before. About one
		// cell in seven becomes mossy.
		for (int x = -22; x <= 23; x++) for (int z = -1; z <= 36; z++) {
			double d = Math.hypot(x, z - 18);
			if (d < 22) put(x, GROUND, z, hash(x, z) % 7 == 0 ? "mossy_stone_bricks" : "stone_bricks");
		}
		// Lamps sit on both sides of the main road and along the three cross streets. Benches face
		// east.
		for (int z : new int[]{-20, -7, 37, 53}) for (int x : new int[]{-6, 6}) lamp(x, z);
		for (int x : new int[]{-49, -22, 24, 50}) for (int z : new int[]{7, 31, 58}) lamp(x, z);
		for (int x : new int[]{-19, 22}) for (int z : new int[]{12, 27}) bench(x, z, "east");
		fill(-4, GROUND, -25, 4, GROUND, -21, "polished_andesite");
		put(0, GROUND, 65, "chiseled_stone_bricks");
	}

	/**
	 * X and z bounds are inclusive. The cell pattern depends only on the coordinates, so
	 * overlapping paths agree wherever they meet.
	 */
	private void path(int x0, int z0, int x1, int z1) {
		for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
			put(x, GROUND, z, hash(x, z) % 5 == 0 ? "gravel" : "cobblestone");
		}
	}

	/**
	 * Each house call gives the corners of the footprint and the door x. The extra items that
	 * follow furnish particular houses and must come after house(), which clears its footprint.
	 */
	private void homes() {
		house(-48, -16, -27, 2, -37, "white_terracotta", "dark_oak_planks");
		house(29, -16, 49, 2, 38, "bricks", "spruce_planks");
		house(-48, 37, -27, 54, -37, "light_gray_terracotta", "spruce_planks");
		house(29, 38, 49, 55, 38, "white_terracotta", "dark_oak_planks");
		house(30, 9, 47, 28, 38, "stone_bricks", "dark_oak_planks");
		bench(-35, 45, "north");
		put(-32, GROUND + 1, 44, "spruce_slab");
		put(-32, GROUND + 2, 44, "flower_pot");
		put(-44, GROUND + 1, -12, "blast_furnace", "south", "");
		put(-42, GROUND + 1, -12, "anvil");
		fill(-46, GROUND + 1, -8, -46, GROUND + 2, -4, "barrel");
		put(-43, GROUND + 1, -5, "smithing_table");
		fill(44, GROUND + 1, 12, 44, GROUND + 3, 16, "bookshelf");
		put(43, GROUND + 1, 24, "fletching_table");
		fill(32, GROUND + 1, 24, 35, GROUND + 1, 24, "spruce_slab");
	}

	/**
	 * Expects x1 - x0 and z1 - z0 of at least about 10 so that the fixed furniture offsets land
	 * inside the walls. The door goes in the z1 wall and faces north.
	 */
	private void house(int x0, int z0, int x1, int z1, int doorX,
		String wall, String roof) {
		// Clears 19 layers first so that leaves, lamps or paving from earlier stages do not stay
		// inside the house. That height is where the interior boxes end, at y 82.
		air(x0, GROUND + 1, z0, x1, GROUND + 19, z1);
		fill(x0, GROUND, z0, x1, GROUND, z1, "spruce_planks");
		for (int y = GROUND + 1; y <= GROUND + 6; y++) {
			for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
				if (x == x0 || x == x1 || z == z0 || z == z1) {
					put(x, y, z, y == GROUND + 1 ? "stone_bricks" : wall);
				}
			}
		}
		// Logs on the corners replace the wall blocks from the loop above and rise one block
		// higher, to the ceiling layer.
		for (int x : new int[]{x0, x1}) for (int z : new int[]{z0, z1}) {
			fill(x, GROUND + 1, z, x, GROUND + 7, z, "stripped_dark_oak_log");
		}
		// Windows start three cells in from each corner and repeat every 5 cells. For example, x0
		// -48 and x1 -27 give panes at x -45, -40, -35 and -30.
		for (int x = x0 + 3; x <= x1 - 3; x += 5) for (int y = GROUND + 2; y <= GROUND + 4; y++) {
			put(x, y, z0, "glass_pane");
			put(x, y, z1, "glass_pane");
		}
		for (int z = z0 + 4; z <= z1 - 4; z += 5) for (int y = GROUND + 2; y <= GROUND + 4; y++) {
			put(x0, y, z, "glass_pane");
			put(x1, y, z, "glass_pane");
		}
		fill(x0, GROUND + 7, z0, x1, GROUND + 7, z1, "spruce_planks");
		// The roof extends one cell past every wall and starts one layer above the ceiling.
		roof(x0 - 1, z0 - 1, x1 + 1, z1 + 1, GROUND + 8, roof);
		door(doorX, GROUND + 1, z1, "north", "left");
		path(doorX - 1, z1 + 1, doorX + 1, z1 + 3);
		put(doorX - 2, GROUND + 4, z1 + 1, "lantern");
		put(x0 + 2, GROUND + 6, z0 + 2, "lantern", "", "hanging");
		put(x1 - 2, GROUND + 6, z1 - 2, "lantern", "", "hanging");
		bed(x0 + 3, GROUND + 1, z0 + 3, "red_bed");
		put(x1 - 3, GROUND + 1, z0 + 3, "barrel");
		put(x1 - 3, GROUND + 1, z0 + 4, "crafting_table");
		fill(x0 + 3, GROUND + 1, z1 - 3, x0 + 5, GROUND + 1, z1 - 3, "spruce_slab");
		put(x0 + 4, GROUND + 1, z1 - 4, "spruce_stairs", "south", "");
		fill(x1 - 2, GROUND + 1, z0 + 7, x1 - 2, GROUND + 3, z0 + 9, "bookshelf");
		// The carpet is placed relative to doorX and z0, not to the room's center.
		fill(doorX - 2, GROUND + 1, z0 + 7, doorX + 2, GROUND + 1, z0 + 10, "brown_carpet");
	}

	/**
	 * Builds a hollow 13 by 11 shaft with a clock face on its outer z = 14 side and the
	 * erdia_clock marker at z = 15 below it.
	 */
	private void clockTower() {
		fill(-13, GROUND, 3, -1, GROUND + 1, 13, "stone_bricks");
		air(-12, GROUND + 2, 4, -2, GROUND + 20, 12);
		for (int y = GROUND + 2; y <= GROUND + 20; y++) {
			for (int x = -13; x <= -1; x++) for (int z = 3; z <= 13; z++) {
				if (x == -13 || x == -1 || z == 3 || z == 13) {
					// Uses the absolute y, so the andesite bands fall at y 66, 72, 78 and 84.
					put(x, y, z, y % 6 == 0 ? "polished_andesite" : "stone_bricks");
				}
			}
		}
		fill(-14, GROUND + 21, 2, 0, GROUND + 21, 14, "dark_oak_planks");
		roof(-15, 1, 1, 15, GROUND + 22, "deepslate_tiles");
		// In the 9 by 9 face, cells with dx²+dy² <= 17 are quartz. The corner cells, such as (4,
		// 4) with a value of 32, stay blackstone.
		for (int dx = -4; dx <= 4; dx++) for (int dy = -4; dy <= 4; dy++) {
			put(-7 + dx, GROUND + 15 + dy, 14,
				dx * dx + dy * dy <= 17 ? "smooth_quartz" : "polished_blackstone");
		}
		for (int[] d : new int[][]{{0, 4}, {4, 0}, {0, -4}, {-4, 0}}) {
			put(-7 + d[0], GROUND + 15 + d[1], 14, "gold_block");
		}
		// The hands are placed after the four gold hour markers. The center is gold again
		// afterwards.
		for (var pos : clockHands(3, 17)) put(pos, "polished_blackstone");
		put(-7, GROUND + 15, 14, "gold_block");
		put(-7, GROUND, 15, "chiseled_stone_bricks");
		for (int x : new int[]{-12, -2}) put(x, GROUND + 10, 14, "lantern");
	}

	/**
	 * Samples 14 points along each hand and rounds them to face cells around (-7, 78) at z 14.
	 * Sine drives x and cosine drives y, so angle 0 points straight up. For hour 3 and minute 17,
	 * the minute angle is 17π/30 ≈ 1.78, and the tip at r = 3.5 rounds to (+3, -1), which is (-4,
	 * 77).
	 */
	public static List<WelveniaVillageLayout.Pos> clockHands(int hour, int minute) {
		var out = new LinkedHashSet<WelveniaVillageLayout.Pos>();
		// The hour hand moves between hours. For 3:17, (3 + 17/60)·π/6 ≈ 1.72 rad.
		double a = ((hour % 12) + minute / 60.0D) * Math.PI / 6.0D;
		double b = minute * Math.PI / 30.0D;
		// Lengths 2.1 and 3.5 make the hour hand shorter. The LinkedHashSet drops cells that both
		// hands or nearby samples share.
		for (double[] hand : new double[][]{{a, 2.1D}, {b, 3.5D}}) {
			for (int i = 1; i <= 14; i++) {
				double r = hand[1] * i / 14.0D;
				out.add(new WelveniaVillageLayout.Pos(-7 + (int) Math.round(Math.sin(hand[0]) * r),
					GROUND + 15 + (int) Math.round(Math.cos(hand[0]) * r), 14));
			}
		}
		// Takes out the center so that callers get only the hand cells.
		out.remove(new WelveniaVillageLayout.Pos(-7, GROUND + 15, 14));
		return List.copyOf(out);
	}

	private void well() {
		fill(11, GROUND, 16, 17, GROUND, 22, "stone_bricks");
		// The water is two layers deep inside the stone rim: y 62 and 63 over x 12..16 and z
		// 17..21.
		fill(12, GROUND - 1, 17, 16, GROUND, 21, "water");
		for (int x = 11; x <= 17; x++) for (int z = 16; z <= 22; z++) {
			if (x == 11 || x == 17 || z == 16 || z == 22) put(x, GROUND + 1, z, "stone_brick_slab");
		}
		for (int x : new int[]{11, 17}) for (int z : new int[]{16, 22}) {
			fill(x, GROUND + 2, z, x, GROUND + 5, z, "dark_oak_fence");
		}
		fill(10, GROUND + 6, 15, 18, GROUND + 6, 23, "dark_oak_slab");
		put(14, GROUND + 5, 19, "iron_chain");
		// Replaces one rim slab. This is the erdia_well target position.
		put(14, GROUND + 1, 22, "cauldron");
		put(13, GROUND + 5, 19, "lantern", "", "hanging");
	}

	/**
	 * Two canopy stalls: red at (-30, 21) and green at (39, 35). Each has four fence posts, a wool
	 * roof, a row of barrels and a hanging lantern.
	 */
	private void market() {
		for (int x : new int[]{-30, 39}) {
			int z = x < 0 ? 21 : 35;
			for (int px : new int[]{x - 3, x + 3}) for (int pz : new int[]{z - 2, z + 2}) {
				fill(px, GROUND + 1, pz, px, GROUND + 4, pz, "spruce_fence");
			}
			fill(x - 4, GROUND + 5, z - 3, x + 4, GROUND + 5, z + 3, x < 0 ? "red_wool" : "green_wool");
			fill(x - 2, GROUND + 1, z + 1, x + 2, GROUND + 1, z + 1, "barrel");
			put(x, GROUND + 4, z, "lantern", "", "hanging");
		}
		fill(-19, GROUND + 1, 49, -16, GROUND + 1, 52, "spruce_planks");
		for (int x : new int[]{-20, -15}) for (int z : new int[]{49, 52}) {
			put(x, GROUND + 1, z, "dark_oak_trapdoor", "east", "");
		}
		fill(-19, GROUND + 2, 49, -17, GROUND + 3, 50, "hay_block");
		put(-16, GROUND + 2, 52, "barrel");
		fill(51, GROUND + 1, 42, 53, GROUND + 2, 46, "stripped_spruce_log");
	}

	/**
	 * The nave covers x -17..17 and z -62..-25. Its front wall at z = -25 holds the double door,
	 * and the ritual floor lies around (0, -39).
	 */
	private void church() {
		air(-17, GROUND + 1, -62, 17, GROUND + 34, -25);
		fill(-17, GROUND, -62, 17, GROUND, -25, "polished_andesite");
		for (int y = GROUND + 1; y <= GROUND + 17; y++) for (int x = -17; x <= 17; x++) {
			for (int z = -62; z <= -25; z++) {
				if (x == -17 || x == 17 || z == -62 || z == -25) {
					put(x, y, z, y < GROUND + 4 ? "stone_bricks" : "light_gray_terracotta");
				}
			}
		}
		// Pillars stand every 7 cells from z -62 (-62, -55, ... -27), with a shorter buttress one
		// cell outside each wall.
		for (int x : new int[]{-17, 17}) for (int z = -62; z <= -25; z += 7) {
			fill(x, GROUND + 1, z, x, GROUND + 19, z, "polished_andesite");
			fill(x + (x < 0 ? -1 : 1), GROUND + 1, z, x + (x < 0 ? -1 : 1), GROUND + 12,
				z, "stone_bricks");
		}
		for (int x : new int[]{-17, 17}) for (int z : new int[]{-55, -46, -35}) {
			fill(x, GROUND + 6, z, x, GROUND + 13, z + 2, "purple_stained_glass");
			put(x, GROUND + 14, z + 1, "purple_stained_glass");
		}
		for (int x : new int[]{-11, -7, 7, 11}) {
			fill(x, GROUND + 7, -25, x + 1, GROUND + 12, -25, "purple_stained_glass");
		}
		fill(-17, GROUND + 18, -62, 17, GROUND + 18, -25, "dark_oak_planks");
		roof(-19, -64, 19, -23, GROUND + 19, "deepslate_tiles");
		// Closes the front around the doorway before the doors are set, so the doors end up with
		// stone on both sides.
		for (int x = -4; x <= 4; x++) fill(x, GROUND + 1, -25, x, GROUND + 5, -25, "stone_bricks");
		door(-1, GROUND + 1, -25, "north", "left");
		door(0, GROUND + 1, -25, "north", "right");
		fill(-2, GROUND + 3, -25, 1, GROUND + 3, -25, "dark_oak_planks");
		fill(-1, GROUND + 4, -25, 0, GROUND + 6, -25, "purple_stained_glass");
		for (int x : new int[]{-14, 14}) put(x, GROUND + 5, -24, "lantern");
		for (int z : new int[]{-30, -34, -38}) {
			for (int startX : new int[]{-11, 7}) {
				for (int x = startX; x <= startX + 4; x++) {
					put(x, GROUND + 1, z, "dark_oak_stairs", "south", "");
				}
			}
		}
		fill(-2, GROUND + 1, -35, 2, GROUND + 1, -28, "red_carpet");
		for (int x = -4; x <= 4; x++) for (int z = -43; z <= -35; z++) {
			// Puts a ring where the squared distance from (0, -39) is 9..17. For example, (3, -39)
			// gives 9 and is in the ring, while (2, -38) gives 5 and is not.
			if (x * x + (z + 39) * (z + 39) >= 9 && x * x + (z + 39) * (z + 39) <= 17) {
				put(x, GROUND, z, "polished_blackstone");
			}
		}
		fill(5, GROUND + 1, -41, 8, GROUND + 1, -37, "red_carpet");
		put(0, GROUND, -39, "crying_obsidian");
		put(0, GROUND + 1, -42, "chiseled_stone_bricks");
		// Uses candle() so that the candle heights and x positions match what callers read back
		// through that helper.
		for (int i = 1; i <= 7; i++) {
			var p = candle(i);
			put(p.x(), GROUND + 1, p.z(), "chiseled_stone_bricks");
			put(p.x(), p.y(), p.z(), "white_candle", "", "unlit");
		}
		fill(-7, GROUND + 1, -49, 7, GROUND + 1, -47, "polished_blackstone_bricks");
		put(-6, GROUND + 2, -48, "purple_candle");
		put(6, GROUND + 2, -48, "purple_candle");
		fill(-12, GROUND + 1, -59, -12, GROUND + 4, -54, "bookshelf");
		fill(12, GROUND + 1, -59, 12, GROUND + 4, -54, "bookshelf");
		for (int x : new int[]{-11, 11}) for (int z : new int[]{-29, -40, -56}) {
			put(x, GROUND + 13, z, "iron_chain");
			put(x, GROUND + 12, z, "soul_lantern", "", "hanging");
		}
	}

	/**
	 * Each stair step i moves one block down and one block south, from (z -53, y 63) to (z -73, y
	 * 43), where a corridor leads to the arena.
	 */
	private void crypt() {
		for (int i = 0; i <= 20; i++) {
			int z = -53 - i;
			int y = GROUND - i;
			fill(-3, y - 1, z, 3, y - 1, z, "stone_bricks");
			air(-2, y + 1, z, 2, y + 5, z);
			for (int x = -2; x <= 2; x++) put(x, y, z, "stone_brick_stairs", "south", "");
			for (int x : new int[]{-3, 3}) fill(x, y, z, x, y + 5, z, "stone_bricks");
			// The ceiling starts at i = 1 and reaches y + 6 = GROUND at i = 6. On earlier steps it
			// stands inside the church and closes the stair from above.
			if (i > 0) fill(-3, y + 6, z, 3, y + 6, z, "stone_bricks");
			if (i % 5 == 0) for (int x : new int[]{-2, 2}) {
				put(x, y + 4, z, "dark_oak_fence");
				put(x, y + 3, z, "soul_lantern", "", "hanging");
			}
		}
		air(-3, 44, -84, 3, 49, -74);
		// This floor runs to z -73, so it replaces the last stair step (i = 20) with stone bricks.
		fill(-3, 43, -84, 3, 43, -73, "stone_bricks");
		for (int x : new int[]{-4, 4}) fill(x, 43, -84, x, 50, -73, "stone_bricks");
		fill(-4, 50, -84, 4, 50, -73, "stone_bricks");
		// Clears the hall before its walls go up. The wall loop then closes the north face at z
		// -84.
		air(-25, 44, -131, 25, 61, -84);
		fill(-25, 43, -131, 25, 43, -84, "deepslate_tiles");
		for (int y = 44; y <= 58; y++) for (int x = -25; x <= 25; x++) {
			for (int z = -131; z <= -84; z++) {
				if (x == -25 || x == 25 || z == -131 || z == -84) {
					put(x, y, z, y % 5 == 0 ? "polished_blackstone_bricks" : "deepslate_bricks");
				}
			}
		}
		fill(-25, 59, -131, 25, 61, -84, "deepslate_tiles");
		// Opens the corridor mouth through the north arena wall again, since the wall loop had
		// just filled it.
		air(-3, 44, -84, 3, 49, -84);
		for (int x : new int[]{-23, 23}) for (int z : new int[]{-91, -103, -115, -128}) {
			fill(x, 44, z, x, 57, z, "polished_blackstone_bricks");
			put(x, 51, z, "soul_lantern");
		}
		// Uses squared distance d from (0, -110). Cells with 110 < d < 150 become crying obsidian
		// and cells with d < 110 become blackstone, while d == 110 keeps the deepslate tile.
		for (int x = -13; x <= 13; x++) for (int z = -123; z <= -97; z++) {
			int d = x * x + (z + 110) * (z + 110);
			if (d > 110 && d < 150) put(x, 43, z, "crying_obsidian");
			else if (d < 110) put(x, 43, z, "polished_blackstone");
		}
		for (int x : new int[]{-19, 19}) for (int z : new int[]{-98, -107, -116, -125}) {
			fill(x - 1, 43, z - 1, x + 1, 43, z + 1, "smooth_quartz");
			put(x, 44, z, "dark_oak_stairs", "north", "");
			put(x, 44, z + 1, "purple_candle");
		}
		for (int x : new int[]{-13, 13}) for (int z : new int[]{-92, -128}) {
			fill(x, 48, z, x, 58, z, "iron_chain");
			put(x, 47, z, "soul_lantern", "", "hanging");
		}
		put(0, 43, -87, "chiseled_deepslate");
		// Runs last in crypt(), so the seal blocks replace the air and stairs at the top of the
		// stair in the church floor.
		for (var p : seal()) put(p, "polished_blackstone_bricks");
	}

	/**
	 * The moss strip lies outside the houses and church. The trees go just inside the walls, and
	 * the posts and poppies stand near the church.
	 */
	private void gardens() {
		for (int x = -55; x <= -51; x++) for (int z = -42; z <= -22; z++) {
			put(x, GROUND, z, "moss_block");
			if (hash(x, z) % 7 == 0) put(x, GROUND + 1, z, "azalea");
		}
		for (int x : new int[]{-45, -30, 32, 49}) for (int z : new int[]{-22, 62}) tree(x, z, false);
		for (int x : new int[]{-54, 54}) for (int z : new int[]{12, 45}) tree(x, z, true);
		for (int z = -57; z <= -32; z += 4) {
			put(23, GROUND + 1, z, "stone_brick_wall");
			put(25, GROUND + 1, z, "mossy_cobblestone");
		}
		for (int x : new int[]{-19, 19}) for (int z = -57; z <= -32; z += 6) {
			put(x, GROUND + 1, z, "poppy");
		}
	}

	/**
	 * A 5-block trunk with leaves from y 67 to 71.
	 */
	private void tree(int x, int z, boolean spruce) {
		String log = spruce ? "spruce" : "oak";
		fill(x, GROUND + 1, z, x, GROUND + 5, z, log + "_log");
		for (int y = GROUND + 4; y <= GROUND + 8; y++) for (int dx = -2; dx <= 2; dx++) {
			for (int dz = -2; dz <= 2; dz++) {
				// dx²+dz² <= 6 drops the four corners of the 5 by 5 layer, where the value is 8.
				// The trunk column is skipped up to GROUND + 5 so that leaves do not overwrite the
				// log.
				if (dx * dx + dz * dz <= 6 && !(dx == 0 && dz == 0 && y <= GROUND + 5)) {
					put(x + dx, y, z + dz, log + "_leaves");
				}
			}
		}
	}

	/**
	 * A gable ridge runs along z. Height rises one layer every two columns in from either x edge,
	 * and the z0 and z1 ends are filled down to base - 1 to close the gables.
	 */
	private void roof(int x0, int z0, int x1, int z1, int base, String block) {
		for (int x = x0; x <= x1; x++) {
			// For the house at x -48..-27, the roof spans -49..-26. The middle columns get min =
			// 11, so y = base + 5.
			int y = base + Math.min(x - x0, x1 - x) / 2;
			fill(x, y, z0, x, y, z1, block);
			fill(x, base - 1, z0, x, y - 1, z0, block);
			fill(x, base - 1, z1, x, y - 1, z1, block);
		}
	}

	private void bench(int x, int z, String facing) {
		for (int dx = -1; dx <= 1; dx++) put(x + dx, GROUND + 1, z, "spruce_stairs", facing, "");
	}

	private void lamp(int x, int z) {
		fill(x, GROUND + 1, z, x, GROUND + 4, z, "dark_oak_fence");
		put(x, GROUND + 5, z, "lantern");
	}

	/**
	 * The foot is at z and the head at z + 1, with both parts facing south.
	 */
	private void bed(int x, int y, int z, String color) {
		put(x, y, z, color, "south", "foot");
		put(x, y, z + 1, color, "south", "head");
	}

	private void door(int x, int y, int z, String facing, String hinge) {
		put(x, y, z, "spruce_door", facing, "lower_" + hinge);
		put(x, y + 1, z, "spruce_door", facing, "upper_" + hinge);
	}

	/**
	 * All bounds are inclusive and must be given low to high. If a low bound is above its high
	 * bound, nothing is placed.
	 */
	private void fill(int x0, int y0, int z0, int x1, int y1, int z1, String block) {
		for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
			put(x, y, z, block);
		}
	}

	private void air(int x0, int y0, int z0, int x1, int y1, int z1) { fill(x0, y0, z0, x1, y1, z1, "air"); }
	private void put(WelveniaVillageLayout.Pos pos, String block) { put(pos.x(), pos.y(), pos.z(), block); }
	private void put(int x, int y, int z, String block) { put(x, y, z, block, "", ""); }
	/**
	 * Every builder ends up here. The last call for a position decides its tile.
	 */
	private void put(int x, int y, int z, String block, String facing, String part) {
		tiles.put(new WelveniaVillageLayout.Pos(x, y, z),
			new WelveniaVillageLayout.Tile(block, facing, part));
	}

	/**
	 * Mixes x and z with large multipliers, an xor and a shift. The final mask clears the sign bit
	 * so that callers' % tests give results from 0 to n - 1.
	 */
	private static int hash(int x, int z) {
		int h = x * 73_428_767 ^ z * 912_931 ^ 0xE2D1A;
		h ^= h >>> 13;
		return h & 0x7fff_ffff;
	}
}
