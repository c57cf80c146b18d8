/*
 * Builds a fixed circular hall as a map from positions to block states, then turns that map into
 * structure NBT and loads it into a StructureTemplate. Each drawing step writes into the same map,
 * so later steps replace whatever earlier steps put at a position. The disc comes first, and the
 * entrance cut, columns, back wall, dais, lanterns and rails are drawn over it. The map is then
 * converted in one pass into a deduplicated palette and a block list.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

final class WelveniaIveliaSanctum {
    /**
     * Insertion-ordered, and a repeated put replaces the state but keeps the key's first position
     * in the order, so the last write at a position wins.
     */
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    private void put(int x, int y, int z, BlockState state) { blocks.put(new BlockPos(x, y, z), state); }
    /**
     * Draws one column centred on (sx, sz): a 3x3 deepslate base at y 1, a 3x3 quartz cap at y 10,
     * a single pillar from y 2 to 9 and a sea lantern on top at y 11.
     */
    private void column(int sx, int sz) {
        for (int ox = -1; ox <= 1; ox++)
            for (int oz = -1; oz <= 1; oz++) {
                put(sx + ox, 1, sz + oz, Blocks.POLISHED_DEEPSLATE.defaultBlockState());
                put(sx + ox, 10, sz + oz, Blocks.QUARTZ_BLOCK.defaultBlockState());
            }
        for (int y = 2; y <= 9; y++) put(sx, y, sz, Blocks.QUARTZ_PILLAR.defaultBlockState());
        put(sx, 11, sz, Blocks.SEA_LANTERN.defaultBlockState());
    }
    static StructureTemplate template(ServerLevel level) {
        WelveniaIveliaSanctum s = new WelveniaIveliaSanctum();
        // Fills a disc of radius 35 around (40, 40); for example (75, 40) has r = 35 and is kept,
        // while (76, 40) has r = 36 and is skipped.
        for (int x = 4; x <= 76; x++) for (int z = 4; z <= 76; z++) {
            double r = Math.hypot(x - 40, z - 40);
            if (r > 35) continue;
            // Every kept column gets a floor at y 0 and air entries up to y 14, which puts the
            // whole volume in the template. Where x + z is a multiple of 9, the floor uses smooth
            // quartz, which forms diagonal stripes.
            for (int y = 0; y <= 14; y++) s.put(x, y, z, y == 0 ? (r > 33 ? Blocks.POLISHED_DEEPSLATE : ((x + z) % 9 == 0 ? Blocks.SMOOTH_QUARTZ : Blocks.QUARTZ_BLOCK)).defaultBlockState() : Blocks.AIR.defaultBlockState());
            if (r > 33) for (int y = 1; y <= 3; y++) s.put(x, y, z, Blocks.DEEPSLATE_BRICKS.defaultBlockState());
            // Floor cells within a narrow band of radius 21 or radius 8 become prismarine bricks,
            // forming two thin rings.
            if (Math.abs(r - 21) < 0.45 || Math.abs(r - 8) < 0.4) s.put(x, 0, z, Blocks.PRISMARINE_BRICKS.defaultBlockState());
        }
        // Clears the rim wall at its low-z edge: at x = 40 the wall cells are z 5 and 6 (r 35 and
        // 34), both inside this box.
        for (int x = 35; x <= 45; x++) for (int z = 5; z <= 19; z++) for (int y = 1; y <= 4; y++) s.put(x, y, z, Blocks.AIR.defaultBlockState());
        // Places six columns at x 15 and 65, each row at z 20, 40 and 60.
        for (int side : new int[] { -1, 1 }) for (int z : new int[] { 20, 40, 60 }) s.column(40 + side * 25, z);
        // A quartz beam at y 11 runs above posts at x 32, 36, 40, 44 and 48, which are the x
        // values divisible by 4 in 29 to 51.
        for (int x = 29; x <= 51; x++) { s.put(x, 11, 64, Blocks.QUARTZ_BLOCK.defaultBlockState()); if (x % 4 == 0) for (int y = 1; y <= 11; y++) s.put(x, y, 65, Blocks.DEEPSLATE_TILE_WALL.defaultBlockState()); }
        for (int x = 36; x <= 44; x++) for (int z = 54; z <= 59; z++) s.put(x, 1, z, Blocks.SMOOTH_QUARTZ.defaultBlockState());
        for (int x : new int[] { 34, 46 }) for (int z : new int[] { 54, 60 }) { s.put(x, 1, z, Blocks.DEEPSLATE_BRICKS.defaultBlockState()); s.put(x, 2, z, Blocks.SOUL_LANTERN.defaultBlockState()); }
        // Two mirrored rails of 11 blocks: x runs 40 ± 9 to 40 ± 19, y rises from 2 to 5 via i /
        // 3, and z runs from 61 to 63 via i / 4.
        for (int side : new int[] { -1, 1 }) for (int i = 0; i < 11; i++) s.put(40 + side * (9 + i), 2 + i / 3, 61 + i / 4, Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState());
        List<BlockState> palette = new ArrayList<>();
        ListTag blocks = new ListTag();
        for (var entry : s.blocks.entrySet()) {
            // A linear indexOf search finds a state already in the palette, so each distinct state
            // is stored once, in order of first use.
            int index = palette.indexOf(entry.getValue());
            if (index < 0) { index = palette.size(); palette.add(entry.getValue()); }
            CompoundTag block = new CompoundTag();
            BlockPos p = entry.getKey(); block.put("pos", ints(p.getX(), p.getY(), p.getZ()));
            block.putInt("state", index); blocks.add(block);
        }
        // A size of 81 x 15 x 81 covers x and z 0 to 80 and y 0 to 14, which contains every
        // position written above.
        CompoundTag nbt = new CompoundTag(); nbt.put("blocks", blocks); nbt.put("size", ints(81,15,81));
        ListTag palNbt = new ListTag(); for (BlockState state : palette) palNbt.add(NbtUtils.writeBlockState(state));
        nbt.put("palette", palNbt); nbt.put("entities", new ListTag());
        StructureTemplate template = new StructureTemplate();
        // The block registry lookup lets the template load resolve the block names written in the
        // palette.
        template.load(level.registryAccess().lookupOrThrow(Registries.BLOCK), nbt);
        return template;
    }
    private static ListTag ints(int... values) { ListTag out = new ListTag(); for (int v : values) out.add(IntTag.valueOf(v)); return out; }
    private WelveniaIveliaSanctum() {}
}
