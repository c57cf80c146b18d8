// Stand-in for the host's net.minecraft.nbt.IntTag (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.nbt;

public class IntTag {
}
