/*
 * A hostile mob class serving three variants, picked by entity type, which differ in stats, attack
 * range, sounds and drops. Each server AI tick drives a phase machine, IDLE → WINDUP → STRIKE →
 * RECOVER → IDLE, and stores the phase and its countdown in synced entity data so clients can read
 * them. WINDUP locks an aim point and shows particles. STRIKE is a forward dash with a single-hit
 * check for the marsh and scarab kinds, or an area burst at the aim point for the cinder kind. A
 * cooldown must run out before the next windup can start.
 */
package org.welvenia.welvenia;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class WelveniaFrontierMobEntity extends Monster {
    /**
     * Kind codes returned by kind() and passed to attributes().
     */
    public static final int MARSH = 0, CINDER = 1, SCARAB = 2;
    /**
     * Phase codes stored in ACTION.
     */
    public static final int IDLE = 0, WINDUP = 1, STRIKE = 2, RECOVER = 3;
    /**
     * Current phase, synced so clients can read it through action().
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(WelveniaFrontierMobEntity.class, EntityDataSerializers.INT);
    /**
     * Mirrors remaining, clamped at zero at the end of each AI step, and read through
     * actionTicks().
     */
    private static final EntityDataAccessor<Integer> TICKS =
            SynchedEntityData.defineId(WelveniaFrontierMobEntity.class, EntityDataSerializers.INT);

    /**
     * Ticks before a new attack may start; it starts at 35, so a freshly spawned mob waits before
     * its first windup, and it counts down even while the mob has no target.
     */
    private int cooldown = 35;
    /**
     * Server-side countdown of the current phase; it is not saved or synced itself, only copied
     * into TICKS.
     */
    private int remaining;
    /**
     * Target position captured when the windup starts; the flame ring and the cinder burst are
     * centred on it.
     */
    private Vec3 aim = Vec3.ZERO;
    /**
     * Horizontal unit vector from the mob toward aim, used as the dash heading and the centre of
     * the hit cone.
     */
    private Vec3 direction = Vec3.ZERO;
    /**
     * Ensures a dash deals damage at most once.
     */
    private boolean struck;

    public WelveniaFrontierMobEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        setCanPickUpLoot(false);
    }

    /**
     * Any entity type other than the marsh or cinder registrations falls through to SCARAB.
     */
    public int kind() {
        return getType() == Welvenia.MARSH_STALKER_ENTITY.get() ? MARSH
                : getType() == Welvenia.CINDER_ACOLYTE_ENTITY.get() ? CINDER : SCARAB;
    }

    /**
     * Per-kind stats; for example, SCARAB gets 70 health, 10 armor and 0.45 knockback resistance,
     * while the other kinds get none.
     */
    public static AttributeSupplier.Builder attributes(int kind) {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, kind == MARSH ? 32.0 : kind == CINDER ? 44.0 : 70.0)
                .add(Attributes.ATTACK_DAMAGE, kind == MARSH ? 5.0 : kind == CINDER ? 6.0 : 8.0)
                .add(Attributes.MOVEMENT_SPEED, kind == MARSH ? 0.28 : kind == CINDER ? 0.23 : 0.24)
                .add(Attributes.ARMOR, kind == MARSH ? 2.0 : kind == CINDER ? 3.0 : 10.0)
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, kind == SCARAB ? 0.45 : 0.0);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, IDLE);
        builder.define(TICKS, 0);
    }

    @Override protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public int action() { return entityData.get(ACTION); }
    public int actionTicks() { return entityData.get(TICKS); }
    /**
     * Windup length in ticks: 18 for marsh, 28 for cinder, 24 for scarab.
     */
    public int warning() { return kind() == MARSH ? 18 : kind() == CINDER ? 28 : 24; }

    /**
     * Sets the local countdown and both synced values together, and stops pathing so each phase
     * change halts any movement toward the target.
     */
    private void action(int value, int length) {
        remaining = length;
        entityData.set(ACTION, value);
        entityData.set(TICKS, length);
        getNavigation().stop();
    }

    @Override protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        if (cooldown > 0) cooldown--;
        LivingEntity target = getTarget();
        // With no live target, or a creative or spectator player as target, any attack in progress
        // is dropped straight to IDLE.
        if (target == null || !target.isAlive() || target instanceof Player player &&
                (player.isCreative() || player.isSpectator())) {
            if (action() != IDLE) action(IDLE, 0);
            setAggressive(false);
            return;
        }
        setAggressive(true);
        getLookControl().setLookAt(target, 25.0F, 25.0F);

        if (action() == IDLE) {
            // Ranges are squared to match distanceToSqr; cinder's 13 becomes 169.
            double range = kind() == CINDER ? 13.0 : kind() == SCARAB ? 6.0 : 4.5;
            if (cooldown == 0 && distanceToSqr(target) < range * range && hasLineOfSight(target)) {
                aim = target.position();
                direction = aim.subtract(position()).multiply(1.0, 0.0, 1.0).normalize();
                struck = false;
                action(WINDUP, warning());
                level.playSound(null, blockPosition(), kind() == CINDER ? SoundEvents.BLAZE_AMBIENT : SoundEvents.SPIDER_AMBIENT,
                        SoundSource.HOSTILE, 0.65F, kind() == SCARAB ? 0.55F : 1.1F);
            } else if (kind() != CINDER || distanceToSqr(target) > 81.0) {
                getNavigation().moveTo(target, 1.05);
            } else {
                getNavigation().stop();
            }
            return;
        }
        if (action() == WINDUP) {
            getNavigation().stop();
            // Cuts horizontal velocity to 20% each windup tick, so the mob is nearly rooted while
            // it telegraphs.
            setDeltaMovement(getDeltaMovement().multiply(0.2, 1.0, 0.2));
            // Particles appear every third tick. The cinder ring places 14 flames at angle steps
            // of π/7, covering a full circle of radius 1.7, the same radius the burst damages.
            if (remaining % 3 == 0) {
                if (kind() == CINDER) for (int i = 0; i < 14; i++) {
                    double a = Math.PI * i / 7.0;
                    level.sendParticles(ParticleTypes.FLAME, aim.x + Math.cos(a) * 1.7, aim.y + 0.12, aim.z + Math.sin(a) * 1.7,
                            1, 0.0, 0.0, 0.0, 0.0);
                } else level.sendParticles(kind() == MARSH ? ParticleTypes.SPORE_BLOSSOM_AIR : ParticleTypes.CRIT,
                        getX(), getY() + 0.5, getZ(), 4, 0.3, 0.25, 0.3, 0.01);
            }
            // The pre-decrement ends the windup after exactly warning() ticks. Cinder's STRIKE
            // lasts 1 tick and its burst fires at once.
            if (--remaining <= 0) {
                action(STRIKE, kind() == CINDER ? 1 : 8);
                if (kind() == CINDER) burst(level);
            }
        } else if (action() == STRIKE) {
            if (kind() != CINDER) {
                // Hitting a wall sets remaining to 1 so the decrement below ends the dash on this
                // same tick.
                if (horizontalCollision) remaining = 1;
                else setDeltaMovement(direction.scale(kind() == MARSH ? 0.48 : 0.64)
                        .add(0.0, getDeltaMovement().y, 0.0));
                // A hit needs the target inside a cone of about 69.5° either side of the dash
                // heading (dot ≥ 0.35), within √7 ≈ 2.65 blocks for scarab or 2 blocks for marsh,
                // and in line of sight.
                if (!struck && direction.dot(target.position().subtract(position()).multiply(1, 0, 1).normalize()) >= 0.35 &&
                        distanceToSqr(target) < (kind() == SCARAB ? 7 : 4) && hasLineOfSight(target)) {
                    struck = true;
                    target.hurtServer(level, damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
                    if (kind() == MARSH) target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 35, 0), this);
                }
            }
            if (--remaining <= 0) {
                // Stops the dash's horizontal push so the mob does not slide into the recovery.
                setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
                action(RECOVER, kind() == SCARAB ? 30 : 22);
            }
        } else if (--remaining <= 0) {
            action(IDLE, 0);
            cooldown = kind() == CINDER ? 65 : 45;
        }
        // Keeps the synced tick count in step with remaining, never below zero.
        entityData.set(TICKS, Math.max(0, remaining));
    }

    /**
     * Damages each living entity within 1.7 blocks of aim. The 16-block search box around the mob
     * covers an aim point that was taken inside the 13-block attack range.
     */
    private void burst(ServerLevel level) {
        level.sendParticles(ParticleTypes.FLAME, aim.x, aim.y + 0.3, aim.z, 25, 1.0, 0.35, 1.0, 0.035);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 0.65F, 1.2F);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(16.0),
                e -> e != this && e.isAlive() && e.distanceToSqr(aim) < 1.7 * 1.7 &&
                        (!(e instanceof Player player) || !player.isCreative() && !player.isSpectator()))) {
            // Other mobs of this class are spared; ignition for 2 seconds happens only when
            // hurtServer reports that damage was applied.
            if (hasLineOfSight(entity) && !(entity instanceof WelveniaFrontierMobEntity) &&
                    entity.hurtServer(level, damageSources().indirectMagic(this, this), 6.0F)) entity.igniteForSeconds(2.0F);
        }
    }

    @Override protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        // No drop unless the kill was a recent hit, or when WelveniaSkills.isNecromancerSoldier is
        // true for this mob.
        if (!recentlyHit || WelveniaSkills.isNecromancerSoldier(this)) return;
        var item = kind() == MARSH ? Welvenia.REED_FANG
                : kind() == CINDER ? Welvenia.CINDER_EMBER : Welvenia.GILDED_CARAPACE;
        // Drops 1 or 2 of the kind's material, plus a 12% chance of one refined soul crystal.
        spawnAtLocation(level, new ItemStack(item.get(), 1 + random.nextInt(2)));
        if (random.nextFloat() < 0.12F) spawnAtLocation(level, new ItemStack(Welvenia.REFINED_SOUL_CRYSTAL.get()));
    }

    /**
     * Experience value per kind: 24 marsh, 38 cinder, 55 scarab.
     */
    public int getRewardExp() { return kind() == MARSH ? 24 : kind() == CINDER ? 38 : 55; }
    @Override protected SoundEvent getAmbientSound() { return kind() == CINDER ? SoundEvents.BLAZE_AMBIENT : SoundEvents.SPIDER_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return kind() == CINDER ? SoundEvents.BLAZE_HURT : SoundEvents.SPIDER_HURT; }
    @Override protected SoundEvent getDeathSound() { return kind() == CINDER ? SoundEvents.BLAZE_DEATH : SoundEvents.SPIDER_DEATH; }
}
