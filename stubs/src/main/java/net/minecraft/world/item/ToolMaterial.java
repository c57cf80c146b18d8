// Stand-in for the host's net.minecraft.world.item.ToolMaterial (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/**
 * Unlike the host's ToolMaterial, this stub only holds the values and has none of the host's
 * methods that apply a material to an item's properties.
 */
public record ToolMaterial(TagKey<Block> incorrectBlocksForDrops, int durability, float speed, float attackDamageBonus,
        int enchantmentValue, TagKey<Item> repairItems) {
    public static final ToolMaterial WOOD = of("wooden", 59, 2.0F, 0.0F, 15, "wooden_tool_materials");
    public static final ToolMaterial STONE = of("stone", 131, 4.0F, 1.0F, 5, "stone_tool_materials");
    public static final ToolMaterial COPPER = of("copper", 190, 5.0F, 1.0F, 13, "copper_tool_materials");
    public static final ToolMaterial IRON = of("iron", 250, 6.0F, 2.0F, 14, "iron_tool_materials");
    public static final ToolMaterial DIAMOND = of("diamond", 1561, 8.0F, 3.0F, 10, "diamond_tool_materials");
    public static final ToolMaterial GOLD = of("gold", 32, 12.0F, 0.0F, 22, "gold_tool_materials");
    public static final ToolMaterial NETHERITE = of("netherite", 2031, 9.0F, 4.0F, 15, "netherite_tool_materials");

    private static ToolMaterial of(String name, int durability, float speed, float bonus, int enchantment, String repairTag) {
        return new ToolMaterial(TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("incorrect_for_" + name + "_tool")),
                durability, speed, bonus, enchantment, TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(repairTag)));
    }
}
