/*
 * Builds the harbour map as a table from block position to tile, along with fixed tables of story
 * points and residents. A build runs a fixed series of private passes: coast, streets, homes,
 * quay, lighthouse, basilica and details. Each pass writes through put, fill, clear and road into
 * one insertion-ordered map, where a later write to the same position replaces the earlier tile,
 * so pass order decides what remains. create runs that series and then lays the repair tiles over
 * it, and callers read the result through tiles or placements, look up story points with point,
 * and test positions against the arena box.
 */
package org.welvenia.welvenia;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WelveniaHarborLayout {
    /**
     * Spawn tile at the quay end of the main road; details clears a box around it (x -2 to 2, z 47
     * to 51, y 64 to 67), and the harbor_gate point sits on this same tile.
     */
    public static final WelveniaVillageLayout.Pos ENTRY = new WelveniaVillageLayout.Pos(0, 64, 49);
    /**
     * quay marks this spot with a lodestone; it lies on the stone_bricks strip that coast lays for
     * z 49 to 54.
     */
    public static final WelveniaVillageLayout.Pos RETURN_STONE = new WelveniaVillageLayout.Pos(-7, 64, 48);

    /**
     * Residents built through r always stand at y 64, one above the paving level 63.
     */
    public record Resident(String id, String name, WelveniaVillageLayout.Pos pos, int role, String line, String restored) {}

    /**
     * Builds a story point from two coordinate triples; in the table the first usually sits on a
     * placed feature, such as the lectern at (-38, 64, 28) for harbor_manifest, and the second is
     * a nearby tile.
     */
    private static WelveniaVillageLayout.StoryPoint p(String target, int ax, int ay, int az, int nx, int ny, int nz) {
        return new WelveniaVillageLayout.StoryPoint(target, new WelveniaVillageLayout.Pos(ax, ay, az), new WelveniaVillageLayout.Pos(nx, ny, nz));
    }

    private static Resident r(String id, String name, int x, int z, int role, String line, String restored) {
        return new Resident(id, name, new WelveniaVillageLayout.Pos(x, 64, z), role, line, restored);
    }

    /**
     * point searches these in list order, and details clears a three-tall air column at every
     * approach position.
     */
    public static final List<WelveniaVillageLayout.StoryPoint> POINTS = List.of(
        p("harbor_gate", 0, 64, 49, 0, 64, 49),
        p("harbor_master", -8, 64, 40, -6, 64, 40),
        p("harbor_manifest", -38, 64, 28, -38, 64, 30),
        p("harbor_singer", 18, 64, 20, 18, 64, 23),
        p("harbor_stage", 24, 64, 17, 24, 64, 19),
        p("harbor_healer", -34, 64, -8, -34, 64, -5),
        p("harbor_offerings", 1, 64, -24, 1, 64, -22),
        p("harbor_keeper", 65, 77, 22, 63, 77, 22),
        p("harbor_beacon", 65, 77, 16, 63, 77, 18),
        p("harbor_procession", 0, 64, -45, 0, 64, -43),
        p("harbor_vows", 0, 64, -66, 0, 64, -64),
        p("ivelia_arena", 0, 64, -110, 0, 64, -88),
        p("harbor_reclaimed", 0, 64, -136, 0, 64, -134)
    );

    /**
     * details clears y 64 to 66 at each resident's x and z, so a resident inside a house keeps
     * standing room even if a wall or furniture pass wrote there first.
     */
    public static final List<Resident> RESIDENTS = List.of(
        r("sailor", "배를 기다리는 선원", -17, 45, 4, "성당의 종이 울리면 바다로 나갈 엄두가 나질 않아요.", "닻을 올릴 준비를 하고 있어요. 바다로 나갈 수 있겠어요."),
        r("fishmonger", "생선 상인", 35, 37, 1, "가수도 치유사도 예전 같지 않아요. 성녀의 축복을 받은 뒤부터요.", "오늘은 무대에서 노래가 들리네요. 손님들도 돌아왔어요."),
        r("carpenter", "항구의 목수", -55, 15, 2, "매일 잡던 망치인데… 못 하나 제대로 박을 수가 없어요.", "손이 다시 기억해요. 항구의 배부터 고칠 겁니다."),
        r("child", "광장의 아이", 12, 29, 3, "리아 언니가 다시 노래할 수 있을까요?", "이 노래 알아요! 엄마랑 같이 들었던 노래예요."),
        r("nurse", "진료소 조수", -43, 0, 7, "마렌 선생님은 밤새 환자를 돌보세요. 힘이 돌아오지 않아도요.", "오늘은 환자들이 웃고 있어요. 선생님도 오랜만에 쉬셨고요."),
        r("watch", "성당 길의 경비병", -9, -39, 5, "등대지기가 성녀에 대해 무언가 알고 있소. 동쪽 계단으로 가보시오.", "성당의 가시가 사라졌소. 항구에 평온이 돌아왔군."),
        r("baker", "빵집 주인", 36, 0, 1, "따뜻한 빵이라도 가져가세요. 여기에는 아직 살아가는 사람들이 있어요.", "오늘은 노래에 맞춰 반죽을 했어요. 꼭 다시 들러요."),
        r("netmaker", "그물 손질하는 주민", -28, 48, 3, "부두 남쪽은 바다예요. 북쪽 길을 따라가면 광장이 나와요.", "찢어진 그물을 손질했어요. 내일은 배가 나갈 수 있겠죠.")
    );

    /**
     * A put on an existing position replaces the tile but keeps the position's first place in the
     * order, so placements lists positions in the order they were first written.
     */
    private final LinkedHashMap<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> tiles = new LinkedHashMap<>();

    /**
     * The passes must run in this order: coast lays all the ground, the middle passes repave and
     * clear on top of it, and details runs last so its clearings win over every earlier block.
     */
    static WelveniaHarborLayout createLegacy() {
        WelveniaHarborLayout world = new WelveniaHarborLayout();
        world.coast();
        world.streets();
        world.homes();
        world.quay();
        world.lighthouse();
        world.basilica();
        world.details();
        return world;
    }

    /**
     * Repair tiles go in after the full build through putAll, so at any position shared with the
     * base layout the repair tile replaces it.
     */
    public static WelveniaHarborLayout create() {
        WelveniaHarborLayout world = createLegacy();
        world.tiles.putAll(WelveniaHarborRepairs.tiles());
        return world;
    }

    /**
     * Linear scan of POINTS that returns the first match, or null for an unknown id, so callers
     * must check the result.
     */
    public static WelveniaVillageLayout.StoryPoint point(String id) {
        return POINTS.stream().filter(point -> point.target().equals(id)).findFirst().orElse(null);
    }

    /**
     * Axis-aligned box around the round basilica floor centred on (0, -110): x within 21 of the
     * axis, z from -130 to -86, y from 63 to 70. For example (10, 64, -100) is inside, while (0,
     * 64, -84) is outside by z.
     */
    public static boolean arena(double x, double y, double z) {
        return Math.abs(x) <= 21 && z <= -86 && z >= -130 && y >= 63 && y <= 70;
    }

    /**
     * A read-only view of the live map, not a copy, so it reflects any later writes to this
     * instance.
     */
    public Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> tiles() {
        return Collections.unmodifiableMap(tiles);
    }

    /**
     * Unlike tiles, this builds a new list on each call, in the map's insertion order.
     */
    public List<WelveniaVillageLayout.Placement> placements() {
        return tiles.entrySet().stream().map(entry -> new WelveniaVillageLayout.Placement(entry.getKey(), entry.getValue())).toList();
    }

    private void put(int x, int y, int z, String block) {
        tiles.put(new WelveniaVillageLayout.Pos(x, y, z), new WelveniaVillageLayout.Tile(block));
    }

    /**
     * Passes two extra strings to Tile; callers here give pairs such as "south" with an empty
     * value, or an empty key with "hanging".
     */
    private void put(int x, int y, int z, String block, String key, String value) {
        tiles.put(new WelveniaVillageLayout.Pos(x, y, z), new WelveniaVillageLayout.Tile(block, key, value));
    }

    /**
     * Bounds are inclusive and each axis counts only upward, so the first corner must be the low
     * one, and a reversed range writes nothing. For example, fill(0, 63, 0, 2, 63, 1, b) writes 3
     * × 1 × 2 = 6 tiles.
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

    /**
     * Clearing writes air tiles instead of removing entries, so cleared positions still appear in
     * tiles and placements and override blocks from earlier passes.
     */
    private void clear(int x1, int y1, int z1, int x2, int y2, int z2) {
        fill(x1, y1, z1, x2, y2, z2, "air");
    }

    // Deterministic non-negative hash used to scatter block variants.
    private int mix(int x, int z) {
        // The multiplications may wrap around, and the mask drops the sign bit, so the callers' %
        // 9 and % 8 give only 0 to 8 and 0 to 7. At (0, 0) both products are zero, leaving 0xbc =
        // 188, and 188 % 9 = 8, so that tile stays grass_block.
        return (x * 73428767 ^ z * 912931 ^ 0xbc) & 0x7fffffff;
    }

    /**
     * Every column from x -108 to 108 and z -157 to 113 gets ground. From z 55 on it is sea, with
     * a sand bed at 58, water from 59 to 62 and air at 63; land keeps dirt from 60 to 62 under a
     * surface at 63.
     */
    private void coast() {
        for (int x = -108; x <= 108; x++) {
            for (int z = -157; z <= 113; z++) {
                if (z >= 55) {
                    put(x, 58, z, "sand");
                    fill(x, 59, z, x, 62, z, "water");
                    put(x, 63, z, "air");
                } else {
                    fill(x, 60, z, x, 62, z, "dirt");
                    // z 49 to 54 becomes a stone_bricks strip; elsewhere, columns where mix gives
                    // a multiple of 9 become coarse_dirt.
                    put(x, 63, z, z >= 49 ? "stone_bricks" : mix(x, z) % 9 == 0 ? "coarse_dirt" : "grass_block");
                }
            }
        }
        // Side walls at x -97 and 97 run from z -154 to 51. Java's % also gives 0 for negative
        // multiples, so lantern posts stand every 13 blocks, at z -143, -130 and so on up to 39.
        for (int z = -154; z <= 51; z++) {
            for (int x : new int[] {-97, 97}) {
                fill(x, 64, z, x, 66, z, "stone_bricks");
                if (z % 13 == 0) {
                    fill(x, 67, z, x, 69, z, "stone_brick_wall");
                    put(x, 70, z, "lantern");
                }
            }
        }
        // Back wall along z -154, with a slab on top wherever x is a multiple of 13.
        for (int x = -97; x <= 97; x++) {
            fill(x, 64, -154, x, 66, -154, "stone_bricks");
            if (x % 13 == 0) put(x, 67, -154, "stone_brick_slab");
        }
        // Sea wall: mossy bricks fill the water depth along z 54, and a three-wide stone_bricks
        // walk at 63 covers z 52 to 54.
        fill(-96, 59, 54, 96, 62, 54, "mossy_stone_bricks");
        fill(-96, 63, 52, 96, 63, 54, "stone_bricks");
    }

    /**
     * Unlike fill, the corners may come in any order because the loops use min and max. Each
     * column is repaved at 63, with mix choosing mossy bricks where it gives a multiple of 8, and
     * cleared from 64 to 66 for walking room.
     */
    private void road(int x1, int z1, int x2, int z2) {
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                put(x, 63, z, mix(x, z) % 8 == 0 ? "mossy_stone_bricks" : "stone_bricks");
                clear(x, 64, z, x, 66, z);
            }
        }
    }

    /**
     * Roads go down before homes, so a house's clear and floor overwrite any road tiles inside its
     * footprint; house itself adds a short path from each door.
     */
    private void streets() {
        road(-4, 51, 4, -49);
        road(-61, 31, 54, 35);
        road(-24, -14, -19, 45);
        road(-51, 11, 49, 15);
        road(-24, -19, 4, -14);
        road(43, 16, 49, 34);
        road(-4, -48, 4, -53);
        // The plaza floor is written after the main road, so it replaces that road's paving from z
        // 17 to 40.
        for (int x = -11; x <= 11; x++) {
            for (int z = 17; z <= 40; z++) put(x, 63, z, "polished_andesite");
        }
        for (int x : new int[] {-9, 9}) {
            for (int z : new int[] {18, 37}) {
                put(x, 64, z, "moss_block");
                put(x, 65, z, "azalea");
            }
        }
    }

    /**
     * Inside, the order matters: the box is cleared first, then walls and corner logs go up, the
     * door gap is cut in the z2 wall with a three-long path outside it, and windows, ceiling, roof
     * and furniture come last.
     */
    private void house(int x1, int z1, int x2, int z2, String wall, String roof) {
        clear(x1, 64, z1, x2, 85, z2);
        fill(x1, 63, z1, x2, 63, z2, "spruce_planks");
        for (int y = 64; y <= 69; y++) {
            fill(x1, y, z1, x2, y, z1, wall);
            fill(x1, y, z2, x2, y, z2, wall);
            fill(x1, y, z1, x1, y, z2, wall);
            fill(x2, y, z1, x2, y, z2, wall);
        }
        for (int x : new int[] {x1, x2}) {
            for (int z : new int[] {z1, z2}) fill(x, 64, z, x, 70, z, "stripped_spruce_log");
        }
        // Java integer division truncates toward zero, so house(-49, -18, -26, 8, ...) gives
        // centerX -37 and a door spanning x -38 to -36.
        int centerX = (x1 + x2) / 2;
        clear(centerX - 1, 64, z2, centerX + 1, 67, z2);
        road(centerX - 1, z2 + 1, centerX + 1, z2 + 3);
        // Windows are two wide at y 66 to 67 on both z walls, starting at x1 + 3 and repeating
        // every 5 while x stays below x2 - 2; for x1 -47 and x2 -19 that gives x -44, -39, -34,
        // -29 and -24.
        for (int x = x1 + 3; x < x2 - 2; x += 5) {
            for (int z : new int[] {z1, z2}) fill(x, 66, z, x + 1, 67, z, "glass_pane");
        }
        fill(x1, 70, z1, x2, 70, z2, "spruce_planks");
        // Each step moves one column in from both sides and one block up, and each row runs one
        // past z1 and z2 as an overhang. For x1 -47 and x2 -19, steps 0 to 15 start at x -48 and
        // -18 at y 71, and the two sides meet at x -33, y 86.
        for (int step = 0; step <= (x2 - x1) / 2 + 1; step++) {
            for (int side : new int[] {-1, 1}) {
                int x = side < 0 ? x1 - 1 + step : x2 + 1 - step;
                fill(x, 71 + step, z1 - 1, x, 71 + step, z2 + 1, roof);
            }
        }
        // Furniture is placed after the roof, on floor level 64 or hanging under the ceiling at
        // 69.
        put(x1 + 2, 69, z1 + 2, "lantern", "", "hanging");
        put(x2 - 2, 69, z2 - 2, "lantern", "", "hanging");
        fill(x1 + 2, 64, z1 + 2, x1 + 4, 64, z1 + 3, "spruce_slab");
        put(x2 - 2, 64, z1 + 2, "barrel");
        put(x2 - 3, 64, z1 + 2, "crafting_table");
    }

    /**
     * Several hard-coded furniture tiles here match story point positions: the lecterns at (-38,
     * 64, 28) and (1, 64, -24), and the note block at (24, 64, 17).
     */
    private void homes() {
        house(-47, 22, -19, 43, "white_terracotta", "dark_oak_planks");
        fill(-45, 64, 24, -45, 67, 36, "bookshelf");
        put(-38, 64, 28, "lectern", "south", "");
        house(-49, -18, -26, 8, "calcite", "dark_prismarine");
        for (int x : new int[] {-45, -39, -30}) {
            // Each bed takes two tiles, with the head at z -14 and the foot at z -13.
            put(x, 64, -14, "white_bed", "south", "head");
            put(x, 64, -13, "white_bed", "south", "foot");
        }
        fill(-47, 64, -3, -45, 64, -3, "brewing_stand");
        put(-34, 64, -14, "flower_pot");
        house(27, -19, 49, 9, "bricks", "spruce_planks");
        put(30, 64, -15, "smoker", "south", "");
        put(31, 64, -15, "furnace", "south", "");
        house(-75, -12, -55, 9, "stone_bricks", "spruce_planks");
        put(-72, 64, -9, "smithing_table");
        put(-58, 64, -9, "anvil");
        house(57, 32, 79, 48, "white_terracotta", "dark_prismarine");
        // x takes the values 28, 35 and 42, giving three stalls of barrels with fence sides and a
        // wool awning at y 67; only the first stall's awning is white.
        for (int x = 28; x <= 43; x += 7) {
            fill(x, 64, 36, x + 4, 64, 37, "barrel");
            for (int z = 35; z <= 39; z++) {
                put(x - 1, 64, z, "oak_fence");
                put(x + 5, 64, z, "oak_fence");
            }
            fill(x - 1, 67, 35, x + 5, 67, 39, x == 28 ? "white_wool" : "cyan_wool");
        }
        // Open stage: a plank floor from x 13 to 31 and z 14 to 25, a two-high back wall on z 14,
        // lantern posts at both ends, and rows of stair seating at z 28 and 31.
        fill(13, 63, 14, 31, 63, 25, "spruce_planks");
        fill(13, 64, 14, 31, 65, 14, "spruce_planks");
        for (int x : new int[] {13, 31}) {
            fill(x, 64, 14, x, 70, 14, "stripped_spruce_log");
            put(x, 71, 14, "lantern");
        }
        fill(13, 70, 14, 31, 70, 14, "spruce_slab");
        put(24, 64, 17, "note_block");
        put(27, 64, 17, "jukebox");
        for (int z : new int[] {28, 31}) fill(16, 64, z, 27, 64, z, "spruce_stairs");
        fill(-5, 63, -28, 5, 63, -21, "smooth_quartz");
        put(1, 64, -24, "lectern", "south", "");
        put(-2, 64, -26, "note_block");
        put(3, 64, -26, "barrel");
        for (int x : new int[] {-5, 5}) {
            fill(x, 64, -27, x, 68, -27, "polished_blackstone_wall");
            put(x, 69, -27, "soul_lantern");
        }
    }

    /**
     * Three piers, seven wide, run over the sea from z 55 to 92; posts stand four blocks either
     * side of each centre at z 57, 65, 73, 81 and 89, reaching down to y 59.
     */
    private void quay() {
        for (int centerX : new int[] {-54, -4, 47}) {
            fill(centerX - 3, 63, 55, centerX + 3, 63, 92, "spruce_planks");
            for (int z = 57; z <= 91; z += 8) {
                for (int dx : new int[] {-4, 4}) {
                    fill(centerX + dx, 59, z, centerX + dx, 65, z, "stripped_spruce_log");
                    put(centerX + dx, 66, z, "lantern");
                }
            }
            for (int z : new int[] {59, 82}) put(centerX + 2, 64, z, "barrel");
        }
        // Each hull spans the centre x ± 5 and z ± 15, so both ships fit between the piers without
        // overlapping them.
        ship(-27, 80);
        ship(25, 85);
        put(RETURN_STONE.x(), RETURN_STONE.y(), RETURN_STONE.z(), "lodestone");
    }

    private void ship(int centerX, int centerZ) {
        for (int dz = -15; dz <= 15; dz++) {
            // Half-width is 5 for |dz| up to 7, 4 from 8 to 11, and 2 from 12 to 15, which narrows
            // the hull toward both ends.
            int width = Math.abs(dz) > 11 ? 2 : Math.abs(dz) > 7 ? 4 : 5;
            fill(centerX - width, 61, centerZ + dz, centerX + width, 62, centerZ + dz, "dark_oak_planks");
            fill(centerX - width, 63, centerZ + dz, centerX + width, 63, centerZ + dz, "spruce_planks");
            put(centerX - width, 64, centerZ + dz, "dark_oak_fence");
            put(centerX + width, 64, centerZ + dz, "dark_oak_fence");
        }
        fill(centerX, 64, centerZ, centerX, 83, centerZ, "stripped_spruce_log");
        fill(centerX - 8, 80, centerZ, centerX + 8, 80, centerZ, "spruce_fence");
        // Sail on the row at centerZ + 1: (79 - y) / 5 is 0 for y 75 to 79 and 1 for y 70 to 74,
        // so the upper half reaches |dx| 7 and the lower half |dx| 6, with the dx 0 column left
        // open.
        for (int y = 70; y <= 79; y++) {
            for (int dx = -7; dx <= 7; dx++) {
                if (Math.abs(dx) <= 7 - (79 - y) / 5 && dx != 0) put(centerX + dx, y, centerZ + 1, "white_wool");
            }
        }
        fill(centerX - 3, 64, centerZ + 8, centerX + 3, 66, centerZ + 13, "dark_oak_planks");
        fill(centerX - 3, 67, centerZ + 8, centerX + 3, 67, centerZ + 13, "spruce_slab");
        put(centerX - 2, 64, centerZ - 9, "barrel");
        put(centerX + 2, 64, centerZ - 8, "barrel");
    }

    /**
     * The interior is cleared before the walls go up, so the tower is hollow; the wall rings at y
     * 65, 70 and 75, where y % 5 is 0, are dark_prismarine bands.
     */
    private void lighthouse() {
        fill(60, 63, 12, 73, 63, 27, "stone_bricks");
        clear(61, 64, 13, 72, 92, 26);
        for (int y = 64; y <= 75; y++) {
            for (int x = 60; x <= 73; x++) {
                for (int z = 12; z <= 27; z++) {
                    if (x == 60 || x == 73 || z == 12 || z == 27) put(x, y, z, y % 5 == 0 ? "dark_prismarine" : "calcite");
                }
            }
        }
        // The gallery floor at y 76 overhangs the walls by one on every side, with a wall parapet
        // at 77 around its edge.
        fill(59, 76, 11, 74, 76, 28, "stone_bricks");
        for (int x = 59; x <= 74; x++) {
            for (int z : new int[] {11, 28}) put(x, 77, z, "stone_brick_wall");
        }
        for (int z = 11; z <= 28; z++) {
            for (int x : new int[] {59, 74}) put(x, 77, z, "stone_brick_wall");
        }
        for (int x : new int[] {61, 72}) {
            for (int z : new int[] {13, 26}) fill(x, 77, z, x, 83, z, "quartz_pillar");
        }
        fill(60, 84, 12, 73, 84, 27, "dark_prismarine");
        fill(63, 85, 15, 70, 85, 24, "dark_prismarine");
        fill(67, 77, 17, 69, 78, 19, "chiseled_quartz_block");
        put(68, 79, 18, "sea_lantern");
        put(68, 80, 18, "light_blue_stained_glass");
        // Thirteen steps climb from x 48 at y 63 to x 60 at y 75 across z 17 to 21; each column is
        // filled solid beneath its stair, cleared four high above it, and walled on z 16 and 22.
        for (int step = 0; step <= 12; step++) {
            fill(48 + step, 63, 17, 48 + step, 63 + step, 21, "stone_bricks");
            for (int z = 17; z <= 21; z++) {
                put(48 + step, 63 + step, z, "stone_brick_stairs", "east", "");
                clear(48 + step, 64 + step, z, 48 + step, 67 + step, z);
            }
            for (int z : new int[] {16, 22}) put(48 + step, 64 + step, z, "stone_brick_wall");
        }
        // The top step replaces part of the tower wall at x 60; these clears keep x 59 and 60 open
        // up to y 80 through the gallery floor and parapet, so the climb reaches the landing row
        // at x 61, y 76.
        clear(59, 75, 17, 59, 80, 21);
        clear(60, 76, 17, 60, 80, 21);
        fill(61, 76, 17, 61, 76, 22, "stone_bricks");
    }

    /**
     * Hall from x -32 to 32 and z -144 to -52, cleared up to y 99 with walls from 64 to 84; the
     * wall at z -52 gets a door gap nine wide and eight high.
     */
    private void basilica() {
        clear(-32, 64, -144, 32, 99, -52);
        fill(-32, 63, -144, 32, 63, -52, "polished_deepslate");
        for (int y = 64; y <= 84; y++) {
            fill(-32, y, -144, 32, y, -144, "stone_bricks");
            fill(-32, y, -52, 32, y, -52, "stone_bricks");
            fill(-32, y, -144, -32, y, -52, "stone_bricks");
            fill(32, y, -144, 32, y, -52, "stone_bricks");
        }
        clear(-4, 64, -52, 4, 71, -52);
        // Pillars stand at z -136, -123, -110, -97, -84, -71 and -58 on both sides, each with a
        // hanging soul lantern at z + 1.
        for (int z = -136; z <= -58; z += 13) {
            for (int x : new int[] {-30, 30}) {
                fill(x, 64, z, x, 85, z, "quartz_pillar");
                put(x, 79, z + 1, "soul_lantern", "", "hanging");
            }
        }
        // Side windows start at z -135 and repeat every 14 up to -65; each is five long and spans
        // y 70 to 81, replacing wall tiles.
        for (int z = -135; z <= -59; z += 14) {
            for (int x : new int[] {-32, 32}) fill(x, 70, z, x, 81, z + 4, "green_stained_glass");
        }
        // Towers seven square around x -26 and 26 stand across the front wall from z -56 to -50,
        // rise to y 91, and have a cap one block wider at 92.
        for (int x : new int[] {-26, 26}) {
            fill(x - 3, 64, -56, x + 3, 91, -50, "stone_bricks");
            fill(x - 4, 92, -57, x + 4, 92, -49, "dark_prismarine");
            put(x, 93, -53, "soul_lantern");
        }
        // Roof ribs two deep every 14 z from -141: each side climbs 13 columns inward from x ±31
        // to ±19, rising one block every two columns from y 85 to 91.
        for (int z = -141; z <= -57; z += 14) {
            for (int side : new int[] {-1, 1}) {
                for (int step = 0; step < 13; step++) {
                    fill(side < 0 ? -31 + step : 31 - step, 85 + step / 2, z, side < 0 ? -31 + step : 31 - step, 85 + step / 2, z + 1, "polished_deepslate");
                }
            }
        }
        fill(-32, 85, -144, -25, 85, -52, "deepslate_tiles");
        fill(25, 85, -144, 32, 85, -52, "deepslate_tiles");
        for (int z = -140; z <= -56; z++) {
            for (int x = -4; x <= 4; x++) put(x, 63, z, "smooth_quartz");
        }
        // Round floor with radius 22 centred on (0, -110), where tiles within 0.65 of distance 20
        // form a sea_lantern ring. The rest use the integer squared distance: the centre has 0, a
        // multiple of 13, so it becomes mossy_stone_bricks. This runs after the aisle, so it
        // replaces the quartz from z -132 to -86.
        for (int x = -23; x <= 23; x++) {
            for (int z = -132; z <= -86; z++) {
                double distance = Math.hypot(x, z + 110);
                if (distance <= 22) {
                    put(x, 63, z, Math.abs(distance - 20) < 0.65 ? "sea_lantern" : (x * x + (z + 110) * (z + 110)) % 13 == 0 ? "mossy_stone_bricks" : "polished_blackstone_bricks");
                }
            }
        }
        for (int z : new int[] {-61, -69}) {
            for (int side : new int[] {-1, 1}) fill(side < 0 ? -24 : 10, 64, z, side < 0 ? -10 : 24, 64, z, "dark_oak_stairs");
        }
        // Cross wall at z -78 up to y 74; its middle gap from x -4 to 4 is cleared to 71 and then
        // filled with tinted glass up to 68, leaving 69 to 71 open.
        for (int x = -32; x <= 32; x++) fill(x, 64, -78, x, 74, -78, "stone_bricks");
        clear(-4, 64, -78, 4, 71, -78);
        fill(-4, 64, -78, 4, 68, -78, "tinted_glass");
        put(0, 64, -45, "lectern", "south", "");
        // Ring of sea lanterns whose distance from (0, -66) is within 0.65 of 3, around the
        // harbor_vows point.
        for (int x = -3; x <= 3; x++) {
            for (int z = -69; z <= -63; z++) if (Math.abs(Math.hypot(x, z + 66) - 3) < 0.65) put(x, 63, z, "sea_lantern");
        }
        // Altar pad at the back of the hall, holding the lectern at (0, 64, -136) for
        // harbor_reclaimed.
        fill(-7, 63, -140, 7, 63, -134, "smooth_quartz");
        put(0, 64, -136, "lectern", "south", "");
        for (int x : new int[] {-7, 7}) {
            put(x, 64, -137, "chiseled_quartz_block");
            put(x, 65, -137, "soul_lantern");
        }
    }

    private void details() {
        // Lamp posts line the main road at x -7 and 7, for z 44, 32 and so on down to -40.
        for (int z = 44; z >= -44; z -= 12) {
            for (int x : new int[] {-7, 7}) {
                fill(x, 64, z, x, 67, z, "stone_brick_wall");
                put(x, 68, z, "lantern");
            }
        }
        // x runs from -85 to 85 in steps of 17; the check skips only x 0, which falls on the main
        // road.
        for (int x = -85; x <= 85; x += 17) {
            for (int z : new int[] {48, -31}) {
                if (Math.abs(x) < 11) continue;
                fill(x, 64, z, x, 67, z, "spruce_fence");
                put(x, 68, z, "lantern");
            }
        }
        // Trees stand at x -84 and 85, for z -130 to 8 every 23. Leaves fill a diamond where |dx|
        // + |dz| < 5 and narrow with height, so dx 0 reaches y 72 while |dx| 3 stops at 69.
        for (int x : new int[] {-84, 85}) {
            for (int z = -130; z <= 28; z += 23) {
                fill(x, 64, z, x, 69, z, "spruce_log");
                for (int y = 67; y <= 72; y++) {
                    for (int dx = -3; dx <= 3; dx++) {
                        for (int dz = -3; dz <= 3; dz++) {
                            if (Math.abs(dx) + Math.abs(dz) < 5 && y - 67 < 6 - Math.abs(dx)) put(x + dx, y, z + dz, "spruce_leaves");
                        }
                    }
                }
            }
        }
        for (WelveniaVillageLayout.StoryPoint point : POINTS) {
            WelveniaVillageLayout.Pos approach = point.approach();
            clear(approach.x(), approach.y(), approach.z(), approach.x(), approach.y() + 2, approach.z());
            // The anchor is also cleared only when the chapter seven catalog lists the target with
            // kind "NPC"; other anchors keep whatever block earlier passes placed there, such as a
            // lectern.
            if (WelveniaChapterSevenCatalog.TARGETS.stream().anyMatch(target -> target.id().equals(point.target()) && target.kind().equals("NPC"))) {
                clear(point.anchor().x(), point.anchor().y(), point.anchor().z(), point.anchor().x(), point.anchor().y() + 2, point.anchor().z());
            }
        }
        for (Resident resident : RESIDENTS) {
            clear(resident.pos().x(), 64, resident.pos().z(), resident.pos().x(), 66, resident.pos().z());
        }
        clear(-2, 64, 47, 2, 67, 51);
    }

    /**
     * Instances come only from createLegacy and create, so every layout has had the full build
     * run.
     */
    private WelveniaHarborLayout() {
    }
}
