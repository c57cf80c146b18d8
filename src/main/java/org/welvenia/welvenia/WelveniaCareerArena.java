/*
 * Builds the block layout of one career trial arena as a map from position to tile: an enclosed
 * floor, an entry hall, lit pillars and a themed set piece chosen by trial id. create checks the
 * id, lays the shared shell, then runs exactly one theme method. Every builder writes through put,
 * so a later write replaces an earlier block at the same position. The result is read back as
 * placements or as a map, while origin spaces arenas apart and boss gives each trial line's boss
 * point.
 */
package org.welvenia.welvenia;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WelveniaCareerArena {
    public static final WelveniaVillageLayout.Pos ENTRY = new WelveniaVillageLayout.Pos(0, 64, -34);
    public static final WelveniaVillageLayout.Pos RETURN = new WelveniaVillageLayout.Pos(0, 64, -37);
    public static final WelveniaVillageLayout.Pos BOSS = new WelveniaVillageLayout.Pos(0, 64, 18);

    /**
     * Re-putting an existing position changes its tile but keeps its first place in the order, so
     * placements list each position once, in first-write order, holding its last tile.
     */
    private final LinkedHashMap<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> tiles = new LinkedHashMap<>();

    private WelveniaCareerArena() {
    }

    private void put(int x, int y, int z, String block) {
        this.tiles.put(new WelveniaVillageLayout.Pos(x, y, z), new WelveniaVillageLayout.Tile(block));
    }

    /**
     * Bounds are inclusive and must come lower corner first; if x1 > x2, or likewise for z or y,
     * nothing is placed. Example: fill(-1, 64, -1, 1, 65, 1) writes 3*3*2 = 18 tiles.
     */
    private void fill(int x1, int y1, int z1, int x2, int y2, int z2, String block) {
        for (int x = x1; x <= x2; x++) {
            for (int z = z1; z <= z2; z++) {
                for (int y = y1; y <= y2; y++) {
                    put(x, y, z, block);
                }
            }
        }
    }

    public static WelveniaCareerArena create(String trialId) {
        // An id for which byId returns null is rejected before any block is written.
        if (WelveniaProfessionTrials.byId(trialId) == null) {
            throw new IllegalArgumentException("trial");
        }
        WelveniaCareerArena arena = new WelveniaCareerArena();
        // Floor material for the open area; ids not listed here, such as undertaker and wraith,
        // get stone_bricks.
        String base = switch (trialId) {
            case "necromancer" -> "nether_bricks";
            case "souleater" -> "polished_deepslate";
            case "soulbinder" -> "prismarine_bricks";
            case "druid" -> "moss_block";
            default -> "stone_bricks";
        };
        // The y=63 floor covers x -42..42 and z -42..48; the outer four rows on each side get
        // polished_andesite under six-high walls (y 64..69).
        for (int x = -42; x <= 42; x++) {
            for (int z = -42; z <= 48; z++) {
                boolean wall = x <= -39 || x >= 39 || z <= -39 || z >= 45;
                arena.put(x, 63, z, wall ? "polished_andesite" : base);
                if (wall) {
                    arena.fill(x, 64, z, x, 69, z, "stone_bricks");
                }
            }
        }
        // Entry hall around ENTRY and RETURN: its floor replaces the base floor, and its side
        // walls at x -7 and 7 get a slab top at y 70.
        arena.fill(-7, 63, -38, 7, 63, -27, "smooth_stone");
        for (int x : new int[] {-7, 7}) {
            arena.fill(x, 64, -38, x, 69, -27, "stone_bricks");
            arena.fill(x, 70, -38, x, 70, -27, "stone_brick_slab");
        }
        arena.put(RETURN.x(), RETURN.y(), RETURN.z(), "lodestone");
        for (int x : new int[] {-4, 4}) {
            arena.fill(x, 64, -37, x, 69, -37, "chiseled_stone_bricks");
            arena.put(x, 70, -37, "sea_lantern");
        }
        arena.fill(-4, 71, -37, 4, 71, -37, "stone_bricks");
        // Central path overwriting the themed floor.
        for (int z = -25; z <= 3; z++) {
            for (int x = -2; x <= 2; x++) {
                arena.put(x, 63, z, "polished_andesite");
            }
        }
        // z takes -22, -10, 2, 14, 26 and 38, giving twelve lamp pillars at x -34 and 34.
        for (int z = -22; z <= 38; z += 12) {
            for (int x : new int[] {-34, 34}) {
                arena.fill(x - 1, 64, z - 1, x + 1, 65, z + 1, "stone_bricks");
                arena.fill(x, 66, z, x, 72, z, "polished_andesite");
                arena.fill(x - 2, 73, z - 2, x + 2, 73, z + 2, "stone_brick_slab");
                arena.put(x, 74, z, "sea_lantern");
            }
        }
        // The theme runs after the shell, so its blocks replace shell blocks at the same
        // positions; the cistern relies on this to flood part of the floor.
        switch (trialId) {
            case "druid" -> arena.forest();
            case "undertaker" -> arena.bells();
            case "wraith" -> arena.fortress(false);
            case "necromancer" -> arena.fortress(true);
            case "souleater" -> arena.mine();
            case "soulbinder" -> arena.cistern();
            default -> arena.ruins();
        }
        return arena;
    }

    private void forest() {
        for (int x : new int[] {-28, 28}) {
            for (int z : new int[] {-12, 9, 32}) {
                fill(x - 1, 64, z - 1, x + 1, 72, z + 1, "stripped_dark_oak_log");
                // Leaves span y 71..77, so they replace the top two trunk layers; the radius is 4
                // (9x9) for y 71..75 and 2 (5x5) for y 76..77.
                for (int y = 71; y <= 77; y++) {
                    int radius = y >= 76 ? 2 : 4;
                    fill(x - radius, y, z - radius, x + radius, y, z + radius, "oak_leaves");
                }
                fill(x - 3, 64, z + 5, x + 3, 65, z + 7, "mossy_cobblestone");
            }
        }
        for (int x = -22; x <= 22; x++) {
            put(x, 64, 41, "mossy_stone_bricks");
        }
        for (int x : new int[] {-18, 18}) {
            fill(x, 65, 41, x, 72, 41, "mossy_stone_bricks");
            fill(x - 2, 73, 40, x + 2, 73, 42, "stone_brick_slab");
        }
        fill(-18, 74, 41, 18, 74, 41, "mossy_stone_bricks");
    }

    private void bells() {
        for (int x : new int[] {-29, 29}) {
            for (int z : new int[] {0, 20, 40}) {
                fill(x - 2, 64, z - 2, x + 2, 80, z + 2, "deepslate_bricks");
                fill(x - 4, 81, z - 4, x + 4, 81, z + 4, "deepslate_tile_slab");
            }
        }
        fill(-29, 82, 39, 29, 84, 41, "deepslate_bricks");
        fill(-2, 74, 40, 2, 78, 40, "gold_block");
        fill(-3, 73, 39, 3, 73, 41, "gold_block");
        for (int z = -5; z <= 35; z += 10) {
            for (int x : new int[] {-19, 19}) {
                fill(x, 64, z, x, 66, z, "chiseled_stone_bricks");
                put(x, 67, z, "soul_lantern");
            }
        }
    }

    private void fortress(boolean necromancer) {
        String stone = necromancer ? "nether_bricks" : "cracked_stone_bricks";
        for (int x : new int[] {-29, 29}) {
            for (int z : new int[] {-5, 35}) {
                fill(x - 3, 64, z - 3, x + 3, 78, z + 3, stone);
                // px and pz step by 2 across the 7-wide top, giving 4*4 = 16 merlons with gaps
                // between them.
                for (int px = x - 3; px <= x + 3; px += 2) {
                    for (int pz = z - 3; pz <= z + 3; pz += 2) {
                        put(px, 79, pz, stone);
                    }
                }
                // The banner lies on z-4, one block outside the tower face at z-3.
                fill(x - 2, 68, z - 4, x + 2, 72, z - 4, necromancer ? "red_wool" : "blue_wool");
            }
        }
        fill(-28, 64, 39, 28, 70, 41, stone);
        for (int x = -24; x <= 24; x += 8) {
            fill(x, 71, 40, x, 76, 40, stone);
        }
        fill(-8, 63, 34, 8, 63, 38, necromancer ? "red_nether_bricks" : "chiseled_stone_bricks");
        for (int x : new int[] {-18, 18}) {
            fill(x - 2, 64, 18, x + 2, 65, 20, "polished_basalt");
            fill(x, 66, 19, x, 71, 19, "iron_block");
            fill(x - 3, 69, 19, x + 3, 70, 19, "iron_block");
        }
    }

    private void mine() {
        // z takes -5, 10, 25 and 40, giving eight pillars.
        for (int z = -5; z <= 40; z += 15) {
            for (int x : new int[] {-28, 28}) {
                fill(x - 2, 64, z - 2, x + 2, 78, z + 2, "deepslate");
                fill(x - 1, 79, z - 1, x + 1, 82, z + 1, "deepslate");
                fill(x - 4, 68, z + 3, x + 4, 71, z + 5, "deepslate_coal_ore");
            }
        }
        // z takes -8, 4, 16 and 28; each pair of posts carries a plank beam across the full width
        // at y 78..79.
        for (int z = -8; z <= 38; z += 12) {
            fill(-36, 64, z, -36, 77, z, "stripped_spruce_log");
            fill(36, 64, z, 36, 77, z, "stripped_spruce_log");
            fill(-36, 78, z, 36, 79, z, "spruce_planks");
        }
        for (int x : new int[] {-22, 22}) {
            for (int z = 0; z <= 35; z += 7) {
                put(x, 64, z, "barrel");
                put(x, 65, z, "lantern");
            }
        }
    }

    private void cistern() {
        fill(-26, 55, -3, 26, 55, 40, "prismarine_bricks");
        // Water at y 56..63 replaces the arena floor at y 63 over x -26..26 and z -3..40.
        fill(-26, 56, -3, 26, 63, 40, "water");
        for (int x : new int[] {-26, 26}) {
            fill(x, 56, -3, x, 63, 40, "prismarine_bricks");
        }
        fill(-26, 56, -3, 26, 63, -3, "prismarine_bricks");
        fill(-26, 56, 40, 26, 63, 40, "prismarine_bricks");
        // Walkways written after the water replace it at y 63: a 7-wide bridge along z -4..39, and
        // 3-deep cross paths starting at z 0, 12, 24 and 36.
        fill(-3, 63, -4, 3, 63, 39, "dark_prismarine");
        for (int z = 0; z <= 36; z += 9) {
            for (int x : new int[] {-24, 24}) {
                put(x, 59, z, "sea_lantern");
            }
        }
        for (int z = 0; z <= 36; z += 12) {
            fill(-26, 63, z, 26, 63, z + 2, "dark_prismarine");
        }
    }

    private void ruins() {
        for (int x : new int[] {-27, 27}) {
            for (int z : new int[] {-5, 10, 25, 40}) {
                fill(x - 2, 64, z - 2, x + 2, 66, z + 2, "polished_blackstone_bricks");
                fill(x - 1, 67, z - 1, x + 1, 78, z + 1, "quartz_pillar");
                fill(x - 3, 79, z - 3, x + 3, 80, z + 3, "quartz_block");
            }
        }
        fill(-29, 81, 38, 29, 82, 42, "polished_blackstone_bricks");
        for (int x : new int[] {-20, 20}) {
            fill(x - 1, 63, 2, x + 1, 63, 34, "gilded_blackstone");
        }
        fill(-12, 63, 35, 12, 63, 41, "chiseled_polished_blackstone");
    }

    /**
     * Follows the map's insertion order, and the list returned by toList cannot be modified.
     */
    public List<WelveniaVillageLayout.Placement> placements() {
        return this.tiles.entrySet().stream().map(entry -> new WelveniaVillageLayout.Placement(
                entry.getKey(), entry.getValue())).toList();
    }

    /**
     * A read-only view of the live map, not a copy, so it reflects later writes.
     */
    public Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> tiles() {
        return Collections.unmodifiableMap(tiles);
    }

    // Arenas are laid out on a grid of 256-block cells, 10,000 per row.
    public static WelveniaVillageLayout.Pos origin(int index) {
        // Valid indices 0..999,999 cover 100 rows. Example: index 12345 gives x = 2345*256 =
        // 600320 and z = 1*256 = 256, with y always 0.
        if (index < 0 || index >= 1_000_000) {
            throw new IllegalArgumentException("arena allocation");
        }
        return new WelveniaVillageLayout.Pos((index % 10_000) * 256, 0, (index / 10_000) * 256);
    }

    public static WelveniaVillageLayout.Pos boss(String line) {
        // Only the soulbinder line has its own point, which lies inside the cistern's water
        // volume; every other line uses BOSS.
        return line.equals("soulbinder") ? new WelveniaVillageLayout.Pos(13, 59, 18) : BOSS;
    }
}
