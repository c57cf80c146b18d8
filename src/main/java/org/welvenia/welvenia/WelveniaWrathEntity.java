/*
 * A server-driven boss monster whose attack casts and story scenes reach clients through synced
 * entity data. Each server tick, tick() refreshes the boss bar and either advances a blocking
 * story scene while holding the body still, or leaves movement to the brain through
 * customServerAiStep. Casts begin in startCast and step through advanceCast, which moves the dive
 * and calls release on strike ticks. Story scenes keep participant, vote and departed player sets.
 * Death starts scene 4, which tickDeath keeps running until finishDefeat removes the entity.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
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
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class WelveniaWrathEntity extends Monster {

	/**
	 * HEALTH is the pool shown to players, while the real attribute maximum is 1024.
	 * encounterHealth and internalHealthDamage convert between the two. EXPERIENCE is only
	 * returned by getRewardExp, because the constructor sets xpReward to 0.
	 */
	public static final int HEALTH = 6800;
	public static final int EXPERIENCE = 7200;

	/**
	 * ACTION holds the cast id, with 0 meaning idle. TIME holds the cast's elapsed ticks. SERIAL
	 * changes on every cast, even when the same action id repeats.
	 */
	private static final EntityDataAccessor<Integer> ACTION = data();
	private static final EntityDataAccessor<Integer> TIME = data();
	private static final EntityDataAccessor<Integer> SERIAL = data();
	private static final EntityDataAccessor<Integer> PHASE = data();
	private static final EntityDataAccessor<Integer> SCENE = data();
	private static final EntityDataAccessor<Integer> SCENE_TIME = data();
	private static final EntityDataAccessor<Integer> SCENE_SERIAL = data();
	/**
	 * The cast origin is split into an integer block ANCHOR and a small float OFFSET. This keeps
	 * float precision at large world coordinates.
	 */
	private static final EntityDataAccessor<BlockPos> ANCHOR = SynchedEntityData.defineId(WelveniaWrathEntity.class,
		EntityDataSerializers.BLOCK_POS);
	private static final EntityDataAccessor<Vector3fc> OFFSET = vector();
	private static final EntityDataAccessor<Vector3fc> AIM = vector();
	private static final EntityDataAccessor<Vector3fc> FORWARD = vector();

	/**
	 * The bar name is rewritten every tick with the scaled health and the phase numeral.
	 */
	private final ServerBossEvent bossEvent = new ServerBossEvent(this.getUUID(),
		Component.translatable("entity.welvenia.wrath_warlord"), BossEvent.BossBarColor.RED,
		BossEvent.BossBarOverlay.NOTCHED_10);
	private final WelveniaWrathStory.Encounter story = new WelveniaWrathStory.Encounter();
	/**
	 * participants holds the players in the current scene, and votes holds those who asked to skip
	 * it. departed holds players dropped mid-scene; viewer refuses them until a new scene clears
	 * the set.
	 */
	private final Set<UUID> participants = new HashSet<>();
	private final Set<UUID> votes = new HashSet<>();
	private final Set<UUID> departed = new HashSet<>();
	/**
	 * Holds the players already hit by the current strike. It is cleared before each strike tick,
	 * so one strike damages a player at most once.
	 */
	private final Set<UUID> castHits = new HashSet<>();
	/**
	 * The server-side cast geometry set by startCast. center is kept at the boss's own height, so
	 * direction is horizontal.
	 */
	private Vec3 origin = Vec3.ZERO;
	private Vec3 center = Vec3.ZERO;
	private Vec3 direction = new Vec3(0.0, 0.0, 1.0);
	/**
	 * Set lazily to the first known position. It is saved and restored, and court checks use it in
	 * place of the current position.
	 */
	private Vec3 home;
	private UUID castTarget;
	/**
	 * The phase captured when the cast starts, passed to the hit-shape test in release.
	 */
	private int castPhase = 1;
	private final WelveniaWrathBrain brain = new WelveniaWrathBrain();
	/**
	 * Persisted so the custom death loot drops at most once.
	 */
	private boolean lootDone;
	private final WelveniaWrathAnimation.Clock visualClock = new WelveniaWrathAnimation.Clock();

	/**
	 * Each defineId call takes the next synced id for this class, so the declaration order of
	 * these fields fixes the ids.
	 */
	private static EntityDataAccessor<Integer> data() {
		return SynchedEntityData.defineId(WelveniaWrathEntity.class, EntityDataSerializers.INT);
	}

	private static EntityDataAccessor<Vector3fc> vector() {
		return SynchedEntityData.defineId(WelveniaWrathEntity.class, EntityDataSerializers.VECTOR3);
	}

	/**
	 * Persistence plus removeWhenFarAway returning false keeps the boss from despawning. The
	 * reward is not handled through xpReward.
	 */
	public WelveniaWrathEntity(EntityType<? extends Monster> t, Level l) {
		super(t, l);
		this.setCanPickUpLoot(false);
		this.setPersistenceRequired();
		this.xpReward = 0;
	}

	/**
	 * 1024 is the real health pool that HEALTH is scaled against.
	 */
	public static AttributeSupplier.Builder attributes() {
		return Monster.createMonsterAttributes()
			.add(Attributes.MAX_HEALTH, 1024.0).add(Attributes.ATTACK_DAMAGE, 36.0)
			.add(Attributes.ARMOR, 12.0).add(Attributes.MOVEMENT_SPEED, 0.27)
			.add(Attributes.FOLLOW_RANGE, 64.0).add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
			.add(Attributes.STEP_HEIGHT, 1.1);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return attributes();
	}

	/**
	 * The defaults give an idle cast in phase 1 with a forward of +Z.
	 */
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) {
		super.defineSynchedData(b);
		b.define(ACTION, 0);
		b.define(TIME, 0);
		b.define(SERIAL,0);
		b.define(PHASE, 1);
		b.define(SCENE, 0);
		b.define(SCENE_TIME, 0);
		b.define(SCENE_SERIAL, 0);
		b.define(ANCHOR, BlockPos.ZERO);
		b.define(OFFSET, new Vector3f());
		b.define(AIM, new Vector3f());
		b.define(FORWARD, new Vector3f(0, 0, 1));
	}

	@Override
	protected void registerGoals() {
		// Floating is the only goal; movement and attacks come from the brain in
		// customServerAiStep.
		this.goalSelector.addGoal(0, new FloatGoal(this));
	}

	@Override
	public boolean removeWhenFarAway(double d) {
		return false;
	}

	public int getMotion() {
		return this.entityData.get(ACTION);
	}

	public int getMotionElapsed() {
		return this.entityData.get(TIME);
	}

	public int getMotionSerial() {
		return this.entityData.get(SERIAL);
	}

	public int getWrathPhase() {
		return this.entityData.get(PHASE);
	}

	public int getStoryScene() {
		return this.entityData.get(SCENE);
	}

	public int getStoryTick() {
		return this.entityData.get(SCENE_TIME);
	}

	public int getStorySerial() {
		return this.entityData.get(SCENE_SERIAL);
	}

	/**
	 * Combines every synced cast and scene value with tickCount and the partial-tick delta into
	 * one animation sample.
	 */
	public WelveniaWrathAnimation.Frame animationFrame(float delta) {
		return visualClock.sample(getWrathPhase(), getMotion(), getMotionElapsed(), getMotionSerial(),
			getStoryScene(), getStoryTick(), getStorySerial(), this.tickCount, delta);
	}

	/**
	 * Rebuilds the origin written by startCast. For example, origin (10.4, 64, -3.25) is stored as
	 * anchor (10, 64, -4) with offset (0.4, 0, 0.75).
	 */
	public Vec3 getCastOrigin() {
		return Vec3.atLowerCornerOf(this.entityData.get(ANCHOR))
			.add(new Vec3(this.entityData.get(OFFSET)));
	}

	/**
	 * AIM is stored relative to the origin, so it is added back here.
	 */
	public Vec3 getCastCenter() {
		return getCastOrigin().add(new Vec3(this.entityData.get(AIM)));
	}

	public Vec3 getCastDirection() {
		return new Vec3(this.entityData.get(FORWARD));
	}

	public int phase() {
		return getWrathPhase();
	}

	public int action() {
		return getMotion();
	}

	public int actionTick() {
		return getMotionElapsed();
	}

	public Vec3 actionOrigin() {
		return getCastOrigin();
	}

	public Vec3 actionTarget() {
		return getCastCenter();
	}

	public Vec3 actionDirection() {
		return getCastDirection();
	}

	public int getRewardExp() {
		return EXPERIENCE;
	}

	/**
	 * Scales the real health to the shown pool. For example, 256 of 1024 gives 256 × 6800 / 1024 =
	 * 1700.
	 */
	public float encounterHealth() {
		return this.getHealth() * HEALTH / this.getMaxHealth();
	}

	public float encounterDamage(float amount) {
		return amount * HEALTH / this.getMaxHealth();
	}

	/**
	 * Converts shown damage to real damage: 680 becomes 680 × 1024 / 6800 = 102.4. In phase 1,
	 * unless the source bypasses invulnerability, damage is capped so health stops at 55% of max
	 * (563.2). At 600 health the cap is 36.8, and once health is below the floor the cap is 0.
	 */
	public float internalHealthDamage(float amount, DamageSource source) {
		float scaled = amount * this.getMaxHealth() / HEALTH;
		if (phase() != 1 || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return scaled;
		return Math.min(scaled, Math.max(0.0F, this.getHealth() - this.getMaxHealth() * 0.55F));
	}

	/**
	 * Yaw is atan2(-x, z) in degrees: (0, 0, 1) gives 0 and (1, 0, 0) gives -90. Body and head are
	 * set too, so they match immediately.
	 */
	void face(Vec3 v) {
		float yaw = (float) Math.toDegrees(Math.atan2(-v.x, v.z));
		this.setYRot(yaw);
		this.yBodyRot = yaw;
		this.yHeadRot = yaw;
	}

	/**
	 * Called after every story change so clients read the current scene, its elapsed ticks and its
	 * serial.
	 */
	private void syncStory() {
		this.entityData.set(SCENE, story.scene());
		this.entityData.set(SCENE_TIME, story.elapsed());
		this.entityData.set(SCENE_SERIAL, story.serial());
	}

	/**
	 * True when another story network locks the player, or when another wrath entity within 48
	 * blocks of the player already counts them as a scene participant.
	 */
	private boolean otherScene(ServerPlayer player) {
		return WelveniaNerakhStoryNetwork.playerLocked(player)
			|| WelveniaEremiaStoryNetwork.playerLocked(player)
			|| WelveniaAstralStoryNetwork.playerLocked(player)
			|| WelveniaLucerinaStoryNetwork.playerLocked(player)
			|| WelveniaLetheiaStoryNetwork.playerLocked(player)
			|| WelveniaDemonBossStoryNetwork.playerLocked(player)
			|| WelveniaPrideStoryNetwork.playerLocked(player)
			|| WelveniaArteonStoryNetwork.playerLocked(player)
			|| WelveniaEoranStoryNetwork.playerLocked(player)
			|| WelveniaVaelithStoryNetwork.playerLocked(player)
			|| WelveniaIveliaStoryNetwork.playerLocked(player)
			|| !this.level().getEntitiesOfClass(WelveniaWrathEntity.class,
			player.getBoundingBox().inflate(48.0),
			entity -> entity != this && entity.isStoryParticipant(player)).isEmpty();
	}

	/**
	 * 2304 is 48 squared. Unlike combatant, creative players may watch.
	 */
	private boolean viewer(ServerPlayer player) {
		return player.level() == this.level() && player.isAlive() && !player.isSpectator()
			&& !departed.contains(player.getUUID())
			&& this.distanceToSqr(player) <= 2304.0 && !otherScene(player);
	}

	void ensureHome() {
		if (home == null) home = this.position();
	}

	Vec3 home() {
		ensureHome();
		return home;
	}

	boolean insideCourt(Vec3 pos) {
		return WelveniaVarhenLayout.combatArea(pos.x, pos.y, pos.z);
	}

	/**
	 * Court rules apply only in the Varhen level, and only when home lies inside the combat area.
	 */
	boolean isCourtEncounter() {
		return WelveniaVarhenWorld.isVarhen(this.level()) && insideCourt(home());
	}

	/**
	 * The range is 132 blocks in the court and 64 elsewhere. In the court the player must also
	 * stand inside its area.
	 */
	boolean combatant(ServerPlayer player) {
		return player.level() == this.level() && player.isAlive()
			&& !player.isCreative() && !player.isSpectator() && !otherScene(player)
			&& this.distanceToSqr(player) <= (isCourtEncounter() ? 132 * 132 : 64 * 64)
			&& (!isCourtEncounter() || insideCourt(player.position()));
	}

	private boolean target(ServerPlayer player) {
		return combatant(player);
	}

	/**
	 * Returns null when no player qualifies. With visible set, line of sight is also required.
	 */
	ServerPlayer nearestCombatant(ServerLevel world, boolean visible) {
		return world.players().stream().filter(player -> combatant(player)
				&& (!visible || this.hasLineOfSight(player)))
			.min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
	}

	private ServerPlayer nearestTarget(ServerLevel world) {
		return nearestCombatant(world, true);
	}

	/**
	 * Null when no cast target is set or that player is not found.
	 */
	ServerPlayer castPlayer(ServerLevel world) {
		return castTarget != null && world.getPlayerByUUID(castTarget) instanceof ServerPlayer p ? p : null;
	}

	/**
	 * Any running cast is cancelled so it cannot finish under the new phase.
	 */
	void enterSecondPhase() {
		this.entityData.set(PHASE, 2);
		clearCast();
	}

	boolean beginPhaseScene(ServerLevel world) {
		return beginStory(world, 2, false);
	}

	/**
	 * Runs only once per boss, and only for a player allowed to view.
	 */
	boolean beginAutomaticIntroduction(ServerLevel world, ServerPlayer player) {
		return !story.introSeen() && viewer(player) && beginStory(world, 1, false);
	}

	/**
	 * Builds debug lines. The lock labels repeat the otherScene checks one by one, and "selected"
	 * compares this player with the nearest visible combatant.
	 */
	public List<String> diagnosis(ServerPlayer player) {
		List<String> locks = new ArrayList<>();
		if (WelveniaNerakhStoryNetwork.playerLocked(player)) locks.add("nerakh");
		if (WelveniaEremiaStoryNetwork.playerLocked(player)) locks.add("eremia");
		if (WelveniaAstralStoryNetwork.playerLocked(player)) locks.add("astral");
		if (WelveniaLucerinaStoryNetwork.playerLocked(player)) locks.add("lucerina");
		if (WelveniaLetheiaStoryNetwork.playerLocked(player)) locks.add("letheia");
		if (WelveniaDemonBossStoryNetwork.playerLocked(player)) locks.add("demon_boss");
		if (WelveniaPrideStoryNetwork.playerLocked(player)) locks.add("pride");
		if (WelveniaArteonStoryNetwork.playerLocked(player)) locks.add("arteon");
		if (WelveniaEoranStoryNetwork.playerLocked(player)) locks.add("eoran");
		if (WelveniaVaelithStoryNetwork.playerLocked(player)) locks.add("vaelith");
		if (WelveniaIveliaStoryNetwork.playerLocked(player)) locks.add("ivelia");
		if (!this.level().getEntitiesOfClass(WelveniaWrathEntity.class, player.getBoundingBox().inflate(48.0),
			entity -> entity != this && entity.isStoryParticipant(player)).isEmpty()) locks.add("other_wrath");
		ServerPlayer selectedPlayer = this.level() instanceof ServerLevel w ? nearestTarget(w) : null;
		return List.of(
			"actor=" + this.getId() + " uuid=" + this.getUUID()
				+ " class=" + this.getClass().getName()
				+ " dimension=" + this.level().dimension().identifier(),
			"STATE entityTick=" + this.tickCount + " alive=" + this.isAlive()
				+ " NoAI=" + this.isNoAi()
				+ " soldierTag=" + WelveniaSkills.isNecromancerSoldier(this)
				+ " tags=" + this.entityTags(),
			"COMBAT phase=" + this.phase() + " action=" + this.action() + " elapsed=" + this.actionTick()
				+ " serial=" + this.getMotionSerial() + " brain=" + brain.state()
				+ " cooldown=" + brain.cooldown()
				+ " scene=" + this.getStoryScene() + " sceneTick=" + this.getStoryTick()
				+ " participants=" + participants.size(),
			"PLAYER accepted=" + target(player)
				+ " selected=" + (selectedPlayer == null ? "none" : selectedPlayer == player ? "observer" : "other_player")
				+ " alive=" + player.isAlive() + " creative=" + player.isCreative()
				+ " spectator=" + player.isSpectator()
				+ " departed=" + departed.contains(player.getUUID())
				+ " lineOfSight=" + this.hasLineOfSight(player)
				+ " distance=" + String.format(Locale.ROOT, "%.2f", this.distanceTo(player))
				+ " sceneLocks=" + locks,
			"POSITION boss=" + this.position() + " player=" + player.position()
				+ " home=" + home
				+ " homeDistance=" + (home == null ? "unset"
				: String.format(Locale.ROOT, "%.2f", this.position().distanceTo(home)))
				+ " playerInCourt=" + WelveniaVarhenLayout.combatArea(
					player.getX(), player.getY(), player.getZ()),
				"NAV done=" + this.getNavigation().isDone()
					+ " movementSpeed=" + this.getAttributeValue(Attributes.MOVEMENT_SPEED)
					+ " onGround=" + this.onGround()
					+ " horizontalCollision=" + this.horizontalCollision
					+ " delta=" + this.getDeltaMovement()
		);
	}

	/**
	 * A dead boss still counts during scene 4, so the death scene keeps its players locked and
	 * still accepts their votes. Because && binds tighter than ||, the scene check applies only to
	 * the dead case inside the parentheses.
	 */
	public boolean isStoryParticipant(ServerPlayer player) {
		return !this.isRemoved() && (this.isAlive() || this.dead
				&& story.scene() == 4)
			&& WelveniaWrathStory.blocking(story.scene())
			&& participants.contains(player.getUUID())
			&& player.level() == this.level() && player.isAlive() && !player.isSpectator()
			&& this.distanceToSqr(player) <= 2304.0;
	}

	/**
	 * A player arriving during a blocking scene joins it mid-way. participants.add returns false
	 * for duplicates, so the scene is sent once.
	 */
	@Override
	public void startSeenByPlayer(ServerPlayer player) {
		super.startSeenByPlayer(player);
		if (this.isAlive()) bossEvent.addPlayer(player);
		if (WelveniaWrathStory.blocking(story.scene()) && viewer(player)
			&& participants.add(player.getUUID())) WelveniaWrathStoryNetwork.send(this, player);
	}

	@Override
	public void stopSeenByPlayer(ServerPlayer player) {
		super.stopSeenByPlayer(player);
		bossEvent.removePlayer(player);
	}

	/**
	 * Returns the synced cast to idle (0, 0), forgets the hits and target, and stops any path.
	 */
	void clearCast() {
		this.entityData.set(ACTION, 0);
		this.entityData.set(TIME, 0);
		castHits.clear();
		castTarget = null;
		this.getNavigation().stop();
	}

	/**
	 * Fails for necromancer soldiers, when no one can view, or when story.start refuses; nothing
	 * changes in those cases. The cast is cleared and the brain suspended before the sets are
	 * reset and synced. Every viewer becomes a participant. Except for scene 4, whose yaw die has
	 * already set, the boss turns toward the first viewer. Scene 2 growls at a lower pitch (0.5
	 * against 0.7).
	 */
	private boolean beginStory(ServerLevel world, int scene,
							   boolean record) {
		if (WelveniaSkills.isNecromancerSoldier(this)) return false;
		List<ServerPlayer> viewers = world.players().stream().filter(this::viewer).toList();
		if (viewers.isEmpty() || !story.start(scene, record)) return false;
		clearCast();
		brain.suspend(this, true);
		participants.clear();
		votes.clear();
		departed.clear();
		for (ServerPlayer player : viewers) participants.add(player.getUUID());
		if (scene != 4) {
			face(viewers.getFirst().position().subtract(this.position()));
		}
		syncStory();
		for (ServerPlayer player : viewers) WelveniaWrathStoryNetwork.send(this, player);
		world.playSound(null, this.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL,
			SoundSource.HOSTILE, 0.8f, scene == 2 ? 0.5f : 0.7f);
		return true;
	}

	public void beginIntroduction(ServerPlayer player) {
		if (!(this.level() instanceof ServerLevel world) || story.introSeen() || !viewer(player)) return;
		beginStory(world, 1, false);
	}

	/**
	 * Stops the scene for each participant still online before the story is finished and synced,
	 * then clears the sets and hands control back to the brain.
	 */
	private void finishStory(ServerLevel world) {
		for (UUID uuid : participants) {
			ServerPlayer player = world.getServer().getPlayerList().getPlayer(uuid);
			if (player != null) WelveniaWrathStoryNetwork.stop(this, player);
		}
		story.finish();
		syncStory();
		participants.clear();
		votes.clear();
		departed.clear();
		brain.resume();
	}

	/**
	 * Players who went offline, changed level, died, became spectators or moved past 48 blocks are
	 * marked departed so viewer will not readmit them. Their vote is also dropped, so the
	 * unanimous check covers only those still present. Newly eligible viewers are then added and
	 * sent the scene.
	 */
	private void updateViewers(ServerLevel world) {
		participants.removeIf(uuid -> {
			ServerPlayer player = world.getServer().getPlayerList().getPlayer(uuid);
			boolean gone = player == null || player.level() != world || !player.isAlive()
				|| player.isSpectator() || this.distanceToSqr(player) > 2304.0;
			if (gone) {
				departed.add(uuid);
				votes.remove(uuid);
				if (player != null) WelveniaWrathStoryNetwork.stop(this, player);
			}
			return gone;
		});
		for (ServerPlayer player : world.players()) {
			if (viewer(player) && participants.add(player.getUUID())) {
				WelveniaWrathStoryNetwork.send(this, player);
			}
		}
	}

	/**
	 * The scene argument must equal the story serial, so votes for an earlier scene are ignored.
	 * The scene ends once every current participant has voted; during the death scene, ending it
	 * also removes the body.
	 */
	public void voteToSkipStory(ServerPlayer player, int scene) {
		if (scene != story.serial() || !isStoryParticipant(player)) return;
		votes.add(player.getUUID());
		if (votes.containsAll(participants) && this.level() instanceof ServerLevel world) {
			if (this.dead && story.scene() == 4) finishDefeat(world);
			else finishStory(world);
		}
	}

	/**
	 * Only horizontal motion is zeroed, so gravity still works; pitch is levelled.
	 */
	private void hold() {
		this.getNavigation().stop();
		this.setDeltaMovement(0.0, this.getDeltaMovement().y, 0.0);
		this.yBodyRot = this.getYRot();
		this.yHeadRot = this.getYRot();
		this.setXRot(0.0F);
	}

	/**
	 * The scene ends when it has no participants, when all participants voted, or when advance
	 * reports no further ticks.
	 */
	private void tickStory(ServerLevel world) {
		hold();
		updateViewers(world);
		if (participants.isEmpty() || votes.containsAll(participants) || !story.advance()) {
			finishStory(world);
		} else syncStory();
	}

	@Override
	protected void customServerAiStep(ServerLevel world) {
		super.customServerAiStep(world);
		// The brain runs only for a living, present boss that is not a necromancer soldier.
		if (this.isAlive() && !this.isRemoved() && !WelveniaSkills.isNecromancerSoldier(this)) {
			brain.tick(this, world);
		}
	}

	/**
	 * Server-only. A dead or removed boss just clears its bar. A necromancer soldier ends any
	 * scene, suspends the brain and shows no bar.
	 */
	@Override
	public void tick() {
		super.tick();
		if (!(this.level() instanceof ServerLevel world)) return;
		if (!this.isAlive() || this.isRemoved()) { bossEvent.removeAllPlayers(); return; }
		ensureHome();
		if (WelveniaSkills.isNecromancerSoldier(this)) {
			if (WelveniaWrathStory.blocking(story.scene())) finishStory(world);
			brain.suspend(this, false);
			bossEvent.removeAllPlayers();
			return;
		}
		// Progress uses the real health ratio. The name shows the scaled value, for example "1700
		// / 6800 I".
		bossEvent.setProgress(Math.clamp(this.getHealth() / this.getMaxHealth(), 0, 1));
		bossEvent.setName(Component.translatable("entity.welvenia.wrath_warlord")
			.append("  " + (int) Math.ceil(encounterHealth()) + " / " + HEALTH
				+ "  " + (phase() == 1 ? "I" : "II")));
		// The bar is removed beyond 64 blocks but added only within 48, so players between the two
		// keep their current state. A copy is iterated because removePlayer changes the set.
		for (ServerPlayer player : new ArrayList<>(bossEvent.getPlayers())) {
			if (player.level() != world || !player.isAlive() || player.isSpectator()
				|| this.distanceToSqr(player) > 64 * 64) {
				bossEvent.removePlayer(player);
			}
		}
		for (ServerPlayer player : world.players()) {
			if (player.isAlive() && !player.isSpectator()
				&& this.distanceToSqr(player) < 48 * 48) {
				bossEvent.addPlayer(player);
			}
		}
		if (WelveniaWrathStory.blocking(story.scene())) {
			tickStory(world);
		} else if (this.isNoAi()) {
			brain.suspend(this, false);
		}

	}

	/**
	 * The dive (action 4) moves from origin toward center from tick 36 to 51, and the cast aborts
	 * if the next spot is not a safe floor. On strike ticks, castHits is cleared so every player
	 * can be hit again. The cast returns to idle once tick reaches the action's duration.
	 */
	void advanceCast(ServerLevel world, int tick) {
		int action = action();
		this.entityData.set(TIME, tick);
		face(direction);
		if (action == 4 && tick >= 36 && tick <= 51) {
			Vec3 next = origin.lerp(center, WelveniaWrathCombat.diveProgress(tick));
			if (!safeDiveFloor(world, next, this.getBoundingBox().move(next.subtract(this.position())))) {
				clearCast();
				return;
			}
			this.setPos(next);
			this.setDeltaMovement(Vec3.ZERO);
		}
		if (WelveniaWrathCombat.strike(action, tick)) {
			castHits.clear();
			release(world, action, tick);
		}
		if (tick >= WelveniaWrathCombat.duration(action)) clearCast();
	}

	/**
	 * The moved box must be free and, in court mode, inside the court. The block 0.2 below must
	 * have a collision shape, and the box shifted 0.25 down must collide, so there is ground
	 * directly beneath.
	 */
	private boolean safeDiveFloor(ServerLevel world, Vec3 position, AABB moved) {
		if (!world.noCollision(this, moved)
				|| isCourtEncounter() && !insideCourt(position)) return false;
		BlockPos supportPos = BlockPos.containing(position.x, position.y - 0.2, position.z);
		var support = world.getBlockState(supportPos).getCollisionShape(world, supportPos);
		return !support.isEmpty() && !world.noCollision(this, moved.move(0.0, -0.25, 0.0));
	}

	private void beginCast(ServerPlayer player, int action) {
		startCast(player, action);
	}

	/**
	 * Ids outside 1 to 6 are ignored. For the dive, center is pulled back along direction to at
	 * most DIVE_DISTANCE: a target 20 blocks away with a limit of 12 ends 12 blocks out. SERIAL
	 * wraps from Integer.MAX_VALUE to 1 rather than overflowing. Each target gets an overlay
	 * message keyed by the action number.
	 */
	void startCast(ServerPlayer player, int action) {
		if (action < 1 || action > 6) return;
		origin = this.position();
		center = new Vec3(player.getX(), this.getY(), player.getZ());
		direction = WelveniaWrathCombat.horizontal(center.subtract(origin));
		if (action == 4) {
			center = origin.add(direction.scale(Math.min(WelveniaWrathCombat.DIVE_DISTANCE, center.subtract(origin).horizontalDistance())));
		}
		castTarget = player.getUUID();
		castPhase = phase();
		castHits.clear();
		BlockPos anchor = BlockPos.containing(origin);
		this.entityData.set(ANCHOR, anchor);
		this.entityData.set(OFFSET, origin.subtract(Vec3.atLowerCornerOf(anchor)).toVector3f());
		this.entityData.set(AIM, center.subtract(origin).toVector3f());
		this.entityData.set(FORWARD, direction.toVector3f());
		this.entityData.set(ACTION, action);
		this.entityData.set(TIME, 0);
		this.entityData.set(SERIAL, this.getMotionSerial() == Integer.MAX_VALUE
			? 1 : this.getMotionSerial() + 1);
		face(direction);
		this.getNavigation().stop();
		if (this.level() instanceof ServerLevel world) {
			world.playSound(null, this.blockPosition(), SoundEvents.WITHER_AMBIENT,
				SoundSource.HOSTILE, 0.55f, 0.7f);
			for (ServerPlayer candidate : world.players()) {
				if (target(candidate)) {
					candidate.sendOverlayMessage(Component.translatable("combat.welvenia.wrath." + action));
				}
			}
		}
	}

	/**
	 * The ray runs one block above the feet, from the cast origin to the player; collider blocks
	 * stop it and fluids are ignored.
	 */
	private boolean unobstructed(ServerPlayer player) {
		Vec3 from = origin.add(0.0, 1.0, 0.0);
		Vec3 to = player.position().add(0.0, 1.0, 0.0);
		HitResult hit = this.level().clip(new ClipContext(from, to,
			ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		return hit.getType() == HitResult.Type.MISS;
	}

	/**
	 * A player is skipped when not a target, locked in the wrath, Nerakh or Eremia scenes, blocked
	 * from the origin, outside the action's shape, or already hit. Knockback and effects apply
	 * only when the damage lands. The push is 0.3 horizontally away from the boss plus 0.08 up,
	 * and action 3 adds two seconds of Slowness I.
	 */
	private void release(ServerLevel world, int action, int tick) {
		if (WelveniaWrathCombat.strike(action, tick)) {
			world.playSound(null, this.blockPosition(), SoundEvents.IRON_GOLEM_ATTACK,
				SoundSource.HOSTILE, 0.9f, action == 6 ? 0.5f : 0.8f);
		}
		for (ServerPlayer player : world.players()) {
			if (!target(player) || WelveniaWrathStoryNetwork.playerLocked(player)
				|| WelveniaNerakhStoryNetwork.playerLocked(player)
				|| WelveniaEremiaStoryNetwork.playerLocked(player)
				|| !unobstructed(player)
				|| !WelveniaWrathCombat.inside(action, player.position(), origin, center, direction, castPhase, tick)
				|| !castHits.add(player.getUUID())) continue;
			if (!player.hurtServer(world, this.damageSources().mobAttack(this),
				WelveniaWrathCombat.damage(action))) continue;
			Vec3 push = WelveniaWrathCombat.horizontal(player.position().subtract(this.position()));
			player.push(push.x * 0.3, 0.08, push.z * 0.3);
			if (action == 3) {
				player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0), this);
			}
		}
	}

	/**
	 * Unless the source bypasses invulnerability, the boss is immune during blocking scenes. The
	 * first hit from a viewing player starts the introduction and cancels that damage; a NoAI boss
	 * skips this.
	 */
	@Override
	public boolean hurtServer(ServerLevel world, DamageSource source, float amount) {
		if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			if (WelveniaWrathStory.blocking(story.scene())) return false;
			if (!this.isNoAi() && !story.introSeen() && source.getEntity() instanceof ServerPlayer player
				&& viewer(player) && beginStory(world, 1, false)) {
				return false;
			}
		}
		return super.hurtServer(world, source, amount);
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		// Home falls back to the current position when it was never set.
		output.putInt("WrathControllerVersion", 2);
		output.putBoolean("WrathIntroSeen", story.introSeen());
		output.putInt("WrathPhase", phase());
		output.putBoolean("WrathLootGiven", lootDone);
		Vec3 saved = home == null ? this.position() : home;
		output.putDouble("WrathHomeX", saved.x);
		output.putDouble("WrathHomeY", saved.y);
		output.putDouble("WrathHomeZ", saved.z);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		this.entityData.set(PHASE, Math.clamp(input.getIntOr("WrathPhase", 1), 1, 2));
		story.restore(input.getBooleanOr("WrathIntroSeen", false)
			|| phase() == 2 || this.getHealth() < this.getMaxHealth());
		lootDone = input.getBooleanOr("WrathLootGiven", false);
		home = new Vec3(input.getDoubleOr("WrathHomeX", this.getX()),
			input.getDoubleOr("WrathHomeY", this.getY()),
			input.getDoubleOr("WrathHomeZ", this.getZ()));
		if (!Double.isFinite(home.x) || !Double.isFinite(home.y) || !Double.isFinite(home.z)) {
			home = this.position();
		}
		participants.clear();
		votes.clear();
		departed.clear();
		clearCast();
		this.setTarget(null);
		brain.reset();
		syncStory();
		if (this.getHealth() <= 0) this.setNoGravity(false);
	}

	@Override
	protected void dropCustomDeathLoot(ServerLevel world, DamageSource source, boolean recentlyHit) {
		// lootDone is set before the soldier check, so a soldier also never drops later. The core
		// drops only when the MOB_DROPS game rule is on.
		if (lootDone) return;
		lootDone = true;
		if (WelveniaSkills.isNecromancerSoldier(this)) return;
		super.dropCustomDeathLoot(world, source, recentlyHit);
		if (world.getGameRules().get(GameRules.MOB_DROPS)) {
			this.spawnAtLocation(world, new ItemStack(WelveniaWrathContent.CORE.get()));
		}
	}

	/**
	 * Reentry and removed bodies are ignored. The body is lowered to ground found within 20 blocks
	 * below, placed 0.01 above the hit. The yaw captured before super.die is reapplied to
	 * rotation, body and head. If scene 4 starts, the body floats motionless for tickDeath;
	 * otherwise the normal death follows.
	 */
	@Override
	public void die(DamageSource source) {
		if (this.dead || this.isRemoved()) return;
		float yaw = this.yBodyRot;
		super.die(source);
		if (!this.dead || this.isRemoved() || !(this.level() instanceof ServerLevel world)) return;
		if (WelveniaWrathStory.blocking(story.scene())) finishStory(world);
		clearCast();
		this.setTarget(null);
		this.bossEvent.removeAllPlayers();
		if (WelveniaSkills.isNecromancerSoldier(this)) return;
		Vec3 start = this.position().add(0.0, 0.3, 0.0);
		var hit = world.clip(new ClipContext(start, start.add(0.0, -20.0, 0.0),
			ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		if (hit.getType() != HitResult.Type.MISS) {
			this.setPos(this.getX(), hit.getLocation().y + 0.01, this.getZ());
		}
		this.setYRot(yaw);
		this.yBodyRot = yaw;
		this.yHeadRot = yaw;
		if (beginStory(world, 4, false)) {
			this.setNoGravity(true);
			this.setDeltaMovement(Vec3.ZERO);
		}
	}

	/**
	 * Scene 4 replaces the normal death handling while deathTime still counts. An anvil sound
	 * plays at elapsed tick 66. Defeat completes when the scene stops advancing, when no
	 * participant remains after 20 ticks, or when all participants voted.
	 */
	@Override
	protected void tickDeath() {
		if (this.getStoryScene() != 4) {
			super.tickDeath();
			return;
		}
		++this.deathTime;
		hold();
		this.setNoGravity(true);
		this.setDeltaMovement(Vec3.ZERO);
		if (!(this.level() instanceof ServerLevel world)) return;
		updateViewers(world);
		boolean advanced = story.advance();
		syncStory();
		if (story.elapsed() == 66) {
			world.playSound(null, this.blockPosition(), SoundEvents.ANVIL_LAND,
				SoundSource.HOSTILE, 0.8f, 0.5f);
		}
		if (!advanced || participants.isEmpty() && story.elapsed() >= 20
			|| !participants.isEmpty() && votes.containsAll(participants)) {
			finishDefeat(world);
		}
	}

	/**
	 * Entity event 60 makes clients show the standard death puff before the body is removed.
	 */
	private void finishDefeat(ServerLevel world) {
		finishStory(world);
		this.setNoGravity(false);
		world.broadcastEntityEvent(this, (byte) 60);
		this.remove(RemovalReason.KILLED);
	}

	@Override
	public void remove(RemovalReason reason) {
		// An open scene is closed first, so its participants get the stop message before removal.
		if (this.level() instanceof ServerLevel world && bossEvent != null) {
			if (WelveniaWrathStory.blocking(story.scene())) finishStory(world);
			bossEvent.removeAllPlayers();
		}
		super.remove(reason);
	}
}
