// Stand-in for the host's net.minecraft.util.Unit (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
