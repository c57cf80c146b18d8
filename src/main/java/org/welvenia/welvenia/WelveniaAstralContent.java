/*
 * Registers the astral sentinel entity type, its spawn egg and a core item through two deferred
 * registers. It also adds an operator command that spawns the sentinel in front of the player.
 * register must be given the mod event bus so both registers and the attribute listener attach to
 * it. The command is picked up on its own through the game event bus subscription on the class.
 */
package org.welvenia.welvenia;

import java.util.stream.Stream;

import net.minecraft.commands.Commands;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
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
public final class WelveniaAstralContent {
    private static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("welvenia");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("welvenia");

    /**
     * The hitbox is 3.0 wide and 5.6 tall, and the sentinel is immune to fire. updateInterval(1)
     * sends position updates to tracking clients every tick, which the large, fast boss needs for
     * smooth movement.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaAstralEntity>> SENTINEL =
            ENTITIES.registerEntityType(
                    "astral_sentinel",
                    WelveniaAstralEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder.sized(3.00F, 5.60F)
                            .fireImmune()
                            .clientTrackingRange(20)
                            .updateInterval(1));

    /**
     * The egg factory reads SENTINEL.get() only when the item is actually constructed, not when
     * this class loads.
     */
    public static final DeferredItem<SpawnEggItem> EGG = ITEMS.registerItem(
            "astral_sentinel_spawn_egg",
            properties -> new SpawnEggItem(properties.spawnEgg(SENTINEL.get())));

    /**
     * A plain item that stacks to at most 16.
     */
    public static final DeferredItem<Item> CORE = ITEMS.registerItem(
            "astral_core",
            properties -> new Item(properties.stacksTo(16)));

    /**
     * Attaching both registers and the attribute listener to the same bus keeps the entity type
     * and its attributes in step; a living entity type without attributes cannot be spawned.
     */
    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
        ITEMS.register(bus);
        bus.addListener(WelveniaAstralContent::attributes);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(SENTINEL.get(), WelveniaAstralEntity.attributes().build());
    }

    /**
     * Every holder resolves with get(), so this stream is only usable once registration has
     * finished.
     */
    public static Stream<Item> items() {
        return ITEMS.getEntries().stream().map(holder -> holder.get());
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Builds /welvenia spawnboss astral_sentinel, limited to gamemaster permission level.
        event.getDispatcher().register(Commands.literal("welvenia")
                .then(Commands.literal("spawnboss")
                        .then(Commands.literal("astral_sentinel")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(context -> {
                                    // Throws when the source is not a player, so the command fails
                                    // when run from the console.
                                    var player = context.getSource().getPlayerOrException();
                                    // create may return null, in which case the command reports 0.
                                    var entity = SENTINEL.get().create(player.level(), EntitySpawnReason.COMMAND);
                                    if (entity == null) return 0;
                                    var forward = WelveniaAstralCombat.horizontal(player.getLookAngle());
                                    entity.setPos(player.position().add(forward.scale(12)));
                                    // The sentinel is placed 12 blocks ahead along the flattened
                                    // look direction. It is added only if that spot has no
                                    // collisions; otherwise the unadded entity is dropped and the
                                    // result is 0.
                                    return player.level().noCollision(entity) && player.level().addFreshEntity(entity) ? 1 : 0;
                                }))));
    }

    private WelveniaAstralContent() {
    }
}
