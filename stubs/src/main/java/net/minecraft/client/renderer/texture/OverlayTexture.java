// Stand-in for the host's net.minecraft.client.renderer.texture.OverlayTexture (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
}
