// Stand-in for the host's net.minecraft.network.RegistryFriendlyByteBuf (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
