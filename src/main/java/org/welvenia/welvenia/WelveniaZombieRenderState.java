/*
 * Mutable render-state holder adding aggression, hurt, variant and health-ratio fields to
 * LivingEntityRenderState.
 */
package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class WelveniaZombieRenderState extends LivingEntityRenderState {
	public boolean aggressive;
	public boolean hurt;
	public int variant;
	public float healthRatio;
}
