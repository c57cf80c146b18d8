// Stand-in for the host's net.minecraft.server.level.ParticleStatus (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.server.level;

/** The client's particle setting. */
public enum ParticleStatus {
    ALL(0, "options.particles.all"),
    DECREASED(1, "options.particles.decreased"),
    MINIMAL(2, "options.particles.minimal");

    private final int id;
    private final String key;

    ParticleStatus(int id, String key) {
        this.id = id;
        this.key = key;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public static ParticleStatus byId(int id) {
        for (ParticleStatus status : values()) if (status.id == id) return status;
        return ALL;
    }
}
