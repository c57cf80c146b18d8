/*
 * Mutable render-state holder that adds variant, action, action-tick and hurt fields to
 * Minecraft's living-entity render state.
 */
package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class WelveniaBanditRenderState extends LivingEntityRenderState {
    public int variant;
    public int action;
    public float actionTicks;
    public boolean hurt;
}
