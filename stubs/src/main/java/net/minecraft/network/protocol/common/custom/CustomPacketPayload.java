// Stand-in for the host's net.minecraft.network.protocol.common.custom.CustomPacketPayload (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
}
