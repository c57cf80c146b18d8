// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundStopSoundPacket (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network.protocol.game;

public class ClientboundStopSoundPacket {
}
