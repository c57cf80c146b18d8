/*
 * Runs a boss mob whose server-side AI either plays a story scene or fights, never both in the
 * same tick. Scenes come from a story encounter object; the entity mirrors its scene, tick and
 * serial into synced data and tracks which nearby players watch and vote to skip. Outside scenes,
 * each AI step updates the phase from the health ratio, counts down skill cooldowns, and either
 * advances the running timed action or picks a new one by phase, cooldown and squared distance.
 * Mirror copies are the same class flagged as illusions: one health, short-lived, and broken by
 * any hit. On death the body stays in place for a defeat scene and is removed only when that scene
 * ends.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class WelveniaLucerinaEntity extends Monster {
    /**
     * Action ids stored in the synced action slot; tickAction switches on them, and 0 means no
     * action is running.
     */
    public static final int ACTION_IDLE = 0;
    public static final int ACTION_CHARM = 1;
    public static final int ACTION_BLINK = 2;
    public static final int ACTION_MIRROR = 3;
    public static final int ACTION_SIGIL = 4;
    public static final int ACTION_SIPHON = 5;
    public static final int ACTION_FEAR_BURST = 6;

    /**
     * Blink timing, counted in elapsed action ticks: the teleport fires at 6, the wing strike
     * fires at exactly 18, and the whole action lasts 26. Elapsed runs 0 to 25, so both moments
     * fall inside the action.
     */
    static final int BLINK_TELEPORT_TICK = 6;
    static final int BLINK_STRIKE_TICK = 18;
    static final int BLINK_DURATION = 26;

    /**
     * Used as the blink ring and wing-arc radius, and as the distance at which summonMirrors
     * places the boss from its target.
     */
    private static final double BLINK_RADIUS = 4.1;
    /**
     * The action id, remaining ticks and starting duration are synced together; tickAction derives
     * elapsed ticks as duration minus remaining.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION = SynchedEntityData.defineId(WelveniaLucerinaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ACTION_TICKS = SynchedEntityData.defineId(WelveniaLucerinaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ACTION_DURATION = SynchedEntityData.defineId(WelveniaLucerinaEntity.class, EntityDataSerializers.INT);
    /**
     * Phase is kept in the range 1 to 3; the illusion flag marks mirror copies, which take their
     * own branch in balance, AI and damage handling.
     */
    private static final EntityDataAccessor<Integer> DATA_PHASE = SynchedEntityData.defineId(WelveniaLucerinaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_ILLUSION = SynchedEntityData.defineId(WelveniaLucerinaEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Experience is paid only by the real boss; getRewardExp returns 0 for illusions.
     */
    private static final int REWARD_EXP = 650;

    /**
     * Copies of the story encounter's scene id, elapsed tick and serial, written by syncStory.
     * Skip votes must carry the current serial.
     */
    private static final EntityDataAccessor<Integer> DATA_STORY = SynchedEntityData.defineId(WelveniaLucerinaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_STORY_TICK = SynchedEntityData.defineId(WelveniaLucerinaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_STORY_SERIAL = SynchedEntityData.defineId(WelveniaLucerinaEntity.class, EntityDataSerializers.INT);

    /**
     * Boss bar keyed by this entity's UUID; players are added as they start seeing a live
     * non-illusion boss.
     */
    private final ServerBossEvent bossEvent;
    private final WelveniaLucerinaStory.Encounter story = new WelveniaLucerinaStory.Encounter();
    /**
     * Players watching the current blocking scene. The scene ends early once every participant's
     * UUID is also in storySkipVotes.
     */
    private final Set<UUID> storyParticipants = new HashSet<>();
    private final Set<UUID> storySkipVotes = new HashSet<>();
    /**
     * Players who dropped out of the defeat scene; eligibleViewer refuses them so they are not
     * pulled back into it.
     */
    private final Set<UUID> departedDefeatViewers = new HashSet<>();
    /**
     * Set only on illusions: the UUID of the boss that spawned them, used to find the owner and to
     * clean up mirrors.
     */
    private UUID mirrorOwner;
    /**
     * Cooldowns are in AI steps and are decremented once per combat step. The starting values
     * delay the first use of each skill after spawning.
     */
    private int attackCooldown = 22;
    private int blinkCooldown = 48;
    private int mirrorCooldown = 92;
    private int sigilCooldown = 68;
    private int siphonCooldown = 115;
    private int fearCooldown = 130;
    /**
     * Guards the one-shot effect of an action, such as the bolt, teleport, summon or detonation,
     * so it fires once; beginAction resets it.
     */
    private boolean actionHit;
    /**
     * Captured when a sigil action starts, so the rings and detonation stay where the target stood
     * even if the target moves.
     */
    private Vec3 sigilCenter = Vec3.ZERO;
    /**
     * Landed charm bolts on temptationTarget add a stack; the third stack starts a soul bind on
     * boundTarget lasting soulBindTicks.
     */
    private int temptationStacks;
    private UUID temptationTarget;
    private int soulBindTicks;
    private UUID boundTarget;
    /**
     * Remaining life of an illusion in AI steps; setIllusion sets it to 70.
     */
    private int illusionLife = 0;
    /**
     * Filled lazily; read it through veilTrial() rather than directly.
     */
    private WelveniaLucerinaTrial veilTrial;

    /**
     * A veil trial is any non-illusion whose persistent data holds the trial owner key.
     */
    boolean isVeilTrial() {
        return !isIllusion() && getPersistentData().contains("WelveniaVeilTrialOwner");
    }

    /**
     * Builds the trial object on first use. Ordinary bosses and illusions get null, so callers
     * treat null as "no trial".
     */
    private WelveniaLucerinaTrial veilTrial() {
        if (veilTrial == null && isVeilTrial()) {
            veilTrial = WelveniaLucerinaTrial.load(this);
        }
        return veilTrial;
    }

    /**
     * Order matters: the binding runs first, then the title and stats are refreshed so they read
     * the new trial state. applyBalance(true) also refills health to the new maximum. Marking the
     * intro as seen keeps the awakening scene from starting.
     */
    void bindVeilTrial(ServerPlayer player, BlockPos origin) {
        veilTrial = WelveniaLucerinaTrial.bind(this, player, origin);
        story.markIntroSeen();
        setCustomName(Component.translatable("entity.welvenia.lucerina_veil_trial"));
        restoreVeilTitle();
        applyBalance(true);
        setTarget(player);
    }

    /**
     * Damage passes unchanged when there is no trial; otherwise the trial's cap decides the
     * amount.
     */
    float limitVeilTrialDamage(DamageSource source, float amount) {
        WelveniaLucerinaTrial trial = veilTrial();
        return trial == null ? amount : trial.cap(this, source, amount);
    }

    /**
     * Puts the spell number into the boss bar title; restoreVeilTitle puts the normal title back.
     */
    void veilCastTitle(int spell) {
        bossEvent.setName(Component.translatable("trial.welvenia.veil_bossbar", spell));
    }

    void restoreVeilTitle() {
        bossEvent.setName(Component.translatable(isVeilTrial()
                ? "entity.welvenia.lucerina_veil_trial"
                : "entity.welvenia.lucerina"));
    }

    /**
     * Cancels any running action, soul bind and temptation stacks, removes this boss's own
     * mirrors, moves to the cast position, and starts a 100-tick fear burst that holdVeilCast then
     * pins.
     */
    void beginVeilCast(Vec3 position) {
        clearAction();
        soulBindTicks = 0;
        boundTarget = null;
        temptationStacks = 0;
        temptationTarget = null;
        if (level() instanceof ServerLevel level) clearOwnedIllusions(level);
        setPos(position.x, position.y, position.z);
        beginAction(ACTION_FEAR_BURST, 100);
        holdVeilCast(100);
    }

    /**
     * Stops movement and overwrites only the remaining ticks, leaving the duration as it is.
     * tickAction computes elapsed as duration minus remaining, so with duration 100 a hold of 90
     * reads as elapsed 10, which is the first fear pulse. A count of zero or less ends the action.
     */
    void holdVeilCast(int ticks) {
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        if (ticks > 0) entityData.set(DATA_ACTION_TICKS, ticks);
        else clearAction();
    }

    /**
     * Runs only for an illusion with a known owner. It reports the lost mirror to the owner's
     * trial when that owner is a veil trial, and does nothing otherwise.
     */
    private void leaveVeilCrack(ServerLevel level) {
        if (!isIllusion() || mirrorOwner == null) return;
        if (level.getEntity(mirrorOwner) instanceof WelveniaLucerinaEntity owner && owner.isVeilTrial()) {
            WelveniaLucerinaTrial trial = owner.veilTrial();
            if (trial != null) trial.lostMirror(owner, this);
        }
    }

    /**
     * At construction the illusion flag is still false, so applyBalance sets full boss stats and
     * health. setIllusion later re-applies the illusion stats for mirrors.
     */
    public WelveniaLucerinaEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        bossEvent = new ServerBossEvent(getUUID(), Component.translatable("entity.welvenia.lucerina"), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
        setCanPickUpLoot(false);
        setCustomName(Component.translatable("entity.welvenia.lucerina"));
        setCustomNameVisible(false);
        setPersistenceRequired();
        applyBalance(true);
    }

    /**
     * Defaults are an idle action, a duration of 1 so the elapsed arithmetic never starts from 0,
     * phase 1, not an illusion, and story scene 0.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTION, ACTION_IDLE);
        builder.define(DATA_ACTION_TICKS, 0);
        builder.define(DATA_ACTION_DURATION, 1);
        builder.define(DATA_PHASE, 1);
        builder.define(DATA_ILLUSION, false);
        builder.define(DATA_STORY, 0);
        builder.define(DATA_STORY_TICK, 0);
        builder.define(DATA_STORY_SERIAL, 0);
    }

    /**
     * Writes the base value only when the entity has that attribute; a missing attribute is
     * skipped without error.
     */
    private void attribute(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    /**
     * With full set, health is refilled to the new maximum; without it, health is only clamped
     * down. For example, 300 health against a new maximum of 250 becomes 250. The AI step calls
     * this with false every step, so the limits are re-applied continuously.
     */
    private void applyBalance(boolean full) {
        if (isIllusion()) {
            attribute(Attributes.MAX_HEALTH, 1.0);
            attribute(Attributes.ATTACK_DAMAGE, 0.0);
            attribute(Attributes.ARMOR, 0.0);
            attribute(Attributes.MOVEMENT_SPEED, 0.31);
            attribute(Attributes.FOLLOW_RANGE, 30.0);
            attribute(Attributes.KNOCKBACK_RESISTANCE, 0.0);
            attribute(Attributes.SCALE, 1.0);
            if (full || getHealth() > 1.0F) setHealth(1.0F);
            return;
        }

        // A veil trial takes its maximum health from the trial constant, and an ordinary boss from
        // the balance table.
        attribute(Attributes.MAX_HEALTH, isVeilTrial() ? WelveniaLucerinaTrial.NATIVE_HEALTH
                : WelveniaBalance.boss("lucerina").health());
        attribute(Attributes.ATTACK_DAMAGE, 14.0);
        attribute(Attributes.ARMOR, 7.0);
        attribute(Attributes.MOVEMENT_SPEED, 0.285);
        attribute(Attributes.FOLLOW_RANGE, 52.0);
        attribute(Attributes.KNOCKBACK_RESISTANCE, 0.35);
        attribute(Attributes.STEP_HEIGHT, 1.0);
        attribute(Attributes.SCALE, 1.0);

        if (full) setHealth(getMaxHealth());
        else if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
    }

    /**
     * These goals only handle idle movement and looking; all combat choices are made in
     * customServerAiStep. Retaliating against an attacker outranks picking the nearest player.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 0.72));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 24.0F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * Illusions never join the boss bar. A player who comes into view during a blocking scene is
     * added as a participant and sent the scene if eligible.
     */
    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        if (!isIllusion() && isAlive()) bossEvent.addPlayer(player);
        if (WelveniaLucerinaStory.blocking(story.scene()) && eligibleViewer(player)) {
            storyParticipants.add(player.getUUID());
            WelveniaLucerinaStoryNetwork.send(this, player);
        }
    }

    /**
     * The boss bar is removed whether or not the player was watching a scene.
     */
    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossEvent.removePlayer(player);
    }

    /**
     * Returns false, so the boss is never despawned for being far from players.
     */
    @Override
    public boolean removeWhenFarAway(double d) {
        return false;
    }

    public int getLucerinaAction() {
        return entityData.get(DATA_ACTION);
    }

    public int getLucerinaActionTicks() {
        return entityData.get(DATA_ACTION_TICKS);
    }

    /**
     * Clamped to at least 1 because duration is a divisor-like base for elapsed and progress.
     */
    public int getLucerinaActionDuration() {
        return Math.max(1, entityData.get(DATA_ACTION_DURATION));
    }

    public int getLucerinaPhase() {
        return entityData.get(DATA_PHASE);
    }

    public boolean isIllusion() {
        return entityData.get(DATA_ILLUSION);
    }

    public int getRewardExp() {
        return isIllusion() ? 0 : REWARD_EXP;
    }

    public int getStoryScene() {
        return entityData.get(DATA_STORY);
    }

    public int getStoryTick() {
        return entityData.get(DATA_STORY_TICK);
    }

    public int getStorySerial() {
        return entityData.get(DATA_STORY_SERIAL);
    }

    /**
     * True while this boss is alive, or is dead and playing the defeat scene, and the scene
     * blocks, and the player is listed, is in the same level, is alive, is not a spectator and is
     * within 30 blocks (900 is 30 squared).
     */
    public boolean isStoryParticipant(ServerPlayer player) {
        return !isRemoved()
                && (isAlive() || (dead && story.scene() == 4))
                && WelveniaLucerinaStory.blocking(story.scene())
                && storyParticipants.contains(player.getUUID())
                && player.level() == level()
                && player.isAlive()
                && !player.isSpectator()
                && distanceToSqr(player) <= 900.0;
    }

    /**
     * Uses two rule sets. For the defeat scene a player must be within 24 blocks (576 is 24
     * squared) and in sight, must not have left this scene, must not be watching another
     * Lucerina's scene nearby, and must not be locked by any listed story network. Otherwise the
     * player must be a valid target, within 24 blocks and in sight, and not locked by the Arteon
     * network.
     */
    private boolean eligibleViewer(ServerPlayer player) {
        if (dead || story.scene() == 4) {
            // Defeat scene: skip players who left or are already held by another story.
            return !departedDefeatViewers.contains(player.getUUID())
                    && player.level() == level()
                    && player.isAlive()
                    && !player.isSpectator()
                    && distanceToSqr(player) <= 576.0
                    && hasLineOfSight(player)
                    && level().getEntitiesOfClass(WelveniaLucerinaEntity.class,
                            player.getBoundingBox().inflate(30.0),
                            other -> other != this && other.isStoryParticipant(player)).isEmpty()
                    && !WelveniaPrideStoryNetwork.playerLocked(player)
                    && !WelveniaWrathStoryNetwork.playerLocked(player)
                    && !WelveniaNerakhStoryNetwork.playerLocked(player)
                    && !WelveniaEremiaStoryNetwork.playerLocked(player)
                    && !WelveniaAstralStoryNetwork.playerLocked(player)
                    && !WelveniaEoranStoryNetwork.playerLocked(player)
                    && !WelveniaIveliaStoryNetwork.playerLocked(player)
                    && !WelveniaVaelithStoryNetwork.playerLocked(player)
                    && !WelveniaLetheiaStoryNetwork.playerLocked(player)
                    && !WelveniaDemonBossStoryNetwork.playerLocked(player)
                    && !WelveniaArteonStoryNetwork.playerLocked(player);
        }
        // Joining needs 24 blocks but leaving only happens beyond 30, so a player at 27 blocks
        // stays in a scene but cannot join a new one.
        return !WelveniaArteonStoryNetwork.playerLocked(player)
                && validTarget(player)
                && distanceToSqr(player) <= 576.0
                && hasLineOfSight(player);
    }

    /**
     * Call after every change to the story encounter so synced data matches it.
     */
    private void syncStory() {
        entityData.set(DATA_STORY, story.scene());
        entityData.set(DATA_STORY_TICK, story.elapsed());
        entityData.set(DATA_STORY_SERIAL, story.serial());
    }

    /**
     * Returns false without changing anything when no player qualifies or the encounter refuses
     * the scene. On success the viewer sets are rebuilt from scratch, the boss stops and drops its
     * soul bind, and all viewers are sent the scene.
     */
    private boolean beginStory(ServerLevel level, int scene) {
        // Scene 4 is the defeat scene; it is the only one a veil trial plays.
        if (isIllusion() || WelveniaSkills.isNecromancerSoldier(this)
                || isVeilTrial() && scene != 4) return false;
        List<ServerPlayer> viewers = level.players().stream()
                .filter(this::eligibleViewer)
                .toList();
        if (viewers.isEmpty() || !story.start(scene)) return false;
        storyParticipants.clear();
        storySkipVotes.clear();
        departedDefeatViewers.clear();
        for (ServerPlayer player : viewers) storyParticipants.add(player.getUUID());

        // Drop any running attack and stand still while the scene plays.
        clearAction();
        soulBindTicks = 0;
        boundTarget = null;
        getNavigation().stop();
        setAggressive(false);
        LivingEntity target = getTarget();
        if (target != null && scene != 4) {
            // atan2(-dx, dz) gives the yaw that faces the target. A target straight along +z gives
            // 0 degrees; one along +x gives -90 degrees. The defeat scene skips this and keeps the
            // corpse's facing.
            float yaw = (float) Math.toDegrees(Math.atan2(-(target.getX() - getX()), target.getZ() - getZ()));
            setYRot(yaw);
            yBodyRot = yaw;
            yHeadRot = yaw;
        }
        syncStory();
        for (ServerPlayer player : viewers) WelveniaLucerinaStoryNetwork.send(this, player);
        if (scene == 1) {
            level.playSound(null, blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 0.75F, 0.9F);
        }
        return true;
    }

    /**
     * Sends the finished state to each participant still online, then clears all viewer sets.
     */
    private void finishStory(ServerLevel level) {
        story.finish();
        syncStory();
        for (ServerPlayer player : level.players()) {
            if (storyParticipants.contains(player.getUUID())) {
                WelveniaLucerinaStoryNetwork.send(this, player);
            }
        }
        storyParticipants.clear();
        storySkipVotes.clear();
        departedDefeatViewers.clear();
        // Short grace period before any skill can fire after a scene.
        attackCooldown = Math.max(16, attackCooldown);
        blinkCooldown = Math.max(16, blinkCooldown);
        mirrorCooldown = Math.max(16, mirrorCooldown);
        sigilCooldown = Math.max(16, sigilCooldown);
        siphonCooldown = Math.max(16, siphonCooldown);
        fearCooldown = Math.max(16, fearCooldown);
    }

    /**
     * A vote with a stale serial is ignored, so a click meant for an earlier scene cannot skip the
     * current one. Repeated votes from one player count once because the votes are a set. When the
     * vote is unanimous, the defeat scene ends with removal and any other scene just finishes.
     */
    public void voteToSkipStory(ServerPlayer player, int requestedSerial) {
        if (requestedSerial != story.serial() || !isStoryParticipant(player)) return;
        storySkipVotes.add(player.getUUID());
        if (storySkipVotes.containsAll(storyParticipants) && level() instanceof ServerLevel level) {
            if (story.scene() == 4) finishDefeat(level);
            else finishStory(level);
        }
    }

    /**
     * Zeroes horizontal motion but keeps vertical motion, so the boss can still fall while held in
     * place.
     */
    private void holdStory() {
        getNavigation().stop();
        setDeltaMovement(getDeltaMovement().multiply(0.0, 1.0, 0.0));
        yBodyRot = getYRot();
        yHeadRot = getYRot();
        setXRot(0.0F);
    }

    /**
     * Handles only live scenes; a dead boss fails isAlive, so the defeat scene is driven from
     * tickDeath instead. The scene ends when no participant is left, all participants voted to
     * skip, or the encounter stops advancing.
     */
    @Override
    public void tick() {
        super.tick();
        if (WelveniaSkills.isNecromancerSoldier(this)
                || !isAlive()
                || !(level() instanceof ServerLevel level)
                || !WelveniaLucerinaStory.blocking(story.scene())) return;

        holdStory();
        updateStoryViewers(level);
        if (storyParticipants.isEmpty() || storySkipVotes.containsAll(storyParticipants) || !story.advance()) {
            finishStory(level);
            return;
        }
        syncStory();
        if (story.scene() == 1) {
            // Scene 1 effects key off the elapsed tick: dust every 12 ticks and chimes at elapsed
            // 24, 78 and 130.
            if (story.elapsed() % 12 == 0) {
                level.sendParticles(new DustParticleOptions(0x00E735A6, 0.7F), getX(), getY() + 1.4, getZ(), 3,
                        0.32, 0.45, 0.32, 0.005);
            }
            if (story.elapsed() == 24 || story.elapsed() == 78 || story.elapsed() == 130) {
                level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.HOSTILE, 0.22F, 1.1F);
            }
        }
    }

    /**
     * Runs a removal pass, then a join pass. Players who log out, change level, die, become
     * spectators or move beyond 30 blocks are dropped, sent a stop, and lose their vote. During
     * the defeat scene they are also recorded as departed. Set.add returns true only for a new
     * UUID, so each joining player is sent the scene once.
     */
    private void updateStoryViewers(ServerLevel level) {
        storyParticipants.removeIf(id -> {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            boolean gone = player == null || player.level() != level || !player.isAlive()
                    || player.isSpectator() || distanceToSqr(player) > 900.0;
            if (gone) {
                if (story.scene() == 4) departedDefeatViewers.add(id);
                if (player != null) WelveniaLucerinaStoryNetwork.stop(this, player);
                storySkipVotes.remove(id);
            }
            return gone;
        });

        for (ServerPlayer player : level.players()) {
            if (eligibleViewer(player) && storyParticipants.add(player.getUUID())) {
                WelveniaLucerinaStoryNetwork.send(this, player);
            }
        }
    }

    /**
     * Finds mirrors either by the in-memory owner UUID or by the owner string in persistent data,
     * so mirrors are matched even when mirrorOwner has not been set yet. They are collected first
     * and discarded afterwards, so the entity list is not changed while it is being iterated. An
     * illusion owns no mirrors.
     */
    private void clearOwnedIllusions(ServerLevel level) {
        if (isIllusion()) return;
        ArrayList<WelveniaLucerinaEntity> owned = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof WelveniaLucerinaEntity mirror && mirror != this && mirror.isIllusion()
                    && (getUUID().equals(mirror.mirrorOwner)
                        || getUUID().toString().equals(mirror.getPersistentData().getStringOr("WelveniaEncounterOwner", "")))) {
                owned.add(mirror);
            }
        }
        owned.forEach(Entity::discard);
    }

    @Override
    public void die(DamageSource source) {
        // A second call on a dead or removed entity does nothing; if the parent death handling
        // leaves the entity not dead, the rest is skipped.
        if (dead || isRemoved()) return;
        // The body yaw is kept before the parent death handling runs, so the corpse can be turned
        // back to the same facing.
        float keptBodyYaw = yBodyRot;
        super.die(source);
        if (!dead || isRemoved()) return;
        if (!(level() instanceof ServerLevel level)) return;

        // Any running scene is closed and every combat state is dropped before the defeat scene is
        // considered.
        if (WelveniaLucerinaStory.blocking(story.scene())) finishStory(level);
        clearAction();
        soulBindTicks = 0;
        boundTarget = null;
        setTarget(null);
        bossEvent.removeAllPlayers();
        clearOwnedIllusions(level);
        if (veilTrial != null) veilTrial.cancel(this);
        // Illusions and necromancer soldiers stop here: no ground snap and no defeat scene.
        if (isIllusion() || WelveniaSkills.isNecromancerSoldier(this)) return;

        // Casts a ray straight down 18 blocks from 0.2 above the feet, against block colliders
        // only, ignoring fluids. On a hit the body is set 0.01 above the ground; on a miss it
        // stays where it is.
        Vec3 deathPosition = position().add(0.0, 0.2, 0.0);
        BlockHitResult ground = level.clip(new ClipContext(
                deathPosition,
                deathPosition.add(0.0, -18.0, 0.0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                this
        ));
        if (ground.getType() != HitResult.Type.MISS) {
            setPos(getX(), ground.getLocation().y + 0.01, getZ());
        }
        setYRot(keptBodyYaw);
        yBodyRot = keptBodyYaw;
        yHeadRot = keptBodyYaw;

        // Gravity is switched off only when the defeat scene actually starts; otherwise the normal
        // death sequence in tickDeath takes over.
        if (beginStory(level, 4)) {
            // Keep her visible at rest. Retain zero gravity until the defeat scene ends.
            setNoGravity(true);
            setDeltaMovement(Vec3.ZERO);
        }
    }

    @Override
    protected void tickDeath() {
        // The parent tickDeath is skipped during the defeat scene, so the normal death removal
        // never runs here. The body leaves only through finishDefeat.
        if (getStoryScene() != 4) {
            super.tickDeath();
            return;
        }

        // During the defeat scene the body stays frozen until the scene ends.
        deathTime++;
        getNavigation().stop();
        setNoGravity(true);
        setDeltaMovement(Vec3.ZERO);
        yBodyRot = getYRot();
        yHeadRot = getYRot();
        setXRot(0.0F);
        if (!(level() instanceof ServerLevel level)) return;

        // Viewers are refreshed before advancing, so dropped players are out before the end
        // conditions are checked.
        updateStoryViewers(level);
        boolean advanced = story.advance();
        syncStory();
        // Sounds are keyed to elapsed ticks 32 and 96 of the defeat scene.
        if (story.elapsed() == 32) {
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE,
                    0.45F, 0.65F);
        }
        if (story.elapsed() == 96) {
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE,
                    0.5F, 0.7F);
        }
        // The scene ends when the encounter stops advancing, when every viewer has voted to skip,
        // or when no viewer is present once elapsed reaches 20. Before tick 20 an empty audience
        // does not end it.
        if (!advanced
                || storyParticipants.isEmpty() && story.elapsed() >= 20
                || !storyParticipants.isEmpty() && storySkipVotes.containsAll(storyParticipants)) {
            finishDefeat(level);
        }
    }

    /**
     * Closes the scene first so viewers get the final state, then restores gravity, broadcasts the
     * entity event and removes the entity as killed.
     */
    private void finishDefeat(ServerLevel level) {
        finishStory(level);
        setNoGravity(false); // Restore world physics after the final tableau.
        level.broadcastEntityEvent(this, (byte) 60);
        remove(RemovalReason.KILLED);
    }

    /**
     * Cleanup runs on every removal path. The story and mirror steps need a server level and are
     * skipped elsewhere.
     */
    @Override
    public void remove(RemovalReason reason) {
        if (level() instanceof ServerLevel level) {
            if (WelveniaLucerinaStory.blocking(story.scene())) finishStory(level);
            clearOwnedIllusions(level);
        }
        if (veilTrial != null) veilTrial.cancel(this);
        clearAction();
        soulBindTicks = 0;
        boundTarget = null;
        bossEvent.removeAllPlayers();
        super.remove(reason);
    }

    /**
     * Only the intro flag, phase and illusion flag are saved. Actions, cooldowns, sigil centre,
     * temptation, soul bind and viewer sets start fresh after a load.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("WelveniaLucerinaIntroSeen", story.introSeen());
        output.putInt("WelveniaLucerinaPhase", getLucerinaPhase());
        output.putBoolean("WelveniaLucerinaIllusion", isIllusion());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // The stored phase is clamped to 1 to 3; for example, 5 becomes 3 and 0 becomes 1.
        int phase = Math.max(1, Math.min(3, input.getIntOr("WelveniaLucerinaPhase", 1)));
        entityData.set(DATA_PHASE, phase);
        // A saved phase above 1 also counts as having seen the intro, so a loaded boss that
        // already changed phase never replays the awakening scene.
        story.restore(input.getBooleanOr("WelveniaLucerinaIntroSeen", false) || phase > 1);
        storyParticipants.clear();
        storySkipVotes.clear();
        departedDefeatViewers.clear();
        syncStory();
        // A corpse loaded with no health gets gravity back, since no defeat scene will be running
        // to hold it.
        if (getHealth() <= 0.0F) setNoGravity(false);
        // setIllusion(true) resets the illusion's life to 70 and its health to 1, so a loaded
        // mirror starts a fresh lifetime.
        setIllusion(input.getBooleanOr("WelveniaLucerinaIllusion", false));
        restoreVeilTitle();
        bossEvent.setColor(phase >= 3 ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.PURPLE);
    }

    /**
     * Remaining ticks are stored as at least 0 and duration as at least 1; the one-shot guard is
     * reset for the new action.
     */
    private void beginAction(int action, int ticks) {
        entityData.set(DATA_ACTION, action);
        entityData.set(DATA_ACTION_TICKS, Math.max(0, ticks));
        entityData.set(DATA_ACTION_DURATION, Math.max(1, ticks));
        getNavigation().stop();
        actionHit = false;
    }

    private void clearAction() {
        entityData.set(DATA_ACTION, ACTION_IDLE);
        entityData.set(DATA_ACTION_TICKS, 0);
        entityData.set(DATA_ACTION_DURATION, 1);
    }

    /**
     * Only turning the flag on applies the 70-tick life and illusion stats; turning it off changes
     * nothing else here.
     */
    private void setIllusion(boolean value) {
        entityData.set(DATA_ILLUSION, value);
        if (value) {
            illusionLife = 70;
            applyBalance(true);
        }
    }

    /**
     * Null and non-player entities fail the type check. In a veil trial only the trial's owner
     * counts, and it does not count when the trial is missing.
     */
    private boolean validTarget(LivingEntity entity) {
        return entity instanceof Player player
                && player.isAlive()
                && !player.isCreative()
                && !player.isSpectator()
                && (!isVeilTrial() || veilTrial() != null && veilTrial().owner(this) == player);
    }

    private void face(LivingEntity target) {
        getLookControl().setLookAt(target, 90.0F, 60.0F);
    }

    /**
     * Each step runs in a fixed order: the illusion branch, stats and bar, then the trial (which
     * can take the whole step), story hold, intro, phase changes, cooldowns, soul bind, the
     * running action, and finally picking a new action.
     */
    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        if (isIllusion()) {
            tickIllusion(level);
            return;
        }

        applyBalance(false);
        // Progress is health over maximum health, clamped to 0 to 1; for example, 150 of 500 shows
        // 0.3.
        bossEvent.setProgress(Math.max(0.0F, Math.min(1.0F, getHealth() / Math.max(1.0F, getMaxHealth()))));
        WelveniaLucerinaTrial trial = veilTrial();
        if (trial != null) {
            if (trial.tick(this, level)) return;
            ServerPlayer owner = trial.owner(this);
            if (getTarget() != owner) setTarget(owner);
        }

        if (WelveniaLucerinaStory.blocking(story.scene())) {
            holdStory();
            return;
        }

        // A boss that is already damaged by more than 0.01 skips the awakening scene without
        // playing it. Otherwise, an eligible player target starts scene 1, which ends this step
        // when it starts.
        if (!story.introSeen()) {
            if (getHealth() < getMaxHealth() - 0.01F) {
                // Already damaged: skip the awakening scene.
                story.markIntroSeen();
            } else if (getTarget() instanceof ServerPlayer player
                    && eligibleViewer(player)
                    && beginStory(level, 1)) {
                return;
            }
        }

        // Phase 2 starts when the ratio is 0.70 or less but above 0.15; phase 3 starts at 0.15 or
        // less from either lower phase. A hit from 80% to 10% jumps straight from 1 to 3, skipping
        // phase 2 and its scene. A scene that fails to start leaves combat running.
        int phase = getLucerinaPhase();
        float ratio = getHealth() / Math.max(1.0F, getMaxHealth());
        if (phase == 1 && ratio <= 0.70F && ratio > 0.15F) {
            entityData.set(DATA_PHASE, 2);
            restoreVeilTitle();
            bossEvent.setColor(BossEvent.BossBarColor.PURPLE);
            level.playSound(null, blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 1.15F, 0.74F);
            level.sendParticles(new DustParticleOptions(0x00E735A6, 1.25F), getX(), getY() + 1.35, getZ(), 46, 0.9, 1.1, 0.9, 0.03);
            // Entering phase 2 shortens the mirror and sigil cooldowns to at most 22 and 28 so
            // those skills come soon.
            mirrorCooldown = Math.min(mirrorCooldown, 22);
            sigilCooldown = Math.min(sigilCooldown, 28);
            beginStory(level, 2);
        }
        if (getLucerinaPhase() < 3 && ratio <= 0.15F) {
            entityData.set(DATA_PHASE, 3);
            restoreVeilTitle();
            bossEvent.setColor(BossEvent.BossBarColor.RED);
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 1.25F, 0.72F);
            level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1.25, getZ(), 36, 0.9, 1.0, 0.9, 0.05);
            fearCooldown = 18;
            beginStory(level, 3);
        }
        // A scene started by a phase change ends this step before any cooldown or action work.
        if (WelveniaLucerinaStory.blocking(story.scene())) return;

        if (attackCooldown > 0) attackCooldown--;
        if (blinkCooldown > 0) blinkCooldown--;
        if (mirrorCooldown > 0) mirrorCooldown--;
        if (sigilCooldown > 0) sigilCooldown--;
        if (siphonCooldown > 0) siphonCooldown--;
        if (fearCooldown > 0) fearCooldown--;

        LivingEntity target = getTarget();
        // Soul bind is ticked before the action branch, so it keeps pulling and counting down
        // while an action runs.
        tickSoulBind(level, target);
        int currentAction = getLucerinaAction();
        if (currentAction != ACTION_IDLE) {
            tickAction(level, target, currentAction);
            return;
        }
        // With no valid target the boss drops its aggressive pose; cooldowns still counted down
        // above.
        if (!validTarget(target)) {
            setAggressive(false);
            return;
        }

        setAggressive(true);
        face(target);
        // Squared distances: beyond about 9.5 blocks (90) it chases fast, beyond about 6.7 (45) it
        // walks, and inside 4 blocks (16) it drifts away with a small horizontal push. Anything
        // between holds still.
        double distance = distanceToSqr(target);
        if (distance > 90.0) {
            getNavigation().moveTo(target, 1.05);
        } else if (distance > 45.0) {
            getNavigation().moveTo(target, 0.86);
        } else if (distance < 16.0) {
            Vec3 away = position().subtract(target.position()).multiply(1.0, 0.0, 1.0);
            if (away.lengthSqr() > 0.001) {
                away = away.normalize();
                setDeltaMovement(getDeltaMovement().add(away.x * 0.07, 0.0, away.z * 0.07));
            }
            getNavigation().stop();
        } else {
            getNavigation().stop();
        }

        // Skills are tried in a fixed priority: fear burst in phase 3 within about 10.5 blocks;
        // siphon from phase 2 between 4 and about 9.4 blocks with sight; then sigil, mirror, blink
        // and charm bolt. The first ready skill wins, its cooldown is set, and only one action
        // starts per step.
        phase = getLucerinaPhase();
        if (phase >= 3 && fearCooldown <= 0 && distance <= 110.0) {
            fearCooldown = 92;
            beginAction(ACTION_FEAR_BURST, 42);
            return;
        }
        if (phase >= 2 && siphonCooldown <= 0 && distance >= 16.0 && distance <= 88.0 && hasLineOfSight(target)) {
            siphonCooldown = phase >= 3 ? 74 : 108;
            beginAction(ACTION_SIPHON, 44);
            return;
        }
        if (sigilCooldown <= 0 && distance <= 180.0) {
            sigilCooldown = phase >= 2 ? 62 : 84;
            sigilCenter = target.position();
            beginAction(ACTION_SIGIL, phase >= 2 ? 31 : 35);
            return;
        }
        if (mirrorCooldown <= 0 && distance <= 220.0) {
            mirrorCooldown = phase >= 2 ? 72 : 104;
            beginAction(ACTION_MIRROR, 24);
            return;
        }
        if (blinkCooldown <= 0 && distance <= 150.0) {
            blinkCooldown = phase >= 2 ? 46 : 62;
            beginAction(ACTION_BLINK, BLINK_DURATION);
            return;
        }
        if (attackCooldown <= 0 && distance <= 230.0 && hasLineOfSight(target)) {
            attackCooldown = phase >= 2 ? 25 : 34;
            beginAction(ACTION_CHARM, 22);
        }
    }

    /**
     * An illusion with no in-memory owner tries to read the owner from persistent data; an absent
     * or malformed string leaves it null. An illusion whose owner is gone or dead vanishes. An
     * ownerless one lives out its 70 steps.
     */
    private void tickIllusion(ServerLevel level) {
        if (mirrorOwner == null) {
            try {
                mirrorOwner = UUID.fromString(getPersistentData().getStringOr("WelveniaEncounterOwner", ""));
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (mirrorOwner != null && !(level.getEntity(mirrorOwner) instanceof WelveniaLucerinaEntity owner && owner.isAlive())) {
            discard();
            return;
        }
        // While the owner plays a scene, the mirror stands still with no action, and its life does
        // not count down.
        if (mirrorOwner != null && level.getEntity(mirrorOwner) instanceof WelveniaLucerinaEntity owner
                && WelveniaLucerinaStory.blocking(owner.getStoryScene())) {
            holdStory();
            clearAction();
            return;
        }
        applyBalance(false);
        // A mirror that expires while still alive reports itself lost to the owner's trial before
        // vanishing.
        illusionLife--;
        if (illusionLife <= 0 || !isAlive()) {
            if (isAlive()) leaveVeilCrack(level);
            discard();
            return;
        }
        LivingEntity target = getTarget();
        if (!validTarget(target)) return;
        face(target);
        if (distanceToSqr(target) > 28.0) getNavigation().moveTo(target, 0.82);
        else getNavigation().stop();
        // Only the synced action id and ticks change for a mirror; tickAction is not called on
        // this path, so no bolt or teleport happens. A 1-tick remainder counts down to 0 and
        // clears the action.
        int actionTicks = getLucerinaActionTicks();
        if (actionTicks > 0) {
            entityData.set(DATA_ACTION_TICKS, actionTicks - 1);
            if (actionTicks <= 1) clearAction();
        } else if (tickCount % 34 == 0) {
            beginAction(random.nextBoolean() ? ACTION_CHARM : ACTION_BLINK, 18);
        }
        if (tickCount % 6 == 0) {
            level.sendParticles(new DustParticleOptions(0x008B4EC6, 0.62F), getX(), getY() + 1.2, getZ(), 2, 0.22, 0.42, 0.22, 0.01);
        }
    }

    /**
     * Elapsed is read before the decrement, so the first tick of an action sees elapsed 0. A
     * 26-tick blink sees elapsed 0 to 25. The action clears on the tick its remaining count
     * reaches 0.
     */
    private void tickAction(ServerLevel level, LivingEntity target, int action) {
        int remaining = getLucerinaActionTicks();
        int elapsed = getLucerinaActionDuration() - remaining;
        if (remaining > 0) entityData.set(DATA_ACTION_TICKS, remaining - 1);
        remaining = getLucerinaActionTicks();
        if (validTarget(target)) face(target);

        switch (action) {
            case ACTION_CHARM -> {
                getNavigation().stop();
                setDeltaMovement(getDeltaMovement().multiply(0.65, 1.0, 0.65));
                // Charm particles show for elapsed 7 to 12, and the bolt fires once at 11 out of
                // the 22-tick action.
                if (elapsed >= 7 && elapsed <= 12) {
                    level.sendParticles(new DustParticleOptions(0x00F04AB9, 0.72F), getX(), getY() + 1.65, getZ(), 2, 0.24, 0.28, 0.24, 0.01);
                }
                if (!actionHit && elapsed >= 11) {
                    actionHit = true;
                    charmBolt(level, target);
                }
            }
            case ACTION_BLINK -> {
                getNavigation().stop();
                setDeltaMovement(Vec3.ZERO);
                if (!actionHit && elapsed >= BLINK_TELEPORT_TICK) {
                    actionHit = true;
                    blinkAround(level, target);
                }
                // Blink rings appear at elapsed 9, 13 and 17, which are the values between the
                // teleport and strike ticks that leave a remainder of 1 after division by 4.
                if (elapsed > BLINK_TELEPORT_TICK && elapsed < BLINK_STRIKE_TICK && elapsed % 4 == 1) {
                    particleRing(level, position().add(0, 0.08, 0), BLINK_RADIUS, 24, 0x00E27EAF);
                }
                // The strike needs elapsed to equal 18 exactly, so it fires at most once without
                // using actionHit. Phase 2 and later deal 11.5 damage instead of 9.5.
                if (elapsed == BLINK_STRIKE_TICK && validTarget(target)) {
                    wingArc(level, BLINK_RADIUS, getLucerinaPhase() >= 2 ? 11.5F : 9.5F);
                }
            }
            case ACTION_MIRROR -> {
                getNavigation().stop();
                setDeltaMovement(Vec3.ZERO);
                // Mirrors appear at elapsed 8 of the 24-tick action.
                if (!actionHit && elapsed >= 8) {
                    actionHit = true;
                    summonMirrors(level, target);
                }
            }
            case ACTION_SIGIL -> {
                getNavigation().stop();
                setDeltaMovement(getDeltaMovement().multiply(0.45, 1.0, 0.45));
                // Warning rings draw at elapsed 6, 9, 12, 15, 18 and 21; the blast follows at 23,
                // which fits in both the 31- and 35-tick durations.
                if (elapsed >= 4 && elapsed < 23 && elapsed % 3 == 0) {
                    telegraphSigils(level, sigilCenter, getLucerinaPhase());
                }
                if (!actionHit && elapsed >= 23) {
                    actionHit = true;
                    detonateSigils(level, sigilCenter, getLucerinaPhase());
                }
            }
            case ACTION_SIPHON -> {
                getNavigation().stop();
                setDeltaMovement(getDeltaMovement().multiply(0.35, 1.0, 0.35));
                // The siphon aborts as soon as the target is invalid, farther than 11 blocks
                // (121), or out of sight, showing soul particles.
                if (!validTarget(target) || distanceToSqr(target) > 121.0 || !hasLineOfSight(target)) {
                    level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1.35, getZ(), 8, 0.35, 0.55, 0.35, 0.03);
                    clearAction();
                    return;
                }
                // The tether draws from elapsed 9 to 35, and damage ticks at 12, 18, 24 and 30, so
                // there are at most four drains per cast. Healing applies only when a drain lands;
                // in phase 3 each one deals 4 and heals 4, capped at maximum health.
                if (elapsed >= 9 && elapsed <= 35) {
                    drawTether(level, target, 0x00D63AA8);
                    if (elapsed % 6 == 0) {
                        float damage = getLucerinaPhase() >= 3 ? 4.0F : 3.2F;
                        if (target.hurtServer(level, damageSources().mobAttack(this), damage)) {
                            setHealth(Math.min(getMaxHealth(), getHealth() + (getLucerinaPhase() >= 3 ? 4.0F : 3.0F)));
                            level.sendParticles(ParticleTypes.SOUL, target.getX(), target.getY() + 1.0, target.getZ(), 5, 0.25, 0.42, 0.25, 0.03);
                        }
                    }
                }
            }
            case ACTION_FEAR_BURST -> {
                getNavigation().stop();
                setDeltaMovement(Vec3.ZERO);
                // Three rings grow outward: radius 4.0 at elapsed 10, 6.2 at 21 and 8.4 at 32. The
                // normal burst lasts 42 ticks and a veil cast lasts 100.
                if (elapsed == 10 || elapsed == 21 || elapsed == 32) {
                    fearPulse(level, elapsed == 10 ? 4.0 : elapsed == 21 ? 6.2 : 8.4);
                }
            }
            default -> {
            }
        }
        if (getLucerinaActionTicks() <= 0) clearAction();
    }

    /**
     * The cast sound plays even when the bolt is not fired. Firing needs a valid target in sight
     * within 16 blocks (256).
     */
    private void charmBolt(ServerLevel level, LivingEntity target) {
        level.playSound(null, blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 0.75F, 1.34F);
        if (!validTarget(target) || !hasLineOfSight(target) || distanceToSqr(target) > 256.0) return;
        Vec3 start = position().add(0, 1.55, 0);
        // Twelve particles lie on the line from 1.55 above the boss's feet to 52% of the target's
        // height, the last one at the target.
        Vec3 end = target.position().add(0, target.getBbHeight() * 0.52, 0);
        Vec3 delta = end.subtract(start);
        for (int i = 1; i <= 12; i++) {
            Vec3 point = start.add(delta.scale(i / 12.0));
            level.sendParticles(new DustParticleOptions(0x00F04AB9, 0.7F), point.x, point.y, point.z, 1, 0.02, 0.02, 0.02, 0.0);
        }
        // Stacks reset when a different player is hit. For example, hits on A, A, then B leave B
        // at one stack. The third landed hit on the same player clears the stacks and starts a
        // 42-tick bind, or 52 from phase 2.
        if (target.hurtServer(level, damageSources().mobAttack(this), getLucerinaPhase() >= 2 ? 8.0F : 6.5F)) {
            UUID id = target.getUUID();
            if (!id.equals(temptationTarget)) {
                temptationTarget = id;
                temptationStacks = 0;
            }
            temptationStacks++;
            level.sendParticles(new DustParticleOptions(0x00FF79C9, 0.8F), target.getX(), target.getY() + 1.0, target.getZ(), 8, 0.3, 0.45, 0.3, 0.02);
            if (temptationStacks >= 3) {
                temptationStacks = 0;
                boundTarget = id;
                soulBindTicks = getLucerinaPhase() >= 2 ? 52 : 42;
                level.playSound(null, target.blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 0.85F, 1.35F);
            }
        }
    }

    /**
     * The bound player is taken from the current target when they match; otherwise the level's
     * players are searched. The bind is dropped when the player is not found or not valid, or
     * breaks with soul particles beyond 13 blocks (169).
     */
    private void tickSoulBind(ServerLevel level, LivingEntity activeTarget) {
        if (soulBindTicks <= 0 || boundTarget == null) return;
        LivingEntity bound = null;
        if (validTarget(activeTarget) && activeTarget.getUUID().equals(boundTarget)) bound = activeTarget;
        else {
            for (Player player : level.players()) {
                if (player.getUUID().equals(boundTarget) && validTarget(player)) {
                    bound = player;
                    break;
                }
            }
        }
        if (bound == null) {
            soulBindTicks = 0;
            boundTarget = null;
            return;
        }
        double distance = distanceToSqr(bound);
        if (distance > 169.0) {
            soulBindTicks = 0;
            boundTarget = null;
            level.sendParticles(ParticleTypes.SOUL, bound.getX(), bound.getY() + 1.0, bound.getZ(), 10, 0.35, 0.45, 0.35, 0.03);
            return;
        }
        drawTether(level, bound, 0x00B62C92);
        // A horizontal pull toward the boss applies only beyond about 2.6 blocks (7), so a player
        // already close is not dragged further.
        if (distance > 7.0) {
            Vec3 pull = position().subtract(bound.position()).multiply(1.0, 0.0, 1.0);
            if (pull.lengthSqr() > 0.001) {
                pull = pull.normalize();
                bound.push(pull.x * 0.055, 0.015, pull.z * 0.055);
            }
        }
        soulBindTicks--;
        // On the last bind tick a player within about 8.5 blocks (72) takes the final hit; the
        // bound id is cleared either way.
        if (soulBindTicks == 0) {
            if (distanceToSqr(bound) <= 72.0) bound.hurtServer(level, damageSources().mobAttack(this), getLucerinaPhase() >= 2 ? 9.0F : 7.0F);
            boundTarget = null;
        }
    }

    /**
     * Departure particles show even when the teleport is skipped for an invalid target.
     */
    private void blinkAround(ServerLevel level, LivingEntity target) {
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 1.1, getZ(), 22, 0.45, 0.8, 0.45, 0.04);
        if (!validTarget(target)) return;
        // The landing angle is the target's yaw in radians offset by 1.45 either way, at 3.8
        // blocks, or 3.2 from phase 2. The new position uses the target's Y directly.
        double side = Math.toRadians(target.getYRot()) + (random.nextBoolean() ? 1.45 : -1.45);
        double distance = getLucerinaPhase() >= 2 ? 3.2 : 3.8;
        double x = target.getX() + Math.cos(side) * distance;
        double z = target.getZ() + Math.sin(side) * distance;
        setPos(x, target.getY(), z);
        face(target);
        level.playSound(null, blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.85F, 1.22F);
        level.sendParticles(new DustParticleOptions(0x00E544B4, 0.95F), getX(), getY() + 1.2, getZ(), 18, 0.42, 0.72, 0.42, 0.03);
    }

    /**
     * The inflated bounding box only gathers candidates; the squared-distance check against radius
     * squared then keeps a true circle. Knockback applies only to players the hit actually
     * damaged, and is skipped when the player stands on the boss's horizontal spot.
     */
    private void wingArc(ServerLevel level, double radius, float damage) {
        for (Player target : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(radius), this::validTarget)) {
            if (distanceToSqr(target) <= radius * radius && hasLineOfSight(target)
                    && target.hurtServer(level, damageSources().mobAttack(this), damage)) {
                Vec3 push = target.position().subtract(position()).multiply(1.0, 0.0, 1.0);
                if (push.lengthSqr() > 0.001) {
                    push = push.normalize();
                    target.push(push.x * 0.55, 0.12, push.z * 0.55);
                }
            }
        }
        particleRing(level, position().add(0, 0.6, 0), radius, 24, 0x00E348B5);
        level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.05F, 0.88F);
    }

    /**
     * Spawns 2, 3 or 4 mirrors in phases 1, 2 and 3, spread evenly around the target with up to
     * 0.55 radians of random turn and 3.2 to 4.6 blocks of distance. For example, phase 2 starts
     * from angles 0, 2π/3 and 4π/3. Each mirror is flagged as an illusion before it enters the
     * level.
     */
    private void summonMirrors(ServerLevel level, LivingEntity target) {
        if (target == null) return;
        int phase = getLucerinaPhase();
        int count = phase >= 3 ? 4 : phase >= 2 ? 3 : 2;
        Vec3 origin = position();
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count + random.nextDouble() * 0.55;
            double distance = 3.2 + random.nextDouble() * 1.4;
            WelveniaLucerinaEntity mirror = new WelveniaLucerinaEntity(Welvenia.LUCERINA_ENTITY.get(), level);
            mirror.setIllusion(true);
            mirror.mirrorOwner = getUUID();
            WelveniaBossRetry.inherit(mirror, this);
            mirror.setPos(target.getX() + Math.cos(angle) * distance, target.getY(), target.getZ() + Math.sin(angle) * distance);
            mirror.setTarget(target);
            level.addFreshEntity(mirror);
        }
        // The boss itself then moves to a random point on the blink-radius ring around the target,
        // and the portal burst marks the spot it left.
        double angle = random.nextDouble() * Math.PI * 2.0;
        double distance = BLINK_RADIUS;
        setPos(target.getX() + Math.cos(angle) * distance, target.getY(), target.getZ() + Math.sin(angle) * distance);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, origin.x, origin.y + 1.1, origin.z, 30, 0.65, 0.85, 0.65, 0.05);
        level.sendParticles(new DustParticleOptions(0x00FF4FC1, 1.0F), getX(), getY() + 1.2, getZ(), 15, 0.36, 0.62, 0.36, 0.03);
        level.playSound(null, blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.0F, 1.08F);
    }

    /**
     * Warning rings are slightly smaller than the blasts that follow: the main ring is 2.8 against
     * a blast of 3.0, and the side rings are 2.1 against 2.3, 3.5 blocks either way along x from
     * phase 2.
     */
    private void telegraphSigils(ServerLevel level, Vec3 center, int phase) {
        particleRing(level, center.add(0, 0.06, 0), 2.8, 22, 0x008E2C78);
        if (phase >= 2) {
            Vec3 offset = new Vec3(3.5, 0, 0);
            particleRing(level, center.add(offset).add(0, 0.06, 0), 2.1, 16, 0x006C265F);
            particleRing(level, center.subtract(offset).add(0, 0.06, 0), 2.1, 16, 0x006C265F);
        }
    }

    /**
     * The main blast deals 10 damage, or 12 from phase 2; each side blast deals 8. One sound plays
     * for the whole set.
     */
    private void detonateSigils(ServerLevel level, Vec3 center, int phase) {
        sigilExplosion(level, center, 3.0, phase >= 2 ? 12.0F : 10.0F);
        if (phase >= 2) {
            sigilExplosion(level, center.add(3.5, 0, 0), 2.3, 8.0F);
            sigilExplosion(level, center.add(-3.5, 0, 0), 2.3, 8.0F);
        }
        level.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 0.58F, 1.55F);
    }

    /**
     * Candidates are gathered from an 18-block box around the boss and then filtered by squared
     * distance to the sigil centre. Each hit player gets a small upward push.
     */
    private void sigilExplosion(ServerLevel level, Vec3 center, double radius, float damage) {
        particleRing(level, center.add(0, 0.12, 0), radius, 30, 0x00EE45B7);
        level.sendParticles(ParticleTypes.SOUL, center.x, center.y + 0.35, center.z, 18, radius * 0.42, 0.45, radius * 0.42, 0.05);
        for (Player target : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(18.0), this::validTarget)) {
            if (target.position().distanceToSqr(center) <= radius * radius && target.hurtServer(level, damageSources().mobAttack(this), damage)) {
                target.push(0.0, 0.18, 0.0);
            }
        }
    }

    /**
     * Every pulse deals a fixed 5.5 damage within a circle, whatever its radius, and pushes hit
     * players outward horizontally.
     */
    private void fearPulse(ServerLevel level, double radius) {
        particleRing(level, position().add(0, 0.75, 0), radius, 34, 0x00C3265E);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, getX(), getY() + 1.2, getZ(), 11, 0.45, 0.72, 0.45, 0.03);
        for (Player target : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(radius), this::validTarget)) {
            if (distanceToSqr(target) <= radius * radius && target.hurtServer(level, damageSources().mobAttack(this), 5.5F)) {
                Vec3 push = target.position().subtract(position()).multiply(1.0, 0.0, 1.0);
                if (push.lengthSqr() > 0.001) {
                    push = push.normalize();
                    target.push(push.x * 0.42, 0.1, push.z * 0.42);
                }
            }
        }
        level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 0.92F, 0.82F);
    }

    /**
     * Nine particles from 1.42 above the boss's feet to 55% of the target's height; the start
     * point itself is skipped and the last lands on the target.
     */
    private void drawTether(ServerLevel level, LivingEntity target, int color) {
        Vec3 start = position().add(0, 1.42, 0);
        Vec3 delta = target.position().add(0, target.getBbHeight() * 0.55, 0).subtract(start);
        for (int i = 1; i <= 9; i++) {
            Vec3 point = start.add(delta.scale(i / 9.0));
            level.sendParticles(new DustParticleOptions(color, 0.54F), point.x, point.y, point.z, 1, 0.01, 0.01, 0.01, 0.0);
        }
    }

    /**
     * Points are spaced evenly around the circle on a flat plane at the centre's height; for
     * example, 24 points sit 15 degrees apart.
     */
    private void particleRing(ServerLevel level, Vec3 center, double radius, int points, int color) {
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0 * i / points;
            double x = center.x + Math.cos(angle) * radius;
            double z = center.z + Math.sin(angle) * radius;
            level.sendParticles(new DustParticleOptions(color, 0.62F), x, center.y, z, 1, 0.015, 0.02, 0.015, 0.0);
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Any damage, even zero, breaks an illusion and reports as a hit. The crack is reported
        // only if the mirror was still alive and not removed.
        if (isIllusion()) {
            if (!isRemoved() && isAlive()) leaveVeilCrack(level);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 1.1, getZ(), 18, 0.38, 0.65, 0.38, 0.04);
            discard();
            return true;
        }
        // Damage that bypasses invulnerability skips the scene and intro checks. Other damage is
        // refused during a blocking scene. The first hit by an eligible player opens the awakening
        // scene instead of landing; if that scene fails to start, the damage goes through.
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            if (WelveniaLucerinaStory.blocking(story.scene())) return false;
            if (!story.introSeen()
                    && source.getEntity() instanceof ServerPlayer attacker
                    && eligibleViewer(attacker)) {
                // The first hit opens the awakening scene instead of dealing damage.
                setTarget(attacker);
                if (beginStory(level, 1)) return false;
            }
        }
        WelveniaLucerinaTrial trial = veilTrial();
        // A veil trial can refuse a damage source outright.
        if (trial != null && !trial.allows(this, source)) return false;
        boolean hurt = super.hurtServer(level, source, amount);
        // A hit that lands and leaves the boss alive retargets it onto the attacking living
        // entity.
        if (hurt && isAlive() && source.getEntity() instanceof LivingEntity attacker && attacker != this) setTarget(attacker);
        return hurt;
    }

    /**
     * Illusions add nothing beyond the parent loot. The boss adds one soulstone and 3 to 5 dust,
     * since 3 plus a random value from 0 to 2 is added.
     */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        if (isIllusion()) return;
        spawnAtLocation(level, new ItemStack(Welvenia.LUCERINA_SOULSTONE.get()));
        spawnAtLocation(level, new ItemStack(Welvenia.DEMON_DARK_DUST.get(), 3 + random.nextInt(3)));
        level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1.0, getZ(), 40, 0.95, 1.0, 0.95, 0.08);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // Silent while a story scene is playing.
        return WelveniaLucerinaStory.blocking(getStoryScene()) ? null : SoundEvents.EVOKER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.EVOKER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.EVOKER_DEATH;
    }

    /**
     * Places the boss 10 blocks ahead along the player's horizontal look direction, falling back
     * to +z when the player looks straight up or down. It turns the boss to face the player,
     * targets the player, marks it as debug, spawns it and sends a chat notice.
     */
    public static WelveniaLucerinaEntity spawnTest(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 angle = new Vec3(player.getLookAngle().x, 0, player.getLookAngle().z);
        if (angle.lengthSqr() < 0.001) angle = new Vec3(0, 0, 1);
        else angle = angle.normalize();
        Vec3 position = player.position().add(angle.scale(10.0));
        WelveniaLucerinaEntity boss = new WelveniaLucerinaEntity(Welvenia.LUCERINA_ENTITY.get(), level);
        boss.setPos(position.x, player.getY(), position.z);
        boss.setYRot(player.getYRot() + 180.0F);
        boss.setTarget(player);
        WelveniaQueenVariantLoot.markDebug(boss);
        level.addFreshEntity(boss);
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("MAIN BOSS | 루세리나")
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD)));
        return boss;
    }
}
