// Stand-in for the host's net.neoforged.neoforge.client.network.ClientPacketDistributor (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.client.network;

public class ClientPacketDistributor {
}
