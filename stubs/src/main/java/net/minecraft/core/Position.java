// Stand-in for the host's net.minecraft.core.Position (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
