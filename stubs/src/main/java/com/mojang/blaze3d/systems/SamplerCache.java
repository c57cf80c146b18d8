// Stand-in for the host's com.mojang.blaze3d.systems.SamplerCache (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.util.EnumMap;
import java.util.Map;

/** Hands out one shared sampler per setting. */
public class SamplerCache {
    private final Map<FilterMode, GpuSampler> clamped = new EnumMap<>(FilterMode.class);
    private final Map<FilterMode, GpuSampler> repeated = new EnumMap<>(FilterMode.class);

    public GpuSampler getClampToEdge(FilterMode filter) {
        return clamped.computeIfAbsent(filter, mode -> new GpuSampler(mode, true));
    }

    public GpuSampler getRepeat(FilterMode filter) {
        return repeated.computeIfAbsent(filter, mode -> new GpuSampler(mode, false));
    }
}
