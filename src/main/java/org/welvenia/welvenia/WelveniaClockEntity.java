/*
 * Runs a clockwork monster's fights on the server as a small state machine. While idle it walks
 * toward its target and counts down a cooldown, then `begin` picks an attack, records where it
 * started and where it aimed, and copies these into synced entity data so clients can draw the
 * attack. Each attack shows warning particles, then tests hits on set ticks, then `cancel` returns
 * it to idle with a new cooldown. Boss kinds also keep a boss bar. The EORAN kind first plays an
 * intro that holds nearby players in place until they all vote to skip or it times out.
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
import net.minecraft.core.Vec3i;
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
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class WelveniaClockEntity extends Monster {
    /**
     * Persistent-data flag. When true, only entities inside `WelveniaAurelLayout.field` count as
     * foes, `home` comes from the `AurelHomeX`/`AurelHomeZ` keys at y 64, and leaving the field
     * sends the entity home.
     */
    public static final String FIELD = "WelveniaAurelField";

    /**
     * Codes stored in `ACTION` and passed to `WelveniaClockPatterns` for warning, active and total
     * lengths. `begin` also appends the code to the translation key
     * `combat.welvenia.clock.attack.`, so changing a number changes which message is shown.
     */
    public static final int IDLE = 0, SWEEP = 1, CHARGE = 2, CHIMES = 3, REPLAY = 4, PENDULUM = 5, INTRO = 6, LAST_HOUR = 7;
    /**
     * Current action code, synced so clients can pick the animation or effect.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(WelveniaClockEntity.class, EntityDataSerializers.INT);
    /**
     * Ticks since the action began, a synced copy of `elapsed`.
     */
    private static final EntityDataAccessor<Integer> TIME = SynchedEntityData.defineId(WelveniaClockEntity.class, EntityDataSerializers.INT);
    /**
     * Goes up by one with each intro. `skipIntro` only accepts a vote that carries the current
     * serial, so a vote from an earlier intro is ignored.
     */
    private static final EntityDataAccessor<Integer> SERIAL = SynchedEntityData.defineId(WelveniaClockEntity.class, EntityDataSerializers.INT);
    /**
     * `ANCHOR` plus `OFFSET` together encode the attack origin; `castOrigin` adds them back
     * together.
     */
    private static final EntityDataAccessor<BlockPos> ANCHOR = SynchedEntityData.defineId(WelveniaClockEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Vector3fc> OFFSET = SynchedEntityData.defineId(WelveniaClockEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Vector from the origin to the aim point, not an absolute position.
     */
    private static final EntityDataAccessor<Vector3fc> AIM = SynchedEntityData.defineId(WelveniaClockEntity.class, EntityDataSerializers.VECTOR3);

    /**
     * Shown to living, non-spectator players within 48 blocks (2304 is 48 squared). `tick` updates
     * it every server tick.
     */
    private final ServerBossEvent bar = new ServerBossEvent(getUUID(), Component.empty(), BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_10);
    /**
     * UUIDs already damaged by the current pulse. `hit` skips anyone listed here, and the set is
     * cleared before each pulse, so each entity takes at most one hit per pulse. A charge clears
     * it only on its first active tick, so it hits each entity once.
     */
    private final Set<UUID> hits = new HashSet<>();
    /**
     * Players watching the current intro.
     */
    private final Set<UUID> viewers = new HashSet<>();
    /**
     * Viewers who asked to skip.
     */
    private final Set<UUID> votes = new HashSet<>();
    /**
     * Spot each viewer is held at. A voter's entry is removed, which frees that player.
     */
    private final Map<UUID, Vec3> viewerPositions = new HashMap<>();
    /**
     * `origin` and `aim` are taken once in `begin` and stay fixed for the whole attack. `forward`
     * is the horizontal unit vector from origin to aim.
     */
    private Vec3 origin = Vec3.ZERO, aim = Vec3.ZERO, forward = new Vec3(0, 0, 1);
    /**
     * Set on first use in `customServerAiStep`; it is the return point for both the field rule and
     * the leash.
     */
    private Vec3 home;
    /**
     * `cooldown` starts at 32, so the first attack waits at least 32 idle ticks. `cycle` indexes
     * the attack rotation in `choose`. `idle` counts boss ticks without a valid target.
     */
    private int elapsed, cooldown = 32, cycle, idle;
    /**
     * `announced` makes the intro happen at most once per instance. `phaseAnnounced` makes the
     * phase-two notice happen once, and it is cleared again when an idle boss heals.
     */
    private boolean announced, phaseAnnounced;

    public WelveniaClockEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        setCanPickUpLoot(false);
    }

    public WelveniaClockRoster kind() { return WelveniaClockContent.kind(getType()); }

    /**
     * Builds the attribute set from the roster entry. Bosses get 0.75 knockback resistance and
     * other kinds 0.2.
     */
    public static AttributeSupplier.Builder attributes(WelveniaClockRoster roster) {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, roster.health)
                .add(Attributes.ATTACK_DAMAGE, roster.damage)
                .add(Attributes.ARMOR, roster.armor)
                .add(Attributes.MOVEMENT_SPEED, roster.speed)
                .add(Attributes.FOLLOW_RANGE, 36.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, roster.boss() ? 0.75 : 0.2)
                .add(Attributes.STEP_HEIGHT, 1.05);
    }

    /**
     * Defaults are idle, zero time and an aim along +Z, so `castDirection` has a valid direction
     * before any attack.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, IDLE);
        builder.define(TIME, 0);
        builder.define(SERIAL, 0);
        builder.define(ANCHOR, BlockPos.ZERO);
        builder.define(OFFSET, new Vector3f());
        builder.define(AIM, new Vector3f(0, 0, 1));
    }

    /**
     * Only floating and target selection use goals. Movement and attacks are driven by hand in
     * `customServerAiStep`.
     */
    @Override protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public int action() { return entityData.get(ACTION); }
    public int elapsed() { return entityData.get(TIME); }
    public int introSerial() { return entityData.get(SERIAL); }
    /**
     * Rebuilds the origin as the block corner plus the fraction. For example, an origin of (10.3,
     * 64, -2.6) gives anchor (10, 64, -3) and offset (0.3, 0, 0.4).
     */
    public Vec3 castOrigin() { return Vec3.atLowerCornerOf(entityData.get(ANCHOR)).add(new Vec3(entityData.get(OFFSET))); }
    public Vec3 castAim() { return castOrigin().add(new Vec3(entityData.get(AIM))); }
    /**
     * Flattens the synced aim onto the horizontal plane. It falls back to +Z when the aim was
     * straight up or down, or zero.
     */
    public Vec3 castDirection() {
        Vec3 value = new Vec3(entityData.get(AIM)).multiply(1, 0, 1).normalize();
        return value.lengthSqr() < 0.01 ? new Vec3(0, 0, 1) : value;
    }
    public int getRewardExp() { return kind().experience; }
    /**
     * Scales damage by max health over roster health, capped at 1. With roster health 400 and max
     * health 200 the ratio is 0.5, so 10 damage becomes 5. `encounterDamage` divides by the same
     * ratio, so 5 maps back to 10.
     */
    public float internalHealthDamage(float amount) { return amount * Math.min(1f, getMaxHealth() / kind().health); }
    public float encounterDamage(float amount) { return amount / Math.min(1f, getMaxHealth() / kind().health); }
    /**
     * Health expressed on the roster's scale; the boss bar text shows this number.
     */
    public float encounterHealth() { return encounterDamage(getHealth()); }
    /**
     * Bosses enter phase two at or below half of max health. This switches the rotation, the bar
     * colour and the cooldown.
     */
    public boolean enraged() { return kind().boss() && getHealth() <= getMaxHealth() * 0.5f; }
    /**
     * True only during an intro, and only for a viewer who has not voted yet.
     */
    public boolean introViewer(ServerPlayer player) { return action() == INTRO && viewers.contains(player.getUUID()) && !votes.contains(player.getUUID()); }
    /**
     * Records a skip vote. Removing the held position stops `tickIntro` from teleporting this
     * player back.
     */
    public void skipIntro(ServerPlayer player, int serial) {
        if (serial == introSerial() && introViewer(player)) {
            votes.add(player.getUUID());
            viewerPositions.remove(player.getUUID());
        }
    }
    /**
     * Only matters for entities tagged with a chapter encounter id. A player counts as foreign
     * unless it is a server player whose current chapter step has that id. Untagged entities treat
     * no one as foreign.
     */
    private boolean foreign(Player player) {
        WelveniaChapterCatalog.Step current = player instanceof ServerPlayer serverPlayer ? WelveniaChapters.load(serverPlayer).current() : null;
        return getPersistentData().contains("WelveniaChapterEncounter")
                && (current == null || !current.id().equals(getPersistentData().getStringOr("WelveniaChapterEncounter", "")));
    }
    /**
     * Valid foes must be alive and not allied, and no other clock entity counts. Inside the field
     * rule they must stand in the field. Players count only when not creative, not spectating and
     * not foreign. Other mobs count only if they are the current target or a necromancer soldier.
     */
    private boolean foe(LivingEntity entity) {
        return entity != this && entity.isAlive() && !isAlliedTo(entity) && !(entity instanceof WelveniaClockEntity)
                && (!getPersistentData().getBooleanOr(FIELD, false) || WelveniaAurelLayout.field(entity.getX(), entity.getZ()))
                && (entity instanceof Player player ? !player.isCreative() && !player.isSpectator() && !foreign(player)
                : entity == getTarget() || WelveniaSkills.isNecromancerSoldier(entity));
    }

    /**
     * Starts the intro at most once, and only for the EORAN kind.
     */
    public void beginIntroduction(ServerPlayer player) {
        if (kind() != WelveniaClockRoster.EORAN || announced) return;
        announced = true;
        begin((ServerLevel) level(), INTRO, player);
    }

    /**
     * Boss bar upkeep runs on the server for bosses only. A dead or necromancer-controlled entity
     * just empties the bar.
     */
    @Override public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level) || !kind().boss()) return;
        if (!isAlive() || WelveniaSkills.isNecromancerSoldier(this)) {
            bar.removeAllPlayers();
            return;
        }
        // Shows encounter health rounded up against roster health, plus "I" or "II" for the phase.
        bar.setName(Component.empty().append(getDisplayName()).append("  " + (int) Math.ceil(encounterHealth()) + " / " + kind().health + "  " + (enraged() ? "II" : "I")));
        // Progress uses raw health over max health, while the text uses the roster scale.
        bar.setProgress(Math.clamp(getHealth() / getMaxHealth(), 0f, 1f));
        bar.setColor(enraged() ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.YELLOW);
        // Iterates over a copy because players are removed from the bar inside the loop.
        for (ServerPlayer player : new ArrayList<>(bar.getPlayers())) {
            if (!player.isAlive() || player.isSpectator() || player.level() != level || distanceToSqr(player) > 2304.0) bar.removePlayer(player);
        }
        for (ServerPlayer player : level.players()) {
            if (player.isAlive() && !player.isSpectator() && distanceToSqr(player) <= 2304.0) bar.addPlayer(player);
        }
    }

    /**
     * Returns to idle and clears all per-attack and intro state. Viewers get a closing story
     * message only if an intro was running. Vertical speed is kept so the entity can still fall.
     * The cooldown is left alone; each caller sets it.
     */
    private void cancel() {
        if (action() == INTRO && level() instanceof ServerLevel level) {
            for (ServerPlayer player : level.players()) if (viewers.contains(player.getUUID())) WelveniaEoranStoryNetwork.send(this, player, false);
        }
        viewers.clear();
        votes.clear();
        viewerPositions.clear();
        hits.clear();
        entityData.set(ACTION, IDLE);
        entityData.set(TIME, 0);
        elapsed = 0;
        setDeltaMovement(0, getDeltaMovement().y, 0);
    }

    /**
     * Single-attack kinds always return the same attack. Multi-attack kinds step through a fixed
     * list: for WARDEN, cycle 0, 1, 2, 3 gives SWEEP, CHARGE, PENDULUM, SWEEP. EORAN switches
     * lists in phase two, and `cycle` is reset then, so LAST_HOUR comes first.
     */
    private int choose() {
        return switch (kind()) {
            case SENTINEL -> SWEEP;
            case HOUND -> CHARGE;
            case MOTH -> CHIMES;
            case SCRIBE -> REPLAY;
            case WARDEN -> new int[] { SWEEP, CHARGE, PENDULUM }[cycle++ % 3];
            case EORAN -> enraged() ? new int[] { LAST_HOUR, PENDULUM, REPLAY, CHARGE, CHIMES, SWEEP }[cycle++ % 6]
                    : new int[] { SWEEP, CHIMES, PENDULUM, CHARGE }[cycle++ % 4];
        };
    }

    @Override protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Necromancer-controlled copies and no-AI entities skip all clock behaviour.
        if (!isAlive() || isNoAi() || WelveniaSkills.isNecromancerSoldier(this)) return;
        if (home == null) {
            home = getPersistentData().getBooleanOr(FIELD, false)
                    ? new Vec3(getPersistentData().getDoubleOr("AurelHomeX", getX()), 64,
                    getPersistentData().getDoubleOr("AurelHomeZ", getZ()))
                    : position();
        }
        // Leaving the field snaps the entity home and drops both its attack and its target.
        if (getPersistentData().getBooleanOr(FIELD, false) && !WelveniaAurelLayout.field(getX(), getZ())) {
            setPos(home);
            cancel();
            setTarget(null);
            getNavigation().stop();
            return;
        }
        // Chapter bosses are leashed to 42 blocks (1764 is 42 squared). Unlike the field rule,
        // this keeps the target and only sets a 40-tick cooldown.
        if (kind().boss() && getPersistentData().contains("WelveniaChapterEncounter") && distanceToSqr(home) > 1764) {
            setPos(home);
            cancel();
            cooldown = 40;
        }
        // During the intro nothing else runs, not even target checks.
        if (action() == INTRO) { tickIntro(level); return; }

        LivingEntity target = getTarget();
        // The target is lost if it is no longer a foe, is out of sight, or is beyond 40 blocks.
        // Any running attack is cancelled on that tick.
        if (target == null || !foe(target) || !hasLineOfSight(target) || distanceToSqr(target) > 1600) {
            cancel();
            getNavigation().stop();
            // After 400 ticks without a target, chapter bosses despawn. Other bosses heal fully
            // and restart their rotation and phase.
            if (kind().boss() && ++idle > 20 * 20) {
                if (getPersistentData().contains("WelveniaChapterEncounter")) {
                    discard();
                } else {
                    setHealth(getMaxHealth());
                    cycle = 0;
                    idle = 0;
                    phaseAnnounced = false;
                }
            }
            return;
        }
        idle = 0;

        // The first player an EORAN targets starts the intro instead of a fight.
        if (kind() == WelveniaClockRoster.EORAN && !announced && target instanceof ServerPlayer player) {
            beginIntroduction(player);
            return;
        }
        if (kind() == WelveniaClockRoster.EORAN && enraged() && !phaseAnnounced) {
            phaseAnnounced = true;
            cycle = 0;
            notice(level, "combat.welvenia.eoran.phase2");
            sound(level, SoundEvents.BELL_BLOCK, 0.75f, 0.6f);
        }

        // Idle kinds hold a preferred distance: 12 blocks for MOTH and SCRIBE, 5 for bosses, 3 for
        // the rest. The cooldown only counts down here, and an attack starts only when the target
        // is within 18 blocks.
        if (action() == IDLE) {
            double preference = kind() == WelveniaClockRoster.MOTH || kind() == WelveniaClockRoster.SCRIBE ? 12.0
                    : kind().boss() ? 5.0 : 3.0;
            getLookControl().setLookAt(target, 24f, 24f);
            if (distanceToSqr(target) > preference * preference) getNavigation().moveTo(target, 1.0);
            else getNavigation().stop();
            if (--cooldown <= 0 && distanceToSqr(target) <= 18 * 18) begin(level, choose(), target);
            return;
        }

        elapsed++;
        entityData.set(TIME, elapsed);
        getNavigation().stop();
        int action = action();
        // The first `warning` ticks only telegraph; `active` counts the ticks after that.
        int warning = WelveniaClockPatterns.warning(action);
        int active = elapsed - warning;
        if (elapsed <= warning) {
            // The warning is redrawn every 12 ticks; `begin` already drew it once.
            if (elapsed % 12 == 0) telegraph(level, false);
        } else if (active <= WelveniaClockPatterns.active(action)) {
            // Each active tick moves 0.65 blocks (boss) or 0.5 and tests the path just covered, so
            // fast movement cannot skip a target.
            if (action == CHARGE) {
                Vec3 before = position();
                move(MoverType.SELF, forward.scale(kind().boss() ? 0.65 : 0.5));
                if (active == 1) hits.clear();
                hitSegment(level, before, position(), WelveniaClockPatterns.chargeWidth(kind().boss()));
            } else if (action == CHIMES && (active == 1 || active == 19 || active == 37)) {
                hits.clear();
                pulse(level, aim, 1.9, 0);
                sound(level, SoundEvents.BELL_BLOCK, 0.55f, 1.2f);
            } else if (action == REPLAY && (active == 1 || active == 20 || active == 39)) {
                hits.clear();
                pulse(level, aim.add(forward.scale((active - 20) / 19.0 * 3.0)), kind().boss() ? 2.4 : 1.6, 0);
            } else if (action == PENDULUM && (active == 1 || active == 17 || active == 33 || active == 49)) {
                hits.clear();
                pulse(level, origin, 4.0 + ((active - 1) / 16) * 2.6, 0.85);
                sound(level, SoundEvents.AMETHYST_BLOCK_CHIME, 0.65f, 0.8f);
            } else if (action == LAST_HOUR && (active == 1 || active == 25 || active == 49)) {
                hits.clear();
                Vec3 hand = WelveniaClockPatterns.handDirection(forward, (active - 1) / 24);
                hitSegment(level, origin.add(hand.scale(WelveniaClockPatterns.HAND_INNER)), origin.add(hand.scale(WelveniaClockPatterns.HAND_OUTER)), WelveniaClockPatterns.HAND_WIDTH);
                sound(level, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 0.6f + (active - 1) / 120f);
            } else if (action == SWEEP && active == 1) {
                hits.clear();
                hitSweep(level);
            }
        }
        // Next cooldown: 22 ticks when enraged, 38 for other bosses, 46 for the rest.
        if (elapsed >= WelveniaClockPatterns.duration(action)) {
            cancel();
            cooldown = kind().boss() ? enraged() ? 22 : 38 : 46;
        }
    }

    /**
     * Fixes the attack geometry at the moment it starts, so a target moving later does not bend
     * the pattern.
     */
    private void begin(ServerLevel level, int action, LivingEntity target) {
        origin = position();
        aim = target.position();
        forward = aim.subtract(origin).multiply(1, 0, 1).normalize();
        if (forward.lengthSqr() < 0.01) forward = new Vec3(0, 0, 1);
        BlockPos anchor = BlockPos.containing(origin);
        entityData.set(ANCHOR, anchor);
        entityData.set(OFFSET, origin.subtract(Vec3.atLowerCornerOf(anchor)).toVector3f());
        entityData.set(AIM, aim.subtract(origin).toVector3f());
        getNavigation().stop();
        setDeltaMovement(0, getDeltaMovement().y, 0);
        hits.clear();
        elapsed = 0;
        entityData.set(TIME, 0);
        entityData.set(ACTION, action);
        // Yaw from the forward vector. For example, forward (1, 0, 0) gives atan2(-1, 0), which is
        // -90 degrees.
        setYRot((float) Math.toDegrees(Math.atan2(-forward.x, forward.z)));
        yBodyRot = getYRot();
        yHeadRot = getYRot();
        if (action == INTRO) {
            // Wraps to 1 rather than overflowing, so it never returns to the default 0.
            entityData.set(SERIAL, introSerial() == Integer.MAX_VALUE ? 1 : introSerial() + 1);
            viewers.clear();
            votes.clear();
            viewerPositions.clear();
            // Viewers must be alive, not creative or spectating, not foreign, not locked by
            // another story sequence, within 40 blocks and in sight.
            for (ServerPlayer player : level.players()) {
                if (WelveniaWrathStoryNetwork.playerLocked(player)
                        || WelveniaNerakhStoryNetwork.playerLocked(player)
                        || WelveniaEremiaStoryNetwork.playerLocked(player)
                        || WelveniaAstralStoryNetwork.playerLocked(player)
                        || !player.isAlive()
                        || player.isCreative() || player.isSpectator() || foreign(player)
                        || distanceToSqr(player) >= 40 * 40 || !hasLineOfSight(player)) continue;
                viewers.add(player.getUUID());
                viewerPositions.put(player.getUUID(), player.position());
                WelveniaEoranStoryNetwork.send(this, player, true);
            }
        }
        sound(level, SoundEvents.AMETHYST_BLOCK_CHIME, 0.55f, action == INTRO ? 0.55f : 1.3f);
        if (action != INTRO) {
            telegraph(level, false);
            if (kind().boss()) notice(level, "combat.welvenia.clock.attack." + action);
        }
    }

    /**
     * Sends the overlay text to foe players within 32 blocks who are in sight.
     */
    private void notice(ServerLevel level, String key) {
        for (ServerPlayer player : level.players()) {
            if (foe(player) && distanceToSqr(player) < 32 * 32 && hasLineOfSight(player)) {
                player.sendOverlayMessage(Component.translatable(key));
            }
        }
    }

    /**
     * Freezes the boss and drops viewers who left, died or moved beyond 48 blocks.
     */
    private void tickIntro(ServerLevel level) {
        getNavigation().stop();
        setDeltaMovement(0, getDeltaMovement().y, 0);
        viewers.removeIf(uuid -> {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(uuid);
            return player == null || !player.isAlive() || player.level() != level || distanceToSqr(player) > 48 * 48;
        });
        for (UUID uuid : viewers) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(uuid);
            Vec3 position = viewerPositions.get(uuid);
            // A viewer who moved more than 0.1 block (0.01 squared) from the held spot is
            // teleported back and stopped.
            if (player == null || position == null || player.position().distanceToSqr(position) <= 0.01) continue;
            player.teleportTo(level, position.x, position.y, position.z, Set.of(), player.getYRot(), player.getXRot(), true);
            player.setDeltaMovement(Vec3.ZERO);
        }
        elapsed++;
        entityData.set(TIME, elapsed);
        if (elapsed % 8 == 0) ring(level, position(), 3.8, false);
        // Ends after 216 ticks, when no viewers remain, or when every viewer has voted.
        if (elapsed >= 18 * 12 || viewers.isEmpty() || votes.containsAll(viewers)) {
            cancel();
            cooldown = 30;
        }
    }

    private void sound(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, blockPosition(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * Draws 40 particles spaced pi/20 apart, one full circle, just above the centre height.
     */
    private void ring(ServerLevel level, Vec3 center, double radius, boolean electric) {
        for (int i = 0; i < 40; i++) {
            double angle = i * Math.PI / 20.0;
            level.sendParticles(electric ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.END_ROD,
                    center.x + Math.cos(angle) * radius, center.y + 0.12, center.z + Math.sin(angle) * radius, 1, 0, 0, 0, 0);
        }
    }

    /**
     * About two particles per block, clamped between 2 and 32 segments. A 5-block line gives 10
     * segments and 11 particles.
     */
    private void line(ServerLevel level, Vec3 from, Vec3 to) {
        int count = Math.min(32, Math.max(2, (int) (from.distanceTo(to) * 2.0)));
        for (int i = 0; i <= count; i++) {
            Vec3 point = from.lerp(to, i / (double) count);
            level.sendParticles(ParticleTypes.END_ROD, point.x, point.y + 0.15, point.z, 1, 0, 0, 0, 0);
        }
    }

    /**
     * `high` swaps in electric sparks for ring-based warnings; line-based warnings ignore it.
     */
    private void telegraph(ServerLevel level, boolean high) {
        switch (action()) {
            case CHARGE -> {
                for (int side : new int[] { -1, 1 }) {
                    double width = WelveniaClockPatterns.chargeWidth(kind().boss());
                    // (-z, 0, x) is `forward` turned a quarter turn. Scaling it by side times
                    // width places the two edge lines of the charge lane.
                    Vec3 offset = new Vec3(-forward.z * side * width, 0, forward.x * side * width);
                    line(level, origin.add(offset), origin.add(forward.scale(WelveniaClockPatterns.chargeLength(kind().boss()))).add(offset));
                }
            }
            case CHIMES -> ring(level, aim, 1.9, high);
            case REPLAY -> {
                for (int side = -1; side <= 1; side++) ring(level, aim.add(forward.scale(side * 3)), kind().boss() ? 2.4 : 1.6, high);
            }
            case PENDULUM -> { for (int i = 0; i < 4; i++) ring(level, origin, 4.0 + i * 2.6, high); }
            case LAST_HOUR -> {
                for (int i = 0; i < 3; i++) {
                    Vec3 hand = WelveniaClockPatterns.handDirection(forward, i);
                    line(level, origin.add(hand.scale(WelveniaClockPatterns.HAND_INNER)), origin.add(hand.scale(WelveniaClockPatterns.HAND_OUTER)));
                }
            }
            default -> {
                // The sweep arc is centred on the horizontal angle of `forward`.
                double base = Math.atan2(forward.z, forward.x);
                double radius = kind().boss() ? 5.5 : 3.5;
                for (int i = 0; i <= 24; i++) {
                    // The arc has 25 points 0.1 rad apart, from base-1.2 to base+1.2. It matches
                    // the cone tested in hitSweep.
                    double angle = base - 1.2 + i * 0.1;
                    level.sendParticles(ParticleTypes.END_ROD, origin.x + Math.cos(angle) * radius, origin.y + 0.15,
                            origin.z + Math.sin(angle) * radius, 1, 0, 0, 0, 0);
                }
            }
        }
    }

    /**
     * The UUID is recorded before the sight and height checks, so a target blocked on this tick
     * stays exempt until the set is cleared.
     */
    private void hit(ServerLevel level, LivingEntity target) {
        if (!hits.add(target.getUUID()) || !hasLineOfSight(target) || Math.abs(target.getY() - getY()) > 3.0) return;
        target.hurtServer(level, damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    /**
     * A padded box query finds candidates, then `WelveniaClockPatterns.segment` checks the real
     * distance from the line. The height must be within 2.5 blocks of the segment start.
     */
    private void hitSegment(ServerLevel level, Vec3 from, Vec3 to, double radius) {
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(radius, 3.0, radius), this::foe)) {
            if (Math.abs(target.getY() - from.y) < 2.5
                    && WelveniaClockPatterns.segment(target.getX(), target.getZ(), from.x, from.z, to.x, to.z, radius)) hit(level, target);
        }
    }

    /**
     * With a positive `inner`, the hit area is the band given by `annulus`. Otherwise it is the
     * full disc of radius `outer`.
     */
    private void pulse(ServerLevel level, Vec3 center, double outer, double inner) {
        ring(level, center, outer, true);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(outer + inner, 3.0, outer + inner), this::foe)) {
            double distance = target.position().subtract(center).horizontalDistance();
            if (Math.abs(target.getY() - center.y) < 2.5
                    && (inner > 0 ? WelveniaClockPatterns.annulus(distance, outer, inner) : distance <= outer)) hit(level, target);
        }
    }

    /**
     * Hits foes within reach of the origin and within 1.2 radians of `forward` (cos 1.2 is about
     * 0.36). Targets almost on the origin are hit whatever their direction.
     */
    private void hitSweep(ServerLevel level) {
        double reach = kind().boss() ? 5.5 : 3.5;
        telegraph(level, true);
        sound(level, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 0.7f);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(reach, 3.0, reach), this::foe)) {
            Vec3 delta = target.position().subtract(origin).multiply(1, 0, 1);
            if (delta.length() <= reach && (delta.lengthSqr() < 0.1 || forward.dot(delta.normalize()) >= Math.cos(1.2))) hit(level, target);
        }
    }

    /**
     * Every way of leaving the world ends the attack, closes any intro view and empties the boss
     * bar.
     */
    @Override public void remove(Entity.RemovalReason reason) { cancel(); bar.removeAllPlayers(); super.remove(reason); }
    @Override public void die(DamageSource source) { cancel(); bar.removeAllPlayers(); super.die(source); }
    @Override public void stopSeenByPlayer(ServerPlayer player) { super.stopSeenByPlayer(player); bar.removePlayer(player); }

    /**
     * Extra drops only when the passed flag is set and the entity is not a necromancer soldier.
     * EORAN drops 3 royal pendulums and 8 crystals. Other bosses drop 3 fragments and 3 crystals,
     * and others drop 1 fragment.
     */
    @Override protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killer) {
        super.dropCustomDeathLoot(level, source, killer);
        if (!killer || WelveniaSkills.isNecromancerSoldier(this)) return;
        spawnAtLocation(level, new ItemStack(kind() == WelveniaClockRoster.EORAN ? (ItemLike) WelveniaClockContent.ROYAL_PENDULUM.get() : (ItemLike) WelveniaClockContent.CLOCK_FRAGMENT.get(), kind().boss() ? 3 : 1));
        if (kind().boss()) spawnAtLocation(level, new ItemStack(Welvenia.REFINED_SOUL_CRYSTAL.get(), kind() == WelveniaClockRoster.EORAN ? 8 : 3));
    }

    @Override protected SoundEvent getAmbientSound() { return SoundEvents.AMETHYST_BLOCK_CHIME; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.IRON_GOLEM_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.IRON_GOLEM_DEATH; }
}
