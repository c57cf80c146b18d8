package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/**
 * Per-frame values for WelveniaBoarModel, whose pose branches read the four flags.
 */
public final class WelveniaBoarRenderState extends LivingEntityRenderState {
    public boolean aggressive;
    public boolean windingUp;
    public boolean charging;
    public boolean staggered;
    public int variant;
}
