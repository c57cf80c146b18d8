// Stand-in for the host's net.minecraft.client.gui.GuiGraphicsExtractor (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.gui;

public class GuiGraphicsExtractor {
}
