// Stand-in for the host's net.minecraft.world.item.equipment.EquipmentAsset (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.item.equipment;

/** Marker type for the keys of equipment assets (the textures worn armor uses). */
public interface EquipmentAsset {
}
