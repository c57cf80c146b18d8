// Stand-in for the host's net.minecraft.util.Mth (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.util;

public class Mth {
}
