/*
 * Registers the pride idol entity type, its spawn egg and a gilded_heart item, together with the
 * entity's attributes and a command to spawn one. register must be called with the mod event bus;
 * until then the deferred holders such as IDOL cannot be resolved. items() exposes every item this
 * class registers. The command places a new idol in front of the calling player.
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
public final class WelveniaPrideContent {
    private static final DeferredRegister.Entities ENTITIES =
        DeferredRegister.createEntities("welvenia");
    private static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("welvenia");

    /**
     * Hitbox 0.85 wide and 2.85 tall, immune to fire, tracked within 16 chunks and synced every
     * tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaPrideEntity>> IDOL =
        ENTITIES.registerEntityType("pride_idol", WelveniaPrideEntity::new, MobCategory.MONSTER,
            builder -> builder.sized(0.85F, 2.85F)
                .fireImmune().clientTrackingRange(16).updateInterval(1));
    public static final DeferredItem<SpawnEggItem> EGG = ITEMS.registerItem(
        "pride_idol_spawn_egg",
        properties -> new SpawnEggItem(properties.spawnEgg(IDOL.get())));
    /**
     * The gilded heart stacks to 16.
     */
    public static final DeferredItem<Item> CORE = ITEMS.registerItem("gilded_heart",
        properties -> new Item(properties.stacksTo(16)));

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        // A living entity type needs attributes supplied through this event before it can be
        // created.
        modBus.addListener(WelveniaPrideContent::attributes);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(IDOL.get(), WelveniaPrideEntity.attributes().build());
    }

    public static Stream<Item> items() {
        // Returns the egg and the gilded heart, resolved, so it must be called after registration.
        return ITEMS.getEntries().stream().map(holder -> (Item) holder.get());
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Adds /welvenia spawnboss pride_idol, which needs permission level 2.
        event.getDispatcher().register(Commands.literal("welvenia").then(Commands.literal("spawnboss")
            .then(Commands.literal("pride_idol").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    WelveniaPrideEntity entity = IDOL.get().create(player.level(), EntitySpawnReason.COMMAND);
                    // A null creation reports 0 to the command source.
                    if (entity == null) return 0;
                    // Spawns 7 blocks ahead along the horizontal look direction.
                    entity.setPos(player.position().add(Vec3.directionFromRotation(0, player.getYRot()).scale(7.0D)));
                    // Returns 1 only when the spot has no collision and the level accepts the
                    // entity; otherwise 0, and the entity is not added.
                    return player.level().noCollision(entity) && player.level().addFreshEntity(entity) ? 1 : 0;
                }))));
    }

    private WelveniaPrideContent() {
    }
}
