// Stand-in for the host's net.minecraft.network.codec.StreamDecoder (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
