// Stand-in for the host's net.minecraft.world.level.block.LiquidBlock (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/** Water or lava: level 0 is a source block. */
public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);
    private final Fluid fluid;

    public LiquidBlock(Fluid fluid, Properties properties) {
        super(properties, List.of(LEVEL));
        this.fluid = fluid;
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        int level = state.getValue(LEVEL);
        return level == 0 ? fluid.defaultFluidState() : new FluidState(fluid, 8 - Math.min(7, level), false);
    }
}
