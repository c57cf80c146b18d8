// Stand-in for the host's net.neoforged.fml.ModList (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/** The loaded mods, filled by the loader. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<ModContainer> containers = new ArrayList<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** Called by the loader for each mod it loads. */
    public synchronized void add(ModContainer container) {
        containers.removeIf(c -> c.getModId().equals(container.getModId()));
        containers.add(container);
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return containers.stream().filter(c -> c.getModId().equals(modId)).findFirst();
    }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    public synchronized int size() {
        return containers.size();
    }

    public synchronized List<ModContainer> getSortedMods() {
        return Collections.unmodifiableList(new ArrayList<>(containers));
    }
}
