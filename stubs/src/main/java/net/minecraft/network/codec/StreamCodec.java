// Stand-in for the host's net.minecraft.network.codec.StreamCodec (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network.codec;

public interface StreamCodec {
}
