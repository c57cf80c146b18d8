// Stand-in for the host's net.neoforged.fml.event.IModBusEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.fml.event;

/** Marker for events posted on a mod's own bus rather than on {@code NeoForge.EVENT_BUS}. */
public interface IModBusEvent {
}
