/*
 * Runs a two-phase multipart boss on the server. Phase one cycles three attacks until health falls
 * to half, then transforms into phase two with a five-step attack cycle. Attack state lives in
 * synched entity data so clients can draw matching telegraphs and box sizes: phase, action number,
 * tick count, cast anchor, offset and aim. Server-only fields track hits, cooldowns and scene
 * viewers. customServerAiStep starts and advances actions each tick. Actions 7, 8 and 9 are scenes
 * that freeze their viewers and end on a time limit or once every viewer votes to skip.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class WelveniaPrideEntity extends Monster {
    /**
     * Encounter scale for displayed health and damage conversions; it also seeds MAX_HEALTH, but
     * the conversions divide by getMaxHealth() so they stay consistent if that attribute differs.
     */
    public static final int HEALTH = 3800;
    public static final int EXPERIENCE = 4800;

    /**
     * ACTION 0 means idle, and TIME mirrors the server's elapsed counter for the running action.
     */
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(WelveniaPrideEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(WelveniaPrideEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TIME = SynchedEntityData.defineId(WelveniaPrideEntity.class, EntityDataSerializers.INT);
    /**
     * Incremented for each new scene so skip votes can be matched to the scene they were sent for.
     */
    private static final EntityDataAccessor<Integer> SERIAL = SynchedEntityData.defineId(WelveniaPrideEntity.class, EntityDataSerializers.INT);
    /**
     * The cast origin is stored as a block position plus a float offset from its lower corner;
     * castOrigin adds the two back together.
     */
    private static final EntityDataAccessor<BlockPos> ANCHOR = SynchedEntityData.defineId(WelveniaPrideEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Vector3fc> OFFSET = SynchedEntityData.defineId(WelveniaPrideEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Holds aim minus origin, so castAim rebuilds the aim point from the origin.
     */
    private static final EntityDataAccessor<Vector3fc> AIM = SynchedEntityData.defineId(WelveniaPrideEntity.class, EntityDataSerializers.VECTOR3);

    private final ServerBossEvent bar = new ServerBossEvent(getUUID(), Component.empty(),
            BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_10);
    /**
     * hits holds victims already struck in the current hit window; viewers are players watching
     * the running scene; votes are viewers who asked to skip it.
     */
    private final Set<UUID> hits = new HashSet<>(), viewers = new HashSet<>(), votes = new HashSet<>();
    /**
     * Where each viewer stood when the scene began; holdViewers pins them there.
     */
    private final Map<UUID, Vec3> viewerPositions = new HashMap<>();
    /**
     * Server copies of the cast start and aim. forward is the direction between them, and home is
     * recorded on the first AI step.
     */
    private Vec3 origin = Vec3.ZERO, aim = Vec3.ZERO, forward = new Vec3(0, 0, 1), home;
    /**
     * elapsed counts ticks of the current action, cooldown counts down to the next attack, cycle
     * indexes the attack order, and idle counts ticks without a valid target.
     */
    private int elapsed, cooldown = 28, cycle, idle;
    private boolean introduced;
    /**
     * Array order must match the positions array in moveParts: head, chest, right foreleg, left
     * foreleg.
     */
    private final WelveniaPridePart[] parts = {
            new WelveniaPridePart(this, "head", 3.2399998F, 3.06F),
            new WelveniaPridePart(this, "chest", 3.6F, 4.86F),
            new WelveniaPridePart(this, "right_foreleg", 2.16F, 3.2399998F),
            new WelveniaPridePart(this, "left_foreleg", 2.16F, 3.2399998F)
    };

    public WelveniaPrideEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        setCanPickUpLoot(false);
        xpReward = 0;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, HEALTH)
                .add(Attributes.ATTACK_DAMAGE, 27).add(Attributes.ARMOR, 8)
                .add(Attributes.MOVEMENT_SPEED, .26).add(Attributes.FOLLOW_RANGE, 40)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1).add(Attributes.STEP_HEIGHT, 1.1);
    }

    /**
     * The default aim of one block along +Z gives castDirection a nonzero vector before any cast.
     */
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(PHASE, 1).define(ACTION, 0).define(TIME, 0).define(SERIAL, 0)
                .define(ANCHOR, BlockPos.ZERO).define(OFFSET, new Vector3f())
                .define(AIM, new Vector3f(0, 0, 1));
    }

    /**
     * Box size depends on phase and action, so a client refreshes it when synched values change,
     * but only if it differs by more than .001.
     */
    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {
        super.onSyncedDataUpdated(values);
        var size = getDimensions(getPose());
        if (Math.abs(getBbWidth() - size.width()) > .001F || Math.abs(getBbHeight() - size.height()) > .001F) refreshDimensions();
    }

    /**
     * Only floating and targeting goals are registered; movement and attacks come from
     * customServerAiStep.
     */
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public int phase() { return entityData.get(PHASE); }
    public int action() { return entityData.get(ACTION); }
    public int elapsed() { return entityData.get(TIME); }
    public int sceneSerial() { return entityData.get(SERIAL); }
    /**
     * 7, 8 and 9 are the scenes started by beginIntroduction, transform and die.
     */
    public boolean cinematic() { return action() == 7 || action() == 8 || action() == 9; }
    public Vec3 castOrigin() { return Vec3.atLowerCornerOf(entityData.get(ANCHOR)).add(new Vec3(entityData.get(OFFSET))); }
    public Vec3 castAim() { return castOrigin().add(new Vec3(entityData.get(AIM))); }
    public Vec3 castDirection() { return WelveniaPridePatterns.direction(castOrigin(), castAim()); }
    /**
     * With max health 3800 this equals getHealth(); with max 7600, a real health of 3800 would
     * read as 1900.
     */
    public float encounterHealth() { return getHealth() * HEALTH / getMaxHealth(); }
    public float encounterDamage(float internal) { return internal * HEALTH / getMaxHealth(); }

    // In phase one, damage is capped so health cannot drop below half; the transformation takes over from there.
    public float internalHealthDamage(float encounterAmount, DamageSource source) {
        // Example at max 3800, health 2000, phase one: the cap is 2000 − 1900 = 100, so a
        // 300-point hit becomes 100, and at or below half the cap is 0.
        float internal = encounterAmount * getMaxHealth() / HEALTH;
        return phase() == 1 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                ? Math.min(internal, Math.max(0, getHealth() - getMaxHealth() * .5F)) : internal;
    }

    public boolean sceneViewer(ServerPlayer player) { return cinematic() && viewers.contains(player.getUUID()); }
    /**
     * A vote counts only from a current viewer whose serial matches, so a request left over from
     * an earlier scene is ignored.
     */
    public void skipScene(ServerPlayer player, int serial) { if (sceneViewer(player) && serial == sceneSerial()) votes.add(player.getUUID()); }

    private boolean storySanctum() { return getPersistentData().getStringOr("WelveniaChapterEncounter", "").equals("c9_boss") && WelveniaCalionWorld.isCalion(level()); }
    /**
     * Inside the story sanctum, foes must be in the arena. Players count unless creative or
     * spectator; other entities count only if they are the current target or a necromancer
     * soldier. Other Pride bosses never count.
     */
    private boolean foe(LivingEntity entity) { return (!storySanctum() || WelveniaCalionLayout.arena(entity.getX(), entity.getY(), entity.getZ())) && entity != this && entity.isAlive() && !isAlliedTo(entity) && !(entity instanceof WelveniaPrideEntity)
            && (entity instanceof Player player ? !player.isCreative() && !player.isSpectator() : entity == getTarget() || WelveniaSkills.isNecromancerSoldier(entity)); }
    public boolean isMultipartEntity() { return true; }
    public WelveniaPridePart[] getParts() { return parts; }
    /**
     * Parts take the ids right after the boss, id + 1 to id + 4; the null check skips this while
     * the array is unassigned.
     */
    public void setId(int id) { super.setId(id); if (parts != null) for (int i = 0; i < parts.length; i++) parts[i].setId(id + i + 1); }
    /**
     * Phase two uses the larger 3.96 by 5.04 box except during scenes 7 and 8, so the phase-two
     * death scene keeps it.
     */
    public EntityDimensions getDefaultDimensions(Pose pose) { return phase() == 2 && action() != 7 && action() != 8 ? EntityDimensions.scalable(3.96F, 5.04F) : super.getDefaultDimensions(pose); }

    private void moveParts() {
        double radians = Math.toRadians(yBodyRot);
        // (-sin, 0, cos) of body yaw is the facing vector that begin inverts with atan2(-x, z).
        Vec3 facing = new Vec3(-Math.sin(radians), 0, Math.cos(radians));
        Vec3 right = WelveniaPridePatterns.side(facing);
        double scale = WelveniaPridePatterns.WYRM_SCALE, lift = 0;
        Vec3[] positions = {position().add(facing.scale(3.1 * scale)).add(0, 1.75 * scale + lift, 0), position().add(facing.scale(.45 * scale)).add(0, .15 * scale + lift, 0), position().add(facing.scale(.95 * scale)).add(right.scale(.85 * scale)).add(0, lift, 0),
                position().add(facing.scale(.95 * scale)).add(right.scale(-.85 * scale)).add(0, lift, 0)};
        // The old position is saved before moving so interpolation starts from last tick's spot.
        for (int i = 0; i < parts.length; ++i) { parts[i].setOldPosAndRot(); parts[i].setPos(positions[i]); }
    }

    /**
     * Parts move on both sides; the boss bar is only maintained on the server.
     */
    public void tick() {
        super.tick();
        moveParts();
        if (!(level() instanceof ServerLevel level)) return;
        if (!isAlive() || WelveniaSkills.isNecromancerSoldier(this)) { bar.removeAllPlayers(); return; }
        bar.setName(Component.translatable(phase() == 1 ? "entity.welvenia.pride_idol" : "entity.welvenia.gilded_wyrm")
                .append("  " + (int) Math.ceil(encounterHealth()) + " / " + HEALTH + "  " + (phase() == 1 ? "I" : "II")));
        bar.setProgress(Math.clamp(getHealth() / getMaxHealth(), 0, 1));
        bar.setColor(phase() == 1 ? BossEvent.BossBarColor.YELLOW : BossEvent.BossBarColor.PURPLE);
        // Players are dropped beyond 56 blocks (3136 = 56²) but added within 48 (2304 = 48²), so
        // those in between neither join nor leave. The list is copied because players are removed
        // while it is iterated.
        for (ServerPlayer player : new ArrayList<>(bar.getPlayers())) if (!player.isAlive() || player.isSpectator() || player.level() != level || distanceToSqr(player) > 3136) bar.removePlayer(player);
        for (ServerPlayer player : level.players()) if (player.isAlive() && !player.isSpectator() && distanceToSqr(player) <= 2304) bar.addPlayer(player);
    }

    /**
     * Must run before ACTION changes, since cinematic() decides whether viewers get the end
     * message.
     */
    private void clearScene() {
        if (cinematic() && level() instanceof ServerLevel level) for (ServerPlayer player : level.players()) if (viewers.contains(player.getUUID())) WelveniaPrideStoryNetwork.send(this, player, false);
        viewers.clear(); votes.clear(); viewerPositions.clear();
    }

    /**
     * Returns to idle; refreshDimensions is needed because box size depends on action.
     */
    private void cancel() {
        clearScene(); hits.clear(); entityData.set(ACTION, 0); entityData.set(TIME, 0); elapsed = 0;
        getNavigation().stop(); setNoGravity(false); setDeltaMovement(0, getDeltaMovement().y, 0); refreshDimensions();
    }

    private void begin(ServerLevel level, int action, LivingEntity target) {
        // clearScene runs first, while the old action is still set, so viewers of a previous scene
        // are released.
        clearScene(); origin = position();
        double radians = Math.toRadians(yBodyRot);
        // Scene 9 aims 8 blocks ahead along body yaw. With no target the aim is 8 blocks along +Z;
        // otherwise it is the target's x and z at the boss's height, so forward stays horizontal.
        aim = action == 9 ? position().add(-Math.sin(radians) * 8, 0, Math.cos(radians) * 8)
                : target == null ? position().add(0, 0, 8) : new Vec3(target.getX(), getY(), target.getZ());
        forward = WelveniaPridePatterns.direction(origin, aim);
        if (action == 6) {
            setNoGravity(true);
            Vec3 delta = aim.subtract(origin).multiply(1, 0, 1);
            // A dive toward a target 20 blocks away lands 15 blocks out along the same direction.
            if (delta.length() > 15) aim = origin.add(delta.normalize().scale(15));
        }
        BlockPos anchor = BlockPos.containing(origin);
        entityData.set(ANCHOR, anchor);
        entityData.set(OFFSET, origin.subtract(Vec3.atLowerCornerOf(anchor)).toVector3f());
        entityData.set(AIM, aim.subtract(origin).toVector3f());
        getNavigation().stop(); setDeltaMovement(0, getDeltaMovement().y, 0); hits.clear();
        elapsed = 0; entityData.set(TIME, 0); entityData.set(ACTION, action);
        // Body and head yaw are set from forward, so moveParts places the parts toward the aim.
        setYRot((float) Math.toDegrees(Math.atan2(-forward.x, forward.z))); yBodyRot = getYRot(); yHeadRot = getYRot();
        if (cinematic()) {
            // Wraps from Integer.MAX_VALUE to 1, so the serial never overflows to a negative
            // value.
            entityData.set(SERIAL, sceneSerial() == Integer.MAX_VALUE ? 1 : sceneSerial() + 1);
            // Scene viewers are players not locked by another story network, within 44 blocks
            // (1936 = 44²) and in line of sight. For scene 9 any living non-spectator qualifies,
            // in the arena if in the sanctum; for other scenes the player must be a foe.
            for (ServerPlayer player : level.players()) if (!WelveniaWrathStoryNetwork.playerLocked(player) && !WelveniaNerakhStoryNetwork.playerLocked(player) && !WelveniaEremiaStoryNetwork.playerLocked(player) && !WelveniaAstralStoryNetwork.playerLocked(player)
                    && (action == 9 ? player.isAlive() && !player.isSpectator() && (!storySanctum() || WelveniaCalionLayout.arena(player.getX(), player.getY(), player.getZ())) : foe(player)) && distanceToSqr(player) <= 1936
                    && hasLineOfSight(player)) {
                viewers.add(player.getUUID()); viewerPositions.put(player.getUUID(), player.position());
                WelveniaPrideStoryNetwork.send(this, player, true);
            }
        } else for (ServerPlayer player : level.players()) if (foe(player) && distanceToSqr(player) < 1600) player.sendOverlayMessage(Component.translatable("combat.welvenia.pride." + action));
        sound(level, action == 9 ? SoundEvents.AMETHYST_BLOCK_HIT : action == 8 ? SoundEvents.ENDER_DRAGON_GROWL : SoundEvents.AMETHYST_BLOCK_CHIME,
                action == 9 ? .55F : .8F, action == 9 ? .6F : action == 8 ? .7F : 1.1F);
    }

    public void beginIntroduction(ServerPlayer player) {
        // Plays at most once, only in phase one; the cast means it must be called on the server.
        if (!introduced && phase() == 1) { introduced = true; begin((ServerLevel) level(), 7, player); }
    }

    private void transform(ServerLevel level) {
        if (phase() != 1) return;
        // cycle resets so phase two starts at the head of its order, and introduced is set so the
        // intro never follows the transformation.
        entityData.set(PHASE, 2); cycle = 0; introduced = true; begin(level, 8, getTarget());
    }

    // Drops viewers who left or can no longer watch, and keeps the rest pinned where the scene started.
    private void holdViewers(ServerLevel level) {
        viewers.removeIf(uuid -> {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(uuid);
            // Viewers are dropped beyond 52 blocks (2704 = 52²).
            boolean remove = player == null || !player.isAlive() || player.isSpectator() || player.level() != level || distanceToSqr(player) > 2704;
            if (remove) { if (player != null) WelveniaPrideStoryNetwork.send(this, player, false); viewerPositions.remove(uuid); votes.remove(uuid); }
            return remove;
        });
        for (UUID uuid : viewers) { ServerPlayer player = level.getServer().getPlayerList().getPlayer(uuid); Vec3 position = viewerPositions.get(uuid);
            // A viewer who moved more than .1 block (.01 squared) is teleported back and stopped.
            if (player != null && position != null && player.position().distanceToSqr(position) > .01) { player.teleportTo(level, position.x, position.y, position.z, Set.of(), player.getYRot(), player.getXRot(), true); player.setDeltaMovement(Vec3.ZERO); }
        }
    }

    private void tickScene(ServerLevel level) {
        getNavigation().stop(); setDeltaMovement(0, getDeltaMovement().y, 0); holdViewers(level); elapsed++; entityData.set(TIME, elapsed);
        if (elapsed % 18 == 0) level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 1.6, getZ(), 10, 1.2, 1.4, 1.2, .01);
        // containsAll is true on an empty set, so the emptiness check makes a scene with no
        // viewers run the full 180 ticks.
        if (elapsed >= 180 || !viewers.isEmpty() && votes.containsAll(viewers)) { cancel(); cooldown = 38; }
    }

    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        if (!isAlive() || isNoAi() || WelveniaSkills.isNecromancerSoldier(this)) return;
        // home is used to return the boss when it leaves the story arena.
        if (home == null) home = position();
        // Testing the arena at a fixed y of 72 means only x and z decide whether the boss is
        // snapped home.
        if (storySanctum() && !cinematic() && !WelveniaCalionLayout.arena(getX(), 72, getZ())) { setPos(home); cancel(); getNavigation().stop(); cooldown = 40; }
        if (cinematic()) { tickScene(level); return; }
        // Catches health lowered by paths other than hurtServer, which makes the same check.
        if (phase() == 1 && getHealth() <= getMaxHealth() * .5F) { transform(level); return; }
        LivingEntity target = getTarget();
        // With no valid target within 48 blocks, the boss idles. After 300 such ticks it is
        // discarded in dungeon runs and the sanctum; elsewhere it resets to full-health phase one.
        if (target == null || !foe(target) || distanceToSqr(target) > 2304) { cancel();
            if (storySanctum()) getNavigation().stop();
            if (++idle > 300) {
                if (getPersistentData().contains("WelveniaDungeonRun") || storySanctum()) discard();
                else { setHealth(getMaxHealth()); entityData.set(PHASE, 1); introduced = false; idle = 0; cycle = 0; refreshDimensions(); }
            }
            return; }
        // The first valid player target triggers the intro scene before any attack.
        idle = 0; if (!introduced && target instanceof ServerPlayer player) { beginIntroduction(player); return; }
        if (action() == 0) { getLookControl().setLookAt(target, 18, 18); double range = phase() == 1 ? 7 : 6;
            if (distanceToSqr(target) > range * range && hasLineOfSight(target)) getNavigation().moveTo(target, phase() == 1 ? 1 : .8); else getNavigation().stop();
            // Cooldown drops every idle tick, but an attack starts only within 28 blocks (784 =
            // 28²) with line of sight. Phase one repeats 1, 2, 3; phase two repeats 4, 5, 6, 4, 2.
            if (--cooldown <= 0 && distanceToSqr(target) <= 784 && hasLineOfSight(target)) begin(level, (phase() == 1 ? new int[]{1, 2, 3} : new int[]{4, 5, 6, 4, 2})[(cycle++) % (phase() == 1 ? 3 : 5)], target);
            return; }
        getNavigation().stop(); setYRot((float) Math.toDegrees(Math.atan2(-forward.x, forward.z))); yBodyRot = getYRot(); yHeadRot = getYRot();
        elapsed++; entityData.set(TIME, elapsed);
        // During the dive's warning window the boss glides from origin to aim; the ease input is
        // negative before tick 30 and reaches 1 at tick 68, with flight adding height.
        if (action() == 6 && elapsed <= WelveniaPridePatterns.warning(6)) { setPos(origin.lerp(aim, WelveniaPrideStory.ease((elapsed - 30) / 38F)).add(0, WelveniaPrideStory.flight(elapsed), 0)); setDeltaMovement(Vec3.ZERO); }
        // Attacks deal damage only for active ticks 1 through active(action) after the warning
        // window.
        int active = elapsed - WelveniaPridePatterns.warning(action());
        if (active > 0 && active <= WelveniaPridePatterns.active(action())) switch (action()) {
            // Three blades at active ticks 1, 19 and 37 map to blade indexes 0, 1 and 2; clearing
            // hits lets each blade strike the same victim again.
            case 1 -> { if (active == 1 || active == 19 || active == 37) { hits.clear(); int blade = (active - 1) / 18; Vec3 start = WelveniaPridePatterns.bladeStart(origin, forward, blade); hitCorridor(level, start, start.add(forward.scale(WelveniaPridePatterns.BLADE_LENGTH)), WelveniaPridePatterns.BLADE_WIDTH, 1); sound(level, SoundEvents.PLAYER_ATTACK_SWEEP, .8F, .75F); } }
            // Three judgments at active ticks 1, 17 and 33 map to indexes 0, 1 and 2.
            case 2 -> { if (active == 1 || active == 17 || active == 33) { hits.clear(); pulse(level, WelveniaPridePatterns.judgment(aim, forward, (active - 1) / 16), WelveniaPridePatterns.JUDGMENT_RADIUS, 1); } }
            // The charge moves .66 per tick and hits along the swept segment; hits are not
            // cleared, so each victim is struck once per charge.
            case 3 -> { if (active == 1) sound(level, SoundEvents.PLAYER_ATTACK_SWEEP, .9F, .55F); Vec3 old = position(); move(MoverType.SELF, forward.scale(.66)); hitSegment(level, old, position(), 1.65, 1.1F); }
            // Two claw swipes at active ticks 1 and 21 hit foes within the cone.
            case 4 -> { if (active == 1 || active == 21) { hits.clear(); for (LivingEntity victim : targets(level, origin, WelveniaPridePatterns.CLAW_RADIUS)) if (WelveniaPridePatterns.cone(victim.position(), origin, forward, WelveniaPridePatterns.CLAW_RADIUS)) hit(level, victim, 1.05F); sound(level, SoundEvents.ENDER_DRAGON_FLAP, .85F, .8F); } }
            // Breath checks every third active tick, but hits are only cleared when the action
            // begins, so each victim takes it once per breath.
            case 5 -> { if (active == 1) sound(level, SoundEvents.ENDER_DRAGON_SHOOT, .9F, .72F); if (active % 3 == 1) hitCorridor(level, origin.add(forward.scale(WelveniaPridePatterns.BREATH_START)), origin.add(forward.scale(WelveniaPridePatterns.BREATH_LENGTH)), WelveniaPridePatterns.BREATH_WIDTH, 1.4F); }
            case 6 -> { if (active == 1) { setPos(aim); pulse(level, aim, WelveniaPridePatterns.DIVE_RADIUS, 1.4F); sound(level, SoundEvents.GENERIC_EXPLODE.value(), .8F, .7F); } }
            default -> { }
        }
        // The action ends at its pattern duration, followed by a 25-tick cooldown in phase one or
        // 24 in phase two.
        if (elapsed >= WelveniaPridePatterns.duration(action())) { cancel(); cooldown = phase() == 1 ? 25 : 24; }
    }

    /**
     * Searches a box of radius horizontally and 4 vertically, filtered to foes.
     */
    private List<LivingEntity> targets(ServerLevel level, Vec3 center, double radius) { return level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius, 4, radius), this::foe); }
    /**
     * hits.add is false for a repeat victim, limiting damage to once per window. Damage is attack
     * damage times scale, e.g. 27 × 1.4 = 37.8.
     */
    private void hit(ServerLevel level, LivingEntity victim, float scale) { if (hits.add(victim.getUUID()) && hasLineOfSight(victim)) victim.hurtServer(level, damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * scale); }
    private void hitSegment(ServerLevel level, Vec3 start, Vec3 end, double radius, float scale) { for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, new AABB(start, end).inflate(radius, 3.2, radius), this::foe)) if (WelveniaPridePatterns.segment(victim.position(), start, end, radius)) hit(level, victim, scale); }
    private void hitCorridor(ServerLevel level, Vec3 start, Vec3 end, double radius, float scale) { for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, new AABB(start, end).inflate(radius, 3.2, radius), this::foe)) if (WelveniaPridePatterns.corridor(victim.position(), start, end, radius)) hit(level, victim, scale); }
    /**
     * Hits a cylinder of the given radius and 3.2 blocks of height either side of the center.
     */
    private void pulse(ServerLevel level, Vec3 center, double radius, float scale) { if (action() == 2) sound(level, SoundEvents.AMETHYST_BLOCK_BREAK, .7F, .65F); for (LivingEntity victim : targets(level, center, radius)) if (Math.abs(victim.getY() - center.y) < 3.2 && victim.position().subtract(center).horizontalDistanceSqr() <= radius * radius) hit(level, victim, scale); level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y + .2, center.z, 18, radius * .5, .15, radius * .5, .04); }
    private void sound(ServerLevel level, SoundEvent event, float volume, float pitch) { level.playSound(null, blockPosition(), event, SoundSource.HOSTILE, volume, pitch); }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Scenes make the boss immune to anything without the bypass tag.
        if (cinematic() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        boolean hurt = super.hurtServer(level, source, amount);
        if (hurt && isAlive() && phase() == 1 && getHealth() <= getMaxHealth() * .5F) transform(level);
        return hurt;
    }

    /**
     * Only phase and introduced are saved; the running action is not, so loading calls cancel to
     * start idle.
     */
    protected void addAdditionalSaveData(ValueOutput output) { super.addAdditionalSaveData(output); output.putInt("PridePhase", phase()); output.putBoolean("PrideIntroduced", introduced); }
    /**
     * Any stored phase other than 2 loads as phase one.
     */
    protected void readAdditionalSaveData(ValueInput input) { super.readAdditionalSaveData(input); entityData.set(PHASE, input.getIntOr("PridePhase", 1) == 2 ? 2 : 1); introduced = input.getBooleanOr("PrideIntroduced", false); cancel(); }

    public void die(DamageSource source) {
        if(this.dead || this.isRemoved())return;cancel();bar.removeAllPlayers();
        super.die(source);
        // If super.die left the entity not dead, no death scene starts.
        if(!this.dead)return;
        // Phase two snaps to ground up to 18 blocks below and starts scene 9 with gravity off;
        // phase one takes the default death.
        if(level()instanceof ServerLevel sl&&phase()==2&&!WelveniaSkills.isNecromancerSoldier(this)){
            Vec3 start=position().add(0,.2,0),end=start.add(0,-18,0);
            BlockHitResult ground=sl.clip(new ClipContext(start,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,this));
            if(ground.getType()!=HitResult.Type.MISS)setPos(getX(),ground.getLocation().y+.01,getZ());
            setTarget(null);begin(sl,9,null);setNoGravity(true);setDeltaMovement(Vec3.ZERO);
        }
    }

    protected void tickDeath() {
        // Only scene 9 replaces the default death handling.
        if(action()!=9){super.tickDeath();return;}
        ++this.deathTime;getNavigation().stop();setNoGravity(true);setDeltaMovement(Vec3.ZERO);
        if(!(this.level()instanceof ServerLevel sl))return;
        entityData.set(TIME,++elapsed);holdViewers(sl);
        if(elapsed==32)sound(sl,SoundEvents.AMETHYST_BLOCK_CHIME,.45F,.65F);
        if(elapsed==78)sound(sl,SoundEvents.AMETHYST_BLOCK_BREAK,.7F,.55F);
        if(elapsed==82)sl.sendParticles(ParticleTypes.END_ROD,getX(),getY()+1.2,getZ(),14,1.8,.7,1.8,.035);
        // The scene ends at 160 ticks, after 20 if nobody watches, or when every viewer has voted;
        // then entity event 60 is broadcast and the boss is removed.
        if(elapsed>=160||viewers.isEmpty()&&elapsed>=20||!viewers.isEmpty()&&votes.containsAll(viewers)){cancel();sl.broadcastEntityEvent(this,(byte)60);remove(RemovalReason.KILLED);}
    }

    /**
     * cancel releases any scene viewers before removal.
     */
    public void remove(RemovalReason reason) { cancel(); bar.removeAllPlayers(); super.remove(reason); }
    public void stopSeenByPlayer(ServerPlayer player) { super.stopSeenByPlayer(player); bar.removePlayer(player); }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        // Extra loot drops only for a recent player hit and never for a necromancer soldier.
        if (recentlyHit && !WelveniaSkills.isNecromancerSoldier(this)) { spawnAtLocation(level, new ItemStack(WelveniaPrideContent.CORE.get())); spawnAtLocation(level, new ItemStack(Welvenia.REFINED_SOUL_CRYSTAL.get(), 8)); }
    }

    protected SoundEvent getHurtSound(DamageSource source) { return phase() == 1 ? SoundEvents.AMETHYST_BLOCK_HIT : SoundEvents.ENDER_DRAGON_HURT; }
    protected SoundEvent getDeathSound() { return SoundEvents.ENDER_DRAGON_DEATH; }
}
