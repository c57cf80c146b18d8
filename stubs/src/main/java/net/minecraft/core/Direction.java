// Stand-in for the host's net.minecraft.core.Direction (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core;

public enum Direction {
    ;
}
