/*
 * Holds a per-frame snapshot that extractRenderState fills from the entity. The action timing,
 * phase, story scene and defeat direction drive posing and effects, while blendFrom, blendWeight
 * and motionMemory are set by Memory.prepare for pose blending.
 */
package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.phys.Vec3;

public final class WelveniaLucerinaRenderState extends LivingEntityRenderState {
    public int action;
    public float actionTicks;
    public float actionDuration;
    public float elapsedTicks;
    public float hurtTicks;
    public int phase;
    public boolean illusion;
    public boolean hurt;
    public int storyScene;
    public float storyTick;
    public Vec3 defeatForward = new Vec3(0.0, 0.0, 1.0);
    public float[] blendFrom;
    public float blendWeight = 1.0F;
    public WelveniaLucerinaMotion.Memory motionMemory;
}
