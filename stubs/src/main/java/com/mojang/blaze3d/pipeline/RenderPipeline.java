// Stand-in for the host's com.mojang.blaze3d.pipeline.RenderPipeline (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
}
