// Stand-in for the host's net.minecraft.client.sounds.MusicManager (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.sounds;

/** The background music player; counts how often the mod silenced it. */
public class MusicManager {
    private boolean playing = true;
    private int stops;

    public void stopPlaying() {
        if (playing) stops++;
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void startPlaying() {
        playing = true;
    }

    public int stops() {
        return stops;
    }
}
