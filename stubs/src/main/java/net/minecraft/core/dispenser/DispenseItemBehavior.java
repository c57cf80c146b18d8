// Stand-in for the host's net.minecraft.core.dispenser.DispenseItemBehavior (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core.dispenser;

import net.minecraft.world.item.ItemStack;

public interface DispenseItemBehavior {
    /** Dispenses from the stack and returns what stays in the dispenser slot. */
    ItemStack dispense(BlockSource source, ItemStack stack);
}
