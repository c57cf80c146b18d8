/*
 * Registers four monster entity types under the welvenia namespace, each with its own hitbox, plus
 * a spawn egg for each and one plain item. All of them go through deferred registers, which
 * register attaches to the mod event bus together with the attribute listener. Profile numbers
 * 0..3 stand for mote, crawler, sentinel and warden. type(int) and profile(EntityType) convert
 * between the two, using the same numbering the model uses to pick visible groups.
 */
package org.welvenia.welvenia;

import java.util.stream.Stream;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WelveniaAstralMobsContent {
	private static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("welvenia");
	private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("welvenia");
	/**
	 * The eggs are declared after the types because each egg captures its type's holder.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<WelveniaAstralMobEntity>> MOTE = type("astral_mote", 0.9f, 1.55f);
	public static final DeferredHolder<EntityType<?>, EntityType<WelveniaAstralMobEntity>> CRAWLER = type("slate_crawler", 1.4f, 0.95f);
	public static final DeferredHolder<EntityType<?>, EntityType<WelveniaAstralMobEntity>> SENTINEL = type("starbound_sentinel", 0.9f, 2.5f);
	public static final DeferredHolder<EntityType<?>, EntityType<WelveniaAstralMobEntity>> WARDEN = type("star_warden", 2.3f, 2.9f);
	public static final DeferredItem<SpawnEggItem> MOTE_EGG = egg("astral_mote", MOTE);
	public static final DeferredItem<SpawnEggItem> CRAWLER_EGG = egg("slate_crawler", CRAWLER);
	public static final DeferredItem<SpawnEggItem> SENTINEL_EGG = egg("starbound_sentinel", SENTINEL);
	public static final DeferredItem<SpawnEggItem> WARDEN_EGG = egg("star_warden", WARDEN);
	public static final DeferredItem<Item> STAR_SHARD = ITEMS.registerItem("astral_shard", Item::new);

	private static DeferredHolder<EntityType<?>, EntityType<WelveniaAstralMobEntity>> type(String path, float width, float height) {
		// All four share one entity constructor, so the kind is only told apart later through
		// profile(EntityType).
		return ENTITIES.registerEntityType(path, WelveniaAstralMobEntity::new, MobCategory.MONSTER, builder -> builder
				.sized(width, height)
				.clientTrackingRange(12)
				.updateInterval(2));
	}

	private static DeferredItem<SpawnEggItem> egg(String path, DeferredHolder<EntityType<?>, EntityType<WelveniaAstralMobEntity>> type) {
		return ITEMS.registerItem(path + "_spawn_egg", properties ->
				new SpawnEggItem(properties.spawnEgg(type.get())));
	}

	public static void register(IEventBus bus) {
		ENTITIES.register(bus);
		ITEMS.register(bus);
		bus.addListener(WelveniaAstralMobsContent::attributes);
	}

	private static void attributes(EntityAttributeCreationEvent event) {
		// Each profile gets attributes built for its own index, keyed by the matching entity type.
		for (int profile = 0; profile < 4; profile++) {
			event.put(type(profile), WelveniaAstralMobEntity.attributes(profile).build());
		}
	}

	public static EntityType<WelveniaAstralMobEntity> type(int profile) {
		return switch (profile) {
			case 0 -> MOTE.get();
			case 1 -> CRAWLER.get();
			case 2 -> SENTINEL.get();
			// Any profile other than 0, 1 or 2, negative ones included, falls back to WARDEN.
			default -> WARDEN.get();
		};
	}

	public static int profile(EntityType<?> type) {
		// Any unknown type maps to 3, so type(profile(t)) returns t only for the four registered
		// types.
		return type == MOTE.get() ? 0 : type == CRAWLER.get() ? 1 : type == SENTINEL.get() ? 2 : 3;
	}

	public static Stream<Item> items() {
		// Resolves each holder, so call it only after the items are registered.
		return ITEMS.getEntries().stream().map(holder -> holder.get());
	}

	private WelveniaAstralMobsContent() {
	}
}
