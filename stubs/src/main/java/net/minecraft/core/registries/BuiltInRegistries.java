// Stand-in for the host's net.minecraft.core.registries.BuiltInRegistries (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
