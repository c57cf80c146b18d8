// Stand-in for the host's net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.event.entity.living;

public class FinalizeSpawnEvent {
}
