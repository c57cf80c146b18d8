// Stand-in for the host's net.minecraft.client.renderer.entity.layers.EyesLayer (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.entity.layers;

public class EyesLayer {
}
