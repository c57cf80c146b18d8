/*
 * Extends LivingEntityRenderState with public mutable fields for a variant, an action, and that
 * action's tick count and duration.
 */
package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class WelveniaDemonRenderState extends LivingEntityRenderState {
    public int variant;
    public int action;
    public float actionTicks;
    public float actionDuration = 1.0F;
}
