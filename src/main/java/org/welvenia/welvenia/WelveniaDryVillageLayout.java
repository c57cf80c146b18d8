/*
 * Builds an in-memory block map of a walled settlement. It holds six houses, fields, a caged cart,
 * a hillside staircase up to a large hall, and an underground cell block and arena. create runs a
 * fixed sequence of private builders that all write through put into one LinkedHashMap keyed by
 * position. A later write therefore replaces an earlier block at the same spot, so the order of
 * the steps decides what survives. Builders also record separate lists of cage, crystal and
 * red-light positions, which the getters expose beside the tile map. The static tables and the
 * helpers surface, insideArena and indoors describe the same coordinates without building
 * anything.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WelveniaDryVillageLayout {
    public static final int VERSION = 1;
    /**
     * Base height: flat land sits at this y, and every other height in this class is written as an
     * offset from it.
     */
    public static final int GROUND = 63;
    /**
     * Both ENTRY and RETURN_STONE lie above or on the cobblestone pad that wall() lays outside the
     * gate at x -6..8, z 84..93; RETURN_STONE also receives the lodestone.
     */
    public static final WelveniaVillageLayout.Pos ENTRY = new WelveniaVillageLayout.Pos(0, GROUND + 1, 88);
    public static final WelveniaVillageLayout.Pos RETURN_STONE = new WelveniaVillageLayout.Pos(5, GROUND + 1, 90);

    /**
     * Several first positions land on blocks placed below: dry_village_gate on the chiseled stone
     * bricks at (0, GROUND, 75), tribute_cart on the barrel at (14, GROUND+1, -1), life_store on
     * the redstone block of the unlit crystal at (-15, GROUND-11, -123), and belgras_arena on the
     * centre of the arena floor ring at (0, -141).
     */
    public static final List<WelveniaVillageLayout.StoryPoint> POINTS = List.of(
            new WelveniaVillageLayout.StoryPoint("dry_village_gate", new WelveniaVillageLayout.Pos(0, GROUND, 75), new WelveniaVillageLayout.Pos(0, GROUND + 1, 75)),
            new WelveniaVillageLayout.StoryPoint("dry_merchant", new WelveniaVillageLayout.Pos(-34, GROUND + 1, 41), new WelveniaVillageLayout.Pos(-34, GROUND + 1, 44)),
            new WelveniaVillageLayout.StoryPoint("tribute_house", new WelveniaVillageLayout.Pos(36, GROUND + 1, 40), new WelveniaVillageLayout.Pos(36, GROUND + 1, 43)),
            new WelveniaVillageLayout.StoryPoint("dry_elder", new WelveniaVillageLayout.Pos(-36, GROUND + 1, 8), new WelveniaVillageLayout.Pos(-36, GROUND + 1, 11)),
            new WelveniaVillageLayout.StoryPoint("tribute_cart", new WelveniaVillageLayout.Pos(14, GROUND + 1, -1), new WelveniaVillageLayout.Pos(14, GROUND + 1, 1)),
            new WelveniaVillageLayout.StoryPoint("mansion_entrance", new WelveniaVillageLayout.Pos(0, GROUND + 15, -55), new WelveniaVillageLayout.Pos(0, GROUND + 16, -55)),
            new WelveniaVillageLayout.StoryPoint("prisoner", new WelveniaVillageLayout.Pos(10, GROUND - 3, -104), new WelveniaVillageLayout.Pos(8, GROUND - 3, -104)),
            new WelveniaVillageLayout.StoryPoint("life_store", new WelveniaVillageLayout.Pos(-15, GROUND - 11, -123), new WelveniaVillageLayout.Pos(-15, GROUND - 11, -121)),
            new WelveniaVillageLayout.StoryPoint("belgras_arena", new WelveniaVillageLayout.Pos(0, GROUND - 11, -141), new WelveniaVillageLayout.Pos(0, GROUND - 11, -127)));

    /**
     * freed is null in five of the entries below and set in the other eight; drained is true for
     * the six residents placed in cells or crystals.
     */
    public record Resident(String id, String name, WelveniaVillageLayout.Pos pos, int role,
                           boolean drained, WelveniaVillageLayout.Pos freed) {
    }

    /**
     * Positions match built spaces: the cart residents stand at GROUND+2 on the cart floor inside
     * its bar ring, and the cell residents sit east of the bars at x=19. The crystal residents
     * stand in the hollow centre column of the four crystals at (±26, -135/-150). The guards at
     * GROUND+14 match surface(±8, -45) = GROUND+13, since (45-19)/2 = 13.
     */
    public static final List<Resident> RESIDENTS = List.of(
            new Resident("family_west", "남겨진 가족", new WelveniaVillageLayout.Pos(-38, GROUND + 1, 61), 3, false, null),
            new Resident("family_east", "기다리는 주민", new WelveniaVillageLayout.Pos(38, GROUND + 1, 62), 4, false, null),
            new Resident("smith", "지친 대장장이", new WelveniaVillageLayout.Pos(39, GROUND + 1, 6), 2, false, null),
            new Resident("cart_west", "공물로 붙잡힌 주민", new WelveniaVillageLayout.Pos(13, GROUND + 2, -6), 6, false, new WelveniaVillageLayout.Pos(-9, GROUND + 1, 22)),
            new Resident("cart_east", "공물로 붙잡힌 주민", new WelveniaVillageLayout.Pos(15, GROUND + 2, -4), 6, false, new WelveniaVillageLayout.Pos(9, GROUND + 1, 22)),
            new Resident("cell_north", "생명을 빼앗긴 주민", new WelveniaVillageLayout.Pos(25, GROUND - 3, -112), 6, true, new WelveniaVillageLayout.Pos(-35, GROUND + 1, 61)),
            new Resident("cell_south", "생명을 빼앗긴 주민", new WelveniaVillageLayout.Pos(25, GROUND - 3, -100), 6, true, new WelveniaVillageLayout.Pos(35, GROUND + 1, 62)),
            new Resident("crystal_west_north", "수정에 갇힌 영혼", new WelveniaVillageLayout.Pos(-26, GROUND - 11, -135), 6, true, new WelveniaVillageLayout.Pos(-13, GROUND + 1, 34)),
            new Resident("crystal_east_north", "수정에 갇힌 영혼", new WelveniaVillageLayout.Pos(26, GROUND - 11, -135), 6, true, new WelveniaVillageLayout.Pos(13, GROUND + 1, 34)),
            new Resident("crystal_west_south", "수정에 갇힌 영혼", new WelveniaVillageLayout.Pos(-26, GROUND - 11, -150), 6, true, new WelveniaVillageLayout.Pos(-44, GROUND + 1, 10)),
            new Resident("crystal_east_south", "수정에 갇힌 영혼", new WelveniaVillageLayout.Pos(26, GROUND - 11, -150), 6, true, new WelveniaVillageLayout.Pos(43, GROUND + 1, 10)),
            new Resident("checkpoint_west", "영주의 사병", new WelveniaVillageLayout.Pos(-8, GROUND + 14, -45), 7, false, null),
            new Resident("checkpoint_east", "영주의 사병", new WelveniaVillageLayout.Pos(8, GROUND + 14, -45), 7, false, null));

    /**
     * The first six boxes equal the house footprints passed to house() in homes(), from GROUND+1
     * up to GROUND+20. The rest cover the hall, the basement stair shaft with its landing, the
     * cell block and the arena hall.
     */
    public static final List<WelveniaVillageFinish.Interior> INTERIORS = List.of(
            new WelveniaVillageFinish.Interior(-49, GROUND + 1, 28, -25, GROUND + 20, 48),
            new WelveniaVillageFinish.Interior(26, GROUND + 1, 28, 48, GROUND + 20, 48),
            new WelveniaVillageFinish.Interior(-49, GROUND + 1, -3, -27, GROUND + 20, 16),
            new WelveniaVillageFinish.Interior(30, GROUND + 1, -5, 49, GROUND + 20, 14),
            new WelveniaVillageFinish.Interior(-49, GROUND + 1, 55, -27, GROUND + 20, 73),
            new WelveniaVillageFinish.Interior(27, GROUND + 1, 55, 49, GROUND + 20, 73),
            new WelveniaVillageFinish.Interior(-34, GROUND + 16, -110, 34, GROUND + 52, -58),
            new WelveniaVillageFinish.Interior(-4, GROUND - 12, -118, 4, GROUND + 25, -85),
            new WelveniaVillageFinish.Interior(5, GROUND - 3, -117, 31, GROUND + 6, -96),
            new WelveniaVillageFinish.Interior(-30, GROUND - 11, -159, 30, GROUND + 7, -119));

    /**
     * Last write wins, but each position keeps the iteration slot of its first write, which fixes
     * the order of placements().
     */
    private final LinkedHashMap<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> tiles = new LinkedHashMap<>();
    /**
     * Raw record of every cage() call; it can hold duplicates and positions that later builders
     * overwrite, which cages() removes.
     */
    private final List<WelveniaVillageLayout.Pos> cages = new ArrayList<>();
    private final List<WelveniaVillageLayout.Pos> crystals = new ArrayList<>();
    /**
     * Holds the four lit candles in the hall plus the arena's redstone blocks (4 single ones and
     * two rows of 34), 76 entries in all.
     */
    private final List<WelveniaVillageLayout.Pos> redLights = new ArrayList<>();

    private WelveniaDryVillageLayout() {
    }

    /**
     * Order matters. land() runs first so later steps carve into or sit on the terrain. basement()
     * runs after mansion() because its first step, at (x, GROUND+15, -86), must replace the hall's
     * floor brick with stairs. Swapping the two would bury the stair entrance under the floor.
     */
    public static WelveniaDryVillageLayout create() {
        WelveniaDryVillageLayout layout = new WelveniaDryVillageLayout();
        layout.land();
        layout.wall();
        layout.roads();
        layout.homes();
        layout.fields();
        layout.cart();
        layout.hillRoad();
        layout.mansion();
        layout.basement();
        layout.detail();
        return layout;
    }

    /**
     * Read-only view of the live map; after create no private builder runs again, so it no longer
     * changes.
     */
    public Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> tiles() {
        return Collections.unmodifiableMap(tiles);
    }

    /**
     * One Placement per tile, in the map's first-insertion order, built into a new list on every
     * call.
     */
    public List<WelveniaVillageLayout.Placement> placements() {
        return tiles.entrySet().stream()
                .map(entry -> new WelveniaVillageLayout.Placement(entry.getKey(), entry.getValue()))
                .toList();
    }

    /**
     * distinct drops repeated positions, such as the iron doors at (19, GROUND-3, -111) that were
     * first recorded as bars. The filter drops positions whose final tile is no longer bars or a
     * door, such as (19, y, -106), which the cell-dividing wall overwrites with stone bricks.
     */
    public List<WelveniaVillageLayout.Pos> cages() {
        return cages.stream()
                .distinct()
                .filter(pos -> {
                    WelveniaVillageLayout.Tile tile = tiles.get(pos);
                    return tile != null && (tile.block().equals("iron_bars") || tile.block().equals("iron_door"));
                })
                .toList();
    }

    /**
     * Copy of the raw list: each crystal() call adds 50 positions, so five calls give 250.
     */
    public List<WelveniaVillageLayout.Pos> crystals() {
        return List.copyOf(crystals);
    }

    public List<WelveniaVillageLayout.Pos> redLights() {
        return List.copyOf(redLights);
    }

    /**
     * Linear scan returning the first point with an equal target, or null when none matches.
     */
    public static WelveniaVillageLayout.StoryPoint point(String target) {
        return POINTS.stream().filter(point -> point.target().equals(target)).findFirst().orElse(null);
    }

    /**
     * The x range ±23 and z range -154..-129 lie inside the arena hall walls (x ±30, z
     * -159..-119); y runs from the floor-top level GROUND-11 up to but excluding GROUND+2.
     */
    public static boolean insideArena(double x, double y, double z) {
        return x >= -23 && x <= 23 && y >= GROUND - 11 && y < GROUND + 2 && z >= -154 && z <= -129;
    }

    /**
     * True when any interior box reports the point as contained; the test itself is
     * Interior.contains.
     */
    public static boolean indoors(double x, double y, double z) {
        return INTERIORS.stream().anyMatch(interior -> interior.contains(x, y, z));
    }

    /**
     * The terrain rises one block per two blocks of decreasing z from z=-19, capped at 15 blocks.
     * Below z=-116 it steps back down, and it is lowered by half the distance beyond |x|=49.
     */
    public static int surface(int x, int z) {
        // Java division truncates toward zero, so for z > -21 the quotient is 0 or negative and
        // clamps to 0. For example, z=-21 gives 1 and z=-49 gives 15; z=-100 gives 40, which caps
        // to 15.
        int terrace = Math.max(0, Math.min(15, (-z - 19) / 2));
        if (z < -116) {
            // Descending side: z=-120 gives 15 - 2 = 13, and z=-150 gives 15 - 17 = -2, which
            // clamps to 0.
            terrace = Math.max(0, 15 - (-z - 116) / 2);
        }
        // Example: x=59 gives (59-49)/2 = 5, so at z=-60 the surface is GROUND + 15 - 5 =
        // GROUND+10.
        int centerRelief = Math.max(0, Math.abs(x) - 49) / 2;
        return GROUND + Math.max(0, terrace - centerRelief);
    }

    /**
     * Fills each column from GROUND up to surface(x, z): stone below surface-2, coarse dirt on the
     * two layers under the top, then a top block. Where the surface equals GROUND, only the top
     * block is written; nothing below GROUND is placed here.
     */
    private void land() {
        for (int x = -96; x <= 96; x++) {
            for (int z = -162; z <= 96; z++) {
                int surface = surface(x, z);
                for (int y = GROUND; y < surface; y++) {
                    put(x, y, z, y < surface - 2 ? "stone" : "coarse_dirt");
                }
                // hash(x, z) % 7 makes about one top block in seven gravel, identically on every
                // run.
                put(x, surface, z, hash(x, z) % 7 == 0 ? "gravel" : "coarse_dirt");
            }
        }
        // A one-block-deep trench: air at ground level over a gravel floor, four wide at x 56..59
        // along z -7..74.
        for (int z = -7; z <= 74; z++) {
            for (int x = 56; x <= 59; x++) {
                put(x, GROUND - 1, z, "gravel");
                put(x, GROUND, z, "air");
            }
        }
    }

    /**
     * Wall rows run along z=80 and along x=±62 for z -17..80; the z=-17 edge only receives the two
     * corner towers.
     */
    private void wall() {
        for (int x = -62; x <= 62; x++) {
            stoneWall(x, 80);
        }
        for (int z = -17; z <= 80; z++) {
            for (int x : new int[]{-62, 62}) {
                stoneWall(x, z);
            }
        }
        // Each corner gets a 5x5 cobblestone block from GROUND to GROUND+6, hollowed to 3x3 from
        // GROUND+1 to GROUND+5, which leaves a one-block shell under a slab cap.
        for (int x : new int[]{-62, 62}) {
            for (int z : new int[]{-17, 80}) {
                fill(x - 2, GROUND, z - 2, x + 2, GROUND + 6, z + 2, "cobblestone");
                air(x - 1, GROUND + 1, z - 1, x + 1, GROUND + 5, z + 1);
                fill(x - 2, GROUND + 7, z - 2, x + 2, GROUND + 7, z + 2, "spruce_slab");
            }
        }
        // Cuts a 9-wide opening through the z=80 wall. The lintel and the x=±5 pillars then frame
        // it; those pillars lie outside the cleared x -4..4, so they survive.
        air(-4, GROUND + 1, 79, 4, GROUND + 6, 81);
        fill(-5, GROUND + 7, 79, 5, GROUND + 8, 81, "stone_bricks");
        for (int x : new int[]{-5, 5}) {
            fill(x, GROUND + 1, 79, x, GROUND + 8, 81, "stone_bricks");
            put(x, GROUND + 5, 82, "lantern");
        }
        fill(-6, GROUND, 84, 8, GROUND, 93, "cobblestone");
        put(RETURN_STONE, "lodestone");
    }

    /**
     * Three cobblestone blocks, topped by a block chosen by hash(x, z) % 3.
     */
    private void stoneWall(int x, int z) {
        fill(x, GROUND + 1, z, x, GROUND + 3, z, "cobblestone");
        put(x, GROUND + 4, z, hash(x, z) % 3 == 0 ? "mossy_cobblestone" : "cobblestone_wall");
    }

    /**
     * Roads replace only the top block at GROUND, which matches the terrain wherever z >= -20. The
     * main street ends at z=-20, where surface(0, -20) = GROUND because (20-19)/2 = 0, and the
     * hill stairs start at z=-21.
     */
    private void roads() {
        path(-3, -20, 3, 88);
        path(-54, 19, 54, 23);
        path(-54, 50, 54, 54);
        path(-39, 12, -35, 78);
        path(35, 12, 39, 78);
        path(3, -3, 17, 2);
        path(-43, 14, -30, 23);
        path(33, 46, 40, 54);
        // The plaza is written after the roads, so it overwrites the road cells inside x -21..21,
        // z 8..35.
        for (int x = -21; x <= 21; x++) {
            for (int z = 8; z <= 35; z++) {
                put(x, GROUND, z, hash(x, z) % 6 == 0 ? "cracked_stone_bricks" : "stone_bricks");
            }
        }
        for (int z : new int[]{-13, 5, 36, 67}) {
            for (int x : new int[]{-6, 6}) {
                lamp(x, GROUND + 1, z);
            }
        }
        for (int x : new int[]{-54, -23, 24, 54}) {
            for (int z : new int[]{21, 52, 76}) {
                lamp(x, GROUND + 1, z);
            }
        }
        put(0, GROUND, 75, "chiseled_stone_bricks");
        // A 7x7 brick pad with its inner 5x5 dug two deep to a gravel bottom at GROUND-2. The loop
        // below rims only the edge cells with slabs, and the corner fences and one-block-overhang
        // slab roof stand above the rim.
        fill(-16, GROUND, 25, -10, GROUND, 31, "stone_bricks");
        fill(-15, GROUND - 1, 26, -11, GROUND, 30, "air");
        fill(-15, GROUND - 2, 26, -11, GROUND - 2, 30, "gravel");
        for (int x = -16; x <= -10; x++) {
            for (int z = 25; z <= 31; z++) {
                if (x == -16 || x == -10 || z == 25 || z == 31) {
                    put(x, GROUND + 1, z, "stone_brick_slab");
                }
            }
        }
        for (int x : new int[]{-16, -10}) {
            for (int z : new int[]{25, 31}) {
                fill(x, GROUND + 2, z, x, GROUND + 5, z, "spruce_fence");
            }
        }
        fill(-17, GROUND + 6, 24, -9, GROUND + 6, 32, "spruce_slab");
        put(-13, GROUND + 5, 28, "iron_chain");
        put(-9, GROUND + 1, 28, "cauldron");
    }

    private void homes() {
        // Arguments are the corner x/z bounds, the door x on the z2 wall and the wall block.
        // Furniture is placed afterwards because house() clears its interior to air.
        house(-49, 28, -25, 48, -34, "light_gray_terracotta");
        house(26, 28, 48, 48, 36, "white_terracotta");
        house(-49, -3, -27, 16, -36, "white_terracotta");
        house(30, -5, 49, 14, 39, "stone_bricks");
        house(-49, 55, -27, 73, -38, "light_gray_terracotta");
        house(27, 55, 49, 73, 38, "white_terracotta");

        fill(-45, GROUND + 1, 38, -28, GROUND + 1, 38, "spruce_planks");
        for (int x : new int[]{-44, -39, -29}) {
            put(x, GROUND + 1, 31, "barrel");
            put(x, GROUND + 2, 31, "flower_pot");
        }
        put(-44, GROUND + 1, 35, "chest", "south", "");
        put(-28, GROUND + 1, 35, "chest", "south", "");

        fill(30, GROUND + 1, 32, 31, GROUND + 2, 32, "spruce_planks");
        put(30, GROUND + 3, 32, "spruce_trapdoor", "north", "");
        put(44, GROUND + 1, 32, "chest", "south", "");
        put(42, GROUND + 1, 33, "barrel");
        put(36, GROUND + 1, 40, "lectern", "south", "");

        fill(-46, GROUND + 1, 0, -43, GROUND + 3, 0, "bookshelf");
        put(-36, GROUND + 1, 6, "spruce_slab");
        put(44, GROUND + 1, -2, "blast_furnace", "south", "");
        put(41, GROUND + 1, -2, "anvil");
        put(34, GROUND + 1, 1, "smithing_table");
    }

    /**
     * Steps in order: clear the interior up to GROUND+19, floor, perimeter walls with a
     * cobblestone bottom course, corner logs over the wall corners, windows cut into the walls,
     * ceiling, roof, door, then inside fittings. Reordering would let a later step erase an
     * earlier one.
     */
    private void house(int x1, int z1, int x2, int z2, int doorX, String wall) {
        air(x1, GROUND + 1, z1, x2, GROUND + 19, z2);
        fill(x1, GROUND, z1, x2, GROUND, z2, "spruce_planks");
        for (int y = GROUND + 1; y <= GROUND + 6; y++) {
            for (int x = x1; x <= x2; x++) {
                for (int z = z1; z <= z2; z++) {
                    if (x == x1 || x == x2 || z == z1 || z == z2) {
                        put(x, y, z, y == GROUND + 1 ? "cobblestone" : wall);
                    }
                }
            }
        }
        for (int x : new int[]{x1, x2}) {
            for (int z : new int[]{z1, z2}) {
                fill(x, GROUND + 1, z, x, GROUND + 7, z, "stripped_spruce_log");
            }
        }
        // Windows every fifth block from x1+3 while x <= x2-3; for house(-49, 28, -25, 48, ...)
        // that gives x = -46, -41, -36 and -31.
        for (int x = x1 + 3; x <= x2 - 3; x += 5) {
            for (int y = GROUND + 2; y <= GROUND + 4; y++) {
                put(x, y, z1, "glass_pane");
                put(x, y, z2, "glass_pane");
            }
        }
        // Same spacing along z on the x1 and x2 walls, starting at z1+4.
        for (int z = z1 + 4; z <= z2 - 4; z += 5) {
            for (int y = GROUND + 2; y <= GROUND + 4; y++) {
                put(x1, y, z, "glass_pane");
                put(x2, y, z, "glass_pane");
            }
        }
        fill(x1, GROUND + 7, z1, x2, GROUND + 7, z2, "spruce_planks");
        // The roof starts one block above the GROUND+7 ceiling and overhangs the walls by one
        // block on every side.
        roof(x1 - 1, z1 - 1, x2 + 1, z2 + 1, GROUND + 8, "spruce_planks");
        // The door halves replace the wall blocks at GROUND+1 and GROUND+2 on the z2 wall; the
        // path outside covers z2+1..z2+3 at ground level.
        door(doorX, GROUND + 1, z2, "spruce_door", "south", "left");
        path(doorX - 1, z2 + 1, doorX + 1, z2 + 3);
        put(doorX - 2, GROUND + 4, z2 + 1, "lantern");

        put(x1 + 2, GROUND + 6, z1 + 2, "lantern", "", "hanging");
        put(x2 - 2, GROUND + 6, z2 - 2, "lantern", "", "hanging");
        // Fittings are placed at fixed offsets from the corners, so they scale with any house size
        // of at least 7 blocks per side.
        bed(x1 + 3, GROUND + 1, z1 + 3, "brown_bed");
        put(x2 - 3, GROUND + 1, z1 + 3, "crafting_table");
        fill(x1 + 3, GROUND + 1, z2 - 4, x1 + 5, GROUND + 1, z2 - 4, "spruce_slab");
        put(x1 + 4, GROUND + 1, z2 - 5, "spruce_stairs", "south", "");
    }

    /**
     * Fence on the border cells of x -88..-66, z 6..54, with soil and scattered dead bushes
     * inside.
     */
    private void fields() {
        for (int x = -88; x <= -66; x++) {
            for (int z = 6; z <= 54; z++) {
                if (x == -88 || x == -66 || z == 6 || z == 54) {
                    put(x, GROUND + 1, z, "spruce_fence");
                } else {
                    // Java's % can yield a negative remainder for negative sums, but == 0 still
                    // picks exact multiples of four.
                    put(x, GROUND, z, (x + z) % 4 == 0 ? "dirt" : "coarse_dirt");
                    if (hash(x, z) % 17 == 0) {
                        put(x, GROUND + 1, z, "dead_bush");
                    }
                }
            }
        }
        // Clears the east fence (x=-66) at z 19..23 and lays a ground-level lane from x -87 to
        // -62.
        air(-67, GROUND + 1, 19, -65, GROUND + 3, 23);
        path(-87, 19, -62, 23);
        for (int x : new int[]{-77, -73}) {
            put(x, GROUND + 1, 49, "composter");
        }
        // A log box, hollowed to leave one-block walls, under a slab roof one block wider on each
        // side.
        fill(-89, GROUND + 1, 61, -84, GROUND + 4, 70, "stripped_spruce_log");
        air(-88, GROUND + 1, 62, -85, GROUND + 3, 69);
        fill(-90, GROUND + 5, 60, -83, GROUND + 5, 71, "spruce_slab");
        put(-86, GROUND + 1, 64, "cauldron");
    }

    private void cart() {
        fill(12, GROUND + 1, -8, 16, GROUND + 1, -2, "dark_oak_planks");
        for (int x : new int[]{11, 17}) {
            for (int z : new int[]{-7, -3}) {
                put(x, GROUND + 1, z, "dark_oak_trapdoor", "east", "");
            }
        }
        // Four layers of bars on the border of the 5x7 cart floor, each recorded through cage() so
        // cages() can report them.
        for (int y = GROUND + 2; y <= GROUND + 5; y++) {
            for (int x = 12; x <= 16; x++) {
                for (int z = -8; z <= -2; z++) {
                    if (x == 12 || x == 16 || z == -8 || z == -2) {
                        cage(x, y, z, "iron_bars");
                    }
                }
            }
        }
        fill(12, GROUND + 6, -8, 16, GROUND + 6, -2, "dark_oak_slab");
        put(14, GROUND + 1, -1, "barrel");
        put(18, GROUND + 1, -7, "hay_block");
        put(18, GROUND + 2, -7, "hay_block");
        put(19, GROUND + 1, -4, "gold_block");
        // Two parallel gravel lines at x 13 and 15 for z 3..16.
        for (int z = 3; z <= 16; z++) {
            for (int x : new int[]{13, 15}) {
                put(x, GROUND, z, "gravel");
            }
        }
    }

    private void hillRoad() {
        // Step i sits at y = GROUND+i and z = -19-2i: a full brick at z-1 and stairs at z. This
        // matches the terrain, since surface(0, -19-2i) = GROUND+i for i up to 15, and the air box
        // clears the land above each step.
        for (int i = 1; i <= 15; i++) {
            int y = GROUND + i;
            int z = -19 - i * 2;
            air(-3, y, z - 1, 3, y + 5, z);
            fill(-3, y, z - 1, 3, y, z - 1, "stone_bricks");
            for (int x = -3; x <= 3; x++) {
                put(x, y, z, "stone_brick_stairs", "north", "");
            }
            for (int x : new int[]{-4, 4}) {
                put(x, y + 1, z, "dark_oak_fence");
                put(x, y + 1, z - 1, "dark_oak_fence");
            }
            // Lamps beside steps 4, 8 and 12.
            if (i % 4 == 0) {
                for (int x : new int[]{-5, 5}) {
                    lamp(x, y + 1, z - 1);
                }
            }
        }
        // A landing at GROUND+15 from z -57 to -50 continues past the top step (z=-49) and ends
        // against the hall's front wall at z=-58.
        fill(-27, GROUND + 15, -57, 27, GROUND + 15, -50, "stone_bricks");
        air(-4, GROUND + 16, -57, 4, GROUND + 20, -50);
        // Arch pillars at x=±10 over step 13 (z=-45) rise from the terrain height GROUND+13 to
        // GROUND+20; the GROUND+21..22 lintel spans between them.
        for (int x : new int[]{-10, 10}) {
            fill(x, GROUND + 13, -45, x, GROUND + 20, -45, "stone_bricks");
            put(x, GROUND + 19, -44, "lantern");
        }
        fill(-10, GROUND + 21, -45, 10, GROUND + 22, -45, "stone_bricks");
    }

    /**
     * The hall floor at GROUND+15 matches surface(0, -60) = GROUND+15, the terrace cap.
     */
    private void mansion() {
        air(-34, GROUND + 16, -110, 34, GROUND + 51, -58);
        fill(-34, GROUND + 15, -110, 34, GROUND + 15, -58, "polished_blackstone_bricks");
        for (int y = GROUND + 16; y <= GROUND + 38; y++) {
            for (int x = -34; x <= 34; x++) {
                for (int z = -110; z <= -58; z++) {
                    if (x == -34 || x == 34 || z == -110 || z == -58) {
                        // y % 6 uses the absolute height; with GROUND=63 the bands fall at 84, 90
                        // and 96, i.e. GROUND+21, +27 and +33.
                        put(x, y, z, y % 6 == 0 ? "polished_blackstone_bricks" : "gray_terracotta");
                    }
                }
            }
        }
        // Pilasters every 17 blocks on the front and back walls (x -34, -17, 0, 17, 34) and every
        // 13 on the side walls (z -110, -97, -84, -71, -58), up to the GROUND+39 ceiling.
        for (int x = -34; x <= 34; x += 17) {
            for (int z : new int[]{-110, -58}) {
                fill(x, GROUND + 16, z, x, GROUND + 39, z, "polished_blackstone_bricks");
            }
        }
        for (int x : new int[]{-34, 34}) {
            for (int z = -110; z <= -58; z += 13) {
                fill(x, GROUND + 16, z, x, GROUND + 39, z, "polished_blackstone_bricks");
            }
        }
        // Two window rows start at GROUND+19 and GROUND+31; front windows are 3 wide in x and side
        // windows 3 deep in z, each 5 tall.
        for (int y : new int[]{GROUND + 19, GROUND + 31}) {
            for (int x : new int[]{-27, -20, -13, 12, 19, 26}) {
                fill(x, y, -58, x + 2, y + 4, -58, "red_stained_glass");
            }
            for (int x : new int[]{-34, 34}) {
                for (int z : new int[]{-103, -90, -77, -65}) {
                    fill(x, y, z, x, y + 4, z + 2, "red_stained_glass");
                }
            }
        }
        // The upper floor at GROUND+27 gets a 23x24 opening (x -11..11, z -86..-63), railed on
        // both x sides and at z=-87.
        fill(-34, GROUND + 27, -110, 34, GROUND + 27, -58, "dark_oak_planks");
        air(-11, GROUND + 27, -86, 11, GROUND + 28, -63);
        for (int x : new int[]{-12, 12}) {
            fill(x, GROUND + 28, -86, x, GROUND + 28, -63, "dark_oak_fence");
        }
        fill(-12, GROUND + 28, -87, 12, GROUND + 28, -87, "dark_oak_fence");
        fill(-34, GROUND + 39, -110, 34, GROUND + 39, -58, "dark_oak_planks");
        roof(-36, -112, 36, -56, GROUND + 40, "deepslate_tiles");
        // Clears a 4-wide opening at the front, refills it from GROUND+18 up, then sets the double
        // doors in its middle two columns.
        air(-2, GROUND + 16, -58, 1, GROUND + 20, -58);
        fill(-2, GROUND + 18, -58, 1, GROUND + 20, -58, "polished_blackstone_bricks");
        door(-1, GROUND + 16, -58, "dark_oak_door", "south", "right");
        door(0, GROUND + 16, -58, "dark_oak_door", "south", "left");
        fill(-3, GROUND + 16, -83, 3, GROUND + 16, -61, "red_carpet");
        put(0, GROUND + 15, -55, "chiseled_polished_blackstone");
        for (int x : new int[]{-30, 30}) {
            for (int z : new int[]{-62, -84, -106}) {
                fill(x, GROUND + 16, z, x, GROUND + 37, z, "polished_blackstone_bricks");
                put(x, GROUND + 23, z + 1, "lantern");
            }
        }
        for (int x : new int[]{-19, 19}) {
            for (int z : new int[]{-68, -82, -100}) {
                put(x, GROUND + 36, z, "iron_chain");
                put(x, GROUND + 35, z, "lantern", "", "hanging");
            }
        }
        // A shaft cleared through the upper floor holds 12 stairs rising one block per step. They
        // run from (GROUND+16, -67) to (GROUND+27, -78), and the planks at z -82..-79 on GROUND+27
        // form the top landing.
        air(22, GROUND + 16, -80, 26, GROUND + 34, -66);
        fill(22, GROUND + 27, -82, 26, GROUND + 27, -79, "dark_oak_planks");
        for (int i = 0; i < 12; i++) {
            for (int x = 23; x <= 25; x++) {
                put(x, GROUND + 16 + i, -67 - i, "dark_oak_stairs", "north", "");
            }
        }
        for (int x : new int[]{-29, -25, -21}) {
            fill(x, GROUND + 16, -104, x, GROUND + 18, -100, "barrel");
            put(x, GROUND + 19, -103, "gold_block");
        }
        fill(-29, GROUND + 16, -90, -23, GROUND + 16, -86, "dark_oak_slab");
        put(-26, GROUND + 17, -88, "lectern", "south", "");
        fill(-32, GROUND + 16, -82, -32, GROUND + 20, -67, "bookshelf");
        for (int x : new int[]{16, 22, 28}) {
            bed(x, GROUND + 16, -100, "red_bed");
        }
        fill(-29, GROUND + 28, -105, -29, GROUND + 32, -94, "bookshelf");
        fill(-25, GROUND + 28, -105, -18, GROUND + 28, -102, "dark_oak_slab");
        put(-21, GROUND + 29, -103, "flower_pot");
        bed(27, GROUND + 28, -103, "red_bed");
        // Four candles on blackstone posts; each candle position is recorded as a red light.
        for (int x : new int[]{-8, 8}) {
            for (int z : new int[]{-60, -107}) {
                put(x, GROUND + 16, z, "polished_blackstone");
                put(x, GROUND + 17, z, "red_candle", "", "lit");
                redLights.add(new WelveniaVillageLayout.Pos(x, GROUND + 17, z));
            }
        }
    }

    private void basement() {
        // Depth d puts a step at y = GROUND+15-d, z = -86-d. It starts in the hall floor and
        // reaches (GROUND-12, -113) at d=27, with brick side walls at x=±4 and a brick row under
        // each step.
        for (int depth = 0; depth <= 27; depth++) {
            int y = GROUND + 15 - depth;
            int z = -86 - depth;
            fill(-4, y - 1, z, 4, y - 1, z, "stone_bricks");
            air(-3, y + 1, z, 3, y + 5, z);
            for (int x = -3; x <= 3; x++) {
                put(x, y, z, "stone_brick_stairs", "south", "");
            }
            for (int x : new int[]{-4, 4}) {
                fill(x, y, z, x, y + 5, z, "stone_bricks");
            }
            // No ceiling for depths 0..4: those steps (z -86..-90) lie under the hall's open
            // interior, so their top stays open to it.
            if (depth > 4) {
                fill(-4, y + 6, z, 4, y + 6, z, "stone_bricks");
            }
            // Lanterns at depths 0, 6, 12, 18 and 24.
            if (depth % 6 == 0) {
                for (int x : new int[]{-3, 3}) {
                    put(x, y + 4, z, "lantern");
                }
            }
        }
        // The bottom landing at z -118..-114 continues straight on from the last step at z=-113.
        fill(-3, GROUND - 12, -118, 3, GROUND - 12, -114, "stone_bricks");
        air(-3, GROUND - 11, -118, 3, GROUND - 6, -114);
        fill(4, GROUND - 4, -106, 31, GROUND - 4, -102, "stone_bricks");
        air(4, GROUND - 3, -106, 30, GROUND + 2, -102);
        // Cell block: the room x 5..31, z -117..-96 gets walls from GROUND-3 to GROUND+3 and a
        // two-layer ceiling. The air at the next step reopens the passage through the stair wall
        // (x=4) and the room wall (x=5) at z -106..-102 after the wall loop has closed it.
        fill(5, GROUND - 4, -117, 31, GROUND - 4, -96, "stone_bricks");
        air(5, GROUND - 3, -117, 31, GROUND + 4, -96);
        for (int y = GROUND - 3; y <= GROUND + 3; y++) {
            for (int x = 5; x <= 31; x++) {
                for (int z = -117; z <= -96; z++) {
                    if (x == 5 || x == 31 || z == -117 || z == -96) {
                        put(x, y, z, "stone_bricks");
                    }
                }
            }
        }
        fill(5, GROUND + 4, -117, 31, GROUND + 5, -96, "stone_bricks");
        air(4, GROUND - 3, -106, 6, GROUND + 1, -102);
        // A full line of bars at x=19 splits off the east part of the room.
        for (int y = GROUND - 3; y <= GROUND + 1; y++) {
            for (int z = -116; z <= -97; z++) {
                cage(19, y, z, "iron_bars");
            }
        }
        // This wall at z=-106 divides the east part into a north cell and a south cell,
        // overwriting the bars at (19, y, -106).
        fill(19, GROUND - 3, -106, 30, GROUND + 2, -106, "stone_bricks");
        // Each cell gets an iron door set into the bars at z=-111 or z=-100 and recorded again
        // through cage(), plus a bed, a cauldron and a hanging lantern.
        for (int z : new int[]{-111, -100}) {
            cage(19, GROUND - 3, z, "iron_door", "east", "lower_left");
            cage(19, GROUND - 2, z, "iron_door", "east", "upper_left");
            bed(28, GROUND - 3, z - 2, "gray_bed");
            put(30, GROUND - 3, z, "cauldron");
            put(23, GROUND + 3, z, "lantern", "", "hanging");
        }
        bed(12, GROUND - 3, -112, "gray_bed");
        put(10, GROUND - 3, -110, "spruce_stairs", "south", "");
        for (int z : new int[]{-114, -99}) {
            put(8, GROUND + 2, z, "lantern");
        }

        air(-30, GROUND - 11, -159, 30, GROUND + 5, -119);
        fill(-30, GROUND - 12, -159, 30, GROUND - 12, -119, "deepslate_tiles");
        for (int y = GROUND - 11; y <= GROUND + 4; y++) {
            for (int x = -30; x <= 30; x++) {
                for (int z = -159; z <= -119; z++) {
                    if (x == -30 || x == 30 || z == -159 || z == -119) {
                        put(x, y, z, y % 5 == 0 ? "polished_blackstone_bricks" : "deepslate_bricks");
                    }
                }
            }
        }
        fill(-30, GROUND + 5, -159, 30, GROUND + 7, -119, "deepslate_tiles");
        // Opens the hall's z=-119 wall, matching the landing's x -3..3, GROUND-11..-6 clearance,
        // so the stairs lead into the arena.
        air(-3, GROUND - 11, -119, 3, GROUND - 6, -119);
        for (int x : new int[]{-29, 29}) {
            for (int z : new int[]{-123, -140, -156}) {
                fill(x, GROUND - 11, z, x, GROUND + 4, z, "polished_blackstone_bricks");
                put(x, GROUND - 2, z, "lantern");
            }
        }
        for (int x = -13; x <= 13; x++) {
            for (int z = -154; z <= -128; z++) {
                // d2 is the squared distance from (0, -141). For example, (0, -129) gives 144 and
                // turns red, (11, -141) gives 121 and becomes blackstone, and (12, -136) gives 169
                // and is left unchanged.
                int d2 = x * x + (z + 141) * (z + 141);
                if (d2 >= 125 && d2 <= 166) {
                    put(x, GROUND - 12, z, "red_terracotta");
                } else if (d2 < 125) {
                    put(x, GROUND - 12, z, "polished_blackstone");
                }
            }
        }
        // Crystals centred on the four crystal residents' positions.
        for (int x : new int[]{-26, 26}) {
            for (int z : new int[]{-135, -150}) {
                crystal(x, z, true);
            }
        }
        // A crystal at the life_store story point; with lit false it gets a redstone block at its
        // base centre.
        crystal(-15, -123, false);
        for (int x : new int[]{-22, 22}) {
            for (int z : new int[]{-123, -156}) {
                fill(x, GROUND - 1, z, x, GROUND + 4, z, "iron_chain");
                put(x, GROUND - 2, z, "lantern", "", "hanging");
            }
        }
        // A gold row at z=-128 with a gap for |x| <= 4 in line with the entrance.
        for (int x = -25; x <= 25; x++) {
            if (Math.abs(x) > 4) {
                put(x, GROUND - 12, -128, "gold_block");
            }
        }
        for (int x : new int[]{-8, 8}) {
            for (int z : new int[]{-136, -146}) {
                put(x, GROUND - 12, z, "redstone_block");
                redLights.add(new WelveniaVillageLayout.Pos(x, GROUND - 12, z));
            }
        }
        // Two floor lines of 34 redstone blocks at x=±25, each one recorded as a red light.
        for (int x : new int[]{-25, 25}) {
            for (int z = -155; z <= -122; z++) {
                put(x, GROUND - 12, z, "redstone_block");
                redLights.add(new WelveniaVillageLayout.Pos(x, GROUND - 12, z));
            }
        }
        fill(-4, GROUND - 12, -156, 4, GROUND - 12, -153, "gold_block");
    }

    /**
     * A 5x5 plinth with a 3x3 red glass column from GROUND-11 to GROUND-6, hollow in the centre
     * below GROUND-6, and a one-block cap at GROUND-5. That makes 40 + 9 + 1 = 50 recorded
     * positions.
     */
    private void crystal(int x, int z, boolean lit) {
        fill(x - 2, GROUND - 12, z - 2, x + 2, GROUND - 12, z + 2, "polished_blackstone_bricks");
        if (!lit) {
            put(x, GROUND - 11, z, "redstone_block");
        }
        for (int y = GROUND - 11; y <= GROUND - 6; y++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Skipping the centre keeps the hollow column a resident can stand in; only
                    // when lit is false does a redstone block occupy its base.
                    if (dx == 0 && dz == 0 && y < GROUND - 6) {
                        continue;
                    }
                    put(x + dx, y, z + dz, "red_stained_glass");
                    crystals.add(new WelveniaVillageLayout.Pos(x + dx, y, z + dz));
                }
            }
        }
        put(x, GROUND - 5, z, "red_stained_glass");
        crystals.add(new WelveniaVillageLayout.Pos(x, GROUND - 5, z));
        // Chains stand on the plinth's east and west edge centres at the base level.
        for (int dx : new int[]{-2, 2}) {
            put(x + dx, GROUND - 11, z, "iron_chain");
        }
    }

    private void detail() {
        for (int x : new int[]{-58, 58}) {
            for (int z : new int[]{3, 40, 68}) {
                fill(x, GROUND + 1, z, x, GROUND + 5, z, "stripped_oak_log");
                put(x + 1, GROUND + 4, z, "stripped_oak_log");
                put(x - 1, GROUND + 3, z, "stripped_oak_log");
            }
        }
        // Dead bushes inside the east wall at z = 5, 11, ..., 71.
        for (int z = 5; z <= 74; z += 6) {
            put(61, GROUND + 1, z, "dead_bush");
        }
        for (int x : new int[]{-55, 54}) {
            for (int z : new int[]{-8, 31, 60}) {
                put(x, GROUND + 1, z, "barrel");
            }
        }
        for (int x : new int[]{-46, 46}) {
            for (int z : new int[]{25, 51}) {
                put(x, GROUND + 1, z, "spruce_slab");
                put(x + 1, GROUND + 1, z, "spruce_stairs", "south", "");
            }
        }
    }

    /**
     * Writes only at GROUND and does not follow surface(), so it is only level with the terrain
     * where the terrace height is 0.
     */
    private void path(int x1, int z1, int x2, int z2) {
        for (int x = x1; x <= x2; x++) {
            for (int z = z1; z <= z2; z++) {
                put(x, GROUND, z, hash(x, z) % 5 == 0 ? "gravel" : "cobblestone");
            }
        }
    }

    /**
     * The ridge runs along z. Each x column rises by min(x-x1, x2-x)/3 above base, and the gable
     * ends at z1 and z2 are filled down to base-1. Example: house(-49, ...) passes x -50..-24, so
     * column -37 gives 13/3 = 4 and a height of base+4. For the hall, -36..36 peaks at 36/3 = 12,
     * i.e. GROUND+52, the top of its interior box.
     */
    private void roof(int x1, int z1, int x2, int z2, int base, String block) {
        for (int x = x1; x <= x2; x++) {
            int y = base + Math.min(x - x1, x2 - x) / 3;
            fill(x, y, z1, x, y, z2, block);
            fill(x, base - 1, z1, x, y - 1, z1, block);
            fill(x, base - 1, z2, x, y - 1, z2, block);
        }
    }

    private void lamp(int x, int base, int z) {
        fill(x, base, z, x, base + 3, z, "spruce_fence");
        put(x, base + 4, z, "lantern");
    }

    /**
     * Foot at z and head at z+1, both facing south.
     */
    private void bed(int x, int y, int z, String color) {
        put(x, y, z, color, "south", "foot");
        put(x, y, z + 1, color, "south", "head");
    }

    /**
     * The hinge side is folded into the third tile field as a lower_/upper_ prefix for the two
     * stacked halves.
     */
    private void door(int x, int y, int z, String type, String facing, String hinge) {
        put(x, y, z, type, facing, "lower_" + hinge);
        put(x, y + 1, z, type, facing, "upper_" + hinge);
    }

    private void cage(int x, int y, int z, String block) {
        cage(x, y, z, block, "", "");
    }

    /**
     * Records the position whatever happens to the tile later; cages() filters stale entries.
     */
    private void cage(int x, int y, int z, String block, String facing, String half) {
        put(x, y, z, block, facing, half);
        cages.add(new WelveniaVillageLayout.Pos(x, y, z));
    }

    /**
     * Bounds are inclusive on every axis; if a minimum exceeds its maximum the loop runs zero
     * times and nothing is written.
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

    private void air(int x1, int y1, int z1, int x2, int y2, int z2) {
        fill(x1, y1, z1, x2, y2, z2, "air");
    }

    private void put(WelveniaVillageLayout.Pos pos, String block) {
        put(pos.x(), pos.y(), pos.z(), block);
    }

    private void put(int x, int y, int z, String block) {
        put(x, y, z, block, "", "");
    }

    /**
     * Every write ends here. Replacing an existing key keeps its original LinkedHashMap slot, so
     * only the block changes, not the iteration order.
     */
    private void put(int x, int y, int z, String block, String facing, String half) {
        tiles.put(new WelveniaVillageLayout.Pos(x, y, z), new WelveniaVillageLayout.Tile(block, facing, half));
    }

    /**
     * Deterministic mix of x and z, so the same layout comes out on every run. int multiplication
     * wraps on overflow as Java defines, and the final mask clears the sign bit so that callers' %
     * n yields 0..n-1.
     */
    private static int hash(int x, int z) {
        int h = x * 73428767 ^ z * 912931 ^ 0xB31A5;
        h = h ^ (h >>> 13);
        return h & 0x7fffffff;
    }
}
