// Stand-in for the host's net.neoforged.neoforge.event.level.LevelEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.event.level;

public class LevelEvent {
}
