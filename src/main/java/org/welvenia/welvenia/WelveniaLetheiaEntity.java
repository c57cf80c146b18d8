/*
 * Runs a three-phase boss monster on the server and mirrors its state to clients through synced
 * entity data. Each tick does exactly one of these: play a story scene, which freezes the body and
 * ignores most damage; play a command preview; or run the battle loop. The battle loop picks a
 * target, walks toward it, and starts a cast. A cast plays a motion, shows telegraph particles,
 * and on the release tick hurts players that WelveniaLetheiaCombat places inside the cast's area.
 * The participants, skipVotes and cast fields are shared by the story, battle, death and preview
 * paths, so each path resets the parts it takes over. After death the body stays in place through
 * the defeat scene and is removed only when that scene ends.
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
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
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
 * Three entry points feed the tick paths: the static preview helpers at the bottom, the vanilla
 * death hooks, and player tracking through startSeenByPlayer.
 */
public final class WelveniaLetheiaEntity extends Monster {
    /**
     * The first three integer keys mirror the Playback action, elapsed tick and serial, written by
     * syncMotion. DATA_PHASE holds the current fight phase. The three DATA_STORY keys mirror the
     * Encounter scene, tick and serial, written by syncStory.
     */
    private static final EntityDataAccessor<Integer> DATA_MOTION = data();
    private static final EntityDataAccessor<Integer> DATA_ELAPSED = data();
    private static final EntityDataAccessor<Integer> DATA_SERIAL = data();
    private static final EntityDataAccessor<Integer> DATA_PHASE = data();
    private static final EntityDataAccessor<Integer> DATA_STORY = data();
    private static final EntityDataAccessor<Integer> DATA_STORY_TICK = data();
    private static final EntityDataAccessor<Integer> DATA_STORY_SERIAL = data();
    /**
     * The cast origin travels as a block anchor plus a float offset inside that block. The center
     * travels as a float offset from the origin. Only small numbers are therefore carried as
     * floats, and the client rebuilds absolute positions in getCastOrigin and getCastCenter.
     */
    private static final EntityDataAccessor<BlockPos> DATA_CAST_ANCHOR =
            SynchedEntityData.defineId(WelveniaLetheiaEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Vector3fc> DATA_CAST_OFFSET =
            SynchedEntityData.defineId(WelveniaLetheiaEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> DATA_CAST_CENTER =
            SynchedEntityData.defineId(WelveniaLetheiaEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> DATA_CAST_DIRECTION =
            SynchedEntityData.defineId(WelveniaLetheiaEntity.class, EntityDataSerializers.VECTOR3);

    /**
     * Each call registers another integer key for this class, so the keys receive ids in the order
     * the static fields above are initialised.
     */
    private static EntityDataAccessor<Integer> data() {
        return SynchedEntityData.defineId(WelveniaLetheiaEntity.class, EntityDataSerializers.INT);
    }

    /**
     * Players are added to this boss bar while they track the living entity, and removed when
     * tracking stops or the boss dies. tick sets its progress from health.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(getUUID(),
            Component.translatable("entity.welvenia.letheia"),
            BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
    private final WelveniaLetheiaMotion.Playback playback = new WelveniaLetheiaMotion.Playback();
    private final WelveniaLetheiaStory.Encounter story = new WelveniaLetheiaStory.Encounter();
    /**
     * participants holds the UUIDs watching the current scene. skipVotes collects those that asked
     * to skip it. departedDefeatViewers holds players who left the defeat scene; viewer() keeps
     * them from being added back. castHits holds players already damaged by the current cast, so
     * each release hurts a player at most once.
     */
    private final Set<UUID> participants = new HashSet<>(), skipVotes = new HashSet<>();
    private final Set<UUID> departedDefeatViewers = new HashSet<>();
    private final Set<UUID> castHits = new HashSet<>();
    /**
     * Zones left behind by action 5. tickDreams ages them every battle tick and drops them at age
     * 100.
     */
    private final List<DreamZone> dreams = new ArrayList<>();
    /**
     * combatCast is true from beginCast until the playback returns to action 0. manualPreview
     * makes tick play a command preview instead of fighting. defeatNotified lets death loot drop
     * only once.
     */
    private boolean combatCast, manualPreview, defeatNotified;
    /**
     * cooldown counts battle ticks until the next cast may start. cycle is the running index
     * passed to WelveniaLetheiaCombat.next. castPhase freezes the phase at cast start, so the hit
     * area and visuals keep one shape for the whole cast.
     */
    private int cooldown = 30, cycle, castPhase = 1;
    private UUID castTarget;
    /**
     * Server copies of the cast geometry. beginCast or previewMotion set them together with the
     * synced keys.
     */
    private Vec3 castOrigin = Vec3.ZERO, castCenter = Vec3.ZERO, castDirection = new Vec3(0, 0, 1);

    public WelveniaLetheiaEntity(EntityType<? extends WelveniaLetheiaEntity> type, Level level) {
        super(type, level);
        setCustomName(Component.translatable("entity.welvenia.letheia"));
        setCustomNameVisible(false);
        setCanPickUpLoot(false);
        setPersistenceRequired();
        // Health is set after super() has built the attributes, so a new boss starts at full
        // balance health.
        setHealth(getMaxHealth());
    }

    /**
     * Only maximum health is read from WelveniaBalance; the other base values are fixed here, and
     * restoreBalance repeats them.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, WelveniaBalance.boss("letheia").health())
                .add(Attributes.ATTACK_DAMAGE, 14.0).add(Attributes.ARMOR, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.20).add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /**
     * Sets the base value only when this entity has the attribute; a missing attribute is skipped
     * without error.
     */
    private void attribute(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    /**
     * Called after loading, so saved base values are replaced by the current ones. Health is then
     * clamped. For example, a boss saved with 400 health under a new maximum of 300 ends at 300.
     */
    private void restoreBalance() {
        attribute(Attributes.MAX_HEALTH, WelveniaBalance.boss("letheia").health());
        attribute(Attributes.ATTACK_DAMAGE, 14.0);
        attribute(Attributes.ARMOR, 6.0);
        attribute(Attributes.MOVEMENT_SPEED, 0.20);
        attribute(Attributes.FOLLOW_RANGE, 32.0);
        attribute(Attributes.KNOCKBACK_RESISTANCE, 1.0);
        // Without this clamp, health could exceed a lowered maximum and the boss bar ratio would
        // pass 1 before tick clamps it.
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
    }

    /**
     * The defaults match the server fields: phase 1, zero cast vectors, and a direction along +Z
     * as in castDirection.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_MOTION, 0);
        builder.define(DATA_ELAPSED, 0);
        builder.define(DATA_SERIAL, 0);
        builder.define(DATA_PHASE, 1);
        builder.define(DATA_STORY, 0);
        builder.define(DATA_STORY_TICK, 0);
        builder.define(DATA_STORY_SERIAL, 0);
        builder.define(DATA_CAST_ANCHOR, BlockPos.ZERO);
        builder.define(DATA_CAST_OFFSET, new Vector3f());
        builder.define(DATA_CAST_CENTER, new Vector3f());
        builder.define(DATA_CAST_DIRECTION, new Vector3f(0, 0, 1));
    }

    /**
     * These getters read synced data, so they return the same values on the client as on the
     * server.
     */
    public int getMotion() { return entityData.get(DATA_MOTION); }
    public int getMotionElapsed() { return entityData.get(DATA_ELAPSED); }
    /**
     * A fixed experience reward, independent of balance health.
     */
    public int getRewardExp() { return 650; }
    public int getMotionSerial() { return entityData.get(DATA_SERIAL); }
    public int getLetheiaPhase() { return entityData.get(DATA_PHASE); }
    public int getStoryScene() { return entityData.get(DATA_STORY); }
    public int getStoryTick() { return entityData.get(DATA_STORY_TICK); }
    public int getStorySerial() { return entityData.get(DATA_STORY_SERIAL); }
    /**
     * Rebuilds the absolute origin. For example, anchor (10, 64, -3) plus offset (0.5, 0, 0.25)
     * gives (10.5, 64, -2.75).
     */
    public Vec3 getCastOrigin() {
        return Vec3.atLowerCornerOf(entityData.get(DATA_CAST_ANCHOR)).add(new Vec3(entityData.get(DATA_CAST_OFFSET)));
    }
    /**
     * The center is stored relative to the origin, so it is added back to the rebuilt origin.
     */
    public Vec3 getCastCenter() { return getCastOrigin().add(new Vec3(entityData.get(DATA_CAST_CENTER))); }
    public Vec3 getCastDirection() { return new Vec3(entityData.get(DATA_CAST_DIRECTION)); }

    /**
     * Must run after every Playback change, or clients keep showing the previous motion or serial.
     */
    private void syncMotion() {
        entityData.set(DATA_MOTION, playback.action());
        entityData.set(DATA_ELAPSED, playback.elapsed());
        entityData.set(DATA_SERIAL, playback.serial());
    }

    private void syncStory() {
        entityData.set(DATA_STORY, story.scene());
        entityData.set(DATA_STORY_TICK, story.elapsed());
        entityData.set(DATA_STORY_SERIAL, story.serial());
    }

    /**
     * Only look goals are registered. tickBattle drives all movement and casting itself.
     */
    @Override protected void registerGoals() {
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 22.0F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    /**
     * The boss never despawns because of player distance.
     */
    @Override public boolean removeWhenFarAway(double distance) { return false; }

    /**
     * A viewer is not locked in the four named story networks and is on the same level. It is
     * alive, not a spectator, within 24 blocks (576 is 24 squared), and in line of sight. Once the
     * boss is dead, players who left the defeat scene or who are in another scene are also
     * refused.
     */
    private boolean viewer(ServerPlayer player) {
        return !WelveniaWrathStoryNetwork.playerLocked(player)
                && !WelveniaNerakhStoryNetwork.playerLocked(player)
                && !WelveniaEremiaStoryNetwork.playerLocked(player)
                && !WelveniaAstralStoryNetwork.playerLocked(player)
                && !(dead && (departedDefeatViewers.contains(player.getUUID()) || otherScene(player)))
                && player.level() == level() && player.isAlive() && !player.isSpectator()
                && distanceToSqr(player) <= 576 && hasLineOfSight(player);
    }

    /**
     * True when the player is locked in any listed story network, or is a story participant of
     * another Letheia whose entity lies within 30 blocks of the player's bounding box.
     */
    private boolean otherScene(ServerPlayer player) {
        return WelveniaLucerinaStoryNetwork.playerLocked(player)
                || WelveniaPrideStoryNetwork.playerLocked(player)
                || WelveniaWrathStoryNetwork.playerLocked(player)
                || WelveniaNerakhStoryNetwork.playerLocked(player)
                || WelveniaEremiaStoryNetwork.playerLocked(player)
                || WelveniaAstralStoryNetwork.playerLocked(player)
                || WelveniaDemonBossStoryNetwork.playerLocked(player)
                || WelveniaArteonStoryNetwork.playerLocked(player)
                || WelveniaEoranStoryNetwork.playerLocked(player)
                || WelveniaVaelithStoryNetwork.playerLocked(player)
                || WelveniaIveliaStoryNetwork.playerLocked(player)
                || !level().getEntitiesOfClass(WelveniaLetheiaEntity.class,
                        player.getBoundingBox().inflate(30.0), entity ->
                                entity != this && entity.isStoryParticipant(player)).isEmpty();
    }

    /**
     * A target is a viewer that is not in creative mode.
     */
    private boolean target(ServerPlayer player) {
        return viewer(player) && !player.isCreative();
    }

    /**
     * Scans all players in the level. best starts at the squared view range, so players beyond 24
     * blocks never qualify. Because the comparison uses <=, a later player at an equal distance
     * replaces an earlier one.
     */
    private ServerPlayer nearestTarget(ServerLevel level) {
        ServerPlayer found = null;
        double best = 576;
        for (ServerPlayer player : level.players()) {
            if (target(player) && distanceToSqr(player) <= best) {
                best = distanceToSqr(player);
                found = player;
            }
        }
        return found;
    }

    /**
     * The entity must still be present, and either alive or in its defeat scene (4) after death.
     * The scene must block, the player must be listed, on the same level, alive, not a spectator,
     * and within 30 blocks (900).
     */
    public boolean isStoryParticipant(ServerPlayer player) {
        return !isRemoved() && (isAlive() || (dead && story.scene() == 4))
                && WelveniaLetheiaStory.blocking(story.scene())
                && participants.contains(player.getUUID()) && player.level() == level() && player.isAlive()
                && !player.isSpectator() && distanceToSqr(player) <= 900;
    }

    /**
     * A player who starts tracking the boss while a blocking scene runs joins it immediately and
     * receives the scene state.
     */
    @Override public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        if (isAlive()) bossEvent.addPlayer(player);
        if (WelveniaLetheiaStory.blocking(story.scene()) && viewer(player)) {
            participants.add(player.getUUID());
            WelveniaLetheiaStoryNetwork.send(this, player);
        }
    }

    @Override public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossEvent.removePlayer(player);
    }

    /**
     * Resets cast state and stops the playback only if a motion or demo is active. It then stops
     * pathing and syncs, so clients drop the motion at once.
     */
    private void clearCast() {
        combatCast = false;
        castTarget = null;
        castHits.clear();
        if (playback.action() != 0 || playback.demoActive()) playback.stop();
        getNavigation().stop();
        syncMotion();
    }

    /**
     * Turns body and head toward a horizontal direction. For example, (0, 0, 1) gives yaw 0 and
     * (1, 0, 0) gives yaw -90.
     */
    private void face(Vec3 direction) {
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    /**
     * Starts a scene for every current viewer not locked by the Arteon or Lucerina networks. It
     * fails when there are none, or when story.start refuses the scene; force is passed through
     * and is true only for previews. On success it replaces the participant set, cancels any cast
     * and dream zones, and sets a 40-tick cooldown for after the scene. Callers return right after
     * a true result.
     */
    private boolean beginStory(ServerLevel level, int scene, boolean force) {
        if (WelveniaSkills.isNecromancerSoldier(this)) return false;
        List<ServerPlayer> viewers = level.players().stream().filter(this::viewer)
                .filter(player -> !WelveniaArteonStoryNetwork.playerLocked(player))
                .filter(player -> !WelveniaLucerinaStoryNetwork.playerLocked(player)).toList();
        if (viewers.isEmpty() || !story.start(scene, force)) return false;
        participants.clear();
        skipVotes.clear();
        departedDefeatViewers.clear();
        for (ServerPlayer player : viewers) participants.add(player.getUUID());
        clearCast();
        manualPreview = false;
        dreams.clear();
        cooldown = 40;
        // The defeat scene keeps the yaw that die restored, so the body does not turn toward a
        // viewer.
        if (scene != 4) {
            face(viewers.get(0).position().subtract(position()));
        }
        syncStory();
        // Each participant gets the new scene directly; others within range are added later by
        // updateViewers.
        for (ServerPlayer player : viewers) WelveniaLetheiaStoryNetwork.send(this, player);
        level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.HOSTILE, 0.45F, 0.65F);
        return true;
    }

    /**
     * Sends the finished state only to the listed participants, then empties the lists. The
     * cooldown is raised to at least 40 ticks, so combat does not restart on the next tick.
     */
    private void finishStory(ServerLevel level) {
        story.finish();
        syncStory();
        for (ServerPlayer player : level.players()) {
            if (participants.contains(player.getUUID())) WelveniaLetheiaStoryNetwork.send(this, player);
        }
        participants.clear();
        skipVotes.clear();
        departedDefeatViewers.clear();
        cooldown = Math.max(cooldown, 40);
    }

    /**
     * A vote carrying another serial belongs to an earlier scene and is ignored. Once every
     * participant has voted, the defeat scene ends through finishDefeat, which also removes the
     * body; any other scene just ends.
     */
    public void voteToSkipStory(ServerPlayer player, int serial) {
        if (serial != story.serial() || !isStoryParticipant(player)) return;
        skipVotes.add(player.getUUID());
        if (skipVotes.containsAll(participants) && level() instanceof ServerLevel level) {
            if (dead && story.scene() == 4) finishDefeat(level);
            else finishStory(level);
        }
    }

    /**
     * Horizontal motion is zeroed but vertical motion is kept, so the boss still falls while
     * frozen.
     */
    private void holdStory() {
        getNavigation().stop();
        setDeltaMovement(getDeltaMovement().multiply(0, 1, 0));
        yBodyRot = getYRot();
        yHeadRot = getYRot();
        setXRot(0);
    }

    /**
     * The scene ends when nobody is watching, when every participant has voted, or when
     * story.advance reports the end. Otherwise the new tick is synced, and every 12th tick a few
     * dust particles rise above the boss.
     */
    private void tickStory(ServerLevel level) {
        holdStory();
        updateViewers(level);
        if (participants.isEmpty() || skipVotes.containsAll(participants) || !story.advance()) {
            finishStory(level);
            return;
        }
        syncStory();
        if (story.elapsed() % 12 == 0) {
            level.sendParticles(new DustParticleOptions(0xBBA0E8, 0.65F),
                    getX(), getY() + 1.5, getZ(), 3, 0.45, 0.6, 0.45, 0.006);
        }
    }

    /**
     * First drops participants who are offline, on another level, dead, spectating or beyond 30
     * blocks, and tells those still online to stop the scene. During the defeat scene, dropped
     * players are remembered so viewer() refuses them. Then new viewers are added; the scene is
     * sent only when add returns true, so existing participants are not resent.
     */
    private void updateViewers(ServerLevel level) {
        participants.removeIf(uuid -> {
            ServerPlayer found = level.getServer().getPlayerList().getPlayer(uuid);
            boolean gone = found == null || found.level() != level || !found.isAlive()
                    || found.isSpectator() || distanceToSqr(found) > 900;
            if (gone) {
                if (dead) departedDefeatViewers.add(uuid);
                skipVotes.remove(uuid);
                if (found != null) WelveniaLetheiaStoryNetwork.stop(this, found);
            }
            return gone;
        });
        for (ServerPlayer player : level.players()) {
            if (viewer(player) && !WelveniaArteonStoryNetwork.playerLocked(player)
                    && !WelveniaLucerinaStoryNetwork.playerLocked(player)
                    && participants.add(player.getUUID())) {
                WelveniaLetheiaStoryNetwork.send(this, player);
            }
        }
    }

    /**
     * The order matters. Necromancer soldiers and the client side skip everything after
     * super.tick. The bar ratio divides by at least 1, so a zero maximum health cannot divide by
     * zero. A dead boss only clears its casts, a blocking scene replaces battle, and a preview
     * replaces battle until its motion ends.
     */
    @Override public void tick() {
        super.tick();
        if (WelveniaSkills.isNecromancerSoldier(this)) return;
        if (!(level() instanceof ServerLevel level)) return;
        bossEvent.setProgress(Math.max(0.0F, Math.min(1.0F, getHealth() / Math.max(1.0F, getMaxHealth()))));
        if (!isAlive() || isRemoved()) {
            dreams.clear();
            if (playback.action() != 0 || playback.demoActive()) clearCast();
            return;
        }
        if (WelveniaLetheiaStory.blocking(story.scene())) {
            tickStory(level);
            return;
        }
        if (manualPreview) {
            playback.tick();
            syncMotion();
            if (playback.action() == 0 && !playback.demoActive()) {
                manualPreview = false;
                cooldown = 40;
            }
            return;
        }
        tickBattle(level);
    }

    /**
     * Runs every living server tick outside scenes and previews. It retargets first, so the intro
     * and phase scenes always see the current nearest target.
     */
    private void tickBattle(ServerLevel level) {
        ServerPlayer player = nearestTarget(level);
        setTarget(player);
        // If the boss was damaged before the intro could play, the intro is marked seen and
        // skipped; otherwise it starts once a target exists.
        if (!story.introSeen()) {
            if (getHealth() < getMaxHealth() - 0.01F) story.markIntroSeen();
            else if (player != null && beginStory(level, 1, false)) return;
        }
        // A rising phase resets casts and dreams and restarts the cast sequence at index 4, or 5
        // in phase 3. It then tries scene 2 or 3. If no viewer can see that scene, the fight
        // simply continues this tick.
        int phase = WelveniaLetheiaCombat.phase(getHealth(), getMaxHealth(), getLetheiaPhase());
        if (phase > getLetheiaPhase()) {
            entityData.set(DATA_PHASE, phase);
            clearCast();
            dreams.clear();
            cooldown = 40;
            cycle = phase == 3 ? 5 : 4;
            if (beginStory(level, phase == 3 ? 3 : 2, false)) {
                return;
            }
        }
        // With no target the boss idles and keeps at least 30 ticks of cooldown, so it cannot cast
        // the moment a player reappears.
        if (player == null) {
            clearCast();
            dreams.clear();
            cooldown = Math.max(cooldown, 30);
            setAggressive(false);
            return;
        }
        setAggressive(true);
        // An active cast is abandoned if its target left, died, became a spectator or creative, or
        // moved beyond 32 blocks (1024).
        if (combatCast) {
            ServerPlayer castPlayer = level.getPlayerByUUID(castTarget) instanceof ServerPlayer found
                    ? found : null;
            if (castPlayer == null || !castPlayer.isAlive() || castPlayer.isSpectator()
                    || castPlayer.isCreative() || distanceToSqr(castPlayer) > 1024) {
                clearCast();
                dreams.clear();
                cooldown = 30;
                return;
            }
            getNavigation().stop();
            face(castDirection);
            playback.tick();
            syncMotion();
            int action = playback.action();
            int elapsed = playback.elapsed();
            // Action 0 means the playback has finished. The cooldown then comes from the
            // phase-dependent recovery.
            if (action == 0) {
                combatCast = false;
                castHits.clear();
                cooldown = WelveniaLetheiaCombat.recovery(phase);
            } else {
                // Before the release tick the telegraph repeats every fourth tick. The hit runs
                // only on the tick where elapsed equals the release tick, once per cast.
                if (elapsed < WelveniaLetheiaCombat.release(action) && elapsed % 4 == 0) {
                    telegraph(level, action);
                }
                castVisuals(level, action, elapsed);
                if (elapsed == WelveniaLetheiaCombat.release(action)) {
                    release(level, action);
                }
            }
        } else {
            // Walks in only from beyond 12 blocks (144), and starts a cast only within 20 blocks
            // (400). cycle++ moves the sequence forward by one cast.
            if (distanceToSqr(player) > 144) getNavigation().moveTo(player, 0.60);
            else getNavigation().stop();
            face(player.position().subtract(position()));
            if (cooldown > 0) cooldown--;
            else if (distanceToSqr(player) <= 400) {
                beginCast(player, WelveniaLetheiaCombat.next(phase, cycle++));
            }
        }
        // Dream zones age only on this path, so scenes, previews and the no-target return pause
        // them.
        tickDreams(level);
    }

    /**
     * Snapshots the geometry for the whole cast. The direction is flattened to the horizontal
     * plane; if the target stands on the boss's own column, it falls back to +Z. The synced cast
     * keys are written before playback starts and syncMotion runs, so clients receive the geometry
     * with the new serial.
     */
    private void beginCast(ServerPlayer player, int cast) {
        castOrigin = position();
        castCenter = player.position();
        castDirection = player.position().subtract(position()).multiply(1, 0, 1);
        if (castDirection.lengthSqr() < 0.0001) castDirection = new Vec3(0, 0, 1);
        else castDirection = castDirection.normalize();
        castPhase = getLetheiaPhase();
        castTarget = player.getUUID();
        castHits.clear();
        combatCast = true;
        BlockPos anchor = BlockPos.containing(castOrigin);
        entityData.set(DATA_CAST_ANCHOR, anchor);
        entityData.set(DATA_CAST_OFFSET, castOrigin.subtract(Vec3.atLowerCornerOf(anchor)).toVector3f());
        entityData.set(DATA_CAST_CENTER, castCenter.subtract(castOrigin).toVector3f());
        entityData.set(DATA_CAST_DIRECTION, castDirection.toVector3f());
        playback.play(cast);
        syncMotion();
        getNavigation().stop();
        face(castDirection);
        if (level() instanceof ServerLevel level) telegraph(level, cast);
    }

    private static WelveniaLetheiaCombat.Point point(Vec3 vec) {
        return new WelveniaLetheiaCombat.Point(vec.x, vec.y, vec.z);
    }

    /**
     * Unlike target(), this check has no range limit and checks only the Letheia, Arteon and
     * Lucerina locks; release applies its own 40-block limit.
     */
    private boolean canHit(ServerPlayer player) {
        return player.level() == level() && player.isAlive() && !player.isCreative()
                && !player.isSpectator() && hasLineOfSight(player)
                && !WelveniaLetheiaStoryNetwork.playerLocked(player)
                && !WelveniaArteonStoryNetwork.playerLocked(player)
                && !WelveniaLucerinaStoryNetwork.playerLocked(player);
    }

    /**
     * Hurts every hittable player within 40 blocks (1600) that WelveniaLetheiaCombat.inside places
     * in the area. The area is built from the snapshot vectors and castPhase. castHits keeps a
     * repeated release from hurting anyone twice.
     */
    private void release(ServerLevel level, int action) {
        telegraph(level, action);
        level.playSound(null, blockPosition(), SoundEvents.EVOKER_CAST_SPELL,
                SoundSource.HOSTILE, 0.55F, 0.62F);
        for (ServerPlayer player : level.players()) {
            if (!canHit(player) || distanceToSqr(player) > 1600) continue;
            if (!WelveniaLetheiaCombat.inside(action, point(player.position()),
                    point(castOrigin), point(castCenter), point(castDirection), castPhase)) continue;
            if (!castHits.add(player.getUUID())) continue;
            if (player.hurtServer(level, damageSources().mobAttack(this),
                    WelveniaLetheiaCombat.damage(action))) {
                // Knockback and debuffs apply only when the hurt succeeded. Action 1 pulls the
                // player toward the boss and action 2 pushes them away; a player almost on the
                // boss's column is not moved.
                if (action == 1) {
                    Vec3 push = position().subtract(player.position()).multiply(1, 0, 1);
                    if (push.lengthSqr() > 0.01) {
                        push = push.normalize();
                        player.push(push.x * 0.24, 0.02, push.z * 0.24);
                    }
                }
                debuff(level, player, action);
                if (action == 2) {
                    Vec3 push = player.position().subtract(position()).multiply(1, 0, 1);
                    if (push.lengthSqr() > 0.01) {
                        push = push.normalize();
                        player.push(push.x * 0.20, 0.04, push.z * 0.20);
                    }
                }
            }
        }
        // Action 5 leaves a dream zone at the target center, so damage continues after the cast
        // ends.
        if (action == 5) {
            dreams.add(new DreamZone(castCenter));
        }
        // Actions 3, 5 and 6 burst at the target center; actions 1, 2 and 4 burst at the boss's
        // origin.
        Vec3 fx = action > 2 && action != 4 ? castCenter : castOrigin;
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, fx.x, fx.y + 1.1, fx.z,
                18, 1.1, 0.6, 1.1, 0.012);
    }

    /**
     * Effects are added with the boss as their source.
     */
    private void effect(ServerPlayer player, Holder<MobEffect> effect,
                        int duration, int amplifier) {
        player.addEffect(new MobEffectInstance(effect, duration, amplifier), this);
    }

    /**
     * The enchant particles appear only when WelveniaLetheiaSlothEffect.inflict reports success.
     */
    private void sloth(ServerLevel level, ServerPlayer player, int level_) {
        if (WelveniaLetheiaSlothEffect.inflict(player, this, level_)) {
            level.sendParticles(ParticleTypes.ENCHANT, player.getX(), player.getY() + 1.25,
                    player.getZ(), 12, 0.3, 0.5, 0.3, 0.005);
        }
    }

    /**
     * Durations are in ticks and amplifier 0 is level I. For example, action 4 gives Slowness II
     * for 50 ticks (2.5 seconds) plus sloth level 2. Unknown actions add nothing.
     */
    private void debuff(ServerLevel level, ServerPlayer player, int action) {
        switch (action) {
            case 1 -> {
                effect(player, MobEffects.SLOWNESS, 60, 0);
                sloth(level, player, 1);
            }
            case 2 ->
                    effect(player, MobEffects.WEAKNESS, 60, 0);
            case 3 -> {
                effect(player, MobEffects.SLOWNESS, 40, 0);
                effect(player, MobEffects.MINING_FATIGUE, 70, 0);
            }
            case 4 -> {
                effect(player, MobEffects.SLOWNESS, 50, 1);
                sloth(level, player, 2);
            }
            case 5 -> {
                effect(player, MobEffects.SLOWNESS, 40, 0);
                sloth(level, player, 1);
            }
            case 6 -> {
                effect(player, MobEffects.WEAKNESS, 80, 0);
                effect(player, MobEffects.MINING_FATIGUE, 80, 1);
                sloth(level, player, 2);
            }
            default -> {}
        }
    }

    /**
     * Runs on even ticks only. Each branch covers a short window around the release tick.
     */
    private void castVisuals(ServerLevel level, int action, int elapsed) {
        if (elapsed % 2 != 0) return;
        int release = WelveniaLetheiaCombat.release(action);
        if (action == 3 && elapsed >= release - 16 && elapsed <= release) {
            // The drop shrinks linearly over the last 16 ticks: 0.18 + 6.8 = 6.98 at release minus
            // 16, 3.58 at release minus 8, and 0.18 at release.
            double drop = 0.18 + 6.8 * (release - elapsed) / 16.0;
            for (WelveniaLetheiaCombat.Point point : WelveniaLetheiaCombat.rain(point(castCenter), castPhase)) {
                for (int i = 0; i < 3; i++) {
                    level.sendParticles(new DustParticleOptions(i == 0 ? 0xECE0FF : 0xBA8DEA, 0.72F),
                            point.x() + Math.cos(i * 2.1) * 0.65, point.y() + drop + i * 0.22,
                            point.z() + Math.sin(i * 2.1) * 0.65, 2, 0.08, 0.16, 0.08, 0.008);
                }
            }
        } else if (action == 2
                && elapsed >= release && elapsed <= release + 12) {
            // The arc grows 0.6 per tick, from 2.4 at release to 9.6 at release plus 12. Its nine
            // points lie 9.5 degrees apart, spanning ±38 degrees around the cast direction.
            double radius = 2.4 + (elapsed - release) * 0.6;
            double base = Math.atan2(castDirection.z, castDirection.x);
            for (int i = -4; i <= 4; i++) {
                double angle = base + Math.toRadians(i * 9.5);
                level.sendParticles(new DustParticleOptions(0xBD93EB, 0.65F),
                        castOrigin.x + Math.cos(angle) * radius, castOrigin.y + 1.2,
                        castOrigin.z + Math.sin(angle) * radius, 1, 0.025, 0.09, 0.025, 0.003);
            }
        } else if (action == 1
                && elapsed >= release - 8 && elapsed <= release + 8) {
            // Ten points 1.2 blocks apart run 12 blocks along the cast direction, bobbing with
            // elapsed.
            for (int i = 1; i <= 10; i++) {
                Vec3 point = castOrigin.add(castDirection.scale(i * 1.2));
                level.sendParticles(new DustParticleOptions(0xCFACEF, 0.58F),
                        point.x, point.y + 1.05 + 0.2 * Math.sin(elapsed * 0.3 + i),
                        point.z, 1, 0.025, 0.055, 0.025, 0.003);
            }
        } else if (action == 4
                && elapsed >= release && elapsed <= release + 12) {
            // The ring expands from 0.6 at release to 6.6 twelve ticks later.
            ring(level, castOrigin, 0.6 + (elapsed - release) * 0.5, 24, 0xB595DA);
        } else if (action == 6 && elapsed >= release - 12 && elapsed <= release) {
            // The column descends from 0.2 + 12 × 0.35 = 4.4 above the center down to 0.2 at
            // release.
            level.sendParticles(new DustParticleOptions(0xE2C9FF, 0.85F),
                    castCenter.x, castCenter.y + (0.2 + (release - elapsed) * 0.35),
                    castCenter.z, 3, 0.2, 0.14, 0.2, 0.004);
        }
    }

    /**
     * Each zone draws its 5.5-block ring every 8 ticks. On the ticks where dreamPulse is true it
     * deals 5 damage to hittable players inside that disk, and adds slowness and sloth only when
     * the hurt lands. A zone is removed after the tick on which it reaches age 100.
     */
    private void tickDreams(ServerLevel level) {
        for (DreamZone dream : dreams) {
            dream.age++;
            if (dream.age % 8 == 0) ring(level, dream.center, 5.5, 28, 0x9270C2);
            if (!WelveniaLetheiaCombat.dreamPulse(dream.age)) continue;
            for (ServerPlayer player : level.players()) {
                if (!canHit(player)) continue;
                if (WelveniaLetheiaCombat.disk(point(player.position()), point(dream.center), 5.5)
                        && player.hurtServer(level, damageSources().mobAttack(this), 5.0F)) {
                    effect(player, MobEffects.SLOWNESS, 35, 0);
                    sloth(level, player, 1);
                }
            }
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, dream.center.x,
                    dream.center.y + 0.5, dream.center.z, 9, 1.6, 0.3, 1.6, 0.008);
        }
        dreams.removeIf(dream -> dream.age >= 100);
    }

    /**
     * Points are spaced evenly around the full circle; for example, 24 points lie 15 degrees
     * apart.
     */
    private void ring(ServerLevel level, Vec3 center, double radius, int points, int color) {
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0 * i / points;
            level.sendParticles(new DustParticleOptions(color, 0.58F),
                    center.x + Math.cos(angle) * radius, center.y + 0.09,
                    center.z + Math.sin(angle) * radius, 1, 0.015, 0.015, 0.015, 0.0);
        }
    }

    /**
     * Draws a single motionless particle just above the point.
     */
    private void mark(ServerLevel level, Vec3 point) {
        level.sendParticles(new DustParticleOptions(0xC0A4ED, 0.55F),
                point.x, point.y + 0.1, point.z, 1, 0.02, 0.02, 0.02, 0.0);
    }

    /**
     * Outlines each action's area. Action 1 draws two rails 1.25 blocks either side of a 13-block
     * lane. Action 2 draws a cone: an arc at radius 10 of eleven marks 7.6 degrees apart (±38
     * degrees) plus two 10-block edges at ±38 degrees. Action 5 uses the same 5.5 radius as its
     * dream zone. Action 6 adds two outer rings only in phase 3.
     */
    private void telegraph(ServerLevel level, int action) {
        switch (action) {
            case 1 -> {
                Vec3 side = new Vec3(-castDirection.z, 0, castDirection.x).scale(1.25);
                for (int i = 1; i <= 13; i++) {
                    Vec3 center = castOrigin.add(castDirection.scale(i));
                    mark(level, center.add(side));
                    mark(level, center.subtract(side));
                }
            }
            case 2 -> {
                for (int i = -5; i <= 5; i++) {
                    double angle = Math.atan2(castDirection.z, castDirection.x) + Math.toRadians(i * 7.6);
                    mark(level, castOrigin.add(Math.cos(angle) * 10.0, 0, Math.sin(angle) * 10.0));
                }
                for (int side : new int[] { -1, 1 }) {
                    double angle = Math.atan2(castDirection.z, castDirection.x)
                            + Math.toRadians(side * 38);
                    for (int i = 1; i <= 10; i++) {
                        mark(level, castOrigin.add(Math.cos(angle) * i, 0, Math.sin(angle) * i));
                    }
                }
            }
            case 3 -> {
                for (WelveniaLetheiaCombat.Point point : WelveniaLetheiaCombat.rain(point(castCenter), castPhase)) {
                    ring(level, new Vec3(point.x(), point.y(), point.z()), 2.1, 18, 0xC0A4ED);
                }
            }
            case 4 ->
                    ring(level, castOrigin, 7.0, 36, 0xB59ADC);
            case 5 ->
                    ring(level, castCenter, 5.5, 32, 0xA483D2);
            case 6 -> {
                ring(level, castCenter, 4.6, 28, 0xCCACF5);
                if (castPhase >= 3) {
                    ring(level, castCenter, 7.2, 34, 0xB58EE7);
                    ring(level, castCenter, 9.6, 40, 0xB58EE7);
                }
            }
            default -> {}
        }
    }

    /**
     * Damage that bypasses invulnerability always goes through. Any other damage is dropped during
     * a blocking scene. Before the intro is seen, the first hit from a viewing player starts the
     * intro instead and is discarded.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            if (WelveniaLetheiaStory.blocking(story.scene())) return false;
            if (!story.introSeen() && source.getEntity() instanceof ServerPlayer player
                    && viewer(player) && beginStory(level, 1, false)) return false;
        }
        return super.hurtServer(level, source, amount);
    }

    /**
     * Only the intro flag and phase are saved; casts, dreams and scenes are not stored.
     */
    @Override protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("WelveniaLetheiaIntroSeen", story.introSeen());
        output.putInt("WelveniaLetheiaPhase", getLetheiaPhase());
    }

    /**
     * restoreBalance runs first, so the damaged-health comparison uses the current maximum. The
     * phase is clamped to 1 through 3. A later phase or missing health counts as having seen the
     * intro. All transient state is reset and no scene resumes. A body saved dead has gravity
     * restored, so it does not stay floating.
     */
    @Override protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        restoreBalance();
        int phase = Math.max(1, Math.min(3, input.getIntOr("WelveniaLetheiaPhase", 1)));
        entityData.set(DATA_PHASE, phase);
        story.restore(input.getBooleanOr("WelveniaLetheiaIntroSeen", false)
                || phase > 1 || getHealth() < getMaxHealth() - 0.01F);
        participants.clear();
        skipVotes.clear();
        departedDefeatViewers.clear();
        dreams.clear();
        manualPreview = false;
        defeatNotified = false;
        clearCast();
        cooldown = 40;
        cycle = 0;
        syncStory();
        bossEvent.setName(Component.translatable("entity.welvenia.letheia"));
        if (getHealth() <= 0.0F) setNoGravity(false);
    }

    /**
     * The flag makes a second call do nothing. Item drops follow the MOB_DROPS rule: one
     * soulstone, 2 to 4 fragments and 3 to 5 residue, since nextInt(3) yields 0 to 2. The
     * particles appear regardless of the rule.
     */
    @Override protected void dropCustomDeathLoot(ServerLevel level, DamageSource source,
                                                 boolean recentlyHit) {
        if (defeatNotified) return;
        defeatNotified = true;
        super.dropCustomDeathLoot(level, source, recentlyHit);
        if (level.getGameRules().get(GameRules.MOB_DROPS).booleanValue()) {
            spawnAtLocation(level, new ItemStack(Welvenia.LETHEIA_SOULSTONE.get()));
            spawnAtLocation(level, new ItemStack(Welvenia.DREAM_CHAIN_FRAGMENT.get(),
                    2 + random.nextInt(3)));
            spawnAtLocation(level, new ItemStack(Welvenia.DREAM_RESIDUE.get(),
                    3 + random.nextInt(3)));
        }
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 1.3, getZ(),
                26, 0.65, 0.8, 0.65, 0.015);
    }

    /**
     * Returns early if already dead or removed, and again if super.die did not mark the boss dead.
     * A running scene is ended and battle state cleared. The body is dropped onto the first solid
     * block within 18 blocks below, and the yaw saved before super.die is restored. If the defeat
     * scene starts, gravity and motion are stopped so the body stays where it landed.
     */
    @Override public void die(DamageSource source) {
        if (dead || isRemoved()) return;
        float yaw = yBodyRot;
        super.die(source);
        if (!dead || isRemoved() || !(level() instanceof ServerLevel level)) return;
        if (WelveniaLetheiaStory.blocking(story.scene())) finishStory(level);
        clearCast();
        dreams.clear();
        setTarget(null);
        bossEvent.removeAllPlayers();
        if (WelveniaSkills.isNecromancerSoldier(this)) return;
        Vec3 top = position().add(0.0, 0.2, 0.0);
        BlockHitResult ground = level.clip(new ClipContext(top, top.add(0.0, -18.0, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (ground.getType() != HitResult.Type.MISS) {
            setPos(getX(), ground.getLocation().y + 0.01, getZ());
        }
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
        if (beginStory(level, 4, false)) {
            setNoGravity(true);
            setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * Outside the defeat scene the vanilla death handling runs. During it the body is held frozen
     * while the scene advances. The scene ends when advance reports the end, when nobody has
     * watched for at least 20 ticks, or when every participant has voted.
     */
    @Override protected void tickDeath() {
        if (getStoryScene() != 4) {
            super.tickDeath();
            return;
        }
        // The body stays frozen in place until the defeat scene ends or is skipped.
        deathTime++;
        getNavigation().stop();
        setNoGravity(true);
        setDeltaMovement(Vec3.ZERO);
        yBodyRot = getYRot();
        yHeadRot = getYRot();
        setXRot(0);
        if (!(level() instanceof ServerLevel level)) return;
        updateViewers(level);
        boolean active = story.advance();
        syncStory();
        // A single break sound plays when the scene reaches tick 64.
        if (story.elapsed() == 64) {
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK,
                    SoundSource.HOSTILE, 0.45F, 0.70F);
        }
        if (!active || (participants.isEmpty() && story.elapsed() >= 20)
                || (!participants.isEmpty() && skipVotes.containsAll(participants))) {
            finishDefeat(level);
        }
    }

    /**
     * Ends the scene for its participants, restores gravity, broadcasts entity event 60, then
     * removes the body as killed.
     */
    private void finishDefeat(ServerLevel level) {
        finishStory(level);
        setNoGravity(false);
        level.broadcastEntityEvent(this, (byte) 60);
        remove(RemovalReason.KILLED);
    }

    /**
     * Dream zones are cleared, and a running scene is finished before removal, so participants'
     * clients are told it ended. The boss bar is then emptied.
     */
    @Override public void remove(Entity.RemovalReason reason) {
        if (level() instanceof ServerLevel level && bossEvent != null) {
            dreams.clear();
            if (WelveniaLetheiaStory.blocking(story.scene())) finishStory(level);
        }
        if (bossEvent != null) bossEvent.removeAllPlayers();
        super.remove(reason);
    }

    /**
     * Returns the closest living Letheia whose entity lies in a 24-block inflated box and within
     * 24 blocks of the player; entities farther away are ignored.
     */
    private static WelveniaLetheiaEntity nearestBoss(ServerPlayer player) {
        WelveniaLetheiaEntity found = null;
        double best = 576;
        for (WelveniaLetheiaEntity entity : player.level().getEntitiesOfClass(
                WelveniaLetheiaEntity.class, player.getBoundingBox().inflate(24.0),
                LivingEntity::isAlive)) {
            if (entity.distanceToSqr(player) <= best) {
                best = entity.distanceToSqr(player);
                found = entity;
            }
        }
        return found;
    }

    /**
     * Command helper returning 1 on success and 0 on failure. "demo" and "stop" are accepted
     * besides known motion names, and id 0 also counts as stop. With no nearby boss a test boss is
     * spawned, except when stopping. A running scene blocks previews.
     */
    public static int previewMotion(ServerPlayer player, String name) {
        int action = WelveniaLetheiaMotion.id(name);
        boolean demo = "demo".equalsIgnoreCase(name);
        boolean stop = "stop".equalsIgnoreCase(name) || action == 0;
        if (action < 0 && !demo && !stop) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.letheia_motion_unknown")));
            return 0;
        }
        WelveniaLetheiaEntity entity = nearestBoss(player);
        if (entity == null && stop) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.letheia_motion_missing")));
            return 0;
        }
        if (entity == null) entity = spawnTest(player);
        if (WelveniaLetheiaStory.blocking(entity.story.scene())) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.letheia_story_busy")));
            return 0;
        }
        entity.clearCast();
        entity.dreams.clear();
        // While manualPreview is true, tick plays this motion and skips battle. It clears itself
        // once the motion and demo end.
        entity.manualPreview = !stop;
        entity.cooldown = 40;
        // Actions 10 and 11 get cast geometry aimed at the player, but combatCast stays false, so
        // they only drive visuals and never call release.
        if (action == 10 || action == 11) {
            entity.castOrigin = entity.position();
            entity.castCenter = player.position();
            entity.castDirection = WelveniaBossVfxMesh.horizontal(
                    player.position().subtract(entity.position()));
            BlockPos anchor = BlockPos.containing(entity.castOrigin);
            entity.entityData.set(DATA_CAST_ANCHOR, anchor);
            entity.entityData.set(DATA_CAST_OFFSET,
                    entity.castOrigin.subtract(Vec3.atLowerCornerOf(anchor)).toVector3f());
            entity.entityData.set(DATA_CAST_CENTER, entity.castCenter.subtract(entity.castOrigin).toVector3f());
            entity.entityData.set(DATA_CAST_DIRECTION, entity.castDirection.toVector3f());
        }
        if (demo) entity.playback.demo();
        else if (!stop) entity.playback.play(action);
        entity.syncMotion();
        if (!stop) entity.face(player.position().subtract(entity.position()));
        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable(
                "message.welvenia.letheia_motion_play",
                Component.translatable("motion.welvenia.letheia."
                        + (demo ? "demo" : stop ? "stop" : WelveniaLetheiaMotion.name(action))))));
        return 1;
    }

    /**
     * Command helper mapping scene names to ids 1 to 4 and "stop" to 0. Stopping with no nearby
     * boss fails without a message. Other scenes are started with force set, so a scene can be
     * replayed. The defeat preview also plays motion 9 on the living boss.
     */
    public static int previewStory(ServerPlayer player, String name) {
        int scene = switch (name.toLowerCase(Locale.ROOT)) {
            case "intro" -> 1;
            case "phase2" -> 2;
            case "phase3" -> 3;
            case "defeat" -> 4;
            case "stop" -> 0;
            default -> -1;
        };
        if (scene < 0) {
            player.sendSystemMessage(WelveniaText.rewrite(
                    Component.translatable("message.welvenia.letheia_story_unknown")));
            return 0;
        }
        WelveniaLetheiaEntity entity = nearestBoss(player);
        if (entity == null && scene == 0) return 0;
        if (entity == null) entity = spawnTest(player);
        ServerLevel level = player.level();
        // Stopping ends the scene and any cast or preview on the chosen boss.
        if (scene == 0) {
            entity.finishStory(level);
            entity.clearCast();
            entity.manualPreview = false;
            return 1;
        }
        if (!entity.beginStory(level, scene, true)) return 0;
        if (scene == 4) {
            entity.playback.play(9);
            entity.syncMotion();
        }
        return 1;
    }

    /**
     * Places a new boss 10 blocks ahead of the player's horizontal look, at the player's height,
     * facing the player. A look straight up or down falls back to +Z.
     */
    public static WelveniaLetheiaEntity spawnTest(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 view = player.getLookAngle();
        Vec3 forward = new Vec3(view.x, 0, view.z);
        if (forward.lengthSqr() < 0.001) forward = new Vec3(0, 0, 1);
        else forward = forward.normalize();
        Vec3 pos = player.position().add(forward.scale(10.0));
        WelveniaLetheiaEntity entity = new WelveniaLetheiaEntity(
                Welvenia.LETHEIA_ENTITY.get(), level);
        entity.setPos(pos.x, player.getY(), pos.z);
        entity.face(player.position().subtract(pos));
        level.addFreshEntity(entity);
        player.sendSystemMessage(WelveniaText.rewrite(
                Component.translatable("message.welvenia.letheia_battle_spawn")));
        return entity;
    }

    /**
     * Center of a dream zone, fixed at the cast center, with an age in battle ticks that
     * tickDreams increments.
     */
    private static final class DreamZone {
        final Vec3 center;
        int age;
        DreamZone(Vec3 center) { this.center = center; }
    }
}
