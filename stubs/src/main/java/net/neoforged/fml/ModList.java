// Stand-in for the host's net.neoforged.fml.ModList (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.fml;

public class ModList {
}
