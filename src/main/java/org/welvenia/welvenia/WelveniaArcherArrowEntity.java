/*
 * A damage-free arrow that the server steers each tick along a precomputed curve, instead of
 * leaving it to normal arrow flight. configureFlight must be called after spawning: it stores the
 * start, end, tick count, sideways bend, vertical arc and style, then seeds the first step's
 * motion and facing. On each server tick, tick asks pointAt for the next point and sets the motion
 * to land on it exactly, lets the base arrow tick move it, and advances flightAge. When flightAge
 * reaches flightTicks the arrow stops, can play style-based impact particles and sound, lingers 2
 * or 4 ticks, and is then discarded.
 */
package org.welvenia.welvenia;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Visual-only projectile used by Archer attacks.
 * It follows a configured flight path from its start point to its end point, then lingers briefly and disappears.
 */
public final class WelveniaArcherArrowEntity extends Arrow {
    /**
     * Style codes; configureFlight clamps any other value into 0..3.
     */
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_EMPOWERED = 1;
    public static final int STYLE_BINDING = 2;
    public static final int STYLE_ULTIMATE = 3;

    /**
     * Null until configureFlight runs; while null, tick skips steering and counting, so this
     * class's own arrival and discard never happen.
     */
    private Vec3 flightStart;
    private Vec3 flightEnd;
    /**
     * Unit horizontal vector at right angles to the path, along which sideCurve bends the flight.
     */
    private Vec3 flightSide;
    /**
     * Defaults to 1 so dividing by it in configureFlight and tick is never a division by zero.
     */
    private int flightTicks = 1;
    private int flightAge;
    private double sideCurve;
    private double arcHeight;
    private int visualStyle = STYLE_NORMAL;
    private boolean impactAtEnd;
    private boolean arrived;
    private int lingerTicks;

    public WelveniaArcherArrowEntity(
            EntityType<? extends WelveniaArcherArrowEntity> type,
            Level level) {
        super(type, level);
        configureVisualArrow();
    }

    /**
     * No physics and no gravity, so the motion set in tick is applied unchanged; zero damage and
     * disallowed pickup keep the arrow purely visual.
     */
    private void configureVisualArrow() {
        this.setNoPhysics(true);
        this.setNoGravity(true);
        this.setInvulnerable(true);
        this.setSilent(true);
        this.pickup = AbstractArrow.Pickup.DISALLOWED;
        this.setBaseDamage(0.0);
    }

    public void configureFlight(
            Vec3 start,
            Vec3 end,
            int ticks,
            double curve,
            double arc,
            int style,
            boolean impactAtEnd) {
        this.flightStart = start;
        this.flightEnd = end;
        // A tick count of zero or less becomes 1, so the flight ends on its first server tick.
        this.flightTicks = Math.max(1, ticks);
        this.flightAge = 0;
        this.sideCurve = curve;
        this.arcHeight = arc;
        // Example: style 7 becomes STYLE_ULTIMATE, and -2 becomes STYLE_NORMAL.
        this.visualStyle = Math.max(STYLE_NORMAL, Math.min(STYLE_ULTIMATE, style));
        this.impactAtEnd = impactAtEnd;
        this.arrived = false;
        this.lingerTicks = 0;

        Vec3 horizontal = end.subtract(start);
        // Turns the horizontal direction by 90 degrees and ignores y; a path of (4,0,0) gives
        // (0,0,4), which normalizes to (0,0,1); a straight vertical path gives a near-zero vector
        // and falls back to the x axis.
        Vec3 sideways = new Vec3(-horizontal.z, 0.0, horizontal.x);
        this.flightSide = sideways.lengthSqr() < 0.0001
                ? new Vec3(1.0, 0.0, 0.0)
                : sideways.normalize();

        this.setPos(start.x, start.y, start.z);
        this.setCritArrow(this.visualStyle == STYLE_EMPOWERED
                || this.visualStyle == STYLE_ULTIMATE);
        this.setGlowingTag(this.visualStyle == STYLE_ULTIMATE);

        // Displacement to the first point; for a straight path from (0,0,0) to (10,0,0) over 10
        // ticks this is (1,0,0).
        Vec3 firstStep = pointAt(1.0 / this.flightTicks).subtract(start);
        this.setDeltaMovement(firstStep);
        faceFlightDirection(firstStep);
        // Flags the new motion so it is sent to clients.
        this.hurtMarked = true;
    }

    /**
     * Turns a motion vector into yaw and pitch in degrees, e.g. (1,0,0) gives yaw 90 and pitch 0.
     * It also sets the previous-tick rotation so clients do not blend from an old angle. Near-zero
     * vectors are skipped, so a stopped arrow keeps its last facing.
     */
    private void faceFlightDirection(Vec3 direction) {
        if (direction == null || direction.lengthSqr() < 1.0E-8) {
            return;
        }

        double horizontal = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        float yaw = (float) (Math.atan2(direction.x, direction.z) * 180.0 / Math.PI);
        float pitch = (float) (Math.atan2(direction.y, horizontal) * 180.0 / Math.PI);
        this.setYRot(yaw);
        this.setXRot(pitch);
        this.yRotO = yaw;
        this.xRotO = pitch;
    }

    /**
     * Blends linearly from start to end, then adds offsets scaled by sin(pi*progress), which is 0
     * at both ends and 1 halfway. Example: at progress 0.5 with arc 2 the point sits 2 blocks
     * above the straight line's midpoint, and at 0 or 1 it lies exactly on start or end.
     */
    private Vec3 pointAt(double progress) {
        if (this.flightStart == null || this.flightEnd == null) {
            return this.position();
        }

        double clamped = Math.max(0.0, Math.min(1.0, progress));
        Vec3 point = this.flightStart.add(this.flightEnd.subtract(this.flightStart).scale(clamped));
        double anchor = Math.sin(Math.PI * clamped);

        if (this.flightSide != null && Math.abs(this.sideCurve) > 0.0001) {
            point = point.add(this.flightSide.scale(anchor * this.sideCurve));
        }

        if (Math.abs(this.arcHeight) > 0.0001) {
            point = point.add(0.0, anchor * this.arcHeight, 0.0);
        }

        return point;
    }

    @Override
    public void tick() {
        // After arrival, motion is cleared every tick so the base tick leaves the arrow in place
        // while it lingers.
        if (!this.level().isClientSide() && this.arrived) {
            this.setDeltaMovement(Vec3.ZERO);
            this.hurtMarked = true;
        }

        if (!this.level().isClientSide() && !this.arrived
                && this.flightStart != null && this.flightEnd != null) {
            // Aims at progress (age+1)/ticks, capped at 1; with 4 ticks and age 1 that is 0.5. The
            // step is taken from the current position, so any drift from the base tick is
            // corrected on the next step.
            Vec3 nextPoint = pointAt((double) Math.min(this.flightTicks, this.flightAge + 1) / this.flightTicks);
            Vec3 fixedStep = nextPoint.subtract(this.position());
            this.setDeltaMovement(fixedStep);
            faceFlightDirection(fixedStep);
            this.hurtMarked = true;
        }

        // The base arrow tick applies the motion set above.
        super.tick();

        if (!this.level().isClientSide() && !this.arrived) {
            // The base tick may change the rotation, so the path facing is set again.
            faceFlightDirection(this.getDeltaMovement());
        }

        // Flight state is kept only on the server; clients only run the base tick.
        if (this.level().isClientSide()) {
            return;
        }

        if (this.arrived) {
            this.lingerTicks--;
            if (this.lingerTicks <= 0) {
                this.discard();
            }
            return;
        }

        if (this.flightStart == null || this.flightEnd == null) {
            return;
        }

        // Counts finished steps; arrival comes when it equals flightTicks, so the flight takes
        // exactly flightTicks server ticks.
        this.flightAge++;

        // Binding arrows leave one portal particle per flight tick as a trail.
        if (this.visualStyle == STYLE_BINDING
                && this.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(
                    ParticleTypes.PORTAL,
                    this.getX(),
                    this.getY(),
                    this.getZ(),
                    1,
                    0.02,
                    0.02,
                    0.02,
                    0.0);
        }

        if (this.flightAge < this.flightTicks) {
            return;
        }

        this.arrived = true;
        this.lingerTicks = this.visualStyle == STYLE_ULTIMATE ? 4 : 2;
        this.setDeltaMovement(Vec3.ZERO);
        this.hurtMarked = true;

        if (this.impactAtEnd && this.level() instanceof ServerLevel serverLevel) {
            spawnImpact(serverLevel);
        }
    }

    /**
     * Impact burst by style: normal 5 crit; empowered 12 crit plus 4 end rod; binding 7 crit plus
     * a 16-point portal ring of radius 0.85; ultimate 20 crit, 12 end rod and a 24-point end rod
     * ring of radius 1.65.
     */
    private void spawnImpact(ServerLevel serverLevel) {
        int particles = switch (this.visualStyle) {
            case STYLE_EMPOWERED -> 12;
            case STYLE_BINDING -> 7;
            case STYLE_ULTIMATE -> 20;
            default -> 5;
        };

        serverLevel.sendParticles(
                ParticleTypes.CRIT,
                this.getX(),
                this.getY(),
                this.getZ(),
                particles,
                0.12,
                0.12,
                0.12,
                0.08);

        if (this.visualStyle == STYLE_EMPOWERED
                || this.visualStyle == STYLE_ULTIMATE) {
            serverLevel.sendParticles(
                    ParticleTypes.END_ROD,
                    this.getX(),
                    this.getY(),
                    this.getZ(),
                    this.visualStyle == STYLE_ULTIMATE ? 12 : 4,
                    0.1,
                    0.1,
                    0.1,
                    0.03);
        }

        if (this.visualStyle == STYLE_BINDING) {
            spawnImpactRing(serverLevel, ParticleTypes.PORTAL, 0.85, 16);
        }

        if (this.visualStyle == STYLE_ULTIMATE) {
            spawnImpactRing(serverLevel, ParticleTypes.END_ROD, 1.65, 24);
        }

        // Ultimate is louder (0.95 against 0.62); pitch is 0.82 for empowered, 0.68 for ultimate
        // and 1.0 otherwise.
        float volume = this.visualStyle == STYLE_ULTIMATE ? 0.95F : 0.62F;
        float pitch = this.visualStyle == STYLE_EMPOWERED
                ? 0.82F
                : this.visualStyle == STYLE_ULTIMATE ? 0.68F : 1.0F;

        // A null player means no listener is left out of the sound.
        serverLevel.playSound(
                null,
                this.getX(),
                this.getY(),
                this.getZ(),
                SoundEvents.ARROW_HIT,
                SoundSource.PLAYERS,
                volume,
                pitch);
    }

    /**
     * Places count points evenly around a horizontal circle at the arrow's height; 16 points are
     * 22.5 degrees apart.
     */
    private void spawnImpactRing(
            ServerLevel serverLevel,
            ParticleOptions particle,
            double radius,
            int count) {
        for (int index = 0; index < count; index++) {
            double angle = Math.PI * 2.0 * index / count;
            serverLevel.sendParticles(
                    particle,
                    this.getX() + Math.cos(angle) * radius,
                    this.getY(),
                    this.getZ() + Math.sin(angle) * radius,
                    1,
                    0.0,
                    0.0,
                    0.0,
                    0.0);
        }
    }

    /**
     * Never written to disk, so arrows left in flight do not come back after a reload.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
