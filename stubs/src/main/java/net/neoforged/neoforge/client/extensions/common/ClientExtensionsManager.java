// Stand-in for the host's net.neoforged.neoforge.client.extensions.common.ClientExtensionsManager (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;

/** Holds the client extensions registered for each item. */
public final class ClientExtensionsManager {
    private static final Map<Item, IClientItemExtensions> ITEMS = new HashMap<>();

    private ClientExtensionsManager() {
    }

    static synchronized void register(Item item, IClientItemExtensions extensions) {
        if (ITEMS.putIfAbsent(item, extensions) != null) {
            throw new IllegalStateException("Duplicate client extensions for item " + item);
        }
    }

    public static synchronized IClientItemExtensions of(Item item) {
        return ITEMS.getOrDefault(item, IClientItemExtensions.DEFAULT);
    }

    /** Forgets every registration (for a fresh start of the loader). */
    public static synchronized void reset() {
        ITEMS.clear();
    }
}
