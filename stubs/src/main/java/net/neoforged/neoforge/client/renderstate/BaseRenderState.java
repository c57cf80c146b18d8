// Stand-in for the host's net.neoforged.neoforge.client.renderstate.BaseRenderState (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.client.renderstate;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.context.ContextKey;

/** NeoForge's extra per-frame data on a render state, keyed by ContextKey. */
public abstract class BaseRenderState {
    protected final Map<ContextKey<?>, Object> extensions = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getRenderData(ContextKey<T> key) {
        return (T) extensions.get(key);
    }

    public <T> T getRenderDataOrThrow(ContextKey<T> key) {
        T value = getRenderData(key);
        if (value == null) throw new IllegalStateException("No render data for " + key);
        return value;
    }

    public <T> T getRenderDataOrDefault(ContextKey<T> key, T fallback) {
        T value = getRenderData(key);
        return value == null ? fallback : value;
    }

    public <T> void setRenderData(ContextKey<T> key, T value) {
        if (value == null) extensions.remove(key);
        else extensions.put(key, value);
    }

    public void resetRenderData() {
        extensions.clear();
    }
}
