/*
 * Builds one of three village regions as a tile map by copying a baseline from WelveniaTownRemake
 * and then stamping houses, annexes, cottages, lanes, gardens and large facades on top of it.
 * Every write goes through put, which skips cells near protected points and keeps a second map,
 * edits, holding only the cells whose tile now differs from the baseline. create runs the steps in
 * a fixed order: rebuild houses, add the region's own features, then edge the streets. Callers
 * then read the finished world, the edit list as placements, and the recorded buildings, landings
 * and public entries.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Instances are made only through create. After create returns, no public method changes the
 * world.
 */
public final class WelveniaTownDistricts {
    /**
     * Footprint corners (x1,z1)-(x2,z2) are inclusive. ceiling is the y of the top of the
     * ground-floor walls. style selects materials, roof direction and per-region extras. upstairs
     * adds a second storey with a balcony.
     */
    public record House(int x1, int z1, int x2, int z2, int doorX, int ceiling, int style, boolean upstairs) {}
    /**
     * Footprint of an added annex or cottage. doorX is the x of its door, which is the main wall's
     * x for annexes. open marks a cottage whose z2 side is left mostly without wall.
     */
    public record Building(String name, int x1, int z1, int x2, int z2, int doorX, boolean open) {}
    /**
     * Bottom and top cells of an upper-storey staircase: one block in front of the lowest step and
     * one block past the top step.
     */
    public record Landing(WelveniaVillageLayout.Pos bottom, WelveniaVillageLayout.Pos top) {}

    /**
     * Shared tile that tile() returns for any cell missing from world. entranceRepairs also uses
     * it as the replacement tile.
     */
    private static final WelveniaVillageLayout.Tile AIR = new WelveniaVillageLayout.Tile("air");
    private final int region;
    /**
     * Starting tiles from the remake. put compares against this map to decide whether a cell is
     * still an edit.
     */
    private final Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> baseline;
    /**
     * Working map, seeded from the baseline and changed only through put. A LinkedHashMap keeps
     * iteration order stable for streetEdges and entranceRepairs.
     */
    private final LinkedHashMap<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> world;
    /**
     * Cells whose current tile differs from the baseline, in first-edit order. A cell that is put
     * back to its baseline tile is removed again.
     */
    private final LinkedHashMap<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> edits = new LinkedHashMap<>();
    private final List<WelveniaVillageLayout.Pos> protectedPoints;
    /**
     * Every protected point grows into a 7 by 7 by 5 box (x and z within 3, y from one below to
     * three above), which gives 245 cells per point. put refuses to write any of these cells.
     */
    private final Set<WelveniaVillageLayout.Pos> protectedCells = new HashSet<>();
    private final List<Building> buildings = new ArrayList<>();
    private final List<Landing> landings = new ArrayList<>();
    /**
     * Cells that count as public entrances: one per annex workbench, plus the cells in front of
     * each cottage's door or doors.
     */
    private final List<WelveniaVillageLayout.Pos> publicEntries = new ArrayList<>();
    private final List<House> houses;
    /**
     * Caches one plain Tile per block name, so that repeated block() calls reuse the same
     * instance.
     */
    private final Map<String, WelveniaVillageLayout.Tile> palette = new HashMap<>();

    /**
     * Only loads state: the baseline and protected cells, plus the fixed house list for the
     * region. No tiles are written until create calls the builders.
     */
    private WelveniaTownDistricts(int region) {
        this.region = region;
        var remake = WelveniaTownRemake.create(region);
        baseline = remake.tiles();
        world = new LinkedHashMap<>(baseline);
        protectedPoints = remake.protectedPoints();
        // Protected cells must exist before any put call, because put checks them on every write.
        for (var p : protectedPoints) {
            for (int x = p.x() - 3; x <= p.x() + 3; x++) {
                for (int z = p.z() - 3; z <= p.z() + 3; z++) {
                    for (int y = p.y() - 1; y <= p.y() + 3; y++) {
                        protectedCells.add(new WelveniaVillageLayout.Pos(x, y, z));
                    }
                }
            }
        }
        // House coordinates are fixed per region. Region 3 has six houses and the others have
        // five. The style values follow list order, so houses.get(n) has style n.
        houses = switch (region) {
            case 1 -> List.of(
                new House(-64, -49, -40, -27, -51, 69, 0, true),
                new House(-34, -34, -20, -20, -27, 69, 1, false),
                new House(-67, 15, -51, 31, -58, 69, 2, true),
                new House(-33, 13, -17, 29, -26, 69, 3, false),
                new House(-85, -8, -67, 10, -75, 69, 4, false));
            case 2 -> List.of(
                new House(-48, -16, -27, 2, -37, 70, 0, true),
                new House(29, -16, 49, 2, 38, 70, 1, true),
                new House(-48, 37, -27, 54, -37, 70, 2, false),
                new House(29, 38, 49, 55, 38, 70, 3, false),
                new House(30, 9, 47, 28, 38, 70, 4, false));
            default -> List.of(
                new House(-49, 28, -25, 48, -34, 70, 0, true),
                new House(26, 28, 48, 48, 36, 70, 1, true),
                new House(-49, -3, -27, 16, -36, 70, 2, false),
                new House(30, -5, 49, 14, 39, 70, 3, false),
                new House(-49, 55, -27, 73, -38, 70, 4, false),
                new House(27, 55, 49, 73, 38, 70, 5, false));
        };
    }

    /**
     * Rejects any region outside 1..3. The order matters: houses are rebuilt first so that the
     * region features can test what they left (for example clearColumn and empty checks).
     * streetEdges runs last, so edging sees every road cell laid down by connectors, gardens and
     * courtyards.
     */
    public static WelveniaTownDistricts create(int region) {
        if (region < 1 || region > 3) throw new IllegalArgumentException("village region");
        var districts = new WelveniaTownDistricts(region);
        for (var house : districts.houses) districts.rebuildHouse(house);
        switch (region) {
            case 1 -> districts.countryside();
            case 2 -> districts.erdia();
            default -> districts.dryVillage();
        }
        districts.streetEdges();
        return districts;
    }

    private boolean protectedAt(WelveniaVillageLayout.Pos p) {
        return protectedCells.contains(p);
    }

    /**
     * Central writer. A write is dropped on a protected cell, and also when it would not change
     * the current tile. Air on a cell the baseline never had deletes the cell instead of storing
     * air, so world and edits never hold air that the baseline lacked.
     */
    private void put(int x, int y, int z, WelveniaVillageLayout.Tile tile) {
        WelveniaVillageLayout.Pos pos = new WelveniaVillageLayout.Pos(x, y, z);
        if (protectedAt(pos)) return;
        // Air written over a baseline cell falls through and is stored, so the removal shows up as
        // an edit.
        if (tile.block().equals("air") && !baseline.containsKey(pos)) {
            world.remove(pos);
            edits.remove(pos);
            return;
        }
        if (tile.equals(world.get(pos))) return;
        world.put(pos, tile);
        // If a later write restores the baseline tile, the cell stops being an edit. Example:
        // clearing a baseline log to air and then placing the same log again leaves edits
        // unchanged overall.
        if (tile.equals(baseline.get(pos))) edits.remove(pos);
        else edits.put(pos, tile);
    }

    private void block(int x, int y, int z, String block) {
        // Tiles without facing or state come from the palette, so equality checks in put see the
        // same tile each time.
        put(x, y, z, palette.computeIfAbsent(block, WelveniaVillageLayout.Tile::new));
    }

    private void facing(int x, int y, int z, String block, String facing) {
        put(x, y, z, new WelveniaVillageLayout.Tile(block, facing, ""));
    }

    /**
     * Bounds are inclusive and must be given low to high. If x1 > x2 (or the same for y or z),
     * nothing is placed.
     */
    private void fill(int x1, int y1, int z1, int x2, int y2, int z2, String block) {
        for (int x = x1; x <= x2; x++) {
            for (int z = z1; z <= z2; z++) {
                for (int y = y1; y <= y2; y++) block(x, y, z, block);
            }
        }
    }

    /**
     * Missing cells read as AIR, so callers never see null.
     */
    private WelveniaVillageLayout.Tile tile(int x, int y, int z) {
        return world.getOrDefault(new WelveniaVillageLayout.Pos(x, y, z), AIR);
    }

    /**
     * Dead bushes count as empty so that scenery placed on dry ground does not block later
     * features.
     */
    private boolean empty(int x, int y, int z) {
        return tile(x, y, z).walkThrough() || tile(x, y, z).block().equals("dead_bush");
    }

    private String wood() {
        return region == 2 ? "dark_oak" : "spruce";
    }

    /**
     * Even styles use the first wall material of the region and odd styles use the second.
     * Example: region 1 with style 3 gives stripped_oak_log.
     */
    private String wall(int style) {
        return region == 1 ? (style % 2 == 0 ? "white_terracotta" : "stripped_oak_log")
            : region == 2 ? (style % 2 == 0 ? "light_gray_terracotta" : "bricks")
            : (style % 2 == 0 ? "light_gray_terracotta" : "white_terracotta");
    }

    private String masonry() {
        return region == 2 ? "stone_bricks" : "cobblestone";
    }

    /**
     * Region 1 alternates spruce and dark_oak by style parity. Regions 2 and 3 use a single roof
     * material.
     */
    private String roof(int style) {
        return region == 2 ? "deepslate_tile" : region == 1 ? (style % 2 == 0 ? "spruce" : "dark_oak") : "spruce";
    }

    /**
     * Rebuilds one house in place. It clears above the old roof, redraws the ground-floor walls,
     * optionally adds an upper storey, then adds the roof, gables and decorations. The roof base
     * height, rise, depends on the storey choice.
     */
    private void rebuildHouse(House house) {
        int x1 = house.x1(), x2 = house.x2(), z1 = house.z1(), z2 = house.z2(), ceiling = house.ceiling();
        // Clears from just above the ceiling up 16 blocks, 2 blocks beyond the footprint on every
        // side, so that the old roof cannot show through the new one.
        fill(x1 - 2, ceiling + 1, z1 - 2, x2 + 2, ceiling + 16, z2 + 2, "air");
        // Only perimeter cells are redrawn. Cells that are walk-through, glass or lanterns are
        // skipped, so existing door gaps, windows and lights stay in the wall.
        for (int y = 64; y < ceiling; y++) {
            for (int x = x1; x <= x2; x++) {
                for (int z = z1; z <= z2; z++) {
                    if (x != x1 && x != x2 && z != z1 && z != z2) continue;
                    var old = tile(x, y, z);
                    if (old.walkThrough() || old.block().contains("glass") || old.block().contains("lantern")) continue;
                    boolean corner = (x == x1 || x == x2) && (z == z1 || z == z2);
                    // Posts stand at corners and at every fifth cell from x1 or z1. Example:
                    // x1=-64 and x2=-40 give posts at x=-64, -59, -54, -49, -44 and at the corner
                    // -40.
                    boolean piles = corner || (z == z1 || z == z2 ? (x - x1) % 5 == 0 : (z - z1) % 5 == 0);
                    String block = y == 64 ? masonry()
                        : piles ? "stripped_" + wood() + "_log"
                        : y == ceiling - 1 ? wood() + "_planks" : wall(house.style());
                    // In region 3, a fixed hash of the position swaps about one in nineteen infill
                    // wall cells for a log, which varies the wall pattern without randomness.
                    if (region == 3 && !piles && y > 64 && Math.floorMod(x * 7 + z * 13 + y, 19) == 0) block = "stripped_spruce_log";
                    block(x, y, z, block);
                }
            }
        }
        // The roof sits right on the ceiling by default. An upper storey lifts it by 6 to clear
        // the second floor's own ceiling at ceiling+6. Odd-style single-storey houses get an extra
        // plank deck at ceiling+1 and a roof one block higher.
        int rise = ceiling + 1;
        if (house.upstairs()) {
            upperStorey(house);
            rise = ceiling + 6;
        } else if (house.style() % 2 == 1) {
            rise = ceiling + 2;
            fill(x1, rise - 1, z1, x2, rise - 1, z2, wood() + "_planks");
        }
        // The roof rectangle overhangs the footprint by one block on each side. Odd styles slope
        // along z, so the ridge runs along x.
        pitchedRoof(x1 - 1, z1 - 1, x2 + 1, z2 + 1, rise, roof(house.style()), house.style() % 2 == 1);
        gables(house, rise, house.style() % 2 == 1);
        dormer(house, rise);
        // The height above rise is min(4, half the span across the slope)/2 + 4. Example: region 1
        // house 0 (even style, span 24) gives min(4,12)/2 + 4 = 6, with rise 75, so the stack
        // reaches y=81 and the cap sits at 82.
        chimney(x1 + 4, z1 + 4, rise + Math.min(4, (house.style() % 2 == 1 ? z2 - z1 : x2 - x1) / 2) / 2 + 4);
        doorwayCanopy(house);
        shutters(house);
        if (region == 1 && house.style() == 4) smithyYard(house);
        if (region == 2 && house.style() == 4) archivistFacade(house);
        if (region == 3 && house.style() >= 4) repairFacade(house);
    }

    /**
     * The height at each column grows by one for every two blocks away from the nearer edge along
     * the slope axis. Even distances take stairs facing up-slope and odd distances take a full
     * block. The ridge column gets a slab on top. A ring of upside-down stairs at headroom-1 forms
     * the eaves.
     */
    private void pitchedRoof(int x1, int z1, int x2, int z2, int headroom, String block, boolean alongZ) {
        int start = alongZ ? z1 : x1;
        int end = alongZ ? z2 : x2;
        for (int x = x1; x <= x2; x++) {
            for (int z = z1; z <= z2; z++) {
                int position = alongZ ? z : x;
                // Example: start -65 and end -39 give a centre of -52. There the distance is 13,
                // so y = headroom+6, a full block, with the ridge slab at headroom+7.
                int distance = Math.min(position - start, end - position);
                int y = headroom + distance / 2;
                // Cells up to the centre face toward increasing coordinates and the rest face
                // back, so both slopes rise toward the ridge.
                boolean first = position <= (start + end) / 2;
                String facing = alongZ ? (first ? "south" : "north") : (first ? "east" : "west");
                if (distance % 2 == 0) facing(x, y, z, block + "_stairs", facing);
                else block(x, y, z, block.equals("deepslate_tile") ? "deepslate_tiles" : block + "_planks");
                if (position == (start + end) / 2) block(x, y + 1, z, block + "_slab");
            }
        }
        // The z edges are done here across the full x range. The next loop skips those corners to
        // avoid writing them twice with a different facing.
        for (int x = x1; x <= x2; x++) for (int z : new int[] {z1, z2}) {
            put(x, headroom - 1, z, new WelveniaVillageLayout.Tile(wood() + "_stairs", z == z1 ? "south" : "north", "top"));
        }
        for (int z = z1 + 1; z < z2; z++) for (int x : new int[] {x1, x2}) {
            put(x, headroom - 1, z, new WelveniaVillageLayout.Tile(wood() + "_stairs", x == x1 ? "east" : "west", "top"));
        }
    }

    /**
     * Fills the triangular end walls under the roof on the two walls that cross the slope axis.
     * start and end repeat the one-block overhang used by pitchedRoof, so each peak matches the
     * roof height above it.
     */
    private void gables(House h, int headroom, boolean alongZ) {
        int start = alongZ ? h.z1() - 1 : h.x1() - 1;
        int end = alongZ ? h.z2() + 1 : h.x2() + 1;
        for (int position = start + 1; position < end; position++) {
            int peak = headroom + Math.min(position - start, end - position) / 2;
            // Begins above the second-floor ceiling for upstairs houses and just above the
            // ground-floor ceiling otherwise. Rows at or above the peak are left for the roof.
            for (int y = h.upstairs() ? h.ceiling() + 6 : h.ceiling() + 1; y < peak; y++) {
                for (int side : new int[] {0, 1}) {
                    int x = alongZ ? (side == 0 ? h.x1() : h.x2()) : position;
                    int z = alongZ ? position : (side == 0 ? h.z1() : h.z2());
                    // The centre column and the headroom row are planks, which give a frame around
                    // the wall infill.
                    block(x, y, z, position == (start + end) / 2 || y == headroom ? wood() + "_planks" : wall(h.style()));
                }
            }
        }
    }

    /**
     * Adds a five-high second storey with windows, an inner staircase, two furnished rooms split
     * by a partition, and a front balcony. It records a Landing for the stairs. It runs before the
     * roof, which then starts at ceiling+6.
     */
    private void upperStorey(House h) {
        int x1 = h.x1(), x2 = h.x2(), z1 = h.z1(), z2 = h.z2(), y = h.ceiling();
        fill(x1, y, z1, x2, y, z2, wood() + "_planks");
        for (int py = y + 1; py <= y + 5; py++) {
            for (int x = x1; x <= x2; x++) for (int z = z1; z <= z2; z++) {
                if (x != x1 && x != x2 && z != z1 && z != z2) continue;
                boolean piles = ((x == x1 || x == x2) && (z == z1 || z == z2)) || (z == z1 || z == z2 ? (x - x1) % 5 == 0 : (z - z1) % 5 == 0);
                block(x, py, z, py == y + 5 ? wood() + "_planks" : piles ? "stripped_" + wood() + "_log" : wall(h.style()));
            }
        }
        // Two-wide windows every 5 blocks along both z walls, starting 3 in from x1 and stopping
        // before the last few blocks.
        for (int x = x1 + 3; x < x2 - 2; x += 5) for (int z : new int[] {z1, z2}) {
            fill(x, y + 2, z, x + 1, y + 3, z, region == 2 ? "light_gray_stained_glass_pane" : "glass_pane");
        }
        for (int z = z1 + 3; z < z2 - 2; z += 5) for (int x : new int[] {x1, x2}) {
            fill(x, y + 2, z, x, y + 3, z + 1, "glass_pane");
        }
        // The stairs sit near the x2, z2 corner and climb north (toward smaller z) one block per
        // step. steps = ceiling-63, so a ceiling of 69 gives 6 stair rows at y 64..69 followed by
        // a plank at the ceiling.
        int sx = x2 - 6;
        int sz = z2 - 3;
        int steps = y - 63;
        // Clears the whole stairwell from the ground to ceiling+4. This also cuts a hole in the
        // floor that was just laid, which the next fill partly closes again as a landing.
        fill(sx, 64, sz - steps - 2, sx + 2, y + 4, sz, "air");
        for (int i = 0; i <= steps; i++) for (int x = sx; x <= sx + 2; x++) {
            int stepZ = sz - i;
            int stepY = 64 + i;
            if (i < steps) facing(x, stepY, stepZ, wood() + "_stairs", "north");
            else block(x, y, stepZ, wood() + "_planks");
        }
        // Rebuilds the floor beyond the top step as a landing three deep. The rest of the cleared
        // shaft stays open above the stairs.
        fill(sx, y, sz - steps - 2, sx + 2, y, sz - steps, wood() + "_planks");
        for (int x : new int[] {sx - 1, sx + 3}) fill(x, y + 1, sz - steps + 1, x, y + 1, sz, wood() + "_fence");
        // bottom is one block south of the first step and top is one block north of the last one,
        // both on the centre column of the three-wide flight.
        landings.add(new Landing(new WelveniaVillageLayout.Pos(sx + 1, 64, sz + 1), new WelveniaVillageLayout.Pos(sx + 1, y + 1, sz - steps - 1)));

        fill(x1 + 2, y + 1, z1 + 2, x1 + 2, y + 3, z1 + 5, "bookshelf");
        block(x1 + 3, y + 1, z1 + 3, "barrel");
        put(x1 + 5, y + 1, z1 + 3, new WelveniaVillageLayout.Tile(region == 3 ? "brown_bed" : "red_bed", "south", "foot"));
        put(x1 + 5, y + 1, z1 + 4, new WelveniaVillageLayout.Tile(region == 3 ? "brown_bed" : "red_bed", "south", "head"));
        int dividerX = (x1 + x2) / 2, doorZ = (z1 + z2) / 2;
        // The partition runs from z1+1 to z2-1. If it sat on doorX it would stand directly inside
        // the balcony door, so it moves one block west.
        if (dividerX == h.doorX()) dividerX--;
        fill(dividerX, y + 1, z1 + 1, dividerX, y + 5, z2 - 1, wood() + "_planks");
        door(dividerX, y + 1, doorZ, wood() + "_door", "west");
        put(x2 - 3, y + 1, z1 + 3, new WelveniaVillageLayout.Tile(region == 3 ? "brown_bed" : "white_bed", "south", "foot"));
        put(x2 - 3, y + 1, z1 + 4, new WelveniaVillageLayout.Tile(region == 3 ? "brown_bed" : "white_bed", "south", "head"));
        block(x2 - 2, y + 1, z1 + 6, "chest");
        for (int x = x1 + 4; x <= x1 + 6; x++) for (int z = doorZ - 1; z <= doorZ + 1; z++) {
            // Carpet is laid only where the cell is free and has a plank floor under it, so it
            // cannot cover the stairwell opening or furniture.
            if (empty(x, y + 1, z) && tile(x, y, z).block().endsWith("_planks")) block(x, y + 1, z, region == 2 ? "light_gray_carpet" : "brown_carpet");
        }
        fill(x1 + 3, y + 1, z2 - 3, x1 + 5, y + 1, z2 - 3, wood() + "_slab");
        facing(x1 + 4, y + 1, z2 - 4, wood() + "_stairs", "south");
        block((x1 + x2) / 2, y + 5, (z1 + z2) / 2, "iron_chain");
        put((x1 + x2) / 2, y + 4, (z1 + z2) / 2, new WelveniaVillageLayout.Tile("lantern", "", "hanging"));

        // The second storey's ceiling layer at ceiling+6 matches the roof rise set in
        // rebuildHouse.
        fill(x1, y + 6, z1, x2, y + 6, z2, wood() + "_planks");
        int dx = h.doorX();
        // A 5-wide, 3-deep balcony platform level with the upper floor outside the z2 wall,
        // centred on doorX, with fences at the far edge and the sides and upside-down stair
        // brackets under the side edges.
        fill(dx - 2, y, z2 + 1, dx + 2, y, z2 + 3, wood() + "_planks");
        fill(dx - 2, y + 1, z2 + 3, dx + 2, y + 1, z2 + 3, wood() + "_fence");
        fill(dx - 2, y + 1, z2 + 1, dx - 2, y + 1, z2 + 2, wood() + "_fence");
        fill(dx + 2, y + 1, z2 + 1, dx + 2, y + 1, z2 + 2, wood() + "_fence");
        for (int x : new int[] {dx - 2, dx + 2}) for (int z = z2 + 1; z <= z2 + 2; z++) {
            put(x, y - 1, z, new WelveniaVillageLayout.Tile(wood() + "_stairs", "north", "top"));
        }
        door(dx, y + 1, z2, wood() + "_door", "south");
    }

    /**
     * Only even styles get a dormer, so it always sits on a roof that slopes along x. It is placed
     * one west of centre and two inside z2, with its window facing +z.
     */
    private void dormer(House h, int rise) {
        if (h.style() % 2 == 1) return;
        int x = (h.x1() + h.x2()) / 2 - 1, z = h.z2() - 2;
        // Uses the same height formula as pitchedRoof at the dormer's x, so the dormer box starts
        // just under the main roof surface there.
        int headroom = rise + Math.min(x - (h.x1() - 1), h.x2() + 1 - x) / 2;
        fill(x - 2, headroom - 1, z - 1, x + 2, headroom + 2, z + 2, wood() + "_planks");
        fill(x - 1, headroom, z + 2, x + 1, headroom + 1, z + 2, "glass_pane");
        for (int sx = x - 3; sx <= x + 3; sx++) for (int sz = z - 2; sz <= z + 3; sz++) {
            // The small roof over the dormer peaks over x and drops one block for every two blocks
            // outward, spanning x-3..x+3 and z-2..z+3.
            facing(sx, headroom + 3 + Math.min(sx - (x - 3), x + 3 - sx) / 2, sz, roof(h.style()) + "_stairs", sx <= x ? "east" : "west");
        }
    }

    /**
     * A 2 by 2 stack from y=70 up to the given top, capped by a 4 by 4 slab ring one block higher.
     * Region 3 uses cobblestone and the others use bricks.
     */
    private void chimney(int x, int z, int rise) {
        fill(x, 70, z, x + 1, rise, z + 1, region == 3 ? "cobblestone" : "bricks");
        fill(x - 1, rise + 1, z - 1, x + 2, rise + 1, z + 2, "stone_brick_slab");
    }

    /**
     * Writes both halves of a door. The lower half goes at y and the upper half at y+1.
     */
    private void door(int x, int y, int z, String block, String facing) {
        put(x, y, z, new WelveniaVillageLayout.Tile(block, facing, "lower_left"));
        put(x, y + 1, z, new WelveniaVillageLayout.Tile(block, facing, "upper_left"));
    }

    /**
     * Stair awning three rows deep outside the z2 wall, 7 wide around doorX. The row against the
     * wall is one block higher than the two outer rows.
     */
    private void doorwayCanopy(House h) {
        int x = h.doorX(), z2 = h.z2() + 1, headroom = 68;
        for (int sx = x - 3; sx <= x + 3; sx++) for (int z = z2; z <= z2 + 2; z++) {
            // In region 3 a position hash skips some awning cells, so the canopy looks broken.
            if (region == 3 && Math.floorMod(sx + z + h.style(), 7) == 0) continue;
            // Balcony blocks of an upper storey are left in place.
            if (h.upstairs() && !empty(sx, headroom + (z == z2 ? 1 : 0), z)) continue;
            facing(sx, headroom + (z == z2 ? 1 : 0), z, wood() + "_stairs", "north");
        }
        // Upside-down stairs under the two end cells of the row against the wall act as brackets.
        for (int sx : new int[] {x - 3, x + 3}) {
            put(sx, headroom - 1, z2, new WelveniaVillageLayout.Tile(wood() + "_stairs", "north", "top"));
        }
        // The lantern hangs at y=67 under the slab at 68. The slab is placed only if the awning
        // left that cell empty.
        if (empty(x + 3, headroom, z2 + 1)) block(x + 3, headroom, z2 + 1, wood() + "_slab");
        put(x + 3, headroom - 1, z2 + 1, new WelveniaVillageLayout.Tile("lantern", "", "hanging"));
    }

    /**
     * Looks at wall cells every 5 blocks along both z walls at y=65. Only where the wall is glass
     * does it hang open trapdoors on the outside, at y 65..66 beside the window.
     */
    private void shutters(House h) {
        for (int x = h.x1() + 3; x <= h.x2() - 3; x += 5) for (int z : new int[] {h.z1() - 1, h.z2() + 1}) {
            int interior = z < h.z1() ? h.z1() : h.z2();
            if (!tile(x, 65, interior).block().contains("glass")) continue;
            for (int side : new int[] {x - 1, x + 1}) {
                for (int y = 65; y <= 66; y++) if (empty(side, y, z)) put(side, y, z, new WelveniaVillageLayout.Tile(wood() + "_trapdoor", z < h.z1() ? "north" : "south", "open"));
            }
            // Region 1 also adds a window box: a plank at y=64 and a potted dandelion at 65, just
            // outside the window.
            if (region == 1) {
                block(x, 64, z, wood() + "_planks");
                block(x, 65, z, "potted_dandelion");
            }
        }
    }

    /**
     * A lean-to roof of slabs at y=68 extends north of the z1 wall. Posts, the anvil and the
     * barrel are placed only where their columns are clear.
     */
    private void smithyYard(House h) {
        int x1 = h.x1() + 3, x2 = h.x2() - 3, z = h.z1() - 2;
        fill(x1, 68, z - 3, x2, 68, z, wood() + "_slab");
        for (int x : new int[] {x1, x2}) if (clearColumn(x, z - 3, 64, 67)) {
            fill(x, 64, z - 3, x, 67, z - 3, "stripped_spruce_log");
        }
        if (clearColumn(x1 + 2, z - 2, 64, 65)) {
            block(x1 + 2, 64, z - 2, "anvil");
            block(x1 + 3, 64, z - 2, "barrel");
        }
    }

    /**
     * Stone buttresses along the west wall every 5 blocks from z1+2, each topped by a stair facing
     * away from the wall.
     */
    private void archivistFacade(House h) {
        for (int z = h.z1() + 2; z <= h.z2() - 2; z += 5) {
            fill(h.x1() - 1, 64, z, h.x1() - 1, 68, z, "stone_bricks");
            facing(h.x1() - 1, 69, z, "stone_brick_stairs", "east");
        }
    }

    /**
     * Open spruce trapdoors on both x walls at y=66, every 5 blocks. Each is placed only into
     * empty cells.
     */
    private void repairFacade(House h) {
        for (int z = h.z1() + 3; z < h.z2() - 2; z += 5) {
            for (int x : new int[] {h.x1() - 1, h.x2() + 1}) {
                if (empty(x, 66, z)) put(x, 66, z, new WelveniaVillageLayout.Tile("spruce_trapdoor", x < h.x1() ? "west" : "east", "open"));
            }
        }
    }

    /**
     * Returns true only if every cell from fromY to toY (inclusive) is empty and none is
     * protected. The feature builders use it to avoid overwriting existing structures.
     */
    private boolean clearColumn(int x, int z, int fromY, int toY) {
        for (int y = fromY; y <= toY; y++) {
            if (!empty(x, y, z) || protectedAt(new WelveniaVillageLayout.Pos(x, y, z))) return false;
        }
        return true;
    }

    /**
     * Region 1 features. The houses.get indexes match the house list in the constructor. Each
     * connector call must be axis-aligned, and the two calls after the bakery form an L-shaped
     * lane.
     */
    private void countryside() {
        sideRoom(houses.get(2), true, 18, 26, 8, "주민집 식료품 별채");
        sideRoom(houses.get(4), true, -4, 4, 8, "대장간 작업동");
        cottage(new Building("공동 제빵소", -11, 23, 1, 34, -5, false), 0);
        connector(-5, 22, -5, 7);
        connector(-5, 7, -12, 7);
        cottage(new Building("곡물 창고", -88, 34, -74, 45, -81, false), 1);
        connector(-81, 33, -58, 33);
        marketCanopy(-40, -9, 1, "yellow_terracotta");
        marketCanopy(-63, 1, 1, "green_terracotta");
        garden(-68, 37, -55, 45, true);
        garden(-31, 34, -20, 43, true);
        bench(-61, 36, "north");
        bench(-26, 35, "north");
        orchard(-81, 49, 3, 2);
        orchard(-32, -47, 2, 1);
        barnYard(-87, 47, -76, 52);
        innFacade();
        // Four log posts at the corners of an x -18..-4, z 0..8 rectangle. The loop that follows
        // links them with slab beams at y=70 along z=0 and z=8.
        for (int x : new int[] {-18, -4}) for (int z : new int[] {0, 8}) {
            fill(x, 65, z, x, 69, z, "stripped_spruce_log");
            put(x, 70, z, new WelveniaVillageLayout.Tile("spruce_slab"));
        }
        for (int x = -18; x <= -4; x++) for (int z : new int[] {0, 8}) block(x, 70, z, "spruce_slab");
    }

    /**
     * Region 2 features: two annexes, two cottages with lanes, canopies, gardens, memorials, the
     * two large facades, a buttressed perimeter and a courtyard pattern.
     */
    private void erdia() {
        sideRoom(houses.get(2), true, 39, 47, 7, "노인의 작은 서재");
        sideRoom(houses.get(3), false, 40, 48, 7, "정원사의 온실 작업실");
        cottage(new Building("기록 보관소", 7, 39, 23, 51, 15, false), 2);
        connector(15, 52, 15, 58);
        cottage(new Building("회랑 쉼터", -20, 38, -6, 47, -13, true), 3);
        connector(-13, 48, -13, 58);
        marketCanopy(-30, 21, 2, "red_terracotta");
        marketCanopy(39, 35, 2, "green_terracotta");
        garden(7, -2, 21, 4, false);
        garden(7, 28, 20, 34, false);
        memorial(-12, 29);
        memorial(15, 59);
        churchFacade();
        clockFacade();
        // Buttresses one block outside x=±60, every 12 blocks from z=-57 up to 63, which makes 11
        // per side.
        for (int z = -57; z <= 63; z += 12) for (int x : new int[] {-60, 60}) {
            int firstX = x < 0 ? x - 1 : x + 1;
            fill(firstX, 64, z, firstX, 68, z, "stone_bricks");
            facing(firstX, 69, z, "stone_brick_stairs", x < 0 ? "east" : "west");
        }
        // A top-half slab ledge at y=68 along z=68 that skips |x| <= 7, leaving a 15-block gap in
        // the middle.
        for (int x = -54; x <= 54; x++) if (Math.abs(x) > 7) put(x, 68, 68, new WelveniaVillageLayout.Tile("stone_brick_slab", "", "top"));
        courtyardPattern(0, 20, 18, "polished_andesite", "stone_bricks");
    }

    /**
     * Region 3 features. The abandoned hut's area is cleared first, then the hut is built inside
     * it.
     */
    private void dryVillage() {
        sideRoom(houses.get(2), true, -1, 9, 8, "이장의 구호실");
        sideRoom(houses.get(3), false, -2, 8, 6, "대장장이의 보수 작업동");
        cottage(new Building("길손의 공동 쉼터", -20, 40, -7, 47, -13, true), 4);
        connector(-13, 48, -13, 52);
        cottage(new Building("배급 창고", 8, 40, 22, 47, 15, true), 5);
        connector(15, 48, 15, 52);
        fill(-91, 64, 59, -80, 76, 74, "air");
        cottage(new Building("버려진 농막", -90, 60, -81, 73, -85, false), 6);
        connector(-85, 59, -85, 53);
        connector(-85, 53, -77, 53);
        garden(-22, 8, -17, 17, false);
        garden(9, 27, 20, 35, false);
        deadTree(-15, 12);
        deadTree(20, 64);
        deadTree(-20, 66);
        barnYard(-86, 56, -74, 58);
        dryBasin(13, 31);
        woodpile(-23, 57, 4);
        woodpile(22, 57, 4);
        marketCanopy(17, 14, 3, "brown_terracotta");
        manorFacade();
        // Cobblestone buttresses one block outside x=±62 at z = 2, 16, 30, 44, 58 and 72.
        for (int z = 2; z <= 72; z += 14) for (int x : new int[] {-62, 62}) {
            int firstX = x < 0 ? x - 1 : x + 1;
            fill(firstX, 64, z, firstX, 67, z, "cobblestone");
            facing(firstX, 68, z, "cobblestone_stairs", x < 0 ? "east" : "west");
        }
        courtyardPattern(0, 21, 14, "cracked_stone_bricks", "stone_bricks");
    }

    /**
     * Builds a one-room annex against the main house's x1 wall (left) or x2 wall, depth blocks
     * deep, spanning z1..z2. It cuts a door through the house wall at the middle z and records
     * both a public entry and a Building.
     */
    private void sideRoom(House main, boolean left, int z1, int z2, int depth, String name) {
        int wallX = left ? main.x1() : main.x2();
        // Example: region 1 house 2 with left=true and depth 8 gives wallX=-67 and an outer wall
        // at -75, so the annex spans x -75..-67 with the door at z=22.
        int outsideOld = wallX + (left ? -depth : depth);
        int x1 = Math.min(wallX, outsideOld);
        int x2 = Math.max(wallX, outsideOld);
        int doorZ = (z1 + z2) / 2;
        // Trees are pruned and space is cleared only on the annex side of the house wall, so the
        // main house is untouched apart from the later door cut.
        pruneTrees(left ? x1 : wallX + 1, z1, left ? wallX - 1 : x2, z2);
        fill(left ? x1 : wallX + 1, 64, z1, left ? wallX - 1 : x2, 79, z2, "air");
        fill(x1, 63, z1, x2, 63, z2, wood() + "_planks");
        for (int y = 64; y <= 68; y++) for (int x = x1; x <= x2; x++) for (int z = z1; z <= z2; z++) {
            if (x != x1 && x != x2 && z != z1 && z != z2) continue;
            // The shared wall column is the existing house wall, so it is not redrawn.
            if (x == wallX) continue;
            boolean piles = (x == x1 || x == x2) && (z == z1 || z == z2);
            String block = y == 64 ? masonry() : (piles ? "stripped_" + wood() + "_log" : wall(main.style()));
            block(x, y, z, block);
        }
        int glassX = outsideOld;
        fill(glassX, 65, z1 + 2, glassX, 67, z1 + 3, "glass_pane");
        fill(glassX, 65, z2 - 3, glassX, 67, z2 - 2, "glass_pane");
        for (int x = x1 + 2; x < x2 - 1; x += 3) fill(x, 65, z1, x, 66, z1, "glass_pane");
        fill(x1, 69, z1, x2, 69, z2, wood() + "_planks");
        // roof(style+1) gives the annex the other roof material from its house in region 1. The
        // roof slopes along z and its inner edge is the house wall.
        pitchedRoof(left ? x1 - 1 : wallX, z1 - 1, left ? wallX : x2 + 1, z2 + 1, 70, roof(main.style() + 1), true);
        // Clears the two door cells in the house wall before placing the door.
        fill(wallX, 64, doorZ, wallX, 65, doorZ, "air");
        door(wallX, 64, doorZ, wood() + "_door", left ? "west" : "east");
        // The work spot is two blocks inside the outer wall, and its cell at the door's z is
        // recorded as the public entry.
        int workX = glassX + (left ? 2 : -2);
        fill(workX, 64, z1 + 2, workX, 65, z1 + 3, "barrel");
        block(workX, 64, z2 - 2, region == 2 ? "bookshelf" : (region == 3 ? "crafting_table" : "composter"));
        put((x1 + x2) / 2, 68, doorZ, new WelveniaVillageLayout.Tile("lantern", "", "hanging"));
        publicEntries.add(new WelveniaVillageLayout.Pos(workX, 64, doorZ));
        buildings.add(new Building(name, x1, z1, x2, z2, wallX, false));
    }

    /**
     * Finds oak and spruce trunks at y=64 inside the area. It removes their logs from y 64 to 78
     * and any leaves from y 65 to 77 within 3 blocks of each trunk, which can reach beyond the
     * area itself.
     */
    private void pruneTrees(int x1, int z1, int x2, int z2) {
        var trunks = new ArrayList<WelveniaVillageLayout.Pos>();
        for (int x = x1; x <= x2; x++) for (int z = z1; z <= z2; z++) {
            String old = tile(x, 64, z).block();
            if (old.equals("oak_log") || old.equals("spruce_log")) trunks.add(new WelveniaVillageLayout.Pos(x, 64, z));
        }
        for (var trunk : trunks) {
            for (int y = 64; y <= 78; y++) {
                String old = tile(trunk.x(), y, trunk.z()).block();
                if (old.equals("oak_log") || old.equals("spruce_log")) block(trunk.x(), y, trunk.z(), "air");
            }
            for (int x = trunk.x() - 3; x <= trunk.x() + 3; x++) for (int z = trunk.z() - 3; z <= trunk.z() + 3; z++) {
                for (int y = 65; y <= 77; y++) {
                    if (tile(x, y, z).block().endsWith("_leaves")) block(x, y, z, "air");
                }
            }
        }
    }

    /**
     * Builds a free-standing cottage and records it. It has a plank floor at 63, walls up to 69, a
     * ceiling at 70, and a roof and gables from 71. The door is at doorX on the z2 side, with a
     * porch and awning in front. style picks materials, roof direction and interior.
     */
    private void cottage(Building b, int style) {
        buildings.add(b);
        int x1 = b.x1(), z1 = b.z1(), x2 = b.x2(), z2 = b.z2(), doorX = b.doorX();
        fill(x1, 63, z1, x2, 63, z2, wood() + "_planks");
        fill(x1, 64, z1, x2, 73, z2, "air");
        for (int y = 64; y <= 69; y++) for (int x = x1; x <= x2; x++) for (int z = z1; z <= z2; z++) {
            if (x != x1 && x != x2 && z != z1 && z != z2) continue;
            // Open cottages leave the z2 wall empty between x1+2 and x2-2 below the top row,
            // forming a wide open front with no door.
            if (b.open() && z == z2 && x > x1 + 1 && x < x2 - 1 && y < 69) continue;
            boolean piles = ((x == x1 || x == x2) && (z == z1 || z == z2)) || (z == z1 || z == z2 ? (x - x1) % 4 == 0 : (z - z1) % 4 == 0);
            block(x, y, z, y == 64 ? masonry() : (y == 69 ? wood() + "_planks" : piles ? "stripped_" + wood() + "_log" : wall(style)));
        }
        // Only closed cottages get doors. The front public entry, however, is recorded for every
        // cottage, one block outside z2.
        if (!b.open()) {
            door(doorX, 64, z2, wood() + "_door", "south");
            // Closed cottages in regions 1 and 3 get a second door on the z1 side and a matching
            // public entry.
            if (region == 1 || region == 3) {
                door(doorX, 64, z1, wood() + "_door", "north");
                publicEntries.add(new WelveniaVillageLayout.Pos(doorX, 64, z1 - 1));
            }
        }
        publicEntries.add(new WelveniaVillageLayout.Pos(doorX, 64, z2 + 1));
        for (int z = z1 + 3; z <= z2 - 2; z += 4) for (int x : new int[] {x1, x2}) fill(x, 65, z, x, 67, z, "glass_pane");
        // Windows along the z1 wall every 4 blocks. A cell whose base holds a door is skipped, so
        // the rear door in regions 1 and 3 keeps its opening.
        if (!b.open()) for (int x = x1 + 3; x <= x2 - 2; x += 4) {
            if (!tile(x, 64, z1).block().endsWith("_door")) fill(x, 65, z1, x, 67, z1, "glass_pane");
        }
        fill(x1, 70, z1, x2, 70, z2, wood() + "_planks");
        pitchedRoof(x1 - 1, z1 - 1, x2 + 1, z2 + 1, 71, roof(style), style % 2 == 1);
        // Passes a temporary House with ceiling 70, so that gables start at y=71 to match this
        // roof.
        gables(new House(x1, z1, x2, z2, doorX, 70, style, false), 71, style % 2 == 1);
        put((x1 + x2) / 2, 69, (z1 + z2) / 2, new WelveniaVillageLayout.Tile("lantern", "", "hanging"));

        // Styles 0 and 2 get fixed interiors. Other open cottages get a bench, plus a barrel and
        // cauldron for style 5 or a crafting table otherwise. Other closed cottages get hay and a
        // composter.
        if (style == 0) {
            fill(x1 + 2, 64, z1 + 2, x1 + 3, 66, z1 + 3, "bricks");
            facing(x1 + 2, 64, z1 + 4, "smoker", "south");
            fill(x2 - 3, 64, z1 + 2, x2 - 2, 64, z2 - 3, "barrel");
            block(x1 + 4, 64, z2 - 3, "crafting_table");
            fill(x1 + 2, 64, z2 - 2, x1 + 5, 64, z2 - 2, "spruce_slab");
            chimney(x1 + 2, z1 + 2, 78);
        } else if (style == 2) {
            fill(x1 + 2, 64, z1 + 2, x1 + 2, 67, z2 - 3, "bookshelf");
            fill(x2 - 2, 64, z1 + 2, x2 - 2, 67, z2 - 3, "bookshelf");
            fill(doorX - 2, 64, z1 + 4, doorX + 2, 64, z1 + 4, "dark_oak_slab");
            block(doorX, 65, z1 + 4, "flower_pot");
            facing(doorX, 64, z1 + 6, "dark_oak_stairs", "north");
        } else if (b.open()) {
            fill(x1 + 2, 64, z1 + 2, x1 + 5, 64, z1 + 2, wood() + "_stairs");
            if (style == 5) {
                fill(x2 - 3, 64, z1 + 2, x2 - 2, 65, z1 + 3, "barrel");
                block(x2 - 3, 64, z2 - 2, "cauldron");
            }
            else block(x1 + 3, 64, z1 + 3, "crafting_table");
        } else {
            fill(x1 + 2, 64, z1 + 2, x1 + 3, 65, z1 + 4, "hay_block");
            fill(x2 - 2, 64, z1 + 2, x2 - 2, 65, z1 + 4, "barrel");
            block(x2 - 3, 64, z2 - 2, "composter");
        }
        // A cobblestone porch two deep in front of the door, under a stair awning at y=68 that is
        // one block wider on each side.
        fill(doorX - 2, 63, z2 + 1, doorX + 2, 63, z2 + 2, "cobblestone");
        for (int x = doorX - 3; x <= doorX + 3; x++) {
            facing(x, 68, z2 + 1, wood() + "_stairs", "north");
        }
    }

    /**
     * Lays a three-wide lane at ground level y=63. It must run along one axis or it throws. Each
     * cell changes only if both blocks above are empty and the ground is neither water nor air, so
     * lanes stop at walls and do not bridge gaps.
     */
    private void connector(int fromX, int fromZ, int toX, int toZ) {
        if (fromX != toX && fromZ != toZ) throw new IllegalArgumentException("orthogonal lane");
        // Example: (-5,22) to (-5,7) gives dx=0, dz=-1 and length 15, so 16 rows are laid from
        // z=22 down to 7, each covering x -6..-4.
        int dx = Integer.compare(toX, fromX), dz = Integer.compare(toZ, fromZ);
        int length = Math.abs(toX - fromX) + Math.abs(toZ - fromZ);
        for (int step = 0; step <= length; step++) for (int lateral = -1; lateral <= 1; lateral++) {
            int x = fromX + step * dx + (dz == 0 ? 0 : lateral);
            int z = fromZ + step * dz + (dx == 0 ? 0 : lateral);
            if (!empty(x, 64, z) || !empty(x, 65, z)) continue;
            String old = tile(x, 63, z).block();
            if (old.equals("water") || old.equals("air")) continue;
            block(x, 63, z, region == 2 ? "stone_bricks" : (region == 3 ? "gravel" : "dirt_path"));
        }
    }

    /**
     * A stall roof with a raised centre row: the edge rows sit at y=68, the middle row at 70, and
     * the row between at 69. Style 3 is wider and has gaps. Accent blocks go under the end
     * columns, and posts go at the inner corners.
     */
    private void marketCanopy(int centerX, int centerZ, int style, String accent) {
        int halfX = style == 3 ? 4 : 3, halfZ = 2;
        for (int x = centerX - halfX; x <= centerX + halfX; x++) for (int z = centerZ - halfZ; z <= centerZ + halfZ; z++) {
            fill(x, 67, z, x, 69, z, "air");
            // The height is 68 plus the distance to the nearer z edge. With halfZ=2 this gives 68,
            // 69, 70, 69, 68 across the five rows.
            int y = 68 + Math.min(z - (centerZ - halfZ), centerZ + halfZ - z);
            // The air clear above runs first, so cells skipped in style 3 are left open rather
            // than keeping old blocks.
            if (style == 3 && Math.floorMod(x * 11 + z, 9) == 0) continue;
            if (z == centerZ) block(x, y, z, wood() + "_slab");
            else facing(x, y, z, wood() + "_stairs", z < centerZ ? "south" : "north");
            if (x == centerX - halfX || x == centerX + halfX) block(x, y - 1, z, accent);
        }
        // A post is placed only on a clear column, or where an existing fence stands, which the
        // post then replaces.
        for (int x : new int[] {centerX - halfX + 1, centerX + halfX - 1}) for (int z : new int[] {centerZ - halfZ + 1, centerZ + halfZ - 1}) {
            if (clearColumn(x, z, 64, 67) || tile(x, 64, z).block().endsWith("_fence")) fill(x, 64, z, x, 67, z, "stripped_" + wood() + "_log");
        }
        fill(centerX, 68, centerZ, centerX, 69, centerZ, "iron_chain");
        put(centerX, 67, centerZ, new WelveniaVillageLayout.Tile("lantern", "", "hanging"));
    }

    /**
     * Paves a bed inside the rectangle with a border, paths every fifth x column and along the
     * middle z row, and planted soil elsewhere. Cells are changed only where the column above is
     * clear and the ground is one of the listed surfaces.
     */
    private void garden(int x1, int z1, int x2, int z2, boolean countryside) {
        for (int x = x1; x <= x2; x++) for (int z = z1; z <= z2; z++) {
            if (!clearColumn(x, z, 64, 66)) continue;
            String ground = tile(x, 63, z).block();
            if (!Set.of("grass_block", "coarse_dirt", "dirt", "gravel", "moss_block", "stone_bricks", "cracked_stone_bricks").contains(ground)) continue;
            boolean boundary = x == x1 || x == x2 || z == z1 || z == z2;
            // Regions 1 and 3 use cobblestone for the border and region 2 uses stone bricks. Path
            // cells follow the same split with dirt_path and gravel.
            if (boundary) block(x, 63, z, region == 2 ? "stone_bricks" : "cobblestone");
            else if ((x - x1) % 5 == 0 || z == (z1 + z2) / 2) block(x, 63, z, region == 2 ? "gravel" : "dirt_path");
            else {
                block(x, 63, z, countryside ? "moss_block" : (region == 3 ? "coarse_dirt" : "moss_block"));
                // Flowers go on one bed cell in three, picked by (x+z) mod 3. With
                // countryside=false the region decides between dead bushes (region 3) and white
                // tulips.
                if (Math.floorMod(x + z, 3) == 0) block(x, 64, z, countryside ? "cornflower" : (region == 3 ? "dead_bush" : "white_tulip"));
            }
        }
    }

    /**
     * Places a three-wide stair bench. If any of the three columns is not clear, nothing is
     * placed.
     */
    private void bench(int centerX, int z, String facing) {
        if (!clearColumn(centerX, z, 64, 65) || !clearColumn(centerX - 1, z, 64, 65) || !clearColumn(centerX + 1, z, 64, 65)) return;
        for (int x = centerX - 1; x <= centerX + 1; x++) facing(x, 64, z, wood() + "_stairs", facing);
    }

    /**
     * The first loop runs count times, stepping x by 7. The second runs rows times, stepping z by
     * 7. So orchard(-81,49,3,2) plants trees at x -81, -74, -67 and z 49, 56.
     */
    private void orchard(int startX, int startZ, int count, int rows) {
        for (int row = 0; row < count; row++) for (int column = 0; column < rows; column++) {
            int x = startX + row * 7, z = startZ + column * 7;
            if (!clearColumn(x, z, 64, 69)) continue;
            fill(x, 64, z, x, 69, z, "oak_log");
            for (int y = 68; y <= 72; y++) for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
                // The crown is a rough ball of radius √12 centred at y=69 on the trunk. The trunk
                // column at or below 69 is skipped, and leaves go only into empty cells.
                if ((dx * dx + dz * dz + (y - 69) * (y - 69)) <= 12 && (dx != 0 || dz != 0 || y > 69) && empty(x + dx, y, z + dz)) {
                    block(x + dx, y, z + dz, "oak_leaves");
                }
            }
        }
    }

    /**
     * A garden with non-country planting, plus a woodpile and up to three hay blocks along the
     * z1+1 row.
     */
    private void barnYard(int x1, int z1, int x2, int z2) {
        garden(x1, z1, x2, z2, false);
        woodpile(x1 + 2, z1 + 1, 4);
        for (int x = x2 - 3; x <= x2 - 1; x++) if (clearColumn(x, z1 + 1, 64, 65)) block(x, 64, z1 + 1, "hay_block");
    }

    /**
     * Horizontal logs along x, two high. Each goes only into an empty cell.
     */
    private void woodpile(int startX, int z, int length) {
        for (int x = startX; x < startX + length; x++) for (int y = 64; y <= 65; y++) {
            if (empty(x, y, z)) put(x, y, z, new WelveniaVillageLayout.Tile("stripped_spruce_log", "", "axis_x"));
        }
    }

    /**
     * A small stone marker on a 3 by 3 polished pad, with potted tulips two blocks to each side
     * where those columns are clear. Nothing is placed unless the centre column is clear up to 69.
     */
    private void memorial(int x, int z) {
        if (!clearColumn(x, z, 64, 69)) return;
        fill(x - 1, 63, z - 1, x + 1, 63, z + 1, "polished_andesite");
        block(x, 64, z, "chiseled_stone_bricks");
        block(x, 65, z, "stone_brick_wall");
        block(x, 66, z, "stone_brick_slab");
        for (int edge : new int[] {x - 2, x + 2}) if (clearColumn(edge, z, 64, 65)) block(edge, 64, z, "potted_white_tulip");
    }

    /**
     * A bare log trunk from y 64 to 70, with an x-axis branch at y=68 and a z-axis branch at y=69.
     * Branch logs go only into empty cells.
     */
    private void deadTree(int x, int z) {
        if (!clearColumn(x, z, 64, 70)) return;
        fill(x, 64, z, x, 70, z, "stripped_spruce_log");
        for (int dx = x - 2; dx <= x + 2; dx++) if (empty(dx, 68, z)) put(dx, 68, z, new WelveniaVillageLayout.Tile("stripped_spruce_log", "", "axis_x"));
        for (int dz = z - 1; dz <= z + 2; dz++) if (empty(x, 69, dz)) put(x, 69, dz, new WelveniaVillageLayout.Tile("stripped_spruce_log", "", "axis_z"));
    }

    /**
     * A 5 by 5 cracked floor with a slab rim on its outer ring. Only cells whose column is clear
     * are touched.
     */
    private void dryBasin(int centerX, int centerZ) {
        for (int x = centerX - 2; x <= centerX + 2; x++) for (int z = centerZ - 2; z <= centerZ + 2; z++) {
            if (!clearColumn(x, z, 64, 65)) continue;
            block(x, 63, z, "cracked_stone_bricks");
            if (x == centerX - 2 || x == centerX + 2 || z == centerZ - 2 || z == centerZ + 2) block(x, 64, z, "stone_brick_slab");
        }
    }

    /**
     * Reroofs the inn area with fixed coordinates, clearing above y=77 first. It adds a timbered
     * upper band and a porch roof on the north side with two posts and lanterns, and a second,
     * lower roof over the strip x 6..20.
     */
    private void innFacade() {
        fill(18, 77, -2, 68, 95, 45, "air");
        pitchedRoof(18, -2, 68, 45, 77, "spruce", false);
        gables(new House(19, 0, 67, 43, 44, 76, 0, false), 77, false);
        chimney(64, 20, 91);
        for (int x = 20; x <= 66; x++) for (int z : new int[] {0, 43}) {
            block(x, 75, z, "dark_oak_planks");
            // Timber posts stand on x values with x mod 6 == 2, along both z walls.
            if (x % 6 == 2) fill(x, 71, z, x, 74, z, "stripped_dark_oak_log");
        }
        for (int z = 0; z <= 43; z++) for (int x : new int[] {20, 66}) block(x, 75, z, "dark_oak_planks");
        fill(37, 74, -5, 51, 74, -1, "dark_oak_planks");
        // A porch roof over z -6..0 that peaks near z=-3 and drops toward both ends.
        for (int x = 36; x <= 52; x++) for (int z = -6; z <= 0; z++) facing(x, 75 + Math.min(z + 6, -z) / 2, z, "spruce_stairs", z < -3 ? "south" : "north");
        for (int x : new int[] {37, 51}) if (clearColumn(x, -5, 64, 73)) fill(x, 64, -5, x, 73, -5, "stripped_dark_oak_log");
        for (int x : new int[] {38, 50}) {
            block(x, 73, -4, "iron_chain");
            put(x, 72, -4, new WelveniaVillageLayout.Tile("lantern", "", "hanging"));
        }
        fill(6, 76, 2, 20, 85, 41, "air");
        pitchedRoof(6, 2, 20, 41, 76, "dark_oak", false);
        chimney(9, 8, 83);
    }

    /**
     * Reroofs the church and adds side buttresses, two bell towers at x=±13 near z=-25, and a
     * stone band across the front.
     */
    private void churchFacade() {
        fill(-19, 82, -64, 19, 102, -23, "air");
        pitchedRoof(-19, -64, 19, -23, 82, "deepslate_tile", false);
        gables(new House(-18, -62, 18, -25, 0, 81, 0, false), 82, false);
        for (int z : new int[] {-59, -50, -41, -32}) for (int x : new int[] {-20, 20}) {
            // On the east side only the two end buttresses (z=-59 and -32) are built.
            if (x > 0 && z > -59 && z < -32) continue;
            // A buttress is skipped if any protected point lies within 5 blocks on both x and z,
            // which keeps it clear of those points beyond the protected cells themselves.
            boolean occupied = protectedPoints.stream().anyMatch(p -> Math.abs(p.x() - x) < 6 && Math.abs(p.z() - z) < 6);
            if (occupied) continue;
            fill(x, 64, z, x, 76, z, "stone_bricks");
            // The cap steps outward one block for every two rows: offsets 0, 1, 1, 2, 2 for y
            // 77..81.
            for (int y = 77; y <= 81; y++) facing(x + (x < 0 ? 1 : -1) * (y - 76) / 2, y, z, "stone_brick_stairs", x < 0 ? "east" : "west");
        }
        for (int side : new int[] {-13, 13}) {
            for (int y = 81; y <= 97; y++) for (int x = side - 2; x <= side + 2; x++) for (int z = -27; z <= -23; z++) {
                if (Math.abs(x - side) == 2 || z == -27 || z == -23) block(x, y, z, y % 4 == 1 ? "polished_andesite" : "stone_bricks");
            }
            // Both tower openings are cleared from y 91 to 95 and barred only up to 94, leaving
            // the top row of each opening open.
            for (int z : new int[] {-27, -23}) fill(side - 1, 91, z, side + 1, 95, z, "air");
            for (int z : new int[] {-27, -23}) fill(side - 1, 91, z, side + 1, 94, z, "iron_bars");
            pitchedRoof(side - 3, -28, side + 3, -22, 98, "deepslate_tile", false);
            fill(side, 101, -25, side, 105, -25, "stone_brick_wall");
            block(side, 106, -25, "iron_bars");
        }
        for (int x = -15; x <= 15; x++) block(x, 79, -25, "polished_andesite");
        for (int x : new int[] {-15, -9, 9, 15}) facing(x, 78, -24, "stone_brick_stairs", "north");
    }

    /**
     * Four corner pillars at x -14 and 0, z 2 and 14, with andesite bands every 5 rows. It also
     * adds front bands, a new roof from y=85 with a spire, and two lanterns on the z=14 face.
     */
    private void clockFacade() {
        for (int y = 65; y <= 84; y++) for (int x : new int[] {-14, 0}) for (int z : new int[] {2, 14}) {
            block(x, y, z, y % 5 == 0 ? "polished_andesite" : "stone_bricks");
        }
        for (int y : new int[] {70, 83}) for (int x = -13; x <= -1; x++) block(x, y, 2, "polished_andesite");
        fill(-15, 85, 1, 1, 97, 15, "air");
        pitchedRoof(-15, 1, 1, 15, 85, "deepslate_tile", false);
        fill(-7, 91, 8, -7, 95, 8, "stone_brick_wall");
        block(-7, 96, 8, "iron_bars");
        for (int x : new int[] {-12, -2}) {
            block(x, 72, 14, "dark_oak_slab");
            put(x, 71, 14, new WelveniaVillageLayout.Tile("lantern", "", "hanging"));
        }
    }

    /**
     * Rebuilds the two long manor walls at z=-110 and -58 from y 79 to 101, keeping walk-through
     * and glass cells as openings. It then reroofs the manor and adds four corner turrets and two
     * upper balconies on the z=-58 side.
     */
    private void manorFacade() {
        for (int y = 79; y <= 101; y++) for (int x = -34; x <= 34; x++) for (int z : new int[] {-110, -58}) {
            var old = tile(x, y, z);
            if (old.walkThrough() || old.block().contains("glass")) continue;
            // Pillars fall every 17 blocks from x=-34, that is at -34, -17, 0, 17 and 34. Other
            // rows are striped by height.
            boolean pillar = Math.floorMod(x + 34, 17) == 0;
            block(x, y, z, pillar ? "polished_blackstone_bricks" : (y % 6 == 0 ? "stone_bricks" : (y < 83 ? "deepslate_bricks" : "gray_terracotta")));
        }
        fill(-36, 103, -112, 36, 130, -56, "air");
        pitchedRoof(-36, -112, 36, -56, 103, "deepslate_tile", false);
        gables(new House(-35, -110, 35, -58, 0, 102, 0, false), 103, false);
        for (int side : new int[] {-29, 29}) for (int cornerZ : new int[] {-104, -64}) {
            for (int y = 102; y <= 114; y++) for (int x = side - 3; x <= side + 3; x++) for (int z = cornerZ - 3; z <= cornerZ + 3; z++) {
                if (Math.abs(x - side) == 3 || Math.abs(z - cornerZ) == 3) block(x, y, z, y % 4 == 2 ? "polished_blackstone_bricks" : "deepslate_bricks");
            }
            for (int z : new int[] {cornerZ - 3, cornerZ + 3}) fill(side - 1, 108, z, side + 1, 111, z, "red_stained_glass");
            pitchedRoof(side - 4, cornerZ - 4, side + 4, cornerZ + 4, 115, "deepslate_tile", false);
            fill(side, 118, cornerZ, side, 121, cornerZ, "polished_blackstone_wall");
        }
        for (int centerX : new int[] {-20, 20}) {
            fill(centerX - 5, 90, -57, centerX + 5, 90, -55, "dark_oak_planks");
            fill(centerX - 5, 91, -55, centerX + 5, 91, -55, "polished_blackstone_wall");
            fill(centerX - 5, 91, -57, centerX - 5, 91, -56, "polished_blackstone_wall");
            fill(centerX + 5, 91, -57, centerX + 5, 91, -56, "polished_blackstone_wall");
            door(centerX, 91, -58, "dark_oak_door", "south");
            for (int x : new int[] {centerX - 4, centerX + 4}) {
                fill(x, 96, -58, x, 96, -56, "polished_blackstone_slab");
                put(x, 95, -56, new WelveniaVillageLayout.Tile("lantern", "", "hanging"));
            }
        }
    }

    /**
     * Repaves a square centred on the given point. The frame material goes on the diagonals, the
     * outer ring and a ring 5 blocks inside it, and paving goes elsewhere. Only cells on listed
     * stone grounds with nothing above are changed.
     */
    private void courtyardPattern(int centerX, int centerZ, int outerRadius, String frame, String paving) {
        for (int x = centerX - outerRadius; x <= centerX + outerRadius; x++) for (int z = centerZ - outerRadius; z <= centerZ + outerRadius; z++) {
            if (!empty(x, 64, z)) continue;
            String ground = tile(x, 63, z).block();
            if (!Set.of("stone_bricks", "cracked_stone_bricks", "mossy_stone_bricks", "polished_andesite", "cobblestone").contains(ground)) continue;
            int dx = Math.abs(x - centerX), dz = Math.abs(z - centerZ);
            boolean intricate = dx == dz || Math.max(dx, dz) == outerRadius || Math.max(dx, dz) == outerRadius - 5;
            block(x, 63, z, intricate ? frame : paving);
        }
    }

    /**
     * Edges roads at y=63. Every grass or dirt cell beside a road cell, with nothing above it,
     * becomes an edging block. Each region limits where this applies by x or z.
     */
    private void streetEdges() {
        // Iterates over a snapshot, because block() changes world during the loop. This also means
        // edging placed here is not itself treated as road and edged again.
        for (var entry : new ArrayList<>(world.entrySet())) {
            var pos = entry.getKey();
            if (pos.y() != 63 || !road(entry.getValue().block())) continue;
            if (region == 1 && (pos.x() > 5 || pos.z() > 60)) continue;
            if (region == 2 && pos.z() < -20) continue;
            if (region == 3 && pos.z() < -12) continue;
            for (int[] side : new int[][] {{1,0}, {-1,0}, {0,1}, {0,-1}}) {
                int x = pos.x() + side[0], z = pos.z() + side[1];
                String ground = tile(x, 63, z).block();
                // Only cells directly beside a road (four sides, same height) are checked.
                // Diagonals are never edged.
                if (!Set.of("grass_block", "coarse_dirt", "dirt").contains(ground) || !empty(x, 64, z)) continue;
                block(x, 63, z, region == 2 ? "polished_andesite" : (region == 3 ? "cobblestone" : "mossy_cobblestone"));
            }
        }
    }

    /**
     * Ground blocks treated as road. The list includes the edging materials, and also cobblestone,
     * which some gardens and porches use.
     */
    private static boolean road(String block) {
        return Set.of("dirt_path", "gravel", "cobblestone", "stone_bricks", "mossy_cobblestone", "cracked_stone_bricks")
            .contains(block);
    }

    /**
     * For every placement of a block that joins to its neighbours (fences, walls, panes, iron
     * bars, vines, tripwire), collects the four horizontal neighbours that exist in complete, with
     * their tiles. A position shared by several placements appears once. The result is an
     * immutable copy.
     */
    public static Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> connectionNeighbors(
            List<WelveniaVillageLayout.Placement> placements,
            Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> complete) {
        var neighbors = new HashMap<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile>();
        for (var placement : placements) {
            String block = placement.tile().block();
            if (!(block.endsWith("_fence") || block.endsWith("_wall") || block.contains("glass_pane")
                || block.equals("iron_bars") || block.equals("vine") || block.equals("tripwire"))) continue;
            var pos = placement.pos();
            for (int[] side : new int[][] {{1,0}, {-1,0}, {0,1}, {0,-1}}) {
                var neighbor = new WelveniaVillageLayout.Pos(pos.x() + side[0], pos.y(), pos.z() + side[1]);
                var tile = complete.get(neighbor);
                if (tile != null) neighbors.put(neighbor, tile);
            }
        }
        return Map.copyOf(neighbors);
    }

    /**
     * Finds trapdoors directly beside any door tile on the same level, excluding protected cells,
     * and returns placements that set them to air. The TreeSet sorts by x, then y, then z, and
     * merges a cell that sits beside more than one door.
     */
    public List<WelveniaVillageLayout.Placement> entranceRepairs() {
        var starts = new TreeSet<>(Comparator.comparingInt(WelveniaVillageLayout.Pos::x)
            .thenComparingInt(WelveniaVillageLayout.Pos::y).thenComparingInt(WelveniaVillageLayout.Pos::z));
        for (var entry : world.entrySet()) {
            if (!entry.getValue().block().endsWith("_door")) continue;
            var door = entry.getKey();
            for (int[] side : new int[][] {{1,0}, {-1,0}, {0,1}, {0,-1}}) {
                var pos = new WelveniaVillageLayout.Pos(door.x() + side[0], door.y(), door.z() + side[1]);
                if (!protectedAt(pos) && tile(pos.x(), pos.y(), pos.z()).block().endsWith("_trapdoor")) starts.add(pos);
            }
        }
        return starts.stream().map(pos -> new WelveniaVillageLayout.Placement(pos, AIR)).toList();
    }

    /**
     * Each cell that differs from the baseline, in first-edit order, with its final tile. Cells
     * restored to their baseline tile do not appear.
     */
    public List<WelveniaVillageLayout.Placement> placements() {
        return edits.entrySet().stream()
            .map(entry -> new WelveniaVillageLayout.Placement(entry.getKey(), entry.getValue()))
            .toList();
    }

    /**
     * A read-only view of the live world map, not a copy.
     */
    public Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> tiles() {
        return Collections.unmodifiableMap(world);
    }

    public Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> baseline() {
        return baseline;
    }

    public List<WelveniaVillageLayout.Pos> protectedPoints() {
        return protectedPoints;
    }

    public List<House> houses() {
        return houses;
    }

    /**
     * Buildings, landings and public entries are returned as copies, in the order the builders
     * added them.
     */
    public List<Building> buildings() {
        return List.copyOf(buildings);
    }

    public List<Landing> landings() {
        return List.copyOf(landings);
    }

    public List<WelveniaVillageLayout.Pos> publicEntries() {
        return List.copyOf(publicEntries);
    }
}
