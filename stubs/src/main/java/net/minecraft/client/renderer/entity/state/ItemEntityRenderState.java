// Stand-in for the host's net.minecraft.client.renderer.entity.state.ItemEntityRenderState (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.entity.state;

public class ItemEntityRenderState extends ItemClusterRenderState {
    public float bobOffset;
}
