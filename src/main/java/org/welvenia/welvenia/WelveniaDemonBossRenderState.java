/*
 * Per-frame snapshot that the boss and relic renderers fill from their entities and the boss model
 * reads. It holds the motion number, serial and timing, the phase, story scene and time, the
 * facing and cast vectors taken relative to the entity, and blending data for motion transitions.
 */
package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.phys.Vec3;

public final class WelveniaDemonBossRenderState extends LivingEntityRenderState {
    public int profile;
    public int action;
    public int serial;
    public int duration;
    public int phase = 1;
    public int relicType;

    public int storyScene;
    public float storyTick;

    public Vec3 forward = new Vec3(0, 0, 1);
    public Vec3 castOrigin = Vec3.ZERO;
    public Vec3 castCenter = Vec3.ZERO;
    public Vec3 castDirection = new Vec3(0, 0, 1);
    public float elapsedTicks;
    public float hurtTicks;

    public float blendWeight = 1f;
    public float[] blendFrom;
    public WelveniaDemonBossMotionMemory memory;
}
