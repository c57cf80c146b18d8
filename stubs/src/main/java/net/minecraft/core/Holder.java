// Stand-in for the host's net.minecraft.core.Holder (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core;

public interface Holder {
}
