// Stand-in for the host's net.minecraft.world.inventory.AbstractContainerMenu (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/** An open container screen's server side: the stack carried on the cursor, and syncing. */
public abstract class AbstractContainerMenu {
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private int broadcasts;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }

    /** Sends changed slots to the client; the stand-in only counts the calls. */
    public void broadcastChanges() {
        broadcasts++;
    }

    public void sendAllDataToRemote() {
        broadcasts++;
    }

    public int broadcastCount() {
        return broadcasts;
    }
}
