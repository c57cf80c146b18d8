// Stand-in for the host's net.minecraft.world.item.CreativeModeTabs (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Keys of the vanilla creative tabs (BuildCreativeModeTabContentsEvent.getTabKey() compares with
 * these); the tabs themselves are registered in BuiltInRegistries.CREATIVE_MODE_TAB.
 */
public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = create("building_blocks", "buildingBlocks");
    public static final ResourceKey<CreativeModeTab> COLORED_BLOCKS = create("colored_blocks", "coloredBlocks");
    public static final ResourceKey<CreativeModeTab> NATURAL_BLOCKS = create("natural_blocks", "natural");
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = create("functional_blocks", "functional");
    public static final ResourceKey<CreativeModeTab> REDSTONE_BLOCKS = create("redstone_blocks", "redstone");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = create("tools_and_utilities", "tools");
    public static final ResourceKey<CreativeModeTab> COMBAT = create("combat", "combat");
    public static final ResourceKey<CreativeModeTab> FOOD_AND_DRINKS = create("food_and_drinks", "foodAndDrink");
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = create("ingredients", "ingredients");
    public static final ResourceKey<CreativeModeTab> SPAWN_EGGS = create("spawn_eggs", "spawnEggs");
    public static final ResourceKey<CreativeModeTab> OP_BLOCKS = create("op_blocks", "op");

    private CreativeModeTabs() {
    }

    /** Makes sure the vanilla tabs are registered (loading this class registers them). */
    public static void bootstrap() {
    }

    /**
     * Registers each vanilla tab with only its title, so these tabs have an empty icon and no
     * items, unlike the host's, which list their items.
     */
    private static ResourceKey<CreativeModeTab> create(String name, String titleKey) {
        ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, key,
                CreativeModeTab.builder().title(Component.translatable("itemGroup." + titleKey)).build());
        return key;
    }
}
