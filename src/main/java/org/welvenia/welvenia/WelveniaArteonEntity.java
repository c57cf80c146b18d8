/*
 * Runs a scripted boss fight on the server: each tick either advances a story scene, plays a
 * preview animation, or runs the battle loop of chasing the nearest eligible player, casting
 * numbered actions and ticking relic beam hazards. Motion and story progress live in the playback
 * and encounter helpers and are copied into synced entity data after each change, so tracking
 * clients can follow them. Casts snapshot the origin, target point and direction once, and later
 * steps (telegraph, release, dash, waves) all reuse that snapshot. Incoming damage is gated by the
 * story, then scaled by guard, relics and exposure before reaching the base handler.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class WelveniaArteonEntity extends Monster {
    /**
     * Synced integer slots mirrored from playback and story state; the public getters below read
     * them, and only motionSync, storySync and a few direct sets write them.
     */
    private static final EntityDataAccessor<Integer> MOTION = data();
    private static final EntityDataAccessor<Integer> ELAPSED = data();
    private static final EntityDataAccessor<Integer> SERIAL = data();
    private static final EntityDataAccessor<Integer> PHASE = data();
    private static final EntityDataAccessor<Integer> SCENE = data();
    private static final EntityDataAccessor<Integer> STORY_TICK = data();
    private static final EntityDataAccessor<Integer> STORY_SERIAL = data();
    private static final EntityDataAccessor<Integer> ENGAGED = data();
    /**
     * Always 0 here; every profile lookup for this instance (name, reward, release timings,
     * damage, recovery) goes through this value.
     */
    private final int profile = 0;
    private final ServerBossEvent bar;
    private final WelveniaArteonMotion.Playback playback;
    private final WelveniaArteonStory.Encounter story = new WelveniaArteonStory.Encounter();
    /**
     * Players currently watching the running scene; votes must cover all of them before a skip
     * takes effect.
     */
    private final Set<UUID> participants = new HashSet<>();
    private final Set<UUID> votes = new HashSet<>();
    /**
     * Players already damaged by the current cast, so one cast hits each player at most once; the
     * guard counterattack also records its target here.
     */
    private final Set<UUID> castHits = new HashSet<>();
    private final List<WelveniaArteonRelicEntity> relics = new ArrayList<>();
    /**
     * Beam hazards, each linking a live relic to the next relic's corner; cleared whenever relics
     * are cleared or all relics break.
     */
    private final List<Hazard> hazards = new ArrayList<>();
    private boolean casting;
    private boolean preview;
    private boolean notified;
    private boolean lootDropped;
    /**
     * Damage the guard of action 2 can still absorb; above 0 only between that action's release
     * and elapsed tick 72, or until broken.
     */
    private float guardStrength;
    /**
     * Ticks of bonus damage taken (x1.25); counted down once per battle tick.
     */
    private int exposedTicks;
    /**
     * Ticks to wait before the next cast may start; only counts down while a target exists and no
     * cast is running.
     */
    private int cooldown = 40;
    /**
     * Index passed to the combat helper to pick the next action; set to 4 when phase 2 begins.
     */
    private int cycle;
    /**
     * Boss phase frozen at cast start, so the area test for that cast keeps its shape even if the
     * phase changes mid-cast.
     */
    private int castPhase = 1;
    private UUID castTarget;
    /**
     * Cast snapshot: origin is the boss position, center the target's position, direction the flat
     * unit vector from one to the other.
     */
    private Vec3 origin = Vec3.ZERO;
    private Vec3 center = Vec3.ZERO;
    private Vec3 direction = new Vec3(0, 0, 1);

    private static EntityDataAccessor<Integer> data() {
        return SynchedEntityData.defineId(WelveniaArteonEntity.class, EntityDataSerializers.INT);
    }

    /**
     * Builds the playback for this profile and a yellow progress boss bar named by the profile id,
     * then marks the boss persistent and starts it at full health.
     */
    public WelveniaArteonEntity(EntityType<? extends WelveniaArteonEntity> type, Level level) {
        super(type, level);
        playback = new WelveniaArteonMotion.Playback(profile);
        bar = new ServerBossEvent(getUUID(), Component.translatable("entity.welvenia." + WelveniaArteonProfile.id(profile)), BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);
        setCustomName(Component.translatable("entity.welvenia." + WelveniaArteonProfile.id(profile)));
        setCustomNameVisible(false);
        setCanPickUpLoot(false);
        setPersistenceRequired();
        setHealth(getMaxHealth());
    }

    /**
     * Base stats; max health comes from the profile helper for profile 0, and knockback resistance
     * 1 means pushes do not move it.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, WelveniaArteonProfile.health(0)).add(Attributes.ATTACK_DAMAGE, 20).add(Attributes.ARMOR, 10).add(Attributes.MOVEMENT_SPEED, 0.24).add(Attributes.FOLLOW_RANGE, 64).add(Attributes.KNOCKBACK_RESISTANCE, 1);
    }

    /**
     * No AI goals are registered; battle() drives navigation, facing and targeting directly each
     * tick.
     */
    @Override
    protected void registerGoals() {
    }

    /**
     * Every slot starts at 0 except PHASE, which starts at 1 so the first phase is phase 1.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        for (EntityDataAccessor<Integer> accessor : List.of(MOTION, ELAPSED, SERIAL, SCENE, STORY_TICK, STORY_SERIAL, ENGAGED)) {
            builder.define(accessor, 0);
        }
        builder.define(PHASE, 1);
    }

    public int getProfile() {
        return profile;
    }

    public int getMotion() {
        return entityData.get(MOTION);
    }

    public int getMotionElapsed() {
        return entityData.get(ELAPSED);
    }

    public int getMotionSerial() {
        return entityData.get(SERIAL);
    }

    public int getBossPhase() {
        return entityData.get(PHASE);
    }

    public int getStoryScene() {
        return entityData.get(SCENE);
    }

    public int getStoryTick() {
        return entityData.get(STORY_TICK);
    }

    public int getStorySerial() {
        return entityData.get(STORY_SERIAL);
    }

    public int getRewardExp() {
        return WelveniaArteonProfile.reward(profile);
    }

    public boolean isEngaged() {
        return entityData.get(ENGAGED) == 1;
    }

    /**
     * Copies action, elapsed ticks and serial from playback into synced data; call after any
     * playback change or clients keep showing the old motion.
     */
    private void motionSync() {
        entityData.set(MOTION, playback.action());
        entityData.set(ELAPSED, playback.elapsed());
        entityData.set(SERIAL, playback.serial());
    }

    /**
     * Same as motionSync for the story encounter: scene, elapsed tick and serial.
     */
    private void storySync() {
        entityData.set(SCENE, story.scene());
        entityData.set(STORY_TICK, story.elapsed());
        entityData.set(STORY_SERIAL, story.serial());
    }

    /**
     * Cancels the current cast and guard, stops playback only if an action or demo is running,
     * halts navigation and motion, then syncs the now idle state.
     */
    private void clearCast() {
        guardStrength = 0;
        casting = false;
        castTarget = null;
        castHits.clear();
        if (playback.action() != 0 || playback.demoActive()) {
            playback.stop();
        }
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        motionSync();
    }

    /**
     * Drops every hazard and discards each relic not already removed, so no beam survives a reset;
     * also strips any Resistance effect from the boss.
     */
    private void clearHazards() {
        hazards.clear();
        for (WelveniaArteonRelicEntity relic : relics) {
            if (!relic.isRemoved()) {
                relic.discard();
            }
        }
        relics.clear();
        removeEffect(MobEffects.RESISTANCE);
    }

    /**
     * A player counts as a viewer only within 48 blocks in the same level, alive, not spectating,
     * and in line of sight.
     */
    private boolean viewer(ServerPlayer player) {
        double range = 48.0;
        return player.level() == level() && player.isAlive() && !player.isSpectator() && distanceToSqr(player) <= range * range && hasLineOfSight(player);
    }

    /**
     * By Java precedence the last term is grouped on its own: a player locked by this boss's story
     * network is only excluded when not a participant of this instance, while any lock from the
     * other story networks always excludes them.
     */
    private boolean foreignLock(ServerPlayer player) {
        return WelveniaWrathStoryNetwork.playerLocked(player)
                || WelveniaNerakhStoryNetwork.playerLocked(player)
                || WelveniaEremiaStoryNetwork.playerLocked(player)
                || WelveniaAstralStoryNetwork.playerLocked(player)
                || WelveniaDemonBossStoryNetwork.playerLocked(player)
                || WelveniaLucerinaStoryNetwork.playerLocked(player)
                || WelveniaLetheiaStoryNetwork.playerLocked(player)
                || WelveniaArteonStoryNetwork.playerLocked(player) && !isStoryParticipant(player);
    }

    /**
     * Picks the closest eligible viewer; the starting bound of 50 blocks squared is replaced by
     * each accepted distance, and ties go to the later player in the list.
     */
    private ServerPlayer target(ServerLevel level) {
        ServerPlayer best = null;
        double nearest = 50.0 * 50.0;
        for (ServerPlayer player : level.players()) {
            if (!viewer(player) || player.isCreative() || foreignLock(player) || distanceToSqr(player) > nearest) {
                continue;
            }
            nearest = distanceToSqr(player);
            best = player;
        }
        return best;
    }

    /**
     * True only while a blocking scene runs and the player is a live participant within 64 blocks
     * in the same level.
     */
    public boolean isStoryParticipant(ServerPlayer player) {
        return isAlive() && WelveniaArteonStory.blocking(story.scene()) && participants.contains(player.getUUID()) && player.level() == level() && player.isAlive() && !player.isSpectator() && distanceToSqr(player) <= 64 * 64;
    }

    /**
     * Converts a horizontal offset into yaw and applies it to body, head and entity rotation
     * together; for example offset (1, 0, 0) gives atan2(-1, 0), which is -90 degrees.
     */
    private void face(Vec3 offset) {
        float yaw = (float) Math.toDegrees(Math.atan2(-offset.x, offset.z));
        setYRot(yaw);
        yHeadRot = yaw;
        yBodyRot = yaw;
    }

    /**
     * Never despawns by distance, matching the persistence flag set in the constructor.
     */
    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    /**
     * Every tracking player sees the boss bar; a player who starts tracking during a blocking
     * scene and qualifies as a viewer joins that scene and is sent its state.
     */
    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        bar.addPlayer(player);
        if (WelveniaArteonStory.blocking(story.scene()) && viewer(player) && !foreignLock(player)) {
            participants.add(player.getUUID());
            WelveniaArteonStoryNetwork.send(this, player);
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bar.removePlayer(player);
    }

    /**
     * Starts a scene only if at least one unlocked viewer exists and the story helper accepts it;
     * force is passed through for preview commands. On success it replaces participants and votes,
     * cancels the cast and hazards, ends preview, resets cooldown to 40, faces the first viewer
     * and sends the scene to everyone.
     */
    private boolean beginStory(ServerLevel level, int scene, boolean force) {
        List<ServerPlayer> viewers = level.players().stream().filter(this::viewer).filter(player -> !foreignLock(player)).toList();
        if (viewers.isEmpty() || !story.start(scene, force)) {
            return false;
        }
        participants.clear();
        votes.clear();
        for (ServerPlayer player : viewers) {
            participants.add(player.getUUID());
        }
        clearCast();
        clearHazards();
        preview = false;
        cooldown = 40;
        face(viewers.getFirst().position().subtract(position()));
        storySync();
        for (ServerPlayer player : viewers) {
            WelveniaArteonStoryNetwork.send(this, player);
        }
        return true;
    }

    /**
     * Ends the scene, syncs it, notifies only the players who took part, then clears the sets;
     * cooldown is raised to at least 40 so fighting does not resume instantly.
     */
    private void finishStory(ServerLevel level) {
        story.finish();
        storySync();
        for (ServerPlayer player : level.players()) {
            if (participants.contains(player.getUUID())) {
                WelveniaArteonStoryNetwork.send(this, player);
            }
        }
        participants.clear();
        votes.clear();
        cooldown = Math.max(40, cooldown);
    }

    /**
     * The serial check drops votes aimed at an earlier scene; once the votes include every current
     * participant the scene ends at once.
     */
    public void voteToSkipStory(ServerPlayer player, int serial) {
        if (serial != story.serial() || !isStoryParticipant(player)) {
            return;
        }
        votes.add(player.getUUID());
        if (votes.containsAll(participants) && level() instanceof ServerLevel level) {
            finishStory(level);
        }
    }

    /**
     * Holds the boss in place during a scene: navigation stops and horizontal motion is zeroed
     * while vertical motion is kept so gravity still applies.
     */
    private void tickStory(ServerLevel level) {
        getNavigation().stop();
        setDeltaMovement(getDeltaMovement().multiply(0, 1, 0));
        yBodyRot = yHeadRot = getYRot();
        // Drops participants who left, died, began spectating or moved past 64 blocks; this can
        // empty the set and end the scene below.
        participants.removeIf(uuid -> {
            Player player = level.getPlayerByUUID(uuid);
            return player == null || !player.isAlive() || player.isSpectator() || distanceToSqr(player) > 64 * 64;
        });
        // Set.add returns true only for newcomers, so each new viewer is sent the scene once
        // rather than every tick.
        for (ServerPlayer player : level.players()) {
            if (viewer(player) && !foreignLock(player) && participants.add(player.getUUID())) {
                WelveniaArteonStoryNetwork.send(this, player);
            }
        }
        // The scene ends when nobody is left watching, when everyone voted to skip, or when the
        // helper reports it cannot advance further.
        if (participants.isEmpty() || votes.containsAll(participants) || !story.advance()) {
            finishStory(level);
            return;
        }
        storySync();
        // Particle burst once every 12 story ticks.
        if (story.elapsed() % 12 == 0) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 2.06, getZ(), 4, 0.94, 0.30, 0.375, 0.008);
        }
    }

    /**
     * Order of precedence each server tick: dead or removed cleanup, blocking scene, defeat scene
     * 4, preview playback, then normal battle; each branch returns so only one runs.
     */
    @Override
    public void tick() {
        super.tick();
        // An instance flagged as a necromancer soldier skips all boss logic.
        if (WelveniaSkills.isNecromancerSoldier(this)) {
            return;
        }
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // Health fraction clamped to 0..1, with max health floored at 1 to avoid dividing by zero;
        // 300 of 600 health gives 0.5.
        bar.setProgress(Math.max(0.0F, Math.min(1.0F, getHealth() / Math.max(1.0F, getMaxHealth()))));
        // The bar shows the true title once scene 4 has run at least 210 ticks, otherwise the
        // phase 2 title from phase 2 on, else the base name.
        bar.setName(Component.translatable(story.scene() == 4 && story.elapsed() >= 210 ? "story.welvenia.arteon.true_title" : getBossPhase() >= 2 ? "story.welvenia.arteon.phase2title" : "entity.welvenia.arteon"));
        // While dying, hazards are cleared and the boss disengages; a blocking scene is closed,
        // and scene 4 keeps advancing here so the defeat scene plays over the corpse.
        if (!isAlive() || isRemoved()) {
            clearHazards();
            entityData.set(ENGAGED, 0);
            if (WelveniaArteonStory.blocking(story.scene())) {
                finishStory(level);
            } else if (story.scene() == 4) {
                if (!story.advance()) {
                    finishStory(level);
                } else {
                    storySync();
                }
            }
            return;
        }
        if (WelveniaArteonStory.blocking(story.scene())) {
            tickStory(level);
            return;
        }
        // Scene 4 that is not blocking plays alongside the motion playback, advancing both each
        // tick until the story helper stops it.
        if (story.scene() == 4) {
            playback.tick();
            motionSync();
            if (!story.advance()) {
                finishStory(level);
            } else {
                storySync();
            }
            return;
        }
        // Preview mode only plays animation; it ends once playback has neither an action nor a
        // demo running, then normal battle waits 40 ticks.
        if (preview) {
            playback.tick();
            motionSync();
            if (playback.action() == 0 && !playback.demoActive()) {
                preview = false;
                cooldown = 40;
            }
            return;
        }
        battle(level);
    }

    /**
     * Main combat loop: pick a target, handle intro and phase transitions, then either progress
     * the running cast or approach and start a new one, and finally tick hazards.
     */
    private void battle(ServerLevel level) {
        if (exposedTicks > 0) {
            exposedTicks--;
        }
        ServerPlayer player = target(level);
        setTarget(player);
        entityData.set(ENGAGED, player == null ? 0 : 1);
        // If the boss was already damaged before its intro, the intro is marked seen and skipped;
        // otherwise it starts once a target exists and a viewer is present.
        if (!story.introSeen()) {
            if (getHealth() < getMaxHealth() - 0.01) {
                story.markIntroSeen();
            } else if (player != null && beginStory(level, 1, false)) {
                return;
            }
        }
        // On a phase increase, the cast and hazards reset, cooldown becomes 40 and the action
        // cycle jumps to 4 before the phase 2 scene is tried; if no viewer is there, fighting
        // continues without the scene.
        int phase = WelveniaArteonCombat.phase(getHealth(), getMaxHealth(), getBossPhase());
        if (phase > getBossPhase()) {
            entityData.set(PHASE, phase);
            clearCast();
            clearHazards();
            cooldown = 40;
            cycle = 4;
            if (beginStory(level, 2, false)) {
                return;
            }
        }
        // With no target the boss resets its cast and hazards and keeps at least 30 ticks of
        // cooldown.
        if (player == null) {
            clearCast();
            clearHazards();
            cooldown = Math.max(30, cooldown);
            setAggressive(false);
            return;
        }
        setAggressive(true);
        if (casting) {
            // Abandons the cast if its target is gone, dead, creative, spectating or beyond 64
            // blocks, with a 30 tick cooldown.
            if (!(level.getPlayerByUUID(castTarget) instanceof ServerPlayer castPlayer) || !castPlayer.isAlive() || castPlayer.isCreative() || castPlayer.isSpectator() || distanceToSqr(castPlayer) > 64 * 64) {
                clearCast();
                clearHazards();
                cooldown = 30;
                return;
            }
            getNavigation().stop();
            face(direction);
            playback.tick();
            motionSync();
            int action = playback.action();
            int elapsed = playback.elapsed();
            // Playback returning action 0 means the animation ended; cooldown then comes from the
            // recovery time for this profile and phase.
            if (action == 0) {
                casting = false;
                castHits.clear();
                cooldown = WelveniaArteonCombat.recovery(profile, phase);
            } else {
                int release = WelveniaArteonCombat.release(profile, action);
                // Before the release tick, the telegraph is redrawn every 4 ticks in addition to
                // the one drawn at cast start.
                if (elapsed < release && elapsed % 4 == 0) {
                    telegraph(level, action);
                }
                visuals(level, action, elapsed);
                castStep(level, action, elapsed);
            }
        } else {
            // Closes in at speed 0.72 only beyond 14 blocks, and only starts a cast within 35
            // blocks once cooldown reaches 0.
            if (distanceToSqr(player) > 14 * 14) {
                getNavigation().moveTo(player, 0.72);
            } else {
                getNavigation().stop();
            }
            face(player.position().subtract(position()));
            if (cooldown > 0) {
                cooldown--;
            } else if (distanceToSqr(player) <= 35 * 35) {
                beginCast(player, WelveniaArteonCombat.next(phase, cycle++));
            }
        }
        // Runs on every battle tick that reaches the end, including while casting.
        tickHazards(level);
    }

    /**
     * Snapshots the cast geometry; the direction is flattened to the horizontal plane and falls
     * back to +Z when the target stands almost straight above or below, since normalizing a
     * near-zero vector would be unusable.
     */
    private void beginCast(ServerPlayer player, int action) {
        origin = position();
        center = player.position();
        direction = center.subtract(origin).multiply(1, 0, 1);
        direction = direction.lengthSqr() < 0.001 ? new Vec3(0, 0, 1) : direction.normalize();
        castPhase = getBossPhase();
        castTarget = player.getUUID();
        castHits.clear();
        casting = true;
        playback.play(action);
        motionSync();
        getNavigation().stop();
        face(direction);
        if (level() instanceof ServerLevel level) {
            telegraph(level, action);
        }
    }

    private static WelveniaArteonCombat.Point point(Vec3 pos) {
        return new WelveniaArteonCombat.Point(pos.x, pos.y, pos.z);
    }

    /**
     * Hittable players must be in this level, alive, not creative or spectating, in line of sight,
     * and not locked by any of the four listed story networks.
     */
    private boolean canHit(ServerPlayer player) {
        return player.level() == level()
                && player.isAlive()
                && !player.isCreative()
                && !player.isSpectator()
                && hasLineOfSight(player)
                && !WelveniaDemonBossStoryNetwork.playerLocked(player)
                && !WelveniaArteonStoryNetwork.playerLocked(player)
                && !WelveniaLetheiaStoryNetwork.playerLocked(player)
                && !WelveniaLucerinaStoryNetwork.playerLocked(player);
    }

    /**
     * True only when canHit passes and the player actually accepted the damage, so callers record
     * hits and apply side effects only on real hits.
     */
    private boolean hit(ServerLevel level, ServerPlayer player, float damage) {
        return canHit(player) && player.hurtServer(level, damageSources().mobAttack(this), damage);
    }

    private void effect(ServerPlayer player, Holder<MobEffect> effectType, int duration, int amplifier) {
        player.addEffect(new MobEffectInstance(effectType, duration, amplifier), this);
    }

    /**
     * Per-tick cast effects that are not one-shot releases: the dash of action 4, the guard
     * timeout of action 2 and the delayed side waves of action 5.
     */
    private void castStep(ServerLevel level, int action, int elapsed) {
        int release = WelveniaArteonCombat.release(profile, action);
        // Action 4 dashes for 24 ticks from release at 0.83 blocks per tick, about 19.9 blocks,
        // matching the 20 block lane in its telegraph.
        if (action == 4 && elapsed >= release && elapsed < release + 24) {
            Vec3 before = position();
            setDeltaMovement(Vec3.ZERO);
            // Hitting a wall, or moving less than 0.1 blocks (0.01 squared), leaves the boss
            // exposed for at least 35 ticks and skips hits for that tick; the dash is retried on
            // later ticks of the window.
            if (horizontalCollision) {
                exposedTicks = Math.max(exposedTicks, 35);
                return;
            }
            move(MoverType.SELF, direction.scale(0.83));
            if (position().distanceToSqr(before) < 0.01) {
                exposedTicks = Math.max(exposedTicks, 35);
                return;
            }
            for (ServerPlayer player : level.players()) {
                // A player is hit if within 2.2 blocks of this tick's movement segment, the same
                // half-width as the telegraph lane, and not already hit this cast.
                if (castHits.contains(player.getUUID()) || !WelveniaArteonCombat.sweep(point(player.position()), point(before), point(position()), 2.2) || !hit(level, player, 16.0F)) {
                    continue;
                }
                castHits.add(player.getUUID());
                player.push(direction.x * 0.5, 0.14, direction.z * 0.5);
                effect(player, MobEffects.SLOWNESS, 26, 3);
                effect(player, MobEffects.WEAKNESS, 26, 0);
            }
            return;
        }
        if (elapsed == release) {
            release(level, action);
        }
        // The guard of action 2 lapses after elapsed tick 72 even if it was never broken.
        if (action == 2 && elapsed > 72) {
            guardStrength = 0;
        }
        // Action 5 fires two more waves 22 and 44 ticks after release, turned -28 then +28
        // degrees. With direction (0, 0, 1) and 28 degrees the rotated vector is about (-0.469, 0,
        // 0.883).
        if (action == 5 && (elapsed == release + 22 || elapsed == release + 44)) {
            double angle = Math.toRadians(elapsed == release + 22 ? -28 : 28);
            Vec3 side = new Vec3(direction.x * Math.cos(angle) - direction.z * Math.sin(angle), 0, direction.x * Math.sin(angle) + direction.z * Math.cos(angle));
            bladeWave(level, side, 11.0F);
            goldArc(level, origin, side, 25.0, 24.0);
        }
    }

    /**
     * One-shot effects at the release tick; every action plays the chime, with a lower pitch for
     * the dash.
     */
    private void release(ServerLevel level, int action) {
        level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 0.52F, action == 4 ? 0.60F : 0.85F);
        if (action == 2) {
            // Action 2 raises a guard able to absorb 55 damage; see hurtServer for how hits drain
            // it.
            guardStrength = 55.0F;
            return;
        }
        if (action == 4) {
            return;
        }
        if (action == 5) {
            bladeWave(level, direction, 11.0F);
            goldArc(level, origin, direction, 25.0, 24.0);
            return;
        }
        // Action 6 replaces any old relics with four placed at the corners of a 9 by 9 square
        // around the cast center; each hazard beams from relic i to corner i + 1, so the four
        // beams trace the square's edges.
        if (action == 6) {
            clearHazards();
            Vec3 side = new Vec3(-direction.z, 0, direction.x);
            Vec3[] corners = {
                    center.add(side.scale(-4.5)).add(direction.scale(-4.5)),
                    center.add(side.scale(4.5)).add(direction.scale(-4.5)),
                    center.add(side.scale(4.5)).add(direction.scale(4.5)),
                    center.add(side.scale(-4.5)).add(direction.scale(4.5))
            };
            for (int i = 0; i < corners.length; i++) {
                WelveniaArteonRelicEntity relic = new WelveniaArteonRelicEntity(Welvenia.ARTEON_RELIC_ENTITY.get(), level);
                relic.bind(this, 1, corners[i], 160);
                level.addFreshEntity(relic);
                relics.add(relic);
                hazards.add(new Hazard(1, corners[(i + 1) % corners.length], relic));
            }
            return;
        }
        // Remaining actions use the combat helper's area test with the frozen cast geometry and
        // phase; action 3 adds 5 damage to players carrying the holy mark, which action 1 inflicts
        // on each player it hits.
        for (ServerPlayer player : level.players()) {
            if (castHits.contains(player.getUUID()) || !WelveniaArteonCombat.inside(profile, action, point(player.position()), point(origin), point(center), point(direction), castPhase)) {
                continue;
            }
            if (hit(level, player, WelveniaArteonCombat.damage(profile, action) + (action == 3 && player.hasEffect(Welvenia.ARTEON_HOLY_MARK) ? 5 : 0))) {
                castHits.add(player.getUUID());
                if (action == 1) {
                    WelveniaArteonMarkEffect.inflict(player, this);
                }
            }
        }
        if (action == 1) {
            goldArc(level, origin, direction, 16.0, 70.0);
        }
        if (action == 3) {
            for (int i = 0; i < 12; i++) {
                level.sendParticles(new DustParticleOptions(0xFFF0A5, 1.15F), center.x, center.y + i * 0.85, center.z, 4, 0.60, 0.10, 0.60, 0.0);
            }
        }
    }

    /**
     * Damages and lightly pushes each player inside the wave's cone, then draws five lanes of
     * particles that fan out; the sideways offset is lane * distance * 0.10, so the outer lanes
     * end 4.8 blocks off center at distance 24.
     */
    private void bladeWave(ServerLevel level, Vec3 dir, float damage) {
        for (ServerPlayer player : level.players()) {
            if (WelveniaArteonCombat.cone(point(player.position()), point(origin), point(dir), 25.0, 24.0) && hit(level, player, damage)) {
                player.push(dir.x * 0.18, 0.04, dir.z * 0.18);
            }
        }
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        for (int lane = -2; lane <= 2; lane++) {
            for (int distance = 4; distance <= 24; distance += 2) {
                Vec3 point = origin.add(dir.scale(distance)).add(side.scale(lane * distance * 0.10));
                level.sendParticles(new DustParticleOptions(0xFFE69B, 0.9F), point.x, point.y + 1.1, point.z, 1, 0.03, 0.16, 0.03, 0.0);
            }
        }
    }

    /**
     * Only once no relic is alive does the boss become exposed for at least 50 ticks and lose all
     * beams; the index argument is not consulted.
     */
    public void relicBroken(int index) {
        if (relics.stream().filter(relic -> relic.isAlive() && !relic.isRemoved()).count() == 0) {
            exposedTicks = Math.max(exposedTicks, 50);
            hazards.clear();
        }
    }

    /**
     * Dead relics are pruned first; a hazard whose relic is gone is forced to age 200 so the
     * removal at the end drops it this same tick.
     */
    private void tickHazards(ServerLevel level) {
        relics.removeIf(relic -> relic.isRemoved() || !relic.isAlive());
        for (Hazard hazard : hazards) {
            hazard.age++;
            if (hazard.source == null || !hazard.source.isAlive() || hazard.source.isRemoved()) {
                hazard.age = 200;
                continue;
            }
            Vec3 relic = hazard.source.position();
            Vec3 altar = hazard.position;
            // Beam particles every 6 ticks along 13 evenly spaced points from relic to the corner
            // it links to.
            if (hazard.age % 6 == 0) {
                for (int step = 0; step <= 12; step++) {
                    Vec3 point = relic.add(altar.subtract(relic).scale(step / 12.0));
                    level.sendParticles(new DustParticleOptions(0xFFE58B, 0.76F), point.x, point.y + 1.2, point.z, 1, 0.02, 0.85, 0.02, 0.0);
                }
            }
            // Every 30 ticks a beam deals 5 damage to players within 0.85 blocks of it, slows them
            // and pulls them toward the cast center; the pull is skipped when a player stands
            // almost on the center.
            if (hazard.age % 30 == 0) {
                for (ServerPlayer player : level.players()) {
                    if (!WelveniaArteonCombat.sweep(point(player.position()), point(relic), point(altar), 0.85) || !hit(level, player, 5.0F)) {
                        continue;
                    }
                    effect(player, MobEffects.SLOWNESS, 30, 1);
                    Vec3 pull = center.subtract(player.position()).multiply(1, 0, 1);
                    if (pull.lengthSqr() > 0.01) {
                        Vec3 direction = pull.normalize();
                        player.push(direction.x * 0.35, 0.04, direction.z * 0.35);
                    }
                }
            }
        }
        // Hazards last 160 ticks of age at most.
        hazards.removeIf(hazard -> hazard.age >= 160);
    }

    /**
     * Places count particles evenly around a circle just above the given position.
     */
    private void ring(ServerLevel level, Vec3 position, double radius, int count, int color) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count;
            level.sendParticles(new DustParticleOptions(color, 0.65F), position.x + Math.cos(angle) * radius, position.y + 0.14, position.z + Math.sin(angle) * radius, 1, 0.018, 0.018, 0.018, 0.0);
        }
    }

    /**
     * Draws 25 small rings at the given distance, from -angle to +angle degrees around the facing
     * heading in steps of angle / 12.
     */
    private void goldArc(ServerLevel level, Vec3 source, Vec3 facing, double distance, double angle) {
        double center = Math.atan2(facing.z, facing.x);
        for (int i = -12; i <= 12; i++) {
            double current = center + Math.toRadians(angle * i / 12.0);
            ring(level, source.add(Math.cos(current) * distance, 0, Math.sin(current) * distance), 0.12, 2, 0xE8CA70);
        }
    }

    /**
     * Ground markings for each action, drawn at cast start and repeated before release; they trace
     * the same geometry the release uses, such as the dash lane and the relic square.
     */
    private void telegraph(ServerLevel level, int action) {
        if (action == 1) {
            goldArc(level, origin, direction, 16.0, 70.0);
        } else if (action == 5) {
            for (int side : new int[]{-1, 0, 1}) {
                double angle = Math.toRadians(side * 28);
                Vec3 wave = new Vec3(direction.x * Math.cos(angle) - direction.z * Math.sin(angle), 0, direction.x * Math.sin(angle) + direction.z * Math.cos(angle));
                goldArc(level, origin, wave, 25.0, 24.0);
            }
        } else if (action == 4) {
            Vec3 line = new Vec3(-direction.z, 0, direction.x).scale(2.2);
            for (int step = 0; step <= 20; step += 2) {
                Vec3 point = origin.add(direction.scale(step));
                ring(level, point.add(line), 0.12, 2, 0xE8CA70);
                ring(level, point.subtract(line), 0.12, 2, 0xE8CA70);
            }
        } else if (action == 3) {
            ring(level, center, 3.0, 30, 0xE8CA70);
            level.sendParticles(new DustParticleOptions(0xFFF0A5, 0.7F), center.x, center.y + 7.0, center.z, 3, 0.25, 0.6, 0.25, 0.0);
        } else if (action == 6) {
            Vec3 side = new Vec3(-direction.z, 0, direction.x);
            for (int sign : new int[]{-1, 1}) {
                for (int step = -5; step <= 5; step++) {
                    // Each pass draws one point on two opposite edges of the 9 by 9 square, so
                    // both signs together cover all four edges with 11 points each.
                    ring(level, center.add(side.scale(sign * 4.5)).add(direction.scale(step * 0.90)), 0.10, 2, 0xE8CA70);
                    ring(level, center.add(direction.scale(sign * 4.5)).add(side.scale(step * 0.90)), 0.10, 2, 0xE8CA70);
                }
            }
        } else if (action == 2) {
            ring(level, origin, 5.0, 26, 0x83CBE4);
        }
    }

    /**
     * Runs every third tick only, to limit particle volume.
     */
    private void visuals(ServerLevel level, int action, int elapsed) {
        if (elapsed % 3 != 0) {
            return;
        }
        int release = WelveniaArteonCombat.release(profile, action);
        if (action == 4 && elapsed >= release && elapsed < release + 24) {
            level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.3, getZ(), 4, 0.8, 0.15, 0.8, 0.07);
        }
        if (action == 2 && guardStrength > 0) {
            level.sendParticles(new DustParticleOptions(0xF6DB84, 0.8F), getX(), getY() + 1.35, getZ(), 3, 0.675, 0.7125, 0.15, 0.005);
        }
        if (action == 5 && elapsed > release - 12 && elapsed < release + 58) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 2.25, getZ(), 5, 1.125, 0.45, 0.75, 0.014);
        }
    }

    /**
     * Damage tagged to bypass invulnerability skips both story gates and all scaling below; other
     * damage is refused during a blocking scene, and a player's first hit before the intro starts
     * the intro instead of landing.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            if (WelveniaArteonStory.blocking(story.scene())) {
                return false;
            }
            if (!story.introSeen() && source.getEntity() instanceof ServerPlayer player && viewer(player) && beginStory(level, 1, false)) {
                return false;
            }
        }
        boolean exact = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        boolean dark = source.is(WelveniaArteonWeakness.DARK);
        boolean silence = source.is(WelveniaArteonWeakness.SILENCE);
        ServerPlayer attacker = null;
        float guarded = 0;
        boolean broken = false;
        // Scaling order: dark x1.15, then guard, relic x0.60, exposed or broken x1.25. For a dark
        // hit of 20 into a full 55 guard: 23, drains 46 guard, not broken, so x0.18 gives 4.14;
        // with a relic up, 2.48.
        if (!exact && amount > 0) {
            if (dark) {
                amount *= 1.15F;
            }
            // The guard applies only to player attacks from inside a frontal cone around the cast
            // direction; dark damage drains it twice as fast.
            if (guardStrength > 0 && source.getEntity() instanceof ServerPlayer guardAttacker && WelveniaArteonCombat.cone(point(guardAttacker.position()), point(position()), point(direction), 40.0, 70.0)) {
                guarded = amount * (dark ? 2 : 1);
                // A hit that would drain the guard to 0 or below breaks it, lands unreduced by the
                // guard and gets the x1.25 bonus.
                broken = guardStrength - guarded <= 0;
                if (!broken) {
                    amount *= 0.18F;
                    attacker = guardAttacker;
                }
            }
            if (!relics.isEmpty() && relics.stream().anyMatch(relic -> relic.isAlive() && !relic.isRemoved())) {
                amount *= 0.60F;
            }
            if (exposedTicks > 0 || broken) {
                amount *= 1.25F;
            }
        }
        boolean hurt = super.hurtServer(level, source, amount);
        // After a landed hit the guard is drained; a break exposes the boss for 45 ticks, while a
        // blocked hit counters the attacker once per cast for 8 damage.
        if (hurt && isAlive() && guarded > 0) {
            guardStrength = Math.max(0, guardStrength - guarded);
            if (broken) {
                exposedTicks = 45;
            } else if (attacker != null && !castHits.contains(attacker.getUUID()) && hit(level, attacker, 8.0F)) {
                castHits.add(attacker.getUUID());
                attacker.push(direction.x * 0.22, 0.07, direction.z * 0.22);
            }
        }
        // Silence damage landed during a cast interrupts it, exposes the boss for 35 ticks and
        // delays the next cast by 45.
        if (hurt && isAlive() && silence && casting) {
            clearCast();
            exposedTicks = 35;
            cooldown = 45;
        }
        return hurt;
    }

    /**
     * Only the intro flag and phase persist; all cast, story and hazard state is rebuilt on load.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("WelveniaArteonIntroSeen", story.introSeen());
        output.putInt("WelveniaArteonPhase", getBossPhase());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A stored phase outside 1..2 is clamped into range, with 1 when missing; the intro counts
        // as seen if saved as seen, past phase 1, or already damaged.
        entityData.set(PHASE, Math.max(1, Math.min(2, input.getIntOr("WelveniaArteonPhase", 1))));
        story.restore(input.getBooleanOr("WelveniaArteonIntroSeen", false) || getBossPhase() > 1 || getHealth() < getMaxHealth() - 0.01);
        clearCast();
        clearHazards();
        participants.clear();
        votes.clear();
        lootDropped = false;
        notified = false;
        preview = false;
        cycle = 0;
        cooldown = 40;
        entityData.set(ENGAGED, 0);
        storySync();
    }

    /**
     * The flag keeps the extra drop to a single feather per life even if this is called again; the
     * feather also respects the mob drops game rule.
     */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
        if (lootDropped) {
            return;
        }
        lootDropped = true;
        super.dropCustomDeathLoot(level, source, killedByPlayer);
        if (level.getGameRules().get(GameRules.MOB_DROPS)) {
            spawnAtLocation(level, new ItemStack(Welvenia.BROKEN_ANGEL_FEATHER.get(), 1));
        }
    }

    /**
     * Runs once per death via the notified flag: closes any blocking scene, resets combat and
     * starts defeat scene 4, which starts only if a viewer is present.
     */
    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (!dead || notified || !(level() instanceof ServerLevel level)) {
            return;
        }
        notified = true;
        if (WelveniaArteonStory.blocking(story.scene())) {
            finishStory(level);
        }
        clearCast();
        clearHazards();
        entityData.set(ENGAGED, 0);
        beginStory(level, 4, false);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 1.875, getZ(), 28, 0.94, 0.375, 0.375, 0.02);
    }

    /**
     * Keeps the dead body in the world for 620 ticks instead of the usual short delay, so tick()
     * can keep advancing the defeat scene before removal.
     */
    @Override
    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 + 600 && !level().isClientSide() && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    /**
     * Cleanup is skipped when the boss bar field is still unset.
     */
    @Override
    public void remove(RemovalReason reason) {
        if (level() instanceof ServerLevel level && bar != null) {
            clearHazards();
            if (WelveniaArteonStory.blocking(story.scene())) {
                finishStory(level);
            }
        }
        super.remove(reason);
    }

    /**
     * Finds the closest living boss of the given profile within 64 blocks; the check uses <=, so
     * ties go to the later entity found.
     */
    private static WelveniaArteonEntity nearest(ServerPlayer player, int profile) {
        WelveniaArteonEntity best = null;
        double nearest = 64 * 64;
        for (WelveniaArteonEntity entity : player.level().getEntitiesOfClass(WelveniaArteonEntity.class, player.getBoundingBox().inflate(64), LivingEntity::isAlive)) {
            if (entity.profile == profile && entity.distanceToSqr(player) <= nearest) {
                nearest = entity.distanceToSqr(player);
                best = entity;
            }
        }
        return best;
    }

    /**
     * Spawns a boss 20 blocks ahead along the actor's flattened look direction, facing back toward
     * the actor, and reports it in chat.
     */
    public static WelveniaArteonEntity spawnTest(ServerPlayer actor, int profile) {
        ServerLevel level = actor.level();
        Vec3 look = actor.getLookAngle().multiply(1, 0, 1);
        Vec3 facing = look.lengthSqr() < 0.001 ? new Vec3(0, 0, 1) : look.normalize();
        Vec3 spawn = actor.position().add(facing.scale(20));
        WelveniaArteonEntity arteon = new WelveniaArteonEntity(Welvenia.ARTEON_ENTITY.get(), level);
        arteon.setPos(spawn.x, spawn.y, spawn.z);
        arteon.face(actor.position().subtract(spawn));
        level.addFreshEntity(arteon);
        actor.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.arteon.spawn", Component.translatable("entity.welvenia." + WelveniaArteonProfile.id(profile)))));
        return arteon;
    }

    /**
     * Command helper returning 1 on success and 0 on refusal; accepts demo, stop, or any name the
     * profile maps to action 1..9. It spawns a boss only if none is near and the command is not
     * stop, and refuses during a blocking scene.
     */
    public static int previewMotion(ServerPlayer actor, int profile, String command) {
        boolean demo = command.equalsIgnoreCase("demo");
        boolean stop = command.equalsIgnoreCase("stop");
        int action = WelveniaArteonProfile.action(profile, command);
        if (!demo && !stop && (action < 1 || action > 9)) {
            return 0;
        }
        WelveniaArteonEntity arteon = nearest(actor, profile);
        if (arteon == null && stop) {
            return 0;
        }
        if (arteon == null) {
            arteon = spawnTest(actor, profile);
        }
        if (WelveniaArteonStory.blocking(arteon.story.scene())) {
            return 0;
        }
        arteon.clearCast();
        arteon.clearHazards();
        // Preview mode takes over from battle until the played animation ends.
        arteon.preview = !stop;
        arteon.cooldown = 40;
        arteon.entityData.set(ENGAGED, 0);
        if (demo) {
            arteon.playback.demo();
        } else if (!stop) {
            arteon.playback.play(action);
        }
        arteon.motionSync();
        return 1;
    }

    /**
     * Forces a named scene on the nearest boss, spawning one if needed; stop ends any scene
     * without spawning, and defeat also plays action 9 as its motion.
     */
    public static int previewStory(ServerPlayer actor, int profile, String command) {
        int scene = switch (command.toLowerCase(Locale.ROOT)) {
            case "stop" -> 0;
            case "intro" -> 1;
            case "phase2" -> 2;
            case "defeat" -> 4;
            default -> -1;
        };
        if (scene < 0) {
            return 0;
        }
        WelveniaArteonEntity arteon = nearest(actor, profile);
        if (arteon == null && scene == 0) {
            return 0;
        }
        if (arteon == null) {
            arteon = spawnTest(actor, profile);
        }
        ServerLevel level = actor.level();
        if (scene == 0) {
            arteon.finishStory(level);
            arteon.clearCast();
            arteon.preview = false;
            return 1;
        }
        if (!arteon.beginStory(level, scene, true)) {
            return 0;
        }
        if (scene == 4) {
            arteon.playback.play(9);
            arteon.motionSync();
        }
        return 1;
    }

    /**
     * One beam: position is the corner it reaches toward, source the relic it starts from, and age
     * counts battle ticks.
     */
    private static final class Hazard {
        final int type;
        final Vec3 position;
        final WelveniaArteonRelicEntity source;
        int age;

        Hazard(int type, Vec3 position, WelveniaArteonRelicEntity source) {
            this.type = type;
            this.position = position;
            this.source = source;
        }
    }
}
