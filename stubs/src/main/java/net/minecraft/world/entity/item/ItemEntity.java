// Stand-in for the host's net.minecraft.world.entity.item.ItemEntity (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.item;

public class ItemEntity {
}
