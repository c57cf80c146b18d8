// Stand-in for the host's net.minecraft.world.entity.Display (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A display entity: shows a block, item or text; keeps its view range and billboard mode. */
public abstract class Display extends Entity {
    private float viewRange = 1.0F;
    private String billboard = "fixed";

    public Display(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * No synced values are defined in this stub; the host's Display keeps its view range,
     * billboard and other display settings as synced entity data.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
    }

    public float getViewRange() { return viewRange; }
    public void setViewRange(float viewRange) { this.viewRange = viewRange; }
    public String getBillboard() { return billboard; }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        viewRange = input.getFloatOr("view_range", 1.0F);
        billboard = input.getStringOr("billboard", "fixed");
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("view_range", viewRange);
        output.putString("billboard", billboard);
    }

    public static class BlockDisplay extends Display {
        private BlockState blockState = Blocks.AIR.defaultBlockState();

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public BlockState getBlockState() { return blockState; }
        public void setBlockState(BlockState blockState) { this.blockState = blockState; }

        @Override
        protected void readAdditionalSaveData(ValueInput input) {
            super.readAdditionalSaveData(input);
            input.read("block_state", BlockState.CODEC).ifPresent(this::setBlockState);
        }

        @Override
        protected void addAdditionalSaveData(ValueOutput output) {
            super.addAdditionalSaveData(output);
            output.store("block_state", BlockState.CODEC, blockState);
        }
    }

    /**
     * This stub's item display saves and loads no item, while the host's item display stores its
     * item with the entity.
     */
    public static class ItemDisplay extends Display {
        private ItemStack item = ItemStack.EMPTY;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public ItemStack getItemStack() { return item; }
        public void setItemStack(ItemStack item) { this.item = item; }
    }

    public static class TextDisplay extends Display {
        private Component text = Component.empty();
        private int background;

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public Component getText() { return text; }
        public void setText(Component text) { this.text = text; }
        public int getBackgroundColor() { return background; }

        /**
         * Only the background is read in this stub; the host's text display also saves and loads
         * its text and other text settings.
         */
        @Override
        protected void readAdditionalSaveData(ValueInput input) {
            super.readAdditionalSaveData(input);
            background = input.getIntOr("background", 1073741824);
        }

        @Override
        protected void addAdditionalSaveData(ValueOutput output) {
            super.addAdditionalSaveData(output);
            output.putInt("background", background);
        }
    }
}
