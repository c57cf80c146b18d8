/*
 * Generates the block layout of the walled city of Calion as a map from position to tile, and
 * holds fixed data about it: buildings, story points, citizens and the terrain height profile.
 * create() runs build(), which paints layers in a fixed order into one insertion-ordered map.
 * Later steps overwrite earlier ones, and air() only hollows out tiles that already exist. Many
 * steps call floor(z) to find ground height on three terraces joined by ramps. Callers read the
 * result through tiles() or placements(), and the static point(), arena() and floor() helpers need
 * no instance.
 */
package org.welvenia.welvenia;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The constructor is private, so create() is the only way to get an instance, and every instance
 * is fully built before it is returned.
 */
public final class WelveniaCalionLayout {
	/**
	 * ENTRY matches the calion_gate anchor; RETURN_STONE is where build() places the lodestone,
	 * just west of the road inside the south gate.
	 */
	public static final WelveniaVillageLayout.Pos ENTRY = new WelveniaVillageLayout.Pos(0, 64, 75);
	public static final WelveniaVillageLayout.Pos RETURN_STONE = new WelveniaVillageLayout.Pos(-10, 64, 74);
	/**
	 * Inclusive bounds of the generated ground: landscape() covers every column in this rectangle,
	 * 193 by 317 columns, and walls its edge in stone brick.
	 */
	public static final int MIN_X = -96;
	public static final int MAX_X = 96;
	public static final int MIN_Z = -236;
	public static final int MAX_Z = 80;
	/**
	 * Corners are inclusive x and z, and floor is the y of the ground floor; house() puts the
	 * front door in wall z2, and upstairs adds a stairwell, upper beds and a hanging lantern.
	 */
	public record Building(String id, int x1, int z1, int x2, int z2, int floor, boolean upstairs) {
		/**
		 * Left column of the two-wide front door, using integer division; for whitehart_inn, (-60
		 * + -28) / 2 gives -44.
		 */
		public int door() { return (x1 + x2) / 2; }
	}
	/**
	 * Order matters: cityLandmarks() takes element 0 as the inn that gets a balcony. Each floor
	 * value matches floor(z) over that building's z range, 63 on the lower terrace and 67 on the
	 * middle one.
	 */
	public static final List<Building> BUILDINGS = List.of(
		new Building("whitehart_inn", -60, 14, -28, 46, 63, true), new Building("healers_house", -60, -16, -29, 8, 63, false),
		new Building("west_home", -88, 30, -68, 51, 63, true), new Building("weavers_house", -88, 2, -69, 22, 63, false),
		new Building("east_home", 29, 31, 51, 52, 63, true), new Building("pilgrim_inn", 64, 18, 85, 42, 63, false),
		new Building("platinum_forge", 31, -15, 63, 10, 63, false), new Building("upper_west_home", -88, -64, -70, -35, 67, true),
		new Building("registry_hall", -63, -69, -28, -33, 67, true), new Building("grand_archive", 28, -69, 65, -32, 67, true),
		new Building("upper_east_home", 72, -66, 89, -35, 67, false), new Building("pilgrims_lodge", -63, -85, -40, -75, 67, false),
		new Building("watch_lodge", 40, -85, 63, -75, 67, false));
	/**
	 * The private point() helper puts the approach two blocks south of the anchor; the arena entry
	 * sets its own approach at z -148, near the arena's south edge.
	 */
	public static final List<WelveniaVillageLayout.StoryPoint> POINTS = List.of(
		point("calion_gate", 0, 64, 75), point("calion_gatekeeper", -10, 64, 58), point("calion_pledge", 10, 64, 31),
		point("calion_innkeeper", -39, 64, 30), point("calion_archivist", 38, 68, -47), point("calion_register", 49, 68, -53),
		point("calion_healer", -42, 64, -7), point("calion_west_seal", -27, 68, -81), point("calion_east_seal", 27, 68, -81),
		point("calion_veil", 0, 72, -103), point("calion_basilica", 0, 72, -120), point("calion_vigil", 0, 72, -139),
		new WelveniaVillageLayout.StoryPoint("pride_story_arena", new WelveniaVillageLayout.Pos(0, 72, -177), new WelveniaVillageLayout.Pos(0, 72, -148)),
		point("calion_recovered_record", 12, 72, -214), point("calion_departure", -10, 64, 31));
	/**
	 * In clearPoint(), NPC targets get a 3 by 3 clearing at their anchor; clue targets get a
	 * lectern there and no floor block under their approach.
	 */
	public static final Set<String> NPC_TARGETS = Set.of("calion_gatekeeper", "calion_innkeeper", "calion_archivist", "calion_healer");
	public static final Set<String> CLUE_TARGETS = Set.of("calion_pledge", "calion_register", "calion_west_seal", "calion_east_seal", "calion_veil", "calion_recovered_record", "calion_departure");
	/**
	 * build() keeps a 3 by 3, three-high space around pos free of blocks.
	 */
	public record Citizen(String id, String name, WelveniaVillageLayout.Pos pos, int role, String line, String freed) {}
	public static final List<Citizen> CITIZENS = List.of(
		new Citizen("smith", "백금 대장장이", new WelveniaVillageLayout.Pos(48, 64, -6), 2, "화덕과 모루는 누구나 쓸 수 있소. 성당의 문양이 영혼석과 닮았군.", "이제는 정해진 문양 말고, 내 손으로 벼린 물건을 만들겠소."),
		new Citizen("merchant", "순례길 상인", new WelveniaVillageLayout.Pos(22, 64, 18), 7, "중앙 광장을 지나 북쪽 계단을 오르면 기록관이 나와요.", "잃어버렸던 가족 이름이 명부에 돌아왔어요."),
		new Citizen("weaver", "직조사 네라", new WelveniaVillageLayout.Pos(-77, 64, 11), 3, "남들과 다른 무늬를 짜면 안 된대요. 그래서 전부 같은 옷이에요.", "이번에는 내가 고른 색으로 짜볼 거예요."),
		new Citizen("pilgrim", "먼 길을 온 순례자", new WelveniaVillageLayout.Pos(75, 64, 28), 4, "성녀를 만나러 왔지만, 이 도시의 미소는 어딘가 두려워요.", "누군가 대신 정해주는 기도는 이제 하지 않으려 해요."),
		new Citizen("guard_west", "성도 서문 경비병", new WelveniaVillageLayout.Pos(-19, 64, 57), 5, "귀환석은 남쪽 성문 바깥에 있다. H의 마을 이동으로도 떠날 수 있어.", "시민을 지키는 게 내 일이었지. 완벽함을 지키는 게 아니라."),
		new Citizen("guard_east", "성도 동문 경비병", new WelveniaVillageLayout.Pos(19, 64, 57), 5, "북쪽 대성당 안쪽은 성녀의 구역이다. 기록관의 허락부터 받아라.", "이제 누구든 자기 이름으로 성문을 지날 수 있다."),
		new Citizen("scribe", "명부 서기관", new WelveniaVillageLayout.Pos(-43, 68, -49), 9, "없어진 이름은 처음부터 없었던 이름입니다. 그렇게 적으라고 했습니다.", "지워진 칸을 다시 채우는 데 오래 걸리겠지요. 그래도 시작하겠습니다."),
		new Citizen("gardener", "기억 정원의 관리인", new WelveniaVillageLayout.Pos(-15, 68, -59), 3, "서쪽과 동쪽 기념비는 같은 전쟁을 다른 이름으로 기록해요.", "꽃에도 서로 다른 이름이 있어요. 사람도 그렇겠지요."),
		new Citizen("watchman", "대성당 파수꾼", new WelveniaVillageLayout.Pos(19, 72, -108), 10, "중앙 통로를 따라가라. 성녀 앞에서 네 이름을 버리지 마라.", "도시의 종은 이제 명령이 아니라 시간을 알립니다."),
		new Citizen("resident", "칼리온 주민", new WelveniaVillageLayout.Pos(40, 64, 42), 0, "여관은 광장 서쪽이에요. 위층 방에는 쉴 수 있는 침대가 있어요.", "아침 인사가 사람마다 달라졌어요. 그게 이렇게 좋은 일이었네요."));

	/**
	 * Insertion-ordered, so placements() follows build order; replacing an existing key keeps the
	 * slot where that position was first added.
	 */
	private final LinkedHashMap<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> tiles = new LinkedHashMap<>();

	public static WelveniaCalionLayout create() { var village = new WelveniaCalionLayout(); village.build(); return village; }
	/**
	 * Read-only view of the live map, not a copy.
	 */
	public Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> tiles() { return Collections.unmodifiableMap(tiles); }
	/**
	 * Each call makes a new list in map order, so the order of a position comes from the step that
	 * first touched it, even when a later step replaced its tile.
	 */
	public List<WelveniaVillageLayout.Placement> placements() { return tiles.entrySet().stream().map(entry -> new WelveniaVillageLayout.Placement(entry.getKey(), entry.getValue())).toList(); }
	private static WelveniaVillageLayout.StoryPoint point(String target, int x, int y, int z) { return new WelveniaVillageLayout.StoryPoint(target, new WelveniaVillageLayout.Pos(x, y, z), new WelveniaVillageLayout.Pos(x, y, z + 2)); }
	/**
	 * Linear search by target; returns null when no point has that target.
	 */
	public static WelveniaVillageLayout.StoryPoint point(String target) { return POINTS.stream().filter(point -> point.target().equals(target)).findFirst().orElse(null); }
	/**
	 * Same x and z box as the gilded arena floor in basilica(), with y from the floor top at 71 up
	 * to, but not including, 82.
	 */
	public static boolean arena(double x, double y, double z) { return Math.abs(x) <= 27 && y >= 71 && y < 82 && z <= -147 && z >= -207; }
	/**
	 * Ground height by z: 63 down to z -19, a ramp to 67 across z -20 to -26, 67 down to -87, a
	 * second ramp to 71 across -88 to -94, and 71 beyond. Integer division makes each ramp climb
	 * one block every two z; z -23 gives 63 + 5 / 2 = 65.
	 */
	public static int floor(int z) {
		if (z >= -19) return 63;
		if (z >= -26) return 63 + (-z - 18) / 2;
		if (z >= -87) return 67;
		if (z >= -94) return 67 + (-z - 86) / 2;
		return 71;
	}

	/**
	 * Each put replaces any tile already at that position; the longer form also stores facing and
	 * part strings.
	 */
	private void put(int x, int y, int z, String block) { tiles.put(new WelveniaVillageLayout.Pos(x, y, z), new WelveniaVillageLayout.Tile(block)); }
	private void put(int x, int y, int z, String block, String face, String half) { tiles.put(new WelveniaVillageLayout.Pos(x, y, z), new WelveniaVillageLayout.Tile(block, face, half)); }
	private void fill(int x1, int y1, int z1, int x2, int y2, int z2, String block) { for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++) put(x, y, z, block); }
	/**
	 * Unlike fill, this only replaces positions already in the map, so it never adds air where
	 * nothing was placed, and any opening must be cut after the blocks it cuts through.
	 */
	private void air(int x1, int y1, int z1, int x2, int y2, int z2) { for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++) { var pos = new WelveniaVillageLayout.Pos(x, y, z); if (tiles.containsKey(pos)) tiles.put(pos, new WelveniaVillageLayout.Tile("air")); } }
	/**
	 * Paints a road along one axis, widened by width blocks on both sides, so width 5 gives 11
	 * blocks across; x1 == x2 marks a road along z, otherwise it widens in z.
	 */
	private void path(int x1, int z1, int x2, int z2, int width) {
		boolean vertical = x1 == x2;
		for (int x = Math.min(x1, x2) - (vertical ? width : 0); x <= Math.max(x1, x2) + (vertical ? width : 0); x++)
		for (int z = Math.min(z1, z2) - (vertical ? 0 : width); z <= Math.max(z1, z2) + (vertical ? 0 : width); z++) {
			// The road follows terrace height from floor(z), not any building floor.
			int y = floor(z);
			// Diorite stripes where |x| is a multiple of 13 or z a multiple of 17; Java's % gives
			// 0 for negative multiples too, so the grid holds on both sides of 0.
			put(x, y, z, Math.abs(x) % 13 == 0 || z % 17 == 0 ? "polished_diorite" : "smooth_quartz");
			// A north-facing stair goes only where the next cell south is lower, the first z of
			// each one-block rise: z -20 (64, above 63 at -19) gets one, z -21 does not.
			if (floor(z) > floor(z + 1)) put(x, y, z, "smooth_quartz_stairs", "north", "");
			// Four blocks of headroom, cleared only where tiles were already placed.
			air(x, y + 1, z, x, y + 4, z);
		}
	}
	/**
	 * Post and lantern stand on the ground at floor(z), and the ground tile under them becomes
	 * chiseled quartz.
	 */
	private void lamp(int x, int z) { int y = floor(z); fill(x, y + 1, z, x, y + 3, z, "diorite_wall"); put(x, y + 4, z, "lantern"); put(x, y, z, "chiseled_quartz_block"); }
	/**
	 * Foot at z and head one block north at z - 1.
	 */
	private void bed(int x, int y, int z) { put(x, y, z, "cyan_bed", "north", "foot"); put(x, y, z - 1, "cyan_bed", "north", "head"); }
	/**
	 * Two-wide, two-high double door at x and x + 1; the part strings name the left or right leaf
	 * and the lower or upper half.
	 */
	private void door(int x, int y, int z) {
		for (int i = 0; i < 2; i++) {
			String side = i == 0 ? "left" : "right";
			put(x + i, y, z, "dark_oak_door", "south", "lower_" + side);
			put(x + i, y + 1, z, "dark_oak_door", "south", "upper_" + side);
		}
	}
	private void tree(int x, int z, int height) {
		int base = floor(z);
		fill(x, base + 1, z, x, base + height, z, "birch_log");
		// Leaves fill a diamond over three layers, starting one below the trunk top, where |dx| +
		// |dz| + dy < 5; the first two layers overwrite the top two logs.
		for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int dy = 0; dy <= 2; dy++) if (Math.abs(dx) + Math.abs(dz) + dy < 5) put(x + dx, base + height - 1 + dy, z + dz, "birch_leaves");
	}

	private void landscape() {
		for (int x = MIN_X; x <= MAX_X; x++) for (int z = MIN_Z; z <= MAX_Z; z++) {
			// Each column gets three layers of ground at its terrace height.
			int y = floor(z); put(x, y - 2, z, "stone_bricks"); put(x, y - 1, z, "polished_diorite"); put(x, y, z, "grass_block");
			// Edge columns are filled with stone brick from 63 up to the ground, covering the
			// layers just placed.
			if (x == MIN_X || x == MAX_X || z == MIN_Z || z == MAX_Z) fill(x, 63, z, x, y, z, "stone_bricks");
		}
		// Retaining walls on the first row of the middle and upper terraces: floor(-27) is 67 and
		// floor(-95) is 71, so each fills from 63 up to the terrace top.
		for (int wall : new int[]{-27, -95}) for (int x = MIN_X; x <= MAX_X; x++) fill(x, 63, wall, x, floor(wall), wall, "polished_diorite");
		// The south entry road, a ring of roads around the plaza fountain, and the main avenue
		// north to z -145 in front of the basilica.
		path(0, 77, 0, 44, 5); path(-12, 47, -12, 14, 3); path(12, 47, 12, 14, 3); path(-12, 46, 12, 46, 3); path(-12, 14, 12, 14, 3); path(0, 14, 0, -145, 5);
		// Terrace cross streets; house() joins buildings to the first four.
		for (int tier : new int[]{57, 13, -30, -72, -102}) path(-90, tier, 90, tier, 2);
		path(-66, 58, -66, -83, 1); path(68, -25, 68, -81, 1);
		// Avenue lamps at x ±9 every 17 blocks from z 62 to -91, skipping z 15 to 44 where the
		// plaza is; only z 28 falls in that gap.
		for (int z = 62; z >= -105; z -= 17) for (int x : new int[]{-9, 9}) if (z < 15 || z > 44) lamp(x, z);
		for (int tier : new int[]{57, 13, -30, -72, -102}) for (int x : new int[]{-65, -24, 24, 67}) lamp(x, tier);
	}

	private void house(Building b) {
		int x1 = b.x1, z1 = b.z1, x2 = b.x2, z2 = b.z2, floor = b.floor, roof = floor + 9;
		// The interior is cleared to floor + 10 before the walls are laid, so the walls are not
		// hollowed out.
		fill(x1, floor, z1, x2, floor, z2, "birch_planks"); air(x1 + 1, floor + 1, z1 + 1, x2 - 1, floor + 10, z2 - 1);
		for (int y = floor + 1; y <= roof; y++) {
			fill(x1, y, z1, x2, y, z1, "calcite"); fill(x1, y, z2, x2, y, z2, "calcite");
			fill(x1, y, z1, x1, y, z2, "calcite"); fill(x2, y, z1, x2, y, z2, "calcite");
		}
		// Corner pillars rise one block above the walls.
		for (int x : new int[]{x1, x2}) for (int z : new int[]{z1, z2}) fill(x, floor + 1, z, x, roof + 1, z, "quartz_pillar");
		for (int x = x1 + 3; x < x2 - 2; x += 6) for (int z : new int[]{z1, z2}) for (int y : new int[]{floor + 2, floor + 7})
			fill(x, y, z, Math.min(x2 - 2, x + 1), y + 1, z, "light_blue_stained_glass");
		for (int z = z1 + 3; z < z2 - 2; z += 7) for (int x : new int[]{x1, x2}) for (int y : new int[]{floor + 2, floor + 7})
			fill(x, y, z, x, y + 1, z + 1, "light_blue_stained_glass");
		fill(x1, floor + 5, z1, x2, floor + 5, z1, "quartz_bricks"); fill(x1, floor + 5, z2, x2, floor + 5, z2, "quartz_bricks");
		// The clearing before door() opens a slot three high and two wide in the front wall; the
		// door fills the lower two and glass the top.
		int door = b.door(); air(door, floor + 1, z2, door + 1, floor + 3, z2); door(door, floor + 1, z2);
		fill(door, floor + 3, z2, door + 1, floor + 3, z2, "white_stained_glass");
		for (int x = x1 - 1; x <= x2 + 1; x++) for (int z = z1 - 1; z <= z2 + 1; z++) {
			// Gable roof sloping in x, rising one block every two from the overhang inward. For
			// whitehart_inn (x1 -60, x2 -28, floor 63), the eave at x -61 is at 73 and the ridge
			// at x -44 at 63 + 10 + 17 / 2 = 81.
			int y = floor + 10 + Math.min(x - x1 + 1, x2 + 1 - x) / 2;
			put(x, y, z, "dark_prismarine"); put(x, y - 1, z, "dark_prismarine");
			// Closes the gable triangles above the front and back walls, below the two roof
			// layers.
			if (z == z1 || z == z2) fill(x, roof + 1, z, x, y - 2, z, "calcite");
		}
		fill(x1 + 1, floor + 6, z1 + 1, x2 - 1, floor + 6, z2 - 1, "birch_planks");
		if (b.upstairs) {
			// Stairwell opening in the upper floor, which sits at floor + 6.
			air(x1 + 2, floor + 6, z2 - 7, x1 + 3, floor + 6, z2 - 2);
			// Six two-wide steps climbing one block per step northward, from z2 - 2 at floor + 1
			// to z2 - 7 at floor + 6, level with the upper floor.
			for (int i = 0; i < 6; i++) for (int x = x1 + 2; x <= x1 + 3; x++) put(x, floor + 1 + i, z2 - 2 - i, "birch_stairs", "north", "");
			fill(x1 + 4, floor + 7, z2 - 7, x1 + 4, floor + 7, z2 - 2, "birch_fence");
			// Upper beds along the east side every 6 blocks of z, each with a barrel beside it.
			for (int z = z1 + 4; z < z2 - 5; z += 6) { bed(x2 - 3, floor + 7, z); put(x2 - 5, floor + 7, z, "barrel"); }
			// Chain rises from floor + 10 to two below the ridge over the door column, above the
			// lantern at floor + 9.
			fill(door, floor + 10, z1 + 3, door, floor + 10 + Math.min(door - x1 + 1, x2 + 1 - door) / 2 - 2, z1 + 3, "iron_chain");
			put(door, floor + 9, z1 + 3, "lantern", "", "hanging");
		}
		for (int x : new int[]{x1 + 3, x2 - 3}) { put(x, floor + 1, z1 + 3, "barrel"); put(x, floor + 1, z1 + 4, "crafting_table"); put(x, floor + 5, z1 + 4, "lantern", "", "hanging"); }
		fill(x1 + 4, floor + 1, z1 + 5, x1 + 8, floor + 1, z1 + 5, "birch_slab"); put(x1 + 5, floor + 1, z1 + 6, "birch_stairs", "north", "");
		// Only these two halls get bookshelves, plus a cartography table and a lectern three
		// blocks either side of the door.
		if (b.id.equals("grand_archive") || b.id.equals("registry_hall")) {
			for (int x = x1 + 2; x < x2 - 1; x += 6) for (int y = floor + 1; y <= floor + 4; y++) fill(x, y, z1 + 2, x + 2, y, z1 + 2, "bookshelf");
			for (int z = z1 + 7; z < z2 - 5; z += 7) fill(x2 - 3, floor + 1, z, x2 - 3, floor + 3, z + 2, "bookshelf");
			put(door - 3, floor + 1, z2 - 5, "cartography_table"); put(door + 3, floor + 1, z2 - 5, "lectern");
		}
		if (b.id.equals("platinum_forge")) {
			put(x2 - 5, floor + 1, z1 + 4, "blast_furnace", "south", ""); put(x2 - 6, floor + 1, z1 + 4, "furnace", "south", "");
			put(x2 - 6, floor + 1, z1 + 6, "smithing_table"); put(x2 - 9, floor + 1, z1 + 6, "anvil");
			// Chimney from just above the blast furnace to floor + 15, topped by a campfire.
			fill(x2 - 5, floor + 2, z1 + 4, x2 - 5, floor + 15, z1 + 4, "stone_bricks"); put(x2 - 5, floor + 16, z1 + 4, "campfire");
		}
		if (b.id.equals("healers_house")) { bed(x1 + 4, floor + 1, z1 + 4); bed(x1 + 8, floor + 1, z1 + 4); put(x2 - 5, floor + 1, z1 + 5, "brewing_stand"); }
		// Picks the cross street from z2: 57 when z2 is at least 30, 13 from 0, -30 from -40, else
		// -72. A one-wide lane then runs from the block outside the door south to it.
		int connectorZ = z2 >= 30 ? 57 : z2 >= 0 ? 13 : z2 >= -40 ? -30 : -72;
		if (connectorZ > z2) path(door, z2 + 1, door, connectorZ, 1);
		else if (b.id.equals("weavers_house")) { path(door, z2 + 1, door, 26, 1); path(door, 26, -66, 26, 1); }
		// Porch lanterns hang from fence posts on both sides of the door.
		for (int x : new int[]{door - 2, door + 3}) { put(x, floor + 4, z2 + 1, "birch_fence"); put(x, floor + 3, z2 + 1, "lantern", "", "hanging"); }
	}

	/**
	 * Plaza fountain centred at (0, 31): water inside radius 5.5 at ground level, a quartz rim
	 * with a slab parapet out to 7, and inside 2.2 a column up to 67 under a pillar, a gold block
	 * and rods.
	 */
	private void fountain() {
		int cz = 31;
		for (int x = -7; x <= 7; x++) for (int z = -7; z <= 7; z++) {
			double d = Math.hypot(x, z); if (d > 7) continue;
			put(x, 63, cz + z, d < 5.5 ? "water" : "smooth_quartz"); if (d >= 5.5 && d <= 7) put(x, 64, cz + z, "quartz_slab"); if (d < 2.2) fill(x, 63, cz + z, x, 67, cz + z, "chiseled_quartz_block");
		}
		fill(-1, 68, 30, 1, 71, 32, "quartz_pillar"); put(0, 72, 31, "gold_block"); put(0, 73, 31, "end_rod");
		for (int x : new int[]{-2, 2}) { fill(x, 69, 31, x, 72, 31, "quartz_pillar"); put(x, 73, 31, "end_rod"); }
	}

	/**
	 * Market stall centred on (x, z): corner fence posts 4 by 6 apart, a 7 by 9 canopy at y 68,
	 * barrels and a hanging lantern.
	 */
	private void stall(int x, int z, String cloth) {
		for (int px : new int[]{x - 2, x + 2}) for (int pz : new int[]{z - 3, z + 3}) fill(px, 64, pz, px, 67, pz, "birch_fence");
		// Even column offsets on either side give 0 and take the cloth colour; odd ones give 1 or
		// -1 and fall to white, so the stripes are symmetric.
		for (int ix = x - 3; ix <= x + 3; ix++) for (int iz = z - 4; iz <= z + 4; iz++) put(ix, 68, iz, (ix - x) % 2 == 0 ? cloth : "white_wool");
		fill(x - 1, 64, z - 2, x + 1, 64, z - 2, "barrel"); put(x, 67, z, "lantern", "", "hanging");
	}

	/**
	 * Hollow 11 by 11 shell from base + 1 to base + height, with a quartz brick course every sixth
	 * level, a flat cap and a stepped roof.
	 */
	private void gateTower(int cx, int cz, int base, int height) {
		for (int y = base + 1; y <= base + height; y++) for (int x = cx - 5; x <= cx + 5; x++) for (int z = cz - 5; z <= cz + 5; z++)
			if (Math.abs(x - cx) == 5 || Math.abs(z - cz) == 5) put(x, y, z, (y - base) % 6 == 0 ? "quartz_bricks" : "calcite");
		fill(cx - 5, base + height + 1, cz - 5, cx + 5, base + height + 1, cz + 5, "quartz_bricks");
		// Seven layers shrinking by one on each side, from 13 by 13 at base + height + 2 to one
		// block at base + height + 8, under the gold block and rod.
		for (int i = 0; i < 7; i++) fill(cx - 6 + i, base + height + 2 + i, cz - 6 + i, cx + 6 - i, base + height + 2 + i, cz + 6 - i, "dark_prismarine");
		put(cx, base + height + 9, cz, "gold_block"); put(cx, base + height + 10, cz, "end_rod");
		// Window bands on the north and south faces, three to six blocks below the top.
		for (int z : new int[]{cz - 5, cz + 5}) fill(cx - 1, base + height - 6, z, cx + 1, base + height - 3, z, "light_blue_stained_glass");
	}

	private void ramparts() {
		// Side ramparts at x ±93, three thick and five high above the terrace height, with a cap
		// block every third z.
		for (int z = -232; z <= 70; z++) for (int x : new int[]{-93, 93}) {
			int y = floor(z); fill(x - 1, y + 1, z, x + 1, y + 5, z, "quartz_bricks");
			if (z % 3 == 0) fill(x - 1, y + 6, z, x + 1, y + 6, z, "chiseled_quartz_block");
		}
		// North and south walls are one block thick; the south wall skips |x| up to 7 for the
		// gate.
		for (int z : new int[]{-232, 70}) for (int x = -93; x <= 93; x++) {
			if (z >= 0 && Math.abs(x) <= 7) continue; // south gate opening
			int y = floor(z); fill(x, y + 1, z, x, y + 5, z, "quartz_bricks"); if (x % 3 == 0) put(x, y + 6, z, "chiseled_quartz_block");
		}
		// Twin gate towers beside the road at z 66 rise 20 above 63, with a bridge of brick and
		// calcite between them at y 75 to 80.
		gateTower(-17, 66, 63, 20); gateTower(17, 66, 63, 20); fill(-12, 75, 68, 12, 78, 70, "quartz_bricks"); fill(-9, 79, 68, 9, 80, 70, "calcite");
		// Corner towers take floor(z) as base, 63 at the south wall and 71 at the north.
		for (int x : new int[]{-91, 91}) for (int z : new int[]{-230, 67}) gateTower(x, z, floor(z), 13);
		air(-7, 64, 67, 7, 72, 73); // gaps for the south road
	}

	/**
	 * Places paired trees with slab borders and orchids at z -42 and -61, and two monuments whose
	 * lecterns share spots with the seal story points. Edge trees follow, then a gateway on the
	 * upper terrace at z -105.
	 */
	private void gardens() {
		for (int x : new int[]{-18, 18}) for (int z : new int[]{-42, -61}) {
			tree(x, z, 6); for (int ix = -4; ix <= 4; ix++) for (int iz = -3; iz <= 3; iz++) if (Math.abs(ix) == 4 || Math.abs(iz) == 3) put(x + ix, 68, z + iz, "quartz_slab");
			for (int ix : new int[]{-3, 3}) for (int iz : new int[]{-2, 2}) put(x + ix, 68, z + iz, "blue_orchid");
		}
		for (int x : new int[]{-27, 27}) {
			fill(x - 3, 67, -84, x + 3, 67, -78, "smooth_quartz"); fill(x - 2, 68, -84, x + 2, 72, -84, "quartz_bricks");
			put(x, 73, -84, "gold_block"); put(x, 74, -84, "end_rod"); put(x, 68, -81, "lectern");
		}
		for (int x : new int[]{-79, 80}) for (int z : new int[]{57, -18, -77}) tree(x, z, 6);
		// air only hollows existing tiles, so this cuts a 5-wide opening through the 9-wide,
		// two-high brick band and leaves its sides.
		fill(-4, 72, -105, 4, 73, -105, "quartz_bricks"); air(-2, 72, -105, 2, 76, -105); put(0, 77, -105, "sea_lantern");
		for (int x : new int[]{-6, 6}) fill(x, 72, -108, x, 77, -108, "quartz_pillar");
	}

	/**
	 * The nave, |x| up to 27, peaks at 111 on x 0 and falls to 98 at 27; the aisles drop to 93 at
	 * 28 and 86 at 43. For 44, (43 - 44) / 2 truncates to 0, so the overhang also stays at 86.
	 */
	private static int basilicaRoof(int x) { int ax = Math.abs(x); return ax <= 27 ? 98 + (27 - ax) / 2 : 86 + (43 - ax) / 2; }
	private void cityLandmarks() {
		for (int x : new int[]{-59, -52, -38, -31}) fill(x, 68, -30, x, 74, -30, "quartz_pillar"); fill(-61, 75, -32, -29, 76, -28, "quartz_bricks");
		// Base disc of radius 7 at y 86 for the dome over the grand archive, centred at (46, -50).
		int cx = 46, cz = -50; for (int x = -7; x <= 7; x++) for (int z = -7; z <= 7; z++) if (x * x + z * z <= 49) put(cx + x, 86, cz + z, "quartz_bricks");
		// Shell rings: at height y above 87 the ring radius is 7·sqrt(1 − y²/49), and cells within
		// 0.85 of it are set. y 0 gives a brick ring of radius 7, and y 7 gives radius 0, only the
		// centre.
		for (int y = 0; y <= 7; y++) { double r = 7 * Math.sqrt(Math.max(0, 1 - (y * y) / 49.0)); for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) if (Math.abs(Math.hypot(x, z) - r) < .85) put(cx + x, 87 + y, cz + z, y == 0 ? "quartz_bricks" : "dark_prismarine"); }
		put(cx, 95, cz, "gold_block"); put(cx, 96, cz, "end_rod");
		for (int x : new int[]{-7, 7}) for (int z : new int[]{-3, 3}) fill(cx + x, 82, cz + z, cx + x, 85, cz + z, "quartz_pillar");
		// balcony with an upper door in front of the inn
		Building inn = BUILDINGS.get(0); fill(inn.door() - 7, 69, 47, inn.door() + 7, 69, 49, "birch_planks"); fill(inn.door() - 7, 70, 49, inn.door() + 7, 70, 49, "birch_fence");
		// Upper door at y 70 in the inn's front wall at z 46, just above its upper floor at 63 + 6
		// = 69 and level with the balcony planks.
		for (int x : new int[]{inn.door() - 7, inn.door() + 7}) fill(x, 70, 47, x, 70, 48, "birch_fence"); door(inn.door(), 70, 46);
		// side gardens with ponds
		for (int x : new int[]{-70, 70}) { path(x, -130, x, -219, 1); for (int z : new int[]{-137, -157, -187, -210}) tree(x + (x < 0 ? -7 : 7), z, 8); for (int dx = -6; dx <= 6; dx++) for (int dz = -10; dz <= 10; dz++) { boolean bank = Math.abs(dx) == 6 || Math.abs(dz) == 10; put(x + dx, 71, -172 + dz, bank ? "smooth_quartz" : "water"); if (bank) put(x + dx, 72, -172 + dz, "quartz_slab"); } path(x - 8, -184, x + 8, -184, 1); path(x - 8, -160, x + 8, -160, 1); }
	}
	/**
	 * Builds the basilica: walls, stepped roof, seven bays, the arena floor, pews, altar, the
	 * south doorway, a rose window and two front towers.
	 */
	private void basilica() {
		int minX = -43, maxX = 43, minZ = -226, maxZ = -116, floor = 71;
		// Floor 71 matches floor(z) across the whole footprint, since all of z -226 to -116 lies
		// north of -95.
		fill(minX, floor, minZ, maxX, floor, maxZ, "smooth_quartz"); air(minX + 1, 72, minZ + 1, maxX - 1, 112, maxZ - 1);
		for (int y = 72; y <= 98; y++) { fill(minX, y, minZ, maxX, y, minZ, "calcite"); fill(minX, y, maxZ, maxX, y, maxZ, "calcite"); if (y <= 86) { fill(minX, y, minZ, minX, y, maxZ, "calcite"); fill(maxX, y, minZ, maxX, y, maxZ, "calcite"); } }
		// Roof covers the footprint plus a one-block overhang; on the two end walls it also clears
		// above the roof line and fills the gable from 87 up to two below it.
		for (int x = minX - 1; x <= maxX + 1; x++) for (int z = minZ - 1; z <= maxZ + 1; z++) { int y = basilicaRoof(x); put(x, y, z, "dark_prismarine"); put(x, y - 1, z, "dark_prismarine"); if (z == minZ || z == maxZ) { air(x, y + 1, z, x, 114, z); fill(x, 87, z, x, y - 2, z, "calcite"); } }
		for (int x = -27; x <= 27; x += 54) fill(x, 91, minZ + 1, x, 98, maxZ - 1, "calcite");
		// Seven bays every 14 blocks from z -132 to -216, each with aisle and clerestory windows,
		// outer pillars and buttress lines falling from 96 at x 28 to 87 at 45. Columns with
		// capitals stand at x ±31, under an arch at 88 + floor(0.38·sqrt(31² − dx²)): 99 at the
		// centre and 88 at dx ±31.
		for (int z = -132; z >= -216; z -= 14) { for (int x : new int[]{minX, maxX}) fill(x, 77, z - 2, x, 84, z + 2, "light_blue_stained_glass"); for (int x : new int[]{-27, 27}) fill(x, 93, z - 2, x, 96, z + 2, "light_blue_stained_glass"); for (int x : new int[]{minX - 2, maxX + 2}) fill(x, 72, z, x, 87, z, "quartz_pillar"); for (int side : new int[]{-1, 1}) for (int x = 28; x <= 45; x++) { int y = 96 - (x - 27) / 2; put(side * x, y, z, "quartz_bricks"); put(side * x, y + 1, z, "quartz_bricks"); } for (int x : new int[]{-31, 31}) { fill(x, 72, z, x, 91, z, "quartz_pillar"); fill(x - 1, 92, z - 1, x + 1, 93, z + 1, "chiseled_quartz_block"); } for (int dx = -31; dx <= 31; dx++) { int y = 88 + (int)(Math.sqrt(961 - dx * dx) * .38); put(dx, y, z, "quartz_bricks"); put(dx, y + 1, z, "quartz_bricks"); } }
		// Arena floor, the box arena() tests, edged with brick; gilded blackstone where x² + (z +
		// 177)² is a multiple of 31, a pattern centred on z -177 that includes (0, -177). Nine
		// blocks of headroom are cleared.
		for (int x = -27; x <= 27; x++) for (int z = -207; z <= -147; z++) { put(x, floor, z, Math.abs(x) == 27 || z == -207 || z == -147 ? "quartz_bricks" : ((x * x + (z + 177) * (z + 177)) % 31 == 0 ? "gilded_blackstone" : "smooth_quartz")); air(x, floor + 1, z, x, floor + 9, z); }
		// Rows of pews on both sides of the aisle at z -126, -131 and -136.
		for (int x : new int[]{-18, 18}) for (int z = -126; z >= -140; z -= 5) fill(x - 4, 72, z, x + 4, 72, z, "birch_stairs");
		for (int x = -7; x <= 7; x++) for (int z = -122; z >= -144; z--) put(x, floor, z, "white_concrete");
		fill(-6, 72, -222, 6, 74, -218, "chiseled_quartz_block"); fill(-2, 75, -222, 2, 79, -221, "quartz_pillar"); put(0, 80, -222, "sea_lantern");
		// South doorway: for each x from -8 to 8 the wall is opened up to a - 1 and capped at a
		// and a + 1, where a = 81 + floor(0.55·sqrt(64 − x²)), 85 at the centre and 81 at the
		// edges.
		for (int x = -8; x <= 8; x++) { int a = 81 + (int)(Math.sqrt(64 - x * x) * .55); air(x, 72, -116, x, a - 1, -115); fill(x, a, -116, x, a + 1, -115, "chiseled_quartz_block"); }
		// Rose window on the south wall centred at (0, 97), where z is a vertical offset: cells
		// with x² + z² above 34 form a brick rim; inside, white glass marks the cross where |x| or
		// |z| is at most 1, and light blue fills the rest.
		for (int x = -7; x <= 7; x++) for (int z = -7; z <= 7; z++) if (x * x + z * z <= 49) put(x, 97 + z, -116, x * x + z * z > 34 ? "quartz_bricks" : (Math.abs(x) > 1 && Math.abs(z) > 1 ? "light_blue_stained_glass" : "white_stained_glass"));
		// Towers at x ±38: the gateTower roof is cleared and replaced by a 19-layer spire whose
		// half-width drops one every three layers, from 6 at y 119 to 0 at 137, capped at 138 and
		// 139. Inside, a hall is carved with doorways through the front and back faces.
		for (int x : new int[]{-38, 38}) { gateTower(x, -111, 71, 46); air(x - 6, 119, -117, x + 6, 127, -105); for (int y = 0; y < 19; y++) { int half = 6 - y / 3; fill(x - half, 119 + y, -111 - half, x + half, 119 + y, -111 + half, "dark_prismarine"); } put(x, 138, -111, "gold_block"); put(x, 139, -111, "end_rod"); air(x - 3, 72, -115, x + 3, 90, -107); air(x - 1, 72, -106, x + 1, 75, -105); air(x - 1, 72, -116, x + 1, 75, -115); fill(x - 1, 80, -106, x + 1, 111, -106, "light_blue_stained_glass"); for (int dx : new int[]{-5, 5}) fill(x + dx, 80, -113, x + dx, 111, -109, "light_blue_stained_glass"); put(x, 88, -116, "sea_lantern"); }
		// basilicaRoof(38) is 86 + 5 / 2 = 88, so each chain runs from 83 to 86 above its lantern
		// at 82.
		for (int z : new int[]{-137, -157, -179, -201, -220}) for (int x : new int[]{-38, 38}) { fill(x, 83, z, x, basilicaRoof(x) - 2, z, "iron_chain"); put(x, 82, z, "lantern", "", "hanging"); }
	}
	/**
	 * Clears three blocks of height at a story point's anchor and a 3 by 3 space at its approach.
	 * The arena anchor is left alone, and clue anchors get a south-facing lectern, which replaces
	 * any lectern already on that spot.
	 */
	private void clearPoint(WelveniaVillageLayout.StoryPoint p) {
		var a = p.anchor(); var ap = p.approach(); int pad = NPC_TARGETS.contains(p.target()) ? 1 : 0;
		if (!p.target().equals("pride_story_arena")) air(a.x() - pad, a.y(), a.z() - pad, a.x() + pad, a.y() + 2, a.z() + pad);
		air(ap.x() - 1, ap.y(), ap.z() - 1, ap.x() + 1, ap.y() + 2, ap.z() + 1);
		if (CLUE_TARGETS.contains(p.target())) put(a.x(), a.y(), a.z(), "lectern", "south", "");
	}
	/**
	 * Order matters: terrain first, then structures that overwrite it, and clearing and markers
	 * last, so no later block fills a story point, a citizen spot or the return stone.
	 */
	private void build() {
		landscape(); for (Building b : BUILDINGS) house(b); ramparts(); fountain();
		for (int z : new int[]{19, 39}) { stall(-23, z, "cyan_wool"); stall(23, z, "yellow_wool"); }
		gardens(); cityLandmarks(); basilica();
		// Every structure is placed before this point, so the clearings stay open.
		for (var p : POINTS) clearPoint(p);
		// clear standing room around each citizen
		for (Citizen c : CITIZENS) { var p = c.pos(); air(p.x() - 1, p.y(), p.z() - 1, p.x() + 1, p.y() + 2, p.z() + 1); }
		// Placed after all clearing so no air step removes it.
		put(RETURN_STONE.x(), RETURN_STONE.y(), RETURN_STONE.z(), "lodestone");
		// Approaches of non-clue points get a quartz block in the ground beneath them, replacing
		// grass or path.
		for (var p : POINTS) if (!CLUE_TARGETS.contains(p.target())) { var ap = p.approach(); put(ap.x(), ap.y() - 1, ap.z(), "smooth_quartz"); }
	}

	private WelveniaCalionLayout() {}
}
