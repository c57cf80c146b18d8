/*
 * Registers one entity type and one spawn egg for each clock roster kind, plus two plain items,
 * and sets up their attributes, creative tab entries and operator spawn commands. A static block
 * fills the type and egg maps while the deferred registers are being built, so register must be
 * given the mod event bus before any type lookup resolves. Commands go under /welvenia, split into
 * mob and boss branches by each kind's boss flag.
 */
package org.welvenia.welvenia;

import java.util.EnumMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaClockContent {
    private static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("welvenia");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("welvenia");
    /**
     * EnumMap keeps iteration in roster declaration order, which also sets the spawn egg order in
     * the creative tab.
     */
    private static final Map<WelveniaClockRoster, DeferredHolder<EntityType<?>, EntityType<WelveniaClockEntity>>> TYPES =
            new EnumMap<>(WelveniaClockRoster.class);
    private static final Map<WelveniaClockRoster, DeferredItem<SpawnEggItem>> EGGS = new EnumMap<>(WelveniaClockRoster.class);
    public static final DeferredItem<Item> CLOCK_FRAGMENT = ITEMS.registerSimpleItem("clock_fragment");
    public static final DeferredItem<Item> ROYAL_PENDULUM = ITEMS.registerSimpleItem("royal_pendulum");
    static {
        // Each kind's id serves as the entity type path, and with a _spawn_egg suffix as the egg's
        // item path.
        for (WelveniaClockRoster k : WelveniaClockRoster.values()) {
            var type = ENTITIES.registerEntityType(k.id, WelveniaClockEntity::new, MobCategory.MONSTER,
                    b -> b.sized(k.width, k.height).clientTrackingRange(12).updateInterval(2));
            TYPES.put(k, type);
            // The egg's factory calls type.get(), so it relies on the entity type being registered
            // by the time the item is built.
            EGGS.put(k, ITEMS.registerItem(k.id + "_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(type.get()))));
        }
    }
    /**
     * This throws if called before registration has resolved the deferred holder.
     */
    public static EntityType<WelveniaClockEntity> type(WelveniaClockRoster k) { return TYPES.get(k).get(); }
    /**
     * Reverse lookup by a linear scan of the types; it throws if the type is not a clock type.
     */
    static WelveniaClockRoster kind(EntityType<?> t) { return TYPES.entrySet().stream().filter(e -> e.getValue().get() == t).map(Map.Entry::getKey).findFirst().orElseThrow(); }
    public static void register(IEventBus bus) { ENTITIES.register(bus); ITEMS.register(bus); bus.addListener(WelveniaClockContent::attributes); }
    /**
     * Each kind gets its attributes from the entity class, keyed by its registered type.
     */
    private static void attributes(EntityAttributeCreationEvent e) { for (var k : WelveniaClockRoster.values()) e.put(type(k), WelveniaClockEntity.attributes(k).build()); }
    public static void creative(BuildCreativeModeTabContentsEvent e) {
        // Every egg goes into the spawn-egg tab, and the two plain items go into the ingredients
        // tab.
        if (e.getTabKey() == CreativeModeTabs.SPAWN_EGGS) EGGS.values().forEach(e::accept);
        if (e.getTabKey() == CreativeModeTabs.INGREDIENTS) { e.accept(CLOCK_FRAGMENT); e.accept(ROYAL_PENDULUM); }
    }
    /**
     * Includes both the spawn eggs and the two plain items, since all come from the same items
     * register.
     */
    public static Stream<Item> items() { return ITEMS.getEntries().stream().map(e -> e.get()); }
    @SubscribeEvent public static void commands(RegisterCommandsEvent e) {
        var mobs = Commands.literal("spawnmob");
        var bosses = Commands.literal("spawnboss");
        for (var k : WelveniaClockRoster.values()) {
            (k.boss() ? bosses : mobs).then(Commands.literal(k.id).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)).executes(c -> {
                // A non-player source, such as the console, makes the command fail here.
                ServerPlayer p = c.getSource().getPlayerOrException();
                var m = type(k).create(p.level(), EntitySpawnReason.COMMAND);
                // Zero tells the dispatcher the spawn did nothing.
                if (m == null) return 0;
                // Spawns 4 blocks ahead horizontally, since pitch is dropped.
                m.setPos(p.position().add(Vec3.directionFromRotation(0, p.getYRot()).scale(4)));
                // If the spot four blocks ahead is blocked, the entity is discarded rather than
                // added, and the command returns 0.
                if (!p.level().noCollision(m)) { m.discard(); return 0; }
                return p.level().addFreshEntity(m) ? 1 : 0;
            }));
        }
        // Registers commands of the form /welvenia spawnmob <id> and /welvenia spawnboss <id>.
        e.getDispatcher().register(Commands.literal("welvenia").then(mobs).then(bosses));
    }
    private WelveniaClockContent() {}
}
