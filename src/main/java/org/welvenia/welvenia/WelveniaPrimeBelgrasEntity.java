/*
 * Runs a boss monster on the server. It targets an eligible player it can see, walks toward that
 * player and, after a cooldown, starts one of several timed ground attacks, which
 * WelveniaPrimeContractMath picks from the phase and a running sequence counter. Each attack stops
 * the boss and stores an origin and a unit facing in fields. On every following tick, advance
 * sends warning auras per band and, on each band's release tick, damages the players the math
 * helper places inside the lane. Action, action tick, phase and a motion serial are held in
 * synched entity data, and the boss bar shows health scaled to a 5600-point display scale.
 */
package org.welvenia.welvenia;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class WelveniaPrimeBelgrasEntity extends Monster {
    public static final int NATIVE_HP = 1000;
    /**
     * Display scale only: real health runs on NATIVE_HP, and encounterHealth and the bar multiply
     * it by 5600/1000, so 500 real health shows as 2800.
     */
    public static final int ENCOUNTER_HP = 5600;
    private static final EntityDataAccessor<Integer> ACTION = key();
    private static final EntityDataAccessor<Integer> TIME = key();
    private static final EntityDataAccessor<Integer> PHASE = key();
    private static final EntityDataAccessor<Integer> SERIAL = key();
    private static final DustParticleOptions FLASH = new DustParticleOptions(0xFFF2B1, 1.05F);
    private static final String NAME = "entity.welvenia.prime_belgras";
    private static final String TEXT = "combat.welvenia.prime_belgras.";
    /**
     * Boss bar keyed by this entity's UUID; players join it when they start tracking the entity
     * and leave it when they stop or the entity is removed.
     */
    private final ServerBossEvent bar = new ServerBossEvent(getUUID(), Component.translatable(NAME), BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_10);
    private boolean greeted;
    private int sequence;
    /**
     * Ticks left before the next attack may start; it counts down only on ticks that have a target
     * and no running action.
     */
    private int cooldown = 16;
    /**
     * Ticks until the next path request while chasing; 0 makes the next out-of-range tick request
     * a path at once.
     */
    private int repath;
    /**
     * -1 matches no real value, so the first updateBar call always writes the bar name.
     */
    private int shownHealth = -1;
    private int shownPhase = -1;
    /**
     * Origin of the running attack, captured in start; lanes and hit tests are measured from here,
     * not from where the boss stands later.
     */
    private double x0;
    private double y0;
    private double z0;
    /**
     * Unit horizontal facing of the running attack; the default (0, 1) points along +Z.
     */
    private double fx;
    private double fz = 1.0;
    /**
     * Horizontal distance to the target when the attack started, passed to the math helper for
     * lane bounds and hit tests.
     */
    private double distance;
    /**
     * UUID of the player the running attack was started against; once that player is no longer
     * eligible the attack is dropped.
     */
    private UUID signedTarget;
    /**
     * Set once an aura has been sent, so cancelAura only sends a cancel when one was drawn.
     */
    private boolean drawingAura;

    /**
     * Each call defines a new integer slot, so the four accessors above get distinct ids in
     * declaration order.
     */
    private static EntityDataAccessor<Integer> key() {
        return SynchedEntityData.defineId(WelveniaPrimeBelgrasEntity.class, EntityDataSerializers.INT);
    }

    public WelveniaPrimeBelgrasEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        setPersistenceRequired();
        setCanPickUpLoot(false);
        setHealth(getMaxHealth());
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, NATIVE_HP)
            .add(Attributes.ATTACK_DAMAGE, 17)
            .add(Attributes.ARMOR, 10)
            .add(Attributes.MOVEMENT_SPEED, 0.29)
            .add(Attributes.FOLLOW_RANGE, 40)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.91)
            .add(Attributes.STEP_HEIGHT, 1.05);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Phase starts at 1, and action 0 means idle; the public getters below read these slots.
        builder.define(ACTION, 0)
            .define(TIME, 0)
            .define(PHASE, 1)
            .define(SERIAL, 0);
    }

    @Override
    protected void registerGoals() {
        // Only a float goal is registered; targeting, movement and attacks are all driven by hand
        // in customServerAiStep.
        goalSelector.addGoal(0, new FloatGoal(this));
    }

    public int action() {
        return entityData.get(ACTION);
    }

    public int actionTick() {
        return entityData.get(TIME);
    }

    public int phase() {
        return entityData.get(PHASE);
    }

    public int getMotionSerial() {
        return entityData.get(SERIAL);
    }

    public float encounterHealth() {
        // Example: 250 real health gives 250 * 5600 / 1000 = 1400.
        return getHealth() * ENCOUNTER_HP / (float) NATIVE_HP;
    }

    private boolean eligible(ServerPlayer player) {
        // A player can be targeted, keep a running attack and take hits only while alive, not in
        // creative or spectator mode and within 42 blocks (squared distance up to 1764).
        return player.isAlive()
            && !player.isCreative()
            && !player.isSpectator()
            && distanceToSqr(player) <= 42.0 * 42.0;
    }

    private void face(double x, double z) {
        // A near-zero vector has no usable direction, so the current rotation is kept.
        if (x * x + z * z < 1.0e-5) return;
        // Yaw from the horizontal vector: (0, 1) gives 0 degrees and (1, 0) gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-x, z));
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    private void say(ServerLevel level, String id, boolean overlay) {
        MutableComponent message = Component.translatable(TEXT + id);
        for (ServerPlayer player : level.players()) {
            // Messages reach living non-spectator players within 36 blocks; unlike eligible, this
            // does not skip creative players.
            if (!player.isAlive() || player.isSpectator() || distanceToSqr(player) > 36.0 * 36.0) {
                continue;
            }
            if (overlay) {
                player.sendOverlayMessage(message);
            } else {
                player.sendSystemMessage(message);
            }
        }
    }

    private void chime(ServerLevel level, float volume, float pitch) {
        level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, volume, pitch);
    }

    private void strikeSound(ServerLevel level, float pitch) {
        level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.48F, pitch);
        chime(level, 0.90F, 1.60F);
    }

    /**
     * Going back to action 0 also clears any aura and forgets the committed target; callers set
     * the cooldown themselves.
     */
    private void setIdle() {
        cancelAura();
        signedTarget = null;
        entityData.set(ACTION, 0);
        entityData.set(TIME, 0);
    }

    private void updateBar() {
        // Clamped to at least 1 so the progress division never divides by zero.
        float maxHealth = Math.max(1.0F, getMaxHealth());
        bar.setProgress(Math.clamp(getHealth() / maxHealth, 0.0F, 1.0F));
        int display = (int) Math.ceil(encounterHealth());
        int phase = phase();
        // The name is rebuilt only when the rounded display health or the phase changes, not on
        // every tick.
        if (display != shownHealth || phase != shownPhase) {
            shownHealth = display;
            shownPhase = phase;
            bar.setName(Component.translatable(NAME).append("  " + display + " / " + (int) Math.ceil(maxHealth * ENCOUNTER_HP / (float) NATIVE_HP) + (phase == 2 ? "  II" : "  I")));
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        if (!isAlive() || isRemoved()) return;
        // While it counts as a necromancer soldier, the boss drops its own attack logic, bar and
        // target on every tick.
        if (WelveniaSkills.isNecromancerSoldier(this)) {
            if (action() != 0) setIdle();
            bar.removeAllPlayers();
            setTarget(null);
            return;
        }
        updateBar();
        if (isNoAi()) {
            if (action() != 0) setIdle();
            return;
        }
        // While an attack runs, the boss stands still and keeps the stored facing; targeting and
        // cooldown are skipped.
        if (action() != 0) {
            ServerPlayer committed = null;
            for (ServerPlayer player : level.players()) {
                if (player.getUUID().equals(signedTarget) && eligible(player)) {
                    committed = player;
                    break;
                }
            }
            // The committed player is gone, dead, out of range or in creative or spectator mode:
            // the attack ends and a 26-tick wait follows.
            if (committed == null) {
                setIdle();
                cooldown = 26;
                getNavigation().stop();
                setTarget(null);
                return;
            }
            getNavigation().stop();
            face(fx, fz);
            // TIME is incremented before advance, so on the first tick advance sees age 1, not 0.
            int ticks = actionTick() + 1;
            entityData.set(TIME, ticks);
            advance(level, action(), ticks);
            // The attack ends when its age reaches the action's duration; phase 2 recovers faster
            // (15 ticks instead of 23).
            if (ticks >= WelveniaPrimeContractMath.duration(action())) {
                setIdle();
                cooldown = phase() == 2 ? 15 : 23;
            }
            return;
        }

        ServerPlayer player = null;
        double best = Double.MAX_VALUE;
        // The current target is kept while it stays eligible and visible; otherwise the nearest
        // eligible visible player is chosen.
        if (getTarget() instanceof ServerPlayer current && eligible(current) && hasLineOfSight(current)) {
            player = current;
        }
        if (player == null) {
            for (ServerPlayer candidate : level.players()) {
                if (!eligible(candidate) || !hasLineOfSight(candidate)) continue;
                double distance = distanceToSqr(candidate);
                if (distance < best) {
                    best = distance;
                    player = candidate;
                }
            }
        }
        setTarget(player);
        if (player == null) {
            getNavigation().stop();
            setAggressive(false);
            return;
        }
        setAggressive(true);
        // The intro plays once per entity; the flag is saved, so a reload does not repeat it.
        if (!greeted) {
            greeted = true;
            say(level, "intro", false);
        }
        // Phase 2 starts once, at or below half of max health (500 of 1000). Resetting sequence
        // restarts the phase-2 pattern from its first entry, and the 22-tick cooldown gives a
        // pause first.
        if (phase() == 1 && getHealth() <= getMaxHealth() * 0.5F) {
            entityData.set(PHASE, 2);
            sequence = 0;
            cooldown = 22;
            chime(level, 1.0F, 0.62F);
            say(level, "phase", false);
        }
        face(player.getX() - getX(), player.getZ() - getZ());
        // Squared 3D distance, compared below against squared block counts.
        double planeDistance = distanceToSqr(player);
        // Beyond 6 blocks a path is requested every 8 ticks; within 6 the boss stands still, and
        // zeroing repath makes the next approach start at once.
        if (planeDistance > 6.0 * 6.0) {
            if (--repath <= 0) {
                getNavigation().moveTo(player, 1.12);
                repath = 8;
            }
        } else {
            getNavigation().stop();
            repath = 0;
        }
        if (cooldown > 0) {
            cooldown--;
            return;
        }
        // No attack while the target is over 22 blocks away or more than 5 blocks above or below;
        // cooldown stays at 0, so an attack starts on the first tick this holds.
        if (planeDistance > 22.0 * 22.0 || Math.abs(player.getY() - getY()) > 5.0) {
            return;
        }
        start(level, player, WelveniaPrimeContractMath.next(phase(), sequence));
        // Wraps to 0 instead of overflowing to a negative value.
        sequence = sequence == Integer.MAX_VALUE ? 0 : sequence + 1;
    }

    private void start(ServerLevel level, ServerPlayer player, int action) {
        x0 = getX();
        y0 = getY();
        z0 = getZ();
        double dx = player.getX() - x0;
        double dz = player.getZ() - z0;
        distance = Math.hypot(dx, dz);
        // When the player stands on top of the boss, the facing comes from the current yaw, the
        // inverse of face: yaw 0 gives (0, 1).
        if (distance > 1.0e-3) {
            fx = dx / distance;
            fz = dz / distance;
        } else {
            double yaw = Math.toRadians(getYRot());
            fx = -Math.sin(yaw);
            fz = Math.cos(yaw);
        }
        signedTarget = player.getUUID();
        getNavigation().stop();
        face(fx, fz);
        entityData.set(TIME, 0);
        // The serial changes on every start, even when the same action repeats; after
        // Integer.MAX_VALUE it wraps to 1.
        entityData.set(SERIAL, getMotionSerial() == Integer.MAX_VALUE ? 1 : getMotionSerial() + 1);
        entityData.set(ACTION, action);
        say(level, action == 1 ? "seal" : action == 2 ? "scale" : "ledger", true);
        // Band 0's warning aura is sent at once, on the start tick.
        aura(level, action, 0, false);
    }

    // Searches nearby heights for a solid block with free space above; returns the standing height or NaN.
    private double floor(ServerLevel level, double x, double z) {
        // Offsets are tried nearest first, so the closest standable block from four below to three
        // above the origin height wins.
        for (int offset : new int[] {0, -1, 1, -2, 2, -3, 3, -4}) {
            BlockPos position = BlockPos.containing(x, y0 - 0.12 + offset, z);
            if (level.getBlockState(position).getCollisionShape(level, position).isEmpty()) continue;
            if (!level.getBlockState(position.above()).getCollisionShape(level, position.above()).isEmpty()) continue;
            // Top face of the found block plus 0.08.
            return position.getY() + 1.08;
        }
        return Double.NaN;
    }

    private void aura(ServerLevel level, int action, int band, boolean settled) {
        double near = WelveniaPrimeContractMath.minU(action, distance);
        double far = WelveniaPrimeContractMath.maxU(action, distance);
        double center = (near + far) * 0.5;
        double side = WelveniaPrimeContractMath.centerV(action, band);
        double halfLength = (far - near) * 0.5;
        double halfWidth = WelveniaPrimeContractMath.halfW(action);
        // Maps lane coordinates into the world: center along the facing, side across it. Facing
        // (0, 1) with center 4 and side 1 puts the lane at (x0 - 1, z0 + 4).
        double laneX = x0 + fx * center - fz * side;
        double laneZ = z0 + fz * center + fx * side;
        double floor = floor(level, laneX, laneZ);
        // Falls back to the origin height when no floor is found near the lane center.
        double baseY = Double.isFinite(floor) ? floor - 0.08 : y0;
        int style = action == 1 ? 5 : action == 2 ? 6 : 7;
        // A warning lasts from its band's warn tick to its release tick; a settled aura lasts 8
        // ticks.
        int lifetime = settled ? 8 : WelveniaPrimeContractMath.release(action, band) - WelveniaPrimeContractMath.warnStart(action, band);
        drawingAura = true;
        WelveniaAwakeningAura.send(level, getUUID(), band, style, settled, lifetime,
            new Vec3(laneX, baseY, laneZ), fx, fz, halfLength, halfWidth);
        if (!settled) return;
        // Flash corners that sit at a different floor height than the lane center.
        for (int lateral = -1; lateral <= 1; lateral += 2) {
            for (int longitudinal = -1; longitudinal <= 1; longitudinal += 2) {
                double endCenter = center + lateral * halfLength;
                double endSide = side + longitudinal * halfWidth;
                double erosionX = x0 + fx * endCenter - fz * endSide;
                double erosionZ = z0 + fz * endCenter + fx * endSide;
                double erosionFloor = floor(level, erosionX, erosionZ);
                // Corners more than 0.51 above or below the lane base get two particles each,
                // marking ground at a different height from the flat aura.
                if (Double.isFinite(erosionFloor) && Math.abs(erosionFloor - 0.08 - baseY) > 0.51) {
                    level.sendParticles(FLASH, erosionX, erosionFloor, erosionZ, 2, 0.025, 0.12, 0.025, 0.0);
                }
            }
        }
    }

    private void cancelAura() {
        if (drawingAura && level() instanceof ServerLevel level) {
            WelveniaAwakeningAura.cancel(level, getUUID());
        }
        drawingAura = false;
    }

    private void advance(ServerLevel level, int action, int age) {
        if (age == 5) chime(level, 0.68F, 1.65F);
        for (int band = 0; band < WelveniaPrimeContractMath.bands(action); band++) {
            int release = WelveniaPrimeContractMath.release(action, band);
            int warn = WelveniaPrimeContractMath.warnStart(action, band);
            // Inside a band's warning window the aura is sent on the warn tick. The chime at
            // release - 5 plays only if that tick is the warn tick or a multiple of 5.
            if (age >= warn && age < release && (age == warn || age % 5 == 0)) {
                if (age == warn) aura(level, action, band, false);
                if (age == release - 5) chime(level, 0.52F, 1.14F);
            }
            if (age != release) continue;
            // If the boss is dying or removed, it draws no settled aura but the hits below still
            // apply.
            if (isAlive() && !isRemoved()) aura(level, action, band, true);
            // When a band has the same release tick as the band before it, only one strike sound
            // plays for the two.
            if (band == 0 || WelveniaPrimeContractMath.release(action, band - 1) != release) {
                strikeSound(level, action == 3 ? 0.85F : 1.18F);
            }
            for (ServerPlayer player : level.players()) {
                if (!eligible(player) || !hasLineOfSight(player)) continue;
                double dx = player.getX() - x0;
                double dz = player.getZ() - z0;
                // Player position in the attack frame: along the facing direction and to its side.
                double along = dx * fx + dz * fz;
                double side = dz * fx - dx * fz;
                if (!WelveniaPrimeContractMath.hit(action, band, distance, along, side)) continue;
                double floor = floor(level, player.getX(), player.getZ());
                // A player takes damage only when standing between 0.85 below and 2 above the
                // floor found under them; with no floor in range, they take none.
                if (!Double.isFinite(floor) || player.getY() - floor > 2.0 || player.getY() - floor < -0.85) continue;
                player.hurtServer(level, damageSources().mobAttack(this), WelveniaPrimeContractMath.damage(action, phase()));
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // The running action is not saved, so after a reload the boss is always idle.
        output.putBoolean("FirstSealGreeted", greeted);
        output.putInt("FirstSealPhase", phase());
        output.putInt("FirstSealSequence", sequence);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        greeted = input.getBooleanOr("FirstSealGreeted", false);
        // Phase is clamped to 1 or 2 and sequence is kept non-negative, so out-of-range saved
        // values never reach the math helper.
        entityData.set(PHASE, Math.clamp(input.getIntOr("FirstSealPhase", 1), 1, 2));
        sequence = Math.max(0, input.getIntOr("FirstSealSequence", 0));
        // After loading, any attack is dropped and a 26-tick cooldown applies before the next one.
        setIdle();
        cooldown = 26;
    }

    @Override
    protected void tickDeath() {
        cancelAura();
        // deathTime is 0 only on the first death tick, so the death line is said once.
        if (deathTime == 0 && level() instanceof ServerLevel level && !WelveniaSkills.isNecromancerSoldier(this)) {
            say(level, "death", false);
        }
        super.tickDeath();
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Dead bosses and necromancer soldiers are not added to the bar.
        if (isAlive() && !WelveniaSkills.isNecromancerSoldier(this)) bar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bar.removePlayer(player);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        cancelAura();
        if (bar != null) bar.removeAllPlayers();
        super.remove(reason);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Never despawns by distance, which matches setPersistenceRequired in the constructor.
        return false;
    }
}
