/*
 * Extends the living-entity render state with public flags, a variant, a draw progress and two
 * tick counters.
 */
package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class WelveniaSkeletonRenderState extends LivingEntityRenderState {
    public boolean aggressive;
    public boolean hurt;
    public int variant;
    public float drawProgress;
    public int shotTicks;
    public int alertTicks;
}
