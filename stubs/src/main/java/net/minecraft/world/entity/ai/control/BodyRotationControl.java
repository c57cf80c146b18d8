// Stand-in for the host's net.minecraft.world.entity.ai.control.BodyRotationControl (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

/**
 * Turns the mob's body after its head, as the host does: a moving body faces the mob's yaw; a
 * still one keeps the head within the mob's head turn of it and, once the head has rested 10
 * ticks, comes round to it over the next 10. The stand-in's mobs do not walk, so a still mob's
 * yaw (its look angle) turns with its body.
 */
public class BodyRotationControl {
    private final Mob mob;
    private int headStableTime;
    private float lastStableYHeadRot;

    public BodyRotationControl(Mob mob) {
        this.mob = mob;
    }

    public void clientTick() {
        double dx = mob.getX() - mob.xo;
        double dz = mob.getZ() - mob.zo;
        float maxTurn = mob.getMaxHeadYRot();
        if (dx * dx + dz * dz > 2.5E-7) {
            mob.yBodyRot = mob.getYRot();
            mob.yHeadRot = within(mob.yHeadRot, mob.yBodyRot, maxTurn);
            lastStableYHeadRot = mob.yHeadRot;
            headStableTime = 0;
            return;
        }
        float body = mob.yBodyRot;
        if (Math.abs(mob.yHeadRot - lastStableYHeadRot) > 15.0F) {
            headStableTime = 0;
            lastStableYHeadRot = mob.yHeadRot;
            mob.yBodyRot = within(body, mob.yHeadRot, maxTurn);
        } else if (++headStableTime > 10) {
            float rested = Math.clamp((headStableTime - 10) / 10.0F, 0.0F, 1.0F);
            mob.yBodyRot = within(body, mob.yHeadRot, maxTurn * (1.0F - rested));
        }
        if (mob.yBodyRot != body) mob.setYRot(mob.yBodyRot);
    }

    /** The angle, moved no more than needed to lie within max degrees of target. */
    private static float within(float angle, float target, float max) {
        return target + Math.clamp(Mth.wrapDegrees(angle - target), -max, max);
    }
}
