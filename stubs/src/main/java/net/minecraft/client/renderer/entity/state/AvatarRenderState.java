// Stand-in for the host's net.minecraft.client.renderer.entity.state.AvatarRenderState (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState {
}
