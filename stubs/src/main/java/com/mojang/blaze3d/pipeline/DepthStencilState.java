// Stand-in for the host's com.mojang.blaze3d.pipeline.DepthStencilState (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.CompareOp;

/** The depth test of a pipeline and whether it writes depth. */
public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
    public static final DepthStencilState DEFAULT = new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true);
}
