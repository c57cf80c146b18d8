// Stand-in for the host's net.minecraft.client.resources.sounds.SoundInstance (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
