/*
 * Registers Eremia's entity type, its spawn egg and a mercy shard item under the welvenia
 * namespace, gives the entity its attributes, and adds an operator command that spawns Eremia in
 * front of the player. register attaches both deferred registers and the attribute listener to the
 * bus it is given, while commands is reached through the EventBusSubscriber annotation.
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
public final class WelveniaEremiaContent {
	private static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("welvenia");
	private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("welvenia");

	/**
	 * Hitbox 1.8 wide and 4.2 tall; update interval 1 syncs it to clients every tick within a
	 * 24-chunk tracking range.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<WelveniaEremiaEntity>> EREMIA = ENTITIES.registerEntityType(
			"eremia", WelveniaEremiaEntity::new, MobCategory.MONSTER,
			builder -> builder.sized(1.8F, 4.2F).clientTrackingRange(24).updateInterval(1));
	public static final DeferredItem<SpawnEggItem> EGG = ITEMS.registerItem("eremia_spawn_egg",
			properties -> new SpawnEggItem(properties.spawnEgg(EREMIA.get())));
	public static final DeferredItem<Item> MERCY_SHARD = ITEMS.registerItem("mercy_shard",
			properties -> new Item(properties.stacksTo(16).rarity(Rarity.EPIC)));

	private WelveniaEremiaContent() {
	}

	public static void register(IEventBus bus) {
		ENTITIES.register(bus);
		ITEMS.register(bus);
		bus.addListener(WelveniaEremiaContent::attributes);
	}

	private static void attributes(EntityAttributeCreationEvent event) {
		event.put(EREMIA.get(), WelveniaEremiaEntity.attributes().build());
	}

	public static Stream<Item> items() {
		// Resolves each item holder, so call it only after registration has run.
		return ITEMS.getEntries().stream().map(entry -> entry.get());
	}

	@SubscribeEvent
	public static void commands(RegisterCommandsEvent event) {
		// Builds /welvenia spawnboss eremia, with game-master permission required on the final
		// literal.
		event.getDispatcher().register(Commands.literal("welvenia").then(Commands.literal("spawnboss").then(Commands.literal("eremia")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.executes(context -> {
					// Fails the command when the source is not a player, such as the console.
					ServerPlayer player = context.getSource().getPlayerOrException();
					WelveniaEremiaEntity eremia = EREMIA.get().create(player.level(), EntitySpawnReason.COMMAND);
					if (eremia == null) return 0;
					// Places Eremia 12 blocks out along the player's flat look direction at the
					// player's height; looking straight up or down falls back to +Z.
					eremia.setPos(player.position().add(WelveniaEremiaCombat.horizontal(player.getLookAngle()).scale(12.0D)));
					// Returns 1 only when the spot is free of collisions and the level accepts the
					// entity; a null create also returns 0.
					return player.level().noCollision(eremia) && player.level().addFreshEntity(eremia) ? 1 : 0;
				}))));
	}
}
