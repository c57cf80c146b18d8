// Stand-in for the host's net.minecraft.core.component.DataComponents (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.equipment.Equippable;

/** The component kinds the stand-in's items and stacks use, registered under their vanilla ids. */
public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data");
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size");
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage");
    public static final DataComponentType<Integer> DAMAGE = register("damage");
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name");
    public static final DataComponentType<Component> ITEM_NAME = register("item_name");
    public static final DataComponentType<Rarity> RARITY = register("rarity");
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers");
    /**
     * The host's component holds an Enchantable record wrapping the number, not a bare Integer.
     */
    public static final DataComponentType<Integer> ENCHANTABLE = register("enchantable");
    public static final DataComponentType<FoodProperties> FOOD = register("food");
    public static final DataComponentType<BlocksAttacks> BLOCKS_ATTACKS = register("blocks_attacks");
    public static final DataComponentType<TooltipDisplay> TOOLTIP_DISPLAY = register("tooltip_display");
    public static final DataComponentType<Equippable> EQUIPPABLE = register("equippable");
    /** Damage types (a tag of them) the item entity is immune to; fireResistant() sets minecraft:is_fire. */
    public static final DataComponentType<TagKey<DamageType>> DAMAGE_RESISTANT = register("damage_resistant");

    private DataComponents() {
    }

    /**
     * The type is built with no codecs here; the host gives its builder the codecs used to save
     * and sync stack data.
     */
    private static <T> DataComponentType<T> register(String name) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name),
                DataComponentType.<T>builder().build());
    }
}
