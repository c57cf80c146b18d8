// Stand-in for the host's net.minecraft.sounds.SoundEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.sounds;

public class SoundEvent {
}
