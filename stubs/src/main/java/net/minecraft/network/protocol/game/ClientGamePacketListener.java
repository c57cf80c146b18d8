// Stand-in for the host's net.minecraft.network.protocol.game.ClientGamePacketListener (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network.protocol.game;

/** The client side of the game connection (what clientbound packets are sent to). */
public interface ClientGamePacketListener {
}
