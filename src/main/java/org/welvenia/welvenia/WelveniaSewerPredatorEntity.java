/*
 * Implements a boss monster whose fight runs on the server in customServerAiStep. Each tick it
 * reapplies attributes, updates the boss bar, checks the one-way switch from phase 1 to phase 2 at
 * half health, and then either advances the running action or picks a new one. The current action,
 * its remaining ticks, its duration and the phase live in synched entity data so clients can
 * animate them, while cooldowns, the last action and lunge state are server-side fields. Actions
 * start through beginAction and are stepped by tickAction, which fires each attack's hit on a
 * fixed counter value and clears the action when the counter runs out. In water, choosing an
 * action and moving go through tickAquaticPredator and swimToward instead of pathfinding.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class WelveniaSewerPredatorEntity extends Monster {
    /**
     * Action ids stored in the ACTION data slot. IDLE means no action is running and lets
     * customServerAiStep choose a new one.
     */
    public static final int IDLE = 0;
    public static final int BITE = 1;
    public static final int CLAW = 2;
    public static final int TAIL_SWEEP = 3;
    public static final int LUNGE = 4;
    public static final int FRENZY = 5;

    /**
     * These slots are synched to clients. ACTION_TICKS counts down from ACTION_DURATION to 0 while
     * an action runs, and PHASE is 1 or 2 and is also written to save data.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(WelveniaSewerPredatorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION_TICKS = SynchedEntityData.defineId(WelveniaSewerPredatorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION_DURATION = SynchedEntityData.defineId(WelveniaSewerPredatorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(WelveniaSewerPredatorEntity.class, EntityDataSerializers.INT);

    /**
     * The boss bar is keyed by this entity's UUID. Players are added and removed as they start and
     * stop tracking the entity, and its progress is set every server tick.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(
            getUUID(),
            Component.translatable("entity.welvenia.sewer_predator"),
            BossEvent.BossBarColor.GREEN,
            BossEvent.BossBarOverlay.PROGRESS
    );
    /**
     * Ticks before a new attack may start. It counts down once per server tick, including while an
     * action runs, and is reset to 9 or 14 when any non-frenzy action ends.
     */
    private int attackCooldown = 24;
    /**
     * A separate gate for the lunge, reset during the last ticks of each lunge.
     */
    private int lungeCooldown = 70;
    /**
     * Id of the last started action. Because of it, BITE, TAIL_SWEEP and LUNGE are never chosen
     * twice in a row, while CLAW may repeat.
     */
    private int lastAttack = -1;
    /**
     * Unit vector fixed when a lunge starts. The dash keeps this heading and does not re-aim.
     */
    private Vec3 lungeDirection = Vec3.ZERO;
    /**
     * Set once the lunge has touched a player, so a lunge deals its damage on at most one tick.
     */
    private boolean lungeHit;

    public WelveniaSewerPredatorEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        setCanPickUpLoot(false);
        setCustomName(Component.translatable("entity.welvenia.sewer_predator"));
        setCustomNameVisible(false);
        setPersistenceRequired();
        // Same value that getRewardExp returns.
        this.xpReward = 280;
        // Sets the attributes and fills health to the new maximum.
        applyBalance(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, IDLE);
        builder.define(ACTION_TICKS, 0);
        // Duration starts at 1 rather than 0, and the getters also floor duration and phase at 1.
        builder.define(ACTION_DURATION, 1);
        builder.define(PHASE, 1);
    }

    /**
     * An attribute the entity type does not have is skipped without error.
     */
    private void setAttribute(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Called from the constructor with true and every server tick with false, so these base values
     * are restored each tick. With false, health is only clamped down to the maximum and never
     * raised.
     */
    private void applyBalance(boolean healToFull) {
        setAttribute(Attributes.MAX_HEALTH, WelveniaBalance.boss("sewer_predator").health());
        setAttribute(Attributes.ATTACK_DAMAGE, 18.0);
        setAttribute(Attributes.ARMOR, 10.0);
        setAttribute(Attributes.MOVEMENT_SPEED, 0.265);
        setAttribute(Attributes.FOLLOW_RANGE, 52.0);
        setAttribute(Attributes.KNOCKBACK_RESISTANCE, 0.94);
        setAttribute(Attributes.STEP_HEIGHT, 1.25);
        if (healToFull) {
            setHealth(getMaxHealth());
        } else if (getHealth() > getMaxHealth()) {
            setHealth(getMaxHealth());
        }
    }

    @Override
    public boolean canBreatheUnderwater() {
        return true;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    protected void registerGoals() {
        // Goals cover only idle behaviour and targeting. Attacks and chasing are driven by
        // customServerAiStep.
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.75));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 24.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Retaliation outranks picking the nearest player.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossEvent.removePlayer(player);
    }

    @Override
    public boolean removeWhenFarAway(double distanceSqr) {
        return false;
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only the phase is saved. After loading, the action and both cooldowns start again from
        // their defaults.
        output.putInt("Phase", getPredatorPhase());
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing key loads as phase 1.
        entityData.set(PHASE, input.getIntOr("Phase", 1));
    }

    public int getPredatorAction() {
        return entityData.get(ACTION);
    }

    public int getPredatorActionTicks() {
        return entityData.get(ACTION_TICKS);
    }

    public int getPredatorActionDuration() {
        return Math.max(1, entityData.get(ACTION_DURATION));
    }

    public int getPredatorPhase() {
        return Math.max(1, entityData.get(PHASE));
    }

    /**
     * Starts the counter at duration and stops navigation, and tickAction decrements the counter
     * from the next tick on. Example: a 20-tick bite sees before go from 20 down to 1 and is
     * cleared on the tick where before is 1.
     */
    private void beginAction(int action, int duration) {
        entityData.set(ACTION, action);
        entityData.set(ACTION_DURATION, duration);
        entityData.set(ACTION_TICKS, duration);
        getNavigation().stop();
        lastAttack = action;
    }

    private void clearAction() {
        entityData.set(ACTION, IDLE);
        entityData.set(ACTION_DURATION, 1);
        entityData.set(ACTION_TICKS, 0);
    }

    private boolean validPlayer(LivingEntity entity) {
        // Dead, creative and spectator players make the AI stand down and are skipped by every
        // hit.
        return entity instanceof Player player && player.isAlive() && !player.isCreative() && !player.isSpectator();
    }

    private void face(LivingEntity target) {
        getLookControl().setLookAt(target, 80.0F, 50.0F);
    }

    /**
     * Compares horizontal directions only and is true when the cosine between the facing and the
     * direction to the target is at least limit. A limit of 0.10 allows about 84 degrees off-axis,
     * and -0.10 about 96 degrees, so a claw reaches slightly behind the flanks.
     */
    private boolean inFront(LivingEntity target, double limit) {
        Vec3 look = getLookAngle().multiply(1.0, 0.0, 1.0);
        Vec3 toTarget = target.position().subtract(position()).multiply(1.0, 0.0, 1.0);
        // A target straight above or below, or a facing with no horizontal part, counts as in
        // front.
        if (look.lengthSqr() < 0.001 || toTarget.lengthSqr() < 0.001) {
            return true;
        }
        return look.normalize().dot(toTarget.normalize()) >= limit;
    }

    /**
     * Pushes horizontally away from the predator by strength and upward by lift. A target at the
     * same x and z gets no push at all.
     */
    private void shove(LivingEntity target, double strength, double lift) {
        Vec3 away = target.position().subtract(position()).multiply(1.0, 0.0, 1.0);
        if (away.lengthSqr() < 0.001) {
            return;
        }
        Vec3 direction = away.normalize();
        target.push(direction.x * strength, lift, direction.z * strength);
    }

    private void wetBurst(ServerLevel level, int count, double scatter) {
        // The dust colour switches with the phase. The splash count is a third of count but never
        // below 4.
        level.sendParticles(
                new DustParticleOptions(getPredatorPhase() >= 2 ? 0x91B83B : 0x315C4A, 1.35F),
                getX(), getY() + 1.6, getZ(), count, scatter, 0.8, scatter, 0.025
        );
        level.sendParticles(
                ParticleTypes.SPLASH,
                getX(), getY() + 0.4, getZ(),
                Math.max(4, count / 3), scatter, 0.25, scatter, 0.08
        );
    }

    private boolean aquaticMode() {
        return isInWater();
    }

    /**
     * Steers velocity toward a point at 35% of the target's height. Horizontal speed is the
     * direction times speed, and vertical speed is the raw height difference times
     * verticalStrength, clamped to ±0.18. For example, a target 3 blocks above with strength 0.10
     * gives 0.3, which is clamped to 0.18.
     */
    private void swimToward(LivingEntity target, double speed, double verticalStrength) {
        Vec3 to = target.position().add(0.0, target.getBbHeight() * 0.35, 0.0).subtract(position());
        if (to.lengthSqr() < 0.0001) {
            return;
        }

        Vec3 dir = to.normalize();
        Vec3 desired = new Vec3(
                dir.x * speed,
                Mth.clamp(to.y * verticalStrength, -0.18, 0.18),
                dir.z * speed
        );

        // Blends 72% of the old velocity with 58% of the desired one, which smooths turns in
        // water.
        setDeltaMovement(getDeltaMovement().scale(0.72).add(desired.scale(0.58)));
        // atan2 gives the angle from the x axis, and subtracting 90 converts it to Minecraft yaw.
        // Body and head are snapped to the same value.
        setYRot((float)(Mth.atan2(dir.z, dir.x) * (180.0 / Math.PI)) - 90.0F);
        yBodyRot = getYRot();
        yHeadRot = getYRot();
    }

    /**
     * Water version of the attack choice, using squared distances. A bite needs about 4.9 blocks
     * (24). A tail sweep needs about 6.6 (44) and a target that is not in front. A lunge needs 4.2
     * to 12.2 blocks plus its own cooldown. A claw needs about 7.6 (58). If no attack starts, the
     * predator swims toward the target.
     */
    private boolean tickAquaticPredator(ServerLevel level, LivingEntity target, double distance) {
        // Pathfinding is stopped because swimToward sets the movement directly.
        getNavigation().stop();
        double speed = getPredatorPhase() >= 2 ? 0.36 : 0.31;

        if (attackCooldown <= 0) {
            if (distance <= 24.0 && lastAttack != BITE) {
                beginAction(BITE, getPredatorPhase() >= 2 ? 16 : 20);
                return true;
            }

            if (distance <= 44.0 && !inFront(target, 0.10) && lastAttack != TAIL_SWEEP) {
                beginAction(TAIL_SWEEP, getPredatorPhase() >= 2 ? 22 : 26);
                return true;
            }

            if (lungeCooldown <= 0 && distance >= 18.0 && distance <= 150.0 && lastAttack != LUNGE) {
                Vec3 to = target.position().add(0.0, target.getBbHeight() * 0.30, 0.0).subtract(position());
                // Aims at 30% of the target's height, so the heading includes a vertical part. A
                // target at the predator's exact position falls back to +z.
                lungeDirection = to.lengthSqr() < 0.001 ? new Vec3(0.0, 0.0, 1.0) : to.normalize();
                lungeHit = false;
                beginAction(LUNGE, getPredatorPhase() >= 2 ? 18 : 22);
                level.playSound(null, blockPosition(), SoundEvents.DOLPHIN_SPLASH, SoundSource.HOSTILE, 1.1F, 0.72F);
                return true;
            }

            if (distance <= 58.0) {
                beginAction(CLAW, getPredatorPhase() >= 2 ? 18 : 22);
                return true;
            }
        }

        swimToward(target, speed, 0.10);

        if (tickCount % 4 == 0) {
            level.sendParticles(ParticleTypes.BUBBLE, getX(), getY() + 0.4, getZ(), 5, 0.6, 0.2, 0.6, 0.01);
            level.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 0.25, getZ(), 2, 0.45, 0.1, 0.45, 0.01);
        }

        return true;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Reapplied each tick so health follows the balance value and never sits above the
        // maximum.
        applyBalance(false);

        if (aquaticMode()) {
            setAirSupply(getMaxAirSupply());
        }

        // Max health is floored at 1 so the division cannot be by zero, and the progress is
        // clamped to 0..1.
        bossEvent.setProgress(Math.max(0.0F, Math.min(1.0F, getHealth() / Math.max(1.0F, getMaxHealth()))));

        // One-way switch, since phase is only ever raised to 2 here. It replaces any running
        // action with a 46-tick frenzy and returns before the cooldowns tick or any action is
        // stepped.
        if (getPredatorPhase() == 1 && getHealth() <= getMaxHealth() * 0.50F) {
            entityData.set(PHASE, 2);
            applyBalance(false);
            beginAction(FRENZY, 46);
            wetBurst(level, 85, 2.6);
            level.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.4F, 0.55F);
            // This counts down during the frenzy itself, so it reaches 0 before the frenzy's 46
            // ticks end.
            attackCooldown = 28;
            return;
        }

        // Both cooldowns count down even while an action is running.
        if (attackCooldown > 0) attackCooldown--;
        if (lungeCooldown > 0) lungeCooldown--;

        int action = getPredatorAction();
        LivingEntity target = getTarget();

        // A running action is stepped to its end even if the target is gone. An invalid target
        // only stops the predator from turning toward it.
        if (action != IDLE) {
            tickAction(level, target, action);
            return;
        }

        // With no valid player target, the predator stands down and leaves movement to the stroll
        // goals.
        if (!validPlayer(target)) {
            setAggressive(false);
            return;
        }

        setAggressive(true);
        face(target);
        // Squared distance, so every threshold below is in squared blocks.
        double distance = distanceToSqr(target);

        if (aquaticMode()) {
            tickAquaticPredator(level, target, distance);
            return;
        }

        if (attackCooldown <= 0) {
            // Land choice in priority order: a tail sweep within about 5.9 blocks at a target not
            // in front, a bite within about 5.1, then a claw within about 6.9. Otherwise the
            // predator paths toward the target, faster in phase 2.
            if (distance <= 35.0 && !inFront(target, 0.15) && lastAttack != TAIL_SWEEP) {
                beginAction(TAIL_SWEEP, getPredatorPhase() >= 2 ? 25 : 29);
                return;
            }
            if (distance <= 26.0 && lastAttack != BITE) {
                beginAction(BITE, getPredatorPhase() >= 2 ? 18 : 22);
                return;
            }
            if (distance <= 48.0) {
                beginAction(CLAW, getPredatorPhase() >= 2 ? 20 : 24);
                return;
            }
        }

        getNavigation().moveTo(target, getPredatorPhase() >= 2 ? 1.32 : 1.10);
    }

    /**
     * Steps one tick of the running action. before is the counter at entry and elapsed is the
     * number of ticks since the start, so in a 22-tick claw the hit on before 9 lands at elapsed
     * 13. Hits fire on fixed counter values, so the shorter phase-2 durations bring each hit
     * earlier.
     */
    private void tickAction(ServerLevel level, LivingEntity target, int action) {
        int before = getPredatorActionTicks();
        int elapsed = getPredatorActionDuration() - before;
        entityData.set(ACTION_TICKS, Math.max(0, before - 1));
        getNavigation().stop();

        // The tail sweep and the lunge keep their heading instead of turning to the target.
        if (validPlayer(target) && action != TAIL_SWEEP && action != LUNGE) {
            face(target);
        }

        if (action == BITE) {
            // Small bursts at elapsed 2 and 5, and the bite lands when 7 ticks remain.
            if (elapsed == 2 || elapsed == 5) {
                wetBurst(level, 7, 0.8);
            }
            if (before == 7) {
                performBite(level);
            }
        } else if (action == CLAW) {
            if (before == 9) {
                performClaw(level);
            }
        } else if (action == TAIL_SWEEP) {
            if (before == 11) {
                performTail(level);
            }
        } else if (action == LUNGE) {
            tickLunge(level, elapsed, before);
        } else if (action == FRENZY) {
            // The frenzy only sprays particles every fifth tick, starting on its first tick.
            if (elapsed % 5 == 0) {
                wetBurst(level, 12, 1.8);
            }
        }

        // The last tick is the one entered with before 1. The frenzy leaves attackCooldown
        // untouched.
        if (before <= 1) {
            if (action != FRENZY) {
                attackCooldown = getPredatorPhase() >= 2 ? 9 : 14;
            }
            clearAction();
        }
    }

    /**
     * Hits every valid player within about 5.7 blocks (squared 32) who is in front, chosen from a
     * box grown by 5.2 around the predator. Damage is 18, or 22 in phase 2.
     */
    private void performBite(ServerLevel level) {
        level.playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 1.15F, aquaticMode() ? 0.62F : 0.7F);
        wetBurst(level, 26, 1.4);

        float damage = getPredatorPhase() >= 2 ? 22.0F : 18.0F;

        for (Player player : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(5.2), this::validPlayer)) {
            if (distanceToSqr(player) <= 32.0 && inFront(player, 0.18)) {
                if (player.hurtServer(level, damageSources().mobAttack(this), damage)) {
                    shove(player, 1.15, 0.24);

                    // In water, a successful bite first shoves the player away at 1.15 and then
                    // pulls back toward the predator at 0.65, so the net horizontal push away is
                    // about 0.5. It also adds Poison for 50 ticks at amplifier 0.
                    if (aquaticMode()) {
                        Vec3 to = position().subtract(player.position()).multiply(1.0, 0.0, 1.0);
                        if (to.lengthSqr() > 0.001) {
                            Vec3 dir = to.normalize();
                            player.push(dir.x * 0.65, 0.10, dir.z * 0.65);
                        }
                        player.addEffect(new MobEffectInstance(MobEffects.POISON, 50, 0));
                    }
                }
            }
        }
    }

    /**
     * A wide swing that reaches about 7.1 blocks (squared 50) and up to about 96 degrees off the
     * facing. Damage is 15, or 18 in phase 2.
     */
    private void performClaw(ServerLevel level) {
        level.playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 1.05F, 0.82F);

        float damage = getPredatorPhase() >= 2 ? 18.0F : 15.0F;

        for (Player player : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(6.4), this::validPlayer)) {
            if (distanceToSqr(player) <= 50.0 && inFront(player, -0.10)) {
                if (player.hurtServer(level, damageSources().mobAttack(this), damage)) {
                    shove(player, 0.85, 0.18);
                }
            }
        }

        level.sendParticles(ParticleTypes.CRIT, getX(), getY() + 1.2, getZ(), 28, 2.3, 1.0, 2.3, 0.05);
    }

    /**
     * Hits in all directions with no facing check, within about 7.6 blocks (squared 58), and
     * throws harder than the bite and the claw.
     */
    private void performTail(ServerLevel level) {
        level.playSound(null, blockPosition(), SoundEvents.RAVAGER_STEP, SoundSource.HOSTILE, 1.25F, 0.52F);

        float damage = getPredatorPhase() >= 2 ? 17.0F : 14.0F;

        for (Player player : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(7.4), this::validPlayer)) {
            if (distanceToSqr(player) <= 58.0) {
                if (player.hurtServer(level, damageSources().mobAttack(this), damage)) {
                    shove(player, 1.75, 0.30);
                }
            }
        }

        wetBurst(level, 38, 2.8);
    }

    /**
     * The first 10 elapsed ticks are a wind-up with bursts at 0, 3, 6 and 9. The dash runs from
     * elapsed 10 to the end, which is 12 ticks of a 22-tick lunge or 8 of an 18-tick one.
     */
    private void tickLunge(ServerLevel level, int elapsed, int before) {
        if (elapsed < 10) {
            if (elapsed % 3 == 0) {
                wetBurst(level, 6, 0.9);
            }
            return;
        }

        // In water, velocity keeps 40% of the old value and adds the full lunge heading, vertical
        // part included.
        if (aquaticMode()) {
            double speed = getPredatorPhase() >= 2 ? 0.76 : 0.66;
            setDeltaMovement(getDeltaMovement().scale(0.40).add(lungeDirection.scale(speed)));

            if (tickCount % 2 == 0) {
                level.sendParticles(ParticleTypes.BUBBLE, getX(), getY() + 0.45, getZ(), 10, 0.8, 0.35, 0.8, 0.01);
                level.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 0.30, getZ(), 10, 1.0, 0.2, 1.0, 0.05);
            }

            if (!lungeHit) {
                // Every valid player in the box on the first contact tick takes the hit, and
                // lungeHit then stops later ticks from hitting again.
                for (Player player : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.8), this::validPlayer)) {
                    lungeHit = true;
                    float damage = getPredatorPhase() >= 2 ? 24.0F : 20.0F;
                    if (player.hurtServer(level, damageSources().mobAttack(this), damage)) {
                        // The water lunge drags the victim toward the predator instead of throwing
                        // it away.
                        Vec3 to = position().subtract(player.position()).multiply(1.0, 0.0, 1.0);
                        if (to.lengthSqr() > 0.001) {
                            Vec3 dir = to.normalize();
                            player.push(dir.x * 1.25, 0.10, dir.z * 1.25);
                        }
                    }
                }
            }

            // Runs on each of the last three ticks, and the cooldown counts down from 34 or 46
            // once the lunge clears.
            if (before <= 3) {
                lungeCooldown = getPredatorPhase() >= 2 ? 34 : 46;
            }

            return;
        }

        // On land, horizontal speed is set outright and the existing vertical motion is kept.
        double speed = getPredatorPhase() >= 2 ? 1.34 : 1.13;
        setDeltaMovement(lungeDirection.x * speed, getDeltaMovement().y, lungeDirection.z * speed);

        if (tickCount % 2 == 0) {
            level.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 0.25, getZ(), 11, 1.2, 0.18, 1.2, 0.08);
        }

        if (!lungeHit) {
            for (Player player : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.2), this::validPlayer)) {
                lungeHit = true;
                float damage = getPredatorPhase() >= 2 ? 24.0F : 20.0F;
                if (player.hurtServer(level, damageSources().mobAttack(this), damage)) {
                    shove(player, 1.85, 0.36);
                }
            }
        }

        // Hitting a wall zeroes movement for this tick only, because the next dash tick sets the
        // speed again.
        if (horizontalCollision) {
            setDeltaMovement(Vec3.ZERO);
            level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.5, getZ(), 30, 1.8, 0.8, 1.8, 0.06);
        }

        // Land lunges get a longer cooldown than water lunges.
        if (before <= 3) {
            lungeCooldown = getPredatorPhase() >= 2 ? 46 : 64;
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean hurt = super.hurtServer(level, source, amount);
        if (hurt) {
            level.sendParticles(new DustParticleOptions(0x315C4A, 1.0F), getX(), getY() + 1.3, getZ(), 7, 1.0, 0.7, 1.0, 0.025);
            // Each damaging hit from a valid player retargets the predator to that player,
            // overriding the target chosen by the goals.
            if (source.getEntity() instanceof LivingEntity living && validPlayer(living)) {
                setTarget(living);
            }
        }
        return hurt;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHitPlayer) {
        super.dropCustomDeathLoot(level, source, recentlyHitPlayer);
        // nextInt(5) gives 0 to 4, so 4 to 8 slime balls drop, and 3 to 6 shards.
        spawnAtLocation(level, new ItemStack(Items.SLIME_BALL, 4 + random.nextInt(5)));
        spawnAtLocation(level, new ItemStack(Items.PRISMARINE_SHARD, 3 + random.nextInt(4)));
        wetBurst(level, 65, 2.8);
    }

    public int getRewardExp() {
        return 280;
    }

    /**
     * Places a fresh boss 12 blocks ahead of the player on the horizontal plane, at the player's
     * Y. It is turned to face back toward the player and is already targeting it. A player looking
     * straight up or down has no horizontal look direction, so +z is used instead.
     */
    public static WelveniaSewerPredatorEntity spawnTest(ServerPlayer player) {
        ServerLevel level = player.level();

        Vec3 flatLook = new Vec3(player.getLookAngle().x, 0.0, player.getLookAngle().z);
        Vec3 direction = flatLook.lengthSqr() < 0.001 ? new Vec3(0.0, 0.0, 1.0) : flatLook.normalize();
        Vec3 position = player.position().add(direction.scale(12.0));

        WelveniaSewerPredatorEntity predator = new WelveniaSewerPredatorEntity(Welvenia.SEWER_PREDATOR_ENTITY.get(), level);
        predator.setPos(position.x, player.getY(), position.z);
        predator.setYRot(player.getYRot() + 180.0F);
        predator.setPersistenceRequired();
        predator.setTarget(player);
        level.addFreshEntity(predator);

        // A 36-tick frenzy opens the fight. It also sets lastAttack to FRENZY, so no attack is
        // blocked as a repeat.
        predator.beginAction(FRENZY, 36);
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("BOSS | 수로의 포식자")
                .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD)));
        return predator;
    }
}
