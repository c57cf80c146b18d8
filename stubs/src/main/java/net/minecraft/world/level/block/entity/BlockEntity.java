// Stand-in for the host's net.minecraft.world.level.block.entity.BlockEntity (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Extra data kept at one block position (chest contents, sign text, ...). */
public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;
    private boolean changed;

    protected BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public boolean hasLevel() {
        return level != null;
    }

    public void setChanged() {
        changed = true;
    }

    /** Whether setChanged was called since the last save. */
    public boolean isChanged() {
        return changed;
    }

    /** Reads the data the host keeps in a block entity tag (the "nbt" of a template block). */
    public void loadCustomOnly(CompoundTag tag) {
    }

    public CompoundTag saveCustomOnly() {
        changed = false;
        return new CompoundTag();
    }
}
