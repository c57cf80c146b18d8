// Stand-in for the host's com.mojang.blaze3d.pipeline.ColorTargetState (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.blaze3d.pipeline;

import java.util.Optional;

/** The colour output of a pipeline: an optional blend function and which channels are written. */
public record ColorTargetState(Optional<BlendFunction> blendFunction, int writeMask) {
    public static final int WRITE_ALL = 0xF;
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty(), WRITE_ALL);

    public ColorTargetState(BlendFunction blendFunction) {
        this(Optional.of(blendFunction), WRITE_ALL);
    }
}
