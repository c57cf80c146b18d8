/*
 * Registers the Nerakh entity type, a spawn egg and an epic core item through deferred registers,
 * supplies the boss's attributes, and adds an operator command that spawns it. register must be
 * given the bus that processes these registers; it also attaches the attribute listener to that
 * bus. The command is picked up through the class's subscriber annotation.
 */
package org.welvenia.welvenia;

import java.util.stream.Stream;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaNerakhContent {
    private static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("welvenia");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("welvenia");

    /**
     * The hitbox is 5.4 wide and 4.8 tall, the tracking range is 24, and an update interval of 1
     * syncs the boss to clients every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaNerakhEntity>> NERAKH = ENTITIES.registerEntityType(
            "nerakh", WelveniaNerakhEntity::new, MobCategory.MONSTER,
            builder -> builder.sized(5.4F, 4.8F).clientTrackingRange(24).updateInterval(1)
    );

    public static final DeferredItem<SpawnEggItem> EGG = ITEMS.registerItem(
            "nerakh_spawn_egg",
            properties -> new SpawnEggItem(properties.spawnEgg(NERAKH.get()))
    );
    public static final DeferredItem<Item> CORE = ITEMS.registerItem(
            "nerakh_abyssal_core",
            properties -> new Item(properties.stacksTo(16).rarity(Rarity.EPIC))
    );

    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
        ITEMS.register(bus);
        // The attribute listener is added to the same bus that was passed in, not through the
        // class annotation.
        bus.addListener(WelveniaNerakhContent::attributes);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(NERAKH.get(), WelveniaNerakhEntity.attributes().build());
    }

    public static Stream<Item> items() {
        // Each deferred entry is resolved and cast to Item, so this works only after registration
        // has completed.
        return ITEMS.getEntries().stream().map(holder -> (Item) holder.get());
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("welvenia")
                .then(Commands.literal("spawnboss").then(Commands.literal("nerakh")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(context -> {
                            // Non-player sources cause the command to fail with an exception.
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            WelveniaNerakhEntity boss = NERAKH.get().create(player.level(), EntitySpawnReason.COMMAND);
                            // If the entity cannot be created, the command returns 0.
                            if (boss == null) return 0;
                            // Places the boss 12 blocks ahead along the player's flattened look
                            // direction, at foot height; looking straight up falls back to +Z.
                            boss.setPos(player.position().add(
                                    WelveniaNerakhCombat.horizontal(player.getLookAngle()).scale(12.0)));
                            // The boss is added only if that space is free of collisions; the
                            // command returns 1 on success and 0 when blocked or when the add
                            // fails.
                            return player.level().noCollision(boss) && player.level().addFreshEntity(boss) ? 1 : 0;
                        }))));
    }

    private WelveniaNerakhContent() {
    }
}
