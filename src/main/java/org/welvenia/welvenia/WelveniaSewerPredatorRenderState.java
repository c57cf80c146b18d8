/*
 * Carries the values a renderer reads to draw the sewer predator: its action, phase, hurt flag and
 * action timing.
 */
package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class WelveniaSewerPredatorRenderState extends LivingEntityRenderState {
    public int action = WelveniaSewerPredatorEntity.IDLE;
    public int phase = 1;
    public boolean hurt;
    public float actionTicks;
    public float actionDuration = 1.0F;
}
