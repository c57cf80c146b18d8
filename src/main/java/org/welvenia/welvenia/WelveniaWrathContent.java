/*
 * Registers the wrath boss entity type, its spawn egg and a core item through deferred registers,
 * and adds a gamemaster command that spawns the boss in front of the caller. register must be
 * called with the mod event bus so both registers attach and the attribute listener binds the
 * entity's attribute set; the command handler is picked up through the class annotation instead.
 */
package org.welvenia.welvenia;

import java.util.stream.Stream;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaWrathContent {
    private static final DeferredRegister.Entities ENTITIES =
            DeferredRegister.createEntities("welvenia");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("welvenia");

    /**
     * Hitbox is 2.4 wide and 5.2 tall; updateInterval 1 sends tracking updates every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaWrathEntity>> WARLORD =
            ENTITIES.registerEntityType(
                    "wrath_warlord",
                    WelveniaWrathEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(2.4F, 5.2F)
                            .fireImmune()
                            .clientTrackingRange(20)
                            .updateInterval(1));

    public static final DeferredItem<SpawnEggItem> EGG = ITEMS.registerItem(
            "wrath_warlord_spawn_egg",
            properties -> new SpawnEggItem(properties.spawnEgg(WARLORD.get())));

    public static final DeferredItem<Item> CORE =
            ITEMS.registerItem("wrath_core", properties -> new Item(properties.stacksTo(16)));

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(WelveniaWrathContent::attributes);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(WARLORD.get(), WelveniaWrathEntity.attributes().build());
    }

    public static Stream<Item> items() {
        // Casts each registered entry to Item for callers that list this mod's items.
        return ITEMS.getEntries().stream().map(item -> (Item) item.get());
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Brigadier merges this literal with the welvenia root that the diagnostic command also
        // registers.
        event.getDispatcher().register(Commands.literal("welvenia")
                .then(Commands.literal("spawnboss")
                        .then(Commands.literal("wrath_warlord")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(context -> {
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    WelveniaWrathEntity boss = WARLORD.get().create(
                                            player.level(), EntitySpawnReason.COMMAND);
                                    if (boss == null) {
                                        return 0;
                                    }
                                    // Uses the flattened look direction, so looking straight up or
                                    // down falls back to +Z.
                                    Vec3 forward = WelveniaWrathCombat.horizontal(player.getLookAngle());
                                    boss.setPos(player.position().add(forward.scale(12.0)));
                                    // Returns 1 only when the spot 12 blocks ahead has no
                                    // collision and the level accepts the entity; otherwise the
                                    // boss is never added and the command reports 0.
                                    return player.level().noCollision(boss) && player.level().addFreshEntity(boss)
                                            ? 1 : 0;
                                }))));
    }

    private WelveniaWrathContent() {
    }
}
