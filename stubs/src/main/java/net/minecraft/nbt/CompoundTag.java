// Stand-in for the host's net.minecraft.nbt.CompoundTag (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.nbt;

public class CompoundTag {
}
