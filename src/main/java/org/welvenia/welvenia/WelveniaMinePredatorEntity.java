/*
 * Runs a server-side cave boss that guards a home point. Each server AI tick refreshes its boss
 * bar, counts down attack cooldowns, checks for the half-health phase change, and then does one of
 * three things: leashes back home, keeps a timed action running, or picks the next attack by
 * distance, cooldown and recent history. The current action, its remaining and total ticks, and
 * the phase live in synced entity data, so tickAction derives elapsed time from them and every
 * attack routine keys its warnings and hits to specific tick counts. Damage taken is scaled by the
 * running action, and spawnAt binds the home and starts the emergence action for a new boss.
 */
package org.welvenia.welvenia;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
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
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class WelveniaMinePredatorEntity extends Monster {
    /**
     * Action ids stored in the synced ACTION value; IDLE means no timed action is running, so the
     * AI is free to chase or choose an attack.
     */
    public static final int IDLE = 0;
    public static final int BITE = 1;
    public static final int CHARGE = 2;
    public static final int QUAKE = 3;
    public static final int ERUPT = 4;
    public static final int TAIL_SWEEP = 5;
    public static final int EMERGE = 6;
    public static final int FRENZY = 7;
    public static final int CRYSTAL_BURST = 8;
    public static final int STAGGER = 9;

    /**
     * Persistent-data keys: the home is kept as raw block coordinates, and the bound flag as 1,
     * which loadHome checks before reading them.
     */
    private static final String KEY_HOME_X = "welvenia_mine_predator_home_x";
    private static final String KEY_HOME_Y = "welvenia_mine_predator_home_y";
    private static final String KEY_HOME_Z = "welvenia_mine_predator_home_z";
    private static final String KEY_HOME_BOUND = "welvenia_mine_predator_home_bound";
    /**
     * Set to true by bindToCavern; nothing in this class reads it back.
     */
    public static final String KEY_DUNGEON_BOSS = "welvenia_mine_predator_dungeon_boss";

    /**
     * ACTION holds the running action id, ACTION_TICKS counts down the ticks left and
     * ACTION_DURATION holds the total, so elapsed equals duration minus left; PHASE is 1 or 2.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(WelveniaMinePredatorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION_TICKS = SynchedEntityData.defineId(WelveniaMinePredatorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION_DURATION = SynchedEntityData.defineId(WelveniaMinePredatorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(WelveniaMinePredatorEntity.class, EntityDataSerializers.INT);

    /**
     * Boss bar shown to the players currently tracking this entity; it is purple in phase one and
     * red in phase two.
     */
    private final ServerBossEvent bossEvent;

    /**
     * NaN marks a home not yet known; customServerAiStep calls loadHome on the first tick it sees
     * NaN, and the home helpers below skip their work until then.
     */
    private double homeX = Double.NaN;
    private double homeY;
    private double homeZ;
    /**
     * Per-attack cooldowns in ticks, lowered by one each AI tick; an attack is eligible only at
     * zero, and each attack resets its own cooldown when it lands or ends.
     */
    private int biteCooldown = 22;
    private int chargeCooldown = 78;
    private int quakeCooldown = 104;
    private int eruptCooldown = 132;
    private int tailCooldown = 86;
    private int crystalBurstCooldown = 118;
    /**
     * Ticks spent chasing after an ordinary action ends, before the next attack is chosen.
     */
    private int decisionDelay = 22;
    /**
     * The last two committed attacks, with -1 for none; recentlyUsed blocks both, so an attack
     * cannot repeat within two choices except through the fallback branches.
     */
    private int lastAttack = -1;
    private int previousAttack = -1;
    /**
     * Horizontal dash direction read by tickCharge and warningLine; chargeHit limits contact
     * damage to a single tick of the dash.
     */
    private Vec3 chargeDirection = Vec3.ZERO;
    private boolean chargeHit;
    /**
     * Eruption targets captured when ERUPT is committed, so the blasts land where the target was
     * then, not where it moves later.
     */
    private Vec3 eruptionCenter = Vec3.ZERO;
    private Vec3 eruptionCenterSecondary = Vec3.ZERO;
    /**
     * Highest phase entered; updatePhase compares against it so the phase-two transition runs
     * once, until a full reset returns it to 1.
     */
    private int lastPhase = 1;

    /**
     * Sets up the boss bar, name, persistence and experience reward, then applyBossBalance raises
     * the attributes and fills health to the new maximum.
     */
    public WelveniaMinePredatorEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.bossEvent = new ServerBossEvent(getUUID(), Component.translatable("entity.welvenia.mine_predator"), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
        setCanPickUpLoot(false);
        setCustomName(Component.translatable("entity.welvenia.mine_predator"));
        setCustomNameVisible(false);
        setPersistenceRequired();
        this.xpReward = 320;
        applyBossBalance();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, IDLE);
        builder.define(ACTION_TICKS, 0);
        builder.define(ACTION_DURATION, 1);
        builder.define(PHASE, 1);
    }

    /**
     * Max health comes from the mine_predator entry in WelveniaBalance; setHealth runs last so the
     * boss starts at full health under the raised maximum.
     */
    private void applyBossBalance() {
        setAttribute(Attributes.MAX_HEALTH, WelveniaBalance.boss("mine_predator").health());
        setAttribute(Attributes.ATTACK_DAMAGE, 15.0D);
        setAttribute(Attributes.ARMOR, 14.0D);
        setAttribute(Attributes.MOVEMENT_SPEED, 0.27D);
        setAttribute(Attributes.FOLLOW_RANGE, 82.0D);
        setAttribute(Attributes.KNOCKBACK_RESISTANCE, 0.94D);
        setAttribute(Attributes.STEP_HEIGHT, 1.75D);
        setHealth(getMaxHealth());
    }

    /**
     * An attribute missing from this entity type is skipped without error.
     */
    private void setAttribute(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 0.62D));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 30.0F));
        this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        // Keeps the boss bar audience equal to the set of players tracking the entity.
        super.startSeenByPlayer(player);
        this.bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossEvent.removePlayer(player);
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    /**
     * Home is kept at the block centre in memory and as raw block coordinates on disk; loadHome
     * adds the same 0.5 offsets back.
     */
    public void bindToCavern(BlockPos pos) {
        this.homeX = pos.getX() + 0.5D;
        this.homeY = pos.getY();
        this.homeZ = pos.getZ() + 0.5D;
        getPersistentData().putInt(KEY_HOME_X, pos.getX());
        getPersistentData().putInt(KEY_HOME_Y, pos.getY());
        getPersistentData().putInt(KEY_HOME_Z, pos.getZ());
        getPersistentData().putInt(KEY_HOME_BOUND, 1);
        getPersistentData().putBoolean(KEY_DUNGEON_BOSS, true);
    }

    /**
     * A bound boss reads its saved block, falling back per axis to its current block if a key is
     * missing; an unbound boss takes its current position as home.
     */
    private void loadHome() {
        if (getPersistentData().getIntOr(KEY_HOME_BOUND, 0) == 1) {
            int x = getPersistentData().getIntOr(KEY_HOME_X, getBlockX());
            int y = getPersistentData().getIntOr(KEY_HOME_Y, getBlockY());
            int z = getPersistentData().getIntOr(KEY_HOME_Z, getBlockZ());
            this.homeX = x + 0.5D;
            this.homeY = y;
            this.homeZ = z + 0.5D;
        } else {
            this.homeX = getX();
            this.homeY = getY();
            this.homeZ = getZ();
        }
    }

    public int getPredatorAction() {
        return entityData.get(ACTION);
    }

    public int getPredatorActionTicks() {
        return entityData.get(ACTION_TICKS);
    }

    /**
     * Clamped to at least 1 because tickEruption divides by it.
     */
    public int getPredatorActionDuration() {
        return Math.max(1, entityData.get(ACTION_DURATION));
    }

    public int getPredatorPhase() {
        return Math.max(1, entityData.get(PHASE));
    }

    /**
     * Sets ticks equal to duration, so the first tickAction call sees elapsed 0, and stops pathing
     * so the action starts in place; called directly, it leaves the attack history untouched.
     */
    private void beginAction(int action, int ticks) {
        entityData.set(ACTION, action);
        entityData.set(ACTION_DURATION, ticks);
        entityData.set(ACTION_TICKS, ticks);
        getNavigation().stop();
    }

    private void clearAction() {
        entityData.set(ACTION, IDLE);
        entityData.set(ACTION_DURATION, 1);
        entityData.set(ACTION_TICKS, 0);
    }

    /**
     * Shifts the history before starting the attack. For example, after BITE then QUAKE,
     * lastAttack is QUAKE and previousAttack is BITE, so recentlyUsed blocks both.
     */
    private void commitAttack(int action, int ticks) {
        this.previousAttack = this.lastAttack;
        this.lastAttack = action;
        beginAction(action, ticks);
    }

    private boolean recentlyUsed(int action) {
        return action == this.lastAttack || action == this.previousAttack;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Runs before any territory check, because NaN home coordinates make every insideTerritory
        // comparison false.
        if (Double.isNaN(homeX)) loadHome();

        // The health fraction is clamped to 0..1, and max health is floored at 1 so the division
        // cannot be by zero.
        bossEvent.setProgress(Math.max(0.0F, Math.min(1.0F, getHealth() / Math.max(1.0F, getMaxHealth()))));
        tickCooldowns();
        // Runs before action handling, so a phase change can replace the current action with
        // FRENZY on this same tick.
        updatePhase(level);
        tickLocomotionFx(level);

        // Leash: being more than 70 blocks from home horizontally, or more than 28 vertically,
        // abandons the fight and starts healing.
        if (!insideTerritory(position(), 70.0D)) {
            resetAndReturn(level);
            return;
        }

        LivingEntity target = getTarget();
        if (!validTarget(target)) {
            // The search radius is 68 blocks around the boss, and the player must also be within
            // 73 of home; a target is then kept until it leaves 76, so small moves near the edge
            // do not flip targeting on and off.
            Player nearby = level.getNearestPlayer(getX(), getY(), getZ(), 68.0D, entity -> entity instanceof LivingEntity living && validTarget(living));
            if (validTarget(nearby) && insideTerritory(nearby.position(), 73.0D)) {
                setTarget(nearby);
                target = nearby;
                setAggressive(true);
            }
        }

        int action = getPredatorAction();
        // Emergence, frenzy and stagger run to completion regardless of the target
        if (action == EMERGE || action == FRENZY || action == STAGGER) {
            tickAction(level, target, action);
            return;
        }

        // Losing the target clears any attack and walks the boss home; recoverEncounterIfIdle
        // heals and resets it once it stands at home.
        if (!validTarget(target) || !insideTerritory(target.position(), 76.0D)) {
            setTarget(null);
            setAggressive(false);
            if (action != IDLE) clearAction();
            returnToHome();
            recoverEncounterIfIdle();
            return;
        }

        setAggressive(true);
        getLookControl().setLookAt(target, 55.0F, 32.0F);

        if (action != IDLE) {
            tickAction(level, target, action);
            return;
        }

        // After each ordinary action the boss chases for decisionDelay ticks, faster in phase two.
        if (decisionDelay > 0) {
            decisionDelay--;
            getNavigation().moveTo(target, getPredatorPhase() >= 2 ? 1.44D : 1.20D);
            return;
        }

        // Distance is squared, so the thresholds below are squares: 100..625 is 10..25 blocks,
        // 196..2304 is 14..48, 64..529 is 8..23, 484 is 22 and 225 is 15.
        double distance = distanceToSqr(target);
        int phase = getPredatorPhase();

        // Choices are tried in this fixed order, and the first whose cooldown, range and history
        // allow it wins; the crystal burst exists only in phase two.
        if (phase >= 2 && crystalBurstCooldown <= 0 && distance >= 100.0D && distance <= 625.0D && !recentlyUsed(CRYSTAL_BURST)) {
            commitAttack(CRYSTAL_BURST, 46);
            return;
        }

        if (eruptCooldown <= 0 && distance >= 196.0D && distance <= 2304.0D && !recentlyUsed(ERUPT)) {
            this.eruptionCenter = target.position();
            // Second eruption is aimed where the target is heading
            Vec3 motion = target.getDeltaMovement().multiply(7.0D, 0.0D, 7.0D);
            // Horizontal velocity times 7 projects the target about seven ticks ahead; vertical
            // motion is zeroed, so the centre keeps the target's current height.
            this.eruptionCenterSecondary = target.position().add(motion);
            commitAttack(ERUPT, phase >= 2 ? 31 : 36);
            return;
        }

        // The tail sweep is preferred at 8..23 blocks when the target is outside the front cone,
        // meaning a dot product below 0.22, roughly more than 77 degrees off the facing.
        if (tailCooldown <= 0 && distance >= 64.0D && distance <= 529.0D && !isInFront(target, 0.22D) && !recentlyUsed(TAIL_SWEEP)) {
            commitAttack(TAIL_SWEEP, phase >= 2 ? 27 : 32);
            return;
        }

        if (quakeCooldown <= 0 && distance <= 529.0D && !recentlyUsed(QUAKE)) {
            commitAttack(QUAKE, phase >= 2 ? 27 : 32);
            return;
        }

        if (biteCooldown <= 0 && distance <= 225.0D && !recentlyUsed(BITE)) {
            commitAttack(BITE, phase >= 2 ? 17 : 20);
            return;
        }

        // The fallbacks relax the history rule to the last attack only, so when the tail sweep and
        // bite are the only ready attacks the boss alternates between them instead of standing
        // idle.
        if (tailCooldown <= 0 && distance <= 484.0D && lastAttack != TAIL_SWEEP) {
            commitAttack(TAIL_SWEEP, phase >= 2 ? 27 : 32);
            return;
        }

        if (biteCooldown <= 0 && distance <= 225.0D && lastAttack != BITE) {
            commitAttack(BITE, phase >= 2 ? 17 : 20);
            return;
        }

        // Nothing is eligible, so the boss keeps closing distance.
        getNavigation().moveTo(target, phase >= 2 ? 1.46D : 1.22D);
    }

    /**
     * Footstep sound and dust play only while idle and moving faster than about 0.11 blocks per
     * tick horizontally (squared speed 0.012); phase two steps more often and adds crit sparks
     * every 11 ticks.
     */
    private void tickLocomotionFx(ServerLevel level) {
        if (getPredatorAction() != IDLE) return;
        Vec3 motion = getDeltaMovement();
        if (motion.x * motion.x + motion.z * motion.z < 0.012D) return;
        int interval = getPredatorPhase() >= 2 ? 7 : 10;
        if (tickCount % interval == 0) {
            level.playSound(null, blockPosition(), SoundEvents.RAVAGER_STEP, SoundSource.HOSTILE, getPredatorPhase() >= 2 ? 0.44F : 0.34F, getPredatorPhase() >= 2 ? 0.46F : 0.54F);
            level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.08D, getZ(), getPredatorPhase() >= 2 ? 18 : 13, 3.6D, 0.08D, 4.0D, 0.018D);
        }
        if (getPredatorPhase() >= 2 && tickCount % 11 == 0) {
            level.sendParticles(ParticleTypes.CRIT, getX(), getY() + 3.2D, getZ(), 8, 4.2D, 1.5D, 4.2D, 0.018D);
        }
    }

    /**
     * Cooldowns keep falling during actions too, so time spent attacking counts toward the next
     * attack.
     */
    private void tickCooldowns() {
        if (biteCooldown > 0) biteCooldown--;
        if (chargeCooldown > 0) chargeCooldown--;
        if (quakeCooldown > 0) quakeCooldown--;
        if (eruptCooldown > 0) eruptCooldown--;
        if (tailCooldown > 0) tailCooldown--;
        if (crystalBurstCooldown > 0) crystalBurstCooldown--;
    }

    /**
     * Reads the ticks left before lowering them, so for a 20-tick bite left runs 20..1 and elapsed
     * runs 0..19. A hit keyed to left 8 therefore fires at elapsed 12, or at elapsed 9 with the
     * 17-tick phase-two bite.
     */
    private void tickAction(ServerLevel level, LivingEntity target, int action) {
        int left = getPredatorActionTicks();
        int elapsed = getPredatorActionDuration() - left;
        entityData.set(ACTION_TICKS, Math.max(0, left - 1));
        getNavigation().stop();
        // The tail sweep is not turned toward the target, so its rear arc stays where the wind-up
        // began.
        if (target != null && target.isAlive() && action != TAIL_SWEEP) getLookControl().setLookAt(target, 70.0F, 42.0F);

        if (action == BITE) {
            // Bite warning: a 0.78-radian (about 45 degree) arc drawn 14 blocks out in front.
            if (elapsed == 2 || elapsed == 5) warningArc(level, 14.0D, 0.78D, 25, false);
            if (elapsed == 4) level.playSound(null, blockPosition(), SoundEvents.RAVAGER_STEP, SoundSource.HOSTILE, 0.9F, 0.60F);
            if (left == 8 && target != null) performBite(level, target);
        } else if (action == CHARGE) {
            tickCharge(level, target, left, elapsed);
        } else if (action == QUAKE) {
            // The ring grows every 4 ticks: radii 6, 7.92, 9.84, 11.76 and 13.68 at elapsed 0, 4,
            // 8, 12 and 16. The hit at left 10 comes at elapsed 22, or 17 in phase two.
            if (elapsed < 17 && elapsed % 4 == 0) {
                warningRing(level, position(), 6.0D + elapsed * 0.48D, 28);
            }
            if (left == 10) performQuake(level);
        } else if (action == ERUPT) {
            tickEruption(level, left);
        } else if (action == TAIL_SWEEP) {
            // Tail warning: a 2.95-radian arc (about 169 degrees) centred behind the boss.
            if (elapsed == 4 || elapsed == 8) warningArc(level, getPredatorPhase() >= 2 ? 23.0D : 20.0D, 2.95D, 42, true);
            if (elapsed == 5) level.playSound(null, blockPosition(), SoundEvents.RAVAGER_STEP, SoundSource.HOSTILE, 1.0F, 0.52F);
            if (left == 10) performTailSweep(level);
        } else if (action == EMERGE) {
            tickEmergence(level, left, elapsed);
        } else if (action == FRENZY) {
            tickFrenzy(level, left, elapsed);
        } else if (action == CRYSTAL_BURST) {
            tickCrystalBurst(level, left, elapsed);
        } else if (action == STAGGER) {
            tickStagger(level, left, elapsed);
        }

        // The action ends on the tick where left reaches 1. Ordinary attacks then get a short
        // chase delay, while emergence, frenzy and stagger set their own delay in their tick
        // methods.
        if (left <= 1) {
            clearAction();
            if (action != EMERGE && action != FRENZY && action != STAGGER) decisionDelay = getPredatorPhase() >= 2 ? 4 : 8;
        }
    }

    /**
     * Hits every valid player within 15 blocks who is inside the front cone (dot product at least
     * 0.16, about 81 degrees) and in line of sight. Damage is the attack attribute, times 1.12 in
     * phase two, so 15 becomes 16.8; knockback applies only when the hit is accepted.
     */
    private void performBite(ServerLevel level, LivingEntity target) {
        level.playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 1.35F, 0.53F);
        Vec3 center = position().add(getLookAngle().multiply(8.2D, 0.0D, 8.2D)).add(0.0D, 2.4D, 0.0D);
        level.sendParticles(ParticleTypes.CRIT, center.x, center.y, center.z, 54, 4.4D, 1.7D, 4.4D, 0.11D);
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (getPredatorPhase() >= 2 ? 1.12F : 1.0F);
        // The inflated box is only a broad search; the squared-distance test below turns it into a
        // 15-block sphere.
        for (Player player : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(15.0D), this::validPlayer)) {
            if (distanceToSqr(player) <= 225.0D && isInFront(player, 0.16D) && getSensing().hasLineOfSight(player)) {
                if (player.hurtServer(level, damageSources().mobAttack(this), damage)) knockAway(player, 1.10D, 0.28D);
            }
        }
        biteCooldown = getPredatorPhase() >= 2 ? 16 : 23;
    }

    /**
     * For the first 14 elapsed ticks the boss winds up in place, drawing a growing ring and a
     * three-row line along chargeDirection. After that it is driven along chargeDirection at 1.48
     * (1.82 in phase two) each tick, keeping its vertical motion.
     */
    private void tickCharge(ServerLevel level, LivingEntity target, int left, int elapsed) {
        if (elapsed < 14) {
            if (target != null) getLookControl().setLookAt(target, 70.0F, 34.0F);

            if (elapsed % 3 == 0) {
                warningRing(level, position(), 5.5D + elapsed * 0.20D, 24);
                warningLine(level, chargeDirection, 15.0D + elapsed * 1.45D, 4.6D);
                level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.10D, getZ(), 16, 4.2D, 0.10D, 4.2D, 0.035D);
            }

            if (elapsed == 9) {
                level.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.10F, 0.52F);
            }
            return;
        }

        double speed = getPredatorPhase() >= 2 ? 1.82D : 1.48D;
        setDeltaMovement(chargeDirection.x * speed, getDeltaMovement().y, chargeDirection.z * speed);

        if (elapsed % 2 == 0) {
            level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.10D, getZ(), 18, 4.0D, 0.12D, 4.0D, 0.04D);
        }

        // Running into a wall stuns the boss
        if (horizontalCollision) {
            // beginAction swaps CHARGE for STAGGER mid-action; during the stagger, damage taken is
            // multiplied by 1.35.
            setDeltaMovement(Vec3.ZERO);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE, SoundSource.HOSTILE, 1.25F, 0.62F);
            level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.65D, getZ(), 90, 6.2D, 2.4D, 6.2D, 0.14D);
            level.sendParticles(ParticleTypes.CRIT, getX(), getY() + 1.0D, getZ(), 44, 5.0D, 2.0D, 5.0D, 0.10D);
            chargeCooldown = getPredatorPhase() >= 2 ? 64 : 88;
            beginAction(STAGGER, getPredatorPhase() >= 2 ? 18 : 24);
            return;
        }

        // chargeHit is set inside the loop, so every player touched on the first contact tick is
        // hit, and later ticks of this dash deal no contact damage.
        if (!chargeHit) {
            for (Player player : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(2.2D), this::validPlayer)) {
                chargeHit = true;
                float damage = getPredatorPhase() >= 2 ? 21.0F : 18.0F;
                if (player.hurtServer(level, damageSources().mobAttack(this), damage)) knockAway(player, 1.90D, 0.48D);
            }
        }

        // The cooldown is written on each of the last three ticks, always to the same value.
        if (left <= 3) chargeCooldown = getPredatorPhase() >= 2 ? 58 : 78;
    }

    /**
     * Hits players within 21 blocks (25 in phase two) whose feet are no more than 1.05 blocks
     * above the boss's feet, so standing on a ledge avoids it.
     */
    private void performQuake(ServerLevel level) {
        double radius = getPredatorPhase() >= 2 ? 25.0D : 21.0D;
        float damage = getPredatorPhase() >= 2 ? 17.0F : 14.0F;
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE, SoundSource.HOSTILE, 1.45F, 0.50F);
        warningRing(level, position(), radius, 72);
        level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.20D, getZ(), 110, radius * 0.58D, 0.18D, radius * 0.58D, 0.14D);
        level.sendParticles(ParticleTypes.CRIT, getX(), getY() + 0.40D, getZ(), 58, radius * 0.45D, 0.55D, radius * 0.45D, 0.07D);
        for (Player player : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(radius), this::validPlayer)) {
            if (distanceToSqr(player) <= radius * radius && vulnerableToGroundWave(player, 1.05D)) {
                if (player.hurtServer(level, damageSources().mobAttack(this), damage)) knockAway(player, 1.30D, 0.52D);
            }
        }
        quakeCooldown = getPredatorPhase() >= 2 ? 68 : 96;
    }

    /**
     * progress rises from 0 toward 1 over the action. For example, with 36 ticks and left at 18 it
     * is 0.5, giving a ring radius of 2.8 + 0.5 * 4.6 = 5.1.
     */
    private void tickEruption(ServerLevel level, int left) {
        double progress = 1.0D - (double) left / getPredatorActionDuration();
        if (left % 3 == 0) {
            warningRing(level, eruptionCenter, 2.8D + progress * 4.6D, 20);
            level.sendParticles(ParticleTypes.POOF, eruptionCenter.x, eruptionCenter.y + 0.10D, eruptionCenter.z, 8, 2.1D + progress * 3.6D, 0.05D, 2.1D + progress * 3.6D, 0.02D);
            if (getPredatorPhase() >= 2) warningRing(level, eruptionCenterSecondary, 2.4D + progress * 3.8D, 16);
        }
        // The main blast comes at left 8, and the follow-up at the predicted spot at left 3, in
        // phase two only.
        if (left == 8) eruptAt(level, eruptionCenter, getPredatorPhase() >= 2 ? 15.0F : 12.5F);
        if (getPredatorPhase() >= 2 && left == 3) eruptAt(level, eruptionCenterSecondary, 13.0F);
        if (left <= 3) eruptCooldown = getPredatorPhase() >= 2 ? 82 : 118;
    }

    /**
     * Scans every player in the level rather than a box, hits those within 8 blocks in 3D of the
     * centre (squared 64), and pushes them straight up when the hit is accepted.
     */
    private void eruptAt(ServerLevel level, Vec3 center, float damage) {
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE, SoundSource.HOSTILE, 1.25F, 0.68F);
        level.sendParticles(ParticleTypes.CRIT, center.x, center.y + 0.8D, center.z, 70, 5.0D, 3.4D, 5.0D, 0.12D);
        level.sendParticles(ParticleTypes.POOF, center.x, center.y + 0.25D, center.z, 88, 6.2D, 0.45D, 6.2D, 0.14D);

        for (ServerPlayer player : level.players()) {
            if (validPlayer(player) && player.position().distanceToSqr(center) <= 64.0D) {
                if (player.hurtServer(level, damageSources().mobAttack(this), damage)) {
                    player.push(0.0D, 0.82D, 0.0D);
                }
            }
        }
    }

    /**
     * Hits every valid player within the radius in any direction, with no facing, height or
     * line-of-sight test.
     */
    private void performTailSweep(ServerLevel level) {
        double radius = getPredatorPhase() >= 2 ? 23.0D : 20.0D;
        float damage = getPredatorPhase() >= 2 ? 17.0F : 14.0F;
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 1.20F, 0.68F);
        warningRing(level, position(), radius, 76);
        for (Player player : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(radius), this::validPlayer)) {
            if (distanceToSqr(player) <= radius * radius && player.hurtServer(level, damageSources().mobAttack(this), damage)) {
                knockAway(player, 1.65D, 0.32D);
            }
        }
        tailCooldown = getPredatorPhase() >= 2 ? 54 : 76;
    }

    /**
     * Holds still while hurtServer rejects all damage during EMERGE; near the end it sets a
     * 14-tick chase delay before the first attack.
     */
    private void tickEmergence(ServerLevel level, int left, int elapsed) {
        setDeltaMovement(Vec3.ZERO);
        if (elapsed % 4 == 0 && elapsed < 34) {
            level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.10D, getZ(), 26, 5.2D + elapsed * 0.10D, 0.18D, 5.2D + elapsed * 0.10D, 0.07D);
        }
        if (elapsed == 7) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE, SoundSource.HOSTILE, 1.10F, 0.48F);
        }
        if (elapsed == 26) {
            level.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.80F, 0.46F);
            warningRing(level, position(), 13.0D, 64);
        }
        if (left <= 2) decisionDelay = 14;
    }

    /**
     * Phase-two opener: the boss holds still with damage taken cut to 45%, and at left 22 (elapsed
     * 26 of 48) it shoves away players within 16 blocks without damaging them.
     */
    private void tickFrenzy(ServerLevel level, int left, int elapsed) {
        setDeltaMovement(Vec3.ZERO);
        if (elapsed % 4 == 0) {
            level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.50D, getZ(), 22, 5.8D, 1.50D, 5.8D, 0.06D);
        }
        if (elapsed == 8) {
            level.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.90F, 0.42F);
        }
        if (left == 22) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE, SoundSource.HOSTILE, 1.15F, 0.58F);
            warningRing(level, position(), 16.0D, 72);
            for (Player player : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(16.0D), this::validPlayer)) {
                if (distanceToSqr(player) <= 256.0D) knockAway(player, 1.15D, 0.35D);
            }
        }
        if (left <= 2) decisionDelay = 8;
    }

    /**
     * Three expanding rings, each drawn five ticks before it strikes: 9 blocks at left 27, 16 at
     * left 17 and 23 at left 7, dealing 10, 12 and 14 damage.
     */
    private void tickCrystalBurst(ServerLevel level, int left, int elapsed) {
        setDeltaMovement(Vec3.ZERO);
        if (elapsed < 18 && elapsed % 3 == 0) {
            warningRing(level, position(), 4.0D + elapsed * 0.34D, 20);
            level.sendParticles(ParticleTypes.CRIT, getX(), getY() + 1.8D, getZ(), 14, 4.0D, 1.8D, 4.0D, 0.025D);
        }
        if (elapsed == 8) {
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE, 1.45F, 0.50F);
        }
        if (left == 32) {
            warningRing(level, position(), 9.0D, 42);
        }
        if (left == 27) {
            crystalWave(level, 9.0D, 10.0F);
        }
        if (left == 22) {
            warningRing(level, position(), 16.0D, 60);
        }
        if (left == 17) {
            crystalWave(level, 16.0D, 12.0F);
        }
        if (left == 12) {
            warningRing(level, position(), 23.0D, 78);
        }
        if (left == 7) {
            crystalWave(level, 23.0D, 14.0F);
        }
        if (left <= 2) {
            crystalBurstCooldown = 108;
        }
    }

    // Hits only players standing within two blocks of the ring's radius
    private void crystalWave(ServerLevel level, double radius, float damage) {
        level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE, 1.30F, 0.58F + (float) radius * 0.012F);
        for (int i = 0; i < 72; i++) {
            double angle = Math.PI * 2.0D * i / 72.0D;
            double x = getX() + Math.cos(angle) * radius;
            double z = getZ() + Math.sin(angle) * radius;
            level.sendParticles(ParticleTypes.CRIT, x, getY() + 0.22D, z, 1, 0.08D, 0.18D, 0.08D, 0.01D);
        }
        // Distance is measured on x and z only; for example, radius 9 hits players 7..11 blocks
        // out, and height is checked separately by vulnerableToGroundWave.
        double inner = Math.max(0.0D, radius - 2.0D);
        double outer = radius + 2.0D;
        // The search box reaches one block beyond the band's outer edge.
        for (Player player : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(outer + 1.0D), this::validPlayer)) {
            double dx = player.getX() - getX();
            double dz = player.getZ() - getZ();
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (distance >= inner && distance <= outer && vulnerableToGroundWave(player, 1.10D)) {
                if (player.hurtServer(level, damageSources().mobAttack(this), damage)) knockAway(player, 0.70D, 0.30D);
            }
        }
    }

    /**
     * Holds still while hurtServer multiplies damage taken by 1.35, then sets a short chase delay
     * as it ends.
     */
    private void tickStagger(ServerLevel level, int left, int elapsed) {
        setDeltaMovement(Vec3.ZERO);
        if (elapsed == 2) {
            level.playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_DAMAGE, SoundSource.HOSTILE, 1.20F, 0.62F);
        }
        if (elapsed % 5 == 0) {
            level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.35D, getZ(), 7, 1.7D, 0.18D, 1.7D, 0.025D);
        }
        if (left <= 2) decisionDelay = getPredatorPhase() >= 2 ? 5 : 8;
    }

    /**
     * True when the player's feet are at most the given height above the boss's feet; there is no
     * lower limit.
     */
    private boolean vulnerableToGroundWave(Player player, double maxHeightAboveBoss) {
        return player.getY() <= getY() + maxHeightAboveBoss;
    }

    /**
     * Draws three parallel rows, at the centre and at plus and minus width sideways, with one
     * point per block from 2 to ceil(length) blocks ahead (at least 4). Length 15 gives 14 points
     * per row, 42 in all; a vertical or zero direction draws nothing.
     */
    private void warningLine(ServerLevel level, Vec3 direction, double length, double width) {
        Vec3 flat = direction.multiply(1.0D, 0.0D, 1.0D);
        if (flat.lengthSqr() <= 0.001D) return;
        Vec3 unit = flat.normalize();
        Vec3 side = new Vec3(-unit.z, 0.0D, unit.x);
        int steps = Math.max(4, (int) Math.ceil(length));
        for (int i = 2; i <= steps; i++) {
            Vec3 point = position().add(unit.scale(i));
            double[] offsets = new double[]{-width, 0.0D, width};
            for (double offset : offsets) {
                Vec3 p = point.add(side.scale(offset));
                level.sendParticles(ParticleTypes.POOF, p.x, getY() + 0.10D, p.z, 1, 0.025D, 0.015D, 0.025D, 0.0D);
            }
        }
    }

    /**
     * Spreads the points evenly over angleWidth radians, centred on the facing, or on the opposite
     * direction when lowFirst is true. Both ends are included, a single point sits in the middle,
     * and a vertical look falls back to +Z.
     */
    private void warningArc(ServerLevel level, double radius, double angleWidth, int points, boolean lowFirst) {
        Vec3 look = getLookAngle().multiply(1.0D, 0.0D, 1.0D);
        if (look.lengthSqr() <= 0.001D) look = new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 unit = look.normalize();
        double base = Math.atan2(unit.z, unit.x) + (lowFirst ? Math.PI : 0.0D);
        for (int i = 0; i < points; i++) {
            double t = points <= 1 ? 0.5D : (double) i / (double) (points - 1);
            double angle = base - angleWidth * 0.5D + angleWidth * t;
            double x = getX() + Math.cos(angle) * radius;
            double z = getZ() + Math.sin(angle) * radius;
            level.sendParticles(ParticleTypes.POOF, x, getY() + 0.11D, z, 1, 0.035D, 0.02D, 0.035D, 0.0D);
        }
    }

    /**
     * Places the points evenly around a horizontal circle, slightly above the centre's height.
     */
    private void warningRing(ServerLevel level, Vec3 center, double radius, int points) {
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0D * i / (double) points;
            double x = center.x + Math.cos(angle) * radius;
            double z = center.z + Math.sin(angle) * radius;
            level.sendParticles(ParticleTypes.POOF, x, center.y + 0.12D, z, 1, 0.04D, 0.02D, 0.04D, 0.0D);
        }
    }

    // Enters phase two once at half health and opens it with a frenzy
    private void updatePhase(ServerLevel level) {
        // Once lastPhase is 2 the expression keeps returning 2, even if the boss heals above half;
        // only resetPhaseOneWhenFullyRecovered returns it to 1. With 800 max health, for example,
        // the switch happens at 400 or below.
        int phase = lastPhase < 2 && getHealth() <= getMaxHealth() * 0.50F ? 2 : lastPhase;
        entityData.set(PHASE, phase);
        if (phase <= lastPhase) return;

        lastPhase = phase;
        bossEvent.setColor(BossEvent.BossBarColor.RED);
        level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE, 1.65F, 0.42F);
        level.sendParticles(ParticleTypes.CRIT, getX(), getY() + 3.0D, getZ(), 78, 6.0D, 2.8D, 6.0D, 0.095D);
        // Cooldowns are only lowered, never raised, so attacks already close to ready stay that
        // way after the frenzy.
        biteCooldown = Math.min(biteCooldown, 8);
        chargeCooldown = Math.min(chargeCooldown, 20);
        quakeCooldown = Math.min(quakeCooldown, 28);
        eruptCooldown = Math.min(eruptCooldown, 36);
        tailCooldown = Math.min(tailCooldown, 20);
        crystalBurstCooldown = Math.min(crystalBurstCooldown, 26);
        // FRENZY replaces whatever action was running and stops pathing.
        beginAction(FRENZY, 48);
    }

    /**
     * True inside a horizontal circle of the given radius around home, combined with a fixed
     * 28-block vertical band.
     */
    private boolean insideTerritory(Vec3 pos, double range) {
        double dx = pos.x - homeX;
        double dz = pos.z - homeZ;
        return dx * dx + dz * dz <= range * range && Math.abs(pos.y - homeY) <= 28.0D;
    }

    /**
     * Runs each tick the boss is off its leash: it clears target, history and action, walks home,
     * and heals 6 every 8 ticks, which averages 0.75 per tick.
     */
    private void resetAndReturn(ServerLevel level) {
        setTarget(null);
        setAggressive(false);
        this.lastAttack = -1;
        this.previousAttack = -1;
        clearAction();
        returnToHome();
        if (tickCount % 8 == 0 && getHealth() < getMaxHealth()) heal(6.0F);
        resetPhaseOneWhenFullyRecovered();
    }

    /**
     * Heals only within 3 blocks of home horizontally (squared 9) and within 3 vertically.
     */
    private void recoverEncounterIfIdle() {
        if (Double.isNaN(homeX)) return;
        double dx = getX() - homeX;
        double dz = getZ() - homeZ;
        if (dx * dx + dz * dz > 9.0D || Math.abs(getY() - homeY) > 3.0D) return;
        if (tickCount % 8 == 0 && getHealth() < getMaxHealth()) heal(6.0F);
        resetPhaseOneWhenFullyRecovered();
    }

    /**
     * Being within 0.5 of max health counts as full, which restores phase one, base speed and
     * damage, the cooldowns and the history. While the boss idles at home at full health this runs
     * every tick, so a new fight always starts from these cooldown values.
     */
    private void resetPhaseOneWhenFullyRecovered() {
        if (getHealth() < getMaxHealth() - 0.5F) return;
        this.lastPhase = 1;
        entityData.set(PHASE, 1);
        bossEvent.setColor(BossEvent.BossBarColor.PURPLE);
        setAttribute(Attributes.MOVEMENT_SPEED, 0.27D);
        setAttribute(Attributes.ATTACK_DAMAGE, 15.0D);
        biteCooldown = 18;
        chargeCooldown = 62;
        quakeCooldown = 86;
        eruptCooldown = 108;
        tailCooldown = 68;
        crystalBurstCooldown = 100;
        decisionDelay = 14;
        lastAttack = -1;
        previousAttack = -1;
    }

    /**
     * Paths home only when more than 2.5 blocks away horizontally (squared 6.25) or more than 4
     * vertically, so the boss does not keep re-pathing on the home spot.
     */
    private void returnToHome() {
        if (Double.isNaN(homeX)) return;
        double dx = getX() - homeX;
        double dz = getZ() - homeZ;
        if (dx * dx + dz * dz > 6.25D || Math.abs(getY() - homeY) > 4.0D) {
            getNavigation().moveTo(homeX, homeY, homeZ, 1.42D);
        }
    }

    /**
     * Only live players outside creative and spectator mode count as targets.
     */
    private boolean validTarget(LivingEntity entity) {
        return entity instanceof Player player && validPlayer(player);
    }

    private boolean validPlayer(Player player) {
        return player != null && player.isAlive() && !player.isCreative() && !player.isSpectator();
    }

    /**
     * Compares horizontal unit vectors by dot product against the threshold; a zero-length vector,
     * such as a target directly above, counts as in front.
     */
    private boolean isInFront(LivingEntity entity, double threshold) {
        Vec3 look = getLookAngle().multiply(1.0D, 0.0D, 1.0D);
        Vec3 toTarget = entity.position().subtract(position()).multiply(1.0D, 0.0D, 1.0D);
        if (look.lengthSqr() <= 0.001D || toTarget.lengthSqr() <= 0.001D) return true;
        return look.normalize().dot(toTarget.normalize()) >= threshold;
    }

    /**
     * Pushes the entity horizontally away from the boss; an entity directly above or below gets no
     * push.
     */
    private void knockAway(LivingEntity entity, double horizontal, double vertical) {
        Vec3 away = entity.position().subtract(position()).multiply(1.0D, 0.0D, 1.0D);
        if (away.lengthSqr() <= 0.001D) return;
        Vec3 dir = away.normalize();
        entity.push(dir.x * horizontal, vertical, dir.z * horizontal);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        int action = getPredatorAction();
        if (action == EMERGE) return false;
        if (action == FRENZY) amount *= 0.45F;
        if (action == STAGGER) amount *= 1.35F;
        boolean hurt = super.hurtServer(level, source, amount);
        if (hurt) {
            level.sendParticles(ParticleTypes.CRIT, getX(), getY() + 1.15D, getZ(), action == STAGGER ? 14 : 6, 1.4D, 0.75D, 1.4D, 0.035D);
            // The hurt sound plays on every hit while staggered, and otherwise only on ticks
            // divisible by 4.
            if (action == STAGGER || tickCount % 4 == 0) {
                level.playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_DAMAGE, SoundSource.HOSTILE, action == STAGGER ? 0.72F : 0.38F, action == STAGGER ? 0.72F : 0.88F);
            }
        }
        // An accepted hit from a valid player retargets the boss to that player.
        if (hurt && source.getEntity() instanceof LivingEntity living && validTarget(living)) {
            setTarget(living);
            setAggressive(true);
        }
        return hurt;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        spawnAtLocation(level, new ItemStack(Items.IRON_INGOT, 6 + random.nextInt(6)));
        spawnAtLocation(level, new ItemStack(Items.AMETHYST_SHARD, 4 + random.nextInt(5)));
        if (random.nextFloat() < 0.62F) spawnAtLocation(level, new ItemStack(Items.DIAMOND, 1 + random.nextInt(2)));
        level.sendParticles(ParticleTypes.POOF, getX(), getY() + 1.2D, getZ(), 130, 8.5D, 3.5D, 8.5D, 0.16D);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.55F, 0.56F);
    }

    /**
     * Matches the xpReward set in the constructor.
     */
    public int getRewardExp() {
        return 320;
    }

    /**
     * Binds the home to the spawn block, targets the given player, adds the boss and starts the
     * 52-tick emergence, during which it takes no damage; the player also receives a styled chat
     * message built with WelveniaText.
     */
    public static WelveniaMinePredatorEntity spawnAt(ServerLevel level, ServerPlayer player, BlockPos pos) {
        WelveniaMinePredatorEntity boss = new WelveniaMinePredatorEntity(Welvenia.MINE_PREDATOR_ENTITY.get(), level);
        boss.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        boss.bindToCavern(pos);
        boss.setPersistenceRequired();
        boss.setTarget(player);
        level.addFreshEntity(boss);
        boss.beginAction(EMERGE, 52);
        level.sendParticles(ParticleTypes.POOF, pos.getX() + 0.5D, pos.getY() + 0.2D, pos.getZ() + 0.5D, 86, 7.5D, 0.4D, 7.5D, 0.12D);
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("BOSS | 광산 포식자").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD)));
        return boss;
    }

    /**
     * Spawns the boss 30 blocks ahead along the player's horizontal look; a look straight up or
     * down uses +Z instead.
     */
    public static WelveniaMinePredatorEntity spawnTest(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 direction = new Vec3(player.getLookAngle().x, 0.0D, player.getLookAngle().z);
        if (direction.lengthSqr() < 0.001D) direction = new Vec3(0.0D, 0.0D, 1.0D);
        direction = direction.normalize();
        BlockPos pos = BlockPos.containing(player.position().add(direction.scale(30.0D)));
        return spawnAt(level, player, pos);
    }
}
