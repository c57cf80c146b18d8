/*
 * Builds a sparse set of block placements, keyed by position, to lay over an existing layout.
 * create runs three passes in a fixed order into one insertion-ordered map: a warehouse rework,
 * palace portal decoration, then sealing of a sewer area. Where passes or steps write the same
 * position, the later write wins, so the order of the fills carries meaning.
 */
package org.welvenia.welvenia;

import java.util.LinkedHashMap;
import java.util.Map;

final class WelveniaKingdomFinish {
    /**
     * Re-putting an existing key replaces its tile but keeps the key's original insertion slot.
     */
    private final LinkedHashMap<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> out = new LinkedHashMap<>();

    /**
     * Only sealSewer reads current; the instance's own map is returned.
     */
    static Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> create(
        Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> current) {
        WelveniaKingdomFinish finish = new WelveniaKingdomFinish();
        finish.separateWarehouse();
        finish.palacePortal();
        finish.sealSewer(current);
        return finish.out;
    }

    private void separateWarehouse() {
        // Clears the box x 39..67, z 14..21, y 64..83 to air except cells that pass any keep test.
        // For example, (45,70,16) passes the house test (x<=52, z<=18) and is left out of the map.
        // Balcony cells only fall inside the loop for x 39..41.
        for (int x = 39; x <= 67; x++) for (int z = 14; z <= 21; z++) for (int y = 64; y <= 83; y++) {
            boolean house = x <= 52 && z <= 18;
            boolean balcony = x >= 33 && x <= 41 && z >= 19 && z <= 21 && y >= 70 && y <= 71;
            boolean cornice = x <= 53 && z == 19 && y == 83;
            boolean sill = x <= 53 && z == 19 && (y == 65 || y == 72 || y == 79);
            boolean awning = x >= 35 && x <= 39 && z <= 20 && y == 67;
            boolean lamp = (x == 35 || x == 39) && z == 19 && y == 66;
            if (!house && !balcony && !cornice && !sill && !awning && !lamp) put(x, y, z, "air");
        }
        // These run after the clearing loop, so they re-lay floors at y 63, 70 and 77 with air
        // between over the house part.
        fill(39, 63, 14, 52, 63, 18, "spruce_planks");
        fill(39, 64, 14, 51, 69, 17, "air");
        fill(39, 70, 14, 51, 70, 17, "spruce_planks");
        fill(39, 71, 14, 51, 76, 17, "air");
        fill(39, 77, 14, 51, 77, 17, "spruce_planks");
        fill(40, 64, 22, 66, 72, 22, "bricks");
        for (int x : new int[] {40, 53, 66}) fill(x, 64, 22, x, 73, 22, "polished_andesite");
        for (int x : new int[] {44, 58}) fill(x, 66, 22, x + 2, 68, 22, "glass_pane");
        fill(40, 73, 22, 66, 73, 22, "spruce_planks");
        for (int x = 39; x <= 67; x++) {
            // Roof height rises by one every three blocks from either end: x=39 gives 74, and x=53
            // gives 74+min(14,14)/3=78.
            int h = 74 + Math.min(x - 39, 67 - x) / 3;
            fill(x, h, 21, x, h, 56, "dark_oak_planks");
            // Fills the gable face from 73 up to just under the roof; at x=39 that is the single
            // block y=73.
            fill(x, 73, 21, x, h - 1, 21, "dark_oak_planks");
        }
        for (int x : new int[] {43, 53, 63}) put(x, 72, 25, "lantern", "", "hanging");
        fill(42, 64, 24, 45, 65, 25, "barrel");
        fill(42, 63, 19, 67, 63, 21, "stone_bricks");
        // Runs last, so it overrides the sill cells at y=65 kept by the clearing loop for x
        // 42..53.
        fill(42, 64, 19, 67, 66, 21, "air");
    }

    private void palacePortal() {
        // The log edges, glass and doors below overwrite parts of this plank panel.
        fill(-3, 71, -191, 3, 79, -191, "dark_oak_planks");
        for (int x : new int[] {-3, 3}) fill(x, 71, -191, x, 79, -191, "stripped_dark_oak_log");
        fill(-3, 79, -191, 3, 79, -191, "stripped_dark_oak_log");
        fill(-1, 74, -191, 0, 77, -191, "light_blue_stained_glass");
        for (int x : new int[] {-2, 1}) fill(x, 74, -190, x, 77, -190, "gold_block");
        door(-1, 71, -191, "right");
        door(0, 71, -191, "left");
        for (int x : new int[] {-10, 10}) for (int z : new int[] {-203, -227, -252}) {
            fill(x, 71, z, x, 73, z, "quartz_pillar"); put(x, 74, z, "lantern");
        }
        for (int x : new int[] {-18, 18}) for (int z : new int[] {-206, -228, -260}) {
            fill(x, 85, z, x, 87, z, "quartz_pillar"); put(x, 88, z, "lantern");
        }
        for (int z : new int[] {-207, -231}) {
            fill(0, 81, z, 0, 101, z, "iron_chain");
            fill(-2, 80, z - 2, 2, 80, z + 2, "gold_block");
            // The 3x3 air cut leaves a 16-block gold ring around the chain at x=0.
            fill(-1, 80, z - 1, 1, 80, z + 1, "air");
            for (int x : new int[] {-2, 2}) for (int lanternZ : new int[] {z - 2, z + 2}) put(x, 79, lanternZ, "lantern", "", "hanging");
        }
        for (int x : new int[] {-21, 21, 37}) for (int z : new int[] {-216, -232, -258}) {
            fill(x, 71, z, x, 74, z, "quartz_pillar"); put(x, 75, z, "lantern");
        }
    }

    /**
     * Only positions that current holds as air are rewritten. Positions absent from current are
     * skipped, and the stone-brick cap then covers the scanned footprint with a margin.
     */
    private void sealSewer(Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> current) {
        for (int x = -132; x <= -75; x++) for (int z = -93; z <= -29; z++) for (int y = 34; y <= 43; y++) {
            WelveniaVillageLayout.Pos pos = new WelveniaVillageLayout.Pos(x, y, z);
            WelveniaVillageLayout.Tile tile = current.get(pos);
            if (tile != null && tile.block().equals("air")) out.put(pos, new WelveniaVillageLayout.Tile("air"));
        }
        fill(-134, 44, -95, -74, 45, -27, "stone_bricks");
    }

    private void door(int x, int y, int z, String hinge) {
        // Both halves share the hinge side; only the lower_/upper_ prefix differs.
        put(x, y, z, "dark_oak_door", "south", "lower_" + hinge);
        put(x, y + 1, z, "dark_oak_door", "south", "upper_" + hinge);
    }

    /**
     * Bounds are inclusive, and if any min exceeds its max nothing is placed.
     */
    private void fill(int x1, int y1, int z1, int x2, int y2, int z2, String block) {
        for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++) put(x, y, z, block);
    }

    private void put(int x, int y, int z, String block) {
        // Empty facing and detail mean no orientation or state.
        put(x, y, z, block, "", "");
    }

    private void put(int x, int y, int z, String block, String facing, String detail) {
        out.put(new WelveniaVillageLayout.Pos(x, y, z), new WelveniaVillageLayout.Tile(block, facing, detail));
    }
}
