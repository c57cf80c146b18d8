/*
 * Generates the full block map of a walled fortress area plus the fixed data that other code reads
 * about it: bounds, buildings, story points, citizens and arena boxes. create() makes one instance
 * and runs build(). build() calls the construction steps in a fixed order, and each step writes
 * into one shared position-to-tile map, where a later write at the same position replaces an
 * earlier one. After construction, standing room is carved at every story point and citizen spot,
 * and a lodestone is placed. Callers read the result through tiles() or placements().
 */
package org.welvenia.welvenia;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances come only from create(), because the constructor is private and build() must run
 * before the map is read.
 */
public final class WelveniaVarhenLayout {

    /**
     * Inclusive bounds of the terrain loops in landscape(); the outermost columns at these values
     * get a two-block rim.
     */
    public static final int MIN_X = -96;
    public static final int MAX_X = 96;
    public static final int MIN_Z = -16;
    public static final int MAX_Z = 282;

    /**
     * Same position as the anchor of the "varhen_gate" story point.
     */
    public static final WelveniaVillageLayout.Pos ENTRY =
            new WelveniaVillageLayout.Pos(0, 64, 4);
    /**
     * Written as a lodestone in the last step of build(), so no earlier fill or clearing can
     * overwrite it.
     */
    public static final WelveniaVillageLayout.Pos RETURN_STONE =
            new WelveniaVillageLayout.Pos(7, 64, 7);

    /**
     * Footprint spans x1..x2 by z1..z2 inclusive, with the plank floor at y=floor; upstairs adds a
     * second storey and raises the roof base from floor+7 to floor+10.
     */
    public record Building(String id, int x1, int z1, int x2, int z2,
                           int floor, boolean upstairs) {
        /**
         * Integer midpoint truncated toward zero, e.g. gate_watch gives (-22 + -5) / 2 = -13;
         * door() then fills x and x+1 on the z2 wall.
         */
        public int door() { return (x1 + x2) / 2; }
    }

    /**
     * build() empties a 3x3, three-high space around pos so the figure has room to stand.
     */
    public record Citizen(String id, String name, WelveniaVillageLayout.Pos pos,
                          int role, String line, String freed) {}

    /**
     * Every entry uses floor 63, the flat ground height inside the walls; house() runs after
     * battlements(), so houses overwrite wall or terrain tiles they overlap.
     */
    public static final List<Building> BUILDINGS = List.of(
            new Building("gate_watch", -22, 5, -5, 23, 63, false),
            new Building("ember_forge", -66, 23, -32, 46, 63, false),
            new Building("last_lantern_inn", -66, 59, -31, 85, 63, true),
            new Building("refuge_infirmary", 29, 51, 60, 77, 63, false),
            new Building("supply_hall", 31, 13, 61, 36, 63, false),
            new Building("west_weaver", -89, 15, -74, 36, 63, false),
            new Building("west_family", -89, 50, -74, 73, 63, true),
            new Building("east_family", 73, 17, 88, 38, 63, true),
            new Building("east_barracks", 70, 52, 89, 82, 63, true),
            new Building("oath_chapel", -61, 94, -43, 116, 63, false),
            new Building("garden_house", 41, 89, 62, 113, 63, false));

    // Story point whose approach lies two blocks south of the anchor.
    private static WelveniaVillageLayout.StoryPoint p(String target,
                                                       int x, int y, int z) {
        // For example, the captain anchor (-11,64,18) gets the approach (-11,64,20).
        return new WelveniaVillageLayout.StoryPoint(target,
                new WelveniaVillageLayout.Pos(x, y, z),
                new WelveniaVillageLayout.Pos(x, y, z + 2));
    }

    /**
     * point() returns the first match, so target names must stay unique. The bridge approach sits
     * one block above the ramp at z=134, since floor(134)=68. The arena approach (0,72,186) lies
     * one block short of the z>=187 edge of the arena box.
     */
    public static final List<WelveniaVillageLayout.StoryPoint> POINTS = List.of(
            p("varhen_gate", 0, 64, 4),
            p("varhen_captain", -11, 64, 18),
            p("varhen_infirmary", 38, 64, 65),
            p("varhen_healer", 44, 64, 63),
            p("varhen_forge", -49, 64, 36),
            p("varhen_ward_west", -35, 64, 106),
            p("varhen_ward_east", 35, 64, 106),
            p("varhen_memorial", -16, 64, 70),
            new WelveniaVillageLayout.StoryPoint("varhen_bridge",
                    new WelveniaVillageLayout.Pos(0, 68, 132),
                    new WelveniaVillageLayout.Pos(0, 69, 134)),
            p("varhen_war_record", 14, 72, 173),
            new WelveniaVillageLayout.StoryPoint("wrath_story_arena",
                    new WelveniaVillageLayout.Pos(0, 72, 225),
                    new WelveniaVillageLayout.Pos(0, 72, 186)),
            p("varhen_cooling_core", -15, 72, 263),
            p("varhen_departure", -3, 64, 24));

    /**
     * clearPoint() clears a 3x3 column at these anchors instead of a single column.
     */
    public static final Set<String> NPC_TARGETS =
            Set.of("varhen_captain", "varhen_healer", "varhen_forge");

    /**
     * clearPoint() puts a lectern on the anchor of each of these targets.
     */
    public static final Set<String> CLUE_TARGETS =
            Set.of("varhen_infirmary", "varhen_ward_west", "varhen_ward_east",
                    "varhen_memorial", "varhen_war_record",
                    "varhen_cooling_core", "varhen_departure");

    /**
     * Each citizen's pos is cleared in build() after the story points; the watch stands at y=72
     * because floor(154) is 71 beyond the bridge.
     */
    public static final List<Citizen> CITIZENS = List.of(
            new Citizen("innkeeper", "마지막 등불의 여관주인",
                    new WelveniaVillageLayout.Pos(-47, 64, 73), 1,
                    "돌아올 자리는 비워뒀어요. 성채 안에서는 편히 쉬세요.",
                    "오늘은 빈자리마다 사람들의 목소리가 들려요."),
            new Citizen("quartermaster", "보급관 리엔",
                    new WelveniaVillageLayout.Pos(45, 64, 24), 7,
                    "식량은 여기 있어요. 북쪽 다리를 건너기 전에 준비를 마치세요.",
                    "처음으로 검보다 망치와 삽을 더 많이 꺼내놨어요."),
            new Citizen("weaver", "상처를 꿰매는 직조사",
                    new WelveniaVillageLayout.Pos(-82, 64, 26), 3,
                    "찢어진 망토를 모아 붕대를 만들고 있어요. 여기서는 누구의 군복이었는지 묻지 않아요.",
                    "이제는 붕대 대신 새 옷을 만들 차례예요."),
            new Citizen("veteran", "성벽의 노병",
                    new WelveniaVillageLayout.Pos(80, 64, 66), 5,
                    "분노는 북쪽 전쟁터에서 들려온다. 마을 안까지 따라오게 두지 마시오.",
                    "오늘 경계 근무에서는 처음으로 망치를 두드리는 소리만 들었소."),
            new Citizen("gardener", "잿빛 밭의 정원사",
                    new WelveniaVillageLayout.Pos(44, 64, 100), 3,
                    "재 속에서도 뿌리는 남아 있어요. 다음 계절이 오면 다시 자라겠죠.",
                    "오늘 아침 새순을 봤어요. 아직 작은데 아주 푸르더라고요."),
            new Citizen("keeper", "서약당의 기록지기",
                    new WelveniaVillageLayout.Pos(-52, 64, 104), 9,
                    "이곳에는 승전보 대신 돌아오지 못한 사람들의 이름을 적습니다.",
                    "이제 기록의 마지막 장에 돌아온 사람들의 이름도 적을 거예요."),
            new Citizen("courier", "성채를 찾은 전령",
                    new WelveniaVillageLayout.Pos(23, 64, 44), 4,
                    "세르네의 산길이 열렸다는 소식을 들고 왔어요. 이 성채의 길도 열리기를 기다립니다.",
                    "이번에는 바르헨에서 좋은 소식을 가지고 돌아가겠네요."),
            new Citizen("watch", "다리 앞의 수비병",
                    new WelveniaVillageLayout.Pos(-7, 72, 154), 10,
                    "이곳이 마지막 안전 지대다. 오른쪽 보급소에서 정비하고, 돌아올 때도 같은 다리를 이용해라.",
                    "다리를 지키는 일은 계속한다. 이제 이 길은 피난길이 아니라 돌아오는 길이니까."));

    /**
     * Insertion-ordered map; re-putting an existing key replaces the tile but keeps the key's
     * first position, so placements() follows the order in which each position was first written.
     */
    private final LinkedHashMap<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> tiles =
            new LinkedHashMap<>();

    /**
     * build() runs exactly once per instance, before the layout is handed out.
     */
    public static WelveniaVarhenLayout create() {
        WelveniaVarhenLayout layout = new WelveniaVarhenLayout();
        layout.build();
        return layout;
    }

    /**
     * Read-only view backed by the live map, not a snapshot.
     */
    public Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> tiles() {
        return Collections.unmodifiableMap(tiles);
    }

    /**
     * One placement per map entry in iteration order, including positions set to "air" by the
     * clearing steps.
     */
    public List<WelveniaVillageLayout.Placement> placements() {
        return tiles.entrySet().stream()
                .map(entry -> new WelveniaVillageLayout.Placement(
                        entry.getKey(), entry.getValue()))
                .toList();
    }

    /**
     * Linear scan over POINTS; returns null when no target matches.
     */
    public static WelveniaVillageLayout.StoryPoint point(String target) {
        return POINTS.stream()
                .filter(point -> point.target().equals(target))
                .findFirst()
                .orElse(null);
    }

    /**
     * Same as the four-argument form with "wrath_warlord".
     */
    public static boolean arena(double x, double y, double z) {
        return arena("wrath_warlord", x, y, z);
    }

    /**
     * Only "wrath_warlord" can yield true; the box is x -36..36, z 187..260 and y 71 up to but
     * excluding 94, which is the region warCourt() empties above its floor. For example,
     * (0,72,225) is inside, while (0,72,186) fails the z test.
     */
    public static boolean arena(String targetId, double x, double y, double z) {
        return targetId.equals("wrath_warlord")
                && x >= -36.0
                && x <= 36.0
                && z >= 187.0
                && z <= 260.0
                && y >= 71.0
                && y < 94.0;
    }

    /**
     * Encloses the whole arena box with an extra 8 blocks in x and 7 to 13 in z, and stays inside
     * the court walls at x=±46, z=179 and z=274.
     */
    public static boolean combatArea(double x, double y, double z) {
        return x >= -44.0
                && x <= 44.0
                && z >= 180.0
                && z <= 273.0
                && y >= 71.0
                && y < 94.0;
    }

    // Ground height: flat inside the walls, rising across the bridge, raised beyond it.
    public static int floor(int z) {
        // Integer division raises the ground one block per two blocks of z: z=124 gives 63, z=130
        // gives 66, z=140 gives 71, and anything past 140 stays at 71, so there is no jump at
        // z=141.
        return z <= 124 ? 63 : z <= 140 ? 63 + (z - 124) / 2 : 71;
    }

    /**
     * Facing and half are left empty for blocks that have no orientation.
     */
    private void put(int x, int y, int z, String block) {
        put(x, y, z, block, "", "");
    }

    /**
     * Replaces whatever tile is already at that position.
     */
    private void put(int x, int y, int z, String block, String facing, String half) {
        tiles.put(
                new WelveniaVillageLayout.Pos(x, y, z),
                new WelveniaVillageLayout.Tile(block, facing, half));
    }

    /**
     * Bounds are inclusive and each pair must be ascending; when x1>x2, y1>y2 or z1>z2 nothing is
     * placed, which landscape() relies on when top is 63.
     */
    private void fill(int x1, int y1, int z1, int x2, int y2, int z2, String block) {
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    put(x, y, z, block);
                }
            }
        }
    }

    // Only replaces tiles that were already placed.
    private void air(int x1, int y1, int z1, int x2, int y2, int z2) {
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    // Positions never written stay absent instead of gaining an air entry, so a
                    // clearing step only has an effect after the blocks it should remove have been
                    // placed.
                    if (tiles.containsKey(
                            new WelveniaVillageLayout.Pos(x, y, z))) {
                        put(x, y, z, "air");
                    }
                }
            }
        }
    }

    private void path(int startX, int startZ, int endX, int endZ, int halfWidth) {
        // The step count is the larger axis distance, so every step moves at most one block along
        // each axis; e.g. path(0,-12,0,186,4) samples 199 centres and stamps a 9x9 square at each.
        int max = Math.max(Math.abs(endX - startX), Math.abs(endZ - startZ));
        for (int step = 0; step <= max; step++) {
            // The guard avoids 0/0 when start and end coincide, so a single square is stamped.
            double t = max == 0 ? 0.0 : step / (double) max;
            int x = (int) Math.round(startX + (endX - startX) * t);
            int z = (int) Math.round(startZ + (endZ - startZ) * t);
            for (int px = x - halfWidth; px <= x + halfWidth; px++) {
                for (int pz = z - halfWidth; pz <= z + halfWidth; pz++) {
                    // The surface follows floor(), so roads climb the ramp between z=125 and
                    // z=140.
                    int floor = floor(pz);
                    put(px, floor, pz,
                            (px + pz) % 11 == 0
                                    ? "polished_andesite" : "stone_bricks");
                    // A stair replaces the surface wherever the ground is higher than one block
                    // back in z, e.g. z=126 (64 vs 63) gets a stair but z=127 (64 vs 64) does not,
                    // giving a stair every other block up to z=140.
                    if (floor > floor(pz - 1)) {
                        put(px, floor, pz, "stone_brick_stairs", "south", "");
                    }
                    // Clears four blocks of headroom, but only where something was already placed.
                    air(px, floor + 1, pz, px, floor + 4, pz);
                }
            }
        }
    }

    private void lamp(int x, int z) {
        // The post replaces the ground block at floor(z) and rises three wall blocks to a lantern
        // at floor+4.
        int floor = floor(z);
        put(x, floor, z, "polished_blackstone_bricks");
        fill(x, floor + 1, z, x, floor + 3, z, "polished_blackstone_wall");
        put(x, floor + 4, z, "lantern");
    }

    private void bed(int x, int y, int z) {
        // The foot sits at z and the head at z-1, so the bed occupies two positions along z.
        put(x, y, z, "red_bed", "north", "foot");
        put(x, y, z - 1, "red_bed", "north", "head");
    }

    private void door(int x, int y, int z) {
        // Two-wide double door: the left half at x, the right half at x+1, each with a lower block
        // at y and an upper one at y+1.
        for (int side = 0; side < 2; side++) {
            String half = side == 0 ? "left" : "right";
            put(x + side, y, z, "dark_oak_door", "south", "lower_" + half);
            put(x + side, y + 1, z, "dark_oak_door", "south", "upper_" + half);
        }
    }

    private void landscape() {
        for (int x = MIN_X; x <= MAX_X; x++) {
            for (int z = MIN_Z; z <= MAX_Z; z++) {
                // Between z=125 and 145 only the strip |x|<=11 follows the rising floor, so the
                // ground outside the bridge lane stays at 63.
                int top = z > 124 && z < 146 && Math.abs(x) > 11 ? 63 : floor(z);
                // Stone fills under raised ground from y=63 to one below top; when top is 63, this
                // places nothing.
                fill(x, 63, z, x, top - 1, z, "stone");
                // Below z=125 the surface is gravel speckled with coarse dirt; beyond that, it is
                // basalt when |x|>55 and polished deepslate otherwise.
                put(x, top, z,
                        z < 125
                                ? (x * 7 + z * 3) % 19 == 0
                                ? "coarse_dirt" : "gravel"
                                : Math.abs(x) > 55
                                ? "basalt" : "polished_deepslate");
                if (Math.abs(x) == MAX_X || z == MIN_Z || z == MAX_Z) {
                    fill(x, top + 1, z, x, top + 2, z, "cobbled_deepslate");
                }
            }
        }
        // Roads are drawn after the terrain so their surface and headroom clearing apply on top of
        // it; this main road spans z=-16 to 190 once its half-width is included.
        path(0, -12, 0, 186, 4);
        path(-70, 0, -70, 121, 2);
        path(67, 0, 67, 121, 2);
        for (int z : new int[]{1, 49, 88, 121}) {
            path(-91, z, 91, z, 2);
        }
        // These two spurs run to x=±35 at z=106, the ward story points.
        path(-35, 106, 0, 106, 2);
        path(0, 106, 35, 106, 2);
        // Lamp rows fall at z=13, 32, 51, 70, 89 and 108, because the next value, 127, exceeds
        // 119; that gives twelve lamps in total.
        for (int z = 13; z <= 119; z += 19) {
            for (int x : new int[]{-26, 24}) {
                lamp(x, z);
            }
        }
        for (int z : new int[]{150, 169}) {
            for (int x : new int[]{-19, 19}) {
                lamp(x, z);
            }
        }
    }

    private void tower(int centerX, int centerZ, int topY) {
        // Every column of the 11x11 square gets the top slab at topY, but only the perimeter gets
        // walls from 64 up, leaving the inside hollow.
        for (int x = centerX - 5; x <= centerX + 5; x++) {
            for (int z = centerZ - 5; z <= centerZ + 5; z++) {
                if (Math.abs(x - centerX) == 5 || Math.abs(z - centerZ) == 5) {
                    fill(x, 64, z, x, topY, z, "deepslate_bricks");
                }
                put(x, topY, z, "polished_blackstone_bricks");
                if (Math.abs(x - centerX) == 5 || Math.abs(z - centerZ) == 5) {
                    // Crenels go only where (x+z)%3 is not 0; the four corner lanterns at topY+2
                    // are placed regardless.
                    if ((x + z) % 3 != 0) {
                        put(x, topY + 1, z, "deepslate_brick_wall");
                    }
                }
            }
        }
        for (int x : new int[]{centerX - 5, centerX + 5}) {
            for (int z : new int[]{centerZ - 5, centerZ + 5}) {
                put(x, topY + 2, z, "lantern");
            }
        }
    }

    private void battlements() {
        // End walls at z=-9 and z=124 leave a gap where |x|<=9 for the main road. Their cap is at
        // 71, with crenels on every x not divisible by 3.
        for (int x = -92; x <= 92; x++) {
            for (int z : new int[]{-9, 124}) {
                if (Math.abs(x) > 9) {
                    fill(x, 64, z, x, 70, z, "deepslate_bricks");
                    put(x, 71, z, "polished_blackstone_bricks");
                    if (x % 3 != 0) {
                        put(x, 72, z, "deepslate_brick_wall");
                    }
                }
            }
        }
        // Side walls at x=±93 are one block lower than the end walls: cap at 70, crenels at 71.
        for (int x : new int[]{-93, 93}) {
            for (int z = -9; z <= 124; z++) {
                fill(x, 64, z, x, 69, z, "deepslate_bricks");
                put(x, 70, z, "polished_blackstone_bricks");
                if (z % 3 != 0) {
                    put(x, 71, z, "deepslate_brick_wall");
                }
            }
        }
        // Each tower spans 11x11 around its centre, so towers at x=±87 reach x=±92, just inside
        // the side walls.
        for (int x : new int[]{-87, 87}) {
            for (int z : new int[]{-4, 118}) {
                tower(x, z, 77);
            }
        }
        // Gate frames on both end walls: five-deep pillars at x=±10 and a lintel from y=77 to 79
        // bracket the wall gap; the red wool strips hang on the z-3 face.
        for (int z : new int[]{-9, 124}) {
            for (int x : new int[]{-10, 10}) {
                fill(x, 64, z - 2, x, 78, z + 2,
                        "polished_blackstone_bricks");
            }
            fill(-10, 77, z - 2, 10, 79, z + 2, "deepslate_tiles");
            for (int x : new int[]{-9, 9}) {
                fill(x, 69, z - 3, x, 74, z - 3, "red_wool");
                put(x, 75, z - 3, "gilded_blackstone");
            }
        }
    }

    private void house(Building building) {
        int x1 = building.x1;
        int z1 = building.z1;
        int x2 = building.x2;
        int z2 = building.z2;
        int floor = building.floor;
        // An upstairs building gets three extra wall courses, e.g. roofY is 73 instead of 70 on
        // floor 63.
        int roofY = floor + (building.upstairs ? 10 : 7);
        String plank = "dark_oak_planks";
        // The plank floor replaces the ground at y=floor across the whole footprint, walls
        // included.
        fill(x1, floor, z1, x2, floor, z2, plank);
        for (int y = floor + 1; y <= roofY; y++) {
            // The lowest two courses use a different block from the rest of the wall.
            String wall = y <= floor + 2
                    ? "polished_deepslate" : "stone_bricks";
            fill(x1, y, z1, x2, y, z1, wall);
            fill(x1, y, z2, x2, y, z2, wall);
            fill(x1, y, z1, x1, y, z2, wall);
            fill(x2, y, z1, x2, y, z2, wall);
        }
        for (int x : new int[]{x1, x2}) {
            for (int z : new int[]{z1, z2}) {
                fill(x, floor + 1, z, x, roofY + 1, z,
                        "deepslate_bricks");
            }
        }
        // Window pairs repeat every 5 blocks along the z1 and z2 walls while x stays below x2-2;
        // upstairs buildings get a second row at floor+8 to floor+9.
        for (int x = x1 + 3; x < x2 - 2; x += 5) {
            for (int z : new int[]{z1, z2}) {
                fill(x, floor + 3, z, x + 1, floor + 4, z,
                        "orange_stained_glass");
                if (building.upstairs) {
                    fill(x, floor + 8, z, x + 1, floor + 9, z,
                            "orange_stained_glass");
                }
            }
        }
        for (int z = z1 + 3; z < z2 - 2; z += 6) {
            for (int x : new int[]{x1, x2}) {
                fill(x, floor + 3, z, x, floor + 4, z + 1,
                        "orange_stained_glass");
                if (building.upstairs) {
                    fill(x, floor + 8, z, x, floor + 9, z + 1,
                            "orange_stained_glass");
                }
            }
        }
        // Hipped roof rising toward the middle, capped at five steps.
        for (int x = x1 - 1; x <= x2 + 1; x++) {
            for (int z = z1 - 1; z <= z2 + 1; z++) {
                // Height is taken from the distance to the nearest overhang edge, halved and
                // capped at 5. A column 4 in from the overhang gets roofY+4, and the cap is
                // reached once that distance is 10 or more.
                int y = roofY + 2 + Math.min(Math.min(Math.min(x - x1 + 1, x2 + 1 - x),
                        Math.min(z - z1 + 1, z2 + 1 - z)) / 2, 5);
                put(x, y, z, "deepslate_tiles");
                // A second layer below each roof tile keeps the steps from leaving gaps.
                put(x, y - 1, z, "deepslate_tiles");
            }
        }
        // The ceiling sits at roofY, inside the walls, just under the lowest roof layer at
        // roofY+1.
        fill(x1 + 1, roofY, z1 + 1, x2 - 1, roofY, z2 - 1, plank);
        int doorX = building.door();
        // The door replaces wall blocks on the z2 side at floor+1 and floor+2, and glass is placed
        // right above it at floor+3.
        door(doorX, floor + 1, z2);
        fill(doorX, floor + 3, z2, doorX + 1, floor + 3, z2,
                "orange_stained_glass");
        if (building.upstairs) {
            fill(x1 + 1, floor + 5, z1 + 1, x2 - 1, floor + 5, z2 - 1, plank);
            // The stair opening cut into the upper floor is two wide and five long, ending two
            // blocks in from the z2 wall.
            air(x1 + 2, floor + 5, z2 - 6, x1 + 3, floor + 5, z2 - 2);
            // Each step rises one block while moving one toward z1, so the fifth step lands at
            // floor+5 inside the opening; it is placed after the clearing, so it is kept.
            for (int y = 0; y < 5; y++) {
                for (int x = x1 + 2; x <= x1 + 3; x++) {
                    put(x, floor + 1 + y, z2 - 2 - y, "dark_oak_stairs",
                            "north", "");
                }
            }
            // Upstairs beds repeat every 6 blocks of z, each with a barrel two blocks toward x1.
            for (int z = z1 + 4; z < z2 - 6; z += 6) {
                bed(x2 - 3, floor + 6, z);
                put(x2 - 5, floor + 6, z, "barrel");
            }
            put(x2 - 3, floor + 9, z2 - 3, "lantern", "", "hanging");
        } else if (!building.id.equals("ember_forge")) {
            bed(x2 - 3, floor + 1, z1 + 8);
        }
        fill(x1 + 2, floor + 1, z1 + 2, x1 + 3, floor + 2, z1 + 2,
                "bookshelf");
        put(x2 - 3, floor + 1, z2 - 3, "barrel");
        put(x1 + 3, floor + 1, z1 + 4, "crafting_table");
        // The hanging lantern sits one block under the plank above it: the upper floor at floor+5,
        // or the ceiling at floor+7 in single-storey buildings.
        put(x1 + 3, floor + (building.upstairs ? 4 : 6), z1 + 4,
                "lantern", "", "hanging");
        // The table end is clamped to x2-2 to stay inside the wall; for gate_watch, doorX=-13
        // gives a table from -10 to min(-7,-8)=-8.
        fill(doorX + 3, floor + 1, z1 + 3,
                Math.min(x2 - 2, doorX + 5), floor + 1, z1 + 3,
                "dark_oak_slab");
        put(doorX + 3, floor + 1, z1 + 4, "dark_oak_stairs", "north", "");
        // The chimney is placed after the roof and overwrites it; at this corner the roof reaches
        // at most roofY+4, so the top brick at roofY+5 shows above it.
        fill(x1 + 2, roofY + 1, z1 + 2, x1 + 3, roofY + 5, z1 + 3,
                "bricks");
        // With half-width 1, this stub covers z2+1 to z2+4 in front of the door.
        path(doorX, z2 + 2, doorX, z2 + 3, 1);
        // Buildings west of x=-70 connect to the road at x=-70 and those east of x=65 to the road
        // at x=67; the rest run to the main road at x=0, e.g. west_weaver (x2=-74) goes to -70.
        path(doorX, z2 + 3, x2 < -70 ? -70 : x1 > 65 ? 67 : 0,
                z2 + 3, 1);
    }

    private void townDetails() {
        // The paved plaza surrounds the memorial story point at (-16,64,70).
        for (int x = -23; x <= -9; x++) {
            for (int z = 60; z <= 75; z++) {
                put(x, 63, z, "polished_andesite");
            }
        }
        fill(-20, 64, 62, -12, 64, 64, "polished_blackstone_bricks");
        for (int x : new int[]{-19, -16, -13}) {
            fill(x, 65, 63, x, 69, 63, "chiseled_deepslate");
            put(x, 70, 63, "lantern");
        }
        for (int x : new int[]{-23, -9}) {
            fill(x, 64, 68, x, 64, 73, "dark_oak_stairs");
        }

        // Forge fixtures sit inside the ember_forge footprint; the brick chimney rises to y=80
        // with a campfire on top.
        fill(-62, 64, 26, -58, 66, 29, "bricks");
        put(-60, 64, 30, "blast_furnace", "south", "");
        put(-56, 64, 30, "anvil");
        put(-54, 64, 27, "smithing_table");
        fill(-62, 67, 26, -60, 80, 28, "bricks");
        put(-61, 81, 27, "campfire");

        // The four beds stand inside the refuge_infirmary footprint.
        for (int x : new int[]{33, 55}) {
            for (int z : new int[]{56, 70}) {
                bed(x, 64, z);
                put(x - 2, 64, z, "barrel");
            }
        }

        // Stone rim, water basin one block inside it, fence posts at the four corners, and a tiled
        // canopy at y=69.
        fill(19, 64, 48, 25, 64, 54, "stone_bricks");
        fill(20, 64, 49, 24, 64, 53, "water");
        for (int x : new int[]{19, 25}) {
            for (int z : new int[]{48, 54}) {
                fill(x, 65, z, x, 68, z, "dark_oak_fence");
            }
        }
        fill(18, 69, 47, 26, 69, 55, "deepslate_tiles");

        for (int x = 32; x <= 57; x++) {
            for (int z = 82; z <= 86; z++) {
                // Every cell whose x+z is a multiple of 5 becomes water and the rest farmland.
                put(x, 63, z, (x + z) % 5 == 0 ? "water" : "farmland");
            }
        }
        for (int x = 32; x <= 57; x++) {
            for (int z = 82; z <= 86; z++) {
                // The same test as the loop above, so wheat is planted only on the farmland cells.
                if ((x + z) % 5 != 0) {
                    put(x, 64, z, "wheat");
                }
            }
        }

        // Shrines at x=±35 stand just short of the ward story points at z=106.
        for (int x : new int[]{-35, 35}) {
            fill(x - 3, 63, 100, x + 3, 63, 104,
                    "polished_blackstone_bricks");
            fill(x - 1, 64, 101, x + 1, 66, 103,
                    "polished_blackstone_bricks");
            put(x, 67, 102, "shroomlight");
            put(x, 68, 102, "iron_bars");
            for (int dx : new int[]{-3, 3}) {
                fill(x + dx, 64, 102, x + dx, 68, 102,
                        "polished_blackstone_wall");
            }
        }
    }

    private void bridgeAndForecourt() {
        // Parapets at x=±10 run from y=63 up to floor(z) and follow the ramp; z values divisible
        // by 5 get a lantern above them.
        for (int z = 125; z <= 146; z++) {
            for (int x : new int[]{-10, 10}) {
                int floor = floor(z);
                fill(x, 63, z, x, floor, z, "deepslate_bricks");
                fill(x, floor + 1, z, x, floor + 2, z,
                        "polished_blackstone_wall");
                if (z % 5 == 0) {
                    put(x, floor + 3, z, "lantern");
                }
            }
        }
        for (int z : new int[]{127, 135, 143}) {
            fill(-9, 63, z, 9, 64, z + 1, "deepslate_bricks");
        }

        // The supply shelter stands on the raised ground at y=71, east of the main road.
        fill(8, 71, 148, 26, 71, 163, "dark_oak_planks");
        for (int x : new int[]{8, 26}) {
            for (int z : new int[]{148, 163}) {
                fill(x, 72, z, x, 78, z, "stripped_dark_oak_log");
            }
        }
        fill(7, 79, 147, 27, 80, 164, "deepslate_tiles");
        put(11, 72, 150, "crafting_table");
        put(13, 72, 150, "smithing_table");
        put(15, 72, 150, "anvil");
        put(24, 72, 151, "barrel");
        put(24, 78, 160, "lantern", "", "hanging");

        // These spurs link the main road to the shelter and to the war record approach at
        // (14,72,175).
        path(0, 159, 18, 159, 2);
        path(0, 175, 14, 175, 2);
        for (int x : new int[]{-29, 29}) {
            fill(x, 72, 170, x, 83, 170, "deepslate_bricks");
            fill(x - 2, 82, 169, x + 2, 83, 171,
                    "polished_blackstone_bricks");
            put(x, 84, 170, "lantern");
        }
        for (int x : new int[]{-68, 68}) {
            for (int z = 155; z <= 260; z += 25) {
                // floorMod keeps the added height between 0 and 5: z=155 gives 10, z=180 gives 5
                // and z=205 gives 6.
                int height = 5 + Math.floorMod(z, 6);
                fill(x - 3, 72, z - 3, x + 3, 72 + height, z + 3,
                        "cracked_deepslate_bricks");
                fill(x - 4, 72 + height, z - 4, x + 4, 73 + height, z + 4,
                        "polished_blackstone_bricks");
            }
        }
    }

    private void warCourt() {
        // Floor with two rings around the arena centre.
        for (int x = -46; x <= 46; x++) {
            for (int z = 179; z <= 274; z++) {
                // Distance is measured from the arena centre (0,225); tiles within 0.6 of radius
                // 19 or 33 form the rings, e.g. (0,206) and (19,225) both lie on the inner ring.
                double dist = Math.hypot(x, z - 225);
                String block = Math.abs(dist - 19) < 0.6
                        || Math.abs(dist - 33) < 0.6
                        ? "polished_andesite" : "polished_blackstone_bricks";
                // The cracked speckle overrides ring tiles too.
                if ((x * 17 + z * 13) % 79 == 0) {
                    block = "cracked_polished_blackstone_bricks";
                }
                put(x, 71, z, block);
            }
        }

        for (int x = -46; x <= 46; x++) {
            for (int z : new int[]{179, 274}) {
                // The wall at z=179 leaves a gap where |x|<=10 for the entrance road; the wall at
                // z=274 is solid.
                if (z == 274 || Math.abs(x) > 10) {
                    fill(x, 72, z, x, 80, z, "deepslate_bricks");
                    put(x, 81, z, "polished_blackstone_brick_slab");
                }
            }
        }
        for (int x : new int[]{-46, 46}) {
            for (int z = 179; z <= 274; z++) {
                fill(x, 72, z, x, 80, z, "deepslate_bricks");
                put(x, 81, z, "polished_blackstone_brick_slab");
            }
        }
        // Pillars at x=±43 stand outside the cleared arena box; their caps overlap the top of the
        // basalt shafts.
        for (int x : new int[]{-43, 43}) {
            for (int z : new int[]{183, 207, 243, 270}) {
                fill(x - 1, 72, z - 1, x + 1, 89, z + 1,
                        "polished_basalt");
                fill(x - 2, 88, z - 2, x + 2, 90, z + 2,
                        "polished_blackstone_bricks");
                put(x, 91, z, "shroomlight");
            }
        }
        // The back monument at z=270 to 272 lies outside the cleared box, which ends at z=260.
        fill(-4, 72, 270, 4, 74, 272, "polished_blackstone_bricks");
        fill(-1, 75, 271, 1, 94, 272, "gilded_blackstone");
        fill(-7, 87, 271, 7, 88, 272,
                "polished_blackstone_bricks");

        for (int x = -36; x <= 36; x++) {
            for (int z = 187; z <= 260; z++) {
                // Empties the arena() box above the floor, so every position there is either
                // absent from the map or air.
                air(x, 72, z, x, 94, z);
            }
        }
        // This road runs z=172 to 192 through the entrance gap and replaces court floor tiles with
        // road surface.
        path(0, 176, 0, 188, 4);
        // This spur leads to the cooling core story point at (-15,72,263).
        path(0, 264, -15, 264, 2);
        for (int x : new int[]{-39, 39}) {
            for (int z : new int[]{190, 260}) {
                put(x, 71, z, "shroomlight");
            }
        }
    }

    private void clearPoint(WelveniaVillageLayout.StoryPoint point) {
        WelveniaVillageLayout.Pos anchor = point.anchor();
        WelveniaVillageLayout.Pos approach = point.approach();
        // NPC anchors are cleared 3x3 and all other anchors 1x1, each three blocks high.
        int radius = NPC_TARGETS.contains(point.target()) ? 1 : 0;
        // Only the arena target skips anchor clearing; its anchor lies in the space warCourt() has
        // already emptied.
        if (!point.target().endsWith("arena")) {
            air(anchor.x() - radius, anchor.y(), anchor.z() - radius,
                    anchor.x() + radius, anchor.y() + 2,
                    anchor.z() + radius);
        }
        air(approach.x() - 1, approach.y(), approach.z() - 1,
                approach.x() + 1, approach.y() + 2, approach.z() + 1);
        // The lectern is placed after the clearing so that it survives.
        if (CLUE_TARGETS.contains(point.target())) {
            put(anchor.x(), anchor.y(), anchor.z(), "lectern", "south", "");
        }
        // Guarantees a solid block under the approach, e.g. (-11,63,20) under the captain's
        // approach.
        put(approach.x(), approach.y() - 1, approach.z(), "stone_bricks");
    }

    private void build() {
        // Order matters: construction steps overwrite one another where they overlap, and both
        // clearing passes run last so they carve standing room out of everything built before
        // them.
        landscape();
        battlements();
        for (Building building : BUILDINGS) {
            house(building);
        }
        townDetails();
        bridgeAndForecourt();
        warCourt();
        for (WelveniaVillageLayout.StoryPoint point : POINTS) {
            clearPoint(point);
        }
        for (Citizen citizen : CITIZENS) {
            WelveniaVillageLayout.Pos pos = citizen.pos();
            air(pos.x() - 1, pos.y(), pos.z() - 1,
                    pos.x() + 1, pos.y() + 2, pos.z() + 1);
        }
        // Placed after all clearing, so the citizen and story point passes cannot remove it.
        put(RETURN_STONE.x(), RETURN_STONE.y(), RETURN_STONE.z(), "lodestone");
    }

    private WelveniaVarhenLayout() {
    }
}
