// Stand-in for the host's net.neoforged.neoforge.network.PacketDistributor (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.network;

public class PacketDistributor {
}
