// Stand-in for the host's net.minecraft.world.entity.ai.attributes.DefaultAttributes (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;

/**
 * The attribute supplier of each living entity type. The loader puts the ones from
 * EntityAttributeCreationEvent here; a vanilla type with none gets the monster attributes.
 */
public final class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    private static AttributeSupplier fallback;

    private DefaultAttributes() {
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        if (supplier != null) return supplier;
        if (fallback == null) fallback = Monster.createMonsterAttributes().add(Attributes.ATTACK_SPEED).add(Attributes.ATTACK_KNOCKBACK).build();
        return fallback;
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }

    /** Stand-in hook: registers (or replaces) the supplier of an entity type. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
