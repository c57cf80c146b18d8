// Stand-in for the host's net.minecraft.world.level.ItemLike (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything that stands for an item (an item, a block). */
public interface ItemLike {
    Item asItem();
}
