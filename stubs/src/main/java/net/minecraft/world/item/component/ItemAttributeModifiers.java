// Stand-in for the host's net.minecraft.world.item.component.ItemAttributeModifiers (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.item.component;

public class ItemAttributeModifiers {
}
