/*
 * Runs a two-profile boss monster entirely from server-side tick code, with clients kept in step
 * through synced entity data. Each server tick takes one path, in this order of priority: a
 * blocking story scene, a defeat scene, a motion preview, or the battle loop. In battle the boss
 * picks a target, raises its phase, and starts casts whose animation is driven by a Playback. On
 * each cast's release tick it applies area damage, debuffs and healing, then spawns relics and
 * timed hazards, which later battle ticks keep processing. Death hands off to a defeat scene that
 * keeps the entity alive until participants finish or skip. Static helpers let a player spawn the
 * boss and preview its motions or scenes.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Subclasses pass a fixed profile integer that selects the bar color, attributes, ranges, relic
 * types and effect tables. Profile 0 always gets its own branch. Some checks test for 1
 * explicitly, while others send every nonzero profile down the same else branch.
 */
public abstract class WelveniaDemonBossEntity extends Monster {
    /**
     * Synced integers mirrored to clients: the playback action, its elapsed ticks and serial, the
     * boss phase, the story scene, its tick and serial, and an engaged flag of 0 or 1. The server
     * writes them only through motionSync, storySync and direct set calls.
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
     * The cast geometry is synced as an integer block plus two float offsets from that block's
     * lower corner. This keeps the float parts small, so precision holds far from the world
     * origin. castOrigin and castCenter put the parts back together.
     */
    private static final EntityDataAccessor<BlockPos> CAST_BLOCK = SynchedEntityData.defineId(
            WelveniaDemonBossEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Vector3fc> CAST_ORIGIN = SynchedEntityData.defineId(
            WelveniaDemonBossEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> CAST_CENTER = SynchedEntityData.defineId(
            WelveniaDemonBossEntity.class, EntityDataSerializers.VECTOR3);

    private final int profile;
    /**
     * Players join the bar when they start seeing a living boss. They leave it when they stop
     * seeing the boss, and the bar is emptied on death or removal.
     */
    private final ServerBossEvent bar;
    /**
     * Produces the action, elapsed tick and serial that motionSync publishes. It is ticked only by
     * the scene 4, preview and casting paths.
     */
    private final WelveniaDemonBossMotion.Playback playback;
    /**
     * Holds the current scene, its elapsed ticks and serial, and the intro-seen flag. Whether a
     * scene freezes combat is decided by WelveniaDemonBossStory.blocking.
     */
    private final WelveniaDemonBossStory.Encounter story = new WelveniaDemonBossStory.Encounter();
    /**
     * UUIDs of players watching the current scene. A scene ends early once votes contains every
     * participant.
     */
    private final Set<UUID> participants = new HashSet<>();
    private final Set<UUID> votes = new HashSet<>();
    /**
     * Players already damaged by the current cast. Release and the charge sweep skip these
     * players, so each player is hit at most once per cast. The set is cleared when a cast starts,
     * ends or is cancelled.
     */
    private final Set<UUID> castHits = new HashSet<>();
    /**
     * Players who dropped out during scene 4. viewer() rejects them, so updateViewers cannot add
     * them back before the scene ends.
     */
    private final Set<UUID> departed = new HashSet<>();
    /**
     * Relics spawned by this boss. Hazards become relic-bound when they are created with a source
     * relic.
     */
    private final List<WelveniaDemonBossRelicEntity> relics = new ArrayList<>();
    private final List<Hazard> hazards = new ArrayList<>();
    /**
     * True from beginCast until the playback reports action 0, or until clearCast runs.
     */
    private boolean casting;
    /**
     * Set by previewMotion. While true, tick only plays the motion and battle logic is skipped.
     */
    private boolean preview;
    /**
     * Makes the side effects of die() run once.
     */
    private boolean notified;
    /**
     * Makes the soulstone drop happen once.
     */
    private boolean lootDropped;
    /**
     * Ticks left before the next cast may start. It counts down only in battle ticks that have a
     * target and no active cast.
     */
    private int cooldown = 40;
    /**
     * Index passed to WelveniaDemonBossCombat.next to choose each new cast. It is post-incremented
     * per cast, reset to 4 or 5 on a phase change and to 0 on load.
     */
    private int cycle;
    /**
     * The boss phase captured when the cast began. Charge speed, mana drain and the inside() test
     * use this value.
     */
    private int castPhase = 1;
    private UUID castTarget;
    /**
     * Server-side cast geometry captured in beginCast. direction is a unit horizontal vector and
     * defaults to +Z.
     */
    private Vec3 origin = Vec3.ZERO;
    private Vec3 center = Vec3.ZERO;
    private Vec3 direction = new Vec3(0, 0, 1);

    /**
     * Defines an INT accessor. defineId hands out ids in the order the static fields initialize,
     * so client and server must keep the same field order.
     */
    private static EntityDataAccessor<Integer> data() {
        return SynchedEntityData.defineId(WelveniaDemonBossEntity.class, EntityDataSerializers.INT);
    }

    /**
     * Builds the playback and a boss bar keyed by the entity UUID: purple for profile 0, yellow
     * otherwise. It gives the boss a translated but hidden name, turns off loot pickup, marks it
     * persistent, and starts it at full attribute health.
     */
    protected WelveniaDemonBossEntity(EntityType<? extends WelveniaDemonBossEntity> type, Level level, int profile) {
        super(type, level);
        this.profile = profile;
        this.playback = new WelveniaDemonBossMotion.Playback(profile);
        this.bar = new ServerBossEvent(getUUID(), Component.translatable("entity.welvenia." + WelveniaDemonBossProfile.id(profile)),
                profile == 0 ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);
        setCustomName(Component.translatable("entity.welvenia." + WelveniaDemonBossProfile.id(profile)));
        setCustomNameVisible(false);
        setCanPickUpLoot(false);
        setPersistenceRequired();
        setHealth(getMaxHealth());
    }

    /**
     * Per-profile base stats. Max health comes from WelveniaDemonBossProfile. A knockback
     * resistance of 1.0 cancels all knockback.
     */
    public static AttributeSupplier.Builder attributes(int profile) {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, WelveniaDemonBossProfile.health(profile))
                .add(Attributes.ATTACK_DAMAGE, profile == 0 ? 18.0D : 16.0D)
                .add(Attributes.ARMOR, 8.0D)
                .add(Attributes.MOVEMENT_SPEED, profile == 0 ? 0.24D : 0.22D)
                .add(Attributes.FOLLOW_RANGE, 64.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    /**
     * No AI goals are registered. Targeting, pathing and facing are all driven by battle(), so no
     * vanilla goal can compete with it.
     */
    @Override
    protected void registerGoals() {
    }

    /**
     * Integers start at 0 and the phase at 1. The center offset defaults to (0, 0, 1) while the
     * origin offset is zero, so castDirection has a nonzero +Z vector before any cast is synced.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        for (EntityDataAccessor<Integer> accessor : List.of(MOTION, ELAPSED, SERIAL, SCENE, STORY_TICK, STORY_SERIAL, ENGAGED))
            builder.define(accessor, 0);
        builder.define(PHASE, 1);
        builder.define(CAST_BLOCK, BlockPos.ZERO);
        builder.define(CAST_ORIGIN, new Vector3f());
        builder.define(CAST_CENTER, new Vector3f(0, 0, 1));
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
        return WelveniaDemonBossProfile.reward(profile);
    }

    /**
     * Example: block (10, 64, -3) with offset (0.5, 0, 0.7) gives (10.5, 64, -2.3).
     */
    public Vec3 castOrigin() {
        return Vec3.atLowerCornerOf(entityData.get(CAST_BLOCK)).add(new Vec3(entityData.get(CAST_ORIGIN)));
    }

    public Vec3 castCenter() {
        return Vec3.atLowerCornerOf(entityData.get(CAST_BLOCK)).add(new Vec3(entityData.get(CAST_CENTER)));
    }

    /**
     * Clients derive the cast heading from the two synced points rather than from a separate
     * synced field.
     */
    public Vec3 castDirection() {
        return WelveniaBossVfxMesh.horizontal(castCenter().subtract(castOrigin()));
    }

    public boolean isEngaged() {
        return entityData.get(ENGAGED) == 1;
    }

    /**
     * Called after every playback change, so clients animate the same action, elapsed tick and
     * serial as the server.
     */
    private void motionSync() {
        entityData.set(MOTION, playback.action());
        entityData.set(ELAPSED, playback.elapsed());
        entityData.set(SERIAL, playback.serial());
    }

    private void storySync() {
        entityData.set(SCENE, story.scene());
        entityData.set(STORY_TICK, story.elapsed());
        entityData.set(STORY_SERIAL, story.serial());
    }

    /**
     * Cancels the cast and stops playback only if an action or demo is running. It also halts
     * pathing and velocity, and syncs the now-idle motion.
     */
    private void clearCast() {
        casting = false;
        castTarget = null;
        castHits.clear();
        if (playback.action() != 0 || playback.demoActive()) playback.stop();
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        motionSync();
    }

    /**
     * Besides dropping hazards and discarding live relics, it removes the Resistance that actions
     * 6 grant.
     */
    private void clearHazards() {
        hazards.clear();
        for (WelveniaDemonBossRelicEntity relic : relics) if (!relic.isRemoved()) relic.discard();
        relics.clear();
        removeEffect(MobEffects.RESISTANCE);
    }

    /**
     * Watching requires: not departed, same level, alive, not spectating, within 48 blocks for
     * profile 0 or 32 otherwise, and line of sight. Squared distances avoid a square root.
     */
    private boolean viewer(ServerPlayer player) {
        double range = profile == 0 ? 48.0D : 32.0D;
        return !departed.contains(player.getUUID())
                && player.level() == level()
                && player.isAlive()
                && !player.isSpectator()
                && distanceToSqr(player) <= range * range
                && hasLineOfSight(player);
    }

    /**
     * Because && binds tighter than ||, only this boss's own network gets the !isStoryParticipant
     * exception. A player locked by this boss's story still counts as free if they take part in
     * it, while every other network's lock always excludes them.
     */
    private boolean foreignLock(ServerPlayer player) {
        return WelveniaWrathStoryNetwork.playerLocked(player)
                || WelveniaNerakhStoryNetwork.playerLocked(player)
                || WelveniaEremiaStoryNetwork.playerLocked(player)
                || WelveniaAstralStoryNetwork.playerLocked(player)
                || WelveniaPrideStoryNetwork.playerLocked(player)
                || WelveniaEoranStoryNetwork.playerLocked(player)
                || WelveniaIveliaStoryNetwork.playerLocked(player)
                || WelveniaVaelithStoryNetwork.playerLocked(player)
                || WelveniaArteonStoryNetwork.playerLocked(player)
                || WelveniaLucerinaStoryNetwork.playerLocked(player)
                || WelveniaLetheiaStoryNetwork.playerLocked(player)
                || WelveniaDemonBossStoryNetwork.playerLocked(player) && !isStoryParticipant(player);
    }

    /**
     * Starts with a squared limit of 1600 (40 blocks) for profile 0 or 1024 (32 blocks) otherwise,
     * and keeps the closest eligible non-creative player. With <=, a tie goes to the player
     * iterated later. Returns null when none qualifies.
     */
    private ServerPlayer target(ServerLevel level) {
        ServerPlayer best = null;
        double nearest = profile == 0 ? 1600.0D : 1024.0D;
        for (ServerPlayer player : level.players()) {
            if (!viewer(player) || player.isCreative() || foreignLock(player)) continue;
            if (distanceToSqr(player) <= nearest) {
                best = player;
                nearest = distanceToSqr(player);
            }
        }
        return best;
    }

    /**
     * A dead boss still counts while scene 4 runs. The 64-block limit matches updateViewers, which
     * drops players beyond it.
     */
    public boolean isStoryParticipant(ServerPlayer player) {
        return !isRemoved() && (isAlive() || dead && story.scene() == 4)
                && WelveniaDemonBossStory.blocking(story.scene())
                && participants.contains(player.getUUID())
                && player.level() == level() && player.isAlive() && !player.isSpectator()
                && distanceToSqr(player) <= 64.0D * 64.0D;
    }

    /**
     * Yaw is atan2(-x, z) in degrees. Facing +Z gives 0 and facing +X gives -90. Body, head and
     * entity yaw are set together.
     */
    private void face(Vec3 toward) {
        float yaw = (float) Math.toDegrees(Math.atan2(-toward.x, toward.z));
        setYRot(yaw);
        yHeadRot = yaw;
        yBodyRot = yaw;
    }

    /**
     * Never despawns by distance, which backs up setPersistenceRequired.
     */
    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    /**
     * A player who comes into view during a blocking scene joins the participants and is sent the
     * scene. This only happens if viewer and foreignLock allow it.
     */
    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        if (isAlive()) bar.addPlayer(player);
        if (WelveniaDemonBossStory.blocking(story.scene()) && viewer(player) && !foreignLock(player)) {
            participants.add(player.getUUID());
            WelveniaDemonBossStoryNetwork.send(this, player);
        }
    }

    /**
     * Only the bar is updated here. Participants are pruned later in updateViewers.
     */
    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bar.removePlayer(player);
    }

    /**
     * Fails for a boss flagged as a necromancer soldier, with no eligible viewers, or when
     * story.start refuses. On success it resets the scene's lists, cancels casts and hazards, and
     * turns preview off. It faces the first viewer except in scene 4, where die() has already set
     * the heading. Then it syncs and sends the scene to every viewer.
     */
    private boolean beginStory(ServerLevel level, int scene, boolean manualSkip) {
        if (WelveniaSkills.isNecromancerSoldier(this)) return false;
        List<ServerPlayer> viewers = level.players().stream()
                .filter(this::viewer)
                .filter(player -> !foreignLock(player))
                .toList();
        if (viewers.isEmpty() || !story.start(scene, manualSkip)) return false;
        participants.clear();
        votes.clear();
        departed.clear();
        for (ServerPlayer player : viewers) participants.add(player.getUUID());
        clearCast();
        clearHazards();
        preview = false;
        cooldown = 40;
        if (scene != 4) face(viewers.get(0).position().subtract(position()));
        storySync();
        for (ServerPlayer player : viewers) WelveniaDemonBossStoryNetwork.send(this, player);
        return true;
    }

    /**
     * Participants are notified before the lists are cleared. Clearing first would send the end of
     * the scene to nobody. The cooldown of at least 40 stops the boss from casting on the first
     * tick after a scene.
     */
    private void finishStory(ServerLevel level) {
        story.finish();
        storySync();
        for (ServerPlayer player : level.players())
            if (participants.contains(player.getUUID())) WelveniaDemonBossStoryNetwork.send(this, player);
        participants.clear();
        votes.clear();
        departed.clear();
        cooldown = Math.max(40, cooldown);
    }

    /**
     * A vote carrying an old serial, for an earlier scene, is ignored. Repeat votes are harmless
     * because votes is a set. On a dead boss in scene 4, a unanimous vote ends the defeat and
     * removes the entity; otherwise it only ends the scene.
     */
    public void voteToSkipStory(ServerPlayer player, int serial) {
        if (serial != story.serial() || !isStoryParticipant(player)) return;
        votes.add(player.getUUID());
        if (votes.containsAll(participants) && level() instanceof ServerLevel level) {
            if (dead && story.scene() == 4) finishDefeat(level);
            else finishStory(level);
        }
    }

    /**
     * Horizontal velocity is zeroed but vertical velocity is kept, so the boss still falls during
     * a scene. The scene ends when nobody watches, everybody voted, or story.advance returns
     * false.
     */
    private void tickStory(ServerLevel level) {
        getNavigation().stop();
        setDeltaMovement(getDeltaMovement().multiply(0, 1, 0));
        yBodyRot = yHeadRot = getYRot();
        updateViewers(level);
        if (participants.isEmpty() || votes.containsAll(participants) || !story.advance()) {
            finishStory(level);
            return;
        }
        storySync();
        // Every 12 story ticks, portal particles appear above the boss: 6 blocks up for profile 0
        // and 2.4 otherwise.
        if (story.elapsed() % 12 == 0) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY()
                    + (profile == 0 ? 6.0D : 2.4D), getZ(), 4,
                    profile == 0 ? 3.0D : 1.0D, 0.8D,
                    1.0D, 0.008D);
        }
    }

    private void updateViewers(ServerLevel level) {
        // Drops participants who are offline, in another level, dead, spectating or beyond 64
        // blocks. Players removed during scene 4 are recorded as departed.
        participants.removeIf(id -> {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            boolean gone = player == null || player.level() != level
                    || !player.isAlive() || player.isSpectator()
                    || distanceToSqr(player) > 64.0D * 64.0D;
            if (gone) {
                if (story.scene() == 4) departed.add(id);
                // A dropped player's vote is discarded, so after returning they must vote again.
                votes.remove(id);
                if (player != null) WelveniaDemonBossStoryNetwork.stop(this, player);
            }
            return gone;
        });
        // add() returns true only for a new UUID, so the scene is sent once to each newly eligible
        // player.
        for (ServerPlayer player : level.players())
            if (viewer(player) && !foreignLock(player) && participants.add(player.getUUID()))
                WelveniaDemonBossStoryNetwork.send(this, player);
    }

    /**
     * Server-only logic runs after the vanilla tick. Bar progress is clamped to 0..1, and the
     * divisor is at least 1, so zero max health cannot divide by zero. A dead or removed boss
     * clears its hazards every tick.
     */
    @Override
    public void tick() {
        super.tick();
        if (WelveniaSkills.isNecromancerSoldier(this)) return;
        if (!(level() instanceof ServerLevel level)) return;
        bar.setProgress(Math.max(0.0F, Math.min(1.0F, getHealth() / Math.max(1.0F, getMaxHealth()))));
        if (!isAlive() || isRemoved()) {
            clearHazards();
            entityData.set(ENGAGED, 0);
            return;
        }
        if (WelveniaDemonBossStory.blocking(story.scene())) {
            tickStory(level);
            return;
        }
        // Scene 4 on a living boss, reached when blocking() is false for it, plays the motion and
        // advances the story until it stops. previewStory's defeat token starts such a scene.
        if (story.scene() == 4) {
            playback.tick();
            motionSync();
            if (!story.advance()) finishStory(level);
            else storySync();
            return;
        }
        // The preview ends once playback is idle with no demo running, and the battle resumes
        // after a 40-tick cooldown.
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

    private void battle(ServerLevel level) {
        ServerPlayer player = target(level);
        setTarget(player);
        // Clients see engaged only while a target exists, and it is refreshed every battle tick.
        entityData.set(ENGAGED, player == null ? 0 : 1);
        // A boss already more than 0.01 below max health never plays the intro. Otherwise the
        // first tick with a target starts scene 1 and returns.
        if (!story.introSeen()) {
            if (getHealth() < getMaxHealth() - 0.01D) story.markIntroSeen();
            else if (player != null && beginStory(level, 1, false)) return;
        }
        // Only a rise in phase is acted on, so phases never go back down. A new phase cancels the
        // current cast and hazards and sets cycle to 5 for phase 3 or 4 for phase 2. It then tries
        // scene 3 or 2; if nobody can watch, the battle goes on this same tick.
        int phase = WelveniaDemonBossCombat.phase(getHealth(), getMaxHealth(), getBossPhase());
        if (phase > getBossPhase()) {
            entityData.set(PHASE, phase);
            clearCast();
            clearHazards();
            cooldown = 40;
            cycle = phase == 3 ? 5 : 4;
            if (beginStory(level, phase == 3 ? 3 : 2, false)) return;
        }
        // With no target the boss idles and keeps a cooldown of at least 30, so it cannot cast the
        // instant it finds someone again.
        if (player == null) {
            clearCast();
            clearHazards();
            cooldown = Math.max(30, cooldown);
            setAggressive(false);
            return;
        }
        setAggressive(true);
        // beginCast always sets castTarget, so it is non-null here. The cast is cancelled with a
        // 30-tick cooldown if that player is missing, dead, creative, spectating or beyond 64
        // blocks.
        if (casting) {
            if (!(level.getPlayerByUUID(castTarget) instanceof ServerPlayer cast) || !cast.isAlive()
                    || cast.isCreative() || cast.isSpectator() || distanceToSqr(cast) > 64.0D * 64.0D) {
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
            // Playback returning to action 0 ends the cast, and the cooldown is then taken from
            // the recovery table for this profile and phase.
            if (action == 0) {
                casting = false;
                castHits.clear();
                cooldown = WelveniaDemonBossCombat.recovery(profile, phase);
            } else {
                // Before the release tick the warning is redrawn every 4 ticks. Visuals and
                // castStep run on every casting tick.
                if (elapsed < WelveniaDemonBossCombat.release(profile, action) && elapsed % 4 == 0)
                    telegraph(level, action);
                visuals(level, action, elapsed);
                castStep(level, action, elapsed);
            }
        } else {
            // The boss paths toward the target until it is within 15 blocks for profile 0 or 10
            // otherwise. A cast only starts within 32 or 25 blocks, so at zero cooldown the boss
            // keeps closing in until it is in range.
            double approach = profile == 0 ? 15.0D * 15.0D : 10.0D * 10.0D;
            if (distanceToSqr(player) > approach)
                getNavigation().moveTo(player, profile == 0 ? 0.65D : 0.70D);
            else
                getNavigation().stop();
            face(player.position().subtract(position()));
            if (cooldown > 0) {
                cooldown--;
            } else if (distanceToSqr(player) <= (profile == 0 ? 32.0D * 32.0D : 25.0D * 25.0D)) {
                // cycle++ passes the current index and then advances it for the next cast.
                beginCast(player, WelveniaDemonBossCombat.next(phase, cycle++));
            }
        }
        // Hazards and relic cleanup only run on battle ticks that reach this line. The early
        // returns skip them.
        tickHazards(level);
    }

    /**
     * Example: boss at (0, 64, 0) and player at (3, 70, 4) give the direction (3, 0, 4),
     * normalized to (0.6, 0, 0.8). A target nearly straight above or below has a squared length
     * under 0.001, so +Z is used instead.
     */
    private void beginCast(ServerPlayer player, int action) {
        origin = position();
        center = player.position();
        direction = center.subtract(origin).multiply(1, 0, 1);
        direction = direction.lengthSqr() < 0.001D ? new Vec3(0, 0, 1) : direction.normalize();
        castPhase = getBossPhase();
        castTarget = player.getUUID();
        BlockPos block = BlockPos.containing(origin);
        // The block and offsets are synced before playback starts, so the motion begins with the
        // geometry already in place.
        entityData.set(CAST_BLOCK, block);
        entityData.set(CAST_ORIGIN, origin.subtract(Vec3.atLowerCornerOf(block)).toVector3f());
        entityData.set(CAST_CENTER, center.subtract(Vec3.atLowerCornerOf(block)).toVector3f());
        castHits.clear();
        casting = true;
        playback.play(action);
        motionSync();
        getNavigation().stop();
        face(direction);
        if (level() instanceof ServerLevel level) {
            telegraph(level, action);
            // Place a relic on each side of the caster.
            if (action == 1) {
                // (-dz, dx) is the horizontal perpendicular. With direction (0.6, 0, 0.8), side 1
                // and a distance of 7, the offset is (-5.6, 0, 4.2). These relics last 100 ticks
                // and are taken back at release by consumeRelics.
                for (int side : new int[]{-1, 1})
                    spawnRelic(level, profile == 0 ? 4 : 2,
                            origin.add(-direction.z * side * (profile == 0 ? 7.0D : 4.2D), 0,
                                    direction.x * side * (profile == 0 ? 7.0D : 4.2D)),
                            100);
            }
        }
    }

    private static WelveniaDemonBossCombat.Point point(Vec3 value) {
        return new WelveniaDemonBossCombat.Point(value.x, value.y, value.z);
    }

    /**
     * Requires the same level, a living non-creative non-spectator player, line of sight from the
     * boss's current position, and no lock from the four listed story networks. This holds even
     * for hazards placed far from the boss.
     */
    private boolean canHit(ServerPlayer player) {
        return player.level() == level() && player.isAlive() && !player.isCreative() && !player.isSpectator()
                && hasLineOfSight(player)
                && !WelveniaArteonStoryNetwork.playerLocked(player)
                && !WelveniaDemonBossStoryNetwork.playerLocked(player)
                && !WelveniaLetheiaStoryNetwork.playerLocked(player)
                && !WelveniaLucerinaStoryNetwork.playerLocked(player);
    }

    /**
     * Returns true only when hurtServer reports that the damage landed, so the effects, pushes and
     * heals after it only follow real hits.
     */
    private boolean hit(ServerLevel level, ServerPlayer player, float amount) {
        return canHit(player) && player.hurtServer(level, damageSources().mobAttack(this), amount);
    }

    /**
     * Effects are attributed to the boss as their source.
     */
    private void effect(ServerPlayer player, Holder<MobEffect> effect, int duration, int amplifier) {
        player.addEffect(new MobEffectInstance(effect, duration, amplifier), this);
    }

    /**
     * Profile 0 action 4 is a 22-tick charge starting at release. Each tick the boss moves by 0.72
     * + 0.06 × castPhase (0.90 in phase 3) unless it is blocked horizontally. Any player within
     * 3.7 of the segment from the old to the new position is hit once. The branch returns, so
     * release() never runs for this action.
     */
    private void castStep(ServerLevel level, int action, int elapsed) {
        int release = WelveniaDemonBossCombat.release(profile, action);
        if (profile == 0 && action == 4
                && elapsed >= release && elapsed < release + 22) {
            if (elapsed == release)
                level.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 0.6F, 0.72F);
            Vec3 before = position();
            setDeltaMovement(Vec3.ZERO);
            if (!horizontalCollision) move(MoverType.SELF, direction.scale(0.72D + castPhase * 0.06D));
            for (ServerPlayer player : level.players())
                if (!castHits.contains(player.getUUID()) && WelveniaDemonBossCombat.sweep(point(player.position()),
                        point(before), point(position()), 3.7D) && hit(level, player,
                        WelveniaDemonBossCombat.damage(profile, action))) {
                    castHits.add(player.getUUID());
                    player.push(direction.x * 0.48D, 0.12D, direction.z * 0.48D);
                    effect(player, MobEffects.SLOWNESS, 35, 0);
                }
            return;
        }
        // Every other action fires its main hit once, exactly on the release tick.
        if (elapsed == release) release(level, action);

        // Two extra waves at release+20 and +40. wave is 1 or 2, giving a radius of 3.4 or 4.0 and
        // damage of 15 or 18.
        if (profile == 1 && action == 2
                && (elapsed == release + 20 || elapsed == release + 40)) {
            int wave = (elapsed - release) / 20;
            double radius = 2.8D + wave * 0.6D;
            ring(level, center, radius, 26, 14988374);
            for (ServerPlayer player : level.players())
                if (WelveniaDemonBossCombat.disk(point(player.position()), point(center), radius))
                    if (hit(level, player, 12.0F + wave * 3.0F))
                        effect(player, MobEffects.WEAKNESS, 45, 0);
        }
        // Wave 1 lands 4.2 blocks to one side of center and wave 2 lands 4.2 blocks to the other
        // side.
        if (profile == 1 && action == 5
                && (elapsed == release + 20 || elapsed == release + 40)) {
            int wave = (elapsed - release) / 20;
            Vec3 side = new Vec3(-direction.z, 0.0D, direction.x);
            Vec3 moon = center.add(side.scale(wave == 1 ? -4.2D : 4.2D));
            ring(level, moon, 2.4D, 24, 15780981);
            for (ServerPlayer player : level.players())
                if (WelveniaDemonBossCombat.disk(point(player.position()), point(moon), 2.4D)
                        && hit(level, player, 12.0F))
                    effect(player, MobEffects.SLOWNESS, 40, 0);
        }
        // Shockwaves at +12, +24 and +36 have radii 7 + 1×3 = 10, then 13, then 16, matching the
        // warning rings. Only players in the band radius ± 1.1 and lower than origin.y + 1.15 are
        // hit.
        if (profile == 0 && action == 2
                && (elapsed == release + 12 || elapsed == release + 24 || elapsed == release + 36)) {
            double radius = 7.0D + (elapsed - release) / 12.0D * 3.0D;
            ring(level, origin, radius, 40, 9007718);
            for (ServerPlayer player : level.players())
                if (player.getY() < origin.y + 1.15D && WelveniaDemonBossCombat.ring(point(player.position()), point(origin), radius - 1.1D, radius + 1.1D) && hit(level, player, 7.0F))
                    player.push(0.0D, 0.18D, 0.0D);
        }
    }

    /**
     * The release hits every player within 64 blocks who is inside the cast shape and not yet hit,
     * then runs the follow-up spawns for the profile.
     */
    private void release(ServerLevel level, int action) {
        telegraph(level, action);
        level.playSound(null, blockPosition(),
                profile == 0 ? SoundEvents.RAVAGER_ROAR : SoundEvents.EVOKER_CAST_SPELL,
                SoundSource.HOSTILE, 0.6F, profile == 0 ? 0.72F : 0.84F);
        for (ServerPlayer player : level.players()) {
            if (castHits.contains(player.getUUID()) || distanceToSqr(player) > 64.0D * 64.0D) continue;
            if (!WelveniaDemonBossCombat.inside(profile, action, point(player.position()), point(origin), point(center), point(direction), castPhase))
                continue;
            float before = player.getHealth();
            if (hit(level, player, WelveniaDemonBossCombat.damage(profile, action))) {
                castHits.add(player.getUUID());
                payload(player, action);
                // Lifesteal heals 40% of the health actually lost, capped at 6. Example: 20 to 8
                // is a loss of 12, which heals 4.8. A loss of 20 would heal 8, capped to 6.
                if (profile == 0 && action == 1
                        || profile == 1 && (action == 1 || action == 3))
                    heal(Math.min(6.0F, Math.max(0.0F, before - player.getHealth()) * 0.4F));
            }
        }

        if (profile == 0) {
            // Consumes the type 4 relics spawned in beginCast, healing 9 for each one still
            // standing.
            if (action == 1) consumeRelics(4, 9.0F);
            if (action == 3)
                for (int side = -1; side <= 1; side++) {
                    // Three poison pools (hazard type 1) along the aim. Side -1, 0 and +1 gives 8,
                    // 11 and 14 blocks ahead, each shifted 3 blocks sideways per step.
                    Vec3 position = origin.add(direction.scale(11 + side * 3)).add(new Vec3(-direction.z, 0, direction.x).scale(side * 3.0D));
                    hazards.add(new Hazard(1, position, null));
                }
            if (action == 5)
                for (int side : new int[]{-1, 1}) spawnRelic(level, 4, origin.add(-direction.z * side * 8.0D, 0,
                        direction.x * side * 8.0D), 180);
            // Three type 5 relics 120° apart, 7 blocks from origin. The boss gets 160 ticks of
            // Resistance, and a type 5 hazard heals it while those relics survive.
            if (action == 6) {
                for (int i = 0; i < 3; i++) {
                    double angle = Math.PI * 2.0D * i / 3.0D;
                    spawnRelic(level, 5, origin.add(Math.cos(angle) * 7.0D, 0, Math.sin(angle) * 7.0D), 160);
                }
                addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 160, 0), this);
                hazards.add(new Hazard(5, origin, null));
            }
        } else {
            // Profile 1 consumes type 2 relics, including any still standing from its own action
            // 6.
            if (action == 1) consumeRelics(2, 5.0F);
            if (action == 3) {
                // The type 2 hazard is bound to the moon relic, and tickHazards expires it once
                // that relic is gone.
                WelveniaDemonBossRelicEntity moon = spawnRelic(level, 1, center.add(direction.scale(3.2D)), 160);
                hazards.add(new Hazard(2, moon.position(), moon));
            }
            if (action == 4) {
                // The old type 3 set is cleared first, so only one type 3 hazard exists at a time.
                // Then four relics are placed 90° apart, 2.8 blocks from center.
                relicBroken(3);
                for (int i = 0; i < 4; i++) {
                    double angle = Math.PI * i / 2.0D;
                    spawnRelic(level, 3, center.add(Math.cos(angle) * 2.8D, 0, Math.sin(angle) * 2.8D), 120);
                }
                hazards.add(new Hazard(3, center, null));
            }
            if (action == 6) {
                for (int i = 0; i < 4; i++) {
                    double angle = Math.PI * i / 2.0D;
                    spawnRelic(level, 2, origin.add(Math.cos(angle) * 7.5D, 0, Math.sin(angle) * 7.5D), 160);
                }
                addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 160, 0), this);
                hazards.add(new Hazard(5, origin, null));
            }
        }
    }

    private void payload(ServerPlayer player, int action) {
        if (profile == 0) {
            switch (action) {
            // Pulls the player toward the boss horizontally. Vectors shorter than 0.1 are skipped
            // so a near-zero vector is never normalized. Profile 0 has no case 4 because the
            // charge applies its own Slowness.
            case 1 -> {
                effect(player, MobEffects.HUNGER, 80, 0);
                Vec3 pull = position().subtract(player.position()).multiply(1, 0, 1);
                if (pull.lengthSqr() > 0.01D) {
                    pull = pull.normalize();
                    player.push(pull.x * 0.28D, 0.02D, pull.z * 0.28D);
                }
            }
            case 2 -> effect(player, MobEffects.SLOWNESS, 35, 0);
            case 3 -> {
                effect(player, MobEffects.POISON, 80, 0);
                effect(player, MobEffects.WEAKNESS, 60, 0);
            }
            case 5 -> {
                effect(player, MobEffects.WEAKNESS, 80, 0);
                effect(player, MobEffects.SLOWNESS, 40, 0);
                Vec3 push = player.position().subtract(position()).multiply(1, 0, 1);
                if (push.lengthSqr() > 0.01D) {
                    push = push.normalize();
                    player.push(push.x * 0.4D, 0.12D, push.z * 0.4D);
                }
            }
            case 6 -> effect(player, MobEffects.SLOWNESS, 50, 0);
            }
        } else {
            switch (action) {
            case 1 -> {
                int mana = Welvenia.getCurrentMp(player);
                // The drain is at most the player's current mana. Example: phase 2 drains up to
                // 16; a player with 10 mana loses 10 and the boss heals 2.0.
                int drain = Math.min(mana, 12 + castPhase * 2);
                Welvenia.setCurrentMp(player, mana - drain);
                heal(drain * 0.2F);
                effect(player, MobEffects.WEAKNESS, 40, 0);
            }
            case 2, 3 ->
                    effect(player, MobEffects.WEAKNESS, 60, 0);
            case 4 -> effect(player, MobEffects.SLOWNESS, 35, 2);
            case 5 -> effect(player, MobEffects.SLOWNESS, 40, 0);
            case 6 -> {
                effect(player, MobEffects.WEAKNESS, 100, 0);
                effect(player, MobEffects.SLOWNESS, 40, 0);
            }
            }
        }
    }

    /**
     * The relic is bound to this boss, added to the world and tracked. It is returned so a hazard
     * can be linked to it.
     */
    private WelveniaDemonBossRelicEntity spawnRelic(ServerLevel level, int type, Vec3 position, int duration) {
        WelveniaDemonBossRelicEntity relic = new WelveniaDemonBossRelicEntity(Welvenia.DEMON_BOSS_RELIC_ENTITY.get(), level);
        relic.bind(this, type, position, duration);
        level.addFreshEntity(relic);
        relics.add(relic);
        return relic;
    }

    /**
     * Loops over a snapshot of relics. Each matching live relic heals the boss by the given amount
     * and is discarded, so two type 4 relics heal 18.
     */
    private void consumeRelics(int type, float heal) {
        for (WelveniaDemonBossRelicEntity relic : List.copyOf(relics))
            if (relic.getRelicType() == type && relic.isAlive() && !relic.isRemoved()) {
                heal(heal);
                relic.discard();
            }
    }

    /**
     * Only type 3 has an effect. Breaking any one type 3 relic removes the type 3 hazard and
     * discards every other type 3 relic. Other types are ignored.
     */
    public void relicBroken(int type) {
        if (type == 3) {
            hazards.removeIf(hazard -> hazard.type == 3);
            for (WelveniaDemonBossRelicEntity relic : relics)
                if (relic.getRelicType() == type && !relic.isRemoved()) relic.discard();
        }
    }

    private void tickHazards(ServerLevel level) {
        // Dead or removed relics are pruned first, so the void count only includes live ones.
        relics.removeIf(relic -> relic.isRemoved() || !relic.isAlive());
        // Counts the relics that feed the type 5 hazard: type 5 for profile 0 and type 2
        // otherwise. Resistance is removed as soon as none remain.
        long voids = relics.stream().filter(relic -> relic.getRelicType() == (profile == 0 ? 5 : 2)).count();
        if (voids == 0) removeEffect(MobEffects.RESISTANCE);
        for (Hazard hazard : hazards) {
            hazard.age++;
            // A hazard whose source relic is gone is pushed to age 200, past every lifetime, so
            // the removeIf below discards it.
            if (hazard.source != null && (!hazard.source.isAlive() || hazard.source.isRemoved())) {
                hazard.age = 200;
                continue;
            }
            // Poison pool of radius 2.6: a ring every 8 ticks, and 3 damage plus Poison every 30
            // ticks.
            if (hazard.type == 1) {
                if (hazard.age % 8 == 0) ring(level, hazard.position, 2.6D, 18, 9597114);
                if (hazard.age % 30 == 0) for (ServerPlayer player : level.players())
                    if (WelveniaDemonBossCombat.disk(point(player.position()), point(hazard.position), 2.6D))
                        if (hit(level, player, 3.0F))
                            effect(player, MobEffects.POISON, 55, 0);
            } else if (hazard.type == 2) {
                // Radius 9 around the moon: every 40 ticks, 5 damage that heals the boss 65% of
                // the loss, capped at 4.
                if (hazard.age % 8 == 0) ring(level, hazard.position, 9.0D, 28, 10239088);
                if (hazard.age % 40 == 0) for (ServerPlayer player : level.players())
                    if (WelveniaDemonBossCombat.disk(point(player.position()), point(hazard.position), 9.0D)) {
                        float before = player.getHealth();
                        if (hit(level, player, 5.0F)) {
                            heal(Math.min(4.0F, Math.max(0.0F, before - player.getHealth()) * 0.65F));
                            effect(player, MobEffects.WEAKNESS, 45, 0);
                        }
                    }
            } else if (hazard.type == 3) {
                // Every 6 ticks a ring plus 12 particle columns 30° apart. Every 30 ticks, 4
                // damage and Slowness III (amplifier 2).
                if (hazard.age % 6 == 0) {
                    ring(level, hazard.position, 2.8D, 24, 14199886);
                    for (int i = 0; i < 12; i++) {
                        double angle = Math.PI * i / 6.0D;
                        level.sendParticles(new DustParticleOptions(14199886, 0.7F),
                                hazard.position.x + Math.cos(angle) * 2.8D, hazard.position.y + 1.5D,
                                hazard.position.z + Math.sin(angle) * 2.8D, 1, 0.02D, 0.75D, 0.02D, 0.0D);
                    }
                }
                if (hazard.age % 30 == 0) for (ServerPlayer player : level.players())
                    if (WelveniaDemonBossCombat.disk(point(player.position()), point(hazard.position), 2.8D))
                        if (hit(level, player, 4.0F))
                            effect(player, MobEffects.SLOWNESS, 35, 2);
            } else if (hazard.type == 5) {
                // The hazard ends once no feeding relics remain. Otherwise it heals min(12, 2 ×
                // count) every 20 ticks, so three relics heal 6.
                if (voids == 0) {
                    hazard.age = 200;
                    continue;
                }
                if (hazard.age % 20 == 0) heal(Math.min(12L, voids * 2L));
                if (hazard.age % 8 == 0) ring(level, hazard.position, profile == 0 ? 7.0D : 7.5D, 32,
                        profile == 0 ? 10643917 : 14268005);
            }
        }
        // Types 1 and 3 last 120 ticks and all others last 160. Any age forced to 200 is removed
        // at once.
        hazards.removeIf(hazard -> hazard.age >= (hazard.type == 1 || hazard.type == 3 ? 120 : 160));
    }

    private void ring(ServerLevel level, Vec3 center, double radius, int count, int color) {
        for (int i = 0; i < count; i++) {
            // Places count particles evenly around the circle, 0.13 above center.y. A count of 36
            // puts one every 10°.
            double angle = Math.PI * 2.0D * i / count;
            level.sendParticles(new DustParticleOptions(color, 0.67F), center.x + Math.cos(angle) * radius,
                    center.y + 0.13D, center.z + Math.sin(angle) * radius, 1, 0.018D, 0.018D, 0.018D, 0.0D);
        }
    }

    /**
     * Actions 13 and above draw nothing. Action 1, and profile 0 actions 3 and 4, get line or arc
     * warnings. All other actions get floor rings.
     */
    private void telegraph(ServerLevel level, int action) {
        if (action >= 13) return;
        int color = profile == 0 ? 10583200 : 14069333;
        if (action == 1 || profile == 0 && (action == 3 || action == 4)) {
            double range = profile == 0
                    ? (action == 1 ? 15.0D : 23.0D) : 14.0D;
            double angle = profile == 0
                    ? (action == 1 ? 42.0D : 30.0D) : 32.0D;
            if (action == 4) {
                Vec3 side = new Vec3(-direction.z, 0, direction.x).scale(3.7D);
                for (int step = 0; step <= 20; step += 2) {
                    Vec3 center = origin.add(direction.scale(step));
                    for (Vec3 point : List.of(center.add(side), center.subtract(side))) ring(level, point, 0.12D, 3, color);
                }
            } else {
                // Eleven points on an arc at the given range within ±angle of the aim. Profile 0
                // uses 15 blocks at ±42° for action 1 and 23 blocks at ±30° for action 3; profile
                // 1 uses 14 blocks at ±32°.
                double base = Math.atan2(direction.z, direction.x);
                for (int i = -5; i <= 5; i++) {
                    double ray = base + Math.toRadians(angle * i / 5.0D);
                    ring(level, origin.add(Math.cos(ray) * range, 0, Math.sin(ray) * range), 0.12D, 3, color);
                }
            }
            return;
        }

        // Profile 1 centers its floor warning on the target point except for action 6. Profile 0
        // always uses the boss's origin.
        Vec3 floorCenter = profile != 0 && action != 6 ? center : origin;
        double radius = switch (profile == 0 ? 0 : 1) {
            case 0 -> switch (action) {
                case 2 -> 10.5D;
                case 5 -> 17.0D;
                default -> 9.0D;
            };
            default -> switch (action) {
                case 2, 4 -> 2.8D;
                case 3 -> 3.2D;
                case 5 -> 2.4D;
                default -> 11.5D;
            };
        };
        ring(level, floorCenter, radius, 36, color);
        // These rings preview the 10, 13 and 16 radii of the later shockwaves.
        if (profile == 0 && action == 2)
            for (double wave : new double[]{10.0D, 13.0D, 16.0D}) ring(level, origin, wave, 30, 9007718);
        if (profile == 1 && action == 2)
            ring(level, center, 4.0D, 30, color);
        if (action == 6)
            ring(level, floorCenter, profile == 0 ? 5.0D : 5.5D,
                    26, color);
        // Marks both 4.2-block side spots that castStep's two waves will use.
        if (profile == 1 && action == 5)
            for (int side : new int[]{-1, 1})
                ring(level, center.add(-direction.z * side * 4.2D, 0, direction.x * side * 4.2D), 2.4D, 22, color);
    }

    private void visuals(ServerLevel level, int action, int elapsed) {
        // Runs every second tick. Outside the charge, it only draws within 12 ticks either side of
        // release.
        if (action >= 13 || elapsed % 2 != 0) return;
        int release = WelveniaDemonBossCombat.release(profile, action);
        if (profile == 0 && action == 4 && elapsed >= release && elapsed < release + 22) {
            level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.3D, getZ(), 5, 2.0D, 0.2D, 2.0D, 0.08D);
            return;
        }
        if (elapsed < release - 12 || elapsed > release + 12) return;
        int color = profile == 0 ? 10842565 : 15187558;
        if (profile == 0 && (action == 2 || action == 5)) {
            // The radius grows from max(0.5, 0) = 0.5 at release-12, to 7.8 at release, and 15.6
            // at release+12.
            double growth = Math.max(0.5D, (elapsed - release + 12) * 0.65D);
            ring(level, origin, growth, 28, color);
        } else if (profile == 1 && action == 5) {
            // Three columns fall toward the ground: 12 ticks before release they are at 6.25, and
            // from release onward at 0.25.
            double height = 0.25D + Math.max(0, release - elapsed) * 0.5D;
            for (int side = -1; side <= 1; side++)
                level.sendParticles(new DustParticleOptions(15187558, 0.85F), center.x - direction.z * side * 4.2D,
                        center.y + height, center.z + direction.x * side * 4.2D, 3, 0.55D, 0.2D, 0.55D, 0.02D);
        } else if (action == 1 || (profile == 0 && action == 3)) {
            // A 12-block line along the aim. For profile 0 it slopes from 3.85 above base height
            // at step 1 down to 0 at step 12.
            for (int step = 1; step <= 12; step++) {
                Vec3 point = origin.add(direction.scale(step));
                level.sendParticles(new DustParticleOptions(color, 0.7F), point.x,
                        point.y + 0.9D + (profile == 0 ? (12 - step) * 0.35D : 0.0D),
                        point.z, 1, 0.12D, 0.16D, 0.12D, 0.008D);
            }
        } else {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, center.y + 1.2D, center.z,
                    4, 0.9D, 0.6D, 0.9D, 0.01D);
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage tagged as bypassing invulnerability always goes through. Other damage is refused
        // during a blocking scene.
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            if (WelveniaDemonBossStory.blocking(story.scene())) return false;
            // The first hit from an eligible player before the intro starts scene 1 and does no
            // damage. If the scene cannot start, the damage lands and battle() then marks the
            // intro as seen.
            if (!story.introSeen() && source.getEntity() instanceof ServerPlayer player
                    && viewer(player) && beginStory(level, 1, false))
                return false;
        }
        return super.hurtServer(level, source, amount);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only the intro flag and phase are saved. Casts, relics, hazards and scene membership are
        // rebuilt or reset on load.
        output.putBoolean("WelveniaDemonIntroSeen", story.introSeen());
        output.putInt("WelveniaDemonPhase", getBossPhase());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // The phase is clamped to 1..3. The intro counts as seen if it was flagged, the phase is
        // above 1, or the boss is damaged, so a fight saved partway does not replay it.
        entityData.set(PHASE, Math.max(1, Math.min(3, input.getIntOr("WelveniaDemonPhase", 1))));
        story.restore(input.getBooleanOr("WelveniaDemonIntroSeen", false) || getBossPhase() > 1
                || getHealth() < getMaxHealth() - 0.01D);
        clearCast();
        clearHazards();
        participants.clear();
        votes.clear();
        departed.clear();
        // Restores gravity on a dead boss, since the defeat scene turns it off.
        if (getHealth() <= 0.0F) setNoGravity(false);
        lootDropped = false;
        notified = false;
        preview = false;
        cycle = 0;
        cooldown = 40;
        entityData.set(ENGAGED, 0);
        storySync();
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        // The flag is set before any drop, so the soulstone drops at most once. It also honors the
        // mob-drops game rule.
        if (lootDropped) return;
        lootDropped = true;
        super.dropCustomDeathLoot(level, source, recentlyHit);
        if (level.getGameRules().get(GameRules.MOB_DROPS))
            spawnAtLocation(level, new ItemStack(profile == 0
                    ? Welvenia.GRIMOS_SOULSTONE.get() : Welvenia.BELGRAS_SOULSTONE.get()));
    }

    @Override
    public void die(DamageSource source) {
        // The body yaw is saved before super.die and restored later, so the defeat pose keeps the
        // heading the boss had when it died.
        if (dead || isRemoved()) return;
        float heading = yBodyRot;
        super.die(source);
        // Stops if the vanilla handler did not leave the boss dead, or removed it.
        if (!dead || isRemoved()) return;
        // notified makes these steps run once: any blocking scene ends, the fight state is
        // cleared, and the bar is emptied.
        if (level() instanceof ServerLevel level && !notified) {
            notified = true;
            if (WelveniaDemonBossStory.blocking(story.scene())) finishStory(level);
            clearCast();
            clearHazards();
            setTarget(null);
            bar.removeAllPlayers();
            entityData.set(ENGAGED, 0);
            if (WelveniaSkills.isNecromancerSoldier(this)) return;
            // Casts a ray 18 blocks down from 0.2 above the feet against block colliders, ignoring
            // fluids. If it hits, the body rests 0.01 above the ground. If not, the boss stays
            // where it is.
            Vec3 top = position().add(0, 0.2D, 0);
            BlockHitResult ground = level.clip(new ClipContext(top, top.add(0, -18, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (ground.getType() != HitResult.Type.MISS)
                setPos(getX(), ground.getLocation().y + 0.01D, getZ());
            setYRot(heading);
            yHeadRot = heading;
            yBodyRot = heading;
            // When the defeat scene starts, the body floats with no gravity. Otherwise vanilla
            // death handling takes over in tickDeath.
            if (beginStory(level, 4, false)) {
                setNoGravity(true);
                setDeltaMovement(Vec3.ZERO);
            }
        }
    }

    /**
     * Outside scene 4 the vanilla death runs. In scene 4, deathTime keeps counting but the vanilla
     * removal is bypassed, and the frozen body waits for finishDefeat.
     */
    @Override
    protected void tickDeath() {
        if (getStoryScene() != 4) {
            super.tickDeath();
            return;
        }
        deathTime++;
        getNavigation().stop();
        setNoGravity(true);
        setDeltaMovement(Vec3.ZERO);
        yBodyRot = yHeadRot = getYRot();
        if (!(level() instanceof ServerLevel level)) return;
        updateViewers(level);
        boolean running = story.advance();
        storySync();
        // At story tick 78 a break sound plays: stone for profile 0, chain otherwise.
        if (story.elapsed() == 78)
            level.playSound(null, blockPosition(), profile == 0
                    ? SoundEvents.STONE_BREAK : SoundEvents.CHAIN_BREAK, SoundSource.HOSTILE,
                    0.65F, profile == 0 ? 0.55F : 0.8F);
        // The scene ends when the story stops, when nobody has watched by tick 20, or when all
        // participants voted. The isEmpty guard matters because containsAll on an empty set is
        // true.
        if (!running || participants.isEmpty() && story.elapsed() >= 20
                || !participants.isEmpty() && votes.containsAll(participants)) finishDefeat(level);
    }

    private void finishDefeat(ServerLevel level) {
        finishStory(level);
        setNoGravity(false);
        // Entity event 60 makes vanilla LivingEntity clients spawn their death poof particles
        // before the entity is removed as killed.
        level.broadcastEntityEvent(this, (byte) 60);
        remove(Entity.RemovalReason.KILLED);
    }

    /**
     * bar is final but assigned only after the super constructor returns, so the null checks cover
     * any call made before that. A blocking scene still running is ended before removal.
     */
    @Override
    public void remove(Entity.RemovalReason reason) {
        if (level() instanceof ServerLevel level && bar != null) {
            clearHazards();
            if (WelveniaDemonBossStory.blocking(story.scene())) finishStory(level);
        }
        if (bar != null) bar.removeAllPlayers();
        super.remove(reason);
    }

    private static WelveniaDemonBossEntity nearest(ServerPlayer player, int profile) {
        WelveniaDemonBossEntity best = null;
        // Only living bosses of the same profile count, within both a box inflated by 64 and a
        // 64-block distance.
        double nearest = 64.0D * 64.0D;
        for (WelveniaDemonBossEntity boss : player.level().getEntitiesOfClass(WelveniaDemonBossEntity.class,
                player.getBoundingBox().inflate(64.0D), LivingEntity::isAlive)) {
            if (boss.profile == profile && boss.distanceToSqr(player) <= nearest) {
                best = boss;
                nearest = boss.distanceToSqr(player);
            }
        }
        return best;
    }

    public static WelveniaDemonBossEntity spawnTest(ServerPlayer player, int profile) {
        ServerLevel level = player.level();
        // Places the boss horizontally ahead of the player, 22 blocks for profile 0 or 12
        // otherwise, at the player's height and facing the player. A straight-up or straight-down
        // look falls back to +Z.
        Vec3 look = player.getLookAngle().multiply(1, 0, 1);
        Vec3 direction = look.lengthSqr() < 0.001D ? new Vec3(0, 0, 1) : look.normalize();
        Vec3 site = player.position().add(direction.scale(profile == 0 ? 22.0D : 12.0D));
        WelveniaDemonBossEntity boss = profile == 0
                ? new WelveniaGrimosEntity(Welvenia.GRIMOS_ENTITY.get(), level)
                : new WelveniaBelgrasEntity(Welvenia.BELGRAS_ENTITY.get(), level);
        boss.setPos(site.x, site.y, site.z);
        boss.face(player.position().subtract(site));
        level.addFreshEntity(boss);
        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.demon_boss.spawn",
                Component.translatable("entity.welvenia." + WelveniaDemonBossProfile.id(profile)))));
        return boss;
    }

    /**
     * Command helper that returns 1 on success and 0 on refusal. It accepts "demo", "stop", or a
     * token that maps to action 1..9, 13 or 14; for example 10 is rejected and 13 accepted.
     */
    public static int previewMotion(ServerPlayer player, int profile, String token) {
        boolean demo = token.equalsIgnoreCase("demo");
        boolean stop = token.equalsIgnoreCase("stop");
        int action = WelveniaDemonBossProfile.action(profile, token);
        if (!demo && !stop && (action < 1 || action > 9 && action != 13
                && action != 14)) return 0;
        WelveniaDemonBossEntity boss = nearest(player, profile);
        // "stop" never spawns a boss. Any other accepted token spawns a test boss when none is
        // near.
        if (boss == null && stop) return 0;
        if (boss == null) boss = spawnTest(player, profile);
        // Refuses while a blocking scene runs. Otherwise it cancels the cast and hazards, enters
        // preview unless stopping, and starts the demo or the chosen action.
        if (WelveniaDemonBossStory.blocking(boss.story.scene())) return 0;
        boss.clearCast();
        boss.clearHazards();
        boss.preview = !stop;
        boss.cooldown = 40;
        boss.entityData.set(ENGAGED, 0);
        if (demo) boss.playback.demo();
        else if (!stop) boss.playback.play(action);
        boss.motionSync();
        return 1;
    }

    public static int previewStory(ServerPlayer player, int profile, String token) {
        // Maps tokens to scenes 1..4, "stop" to 0, and anything else to -1, which is rejected.
        int scene = switch (token.toLowerCase(Locale.ROOT)) {
            case "intro" -> 1;
            case "phase2" -> 2;
            case "phase3" -> 3;
            case "defeat" -> 4;
            case "stop" -> 0;
            default -> -1;
        };
        if (scene < 0) return 0;
        WelveniaDemonBossEntity boss = nearest(player, profile);
        if (boss == null && scene == 0) return 0;
        if (boss == null) boss = spawnTest(player, profile);
        ServerLevel level = player.level();
        // "stop" ends the scene and cancels any cast or preview instead of starting a scene.
        if (scene == 0) {
            boss.finishStory(level);
            boss.clearCast();
            boss.preview = false;
            return 1;
        }
        // Passes manualSkip as true, unlike the scenes the battle triggers.
        if (!boss.beginStory(level, scene, true)) return 0;
        // A defeat preview on a living boss also plays motion 9, which the scene 4 branch of tick
        // keeps advancing.
        if (scene == 4) {
            boss.playback.play(9);
            boss.motionSync();
        }
        return 1;
    }

    /**
     * A timed area effect handled in tickHazards. type picks the behavior, position is fixed at
     * creation, source is the optional relic whose loss ends the hazard, and age counts the battle
     * ticks it has been processed.
     */
    private static final class Hazard {
        final int type;
        final Vec3 position;
        final WelveniaDemonBossRelicEntity source;
        int age;

        Hazard(int type, Vec3 position, WelveniaDemonBossRelicEntity source) {
            this.type = type;
            this.position = position;
            this.source = source;
        }
    }
}
