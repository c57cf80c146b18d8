package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/** Render snapshot shared by the Arteon boss and its relic pillars. */
public final class WelveniaArteonRenderState extends LivingEntityRenderState {
    public int profile;

    public int action;
    public int serial;
    public int duration;
    /**
     * Starts at phase 1 until the renderer copies the boss phase.
     */
    public int phase = 1;
    public int relicType;
    public float elapsedTicks;
    public float hurtTicks;

    /**
     * Full weight on the current pose by default. blendFrom and memory start null.
     */
    public float blendWeight = 1.0F;
    public float[] blendFrom;
    public WelveniaArteonMotionMemory memory;
}
