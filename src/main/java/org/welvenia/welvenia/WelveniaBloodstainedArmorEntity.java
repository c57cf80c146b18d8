/*
 * Runs a large hostile boss that fights with timed, telegraphed area attacks and can be tied to an
 * anchor point on the ground. Each server AI step applies its stats once, loads the anchor,
 * updates the boss bar, and pulls the boss back if it or its target strays too far from a bound
 * anchor. At half health it switches to phase 2 once, and it emits ambient particles and counts
 * down its cooldowns. It then either advances the running action, firing impacts at fixed
 * remaining-tick counts, or picks a new attack. Action, remaining ticks, duration and phase are
 * synced entity data, but only the phase goes into save data. The anchor lives in persistent data
 * written by bindToKeep.
 */
package org.welvenia.welvenia;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class WelveniaBloodstainedArmorEntity extends Monster {
    /**
     * Action ids stored in the synced ACTION value. IDLE means free to choose a new attack, and
     * any other value means a timed action is counting down.
     */
    public static final int IDLE = 0, SLAM = 1, SWEEP = 2, BLOOD_BURST = 3, RECOVER = 4, DASH = 5, AGGRO = 6, COMBO = 7;

    /**
     * ACTION_TICKS counts down from ACTION_DURATION to 0 during an action, and clients can read
     * all four values through the public getters.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(WelveniaBloodstainedArmorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION_TICKS = SynchedEntityData.defineId(WelveniaBloodstainedArmorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION_DURATION = SynchedEntityData.defineId(WelveniaBloodstainedArmorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(WelveniaBloodstainedArmorEntity.class, EntityDataSerializers.INT);

    /**
     * Persistent-data keys for the anchor block. The bound flag is 1 only after bindToKeep has
     * stored the three integer coordinates.
     */
    private static final String KEY_KEEP_BOUND = "welvenia_blood_armor_keep_bound";
    private static final String KEY_KEEP_X = "welvenia_blood_armor_keep_x";
    private static final String KEY_KEEP_Y = "welvenia_blood_armor_keep_y";
    private static final String KEY_KEEP_Z = "welvenia_blood_armor_keep_z";
    /**
     * Horizontal radii around the anchor, checked only when bound: the boss itself must stay
     * within 25 blocks and its target within 28, or it breaks off and heads home.
     */
    private static final double KEEP_RADIUS = 25.0;
    private static final double TARGET_RADIUS = 28.0;

    private final ServerBossEvent bossBar;
    private boolean balanced;
    private boolean engaged;
    /**
     * Cooldowns are in AI steps and drop by one each step, even while an action runs. The starting
     * values delay the first melee swing, blood burst and dash after the entity is created.
     */
    private int attackCooldown = 48;
    private int burstCooldown = 132;
    private int dashCooldown = 82;
    /**
     * Counts melee attacks started, and its value picks SLAM, SWEEP or COMBO.
     */
    private int swingCount;
    private Vec3 dashDirection = Vec3.ZERO;

    /**
     * NaN marks an anchor that has not been loaded yet. The first AI step fills these fields from
     * persistent data or from the current position.
     */
    private double keepX = Double.NaN;
    private double keepY = Double.NaN;
    private double keepZ = Double.NaN;

    /**
     * Sets a fixed name, disables loot pickup and requires persistence. The boss bar is built with
     * the entity's UUID at construction time.
     */
    public WelveniaBloodstainedArmorEntity(final EntityType<? extends Monster> type, final Level level) {
        super(type, level);
        this.xpReward = 340;
        this.setCanPickUpLoot(false);
        this.setPersistenceRequired();
        this.setCustomName(Component.translatable("entity.welvenia.bloodstained_armor"));
        this.bossBar = new ServerBossEvent(this.getUUID(), Component.translatable("entity.welvenia.bloodstained_armor"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
    }

    /**
     * Defaults: idle, phase 1, and a duration of 1 rather than 0.
     */
    @Override protected void defineSynchedData(final SynchedEntityData.Builder b) { super.defineSynchedData(b); b.define(ACTION, IDLE); b.define(ACTION_TICKS, 0); b.define(ACTION_DURATION, 1); b.define(PHASE, 1); }
    public int getArmorAction() { return this.entityData.get(ACTION); }
    public int getArmorActionTicks() { return this.entityData.get(ACTION_TICKS); }
    /**
     * Never returns less than 1, even if the synced duration is 0 or negative.
     */
    public int getArmorActionDuration() { return Math.max(1, this.entityData.get(ACTION_DURATION)); }
    public int getArmorPhase() { return this.entityData.get(PHASE); }
    /**
     * Sets the base value only when the entity has that attribute, and otherwise does nothing.
     */
    private void attr(Holder<Attribute> a, double v) { AttributeInstance i = this.getAttribute(a); if (i != null) i.setBaseValue(v); }
    /**
     * Runs once per entity instance, because the flag is not saved and so is applied again after a
     * reload. Whether health is full (within 0.1) is read before MAX_HEALTH changes. A boss at
     * full health is topped up to the new maximum, and a damaged boss is only clamped down if it
     * is now above the maximum.
     */
    private void balance() { if (this.balanced) return; this.balanced = true; boolean full = this.getHealth() >= this.getMaxHealth() - 0.1F; attr(Attributes.MAX_HEALTH, WelveniaBalance.boss("bloodstained_armor").health()); attr(Attributes.ATTACK_DAMAGE, 19.0); attr(Attributes.ARMOR, 20.0); attr(Attributes.MOVEMENT_SPEED, 0.225); attr(Attributes.FOLLOW_RANGE, 44.0); attr(Attributes.KNOCKBACK_RESISTANCE, 0.98); attr(Attributes.STEP_HEIGHT, 1.25); attr(Attributes.SCALE, 2.2); if (full) this.setHealth(this.getMaxHealth()); else if (this.getHealth() > this.getMaxHealth()) this.setHealth(this.getMaxHealth()); }
    /**
     * No melee goal is registered, so all attacks come from customServerAiStep. The goals only
     * supply wandering, looking and the choice of target.
     */
    @Override protected void registerGoals() { this.goalSelector.addGoal(0, new FloatGoal(this)); this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.84)); this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 22.0F)); this.goalSelector.addGoal(7, new RandomLookAroundGoal(this)); this.targetSelector.addGoal(1, new HurtByTargetGoal(this)); this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true)); }
    /**
     * The boss bar is shown to exactly the players currently tracking this entity.
     */
    @Override public void startSeenByPlayer(ServerPlayer p) { super.startSeenByPlayer(p); this.bossBar.addPlayer(p); }
    @Override public void stopSeenByPlayer(ServerPlayer p) { super.stopSeenByPlayer(p); this.bossBar.removePlayer(p); }
    @Override public boolean removeWhenFarAway(double d) { return false; }
    /**
     * Only the phase is persisted, and reading without a saved value gives phase 1. Action and
     * cooldown state are not saved, so a reloaded boss starts idle with its starting cooldowns.
     */
    @Override protected void addAdditionalSaveData(ValueOutput output) { super.addAdditionalSaveData(output); output.putInt("Phase", this.getArmorPhase()); }
    @Override protected void readAdditionalSaveData(ValueInput input) { super.readAdditionalSaveData(input); this.entityData.set(PHASE, input.getIntOr("Phase", 1)); }

    /**
     * Null and non-player entities fail the pattern match, so only living players outside creative
     * and spectator mode count.
     */
    private static boolean valid(LivingEntity e) { return e instanceof Player p && p.isAlive() && !p.isCreative() && !p.isSpectator(); }

    /**
     * Starts an action with its remaining ticks equal to its duration. The countdown itself
     * happens in customServerAiStep.
     */
    private void action(int action, int dur) { this.entityData.set(ACTION, action); this.entityData.set(ACTION_DURATION, dur); this.entityData.set(ACTION_TICKS, dur); }
    /**
     * Spreads dust around a point 2.7 blocks above the feet, and phase 2 uses a different color
     * and larger particles.
     */
    private void bloodDust(final ServerLevel level, final int n, final double range) { final int color = getArmorPhase() >= 2 ? 0xe11d2e : 0x8b0d16; level.sendParticles(new DustParticleOptions(color, getArmorPhase() >= 2 ? 1.8F : 1.5F), this.getX(), this.getY() + 2.7, this.getZ(), n, range, 1.1, range, 0.025); }

    private void severedArmDust(final ServerLevel level) {
        // The offset (-cos yaw, -sin yaw) is at a right angle to Minecraft's facing vector (-sin
        // yaw, cos yaw), so this dust comes from one side of the body at 2.65 blocks up.
        double yaw = Math.toRadians(this.getYRot());
        double forwardX = -Math.cos(yaw) * 0.92;
        double forwardZ = -Math.sin(yaw) * 0.92;
        double x = this.getX() + forwardX;
        double y = this.getY() + 2.65;
        double z = this.getZ() + forwardZ;
        int phase = getArmorPhase();
        level.sendParticles(new DustParticleOptions(phase >= 2 ? 0xf01b32 : 0x8b0d16, phase >= 2 ? 1.45F : 1.1F), x, y, z, phase >= 2 ? 5 : 2, 0.18, 0.30, 0.18, 0.012);
        // In phase 2, smoke is added only on ticks divisible by 12.
        if (phase >= 2 && (this.tickCount % 12 == 0)) {
            level.sendParticles(ParticleTypes.SMOKE, x, y, z, 3, 0.16, 0.24, 0.16, 0.008);
        }
    }

    private void swordDragDust(final ServerLevel level) {
        // Skips airborne or nearly still movement. A squared horizontal speed of 0.0015 is about
        // 0.039 blocks per tick.
        if (!this.onGround() || this.getDeltaMovement().horizontalDistanceSqr() < 0.0015) return;
        double yaw = Math.toRadians(this.getYRot());
        // (cos, sin) is the exact opposite of the side offset in severedArmDust, so this trail
        // sits on the other side, shifted 0.42 along (sin, -cos), just above the ground.
        double forwardX = Math.cos(yaw) * 0.92;
        double forwardZ = Math.sin(yaw) * 0.92;
        double sideX = Math.sin(yaw) * 0.42;
        double sideZ = -Math.cos(yaw) * 0.42;
        double x = this.getX() + forwardX + sideX;
        double z = this.getZ() + forwardZ + sideZ;
        int phase = getArmorPhase();
        level.sendParticles(new DustParticleOptions(phase >= 2 ? 0xe11d2e : 0x6f0a12, phase >= 2 ? 1.15F : 0.9F), x, this.getY() + 0.12, z, phase >= 2 ? 4 : 2, 0.18, 0.04, 0.18, 0.012);
        if (phase >= 2 && (this.tickCount % 10 == 0)) {
            level.sendParticles(ParticleTypes.SMOKE, x, this.getY() + 0.10, z, 2, 0.12, 0.03, 0.12, 0.006);
        }
    }

    /**
     * Wind-up cue: stops pathing and horizontal motion so the telegraph starts from a standstill,
     * keeping vertical speed so gravity still applies. The sound and the amount of dust depend on
     * the action.
     */
    private void announce(final ServerLevel level, final int action) {
        this.getNavigation().stop();
        this.setDeltaMovement(0.0, this.getDeltaMovement().y, 0.0);
        if (action == BLOOD_BURST) {
            level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 1.45F, 0.4F);
            bloodDust(level, 46, 3.1);
        } else if (action == AGGRO) {
            level.playSound(null, blockPosition(), SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 1.25F, 0.72F);
            bloodDust(level, 24, 1.8);
        } else {
            level.playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 1.15F, 0.58F);
            bloodDust(level, action == COMBO ? 20 : action == SWEEP ? 14 : 10, 1.45);
        }
    }

    private void hit(final ServerLevel level, final Player player, final float damage, final double knockback) {
        // Deals nothing if the player is invalid or out of line of sight.
        if (!valid(player) || !this.hasLineOfSight(player)) return;
        // Knockback is applied only when the damage actually landed. It is horizontal away from
        // the boss with a fixed 0.26 lift, and it is skipped when the player is within 0.1 blocks
        // of the boss's position.
        if (player.hurtServer(level, this.damageSources().mobAttack(this), damage)) {
            final Vec3 push = player.position().subtract(this.position()).multiply(1, 0, 1);
            if (push.lengthSqr() > 0.01) {
                final Vec3 n = push.normalize();
                player.push(n.x * knockback, 0.26, n.z * knockback);
            }
        }
    }

    /**
     * Resolves one attack hit on every valid player in range. For example, with the base attack
     * damage of 19 set in balance and no modifiers, SLAM deals 25.46, DASH 22.42, SWEEP 16.72 and
     * BLOOD_BURST 14.82. The radius is 5.2, 5.0, 6.7 and 8.0 blocks respectively.
     */
    private void impact(final ServerLevel level, final int action) {
        final boolean enraged = getArmorPhase() >= 2;
        final double radius = action == SLAM ? 5.2 : action == SWEEP ? 6.7 : action == DASH ? 5.0 : 8.0;
        final float dmg = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * (action == BLOOD_BURST ? 0.78F : action == SWEEP ? 0.88F : action == DASH ? 1.18F : 1.34F);
        Vec3 look = this.getLookAngle().multiply(1, 0, 1);
        // Falls back to +Z when the boss looks straight up or down, so normalize never works on a
        // zero vector.
        if (look.lengthSqr() < 0.001) look = new Vec3(0, 0, 1);
        look = look.normalize();
        // The slam is centred 1.35 blocks ahead of the boss, and every other attack is centred on
        // the boss itself.
        final Vec3 center = action == SLAM ? this.position().add(look.scale(1.35)) : this.position();
        // The search box has 1.5 extra blocks of margin, and the exact distance check below
        // decides who is hit.
        for (final Player player : level.getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(radius + 1.5, 3.0, radius + 1.5))) {
            if (!valid(player)) continue;
            if (action == SLAM) {
                // Slam only reaches players in front of the armor
                final Vec3 d = player.position().subtract(this.position()).multiply(1, 0, 1);
                // A dot product below 0.30 means the player is more than about 72.5 degrees off
                // the look direction. Players within 0.1 blocks horizontally skip the cone test.
                if (d.lengthSqr() > 0.01 && d.normalize().dot(look) < 0.30) continue;
                if (player.position().distanceToSqr(center) > radius * radius) continue;
            } else if (this.distanceToSqr(player) > radius * radius) {
                continue;
            }
            this.hit(level, player, dmg, action == BLOOD_BURST ? 1.15 : 0.8);
            // The burst adds a further outward push of 0.55 on top of hit's knockback, and it is
            // applied even when hit dealt no damage.
            if (action == BLOOD_BURST) {
                final Vec3 pull = player.position().subtract(this.position()).multiply(1, 0, 1);
                if (pull.lengthSqr() > 0.01) { var n = pull.normalize(); player.push(n.x * 0.55, 0.12, n.z * 0.55); }
            }
        }
        if (action == BLOOD_BURST) {
            level.sendParticles(new DustParticleOptions(enraged ? 0xf11b2d : 0x970f1d, 2.0F), this.getX(), this.getY() + 0.45, this.getZ(), enraged ? 110 : 78, radius * 0.58, 0.70, radius * 0.58, 0.055);
            level.sendParticles(ParticleTypes.SMOKE, this.getX(), this.getY() + 0.30, this.getZ(), 34, radius * 0.35, 0.30, radius * 0.35, 0.030);
            level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.GENERIC_EXPLODE, SoundSource.HOSTILE, 1.60F, 0.58F);
        } else {
            level.sendParticles(new DustParticleOptions(0x8b0d16, 1.5F), center.x, center.y + 0.25, center.z, action == SWEEP ? 42 : 28, radius * 0.35, 0.20, radius * 0.35, 0.030);
            level.playSound(null, BlockPos.containing(center), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 1.45F, 0.44F);
        }
    }

    /**
     * The order matters: stats, anchor and bar first, then the two leash checks, which return
     * early and skip combat. Next come the phase change, ambient effects and cooldowns, then
     * target validation. After that a running action is advanced, and only when idle is a new
     * attack chosen.
     */
    @Override
    protected void customServerAiStep(final ServerLevel level) {
        super.customServerAiStep(level);
        this.balance();
        // Runs on the first step after construction or a load, because the anchor fields are not
        // saved and start as NaN.
        if (Double.isNaN(this.keepX)) this.loadKeepAnchor();
        // The maximum is floored at 1 for the division and the result is clamped to the 0 to 1
        // range.
        this.bossBar.setProgress(Math.max(0.0F, Math.min(1.0F, this.getHealth() / Math.max(1.0F, this.getMaxHealth()))));

        // When the boss is more than 25 blocks from a bound anchor, it drops its target and action
        // and heads back. This return skips the phase check and the cooldown countdown for this
        // step.
        if (this.isKeepBound() && !this.withinKeep(this.position(), KEEP_RADIUS)) {
            this.setTarget(null);
            this.setAggressive(false);
            this.engaged = false;
            this.action(IDLE, 1);
            this.returnToKeep();
            return;
        }

        // A one-way switch at half health. Because the phase is saved, it never fires again after
        // a reload. It also delays the next melee swing by at least 24 steps.
        if (this.getArmorPhase() == 1 && this.getHealth() <= this.getMaxHealth() * 0.50F) {
            this.entityData.set(PHASE, 2);
            this.bloodDust(level, 120, 4.2);
            level.playSound(null, this.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1.55F, 0.66F);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, this.getX(), this.getY() + 2.0, this.getZ(), 38, 1.3, 1.6, 1.3, 0.025);
            for (int i = 0; i < 3; i++) this.severedArmDust(level);
            this.attackCooldown = Math.max(this.attackCooldown, 24);
        }

        if (this.tickCount % 12 == 0) level.sendParticles(new DustParticleOptions(this.getArmorPhase() >= 2 ? 0xe11d2e : 0x7a0a12, 1.25F), this.getX(), this.getY() + 2.8, this.getZ(), this.getArmorPhase() >= 2 ? 4 : 2, 0.9, 0.8, 0.9, 0.01);
        // Ambient cadence speeds up in phase 2: arm dust every 4 instead of 7 ticks, and
        // sword-drag dust every 3 instead of 5, only while idle.
        if (this.tickCount % (this.getArmorPhase() >= 2 ? 4 : 7) == 0) this.severedArmDust(level);
        if (this.getArmorAction() == IDLE && this.tickCount % (this.getArmorPhase() >= 2 ? 3 : 5) == 0) this.swordDragDust(level);
        if (this.attackCooldown > 0) this.attackCooldown--;
        if (this.burstCooldown > 0) this.burstCooldown--;
        if (this.dashCooldown > 0) this.dashCooldown--;

        final LivingEntity target = this.getTarget();
        // A target that stands more than 28 blocks from a bound anchor is abandoned the same way
        // as when the boss itself strays.
        if (target != null && this.isKeepBound() && !this.withinKeep(target.position(), TARGET_RADIUS)) {
            this.setTarget(null);
            this.setAggressive(false);
            this.engaged = false;
            this.action(IDLE, 1);
            this.returnToKeep();
            return;
        }
        // Covers a null target too. Beyond 46 blocks in 3D the boss gives up without moving back
        // to the anchor.
        if (!valid(target) || this.distanceToSqr(target) > 46.0 * 46.0) {
            this.setTarget(null);
            this.setAggressive(false);
            this.engaged = false;
            if (this.getArmorAction() != IDLE) this.action(IDLE, 1);
            return;
        }

        this.setAggressive(true);
        this.getLookControl().setLookAt(target, 38.0F, 32.0F);
        // The first step with a valid target plays a 16-step AGGRO wind-up before any attack can
        // start.
        if (!this.engaged) { this.engaged = true; this.action(AGGRO, 16); this.announce(level, AGGRO); return; }

        final int action = this.getArmorAction();
        // While an action runs, pathing stays stopped. `left` is the count before this step's
        // decrement, so with a SLAM of 34 the impact at left 9 lands on its 26th step. A COMBO of
        // 40 sweeps on its 12th step and slams on its 35th, and a BLOOD_BURST of 42 hits on its
        // 26th.
        if (action != IDLE) {
            this.getNavigation().stop();
            final int left = this.getArmorActionTicks();
            this.entityData.set(ACTION_TICKS, Math.max(0, left - 1));

            if (action == SLAM && left == 9) this.impact(level, SLAM);
            if (action == SWEEP && left == 14) this.impact(level, SWEEP);
            if (action == COMBO && left == 29) this.impact(level, SWEEP);
            if (action == COMBO && left == 6) this.impact(level, SLAM);
            if (action == BLOOD_BURST && left == 17) this.impact(level, BLOOD_BURST);
            if (action == DASH) {
                // During a dash, the boss is driven along dashDirection only for left values 18 to
                // 9 and only while on the ground. Phase 2 dashes faster.
                if (left <= 18 && left >= 9 && this.onGround()) {
                    final double speed = this.getArmorPhase() >= 2 ? 0.88 : 0.76;
                    this.setDeltaMovement(this.dashDirection.x * speed, this.getDeltaMovement().y, this.dashDirection.z * speed);
                    if ((left & 1) == 0) level.sendParticles(new DustParticleOptions(0x8b0d16, 1.4F), this.getX(), this.getY() + 0.18, this.getZ(), 6, 0.35, 0.08, 0.35, 0.02);
                }
                // The dash stops dead and resolves its hit on the same step as the last push.
                if (left == 9) { this.setDeltaMovement(0.0, this.getDeltaMovement().y, 0.0); this.impact(level, DASH); }
            }
            // On the final step, an attack chains into a short RECOVER of 4 or 6 steps and resets
            // the melee cooldown to 12 or 19. AGGRO and RECOVER go straight back to IDLE.
            if (left <= 1) {
                if (action == AGGRO || action == RECOVER) {
                    this.action(IDLE, 1);
                } else {
                    this.action(RECOVER, this.getArmorPhase() >= 2 ? 4 : 6);
                    this.attackCooldown = this.getArmorPhase() >= 2 ? 12 : 19;
                }
            }
            return;
        }

        // Despite its name, this is the squared full 3D distance to the target.
        final double horizontal = this.distanceToSqr(target);
        // The blood burst takes priority over melee. It needs line of sight and a target between
        // 4.5 and 13.5 blocks away, and it has a longer cooldown of 96 or 142 steps.
        if (this.burstCooldown <= 0 && horizontal < 13.5 * 13.5 && horizontal > 4.5 * 4.5 && this.hasLineOfSight(target)) { this.burstCooldown = this.getArmorPhase() >= 2 ? 96 : 142; this.action(BLOOD_BURST, 42); this.announce(level, BLOOD_BURST); return; }
        // Pattern by swing number: multiples of 4 give COMBO, otherwise multiples of 3 give SWEEP,
        // and everything else gives SLAM. Swings 1 to 12 therefore run SLAM, SLAM, SWEEP, COMBO,
        // SLAM, SWEEP, SLAM, COMBO, SWEEP, SLAM, SLAM, COMBO.
        if (this.attackCooldown <= 0 && horizontal < 6.8 * 6.8 && this.hasLineOfSight(target)) { this.swingCount++; int next = this.swingCount % 4 == 0 ? COMBO : this.swingCount % 3 == 0 ? SWEEP : SLAM; this.action(next, next == COMBO ? 40 : next == SWEEP ? 30 : 34); this.announce(level, next); return; }
        // The boss closes in only beyond 5 blocks, so it holds position inside melee range while
        // the cooldown runs.
        if (horizontal > 5.0 * 5.0) this.getNavigation().moveTo(target, this.getArmorPhase() >= 2 ? 1.34 : 1.20);
        else this.getNavigation().stop();
    }

    @Override
    protected void dropCustomDeathLoot(final ServerLevel level, final DamageSource source, final boolean recentlyHit) {
        // Adds 2 soul cores and 5 to 8 fragments, since nextInt(4) returns 0 to 3, on top of the
        // normal loot.
        super.dropCustomDeathLoot(level, source, recentlyHit);
        this.spawnAtLocation(level, new ItemStack(Welvenia.ANCIENT_SOUL_CORE.get(), 2));
        this.spawnAtLocation(level, new ItemStack(Welvenia.RUSTED_ARMOR_FRAGMENT.get(), 5 + this.random.nextInt(4)));
    }

    /**
     * The anchor is the block centre in x and z and the block's bottom in y. The fields are set
     * right away, so the NaN check in the AI step does not reload them.
     */
    public void bindToKeep(final BlockPos pos) {
        this.keepX = pos.getX() + 0.5;
        this.keepY = pos.getY();
        this.keepZ = pos.getZ() + 0.5;
        this.getPersistentData().putInt(KEY_KEEP_X, pos.getX());
        this.getPersistentData().putInt(KEY_KEEP_Y, pos.getY());
        this.getPersistentData().putInt(KEY_KEEP_Z, pos.getZ());
        this.getPersistentData().putInt(KEY_KEEP_BOUND, 1);
    }

    /**
     * A missing flag reads as 0, which means unbound.
     */
    private boolean isKeepBound() { return this.getPersistentData().getIntOr(KEY_KEEP_BOUND, 0) == 1; }

    /**
     * For a bound boss, any missing coordinate falls back to the boss's current block. An unbound
     * boss just copies its current exact position.
     */
    private void loadKeepAnchor() {
        if (this.isKeepBound()) {
            this.keepX = this.getPersistentData().getIntOr(KEY_KEEP_X, this.getBlockX()) + 0.5;
            this.keepY = this.getPersistentData().getIntOr(KEY_KEEP_Y, this.getBlockY());
            this.keepZ = this.getPersistentData().getIntOr(KEY_KEEP_Z, this.getBlockZ()) + 0.5;
        } else {
            this.keepX = this.getX();
            this.keepY = this.getY();
            this.keepZ = this.getZ();
        }
    }

    /**
     * Compares horizontal distance only, so height above or below the anchor is ignored.
     */
    private boolean withinKeep(final Vec3 pos, final double radius) {
        final double dx = pos.x - this.keepX;
        final double dz = pos.z - this.keepZ;
        return dx * dx + dz * dz <= radius * radius;
    }

    /**
     * The boss walks home at speed 1.2. Beyond 33 blocks horizontally it is also placed 0.1 above
     * the anchor with its motion cleared, replacing the walk.
     */
    private void returnToKeep() {
        this.getNavigation().moveTo(this.keepX, this.keepY, this.keepZ, 1.2);
        final double dx = this.getX() - this.keepX;
        final double dz = this.getZ() - this.keepZ;
        // Too far to walk back: snap to the keep anchor
        if (dx * dx + dz * dz > 33.0 * 33.0) {
            this.setPos(this.keepX, this.keepY + 0.1, this.keepZ);
            this.setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * Binds the anchor before adding the entity to the level, so the first AI step already has the
     * keep in place.
     */
    public static WelveniaBloodstainedArmorEntity spawnAt(final ServerLevel level, final BlockPos pos, final BlockPos keepPos) {
        final WelveniaBloodstainedArmorEntity entity = new WelveniaBloodstainedArmorEntity(Welvenia.BLOODSTAINED_ARMOR_ENTITY.get(), level);
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        entity.bindToKeep(keepPos);
        level.addFreshEntity(entity);
        return entity;
    }

    /**
     * Places an unbound boss on the heightmap surface 9 blocks ahead of the player horizontally.
     * Because it is unbound, neither leash check applies to it.
     */
    public static WelveniaBloodstainedArmorEntity spawnTest(final ServerPlayer player) {
        final ServerLevel level = player.level();
        Vec3 look = player.getLookAngle().multiply(1, 0, 1);
        if (look.lengthSqr() < 0.001) look = new Vec3(0, 0, 1);
        final Vec3 target = player.position().add(look.normalize().scale(9.0));
        final BlockPos ground = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.containing(target));
        final WelveniaBloodstainedArmorEntity boss = new WelveniaBloodstainedArmorEntity(Welvenia.BLOODSTAINED_ARMOR_ENTITY.get(), level);
        boss.setPos(ground.getX() + 0.5, ground.getY(), ground.getZ() + 0.5);
        level.addFreshEntity(boss);
        return boss;
    }
}
