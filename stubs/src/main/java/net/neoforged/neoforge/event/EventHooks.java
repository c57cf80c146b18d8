// Stand-in for the host's net.neoforged.neoforge.event.EventHooks (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.event;

public class EventHooks {
}
