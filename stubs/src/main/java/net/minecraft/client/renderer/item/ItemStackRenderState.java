// Stand-in for the host's net.minecraft.client.renderer.item.ItemStackRenderState (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
}
