/*
 * A boss-style hostile mob whose fighting runs as a server-side state machine of timed actions:
 * probe, crosscut, parry, riposte, sidestep, knife throw and recover. Each AI step counts down
 * cooldowns, then either advances the current action through tickAction or picks a new one from
 * the squared distance to the target. The current action, its remaining ticks, its duration and a
 * desperate flag are synced entity data, and public getters expose them. hurtServer turns a
 * frontal melee hit inside the parry window into a riposte. tick rebuilds the boss bar audience
 * and moves the thrown knife, and losing or straying from the fight resets position, health and
 * cooldowns.
 */
package org.welvenia.welvenia;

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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class WelveniaDeserterKnightEntity extends Monster {
    /**
     * Action ids stored in DATA_ACTION; ACTION_IDLE lets customServerAiStep choose a new action,
     * and any other value is advanced by tickAction until its ticks run out.
     */
    public static final int ACTION_IDLE = 0;
    public static final int ACTION_PROBE = 1;
    public static final int ACTION_CROSSCUT = 2;
    public static final int ACTION_PARRY = 3;
    public static final int ACTION_RIPOSTE = 4;
    public static final int ACTION_SIDESTEP = 5;
    public static final int ACTION_KNIFE = 6;
    public static final int ACTION_RECOVER = 7;
    private static final EntityDataAccessor<Integer> DATA_ACTION = SynchedEntityData.defineId(
            WelveniaDeserterKnightEntity.class,
            EntityDataSerializers.INT);
    /**
     * Ticks left in the current action, counted down by tickAction; the elapsed tick count used
     * for hit timing is always derived as duration minus this value.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION_TICKS = SynchedEntityData.defineId(
            WelveniaDeserterKnightEntity.class,
            EntityDataSerializers.INT);
    /**
     * Full length of the current action; the getter clamps it to at least 1, and clearAction and
     * the default both use 1.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION_DURATION = SynchedEntityData.defineId(
            WelveniaDeserterKnightEntity.class,
            EntityDataSerializers.INT);
    /**
     * Set once when health first falls to 45% of maximum; only resetEncounter clears it again.
     */
    private static final EntityDataAccessor<Boolean> DATA_DESPERATE = SynchedEntityData.defineId(
            WelveniaDeserterKnightEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Experience value returned by getRewardExp.
     */
    private static final int REWARD_EXP = 145;

    /**
     * Boss bar keyed to this entity's UUID; players are added and removed by tick and by the
     * seen-by-player hooks.
     */
    private final ServerBossEvent bossEvent;
    /**
     * Cooldowns in ticks, decremented once per AI step while a valid target is within the leash;
     * the starting values delay the first probe, parry and knife.
     */
    private int attackCooldown = 24;
    private int parryCooldown = 54;
    private int knifeCooldown = 72;
    /**
     * Per-action guards so that each scheduled hit or throw fires once, even though the timing
     * checks use elapsed >= a threshold; beginAction clears them.
     */
    private boolean actionHitA;
    private boolean actionHitB;
    /**
     * Marks that the current probe has already branched into a crosscut or sidestep.
     */
    private boolean probeResolved;
    /**
     * Horizontal unit vector chosen by prepareSidestep and applied each tick of ACTION_SIDESTEP.
     */
    private Vec3 stepDirection = Vec3.ZERO;
    /**
     * Position recorded on the first AI step; resetEncounter teleports back here, and the 36-block
     * leash is measured from it.
     */
    private Vec3 encounterHome;
    private int abandonedTicks;
    /**
     * Knife in flight: the visual entity, its per-tick displacement, the aim point captured before
     * release, and ticks flown so far.
     */
    private WelveniaStaticVisualEntity thrownKnife;
    private Vec3 knifeVelocity = Vec3.ZERO;
    private Vec3 knifeAim;
    private int knifeTicks;

    public WelveniaDeserterKnightEntity(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
        // The boss bar starts yellow and turns red once the knight becomes desperate.
        this.bossEvent = new ServerBossEvent(
                this.getUUID(),
                Component.translatable("entity.welvenia.deserter_knight"),
                BossEvent.BossBarColor.YELLOW,
                BossEvent.BossBarOverlay.PROGRESS);
        this.setCanPickUpLoot(false);
        this.setCustomName(Component.translatable("entity.welvenia.deserter_knight"));
        this.setCustomNameVisible(false);
        // Together with removeWhenFarAway returning false, this keeps the knight from despawning
        // mid-fight.
        this.setPersistenceRequired();
        // Passing true fills health to the newly set maximum, so a fresh knight starts at full
        // health.
        this.applyBalance(true);
    }

    /**
     * Defaults describe an idle knight: zero ticks, a duration of 1, and not desperate.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTION, ACTION_IDLE);
        builder.define(DATA_ACTION_TICKS, 0);
        builder.define(DATA_ACTION_DURATION, 1);
        builder.define(DATA_DESPERATE, false);
    }

    /**
     * Sets a base value, and does nothing if this entity has no instance of that attribute.
     */
    private void attribute(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Health comes from WelveniaBalance and the other stats are fixed. With freshSpawn false,
     * health is only clamped down, e.g. health 300 under a new maximum of 250 becomes 250.
     */
    private void applyBalance(boolean freshSpawn) {
        this.attribute(Attributes.MAX_HEALTH, WelveniaBalance.boss("deserter_knight").health());
        this.attribute(Attributes.ATTACK_DAMAGE, 13.0D);
        this.attribute(Attributes.ARMOR, 12.0D);
        this.attribute(Attributes.MOVEMENT_SPEED, 0.255D);
        this.attribute(Attributes.FOLLOW_RANGE, 42.0D);
        this.attribute(Attributes.KNOCKBACK_RESISTANCE, 0.52D);
        this.attribute(Attributes.STEP_HEIGHT, 1.15D);
        this.attribute(Attributes.SCALE, 1.10D);
        if (freshSpawn) {
            this.setHealth(this.getMaxHealth());
        } else if (this.getHealth() > this.getMaxHealth()) {
            this.setHealth(this.getMaxHealth());
        }
    }

    /**
     * These goals only wander, look around and pick targets; lower numbers take priority, so
     * retaliating against an attacker comes before targeting the nearest player, and all combat
     * movement happens in customServerAiStep.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.72D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 18.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // The bar is shown only while the knight holds a valid target; tick re-evaluates the
        // audience every tick anyway.
        if (!WelveniaSkills.isNecromancerSoldier(this) && this.validTarget(this.getTarget())) {
            this.bossEvent.addPlayer(player);
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossEvent.removePlayer(player);
    }

    @Override
    public boolean removeWhenFarAway(double distanceSqr) {
        return false;
    }

    /**
     * Readers of the synced data, so the current action and its progress are available wherever
     * the entity data is synced.
     */
    public int getDeserterAction() {
        return this.entityData.get(DATA_ACTION);
    }

    public int getDeserterActionTicks() {
        return this.entityData.get(DATA_ACTION_TICKS);
    }

    public int getDeserterActionDuration() {
        return Math.max(1, this.entityData.get(DATA_ACTION_DURATION));
    }

    public boolean isDesperate() {
        return this.entityData.get(DATA_DESPERATE);
    }

    public int getRewardExp() {
        return REWARD_EXP;
    }

    /**
     * Replaces whatever action was running. A negative duration leaves 0 ticks remaining with a
     * recorded duration of 1, and navigation stops so the knight stands still during the action.
     */
    private void beginAction(int action, int duration) {
        this.entityData.set(DATA_ACTION, action);
        this.entityData.set(DATA_ACTION_TICKS, Math.max(0, duration));
        this.entityData.set(DATA_ACTION_DURATION, Math.max(1, duration));
        this.getNavigation().stop();
        this.actionHitA = false;
        this.actionHitB = false;
        this.probeResolved = false;
    }

    /**
     * Returns to idle without touching the hit flags, since the next beginAction resets them.
     */
    private void clearAction() {
        this.entityData.set(DATA_ACTION, ACTION_IDLE);
        this.entityData.set(DATA_ACTION_TICKS, 0);
        this.entityData.set(DATA_ACTION_DURATION, 1);
    }

    /**
     * Only a living player who is not in creative or spectator mode counts; this same test gates
     * targeting, the boss bar, sword arcs and knife hits.
     */
    private boolean validTarget(LivingEntity entity) {
        return entity instanceof Player player && player.isAlive() && !player.isCreative() && !player.isSpectator();
    }

    /**
     * Besides asking the look control, this snaps yaw directly so that an inFront check in the
     * same tick uses the new heading. For example, a target due +z gives yaw 0 and due +x gives
     * -90; the snap is skipped within about 0.03 blocks horizontally, where the angle is
     * undefined.
     */
    private void face(LivingEntity target) {
        this.getLookControl().setLookAt(target, 75.0F, 45.0F);
        Vec3 direction = target.position().subtract(this.position());
        if (direction.x * direction.x + direction.z * direction.z > 0.001D) {
            float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
            this.setYRot(yaw);
            this.yBodyRot = yaw;
            this.yHeadRot = yaw;
        }
    }

    /**
     * Compares horizontal unit vectors by dot product. Approximate half-angles: 0.12 is about 83
     * degrees, 0.28 about 74 and -0.10 about 96, so that swing reaches slightly behind. Degenerate
     * vectors always count as in front.
     */
    private boolean inFront(LivingEntity entity, double minimumDot) {
        Vec3 look = this.getLookAngle().multiply(1.0D, 0.0D, 1.0D);
        Vec3 toEntity = entity.position().subtract(this.position()).multiply(1.0D, 0.0D, 1.0D);
        if (look.lengthSqr() < 0.001D || toEntity.lengthSqr() < 0.001D) {
            return true;
        }
        return look.normalize().dot(toEntity.normalize()) >= minimumDot;
    }

    /**
     * Pushes along the horizontal line from the knight to the entity, scaled by horizontal, plus a
     * flat vertical push; it does nothing when the two overlap.
     */
    private void shoveAway(LivingEntity entity, double horizontal, double vertical) {
        Vec3 away = entity.position().subtract(this.position()).multiply(1.0D, 0.0D, 1.0D);
        if (away.lengthSqr() < 0.001D) {
            return;
        }
        away = away.normalize();
        entity.push(away.x * horizontal, vertical, away.z * horizontal);
    }

    /**
     * The order matters: record home, check the target, enforce the leash, update the bar and
     * desperation, tick cooldowns, then run the current action or choose a new one.
     */
    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        if (WelveniaSkills.isNecromancerSoldier(this)) {
            return;
        }
        if (this.encounterHome == null) {
            this.encounterHome = this.position();
        }

        LivingEntity target = this.getTarget();
        // Without a valid target the knight idles in place; 120 such consecutive ticks trigger a
        // full reset.
        if (!this.validTarget(target)) {
            ++this.abandonedTicks;
            this.clearAction();
            this.setAggressive(false);
            this.getNavigation().stop();
            if (this.abandonedTicks >= 120) {
                this.resetEncounter();
            }

            return;
        }

        this.abandonedTicks = 0;
        // 1296 is 36 squared and 2304 is 48 squared, so the fight resets if the knight is over 36
        // blocks from home or the target is over 48 blocks away.
        if (this.position().distanceToSqr(this.encounterHome) > 1296.0D || target.distanceToSqr(this) > 2304.0D) {
            this.resetEncounter();
            return;
        }

        // Progress is health over maximum clamped to 0..1; the maximum is floored at 1 so the
        // division stays finite.
        this.bossEvent.setProgress(Math.max(0.0F, Math.min(1.0F, this.getHealth() / Math.max(1.0F, this.getMaxHealth()))));
        // For example, a maximum of 400 triggers at 180 health or below. On triggering, the
        // pending knife and parry cooldowns are cut to at most 24 and 20.
        if (!this.isDesperate() && this.getHealth() <= this.getMaxHealth() * 0.45F) {
            this.entityData.set(DATA_DESPERATE, true);
            this.bossEvent.setColor(BossEvent.BossBarColor.RED);
            level.playSound(null, this.blockPosition(), SoundEvents.PILLAGER_CELEBRATE, SoundSource.HOSTILE, 0.85F, 0.78F);
            level.sendParticles(new DustParticleOptions(0x8E2734, 0.95F), this.getX(), this.getY() + 1.30D, this.getZ(), 22, 0.55D, 0.75D, 0.55D, 0.020D);
            this.knifeCooldown = Math.min(this.knifeCooldown, 24);
            this.parryCooldown = Math.min(this.parryCooldown, 20);
        }

        // Cooldowns keep running while an action plays, so time spent swinging also counts toward
        // the next action.
        if (this.attackCooldown > 0) {
            --this.attackCooldown;
        }
        if (this.parryCooldown > 0) {
            --this.parryCooldown;
        }
        if (this.knifeCooldown > 0) {
            --this.knifeCooldown;
        }

        int action = this.getDeserterAction();
        // An active action consumes the whole tick, so new actions are chosen only from idle.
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
        // Distances are squared: beyond about 4.24 blocks it chases at full speed, between about
        // 2.83 and 4.24 it moves slower, and closer it stands still.
        double distance = this.distanceToSqr(target);
        if (distance > 18.0D) {
            this.getNavigation().moveTo(target, 1.00D);
        } else if (distance > 8.0D) {
            this.getNavigation().moveTo(target, 0.84D);
        } else {
            this.getNavigation().stop();
        }

        // Knife range is about 6.2 to 14.5 blocks with line of sight. Choices are tried in the
        // order knife, parry, probe, and the first that qualifies returns.
        if (this.knifeCooldown <= 0 && distance >= 38.0D && distance <= 210.0D && this.hasLineOfSight(target)) {
            this.knifeCooldown = this.isDesperate() ? 58 : 82;
            this.beginAction(ACTION_KNIFE, 18);
            return;
        }

        // Within about 4.24 blocks, each idle tick with the cooldown at zero rolls a 20% chance to
        // parry (28% when desperate).
        if (this.parryCooldown <= 0 && distance <= 18.0D && this.random.nextFloat() < (this.isDesperate() ? 0.28F : 0.20F)) {
            this.parryCooldown = this.isDesperate() ? 54 : 72;
            this.beginAction(ACTION_PARRY, 16);
            level.playSound(null, this.blockPosition(), SoundEvents.IRON_GOLEM_STEP, SoundSource.HOSTILE, 0.38F, 1.18F);
            return;
        }

        // A probe opens melee within about 5.66 blocks; it later branches into a crosscut or a
        // sidestep.
        if (this.attackCooldown <= 0 && distance <= 32.0D) {
            this.attackCooldown = this.isDesperate() ? 24 : 32;
            this.beginAction(ACTION_PROBE, 16);
        }
    }

    /**
     * Elapsed is taken before the decrement. For a 16-tick probe, the first tick has elapsed 0 and
     * remaining 15, and the sixteenth has elapsed 15 and remaining 0, which ends the action below.
     */
    private void tickAction(ServerLevel level, LivingEntity target, int action) {
        int before = this.getDeserterActionTicks();
        int elapsed = this.getDeserterActionDuration() - before;
        if (before > 0) {
            this.entityData.set(DATA_ACTION_TICKS, before - 1);
        }
        int remaining = this.getDeserterActionTicks();
        if (!this.validTarget(target)) {
            this.clearAction();
            return;
        }

        // Probe, parry and sidestep track the target throughout. Crosscut, riposte and knife track
        // only for their first 3, 2 and 7 elapsed ticks, after which the heading stays fixed for
        // the rest of the swing or throw.
        if (action == ACTION_PROBE || action == ACTION_PARRY || action == ACTION_SIDESTEP || action == ACTION_CROSSCUT && elapsed < 3 || action == ACTION_RIPOSTE && elapsed < 2 || action == ACTION_KNIFE && elapsed < 7) {
            this.face(target);
        }

        switch (action) {
            case ACTION_PROBE -> {
                // Horizontal drift is damped to 45% per tick while the knight probes.
                this.setDeltaMovement(this.getDeltaMovement().multiply(0.45D, 1.0D, 0.45D));
                // At elapsed 8 the probe branches: a roll below 0.42 (0.55 when desperate)
                // sidesteps, otherwise it crosscuts. The return skips the end-of-action check for
                // the freshly started action.
                if (!this.probeResolved && elapsed >= 8) {
                    this.probeResolved = true;
                    if (!this.validTarget(target) || this.random.nextFloat() >= (this.isDesperate() ? 0.55F : 0.42F)) {
                        this.beginAction(ACTION_CROSSCUT, this.isDesperate() ? 21 : 24);
                    } else {
                        this.prepareSidestep(target);
                        this.beginAction(ACTION_SIDESTEP, 7);
                    }
                    return;
                }
            }
            case ACTION_CROSSCUT -> {
                this.getNavigation().stop();
                // Two arcs at the tick offsets CUT_A and CUT_B from WelveniaDeserterCombat. The
                // second reaches further, hits harder and uses a -0.10 cone, so it also reaches
                // slightly behind the knight's facing.
                if (!this.actionHitA && elapsed >= WelveniaDeserterCombat.CUT_A) {
                    this.actionHitA = true;
                    this.swordArc(level, 3.55D, 11.0F, 0.20D, 0.08D, 0.12D);
                    level.playSound(null, this.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 0.92F, 0.88F);
                }
                if (!this.actionHitB && elapsed >= WelveniaDeserterCombat.CUT_B) {
                    this.actionHitB = true;
                    this.swordArc(level, 3.75D, this.isDesperate() ? 14.0F : 12.5F, 0.32D, 0.10D, -0.10D);
                    level.playSound(null, this.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.05F, 1.08F);
                }
            }
            case ACTION_PARRY -> {
                this.getNavigation().stop();
                // Horizontal movement is damped to 25% so the knight holds its ground while the
                // parry window is open.
                this.setDeltaMovement(this.getDeltaMovement().multiply(0.25D, 1.0D, 0.25D));
                if (elapsed == 2) {
                    level.sendParticles(ParticleTypes.CRIT, this.getX(), this.getY() + 1.25D, this.getZ(), 4, 0.25D, 0.32D, 0.25D, 0.020D);
                }
            }
            case ACTION_RIPOSTE -> {
                this.getNavigation().stop();
                // The riposte is one strong, narrow-cone swing (dot 0.28) with heavy knockback,
                // fired at offset RIPOSTE_HIT.
                if (!this.actionHitA && elapsed >= WelveniaDeserterCombat.RIPOSTE_HIT) {
                    this.actionHitA = true;
                    this.swordArc(level, 3.85D, 16.0F, 0.55D, 0.12D, 0.28D);
                    level.playSound(null, this.blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.HOSTILE, 1.0F, 0.86F);
                }
            }
            case ACTION_SIDESTEP -> {
                this.getNavigation().stop();
                // The probe ray starts 0.8 above the feet and reaches 0.65 blocks along
                // stepDirection. If blocks are in the way the knight stops sideways instead of
                // pressing into the wall; otherwise it moves 0.34 blocks per tick.
                Vec3 from = this.position().add(0.0D, 0.8D, 0.0D);
                Vec3 to = from.add(this.stepDirection.scale(0.65D));
                BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                if (hit.getType() == HitResult.Type.MISS) {
                    this.setDeltaMovement(this.stepDirection.x * 0.34D, this.getDeltaMovement().y, this.stepDirection.z * 0.34D);
                } else {
                    this.setDeltaMovement(0.0D, this.getDeltaMovement().y, 0.0D);
                }
                if (elapsed % 2 == 0) {
                    level.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 0.15D, this.getZ(), 2, 0.16D, 0.06D, 0.16D, 0.010D);
                }
                // A sidestep that ends close to the target flows straight into a crosscut
                if (remaining <= 1 && this.validTarget(target) && this.distanceToSqr(target) <= 30.0D) {
                    // Chaining here replaces the normal end of the sidestep, so it does not fall
                    // back to idle or recover.
                    this.beginAction(ACTION_CROSSCUT, this.isDesperate() ? 20 : 23);
                    return;
                }
            }
            case ACTION_KNIFE -> {
                this.getNavigation().stop();
                // The aim is frozen at 55% of the target's height on the KNIFE_AIM tick, so a
                // target that moves after that point can avoid the throw; throwKnife does nothing
                // if no aim was stored.
                if (elapsed == WelveniaDeserterCombat.KNIFE_AIM) {
                    this.knifeAim = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
                }
                if (!this.actionHitA && elapsed >= WelveniaDeserterCombat.KNIFE_RELEASE) {
                    this.actionHitA = true;
                    this.throwKnife(level, target);
                }
            }
            case ACTION_RECOVER -> {
                this.getNavigation().stop();
                // Horizontal movement is damped to 40% while the knight recovers.
                this.setDeltaMovement(this.getDeltaMovement().multiply(0.4D, 1.0D, 0.4D));
            }
            default -> {
            }
        }

        // The three attacking actions always end in a recover pause of 10 ticks (7 when
        // desperate); probe, parry, sidestep and recover return straight to idle.
        if (this.getDeserterActionTicks() <= 0) {
            if (action == ACTION_CROSSCUT || action == ACTION_RIPOSTE || action == ACTION_KNIFE) {
                this.beginAction(ACTION_RECOVER, this.isDesperate() ? 7 : 10);
            } else {
                this.clearAction();
            }
        }
    }

    /**
     * The vector (-z, 0, x) is the horizontal perpendicular, e.g. toTarget (0,0,1) gives (-1,0,0),
     * and a coin flip picks the opposite side. When standing on the target, the look direction
     * stands in for the target direction.
     */
    private void prepareSidestep(LivingEntity target) {
        Vec3 toTarget = target.position().subtract(this.position()).multiply(1.0D, 0.0D, 1.0D);
        if (toTarget.lengthSqr() < 0.001D) {
            toTarget = this.getLookAngle().multiply(1.0D, 0.0D, 1.0D);
        }
        toTarget = toTarget.normalize();
        Vec3 side = new Vec3(-toTarget.z, 0.0D, toTarget.x);
        if (this.random.nextBoolean()) {
            side = side.scale(-1.0D);
        }
        this.stepDirection = side;
    }

    /**
     * A box query inflated by range finds candidates, which then need all of: within range in true
     * distance, within 1.9 blocks vertically, line of sight, and the facing cone. Each player is
     * hit at most once per call, and knockback and particles follow only if the damage lands.
     */
    private void swordArc(ServerLevel level, double range, float damage, double knockback, double upward, double minimumDot) {
        for (Player player : level.getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(range), this::validTarget)) {
            if (this.distanceToSqr(player) > range * range) continue;
            if (Math.abs(player.getY() - this.getY()) >= 1.9D) continue;
            if (!this.hasLineOfSight(player)) continue;
            if (!this.inFront(player, minimumDot)) continue;
            if (player.hurtServer(level, this.damageSources().mobAttack(this), damage)) {
                this.shoveAway(player, knockback, upward);
                level.sendParticles(ParticleTypes.CRIT, player.getX(), player.getY() + 1.0D, player.getZ(), 7, 0.28D, 0.42D, 0.28D, 0.040D);
            }
        }
    }

    private void throwKnife(ServerLevel level, LivingEntity target) {
        // The aim is read before clearKnife, because clearKnife nulls knifeAim and also discards
        // any knife still in flight.
        Vec3 aim = this.knifeAim;
        this.clearKnife();
        if (!this.validTarget(target) || aim == null) {
            return;
        }

        Vec3 start = this.position().add(0.0D, 1.45D, 0.0D);
        Vec3 direction = aim.subtract(start);
        if (direction.lengthSqr() < 0.01D) {
            return;
        }
        direction = direction.normalize();
        // The knife starts 1.45 above the knight's feet and travels 0.68 blocks per tick;
        // tickKnife caps the flight at 28 ticks, about 19 blocks, below the 32-tick visual
        // lifetime.
        this.knifeVelocity = direction.scale(0.68D);

        this.thrownKnife = new WelveniaStaticVisualEntity(Welvenia.GRUK_VISUAL_ENTITY.get(), level);
        this.thrownKnife.setItem(new ItemStack((ItemLike) Welvenia.DESERTER_KNIFE_VISUAL.get()));
        this.thrownKnife.setPos(start.x, start.y, start.z);
        this.thrownKnife.setYRot((float) Math.toDegrees(Math.atan2(-this.knifeVelocity.x, this.knifeVelocity.z)));
        this.thrownKnife.setVisualLifetime(32);
        level.addFreshEntity(this.thrownKnife);
        this.knifeTicks = 0;
        level.playSound(null, this.blockPosition(), SoundEvents.CROSSBOW_SHOOT, SoundSource.HOSTILE, 0.72F, 1.55F);
    }

    /**
     * Discards the visual entity and forgets the aim, so the next throw starts clean.
     */
    private void clearKnife() {
        if (this.thrownKnife != null) {
            this.thrownKnife.discard();
        }
        this.thrownKnife = null;
        this.knifeAim = null;
    }

    /**
     * Runs every server tick from tick, independently of the current action, so a knife keeps
     * flying after the knife action ends.
     */
    private void tickKnife(ServerLevel level) {
        if (this.thrownKnife == null) {
            return;
        }
        // The flight ends if something else removed the visual or the knife has flown more than 28
        // ticks.
        if (this.thrownKnife.isRemoved() || ++this.knifeTicks > 28) {
            this.clearKnife();
            return;
        }

        Vec3 start = this.thrownKnife.position();
        Vec3 end = start.add(this.knifeVelocity);
        BlockHitResult blockHit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // The segment is first clipped against blocks, so a player behind a wall cannot be hit
        // this tick.
        Vec3 terminal = blockHit.getType() == HitResult.Type.MISS ? end : blockHit.getLocation();

        // Find the closest player whose hitbox the knife passes through this tick
        Player wounded = null;
        // Starting nearest at the segment length keeps only players reached at or before the clip
        // point; among several, the one entered first wins.
        double nearest = start.distanceToSqr(terminal);
        // The 0.60 inflation widens the broad query around the segment, and each hitbox grows by
        // 0.10 before the exact ray test.
        AABB sweep = new AABB(start, terminal).inflate(0.60D);
        for (Player player : level.getEntitiesOfClass(Player.class, sweep, this::validTarget)) {
            var intersection = player.getBoundingBox().inflate(0.10D).clip(start, terminal);
            if (intersection.isPresent()) {
                double distance = start.distanceToSqr(intersection.get());
                if (distance <= nearest) {
                    nearest = distance;
                    wounded = player;
                }
            }
        }

        if (wounded != null) {
            // A hit deals 7 damage (8.5 when desperate), and the knife is removed even if the
            // damage does not land.
            if (wounded.hurtServer(level, this.damageSources().mobAttack(this), this.isDesperate() ? 8.5F : 7.0F)) {
                this.shoveAway(wounded, 0.18D, 0.04D);
            }
            this.clearKnife();
            return;
        }

        if (blockHit.getType() != HitResult.Type.MISS) {
            level.playSound(null, terminal.x, terminal.y, terminal.z, SoundEvents.IRON_GOLEM_STEP, SoundSource.HOSTILE, 0.25F, 1.70F);
            this.clearKnife();
            return;
        }

        // Moving the visual only when the segment was clear keeps it from being drawn inside a
        // block; a crit particle trails it every second tick.
        this.thrownKnife.setPos(end.x, end.y, end.z);
        if (this.knifeTicks % 2 == 0) {
            level.sendParticles(ParticleTypes.CRIT, end.x, end.y, end.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * A full reset: the knife is dropped, the knight is teleported home at full health and calm,
     * and cooldowns are restored to 32, 54 and 72 ticks. The home point itself is kept.
     */
    private void resetEncounter() {
        this.clearKnife();
        this.clearAction();
        this.setTarget(null);
        this.setAggressive(false);
        this.getNavigation().stop();
        this.setDeltaMovement(Vec3.ZERO);
        if (this.encounterHome != null) {
            this.setPos(this.encounterHome.x, this.encounterHome.y, this.encounterHome.z);
        }
        this.setHealth(this.getMaxHealth());
        this.entityData.set(DATA_DESPERATE, false);
        this.bossEvent.setProgress(1.0F);
        this.bossEvent.setColor(BossEvent.BossBarColor.YELLOW);
        this.attackCooldown = 32;
        this.parryCooldown = 54;
        this.knifeCooldown = 72;
        this.abandonedTicks = 0;
    }

    @Override
    public void tick() {
        // The work below is server-only; on the client, tick only runs the superclass logic.
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }

        // All players in the level are checked every tick: valid ones within 32 blocks (1024 is 32
        // squared) see the bar while the knight has a valid target, and everyone else is removed.
        boolean showHealth = this.isAlive() && !this.isRemoved() && !WelveniaSkills.isNecromancerSoldier(this) && this.validTarget(this.getTarget());
        for (ServerPlayer player : level.players()) {
            if (showHealth && this.validTarget(player) && this.distanceToSqr(player) < 1024.0D) {
                this.bossEvent.addPlayer(player);
            } else {
                this.bossEvent.removePlayer(player);
            }
        }
        // The knife flies only while the knight is alive and in the world; otherwise it is
        // discarded at once.
        if (this.isAlive() && !this.isRemoved() && !WelveniaSkills.isNecromancerSoldier(this)) {
            this.tickKnife(level);
        } else {
            this.clearKnife();
        }
    }

    /**
     * Blocking requires a direct melee hit, so a projectile whose direct entity differs from its
     * owner is not parried. It also needs non-magic damage, an attacker within 3.8 blocks (14.44
     * is 3.8 squared), a frontal dot of at least 0.10, and an elapsed tick inside
     * WelveniaDeserterCombat.parryWindow.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (WelveniaSkills.isNecromancerSoldier(this)) {
            return super.hurtServer(level, source, amount);
        }
        // A melee hit from the front during the parry window is mostly blocked and answered with a riposte
        if (this.getDeserterAction() == ACTION_PARRY
                && WelveniaDeserterCombat.parryWindow(this.getDeserterActionDuration() - this.getDeserterActionTicks())
                && source.getEntity() instanceof LivingEntity attacker
                && source.getDirectEntity() == attacker
                && !(attacker instanceof ServerPlayer spellcaster && WelveniaSkills.isMagicDamage(spellcaster))
                && this.distanceToSqr(attacker) < 14.44D
                && attacker != this
                && this.inFront(attacker, 0.10D)) {
            // For example, 10 incoming damage becomes 1.8. The riposte then replaces the parry, so
            // a second hit in the same window is no longer reduced.
            amount *= 0.18F;
            level.playSound(null, this.blockPosition(), SoundEvents.SHIELD_BLOCK.value(), SoundSource.HOSTILE, 0.95F, 1.36F);
            level.sendParticles(ParticleTypes.CRIT, this.getX(), this.getY() + 1.35D, this.getZ(), 12, 0.35D, 0.45D, 0.35D, 0.040D);
            this.setTarget(attacker);
            this.beginAction(ACTION_RIPOSTE, this.isDesperate() ? 9 : 11);
        }

        // Whether or not it was parried, landed damage from a valid player makes that player the
        // target, which overrides the targeting goals.
        boolean wounded = super.hurtServer(level, source, amount);
        if (wounded && source.getEntity() instanceof LivingEntity attacker && this.validTarget(attacker)) {
            this.setTarget(attacker);
        }
        return wounded;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHitByPlayer) {
        if (WelveniaSkills.isNecromancerSoldier(this)) {
            return;
        }
        // Drops are always one insignia and one or two rusted armor fragments (nextInt(2) adds 0
        // or 1), plus a 55% chance of an ancient sword fragment.
        super.dropCustomDeathLoot(level, source, recentlyHitByPlayer);
        this.clearKnife();
        this.spawnAtLocation(level, new ItemStack((ItemLike) Welvenia.DESERTER_INSIGNIA.get(), 1));
        this.spawnAtLocation(level, new ItemStack((ItemLike) Welvenia.RUSTED_ARMOR_FRAGMENT.get(), 1 + this.random.nextInt(2)));
        if (this.random.nextFloat() < 0.55F) {
            this.spawnAtLocation(level, new ItemStack((ItemLike) Welvenia.ANCIENT_SWORD_FRAGMENT.get(), 1));
        }
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.PILLAGER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.IRON_GOLEM_DAMAGE;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.PILLAGER_DEATH;
    }

    /**
     * Spawns the knight 10 blocks ahead of the player horizontally, at the player's height, facing
     * back toward the player and already targeting them. A look straight up or down falls back to
     * +z, and a styled announcement is sent to the player.
     */
    public static WelveniaDeserterKnightEntity spawnTest(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 look = new Vec3(player.getLookAngle().x, 0.0D, player.getLookAngle().z);
        if (look.lengthSqr() < 0.001D) {
            look = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            look = look.normalize();
        }

        Vec3 spawn = player.position().add(look.scale(10.0D));
        WelveniaDeserterKnightEntity knight = new WelveniaDeserterKnightEntity(Welvenia.DESERTER_KNIGHT_ENTITY.get(), level);
        knight.setPos(spawn.x, player.getY(), spawn.z);
        knight.setYRot(player.getYRot() + 180.0F);
        knight.setTarget(player);
        level.addFreshEntity(knight);
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("MINIBOSS | 왕국의 탈영기사")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)));
        return knight;
    }
}
