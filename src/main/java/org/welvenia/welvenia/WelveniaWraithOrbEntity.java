/*
 * A homing projectile built on an item entity, fired by a combat owner at one player. On each
 * server tick it discards itself if the owner is missing or dead, blends its velocity toward the
 * target's chest, and lets the item-entity tick move it. After the move it checks again for the
 * owner, spawns trail particles, hits a target within 1.05 blocks with damage credited to the
 * owner plus brief slowness, or expires when its tick budget runs out. Without configure it has no
 * target and drifts until its default 70 ticks run out; without setCombatOwner it is discarded on
 * its first server tick.
 */
package org.welvenia.welvenia;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class WelveniaWraithOrbEntity extends ItemEntity {
    private UUID targetId;
    private UUID combatOwner;
    private float damage = 4.0F;
    private int remainingTicks = 70;
    private double moveSpeed = 0.28D;
    private double turnStrength = 0.17D;

    public void setCombatOwner(LivingEntity entity) {
        combatOwner = entity.getUUID();
    }

    /**
     * Returning false keeps the orb out of saved chunk data, so it never survives a world reload.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    public WelveniaWraithOrbEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        this.configureVisualEntity();
    }

    /**
     * Turns off gravity, pickup, the item despawn timer and damage, so remainingTicks alone
     * decides how long the orb lives.
     */
    private void configureVisualEntity() {
        this.setNoGravity(true);
        this.setNeverPickUp();
        this.setUnlimitedLifetime();
        this.setInvulnerable(true);
    }

    /**
     * Each value is clamped: damage is at least 0.5, lifetime at least 8 ticks, speed at least
     * 0.08, and turn strength stays within 0.02 to 0.45, so a turn of 0.9 becomes 0.45.
     */
    public void configure(UUID targetId, float damage, int lifetime, double moveSpeed, double turnStrength) {
        this.targetId = targetId;
        this.damage = Math.max(0.5F, damage);
        this.remainingTicks = Math.max(8, lifetime);
        this.moveSpeed = Math.max(0.08D, moveSpeed);
        this.turnStrength = Math.max(0.02D, Math.min(0.45D, turnStrength));
    }

    @Override
    public void tick() {
        // These flags are applied again before every tick, so the base item tick runs with gravity
        // off, pickup blocked and no age-out.
        this.setNoGravity(true);
        this.setNeverPickUp();
        this.setUnlimitedLifetime();
        if (this.level() instanceof ServerLevel level) {
            // The owner is looked up by UUID on every tick rather than held as a reference, so an
            // owner that has unloaded resolves to null and ends the orb.
            LivingEntity owner = combatOwner == null ? null : level.getEntity(combatOwner) instanceof LivingEntity living
                    ? living
                    : null;
            if (owner == null || !owner.isAlive()) {
                this.discard();
                return;
            }

            // Steer toward the target's chest, blending the current velocity with the desired direction.
            ServerPlayer target = this.findTarget(level);
            if (target != null && target.isAlive() && !target.isSpectator()) {
                // The aim point is 58% of the target's box height; for a 1.8-block player that is
                // about 1.04 above the feet.
                Vec3 direction = target.position()
                        .add(0.0D, target.getBbHeight() * 0.58D, 0.0D)
                        .subtract(this.position());
                if (direction.lengthSqr() > 0.0001D) {
                    Vec3 desired = direction.normalize().scale(moveSpeed);
                    // The new velocity is old × (1 − turn) + desired × turn; starting from rest
                    // with turn 0.17 and speed 0.28, the first tick gives about 0.048 toward the
                    // target.
                    Vec3 velocity = this.getDeltaMovement()
                            .scale(1.0D - turnStrength)
                            .add(desired.scale(turnStrength));
                    // Blending can never exceed the cruise speed, but if an outside push does, the
                    // length is cut back to moveSpeed.
                    if (velocity.lengthSqr() > moveSpeed * moveSpeed) {
                        velocity = velocity.normalize().scale(moveSpeed);
                    }
                    this.setDeltaMovement(velocity);
                }
            }
        }

        // The base tick moves the orb using the velocity set above; on the client only this step
        // runs.
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) return;
        LivingEntity owner = combatOwner == null ? null : level.getEntity(combatOwner) instanceof LivingEntity living
                ? living
                : null;
        if (owner == null || !owner.isAlive()) {
            this.discard();
            return;
        }
        remainingTicks--;
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, this.getX(), this.getY() + 0.15D, this.getZ(), 2, 0.09D, 0.09D, 0.09D, 0.006D);
        if (this.tickCount % 2 == 0) {
            level.sendParticles(ParticleTypes.SOUL, this.getX(), this.getY() + 0.15D, this.getZ(), 1, 0.12D, 0.12D, 0.12D, 0.003D);
        }

        ServerPlayer target = this.findTarget(level);
        if (target != null && target.isAlive()) {
            Vec3 targetBody = target.position().add(0.0D, target.getBbHeight() * 0.48D, 0.0D);
            // The hit point sits at 48% of the target's height, and 1.1025 is 1.05 squared, giving
            // a hit radius of 1.05 blocks.
            if (this.position().distanceToSqr(targetBody) <= 1.1025D) {
                // Damage is a generic source credited to the owner through
                // WelveniaEnemyBalance.attributed, so the kill is credited to the owner rather
                // than the orb.
                target.hurtServer(level, WelveniaEnemyBalance.attributed(
                                this.damageSources().generic(), this, owner),
                        damage);
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 24, 0, false, false, true));
                level.sendParticles(ParticleTypes.SOUL, target.getX(), target.getY() + 0.9D, target.getZ(), 14, 0.35D, 0.55D, 0.35D, 0.02D);
                this.discard();
                return;
            }
        }

        // Expiry is checked after the hit test, so a hit on the final tick still lands.
        if (remainingTicks <= 0) {
            level.sendParticles(ParticleTypes.POOF, this.getX(), this.getY(), this.getZ(), 6, 0.18D, 0.18D, 0.18D, 0.01D);
            this.discard();
        }
    }

    /**
     * Scans only the players in this level; a target who has left the level or gone offline yields
     * null and the orb just drifts.
     */
    private ServerPlayer findTarget(ServerLevel level) {
        if (targetId == null) return null;
        for (ServerPlayer player : level.players()) {
            if (targetId.equals(player.getUUID())) return player;
        }
        return null;
    }
}
