// Stand-in for the host's net.minecraft.network.codec.StreamEncoder (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
