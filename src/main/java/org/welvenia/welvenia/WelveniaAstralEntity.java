/*
 * Runs a two-phase boss that alternates between in-world story scenes and timed area attacks, and
 * keeps clients in step through synced entity data. Each server tick refreshes the boss bar, then
 * either advances the current scene or runs combat. Combat starts a cast through beginCast, counts
 * it up in tickBattle and lands hits through release. Dropping below 55% health moves to phase two
 * and starts scene 2. Death starts scene 4 through die, and tickDeath holds the body until
 * finishDefeat removes it. The participant, vote and departure sets are shared by every scene path
 * and are cleared whenever a scene starts or ends.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class WelveniaAstralEntity extends Monster {
    /**
     * The health scale shown to players and used by encounterHealth and the damage conversions,
     * separate from the MAX_HEALTH attribute of 1024.
     */
    public static final int HEALTH = 5400;
    public static final int EXPERIENCE = 6400;

    /**
     * Synced values that clients read to animate: the current action, ticks into it, a serial
     * bumped per cast, the phase, and the scene's id, tick and serial.
     */
    private static final EntityDataAccessor<Integer> ACTION = data();
    private static final EntityDataAccessor<Integer> TIME = data();
    private static final EntityDataAccessor<Integer> SERIAL = data();
    private static final EntityDataAccessor<Integer> PHASE = data();
    private static final EntityDataAccessor<Integer> SCENE = data();
    private static final EntityDataAccessor<Integer> SCENE_TIME = data();
    private static final EntityDataAccessor<Integer> SCENE_SERIAL = data();
    /**
     * The cast origin is split into a block position plus a small float offset so the float vector
     * stays precise far from the world origin.
     */
    private static final EntityDataAccessor<BlockPos> ANCHOR =
            SynchedEntityData.defineId(WelveniaAstralEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Vector3fc> OFFSET = vector();
    private static final EntityDataAccessor<Vector3fc> AIM = vector();
    private static final EntityDataAccessor<Vector3fc> FORWARD = vector();

    private final ServerBossEvent bossEvent = new ServerBossEvent(getUUID(),
            Component.translatable("entity.welvenia.astral_sentinel"), BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_10);
    /**
     * Scene state shared by the story and death paths; participants watch the scene, votes
     * collects skip requests, and departed keeps players who left from rejoining the same scene.
     */
    private final WelveniaAstralStory.Encounter story = new WelveniaAstralStory.Encounter();
    private final Set<UUID> participants = new HashSet<>();
    private final Set<UUID> votes = new HashSet<>();
    private final Set<UUID> departed = new HashSet<>();
    /**
     * Players already hit by the current cast, so each is damaged at most once per strike.
     */
    private final Set<UUID> castHits = new HashSet<>();
    /**
     * Cast geometry fixed at beginCast: start point, target point at the boss's height, and unit
     * horizontal direction.
     */
    private Vec3 origin = Vec3.ZERO;
    private Vec3 center = Vec3.ZERO;
    private Vec3 direction = new Vec3(0, 0, 1);

    /**
     * Spawn point set on the first server tick or loaded from save; it bounds targeting, chasing
     * and the charge.
     */
    private Vec3 home;
    private UUID castTarget;
    /**
     * Ticks left before the next cast; set to 40 after scenes and phase changes.
     */
    private int cooldown = 35;
    /**
     * Counts casts and is passed to WelveniaAstralCombat.next to pick the next action.
     */
    private int cycle;
    /**
     * Phase captured when the cast began, so a phase change mid-cast does not change its hit area.
     */
    private int castPhase = 1;
    /**
     * Stays set once loot has dropped, so a second dropCustomDeathLoot call drops nothing.
     */
    private boolean lootDone;
    /**
     * Registers one synced field of each serializer type; the order of these calls fixes the field
     * ids.
     */
    private static EntityDataAccessor<Integer> data(){return SynchedEntityData.defineId(WelveniaAstralEntity.class, EntityDataSerializers.INT);} private static EntityDataAccessor<Vector3fc> vector(){return SynchedEntityData.defineId(WelveniaAstralEntity.class, EntityDataSerializers.VECTOR3);}


    public WelveniaAstralEntity(EntityType<? extends Monster> type, Level level) {
        // Vanilla XP is zeroed; the reward is exposed separately through getRewardExp.
        super(type, level); setCanPickUpLoot(false); setPersistenceRequired(); xpReward = 0;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 1024).add(Attributes.ATTACK_DAMAGE, 32)
                .add(Attributes.ARMOR, 10).add(Attributes.MOVEMENT_SPEED, 0.24).add(Attributes.FOLLOW_RANGE, 42)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1).add(Attributes.STEP_HEIGHT, 1.1);
    }

    public static AttributeSupplier.Builder createAttributes() { return attributes(); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults are phase 1 and a forward vector of +Z, which match the matching server fields.
        super.defineSynchedData(builder); builder.define(ACTION, 0); builder.define(TIME, 0); builder.define(SERIAL, 0); builder.define(PHASE, 1); builder.define(SCENE, 0); builder.define(SCENE_TIME, 0); builder.define(SCENE_SERIAL, 0);
        builder.define(ANCHOR, BlockPos.ZERO); builder.define(OFFSET, new Vector3f()); builder.define(AIM, new Vector3f()); builder.define(FORWARD, new Vector3f(0, 0, 1));
    }

    @Override protected void registerGoals() { goalSelector.addGoal(0, new FloatGoal(this)); goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 32)); }
    @Override public boolean removeWhenFarAway(double distance) { return false; }
    public int getMotion() { return entityData.get(ACTION); } public int getMotionElapsed() { return entityData.get(TIME); } public int getMotionSerial() { return entityData.get(SERIAL); } public int getAstralPhase() { return entityData.get(PHASE); }
    public int getStoryScene() { return entityData.get(SCENE); } public int getStoryTick() { return entityData.get(SCENE_TIME); } public int getStorySerial() { return entityData.get(SCENE_SERIAL); }
    /**
     * Rebuilds the cast geometry on either side from the synced anchor, offset and aim vectors.
     */
    public Vec3 getCastOrigin() { return Vec3.atLowerCornerOf(entityData.get(ANCHOR)).add(new Vec3(entityData.get(OFFSET))); } public Vec3 getCastCenter() { return getCastOrigin().add(new Vec3(entityData.get(AIM))); } public Vec3 getCastDirection() { return new Vec3(entityData.get(FORWARD)); }
    public int phase() { return getAstralPhase(); } public int action() { return getMotion(); } public int actionTick() { return getMotionElapsed(); } public Vec3 actionOrigin() { return getCastOrigin(); } public Vec3 actionTarget() { return getCastCenter(); } public Vec3 actionDirection() { return getCastDirection(); }
    /**
     * Maps real health onto the 5400 scale: 512 of 1024 health shows as 2700.
     */
    public int getRewardExp() { return EXPERIENCE; } public float encounterHealth() { return getHealth() * HEALTH / getMaxHealth(); }
    public float encounterDamage(float amount) { return amount * HEALTH / getMaxHealth(); }
    /**
     * Converts scaled damage to real health. In phase one, unless the damage bypasses
     * invulnerability, it is capped so health cannot drop below 55% of max. With health 600 of
     * 1024 the floor is 563.2, so 540 scaled damage (102.4 real) is cut to 36.8, and phase two
     * always starts at the threshold.
     */
    public float internalHealthDamage(float amount, DamageSource source) { float scaled = amount * getMaxHealth() / HEALTH; return phase() == 1 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) ? Math.min(scaled, Math.max(0, getHealth() - getMaxHealth() * .55f)) : scaled; }
    /**
     * Yaw from atan2(-x, z): an offset of (0,0,1) gives 0 degrees and (1,0,0) gives -90, the same
     * on body and head so rendering does not lag.
     */
    private void face(Vec3 offset) { float yaw = (float) Math.toDegrees(Math.atan2(-offset.x, offset.z)); setYRot(yaw); yBodyRot = yaw; yHeadRot = yaw; }
    private void syncStory() { entityData.set(SCENE, story.scene()); entityData.set(SCENE_TIME, story.elapsed()); entityData.set(SCENE_SERIAL, story.serial()); }
    /**
     * A player is busy elsewhere if any other story network has locked them, or another astral
     * boss within 48 blocks counts them as a participant.
     */
    private boolean otherScene(ServerPlayer player) { return WelveniaWrathStoryNetwork.playerLocked(player) || WelveniaNerakhStoryNetwork.playerLocked(player) || WelveniaEremiaStoryNetwork.playerLocked(player) || WelveniaLucerinaStoryNetwork.playerLocked(player) || WelveniaLetheiaStoryNetwork.playerLocked(player) || WelveniaDemonBossStoryNetwork.playerLocked(player) || WelveniaPrideStoryNetwork.playerLocked(player) || WelveniaArteonStoryNetwork.playerLocked(player) || WelveniaEoranStoryNetwork.playerLocked(player) || WelveniaVaelithStoryNetwork.playerLocked(player) || WelveniaIveliaStoryNetwork.playerLocked(player) || !level().getEntitiesOfClass(WelveniaAstralEntity.class, player.getBoundingBox().inflate(48), entity -> entity != this && entity.isStoryParticipant(player)).isEmpty(); }
    /**
     * 1296 is 36 squared, so viewers must be within 36 blocks, visible, not departed and not
     * locked by another scene.
     */
    private boolean viewer(ServerPlayer player) { return player.level() == level() && player.isAlive() && !player.isSpectator() && !departed.contains(player.getUUID()) && distanceToSqr(player) <= 1296 && hasLineOfSight(player) && !otherScene(player); }
    /**
     * Targets are also not in creative mode and are within 42 blocks (1764) of home.
     */
    private boolean target(ServerPlayer player) { return viewer(player) && !player.isCreative() && (home == null || player.position().distanceToSqr(home) <= 1764); }
    private ServerPlayer nearestTarget(ServerLevel level) { return level.players().stream().filter(this::target).min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null); }

    /**
     * A player stays in the scene up to 48 blocks away (2304), wider than the 36 needed to join.
     * During scene 4 this still holds after death.
     */
    public boolean isStoryParticipant(ServerPlayer player) { return !isRemoved() && (isAlive() || dead && story.scene() == 4) && WelveniaAstralStory.blocking(story.scene()) && participants.contains(player.getUUID()) && player.level() == level() && player.isAlive() && !player.isSpectator() && distanceToSqr(player) <= 2304; }
    /**
     * A player who comes into view during a blocking scene joins it at once and is sent the scene.
     */
    @Override public void startSeenByPlayer(ServerPlayer player) { super.startSeenByPlayer(player); if (isAlive()) bossEvent.addPlayer(player); if (WelveniaAstralStory.blocking(story.scene()) && viewer(player) && participants.add(player.getUUID())) WelveniaAstralStoryNetwork.send(this, player); }
    @Override public void stopSeenByPlayer(ServerPlayer player) { super.stopSeenByPlayer(player); bossEvent.removePlayer(player); }
    private void clearCast() { entityData.set(ACTION, 0); entityData.set(TIME, 0); castHits.clear(); castTarget = null; getNavigation().stop(); }
    /**
     * Refuses for necromancer soldiers, when no one can watch, or when the encounter will not
     * start the scene. Otherwise it cancels any cast, replaces the participant set with the
     * current viewers, resets the cooldown to 40, turns to the first viewer except in the death
     * scene, and syncs before sending so the clients get the new scene values.
     */
    private boolean beginStory(ServerLevel level, int scene, boolean force) { if (WelveniaSkills.isNecromancerSoldier(this)) return false; List<ServerPlayer> viewers = level.players().stream().filter(this::viewer).toList(); if (viewers.isEmpty() || !story.start(scene, force)) return false; clearCast(); participants.clear(); votes.clear(); departed.clear(); cooldown = 35 + 5; for (ServerPlayer player : viewers) participants.add(player.getUUID()); if (scene != 4) face(viewers.get(0).position().subtract(position())); syncStory(); for (ServerPlayer player : viewers) WelveniaAstralStoryNetwork.send(this, player); level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, .8f, scene == 2 ? .5f : .7f); return true; }
    public void beginIntroduction(ServerPlayer player) { if (level() instanceof ServerLevel level && !story.introSeen() && viewer(player)) beginStory(level, 1, false); }
    /**
     * Stops the scene for participants who are still online, then clears all scene sets so the
     * next scene starts empty.
     */
    private void finishStory(ServerLevel level) { for (UUID uuid : participants) { ServerPlayer player = level.getServer().getPlayerList().getPlayer(uuid); if (player != null) WelveniaAstralStoryNetwork.stop(this, player); } story.finish(); syncStory(); participants.clear(); votes.clear(); departed.clear(); cooldown = 35 + 5; }
    /**
     * Drops participants who logged out, changed level, died, went spectator or moved past 48
     * blocks. They are marked departed, their vote is removed and their scene is stopped, and then
     * newly eligible viewers are added.
     */
    private void updateViewers(ServerLevel level) { participants.removeIf(uuid -> { ServerPlayer player = level.getServer().getPlayerList().getPlayer(uuid); boolean gone = player == null || player.level() != level || !player.isAlive() || player.isSpectator() || distanceToSqr(player) > 2304; if (gone) { departed.add(uuid); votes.remove(uuid); if (player != null) WelveniaAstralStoryNetwork.stop(this, player); } return gone; }); for (ServerPlayer player : level.players()) if (viewer(player) && participants.add(player.getUUID())) WelveniaAstralStoryNetwork.send(this, player); }
    /**
     * The serial check ignores votes meant for an earlier scene. A skip needs every participant;
     * during the death scene it ends the defeat instead of only the story.
     */
    public void voteToSkipStory(ServerPlayer player, int serial) { if (serial != story.serial() || !isStoryParticipant(player)) return; votes.add(player.getUUID()); if (votes.containsAll(participants) && level() instanceof ServerLevel level) { if (dead && story.scene() == 4) finishDefeat(level); else finishStory(level); } }
    /**
     * Freezes horizontal motion and pins head and body to the current yaw while a scene plays.
     */
    private void hold() { getNavigation().stop(); setDeltaMovement(0, getDeltaMovement().y, 0); yBodyRot = getYRot(); yHeadRot = getYRot(); setXRot(0); }
    /**
     * The scene ends early when everyone leaves or votes, or when advance reports it is over.
     */
    private void tickStory(ServerLevel level) { hold(); updateViewers(level); if (participants.isEmpty() || votes.containsAll(participants) || !story.advance()) { finishStory(level); return; } syncStory(); }

    @Override public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level) || WelveniaSkills.isNecromancerSoldier(this)) return;
        // A dead or removed boss only clears its bar; tickDeath handles the death scene.
        if (!isAlive() || isRemoved()) { bossEvent.removeAllPlayers(); return; }
        if (home == null) home = position();
        // The clamp keeps the bar in range even if health briefly exceeds max.
        bossEvent.setProgress(Math.clamp(getHealth() / getMaxHealth(), 0, 1));
        bossEvent.setName(Component.translatable("entity.welvenia.astral_sentinel").append("  " + (int) Math.ceil(encounterHealth()) + " / " + HEALTH + "  " + (phase() == 1 ? "I" : "II")));
        // Players leave the bar beyond 52 blocks but join it within 44, so the gap stops flicker
        // at the edge. The copy avoids changing the set while iterating.
        for (ServerPlayer player : new ArrayList<>(bossEvent.getPlayers())) if (player.level() != level || !player.isAlive() || player.isSpectator() || distanceToSqr(player) > 2704) bossEvent.removePlayer(player);
        for (ServerPlayer player : level.players()) if (player.isAlive() && !player.isSpectator() && distanceToSqr(player) < 1936) bossEvent.addPlayer(player);
        // While a scene blocks, no combat runs at all.
        if (WelveniaAstralStory.blocking(story.scene())) {
            tickStory(level);
            return;
        }
        tickBattle(level);
    }

    private void tickBattle(ServerLevel level) {
        // The 0.001 margin catches health that the phase-one cap set to exactly 55% after float
        // rounding. If scene 2 cannot start, combat goes on in phase two this same tick.
        if (phase() == 1 && getHealth() <= getMaxHealth() * .55f + .001f) { entityData.set(PHASE, 2); cycle = 0; clearCast(); cooldown = 35 + 5; if (beginStory(level, 2, false)) return; }
        ServerPlayer target = nearestTarget(level); setTarget(target);
        // The first time a target appears, the introduction plays before any attack.
        if (!story.introSeen() && !isNoAi() && target != null && beginStory(level, 1, false)) return;
        if (action() != 0) {
            // A cast is cancelled if its original target has left or is no longer valid.
            if (!(level.getPlayerByUUID(castTarget) instanceof ServerPlayer caster) || !target(caster)) { clearCast(); cooldown = 35; return; }
            getNavigation().stop(); face(direction); int action = action(); int elapsed = actionTick() + 1; entityData.set(TIME, elapsed);
            // Action 4 charges during ticks 36 to 51, placed each tick from the saved origin
            // rather than by motion. It aborts on a collision or if the next spot is more than 30
            // blocks (900) from home.
            if (action == 4 && elapsed >= 36 && elapsed <= 46 + 5) { Vec3 next = origin.add(direction.scale(WelveniaAstralCombat.chargeDistance(elapsed))); AABB box = getBoundingBox().move(next.subtract(position())); if (home != null && next.distanceToSqr(home) > 900 || !level.noCollision(this, box)) { clearCast(); cooldown = 35 + 5; return; } setPos(next); setDeltaMovement(Vec3.ZERO); }
            // Action 6 clears the hit set before each strike, so the same player can be hit again
            // by each pulse.
            if (WelveniaAstralCombat.strike(action, elapsed)) { if (action == 6) castHits.clear(); release(level, action, elapsed); }
            if (elapsed >= WelveniaAstralCombat.duration(action)) { clearCast(); cooldown = WelveniaAstralCombat.recovery(phase()); }
            return;
        }
        if (target == null || isNoAi()) { getNavigation().stop(); setAggressive(false); return; }
        setAggressive(true); face(target.position().subtract(position()));
        // Stops within 22 blocks of the target or at 26 blocks from home, otherwise walks toward
        // the target at 0.8 speed.
        if (distanceToSqr(target) <= 484 || position().distanceToSqr(home) >= 676) getNavigation().stop(); else getNavigation().moveTo(target, .8);
        if (cooldown > 0) { cooldown--; return; }
        // Casts start only within 30 blocks; cycle advances only when a cast is chosen.
        if (distanceToSqr(target) <= 900) beginCast(target, WelveniaAstralCombat.next(phase(), cycle++));
    }

    private void beginCast(ServerPlayer target, int action) {
        // Only actions 1 to 6 are valid; anything else leaves the boss idle.
        if (action < 1 || action > 6) return;
        origin = position(); center = new Vec3(target.getX(), getY(), target.getZ()); direction = WelveniaAstralCombat.horizontal(center.subtract(origin)); castTarget = target.getUUID(); castPhase = phase(); castHits.clear();
        BlockPos anchor = BlockPos.containing(origin);
        entityData.set(ANCHOR, anchor); entityData.set(OFFSET, origin.subtract(Vec3.atLowerCornerOf(anchor)).toVector3f()); entityData.set(AIM, center.subtract(origin).toVector3f()); entityData.set(FORWARD, direction.toVector3f());
        // The serial wraps from Integer.MAX_VALUE to 1, so it stays positive and a new cast always
        // changes the value.
        entityData.set(ACTION, action); entityData.set(TIME, 0); entityData.set(SERIAL, getMotionSerial() == Integer.MAX_VALUE ? 1 : getMotionSerial() + 1); face(direction); getNavigation().stop();
        // Every valid target sees the action's translated name in the overlay.
        if (level() instanceof ServerLevel level) { level.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, .55f, .7f); for (ServerPlayer player : level.players()) if (target(player)) player.sendOverlayMessage(Component.translatable("combat.welvenia.astral." + action)); }
    }

    /**
     * Traces from one block above the cast origin to one block above the target, so blocks between
     * them stop the hit.
     */
    private boolean unobstructed(ServerPlayer target) { Vec3 eye = origin.add(0, 1, 0); Vec3 mark = target.position().add(0, 1, 0); return level().clip(new ClipContext(eye, mark, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS; }
    /**
     * Plays the swing sound on the release tick, and also at tick 86 for action 6. Damage needs a
     * valid, unlocked, unobstructed target inside the action's area who is not yet in castHits.
     * Knockback (0.30 horizontal, 0.08 up) and action 3's 40-tick Slowness apply only if the hit
     * landed.
     */
    private void release(ServerLevel level, int action, int elapsed) { if (elapsed == WelveniaAstralCombat.release(action) || action == 6 && elapsed == 86) level.playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, .9f, action == 6 ? .5f : .8f); for (ServerPlayer target : level.players()) if (target(target) && !WelveniaWrathStoryNetwork.playerLocked(target) && !WelveniaNerakhStoryNetwork.playerLocked(target) && !WelveniaEremiaStoryNetwork.playerLocked(target) && !WelveniaAstralStoryNetwork.playerLocked(target) && unobstructed(target) && WelveniaAstralCombat.inside(action, target.position(), origin, center, direction, castPhase, elapsed) && castHits.add(target.getUUID()) && target.hurtServer(level, damageSources().mobAttack(this), WelveniaAstralCombat.damage(action))) { Vec3 push = WelveniaAstralCombat.horizontal(target.position().subtract(position())); target.push(push.x * .30, .08, push.z * .30); if (action == 3) target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0), this); } }
    /**
     * Damage that bypasses invulnerability always passes. Otherwise hits during a scene are
     * ignored, and the first hit from a viewing player starts the introduction and is cancelled.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) { if (WelveniaAstralStory.blocking(story.scene())) return false; if (!story.introSeen() && source.getEntity() instanceof ServerPlayer player && viewer(player) && beginStory(level, 1, false)) return false; } return super.hurtServer(level, source, amount); }
    /**
     * Home falls back to the current position if the first tick has not set it yet.
     */
    @Override protected void addAdditionalSaveData(ValueOutput output) { super.addAdditionalSaveData(output); output.putBoolean("AstralIntroSeen", story.introSeen()); output.putInt("AstralPhase", phase()); output.putBoolean("AstralLootGiven", lootDone); Vec3 spot = home == null ? position() : home; output.putDouble("AstralHomeX", spot.x); output.putDouble("AstralHomeY", spot.y); output.putDouble("AstralHomeZ", spot.z); }
    /**
     * The intro counts as seen if saved so, or if the boss is in phase two or hurt. Non-finite
     * home coordinates fall back to the current position. All scene and cast state is reset, so
     * loading never resumes mid-scene.
     */
    @Override protected void readAdditionalSaveData(ValueInput input) { super.readAdditionalSaveData(input); entityData.set(PHASE, Math.clamp(input.getIntOr("AstralPhase", 1), 1, 2)); story.restore(input.getBooleanOr("AstralIntroSeen", false) || phase() == 2 || getHealth() < getMaxHealth()); lootDone = input.getBooleanOr("AstralLootGiven", false); home = new Vec3(input.getDoubleOr("AstralHomeX", getX()), input.getDoubleOr("AstralHomeY", getY()), input.getDoubleOr("AstralHomeZ", getZ())); if (!Double.isFinite(home.x) || !Double.isFinite(home.y) || !Double.isFinite(home.z)) home = position(); participants.clear(); votes.clear(); departed.clear(); clearCast(); syncStory(); cooldown = 35 + 5; cycle = 0; if (getHealth() <= 0) setNoGravity(false); }
    /**
     * Necromancer soldiers drop nothing. The core item also obeys the mob-drops game rule.
     */
    @Override protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean bKilledByPlayer) { if (lootDone) return; lootDone = true; if (!WelveniaSkills.isNecromancerSoldier(this)) { super.dropCustomDeathLoot(level, source, bKilledByPlayer); if (level.getGameRules().get(GameRules.MOB_DROPS)) spawnAtLocation(level, new ItemStack(WelveniaAstralContent.CORE.get())); } }
    /**
     * The body yaw is saved before super.die and restored afterward. The corpse snaps onto the
     * first block within 20 below, 0.01 above it. If the death scene starts, gravity is turned off
     * so the body hangs in place while it plays.
     */
    @Override public void die(DamageSource source) { if (dead || isRemoved()) return; float lockedBodyRotation = yBodyRot; super.die(source); if (!dead || isRemoved() || !(level() instanceof ServerLevel level)) return; if (WelveniaAstralStory.blocking(story.scene())) finishStory(level); clearCast(); setTarget(null); bossEvent.removeAllPlayers(); if (WelveniaSkills.isNecromancerSoldier(this)) return; Vec3 above = position().add(0, .3, 0); BlockHitResult hit = level.clip(new ClipContext(above, above.add(0, -20, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)); if (hit.getType() != HitResult.Type.MISS) setPos(getX(), hit.getLocation().y + .01, getZ()); setYRot(lockedBodyRotation); yBodyRot = lockedBodyRotation; yHeadRot = lockedBodyRotation; if (beginStory(level, 4, false)) { setNoGravity(true); setDeltaMovement(Vec3.ZERO); } }
    /**
     * Outside scene 4 the usual death runs. Otherwise deathTime keeps counting while the scene
     * advances, a break sound plays at tick 66, and defeat ends when the scene finishes, all
     * participants vote, or nobody has watched by tick 20.
     */
    @Override protected void tickDeath() { if (getStoryScene() != 4) { super.tickDeath(); return; } deathTime++; hold(); setNoGravity(true); setDeltaMovement(Vec3.ZERO); if (!(level() instanceof ServerLevel level)) return; updateViewers(level); boolean running = story.advance(); syncStory(); if (story.elapsed() == 42 + 24) level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE, .8f, .5f); if (!running || participants.isEmpty() && story.elapsed() >= 20 || !participants.isEmpty() && votes.containsAll(participants)) finishDefeat(level); }
    /**
     * Restores gravity and broadcasts the entity event before removal, since the body is gone
     * afterward.
     */
    private void finishDefeat(ServerLevel level) { finishStory(level); setNoGravity(false); level.broadcastEntityEvent(this, (byte) 60); remove(RemovalReason.KILLED); }
    /**
     * Any blocking scene is closed and the bar emptied on every removal path, so clients are not
     * left locked in a scene.
     */
    @Override public void remove(RemovalReason reason) { if (level() instanceof ServerLevel level && bossEvent != null) { if (WelveniaAstralStory.blocking(story.scene())) finishStory(level); bossEvent.removeAllPlayers(); } super.remove(reason); }
}
