// Stand-in for the host's net.minecraft.client.renderer.rendertype.RenderSetup (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.rendertype;

public class RenderSetup {
}
