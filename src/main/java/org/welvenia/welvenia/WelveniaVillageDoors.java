/*
 * Does a one-time, resumable change to eight door blocks in a world. They form two double spruce
 * doors at z = 0 and z = 43: each door is turned to face the opposite way if it still has the
 * expected half, facing and hinge. A persisted cursor counts the positions handled, so apply never
 * revisits them.
 */
package org.welvenia.welvenia;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

final class WelveniaVillageDoors {
    private WelveniaVillageDoors() {}

    static final class Data extends SavedData {
        static final SavedDataType<Data> TYPE = new SavedDataType<>(
                Identifier.fromNamespaceAndPath("welvenia", "chapter_one_doors_v3"),
                Data::new,
                Codec.INT.xmap(Data::new, data -> data.cursor)
        );
        Data() { }
        Data(int cursor) { this.cursor = cursor; }
        /**
         * TOTAL is 8, so ready means every door position has been visited once.
         */
        boolean ready() { return cursor == TOTAL; }
        boolean valid() { return cursor >= 0 && cursor <= TOTAL; }
        int cursor;
    }

    static final int TOTAL = 8;

    static boolean ready(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(Data.TYPE).ready();
    }

    static boolean valid(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(Data.TYPE).valid();
    }

    static void apply(ServerLevel level) {
        Data data = level.getDataStorage().computeIfAbsent(Data.TYPE);
        // With an invalid saved cursor, apply does nothing.
        if (!data.valid()) return;
        while (data.cursor < TOTAL) {
            int index = data.cursor;
            int z = index < 4 ? 0 : 43;
            // Index 0..7 maps to a position. For example, index 5 gives z = 43, x = 44 + (1 / 2) =
            // 44, y = 65, which is the upper half.
            int x = 44 + (index % 4) / 2;
            int y = 64 + index % 2;
            BlockPos position = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(position);
            Direction modern = z == 0 ? Direction.NORTH : Direction.SOUTH;
            // At z = 0, x 44 has the right hinge and x 45 the left; at z = 43 this is reversed.
            DoorHingeSide hinge = z == 0
                    ? x == 44 ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT
                    : x == 45 ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT;
            DoubleBlockHalf half = y == 64 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER;
            // Only a spruce door with exactly the expected state is turned around. Any other block
            // at the position is left alone, but the cursor still moves past it.
            if (state.is(Blocks.SPRUCE_DOOR) && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == half
                    && state.getValue(BlockStateProperties.HORIZONTAL_FACING) == modern
                    && state.getValue(BlockStateProperties.DOOR_HINGE) == hinge) {
                level.setBlock(position, state.setValue(BlockStateProperties.HORIZONTAL_FACING,
                        modern.getOpposite()), Block.UPDATE_CLIENTS);
            }
            data.cursor++;
            // Saving after each step keeps progress per position, so a finished world never turns
            // its doors back.
            data.setDirty();
        }
    }
}
