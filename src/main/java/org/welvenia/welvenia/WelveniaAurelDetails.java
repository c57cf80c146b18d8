/*
 * Builds a fixed set of decoration blocks for the Aurel village as a position-to-block map and
 * exposes it lazily. A private instance runs build(), which places gables, furniture, flat clock
 * floors, a wall clock and a pendulum through set and fill. A later write to the same position
 * replaces the earlier one. A final pass then strips blocks at heights 64 to 67 near story points
 * and along the walkways. Holder builds the map once, on the first call to tiles(); placements()
 * and completeTiles() read from it, and completeTiles() lays it over a freshly built
 * WelveniaAurelLayout.
 */
package org.welvenia.welvenia;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Decoration overlay for the Aurel village. completeTiles lays these tiles over
 * WelveniaAurelLayout, so a block here replaces the layout block at the same position.
 */
public final class WelveniaAurelDetails {
    /**
     * Insertion-ordered, so placements() lists blocks in the order their positions were first set;
     * keyed by position, so each position holds one block.
     */
    private final LinkedHashMap<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> tiles = new LinkedHashMap<>();

    /**
     * Replaces any block already at this position; LinkedHashMap keeps the key's first place in
     * iteration order but stores the new block.
     */
    private void set(int x, int y, int z, String blockId) {
        this.tiles.put(new WelveniaVillageLayout.Pos(x, y, z), new WelveniaVillageLayout.Tile(blockId));
    }

    /**
     * Inclusive box on all three axes; if any start is greater than its end, nothing is set.
     */
    private void fill(int x1, int y1, int z1, int x2, int y2, int z2, String blockId) {
        for (int x = x1; x <= x2; ++x) {
            for (int y = y1; y <= y2; ++y) {
                for (int z = z1; z <= z2; ++z) {
                    this.set(x, y, z, blockId);
                }
            }
        }
    }

    /**
     * Raises the triangular end walls on the z1 and z2 sides, one block higher per step in from
     * either x edge: for gable(-53, 8, -25, 39), x -52 gets wall up to y 72 and midX -39 up to
     * 71+14=85, two blocks under the roof slope that WelveniaAurelLayout.house lays at y
     * 73+(x-x1).
     */
    private void gable(int x1, int z1, int x2, int z2) {
        int midX = (x1 + x2) / 2;
        for (int x = x1; x <= x2; ++x) {
            int wall = 71 + Math.min(x - x1, x2 - x);
            // Only the two edge columns get 71 and are skipped.
            if (wall < 72) continue;
            for (int z : new int[]{z1, z2}) {
                this.fill(x, 72, z, x, wall, z, "white_terracotta");
            }
        }
        // Windows sit one block outside each end wall, in the plane of the roof overhang: a 5 by 4
        // dark oak frame at y 74-77 with 3 by 2 glass inside.
        for (int z : new int[]{z1 - 1, z2 + 1}) {
            this.fill(midX - 2, 74, z, midX + 2, 77, z, "dark_oak_planks");
            this.fill(midX - 1, 75, z, midX + 1, 76, z, "light_blue_stained_glass");
        }
    }

    /**
     * Fence post topped by a slab, with loose slabs two blocks to either side along x.
     */
    private void table(int x, int z) {
        this.set(x, 64, z, "dark_oak_fence");
        this.set(x, 65, z, "spruce_slab");
        this.set(x - 2, 64, z, "spruce_slab");
        this.set(x + 2, 64, z, "spruce_slab");
    }

    /**
     * Clock face laid flat at y 63, centred on x 0 and z center, with two copper rings, twelve
     * hour marks and two hands.
     */
    private void clockFloor(int center, int radius) {
        for (int x = -radius; x <= radius; ++x) {
            for (int z = -radius; z <= radius; ++z) {
                double d = Math.hypot(x, z);
                // Keeps a cell only near one of the rings: with radius 20 that is 19.4 < d < 20.6
                // or 16.5 < d < 17.5.
                if (Math.abs(d - radius) >= 0.6 && Math.abs(d - (radius - 3)) >= 0.5) continue;
                this.set(x, 63, center + z, "waxed_cut_copper");
            }
        }
        // Marks every 30 degrees at radius-1: for radius 20 and i=3, sin gives 19 and cos rounds
        // to 0, so the mark lands at (19, center). Each lantern gets a quartz block one step
        // toward +z.
        for (int i = 0; i < 12; ++i) {
            double a = Math.PI * i / 6.0;
            int x = (int)Math.round(Math.sin(a) * (radius - 1));
            int z = (int)Math.round(Math.cos(a) * (radius - 1));
            this.set(x, 63, center + z, "sea_lantern");
            this.set(x, 63, center + z + 1, "smooth_quartz");
        }
        // Long hand along x 0 toward -z; for radius 20 it covers z offsets -16 to -3.
        for (int z = -radius + 4; z <= -3; ++z) {
            this.set(0, 63, center + z, "deepslate_tiles");
        }
        // Short hand along +x at z offset +2, out to radius-5 (0 to 15 for radius 20).
        for (int x = 0; x <= radius - 5; ++x) {
            this.set(x, 63, center + 2, "deepslate_tiles");
        }
    }

    /**
     * Later calls overwrite earlier ones at shared positions, and the walkway filter runs last so
     * it sees every placement.
     */
    private void build() {
        this.gable(-53, 8, -25, 39);
        this.gable(18, 8, 46, 39);
        this.gable(-53, -15, -22, 3);
        this.gable(22, -15, 53, 3);
        this.gable(-53, -121, -23, -110);

        this.fill(-51, 64, 11, -49, 65, 13, "barrel");
        this.fill(-51, 64, 20, -51, 66, 29, "bookshelf");
        for (int z : new int[]{16, 25}) {
            this.set(-28, 64, z, "smithing_table");
            this.set(-30, 64, z, "anvil");
            this.set(-28, 66, z, "lantern");
        }
        // Copper where x is a multiple of 3 (Java's % gives 0 for -48, -45 ... -30), spruce
        // elsewhere.
        for (int x = -48; x <= -29; ++x) {
            for (int z = 31; z <= 35; ++z) {
                this.set(x, 63, z, x % 3 == 0 ? "waxed_cut_copper" : "spruce_planks");
            }
        }
        for (int x = -48; x <= -30; x += 6) {
            this.set(x, 64, 11, "crafting_table");
            this.set(x, 65, 11, "flower_pot");
        }

        this.fill(21, 64, 12, 25, 65, 12, "polished_deepslate");
        this.set(23, 66, 12, "lantern");
        this.fill(41, 64, 12, 44, 65, 12, "spruce_planks");
        this.set(43, 66, 12, "flower_pot");
        for (int x : new int[]{25, 39}) {
            for (int z : new int[]{22, 29}) {
                this.table(x, z);
            }
        }
        for (int x : new int[]{22, 42}) {
            for (int z : new int[]{17, 34}) {
                this.set(x, 64, z, "blue_wool");
                this.set(x, 64, z + 1, "blue_wool");
                this.set(x, 64, z - 1, "dark_oak_trapdoor");
            }
        }
        for (int z = 15; z <= 36; ++z) {
            for (int x = 30; x <= 33; ++x) {
                this.set(x, 63, z, "blue_terracotta");
            }
        }

        this.fill(-52, 64, -13, -51, 68, 0, "bookshelf");
        this.fill(-49, 64, -14, -25, 67, -14, "bookshelf");
        for (int x : new int[]{-45, -28}) {
            this.table(x, -8);
            this.set(x, 66, -8, "lantern");
        }
        this.fill(24, 64, -13, 26, 66, -10, "barrel");
        this.fill(49, 64, -12, 51, 67, -1, "bookshelf");
        this.table(40, -7);

        for (int x = -23; x <= -20; ++x) {
            this.set(x, 64, 30, "spruce_planks");
            this.set(x, 65, 30, x % 2 == 0 ? "flower_pot" : "lantern");
        }
        this.fill(-23, 64, 35, -20, 64, 35, "spruce_slab");

        for (int side : new int[]{-1, 1}) {
            this.fill(9 * side, 64, 74, 9 * side, 73, 75, "chiseled_stone_bricks");
            this.set(9 * side, 74, 74, "lantern");
            for (int z : new int[]{52, 3}) {
                int x = 12 * side;
                this.fill(x - 2, 64, z, x + 2, 64, z + 2, "smooth_quartz");
                this.fill(x - 1, 65, z + 1, x + 1, 65, z + 1, "flowering_azalea_leaves");
            }
            // Posts at x ±21 every 24 blocks: z -65, -89, -113, -137, -161, -185; -209 is past the
            // -207 limit.
            for (int z = -65; z >= -207; z -= 24) {
                int x = 21 * side;
                this.fill(x, 67, z, x, 72, z, "stone_bricks");
                this.set(x, 73, z, "waxed_cut_copper");
                this.set(x, 74, z, "lantern");
            }
        }
        this.fill(-8, 73, 74, 8, 74, 75, "waxed_cut_copper");
        this.fill(-4, 75, 74, 4, 75, 75, "smooth_quartz");

        // Radii 20 and 22 fall inside the courts WelveniaAurelLayout.build lays at the same z with
        // radii 24 and 26.
        this.clockFloor(-83, 20);
        this.clockFloor(-189, 22);

        // Wall clock on the vertical plane z -216: the loop's z becomes height (y = 94+z), so the
        // disc spans y 87-101, copper beyond distance 5.8 and quartz inside.
        for (int x = -7; x <= 7; ++x) {
            for (int z = -7; z <= 7; ++z) {
                double d = Math.hypot(x, z);
                if (d > 7.2) continue;
                this.set(x, 94 + z, -216, d > 5.8 ? "waxed_cut_copper" : "smooth_quartz");
            }
        }
        // Marks one block in front at z -215; i=0 gives round(0)=0 and round(5.8)=6, so (0, 100).
        for (int i = 0; i < 12; ++i) {
            double a = Math.PI * i / 6.0;
            this.set((int)Math.round(Math.sin(a) * 5.8), 94 + (int)Math.round(Math.cos(a) * 5.8), -215, "polished_deepslate");
        }
        this.fill(0, 94, -215, 0, 99, -215, "deepslate_tiles");
        this.fill(-4, 95, -215, 0, 95, -215, "deepslate_tiles");
        this.set(0, 94, -214, "sea_lantern");
        // Chain hangs from the beam set below; the 3 by 2 by 3 copper bob sits at y 76-77 with a
        // sea lantern in front.
        this.fill(0, 78, -215, 0, 85, -215, "iron_chain");
        this.fill(-1, 76, -216, 1, 77, -214, "waxed_cut_copper");
        this.set(0, 76, -213, "sea_lantern");
        for (int x : new int[]{-13, 13}) {
            this.fill(x, 64, -215, x, 76, -215, "deepslate_bricks");
            this.fill(x - 1, 77, -216, x + 1, 78, -214, "waxed_cut_copper");
        }
        this.fill(-13, 77, -215, 13, 78, -215, "deepslate_bricks");

        // Keep story points and the main walkways free of decoration
        this.tiles.entrySet().removeIf(entry -> {
            WelveniaVillageLayout.Pos position = entry.getKey();
            // Only the walkable layers y 64-67 are filtered; floors and higher features stay.
            if (position.y() < 64 || position.y() > 67) {
                return false;
            }
            // Drops anything in the 3 by 3 column around any story point anchor, e.g. x 29-31, z
            // 34-36 for aurel_innkeeper at (30, 35).
            if (WelveniaAurelLayout.POINTS.stream().anyMatch(point -> Math.abs(position.x() - point.anchor().x()) <= 1 && Math.abs(position.z() - point.anchor().z()) <= 1)) {
                return true;
            }
            // Walkway from z -213 to 70 is x -2..2, except for z 19-35, where it shifts to x
            // -9..-7 beside the quartz basin the layout places at z 20-34. A removed position is
            // simply absent here, so completeTiles shows the layout block there.
            return position.z() >= -213 && position.z() <= 70 && (position.z() >= 19 && position.z() <= 35 ? Math.abs(position.x() + 8) <= 1 : Math.abs(position.x()) <= 2);
        });
    }

    /**
     * The builder instance is dropped after wrapping, so only the read-only view reaches callers.
     */
    private static Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> create() {
        WelveniaAurelDetails details = new WelveniaAurelDetails();
        details.build();
        return Collections.unmodifiableMap(details.tiles);
    }

    /**
     * First call triggers Holder's initialisation; every call returns the same map.
     */
    public static Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> tiles() {
        return Holder.TILES;
    }

    /**
     * New list on each call, in the map's insertion order.
     */
    public static List<WelveniaVillageLayout.Placement> placements() {
        return WelveniaAurelDetails.tiles().entrySet().stream()
                .map(entry -> new WelveniaVillageLayout.Placement(entry.getKey(), entry.getValue()))
                .toList();
    }

    /**
     * Builds a fresh WelveniaAurelLayout on every call and copies its tiles; putAll then lets each
     * decoration replace the layout block at its position. Positions already in the layout keep
     * their layout order, and new ones follow.
     */
    public static Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> completeTiles() {
        LinkedHashMap<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> combined = new LinkedHashMap<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile>(WelveniaAurelLayout.create().tiles());
        combined.putAll(WelveniaAurelDetails.tiles());
        return Collections.unmodifiableMap(combined);
    }

    /**
     * JVM class initialisation runs create() once, lazily and thread-safely, the first time TILES
     * is read.
     */
    private static final class Holder {
        static final Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> TILES = WelveniaAurelDetails.create();
    }

    /**
     * Instances exist only inside create().
     */
    private WelveniaAurelDetails() {
    }
}
