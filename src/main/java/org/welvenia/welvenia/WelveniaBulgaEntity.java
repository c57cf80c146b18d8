/*
 * Runs a boss monster as a timed action state machine. Each server tick, customServerAiStep
 * refreshes attributes and the boss bar and checks the enrage threshold. It then either advances
 * the running action in tickAction or picks a new one from the target's distance and the attack
 * cooldown. The action id, remaining ticks, duration and enraged flag live in synced entity data
 * so the client renderer can animate them, while cooldowns and per-action hit flags are
 * server-side fields that beginAction resets. Frontal damage while guarding is reduced and can
 * jump straight to a counter hook, and beyond the base save data only the enraged flag is written.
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
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class WelveniaBulgaEntity extends Monster {
    /**
     * Action ids stored in DATA_ACTION and read by the renderer; ACTION_IDLE means no action is
     * running, so the AI may choose a new one.
     */
    public static final int ACTION_IDLE = 0;
    public static final int ACTION_GUARD = 1;
    public static final int ACTION_RUSH = 2;
    public static final int ACTION_HEAVY_HOOK = 3;
    public static final int ACTION_RECOVER = 4;
    public static final int ACTION_ROAR = 5;
    public static final int ACTION_COMBO = 6;

    /**
     * DATA_ACTION_TICKS counts down the remaining ticks and DATA_ACTION_DURATION keeps the
     * starting count, so elapsed time is duration minus ticks.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION = SynchedEntityData.defineId(WelveniaBulgaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ACTION_TICKS = SynchedEntityData.defineId(WelveniaBulgaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ACTION_DURATION = SynchedEntityData.defineId(WelveniaBulgaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_ENRAGED = SynchedEntityData.defineId(WelveniaBulgaEntity.class, EntityDataSerializers.BOOLEAN);
    private static final int REWARD_EXP = 95;

    private final ServerBossEvent bossEvent;
    /**
     * attackCooldown must reach 0 before a combo or guard can start, so with 30 the first attack
     * waits about 30 server ticks after the entity is created.
     */
    private int attackCooldown = 30;
    private int chargeCooldown = 62;
    private boolean guardIntoRush;
    /**
     * actionHit and comboHitMask make each hit land once per action: bit 1 marks the first combo
     * punch and bit 2 the second, and beginAction clears both.
     */
    private boolean actionHit;
    private int comboHitMask;
    private Vec3 chargeDirection = Vec3.ZERO;

    public WelveniaBulgaEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.bossEvent = new ServerBossEvent(getUUID(), Component.translatable("entity.welvenia.bulga"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
        setCanPickUpLoot(false);
        setCustomName(Component.translatable("entity.welvenia.bulga"));
        setCustomNameVisible(false);
        setPersistenceRequired();
        // Sets the base attributes and fills health to the new maximum, so a freshly created boss
        // starts at full health.
        applyBalance(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTION, ACTION_IDLE);
        builder.define(DATA_ACTION_TICKS, 0);
        // Duration starts at 1, matching clearAction and the minimum enforced by
        // getBulgaActionDuration.
        builder.define(DATA_ACTION_DURATION, 1);
        builder.define(DATA_ENRAGED, false);
    }

    /**
     * Sets an attribute's base value and skips any attribute this entity does not have.
     */
    private void attribute(Holder<net.minecraft.world.entity.ai.attributes.Attribute> holder, double value) {
        AttributeInstance instance = getAttribute(holder);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Called every server tick with heal false, so base stats are re-asserted each tick; health is
     * only lowered when it exceeds a reduced maximum, for example 500 health under a new maximum
     * of 400 becomes 400.
     */
    private void applyBalance(boolean heal) {
        attribute(Attributes.MAX_HEALTH, WelveniaBalance.boss("bulga").health());
        attribute(Attributes.ATTACK_DAMAGE, 12.0D);
        attribute(Attributes.ARMOR, 11.0D);
        attribute(Attributes.MOVEMENT_SPEED, 0.218D);
        attribute(Attributes.FOLLOW_RANGE, 40.0D);
        attribute(Attributes.KNOCKBACK_RESISTANCE, 0.86D);
        attribute(Attributes.STEP_HEIGHT, 1.25D);
        attribute(Attributes.SCALE, 1.72D);
        if (heal) {
            setHealth(getMaxHealth());
        } else if (getHealth() > getMaxHealth()) {
            setHealth(getMaxHealth());
        }
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.65D));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 20.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Retaliation outranks the player search, so whoever hurts the boss is targeted first;
        // hurtServer also sets the attacker as the target directly.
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

    /**
     * Never despawns by distance; this works together with setPersistenceRequired in the
     * constructor.
     */
    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("Enraged", isBulgaEnraged());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Restoring the flag means a reloaded boss already below 35% health does not roar and
        // enrage a second time.
        entityData.set(DATA_ENRAGED, input.getBooleanOr("Enraged", false));
    }

    public int getBulgaAction() {
        return entityData.get(DATA_ACTION);
    }

    public int getBulgaActionTicks() {
        return entityData.get(DATA_ACTION_TICKS);
    }

    public int getBulgaActionDuration() {
        return Math.max(1, entityData.get(DATA_ACTION_DURATION));
    }

    public boolean isBulgaEnraged() {
        return entityData.get(DATA_ENRAGED);
    }

    public int getRewardExp() {
        return REWARD_EXP;
    }

    /**
     * Both the countdown and the duration get ticks (duration at least 1), pathing stops, and the
     * per-action hit flags reset so the new action can hit again; calling this mid-action replaces
     * whatever was running.
     */
    private void beginAction(int action, int ticks) {
        entityData.set(DATA_ACTION, action);
        entityData.set(DATA_ACTION_TICKS, ticks);
        entityData.set(DATA_ACTION_DURATION, Math.max(1, ticks));
        getNavigation().stop();
        actionHit = false;
        comboHitMask = 0;
    }

    /**
     * Returning to idle lets customServerAiStep choose a new action on the next tick.
     */
    private void clearAction() {
        entityData.set(DATA_ACTION, ACTION_IDLE);
        entityData.set(DATA_ACTION_TICKS, 0);
        entityData.set(DATA_ACTION_DURATION, 1);
    }

    private boolean validTarget(LivingEntity entity) {
        // Only living players outside creative and spectator mode count, so a mob that hurts the
        // boss can become its target but is never chased or struck by its attacks.
        return entity instanceof Player player && player.isAlive() && !player.isCreative() && !player.isSpectator();
    }

    private void face(LivingEntity entity) {
        getLookControl().setLookAt(entity, 65.0F, 35.0F);
    }

    // Horizontal facing check: true when the dot product of look and direction to the entity reaches minDot.
    private boolean inFront(LivingEntity entity, double minDot) {
        Vec3 look = getLookAngle().multiply(1.0D, 0.0D, 1.0D);
        Vec3 toEntity = entity.position().subtract(position()).multiply(1.0D, 0.0D, 1.0D);
        // A near-zero vector, such as a target standing inside the boss, counts as in front
        // instead of being normalized.
        if (look.lengthSqr() < 0.001D || toEntity.lengthSqr() < 0.001D) {
            return true;
        }
        // minDot is a cosine: 0.26 accepts about 75 degrees to either side, 0.15 about 81, and
        // -0.05 reaches slightly behind the sides.
        return look.normalize().dot(toEntity.normalize()) >= minDot;
    }

    private void pushAway(LivingEntity target, double horizontal, double vertical) {
        Vec3 direction = target.position().subtract(position()).multiply(1.0D, 0.0D, 1.0D);
        // Skip when the target stands at the same horizontal spot, since a zero vector has no
        // direction to push along.
        if (direction.lengthSqr() < 0.001D) {
            return;
        }
        direction = direction.normalize();
        target.push(direction.x * horizontal, vertical, direction.z * horizontal);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        applyBalance(false);
        // The bar fraction is health over max health, clamped to 0..1, with max(1, ...) keeping a
        // zero maximum from dividing by zero; at 700 of 1000 health the bar shows 0.7.
        bossEvent.setProgress(Math.max(0.0F, Math.min(1.0F, getHealth() / Math.max(1.0F, getMaxHealth()))));

        // Enrage fires once, when health first falls to 35% of max or lower (350 of 1000). It
        // overrides any running action with a 34-tick roar and returns early, so the cooldowns do
        // not tick on that step.
        if (!isBulgaEnraged() && getHealth() <= getMaxHealth() * 0.35F) {
            entityData.set(DATA_ENRAGED, true);
            applyBalance(false);
            beginAction(ACTION_ROAR, 34);
            level.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.35F, 0.67F);
            level.sendParticles(new DustParticleOptions(0x8A251E, 1.35F), getX(), getY() + 1.8D, getZ(), 44, 1.6D, 1.0D, 1.6D, 0.03D);
            attackCooldown = 20;
            return;
        }

        // Cooldowns keep counting during actions because this runs before the action branch.
        if (attackCooldown > 0) {
            attackCooldown--;
        }
        if (chargeCooldown > 0) {
            chargeCooldown--;
        }

        LivingEntity target = getTarget();
        int action = getBulgaAction();
        // While an action runs, no new action is chosen and no pathing happens.
        if (action != ACTION_IDLE) {
            tickAction(level, target, action);
            return;
        }

        if (!validTarget(target)) {
            setAggressive(false);
            return;
        }

        setAggressive(true);
        face(target);
        // Distance is squared: 15 is about 3.9 blocks and 34 about 5.8. Close targets get the
        // combo and medium ones the guard, which leads into a heavy hook; farther targets, or any
        // target while on cooldown, are chased.
        double distance = distanceToSqr(target);

        if (attackCooldown <= 0) {
            if (distance <= 15.0D) {
                beginAction(ACTION_COMBO, isBulgaEnraged() ? 14 : 17);
                return;
            }
            if (distance <= 34.0D) {
                guardIntoRush = false;
                beginAction(ACTION_GUARD, isBulgaEnraged() ? 10 : 13);
                return;
            }
        }

        getNavigation().moveTo(target, isBulgaEnraged() ? 1.2D : 0.96D);
    }

    private void tickAction(ServerLevel level, LivingEntity target, int action) {
        // Ticks are read before the decrement, so an action's first tick sees ticks equal to
        // duration (elapsed 0) and the action ends on the tick that reads 1 or less; in a 13-tick
        // guard, elapsed runs from 0 to 12.
        int ticks = getBulgaActionTicks();
        int elapsed = getBulgaActionDuration() - ticks;
        entityData.set(DATA_ACTION_TICKS, Math.max(0, ticks - 1));
        getNavigation().stop();
        // A rush keeps its locked chargeDirection instead of turning toward the target.
        if (validTarget(target) && action != ACTION_RUSH) {
            face(target);
        }

        if (action == ACTION_GUARD) {
            if (elapsed == 0) {
                level.playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_STEP, SoundSource.HOSTILE, 1.05F, 0.74F);
            }
            if (elapsed % 3 == 0) {
                level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.16D, getZ(), 5, 0.7D, 0.1D, 0.7D, 0.02D);
            }
            // A guard that runs out without being hit from the front turns into the normal heavy
            // hook (17 ticks, 14 when enraged).
            if (ticks <= 1) {
                beginAction(ACTION_HEAVY_HOOK, isBulgaEnraged() ? 14 : 17);
            }
            return;
        }

        if (action == ACTION_COMBO) {
            int firstHit = isBulgaEnraged() ? 10 : 13;
            int secondHit = isBulgaEnraged() ? 5 : 6;
            // Each hit fires on the first tick at or below its threshold: in the 17-tick combo the
            // first punch lands when ticks reads 13 (the fifth tick) and the second when it reads
            // 6, and the mask stops repeats.
            if ((comboHitMask & 1) == 0 && ticks <= firstHit) {
                comboHitMask |= 1;
                performPunch(level, 9.0F + (isBulgaEnraged() ? 2.0F : 0.0F), 3.8D, 0.4D, 0.10D, 0.26D);
            }
            if ((comboHitMask & 2) == 0 && ticks <= secondHit) {
                comboHitMask |= 2;
                performPunch(level, 12.0F + (isBulgaEnraged() ? 2.0F : 0.0F), 4.2D, 0.85D, 0.16D, 0.18D);
            }
            if (ticks <= 1) {
                // Both punch thresholds are above 1, so both have fired before the combo hands
                // over to recovery.
                beginAction(ACTION_RECOVER, isBulgaEnraged() ? 6 : 8);
            }
            return;
        }

        if (action == ACTION_RUSH) {
            double speed = isBulgaEnraged() ? 1.16D : 0.98D;
            // Horizontal velocity is forced along chargeDirection each tick while the vertical
            // component is kept, so gravity still acts.
            setDeltaMovement(chargeDirection.x * speed, getDeltaMovement().y, chargeDirection.z * speed);
            if (tickCount % 2 == 0) {
                level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.18D, getZ(), 7, 0.85D, 0.08D, 0.85D, 0.035D);
            }
            // actionHit is set inside the loop, so every valid player in the box on the first
            // contact tick is struck, and nobody after that.
            if (!actionHit) {
                for (Player player : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.3D), this::validTarget)) {
                    actionHit = true;
                    float damage = isBulgaEnraged() ? 19.0F : 16.0F;
                    if (player.hurtServer(level, damageSources().mobAttack(this), damage)) {
                        pushAway(player, 1.55D, 0.28D);
                        level.playSound(null, player.blockPosition(), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 1.0F, 0.72F);
                    }
                }
            }
            // The rush ends on hitting a wall (an 11-tick recovery plus impact effects) or when
            // the countdown runs out (an 8-tick recovery), and velocity is zeroed either way.
            if (horizontalCollision || ticks <= 1) {
                setDeltaMovement(Vec3.ZERO);
                chargeCooldown = isBulgaEnraged() ? 38 : 52;
                beginAction(ACTION_RECOVER, horizontalCollision ? 11 : 8);
                if (horizontalCollision) {
                    level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.9F, 0.66F);
                    level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.55D, getZ(), 26, 1.45D, 0.55D, 1.45D, 0.06D);
                }
            }
            return;
        }

        if (action == ACTION_HEAVY_HOOK) {
            int hitTick = isBulgaEnraged() ? 6 : 7;
            // The hook lands once, at 7 remaining ticks (6 when enraged): the eleventh tick of a
            // 17-tick hook, or the sixth of a 12-tick counter hook.
            if (!actionHit && ticks <= hitTick) {
                actionHit = true;
                performPunch(level, isBulgaEnraged() ? 20.0F : 17.0F, 4.8D, 1.25D, 0.20D, -0.05D);
                level.sendParticles(ParticleTypes.CRIT, getX(), getY() + 1.35D, getZ(), 18, 1.15D, 0.65D, 1.15D, 0.05D);
            }
            if (ticks <= 1) {
                beginAction(ACTION_RECOVER, isBulgaEnraged() ? 7 : 9);
            }
            return;
        }

        if (action == ACTION_ROAR) {
            if (elapsed % 5 == 0) {
                level.sendParticles(new DustParticleOptions(0x76201B, 1.15F), getX(), getY() + 1.5D, getZ(), 8, 1.2D, 0.75D, 1.2D, 0.02D);
            }
            if (ticks <= 1) {
                clearAction();
            }
            return;
        }

        // Apart from the enrage step, recovery is the only place attackCooldown is set, so after a
        // combo, hook or rush the boss waits 13 ticks (8 when enraged) before choosing again.
        if (action == ACTION_RECOVER && ticks <= 1) {
            clearAction();
            attackCooldown = isBulgaEnraged() ? 8 : 13;
        }
    }

    /**
     * The box inflate is a coarse filter; each player must then pass the exact squared-distance
     * check (range 3.8 means 14.44) and the inFront cone, with lateral as the minimum cosine.
     * Knockback applies only when hurtServer reports that damage was taken.
     */
    private void performPunch(ServerLevel level, float damage, double range, double horizontal, double vertical, double lateral) {
        level.playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 1.18F, 0.68F + random.nextFloat() * 0.10F);
        for (Player player : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(range), this::validTarget)) {
            if (distanceToSqr(player) <= range * range && inFront(player, lateral)) {
                if (player.hurtServer(level, damageSources().mobAttack(this), damage)) {
                    pushAway(player, horizontal, vertical);
                }
            }
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Frontal hits while guarding are reduced and may trigger a counter hook.
        if (getBulgaAction() == ACTION_GUARD && source.getEntity() instanceof LivingEntity attacker && inFront(attacker, 0.15D)) {
            // A blocked hit keeps 42% of its damage, so 10 becomes 4.2.
            amount *= 0.42F;
            level.sendParticles(ParticleTypes.CRIT, getX(), getY() + 1.8D, getZ(), 9, 0.65D, 0.5D, 0.65D, 0.03D);
            // The counter replaces the guard only while more than 2 guard ticks remain; a later
            // hit is only reduced, and the guard still ends in its normal hook. The counter hook
            // lasts 12 ticks (10 when enraged), so it lands sooner than the 17-tick one.
            if (getBulgaActionTicks() > 2) {
                guardIntoRush = false;
                beginAction(ACTION_HEAVY_HOOK, isBulgaEnraged() ? 10 : 12);
                level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.55F, 1.05F);
            }
        }
        boolean hurt = super.hurtServer(level, source, amount);
        // Any living attacker whose hit actually dealt damage becomes the current target
        // immediately.
        if (hurt && source.getEntity() instanceof LivingEntity attacker && attacker != this) {
            setTarget(attacker);
        }
        return hurt;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        // Two guaranteed stacks of 2 to 4 items each, plus a 65% chance of a third stack of 1 or
        // 2.
        spawnAtLocation(level, new ItemStack(Welvenia.RUSTED_GEAR.get(), 2 + random.nextInt(3)));
        spawnAtLocation(level, new ItemStack(Welvenia.ORC_THICK_HIDE.get(), 2 + random.nextInt(3)));
        if (random.nextFloat() < 0.65F) {
            spawnAtLocation(level, new ItemStack(Welvenia.ORC_TUSK.get(), 1 + random.nextInt(2)));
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
        return SoundEvents.RAVAGER_DEATH;
    }

    /**
     * Spawns the boss 11 blocks ahead of the player on the horizontal plane, facing back toward
     * the player and already targeting them.
     */
    public static WelveniaBulgaEntity spawnTest(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 forward = new Vec3(player.getLookAngle().x, 0.0D, player.getLookAngle().z);
        // Looking straight up or down leaves no horizontal direction, so +Z is used instead.
        if (forward.lengthSqr() < 0.001D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            forward = forward.normalize();
        }
        Vec3 spawn = player.position().add(forward.scale(11.0D));
        WelveniaBulgaEntity bulga = new WelveniaBulgaEntity(Welvenia.BULGA_ENTITY.get(), level);
        bulga.setPos(spawn.x, player.getY(), spawn.z);
        bulga.setYRot(player.getYRot() + 180.0F);
        bulga.setTarget(player);
        level.addFreshEntity(bulga);
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("MINIBOSS | 철갑 오크 대장 불가")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD)));
        return bulga;
    }
}
