// Stand-in for the host's net.neoforged.fml.common.EventBusSubscriber (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

/**
 * Marks a class whose static {@code @SubscribeEvent} methods the loader registers. Each listener
 * goes to the mod bus when its event implements {@link net.neoforged.fml.event.IModBusEvent},
 * otherwise to {@code NeoForge.EVENT_BUS}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    /** Sides on which the class is registered. */
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    /** The mod whose bus receives the mod-bus listeners. */
    String modid() default "";
}
