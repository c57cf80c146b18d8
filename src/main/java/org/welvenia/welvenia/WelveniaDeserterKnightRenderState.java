package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/**
 * Per-frame snapshot filled by WelveniaDeserterKnightRenderer.extractRenderState and read by the
 * model's setupAnim.
 */
public final class WelveniaDeserterKnightRenderState extends LivingEntityRenderState {
    public int action;
    public float actionTicks;
    public float actionDuration;
    public boolean desperate;
    public boolean hurt;
}
