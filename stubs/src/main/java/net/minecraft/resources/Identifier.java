// Stand-in for the host's net.minecraft.resources.Identifier (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.resources;

public class Identifier {
}
