/*
 * Carries wraith render data on top of the humanoid state: three flags, cast state, phase and
 * health ratio.
 */
package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

public final class WelveniaWraithRenderState extends HumanoidRenderState {
    public boolean boss;
    public boolean echo;
    public boolean phased;
    public int castState;
    /**
     * Phase 1 and a health ratio of 1.0 are the defaults until other values are set.
     */
    public int phase = 1;
    public float healthRatio = 1.0F;
}
