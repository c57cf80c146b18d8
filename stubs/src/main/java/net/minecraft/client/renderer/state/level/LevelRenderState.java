// Stand-in for the host's net.minecraft.client.renderer.state.level.LevelRenderState (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.state.level;

import net.neoforged.neoforge.client.renderstate.BaseRenderState;

/** Per-frame state of the level being drawn; mods hang their own data on it with setRenderData. */
public class LevelRenderState extends BaseRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public long gameTime;

    public void reset() {
        resetRenderData();
    }
}
