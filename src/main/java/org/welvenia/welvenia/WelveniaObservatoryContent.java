/*
 * Sets up deferred registers in the welvenia namespace for entity types, items and sound events.
 * It fills them with two creature types, a spawn egg for each and two sounds. register then hooks
 * the registers and two listeners to the mod event bus, and must be called before registration
 * events fire. Static fields initialize in source order, so each register is created before the
 * fields that add to it.
 */
package org.welvenia.welvenia;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the observatory creatures, their spawn eggs and their sounds. */
public final class WelveniaObservatoryContent {
    private static final DeferredRegister.Entities TYPES =
        DeferredRegister.createEntities("welvenia");
    /**
     * Must stay declared above RATCHET and SNAP, because cue runs during static initialization and
     * would otherwise find SOUNDS still null.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS =
        DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "welvenia");
    /**
     * Registers a sound whose id matches its registry name in the welvenia namespace.
     */
    private static Supplier<SoundEvent> cue(String name) {
        // A variable-range event's hearing distance scales with its volume instead of being fixed.
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("welvenia", name)));
    }
    public static final Supplier<SoundEvent> RATCHET = cue("orbel_ratchet");
    public static final Supplier<SoundEvent> SNAP = cue("orbel_snap");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("welvenia");

    /**
     * Hitbox is 1.25 wide and 1.8 high; clients track the entity within 12 chunks, and updates are
     * sent every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaStarDeerEntity>> STAR_DEER =
        TYPES.registerEntityType("star_deer", WelveniaStarDeerEntity::new, MobCategory.CREATURE,
            builder -> builder.sized(1.25f, 1.8f).clientTrackingRange(12).updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaOrbelEntity>> ORBEL =
        TYPES.registerEntityType("orbel", WelveniaOrbelEntity::new, MobCategory.CREATURE,
            builder -> builder.sized(2.1f, 1.8f).clientTrackingRange(16).updateInterval(1));

    /**
     * The properties lambda runs only when the item register fires, so STAR_DEER.get() is not
     * called during class loading.
     */
    public static final DeferredItem<WelveniaObservatoryEgg> STAR_DEER_EGG = ITEMS.registerItem(
        "star_deer_spawn_egg", properties -> new WelveniaObservatoryEgg(
            properties.spawnEgg(STAR_DEER.get()), false));
    public static final DeferredItem<WelveniaObservatoryEgg> ORBEL_EGG = ITEMS.registerItem(
        "orbel_spawn_egg", properties -> new WelveniaObservatoryEgg(
            properties.spawnEgg(ORBEL.get()), true));

    public static void register(IEventBus bus) {
        TYPES.register(bus); ITEMS.register(bus); SOUNDS.register(bus);
        // Living entity types need their default attributes supplied through this event, or they
        // have none to spawn with.
        bus.addListener(WelveniaObservatoryContent::attributes);
        bus.addListener(WelveniaObservatoryContent::creative);
    }
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Both eggs go only into the vanilla spawn-egg tab; other tabs are left untouched.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(STAR_DEER_EGG); event.accept(ORBEL_EGG);
        }
    }
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(STAR_DEER.get(), WelveniaStarDeerEntity.attributes().build());
        event.put(ORBEL.get(), WelveniaOrbelEntity.attributes().build());
    }
    private WelveniaObservatoryContent() {}
}
