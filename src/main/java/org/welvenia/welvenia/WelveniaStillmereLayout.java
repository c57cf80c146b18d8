/*
 * Generates the block map for a walled town and a chapel-style arena, and holds the fixed story
 * points, citizens and bounding-box tests used with it. create() runs build(), which writes the
 * town, then the chapel, then clears space around story points and citizens. Because every write
 * goes through put, a later write at the same position replaces an earlier one, so the order of
 * these steps decides the final blocks. The tiles map is a LinkedHashMap, so placements() lists
 * positions in the order they were first written. Overwriting a key does not move it in that
 * order.
 */
package org.welvenia.welvenia;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welvenia.welvenia.WelveniaVillageLayout.Placement;
import org.welvenia.welvenia.WelveniaVillageLayout.Pos;
import org.welvenia.welvenia.WelveniaVillageLayout.StoryPoint;
import org.welvenia.welvenia.WelveniaVillageLayout.Tile;

public final class WelveniaStillmereLayout {
    /**
     * Inclusive town bounds. town() writes ground at every x,z inside them, and because the x
     * range is symmetric, Math.abs(x) == 79 matches both side edges for the perimeter wall.
     */
    public static final int MIN_X = -79, MAX_X = 79, MIN_Z = -12, MAX_Z = 262;
    public static final Pos ENTRY = new Pos(0, 64, 4);
    public static final Pos RETURN_STONE = new Pos(7, 64, 7);
    public static final Pos ARENA_ENTRY = new Pos(0, 64, 168);

    public record Building(String id, int x1, int z1, int x2, int z2) {
        /**
         * Integer midpoint of the x span, truncated toward zero: the infirmary gives (-62 + -30) /
         * 2 = -46, and the baker gives -107 / 2 = -53. house() puts a two-wide door at this x and
         * x + 1 on the z2 wall.
         */
        public int door() {
            return (x1 + x2) / 2;
        }
    }

    public static final List<Building> BUILDINGS = List.of(
            new Building("infirmary", -62, 27, -30, 48),
            new Building("apothecary", 26, 30, 48, 49),
            new Building("baker", -64, 66, -43, 85),
            new Building("family", 30, 74, 55, 96),
            new Building("weaver", -65, 104, -45, 124),
            new Building("inn", 26, 111, 58, 137),
            new Building("gardener", -30, 104, -11, 123)
    );

    /**
     * The approach is two blocks south of the anchor (z + 2), and both are at y 64.
     */
    private static StoryPoint p(String target, int x, int z) {
        return new StoryPoint(target, new Pos(x, 64, z), new Pos(x, 64, z + 2));
    }

    /**
     * The last entry is built directly so its approach is ARENA_ENTRY, 42 blocks north of an
     * anchor at the centre of the chapel floor rings. build() skips clearing around that anchor
     * because its target ends with "arena".
     */
    public static final List<StoryPoint> POINTS = List.of(
            p("stillmere_gate", 0, 4),
            p("stillmere_healer", -11, 51),
            p("stillmere_infirmary", -46, 39),
            p("stillmere_apothecary", 37, 53),
            p("stillmere_testimony", -23, 79),
            new StoryPoint("eremia_story_arena", new Pos(0, 64, 210), ARENA_ENTRY)
    );

    public static final Set<String> NPC_TARGETS = Set.of("stillmere_healer");
    /**
     * build() puts a south-facing lectern at the anchor of each of these targets.
     */
    public static final Set<String> CLUE_TARGETS = Set.of("stillmere_infirmary", "stillmere_apothecary", "stillmere_testimony");

    /**
     * build() clears a 3x3 column from y 64 to 66 at each citizen's position.
     */
    public static final List<Citizen> CITIZENS = List.of(
            new Citizen("mother", "미소 짓는 어머니", new Pos(-17, 64, 73), 3,
                    "입가에는 미소가 있지만 편지를 쥔 손은 굳어 있다.",
                    "슬퍼해도 된다고 말해 줘서 고마워요. 딸아이 이야기를 다시 할 수 있겠어요."),
            new Citizen("baker", "밀가루 묻은 제빵사", new Pos(-51, 64, 80), 1,
                    "갓 구운 빵 앞에서 같은 미소를 짓고 있다.",
                    "빵이 다 식었네요. 괜찮아요. 다시 구우면 되죠."),
            new Citizen("courier", "멈춰 선 전령", new Pos(16, 64, 58), 4,
                    "편지를 건네던 자세로 멈춰 있다. 숨소리만 들린다.",
                    "얼마나 멈춰 있었죠? 아직 전해야 할 말이 있어요."),
            new Citizen("weaver", "흰 실을 든 직조사", new Pos(-55, 64, 116), 3,
                    "반쯤 꿰맨 천과 바늘이 손에 남아 있다.",
                    "손끝이 따끔하네요. 아직 제 손이 맞군요."),
            new Citizen("father", "문 앞의 아버지", new Pos(40, 64, 100), 5,
                    "집 안을 보며 웃고 있지만 부름에는 답하지 않는다.",
                    "아이들이 무서웠겠어요. 이제 집에 들어가 봐야죠."),
            new Citizen("innkeeper", "고요한 여관주인", new Pos(43, 64, 125), 1,
                    "환영하는 손짓만 남아 있다. 반갑다는 말은 들리지 않는다.",
                    "어서 와요. 오늘 밤은 시끄러울 거예요. 그게 참 반갑네요.")
    );

    /**
     * Holds one tile per position, and the last put wins.
     */
    private final LinkedHashMap<Pos, Tile> tiles = new LinkedHashMap<>();

    public static WelveniaStillmereLayout create() {
        WelveniaStillmereLayout layout = new WelveniaStillmereLayout();
        layout.build();
        return layout;
    }

    /**
     * A read-only view backed by the live map, not a copy.
     */
    public Map<Pos, Tile> tiles() {
        return Collections.unmodifiableMap(tiles);
    }

    /**
     * A new list of the current entries, in first-insertion order.
     */
    public List<Placement> placements() {
        return tiles.entrySet().stream()
                .map(entry -> new Placement(entry.getKey(), entry.getValue()))
                .toList();
    }

    public static StoryPoint point(String target) {
        // Linear search for the first matching target. It returns null for an unknown target.
        return POINTS.stream().filter(point -> point.target().equals(target)).findFirst().orElse(null);
    }

    public static boolean arena(double x, double y, double z) {
        return arena("eremia", x, y, z);
    }

    /**
     * world must be non-null because equals is called on it. The box x -36..36, z 166..247 sits
     * inside the chapel pillars at x ±40 and stops short of the last pillar row at z 249. y is
     * closed at 63 and open at 94.
     */
    public static boolean arena(String world, double x, double y, double z) {
        boolean eremia = world.equals("eremia");
        return eremia && x >= -36 && x <= 36 && z >= 166 && z <= 247 && y >= 63 && y < 94;
    }

    /**
     * Uses the full chapel footprint, x ±43, extended three blocks south of its front wall at z
     * 166, with y from 63 up to but not including 100.
     */
    public static boolean combatArea(double x, double y, double z) {
        return x >= -43 && x <= 43 && z >= 163 && z <= 254 && y >= 63 && y < 100;
    }

    private void put(int x, int y, int z, String block) {
        put(x, y, z, block, "", "");
    }

    private void put(int x, int y, int z, String block, String facing, String part) {
        tiles.put(new Pos(x, y, z), new Tile(block, facing, part));
    }

    private void fill(int x1, int y1, int z1, int x2, int y2, int z2, String block) {
        for (int x = x1; x <= x2; x++)
            for (int y = y1; y <= y2; y++)
                for (int z = z1; z <= z2; z++)
                    put(x, y, z, block);
    }

    /**
     * Only replaces positions already in the map. Empty space stays absent instead of gaining
     * explicit air tiles.
     */
    private void air(int x1, int y1, int z1, int x2, int y2, int z2) {
        for (int x = x1; x <= x2; x++)
            for (int y = y1; y <= y2; y++)
                for (int z = z1; z <= z2; z++)
                    if (tiles.containsKey(new Pos(x, y, z))) put(x, y, z, "air");
    }

    /**
     * steps is the larger axis distance, so each step moves the centre at most one block per axis
     * and the line has no gaps. Each centre gets a (2 * halfWidth + 1) square at y 63. For
     * example, path(0, -8, 0, 174, 4) stamps 183 squares, each 9x9. Equal endpoints give steps 0,
     * and t is forced to 0 to avoid dividing by zero.
     */
    private void path(int startX, int startZ, int endX, int endZ, int halfWidth) {
        int steps = Math.max(Math.abs(endX - startX), Math.abs(endZ - startZ));
        for (int step = 0; step <= steps; step++) {
            double t = steps == 0 ? 0 : (double) step / steps;
            int cx = (int) Math.round(startX + (endX - startX) * t);
            int cz = (int) Math.round(startZ + (endZ - startZ) * t);
            for (int x = cx - halfWidth; x <= cx + halfWidth; x++)
                for (int z = cz - halfWidth; z <= cz + halfWidth; z++)
                    put(x, 63, z, (x + z) % 17 == 0 ? "mossy_stone_bricks" : "stone_bricks");
        }
    }

    private void lamp(int x, int z) {
        fill(x, 64, z, x, 66, z, "oak_fence");
        put(x, 67, z, "lantern");
    }

    /**
     * The foot is at z and the head one block north at z - 1, matching the north facing.
     */
    private void bed(int x, int z) {
        put(x, 64, z, "white_bed", "north", "foot");
        put(x, 64, z - 1, "white_bed", "north", "head");
    }

    /**
     * Builds walls from y 64 to 70, with the lower two rows in stone brick, then a ceiling at 70
     * and a stepped roof. The door is in the south (z2) wall. All furniture is placed relative to
     * the x1,z1 corner.
     */
    private void house(Building building) {
        int x1 = building.x1(), z1 = building.z1(), x2 = building.x2(), z2 = building.z2();
        int wallTop = 70;
        fill(x1, 63, z1, x2, 63, z2, "birch_planks");
        for (int y = 64; y <= wallTop; y++) {
            String wall = y < 66 ? "stone_bricks" : "white_terracotta";
            fill(x1, y, z1, x2, y, z1, wall);
            fill(x1, y, z2, x2, y, z2, wall);
            fill(x1, y, z1, x1, y, z2, wall);
            fill(x2, y, z1, x2, y, z2, wall);
        }
        for (int x : new int[]{x1, x2}) for (int z : new int[]{z1, z2}) fill(x, 64, z, x, 71, z, "stripped_oak_log");
        // Two-wide windows every five blocks along the north and south walls, stopping before the
        // far corner.
        for (int x = x1 + 3; x < x2 - 2; x += 5) for (int z : new int[]{z1, z2}) fill(x, 66, z, x + 1, 67, z, "white_stained_glass");
        for (int z = z1 + 4; z < z2 - 2; z += 5) for (int x : new int[]{x1, x2}) fill(x, 66, z, x, 67, z + 1, "white_stained_glass");
        fill(x1 + 1, 70, z1 + 1, x2 - 1, 70, z2 - 1, "birch_planks");
        for (int x = x1 - 1; x <= x2 + 1; x++) {
            for (int z = z1 - 1; z <= z2 + 1; z++) {
                // d is the distance from the edge, counting from 1 at the wall and 0 for the
                // one-block overhang. inset = min(4, d / 2) raises the roof by one every two
                // blocks. For example, d = 4 gives blocks at y 73 and 74, and any d of 8 or more
                // gives the peak at 75 and 76.
                int inset = Math.min(4, Math.min(Math.min(x - x1 + 1, x2 + 1 - x), Math.min(z - z1 + 1, z2 + 1 - z)) / 2);
                put(x, 72 + inset, z, "dark_prismarine");
                put(x, 71 + inset, z, "dark_prismarine");
            }
        }
        int door = building.door();
        for (int i = 0; i < 2; i++) {
            String side = i == 0 ? "left" : "right";
            put(door + i, 64, z2, "oak_door", "south", "lower_" + side);
            put(door + i, 65, z2, "oak_door", "south", "upper_" + side);
        }
        if (building.id().equals("apothecary")) {
            // Writes over both door columns, so the apothecary's doorway ends up filled with
            // planks.
            fill(door, 64, z2, door + 1, 65, z2, "oak_planks");
            put(door, 66, z2, "chiseled_quartz_block");
        }
        fill(x1 + 2, 64, z1 + 2, x1 + 3, 65, z1 + 2, "bookshelf");
        put(x2 - 3, 64, z1 + 3, "barrel");
        put(x1 + 3, 69, z1 + 4, "lantern", "", "hanging");
        put(x1 + 3, 64, z2 - 3, "crafting_table");
        bed(x2 - 3, z1 + 8);
        // A path runs four blocks south from the door, then turns along z2 + 4 to join the main
        // road at x 0.
        path(door, z2 + 1, door, z2 + 4, 1);
        path(door, z2 + 4, 0, z2 + 4, 1);
    }

    private void town() {
        for (int x = MIN_X; x <= MAX_X; x++) {
            for (int z = MIN_Z; z <= MAX_Z; z++) {
                put(x, 62, z, "stone");
                put(x, 63, z, z < 151 ? "grass_block" : "smooth_stone");
                if (Math.abs(x) == 79 || z == MIN_Z || z == MAX_Z) fill(x, 64, z, x, 65, z, "stone_bricks");
            }
        }
        // The main road covers x -4..4 from the gate up to the chapel. The four cross streets are
        // five blocks wide. Houses are built after the roads, so their floors replace road tiles
        // where they overlap.
        path(0, -8, 0, 174, 4);
        path(-70, 17, 68, 17, 2);
        path(-70, 60, 68, 60, 2);
        path(-70, 98, 68, 98, 2);
        path(-70, 142, 68, 142, 2);
        for (Building building : BUILDINGS) house(building);

        // Lamps at x -7 and 8 sit just outside the main road's x -4..4 span.
        for (int z : new int[]{21, 58, 92, 139, 156}) for (int x : new int[]{-7, 8}) lamp(x, z);

        // Market square with a fountain.
        fill(-31, 63, 64, -8, 63, 90, "polished_andesite");
        fill(-28, 64, 67, -22, 64, 73, "stone_bricks");
        // The water fills the inside of the stone-brick rim laid one layer below it.
        fill(-27, 64, 68, -23, 64, 72, "water");
        for (int x : new int[]{-28, -22}) for (int z : new int[]{67, 73}) fill(x, 65, z, x, 68, z, "oak_fence");
        fill(-29, 69, 66, -21, 69, 74, "dark_prismarine");
        fill(-29, 64, 83, -29, 68, 83, "oak_log");
        fill(-32, 69, 80, -26, 70, 86, "oak_leaves");
        for (int z : new int[]{66, 88}) fill(-18, 64, z, -12, 64, z, "oak_stairs");
        for (int x : new int[]{-57, -35}) for (int z : new int[]{34, 44}) bed(x, z);
        for (int x = 59; x <= 71; x++)
            for (int z = 107; z <= 134; z++) {
                // The column at x 65 becomes a water channel, and wheat goes on every other
                // farmland column.
                put(x, 63, z, x == 65 ? "water" : "farmland");
                if (x != 65) put(x, 64, z, "wheat");
            }
        for (int z : new int[]{28, 109}) {
            fill(13, 64, z, 20, 64, z + 4, "oak_planks");
            for (int x : new int[]{13, 20}) fill(x, 65, z, x, 68, z, "oak_fence");
            fill(12, 69, z - 1, 21, 69, z + 5, "white_wool");
            put(15, 65, z + 2, "barrel");
            put(18, 65, z + 2, "barrel");
        }
        // Entrance gate arch.
        for (int x : new int[]{-10, 10}) {
            fill(x, 64, -5, x, 73, -5, "quartz_pillar");
            put(x, 74, -5, "lantern");
        }
        // This lintel covers y 73 and 74 across the whole span, including the pillar tops and the
        // lanterns placed just above.
        fill(-10, 73, -5, 10, 74, -5, "smooth_quartz");
    }

    private void chapel() {
        for (int x = -43; x <= 43; x++) {
            for (int z = 166; z <= 254; z++) {
                double dist = Math.hypot(x, z - 210);
                put(x, 62, z, "stone_bricks");
                // Floor blocks within 0.5 of radius 29 or 14 around (0, 210) become gold. For
                // example, (20, 231) has a distance of exactly 29.
                put(x, 63, z, Math.abs(dist - 29.0) < 0.5 || Math.abs(dist - 14.0) < 0.5
                        ? "gold_block" : "smooth_quartz");
            }
        }
        for (int x : new int[]{-43, 43}) fill(x, 64, 166, x, 87, 254, "calcite");
        fill(-43, 64, 254, 43, 87, 254, "calcite");
        // The front wall leaves a gap at x -9..9, and the quartz from y 81 to 87 closes it above
        // the opening.
        fill(-43, 64, 166, -10, 87, 166, "calcite");
        fill(10, 64, 166, 43, 87, 166, "calcite");
        fill(-10, 81, 166, 10, 87, 166, "smooth_quartz");

        for (int x = -44; x <= 44; x++)
            for (int z = 165; z <= 255; z++) {
                // The roof rises one block per four from the sides: 89 at x ±44 and 100 at x 0, in
                // two layers.
                int roofY = 89 + ((44 - Math.abs(x)) / 4);
                put(x, roofY, z, "smooth_quartz");
                put(x, roofY - 1, z, "smooth_quartz");
            }
        for (int x = -43; x <= 43; x++)
            for (int z : new int[]{166, 254}) fill(x, 88, z, x, 89 + ((44 - Math.abs(x)) / 4) - 2, z, "calcite");

        for (int x : new int[]{-40, 40})
            for (int z : new int[]{172, 190, 210, 230, 249}) {
                fill(x - 1, 64, z - 1, x + 1, 87, z + 1, "quartz_pillar");
                fill(x - 2, 86, z - 2, x + 2, 88, z + 2, "chiseled_quartz_block");
                // Placed just north of each pillar's face, under its capital.
                put(x, 85, z - 2, "sea_lantern");
            }
        for (int x : new int[]{-43, 43})
            for (int z : new int[]{180, 200, 220, 240}) {
                fill(x, 70, z - 2, x, 82, z + 2, "yellow_stained_glass");
                fill(x, 75, z, x, 78, z, "gold_block");
            }
        fill(-12, 65, 253, 12, 82, 253, "chiseled_quartz_block");
        fill(-2, 70, 252, 2, 83, 252, "gold_block");
        fill(-9, 78, 252, 9, 80, 252, "gold_block");

        for (int x : new int[]{-36, 36}) for (int z : new int[]{177, 244}) put(x, 63, z, "sea_lantern");
        for (int i = 0; i < 17; i++)
            for (int sign : new int[]{-1, 1}) put(sign * (5 + i), 63, 212 - i / 2, "gold_block");
        for (int sx = -32; sx <= 32; sx += 8)
            for (int z = 178; z <= 242; z += 8) {
                int x = sx;
                while (tiles.get(new Pos(x, 63, z)).block().equals("gold_block")) x++;
                put(x, 63, z, "sea_lantern");
            }

        // Quartz approach to the chapel with lanterns and pillars.
        for (int z = 150; z <= 174; z++) for (int x = -8; x <= 8; x++) put(x, 63, z, "smooth_quartz");
        for (int z = 150; z <= 174; z += 8) for (int x : new int[]{-6, 6}) put(x, 63, z, "sea_lantern");
        for (int x : new int[]{-13, 13}) {
            fill(x - 1, 64, 159, x + 1, 78, 161, "quartz_pillar");
            put(x, 79, 160, "sea_lantern");
        }
    }

    private void build() {
        // The chapel must follow the town so its floor replaces the town ground. Clearing comes
        // next so it can remove blocks from both.
        town();
        chapel();

        for (StoryPoint point : POINTS) {
            Pos anchor = point.anchor();
            Pos approach = point.approach();

            // The anchor and the approach each get a 3x3 area cleared from y 64 to 66.
            if (!point.target().endsWith("arena")) air(anchor.x() - 1, anchor.y(), anchor.z() - 1,
                    anchor.x() + 1, anchor.y() + 2, anchor.z() + 1);
            air(approach.x() - 1, approach.y(), approach.z() - 1, approach.x() + 1,
                    approach.y() + 2, approach.z() + 1);

            // Placed after clearing, otherwise air() would remove it.
            if (CLUE_TARGETS.contains(point.target())) put(anchor.x(), 64, anchor.z(), "lectern", "south", "");

            // Sets the ground under each approach to stone brick. The clearing above only reaches
            // from y 64 upward.
            put(approach.x(), 63, approach.z(), "stone_bricks");
        }
        for (Citizen citizen : CITIZENS) {
            Pos pos = citizen.pos();
            air(pos.x() - 1, 64, pos.z() - 1, pos.x() + 1, 66, pos.z() + 1);
        }
        put(RETURN_STONE.x(), 64, RETURN_STONE.z(), "lodestone");
        // Lies outside the area cleared around the arena approach, which covers only x -1..1.
        put(5, 64, 168, "lectern", "south", "");
    }

    /**
     * Instances come only from create(), so build() runs once per layout.
     */
    private WelveniaStillmereLayout() {
    }

    public record Citizen(String id, String name, Pos pos, int role, String line, String freed) {
    }
}
