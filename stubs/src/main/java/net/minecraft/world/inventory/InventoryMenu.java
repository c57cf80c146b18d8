// Stand-in for the host's net.minecraft.world.inventory.InventoryMenu (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/** The player's own inventory screen, always open in the background. */
public class InventoryMenu extends AbstractContainerMenu {
    public final boolean active;
    private final Player owner;
    private final Inventory inventory;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(0);
        this.inventory = inventory;
        this.active = active;
        this.owner = owner;
    }

    public Player owner() {
        return owner;
    }

    public Inventory inventory() {
        return inventory;
    }
}
