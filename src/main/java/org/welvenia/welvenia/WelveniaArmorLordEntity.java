/*
 * A boss monster's fight runs from customServerAiStep. Each step it applies its attribute values
 * once, keeps the boss near a battlefield anchor, switches to phase 2 at half health and drives a
 * timed action machine that goes announce, impact at fixed remaining-tick marks, recover, then
 * idle. The action code, remaining ticks, duration and phase are synced entity data, so the client
 * renderer can animate them. Battle music replays on a timer while a target is held, and a packet
 * stops it when the fight ends or the boss dies.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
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
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class WelveniaArmorLordEntity extends Monster {
    /**
     * Action codes stored as plain ints in the synced ACTION value; the renderer reads the same
     * numbers.
     */
    public static final int IDLE = 0;
    public static final int SLAM = 1;
    public static final int SWEEP = 2;
    public static final int SOUL = 3;
    public static final int RECOVER = 4;
    public static final int DASH = 5;
    public static final int AGGRO = 6;
    public static final int COMBO = 7;

    /**
     * ACTION_TICKS counts down the ticks left in the current action and ACTION_DURATION holds its
     * total length, so clients can work out how far into an action the boss is.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(WelveniaArmorLordEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION_TICKS = SynchedEntityData.defineId(WelveniaArmorLordEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION_DURATION = SynchedEntityData.defineId(WelveniaArmorLordEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(WelveniaArmorLordEntity.class, EntityDataSerializers.INT);

    private final ServerBossEvent bossBar;

    /**
     * Not saved, so attribute base values are applied again on the first AI step after each load.
     */
    private boolean balanced;
    /**
     * Cooldowns are in AI steps and only count down on steps where the boss is inside its
     * battlefield; the starting values delay the first swing by 65 steps and the first soul blast
     * by 165.
     */
    private int attackCooldown = 65;
    private int soulCooldown = 165;
    private int dashCooldown = 90;
    private int swingCount;
    private boolean engaged;
    private Vec3 dashDirection = Vec3.ZERO;
    /**
     * 28 seconds at 20 ticks per second, i.e. 560 steps between music replays.
     */
    private static final int BATTLE_MUSIC_REPLAY_TICKS = 28 * 20;
    private static final double BATTLE_MUSIC_STOP_RADIUS = 72.0;
    /**
     * The stop packet names the sound by this id, so it must be the id of the sound that
     * startOrRefreshBattleMusic plays.
     */
    private static final Identifier BATTLE_MUSIC_ID = Identifier.fromNamespaceAndPath("welvenia", "ancient_armor_battle");
    private int battleMusicTicks;
    private boolean battleMusicActive;

    /**
     * The anchor is kept in persistent data under these keys so it survives save and load; the
     * double fields below are rebuilt from them.
     */
    private static final String KEY_BATTLEFIELD_BOUND = "welvenia_armor_battlefield_bound";
    private static final String KEY_BATTLEFIELD_X = "welvenia_armor_battlefield_x";
    private static final String KEY_BATTLEFIELD_Y = "welvenia_armor_battlefield_y";
    private static final String KEY_BATTLEFIELD_Z = "welvenia_armor_battlefield_z";
    /**
     * The boss may roam within 31 blocks of the anchor, but its target must stay within 29; both
     * checks are horizontal only.
     */
    private static final double BATTLEFIELD_RADIUS = 31.0;
    private static final double TARGET_RADIUS = 29.0;

    /**
     * NaN marks the anchor as not yet loaded; the first AI step fills it in.
     */
    private double battlefieldX = Double.NaN;
    private double battlefieldY = Double.NaN;
    private double battlefieldZ = Double.NaN;

    public WelveniaArmorLordEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 275;
        this.setCanPickUpLoot(false);
        // Together with removeWhenFarAway returning false, this keeps the boss from despawning.
        this.setPersistenceRequired();
        this.setCustomName(Component.translatable("entity.welvenia.ancient_armor_lord"));
        // The bar reuses the entity's UUID as its own id.
        this.bossBar = new ServerBossEvent(this.getUUID(), Component.translatable("entity.welvenia.ancient_armor_lord"), BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_10);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Every fresh entity starts idle in phase 1; a duration of 1 keeps a progress ratio
        // defined before any action starts.
        builder.define(ACTION, IDLE);
        builder.define(ACTION_TICKS, 0);
        builder.define(ACTION_DURATION, 1);
        builder.define(PHASE, 1);
    }

    public int getArmorAction() { return this.entityData.get(ACTION); }
    public int getArmorActionTicks() { return this.entityData.get(ACTION_TICKS); }
    /**
     * Clamped to at least 1 so any division by the duration is never by zero.
     */
    public int getArmorActionDuration() { return Math.max(1, this.entityData.get(ACTION_DURATION)); }
    public int getArmorPhase() { return this.entityData.get(PHASE); }

    /**
     * Attributes the entity type lacks are skipped instead of failing.
     */
    private void attr(Holder<Attribute> attribute, double value) {
        AttributeInstance i = this.getAttribute(attribute);
        if (i != null) i.setBaseValue(value);
    }

    private void balance() {
        if (this.balanced) return;
        this.balanced = true;
        // Full health is judged before max health changes: a boss at 20 of 20 is raised to the new
        // maximum, while one at 10 of 20 keeps 10 and is only clamped down if it exceeds the new
        // maximum.
        boolean full = this.getHealth() >= this.getMaxHealth() - 0.1F;
        attr(Attributes.MAX_HEALTH, WelveniaBalance.boss("ancient_armor_lord").health());
        attr(Attributes.ATTACK_DAMAGE, 17.0);
        attr(Attributes.ARMOR, 17.0);
        attr(Attributes.MOVEMENT_SPEED, 0.215);
        attr(Attributes.FOLLOW_RANGE, 40.0);
        attr(Attributes.KNOCKBACK_RESISTANCE, 0.96);
        attr(Attributes.STEP_HEIGHT, 1.25);
        attr(Attributes.SCALE, 2.1);
        if (full) this.setHealth(this.getMaxHealth()); else if (this.getHealth() > this.getMaxHealth()) this.setHealth(this.getMaxHealth());
    }

    @Override
    protected void registerGoals() {
        // These goals only cover floating, wandering, looking and choosing a target; chasing and
        // attacking are handled in customServerAiStep.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.82));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 20.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * The boss bar is shown exactly to the players whose clients are tracking this entity.
     */
    @Override public void startSeenByPlayer(ServerPlayer player) { super.startSeenByPlayer(player); this.bossBar.addPlayer(player); }
    @Override public void stopSeenByPlayer(ServerPlayer player) { super.stopSeenByPlayer(player); this.bossBar.removePlayer(player); }
    @Override public boolean removeWhenFarAway(double distance) { return false; }
    /**
     * Only the phase is saved; action, cooldowns, engagement and music state start fresh after a
     * load, and a missing value reads as phase 1.
     */
    @Override protected void addAdditionalSaveData(ValueOutput output) { super.addAdditionalSaveData(output); output.putInt("Phase", this.getArmorPhase()); }
    @Override protected void readAdditionalSaveData(ValueInput input) { super.readAdditionalSaveData(input); this.entityData.set(PHASE, input.getIntOr("Phase", 1)); }

    private static boolean valid(LivingEntity entity) {
        // A null or non-player entity fails the instanceof test, so a null target counts as
        // invalid.
        return entity instanceof Player player && player.isAlive() && !player.isCreative() && !player.isSpectator();
    }

    /**
     * The remaining ticks start equal to the duration, so the countdown begins full.
     */
    private void action(int type, int duration) {
        this.entityData.set(ACTION, type);
        this.entityData.set(ACTION_DURATION, duration);
        this.entityData.set(ACTION_TICKS, duration);
    }

    private void soulDust(ServerLevel level, int count, double spread) {
        // The dust colour depends on the phase, and the particles spawn 2.7 blocks above the
        // boss's feet.
        level.sendParticles(new DustParticleOptions(this.getArmorPhase() == 2 ? 0x53F6DD : 0x56ADEE, 1.4F), this.getX(), this.getY() + 2.7, this.getZ(), count, spread, 1.2, spread, 0.035);
    }

    private void announce(ServerLevel level, int type) {
        // Horizontal velocity is zeroed but vertical velocity kept, so the boss stops in place
        // without cancelling gravity or a jump.
        this.getNavigation().stop();
        this.setDeltaMovement(0.0, this.getDeltaMovement().y, 0.0);
        if (type == SOUL) {
            level.playSound(null, this.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 1.5F, 0.55F);
            soulDust(level, 34, 2.6);
        } else if (type == AGGRO) {
            level.playSound(null, this.blockPosition(), SoundEvents.IRON_GOLEM_REPAIR, SoundSource.HOSTILE, 1.0F, 0.75F);
        } else {
            level.playSound(null, this.blockPosition(), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 1.1F, 0.65F);
            soulDust(level, type == COMBO ? 17 : type == SWEEP ? 12 : 9, 1.3);
        }
    }

    private void hit(ServerLevel level, Player player, float baseDamage, double knockback) {
        // Knockback is applied only when hurtServer reports that damage landed, and it points
        // straight away from the boss on the horizontal plane.
        if (!valid(player) || !this.hasLineOfSight(player)) return;
        if (player.hurtServer(level, this.damageSources().mobAttack(this), baseDamage)) {
            Vec3 away = player.position().subtract(this.position()).multiply(1.0, 0.0, 1.0);
            // A player within 0.1 blocks horizontally gets no push, which avoids normalizing a
            // near-zero vector.
            if (away.lengthSqr() > 0.01) {
                away = away.normalize();
                player.push(away.x * knockback, 0.24, away.z * knockback);
            }
        }
    }

    private void impact(ServerLevel level, int type) {
        boolean p2 = this.getArmorPhase() == 2;
        // Range and damage multiplier are chosen per impact type, with the last option covering
        // SOUL. With 17 attack damage, a SLAM deals 17 × 1.35 = 22.95, rising to about 25.7 in
        // phase 2, and a SWEEP deals 17 × 0.82 = 13.94.
        double range = type == SLAM ? 4.3 : type == SWEEP ? 5.9 : type == DASH ? 4.7 : 7.0;
        float damage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * (type == SOUL ? 0.72F : type == SWEEP ? 0.82F : type == DASH ? 1.15F : 1.35F);
        if (p2) damage *= 1.12F;
        // Look direction is flattened to the horizontal plane; when looking straight up or down it
        // falls back to +Z so the normalize below has a usable vector.
        Vec3 forward = this.getLookAngle().multiply(1.0, 0.0, 1.0);
        if (forward.lengthSqr() < 0.001) forward = new Vec3(0.0, 0.0, 1.0);
        forward = forward.normalize();
        // A SLAM lands 1.15 blocks in front of the boss, while every other type is centred on the
        // boss itself.
        Vec3 center = type == SLAM ? this.position().add(forward.scale(1.15)) : this.position();
        // The search box is deliberately loose, at range plus 1.2 across and 2.5 up and down; the
        // exact range test is done per player below.
        for (Player player : level.getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(range + 1.2, 2.5, range + 1.2))) {
            if (!valid(player)) continue;
            if (type == SLAM) {
                Vec3 to = player.position().subtract(this.position()).multiply(1.0, 0.0, 1.0);
                // A SLAM only hits a frontal cone: a dot product under 0.45 means more than about
                // 63 degrees off the facing, and that player is skipped.
                if (to.lengthSqr() > 0.01 && to.normalize().dot(forward) < 0.45) continue;
                if (player.position().distanceToSqr(center) > range * range) continue;
            } else {
                // Every type except SLAM measures full 3D distance from the boss's own position.
                if (this.distanceToSqr(player) > range * range) continue;
                if (type == DASH) {
                    Vec3 toPlayer = player.position().subtract(this.position()).multiply(1.0, 0.0, 1.0);
                    Vec3 dir = this.dashDirection;
                    if (toPlayer.lengthSqr() > 0.01 && dir.lengthSqr() > 0.01 && toPlayer.normalize().dot(dir.normalize()) < 0.10) continue;
                }
            }
            hit(level, player, damage, type == SOUL ? 0.70 : 1.05);
            // The soul blast adds a small upward lift to every player in line of sight, even when
            // the damage itself was blocked.
            if (type == SOUL && this.hasLineOfSight(player)) player.push(0.0, 0.18, 0.0);
        }
        // Particle spread scales with the impact range, at 0.55 of it.
        soulDust(level, type == SOUL ? 85 : type == SWEEP ? 55 : 44, range * 0.55);
        level.sendParticles(ParticleTypes.CLOUD, center.x, this.getY() + 0.35, center.z, type == SOUL ? 44 : 25, range * 0.55, 0.12, range * 0.55, 0.09);
        if (type == SOUL) {
            level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.GENERIC_EXPLODE, SoundSource.HOSTILE, 1.55F, 0.68F);
        } else {
            level.playSound(null, BlockPos.containing(center), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 1.55F, 0.47F);
        }
    }

    private void startOrRefreshBattleMusic(ServerLevel level) {
        // While music is active the counter runs from 560 down to 0, and the replay happens on the
        // following step, giving a cycle of 561 engaged steps.
        if (battleMusicActive && battleMusicTicks > 0) {
            battleMusicTicks--;
            return;
        }

        level.playSound(
                null,
                this.getX(),
                this.getY(),
                this.getZ(),
                WelveniaSounds.ANCIENT_ARMOR_BATTLE.get(),
                SoundSource.MUSIC,
                4.0F,
                1.0F
        );

        battleMusicTicks = BATTLE_MUSIC_REPLAY_TICKS;
        battleMusicActive = true;
    }

    private void stopBattleMusic(ServerLevel level) {
        // Stop packets go only to players within 72 blocks in 3D. Resetting the counter makes the
        // next engagement start the music at once.
        if (!battleMusicActive) {
            return;
        }

        double radiusSq = BATTLE_MUSIC_STOP_RADIUS * BATTLE_MUSIC_STOP_RADIUS;

        for (ServerPlayer nearbyPlayer : level.players()) {
            if (nearbyPlayer.distanceToSqr(this) <= radiusSq) {
                nearbyPlayer.connection.send(new ClientboundStopSoundPacket(
                        BATTLE_MUSIC_ID,
                        SoundSource.MUSIC
                ));
            }
        }

        battleMusicActive = false;
        battleMusicTicks = 0;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        this.balance();
        // An unbound boss anchors at its current position; the leash checks below only run for
        // bound bosses anyway.
        if (Double.isNaN(this.battlefieldX)) loadBattlefieldAnchor();
        // Health is divided by a max health of at least 1, and the result is clamped to the 0 to 1
        // range the bar expects.
        this.bossBar.setProgress(Math.max(0.0F, Math.min(1.0F, this.getHealth() / Math.max(1.0F, this.getMaxHealth()))));

        // Once outside 31 blocks the boss drops its fight, walks home and heals 3 every 12 ticks;
        // returning here also freezes all cooldowns until it is back.
        if (this.isBattlefieldBound() && !withinBattlefield(this.position(), BATTLEFIELD_RADIUS)) {
            this.setTarget(null);
            this.setAggressive(false);
            this.engaged = false;
            stopBattleMusic(level);
            this.action(IDLE, 1);
            returnToBattlefield();
            if (this.tickCount % 12 == 0 && this.getHealth() < this.getMaxHealth()) {
                this.heal(3.0F);
            }
            return;
        }

        // The phase flips once health reaches half; attackCooldown is raised to at least 28 so
        // phase 2 does not open with an instant swing.
        if (this.getArmorPhase() == 1 && this.getHealth() <= this.getMaxHealth() * 0.5F) {
            this.entityData.set(PHASE, 2);
            this.soulDust(level, 80, 3.2);
            level.playSound(null, this.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1.4F, 0.8F);
            this.attackCooldown = Math.max(this.attackCooldown, 28);
        }

        if (this.tickCount % 16 == 0) {
            level.sendParticles(ParticleTypes.SOUL, this.getX(), this.getY() + 2.85, this.getZ(), 2, 0.8, 0.9, 0.8, 0.012);
        }
        if (this.attackCooldown > 0) this.attackCooldown--;
        if (this.soulCooldown > 0) this.soulCooldown--;
        if (this.dashCooldown > 0) this.dashCooldown--;

        LivingEntity target = this.getTarget();
        // A target that leaves the 29-block circle is dropped and the boss heads home, but without
        // the out-of-bounds healing.
        if (target != null && this.isBattlefieldBound() && !withinBattlefield(target.position(), TARGET_RADIUS)) {
            this.setTarget(null);
            this.setAggressive(false);
            this.engaged = false;
            stopBattleMusic(level);
            this.action(IDLE, 1);
            returnToBattlefield();
            return;
        }

        // An invalid target, or one more than 45 blocks away, ends the engagement; an already idle
        // boss keeps its action data unchanged.
        if (!valid(target) || this.distanceToSqr(target) > 45.0 * 45.0) {
            this.setTarget(null);
            this.setAggressive(false);
            this.engaged = false;
            stopBattleMusic(level);
            if (this.getArmorAction() != IDLE) this.action(IDLE, 1);
            return;
        }
        startOrRefreshBattleMusic(level);
        this.setAggressive(true);
        this.getLookControl().setLookAt(target, 35.0F, 30.0F);

        // Because engaged is cleared on every disengage, each new fight opens with a 14-step AGGRO
        // pose before any attack.
        if (!this.engaged) {
            this.engaged = true;
            this.action(AGGRO, 14);
            this.announce(level, AGGRO);
            return;
        }

        // While an action runs, the boss stands still and the countdown drops by one. Impacts fire
        // on the value read before that drop. A 34-tick SLAM hits when left is 9, its 26th step. A
        // 40-tick COMBO sweeps at 29 and slams at 6, and a 42-tick SOUL blast fires at 17.
        int action = this.getArmorAction();
        if (action != IDLE) {
            this.getNavigation().stop();
            int left = this.getArmorActionTicks();
            this.entityData.set(ACTION_TICKS, Math.max(0, left - 1));

            if (action == SLAM && left == 9) this.impact(level, SLAM);
            if (action == SWEEP && left == 14) this.impact(level, SWEEP);
            if (action == COMBO && left == 29) this.impact(level, SWEEP);
            if (action == COMBO && left == 6) this.impact(level, SLAM);
            if (action == SOUL && left == 17) this.impact(level, SOUL);

            if (action == DASH) {
                if (left <= 18 && left >= 9 && this.onGround()) {
                    double speed = this.getArmorPhase() == 2 ? 0.77 : 0.69;
                    this.setDeltaMovement(this.dashDirection.x * speed, this.getDeltaMovement().y, this.dashDirection.z * speed);
                    if (left % 2 == 0) {
                        level.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 0.15, this.getZ(), 5, 0.25, 0.05, 0.25, 0.025);
                    }
                }
                if (left == 9) {
                    this.setDeltaMovement(0.0, this.getDeltaMovement().y, 0.0);
                    this.impact(level, DASH);
                }
            }

            // When an attack finishes, a 6-step RECOVER follows and the attack cooldown becomes
            // 25, or 17 in phase 2; AGGRO and RECOVER go straight back to IDLE.
            if (left <= 1) {
                if (action != AGGRO && action != RECOVER) {
                    this.action(RECOVER, 6);
                    this.attackCooldown = this.getArmorPhase() == 2 ? 17 : 25;
                } else {
                    this.action(IDLE, 1);
                }
            }
            return;
        }

        // Every 8 steps while walking on the ground, a dust puff appears 1.42 blocks to the side
        // and 0.28 behind, using the forward vector turned 90 degrees.
        if (this.onGround() && this.tickCount % 8 == 0 && this.getDeltaMovement().horizontalDistanceSqr() > 0.0015) {
            Vec3 forward = this.getLookAngle().multiply(1.0, 0.0, 1.0);
            Vec3 side = new Vec3(forward.z, 0.0, -forward.x);
            level.sendParticles(ParticleTypes.CLOUD, this.getX() + side.x * 1.42 - forward.x * .28, this.getY() + 0.12, this.getZ() + side.z * 1.42 - forward.z * .28, 1, .08, .015, .08, .001);
        }

        double distance = this.distanceToSqr(target);
        // The soul blast is checked before melee, so it takes priority whenever the target is
        // between 4.6 and 12 blocks away and visible.
        if (this.soulCooldown <= 0 && distance < 12.0 * 12.0 && distance > 4.6 * 4.6 && this.hasLineOfSight(target)) {
            this.soulCooldown = this.getArmorPhase() == 2 ? 145 : 210;
            this.action(SOUL, 42);
            this.announce(level, SOUL);
            return;
        }
        if (this.attackCooldown <= 0 && distance < 6.2 * 6.2 && this.hasLineOfSight(target)) {
            this.swingCount++;
            // Swings follow a cycle: 1 SLAM, 2 SLAM, 3 SWEEP, 4 COMBO, 5 SLAM, 6 SWEEP; the %4
            // test comes first, so swing 12 is a COMBO.
            int type = this.swingCount % 4 == 0 ? COMBO : this.swingCount % 3 == 0 ? SWEEP : SLAM;
            this.action(type, type == COMBO ? 40 : type == SWEEP ? 30 : 34);
            this.announce(level, type);
            return;
        }
        // The boss chases beyond 4.8 blocks and holds position inside that range, just within the
        // 6.2-block melee reach.
        if (distance > 4.8 * 4.8) this.getNavigation().moveTo(target, 1.22);
        else this.getNavigation().stop();
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource damageSource, boolean killedByPlayer) {
        // Music is stopped before the loot drops. Only a bound boss marks its battlefield
        // defeated, and the fragment count is 3 + nextInt(3), so it is 3, 4 or 5.
        stopBattleMusic(level);
        super.dropCustomDeathLoot(level, damageSource, killedByPlayer);
        if (this.isBattlefieldBound()) {
            WelveniaAncientArmorBattlefield.markDefeated(level, getBattlefieldCenter());
        }
        spawnAtLocation(level, new ItemStack(Welvenia.ANCIENT_SOUL_CORE.get(), 2));
        spawnAtLocation(level, new ItemStack(Welvenia.RUSTED_ARMOR_FRAGMENT.get(), 3 + random.nextInt(3)));
    }

    /**
     * The fields get block-centre X and Z, while the persistent data stores the integer block
     * coordinates plus the bound flag, so a reload rebuilds the same anchor.
     */
    public void bindToAncientBattlefield(BlockPos center) {
        this.battlefieldX = center.getX() + 0.5;
        this.battlefieldY = center.getY();
        this.battlefieldZ = center.getZ() + 0.5;
        this.getPersistentData().putInt(KEY_BATTLEFIELD_X, center.getX());
        this.getPersistentData().putInt(KEY_BATTLEFIELD_Y, center.getY());
        this.getPersistentData().putInt(KEY_BATTLEFIELD_Z, center.getZ());
        this.getPersistentData().putInt(KEY_BATTLEFIELD_BOUND, 1);
    }

    private boolean isBattlefieldBound() {
        return this.getPersistentData().getIntOr(KEY_BATTLEFIELD_BOUND, 0) == 1;
    }

    private void loadBattlefieldAnchor() {
        if (this.isBattlefieldBound()) {
            // Any missing coordinate falls back to the boss's current block.
            this.battlefieldX = this.getPersistentData().getIntOr(KEY_BATTLEFIELD_X, this.getBlockX()) + 0.5;
            this.battlefieldY = this.getPersistentData().getIntOr(KEY_BATTLEFIELD_Y, this.getBlockY());
            this.battlefieldZ = this.getPersistentData().getIntOr(KEY_BATTLEFIELD_Z, this.getBlockZ()) + 0.5;
        } else {
            this.battlefieldX = this.getX();
            this.battlefieldY = this.getY();
            this.battlefieldZ = this.getZ();
        }
    }

    /**
     * Only X and Z are compared, so height never affects whether a position counts as inside.
     */
    private boolean withinBattlefield(Vec3 pos, double radius) {
        double dx = pos.x - this.battlefieldX;
        double dz = pos.z - this.battlefieldZ;
        return dx * dx + dz * dz <= radius * radius;
    }

    private void returnToBattlefield() {
        // Called on every leashed step. Once the boss is more than 41 blocks away horizontally, it
        // is teleported 0.1 above the anchor with its velocity cleared.
        this.getNavigation().moveTo(this.battlefieldX, this.battlefieldY, this.battlefieldZ, 1.18);
        double dx = this.getX() - this.battlefieldX;
        double dz = this.getZ() - this.battlefieldZ;
        if (dx * dx + dz * dz > 41.0 * 41.0) {
            this.setPos(this.battlefieldX, this.battlefieldY + 0.1, this.battlefieldZ);
            this.setDeltaMovement(Vec3.ZERO);
        }
    }

    public BlockPos getBattlefieldCenter() {
        // Flooring undoes the +0.5 centring, so an anchor at 10.5 gives block 10 again.
        return new BlockPos((int) Math.floor(this.battlefieldX), (int) Math.floor(this.battlefieldY), (int) Math.floor(this.battlefieldZ));
    }

    /**
     * Puts an unbound boss 9 blocks ahead of the player on the top motion-blocking, non-leaf
     * surface. Being unbound, it has no battlefield leash.
     */
    public static WelveniaArmorLordEntity spawnTest(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 forward = player.getLookAngle().multiply(1.0, 0.0, 1.0);
        if (forward.lengthSqr() < 0.001) forward = new Vec3(0.0, 0.0, 1.0);
        Vec3 pos = player.position().add(forward.normalize().scale(9.0));
        BlockPos ground = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.containing(pos));
        WelveniaArmorLordEntity lord = new WelveniaArmorLordEntity(Welvenia.ANCIENT_ARMOR_LORD_ENTITY.get(), level);
        lord.setPos(ground.getX() + 0.5, ground.getY(), ground.getZ() + 0.5);
        level.addFreshEntity(lord);
        return lord;
    }
}
