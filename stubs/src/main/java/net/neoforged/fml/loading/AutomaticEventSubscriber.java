// Stand-in for the host's net.neoforged.fml.javafmlmod.AutomaticEventSubscriber (Minecraft/NeoForge), not the real class: only what the start needs.
package net.neoforged.fml.loading;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Registers the static {@code @SubscribeEvent} methods of an {@code @EventBusSubscriber} class:
 * each on the mod bus when its event is an {@link IModBusEvent}, otherwise on the game bus, with
 * the priority and receiveCanceled the annotation gives.
 */
public final class AutomaticEventSubscriber {
    private AutomaticEventSubscriber() {
    }

    /** Loads (and initialises) the class, then registers its listeners; returns how many. */
    public static int inject(String className, ClassLoader loader, IEventBus modBus, IEventBus gameBus) {
        Class<?> type;
        try {
            type = Class.forName(className, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Subscriber class " + className + " is not on the class path", e);
        }
        int count = 0;
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            if (annotation == null) continue;
            if (!Modifier.isStatic(method.getModifiers())) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " of @EventBusSubscriber class "
                        + className + " must be static");
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take exactly one Event");
            }
            register(method, params[0].asSubclass(Event.class), annotation,
                    IModBusEvent.class.isAssignableFrom(params[0]) ? modBus : gameBus);
            count++;
        }
        return count;
    }

    private static <T extends Event> void register(Method method, Class<T> eventType, SubscribeEvent annotation, IEventBus bus) {
        MethodHandle handle;
        try {
            method.setAccessible(true);
            handle = MethodHandles.lookup().unreflect(method);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot access " + method, e);
        }
        Consumer<T> listener = event -> {
            try {
                handle.invoke(event);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        };
        bus.addListener(annotation.priority(), annotation.receiveCanceled(), eventType, listener);
    }
}
