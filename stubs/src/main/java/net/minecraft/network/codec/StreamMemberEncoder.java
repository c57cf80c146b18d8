// Stand-in for the host's net.minecraft.network.codec.StreamMemberEncoder (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
