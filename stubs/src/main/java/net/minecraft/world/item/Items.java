// Stand-in for the host's net.minecraft.world.item.Items (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.item;

public class Items {
}
