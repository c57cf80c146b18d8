/*
 * A hostile melee mob whose server tick runs a small timed action machine: idle, alert, windup,
 * lunge, evade and recover. customServerAiStep counts down the current action and mirrors both the
 * action and its remaining ticks into synced entity data for client-side posing. Health, damage,
 * speed, strike cooldown, loot odds and reward all branch on a variant derived from the UUID hash,
 * and applyBalance writes the stats on the first server AI step. Taking damage can trigger a
 * sideways evade dash, and falling below 27% health forces a single flee.
 */
package org.welvenia.welvenia;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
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
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class WelveniaBanditEntity extends Monster {
  /**
   * Numeric action codes; the bandit model's setupAnim branches on the same numbers written as
   * literals, 1 for alert through 5 for recover.
   */
  public static final int ACTION_IDLE = 0;
  public static final int ACTION_ALERT = 1;
  public static final int ACTION_WINDUP = 2;
  public static final int ACTION_LUNGE = 3;
  public static final int ACTION_EVADE = 4;
  public static final int ACTION_RECOVER = 5;

  /**
   * Both values are registered in defineSynchedData and are written only through setAction and the
   * per-tick countdown.
   */
  private static final EntityDataAccessor<Integer> DATA_ACTION = SynchedEntityData.defineId(WelveniaBanditEntity.class, EntityDataSerializers.INT);
  private static final EntityDataAccessor<Integer> DATA_ACTION_TICKS = SynchedEntityData.defineId(WelveniaBanditEntity.class, EntityDataSerializers.INT);

  /**
   * Guards applyBalance so the attribute writes happen once per entity instance.
   */
  private boolean balanced;
  private boolean alerted;
  /**
   * Tick counters that start nonzero, so a fresh bandit waits 50 steps before its first windup and
   * 60 before it can evade.
   */
  private int attackCooldown = 50;
  private int evadeCooldown = 60;
  private int actionTicks;
  private int action = ACTION_IDLE;
  private boolean hitThisLunge;
  /**
   * Makes the low-health flee fire at most once per entity instance.
   */
  private boolean fledOnce;
  /**
   * Horizontal unit vector fixed when the windup ends; the lunge follows it even if the target
   * moves.
   */
  private Vec3 strikeDirection = Vec3.ZERO;

  public WelveniaBanditEntity(EntityType<? extends Monster> type, Level level) {
    super(type, level);
    this.setCanPickUpLoot(false);
  }

  @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
    super.defineSynchedData(builder);
    builder.define(DATA_ACTION, ACTION_IDLE);
    builder.define(DATA_ACTION_TICKS, 0);
  }

  /**
   * Does nothing for an attribute the entity has no instance of.
   */
  private void attribute(Holder<Attribute> attribute, double value) {
    AttributeInstance instance = getAttribute(attribute);
    if (instance != null) instance.setBaseValue(value);
  }

  /**
   * Sets the variant's stats once while keeping health consistent with the new maximum.
   */
  private void applyBalance() {
    if (this.balanced) return;
    this.balanced = true;
    // A bandit at full health stays at full health after its max health changes.
    float priorMax = this.getMaxHealth();
    // The small tolerance treats float rounding just under the maximum as full.
    boolean wasFull = this.getHealth() >= priorMax - 0.001F;
    int variant = getVisualVariant();
    // Variant 2 gets 32 health, 5.5 damage, 0.245 speed, 5 armor and 0.22 knockback resistance;
    // variant 1 is faster and frailer; variant 0 sits between them.
    attribute(Attributes.MAX_HEALTH, variant == 2 ? 32.0D : variant == 1 ? 17.0D : 21.0D);
    attribute(Attributes.ATTACK_DAMAGE, variant == 2 ? 5.5D : variant == 1 ? 3.0D : 4.0D);
    attribute(Attributes.MOVEMENT_SPEED, variant == 2 ? 0.245D : variant == 1 ? 0.335D : 0.29D);
    attribute(Attributes.FOLLOW_RANGE, 26.0D);
    attribute(Attributes.ARMOR, variant == 2 ? 5.0D : 1.0D);
    attribute(Attributes.KNOCKBACK_RESISTANCE, variant == 2 ? 0.22D : 0.02D);
    // A bandit at 20 of 20 health that becomes variant 2 is filled to 32. A damaged bandit at 19
    // that becomes variant 1 is clamped to 17. One at 10 stays at 10.
    if (wasFull) this.setHealth(this.getMaxHealth());
    else if (this.getHealth() > this.getMaxHealth()) this.setHealth(this.getMaxHealth());
  }

  @Override protected void registerGoals() {
    this.goalSelector.addGoal(0, new FloatGoal(this));
    this.goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.13D, true));
    this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.86D));
    this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 9.0F));
    this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
    this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
  }

  /**
   * Negative tick counts are clamped to 0. The local fields and the synced copies are updated
   * together so the server logic and the client pose stay in step.
   */
  private void setAction(int action, int ticks) {
    this.action = action;
    this.actionTicks = Math.max(0, ticks);
    this.entityData.set(DATA_ACTION, this.action);
    this.entityData.set(DATA_ACTION_TICKS, this.actionTicks);
  }

  public int getBanditAction() { return this.entityData.get(DATA_ACTION); }
  public int getActionTicks() { return this.entityData.get(DATA_ACTION_TICKS); }
  /**
   * floorMod keeps the bucket in 0..99 even for a negative hashCode. The UUID is the only input,
   * so every caller gets the same variant without any stored field. For example, bucket 5 gives
   * variant 2 and bucket 50 gives variant 0.
   */
  public int getVisualVariant() {
    int hash = Math.floorMod(this.getUUID().hashCode(), 100);
    if (hash < 8) return 2;        // 8%
    if (hash < 34) return 1;       // 26%
    return 0;                      // 66%
  }

  @Override protected void customServerAiStep(ServerLevel level) {
    // Runs on every step but returns immediately after the first call.
    applyBalance();
    super.customServerAiStep(level);
    if (this.attackCooldown > 0) this.attackCooldown--;
    if (this.evadeCooldown > 0) this.evadeCooldown--;
    LivingEntity target = this.getTarget();
    // Losing the target resets to idle and clears alerted, so the next target triggers a fresh
    // alert.
    if (target == null || !target.isAlive()) {
      if (this.action != ACTION_IDLE) setAction(ACTION_IDLE, 0);
      this.alerted = false;
      this.setAggressive(false);
      return;
    }
    this.setAggressive(true);
    if (this.action == ACTION_IDLE && !this.alerted) {
      this.alerted = true; setAction(ACTION_ALERT, 13); level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.PILLAGER_AMBIENT, SoundSource.HOSTILE, 0.72F, 1.06F);
    }
    // The countdown runs before the branches. An action set to N ticks earlier in the same step
    // therefore lasts N steps: alert set to 13 is already 12 when its branch is checked.
    if (this.actionTicks > 0) { this.actionTicks--; this.entityData.set(DATA_ACTION_TICKS, this.actionTicks); }
    if (this.action == ACTION_ALERT) { this.getLookControl().setLookAt(target, 40F, 35F); if (this.actionTicks <= 0) setAction(ACTION_RECOVER, 9); return; }
    // Navigation is stopped each step so pathing does not overwrite the dash velocity set by
    // evade. Smoke is emitted on every third remaining tick.
    if (this.action == ACTION_EVADE) {
      this.getNavigation().stop();
      if (this.actionTicks % 3 == 0) smoke(level, 2);
      if (this.actionTicks <= 0) setAction(ACTION_RECOVER, 13);
      return;
    }
    if (this.action == ACTION_WINDUP) {
      this.getNavigation().stop();
      this.getLookControl().setLookAt(target, 42F, 35F);
      // The audible and visual cue falls at 7 ticks remaining, which is 9 steps into the 16-step
      // windup.
      if (this.actionTicks == 7) {
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 0.70F, 1.38F);
        level.sendParticles(ParticleTypes.CRIT, this.getX(), this.getY() + 1.2D, this.getZ(), 5, 0.20D, 0.28D, 0.20D, 0.06D);
      }
      if (this.actionTicks <= 0) {
        // The direction is flattened to the horizontal plane. If the target is almost directly
        // above or below, the bandit's own look direction is used instead, so normalize never
        // receives a near-zero vector.
        this.strikeDirection = target.position().subtract(this.position()); this.strikeDirection = new Vec3(this.strikeDirection.x, 0D, this.strikeDirection.z);
        if (this.strikeDirection.lengthSqr() < 1.0E-3D) this.strikeDirection = new Vec3(this.getLookAngle().x, 0D, this.getLookAngle().z);
        this.strikeDirection = this.strikeDirection.normalize(); this.hitThisLunge = false; setAction(ACTION_LUNGE, 7);
      }
      return;
    }
    if (this.action == ACTION_LUNGE) {
      this.getNavigation().stop();
      // Sets 0.5 blocks per tick of horizontal speed while keeping the vertical component, so
      // gravity and jumps still apply.
      this.setDeltaMovement(this.strikeDirection.x * 0.50D, this.getDeltaMovement().y, this.strikeDirection.z * 0.50D);
      if (this.actionTicks % 2 == 0) smoke(level, 2);
      // hitThisLunge allows one hit per lunge. The squared distance below 4.4 means within about
      // 2.1 blocks.
      if (!this.hitThisLunge && target.isAlive() && this.distanceToSqr(target) < 4.4D) {
        this.hitThisLunge = true;
        float damage = getVisualVariant() == 2 ? 7.0F : getVisualVariant() == 1 ? 4.0F : 5.0F;
        Vec3 toBandit = this.position().subtract(target.position());
        Vec3 look = target.getLookAngle();
        // The target's look vector is dotted with the unnormalized horizontal offset toward the
        // bandit, so the threshold scales with distance. At 2 blocks apart, a cosine below -0.3,
        // meaning the target faces away, adds 1.5. For example, variant 2 then deals 8.5.
        if (look.x * toBandit.x + look.z * toBandit.z < -0.60D) damage += 1.5F;
        // Knockback and crit particles apply only when the hurt call reports that damage was
        // taken.
        if (target.hurtServer(level, this.damageSources().mobAttack(this), damage)) {
          target.push(this.strikeDirection.x * 0.30D, 0.10D, this.strikeDirection.z * 0.30D);
          level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + 1.0D, target.getZ(), 10, 0.32D, 0.35D, 0.32D, 0.05D);
        }
      }
      if (this.actionTicks <= 0) setAction(ACTION_RECOVER, 20);
      return;
    }
    // An expired recover drops to idle without returning, so a flee or a new windup can start in
    // the same step.
    if (this.action == ACTION_RECOVER && this.actionTicks <= 0) setAction(ACTION_IDLE, 0);
    // For a 32-health bandit the flee triggers below 8.64 health. Actions that return earlier
    // never reach this line, so evade's own early-exit checks pass here.
    if (!this.fledOnce && this.getHealth() < this.getMaxHealth() * 0.27F && this.evadeCooldown <= 0) { this.fledOnce = true; evade(level, target); return; }
    // A squared distance below 48 means within about 6.9 blocks. The cooldown is set when the
    // windup begins: 73 steps for variant 1, 115 for variant 2 and 90 otherwise.
    if (this.action == ACTION_IDLE && this.attackCooldown <= 0 && this.distanceToSqr(target) < 48.0D) {
      this.attackCooldown = getVisualVariant() == 1 ? 73 : getVisualVariant() == 2 ? 115 : 90; setAction(ACTION_WINDUP, 16); this.getNavigation().stop();
    }
  }

  private void smoke(ServerLevel level, int amount) { level.sendParticles(ParticleTypes.SMOKE, this.getX(), this.getY() + 0.75D, this.getZ(), amount, 0.32D, 0.38D, 0.32D, 0.035D); }
  /**
   * Refuses while on cooldown or mid-windup or lunge, so a hit cannot cancel a committed strike.
   * The dash mixes 0.31 away from the target with 0.42 toward a randomly chosen side, plus a 0.16
   * hop. If the bandit stands on the target's position, +X is used as the away direction.
   */
  private void evade(ServerLevel level, LivingEntity target) {
    if (this.evadeCooldown > 0 || this.action == ACTION_LUNGE || this.action == ACTION_WINDUP) return;
    this.evadeCooldown = 135; setAction(ACTION_EVADE, 11);
    Vec3 away = this.position().subtract(target.position()); away = new Vec3(away.x, 0D, away.z); if (away.lengthSqr() < 0.01D) away = new Vec3(1D, 0D, 0D); away = away.normalize();
    Vec3 side = new Vec3(-away.z, 0D, away.x).scale(this.random.nextBoolean() ? 1D : -1D); Vec3 dash = away.scale(0.31D).add(side.scale(0.42D)); this.setDeltaMovement(dash.x, 0.16D, dash.z);
    level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 0.72F, 1.55F); smoke(level, 16);
  }

  /**
   * Any living attacker other than the bandit itself becomes the target. There is then a 37%
   * chance to evade when off cooldown, subject to evade's own checks.
   */
  @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
    boolean hurt = super.hurtServer(level, source, amount);
    if (hurt && source.getEntity() instanceof LivingEntity attacker && attacker != this) {
      this.setTarget(attacker);
      if (this.evadeCooldown <= 0 && this.random.nextFloat() < 0.37F) evade(level, attacker);
    }
    return hurt;
  }

  /**
   * Independent rolls: 72% for 1 or 2 worn leather, 42% for a coin pouch, and 40% for a dagger
   * shard on variant 2 versus 17% otherwise.
   */
  @Override protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    super.dropCustomDeathLoot(level, source, recentlyHit);
    if (this.random.nextFloat() < 0.72F) spawnAtLocation(level, new ItemStack(Welvenia.BANDIT_WORN_LEATHER.get(), 1 + this.random.nextInt(2)));
    if (this.random.nextFloat() < 0.42F) spawnAtLocation(level, new ItemStack(Welvenia.BANDIT_COIN_POUCH.get()));
    if (this.random.nextFloat() < (getVisualVariant() == 2 ? 0.40F : 0.17F)) spawnAtLocation(level, new ItemStack(Welvenia.BANDIT_DAGGER_SHARD.get()));
  }

  @Override protected SoundEvent getAmbientSound() { return SoundEvents.PILLAGER_AMBIENT; }
  @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.PILLAGER_HURT; }
  @Override protected SoundEvent getDeathSound() { return SoundEvents.PILLAGER_DEATH; }
  public int getRewardExp() { return getVisualVariant() == 2 ? 20 : getVisualVariant() == 1 ? 11 : 13; }

  /**
   * Places a persistent bandit 7 blocks ahead of the player on the horizontal plane. It falls back
   * to +Z when the player looks straight up or down, then sends the player a system message.
   */
  public static WelveniaBanditEntity spawnTest(ServerPlayer player) {
    ServerLevel level = player.level();
    Vec3 look = player.getLookAngle(); look = new Vec3(look.x, 0D, look.z); if (look.lengthSqr() < 0.001D) look = new Vec3(0D, 0D, 1D); look = look.normalize();
    Vec3 pos = player.position().add(look.scale(7.0D));
    WelveniaBanditEntity bandit = new WelveniaBanditEntity(Welvenia.BANDIT_ENTITY.get(), level);
    bandit.setPos(pos.x, pos.y, pos.z); bandit.setPersistenceRequired(); level.addFreshEntity(bandit);
    player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("Welvenia \uae38\ubaa9 \ub3c4\uc801 \ud14c\uc2a4\ud2b8 \uc18c\ud658 \uc644\ub8cc")));
    return bandit;
  }
}
