// Stand-in for the host's net.minecraft.server.packs.resources.ResourceManager (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/** Finds pack files by id: namespace:path is read from {root}/namespace/path. */
public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    /** Reads files from the class path, under "assets" (client) or "data" (server). */
    static ResourceManager fromClasspath(String root) {
        return id -> {
            String path = root + "/" + id.getNamespace() + "/" + id.getPath();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = ResourceManager.class.getClassLoader();
            ClassLoader from = loader;
            if (from.getResource(path) == null) return Optional.empty();
            return Optional.of(new Resource(id.getNamespace(), () -> {
                InputStream stream = from.getResourceAsStream(path);
                if (stream == null) throw new java.io.FileNotFoundException(path);
                return stream;
            }));
        };
    }
}
