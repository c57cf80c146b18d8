// Stand-in for the host's net.minecraft.world.level.block.ChestBlock (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class ChestBlock extends Block implements EntityBlock {
    public ChestBlock(Properties properties) {
        // Unlike the real chest block, no chest type property (single, left, right), so double
        // chests aren't modelled.
        super(properties, List.of(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.WATERLOGGED));
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, false));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }
}
