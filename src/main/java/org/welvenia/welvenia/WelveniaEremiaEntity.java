/*
 * Runs a two-phase boss that switches between scripted story scenes and a fight built from casts.
 * customServerAiStep keeps the boss near a home point, picks a player target and starts casts,
 * writing their geometry into synced entity data so clients can read it. advanceCast then runs
 * each cast tick by tick, healing or hurting players through bless and release. At 55% health a
 * cradle point is fixed and phase 2 begins; first contact plays scene 1 and death plays scene 4.
 * During a scene, ordinary damage is refused, participants are frozen, and the scene ends when it
 * runs out, empties or all vote to skip.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class WelveniaEremiaEntity extends Monster {
    /**
     * Health as shown to players; the real max health is 1024, and encounterHealth and
     * encounterDamage scale between the two.
     */
    public static final int HEALTH = 6400;
    public static final int EXPERIENCE = 7600;
    /**
     * Each call registers a new accessor, so every field initialised from data() or vector() gets
     * its own id, assigned in declaration order.
     */
    private static EntityDataAccessor<Integer> data() { return SynchedEntityData.defineId(WelveniaEremiaEntity.class, EntityDataSerializers.INT); }
    private static EntityDataAccessor<Vector3fc> vector() { return SynchedEntityData.defineId(WelveniaEremiaEntity.class, EntityDataSerializers.VECTOR3); }
    private static final EntityDataAccessor<Integer> ACTION = data(), TIME = data(), SERIAL = data(),
            PHASE = data(), SCENE = data(), SCENE_TIME = data(), SCENE_SERIAL = data();
    /**
     * Positions are synced as a block anchor plus a small float offset, so large world coordinates
     * keep their precision after the Vector3f conversion.
     */
    private static final EntityDataAccessor<BlockPos> ANCHOR = SynchedEntityData.defineId(WelveniaEremiaEntity.class, EntityDataSerializers.BLOCK_POS),
            CRADLE_ANCHOR = SynchedEntityData.defineId(WelveniaEremiaEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Vector3fc> OFFSET = vector(), AIM = vector(), FORWARD = vector(), CRADLE_OFFSET = vector();
    private final ServerBossEvent bossEvent = new ServerBossEvent(getUUID(), Component.translatable("entity.welvenia.eremia"),
            BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_10);
    private final WelveniaEremiaStory.Encounter story = new WelveniaEremiaStory.Encounter();
    /**
     * participants are players in the current scene; votes are skip votes from them; departed are
     * players who left this scene and are not re-added until it is reset; castHits are players
     * already hit in the current beat.
     */
    private final Set<UUID> participants = new HashSet<>(), votes = new HashSet<>(), departed = new HashSet<>(), castHits = new HashSet<>();
    private final Map<UUID, Vec3> viewerPositions = new HashMap<>();
    /**
     * restTicks counts how many ticks in a row each player has stood in a cast-1 patch;
     * healedTicks counts the heals given to each player, capped at 4 per cast.
     */
    private final Map<UUID, Integer> restTicks = new HashMap<>(), healedTicks = new HashMap<>();
    /**
     * origin, center and direction are captured when a cast starts and are used for every hit test
     * in that cast; home stays null until ensureHome sets it.
     */
    private Vec3 origin = Vec3.ZERO, center = Vec3.ZERO, direction = new Vec3(0, 0, 1), home;
    private UUID castTarget;
    /**
     * castPhase keeps the phase a cast began in; lastBeat is -1 before the first beat; cycle
     * indexes the attack pattern; repathIn, unseenTicks and idleTicks are tick counters.
     */
    private int castPhase = 1, lastBeat = -1, cooldown = 20, cycle, repathIn, unseenTicks, idleTicks;
    private boolean lootDone;
    /**
     * xpReward is set to zero; the reward figure is exposed separately through getRewardExp.
     */
    public WelveniaEremiaEntity(EntityType<? extends Monster> type, Level level) { super(type, level); setCanPickUpLoot(false); setPersistenceRequired(); xpReward = 0; }
    public static AttributeSupplier.Builder attributes() { return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 1024).add(Attributes.ATTACK_DAMAGE, 22).add(Attributes.ARMOR, 8).add(Attributes.MOVEMENT_SPEED, 0.2).add(Attributes.FOLLOW_RANGE, 64).add(Attributes.KNOCKBACK_RESISTANCE, 1).add(Attributes.STEP_HEIGHT, 1.1); }
    public static AttributeSupplier.Builder createAttributes() { return attributes(); }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder); builder.define(ACTION, 0); builder.define(TIME, 0); builder.define(SERIAL, 0); builder.define(PHASE, 1);
        builder.define(SCENE, 0); builder.define(SCENE_TIME, 0); builder.define(SCENE_SERIAL, 0); builder.define(ANCHOR, BlockPos.ZERO); builder.define(OFFSET, new Vector3f());
        builder.define(AIM, new Vector3f()); builder.define(FORWARD, new Vector3f(0, 0, 1)); builder.define(CRADLE_ANCHOR, BlockPos.ZERO); builder.define(CRADLE_OFFSET, new Vector3f());
    }
    @Override protected void registerGoals() { goalSelector.addGoal(0, new FloatGoal(this)); }
    @Override public boolean removeWhenFarAway(double distance) { return false; }
    public int action() { return entityData.get(ACTION); }
    public int actionTick() { return entityData.get(TIME); }
    public int getMotionSerial() { return entityData.get(SERIAL); }
    public int phase() { return entityData.get(PHASE); }
    public int getStoryScene() { return entityData.get(SCENE); }
    public int getStoryTick() { return entityData.get(SCENE_TIME); }
    public int getStorySerial() { return entityData.get(SCENE_SERIAL); }
    public Vec3 actionOrigin() { return Vec3.atLowerCornerOf(entityData.get(ANCHOR)).add(new Vec3(entityData.get(OFFSET))); }
    public Vec3 actionTarget() { return actionOrigin().add(new Vec3(entityData.get(AIM))); }
    public Vec3 actionDirection() { return new Vec3(entityData.get(FORWARD)); }
    /**
     * In phase 1 the cradle follows the boss; from phase 2 on it is the fixed point stored by
     * placeCradle.
     */
    public Vec3 cradlePosition() { return phase() == 1 ? position() : Vec3.atLowerCornerOf(entityData.get(CRADLE_ANCHOR)).add(new Vec3(entityData.get(CRADLE_OFFSET))); }
    /**
     * Splits a position into its containing block and the remainder inside that block, which is
     * the inverse of the reconstruction in cradlePosition.
     */
    private void placeCradle(Vec3 target) { var anchor = BlockPos.containing(target); entityData.set(CRADLE_ANCHOR, anchor); entityData.set(CRADLE_OFFSET, target.subtract(Vec3.atLowerCornerOf(anchor)).toVector3f()); }
    public int getRewardExp() { return EXPERIENCE; }
    /**
     * Scales real health to the displayed 6400 scale, e.g. 512 of 1024 real health reads as 512 ×
     * 6400 / 1024 = 3200.
     */
    public float encounterHealth() { return getHealth() * HEALTH / getMaxHealth(); }
    public float encounterDamage(float amount) { return amount * HEALTH / getMaxHealth(); }
    /**
     * Converts displayed damage to real damage, e.g. 640 becomes 640 × 1024 / 6400 = 102.4. In
     * phase 1, ordinary damage is capped so health stops at the 55% threshold (563.2 of 1024),
     * leaving the phase change in customServerAiStep to fire.
     */
    public float internalHealthDamage(float amount, DamageSource source) {
        float internal = amount * getMaxHealth() / HEALTH;
        return phase() == 1 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                ? Math.min(internal, Math.max(0, getHealth() - getMaxHealth() * 0.55f))
                : internal;
    }
    /**
     * Yaw from atan2(-x, z) in Minecraft's convention, e.g. a direction of (0,0,1) gives 0° and
     * (1,0,0) gives -90°; pitch is levelled.
     */
    private void face(Vec3 target) { float yaw = (float) Math.toDegrees(Math.atan2(-target.x, target.z)); setYRot(yaw); yBodyRot = yHeadRot = yaw; setXRot(0); }
    private boolean stillmere() { return WelveniaStillmereWorld.isStillmere(level()); }
    /**
     * Outside the Stillmere dimension every position counts as part of the encounter.
     */
    private boolean encounterArea(Entity entity) { return !stillmere() || WelveniaStillmereLayout.combatArea(entity.getX(), entity.getY(), entity.getZ()); }
    /**
     * Sets home lazily: the block-centred story arena point when in Stillmere and that point
     * exists, otherwise wherever the boss stands on the first call.
     */
    private void ensureHome() {
        if (home == null) {
            var point = stillmere() ? WelveniaStillmereLayout.point("eremia_story_arena") : null;
            home = point == null ? position() : new Vec3(point.anchor().x() + 0.5, point.anchor().y(), point.anchor().z() + 0.5);
        }
    }
    /**
     * Copies the story's scene, elapsed tick and serial into synced data so clients can follow the
     * scene.
     */
    private void syncStory() { entityData.set(SCENE, story.scene()); entityData.set(SCENE_TIME, story.elapsed()); entityData.set(SCENE_SERIAL, story.serial()); }
    /**
     * Keeps a player out of this encounter while another boss story has them locked, or while
     * another Eremia within 48 blocks already counts them as a story participant.
     */
    private boolean otherScene(ServerPlayer player) {
        return WelveniaAstralStoryNetwork.playerLocked(player) || WelveniaLucerinaStoryNetwork.playerLocked(player)
                || WelveniaLetheiaStoryNetwork.playerLocked(player) || WelveniaDemonBossStoryNetwork.playerLocked(player)
                || WelveniaPrideStoryNetwork.playerLocked(player) || WelveniaArteonStoryNetwork.playerLocked(player) || WelveniaEoranStoryNetwork.playerLocked(player)
                || WelveniaVaelithStoryNetwork.playerLocked(player) || WelveniaIveliaStoryNetwork.playerLocked(player) || WelveniaWrathStoryNetwork.playerLocked(player)
                || WelveniaNerakhStoryNetwork.playerLocked(player)
                || !level().getEntitiesOfClass(WelveniaEremiaEntity.class, player.getBoundingBox().inflate(48), entity -> entity != this && entity.isStoryParticipant(player)).isEmpty();
    }
    /**
     * A viewer must be within 48 blocks, inside the combat area, not departed from this scene, and
     * not tied up in another scene.
     */
    private boolean viewer(ServerPlayer player) { return player.level() == level() && player.isAlive() && !player.isSpectator() && !departed.contains(player.getUUID()) && encounterArea(player) && distanceToSqr(player) <= 48 * 48 && !otherScene(player); }
    /**
     * Combatants may be up to 64 blocks away, exclude creative players, and outside Stillmere must
     * also be within 40 blocks of home.
     */
    private boolean combatant(ServerPlayer player) { ensureHome(); return player.level() == level() && player.isAlive() && !player.isCreative() && !player.isSpectator() && !otherScene(player) && distanceToSqr(player) <= 64 * 64 && encounterArea(player) && (stillmere() || player.position().distanceToSqr(home) <= 40 * 40); }
    /**
     * The death scene counts even though the boss is dead, so players stay held while scene 4
     * plays.
     */
    public boolean isStoryParticipant(ServerPlayer player) { return !isRemoved() && (isAlive() || dead && story.scene() == 4) && WelveniaEremiaStory.blocking(story.scene()) && participants.contains(player.getUUID()) && player.level() == level() && player.isAlive() && !player.isSpectator() && encounterArea(player) && distanceToSqr(player) <= 48 * 48; }
    /**
     * Players who come into view during a blocking scene join it late and get the scene sent once;
     * Set.add returning false prevents a second send.
     */
    @Override public void startSeenByPlayer(ServerPlayer player) { super.startSeenByPlayer(player); if (isAlive()) bossEvent.addPlayer(player); if (WelveniaEremiaStory.blocking(story.scene()) && viewer(player) && participants.add(player.getUUID())) { viewerPositions.put(player.getUUID(), player.position()); WelveniaEremiaStoryNetwork.send(this, player); } }
    @Override public void stopSeenByPlayer(ServerPlayer player) { super.stopSeenByPlayer(player); bossEvent.removePlayer(player); }
    /**
     * Cancels any cast and resets every per-cast tracker, so the next cast starts with no hits,
     * rest counts or heals recorded.
     */
    void clearCast() { entityData.set(ACTION, 0); entityData.set(TIME, 0); castHits.clear(); restTicks.clear(); healedTicks.clear(); castTarget = null; lastBeat = -1; getNavigation().stop(); }
    /**
     * Starts a scene only when at least one viewer exists and the story accepts the scene, then
     * resets all scene sets and fight state and records each viewer's position so holdViewers can
     * pin them there.
     */
    private boolean beginStory(ServerLevel level, int scene, boolean force) {
        if (WelveniaSkills.isNecromancerSoldier(this)) return false;
        var viewers = level.players().stream().filter(this::viewer).toList();
        if (viewers.isEmpty() || !story.start(scene, force)) return false;
        clearCast(); getNavigation().stop(); setTarget(null); setAggressive(false); participants.clear(); votes.clear(); departed.clear(); viewerPositions.clear();
        for (var player : viewers) { participants.add(player.getUUID()); viewerPositions.put(player.getUUID(), player.position()); }
        // Only the facing depends on scene 1; syncStory runs for every scene.
        if (scene == 1) face(viewers.getFirst().position().subtract(position())); syncStory();
        for (var player : viewers) WelveniaEremiaStoryNetwork.send(this, player);
        if (scene == 1) level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 1, 0.65f);
        return true;
    }
    public void beginIntroduction(ServerPlayer player) { if (level() instanceof ServerLevel level && !story.introSeen() && viewer(player)) beginStory(level, 1, false); }
    /**
     * Tells each participant still online to stop the scene, then gives a short cooldown before
     * combat resumes.
     */
    private void finishStory(ServerLevel level) {
        for (var uuid : participants) {
            var player = level.getServer().getPlayerList().getPlayer(uuid);
            if (player != null) WelveniaEremiaStoryNetwork.stop(this, player);
        }
        story.finish(); syncStory(); participants.clear(); votes.clear(); departed.clear(); viewerPositions.clear(); cooldown = 24; unseenTicks = 0; repathIn = 0;
    }
    /**
     * Drops participants who logged out, died, became spectators or left the area, and marks them
     * departed so viewer() will not pull them back into the same scene; then adds any new viewers.
     */
    private void updateViewers(ServerLevel level) {
        participants.removeIf(uuid -> {
            var player = level.getServer().getPlayerList().getPlayer(uuid);
            boolean gone = player == null || player.level() != level || !player.isAlive() || player.isSpectator()
                    || !encounterArea(player) || distanceToSqr(player) > 48 * 48;
            if (gone) {
                departed.add(uuid);
                votes.remove(uuid);
                viewerPositions.remove(uuid);
                if (player != null) WelveniaEremiaStoryNetwork.stop(this, player);
            }
            return gone;
        });
        for (var player : level.players()) if (viewer(player) && participants.add(player.getUUID())) { viewerPositions.put(player.getUUID(), player.position()); WelveniaEremiaStoryNetwork.send(this, player); }
    }
    /**
     * A serial from an older scene is ignored. When every participant has voted, the death scene
     * ends through finishDefeat, which also removes the boss.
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
     * Freezes each participant at the position recorded when they joined, teleporting them back
     * once they drift more than 0.1 blocks (squared distance 0.01).
     */
    private void holdViewers(ServerLevel level) {
        for (var uuid : participants) {
            var player = level.getServer().getPlayerList().getPlayer(uuid);
            var origin = viewerPositions.get(uuid);
            if (player == null || origin == null || !isStoryParticipant(player)) continue;
            player.setDeltaMovement(Vec3.ZERO);
            if (player.position().distanceToSqr(origin) > 0.01)
                player.teleportTo(level, origin.x, origin.y, origin.z, Set.of(), player.getYRot(), player.getXRot(), true);
        }
    }
    private void hold() { getNavigation().stop(); setDeltaMovement(0, getDeltaMovement().y, 0); yBodyRot = getYRot(); yHeadRot = getYRot(); setXRot(0); }
    /**
     * Ends the scene when no one is watching, all have voted to skip, or advance reports that the
     * scene is over; otherwise syncs it and plays sounds at fixed scene ticks.
     */
    private void tickStory(ServerLevel level) {
        hold(); updateViewers(level); holdViewers(level);
        if (participants.isEmpty() || votes.containsAll(participants) || !story.advance()) { finishStory(level); return; }
        syncStory();
        int tick = story.elapsed();
        if (story.scene() == 1 && (tick == 50 || tick == 92)) level.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 0.4f, 0.8f);
        if (story.scene() == 2 && tick == 60) level.playSound(null, blockPosition(), SoundEvents.CONDUIT_ACTIVATE, SoundSource.HOSTILE, 0.45f, 0.65f);
        if (story.scene() == 2 && tick == 80) { level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 0.7f, 0.65f); level.playSound(null, blockPosition(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 0.8f, 0.6f); }
    }
    /**
     * Runs combat only outside scenes. The order matters: leash check, phase change, an active
     * cast, target choice, movement, and last a new cast once the cooldown has run out.
     */
    @Override protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        if (!isAlive() || isRemoved() || isNoAi() || WelveniaSkills.isNecromancerSoldier(this) || story.scene() != 0) return;
        ensureHome();
        // If the boss is outside the area or more than 29 blocks from home, it drops the fight and
        // walks back, re-pathing every 10 ticks.
        if (!encounterArea(this) || position().distanceToSqr(home) > 29 * 29) {
            clearCast(); setTarget(null); setAggressive(false); cooldown = 24;
            if (--repathIn <= 0) { getNavigation().moveTo(home.x, home.y, home.z, 1); repathIn = 10; }
            return;
        }
        // The +0.001 lets the 55% clamp from internalHealthDamage reach the threshold despite
        // float rounding. The cradle is placed 1.25 blocks ahead of the boss.
        if (phase() == 1 && getHealth() <= getMaxHealth() * 0.55f + 0.001f) {
            placeCradle(position().add(WelveniaEremiaCombat.horizontal(getLookAngle()).scale(1.25))); entityData.set(PHASE, 2); clearCast(); cycle = 0; cooldown = 24;
            if (beginStory(level, 2, false)) return;
        }
        if (action() != 0) {
            var active = castTarget == null ? null : level.getPlayerByUUID(castTarget);
            // A cast continues only while its original target remains a valid combatant; otherwise
            // it is cancelled with a 28-tick cooldown.
            if (active instanceof ServerPlayer player && combatant(player)) { setTarget(player); setAggressive(true); getNavigation().stop(); advanceCast(level, actionTick() + 1); if (action() == 0) cooldown = WelveniaEremiaCombat.recovery(phase()); return; }
            clearCast(); setTarget(null); cooldown = 28; return;
        }
        var player = selectTarget(level); setTarget(player); if (player == null) { setAggressive(false); getNavigation().stop(); cooldown = Math.min(cooldown, 20); repathIn = 0;
            // After 200 ticks (10 s) without a target, a damaged boss is fully reset: full health,
            // phase 1, and the story restored with false, as on a load where no introduction was
            // recorded.
            if (++idleTicks >= 20 * 10 && getHealth() < getMaxHealth()) { setHealth(getMaxHealth()); entityData.set(PHASE, 1); story.restore(false); syncStory(); cycle = 0; idleTicks = 0; }
            return; }
        idleTicks = 0; setAggressive(true);
        // The introduction plays the first time a target comes within 29 blocks.
        if (!story.introSeen() && distanceToSqr(player) <= 29 * 29 && beginStory(level, 1, false)) return;
        face(player.position().subtract(position()));
        double distance = distanceToSqr(player); boolean visible = hasLineOfSight(player);
        // The boss chases when farther than 7 blocks or without line of sight, re-pathing every 10
        // ticks or when the path is done, and jumps when blocked on the ground.
        if (distance > 7 * 7 || !visible) { if (--repathIn <= 0 || getNavigation().isDone()) { getNavigation().moveTo(player, 1); repathIn = 10; if (horizontalCollision && onGround()) getJumpControl().jump(); } } else { getNavigation().stop(); repathIn = 0; }
        if (cooldown > 0) { cooldown--; return; }
        if (!visible || distance > 28 * 28) return;
        // The attack pattern comes from phase and cycle; cast 2 is swapped for cast 3 when the
        // target is more than 10 blocks away.
        int next = WelveniaEremiaCombat.next(phase(), cycle++); if (next == 2 && distance > 10 * 10) next = 3; startCast(player, next);
    }
    /**
     * Keeps the current target for up to 100 ticks (5 s) out of sight, then switches to the
     * nearest combatant in view, or null if there is none.
     */
    private ServerPlayer selectTarget(ServerLevel level) {
        if (getTarget() instanceof ServerPlayer player && combatant(player)) {
            if (hasLineOfSight(player)) { unseenTicks = 0; return player; }
            if (++unseenTicks <= 20 * 5) return player;
        }
        unseenTicks = 0;
        return level.players().stream().filter(player -> combatant(player) && hasLineOfSight(player)).min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
    }
    /**
     * Updates the boss bar each server tick. Its name shows rounded-up displayed health and the
     * phase, e.g. "3200 / 6400  II".
     */
    @Override public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        if (!isAlive() || isRemoved()) { bossEvent.removeAllPlayers(); return; }
        ensureHome();
        if (WelveniaSkills.isNecromancerSoldier(this)) { if (story.scene() != 0) finishStory(level); clearCast(); setTarget(null); bossEvent.removeAllPlayers(); return; }
        bossEvent.setProgress(Math.clamp(getHealth() / getMaxHealth(), 0.0f, 1.0f)); bossEvent.setName(Component.translatable("entity.welvenia.eremia").append("  " + (int) Math.ceil(encounterHealth()) + " / " + HEALTH + "  " + (phase() == 1 ? "I" : "II")));
        // Players are removed from the bar beyond 64 blocks but only added within 48, so a player
        // in between keeps whatever state they already had.
        for (var player : new ArrayList<>(bossEvent.getPlayers())) if (player.level() != level || !player.isAlive() || player.isSpectator() || !encounterArea(player) || distanceToSqr(player) > 64 * 64) bossEvent.removePlayer(player);
        for (var player : level.players()) if (player.isAlive() && !player.isSpectator() && encounterArea(player) && distanceToSqr(player) < 48 * 48) bossEvent.addPlayer(player);
        if (story.scene() != 0) { tickStory(level); return; }
        if (isNoAi()) { clearCast(); setTarget(null); setAggressive(false); }
    }
    /**
     * Rejects actions outside 1–6, invalid targets, casts during a scene, and casts 4 and 6 while
     * in phase 1.
     */
    void startCast(ServerPlayer player, int castAction) {
        if (castAction < 1 || castAction > 6 || !combatant(player) || story.scene() != 0) return;
        ensureHome();
        if (phase() == 1 && (castAction == 4 || castAction == 6)) return;
        origin = position(); direction = WelveniaEremiaCombat.horizontal(player.position().subtract(origin));
        // Cast 5 centres on the cradle; the others centre on the target's x and z at the boss's
        // own height.
        center = castAction == 5 ? cradlePosition() : new Vec3(player.getX(), origin.y, player.getZ()); castTarget = player.getUUID(); castPhase = phase();
        lastBeat = -1; castHits.clear(); restTicks.clear(); healedTicks.clear();
        var anchor = BlockPos.containing(origin); entityData.set(ANCHOR, anchor); entityData.set(OFFSET, origin.subtract(Vec3.atLowerCornerOf(anchor)).toVector3f());
        entityData.set(AIM, center.subtract(origin).toVector3f()); entityData.set(FORWARD, direction.toVector3f()); entityData.set(ACTION, castAction); entityData.set(TIME, 0);
        // The motion serial changes on every cast so clients can tell a repeated action apart;
        // after Integer.MAX_VALUE it wraps to 1, not to a negative value.
        entityData.set(SERIAL, getMotionSerial() == Integer.MAX_VALUE ? 1 : getMotionSerial() + 1); face(direction); getNavigation().stop(); setDeltaMovement(0, getDeltaMovement().y, 0);
        if (level() instanceof ServerLevel level) {
            for (var viewer : level.players()) if (combatant(viewer)) viewer.sendOverlayMessage(Component.translatable("combat.welvenia.eremia." + castAction));
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 0.75f, castAction == 1 ? 1.2f : 0.65f);
        }
    }
    /**
     * Cast 1 runs bless on every tick. Whenever beat returns a new non-negative value, castHits is
     * cleared so each player can be hit once per beat. The cast ends once the tick reaches its
     * duration.
     */
    private void advanceCast(ServerLevel level, int tick) {
        int current = action(); entityData.set(TIME, tick); face(direction); hold();
        if (current == 1) bless(level, tick); int beat = WelveniaEremiaCombat.beat(current, tick);
        if (beat >= 0) {
            if (lastBeat != beat) { lastBeat = beat; castHits.clear(); level.playSound(null, blockPosition(), current == 3 ? SoundEvents.TRIDENT_THROW.value() : SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 0.8f, current == 6 ? 0.55f : 0.9f); }
            release(level, current, tick);
        }
        if (tick >= WelveniaEremiaCombat.duration(current)) clearCast();
    }
    /**
     * Line of sight from 1.2 blocks above the source to 1 block above the player's feet, blocked
     * only by collidable blocks; fluids are ignored.
     */
    private boolean unobstructed(ServerPlayer player, Vec3 from) {
        return level().clip(new ClipContext(from.add(0, 1.2, 0), player.position().add(0, 1, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }
    /**
     * A player standing in a patch heals 1 every 10 ticks, at most 4 times per cast, gets a
     * warning at 20 ticks, and once REST_TICKS is reached is slowed and hurt once until castHits
     * is next cleared. Leaving a patch, or being blocked, resets the count.
     */
    private void bless(ServerLevel level, int tick) {
        if (!WelveniaEremiaCombat.patchesActive(tick)) return;
        for (var player : level.players()) {
            var id = player.getUUID(); if (!combatant(player) || WelveniaEremiaStoryNetwork.playerLocked(player) || !unobstructed(player, origin)) { restTicks.remove(id); continue; }
            if (WelveniaEremiaCombat.patchIndex(player.position(), center, direction) < 0) { restTicks.remove(id); continue; }
            int rested = restTicks.merge(id, 1, Integer::sum); if (rested % 10 == 0 && healedTicks.getOrDefault(id, 0) < 4) { player.heal(1); healedTicks.merge(id, 1, Integer::sum); }
            if (rested == 20) player.sendOverlayMessage(Component.translatable("combat.welvenia.eremia.rest_warning"));
            if (rested >= WelveniaEremiaCombat.REST_TICKS && castHits.add(id)) { player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 24, 3), this); player.hurtServer(level, damageSources().mobAttack(this), WelveniaEremiaCombat.damage(1)); player.sendOverlayMessage(Component.translatable("combat.welvenia.eremia.rest_bound")); }
        }
    }
    private void release(ServerLevel level, int current, int tick) {
        Vec3 source = current == 5 ? center : origin;
        // Knockback is applied only when hurtServer reports that damage landed: 0.16 horizontally
        // away from the source, plus 0.05 upward for cast 5.
        for (var player : level.players()) if (combatant(player) && !WelveniaEremiaStoryNetwork.playerLocked(player) && unobstructed(player, source) && WelveniaEremiaCombat.inside(current, player.position(), origin, center, direction, castPhase, tick) && castHits.add(player.getUUID()) && player.hurtServer(level, damageSources().mobAttack(this), WelveniaEremiaCombat.damage(current))) {
            var push = WelveniaEremiaCombat.horizontal(player.position().subtract(source)); player.push(push.x * 0.16, current == 5 ? 0.05 : 0, push.z * 0.16);
        }
    }
    /**
     * Ordinary damage is refused during any scene. A player's first hit on a boss whose
     * introduction has not played starts the introduction and is cancelled.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            if (story.scene() != 0) return false;
            if (!isNoAi() && !story.introSeen() && source.getEntity() instanceof ServerPlayer player && viewer(player) && beginStory(level, 1, false)) return false;
        }
        return super.hurtServer(level, source, amount);
    }
    /**
     * The cradle is saved as absolute coordinates; in phase 1 this is the boss's current position.
     */
    @Override protected void addAdditionalSaveData(ValueOutput output) { super.addAdditionalSaveData(output); output.putBoolean("EremiaIntroSeen", story.introSeen()); output.putInt("EremiaPhase", phase()); output.putBoolean("EremiaLootGiven", lootDone); var anchor = home == null ? position() : home; output.putDouble("EremiaHomeX", anchor.x); output.putDouble("EremiaHomeY", anchor.y); output.putDouble("EremiaHomeZ", anchor.z); var cradle = cradlePosition(); output.putDouble("EremiaCradleX", cradle.x); output.putDouble("EremiaCradleY", cradle.y); output.putDouble("EremiaCradleZ", cradle.z); }
    @Override protected void readAdditionalSaveData(ValueInput input) {
        // The introduction counts as seen if it was saved that way, or if the boss is already in
        // phase 2 or damaged, so a reload never replays it mid-fight.
        super.readAdditionalSaveData(input); entityData.set(PHASE, Math.clamp(input.getIntOr("EremiaPhase", 1), 1, 2)); story.restore(input.getBooleanOr("EremiaIntroSeen", false) || phase() == 2 || getHealth() < getMaxHealth()); lootDone = input.getBooleanOr("EremiaLootGiven", false);
        // A home that is missing or not finite falls back to the current position; in Stillmere it
        // is always recomputed from the layout.
        home = new Vec3(input.getDoubleOr("EremiaHomeX", getX()), input.getDoubleOr("EremiaHomeY", getY()), input.getDoubleOr("EremiaHomeZ", getZ())); if (!Double.isFinite(home.x) || !Double.isFinite(home.y) || !Double.isFinite(home.z)) home = position(); if (stillmere()) { home = null; ensureHome(); }
        var cradle = new Vec3(input.getDoubleOr("EremiaCradleX", home.x), input.getDoubleOr("EremiaCradleY", home.y), input.getDoubleOr("EremiaCradleZ", home.z));
        // A stored cradle that is not finite or lies more than 32 blocks from home is replaced by
        // home.
        if (!Double.isFinite(cradle.x) || !Double.isFinite(cradle.y) || !Double.isFinite(cradle.z) || cradle.distanceToSqr(home) > 32 * 32) cradle = home;
        placeCradle(cradle);
        // Scene and cast state is not saved, so after loading the boss starts out of any scene and
        // with no cast.
        participants.clear(); votes.clear(); departed.clear(); viewerPositions.clear(); clearCast(); setTarget(null); cooldown = 20; idleTicks = 0; unseenTicks = 0; repathIn = 0; cycle = 0; syncStory(); if (getHealth() <= 0) setNoGravity(false);
    }
    /**
     * lootDone is persisted, so the drop happens at most once per entity even if this is called
     * again.
     */
    @Override protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) { if (lootDone) return; lootDone = true; if (WelveniaSkills.isNecromancerSoldier(this)) return; super.dropCustomDeathLoot(level, source, killedByPlayer); if (level.getGameRules().get(GameRules.MOB_DROPS)) spawnAtLocation(level, new ItemStack(WelveniaEremiaContent.MERCY_SHARD.get())); }
    /**
     * Body yaw is captured before super.die and put back afterwards so the death scene keeps the
     * last facing. If scene 4 starts, the boss floats in place; otherwise the normal death
     * continues.
     */
    @Override public void die(DamageSource source) { if (dead || isRemoved()) return; float body = yBodyRot; super.die(source); if (!dead || isRemoved()) return; if (level() instanceof ServerLevel level) { if (story.scene() != 0) finishStory(level); clearCast(); setTarget(null); bossEvent.removeAllPlayers(); if (WelveniaSkills.isNecromancerSoldier(this)) return; setYRot(body); yBodyRot = body; yHeadRot = body; if (beginStory(level, 4, false)) { setNoGravity(true); setDeltaMovement(Vec3.ZERO); } } }
    @Override protected void tickDeath() {
        // Only the death scene replaces the normal death animation.
        if (story.scene() != 4) { super.tickDeath(); return; }
        deathTime++; hold(); setNoGravity(true); setDeltaMovement(Vec3.ZERO);
        if (!(level() instanceof ServerLevel level)) return;
        updateViewers(level); holdViewers(level); boolean running = story.advance(); syncStory();
        if (story.elapsed() == 64) level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 0.8f, 0.65f);
        // Ends the death scene when it finishes, when it has had no participants for 20 or more
        // ticks, or when every participant has voted to skip.
        if (!running || participants.isEmpty() && story.elapsed() >= 20 || !participants.isEmpty() && votes.containsAll(participants)) finishDefeat(level);
    }
    private void finishDefeat(ServerLevel level) { finishStory(level); setNoGravity(false); level.broadcastEntityEvent(this, (byte) 60); remove(RemovalReason.KILLED); }
    /**
     * Any removal stops a running scene for its clients and clears the boss bar before the entity
     * goes.
     */
    @Override public void remove(RemovalReason reason) { if (level() instanceof ServerLevel level && bossEvent != null) { if (story.scene() != 0) finishStory(level); bossEvent.removeAllPlayers(); } super.remove(reason); }
}
