// Stand-in for the host's net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** The creative inventory: a 195x136 panel of item tabs. */
public class CreativeModeInventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    public CreativeModeInventoryScreen(Player player) {
        super(player.inventoryMenu, Component.empty());
        this.imageWidth = 195;
        this.imageHeight = 136;
    }
}
