/*
 * Registers the mod's two entity types and the vanguard spawn egg through deferred registers. It
 * also adds listeners for attribute creation and for creative-tab filling to the same bus. Nothing
 * is registered until register has been called with the bus that fires these registration events.
 */
package org.welvenia.welvenia;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WelveniaDawnContent {
    private static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("welvenia");

    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaDawnEntity>> VANGUARD = ENTITIES.registerEntityType(
            "dawn_vanguard",
            WelveniaDawnEntity::new,
            MobCategory.CREATURE,
            builder -> builder.sized(1.12F, 2.84F).clientTrackingRange(16).updateInterval(1));

    /**
     * The child is 0.45 wide and 1.30 tall, tracked within 12 chunks, and also synced every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaDawnChildEntity>> CHILD = ENTITIES.registerEntityType(
            "dawn_bridge_child",
            WelveniaDawnChildEntity::new,
            MobCategory.CREATURE,
            builder -> builder.sized(0.45F, 1.30F).clientTrackingRange(12).updateInterval(1));

    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("welvenia");

    public static final DeferredItem<WelveniaDawnSpawnEgg> EGG = ITEMS.registerItem(
            "dawn_vanguard_spawn_egg",
            properties -> new WelveniaDawnSpawnEgg(properties.spawnEgg(VANGUARD.get())));

    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
        ITEMS.register(bus);
        bus.addListener(WelveniaDawnContent::attributes);
        bus.addListener(WelveniaDawnContent::creative);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the spawn-egg tab gets the egg; other tabs are left untouched.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(EGG);
        }
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(VANGUARD.get(), WelveniaDawnEntity.attributes().build());
        // The child takes its attributes from WelveniaVillageNpcEntity; each living entity type
        // needs an attribute entry here before it can spawn.
        event.put(CHILD.get(), WelveniaVillageNpcEntity.createAttributes().build());
    }

    private WelveniaDawnContent() {
    }
}
