/*
 * Carries bear-specific render values on top of the living-entity state: boss and rage flags, paw
 * side, action timing and health ratio.
 */
package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class WelveniaBearRenderState extends LivingEntityRenderState {
    public boolean boss;
    public boolean enraged;
    public boolean leftPaw;
    public int action;
    public float actionTicks;
    public float actionDuration;
    public float healthRatio;
}
