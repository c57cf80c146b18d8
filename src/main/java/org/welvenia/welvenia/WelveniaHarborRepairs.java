/*
 * Builds a fixed map from block positions to tiles for several harbor structures: five gabled
 * houses, a long roof with a glass strip along the ridge, end walls and beams, and a glass
 * enclosure with an opening. tiles() runs a fresh instance through house, fill and put, which all
 * write into one insertion-ordered map, so a later write at a position replaces the earlier tile.
 * placements() lists the result in that same order.
 */
package org.welvenia.welvenia;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WelveniaHarborRepairs {
    /**
     * Overwriting a position replaces its tile but keeps that position's first slot in the
     * iteration order.
     */
    private final Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> tiles = new LinkedHashMap<>();

    public static Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> tiles() {
        WelveniaHarborRepairs builder = new WelveniaHarborRepairs();
        builder.house(-47, 22, -19, 43, "white_terracotta", "dark_oak_planks");
        builder.house(-49, -18, -26, 8, "calcite", "dark_prismarine");
        builder.house(27, -19, 49, 9, "bricks", "spruce_planks");
        builder.house(-75, -12, -55, 9, "stone_bricks", "spruce_planks");
        builder.house(57, 32, 79, 48, "white_terracotta", "dark_prismarine");
        // Long roof with a glass strip along the ridge, plus its two end walls.
        for (int x = -33; x <= 33; x++) {
            // The ridge peaks at y 93 for x = 0 and falls to 85 at x = ±33; for example x = 12
            // gives 85 + 21 / 4 = 90.
            int ridge = 85 + (33 - Math.abs(x)) / 4;
            builder.fill(x, ridge - 1, -145, x, ridge, -51, Math.abs(x) <= 2 ? "green_stained_glass" : "deepslate_tiles");
            // At x = ±33 the range 84..83 is empty, so the end walls leave out the outermost
            // columns.
            for (int z : new int[] {-144, -52}) builder.fill(x, 84, z, x, ridge - 2, z, "stone_bricks");
        }
        // Beams laid over the roof at regular intervals.
        for (int z = -142; z <= -54; z += 14) {
            // z takes the values -142, -128, ... -58, which gives seven beams, each one block
            // above the roof surface at its x.
            for (int x = -32; x <= 32; x++) builder.put(x, 85 + (33 - Math.abs(x)) / 4 + 1, z, "polished_deepslate");
        }
        // The four walls enclose x 60..73 and z 12..27 for y 78..82, but the four corner columns
        // stay empty.
        builder.fill(61, 78, 12, 72, 82, 12, "glass");
        builder.fill(61, 78, 27, 72, 82, 27, "glass");
        builder.fill(60, 78, 13, 60, 82, 26, "glass");
        builder.fill(73, 78, 13, 73, 82, 26, "glass");
        // Leave an opening in the west glass wall.
        for (int y = 78; y <= 79; y++)
            for (int z = 18; z <= 20; z++) builder.tiles.remove(new WelveniaVillageLayout.Pos(60, y, z));
        return Collections.unmodifiableMap(builder.tiles);
    }

    public static List<WelveniaVillageLayout.Placement> placements() {
        return tiles().entrySet().stream()
                .map(entry -> new WelveniaVillageLayout.Placement(entry.getKey(), entry.getValue()))
                .toList();
    }

    /**
     * Builds one gabled house: end walls at minZ and maxZ, a stepped roof that overhangs by one
     * block on every side, then a double door in the maxZ wall.
     */
    private void house(int minX, int minZ, int maxX, int maxZ, String wall, String floor) {
        int centerX = (minX + maxX) / 2;
        for (int x = minX; x <= maxX; x++) {
            // Eave height rises by one for each block in from either x edge, so each end wall is a
            // triangle that is one block tall at minX and maxX.
            int eave = 71 + Math.min(x - minX + 1, maxX - x + 1);
            for (int z : new int[] {minZ, maxZ}) fill(x, 71, z, x, eave - 1, z, x == centerX ? "stripped_spruce_log" : wall);
        }
        // The two roof halves climb inward one block per step until they meet. For house(-47, 22,
        // -19, 43), steps 0..15 move x from -48 and from -18 to -33, at y 85.
        for (int step = 0; step <= (maxX - minX) / 2 + 1; step++) {
            for (int side : new int[] {-1, 1}) {
                int x = side < 0 ? minX - 1 + step : maxX + 1 - step;
                fill(x, 70 + step, minZ - 1, x, 70 + step, maxZ + 1, floor);
            }
        }
        fill(centerX - 1, 66, maxZ, centerX + 1, 67, maxZ, wall);
        fill(centerX + 1, 64, maxZ, centerX + 1, 65, maxZ, wall);
        for (int x = centerX - 1; x <= centerX; x++) {
            String hinge = x == centerX - 1 ? "left" : "right";
            tiles.put(new WelveniaVillageLayout.Pos(x, 64, maxZ), new WelveniaVillageLayout.Tile("spruce_door", "south", "lower_" + hinge));
            tiles.put(new WelveniaVillageLayout.Pos(x, 65, maxZ), new WelveniaVillageLayout.Tile("spruce_door", "south", "upper_" + hinge));
        }
    }

    private void put(int x, int y, int z, String block) {
        tiles.put(new WelveniaVillageLayout.Pos(x, y, z), new WelveniaVillageLayout.Tile(block));
    }

    /**
     * Bounds are inclusive on every axis; if any min is above its max, nothing is placed.
     */
    private void fill(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, String block) {
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++) put(x, y, z, block);
    }

    private WelveniaHarborRepairs() {}
}
