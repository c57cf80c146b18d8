// Stand-in for the host's net.neoforged.api.distmarker.Dist (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.api.distmarker;

/** The physical side a class or subscriber belongs to. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isDedicatedServer() {
        return this == DEDICATED_SERVER;
    }
}
