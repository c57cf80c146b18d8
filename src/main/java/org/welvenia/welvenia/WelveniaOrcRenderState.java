/*
 * Extends the living-entity render state with public mutable fields for a variant, an action with
 * tick progress and duration, and boolean flags.
 */
package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/**
 * Render state snapshot for WelveniaOrcEntity.
 */
public final class WelveniaOrcRenderState extends LivingEntityRenderState {
    public int variant;
    public int action;
    public float actionTicks;
    /**
     * Starts at one rather than zero, so it is nonzero until assigned.
     */
    public float actionDuration = 1.0F;
    public boolean punchLeft;
    public boolean chargeWindup;
    public boolean raging;
    public boolean hurt;
    public boolean captain;
}
