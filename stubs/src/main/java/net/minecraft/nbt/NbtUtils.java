// Stand-in for the host's net.minecraft.nbt.NbtUtils (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.nbt;

public class NbtUtils {
}
