// Stand-in for the host's net.neoforged.neoforge.event.tick.EntityTickEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.event.tick;

public class EntityTickEvent {
}
