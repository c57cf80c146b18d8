// Stand-in for the host's net.minecraft.client.renderer.entity.state.SlimeRenderState (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.entity.state;

public class SlimeRenderState extends LivingEntityRenderState {
    public float squish;
    public int size = 1;
}
