/*
 * A boss monster whose server logic alternates between scripted story scenes and a cast-driven
 * fight. A scene (1 on first contact, 2 on the phase change, 4 on death) freezes the boss and
 * every participating player and mirrors the Encounter's progress into synced data. It ends when
 * the Encounter stops advancing, everyone leaves, or all participants vote to skip. Outside
 * scenes, customServerAiStep leashes the boss to home, picks a target, chases it and, after a
 * cooldown, starts a cast that advanceCast steps once per tick until its duration ends. Health is
 * kept on the attribute scale internally and shown on the nominal HEALTH scale.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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

public final class WelveniaNerakhEntity extends Monster {
	/**
	 * Nominal scale for displayed and incoming damage; the real maximum is the 1024 attribute, so
	 * 512 internal health shows as 3700.
	 */
	public static final int HEALTH = 7400;
	public static final int EXPERIENCE = 7800;

	/**
	 * ACTION is the running cast (0 when idle), TIME its tick, and SERIAL changes on every cast so
	 * a repeat of the same action still differs.
	 */
	private static final EntityDataAccessor<Integer> ACTION = data();
	private static final EntityDataAccessor<Integer> TIME = data();
	private static final EntityDataAccessor<Integer> SERIAL = data();
	private static final EntityDataAccessor<Integer> PHASE = data();
	private static final EntityDataAccessor<Integer> SCENE = data();
	private static final EntityDataAccessor<Integer> SCENE_TIME = data();
	private static final EntityDataAccessor<Integer> SCENE_SERIAL = data();
	/**
	 * The cast origin is synced as a block position plus a float offset inside it, which keeps the
	 * float vector small wherever the boss stands.
	 */
	private static final EntityDataAccessor<BlockPos> ANCHOR = SynchedEntityData.defineId(WelveniaNerakhEntity.class, EntityDataSerializers.BLOCK_POS);
	private static final EntityDataAccessor<Vector3fc> OFFSET = vector();
	private static final EntityDataAccessor<Vector3fc> AIM = vector();
	private static final EntityDataAccessor<Vector3fc> FORWARD = vector();

	private final ServerBossEvent bossEvent = new ServerBossEvent(
		getUUID(),
		Component.translatable("entity.welvenia.nerakh"),
		BossEvent.BossBarColor.BLUE,
		BossEvent.BossBarOverlay.NOTCHED_10
	);
	/**
	 * Holds the current scene, its elapsed ticks and serial, and whether the introduction has been
	 * seen.
	 */
	private final WelveniaNerakhStory.Encounter story = new WelveniaNerakhStory.Encounter();
	/**
	 * participants are the players in the current scene, votes those who asked to skip it, and
	 * departed those who left and may not rejoin it.
	 */
	private final Set<UUID> participants = new HashSet<>();
	private final Set<UUID> votes = new HashSet<>();
	private final Set<UUID> departed = new HashSet<>();
	/**
	 * Players already hit during the current beat, cleared whenever a new beat starts.
	 */
	private final Set<UUID> castHits = new HashSet<>();
	/**
	 * Position each participant is held at for the rest of the scene.
	 */
	private final Map<UUID, Vec3> viewerPositions = new HashMap<>();
	/**
	 * origin, center and direction are captured in startCast and stay fixed for the whole cast.
	 */
	private Vec3 origin = Vec3.ZERO;
	private Vec3 center = Vec3.ZERO;
	private Vec3 direction = new Vec3(0.0, 0.0, 1.0);
	/**
	 * Leash point, set on first use or restored from save; combat range, leashing and breach
	 * travel are all measured from it.
	 */
	private Vec3 home;
	private UUID castTarget;
	/**
	 * Phase at cast start, passed to the hit test in place of the live phase.
	 */
	private int castPhase = 1;
	private int lastBeat = -1;
	/**
	 * Ticks left before the next cast may start.
	 */
	private int cooldown = 20;
	/**
	 * Position in the cast sequence given to WelveniaNerakhCombat.next, reset to 0 on phase
	 * change, reset and load.
	 */
	private int cycle;
	private int repathIn;
	private int unseenTicks;
	/**
	 * Ticks without a target; at 200 a wounded boss fully resets.
	 */
	private int idleTicks;
	/**
	 * Persisted so death loot drops at most once.
	 */
	private boolean lootDone;

	private static EntityDataAccessor<Integer> data() {
		return SynchedEntityData.defineId(WelveniaNerakhEntity.class, EntityDataSerializers.INT);
	}

	private static EntityDataAccessor<Vector3fc> vector() {
		return SynchedEntityData.defineId(WelveniaNerakhEntity.class, EntityDataSerializers.VECTOR3);
	}

	public WelveniaNerakhEntity(EntityType<? extends Monster> type, Level level) {
		super(type, level);
		setCanPickUpLoot(false);
		setPersistenceRequired();
		xpReward = 0;
	}

	/**
	 * The real maximum health is 1024; all player-facing numbers are rescaled to HEALTH through
	 * encounterHealth and encounterDamage.
	 */
	public static AttributeSupplier.Builder attributes() {
		return Monster.createMonsterAttributes()
			.add(Attributes.MAX_HEALTH, 1024.0)
			.add(Attributes.ATTACK_DAMAGE, 34.0)
			.add(Attributes.ARMOR, 10.0)
			.add(Attributes.MOVEMENT_SPEED, 0.245)
			.add(Attributes.FOLLOW_RANGE, 64.0)
			.add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
			.add(Attributes.STEP_HEIGHT, 1.1);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return attributes();
	}

	/**
	 * Defaults match an idle boss: no cast, phase 1, forward along +Z like the direction field.
	 */
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(ACTION, 0);
		builder.define(TIME, 0);
		builder.define(SERIAL, 0);
		builder.define(PHASE, 1);
		builder.define(SCENE, 0);
		builder.define(SCENE_TIME, 0);
		builder.define(SCENE_SERIAL, 0);
		builder.define(ANCHOR, BlockPos.ZERO);
		builder.define(OFFSET, new Vector3f());
		builder.define(AIM, new Vector3f());
		builder.define(FORWARD, new Vector3f(0.0F, 0.0F, 1.0F));
	}

	@Override
	protected void registerGoals() {
		// Floating is the only goal; all movement and targeting come from customServerAiStep.
		goalSelector.addGoal(0, new FloatGoal(this));
	}

	@Override
	public boolean removeWhenFarAway(double distance) {
		return false;
	}

	public int action() {
		return entityData.get(ACTION);
	}

	public int actionTick() {
		return entityData.get(TIME);
	}

	public int getMotionSerial() {
		return entityData.get(SERIAL);
	}

	public int phase() {
		return entityData.get(PHASE);
	}

	public int getStoryScene() {
		return entityData.get(SCENE);
	}

	public int getStoryTick() {
		return entityData.get(SCENE_TIME);
	}

	public int getStorySerial() {
		return entityData.get(SCENE_SERIAL);
	}

	public Vec3 actionOrigin() {
		// Rebuilds the cast origin from the synced anchor block and offset; actionTarget adds the
		// AIM vector to it.
		return Vec3.atLowerCornerOf(entityData.get(ANCHOR)).add(new Vec3(entityData.get(OFFSET)));
	}

	public Vec3 actionTarget() {
		return actionOrigin().add(new Vec3(entityData.get(AIM)));
	}

	public Vec3 actionDirection() {
		return new Vec3(entityData.get(FORWARD));
	}

	public int getRewardExp() {
		return EXPERIENCE;
	}

	// Health as shown to players, scaled to the encounter's nominal HEALTH.
	public float encounterHealth() {
		return getHealth() * HEALTH / getMaxHealth();
	}

	public float encounterDamage(float health) {
		// Converts internal health to the nominal scale, for example 10.24 becomes 74.
		return health * HEALTH / getMaxHealth();
	}

	// In phase one, ordinary damage cannot take health below 55% of the maximum.
	public float internalHealthDamage(float amount, DamageSource source) {
		// Example: 740 nominal becomes 102.4 internal; at 600 of 1024 in phase one the floor is
		// 563.2, so only 36.8 is applied.
		float scaled = amount * getMaxHealth() / HEALTH;
		return phase() == 1 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
			? Math.min(scaled, Math.max(0.0F, getHealth() - getMaxHealth() * 0.55F))
			: scaled;
	}

	private void face(Vec3 direction) {
		// Yaw from atan2(-x, z): (0,0,1) gives 0 degrees and (1,0,0) gives -90; body and head
		// follow and pitch is levelled.
		float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
		setYRot(yaw);
		yBodyRot = yaw;
		yHeadRot = yaw;
		setXRot(0.0F);
	}

	private void ensureHome() {
		if (home == null) {
			// The first caller pins home to the current position; later calls leave it unchanged.
			home = position();
		}
	}

	private void syncStory() {
		entityData.set(SCENE, story.scene());
		entityData.set(SCENE_TIME, story.elapsed());
		entityData.set(SCENE_SERIAL, story.serial());
	}

	/**
	 * A player already locked by any other story, or taking part in another Nerakh scene within 48
	 * blocks, cannot join this one.
	 */
	private boolean otherScene(ServerPlayer player) {
		return WelveniaAstralStoryNetwork.playerLocked(player)
			|| WelveniaLucerinaStoryNetwork.playerLocked(player)
			|| WelveniaLetheiaStoryNetwork.playerLocked(player)
			|| WelveniaDemonBossStoryNetwork.playerLocked(player)
			|| WelveniaPrideStoryNetwork.playerLocked(player)
			|| WelveniaArteonStoryNetwork.playerLocked(player)
			|| WelveniaEoranStoryNetwork.playerLocked(player)
			|| WelveniaVaelithStoryNetwork.playerLocked(player)
			|| WelveniaIveliaStoryNetwork.playerLocked(player)
			|| WelveniaWrathStoryNetwork.playerLocked(player)
			|| !level().getEntitiesOfClass(WelveniaNerakhEntity.class, player.getBoundingBox().inflate(48.0),
				boss -> boss != this && boss.isStoryParticipant(player)).isEmpty();
	}

	private boolean viewer(ServerPlayer player) {
		// 2304 is 48 squared; players who left this scene stay excluded until the sets are
		// cleared.
		return player.level() == level() && player.isAlive() && !player.isSpectator()
			&& !departed.contains(player.getUUID()) && distanceToSqr(player) <= 2304.0
			&& !otherScene(player);
	}

	private boolean combatant(ServerPlayer player) {
		ensureHome();
		// Fighting needs the player within 64 blocks of the boss (4096) and within 40 blocks of
		// home (1600); creative players are ignored.
		return player.level() == level() && player.isAlive() && !player.isCreative() && !player.isSpectator()
			&& !otherScene(player) && distanceToSqr(player) <= 4096.0
			&& player.position().distanceToSqr(home) <= 1600.0;
	}

	public boolean isStoryParticipant(ServerPlayer player) {
		// A dead boss still counts only during scene 4, the defeat scene, so players stay held
		// while it plays.
		return !isRemoved() && (isAlive() || dead && story.scene() == 4)
			&& WelveniaNerakhStory.blocking(story.scene()) && participants.contains(player.getUUID())
			&& player.level() == level() && player.isAlive() && !player.isSpectator()
			&& distanceToSqr(player) <= 2304.0;
	}

	@Override
	public void startSeenByPlayer(ServerPlayer player) {
		super.startSeenByPlayer(player);
		if (isAlive()) {
			bossEvent.addPlayer(player);
		}
		// A player who comes into view during a blocking scene joins it and is held where they
		// stood.
		if (WelveniaNerakhStory.blocking(story.scene()) && viewer(player) && participants.add(player.getUUID())) {
			viewerPositions.put(player.getUUID(), player.position());
			WelveniaNerakhStoryNetwork.send(this, player);
		}
	}

	@Override
	public void stopSeenByPlayer(ServerPlayer player) {
		super.stopSeenByPlayer(player);
		bossEvent.removePlayer(player);
	}

	/**
	 * ACTION 0 is the idle marker customServerAiStep checks; lastBeat -1 lets the first beat of
	 * the next cast register.
	 */
	void clearCast() {
		entityData.set(ACTION, 0);
		entityData.set(TIME, 0);
		castHits.clear();
		castTarget = null;
		lastBeat = -1;
		getNavigation().stop();
	}

	private boolean beginStory(ServerLevel level, int scene, boolean keepPhase) {
		// Returns false without touching state when no player qualifies or the Encounter refuses
		// the scene.
		if (WelveniaSkills.isNecromancerSoldier(this)) {
			return false;
		}
		List<ServerPlayer> started = level.players().stream().filter(this::viewer).toList();
		if (started.isEmpty() || !story.start(scene, keepPhase)) {
			return false;
		}
		clearCast();
		getNavigation().stop();
		setTarget(null);
		setAggressive(false);
		participants.clear();
		votes.clear();
		departed.clear();
		viewerPositions.clear();
		for (ServerPlayer player : started) {
			participants.add(player.getUUID());
			viewerPositions.put(player.getUUID(), player.position());
		}
		// The introduction turns the boss toward the first qualifying player.
		if (scene == 1) {
			face(started.getFirst().position().subtract(position()));
		}
		// Synced data is updated before any player is sent the scene.
		syncStory();
		for (ServerPlayer player : started) {
			WelveniaNerakhStoryNetwork.send(this, player);
		}
		if (scene == 1) {
			level.playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_STEP, SoundSource.HOSTILE, 1.1F, 0.5F);
		}
		return true;
	}

	public void beginIntroduction(ServerPlayer player) {
		// Only runs while the introduction is unseen.
		if (level() instanceof ServerLevel level && !story.introSeen() && viewer(player))
			beginStory(level, 1, false);
	}

	private void finishStory(ServerLevel level) {
		// Participants still online are released before the sets are cleared; offline ones are
		// skipped.
		for (UUID player : participants) {
			ServerPlayer viewer = level.getServer().getPlayerList().getPlayer(player);
			if (viewer != null)
				WelveniaNerakhStoryNetwork.stop(this, viewer);
		}
		story.finish();
		syncStory();
		participants.clear();
		votes.clear();
		departed.clear();
		viewerPositions.clear();
		// Gives a short pause after any scene before the boss can cast.
		cooldown = 24;
		unseenTicks = 0;
		repathIn = 0;
	}

	private void updateViewers(ServerLevel level) {
		// Drops players who logged out, changed level, died, became spectators or went beyond 48
		// blocks, marking them departed so they cannot rejoin this scene.
		participants.removeIf(id -> {
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
			boolean gone = player == null || player.level() != level || !player.isAlive()
				|| player.isSpectator() || distanceToSqr(player) > 2304.0;
			if (gone) {
				departed.add(id);
				votes.remove(id);
				viewerPositions.remove(id);
				if (player != null)
					WelveniaNerakhStoryNetwork.stop(this, player);
			}
			return gone;
		});
		// Newcomers who qualify join the running scene at their current position.
		for (ServerPlayer player : level.players()) {
			if (viewer(player) && participants.add(player.getUUID())) {
				viewerPositions.put(player.getUUID(), player.position());
				WelveniaNerakhStoryNetwork.send(this, player);
			}
		}
	}

	public void voteToSkipStory(ServerPlayer player, int serial) {
		// A vote carrying an old serial is ignored, so it cannot skip a later scene.
		if (serial != story.serial() || !isStoryParticipant(player))
			return;
		votes.add(player.getUUID());
		// The scene ends only once every current participant has voted.
		if (!votes.containsAll(participants) || !(level() instanceof ServerLevel level))
			return;
		// During the defeat scene skipping also removes the boss; otherwise the fight resumes.
		if (dead && story.scene() == 4)
			finishDefeat(level);
		else
			finishStory(level);
	}

	private void holdViewers(ServerLevel level) {
		for (UUID id : participants) {
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
			Vec3 position = viewerPositions.get(id);
			if (player == null || position == null || !isStoryParticipant(player))
				continue;
			player.setDeltaMovement(Vec3.ZERO);
			// 0.01 is 0.1 blocks squared; only a player moved beyond that is teleported back,
			// keeping their view rotation.
			if (player.position().distanceToSqr(position) > 0.01)
				player.teleportTo(level, position.x, position.y, position.z, Set.of(), player.getYRot(), player.getXRot(), true);
		}
	}

	private void hold() {
		getNavigation().stop();
		// Vertical velocity is kept so gravity still applies while held.
		setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
		yBodyRot = getYRot();
		yHeadRot = getYRot();
		setXRot(0.0F);
	}

	private void tickStory(ServerLevel level) {
		hold();
		updateViewers(level);
		holdViewers(level);
		// The scene ends when nobody is left, everyone voted, or the Encounter reports no further
		// ticks.
		if (participants.isEmpty() || votes.containsAll(participants) || !story.advance()) {
			finishStory(level);
			return;
		}
		syncStory();
		int elapsed = story.elapsed();
		// Sounds are tied to fixed elapsed ticks of scenes 1 and 2.
		if (story.scene() == 1 && (elapsed == 50 || elapsed == 92))
			level.playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_STEP, SoundSource.HOSTILE, 1.2F, 0.5F);
		if (story.scene() == 2 && elapsed == 60)
			level.playSound(null, blockPosition(), SoundEvents.CONDUIT_ACTIVATE, SoundSource.HOSTILE, 0.45F, 0.65F);
		if (story.scene() == 2 && elapsed == 80) {
			level.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 0.85F, 0.5F);
			level.playSound(null, blockPosition(), SoundEvents.GENERIC_SPLASH, SoundSource.HOSTILE, 1.4F, 0.6F);
		}
	}

	@Override
	protected void customServerAiStep(ServerLevel level) {
		super.customServerAiStep(level);
		// Scenes are run from tick, so the AI is idle while one is active.
		if (!isAlive() || isRemoved() || isNoAi() || WelveniaSkills.isNecromancerSoldier(this)
			|| story.scene() != 0)
			return;
		ensureHome();
		// 841 is 29 squared; beyond it the boss drops its cast and target and walks home,
		// re-pathing every 10 ticks.
		if (position().distanceToSqr(home) > 841.0) {
			clearCast();
			setTarget(null);
			setAggressive(false);
			cooldown = 24;
			if (--repathIn <= 0) {
				getNavigation().moveTo(home.x, home.y, home.z, 1.0);
				repathIn = 10;
			}
			return;
		}
		// The small epsilon catches health clamped to exactly 55% by internalHealthDamage; phase 2
		// is set even if the scene cannot start.
		if (phase() == 1 && getHealth() <= getMaxHealth() * 0.55F + 0.001F) {
			entityData.set(PHASE, 2);
			clearCast();
			cycle = 0;
			cooldown = 24;
			if (beginStory(level, 2, false))
				return;
		}
		// An active cast continues only while its target is still a valid combatant; otherwise it
		// is cancelled with a 28-tick cooldown.
		if (action() != 0) {
			ServerPlayer target = castTarget == null ? null : level.getPlayerByUUID(castTarget) instanceof ServerPlayer player ? player : null;
			if (target == null || !combatant(target)) {
				clearCast();
				setTarget(null);
				cooldown = 28;
				return;
			}
			setTarget(target);
			setAggressive(true);
			getNavigation().stop();
			advanceCast(level, actionTick() + 1);
			// When the cast has just ended, recovery for the current phase sets the pause before
			// the next one.
			if (action() == 0)
				cooldown = WelveniaNerakhCombat.recovery(phase());
			return;
		}
		ServerPlayer target = selectTarget(level);
		setTarget(target);
		if (target == null) {
			setAggressive(false);
			getNavigation().stop();
			cooldown = Math.min(cooldown, 20);
			repathIn = 0;
			// After 200 idle ticks a wounded boss heals fully, returns to phase one and resets its
			// story state.
			if (++idleTicks >= 200 && getHealth() < getMaxHealth()) {
				setHealth(getMaxHealth());
				entityData.set(PHASE, 1);
				story.restore(false);
				syncStory();
				cycle = 0;
				idleTicks = 0;
			}
			return;
		}
		idleTicks = 0;
		setAggressive(true);
		// Contact within 29 blocks triggers the introduction the first time.
		if (!story.introSeen() && distanceToSqr(target) <= 841.0 && beginStory(level, 1, false))
			return;
		face(target.position().subtract(position()));
		double distance = distanceToSqr(target);
		boolean visible = hasLineOfSight(target);
		// 64 is 8 squared; the boss chases when farther than 8 blocks or out of sight, re-pathing
		// at most every 10 ticks or when the path ends.
		if (distance > 64.0 || !visible) {
			if (--repathIn <= 0 || getNavigation().isDone()) {
				getNavigation().moveTo(target, 1.0);
				repathIn = 10;
				if (horizontalCollision && onGround())
					getJumpControl().jump();
			}
		} else {
			getNavigation().stop();
			repathIn = 0;
		}
		if (cooldown > 0) {
			cooldown--;
			return;
		}
		// 784 is 28 squared; casts start only with sight of the target within 28 blocks.
		if (!visible || distance > 784.0)
			return;
		int next = WelveniaNerakhCombat.next(phase(), cycle++);
		// Beyond 10 blocks (100 squared) action 1 is replaced by action 3.
		if (next == 1 && distance > 100.0)
			next = 3;
		startCast(target, next);
	}

	private ServerPlayer selectTarget(ServerLevel level) {
		// The current target is kept while it stays a combatant, for up to 100 ticks out of sight.
		if (getTarget() instanceof ServerPlayer current && combatant(current)) {
			if (hasLineOfSight(current)) {
				unseenTicks = 0;
				return current;
			}
			if (++unseenTicks <= 100)
				return current;
		}
		unseenTicks = 0;
		// Otherwise the nearest visible combatant is chosen, or none.
		return level.players().stream().filter(player -> combatant(player) && hasLineOfSight(player))
			.min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
	}

	@Override
	public void tick() {
		super.tick();
		if (!(level() instanceof ServerLevel level))
			return;
		if (!isAlive() || isRemoved()) {
			bossEvent.removeAllPlayers();
			return;
		}
		ensureHome();
		if (WelveniaSkills.isNecromancerSoldier(this)) {
			if (story.scene() != 0)
				finishStory(level);
			clearCast();
			setTarget(null);
			bossEvent.removeAllPlayers();
			return;
		}

		bossEvent.setProgress(Math.clamp(getHealth() / getMaxHealth(), 0.0F, 1.0F));
		bossEvent.setName(Component.translatable("entity.welvenia.nerakh")
			.append("  " + (int) Math.ceil(encounterHealth()) + " / " + HEALTH + "  " + (phase() == 1 ? "I" : "II")));
		// Players are removed beyond 64 blocks but added only within 48, so the bar does not
		// flicker at one border.
		for (ServerPlayer player : new ArrayList<>(bossEvent.getPlayers())) {
			if (player.level() != level || !player.isAlive() || player.isSpectator() || distanceToSqr(player) > 4096.0)
				bossEvent.removePlayer(player);
		}
		for (ServerPlayer player : level.players()) {
			if (player.isAlive() && !player.isSpectator() && distanceToSqr(player) < 2304.0)
				bossEvent.addPlayer(player);
		}
		// Story scenes tick here; customServerAiStep returns early while one runs.
		if (story.scene() != 0) {
			tickStory(level);
			return;
		}
		if (isNoAi()) {
			clearCast();
			setTarget(null);
			setAggressive(false);
		}
	}

	void startCast(ServerPlayer player, int action) {
		// Only actions 1 to 6 start, and only outside scenes against a valid combatant.
		if (action < 1 || action > 6 || !combatant(player) || story.scene() != 0)
			return;
		ensureHome();
		origin = position();
		direction = WelveniaNerakhCombat.horizontal(player.position().subtract(origin));
		// The aim point is the target's horizontal position at the boss's height.
		center = new Vec3(player.getX(), origin.y, player.getZ());
		if (action == 5) {
			// Action 5 travels at most 14 blocks along the aim, and is pulled back to 26 blocks
			// (676 squared) from home; a target 20 blocks away gives a point 14 blocks ahead.
			center = origin.add(direction.scale(Math.min(14.0, center.subtract(origin).horizontalDistance())));
			Vec3 safe = center.subtract(home).multiply(1.0, 0.0, 1.0);
			if (safe.lengthSqr() > 676.0)
				center = home.add(safe.normalize().scale(26.0));
		}
		castTarget = player.getUUID();
		castPhase = phase();
		lastBeat = -1;
		castHits.clear();
		BlockPos anchor = BlockPos.containing(origin);
		entityData.set(ANCHOR, anchor);
		entityData.set(OFFSET, origin.subtract(Vec3.atLowerCornerOf(anchor)).toVector3f());
		entityData.set(AIM, center.subtract(origin).toVector3f());
		entityData.set(FORWARD, direction.toVector3f());
		entityData.set(ACTION, action);
		entityData.set(TIME, 0);
		// The serial wraps from Integer.MAX_VALUE to 1.
		entityData.set(SERIAL, getMotionSerial() == Integer.MAX_VALUE ? 1 : getMotionSerial() + 1);
		face(direction);
		getNavigation().stop();
		setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
		if (level() instanceof ServerLevel server) {
			for (ServerPlayer viewer : server.players())
				if (combatant(viewer))
					viewer.sendOverlayMessage(Component.translatable("combat.welvenia.nerakh." + action));
			if (action != 4)
				server.playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_STEP, SoundSource.HOSTILE, 0.8F, 0.6F);
		}
	}

	private void advanceCast(ServerLevel level, int current) {
		int action = action();
		entityData.set(TIME, current);
		face(direction);
		hold();
		// Between ticks 36 and 54 action 5 moves the boss along the line from origin to center; an
		// unsafe step cancels the cast.
		if (action == 5 && current >= 36 && current <= 54) {
			Vec3 next = origin.lerp(center, WelveniaNerakhCombat.breachProgress(current));
			if (!safeTravel(level, next)) {
				clearCast();
				cooldown = 28;
				return;
			}
			setPos(next);
			setDeltaMovement(Vec3.ZERO);
		}
		if (action == 4 && current >= WelveniaNerakhCombat.INHALE_FROM && current <= WelveniaNerakhCombat.INHALE_UNTIL)
			pullPlayers(level);
		// A negative beat means no damage this tick; a new beat number clears castHits so each
		// beat can hit a player once.
		int beat = WelveniaNerakhCombat.beat(action, current);
		if (beat >= 0) {
			if (lastBeat != beat) {
				lastBeat = beat;
				castHits.clear();
				level.playSound(null, blockPosition(), SoundEvents.GENERIC_SPLASH, SoundSource.HOSTILE, 1.25F, action == 4 ? 0.55F : 0.8F);
			}
			release(level, action, current);
		}
		// The cast clears itself on reaching its duration.
		if (current >= WelveniaNerakhCombat.duration(action))
			clearCast();
	}

	// The destination must stay near home, be free of collisions and have solid ground under its footprint.
	private boolean safeTravel(ServerLevel level, Vec3 next) {
		// 729 is 27 squared; then a 3 by 3 grid of points 2.2 blocks apart, a quarter block below
		// the feet, must each have a collision shape.
		if (next.distanceToSqr(home) > 729.0
			|| !level.noCollision(this, getBoundingBox().move(next.subtract(position()))))
			return false;
		for (double x : new double[] { -2.2, 0.0, 2.2 }) {
			for (double z : new double[] { -2.2, 0.0, 2.2 }) {
				BlockPos ground = BlockPos.containing(next.x + x, next.y - 0.25, next.z + z);
				if (level.getBlockState(ground).getCollisionShape(level, ground).isEmpty())
					return false;
			}
		}
		return true;
	}

	private boolean unobstructed(ServerPlayer player) {
		// Blocks along a ray from just above the origin to the player's body block the effect;
		// fluids do not.
		Vec3 from = origin.add(0.0, 1.2, 0.0);
		Vec3 to = player.position().add(0.0, 1.0, 0.0);
		return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
	}

	private void pullPlayers(ServerLevel level) {
		for (ServerPlayer player : level.players()) {
			if (!combatant(player) || WelveniaNerakhStoryNetwork.playerLocked(player) || WelveniaEremiaStoryNetwork.playerLocked(player) || !unobstructed(player) || !WelveniaNerakhCombat.pulling(player.position(), origin, direction))
				continue;
			// Players are drawn horizontally toward a point 4 blocks ahead of the origin.
			Vec3 pull = origin.add(direction.scale(4.0)).subtract(player.position()).multiply(1.0, 0.0, 1.0);
			// Players within about 0.7 blocks (0.5 squared) of that point are left alone.
			if (pull.lengthSqr() < 0.5)
				continue;
			Vec3 motion = pull.normalize().scale(0.085);
			// Each tick moves 0.085 blocks, skipped if the move would collide.
			if (!level.noCollision(player, player.getBoundingBox().move(motion)))
				continue;
			player.push(motion.x, 0.0, motion.z);
			player.hurtMarked = true;
		}
	}

	private void release(ServerLevel level, int action, int current) {
		for (ServerPlayer player : level.players()) {
			if (!combatant(player) || WelveniaNerakhStoryNetwork.playerLocked(player) || WelveniaEremiaStoryNetwork.playerLocked(player) || !unobstructed(player) || !WelveniaNerakhCombat.inside(action, player.position(), origin, center, direction, castPhase, current) || !castHits.add(player.getUUID()))
				continue;
			// Knockback is applied only when the damage lands.
			if (player.hurtServer(level, damageSources().mobAttack(this), WelveniaNerakhCombat.damage(action))) {
				Vec3 push = WelveniaNerakhCombat.horizontal(player.position().subtract(position()));
				player.push(push.x * 0.28, 0.08, push.z * 0.28);
			}
		}
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Sources that bypass invulnerability always go through; others are ignored during scenes.
		if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			if (story.scene() != 0)
				return false;
			// The first player hit before the introduction starts it and is absorbed.
			if (!isNoAi() && !story.introSeen() && source.getEntity() instanceof ServerPlayer player
				&& viewer(player) && beginStory(level, 1, false))
				return false;
		}
		return super.hurtServer(level, source, amount);
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		output.putBoolean("NerakhIntroSeen", story.introSeen());
		output.putInt("NerakhPhase", phase());
		output.putBoolean("NerakhLootGiven", lootDone);
		// With no home yet, the current position is saved as home.
		Vec3 saved = home == null ? position() : home;
		output.putDouble("NerakhHomeX", saved.x);
		output.putDouble("NerakhHomeY", saved.y);
		output.putDouble("NerakhHomeZ", saved.z);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		// A saved phase outside 1 to 2 is clamped.
		entityData.set(PHASE, Math.clamp(input.getIntOr("NerakhPhase", 1), 1, 2));
		// The introduction counts as seen when saved so, in phase two, or already damaged.
		story.restore(input.getBooleanOr("NerakhIntroSeen", false) || phase() == 2 || getHealth() < getMaxHealth());
		lootDone = input.getBooleanOr("NerakhLootGiven", false);
		home = new Vec3(input.getDoubleOr("NerakhHomeX", getX()), input.getDoubleOr("NerakhHomeY", getY()), input.getDoubleOr("NerakhHomeZ", getZ()));
		// A non-finite saved home falls back to the current position.
		if (!Double.isFinite(home.x) || !Double.isFinite(home.y) || !Double.isFinite(home.z))
			home = position();
		// Scene, vote and cast state is not saved, so a loaded boss starts idle.
		participants.clear();
		votes.clear();
		departed.clear();
		viewerPositions.clear();
		clearCast();
		setTarget(null);
		cooldown = 20;
		idleTicks = 0;
		unseenTicks = 0;
		repathIn = 0;
		cycle = 0;
		syncStory();
		// The defeat scene turns gravity off; a boss loaded with no health gets it back.
		if (getHealth() <= 0.0F)
			setNoGravity(false);
	}

	@Override
	protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean causedByPlayer) {
		if (lootDone)
			return;
		// The flag is set before the necromancer check, so a soldier also counts as having
		// dropped.
		lootDone = true;
		if (WelveniaSkills.isNecromancerSoldier(this))
			return;
		super.dropCustomDeathLoot(level, source, causedByPlayer);
		if (level.getGameRules().get(GameRules.MOB_DROPS))
			spawnAtLocation(level, new ItemStack(WelveniaNerakhContent.CORE.get()));
	}

	@Override
	public void die(DamageSource source) {
		if (dead || isRemoved())
			return;
		// The body yaw is captured before the superclass death handling and restored afterwards.
		float yaw = yBodyRot;
		super.die(source);
		if (!dead || isRemoved() || !(level() instanceof ServerLevel server))
			return;
		// Any running scene is closed before the defeat scene starts.
		if (story.scene() != 0)
			finishStory(server);
		clearCast();
		setTarget(null);
		bossEvent.removeAllPlayers();
		if (WelveniaSkills.isNecromancerSoldier(this))
			return;
		setYRot(yaw);
		yBodyRot = yaw;
		yHeadRot = yaw;
		// The defeat scene holds the body in place without gravity until it ends.
		if (beginStory(server, 4, false)) {
			setNoGravity(true);
			setDeltaMovement(Vec3.ZERO);
		}
	}

	@Override
	protected void tickDeath() {
		// Outside the defeat scene the normal death handling runs; during it deathTime still
		// increments.
		if (story.scene() != 4) {
			super.tickDeath();
			return;
		}
		deathTime++;
		hold();
		setNoGravity(true);
		setDeltaMovement(Vec3.ZERO);
		if (!(level() instanceof ServerLevel level))
			return;
		updateViewers(level);
		holdViewers(level);
		boolean active = story.advance();
		syncStory();
		if (story.elapsed() == 64)
			level.playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_DEATH, SoundSource.HOSTILE, 1.1F, 0.5F);
		// Defeat ends when the Encounter stops, when nobody is present after 20 ticks, or when all
		// present voted to skip.
		if (!active || participants.isEmpty() && story.elapsed() >= 20 || !participants.isEmpty() && votes.containsAll(participants))
			finishDefeat(level);
	}

	private void finishDefeat(ServerLevel level) {
		// Players are released before the boss is removed.
		finishStory(level);
		setNoGravity(false);
		level.broadcastEntityEvent(this, (byte) 60);
		remove(RemovalReason.KILLED);
	}

	@Override
	public void remove(RemovalReason reason) {
		// Any scene still running is closed and the boss bar emptied before removal, so players
		// are never left held.
		if (level() instanceof ServerLevel server && bossEvent != null) {
			if (story.scene() != 0)
				finishStory(server);
			bossEvent.removeAllPlayers();
		}
		super.remove(reason);
	}
}
