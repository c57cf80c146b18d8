// Stand-in for the host's net.minecraft.network.protocol.Packet (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network.protocol;

/** A message from one side to the other, handled by a listener of type T. */
public interface Packet<T> {
}
