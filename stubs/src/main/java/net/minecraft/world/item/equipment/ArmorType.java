// Stand-in for the host's net.minecraft.world.item.equipment.ArmorType (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.item.equipment;

import net.minecraft.world.entity.EquipmentSlot;

public enum ArmorType {
    HELMET(EquipmentSlot.HEAD, 11, "helmet"),
    CHESTPLATE(EquipmentSlot.CHEST, 16, "chestplate"),
    LEGGINGS(EquipmentSlot.LEGS, 15, "leggings"),
    BOOTS(EquipmentSlot.FEET, 13, "boots"),
    BODY(EquipmentSlot.BODY, 16, "body");

    private final EquipmentSlot slot;
    private final int unitDurability;
    private final String name;

    ArmorType(EquipmentSlot slot, int unitDurability, String name) {
        this.slot = slot;
        this.unitDurability = unitDurability;
        this.name = name;
    }

    public EquipmentSlot getSlot() { return slot; }

    /** Durability for a material's durability multiplier (e.g. iron 15 on a helmet gives 165). */
    public int getDurability(int multiplier) { return unitDurability * multiplier; }

    public String getName() { return name; }

    public String getSerializedName() { return name; }
}
