/*
 * Builds an in-memory block map for a square region reaching 128 blocks from the origin in x and
 * z, along with static data for story points, residents, roads and an arena box. create() runs the
 * building passes in a fixed order, and each pass writes into one shared map keyed by position,
 * where a later write to a cell replaces an earlier one. That is how roads cut through terrain,
 * buildings override roads, and vegetation and signs come last. Signs also append their text to a
 * plaque list. The static helpers answer story-point, terrain and arena queries without needing a
 * layout instance.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Final with a private constructor, so instances come only from create().
 */
public final class WelveniaVillageLayout {
	public static final int VERSION = 1;
	/**
	 * Bounds the terrain loop in landscape(). surface() uses the same 128 as a literal, so
	 * changing one without the other shifts where the hills fade out.
	 */
	public static final int RADIUS = 128;
	/**
	 * Base height of the flat ground: the flat grass, road, floor and water surfaces are written
	 * at this y, and structures start one block above it.
	 */
	public static final int GROUND = 63;

	public record Pos(int x, int y, int z) { public Pos above() { return new Pos(x, y + 1, z); } }
	/**
	 * The one-argument constructor leaves facing and part empty. walkThrough() is true for air,
	 * the listed plants, wheat and the torch, and for any name ending in _door or _sign, so every
	 * door and sign written here counts as passable.
	 */
	public record Tile(String block, String facing, String part) { public Tile(String block) { this(block, "", ""); } public boolean walkThrough() { return block.equals("air") || block.equals("short_grass") || block.equals("fern") || block.equals("poppy") || block.equals("dandelion") || block.equals("cornflower") || block.equals("wheat") || block.endsWith("_door") || block.endsWith("_sign") || block.equals("torch"); } }
	public record Placement(Pos pos, Tile tile) {}
	/**
	 * anchor is where the story element sits and approach is where a player stands. storyProps()
	 * clears three blocks upward from each approach, and vegetation keeps plants out of a 5-block
	 * horizontal circle around each anchor.
	 */
	public record StoryPoint(String target, Pos anchor, Pos approach) {}
	public record Plaque(Pos pos, List<String> lines) {}
	public record Resident(String name, Pos pos) {}
	/**
	 * radius is a half-width: a column counts as road when its horizontal distance to the segment
	 * is at most radius plus the caller's margin.
	 */
	public record Road(Pos a, Pos b, int radius) {}

	public static final Pos ENTRY = new Pos(-46, 64, 12);
	/**
	 * Becomes the lodestone in village(); the last sign at (−47, 64, 36) stands three blocks south
	 * of it.
	 */
	public static final Pos RETURN_STONE = new Pos(-47, 64, 33);
	/**
	 * Several anchors sit on placed props, e.g. inn_tracks on the mud-brick marker at (52, 63, 49)
	 * and forest_trade on the barrel at (90, 64, 83).
	 */
	public static final List<StoryPoint> POINTS = List.of(
			new StoryPoint("village_elder", new Pos(-51, 64, -33), new Pos(-51, 64, -31)),
			new StoryPoint("inn_entrance", new Pos(44, 63, -3), new Pos(44, 64, -3)),
			new StoryPoint("innkeeper", new Pos(26, 64, 10), new Pos(26, 64, 12)),
			new StoryPoint("inn_tracks", new Pos(52, 63, 49), new Pos(52, 64, 48)),
			new StoryPoint("inn_pendant", new Pos(69, 64, 46), new Pos(68, 64, 46)),
			new StoryPoint("inn_watch", new Pos(73, 64, 13), new Pos(72, 64, 13)),
			new StoryPoint("forest_trade", new Pos(90, 64, 83), new Pos(90, 64, 81)),
			new StoryPoint("lucerina_arena", new Pos(44, 64, 24), new Pos(44, 64, 7)),
			new StoryPoint("freed_souls", new Pos(48, 64, 37), new Pos(48, 64, 36)));
	public static final List<Resident> RESIDENTS = List.of(
			new Resident("대장장이", new Pos(-72, 64, 0)),
			new Resident("밭을 지키는 주민", new Pos(-83, 64, -27)),
			new Resident("여행을 준비하는 주민", new Pos(-26, 64, 17)));
	/**
	 * Chained segments, most starting where an earlier one ends, e.g. the east road runs (−45, 4)
	 * → (−17, 4) → (−5, 4) → (12, 4) → (32, −7) → (44, −4). Only the segment through the plaza has
	 * radius 4.
	 */
	private static final List<Road> ROADS = List.of(
			road(-51, -27, -51, -12, 2), road(-75, 10, -75, 12, 1), road(-75, 12, -46, 12, 2),
			road(-51, -12, -45, 4, 4), road(-45, 4, -46, 34, 3), road(-46, 31, -26, 31, 2), road(-46, 31, -58, 33, 2),
			road(-45, 4, -27, -19, 2), road(-45, 4, -17, 4, 3), road(-17, 4, -5, 4, 3), road(-5, 4, 12, 4, 3),
			road(12, 4, 32, -7, 3), road(32, -7, 44, -4, 3), road(44, -4, 44, 5, 2), road(44, 40, 44, 48, 2),
			road(44, 48, 56, 50, 2), road(56, 50, 68, 66, 2), road(68, 66, 82, 77, 2), road(82, 77, 90, 81, 2),
			road(44, -4, 72, -4, 2), road(72, -4, 72, 13, 2), road(56, 50, 68, 46, 2), road(68, 46, 68, 66, 1));

	/**
	 * Cells never written stay absent, while explicit air entries record empty cells. As a
	 * LinkedHashMap, a replaced value keeps the iteration position of the first write to that
	 * cell.
	 */
	private final LinkedHashMap<Pos, Tile> tiles = new LinkedHashMap<>();
	private final List<Plaque> plaques = new ArrayList<>();

	private WelveniaVillageLayout() {
	}

	/**
	 * Pass order is load-bearing: roads() overwrites terrain and clears space above it, buildings
	 * then overwrite road cells, and vegetation() reads the tiles already written to decide where
	 * grass may go.
	 */
	public static WelveniaVillageLayout create() {
		WelveniaVillageLayout layout = new WelveniaVillageLayout();
		layout.landscape();
		layout.roads();
		layout.village();
		layout.inn();
		layout.forestRuin();
		layout.storyProps();
		layout.vegetation();
		layout.lightsAndSigns();
		return layout;
	}

	/**
	 * Unmodifiable snapshot in map iteration order, which is first-write order, not last-write
	 * order.
	 */
	public List<Placement> placements() {
		return tiles.entrySet().stream().map(entry -> new Placement(entry.getKey(), entry.getValue())).toList();
	}
	/**
	 * A read-only view of the live map rather than a copy; no mutator runs after create() returns.
	 */
	public Map<Pos, Tile> tiles() { return Collections.unmodifiableMap(tiles); }
	public List<Plaque> plaques() { return List.copyOf(plaques); }
	public static List<Road> roadsList() { return ROADS; }
	/**
	 * Linear scan returning the first match, or null for an unknown target.
	 */
	public static StoryPoint point(String target) { return POINTS.stream().filter(point -> point.target().equals(target)).findFirst().orElse(null); }
	/**
	 * Inclusive box x 32–59, z 9–34, y 63–69, lying inside the inn hall (x 20–66, z 0–43).
	 */
	public static boolean insideArena(double x, double y, double z) { return x >= 32 && x <= 59 && z >= 9 && z <= 34 && y >= 63 && y <= 69; }

	private static Road road(int x1, int z1, int x2, int z2, int radius) { return new Road(new Pos(x1, 64, z1), new Pos(x2, 64, z2), radius); }
	// Distance from (x, z) to the closest point of the road segment.
	private static double roadDistance(int x, int z, Road road) {
		// For a zero-length road both components are 0, the division below yields NaN, and onRoad
		// never matches that road.
		double dx = road.b.x - road.a.x, dz = road.b.z - road.a.z;
		// Projection of the point onto the segment as a fraction of its length, clamped to [0, 1]
		// so points beyond either end measure to the nearer endpoint. Road (0, 0)→(10, 0): point
		// (5, 3) gives t = 50/100 = 0.5; point (15, 0) gives 1.5, clamped to 1.
		double t = Math.max(0, Math.min(1, ((x - road.a.x) * dx + (z - road.a.z) * dz) / (dx * dx + dz * dz)));
		// Distance to a + t·(b − a): 3 for (5, 3) and 5 for (15, 0) in the example above.
		return Math.hypot(x - road.a.x - t * dx, z - road.a.z - t * dz);
	}
	/**
	 * roads() uses margin 0 to lay paths; vegetation() uses 4 for trees and 2 for grass tufts so
	 * plants stay clear of the paths.
	 */
	private static boolean onRoad(int x, int z, int margin) { return ROADS.stream().anyMatch(road -> roadDistance(x, z, road) <= road.radius + margin); }
	// Deterministic non-negative hash used for scattering details.
	private static int mix(int a, int b) { int h = a * 73428767 ^ b * 912931 ^ 0x4fa7e; return (h ^ (h >>> 13)) & 0x7fffffff; }

	/**
	 * Edge is the Chebyshev distance from the origin as a fraction of 128. The border, and the
	 * whole built rectangle x −98..105, z −62..99, stay flat at GROUND. Elsewhere a ripple of
	 * about −1 to 7 is scaled by fade, which ramps from 0 at the border to 1 sixteen blocks in;
	 * negative heights clamp to 0. Example (120, 0): edge 0.9375, fade 0.5, ripple 3 + 2·sin(8.76)
	 * + 2 ≈ 6.23, halved and rounded to 3, giving surface 66.
	 */
	public static int surface(int x, int z) {
		double edge = Math.max(Math.abs(x) / 128.0, Math.abs(z) / 128.0);
		if (edge >= 1 || (x >= -98 && x <= 105 && z >= -62 && z <= 99))
			return GROUND;
		double fade = Math.min(1, (1 - edge) * 8);
		double height = (3 + 2 * Math.sin(x * 0.073) + 2 * Math.cos(z * 0.055)) * fade;
		return GROUND + Math.max(0, (int) Math.round(height));
	}

	/**
	 * Centreline swings between −14 and −8 around −11 with a period of about 119 blocks (2π·19);
	 * at z = 0 it is −11.
	 */
	private static int streamX(int z) { return -11 + (int) Math.round(3 * Math.sin(z / 19.0)); }

	/**
	 * Dirt fills each column from GROUND up to just below its surface and grass_block caps it;
	 * only the stream and pond dig below GROUND.
	 */
	private void landscape() {
		for (int x = -RADIUS; x <= RADIUS; x++) for (int z = -RADIUS; z <= RADIUS; z++) {
			int surface = surface(x, z);
			for (int y = GROUND; y < surface; y++) put(x, y, z, "dirt");
			put(x, surface, z, "grass_block");
			int offset = Math.abs(x - streamX(z));
			// A 5-wide channel: gravel bed at 60, water at 61–62 and air at 63, replacing the
			// grass just written. The column beyond it on each side becomes a bank, gravel for
			// about one in three cells by hash, otherwise dirt.
			if (offset <= 2) { put(x, 60, z, "gravel"); put(x, 61, z, "water"); put(x, 62, z, "water"); put(x, 63, z, "air"); }
			else if (offset == 3) put(x, 63, z, mix(x, z) % 3 == 0 ? "gravel" : "dirt");
		}
		// Ellipse centred on (−85, 21) with half-axes 5.5 in x and 6 in z, scanned within its
		// bounding box.
		for (int x = -91; x <= -80; x++) for (int z = 15; z <= 27; z++) if (Math.pow((x + 85) / 5.5, 2) + Math.pow((z - 21) / 6.0, 2) < 1) {
			put(x, 61, z, "clay"); put(x, 62, z, "water"); put(x, 63, z, "air");
		}
	}

	private void roads() {
		// The scan box covers every segment plus its radius. Where a road crosses the stream
		// (within 3 of the centreline and z 0..8) the surface becomes spruce planks as a bridge;
		// elsewhere it is dirt path, about one cell in six gravel.
		for (int x = -100; x <= 108; x++) for (int z = -63; z <= 103; z++) if (onRoad(x, z, 0)) {
			put(x, 63, z, Math.abs(x - streamX(z)) <= 3 && Math.abs(z - 4) <= 4 ? "spruce_planks":
					mix(x, z) % 6 == 0 ? "gravel" : "dirt_path");
			// Explicit air above each road cell keeps the path open; later passes can still place
			// blocks there.
			air(x, 64, z, x, 67, z);
		}
		// Rails along z 0 and z 8 match the edges of the plank zone; the four corners then get log
		// posts with lanterns.
		for (int x = -18; x <= -4; x++) for (int z : new int[]{ 0, 8 }) put(x, 64, z, "spruce_fence");
		for (int x : new int[]{ -18, -4 }) for (int z : new int[]{ 0, 8 }) { put(x, 65, z, "stripped_spruce_log"); put(x, 66, z, "lantern"); }
	}

	private void village() {
		// Doors go on each house's south wall at the given x; here x −51 is where the road (−51,
		// −27)→(−51, −12) starts, and the village_elder anchor lies just inside.
		house(-64, -49, -40, -27, "white_terracotta", "dark_oak_planks", -51);
		house(-34, -34, -20, -20, "stripped_oak_log", "spruce_planks", -27);
		house(-67, 15, -51, 31, "white_terracotta", "spruce_planks", -58);
		house(-33, 13, -17, 29, "bricks", "dark_oak_planks", -26);
		house(-85, -8, -67, 10, "stone_bricks", "dark_oak_planks", -75);
		fill(-59, 64, -46, -57, 66, -46, "bookshelf"); fill(-57, 64, -34, -54, 64, -34, "spruce_slab");
		put(-55, 64, -35, "spruce_stairs", "south", ""); put(-61, 64, -40, "barrel"); put(-61, 65, -40, "flower_pot"); bed(-43, 64, -45, "red_bed", "south");
		carpet(-57, -41, -48, -38, "red_carpet");
		put(-70, 64, -3, "anvil"); put(-70, 64, -5, "blast_furnace", "west", ""); put(-72, 64, -5, "furnace", "west", ""); put(-78, 64, -5, "smithing_table");
		fill(-83, 64, -5, -81, 64, -5, "barrel"); put(-81, 65, -5, "iron_chain");
		// The other three houses share this offset furniture; the elder's house and the smithy get
		// the hand-placed interiors above instead.
		furniture(-34, -34, -20, -20); furniture(-67, 15, -51, 31); furniture(-33, 13, -17, 29);

		// Plaza disc of radius 11 around (−49, −5), about a quarter mossy by hash, replacing road
		// cells at 63.
		for (int x = -60; x <= -38; x++) for (int z = -16; z <= 6; z++) if (Math.hypot(x + 49, z + 5) <= 11) put(x, 63, z, mix(x, z) % 4 == 0 ? "mossy_cobblestone" : "cobblestone");
		// A 5×5 basin whose inner 3×3 becomes water; then a slab rim on the outer ring, corner
		// fence posts, and a 7×7 slab canopy with a hanging lantern.
		fill(-56, 63, -11, -52, 63, -7, "stone_bricks"); fill(-55, 63, -10, -53, 63, -8, "water");
		for (int x = -56; x <= -52; x++) for (int z = -11; z <= -7; z++) if (x == -56 || x == -52 || z == -11 || z == -7) put(x, 64, z, "stone_brick_slab");
		for (int x : new int[]{ -56, -52 }) for (int z : new int[]{ -11, -7 }) fill(x, 65, z, x, 67, z, "oak_fence");
		fill(-57, 68, -12, -51, 68, -6, "dark_oak_slab"); put(-54, 67, -9, "lantern", "", "hanging");
		stall(-40, -9, "yellow_wool"); stall(-63, 1, "green_wool");

		// Fence on the outer ring. Inside, columns with x divisible by 5 (−85, −80, −75, −70) are
		// water channels and the rest are farmland with wheat. A remainder of 0 behaves the same
		// for negative x.
		for (int x = -88; x <= -69; x++) for (int z = -41; z <= -24; z++) {
			if (x == -88 || x == -69 || z == -41 || z == -24) put(x, 64, z, "oak_fence");
			else if (x % 5 == 0) put(x, 63, z, "water");
			else { put(x, 63, z, "farmland"); put(x, 64, z, "wheat"); }
		}
		// Cuts a gate in the west fence at z −29..−25, also clearing wheat in the two columns
		// behind it, then stacks hay outside.
		air(-88, 64, -29, -86, 65, -25); fill(-92, 64, -39, -90, 66, -36, "hay_block");
		// A three-wide path across the field, replacing farmland and water and clearing the wheat
		// above.
		fill(-88, 63, -28, -70, 63, -26, "dirt_path"); air(-88, 64, -28, -70, 65, -26);
		// A 5×5 pad centred under the lodestone; the road from (−45, 4) ends on it at (−46, 34).
		fill(-49, 63, 31, -45, 63, 35, "stone_bricks"); put(RETURN_STONE, "lodestone");
		put(-48, 64, 33, "mossy_cobblestone"); put(-46, 64, 33, "mossy_cobblestone");
	}

	private void house(int minX, int minZ, int maxX, int maxZ, String wall, String roof, int doorX) {
		// Clearing the whole volume first replaces road air and anything earlier inside the
		// footprint.
		air(minX, 64, minZ, maxX, 78, maxZ); fill(minX, 63, minZ, maxX, 63, maxZ, "oak_planks");
		for (int y = 64; y <= 68; y++) for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
			if (x == minX || x == maxX || z == minZ || z == maxZ)
				put(x, y, z, y == 64 ? "cobblestone" : wall);
		}
		for (int x : new int[]{ minX, maxX }) for (int z : new int[]{ minZ, maxZ }) fill(x, 64, z, x, 69, z, "stripped_spruce_log");
		// Panes every 5 blocks from 3 in, on all four walls, at 65–66. The door is written later
		// and replaces the lower pane in its column, leaving the one at 66 above it.
		for (int x = minX + 3; x < maxX; x += 5) for (int y = 65; y <= 66; y++) { put(x, y, minZ, "glass_pane"); put(x, y, maxZ, "glass_pane"); }
		for (int z = minZ + 3; z < maxZ; z += 5) for (int y = 65; y <= 66; y++) { put(minX, y, z, "glass_pane"); put(maxX, y, z, "glass_pane"); }
		// Ceiling at 69; the roof overhangs one block on every side from 70.
		fill(minX, 69, minZ, maxX, 69, maxZ, "spruce_planks"); pitchedRoof(minX - 1, minZ - 1, maxX + 1, maxZ + 1, 70, roof);
		door(doorX, 64, maxZ, "south"); put(doorX, 63, maxZ + 1, "cobblestone");
		fill(doorX - 2, 64, maxZ + 1, doorX - 2, 66, maxZ + 1, "spruce_fence"); put(doorX - 2, 67, maxZ + 1, "lantern");
		put(minX + 2, 68, minZ + 2, "lantern", "", "hanging"); put(maxX - 2, 68, maxZ - 2, "lantern", "", "hanging");
		// Flower bed along the front, skipping the five columns centred on the door. Poppies go on
		// even x only, which also holds for negative x.
		for (int x = minX + 2; x <= maxX - 2; x++) if (Math.abs(x - doorX) > 2) {
			put(x, 63, maxZ + 1, "dirt"); if (x % 2 == 0) put(x, 64, maxZ + 1, "poppy");
		}
	}

	/**
	 * The ridge runs along z. Each x column rises one block per two blocks inward from the nearer
	 * x edge; the z ends are filled down to baseY − 1 to close the gables. Elder house (x
	 * −65..−39, base 70): midX −52, peak 70 + min(13, 13)/2 = 76, and the cap at 70 + 26/4 = 76
	 * replaces that peak with a slab.
	 */
	private void pitchedRoof(int minX, int minZ, int maxX, int maxZ, int baseY, String roof) {
		int midX = (minX + maxX) / 2;
		for (int x = minX; x <= maxX; x++) {
			int y = baseY + Math.min(x - minX, maxX - x) / 2;
			fill(x, y, minZ, x, y, maxZ, roof); fill(x, baseY - 1, minZ, x, y - 1, minZ, roof); fill(x, baseY - 1, maxZ, x, y - 1, maxZ, roof);
		}
		fill(midX, baseY + (maxX - minX) / 4, minZ, midX, baseY + (maxX - minX) / 4, maxZ, "dark_oak_slab");
	}

	private void furniture(int minX, int minZ, int maxX, int maxZ) {
		bed(minX + 2, 64, minZ + 2, "red_bed", "south"); put(maxX - 2, 64, minZ + 2, "barrel");
		put(maxX - 2, 64, minZ + 3, "crafting_table"); fill(maxX - 4, 64, maxZ - 3, maxX - 3, 64, maxZ - 3, "oak_slab");
		put(maxX - 3, 64, maxZ - 4, "oak_stairs", "south", "");
	}

	/**
	 * Four posts at ±2 x and ±1 z, a 7×5 awning at 67, a three-barrel counter on the south row,
	 * and a lantern under the awning.
	 */
	private void stall(int centerX, int centerZ, String wool) {
		for (int x : new int[]{ centerX - 2, centerX + 2 }) for (int z : new int[]{ centerZ - 1, centerZ + 1 }) fill(x, 64, z, x, 66, z, "oak_fence");
		fill(centerX - 3, 67, centerZ - 2, centerX + 3, 67, centerZ + 2, wool);
		fill(centerX - 1, 64, centerZ + 1, centerX + 1, 64, centerZ + 1, "barrel"); put(centerX, 66, centerZ, "lantern", "", "hanging");
	}

	/**
	 * Main hall: cleared up to 88, floored at 63, walls 64–75 with two stone-brick rows under
	 * white terracotta.
	 */
	private void inn() {
		air(20, 64, 0, 66, 88, 43); fill(20, 63, 0, 66, 63, 43, "dark_oak_planks");
		for (int y = 64; y <= 75; y++) for (int x = 20; x <= 66; x++) for (int z = 0; z <= 43; z++) {
			if (x == 20 || x == 66 || z == 0 || z == 43) put(x, y, z, y <= 65 ? "stone_bricks" : "white_terracotta");
		}
		for (int x : new int[]{ 20, 32, 44, 56, 66 }) for (int z : new int[]{ 0, 43 }) fill(x, 64, z, x, 76, z, "stripped_dark_oak_log");
		for (int z : new int[]{ 0, 12, 24, 36, 43 }) for (int x : new int[]{ 20, 66 }) fill(x, 64, z, x, 76, z, "stripped_dark_oak_log");
		// Three-wide, four-high panes every 6 blocks on the north and south walls, and three-deep
		// panes every 7 blocks on the east and west walls.
		for (int x = 24; x <= 62; x += 6) for (int z : new int[]{ 0, 43 }) fill(x, 67, z, x + 2, 70, z, "glass_pane");
		for (int z = 5; z <= 36; z += 7) for (int x : new int[]{ 20, 66 }) fill(x, 67, z, x, 71, z + 2, "glass_pane");
		fill(20, 76, 0, 66, 76, 43, "dark_oak_planks"); pitchedRoof(18, -2, 68, 45, 77, "spruce_planks");
		// Five-wide doorways at x 42–46 in the north and south walls, where the x 44 road segments
		// enter, plus an opening at x 20, z 16–18 toward the west annex.
		air(42, 64, 0, 46, 68, 0); air(42, 64, 43, 46, 68, 43); air(20, 64, 16, 20, 66, 18);
		for (int x : new int[]{ 23, 63 }) for (int z : new int[]{ 4, 38 }) { fill(x, 64, z, x, 75, z, "stripped_dark_oak_log"); put(x, 74, z, "lantern", "", "hanging"); }

		fill(21, 64, 11, 29, 64, 11, "spruce_planks"); fill(21, 64, 2, 21, 66, 9, "barrel");
		put(24, 64, 3, "smoker", "south", ""); put(28, 64, 3, "crafting_table");
		for (int z : new int[]{ 15, 30 }) { fill(22, 64, z, 25, 64, z + 2, "spruce_slab"); put(22, 64, z - 1, "spruce_stairs", "south", ""); }
		// Hearth on the east wall: a brick block hollowed for a campfire, a slab mantel and a
		// chimney up to 82.
		fill(62, 64, 18, 65, 67, 23, "bricks"); air(63, 64, 19, 64, 65, 22); put(63, 64, 20, "campfire");
		fill(61, 68, 18, 65, 69, 23, "brick_slab"); fill(64, 70, 20, 65, 82, 21, "bricks");
		for (int z : new int[]{ 10, 32 }) { fill(65, 69, z, 65, 73, z + 2, "purple_wool"); put(65, 74, z + 1, "gold_block"); }
		for (int x : new int[]{ 32, 44, 56 }) for (int z : new int[]{ 9, 24, 36 }) put(x, 75, z, "lantern", "", "hanging");

		// Red floor patch overlapping the insideArena box.
		fill(37, 63, 7, 51, 63, 33, "red_terracotta");
		air(7, 64, 3, 19, 78, 40); fill(7, 63, 3, 19, 63, 40, "spruce_planks"); fill(7, 69, 3, 19, 69, 40, "spruce_planks");
		for (int y = 64; y <= 74; y++) for (int x = 7; x <= 19; x++) for (int z = 3; z <= 40; z++) {
			if (x == 7 || x == 19 || z == 3 || z == 40) put(x, y, z, y == 64 ? "cobblestone" : "white_terracotta");
		}
		// The annex walls rewrote x 19 after the hall doorway was cut, so the passage is cleared
		// again across x 19..21.
		fill(7, 75, 3, 19, 75, 40, "spruce_planks"); pitchedRoof(6, 2, 20, 41, 76, "dark_oak_planks"); air(19, 64, 16, 21, 66, 18);
		// Removes the upper floor at x 14–17, z 13–20. Six steps then climb from (z 20, y 64) to
		// (z 15, y 69), and planks at z 13–14 are restored as a landing.
		air(14, 69, 13, 17, 72, 20);
		for (int step = 0; step < 6; step++) for (int x = 14; x <= 16; x++) put(x, 64 + step, 20 - step, "spruce_stairs", "north", "");
		fill(14, 69, 13, 17, 69, 14, "spruce_planks");
		// Two rooms per floor (y 64 and 70) starting at z 4 and 25. Each has a partition at z + 9,
		// a wall at x 12 with an east-facing door at z + 8, two beds, a barrel, a lantern and a
		// window in the outer wall.
		for (int y : new int[]{ 64, 70 }) for (int z : new int[]{ 4, 25 }) {
			fill(8, y, z + 9, 12, y + 3, z + 9, "spruce_planks"); fill(12, y, z, 12, y + 3, z + 9, "spruce_planks");
			door(12, y, z + 8, "east"); bed(9, y, z + 2, "red_bed", "south"); bed(9, y, z + 5, "red_bed", "south");
			put(11, y, z + 2, "barrel"); put(10, y + 4, z + 5, "lantern", "", "hanging"); fill(7, y + 1, z + 3, 7, y + 2, z + 5, "glass_pane");
		}
		for (int z = 7; z <= 37; z += 10) put(17, 74, z, "lantern", "", "hanging");

		// Cobblestone apron outside the south doorway, then a stable pad with four posts, a slab
		// roof at 69, hay bales and a hay cart.
		fill(39, 63, 44, 56, 63, 48, "cobblestone"); fill(22, 63, 46, 35, 63, 54, "coarse_dirt");
		for (int x : new int[]{ 22, 35 }) for (int z : new int[]{ 46, 54 }) fill(x, 64, z, x, 68, z, "oak_fence");
		fill(21, 69, 45, 36, 69, 55, "spruce_slab");
		fill(24, 64, 52, 28, 65, 53, "hay_block"); cart(55, 53, "hay_block");
	}

	/**
	 * Floor disc of radius 11 around (91, 86), about a third cracked by hash.
	 */
	private void forestRuin() {
		for (int x = 81; x <= 101; x++) for (int z = 76; z <= 95; z++) if (Math.hypot(x - 91, z - 86) <= 11)
			put(x, 63, z, mix(x, z) % 3 == 0 ? "cracked_stone_bricks" : "mossy_stone_bricks");
		// mix is non-negative, so the north wall heights are 1 to 4 blocks; the south line keeps
		// only every third x as a 2-high stub.
		for (int x = 81; x <= 101; x++) {
			fill(x, 64, 94, x, 64 + (mix(x, 94) % 4), 94, "mossy_stone_bricks");
			if (x % 3 == 0) fill(x, 64, 76, x, 65, 76, "cracked_stone_bricks");
		}
		for (int z = 79; z <= 94; z++) for (int x : new int[]{ 81, 101 }) fill(x, 64, z, x, 64 + (mix(x, z) % 3), z, "mossy_cobblestone");
		// Six-wide gaps in the south and north walls; the road ends at (90, 81), facing the barrel
		// at (90, 64, 83).
		air(88, 64, 76, 93, 67, 77); air(88, 64, 94, 93, 66, 94);
		for (int x : new int[]{ 83, 99 }) for (int z : new int[]{ 78, 92 }) { fill(x, 64, z, x, 68, z, "stone_bricks"); put(x, 69, z, "stone_brick_slab"); }
		fill(86, 63, 84, 96, 63, 89, "polished_blackstone"); fill(88, 64, 87, 94, 64, 88, "polished_blackstone_bricks");
		for (int x : new int[]{ 87, 95 }) { put(x, 64, 86, "soul_lantern"); put(x, 64, 89, "purple_candle"); }
		// The crying obsidian row at z 85 replaces part of the blackstone floor.
		cart(96, 80, "brown_wool"); put(90, 64, 83, "barrel"); fill(88, 63, 85, 94, 63, 85, "crying_obsidian");
	}

	/**
	 * A 3×3 slab bed at 64, a 3×2 load on its southern two rows at 65, wheels at x ± 2, z ± 1, and
	 * a two-block fence shaft to the north.
	 */
	private void cart(int x, int z, String block) {
		fill(x - 1, 64, z - 1, x + 1, 64, z + 1, "spruce_slab");
		fill(x - 1, 65, z, x + 1, 65, z + 1, block);
		for (int x2 : new int[]{ x - 2, x + 2 }) for (int z2 : new int[]{ z - 1, z + 1 }) put(x2, 64, z2, "polished_deepslate");
		put(x, 64, z - 2, "oak_fence"); put(x, 64, z - 3, "oak_fence");
	}

	private void storyProps() {
		// Thirty steps toward +x and +z from the marker at (52, 49); coarse dirt goes on both
		// sides and the centre cell is left alone. Step 10: x = 52 + round(9.4) = 61, z = 59, dirt
		// at x 60 and 62.
		for (int step = 0; step <= 29; step++) {
			int x = 52 + (int) Math.round(step * 0.94), z = 49 + step;
			for (int side : new int[]{ -1, 1 }) put(x + side, 63, z, "coarse_dirt");
		}
		// The marker, barrel, stump and quartz block sit on the inn_tracks, inn_pendant, inn_watch
		// and freed_souls anchors.
		put(52, 63, 49, "mud_bricks"); put(69, 64, 46, "barrel"); put(69, 65, 46, "light_weighted_pressure_plate");
		for (int x : new int[]{ 70, 71 }) put(x, 64, 47, "oak_leaves");
		put(73, 64, 13, "stripped_oak_log"); put(74, 64, 12, "oak_leaves"); put(74, 64, 14, "oak_leaves");
		put(48, 64, 37, "chiseled_quartz_block"); put(47, 64, 38, "soul_lantern"); put(49, 64, 38, "soul_lantern");
		// Runs after the props above so none of them blocks a standing spot.
		for (StoryPoint point : POINTS) air(point.approach.x, point.approach.y, point.approach.z, point.approach.x, point.approach.y + 2, point.approach.z);
	}

	/**
	 * Strict horizontal radius of 5 around any anchor.
	 */
	private static boolean nearStory(int x, int z) { return POINTS.stream().anyMatch(point -> Math.hypot(x - point.anchor.x, z - point.anchor.z) < 5); }
	private static boolean builtArea(int x, int z) {
		// Three boxes without random plants: the village, the inn grounds and the forest ruin.
		return (x >= -96 && x <= -14 && z >= -54 && z <= 38) || (x >= 4 && x <= 68 && z >= -5 && z <= 58) || (x >= 78 && x <= 104 && z >= 73 && z <= 97);
	}

	private void vegetation() {
		// A 7-block grid, each point jittered 0 to 3 in x and z by two differently ordered hashes.
		for (int x = -122; x <= 122; x += 7) for (int z = -122; z <= 122; z += 7) {
			int jx = x + (mix(x, z) % 4), jz = z + (mix(z, x) % 4);
			// Also skips points within 6 of the stream centreline and about one in five by hash.
			// Survivors are 5 to 8 tall, and about one in three is a spruce, both taken from the
			// same hash.
			if (builtArea(jx, jz) || onRoad(jx, jz, 4) || nearStory(jx, jz) || Math.abs(jx - streamX(jz)) < 7 || mix(jx, jz) % 5 == 0) continue;
			tree(jx, jz, 5 + mix(jx, jz) % 4, mix(jx, jz) % 3 == 0);
		}
		for (int x = -124; x <= 124; x++) for (int z = -124; z <= 124; z++) if (!builtArea(x, z) && !onRoad(x, z, 2) && !nearStory(x, z) && mix(x, z) % 29 == 0) {
			int y = surface(x, z) + 1; Tile under = tiles.get(new Pos(x, y - 1, z));
			// Needs grass_block below and an empty cell, so stream and pond air, trunks and other
			// written blocks all block a tuft.
			if (under != null && under.block.equals("grass_block") && !tiles.containsKey(new Pos(x, y, z)))
				put(x, y, z, mix(z, x) % 4 == 0 ? "fern" : "short_grass");
		}
		// Twenty oaks at x −36..−24 step 3 and z 43..61 step 6, each with a poppy two blocks
		// south; none of the filters above apply.
		for (int x = -36; x <= -24; x += 3) for (int z = 43; z <= 61; z += 6) { tree(x, z, 5, false); put(x, 64, z + 2, "poppy"); }
	}

	/**
	 * Five leaf layers from height − 3 to height + 1, each trimmed to |dx| + |dz| ≤ 2r − 1, so
	 * radius 2 drops the corners and radius 1 makes a plus. Oaks use radius 2 except the top
	 * layer; spruces use max(1, (height + 2 − dy)/2), e.g. radii 2, 2, 1, 1, 1 for height 6. The
	 * trunk is written last, replacing leaves in its column.
	 */
	private void tree(int x, int z, int height, boolean spruce) {
		int base = surface(x, z) + 1, radius; String leaves = spruce ? "spruce_leaves" : "oak_leaves", log = spruce ? "spruce_log" : "oak_log";
		for (int dy = height - 3; dy <= height + 1; dy++) {
			radius = spruce ? Math.max(1, (height + 2 - dy) / 2) : (dy == height + 1 ? 1 : 2);
			for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) if (Math.abs(dx) + Math.abs(dz) <= radius * 2 - 1) put(x + dx, base + dy, z + dz, leaves);
		}
		fill(x, base, z, x, base + height - 1, z, log);
	}

	private void lightsAndSigns() {
		// Eleven posts: fence from 64 to 67 with a lantern at 68.
		for (Pos pos : List.of(new Pos(-45, 64, 29), new Pos(-45, 64, -19), new Pos(-67, 64, 4), new Pos(-32, 64, 9), new Pos(3, 64, 9),
				new Pos(19, 64, -4), new Pos(38, 64, -9), new Pos(62, 64, 44), new Pos(58, 64, 57), new Pos(76, 64, 72), new Pos(87, 64, 73))) {
			fill(pos.x, pos.y, pos.z, pos.x, pos.y + 3, pos.z, "spruce_fence"); put(pos.x, pos.y + 4, pos.z, "lantern");
		}
		// Empty strings fill unused lines, so every plaque holds four.
		sign(-50, 64, 15, "south", "시작 마을", "실종 사건을 조사한다면", "광장 북쪽 이장댁으로", "외딴 여관은 동쪽");
		sign(-49, 64, -25, "south", "마을 이장의 집", "사라진 여인들의 소식", "문 안쪽에서 듣게나", "");
		sign(-38, 64, 8, "south", "동쪽 → 외딴 여관", "북쪽 → 이장댁", "서쪽 → 대장간", "남쪽 → 마을 밖");
		sign(41, 64, -5, "north", "외딴 여관", "잠시 쉬어가는 곳", "서쪽 별채 · 객실", "뒤뜰 · 마구간");
		sign(13, 70, 22, "south", "여관 객실", "침대에서 쉴 수 있다", "밤이 바뀌면", "감시 지점으로 돌아가자");
		sign(71, 64, 16, "west", "낡은 그루터기", "여관을 지켜보기 좋은 곳", "밤에는 가까이 머무르자", "");
		sign(78, 64, 75, "north", "무너진 숲의 예배당", "길 끝에서 거래가 열린다", "발자국을 따라 조용히", "");
		sign(-47, 64, 36, "south", "마을 밖으로", "귀환석을 만지면", "왔던 곳으로 돌아간다", "");
	}

	/**
	 * List.of copies the varargs and throws on a null line.
	 */
	private void sign(int x, int y, int z, String facing, String... lines) {
		put(x, y, z, "spruce_sign", facing, ""); plaques.add(new Plaque(new Pos(x, y, z), List.of(lines)));
	}

	/**
	 * The head goes one block in the facing direction, e.g. south at (−43, 64, −45) puts it at
	 * (−43, 64, −44). Any other facing gives no offset, so the head overwrites the foot.
	 */
	private void bed(int x, int y, int z, String block, String facing) {
		put(x, y, z, block, facing, "foot");
		put(x + (facing.equals("east") ? 1 : facing.equals("west") ? -1 : 0), y, z + (facing.equals("south") ? 1 : facing.equals("north") ? -1 : 0), block, facing, "head");
	}
	private void door(int x, int y, int z, String facing) { put(x, y, z, "spruce_door", facing, "lower"); put(x, y + 1, z, "spruce_door", facing, "upper"); }
	private void carpet(int x1, int z1, int x2, int z2, String block) { fill(x1, 64, z1, x2, 64, z2, block); }
	private void air(int x1, int y1, int z1, int x2, int y2, int z2) { fill(x1, y1, z1, x2, y2, z2, "air"); }
	/**
	 * Inclusive box; reversed bounds write nothing.
	 */
	private void fill(int x1, int y1, int z1, int x2, int y2, int z2, String block) {
		for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++) put(x, y, z, block);
	}
	/**
	 * The last block written to a cell wins, while its iteration position stays at the first
	 * write.
	 */
	private void put(Pos pos, String block) { tiles.put(pos, new Tile(block)); }
	private void put(int x, int y, int z, String block) { put(new Pos(x, y, z), block); }
	private void put(int x, int y, int z, String block, String facing, String part) { tiles.put(new Pos(x, y, z), new Tile(block, facing, part)); }
}
