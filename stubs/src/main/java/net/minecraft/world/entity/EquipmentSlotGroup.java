// Stand-in for the host's net.minecraft.world.entity.EquipmentSlotGroup (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity;

import java.util.List;

public enum EquipmentSlotGroup {
    ANY("any", EquipmentSlot.values()),
    MAINHAND("mainhand", EquipmentSlot.MAINHAND),
    OFFHAND("offhand", EquipmentSlot.OFFHAND),
    HAND("hand", EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND),
    FEET("feet", EquipmentSlot.FEET),
    LEGS("legs", EquipmentSlot.LEGS),
    CHEST("chest", EquipmentSlot.CHEST),
    HEAD("head", EquipmentSlot.HEAD),
    ARMOR("armor", EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.BODY),
    BODY("body", EquipmentSlot.BODY),
    SADDLE("saddle", EquipmentSlot.SADDLE);

    private final String key;
    private final List<EquipmentSlot> slots;

    EquipmentSlotGroup(String key, EquipmentSlot... slots) {
        this.key = key;
        this.slots = List.of(slots);
    }

    public String getSerializedName() { return key; }
    public boolean test(EquipmentSlot slot) { return slots.contains(slot); }
    public List<EquipmentSlot> slots() { return slots; }

    public static EquipmentSlotGroup bySlot(EquipmentSlot slot) {
        for (EquipmentSlotGroup group : values()) if (group.slots.size() == 1 && group.slots.get(0) == slot) return group;
        return ANY;
    }
}
