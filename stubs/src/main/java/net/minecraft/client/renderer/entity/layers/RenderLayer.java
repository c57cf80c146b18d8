// Stand-in for the host's net.minecraft.client.renderer.entity.layers.RenderLayer (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.entity.layers;

public class RenderLayer {
}
