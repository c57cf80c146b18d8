// Stand-in for the host's net.neoforged.neoforge.common.NeoForge (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.common;

public class NeoForge {
}
