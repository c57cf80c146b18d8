/*
 * Computes the complete block list for the Dawn Road from fixed formulas and a coordinate hash, so
 * each call yields the same tiles. Four passes write into one position-keyed map in the order
 * terrain, bridge, approaches, scenery, so a later pass overwrites an earlier one at the same
 * position, and the approach pass also deletes entries. The result is flattened and sorted so the
 * builder in WelveniaDawnRoad can visit one chunk at a time.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Pure, deterministic terrain/structure compiler for the Dawn Road. No Minecraft level access. */
final class WelveniaDawnRoadLayout {
    /**
     * One block to place: a position and the state it must end up with.
     */
    record Tile(BlockPos pos, BlockState state) {
    }

    /**
     * Position-keyed, so each position holds one state and the last write wins.
     */
    private final Map<BlockPos, BlockState> tiles = new HashMap<>();

    static List<Tile> create() {
        WelveniaDawnRoadLayout layout = new WelveniaDawnRoadLayout();
        layout.terrain();
        layout.bridge();
        layout.approaches();
        layout.scenery();
        List<Tile> ordered = new ArrayList<>(layout.tiles.size());
        layout.tiles.forEach((pos, state) -> ordered.add(new Tile(pos, state)));
        // Orders by chunk z, then chunk x, so each 16x16 column is contiguous for the builder's
        // one-load-per-chunk loop; within a chunk, y ascends so lower blocks are placed before
        // those above them.
        ordered.sort(Comparator.comparingInt((Tile tile) -> tile.pos().getZ() >> 4)
                .thenComparingInt(tile -> tile.pos().getX() >> 4)
                .thenComparingInt(tile -> tile.pos().getY())
                .thenComparingInt(tile -> tile.pos().getZ())
                .thenComparingInt(tile -> tile.pos().getX()));
        // Immutable copy, since the list is shared through WelveniaDawnRoad.Plan.
        return List.copyOf(ordered);
    }

    /**
     * Floor of the build: terrain fills from BASE + 1 upward, and height() returns only 53 to 81
     * (BASE to BASE + 28).
     */
    private static final int BASE = 53;

    private void put(int x, int y, int z, Block block) {
        BlockState state = block.defaultBlockState();
        // Blocks that carry the persistent flag, such as leaves, are stored with it set, so placed
        // foliage does not decay.
        if (state.hasProperty(BlockStateProperties.PERSISTENT)) {
            state = state.setValue(BlockStateProperties.PERSISTENT, true);
        }
        tiles.put(new BlockPos(x, y, z), state);
    }

    private void box(int x1, int y1, int z1, int x2, int y2, int z2, Block block) {
        for (int x = x1; x <= x2; x++)
            for (int y = y1; y <= y2; y++)
                for (int z = z1; z <= z2; z++) put(x, y, z, block);
    }

    private static int hash(int x, int z) {
        // Deterministic mix of x and z; int overflow wraps. Callers take low bits for weighted
        // picks, for example & 63 gives 0 to 63.
        int n = x * 34723937 + z * 72497371;
        n ^= n >>> 11;
        n *= 668265261;
        return n ^ (n >>> 15);
    }

    private static double sat(double value) {
        return Math.clamp(value, 0.0, 1.0);
    }

    private static double smooth(double value) {
        value = sat(value);
        // Smoothstep: 0 at or below 0, 1 at or above 1, 0.5 at 0.5, with flat ends.
        return value * value * (3.0 - 2.0 * value);
    }

    /**
     * Road centreline x for a given z: a westward bend on the near approach, straight across the
     * bridge span, an eastward bend beyond it. At z 16 the sine is about 1 and the offset rounds
     * to -3; at z -2 it is 0. The far bend peaks at 3 near z 112.
     */
    private static int pathX(int z) {
        if (z < 35) {
            return (int) Math.round(-3.1 * Math.sin(Math.PI * sat((z + 2) / 37.0)));
        }
        if (z > 88) {
            return (int) Math.round(3.4 * Math.sin(Math.PI * sat((z - 88) / 47.0)));
        }
        return 0;
    }

    private static double river(int x) {
        // Z of the river's centreline as a function of x, swinging about 62; at x 0 it is about
        // 62.7.
        return 62.0 + 5.0 * Math.sin(x * 0.054) + 1.9 * Math.sin(x * 0.097 + 0.4);
    }

    private static int height(int x, int z) {
        double river = Math.abs(z - river(x));
        // river is the z distance from the channel; riverbed lifts the ground from 0 to 10.5 as
        // that distance grows from 11 to 26.
        double riverbed = 10.5 * smooth((river - 11.0) / 15.0);
        // highland is 1 for |x| up to 53 and z from -8 to 128, fading to 0 by |x| 74 and z -26 or
        // 146.
        double highland = smooth((74 - Math.abs(x)) / 21.0)
                * smooth(Math.min(z + 26, 146 - z) / 18.0);
        double lowSlope = 1.8 * Math.sin(x * 0.19 + z * 0.061)
                + 2.0 * Math.cos(z * 0.11 - x * 0.047)
                + 2.7 * Math.cos(x * 0.087 - z * 0.021);
        // Rolling waves only count from |x| 11 outward, at full strength from 26.
        double massif = lowSlope * smooth((Math.abs(x) - 11) / 15.0);
        // A ridge centred on |x| 47 and about 12 wide, rising only 16 to 36 blocks away from the
        // river.
        double distantRidge = 12.0 * Math.exp(-Math.pow((Math.abs(x) - 47) / 12.0, 2.0))
                * smooth((river - 16.0) / 20.0);
        // corridor keeps hills off the path: 0 within 4 blocks of the centreline, 1 beyond 14;
        // roadFloor is 1 within 4 blocks and 0 beyond 8.
        double corridor = smooth((Math.abs(x - pathX(z)) - 4) / 10.0);
        double roadFloor = 1.0 - smooth((Math.abs(x - pathX(z)) - 4) / 4.0);
        double value = BASE + highland * (riverbed + (massif + distantRidge) * corridor);
        // On the approaches, ground near the path is pulled toward y 64, the road surface. Example
        // on the path at z 0: river distance is about 62, so riverbed is 10.5, highland 1 and
        // corridor 0, giving 63.5, and roadFloor 1 turns that into 64.
        if (z <= 35 || z >= 89) value = value * (1.0 - roadFloor) + 64.0 * roadFloor;
        return Math.clamp((int) Math.round(value), BASE, BASE + 28);
    }

    private void terrain() {
        // Columns left at BASE away from the river get no tiles at all.
        for (int z = -20; z <= 139; z++) for (int x = -69; x <= 69; x++) {
            int h = height(x, z);
            int noise = hash(x, z);
            double river = Math.abs(z - river(x));
            for (int y = BASE + 1; y < h - 2; y++) put(x, y, z, Blocks.STONE);
            // Up to two dirt layers under the surface, never below BASE + 1.
            for (int y = Math.max(BASE + 1, h - 2); y < h; y++) put(x, y, z, Blocks.DIRT);
            if (h > BASE || river < 21.0) {
                // Low ground near the river gets a bed: clay when the low 4 hash bits are 0 (1 in
                // 16), otherwise andesite on 1 in 4, otherwise gravel; all other surfaces are
                // grass.
                put(x, h, z, h <= BASE + 2 && river < 20.0 ? (noise & 15) == 0 ? Blocks.CLAY
                        : (noise & 3) == 0 ? Blocks.ANDESITE : Blocks.GRAVEL : Blocks.GRASS_BLOCK);
                // Fills water from above the bed up to BASE + 2 (y 55) in low river columns.
                if (h < BASE + 2 && river < 21.0) for (int y = h + 1; y <= BASE + 2; y++) put(x, y, z, Blocks.WATER);
                // Sparse plants on higher ground away from the road, in 9 of 128 columns; a fern
                // only when the low 7 bits equal 3.
                if (h >= BASE + 3 && Math.abs(x) > 17 && (noise & 127) < 9)
                    put(x, h + 1, z, (noise & 31) == 3 ? Blocks.FERN : Blocks.SHORT_GRASS);
            }
        }
    }

    private static Block masonry(int x, int z) {
        // Weighted pick from 6 hash bits: 5, 5 and 6 in 64 for mossy, cracked and andesite, the
        // rest plain stone bricks.
        int h = hash(x, z) & 63;
        return h < 5 ? Blocks.MOSSY_STONE_BRICKS : h < 10 ? Blocks.CRACKED_STONE_BRICKS
                : h < 16 ? Blocks.ANDESITE : Blocks.STONE_BRICKS;
    }

    private static Block paving(int x, int z) {
        int h = hash(x, z) & 63;
        return h < 6 ? Blocks.CRACKED_STONE_BRICKS : h < 10 ? Blocks.MOSSY_STONE_BRICKS
                : h < 17 ? Blocks.ANDESITE : Blocks.STONE_BRICKS;
    }

    private void bridge() {
        // Spans z 32 to 91 and x -15 to 15, joining the two road segments at y 64.
        for (int z = 32; z <= 91; z++) {
            // Outer walls reach down toward the riverbed near the piers and arch up between them.
            int grade = BASE + 9;
            // d is 7 at a pier (z 32, 47, 62, 77) and 0 midway between them. Example: z 39 gives d
            // 0 and dry 62; z 33 gives d 6 and dry 54.
            int d = Math.abs(Math.floorMod(z - 32, 15) - 7);
            int dry = d < 1 ? grade : d < 3 ? grade - 1 : d < 5 ? grade - 2 : d < 6 ? grade - 4 : BASE + 1;
            for (int x = -15; x <= 15; x++) {
                // Inner fill is y 62 to 63; only the outer three columns on each side start at
                // dry. Adding y into the masonry hash varies each layer.
                for (int y = Math.abs(x) >= 13 ? dry : grade; y < 64; y++) put(x, y, z, masonry(x + y * 7, z));
                // Top layer: andesite edge at |x| 14, a copper strip at |x| 12 on the first 11
                // blocks of each 15-block span, paving elsewhere.
                put(x, 64, z, Math.abs(x) == 14 ? Blocks.POLISHED_ANDESITE
                        : Math.abs(x) == 12 && (z - 32) % 15 < 11 ? Blocks.CUT_COPPER.waxed().weathered()
                        : paving(x, z));
            }
            for (int side : new int[]{-1, 1}) {
                int x = side * 15;
                put(x, 65, z, Blocks.STONE_BRICKS);
                put(x, 66, z, Blocks.STONE_BRICK_SLAB);
                // At each pier a 3x3 column rises from BASE + 1, its top layer swapped to polished
                // andesite, with a lantern post on it.
                if ((z - 32) % 15 == 0) {
                    box(x - 1, BASE + 1, z - 1, x + 1, 65, z + 1, Blocks.STONE_BRICKS);
                    box(x - 1, 65, z - 1, x + 1, 65, z + 1, Blocks.POLISHED_ANDESITE);
                    put(x, 66, z, Blocks.CHISELED_STONE_BRICKS);
                    put(x, 67, z, Blocks.POLISHED_ANDESITE);
                    put(x, 68, z, Blocks.LANTERN);
                }
            }
            // Copper crossbands at |x| 8 to 11 overwrite the paving and strip on these rows.
            if (z == 42 || z == 62 || z == 82) for (int x = -11; x <= 11; x++)
                if (Math.abs(x) >= 8) put(x, 64, z, Blocks.CUT_COPPER.waxed().exposed());
        }
    }

    private void road(int z0, int z1) {
        // Nine-wide strip at y 64 centred on pathX; edge columns are coarse dirt or 1 in 4 mossy
        // cobble, the middle picks from 6 hash bits.
        for (int z = z0; z <= z1; z++) for (int x = -4; x <= 4; x++) {
            int cx = pathX(z) + x;
            int h = hash(cx, z) & 63;
            put(cx, 64, z, Math.abs(x) == 4
                    ? (h % 4 == 0 ? Blocks.MOSSY_COBBLESTONE : Blocks.COARSE_DIRT)
                    : h < 9 ? Blocks.GRAVEL : h < 17 ? Blocks.ANDESITE
                    : h < 24 ? Blocks.MOSSY_STONE_BRICKS : Blocks.STONE_BRICKS);
        }
    }

    /**
     * A post on the ground; discovered adds red wool and carpet below the plank arm.
     */
    private void marker(int x, int z, boolean discovered) {
        int y = height(x, z);
        put(x, y + 1, z, Blocks.COBBLESTONE);
        box(x, y + 2, z, x, y + 4, z, Blocks.STRIPPED_SPRUCE_LOG);
        put(x, y + 5, z, Blocks.OAK_SLAB);
        put(x + 1, y + 4, z, Blocks.SPRUCE_PLANKS);
        if (discovered) {
            put(x + 1, y + 3, z, Blocks.WOOL.red());
            put(x + 1, y + 2, z, Blocks.CARPET.red());
        }
    }

    private void approaches() {
        // Segments meet the bridge at z 31/32 and 91/92, so the walking surface at y 64 is
        // unbroken.
        road(-16, 31);
        road(92, 127);
        for (int z : new int[]{25, 98}) for (int side : new int[]{-1, 1}) {
            int x = side * 10;
            // Gatepost base from ground up to 65; where the ground is above 64 the box is empty.
            box(x - 1, height(x, z) + 1, z - 1, x + 1, 65, z + 1, Blocks.MOSSY_STONE_BRICKS);
            box(x, 66, z, x, 69, z, Blocks.TUFF_BRICKS);
            put(x, 70, z, Blocks.CHISELED_TUFF_BRICKS);
            put(x, 71, z, Blocks.LANTERN);
        }
        marker(-9, 13, true);
        marker(8, 103, false);

        // Under a 7x5 footprint two coarse dirt layers go below sy, and entries from sy to sy + 4
        // are deleted, so construction leaves those positions as the level has them unless a later
        // put fills them.
        int sx = -15, sz = 21, sy = height(sx, sz) + 1;
        for (int x = sx - 3; x <= sx + 3; x++) for (int z = sz - 2; z <= sz + 2; z++) {
            box(x, sy - 2, z, x, sy - 1, z, Blocks.COARSE_DIRT);
            for (int y = sy; y <= sy + 4; y++) tiles.remove(new BlockPos(x, y, z));
        }
        for (int z : new int[]{-2, 2}) {
            box(sx - 3, sy, sz + z, sx - 3, sy + 2, sz + z, Blocks.SPRUCE_LOG);
            box(sx + 3, sy, sz + z, sx + 3, sy + 4, sz + z, Blocks.SPRUCE_LOG);
        }
        // Sloping roof: x -3 to -1 at sy + 2, 0 to 2 at sy + 3, and 3 at sy + 4, meeting the short
        // west and tall east poles; the z -2 row is brown.
        for (int x = -3; x <= 3; x++) for (int z = -2; z <= 2; z++)
            put(sx + x, sy + 2 + (x + 3) / 3, sz + z, z == -2 ? Blocks.WOOL.brown() : Blocks.WOOL.lightGray());
        put(sx - 1, sy, sz, Blocks.BARREL);
        put(sx + 1, sy, sz + 1, Blocks.HAY_BLOCK);
        put(sx + 2, sy, sz - 2, Blocks.LANTERN);

        // Four dark oak logs at ground level, a spruce plank deck above, slab sides, and a hay
        // block and barrel on the deck.
        int bx = 13, bz = 25, by = height(bx, bz) + 1;
        for (int z : new int[]{0, 3}) for (int x : new int[]{-2, 2}) put(bx + x, by, bz + z, Blocks.DARK_OAK_LOG);
        box(bx - 1, by + 1, bz - 1, bx + 1, by + 1, bz + 3, Blocks.SPRUCE_PLANKS);
        for (int x : new int[]{-1, 1}) box(bx + x, by + 2, bz - 1, bx + x, by + 2, bz + 2, Blocks.SPRUCE_SLAB);
        put(bx, by + 2, bz, Blocks.HAY_BLOCK);
        put(bx, by + 2, bz + 2, Blocks.BARREL);
    }

    /**
     * Logs run trunk + 1 high; leaf layers from y 2 have radius 0 at the top, 1 in the two layers
     * below, otherwise 1 when y % 3 == 1 and 2 elsewhere. The trunk cell is skipped except at the
     * top, and radius-2 layers drop their four corners. Example trunk 6: y 2 and 3 radius 2, y 4
     * and 5 radius 1, y 6 a single leaf replacing the log.
     */
    private void spruce(int x, int z, int trunk) {
        int base = height(x, z) + 1;
        box(x, base, z, x, base + trunk, z, Blocks.SPRUCE_LOG);
        for (int y = 2; y <= trunk; y++) {
            int r = y == trunk ? 0 : y > trunk - 3 ? 1 : y % 3 == 1 ? 1 : 2;
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++)
                if ((dx != 0 || dz != 0 || y >= trunk) && (r <= 1 || Math.abs(dx) + Math.abs(dz) != 2 * r))
                    put(x + dx, base + y, z + dz, Blocks.SPRUCE_LEAVES);
        }
        put(x, base + trunk + 1, z, Blocks.SPRUCE_LEAVES);
    }

    private void ruin(int sx, int sz, int height) {
        int y = height(sx, sz);
        box(sx - 2, y + 1, sz - 2, sx + 2, y + 1, sz + 2, Blocks.MOSSY_STONE_BRICKS);
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            // Each wall column is height or height + 1 tall, set by one hash bit.
            int wall = height + (hash(sx + x, sz + z) & 1);
            for (int dy = 2; dy <= wall; dy++) put(sx + x, y + dy, sz + z, masonry(sx + x + dy, sz + z));
        }
        // The cap adds the same hash bit as the centre column, so it sits directly on top of it.
        put(sx, y + height + (hash(sx, sz) & 1) + 1, sz, Blocks.CHISELED_STONE_BRICKS);
    }

    private void scenery() {
        // Candidates on a 6-block grid, each shifted 0 to 3 in x and z; a tree needs |x| at least
        // 22 or z at least 103, |x| at least 8, ground at least BASE + 6 and a 3-in-8 roll.
        // Masking with 5 makes the trunk 6, 7, 10 or 11.
        for (int z = -6; z <= 132; z += 6) for (int x = -61; x <= 61; x += 6) {
            int h = hash(x, z);
            int tx = x + (h >>> 4 & 3), tz = z + (h >>> 8 & 3);
            if ((Math.abs(tx) >= 22 || tz >= 103) && Math.abs(tx) >= 8
                    && height(tx, tz) >= BASE + 6 && (h & 7) <= 2) spruce(tx, tz, 6 + (h >>> 12 & 5));
        }
        ruin(-18, 99, 8);
        ruin(23, 107, 12);
        ruin(26, 111, 6);
        ruin(-35, 38, 5);

        // Worn boundary stones.
        for (int i = 0; i < 6; i++) {
            // Stones every 2 blocks from z 102 to 112, x 23 for the first three and 24 for the
            // rest.
            int z = 102 + i * 2, x = 23 + i / 3;
            put(x, height(x, z) + 1, z, Blocks.MOSSY_COBBLESTONE);
        }
        // These positions and y 65 must match the sign() calls in WelveniaDawnRoad, or the signs
        // are never written.
        for (int[] sign : new int[][]{{-7, 4}, {7, 93}}) {
            // BASE + 11 and + 12 are y 64 and 65: a cobblestone base with the sign standing on it.
            put(sign[0], BASE + 11, sign[1], Blocks.COBBLESTONE);
            put(sign[0], BASE + 12, sign[1], Blocks.OAK_SIGN);
        }
    }

    private WelveniaDawnRoadLayout() {
    }
}
