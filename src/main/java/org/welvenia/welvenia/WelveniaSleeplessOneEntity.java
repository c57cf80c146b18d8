/*
 * Runs a boss monster whose server AI is a small state machine of timed actions (rake, leap, mist,
 * illusion, frenzy), kept in synced entity data so clients can read the current action and its
 * progress. customServerAiStep counts down cooldowns, picks an action while idle and a valid
 * player is targeted, then hands every later tick to tickAction until the countdown ends and
 * clearAction returns to idle. Hits and mist pulses fill a per-player drowsiness counter that
 * blinds and slows a player on reaching five. Falling to 40% health sets a saved enraged flag that
 * shortens timings and raises damage. The illusion action spawns short-lived echo copies of this
 * same class, which take a separate tick path and vanish on any hit.
 */
package org.welvenia.welvenia;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * One class serves both the real boss and its illusion echoes; DATA_ECHO tells them apart, and
 * echoes skip the boss bar, saving, loot and experience.
 */
public final class WelveniaSleeplessOneEntity extends Monster {
    /**
     * Action ids stored in DATA_ACTION; 0 means nothing is running, and a new action is only
     * chosen while the value is 0.
     */
    public static final int ACTION_IDLE = 0;
    public static final int ACTION_RAKE = 1;
    public static final int ACTION_LEAP = 2;
    public static final int ACTION_MIST = 3;
    public static final int ACTION_ILLUSION = 4;
    public static final int ACTION_FRENZY = 5;

    /**
     * Synced so clients can read the action. DATA_ACTION_TICKS counts down the ticks left and
     * DATA_ACTION_DURATION keeps the starting length, so elapsed ticks are duration minus
     * remaining.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION =
            SynchedEntityData.defineId(WelveniaSleeplessOneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ACTION_TICKS =
            SynchedEntityData.defineId(WelveniaSleeplessOneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ACTION_DURATION =
            SynchedEntityData.defineId(WelveniaSleeplessOneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_ENRAGED =
            SynchedEntityData.defineId(WelveniaSleeplessOneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_ECHO =
            SynchedEntityData.defineId(WelveniaSleeplessOneEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Experience reported by getRewardExp for the real boss; echoes report 0.
     */
    private static final int REWARD_EXP = 112;

    private final ServerBossEvent bossEvent;
    /**
     * Drowsiness per player UUID, held between 1 and 5 once set; it lives only in memory because
     * addAdditionalSaveData writes just the enraged flag.
     */
    private final Map<UUID, Integer> drowsiness = new HashMap<>();

    /**
     * Cooldowns in ticks. A move can start only once its value is 0 or less, so these starting
     * values hold back each move for a while after spawning.
     */
    private int attackCooldown = 18;
    private int leapCooldown = 42;
    private int mistCooldown = 84;
    private int illusionCooldown = 120;
    /**
     * Captured once when a leap begins and reused every tick, so the leap keeps its course even if
     * the target moves.
     */
    private Vec3 leapDirection = Vec3.ZERO;
    /**
     * Set on the first leap tick that finds a player in reach, so the leap damages only on that
     * tick; beginAction clears it.
     */
    private boolean actionHit;
    /**
     * Echo lifetime countdown in ticks; setEcho overwrites it with a value from 46 to 57.
     */
    private int echoLife = 52;

    public WelveniaSleeplessOneEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // The bar is keyed by this entity's UUID; players are added to it only when they start
        // seeing a non-echo entity.
        this.bossEvent = new ServerBossEvent(
                this.getUUID(),
                Component.translatable("entity.welvenia.sleepless_one"),
                BossEvent.BossBarColor.PURPLE,
                BossEvent.BossBarOverlay.PROGRESS
        );
        this.setCanPickUpLoot(false);
        this.setCustomName(Component.translatable("entity.welvenia.sleepless_one"));
        this.setCustomNameVisible(false);
        this.setPersistenceRequired();
        // A full heal here makes a new boss start at whatever maximum health the balance values
        // give.
        this.applyBalance(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTION, ACTION_IDLE);
        builder.define(DATA_ACTION_TICKS, 0);
        // Duration starts at 1, the same value clearAction restores, so the idle state looks alike
        // before and after an action.
        builder.define(DATA_ACTION_DURATION, 1);
        builder.define(DATA_ENRAGED, false);
        builder.define(DATA_ECHO, false);
    }

    /**
     * Sets the base value only when this entity type has the attribute; otherwise the call is
     * skipped silently.
     */
    private void attribute(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, double value) {
        var instance = this.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Runs from the constructor and on every server AI step, so the health value from
     * WelveniaBalance is applied again each tick. Without a full heal, health is only pulled down
     * when it exceeds a lowered maximum, e.g. 280 health under a new maximum of 250 becomes 250.
     */
    private void applyBalance(boolean fullHeal) {
        var balance = WelveniaBalance.boss("sleepless_one");
        attribute(Attributes.MAX_HEALTH, balance.health());
        attribute(Attributes.ATTACK_DAMAGE, 10.0D);
        attribute(Attributes.ARMOR, 5.0D);
        attribute(Attributes.MOVEMENT_SPEED, 0.29D);
        attribute(Attributes.FOLLOW_RANGE, 44.0D);
        attribute(Attributes.KNOCKBACK_RESISTANCE, 0.62D);
        attribute(Attributes.STEP_HEIGHT, 1.2D);
        if (fullHeal) {
            this.setHealth(this.getMaxHealth());
        } else if (this.getHealth() > this.getMaxHealth()) {
            this.setHealth(this.getMaxHealth());
        }
    }

    @Override
    protected void registerGoals() {
        // Only roaming and looking goals are registered; chasing and attacks come from
        // customServerAiStep.
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.78D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 22.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void startSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Echoes stay off the boss bar; stopSeenByPlayer uses the same test so adds and removals
        // match.
        if (!this.isEcho()) {
            this.bossEvent.addPlayer(player);
        }
    }

    @Override
    public void stopSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
        super.stopSeenByPlayer(player);
        if (!this.isEcho()) {
            this.bossEvent.removePlayer(player);
        }
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // Distance-based despawning never removes this entity.
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Echoes are short-lived and are not written to disk.
        return !this.isEcho() && super.shouldBeSaved();
    }

    public int getSleeplessAction() {
        return this.entityData.get(DATA_ACTION);
    }

    public int getSleeplessActionTicks() {
        return this.entityData.get(DATA_ACTION_TICKS);
    }

    public int getSleeplessActionDuration() {
        // Clamped to at least 1 so elapsed and progress values built from it stay in range even if
        // the synced value is 0.
        return Math.max(1, this.entityData.get(DATA_ACTION_DURATION));
    }

    public boolean isSleeplessEnraged() {
        return this.entityData.get(DATA_ENRAGED);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Only the enraged flag is saved; the current action, cooldowns and drowsiness start fresh
        // after a reload.
        super.addAdditionalSaveData(output);
        output.putBoolean("Enraged", this.isSleeplessEnraged());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Restoring the flag keeps the 40% health check in customServerAiStep from firing the
        // frenzy again after loading.
        this.entityData.set(DATA_ENRAGED, input.getBooleanOr("Enraged", false));
    }

    public boolean isEcho() {
        return this.entityData.get(DATA_ECHO);
    }

    public int getRewardExp() {
        return this.isEcho() ? 0 : REWARD_EXP;
    }

    /**
     * Echoes are built by the normal constructor, which fills health; this caps it at 1, and
     * hurtServer removes an echo on any hit anyway.
     */
    private void setEcho(boolean echo) {
        this.entityData.set(DATA_ECHO, echo);
        if (echo) {
            this.echoLife = 46 + this.random.nextInt(12);
            this.setCustomNameVisible(false);
            this.setHealth(Math.min(this.getHealth(), 1.0F));
        }
    }

    /**
     * Stopping navigation keeps the boss in place while the action plays, and clearing actionHit
     * lets a new leap land a hit again.
     */
    private void beginAction(int action, int ticks) {
        this.entityData.set(DATA_ACTION, action);
        this.entityData.set(DATA_ACTION_TICKS, ticks);
        this.entityData.set(DATA_ACTION_DURATION, Math.max(1, ticks));
        this.getNavigation().stop();
        this.actionHit = false;
    }

    private void clearAction() {
        this.entityData.set(DATA_ACTION, ACTION_IDLE);
        this.entityData.set(DATA_ACTION_TICKS, 0);
        this.entityData.set(DATA_ACTION_DURATION, 1);
    }

    private boolean validTarget(LivingEntity entity) {
        // A null argument fails the instanceof test, so callers can pass getTarget() directly.
        return entity instanceof Player player && player.isAlive() && !player.isCreative() && !player.isSpectator();
    }

    private void face(LivingEntity target) {
        this.getLookControl().setLookAt(target, 85.0F, 50.0F);
    }

    /**
     * Compares the horizontal facing with the horizontal direction to the target by the dot
     * product of unit vectors. A threshold of -0.12 accepts targets within about 97 degrees to
     * either side; if either vector is near zero, as with a target straight above, the target
     * counts as in front.
     */
    private boolean inFront(LivingEntity target, double threshold) {
        Vec3 facing = this.getLookAngle().multiply(1.0D, 0.0D, 1.0D);
        Vec3 offset = target.position().subtract(this.position()).multiply(1.0D, 0.0D, 1.0D);
        if (facing.lengthSqr() < 0.001D || offset.lengthSqr() < 0.001D) {
            return true;
        }
        return facing.normalize().dot(offset.normalize()) >= threshold;
    }

    private void nightmareBurst(ServerLevel level, int amount, double radius) {
        // Particle colour depends on the enraged flag. The second call sends at least 4 particles,
        // e.g. an amount of 8 gives 8 / 3 = 2, raised to 4, while 70 gives 23.
        level.sendParticles(new DustParticleOptions(this.isSleeplessEnraged() ? 0xA777E8 : 0x685083, 1.15F),
                this.getX(), this.getY() + 1.15D, this.getZ(), amount, radius, 0.75D, radius, 0.025D);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, this.getX(), this.getY() + 0.95D, this.getZ(),
                Math.max(4, amount / 3), radius, 0.6D, radius, 0.02D);
    }

    /**
     * Adds at least 1 and caps at 5. Example: a player at 3 hit by a leap (amount 2) reaches 5, so
     * the marker particles and the burst both fire, blindness lasts 24 ticks, velocity drops to
     * 22%, and the counter falls back to 1.
     */
    private void addDrowsiness(ServerLevel level, Player player, int amount) {
        int value = Math.min(5, this.drowsiness.getOrDefault(player.getUUID(), 0) + Math.max(1, amount));
        this.drowsiness.put(player.getUUID(), value);
        if (value >= 3) {
            level.sendParticles(new DustParticleOptions(0x8F67C7, 0.85F), player.getX(),
                    player.getY() + 1.35D, player.getZ(), 5, 0.28D, 0.32D, 0.28D, 0.01D);
        }
        if (value >= 5) {
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 24, 0));
            player.setDeltaMovement(player.getDeltaMovement().scale(0.22D));
            this.drowsiness.put(player.getUUID(), 1);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, player.getX(), player.getY() + 1.0D, player.getZ(),
                    26, 0.65D, 0.75D, 0.65D, 0.08D);
            level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 0.55F, 0.72F);
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        // Order per tick: super, balance refresh, echo branch with early return, boss bar and
        // ambient particles, enrage check, cooldown countdown, then either the running action or a
        // new choice.
        super.customServerAiStep(level);
        this.applyBalance(false);

        if (this.isEcho()) {
            this.tickEcho(level);
            return;
        }

        // Progress is health over maximum health, clamped to 0..1, with the divisor kept at least
        // 1.
        this.bossEvent.setProgress(Math.max(0.0F, Math.min(1.0F, this.getHealth() / Math.max(1.0F, this.getMaxHealth()))));
        // Ambient dust every 5 ticks when enraged, else every 8. The portal particles also need
        // tickCount % 16 == 0 inside this branch, so they appear every 16 ticks normally and every
        // 80 ticks when enraged.
        if (this.tickCount % (this.isSleeplessEnraged() ? 5 : 8) == 0) {
            double x = this.getX() + (this.random.nextDouble() - 0.5D) * 1.25D;
            double y = this.getY() + 2.35D + this.random.nextDouble() * 1.45D;
            double z = this.getZ() + (this.random.nextDouble() - 0.5D) * 1.25D;
            level.sendParticles(new DustParticleOptions(this.isSleeplessEnraged() ? 0xC26BFF : 0x8F67C7,
                    this.isSleeplessEnraged() ? 1.18F : 0.92F), x, y, z, 2, 0.18D, 0.25D, 0.18D, 0.01D);
            if (this.tickCount % 16 == 0) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, this.getX(), this.getY() + 2.7D, this.getZ(),
                        2, 0.7D, 0.8D, 0.7D, 0.01D);
            }
        }

        // One-time enrage at 40% health, e.g. at 120 or less for a maximum of 300. It replaces any
        // running action with a 38-tick frenzy and returns early, so cooldowns are not counted
        // down this tick; the short cooldowns set here let attacks resume soon after.
        if (!this.isSleeplessEnraged() && this.getHealth() <= this.getMaxHealth() * 0.40F) {
            this.entityData.set(DATA_ENRAGED, true);
            this.applyBalance(false);
            this.beginAction(ACTION_FRENZY, 38);
            this.nightmareBurst(level, 70, 2.2D);
            level.playSound(null, this.blockPosition(), SoundEvents.FOX_SCREECH, SoundSource.HOSTILE, 1.45F, 0.5F);
            this.attackCooldown = 22;
            this.leapCooldown = 20;
            this.mistCooldown = 30;
            this.illusionCooldown = 38;
            return;
        }

        // Counted down before the action branch, so cooldowns keep falling while an action plays.
        if (this.attackCooldown > 0) this.attackCooldown--;
        if (this.leapCooldown > 0) this.leapCooldown--;
        if (this.mistCooldown > 0) this.mistCooldown--;
        if (this.illusionCooldown > 0) this.illusionCooldown--;

        LivingEntity target = this.getTarget();
        int action = this.getSleeplessAction();
        // While an action runs, no new one is chosen; tickAction owns the tick.
        if (action != ACTION_IDLE) {
            this.tickAction(level, target, action);
            return;
        }
        if (!this.validTarget(target)) {
            this.setAggressive(false);
            return;
        }

        this.setAggressive(true);
        this.face(target);
        double distance = this.distanceToSqr(target);

        // Ranges are squared distances: about 13 blocks for illusion, 9.6 for mist, 4.7 to 12 for
        // leap and 4.7 for rake. When several are ready the checks pick illusion first, then mist,
        // then leap, then rake.
        if (this.illusionCooldown <= 0 && distance <= 170.0D) {
            this.beginAction(ACTION_ILLUSION, this.isSleeplessEnraged() ? 28 : 34);
            return;
        }
        if (this.mistCooldown <= 0 && distance <= 92.0D) {
            this.beginAction(ACTION_MIST, this.isSleeplessEnraged() ? 34 : 40);
            return;
        }
        if (this.leapCooldown <= 0 && distance > 22.0D && distance <= 144.0D) {
            // The direction keeps its vertical part for tickLeap; the distance check above ensures
            // the vector is not zero before normalizing.
            this.leapDirection = target.position().subtract(this.position()).normalize();
            this.beginAction(ACTION_LEAP, this.isSleeplessEnraged() ? 16 : 18);
            return;
        }
        if (this.attackCooldown <= 0 && distance <= 22.0D) {
            this.beginAction(ACTION_RAKE, this.isSleeplessEnraged() ? 13 : 16);
            return;
        }

        // With nothing ready, the boss closes in, faster when enraged.
        this.getNavigation().moveTo(target, this.isSleeplessEnraged() ? 1.30D : 1.08D);
    }

    /**
     * Reads the remaining ticks before decrementing, so the first tick has elapsed 0 and the last
     * has remaining 1. A normal 16-tick rake therefore strikes when remaining is 6, at elapsed 10;
     * an enraged 13-tick rake strikes at elapsed 7.
     */
    private void tickAction(ServerLevel level, LivingEntity target, int action) {
        int remaining = this.getSleeplessActionTicks();
        int elapsed = this.getSleeplessActionDuration() - remaining;
        this.entityData.set(DATA_ACTION_TICKS, Math.max(0, remaining - 1));
        this.getNavigation().stop();
        // A leaping boss is not turned toward the target, so it keeps facing along its flight.
        if (this.validTarget(target) && action != ACTION_LEAP) {
            this.face(target);
        }

        if (action == ACTION_RAKE) {
            if (remaining == 6) {
                this.performRake(level);
            }
        } else if (action == ACTION_LEAP) {
            this.tickLeap(level, elapsed, remaining);
        } else if (action == ACTION_MIST) {
            this.tickMist(level, elapsed);
        } else if (action == ACTION_ILLUSION) {
            // Echoes appear at elapsed 7; bursts fire at elapsed 0, 4, 8 and so on.
            if (elapsed == 7) {
                this.spawnEchoes(level, target);
            }
            if (elapsed % 4 == 0) {
                this.nightmareBurst(level, 8, 1.2D);
            }
        } else if (action == ACTION_FRENZY) {
            if (elapsed % 4 == 0) {
                this.nightmareBurst(level, 13, 1.8D);
            }
        }

        // On the final tick each action sets its own cooldown; a leap also sets the rake cooldown
        // to 8 so a rake can follow soon after landing. Frenzy sets none and leaves the existing
        // cooldowns running.
        if (remaining <= 1) {
            if (action == ACTION_RAKE) this.attackCooldown = this.isSleeplessEnraged() ? 8 : 12;
            if (action == ACTION_LEAP) {
                this.leapCooldown = this.isSleeplessEnraged() ? 26 : 40;
                this.attackCooldown = 8;
            }
            if (action == ACTION_MIST) this.mistCooldown = this.isSleeplessEnraged() ? 70 : 96;
            if (action == ACTION_ILLUSION) this.illusionCooldown = this.isSleeplessEnraged() ? 82 : 125;
            this.clearAction();
        }
    }

    /**
     * Players are gathered from the box grown by 3.8, then kept only within squared distance 20
     * (about 4.5 blocks) and in the front arc. Drowsiness and knockback apply only when hurtServer
     * reports the damage went through.
     */
    private void performRake(ServerLevel level) {
        level.playSound(null, this.blockPosition(), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 0.82F, 1.45F);
        level.sendParticles(ParticleTypes.CRIT, this.getX(), this.getY() + 1.0D, this.getZ(),
                18, 1.25D, 0.65D, 1.25D, 0.05D);
        float damage = this.isSleeplessEnraged() ? 14.0F : 11.0F;
        List<Player> players = level.getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(3.8D), this::validTarget);
        for (Player player : players) {
            if (this.distanceToSqr(player) > 20.0D || !this.inFront(player, -0.12D)) {
                continue;
            }
            if (player.hurtServer(level, this.damageSources().mobAttack(this), damage)) {
                this.addDrowsiness(level, player, 1);
                Vec3 away = player.position().subtract(this.position()).multiply(1.0D, 0.0D, 1.0D);
                // Skips the push when the player is straight above or below, where the horizontal
                // offset cannot be normalized.
                if (away.lengthSqr() > 0.001D) {
                    away = away.normalize();
                    player.push(away.x * 0.55D, 0.14D, away.z * 0.55D);
                }
            }
        }
    }

    /**
     * The first 6 ticks are a wind-up with bursts at elapsed 0, 2 and 4. After that velocity is
     * set anew every tick: horizontal speed 0.88 (1.05 enraged) along the captured direction, and
     * vertical max(0.05, y * 0.42 + 0.12), so a flat direction gives 0.12 and a steep downward one
     * is held at 0.05.
     */
    private void tickLeap(ServerLevel level, int elapsed, int remaining) {
        if (elapsed < 6) {
            if (elapsed % 2 == 0) {
                this.nightmareBurst(level, 5, 0.7D);
            }
            return;
        }
        double speed = this.isSleeplessEnraged() ? 1.05D : 0.88D;
        this.setDeltaMovement(this.leapDirection.x * speed,
                Math.max(0.05D, this.leapDirection.y * 0.42D + 0.12D),
                this.leapDirection.z * speed);
        if (this.tickCount % 2 == 0) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, this.getX(), this.getY() + 0.7D, this.getZ(),
                    8, 0.55D, 0.35D, 0.55D, 0.02D);
        }

        // Every valid player touching the grown box on the first contact tick is hit; the flag is
        // set even if damage fails, so later ticks deal none.
        if (!this.actionHit) {
            List<Player> players = level.getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(1.0D), this::validTarget);
            for (Player player : players) {
                this.actionHit = true;
                float damage = this.isSleeplessEnraged() ? 16.0F : 13.0F;
                if (player.hurtServer(level, this.damageSources().mobAttack(this), damage)) {
                    this.addDrowsiness(level, player, 2);
                    Vec3 away = player.position().subtract(this.position()).multiply(1.0D, 0.0D, 1.0D);
                    if (away.lengthSqr() > 0.001D) {
                        away = away.normalize();
                        player.push(away.x * 0.9D, 0.22D, away.z * 0.9D);
                    }
                }
            }
        }

        // Hitting a wall cancels this tick's motion.
        if (this.horizontalCollision) {
            this.setDeltaMovement(Vec3.ZERO);
        }
        // On the last three ticks the freshly set velocity is scaled, e.g. 0.88 becomes about
        // 0.40, easing the landing.
        if (remaining <= 3) {
            this.setDeltaMovement(this.getDeltaMovement().scale(0.45D));
        }
    }

    /**
     * Sound at elapsed 4, then pulses at elapsed 7, 14, 21 and so on: five pulses in the normal
     * 40-tick mist and four in the enraged 34-tick one. Each pulse adds 1 drowsiness to valid
     * players within the radius (6.2, or 7.5 enraged), first by box query and then by true
     * distance.
     */
    private void tickMist(ServerLevel level, int elapsed) {
        double radius = this.isSleeplessEnraged() ? 7.5D : 6.2D;
        if (elapsed == 4) {
            level.playSound(null, this.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 0.36F, 1.72F);
        }
        if (elapsed < 7 || elapsed % 7 != 0) {
            return;
        }

        level.sendParticles(new DustParticleOptions(0x72518F, 1.25F), this.getX(), this.getY() + 0.35D, this.getZ(),
                22, radius * 0.50D, 0.35D, radius * 0.50D, 0.02D);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, this.getX(), this.getY() + 0.45D, this.getZ(),
                16, radius * 0.44D, 0.35D, radius * 0.44D, 0.02D);
        List<Player> players = level.getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(radius), this::validTarget);
        for (Player player : players) {
            if (this.distanceToSqr(player) <= radius * radius) {
                this.addDrowsiness(level, player, 1);
            }
        }
    }

    /**
     * Places 2 echoes (3 when enraged) at evenly spaced angles with up to 0.7 radians of random
     * twist, 2.8 to 4.8 blocks from the boss. The boss then moves to a random point 4.2 blocks
     * (5.2 enraged) from the target at its own height, with portal particles at both the old and
     * new spots.
     */
    private void spawnEchoes(ServerLevel level, LivingEntity target) {
        if (!this.validTarget(target)) {
            return;
        }
        int count = this.isSleeplessEnraged() ? 3 : 2;
        level.playSound(null, this.blockPosition(), SoundEvents.FOX_SCREECH, SoundSource.HOSTILE, 0.85F, 1.45F);
        for (int i = 0; i < count; i++) {
            double angle = (Math.PI * 2.0D * i / count) + this.random.nextDouble() * 0.70D;
            double distance = 2.8D + this.random.nextDouble() * 2.0D;
            WelveniaSleeplessOneEntity echo = new WelveniaSleeplessOneEntity(Welvenia.SLEEPLESS_ONE_ENTITY.get(), level);
            echo.setEcho(true);
            echo.setPos(this.getX() + Math.cos(angle) * distance, this.getY(), this.getZ() + Math.sin(angle) * distance);
            // Adding 90 degrees to the placement angle turns each echo to face back toward the
            // point it was placed around.
            echo.setYRot((float) Math.toDegrees(angle) + 90.0F);
            echo.setTarget(target);
            echo.setPersistenceRequired();
            level.addFreshEntity(echo);
        }

        double angle = this.random.nextDouble() * Math.PI * 2.0D;
        double distance = this.isSleeplessEnraged() ? 5.2D : 4.2D;
        // The old position is saved before setPos so the departure particles appear where the boss
        // left.
        double fromX = this.getX();
        double fromY = this.getY();
        double fromZ = this.getZ();
        this.setPos(target.getX() + Math.cos(angle) * distance, fromY, target.getZ() + Math.sin(angle) * distance);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, fromX, fromY + 1.8D, fromZ, 24, 0.70D, 1.0D, 0.70D, 0.05D);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, this.getX(), this.getY() + 1.8D, this.getZ(), 30, 0.70D, 1.0D, 0.70D, 0.05D);
    }

    /**
     * Counts down the lifetime and bursts then disappears at zero. Without a valid target it takes
     * the nearest valid player within 24 blocks or does nothing this tick. Beyond a squared
     * distance of 7 (about 2.6 blocks) it paths toward the target; closer in it stops pathing and
     * drifts at 0.42 per tick.
     */
    private void tickEcho(ServerLevel level) {
        this.echoLife--;
        if (this.echoLife <= 0) {
            this.nightmareBurst(level, 10, 0.65D);
            this.discard();
            return;
        }

        LivingEntity target = this.getTarget();
        if (!this.validTarget(target)) {
            Player player = level.getNearestPlayer(this.getX(), this.getY(), this.getZ(), 24.0D,
                    entity -> entity instanceof LivingEntity living && this.validTarget(living));
            // Checked again because the search can return no player.
            if (!this.validTarget(player)) {
                return;
            }
            this.setTarget(player);
            target = this.getTarget();
        }

        this.face(target);
        if (this.distanceToSqr(target) > 7.0D) {
            this.getNavigation().moveTo(target, 1.30D);
        } else {
            this.getNavigation().stop();
            Vec3 offset = target.position().subtract(this.position()).multiply(1.0D, 0.0D, 1.0D);
            if (offset.lengthSqr() > 0.001D) {
                offset = offset.normalize();
                this.setDeltaMovement(offset.x * 0.42D, 0.04D, offset.z * 0.42D);
            }
        }
        if (this.tickCount % 3 == 0) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, this.getX(), this.getY() + 0.9D, this.getZ(),
                    3, 0.35D, 0.55D, 0.35D, 0.01D);
        }
    }

    /**
     * An echo is removed on any damage and reports success without calling super, so it goes
     * through no death handling. For the real boss, damage that lands switches the target to the
     * attacking player when that player is valid.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (this.isEcho()) {
            this.nightmareBurst(level, 14, 0.75D);
            level.playSound(null, this.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 0.22F, 1.95F);
            this.discard();
            return true;
        }
        boolean damaged = super.hurtServer(level, source, amount);
        if (damaged) {
            level.sendParticles(new DustParticleOptions(0x6D4D8B, 1.0F), this.getX(), this.getY() + 1.0D, this.getZ(),
                    7, 0.75D, 0.55D, 0.75D, 0.02D);
            if (source.getEntity() instanceof LivingEntity living && this.validTarget(living)) {
                this.setTarget(living);
            }
        }
        return damaged;
    }

    /**
     * Drops 2 to 4 dream residue plus a 35% chance of one more, so 2 to 5 in all; echoes drop
     * nothing.
     */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource damageSource, boolean recentlyHit) {
        if (this.isEcho()) {
            return;
        }
        super.dropCustomDeathLoot(level, damageSource, recentlyHit);
        this.spawnAtLocation(level, new ItemStack(Welvenia.DREAM_RESIDUE.get(), 2 + this.random.nextInt(3)));
        if (this.random.nextFloat() < 0.35F) {
            this.spawnAtLocation(level, new ItemStack(Welvenia.DREAM_RESIDUE.get(), 1));
        }
        this.nightmareBurst(level, 46, 2.0D);
    }

    /**
     * Spawns the boss 10 blocks ahead of the player on the horizontal plane, falling back to +Z
     * when the player looks straight up or down. A yaw 180 degrees from the player's faces it back
     * toward the player, and a 24-tick frenzy starts once it is in the level.
     */
    public static WelveniaSleeplessOneEntity spawnTest(net.minecraft.server.level.ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 forward = new Vec3(player.getLookAngle().x, 0.0D, player.getLookAngle().z);
        if (forward.lengthSqr() < 0.001D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            forward = forward.normalize();
        }
        Vec3 spawn = player.position().add(forward.scale(10.0D));
        WelveniaSleeplessOneEntity boss = new WelveniaSleeplessOneEntity(Welvenia.SLEEPLESS_ONE_ENTITY.get(), level);
        boss.setPos(spawn.x, player.getY(), spawn.z);
        boss.setYRot(player.getYRot() + 180.0F);
        boss.setTarget(player);
        boss.setPersistenceRequired();
        level.addFreshEntity(boss);
        boss.beginAction(ACTION_FRENZY, 24);
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("MINIBOSS | 잠들지 않는 자")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD)));
        return boss;
    }
}
