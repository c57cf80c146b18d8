// Stand-in for the host's net.minecraft.server.packs.resources.IoSupplier (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
