// Stand-in for the host's net.minecraft.world.entity.projectile.ThrowableProjectile (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/** A thrown projectile: each tick it looks for a hit along its motion, moves, then applies gravity and drag. */
public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) {
        this(type, level);
        setPos(x, y, z);
    }

    @Override
    protected double getDefaultGravity() { return 0.03; }

    protected float getAirDrag() { return 0.99F; }

    @Override
    public void tick() {
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        Vec3 next = hit.getType() != HitResult.Type.MISS ? hit.getLocation() : position().add(getDeltaMovement());
        setPos(next);
        updateRotation();
        super.tick();
        if (hit.getType() != HitResult.Type.MISS && isAlive() && !EventHooks.onProjectileImpact(this, hit)) {
            hitTargetOrDeflectSelf(hit);
        }
        if (isAlive()) {
            Vec3 motion = getDeltaMovement().scale(getAirDrag());
            setDeltaMovement(motion.x, motion.y - getGravity(), motion.z);
        }
    }
}
