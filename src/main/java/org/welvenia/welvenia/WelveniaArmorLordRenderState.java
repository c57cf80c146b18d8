/*
 * Mutable per-frame data holder extending the living-entity render state with variant, action,
 * hurt flag and action timing.
 */
package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class WelveniaArmorLordRenderState extends LivingEntityRenderState {
    public int variant;
    public int action;
    public boolean hurt;
    public float actionTicks;
    public float actionDuration = 1.0F;
}
