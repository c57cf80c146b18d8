// Stand-in for the host's net.minecraft.client.sounds.SoundManager (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

/**
 * Keeps the sounds the client is playing (nothing is heard). Tickable sounds are ticked each
 * client tick and dropped once stopped; other sounds play until stopped.
 */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        if (sound instanceof TickableSoundInstance tickable && tickable.isStopped()) return;
        played.add(sound);
        if (!playing.contains(sound)) playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public void stop() {
        playing.clear();
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    public void tick() {
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) playing.remove(sound);
            }
        }
    }

    /** Sounds playing now. */
    public List<SoundInstance> playing() {
        return List.copyOf(playing);
    }

    /** Every sound started so far, in order. */
    public List<SoundInstance> played() {
        return List.copyOf(played);
    }
}
