// Stand-in for the host's net.minecraft.client.renderer.SubmitNodeCollector (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer;

public interface SubmitNodeCollector {
}
