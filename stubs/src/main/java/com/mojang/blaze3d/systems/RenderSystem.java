// Stand-in for the host's com.mojang.blaze3d.systems.RenderSystem (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.blaze3d.systems;

/** The headless client has no GPU device; only the sampler cache is kept. */
public final class RenderSystem {
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }

    private RenderSystem() {
    }
}
