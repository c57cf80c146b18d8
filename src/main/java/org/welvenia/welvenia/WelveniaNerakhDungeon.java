/*
 * Builds one fixed boss-dungeon layout as a position-to-block-state map for a
 * WelveniaBossDungeonLayouts.Blueprint. Blocks go through put, where a later write to a position
 * replaces an earlier one, so the order of steps in build decides the result. That order is the
 * round arena centred on x 56, z 74, then the approach at low z, the pillars, the side balconies,
 * the floodgate at high z, and the floor inlays last.
 */
package org.welvenia.welvenia;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class WelveniaNerakhDungeon {
    static final String ID = "abyssal_gate";
    static final int CLEAR_RADIUS = 32;
    static final int OUTER_RADIUS = 37;

    private static final Block FLOOR = Blocks.PRISMARINE_BRICKS;
    private static final Block WALL = Blocks.DARK_PRISMARINE;
    private static final Block PALE = Blocks.CALCITE;
    private static final Block TRIM = Blocks.POLISHED_DEEPSLATE;
    private static final Block LIGHT = Blocks.SEA_LANTERN;

    /**
     * A repeated put replaces the state but keeps the position's first place in LinkedHashMap
     * iteration order.
     */
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();

    private WelveniaNerakhDungeon() {
    }

    /**
     * A new instance is made on each call, so each blueprint is built afresh; the second component
     * is an empty map.
     */
    static WelveniaBossDungeonLayouts.Blueprint blueprint() {
        WelveniaNerakhDungeon dungeon = new WelveniaNerakhDungeon();
        dungeon.build();
        return new WelveniaBossDungeonLayouts.Blueprint(
                Collections.unmodifiableMap(dungeon.blocks), Map.of());
    }

    private void put(int x, int y, int z, Block block) {
        blocks.put(new BlockPos(x, y, z), block.defaultBlockState());
    }

    /**
     * Bounds are inclusive: (x, 1, z, x, 26, z) sets 26 blocks, and a min above its max places
     * nothing.
     */
    private void box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, Block block) {
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    put(x, y, z, block);
                }
            }
        }
    }

    /**
     * For each column this puts WALL at y -1, FLOOR at 0 and air from 1 to 26, wiping any earlier
     * blocks there.
     */
    private void clearedFloor(int minX, int minZ, int maxX, int maxZ) {
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                put(x, -1, z, WALL);
                put(x, 0, z, FLOOR);
                box(x, 1, z, x, 26, z, Blocks.AIR);
            }
        }
    }

    private void build() {
        for (int x = 18; x <= 94; x++) for (int z = 36; z <= 112; z++) {
            double radius = Math.hypot(x - 56, z - 74);
            if (radius > 38.0) {
                continue;
            }
            put(x, -1, z, WALL);
            put(x, 0, z, FLOOR);
            box(x, 1, z, x, 26, z, Blocks.AIR);
            // Bands by radius: 36 to 38 is the outer wall, with trim at y 1, 8 and 10 and calcite
            // at 11; 33.5 to 35.6 is a water moat; 32.5 to 33.5 is trim with a railing. A radius
            // from 35.6 up to 36 falls through to plain floor.
            if (radius >= 36.0) {
                for (int y = 1; y <= 10; y++) {
                    put(x, y, z, y == 1 || y == 8 || y == 10 ? TRIM : WALL);
                }
                put(x, 11, z, PALE);
            } else if (radius >= 33.5 && radius < 35.6) {
                put(x, 0, z, Blocks.WATER);
            } else if (radius >= 32.5 && radius < 33.5) {
                put(x, 0, z, TRIM);
                put(x, 1, z, Blocks.PRISMARINE_WALL);
            } else {
                // Trim rings lie within about a third of a block of radius 27, 18 and 8. The next
                // line marks every ninth column both ways, since Java's % also gives 0 for
                // negative multiples.
                boolean ring = Math.abs(radius - 27.0) < 0.35
                        || Math.abs(radius - 18.0) < 0.32
                        || Math.abs(radius - 8.0) < 0.33;
                if (ring) put(x, 0, z, TRIM);
                if ((x - 56) % 9 == 0 && (z - 74) % 9 == 0) put(x, 0, z, Blocks.PRISMARINE);
            }
        }
        approach();
        // Twelve points 30 degrees apart at radius 35, with heights cycling from 15 to 17. The
        // test drops only i = 9, which lands at (56, 39) in the entrance.
        for (int i = 0; i < 12; i++) {
            double angle = Math.PI * i / 6.0;
            int x = 56 + (int) Math.round(Math.cos(angle) * 35.0);
            int z = 74 + (int) Math.round(Math.sin(angle) * 35.0);
            if (z >= 48 || Math.abs(x - 56) >= 13) {
                pillar(x, z, 15 + i % 3);
            }
        }
        balcony(-1);
        balcony(1);
        floodgate();
        for (int z = 45; z <= 102; z++) for (int side : new int[]{-1, 1}) {
            int x = 56 + side * 11;
            if (z % 8 < 2) put(x, 0, z, LIGHT); else put(x, 0, z, Blocks.PRISMARINE);
        }
        // A calcite diamond of Manhattan radius 8 plus a spine over z 69 to 79; the trim from the
        // next line covers the spine except at z 79.
        for (int x = 48; x <= 64; x++) for (int z = 66; z <= 82; z++) {
            int dx = x - 56, dz = z - 74;
            if (Math.abs(dx) + Math.abs(dz) == 8 || (dx == 0 && Math.abs(dz) < 6)) put(x, 0, z, PALE);
        }
        for (int offset : new int[]{-4, 0, 4}) for (int z = 69 - (offset == 0 ? 3 : 0); z <= 78; z++) put(56 + offset, 0, z, TRIM);
        // A pad at z 5 to 13 with air only up to y 6; its floor replaces approach's centre strip
        // on x 56 at those z.
        for (int x = 52; x <= 60; x++) for (int z = 5; z <= 13; z++) { put(x, -1, z, WALL); put(x, 0, z, FLOOR); box(x, 1, z, x, 6, z, Blocks.AIR); }
        for (int x = 52; x <= 60; x++) for (int z = 70; z <= 78; z++) box(x, 1, z, x, 8, z, Blocks.AIR);
    }

    /**
     * Lays two overlapping cleared floors, z 3 to 22 and z 20 to 47. It then adds side walls at x
     * 41 and 71, water channels at x 48 and 64 with rails just outside them, and gateways at z 4,
     * 22 and 40.
     */
    private void approach() {
        clearedFloor(41, 3, 71, 22);
        clearedFloor(47, 20, 65, 47);
        for (int side : new int[]{-1, 1}) {
            int x = 56 + side * 15;
            box(x, 1, 3, x, 6, 22, WALL);
            box(x, 7, 3, x, 7, 22, PALE);
            int channel = 56 + side * 8;
            for (int z = 22; z <= 37; z++) {
                put(channel, -1, z, WALL);
                put(channel, 0, z, Blocks.WATER);
                put(channel + side, 0, z, TRIM);
                put(channel + side, 1, z, Blocks.PRISMARINE_WALL);
            }
            for (int z : new int[]{7, 19, 29, 38}) pillar(56 + side * (z < 22 ? 13 : 9), z, z < 22 ? 10 : 12);
        }
        portal(4, 12, 13);
        portal(22, 9, 14);
        portal(40, 9, 17);
        box(50, 1, 36, 62, 9, 47, Blocks.AIR);
        for (int x = 50; x <= 62; x++) for (int z = 36; z <= 47; z++) { put(x, -1, z, WALL); put(x, 0, z, FLOOR); }
        for (int z = 6; z <= 43; z++) {
            put(56, 0, z, z % 6 == 0 ? LIGHT : TRIM);
            for (int side : new int[]{-1, 1}) put(56 + side * 5, 0, z, PALE);
        }
    }

    /**
     * A 3 by 3 WALL base from y -1 to 1, trim at 2 to 3, then a one-block shaft up to height with
     * calcite studs every 4 blocks from y 5. A WALL cap two blocks high follows, with a lantern at
     * height + 2; height 15 gives studs at 5, 9 and 13.
     */
    private void pillar(int x, int z, int height) {
        box(x - 1, -1, z - 1, x + 1, 1, z + 1, WALL);
        box(x - 1, 2, z - 1, x + 1, 3, z + 1, TRIM);
        box(x, 4, z, x, height, z, Blocks.PRISMARINE_BRICKS);
        for (int y = 5; y < height; y += 4) {
            put(x - 1, y, z, PALE);
            put(x + 1, y, z, PALE);
        }
        box(x - 1, height, z - 1, x + 1, height + 1, z + 1, WALL);
        put(x, height + 2, z, LIGHT);
    }

    /**
     * Posts stand at x 56 ± span with quartz and a lantern on their low-z face, under a trim
     * lintel at height and height + 1. Three crests sit on top, the middle one reaching height +
     * 7; portal(4, 12, 13) puts the posts at x 44 and 68.
     */
    private void portal(int z, int span, int height) {
        for (int side : new int[]{-1, 1}) {
            int x = 56 + side * span;
            box(x - 1, 1, z - 1, x + 1, height, z + 1, WALL);
            box(x, 3, z - 2, x, height - 2, z - 2, Blocks.QUARTZ_PILLAR);
            put(x, height - 1, z - 2, LIGHT);
        }
        box(56 - span, height, z - 1, 56 + span, height + 1, z + 1, TRIM);
        box(56 - span + 1, height + 2, z, 56 + span - 1, height + 2, z, PALE);
        for (int offset : new int[]{-4, 0, 4}) {
            int peak = height + (offset == 0 ? 7 : 5);
            box(55 + offset, height + 2, z, 57 + offset, peak, z, PALE);
            put(56 + offset, peak - 1, z - 1, LIGHT);
        }
    }

    /**
     * side -1 covers x 10 to 19 and side 1 covers x 93 to 102, with fromX as the edge facing the
     * arena. A deck at y 8 over z 57 to 91 gets railings, lanterns over z 58, 66, 74, 82 and 90,
     * and quartz columns under a beam at y 20.
     */
    private void balcony(int side) {
        int fromX = side < 0 ? 19 : 93;
        int toX = side < 0 ? 10 : 102;
        int minX = Math.min(fromX, toX), maxX = Math.max(fromX, toX);
        clearedFloor(minX, 57, maxX, 91);
        for (int z : new int[]{58, 66, 74, 82, 90}) {
            box(toX, 1, z - 1, toX, 7, z + 1, TRIM);
            box(fromX, 1, z - 1, fromX, 7, z + 1, WALL);
        }
        box(minX, 8, 57, maxX, 8, 91, FLOOR);
        for (int z = 57; z <= 91; z++) {
            put(fromX, 9, z, Blocks.PRISMARINE_WALL);
            put(toX, 9, z, Blocks.PRISMARINE_WALL);
            if (z % 8 == 2) { put(fromX, 10, z, LIGHT); put(toX, 10, z, LIGHT); }
        }
        box(minX, 9, 57, maxX, 9, 57, Blocks.PRISMARINE_WALL);
        box(minX, 9, 91, maxX, 9, 91, Blocks.PRISMARINE_WALL);
        for (int z : new int[]{58, 74, 90}) {
            box(toX, 9, z, toX, 20, z, Blocks.QUARTZ_PILLAR);
            box(minX, 20, z, maxX, 20, z, TRIM);
            put(fromX, 19, z, LIGHT);
        }
        // This runs last, so the solid face replaces the trim piers laid earlier at toX.
        box(toX, 1, 57, toX, 8, 91, WALL);
    }

    /**
     * A solid block spans x 43 to 69, y 1 to 20 and z 107 to 111. Its z 107 face gets quartz where
     * (x - 45) % 4 is 0, trim inlays for y 6 to 15 where it is 2, and bricks elsewhere.
     */
    private void floodgate() {
        box(43, 1, 107, 69, 20, 111, WALL);
        for (int x = 45; x <= 67; x++) for (int y = 3; y <= 18; y++) {
            put(x, y, 107, (x - 45) % 4 == 0 ? Blocks.QUARTZ_PILLAR : Blocks.PRISMARINE_BRICKS);
            if ((x - 45) % 4 == 2 && y > 5 && y < 16) put(x, y, 107, TRIM);
        }
        box(43, 2, 107, 69, 3, 107, TRIM);
        box(43, 19, 107, 69, 20, 107, PALE);
        for (int x : new int[]{44, 68}) {
            box(x, 4, 105, x, 18, 105, PALE);
            for (int y : new int[]{6, 12, 17}) put(x, y, 104, LIGHT);
        }
        for (int offset : new int[]{-7, 0, 7}) {
            int peak = offset == 0 ? 26 : 23;
            box(55 + offset, 21, 108, 57 + offset, peak, 110, PALE);
            box(56 + offset, 22, 107, 56 + offset, peak - 1, 107, LIGHT);
        }
        // Basins at x 39 and 73: a trim tub with water at y 1, air at y 2 and a lantern set in its
        // floor.
        for (int side : new int[]{-1, 1}) {
            int x = 56 + side * 17;
            box(x - 2, 0, 103, x + 2, 2, 108, TRIM);
            box(x - 1, 1, 104, x + 1, 1, 107, Blocks.WATER);
            box(x - 1, 2, 104, x + 1, 2, 107, Blocks.AIR);
            put(x, 0, 105, LIGHT);
        }
    }
}
