/*
 * Per-frame render data: action, serial, elapsedTicks and duration drive pose sampling, while
 * blendFrom, blendWeight and memory are filled in by the motion memory's prepare for cross-fading.
 */
package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.phys.Vec3;

public final class WelveniaLetheiaRenderState extends LivingEntityRenderState {
	public int action;
	public int serial;
	public int storyScene;
	public float storyTick;
	public Vec3 castOrigin = Vec3.ZERO;
	public Vec3 castCenter = Vec3.ZERO;
	public Vec3 castDirection = new Vec3(0, 0, 1);
	public Vec3 forward = new Vec3(0, 0, 1);
	public float elapsedTicks;
	public float duration = 1f;
	public float hurtTicks;
	public float[] blendFrom;
	public float blendWeight = 1f;
	public WelveniaLetheiaMotionMemory memory;
}
