/*
 * Generates the base block layout of the Aurel village and answers coordinate queries about it.
 * create() runs build() on a fresh instance, which lays ground, boundary walls, roads, houses,
 * courts, dials, lamps and story-point markers through set, fill and air into one
 * insertion-ordered map. A later write replaces an earlier one at the same position, so build's
 * step order decides the result. The static POINTS, ENTRY and RETURN_STONE are read both by
 * build() and by WelveniaAurelDetails, whose filter keeps decoration off the same anchors. arena
 * and field test coordinates against fixed boxes inside the courts and over the open ground at z
 * -29 to -56.
 */
package org.welvenia.welvenia;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WelveniaAurelLayout {
    /**
     * Same position as the aurel_gate anchor.
     */
    public static final WelveniaVillageLayout.Pos ENTRY = new WelveniaVillageLayout.Pos(0, 64, 70);
    /**
     * build clears a 3 by 3 by 3 space around this spot and puts chiseled stone bricks under it.
     */
    public static final WelveniaVillageLayout.Pos RETURN_STONE = new WelveniaVillageLayout.Pos(-7, 64, 68);
    /**
     * Every anchor is at y 64; build marks the floor under each and WelveniaAurelDetails keeps
     * decoration off them, so moving a point here moves both.
     */
    public static final List<WelveniaVillageLayout.StoryPoint> POINTS = List.of(
            p("aurel_gate", 0, 70),
            p("aurel_watchmaker", -15, 33),
            p("aurel_fountain", 0, 33),
            p("aurel_innkeeper", 30, 35),
            p("aurel_ledger", -36, -4),
            p("aurel_causeway", 0, -36),
            p("clockwork_warden_arena", 0, -83),
            p("aurel_warden_record", 0, -107),
            p("aurel_survivor", -36, -113),
            p("aurel_west_dial", -38, -137),
            p("aurel_east_dial", 38, -137),
            p("aurel_escapement", 0, -145),
            p("aurel_vigil", 0, -155),
            p("aurel_memory", 0, -159),
            p("eoran_arena", 0, -188),
            p("aurel_pendulum", 0, -213),
            p("aurel_departure", -12, 33)
    );
    private final LinkedHashMap<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> tiles = new LinkedHashMap<>();

    /**
     * Both positions handed to StoryPoint are the same (x, 64, z).
     */
    private static WelveniaVillageLayout.StoryPoint p(String target, int x, int z) {
        return new WelveniaVillageLayout.StoryPoint(target, new WelveniaVillageLayout.Pos(x, 64, z), new WelveniaVillageLayout.Pos(x, 64, z));
    }

    /**
     * Each call repeats the whole build, including the 147 by 308 ground pass of 45,276 columns.
     */
    public static WelveniaAurelLayout create() {
        WelveniaAurelLayout layout = new WelveniaAurelLayout();
        layout.build();
        return layout;
    }

    /**
     * Read-only view backed by this instance's map.
     */
    public Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> tiles() {
        return Collections.unmodifiableMap(this.tiles);
    }

    public List<WelveniaVillageLayout.Placement> placements() {
        return this.tiles.entrySet().stream()
                .map(entry -> new WelveniaVillageLayout.Placement(entry.getKey(), entry.getValue()))
                .toList();
    }

    /**
     * Linear scan of POINTS; first match wins, null for an unknown target.
     */
    public static WelveniaVillageLayout.StoryPoint point(String target) {
        return POINTS.stream().filter(point -> point.target().equals(target)).findFirst().orElse(null);
    }

    /**
     * Both encounters share the band 63 ≤ y < 72. "clockwork_warden" uses the box inside the court
     * at z -83 (walls at x ±24, z -107 and -59); any other name falls through to the court at z
     * -189. encounter must not be null, since equals is called on it.
     */
    public static boolean arena(String encounter, double x, double y, double z) {
        if (y < 63.0 || y >= 72.0) {
            return false;
        }
        if (encounter.equals("clockwork_warden")) {
            return Math.abs(x) <= 23.0 && z <= -61.0 && z >= -104.0;
        }
        return Math.abs(x) <= 25.0 && z <= -164.0 && z >= -214.0;
    }

    /**
     * Bounds on z are open: -57 < z < -28 with |x| ≤ 55, so z = -28.0 is outside.
     */
    public static boolean field(double x, double z) {
        return Math.abs(x) <= 55.0 && z < -28.0 && z > -57.0;
    }

    private void set(int x, int y, int z, String blockId) {
        this.tiles.put(new WelveniaVillageLayout.Pos(x, y, z), new WelveniaVillageLayout.Tile(blockId));
    }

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
     * Air is stored as a real tile, so clearing replaces ground, walls or fixtures placed before
     * it.
     */
    private void air(int x1, int y1, int z1, int x2, int y2, int z2) {
        this.fill(x1, y1, z1, x2, y2, z2, "air");
    }

    /**
     * Floor at y 63 with four air layers above. Java's remainder is 0 for negative multiples too,
     * so (3, 4) and (-10, 3) both get copper.
     */
    private void road(int x1, int z1, int x2, int z2) {
        for (int x = x1; x <= x2; ++x) {
            for (int z = z1; z <= z2; ++z) {
                this.set(x, 63, z, (x + z) % 7 == 0 ? "waxed_cut_copper" : "stone_bricks");
                this.air(x, 64, z, x, 67, z);
            }
        }
    }

    /**
     * Spruce floor, walls y 64-70, corner logs to 71, ceiling at 71, and a roof stepping up one
     * block per column from one block outside each x edge, overhanging z by one.
     */
    private void house(int x1, int z1, int x2, int z2, String roof) {
        this.fill(x1, 63, z1, x2, 63, z2, "spruce_planks");
        this.air(x1 + 1, 64, z1 + 1, x2 - 1, 70, z2 - 1);

        for (int y = 64; y <= 70; ++y) {
            this.fill(x1, y, z1, x2, y, z1, "white_terracotta");
            this.fill(x1, y, z2, x2, y, z2, "white_terracotta");
            this.fill(x1, y, z1, x1, y, z2, "white_terracotta");
            this.fill(x2, y, z1, x2, y, z2, "white_terracotta");
        }
        for (int x : new int[]{x1, x2}) {
            for (int z : new int[]{z1, z2}) {
                this.fill(x, 64, z, x, 71, z, "stripped_dark_oak_log");
            }
        }
        // Door 3 wide and 4 tall in the centre of the z2 wall; the road stub continues from z2+1
        // to z2+4.
        this.air((x1 + x2) / 2 - 1, 64, z2, (x1 + x2) / 2 + 1, 67, z2);
        this.road((x1 + x2) / 2 - 1, z2 + 1, (x1 + x2) / 2 + 1, z2 + 4);
        // For x1 -53, x2 -25 this gives x -50, -45, -40, -35, -30, each 2 wide and 3 tall on both
        // long walls.
        for (int x = x1 + 3; x < x2 - 2; x += 5) {
            for (int z : new int[]{z1, z2}) {
                this.fill(x, 66, z, x + 1, 68, z, "glass_pane");
            }
        }
        this.fill(x1, 71, z1, x2, 71, z2, "dark_oak_planks");
        // For a 28-wide span i runs 0..15 and both slopes reach x -39 at y 87; for the 31-wide
        // span both slopes end on neighbouring columns -38 and -37 at y 88.
        for (int i = 0; i <= (x2 - x1) / 2 + 1; ++i) {
            this.fill(x1 - 1 + i, 72 + i, z1 - 1, x1 - 1 + i, 72 + i, z2 + 1, roof);
            this.fill(x2 + 1 - i, 72 + i, z1 - 1, x2 + 1 - i, 72 + i, z2 + 1, roof);
        }
        // Fixed offsets from the house corners; later build steps may overwrite them.
        this.set(x1 + 2, 65, z1 + 2, "lantern");
        this.set(x2 - 2, 64, z1 + 2, "barrel");
        this.set(x1 + 2, 64, z2 - 2, "crafting_table");
        this.fill(x1 + 2, 64, z1 + 3, x1 + 4, 64, z1 + 3, "spruce_slab");
    }

    /**
     * Built on a wall, the post replaces those wall blocks.
     */
    private void lamp(int x, int z) {
        this.fill(x, 64, z, x, 67, z, "dark_oak_fence");
        this.set(x, 68, z, "lantern");
    }

    /**
     * Vertical face in the x-y plane at depth cz; cells beyond radius-1.25 form a copper rim, the
     * rest quartz, with hands one block toward -z at cz-1.
     */
    private void dial(int cx, int cy, int cz, int radius) {
        for (int x = -radius; x <= radius; ++x) {
            for (int y = -radius; y <= radius; ++y) {
                double d = Math.hypot(x, y);
                if (d <= radius + 0.2) {
                    this.set(cx + x, cy + y, cz, d > radius - 1.25 ? "waxed_cut_copper" : "smooth_quartz");
                }
                // Only x = 0 passes, drawing a vertical hand from cy-(radius-1) to cy+(radius-1),
                // e.g. y 70-80 for radius 6 at cy 75.
                if (!(d <= radius - 1) || Math.abs(x) >= 1) continue;
                this.set(cx + x, cy + y, cz - 1, "deepslate_tiles");
            }
        }
        // Horizontal hand at cy+1 from cx-(radius-2) to cx+1; the sea lantern then takes the hub.
        for (int x = -radius + 2; x <= 1; ++x) {
            this.set(cx + x, cy + 1, cz - 1, "deepslate_tiles");
        }
        this.set(cx, cy, cz - 1, "sea_lantern");
    }

    /**
     * Square of side 2*radius+1 centred on x 0 and z; floor is copper outside the inscribed circle
     * (hypot > radius-1), diorite where (x+depth)%9==0, smooth stone elsewhere.
     */
    private void court(int z, int radius) {
        for (int x = -radius; x <= radius; ++x) {
            for (int depth = -radius; depth <= radius; ++depth) {
                this.set(x, 63, z + depth, Math.hypot(x, depth) > radius - 1
                        ? "waxed_cut_copper"
                        : ((x + depth) % 9 == 0 ? "polished_diorite" : "smooth_stone"));
                // Walls stand only on the square's edge, 3 high; the two z-facing edges leave |x|
                // ≤ 4 open, a 9-wide gap matching the main road. Radius 24 at z -83 puts those
                // edges at z -107 and -59.
                if (Math.abs(x) != radius && Math.abs(depth) != radius || Math.abs(x) <= 4 && Math.abs(depth) == radius) continue;
                this.fill(x, 64, z + depth, x, 66, z + depth, "stone_bricks");
            }
        }
        // Corner pillars y 64-73, lantern at 74.
        for (int x : new int[]{-radius, radius}) {
            for (int depth : new int[]{-radius, radius}) {
                this.fill(x, 64, z + depth, x, 73, z + depth, "chiseled_stone_bricks");
                this.set(x, 74, z + depth, "lantern");
            }
        }
    }

    /**
     * Ground, walls, roads, houses and fixtures come first; markers and clearings come last so
     * their blocks win.
     */
    private void build() {
        // Stone at y 61-62 under a top layer of polished andesite where z < -29, grass elsewhere.
        for (int x = -73; x <= 73; ++x) {
            for (int z = -224; z <= 83; ++z) {
                this.fill(x, 61, z, x, 62, z, "stone");
                this.set(x, 63, z, z < -29 ? "polished_andesite" : "grass_block");
            }
        }
        for (int x : new int[]{-71, 71}) {
            for (int z = -222; z <= 81; ++z) {
                this.fill(x, 64, z, x, 66, z, "stone_bricks");
                // z % 16 is 0 for negative multiples too: z -208 to 80, 19 lamps per side,
                // replacing the wall there.
                if (z % 16 != 0) continue;
                this.lamp(x, z);
            }
        }
        for (int z : new int[]{-222, 81}) {
            for (int x = -71; x <= 71; ++x) {
                this.fill(x, 64, z, x, 66, z, "stone_bricks");
            }
        }

        // Main road x -4..4 plus cross roads; roads laid before houses, so house blocks win where
        // they meet.
        this.road(-4, -218, 4, 79);
        this.road(-55, 42, 55, 47);
        this.road(-48, -20, 48, -15);
        this.road(-5, 0, 5, 58);
        this.road(-44, -144, 44, -132);
        this.road(-42, -118, 42, -111);

        // Same rectangles as the gables in WelveniaAurelDetails.
        this.house(-53, 8, -25, 39, "dark_prismarine");
        this.house(18, 8, 46, 39, "waxed_cut_copper");
        this.house(-53, -15, -22, 3, "dark_oak_planks");
        this.house(22, -15, 53, 3, "dark_prismarine");
        this.house(-53, -121, -23, -110, "waxed_cut_copper");

        this.fill(-49, 64, -11, -49, 68, -2, "bookshelf");
        this.set(-36, 63, -4, "gold_block");
        this.set(-36, 64, -5, "lectern");
        this.set(37, 64, 14, "smoker");
        this.set(36, 64, 14, "furnace");
        this.set(29, 64, 15, "flower_pot");
        this.set(27, 64, -10, "anvil");
        this.set(28, 64, -10, "smithing_table");

        // Round basin centred at (0, 27): quartz floor within distance 6, slab rim where the
        // distance is above 4.6.
        for (int x = -7; x <= 7; ++x) {
            for (int z = 20; z <= 34; ++z) {
                double d = Math.hypot(x, z - 27);
                if (!(d < 6.0)) continue;
                this.set(x, 63, z, "smooth_quartz");
                if (!(d > 4.6)) continue;
                this.set(x, 64, z, "smooth_quartz_slab");
            }
        }
        this.fill(-1, 64, 26, 1, 65, 28, "waxed_cut_copper");
        this.set(0, 68, 27, "glass");
        this.set(1, 70, 27, "light_blue_stained_glass");
        this.set(-1, 71, 27, "glass");

        this.court(-83, 24);
        this.court(-189, 26);

        for (int x : new int[]{-48, 48}) {
            this.fill(x - 4, 64, -143, x + 4, 69, -132, "stone_bricks");
            this.dial(x, 75, -136, 6);
        }

        // Tower block x -9..9, y 64-102, z -222..-218; the dial at z -217 writes its hands into
        // the tower's front layer at -218.
        this.fill(-9, 64, -222, 9, 102, -218, "deepslate_bricks");
        this.dial(0, 94, -217, 7);
        this.fill(-5, 103, -223, 5, 105, -217, "waxed_cut_copper");

        // x ±52 at z 52, 30, 8, -14, -36.
        for (int x : new int[]{-52, 52}) {
            for (int z = 52; z >= -51; z -= 22) {
                this.lamp(x, z);
            }
        }
        // x ±12 at z -56, -81, -106, -131, -156.
        for (int x : new int[]{-12, 12}) {
            for (int z = -56; z >= -156; z -= 25) {
                this.lamp(x, z);
            }
        }
        for (int x : new int[]{-13, 13}) {
            this.fill(x - 3, 64, -45, x + 3, 68, -40, "waxed_cut_copper");
            this.set(x, 69, -42, "lantern");
        }

        // Three air blocks above each anchor; gold floor for targets containing "arena"
        // (clockwork_warden_arena, eoran_arena), polished diorite otherwise.
        for (WelveniaVillageLayout.StoryPoint point : POINTS) {
            WelveniaVillageLayout.Pos anchor = point.anchor();
            this.air(anchor.x(), 64, anchor.z(), anchor.x(), 66, anchor.z());
            this.set(anchor.x(), 63, anchor.z(), point.target().contains("arena") ? "gold_block" : "polished_diorite");
        }
        // Nine-wide, five-high openings at z -59 and -107 (first court walls), -162 and -216 (just
        // outside the second court's walls at -163 and -215), and 81 (boundary wall).
        for (int z : new int[]{-59, -107, -162, -216, 81}) {
            this.air(-4, 64, z, 4, 68, z);
        }
        // Space around RETURN_STONE, with its marker block below.
        this.air(-8, 64, 67, -6, 66, 69);
        this.set(-7, 63, 68, "chiseled_stone_bricks");
    }

    /**
     * Instances exist only through create().
     */
    private WelveniaAurelLayout() {
    }
}
