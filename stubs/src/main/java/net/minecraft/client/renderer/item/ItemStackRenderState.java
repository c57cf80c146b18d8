// Stand-in for the host's net.minecraft.client.renderer.item.ItemStackRenderState (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * How one item stack is drawn. The stand-in keeps the stack itself (the host resolves it into
 * model layers); a flat item is assumed for its bounding box.
 */
public class ItemStackRenderState {
    private static final AABB FLAT_ITEM_BOX = new AABB(-0.25, -0.25, -0.03125, 0.25, 0.25, 0.03125);
    private ItemStack stack = ItemStack.EMPTY;

    public void clear() {
        stack = ItemStack.EMPTY;
    }

    /** Stand-in for the host's item model resolution: remembers the stack to draw. */
    public void setStack(ItemStack stack) {
        this.stack = stack == null ? ItemStack.EMPTY : stack.copy();
    }

    public ItemStack stack() {
        return stack;
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    public AABB getModelBoundingBox() {
        return FLAT_ITEM_BOX;
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        if (!isEmpty()) collector.submitItem(poseStack, this, light, overlay, outlineColor);
    }
}
