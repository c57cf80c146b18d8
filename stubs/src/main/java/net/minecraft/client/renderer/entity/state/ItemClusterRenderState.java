// Stand-in for the host's net.minecraft.client.renderer.entity.state.ItemClusterRenderState (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;

/** A stack drawn as a small pile: the item's render state, how many copies and a random seed. */
public class ItemClusterRenderState extends EntityRenderState {
    public final ItemStackRenderState item = new ItemStackRenderState();
    public int count;
    public int seed;
}
