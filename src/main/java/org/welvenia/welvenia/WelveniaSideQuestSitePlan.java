/*
 * Builds block plans for two side-quest sites as ordered maps from position to tile, which the
 * caller places in iteration order. mine lays a walled stairway descending east into a brick
 * chamber with ore rows and lanterns, and secret lays a fixed deepslate room with a passage out.
 * In both, a later put to the same position replaces the earlier tile, and a polished diorite
 * marker is always the final entry.
 */
package org.welvenia.welvenia;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class WelveniaSideQuestSitePlan {
    static Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> mine(int x, int z) {
        LinkedHashMap<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> out = new LinkedHashMap<>();
        // Each step k moves one block east and one down, so at k=6 the walkway is at y=58 on a
        // floor at 57, level with the chamber, whose west side at x+7 has no wall.
        for (int k = 0; k <= 6; k++) {
            int y = 64 - k;
            for (int dz = -2; dz <= 2; dz++) {
                put(out, x + k, y - 1, z + dz, "stone_bricks");
                for (int dy = 0; dy <= 4; dy++) {
                    put(out, x + k, y + dy, z + dz, Math.abs(dz) == 2 || dy == 4 ? "stone_bricks" : "air");
                }
                // Stairs replace the air written at dy=0 on the three inner columns, and the top
                // step k=0 stays a flat landing.
                if (k > 0 && Math.abs(dz) < 2) {
                    out.put(
                        new WelveniaVillageLayout.Pos(x + k, y, z + dz),
                        new WelveniaVillageLayout.Tile("stone_brick_stairs", "west", "")
                    );
                }
            }
        }
        for (int xx = x + 7; xx <= x + 18; xx++) for (int zz = z - 3; zz <= z + 10; zz++) {
            for (int y = 57; y <= 62; y++) put(
                out,
                xx,
                y,
                zz,
                y == 57 || y == 62 || xx == x + 18 || zz == z - 3 || zz == z + 10 ? "stone_bricks" : "air"
            );
        }
        for (int k = 0; k < 4; k++) {
            put(out, x + 10 + k, 58, z + 8, "iron_ore");
            put(out, x + 10 + k, 58, z + 9, "coal_ore");
        }
        for (int xx : new int[] { x + 8, x + 16 }) for (int zz : new int[] { z - 2, z + 8 }) put(
            out,
            xx,
            61,
            zz,
            "sea_lantern"
        );
        // Marker block showing the site has been built
        put(out, x, 62, z, "polished_diorite");
        return Collections.unmodifiableMap(out);
    }

    static Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> secret() {
        LinkedHashMap<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> out = new LinkedHashMap<>();
        for (int x = -41; x <= -32; x++) for (int z = -133; z <= -123; z++) for (int y = 51; y <= 57; y++) {
            put(
                out,
                x,
                y,
                z,
                x == -41 || x == -32 || z == -133 || z == -123 || y == 51 || y == 57 ? "deepslate_bricks" : "air"
            );
        }
        // The passage cuts the east wall at x=-32 for z -129 to -127, then runs four blocks
        // further with only a floor and air, with no walls or ceiling.
        for (int x = -34; x <= -28; x++) for (int z = -129; z <= -127; z++) {
            put(out, x, 51, z, "deepslate_bricks");
            for (int y = 52; y <= 55; y++) put(out, x, y, z, "air");
        }
        for (int z : new int[] { -131, -125 }) put(out, -40, 54, z, "sea_lantern");
        for (int x : new int[] { -39, -38 }) put(out, x, 52, -131, "bookshelf");
        // Re-insert the marker so it is placed last
        out.remove(new WelveniaVillageLayout.Pos(-41, 51, -132));
        put(out, -41, 51, -132, "polished_diorite");
        return Collections.unmodifiableMap(out);
    }

    private static void put(
        Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> out,
        int x,
        int y,
        int z,
        String block
    ) {
        out.put(new WelveniaVillageLayout.Pos(x, y, z), new WelveniaVillageLayout.Tile(block));
    }

    private WelveniaSideQuestSitePlan() {}
}
