// Stand-in for the host's net.minecraft.world.entity.projectile.ItemSupplier (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.item.ItemStack;

/** A projectile drawn as an item. */
public interface ItemSupplier {
    ItemStack getItem();
}
