// Stand-in for the host's net.minecraft.client.resources.sounds.TickableSoundInstance (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.resources.sounds;

/** A sound the sound manager ticks each client tick until it reports stopped. */
public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
