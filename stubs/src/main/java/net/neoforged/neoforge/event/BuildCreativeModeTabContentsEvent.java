// Stand-in for the host's net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.event;

public class BuildCreativeModeTabContentsEvent {
}
