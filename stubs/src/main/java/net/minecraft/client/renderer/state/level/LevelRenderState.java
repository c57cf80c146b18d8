// Stand-in for the host's net.minecraft.client.renderer.state.level.LevelRenderState (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
}
