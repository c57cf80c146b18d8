/*
 * Runs a boss spider that guards a horizontal circle around a home point and fights players there.
 * A hand-written per-tick routine in customServerAiStep drives all combat instead of vanilla
 * attack goals: it picks one of four attacks by distance, cooldown and health phase, waits out a
 * windup, then performs it. The home anchor comes either from bindToHuntingGround, which also
 * stores it in persistent data, or from the spider's own position the first time it takes an AI
 * step. A boss bar and a looping music track follow the fight, and death drops loot and reports a
 * bound hunting ground as defeated.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class WelveniaForestSpiderEntity extends Monster {
    /**
     * Persistent-data keys written by bindToHuntingGround and read back by loadHuntingGroundAnchor
     * and dropCustomDeathLoot; the bound flag is 1 only when a hunting ground was assigned.
     */
    private static final String KEY_HUNT_HOME_X = "welvenia_bone_spider_home_x";
    private static final String KEY_HUNT_HOME_Y = "welvenia_bone_spider_home_y";
    private static final String KEY_HUNT_HOME_Z = "welvenia_bone_spider_home_z";
    private static final String KEY_HUNT_BOUND = "welvenia_bone_spider_hunting_ground_bound";
    /**
     * Horizontal radius, in blocks, that the spider itself may stray from home before it drops its
     * target and walks back.
     */
    private static final double TERRITORY_RADIUS = 42.0;
    /**
     * Horizontal radius from home that a target must stay within, a little wider than the spider's
     * own leash, so a player at the edge can still be chased.
     */
    private static final double TARGET_LIMIT_FROM_HOME = 48.0;
    private static final Identifier BATTLE_MUSIC_ID = Identifier.fromNamespaceAndPath("welvenia", "bone_spider_battle");
    private static final int BATTLE_MUSIC_REPLAY_TICKS = 580;

    private final ServerBossEvent bossEvent;
    /**
     * NaN marks the anchor as not yet loaded, so the first AI step fills all three home fields.
     */
    private double homeX = Double.NaN;
    private double homeY;
    private double homeZ;
    private int warningTicks;
    /**
     * Cooldowns count down one per AI step; these starting values delay each move at the start of
     * the first fight.
     */
    private int basicCooldown = 20;
    private int webCooldown = 70;
    private int pounceCooldown = 145;
    private int slamCooldown = 120;
    private int sidestepCooldown = 35;
    /**
     * Attack codes: 1 fang strike, 2 web shot, 3 pounce, 4 leg slam, 0 none pending.
     */
    private int attackType;
    private int attackWindup;
    private int pounceTicks;
    private boolean pounceHit;
    /**
     * Unit horizontal vector fixed at launch, so the pounce keeps its heading even if the target
     * moves.
     */
    private Vec3 pounceDirection = Vec3.ZERO;
    /**
     * Highest phase reached so far; it never goes down, so healing and then losing health again
     * does not replay the phase-change effect.
     */
    private int lastPhase = 1;
    private static final double BATTLE_MUSIC_STOP_RADIUS = 96.0;
    /**
     * True between starting the track and sending a stop, so stopBattleMusic sends nothing when no
     * music was started.
     */
    private boolean battleMusicActive;
    private int battleMusicTicks;

    public WelveniaForestSpiderEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.bossEvent = new ServerBossEvent(
                this.getUUID(),
                Component.translatable("entity.welvenia.forest_spider"),
                BossEvent.BossBarColor.RED,
                BossEvent.BossBarOverlay.PROGRESS
        );
        this.setCanPickUpLoot(false);
        this.setCustomName(Component.translatable("entity.welvenia.forest_spider"));
        this.setCustomNameVisible(true);
        this.setPersistenceRequired();
        // Attributes are set here so that setHealth in applyBossBalance reads the new 180 maximum,
        // not the type's default.
        this.applyBossBalance();
    }

    private void applyBossBalance() {
        this.setAttribute(Attributes.MAX_HEALTH, 180.0);
        this.setAttribute(Attributes.ATTACK_DAMAGE, 8.0);
        this.setAttribute(Attributes.MOVEMENT_SPEED, 0.27);
        this.setAttribute(Attributes.FOLLOW_RANGE, 34.0);
        this.setAttribute(Attributes.ARMOR, 8.0);
        this.setAttribute(Attributes.KNOCKBACK_RESISTANCE, 0.72);
        this.setAttribute(Attributes.SCALE, 2.0);
        this.setAttribute(Attributes.STEP_HEIGHT, 1.5);
        // Without this the entity would keep its default starting health below the raised maximum.
        this.setHealth(this.getMaxHealth());
    }

    private void setAttribute(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        // An attribute missing from this entity type is skipped silently instead of throwing.
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Only movement and looking goals are registered; acquiring targets and attacking both happen
     * in customServerAiStep.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 0.72));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 24.0F));
        this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // The boss bar is shown to a player exactly while that player's client tracks this entity.
        this.bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossEvent.removePlayer(player);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Together with setPersistenceRequired, keeps the boss from despawning when no player is
        // nearby.
        return false;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);

        // Runs on the first AI step after construction or reload, because the home fields start at
        // NaN and only the persistent-data keys survive.
        if (Double.isNaN(this.homeX)) {
            this.loadHuntingGroundAnchor();
        }

        // Clamped so the bar stays between 0 and 1 when health is zero or above the maximum.
        this.bossEvent.setProgress(Math.max(0.0F, Math.min(1.0F, this.getHealth() / this.getMaxHealth())));
        this.tickCooldowns();
        this.updatePhase(level);

        // Leash check on the spider's own horizontal position: outside 42 blocks it clears all
        // combat state and returns, so no target is acquired until it is back inside.
        if (!this.withinTerritory(this.position(), TERRITORY_RADIUS)) {
            this.setTarget(null);
            this.setAggressive(false);
            this.warningTicks = 0;
            this.attackType = 0;
            this.attackWindup = 0;
            this.pounceTicks = 0;
            this.stopBattleMusic(level);
            this.returnToTerritory();
            // Heals 4 every 10 ticks while leashed, so 0.4 health per tick on average, letting a
            // kited boss recover.
            if (this.tickCount % 10 == 0 && this.getHealth() < this.getMaxHealth()) {
                this.heal(4.0F);
            }
            return;
        }

        LivingEntity target = this.getTarget();
        // A non-player target, for example one set by HurtByTargetGoal after a mob hit it, fails
        // isValidTarget and is replaced by the nearest valid player within 27 blocks.
        if (target == null || !this.isValidTarget(target)) {
            Player nearest = level.getNearestPlayer(this.getX(), this.getY(), this.getZ(), 27.0,
                    entity -> entity instanceof LivingEntity living && this.isValidTarget(living));
            if (nearest != null && this.isValidTarget(nearest) && this.withinTerritory(nearest.position(), TARGET_LIMIT_FROM_HOME)) {
                this.setTarget(nearest);
                target = nearest;
                // A newly acquired target starts a 28-tick warning in which the spider stands
                // still and puffs instead of attacking.
                this.warningTicks = 28;
                this.setAggressive(true);
                level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.SPIDER_AMBIENT, SoundSource.HOSTILE, 1.5F, 0.58F);
            }
        }

        // A target that leaves the 48-block circle is dropped and any pending windup or pounce is
        // cancelled.
        if (target != null && !this.withinTerritory(target.position(), TARGET_LIMIT_FROM_HOME)) {
            this.setTarget(null);
            target = null;
            this.attackType = 0;
            this.attackWindup = 0;
            this.pounceTicks = 0;
            this.stopBattleMusic(level);
        }

        if (target == null || !target.isAlive()) {
            this.setAggressive(false);
            this.warningTicks = 0;
            this.stopBattleMusic(level);
            this.returnToTerritory();
            return;
        }

        this.startOrRefreshBattleMusic(level);
        this.setAggressive(true);
        this.getLookControl().setLookAt(target, 50.0F, 35.0F);
        // The counter is decremented before the modulo check, so 28 warning ticks send puffs at
        // 25, 20, 15, 10, 5 and 0, six in all.
        if (this.warningTicks > 0) {
            --this.warningTicks;
            this.getNavigation().stop();
            if (this.warningTicks % 5 == 0) {
                level.sendParticles(ParticleTypes.POOF, this.getX(), this.getY() + 0.55, this.getZ(), 5, 0.8, 0.18, 0.8, 0.015);
            }
            return;
        }

        // A pounce in flight, then a windup, each take the whole tick, so no new attack is chosen
        // until both are finished.
        if (this.pounceTicks > 0) {
            this.tickPounce(level, target);
            return;
        }

        if (this.attackWindup > 0) {
            this.tickWindup(level, target);
            return;
        }

        double distanceSq = this.distanceToSqr(target);
        int phase = this.getPhase();
        // Options are tried in fixed order: sidestep, slam, web, pounce, fang strike, otherwise
        // chase. The sidestep needs a squared distance between 24 and 180, roughly 4.9 to 13.4
        // blocks.
        if (this.sidestepCooldown <= 0 && distanceSq > 24.0 && distanceSq < 180.0) {
            // The cooldown is reset before the side vector is checked, so a degenerate vector
            // still uses up the sidestep and falls through to the attacks.
            this.sidestepCooldown = phase >= 3 ? 28 : 44;
            Vec3 toTarget = target.position().subtract(this.position());
            // (-z, 0, x) is the horizontal perpendicular to the line toward the target, so the
            // spider strafes to a point 5 blocks to the left or right of the target.
            Vec3 side = new Vec3(-toTarget.z, 0.0, toTarget.x);
            if (side.lengthSqr() > 0.001) {
                side = side.normalize().scale(this.random.nextBoolean() ? 5.0 : -5.0);
                this.getNavigation().moveTo(target.getX() + side.x, target.getY(), target.getZ() + side.z, phase >= 3 ? 1.18 : 1.02);
                return;
            }
        }

        // The slam works within about 6.5 blocks; in phase 1 it only fires on a 30% roll each
        // tick, from phase 2 onward whenever it is ready.
        if (this.slamCooldown <= 0 && distanceSq <= 42.0 && (phase >= 2 || this.random.nextFloat() < 0.30F)) {
            this.beginAttack(4, phase >= 3 ? 14 : 19);
            return;
        }

        // The web covers about 5.8 to 19 blocks and needs line of sight, which overlaps the close
        // zone the fang strike uses.
        if (this.webCooldown <= 0 && distanceSq >= 34.0 && distanceSq <= 360.0 && this.getSensing().hasLineOfSight(target)) {
            this.beginAttack(2, phase >= 3 ? 7 : 11);
            return;
        }

        // The pounce needs the spider on the ground, a distance of about 9.5 to 16.1 blocks, line
        // of sight and a 35% roll each eligible tick.
        if (this.pounceCooldown <= 0 && this.onGround() && distanceSq >= 90.0 && distanceSq <= 260.0 && this.getSensing().hasLineOfSight(target) && this.random.nextFloat() < 0.35F) {
            this.beginAttack(3, phase >= 3 ? 9 : 14);
            return;
        }

        if (this.basicCooldown <= 0 && distanceSq <= 34.0) {
            this.beginAttack(1, phase >= 3 ? 7 : 11);
            return;
        }

        // Chase speed rises with phase: 0.98, 1.10, then 1.22.
        double moveSpeed = phase >= 3 ? 1.22 : (phase == 2 ? 1.10 : 0.98);
        this.getNavigation().moveTo(target, moveSpeed);
    }


    /**
     * A track lasts BATTLE_MUSIC_REPLAY_TICKS calls; each call while active counts down, and at
     * zero it plays again. Calls from hurtServer count too, so being hit shortens the gap.
     */
    private void startOrRefreshBattleMusic(ServerLevel level) {
        if (!this.battleMusicActive || this.battleMusicTicks <= 0) {
            // Replays the battle track once the previous playback has run out.
            level.playSound(
                    null,
                    this.getX(),
                    this.getY(),
                    this.getZ(),
                    WelveniaSounds.BONE_SPIDER_BATTLE.get(),
                    SoundSource.MUSIC,
                    3.0F,
                    1.0F
            );
            // 580 ticks is 29 seconds at the normal 20 ticks per second.
            this.battleMusicTicks = BATTLE_MUSIC_REPLAY_TICKS;
            this.battleMusicActive = true;
            return;
        }

        this.battleMusicTicks--;
    }

    private void stopBattleMusic(ServerLevel level) {
        if (!this.battleMusicActive) {
            return;
        }

        // Squared radius: only players within 96 blocks, measured in 3D, get the stop packet for
        // BATTLE_MUSIC_ID in the MUSIC category.
        double maxDistanceSq = BATTLE_MUSIC_STOP_RADIUS * BATTLE_MUSIC_STOP_RADIUS;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(this) <= maxDistanceSq) {
                player.connection.send(new ClientboundStopSoundPacket(BATTLE_MUSIC_ID, SoundSource.MUSIC));
            }
        }
        // The flags are reset after the loop, so the next fight starts the track fresh instead of
        // waiting on an old counter.
        this.battleMusicActive = false;
        this.battleMusicTicks = 0;
    }

    private void tickCooldowns() {
        if (this.basicCooldown > 0) {
            --this.basicCooldown;
        }
        if (this.webCooldown > 0) {
            --this.webCooldown;
        }
        if (this.pounceCooldown > 0) {
            --this.pounceCooldown;
        }
        if (this.slamCooldown > 0) {
            --this.slamCooldown;
        }
        if (this.sidestepCooldown > 0) {
            --this.sidestepCooldown;
        }
    }

    /**
     * Only records the attack and halts movement; the matching cooldown is set when the attack
     * resolves, and nothing is checked again during the windup because the windup branch returns
     * early.
     */
    private void beginAttack(int type, int windup) {
        this.attackType = type;
        this.attackWindup = windup;
        this.getNavigation().stop();
    }

    private void tickWindup(ServerLevel level, LivingEntity target) {
        // Decrementing first means a windup of N fires on the Nth tick; for example the slam's 19
        // shows cloud rings at 16, 12, 8, 4 and 0.
        --this.attackWindup;
        this.getNavigation().stop();
        this.getLookControl().setLookAt(target, 60.0F, 40.0F);
        if (this.attackType == 4 && this.attackWindup % 4 == 0) {
            level.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 0.15, this.getZ(), 8, 1.25, 0.05, 1.25, 0.025);
        }
        if (this.attackType == 3 && this.attackWindup % 3 == 0) {
            level.sendParticles(ParticleTypes.POOF, this.getX(), this.getY() + 0.25, this.getZ(), 5, 0.75, 0.08, 0.75, 0.015);
        }
        if (this.attackWindup > 0) {
            return;
        }

        switch (this.attackType) {
            case 1 -> this.performFangStrike(level, target);
            case 2 -> this.performWebShot(level, target);
            case 3 -> this.launchPounce(level, target);
            case 4 -> this.performBoneLegSlam(level);
            default -> {
            }
        }
        // Cleared after the switch, so the next tick returns to attack selection.
        this.attackType = 0;
    }

    private void performFangStrike(ServerLevel level, LivingEntity target) {
        // The hit reach is about 9.5 blocks, wider than the 5.8 blocks needed to start, so a
        // target that backs off during the windup can still be struck; on a miss the cooldown
        // still applies.
        if (this.distanceToSqr(target) <= 90.0) {
            float damage = this.getPhase() >= 3 ? 10.0F : 8.0F;
            target.hurtServer(level, this.damageSources().mobAttack(this), damage);
            if (this.getPhase() >= 2) {
                target.addEffect(new MobEffectInstance(MobEffects.POISON, this.getPhase() >= 3 ? 70 : 45, 0));
            }
            this.knockAway(target, 0.55, 0.12);
            level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + 1.0, target.getZ(), 12, 0.45, 0.65, 0.45, 0.06);
        }
        // Cooldowns are re-read from the phase at resolve time, so they shorten as the fight goes
        // on.
        this.basicCooldown = this.getPhase() >= 3 ? 18 : 30;
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.SPIDER_STEP, SoundSource.HOSTILE, 1.2F, 0.65F);
    }

    private void performWebShot(ServerLevel level, LivingEntity target) {
        Vec3 start = this.position().add(0.0, this.getBbHeight() * 0.52, 0.0);
        Vec3 end = target.position().add(0.0, 0.9, 0.0);
        Vec3 direction = end.subtract(start);
        // Draws twelve puff points evenly along the line from the spider's mid-body to the
        // target's chest, ending on the target.
        for (int i = 1; i <= 12; ++i) {
            Vec3 point = start.add(direction.scale(i / 12.0));
            level.sendParticles(ParticleTypes.POOF, point.x, point.y, point.z, 2, 0.06, 0.06, 0.06, 0.0);
        }
        // The hit checks line of sight and about 20.7 blocks again at fire time. Phase 3 gives
        // Slowness III for 100 ticks and 4 damage; earlier phases give Slowness II for 70 ticks
        // and 2.5.
        if (this.getSensing().hasLineOfSight(target) && this.distanceToSqr(target) <= 430.0) {
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, this.getPhase() >= 3 ? 100 : 70, this.getPhase() >= 3 ? 2 : 1));
            target.hurtServer(level, this.damageSources().mobAttack(this), this.getPhase() >= 3 ? 4.0F : 2.5F);
        }
        this.webCooldown = this.getPhase() >= 3 ? 52 : (this.getPhase() == 2 ? 68 : 88);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.SPIDER_AMBIENT, SoundSource.HOSTILE, 1.0F, 1.35F);
    }

    private void launchPounce(ServerLevel level, LivingEntity target) {
        Vec3 direction = target.position().subtract(this.position());
        direction = new Vec3(direction.x, 0.0, direction.z);
        // If the target stands directly above or below, there is no horizontal heading, so the
        // pounce is dropped and retried after a shorter 70-tick cooldown.
        if (direction.lengthSqr() <= 0.001) {
            this.pounceCooldown = 70;
            return;
        }
        this.pounceDirection = direction.normalize();
        this.pounceTicks = 16;
        this.pounceHit = false;
        double lunge = this.getPhase() >= 3 ? 1.08 : 0.94;
        // The lunge sets the initial velocity with an upward hop of 0.46 or 0.52; tickPounce then
        // holds the forward part for up to 16 ticks.
        this.setDeltaMovement(this.pounceDirection.x * lunge, this.getPhase() >= 3 ? 0.52 : 0.46, this.pounceDirection.z * lunge);
        level.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 0.10, this.getZ(), 18, 1.10, 0.08, 1.10, 0.06);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.SPIDER_STEP, SoundSource.HOSTILE, 1.6F, 0.48F);
    }

    private void tickPounce(ServerLevel level, LivingEntity target) {
        --this.pounceTicks;
        this.getNavigation().stop();
        Vec3 movement = this.getDeltaMovement();
        double forward = this.getPhase() >= 3 ? 1.02 : 0.90;
        // Horizontal speed is forced each tick while vertical speed comes from physics, so the
        // spider arcs along a straight line.
        this.setDeltaMovement(this.pounceDirection.x * forward, movement.y, this.pounceDirection.z * forward);
        // 42.25 is 6.5 squared; the pounceHit flag keeps damage to one hit per pounce, and a hit
        // ends the pounce at once.
        if (!this.pounceHit && this.distanceToSqr(target) < 42.25) {
            this.pounceHit = true;
            target.hurtServer(level, this.damageSources().mobAttack(this), this.getPhase() >= 3 ? 12.0F : 9.0F);
            this.knockAway(target, 1.05, 0.32);
            level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + 1.0, target.getZ(), 20, 0.8, 0.8, 0.8, 0.09);
            this.pounceTicks = 0;
        }
        // Reached either by timing out or by hitting; both set the full phase-scaled cooldown.
        if (this.pounceTicks <= 0) {
            this.pounceCooldown = this.getPhase() >= 3 ? 105 : (this.getPhase() == 2 ? 125 : 155);
        }
    }

    private void performBoneLegSlam(ServerLevel level) {
        double radius = this.getPhase() >= 3 ? 10.0 : 8.5;
        float damage = this.getPhase() >= 3 ? 12.0F : 9.0F;
        // The box inflate picks candidates cheaply; the squared-distance test below turns the
        // square into a circle, so corner players beyond the radius are spared.
        List<Player> players = level.getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(radius), candidate -> candidate.isAlive() && !candidate.isCreative() && !candidate.isSpectator());
        for (Player player : players) {
            if (this.distanceToSqr(player) <= radius * radius) {
                player.hurtServer(level, this.damageSources().mobAttack(this), damage);
                this.knockAway(player, this.getPhase() >= 3 ? 1.25 : 0.95, 0.34);
            }
        }
        level.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 0.10, this.getZ(), 38, radius * 0.55, 0.12, radius * 0.55, 0.10);
        level.sendParticles(ParticleTypes.CRIT, this.getX(), this.getY() + 0.35, this.getZ(), 24, radius * 0.45, 0.45, radius * 0.45, 0.05);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.GENERIC_EXPLODE, SoundSource.HOSTILE, 1.2F, 0.72F);
        // The slam cooldown drops from 130 to 96 to 72 as the phase rises.
        this.slamCooldown = this.getPhase() >= 3 ? 72 : (this.getPhase() == 2 ? 96 : 130);
    }

    private void updatePhase(ServerLevel level) {
        int currentPhase = this.getPhase();
        // Only an increase triggers the burst, so dropping from phase 1 straight to 3 plays the
        // phase-3 effect once.
        if (currentPhase <= this.lastPhase) {
            return;
        }
        this.lastPhase = currentPhase;
        level.sendParticles(currentPhase >= 3 ? ParticleTypes.CRIT : ParticleTypes.POOF, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), currentPhase >= 3 ? 46 : 30, 1.80, 0.90, 1.80, 0.10);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.SPIDER_AMBIENT, SoundSource.HOSTILE, 1.8F, currentPhase >= 3 ? 0.48F : 0.62F);
    }

    private int getPhase() {
        // With 180 maximum health, phase 2 begins at 117 health (0.65) and phase 3 at 54 (0.30).
        // The Math.max guards against a zero maximum.
        float ratio = this.getHealth() / Math.max(1.0F, this.getMaxHealth());
        if (ratio <= 0.30F) {
            return 3;
        }
        if (ratio <= 0.65F) {
            return 2;
        }
        return 1;
    }

    private boolean isValidTarget(LivingEntity entity) {
        if (!entity.isAlive()) {
            return false;
        }
        // Only living players who are in neither creative nor spectator mode count as targets.
        return entity instanceof Player player && !player.isCreative() && !player.isSpectator();
    }

    /**
     * Home is the centre of the given block, and the raw block coordinates plus the bound flag are
     * also saved so the anchor survives reload.
     */
    public void bindToHuntingGround(BlockPos center) {
        this.homeX = center.getX() + 0.5;
        this.homeY = center.getY();
        this.homeZ = center.getZ() + 0.5;
        this.getPersistentData().putInt(KEY_HUNT_HOME_X, center.getX());
        this.getPersistentData().putInt(KEY_HUNT_HOME_Y, center.getY());
        this.getPersistentData().putInt(KEY_HUNT_HOME_Z, center.getZ());
        this.getPersistentData().putInt(KEY_HUNT_BOUND, 1);
    }

    private void loadHuntingGroundAnchor() {
        // Missing coordinate keys fall back to the current block, but the flag gates the whole
        // branch; an unbound spider uses its exact current position, which is not written to
        // persistent data.
        if (this.getPersistentData().getIntOr(KEY_HUNT_BOUND, 0) == 1) {
            int x = this.getPersistentData().getIntOr(KEY_HUNT_HOME_X, this.getBlockX());
            int y = this.getPersistentData().getIntOr(KEY_HUNT_HOME_Y, this.getBlockY());
            int z = this.getPersistentData().getIntOr(KEY_HUNT_HOME_Z, this.getBlockZ());
            this.homeX = x + 0.5;
            this.homeY = y;
            this.homeZ = z + 0.5;
            return;
        }
        this.homeX = this.getX();
        this.homeY = this.getY();
        this.homeZ = this.getZ();
    }

    public BlockPos getHuntingGroundCenter() {
        // Math.floor undoes the +0.5 offset even for negative coordinates, for example -4.5
        // becomes -5, where a plain int cast would give -4.
        return new BlockPos((int) Math.floor(this.homeX), (int) Math.floor(this.homeY), (int) Math.floor(this.homeZ));
    }

    /**
     * Compares only X and Z, so height never affects leash or target checks.
     */
    private boolean withinTerritory(Vec3 pos, double radius) {
        double dx = pos.x - this.homeX;
        double dz = pos.z - this.homeZ;
        return dx * dx + dz * dz <= radius * radius;
    }

    private void returnToTerritory() {
        // Returns early while the anchor is unset.
        if (Double.isNaN(this.homeX)) {
            return;
        }
        double dx = this.getX() - this.homeX;
        double dz = this.getZ() - this.homeZ;
        // 9 is 3 squared, so the spider stops pathing home once within 3 blocks, avoiding constant
        // re-pathing at the centre.
        if (dx * dx + dz * dz > 9.0) {
            this.getNavigation().moveTo(this.homeX, this.homeY, this.homeZ, 1.05);
        }
    }

    /**
     * Pushes along the horizontal line from the spider to the target; nothing is pushed when they
     * overlap, since there is no direction to normalise.
     */
    private void knockAway(LivingEntity target, double horizontal, double vertical) {
        Vec3 direction = target.position().subtract(this.position());
        direction = new Vec3(direction.x, 0.0, direction.z);
        if (direction.lengthSqr() <= 0.001) {
            return;
        }
        direction = direction.normalize();
        target.push(direction.x * horizontal, vertical, direction.z * horizontal);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean hurt = super.hurtServer(level, source, amount);
        // Retaliation is set even for a non-player attacker and cancels any warning, but music
        // starts only for a player who is a valid target; a non-player target is replaced by the
        // next AI step.
        if (hurt && source.getEntity() instanceof LivingEntity attacker && attacker != this) {
            this.setTarget(attacker);
            this.warningTicks = 0;
            this.setAggressive(true);
            if (this.isValidTarget(attacker)) {
                this.startOrRefreshBattleMusic(level);
            }
        }
        return hurt;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean fromPlayer) {
        super.dropCustomDeathLoot(level, source, fromPlayer);
        // Music is stopped before the loot drops, because the AI step no longer runs after death.
        this.stopBattleMusic(level);

        if (this.getPersistentData().getIntOr(KEY_HUNT_BOUND, 0) == 1) {
            // Reports the defeat at the bound block only for a spider that was bound; spiders
            // placed any other way skip it.
            WelveniaBoneSpiderHuntingGround.markDefeated(level, this.getHuntingGroundCenter());
        }

        // nextInt(3) yields 0 to 2, so chitin and fangs drop 2 to 4, silk glands 1 to 3 and venom
        // sacs 1 to 2, plus one carapace and a 62% chance of a venom core.
        this.spawnAtLocation(level, new ItemStack(Welvenia.SPIDER_CHITIN.get(), 2 + this.random.nextInt(3)));
        this.spawnAtLocation(level, new ItemStack(Welvenia.SPIDER_SILK_GLAND.get(), 1 + this.random.nextInt(3)));
        this.spawnAtLocation(level, new ItemStack(Welvenia.SPIDER_FANG.get(), 2 + this.random.nextInt(3)));
        this.spawnAtLocation(level, new ItemStack(Welvenia.SPIDER_VENOM_SAC.get(), 1 + this.random.nextInt(2)));
        this.spawnAtLocation(level, new ItemStack(Welvenia.BONE_SPIDER_CARAPACE.get()));
        if (this.random.nextFloat() < 0.62F) {
            this.spawnAtLocation(level, new ItemStack(Welvenia.BONE_SPIDER_VENOM_CORE.get()));
        }
    }

    public int getRewardExp() {
        return 180;
    }

    public static WelveniaForestSpiderEntity spawnTest(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 look = new Vec3(player.getLookAngle().x, 0.0, player.getLookAngle().z);
        // Looking straight up or down leaves no horizontal heading, so +Z is used; the spawn point
        // is 16 blocks ahead at the player's own height.
        Vec3 direction = look.lengthSqr() < 0.001 ? new Vec3(0.0, 0.0, 1.0) : look.normalize();
        Vec3 spawnPos = player.position().add(direction.scale(16.0));
        // The spider is not bound here, so its home becomes wherever it stands on its first AI
        // step.
        WelveniaForestSpiderEntity spider = new WelveniaForestSpiderEntity(Welvenia.FOREST_SPIDER_ENTITY.get(), level);
        spider.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
        spider.setPersistenceRequired();
        level.addFreshEntity(spider);
        return spider;
    }
}
