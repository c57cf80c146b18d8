/*
 * Runs a melee bear as a small server-side state machine. The current action, remaining ticks,
 * total duration, paw side and enraged flag sit in synced entity data so the client model can
 * animate from them. Each server AI step applies the attributes once, counts down the attack
 * cooldown, finds or drops a player target, then advances the current action: a warning pause, a
 * swipe or slam that lands one cone-limited hit late in its run, and a recovery before the next
 * attack. Every transition goes through startAction, which resets the countdown and the per-swing
 * hit flag.
 */
package org.welvenia.welvenia;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class WelveniaBearEntity extends Monster {
    /**
     * Action ids stored in DATA_ACTION; the model compares the synced value against these same
     * constants to pick a pose.
     */
    public static final int IDLE = 0;
    public static final int WARNING = 1;
    public static final int SWIPE = 2;
    public static final int SLAM = 3;
    public static final int CHARGE = 4;
    public static final int ROAR = 5;
    public static final int RECOVER = 6;

    /**
     * DATA_TICKS counts down from DATA_DURATION toward zero while an action runs, and the model
     * turns their ratio into animation progress.
     */
    protected static final EntityDataAccessor<Integer> DATA_ACTION = SynchedEntityData.defineId(WelveniaBearEntity.class, EntityDataSerializers.INT);
    protected static final EntityDataAccessor<Integer> DATA_TICKS = SynchedEntityData.defineId(WelveniaBearEntity.class, EntityDataSerializers.INT);
    protected static final EntityDataAccessor<Integer> DATA_DURATION = SynchedEntityData.defineId(WelveniaBearEntity.class, EntityDataSerializers.INT);
    protected static final EntityDataAccessor<Boolean> DATA_LEFT = SynchedEntityData.defineId(WelveniaBearEntity.class, EntityDataSerializers.BOOLEAN);
    protected static final EntityDataAccessor<Boolean> DATA_ENRAGED = SynchedEntityData.defineId(WelveniaBearEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Server steps left before another swipe or slam may start; it is decremented on every AI
     * step, during warning and recovery too, so part of it can run out while the bear is still
     * recovering.
     */
    protected int attackCooldown = 18;
    /**
     * Attacks started so far; every fourth is a slam, and the count's parity picks the paw.
     */
    protected int attacks;
    /**
     * Set once the current swing has tried its hit, so a swing deals damage at most once;
     * startAction clears it.
     */
    protected boolean hitThisSwing;
    /**
     * Guards balance so the attribute values are applied only once per instance.
     */
    protected boolean balanced;

    public WelveniaBearEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        setCanPickUpLoot(false);
        attribute(Attributes.SCALE, 1.25D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTION, IDLE);
        builder.define(DATA_TICKS, 0);
        // Matches the idle state that endAction sets, with a one-tick duration.
        builder.define(DATA_DURATION, 1);
        builder.define(DATA_LEFT, false);
        builder.define(DATA_ENRAGED, false);
    }

    public int getBearAction() {
        return entityData.get(DATA_ACTION);
    }

    public int getBearActionTicks() {
        return entityData.get(DATA_TICKS);
    }

    public int getBearActionDuration() {
        return entityData.get(DATA_DURATION);
    }

    public boolean attacksWithLeftPaw() {
        return entityData.get(DATA_LEFT);
    }

    public boolean isBearEnraged() {
        return entityData.get(DATA_ENRAGED);
    }

    public boolean isBearBoss() { return false; }
    public int getRewardExp() { return 22; }

    /**
     * Sets a base attribute value, and does nothing when the entity has no instance of that
     * attribute.
     */
    protected void attribute(Holder<Attribute> holder, double value) {
        AttributeInstance instance = getAttribute(holder);
        if (instance != null) instance.setBaseValue(value);
    }

    /**
     * Records whether health was full against the old maximum before raising the maximum to 44,
     * then refills only in that case. A fresh bear therefore starts at 44 health, while an already
     * hurt bear keeps its current health.
     */
    protected void balance() {
        if (balanced) return;
        balanced = true;
        float max = getMaxHealth();
        boolean full = getHealth() >= max - 0.01F;
        attribute(Attributes.MAX_HEALTH, 44.0D);
        attribute(Attributes.ATTACK_DAMAGE, 6.0D);
        attribute(Attributes.MOVEMENT_SPEED, 0.22D);
        attribute(Attributes.ARMOR, 3.0D);
        attribute(Attributes.FOLLOW_RANGE, 24.0D);
        attribute(Attributes.KNOCKBACK_RESISTANCE, 0.55D);
        attribute(Attributes.STEP_HEIGHT, 1.05D);
        attribute(Attributes.SCALE, 1.25D);
        if (full) setHealth(getMaxHealth());
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.72D));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Retaliation is the only registered target goal; proximity targeting is done by hand in
        // customServerAiStep.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    /**
     * Starts an action with its counter at the full duration; calling it mid-action replaces the
     * running action outright.
     */
    protected final void startAction(int action, int duration) {
        entityData.set(DATA_ACTION, action);
        entityData.set(DATA_DURATION, duration);
        entityData.set(DATA_TICKS, duration);
        hitThisSwing = false;
    }

    protected final void endAction() {
        startAction(IDLE, 1);
    }

    /**
     * Returns the count before decrementing, so the first step after startAction(SWIPE, 15) sees
     * 15, and the stored count stops at 0 instead of going negative.
     */
    protected final int tickAction() {
        int ticks = getBearActionTicks();
        if (ticks > 0) entityData.set(DATA_TICKS, ticks - 1);
        return ticks;
    }

    protected boolean validPlayer(LivingEntity living) {
        return living instanceof Player player && player.isAlive() && !player.isCreative() && !player.isSpectator();
    }

    /**
     * Damages the target only if it is a valid player within range, in line of sight, and inside a
     * horizontal cone ahead of the bear. The dot product of the facing vector with the normalized
     * horizontal offset must be at least 0.13, about 82 degrees either side. A target straight
     * above or below has no horizontal offset and is skipped before normalize runs.
     */
    protected void swingHit(ServerLevel level, LivingEntity target, double range, float damage, double knockback) {
        if (!validPlayer(target) || distanceToSqr(target) > range * range || !hasLineOfSight(target)) return;
        Vec3 facing = Vec3.directionFromRotation(0.0F, getYRot());
        Vec3 toTarget = target.position().subtract(position());
        Vec3 horizontal = new Vec3(toTarget.x, 0.0D, toTarget.z);
        if (horizontal.lengthSqr() < 0.0001D || facing.dot(horizontal.normalize()) < 0.13D) return;
        // Knockback applies only when the damage call reports success. Vertical push is 0.45 of
        // the horizontal strength, capped at 0.36: a slam's 0.68 gives 0.306, so the cap only
        // matters above 0.8.
        if (target.hurtServer(level, damageSources().mobAttack(this), damage)) {
            Vec3 push = horizontal.normalize().scale(knockback);
            target.push(push.x, Math.min(0.36D, knockback * 0.45D), push.z);
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // When isBearBoss returns true, the whole state machine below is skipped.
        if (isBearBoss()) return;
        balance();
        if (attackCooldown > 0) attackCooldown--;
        LivingEntity target = getTarget();
        // A missing, dead, creative or spectator target is cleared. The nearest valid player
        // within 7.2 blocks who is also in line of sight is then acquired, and the bear starts a
        // 22-tick warning with a growl.
        if (!validPlayer(target)) {
            setTarget(null);
            target = null;
            Player near = level.getNearestPlayer(getX(), getY(), getZ(), 7.2D, entity -> entity instanceof LivingEntity living && validPlayer(living));
            if (validPlayer(near) && hasLineOfSight(near)) {
                setTarget(near);
                target = near;
                startAction(WARNING, 22);
                level.playSound(null, blockPosition(), SoundEvents.POLAR_BEAR_WARNING, SoundSource.HOSTILE, 1.2F, 0.72F);
            }
        }
        // 1296 is 36 squared, so beyond 36 blocks the target is dropped and any running action is
        // reset to idle.
        if (target == null || distanceToSqr(target) > 1296.0D) {
            setTarget(null);
            setAggressive(false);
            if (getBearAction() != IDLE) endAction();
            return;
        }

        setAggressive(true);
        getLookControl().setLookAt(target, 38.0F, 26.0F);
        int action = getBearAction();
        // Each branch below tests the value from before the decrement, so ticks <= 1 fires on the
        // last step of the duration; a 22-tick warning ends on its 22nd step.
        int ticks = tickAction();

        if (action == WARNING) {
            getNavigation().stop();
            if (ticks <= 1) {
                endAction();
                // After the warning, 14 more cooldown steps pass before the first attack.
                attackCooldown = 14;
            }
            return;
        }

        if (action == SWIPE || action == SLAM) {
            getNavigation().stop();
            // The hit lands late in the swing: a 15-tick swipe checks on the step that sees 6, its
            // tenth, and a 22-tick slam on the step that sees 8, its fifteenth.
            if (!hitThisSwing && ticks <= (action == SWIPE ? 6 : 8)) {
                hitThisSwing = true;
                if (action == SWIPE) {
                    swingHit(level, target, 3.1D, 6.0F, 0.42D);
                } else {
                    swingHit(level, target, 3.7D, 8.5F, 0.68D);
                    level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.18D, getZ(), 14, 1.25D, 0.08D, 1.25D, 0.03D);
                    level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.63F, 0.65F);
                }
            }
            if (ticks <= 1) {
                // Recovery lasts 13 steps after a swipe and 21 after a slam, while the cooldown of
                // 17 keeps counting through it. A swipe's recovery therefore ends with 4 cooldown
                // steps left; a slam's ends with none.
                startAction(RECOVER, action == SWIPE ? 13 : 21);
                attackCooldown = 17;
            }
            return;
        }

        if (action == RECOVER) {
            getNavigation().stop();
            if (ticks <= 1) endAction();
            return;
        }

        // 12.96 is 3.6 squared, so attacks start inside 3.6 blocks. Traced paw choice: attacks 1
        // and 3 use the right paw and 2 the left; attack 4 is a slam where 4/4 = 1 is odd, so
        // right, and attack 8 is a slam with the left paw.
        if (attackCooldown == 0 && distanceToSqr(target) < 12.96D) {
            attacks++;
            boolean heavy = attacks % 4 == 0;
            entityData.set(DATA_LEFT, heavy ? (attacks / 4) % 2 == 0 : (attacks % 2 == 0));
            startAction(heavy ? SLAM : SWIPE, heavy ? 22 : 15);
            level.playSound(null, blockPosition(), SoundEvents.POLAR_BEAR_WARNING, SoundSource.HOSTILE, 0.8F, 0.88F);
        } else {
            // Otherwise the bear walks toward the target, including while the cooldown is still
            // running.
            getNavigation().moveTo(target, 0.94D);
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // A successful hit from a valid player makes that player the target. The 14-tick warning
        // starts only from idle, so it never cuts a swing or recovery short.
        boolean damaged = super.hurtServer(level, source, amount);
        if (damaged && source.getEntity() instanceof Player player && validPlayer(player)) {
            setTarget(player);
            if (getBearAction() == IDLE) startAction(WARNING, 14);
        }
        return damaged;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean playerDamage) {
        super.dropCustomDeathLoot(level, source, playerDamage);
        if (isBearBoss()) return;
        // Non-boss bears add one to three hides, since nextInt(3) gives 0 to 2, and a claw with a
        // 70 percent chance.
        spawnAtLocation(level, new ItemStack((ItemLike) Welvenia.BEAR_HIDE.get(), 1 + random.nextInt(3)));
        if (random.nextFloat() < 0.7F) spawnAtLocation(level, new ItemStack((ItemLike) Welvenia.BEAR_CLAW.get()));
    }

    /**
     * Spawns a bear 9 blocks ahead of the player along the horizontal look direction, at the
     * player's height. Looking nearly straight up or down leaves no horizontal direction, so
     * positive Z is used instead.
     */
    public static WelveniaBearEntity spawnTest(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 forward = new Vec3(player.getLookAngle().x, 0.0D, player.getLookAngle().z);
        if (forward.lengthSqr() < 0.01D) forward = new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 spawn = player.position().add(forward.normalize().scale(9.0D));
        WelveniaBearEntity bear = new WelveniaBearEntity(Welvenia.BEAR_ENTITY.get(), level);
        bear.setPos(spawn.x, spawn.y, spawn.z);
        level.addFreshEntity(bear);
        return bear;
    }
}
