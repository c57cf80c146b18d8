// Stand-in for the host's net.minecraft.client.renderer.entity.state.AvatarRenderState (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.entity.state;

/** Render state of a player-like avatar; id is the entity's id. */
public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public boolean showHat = true;
    public boolean showJacket = true;
    public boolean showLeftPants = true;
    public boolean showRightPants = true;
    public boolean showLeftSleeve = true;
    public boolean showRightSleeve = true;
    public boolean showCape = true;
    public boolean isSpectator;
}
