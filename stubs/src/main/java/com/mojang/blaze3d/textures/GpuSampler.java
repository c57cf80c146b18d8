// Stand-in for the host's com.mojang.blaze3d.textures.GpuSampler (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.blaze3d.textures;

/** How a texture is sampled: filtering and whether coordinates clamp at the edge. */
public record GpuSampler(FilterMode filter, boolean clampToEdge) {
}
