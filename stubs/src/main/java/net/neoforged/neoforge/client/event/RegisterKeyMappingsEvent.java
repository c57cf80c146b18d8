// Stand-in for the host's net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus so mods add their key mappings (and categories) to the options. */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> keyMappings;
    private final List<KeyMapping.Category> categories;

    /** @param keyMappings receives each mapping; @param categories receives each category */
    public RegisterKeyMappingsEvent(List<KeyMapping> keyMappings, List<KeyMapping.Category> categories) {
        this.keyMappings = keyMappings;
        this.categories = categories;
    }

    public RegisterKeyMappingsEvent() {
        this(new ArrayList<>(), new ArrayList<>());
    }

    public void register(KeyMapping key) {
        keyMappings.add(key);
    }

    public void registerCategory(KeyMapping.Category category) {
        if (categories.contains(category)) {
            throw new IllegalArgumentException("Key category " + category + " is already registered");
        }
        categories.add(category);
    }

    public List<KeyMapping> getKeyMappings() {
        return Collections.unmodifiableList(keyMappings);
    }

    public List<KeyMapping.Category> getCategories() {
        return Collections.unmodifiableList(categories);
    }
}
