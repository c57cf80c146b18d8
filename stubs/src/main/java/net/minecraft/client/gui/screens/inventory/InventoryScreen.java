// Stand-in for the host's net.minecraft.client.gui.screens.inventory.InventoryScreen (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen {
}
