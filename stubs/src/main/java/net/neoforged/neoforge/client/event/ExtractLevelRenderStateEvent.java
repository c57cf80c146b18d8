// Stand-in for the host's net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

/**
 * Posted on the game bus while the level's render state is extracted for a frame, so mods can
 * put their own data into it. (The host also passes the level renderer and camera.)
 */
public class ExtractLevelRenderStateEvent extends Event {
    private final LevelRenderState renderState;
    private final ClientLevel level;
    private final Frustum frustum;
    private final DeltaTracker deltaTracker;

    public ExtractLevelRenderStateEvent(LevelRenderState renderState, ClientLevel level, Frustum frustum, DeltaTracker deltaTracker) {
        this.renderState = renderState;
        this.level = level;
        this.frustum = frustum;
        this.deltaTracker = deltaTracker;
    }

    public LevelRenderState getRenderState() {
        return renderState;
    }

    public ClientLevel getLevel() {
        return level;
    }

    public Frustum getFrustum() {
        return frustum;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }
}
