// Stand-in for the host's net.minecraft.ChatFormatting (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft;

public enum ChatFormatting {
    ;
}
