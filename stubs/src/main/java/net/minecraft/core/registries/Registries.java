// Stand-in for the host's net.minecraft.core.registries.Registries (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core.registries;

public class Registries {
}
