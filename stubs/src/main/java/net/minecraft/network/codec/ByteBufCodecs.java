// Stand-in for the host's net.minecraft.network.codec.ByteBufCodecs (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network.codec;

public class ByteBufCodecs {
}
