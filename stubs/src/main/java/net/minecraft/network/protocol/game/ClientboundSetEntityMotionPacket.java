// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network.protocol.game;

public class ClientboundSetEntityMotionPacket {
}
