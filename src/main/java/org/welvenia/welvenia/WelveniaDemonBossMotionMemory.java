/*
 * Remembers the last drawn pose so that a change of action or serial blends from it. prepare
 * writes blendFrom and blendWeight into the render state, and remember stores a copy of each pose
 * for the next change.
 */
package org.welvenia.welvenia;

public final class WelveniaDemonBossMotionMemory {
    private int action = -1, serial = -1;
    private float age = -1f, start, blendDuration;
    private float[] last, from;

    void prepare(WelveniaDemonBossRenderState state) {
        float now = Float.isFinite(state.ageInTicks) ? state.ageInTicks : 0f;
        // Drops stored poses on the first call, when time runs backwards, or after a gap above 8
        // ticks, so no stale pose is blended in.
        if (age < 0f || now < age || now - age > 8f) {
            from = null;
            last = null;
        }
        if (action != state.action || serial != state.serial) {
            from = last;
            start = now;
            blendDuration = state.action == WelveniaDemonBossMotion.IDLE ? 5f : 3f;
        }
        state.blendFrom = from;
        state.blendWeight = from == null ? 1f
                : WelveniaDemonBossMotion.ease((now - start) / blendDuration);
        state.memory = this;
        action = state.action;
        serial = state.serial;
        age = now;
    }

    void remember(float[] pose) {
        last = pose.clone();
    }
}
