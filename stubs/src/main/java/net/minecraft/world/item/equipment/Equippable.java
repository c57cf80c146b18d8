// Stand-in for the host's net.minecraft.world.item.equipment.Equippable (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.item.equipment;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;

/** Where an item is worn and which equipment asset draws it (null for none). */
public record Equippable(EquipmentSlot slot, ResourceKey<EquipmentAsset> assetId) {
}
