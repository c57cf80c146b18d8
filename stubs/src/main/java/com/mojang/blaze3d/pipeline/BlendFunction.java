// Stand-in for the host's com.mojang.blaze3d.pipeline.BlendFunction (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.blaze3d.pipeline;

/** How a fragment's colour is blended with what is already drawn, named by the host's presets. */
public record BlendFunction(String name) {
    public static final BlendFunction LIGHTNING = new BlendFunction("lightning");
    public static final BlendFunction GLINT = new BlendFunction("glint");
    public static final BlendFunction OVERLAY = new BlendFunction("overlay");
    public static final BlendFunction TRANSLUCENT = new BlendFunction("translucent");
    public static final BlendFunction TRANSLUCENT_PREMULTIPLIED_ALPHA = new BlendFunction("translucent_premultiplied_alpha");
    public static final BlendFunction ADDITIVE = new BlendFunction("additive");
}
