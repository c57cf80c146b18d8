/*
 * Mutable render-state holder adding action, phase, hurt flag and action timing to living-entity
 * render data.
 */
package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class WelveniaMinePredatorRenderState extends LivingEntityRenderState {
    public int action;
    public int phase = 1;
    public boolean hurt;
    public float actionTicks;
    /**
     * Defaults to 1.0F rather than zero, so an unset duration stays nonzero.
     */
    public float actionDuration = 1.0F;
}
