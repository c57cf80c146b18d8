/*
 * Declares the mod's sound events in the welvenia namespace. Each static field registers its event
 * with the DeferredRegister when the class initialises, and each returned supplier resolves only
 * after registration has run. register(IEventBus) must be called on the mod event bus for any of
 * these to be created.
 */
package org.welvenia.welvenia;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Sound events in the welvenia namespace, registered through a DeferredRegister.
 */
public final class WelveniaSounds {
    private WelveniaSounds() {}

    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "welvenia");

    public static final Supplier<SoundEvent> DAWN_FOOTFALL = register("dawn_footfall");
    public static final Supplier<SoundEvent> DAWN_ANSWER = register("dawn_answer");

    public static final Supplier<SoundEvent> DAWN_REFORGE = register("dawn_reforge");

    public static final Supplier<SoundEvent> ANCIENT_ARMOR_BATTLE = register("ancient_armor_battle");
    public static final Supplier<SoundEvent> URKAN_DEN_AMBIENT = register("urkan_den_ambient");
    public static final Supplier<SoundEvent> URKAN_BATTLE = register("urkan_battle");
    public static final Supplier<SoundEvent> BONE_SPIDER_BATTLE = register("bone_spider_battle");
    public static final Supplier<SoundEvent> GRUK_BATTLE = register("gruk_battle");
    public static final Supplier<SoundEvent> BELLTOWER_WRAITH_BATTLE = register("belltower_wraith_battle");
    public static final Supplier<SoundEvent> GRIMOS_BATTLE = register("grimos_battle");
    public static final Supplier<SoundEvent> BELGRAS_BATTLE = register("belgras_battle");
    public static final Supplier<SoundEvent> ARTEON_BATTLE = register("arteon_battle");

    /**
     * The name serves as both the register key and the identifier path. It creates a
     * variable-range event, so the sound's range follows the volume it is played at.
     */
    private static Supplier<SoundEvent> register(String name) {
        Identifier id = Identifier.fromNamespaceAndPath("welvenia", name);
        return SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(id));
    }

    /**
     * Attaches the register to the mod bus. Call it once during mod construction, before registry
     * events fire.
     */
    public static void register(IEventBus modEventBus) {
        SOUND_EVENTS.register(modEventBus);
    }
}
