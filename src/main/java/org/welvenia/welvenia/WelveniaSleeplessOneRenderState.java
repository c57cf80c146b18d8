/*
 * Carries one entity's current action, status flags and action timing, in addition to the standard
 * living-entity render state.
 */
package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class WelveniaSleeplessOneRenderState extends LivingEntityRenderState {
    public int action;
    public boolean enraged;
    public boolean echo;
    public boolean hurt;
    public float actionTicks;
    public float actionDuration = 1.0F;
}
