/*
 * A thrown bomb built on a dropped-item entity that can't be picked up, never expires, takes no
 * damage and isn't saved with the world. On each server tick it looks up its owner by UUID and
 * vanishes if that owner isn't a living entity in this level. Otherwise it counts its fuse down,
 * smokes in the last eight ticks, then hurts and pushes nearby players before removing itself.
 * setCombatOwner must be called before the first server tick, since a null owner discards the bomb
 * at once.
 */
package org.welvenia.welvenia;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WelveniaGrukBombEntity extends ItemEntity {
    /**
     * Defaults that apply when configureBomb is never called.
     */
    private int fuseTicks = 42;
    private float blastDamage = 9.0F;
    private double blastRadius = 3.25D;
    private UUID combatOwner;

    public void setCombatOwner(LivingEntity owner) {
        this.combatOwner = owner.getUUID();
    }

    public WelveniaGrukBombEntity(EntityType<? extends ItemEntity> entityType, Level level) {
        super(entityType, level);
        this.setNeverPickUp();
        this.setUnlimitedLifetime();
        this.setInvulnerable(true);
    }

    public void configureBomb(int fuseTicks, float blastDamage, double blastRadius) {
        // Each value is clamped to a floor, so configureBomb(0, 0.5F, 0.2D) yields a 10-tick fuse,
        // 1.0 damage and a 1.0 radius.
        this.fuseTicks = Math.max(10, fuseTicks);
        this.blastDamage = Math.max(1.0F, blastDamage);
        this.blastRadius = Math.max(1.0D, blastRadius);
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // An owner that is dead, gone, or in another level makes the bomb disappear without
        // exploding.
        if (this.combatOwner == null || !(serverLevel.getEntity(this.combatOwner) instanceof LivingEntity owner) || !owner.isAlive()) {
            this.discard();
            return;
        }
        --this.fuseTicks;
        // Smoke shows only while the fuse is between 1 and 8.
        if (this.fuseTicks <= 8 && this.fuseTicks > 0) {
            serverLevel.sendParticles(ParticleTypes.SMOKE, this.getX(), this.getY() + 0.25D, this.getZ(), 2, 0.12D, 0.08D, 0.12D, 0.01D);
        }
        if (this.fuseTicks <= 0) {
            this.explode(serverLevel);
        }
    }

    private void explode(ServerLevel serverLevel) {
        if (this.combatOwner == null || !(serverLevel.getEntity(this.combatOwner) instanceof LivingEntity owner) || !owner.isAlive()) {
            this.discard();
            return;
        }
        Vec3 center = this.position();
        // The inflated box is only a coarse cube; the distance check below trims it to a sphere
        // measured from the bomb's position to each player's position.
        AABB area = this.getBoundingBox().inflate(this.blastRadius);
        for (ServerPlayer player : serverLevel.getEntitiesOfClass(ServerPlayer.class, area)) {
            double distance = player.position().distanceTo(center);
            if (distance > this.blastRadius) {
                continue;
            }
            // Damage falls off to 55% at the edge: with radius 3.25 and distance 1.625, falloff is
            // 1 - 0.5 * 0.45 = 0.775, giving 9 * 0.775 = 6.975, never below 2.
            float falloff = (float) (1.0D - (distance / this.blastRadius) * 0.45D);
            float damage = Math.max(2.0F, this.blastDamage * falloff);
            player.hurtServer(serverLevel, WelveniaEnemyBalance.attributed(this.damageSources().generic(), this, owner), damage);
            Vec3 push = player.position().subtract(center);
            // A player standing on the centre has no direction to normalize, so they take damage
            // but get no knockback.
            if (push.lengthSqr() > 0.001D) {
                Vec3 velocity = push.normalize().scale(0.85D);
                player.push(velocity.x, 0.28D, velocity.z);
            }
        }
        serverLevel.sendParticles(ParticleTypes.EXPLOSION, this.getX(), this.getY() + 0.2D, this.getZ(), 4, 0.45D, 0.25D, 0.45D, 0.02D);
        serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE, this.getX(), this.getY() + 0.35D, this.getZ(), 14, 0.75D, 0.4D, 0.75D, 0.025D);
        this.discard();
    }
}
