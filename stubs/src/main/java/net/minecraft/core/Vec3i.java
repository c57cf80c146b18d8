// Stand-in for the host's net.minecraft.core.Vec3i (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core;

public class Vec3i {
}
