// Stand-in for the host's net.minecraft.world.entity.player.Inventory (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * A player's 36 main slots (0-8 the hotbar), then feet, legs, chest, head (36-39) and the off hand
 * (40). The selected hotbar slot and the equipment slots are the player's equipment, so
 * getMainHandItem and getItem(selected) always agree.
 */
public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    public static final int NOT_FOUND_INDEX = -1;
    private static final EquipmentSlot[] EQUIPMENT = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND};

    public final Player player;
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));
    private int selected;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    public int getContainerSize() {
        return INVENTORY_SIZE + EQUIPMENT.length;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < SELECTION_SIZE;
    }

    public int getSelectedSlot() {
        return selected;
    }

    /** Moves the main hand to another hotbar slot; the held stack goes back into the old slot. */
    public void setSelectedSlot(int slot) {
        if (!isHotbarSlot(slot) || slot == selected) return;
        items.set(selected, player.getItemBySlot(EquipmentSlot.MAINHAND));
        selected = slot;
        player.setItemSlot(EquipmentSlot.MAINHAND, items.get(slot));
        items.set(slot, ItemStack.EMPTY);
    }

    public ItemStack getSelectedItem() {
        return getItem(selected);
    }

    public ItemStack getItem(int slot) {
        if (slot == selected) return player.getItemBySlot(EquipmentSlot.MAINHAND);
        if (slot >= 0 && slot < INVENTORY_SIZE) return items.get(slot);
        if (slot >= INVENTORY_SIZE && slot < getContainerSize()) return player.getItemBySlot(EQUIPMENT[slot - INVENTORY_SIZE]);
        return ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot == selected) player.setItemSlot(EquipmentSlot.MAINHAND, stack);
        else if (slot >= 0 && slot < INVENTORY_SIZE) items.set(slot, stack);
        else if (slot >= INVENTORY_SIZE && slot < getContainerSize()) player.setItemSlot(EQUIPMENT[slot - INVENTORY_SIZE], stack);
        else return;
        setChanged();
    }

    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(count);
        if (stack.isEmpty()) setItem(slot, ItemStack.EMPTY);
        setChanged();
        return taken;
    }

    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    public boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (getItem(i).isEmpty()) return i;
        return NOT_FOUND_INDEX;
    }

    /** The first main slot holding a stack of the same item that still has room. */
    private int getSlotWithRemainingSpace(ItemStack stack) {
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            ItemStack here = getItem(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack) && here.getCount() < here.getMaxStackSize()) return i;
        }
        return NOT_FOUND_INDEX;
    }

    /** Moves as much of the stack as fits into the main slots; true if any of it went in. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot == NOT_FOUND_INDEX) slot = getFreeSlot();
            if (slot == NOT_FOUND_INDEX) break;
            ItemStack here = getItem(slot);
            if (here.isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                setItem(slot, stack.split(moved));
            } else {
                int moved = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                here.grow(moved);
                stack.shrink(moved);
            }
        }
        setChanged();
        return stack.getCount() < before;
    }

    public boolean add(int slot, ItemStack stack) {
        if (slot == NOT_FOUND_INDEX) return add(stack);
        if (!getItem(slot).isEmpty()) return false;
        setItem(slot, stack.copyAndClear());
        return true;
    }

    /** Throws every stack out of the inventory (a death without keep_inventory). */
    public void dropAll() {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (!stack.isEmpty()) {
                setItem(i, ItemStack.EMPTY);
                player.drop(stack, true, false);
            }
        }
    }

    /** Adds the stack; what does not fit is dropped at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack.copyAndClear(), false);
    }

    public boolean contains(ItemStack stack) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack here = getItem(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) return true;
        }
        return false;
    }

    public void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
    }

    public void setChanged() {
        timesChanged++;
    }

    public int getTimesChanged() {
        return timesChanged;
    }

    /** The 36 main slots, the selected one included. */
    public List<ItemStack> getNonEquipmentItems() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < INVENTORY_SIZE; i++) out.add(getItem(i));
        return out;
    }
}
