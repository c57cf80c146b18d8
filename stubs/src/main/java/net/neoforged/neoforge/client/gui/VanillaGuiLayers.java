// Stand-in for the host's net.neoforged.neoforge.client.gui.VanillaGuiLayers (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.client.gui;

public class VanillaGuiLayers {
}
