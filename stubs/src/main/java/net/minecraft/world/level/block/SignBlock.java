// Stand-in for the host's net.minecraft.world.level.block.SignBlock (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** A standing sign: 16 rotations, a sign block entity holding its text. */
public class SignBlock extends Block implements EntityBlock {
    public SignBlock(Properties properties) {
        super(properties, List.of(BlockStateProperties.ROTATION_16, BlockStateProperties.WATERLOGGED));
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, false));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SignBlockEntity(pos, state);
    }
}
