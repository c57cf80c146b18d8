// Stand-in for the host's net.minecraft.core.dispenser.DefaultDispenseItemBehavior (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core.dispenser;

import net.minecraft.world.item.ItemStack;

/** Ejects one item of the stack (the stand-in does not spawn the dropped item). */
public class DefaultDispenseItemBehavior implements DispenseItemBehavior {
    @Override
    public final ItemStack dispense(BlockSource source, ItemStack stack) {
        return execute(source, stack);
    }

    protected ItemStack execute(BlockSource source, ItemStack stack) {
        stack.split(1);
        return stack;
    }
}
