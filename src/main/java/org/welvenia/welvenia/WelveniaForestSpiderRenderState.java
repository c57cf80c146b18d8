/*
 * Holds spider-specific state flags and a health ratio, added to Minecraft's living-entity render
 * state, for renderers.
 */
package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class WelveniaForestSpiderRenderState extends LivingEntityRenderState {
    public boolean aggressive;
    public boolean pouncing;
    public boolean moving;
    public float healthRatio;
}
