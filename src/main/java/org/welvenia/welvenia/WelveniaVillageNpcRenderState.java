/*
 * Per-frame NPC data that the renderer copies from the entity and the model's setupAnim reads.
 */
package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class WelveniaVillageNpcRenderState extends LivingEntityRenderState {
	public int appearance;
	public int stance;
	public int rhythm;
	public boolean dreaming;
	public boolean stilled;
}
