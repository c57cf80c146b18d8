/*
 * Runs a boss monster as a server-side state machine: an intro sequence first, then a repeating
 * rotation of timed attacks (a sweep cone, a lunge, a spiral dash, mirror reflections and rupture
 * rings). The tick method drives everything. It updates the boss bar, raises the phase as health
 * falls, keeps or picks a target, and then either chooses the next attack while idle or advances
 * the running one. The begin method fixes an attack's direction, aim and origin, and cancel
 * returns the boss to idle. Damage is limited to once per player per attack through struck, and
 * intro viewers and skip votes are tracked by player UUID and reported through the story network.
 */
package org.welvenia.welvenia;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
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
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class WelveniaVaelithEntity extends Monster {

    /**
     * Action ids stored in the synced ACTION value. IDLE means nothing is running, and tick's
     * rotation picks among the five attack ids.
     */
    public static final int IDLE = 0;
    public static final int SWEEP = 1;
    public static final int LUNGE = 2;
    public static final int REFLECTION = 3;
    public static final int RUPTURE = 4;
    public static final int INTRO = 5;
    public static final int SPIRAL = 6;

    /**
     * Synced to clients: the current action id, a mirror of the per-action tick counter, the phase
     * from 1 to 3, and an intro counter that lets skipIntro reject requests from an earlier intro.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(WelveniaVaelithEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ELAPSED = SynchedEntityData.defineId(WelveniaVaelithEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(WelveniaVaelithEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> INTRO_SERIAL = SynchedEntityData.defineId(WelveniaVaelithEntity.class, EntityDataSerializers.INT);

    private static final DustParticleOptions GOLD = new DustParticleOptions(0xEBC993, 0.85F);
    private static final DustParticleOptions CYAN = new DustParticleOptions(0x76E3DA, 0.9F);
    private static final DustParticleOptions VIOLET = new DustParticleOptions(0xC5A0F4, 0.9F);
    private static final DustParticleOptions ROSE = new DustParticleOptions(0xE88AB7, 0.9F);

    /**
     * Players are added when they start seeing the boss and again each tick while targeted.
     * Progress is refreshed every server tick.
     */
    private final ServerBossEvent bar = new ServerBossEvent(
            getUUID(), Component.translatable("entity.welvenia.vaelith"),
            BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
    /**
     * struck holds players already damaged by the current action and is cleared by begin. viewers
     * holds players shown the intro, and skipVotes holds those viewers who asked to skip it.
     */
    private final Set<UUID> struck = new HashSet<>();
    private final Set<UUID> viewers = new HashSet<>();
    private final Set<UUID> skipVotes = new HashSet<>();
    /**
     * spiralStart is the horizontal offset from aim to the boss when a spiral begins. spiralSign
     * picks the turn direction, and blockedSteps counts consecutive spiral ticks in which the boss
     * barely moved.
     */
    private Vec3 spiralStart = Vec3.ZERO;
    private int spiralSign = 1;
    private int blockedSteps;
    /**
     * Per-action geometry captured by begin: a horizontal unit facing, the target's position and
     * the boss's own position. Spiral and reflection code reads and updates these.
     */
    private Vec3 direction = new Vec3(0, 0, 1);
    private Vec3 aim = Vec3.ZERO;
    private Vec3 origin = Vec3.ZERO;
    /**
     * Leash point, null until the first server tick or a load sets it.
     */
    private Vec3 home;
    private int elapsed;
    /**
     * cooldown counts idle ticks until the next attack. cycle indexes the five-slot rotation.
     * alone counts consecutive ticks without a valid target. attackPhase snapshots the phase at
     * begin, so a phase change during a rupture does not add or remove its outer ring. announced
     * becomes true once the intro has started and is saved.
     */
    private int cooldown = 40;
    private int cycle;
    private int alone;
    private int attackPhase = 1;
    private boolean announced;

    public WelveniaVaelithEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        setPersistenceRequired();
        setCanPickUpLoot(false);
        // Health is set after the attributes from createAttributes apply, so the boss starts at
        // the configured maximum.
        setHealth(getMaxHealth());
        setCustomName(Component.translatable("entity.welvenia.vaelith"));
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Max health comes from the balance table, and the remaining values are fixed here.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, WelveniaBalance.boss("vaelith").health())
                .add(Attributes.ATTACK_DAMAGE, 9)
                .add(Attributes.ARMOR, 14)
                .add(Attributes.MOVEMENT_SPEED, 0.20)
                .add(Attributes.FOLLOW_RANGE, 40)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.75)
                .add(Attributes.STEP_HEIGHT, 1.1);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(ACTION, IDLE);
        data.define(ELAPSED, 0);
        data.define(PHASE, 1);
        data.define(INTRO_SERIAL, 0);
    }

    @Override
    protected void registerGoals() {
        // Only a look goal is registered. Movement toward the target and target choice are driven
        // directly by tick, which overrides this target goal's result with setTarget.
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 30));
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public int action() {
        return entityData.get(ACTION);
    }

    public int elapsed() {
        return entityData.get(ELAPSED);
    }

    public int phase() {
        return entityData.get(PHASE);
    }

    /**
     * Scales the internal health fraction onto the configured encounter health. For example, with
     * a configured health of 600 and internal health at half of max, the result is 300.
     */
    public float encounterHealth() {
        return getHealth() / getMaxHealth() * (float) WelveniaBalance.boss("vaelith").health();
    }

    /**
     * Both conversions delegate to WelveniaVaelithHealth using the current max health.
     */
    public float internalHealthDamage(float encounterDamage) {
        return WelveniaVaelithHealth.toInternal(encounterDamage, getMaxHealth());
    }

    public float encounterDamage(float internalDamage) {
        return WelveniaVaelithHealth.toEncounter(internalDamage, getMaxHealth());
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Spectators never get the bar. If an intro is already running, an eligible player joins
        // it. viewers.add returns false for a player already listed, so nobody is sent the start
        // twice.
        if (!player.isSpectator()) {
            bar.addPlayer(player);
        }
        if (action() == INTRO && canViewIntro(player) && viewers.add(player.getUUID())) {
            WelveniaVaelithStoryNetwork.send(this, player, true);
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bar.removePlayer(player);
    }

    // True while the player is held by another boss's story sequence.
    private boolean foreignStory(ServerPlayer player) {
        // Each of these story networks is queried for a lock on this player, and any one of them
        // makes this true.
        return WelveniaWrathStoryNetwork.playerLocked(player)
                || WelveniaNerakhStoryNetwork.playerLocked(player)
                || WelveniaEremiaStoryNetwork.playerLocked(player)
                || WelveniaAstralStoryNetwork.playerLocked(player)
                || WelveniaEoranStoryNetwork.playerLocked(player)
                || WelveniaIveliaStoryNetwork.playerLocked(player)
                || WelveniaLucerinaStoryNetwork.playerLocked(player)
                || WelveniaLetheiaStoryNetwork.playerLocked(player)
                || WelveniaDemonBossStoryNetwork.playerLocked(player)
                || WelveniaArteonStoryNetwork.playerLocked(player);
    }

    private boolean target(Player player) {
        // A valid target is alive, not a spectator and not in creative mode. It must be in this
        // level, within 40 blocks (1600 is 40 squared), in line of sight, and not locked by any
        // story, including this boss's own. Players that are not ServerPlayer instances skip the
        // lock checks.
        return player.isAlive()
                && !player.isSpectator()
                && !player.isCreative()
                && player.level() == level()
                && distanceToSqr(player) < 1600
                && hasLineOfSight(player)
                && (!(player instanceof ServerPlayer server)
                || !foreignStory(server) && !WelveniaVaelithStoryNetwork.playerLocked(server));
    }

    public int introSerial() {
        return entityData.get(INTRO_SERIAL);
    }

    public boolean introViewer(ServerPlayer player) {
        // Keeping a viewer is looser than joining. A viewer stays up to 48 blocks away and needs
        // no line of sight, so someone who joined within 40 blocks is only dropped once past 48.
        // This is also used to validate skip requests.
        return isAlive()
                && action() == INTRO
                && viewers.contains(player.getUUID())
                && player.level() == level()
                && player.isAlive()
                && !player.isSpectator()
                && distanceToSqr(player) <= 48 * 48;
    }

    private boolean canViewIntro(ServerPlayer player) {
        // This repeats the target test for ServerPlayer only. It decides who may join the intro.
        return player.isAlive()
                && !player.isSpectator()
                && !player.isCreative()
                && player.level() == level()
                && distanceToSqr(player) < 1600
                && hasLineOfSight(player)
                && !foreignStory(player)
                && !WelveniaVaelithStoryNetwork.playerLocked(player);
    }

    // The intro ends early once every current viewer has voted to skip.
    public void skipIntro(ServerPlayer player, int serial) {
        // A mismatched serial means the request belongs to an earlier intro and is ignored. Only
        // current viewers may vote.
        if (serial != introSerial() || !introViewer(player)) {
            return;
        }
        skipVotes.add(player.getUUID());
        // Votes left by players who were dropped from viewers stay in skipVotes but do no harm,
        // because containsAll only checks the current viewers.
        if (skipVotes.containsAll(viewers)) {
            cancel();
            cooldown = 40;
        }
    }

    private void tickIntro(ServerLevel level) {
        // During the intro the boss holds still, keeps its facing and counts ticks into the synced
        // elapsed value.
        getNavigation().stop();
        setDeltaMovement(0, getDeltaMovement().y, 0);
        face();
        elapsed++;
        entityData.set(ELAPSED, elapsed);
        // A viewer is stale when their UUID no longer resolves to a player in this level or they
        // fail introViewer. Resolvable stale viewers are told to stop before removal.
        viewers.removeIf(uuid -> {
            Player listener = level.getPlayerByUUID(uuid);
            boolean stale = !(listener instanceof ServerPlayer serverListener)
                    || !introViewer(serverListener);
            if (stale && listener instanceof ServerPlayer serverListener) {
                WelveniaVaelithStoryNetwork.send(this, serverListener, false);
            }
            return stale;
        });
        // Players who become eligible mid-intro are added and started, so late arrivals see the
        // rest of it.
        for (ServerPlayer listener : level.players()) {
            if (canViewIntro(listener) && viewers.add(listener.getUUID())) {
                WelveniaVaelithStoryNetwork.send(this, listener, true);
            }
        }
        // The intro ends when no viewers remain, when every viewer has voted to skip, or after 184
        // ticks. Cancel is called while the action is still INTRO, so remaining viewers receive
        // the stop message.
        if (viewers.isEmpty()
                || skipVotes.containsAll(viewers)
                || elapsed >= 184) {
            cancel();
            cooldown = 40;
            return;
        }
        // Every 10 ticks, two mirror frames are drawn 2.4 blocks to either side and 1.8 blocks
        // along world +z, facing -z. These are fixed world offsets, not relative to the boss's
        // facing.
        if (elapsed % 10 == 0) {
            mirror(level, position().add(-2.4, 0, 1.8), new Vec3(0, 0, -1));
            mirror(level, position().add(2.4, 0, 1.8), new Vec3(0, 0, -1));
        }
        // One-off cues fire at ticks 36, 78 and 126 of the intro.
        if (elapsed == 36) {
            sound(level, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45F, 0.65F);
        }
        if (elapsed == 78) {
            ring(level, position(), 3, ParticleTypes.END_ROD);
            sound(level, SoundEvents.GLASS_BREAK, 0.45F, 0.65F);
        }
        if (elapsed == 126) {
            ring(level, position(), 4, ParticleTypes.ELECTRIC_SPARK);
            sound(level, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7F, 0.65F);
        }
    }

    private void notice(ServerLevel level, String key) {
        // Sends the key as an action-bar message (the overlay flag is true) to non-spectators
        // within 40 blocks.
        for (ServerPlayer player : level.players()) {
            if (distanceToSqr(player) < 1600 && !player.isSpectator()) {
                player.sendSystemMessage(Component.translatable(key), true);
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Clients stop after the base tick. All boss logic runs on the server.
        if (!(level() instanceof ServerLevel level) || !isAlive()) {
            return;
        }
        if (home == null) {
            home = position();
        }
        // Clamped to the 0 to 1 range the boss bar expects.
        bar.setProgress(Math.max(0, Math.min(1, getHealth() / getMaxHealth())));
        // The intro bypasses phase, leash and targeting logic entirely.
        if (action() == INTRO) {
            tickIntro(level);
            return;
        }

        // Below 35 percent of max health gives phase 3, and below 65 percent gives phase 2. With a
        // max of 300 and health 150, 150 < 105 fails but 150 < 195 holds, so the phase is 2. The
        // phase only ever rises, so healing never lowers it.
        int newPhase = getHealth() < getMaxHealth() * 0.35 ? 3 : getHealth() < getMaxHealth() * 0.65 ? 2 : 1;
        if (newPhase > phase()) {
            entityData.set(PHASE, newPhase);
            bar.setName(Component.translatable("entity.welvenia.vaelith")
                    .append(" · ")
                    .append(Component.translatable("state.welvenia.vaelith.phase" + newPhase)));
            notice(level, "message.welvenia.vaelith.phase" + newPhase);
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE,
                    0.8F, newPhase == 2 ? 0.7F : 0.55F);
            ring(level, position(), 3, ParticleTypes.ELECTRIC_SPARK);
        }

        // Chapter encounters are leashed to their spawn point.
        if (!getPersistentData().getStringOr("WelveniaChapterEncounter", "").isEmpty()
                && distanceToSqr(home) > 40 * 40) {
            setPos(home.x, home.y, home.z);
            getNavigation().stop();
            cancel();
            cooldown = 40;
        }

        // The current target is kept while it stays valid. Otherwise the closest valid player in
        // the level is chosen.
        Player target = getTarget() instanceof Player direct && target(direct)
                ? direct
                : level.players().stream().filter(this::target)
                .min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
        // Losing all targets aborts any attack. A chapter encounter discards itself on the 401st
        // consecutive lonely tick, because ++alone must exceed 400.
        if (target == null) {
            getNavigation().stop();
            cancel();
            if (++alone > 400
                    && !getPersistentData().getStringOr("WelveniaChapterEncounter", "").isEmpty()) {
                bar.removeAllPlayers();
                discard();
            }
            return;
        }
        alone = 0;
        setTarget(target);
        if (target instanceof ServerPlayer player) {
            bar.addPlayer(player);
        }

        // The intro starts on the first tick with a target. announced is saved, so a reloaded boss
        // does not replay it.
        if (!announced) {
            announced = true;
            begin(level, INTRO, target);
            return;
        }

        if (action() == IDLE) {
            // The boss walks toward the target until within 2.45 blocks (1.4 times 1.75) and
            // stands still inside that distance.
            double strike = 1.4 * 1.75;
            getLookControl().setLookAt(target, 25, 25);
            if (distanceToSqr(target) > strike * strike) {
                getNavigation().moveTo(target, 1.0);
            } else {
                getNavigation().stop();
            }
            if (--cooldown <= 0) {
                // The rotation is SWEEP, LUNGE, SPIRAL, REFLECTION, RUPTURE by cycle modulo 5. The
                // substitutions below run in order, so in phase 1 a REFLECTION slot becomes SWEEP
                // and then becomes LUNGE if the target is outside sweep range.
                int slot = cycle++ % 5;
                int chosen = slot == 0 ? SWEEP : slot == 1 ? LUNGE : slot == 2 ? SPIRAL : slot == 3 ? REFLECTION : RUPTURE;
                if (phase() == 1 && chosen == REFLECTION) {
                    chosen = SWEEP;
                }
                // A spiral needs the target within 14 blocks horizontally-and-vertically combined
                // and within 2.5 blocks of height. Otherwise a lunge is used.
                if (chosen == SPIRAL && (distanceToSqr(target) > 14 * 14
                        || Math.abs(getY() - target.getY()) > 2.5)) {
                    chosen = LUNGE;
                }
                if (chosen == SWEEP && distanceToSqr(target) > WelveniaVaelithPatterns.SWEEP_RANGE * WelveniaVaelithPatterns.SWEEP_RANGE) {
                    chosen = LUNGE;
                }
                begin(level, chosen, target);
            }
            return;
        }

        // While an attack runs, navigation and horizontal velocity are cleared every tick. The
        // only movement is the explicit move calls in the lunge and spiral.
        getNavigation().stop();
        face();
        elapsed++;
        entityData.set(ELAPSED, elapsed);
        setDeltaMovement(0, getDeltaMovement().y, 0);
        int current = action();

        if (current == SPIRAL) {
            tickSpiral(level, target);
        } else {
        // Warning particles are redrawn every 4 ticks until the pattern's warning window closes.
        if (elapsed <= WelveniaVaelithPatterns.warningEnd(current) && elapsed % 4 == 0) {
            telegraph(level, current);
        }
        // The sweep strikes once, from the position and facing captured by begin.
        if (current == SWEEP && elapsed == WelveniaVaelithPatterns.SWEEP_HIT) {
            cone(level, origin, direction, WelveniaVaelithPatterns.SWEEP_RANGE, WelveniaVaelithPatterns.CONE_DOT, 7.5F);
            sound(level, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7F, 0.95F);
        }
        if (current == LUNGE && elapsed >= WelveniaVaelithPatterns.LUNGE_FIRST && elapsed <= WelveniaVaelithPatterns.LUNGE_LAST) {
            Vec3 startPosition = position();
            // The lunge advances one fixed step per tick along the locked direction. Walls and
            // collisions can shorten the actual travel.
            move(MoverType.SELF, direction.scale(WelveniaVaelithPatterns.LUNGE_STEP));
            Vec3 endPosition = position();
            double distance = endPosition.subtract(startPosition).horizontalDistance();
            // When the boss did not move, the path check falls back to the planned direction with
            // zero length.
            Vec3 sweepDirection = distance < 1e-6
                    ? direction
                    : endPosition.subtract(startPosition).multiply(1, 0, 1).normalize();
            // Hits only players inside both the planned lane and this tick's actual path.
            for (ServerPlayer victim : level.players()) {
                // Players 2.5 or more blocks above or below the boss are skipped.
                if (!target(victim) || Math.abs(victim.getY() - getY()) >= 2.5) {
                    continue;
                }
                // These are world x and z offsets from the lunge's starting point. The capsule
                // test measures them against the direction.
                double forward = victim.getX() - origin.x;
                double side = victim.getZ() - origin.z;
                if (WelveniaVaelithPatterns.capsule(forward, side,
                        direction.x, direction.z,
                        WelveniaVaelithPatterns.LUNGE_LENGTH, WelveniaVaelithPatterns.LUNGE_HALF_WIDTH)
                        && WelveniaVaelithPatterns.capsule(victim.getX() - startPosition.x,
                        victim.getZ() - startPosition.z, sweepDirection.x, sweepDirection.z,
                        distance, WelveniaVaelithPatterns.LUNGE_HALF_WIDTH)) {
                    hit(level, victim, 7.0F);
                }
            }
            level.sendParticles(ParticleTypes.END_ROD, endPosition.x, endPosition.y + 1.1, endPosition.z,
                    3, 0.15, 0.3, 0.15, 0.01);
            if (elapsed == WelveniaVaelithPatterns.LUNGE_FIRST) {
                sound(level, SoundEvents.PLAYER_ATTACK_SWEEP, 0.6F, 1.35F);
            }
            // A blocked lunge ends immediately.
            if (distance < WelveniaVaelithPatterns.LUNGE_STEP * 0.55) {
                // Setting elapsed to the last lunge tick puts the next tick past the lunge window.
                elapsed = WelveniaVaelithPatterns.LUNGE_LAST;
                entityData.set(ELAPSED, elapsed);
            }
        }
        if (current == REFLECTION
                && (elapsed == WelveniaVaelithPatterns.MIRROR_FIRST
                || elapsed == WelveniaVaelithPatterns.MIRROR_SECOND)) {
            // side is the facing turned 90 degrees. The first mirror sits 5.5 blocks along side
            // from aim and fires back across aim, and the second sits on the opposite side. With
            // direction (0,0,1), side is (-1,0,0), so the first center is aim plus (-5.5,0,0) and
            // it fires toward +x. A player struck by the first mirror is not damaged by the
            // second, because struck persists for the whole action.
            Vec3 side = new Vec3(-direction.z, 0, direction.x);
            int sign = elapsed == WelveniaVaelithPatterns.MIRROR_FIRST ? 1 : -1;
            Vec3 center = aim.add(side.scale(sign * 5.5));
            Vec3 away = side.scale(-sign);
            cone(level, center, away, WelveniaVaelithPatterns.REFLECTION_RANGE, WelveniaVaelithPatterns.MIRROR_DOT, 6.5F);
            mirror(level, center, away);
            sound(level, SoundEvents.GLASS_BREAK, 0.55F, sign == 1 ? 1.15F : 0.9F);
        }
        if (current == RUPTURE && elapsed == WelveniaVaelithPatterns.RUPTURE_HIT) {
            // The inner rupture circle is centered on the target's position from begin, with a
            // 2.5-block height tolerance.
            ring(level, aim, WelveniaVaelithPatterns.RUPTURE_RADIUS, ParticleTypes.ELECTRIC_SPARK);
            for (ServerPlayer victim : level.players()) {
                if (target(victim)
                        && WelveniaVaelithPatterns.circle(victim.getX() - aim.x,
                        victim.getZ() - aim.z, WelveniaVaelithPatterns.RUPTURE_RADIUS)
                        && Math.abs(victim.getY() - aim.y) < 2.5) {
                    hit(level, victim, 9.0F);
                }
            }
            sound(level, SoundEvents.AMETHYST_BLOCK_BREAK, 0.8F, 0.6F);
            // attackPhase, not the live phase, decides whether the outer ring follows.
            if (attackPhase == 3) {
                notice(level, "message.welvenia.vaelith.return_inside");
            }
        }
        // The phase 3 outer strike uses the annulus test. Players already hit by the inner circle
        // are skipped by hit.
        if (current == RUPTURE && attackPhase == 3
                && elapsed == WelveniaVaelithPatterns.OUTER_HIT) {
            ring(level, aim, WelveniaVaelithPatterns.RUPTURE_RADIUS, ParticleTypes.END_ROD);
            ring(level, aim, WelveniaVaelithPatterns.OUTER_RADIUS, ParticleTypes.ELECTRIC_SPARK);
            for (ServerPlayer victim : level.players()) {
                if (target(victim)
                        && WelveniaVaelithPatterns.annulus(victim.getX() - aim.x,
                        victim.getZ() - aim.z)
                        && Math.abs(victim.getY() - aim.y) < 2.5) {
                    hit(level, victim, 8.0F);
                }
            }
            sound(level, SoundEvents.GLASS_BREAK, 0.7F, 0.72F);
        }
        }
        // When the pattern's duration is reached the boss returns to idle. The wait before the
        // next attack shortens with phase: 48, 35 or 24 ticks.
        if (elapsed >= WelveniaVaelithPatterns.duration(current)) {
            cancel();
            cooldown = current == INTRO ? 12 : phase() == 3 ? 24 : phase() == 2 ? 35 : 48;
        }
    }

    private void begin(ServerLevel level, int next, Player target) {
        // Facing is the horizontal unit vector toward the target. If the target is directly above
        // or below, the normalized result is near zero and +z is used instead.
        direction = target.position().subtract(position()).multiply(1, 0, 1).normalize();
        if (direction.lengthSqr() < 1e-2) {
            direction = new Vec3(0, 0, 1);
        }
        aim = target.position();
        origin = position();
        // The phase is captured for the whole attack.
        attackPhase = phase();
        getNavigation().stop();
        setDeltaMovement(0, getDeltaMovement().y, 0);
        struck.clear();
        elapsed = 0;
        entityData.set(ELAPSED, 0);
        entityData.set(ACTION, next);
        face();
        if (next == SPIRAL) {
            // spiralStart keeps the boss's horizontal offset from aim. A zero offset is replaced
            // with 0.1 on x so the spiral still has a starting radius.
            spiralStart = origin.subtract(aim).multiply(1, 0, 1);
            if (spiralStart.lengthSqr() < 1e-2) {
                spiralStart = new Vec3(0.1, 0, 0);
            }
            // cycle was already incremented when this attack was chosen. A spiral picked at cycle
            // 2 sees 3 and turns with -1, and one picked at cycle 7 sees 8 and turns with +1, so
            // successive spirals alternate.
            spiralSign = cycle % 2 == 0 ? 1 : -1;
            blockedSteps = 0;
            notice(level, "message.welvenia.vaelith.spiral");
        }
        if (next == INTRO) {
            // The serial wraps from Integer.MAX_VALUE back to 1 rather than overflowing to a
            // negative value.
            entityData.set(INTRO_SERIAL,
                    introSerial() == Integer.MAX_VALUE ? 1 : introSerial() + 1);
            // Viewers are collected in full before any start message goes out.
            viewers.clear();
            skipVotes.clear();
            for (ServerPlayer listener : level.players()) {
                if (canViewIntro(listener)) {
                    viewers.add(listener.getUUID());
                }
            }
            for (ServerPlayer listener : level.players()) {
                if (viewers.contains(listener.getUUID())) {
                    WelveniaVaelithStoryNetwork.send(this, listener, true);
                }
            }
        }
        // The chime is louder for the intro, lower for a rupture and higher for a lunge.
        sound(level, SoundEvents.AMETHYST_BLOCK_CHIME, next == INTRO ? 0.7F : 0.4F,
                next == RUPTURE ? 0.65F : next == LUNGE ? 1.4F : 1.0F);
    }

    private void sound(ServerLevel level, SoundEvent event, float volume, float pitch) {
        level.playSound(null, blockPosition(), event, SoundSource.HOSTILE, volume, pitch);
    }

    private void face() {
        // Converts the horizontal direction into yaw degrees and applies it to body and head.
        // Direction (0,0,1) gives 0, and (1,0,0) gives -90.
        setYRot((float) (Math.atan2(-direction.x, direction.z) * 180 / Math.PI));
        yBodyRot = getYRot();
        yHeadRot = getYRot();
    }

    private void cancel() {
        // Cancelling an intro tells every viewer still online to stop and clears the viewer and
        // vote sets. Callers set cooldown themselves afterwards.
        if (action() == INTRO && level() instanceof ServerLevel level) {
            for (ServerPlayer player : level.players()) {
                if (viewers.contains(player.getUUID())) {
                    WelveniaVaelithStoryNetwork.send(this, player, false);
                }
            }
            viewers.clear();
            skipVotes.clear();
        }
        entityData.set(ACTION, IDLE);
        entityData.set(ELAPSED, 0);
        elapsed = 0;
        setDeltaMovement(0, getDeltaMovement().y, 0);
    }

    private void tickSpiral(ServerLevel level, Player target) {
        // Before LOCK, the center drifts toward the target by at most 0.08 blocks per tick, and
        // the boss chases a point on the spiral around it.
        if (elapsed < WelveniaVaelithSpiral.LOCK) {
            // The spiral's center slowly follows the target.
            Vec3 anchor = target.position().subtract(aim).multiply(1, 0, 1);
            if (anchor.length() > 0.08) {
                anchor = anchor.normalize().scale(0.08);
            }
            aim = aim.add(anchor);

            WelveniaVaelithSpiral.Point offset = WelveniaVaelithSpiral.point(
                    elapsed, spiralStart.x, spiralStart.z, spiralSign);
            Vec3 destination = aim.add(offset.x(), 0, offset.z());
            Vec3 step = destination.subtract(position()).multiply(1, 0, 1);
            // Each tick's move is capped at MOVE_LIMIT, so a distant spiral point is approached
            // over several ticks.
            if (step.length() > WelveniaVaelithSpiral.MOVE_LIMIT) {
                step = step.normalize().scale(WelveniaVaelithSpiral.MOVE_LIMIT);
            }
            Vec3 before = position();
            move(MoverType.SELF, step);
            // A step counts as blocked when more than about 0.32 blocks was requested (a squared
            // length of 0.1) but less than 0.1 blocks was actually covered.
            if (step.lengthSqr() > 0.1 && position().distanceToSqr(before) < 0.01) {
                blockedSteps++;
            } else {
                blockedSteps = 0;
            }
            // Ten blocked ticks in a row, or drifting more than 3 blocks vertically from aim,
            // abort the spiral with a 40-tick cooldown.
            if (blockedSteps >= 10 || Math.abs(getY() - aim.y) > 3.0) {
                cancel();
                cooldown = 40;
                return;
            }
            if (step.lengthSqr() > 1e-3) {
                direction = step.normalize();
                face();
            }
            if (elapsed % 10 == 0) {
                ring(level, aim, WelveniaVaelithSpiral.radius(elapsed), VIOLET);
            }
            if (elapsed % 6 == 0) {
                level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 1.05, getZ(),
                        2, 0.1, 0.35, 0.1, 0.01);
            }
        } else if (elapsed == WelveniaVaelithSpiral.LOCK) {
            // At LOCK the dash line is fixed from the boss's current position toward the target's
            // current position, with the same +z fallback used in begin.
            origin = position();
            aim = target.position();
            direction = aim.subtract(origin).multiply(1, 0, 1).normalize();
            if (direction.lengthSqr() < 1e-2) {
                direction = new Vec3(0, 0, 1);
            }
            face();
            notice(level, "message.welvenia.vaelith.spiral_dash");
            sound(level, SoundEvents.AMETHYST_BLOCK_CHIME, 0.55F, 1.6F);
        }

        // Between lock and dash, the corridor is drawn every 3 ticks as a warning.
        if (elapsed >= WelveniaVaelithSpiral.LOCK
                && elapsed < WelveniaVaelithSpiral.DASH_FIRST
                && elapsed % 3 == 0) {
            trace(level, origin, direction, WelveniaVaelithPatterns.corridor(
                    WelveniaVaelithSpiral.DASH_LENGTH,
                    WelveniaVaelithSpiral.DASH_WIDTH), ROSE);
        }
        if (elapsed >= WelveniaVaelithSpiral.DASH_FIRST
                && elapsed <= WelveniaVaelithSpiral.DASH_LAST) {
            Vec3 before = position();
            move(MoverType.SELF, direction.scale(WelveniaVaelithSpiral.DASH_STEP));
            Vec3 after = position();
            double distance = after.subtract(before).horizontalDistance();
            Vec3 sweepDirection = distance < 1e-6
                    ? direction
                    : after.subtract(before).multiply(1, 0, 1).normalize();
            for (ServerPlayer victim : level.players()) {
                // Unlike the lunge, dash victims must also be in the boss's line of sight.
                if (!target(victim) || Math.abs(victim.getY() - getY()) >= 2.5
                        || !hasLineOfSight(victim)) {
                    continue;
                }
                double forward = victim.getX() - origin.x;
                double side = victim.getZ() - origin.z;
                if (WelveniaVaelithPatterns.capsule(forward, side, direction.x, direction.z,
                        WelveniaVaelithSpiral.DASH_LENGTH,
                        WelveniaVaelithSpiral.DASH_WIDTH)
                        && WelveniaVaelithPatterns.capsule(victim.getX() - before.x,
                        victim.getZ() - before.z, sweepDirection.x, sweepDirection.z,
                        distance, WelveniaVaelithSpiral.DASH_WIDTH)) {
                    hit(level, victim, 7.5F);
                }
            }
            if (elapsed == WelveniaVaelithSpiral.DASH_FIRST) {
                sound(level, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8F, 1.35F);
            }
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, after.x, after.y + 1.0, after.z,
                    4, 0.1, 0.25, 0.1, 0.01);
            // A dash tick covering less than 0.48 blocks ends the dash, because the next tick
            // falls past DASH_LAST.
            if (distance < 0.48) {
                elapsed = WelveniaVaelithSpiral.DASH_LAST;
                entityData.set(ELAPSED, elapsed);
            }
        }
    }

    // Each player is damaged at most once per attack.
    private void hit(ServerLevel level, Player victim, float damage) {
        // struck.add returns false for a player already hit, so later hits in the same action are
        // dropped. Damage uses a mob-attack source from this boss.
        if (struck.add(victim.getUUID())) {
            victim.hurtServer(level, damageSources().mobAttack(this), damage);
        }
    }

    private void cone(ServerLevel level, Vec3 origin, Vec3 forward, double range, double dotLimit, float damage) {
        for (ServerPlayer victim : level.players()) {
            // Victims must be within 2.5 blocks of the cone origin's height and pass the cone test
            // on horizontal offsets.
            if (target(victim)
                    && Math.abs(victim.getY() - origin.y) < 2.5
                    && WelveniaVaelithPatterns.cone(victim.getX() - origin.x, victim.getZ() - origin.z,
                    forward.x, forward.z, range, dotLimit)) {
                hit(level, victim, damage);
            }
        }
        // dotLimit must lie in the range -1 to 1 for acos. The 18 sweep particles span from -angle
        // to +angle around the facing at 65 percent of range. For example, a dotLimit of 0.5 gives
        // a 60-degree half-angle, with particles about 7.06 degrees apart.
        double angle = Math.acos(dotLimit);
        for (int i = 0; i < 18; i++) {
            double yaw = Math.atan2(forward.z, forward.x) - angle + (2 * angle * i / 17);
            level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                    origin.x + range * 0.65 * Math.cos(yaw), origin.y + 1.1, origin.z + range * 0.65 * Math.sin(yaw),
                    1, 0, 0, 0, 0);
        }
    }

    private void trace(ServerLevel level, Vec3 origin, Vec3 forward,
                       List<WelveniaVaelithPatterns.Trace> points, ParticleOptions particle) {
        // Points are given as forward and side distances. side is forward turned 90 degrees, and
        // particles sit 0.12 above the origin's height.
        Vec3 side = new Vec3(-forward.z, 0, forward.x);
        for (WelveniaVaelithPatterns.Trace point : points) {
            Vec3 location = origin.add(forward.scale(point.forward())).add(side.scale(point.side()));
            level.sendParticles(particle, location.x, origin.y + 0.12, location.z, 1, 0, 0, 0, 0);
        }
    }

    private void telegraph(ServerLevel level, int current) {
        // Before the rupture strikes, its circle shows in rose. Afterwards, only a phase 3 rupture
        // keeps showing gold inner and outer rings until the warning ends.
        if (current == RUPTURE) {
            if (elapsed < WelveniaVaelithPatterns.RUPTURE_HIT) {
                ring(level, aim, WelveniaVaelithPatterns.RUPTURE_RADIUS, ROSE);
            } else if (attackPhase == 3) {
                ring(level, aim, WelveniaVaelithPatterns.RUPTURE_RADIUS, GOLD);
                ring(level, aim, WelveniaVaelithPatterns.OUTER_RADIUS, GOLD);
            }
        } else if (current == REFLECTION) {
            Vec3 side = new Vec3(-direction.z, 0, direction.x);
            // Each mirror's fan is drawn only until that mirror fires: violet for the first and
            // cyan for the second.
            if (elapsed < WelveniaVaelithPatterns.MIRROR_FIRST) {
                Vec3 center = aim.add(side.scale(5.5));
                trace(level, center, side.scale(-1), WelveniaVaelithPatterns.fan(WelveniaVaelithPatterns.REFLECTION_RANGE, WelveniaVaelithPatterns.MIRROR_DOT), VIOLET);
                mirror(level, center, side.scale(-1));
            }
            if (elapsed < WelveniaVaelithPatterns.MIRROR_SECOND) {
                Vec3 center = aim.subtract(side.scale(5.5));
                trace(level, center, side, WelveniaVaelithPatterns.fan(WelveniaVaelithPatterns.REFLECTION_RANGE, WelveniaVaelithPatterns.MIRROR_DOT), CYAN);
                mirror(level, center, side);
            }
        } else {
            // Sweep and lunge warnings are drawn from the locked origin and facing. Spirals never
            // reach this method, because tick handles them separately.
            trace(level, origin, direction,
                    current == SWEEP ? WelveniaVaelithPatterns.fan(WelveniaVaelithPatterns.SWEEP_RANGE) : WelveniaVaelithPatterns.corridor(),
                    current == SWEEP ? GOLD : CYAN);
        }
    }

    private void mirror(ServerLevel level, Vec3 center, Vec3 forward) {
        // Draws a frame: two violet columns 0.6 blocks either side of center, with 8 points from
        // 0.3 to 2.54 high, and bottom and top bars of 7 points spaced 0.2 apart at heights 0.3
        // and 2.55.
        Vec3 side = new Vec3(-forward.z, 0, forward.x);
        for (int i = 0; i < 8; i++) {
            double y = 0.3 + i * 0.32;
            for (int edgeSign : new int[]{-1, 1}) {
                Vec3 point = center.add(side.scale(edgeSign * 0.6));
                level.sendParticles(VIOLET, point.x, center.y + y, point.z, 1, 0, 0, 0, 0);
            }
        }
        for (int j = -3; j <= 3; j++) {
            for (double y : new double[]{0.3, 2.55}) {
                Vec3 point = center.add(side.scale(j * 0.2));
                level.sendParticles(ParticleTypes.END_ROD, point.x, center.y + y, point.z, 1, 0, 0, 0, 0);
            }
        }
    }

    private void ring(ServerLevel level, Vec3 center, double radius, ParticleOptions particle) {
        // 40 points spaced 9 degrees apart, lifted 0.12 above the center's height.
        for (int i = 0; i < 40; i++) {
            double angle = Math.PI * 2 * i / 40;
            level.sendParticles(particle,
                    center.x + radius * Math.cos(angle), center.y + 0.12, center.z + radius * Math.sin(angle),
                    1, 0, 0, 0, 0);
        }
    }

    @Override
    public void die(DamageSource cause) {
        // Death effects and the defeat message run before the base death handling.
        if (level() instanceof ServerLevel level) {
            ring(level, position(), 2.4, ParticleTypes.END_ROD);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 1.3, getZ(),
                    32, 0.7, 0.8, 0.7, 0.02);
            sound(level, SoundEvents.GLASS_BREAK, 0.7F, 0.7F);
            notice(level, "story.welvenia.vaelith.defeat");
        }
        super.die(cause);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only the intro flag and home are saved. The running action and cooldown are not, so a
        // reloaded boss starts idle.
        output.putBoolean("MirrorIntroSeen", announced);
        if (home != null) {
            output.putDouble("MirrorHomeX", home.x);
            output.putDouble("MirrorHomeY", home.y);
            output.putDouble("MirrorHomeZ", home.z);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // home falls back to the loaded position when its keys are absent. The 40-tick cooldown
        // gives a reloaded boss a pause before its first attack.
        setCustomName(Component.translatable("entity.welvenia.vaelith"));
        announced = input.getBooleanOr("MirrorIntroSeen", false);
        home = new Vec3(
                input.getDoubleOr("MirrorHomeX", getX()),
                input.getDoubleOr("MirrorHomeY", getY()),
                input.getDoubleOr("MirrorHomeZ", getZ()));
        cooldown = 40;
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // An intro is cancelled first so its viewers receive the stop message. Then the bar is
        // emptied.
        if (action() == INTRO) {
            cancel();
        }
        super.remove(reason);
        bar.removeAllPlayers();
    }
}
