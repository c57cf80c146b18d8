/*
 * Extends the living-entity render state with an integer variant, an integer action, and the
 * action's elapsed ticks and duration.
 */
package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class WelveniaAncientArmorRenderState extends LivingEntityRenderState {
    public int variant;
    public int action;
    public float actionTicks;
    public float actionDuration = 1.0F;
}
