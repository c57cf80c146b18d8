// Stand-in for the host's net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.gui.screens.inventory;

public class CreativeModeInventoryScreen {
}
