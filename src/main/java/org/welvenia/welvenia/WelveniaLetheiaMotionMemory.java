/*
 * Cross-fades between motions: prepare spots a new action or serial and passes the previously
 * remembered pose as blendFrom with an eased weight, and remember copies the final pose for the
 * next switch.
 */
package org.welvenia.welvenia;

public final class WelveniaLetheiaMotionMemory {
	private int action = -1;
	private int serial = -1;
	private float age = -1f;
	private float start;
	private float blendDuration;
	private float[] last;
	private float[] from;

	void prepare(WelveniaLetheiaRenderState state) {
		float ticks = Float.isFinite(state.ageInTicks) ? state.ageInTicks : 0f;
		// If time runs backwards or more than 8 ticks pass, stored poses are dropped, so no blend
		// happens.
		if (age < 0f || ticks < age || ticks - age > 8f) {
			from = null;
			last = null;
		}
		if (action != state.action || serial != state.serial) {
			from = last;
			start = ticks;
			blendDuration = state.action == WelveniaLetheiaMotion.IDLE ? 5f : 3f;
		}
		state.blendFrom = from;
		state.blendWeight = from == null ? 1f : WelveniaLetheiaMotion.ease((ticks - start) / blendDuration);
		state.memory = this;
		action = state.action;
		serial = state.serial;
		age = ticks;
	}

	void remember(float[] pose) {
		last = pose.clone();
	}
}
