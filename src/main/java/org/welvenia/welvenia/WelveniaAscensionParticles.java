/*
 * Converts one tick of an ascension skill cue into individual particle spawns handed to a
 * caller-supplied sink. `emit` checks the cue's age and phase, builds a `Scene`, and picks one
 * stage method: windup, release, contact, sustained tether or follow-up. That method switches on
 * the skill spec and calls shared shape helpers such as lanes, rings, puffs, slashes, streams and
 * spirals. The helpers work in a local frame built from the cue's from→to vector and all funnel
 * through `dot`, which adds the world origin before calling the sink. Nothing is random and no
 * state survives a call, so the same cue, origin and age always produce the same particles.
 */
package org.welvenia.welvenia;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.phys.Vec3;

/**
 * Stateless holder: everything is static, and the only per-call data lives in a short-lived
 * `Scene`.
 */
final class WelveniaAscensionParticles {
    /**
     * Receives each finished particle with its absolute world position; velocity, scale and life
     * are passed through exactly as the helper computed them.
     */
    @FunctionalInterface
    interface Sink { void add(ParticleOptions type, Vec3 pos, Vec3 vel, float scale, int life); }

    /**
     * The caller passes how many ticks have elapsed since the cue started as `age`, and this must
     * be called again for each tick. Phase selects the stage: -1 is windup, 4 and 5 are contact, 6
     * is the sustained tether, 7 is the follow-up, and every other phase value is treated as
     * release.
     */
    static void emit(WelveniaAscensionNetwork.Cue cue, Vec3 origin, int age, Sink sink) {
        // Emits nothing outside `0 <= age < duration` and for phase -2. Rejecting negative ages
        // also keeps every `noise` index non-negative, so noise values stay in [0, 1).
        if (age < 0 || age >= cue.duration() || cue.phase() == -2) return;
        // A fresh `Scene` is built on every call, so frame vectors and seed are recomputed from
        // the cue each tick.
        Scene scene = new Scene(cue, origin, age, sink);
        if (cue.phase() == -1) scene.windup();
        else if (cue.phase() == 4 || cue.phase() == 5) scene.contact();
        else if (cue.phase() == 6) { if (cue.spec() == WelveniaAscensionSpec.IRON_TETHER) scene.tether(true); }
        else if (cue.phase() == 7) scene.followUp();
        else scene.release();
    }

    /**
     * Per-call view of a cue. `end` is the target offset relative to the origin. `forward` and
     * `right` form a horizontal unit frame, and `direction` is the full 3D unit heading used for
     * velocities.
     */
    private static final class Scene {
        private final WelveniaAscensionSpec spec;
        private final Vec3 origin, end, forward, right, direction;
        private final int age, phase, variant;
        private final Sink sink;
        private final double seed;

        /**
         * The seed masks the token's low bits to 0..1023 and scales by about TAU/1024, giving an
         * angle in [0, ~6.277]. Every ring, spiral and mote fan adds this angle, so different cues
         * of the same skill are rotated differently.
         */
        Scene(WelveniaAscensionNetwork.Cue cue, Vec3 origin, int age, Sink sink) {
            this.spec = cue.spec();
            this.origin = origin;
            // When the cue follows, `end` is zero. Helpers that check `end` length (lane, stream,
            // tether, briar, roots, fracture, offering) then skip drawing, and the rest stay
            // centred on the origin.
            this.end = cue.follows() ? Vec3.ZERO : cue.to().subtract(cue.from());
            Vec3 flat = new Vec3(end.x, 0.0, end.z).normalize();
            // A target straight above, below or on the origin has no horizontal part, so the frame
            // falls back to +Z instead of using a zero vector.
            this.forward = flat.lengthSqr() < 0.001 ? FORWARD : flat;
            // Right is the cross product of forward and up. With FORWARD (0,0,1) this gives
            // (-1,0,0), always horizontal and perpendicular to forward.
            this.right = forward.cross(UP);
            // Unlike `forward`, `direction` keeps the vertical tilt toward the target. Targets
            // closer than about 0.045 use `forward`, which avoids normalising a near-zero vector.
            this.direction = end.lengthSqr() < 0.002 ? forward : end.normalize();
            this.age = age;
            this.phase = cue.phase();
            this.variant = cue.variant();
            this.sink = sink;
            // Per-cue angle offset taken from the low bits of the cue token
            this.seed = (cue.token().getLeastSignificantBits() & 1023L) * 0.006135923;
        }

        /**
         * Windup effects mostly run only while `early` and are throttled with `age % n`, so a
         * pattern fires every n ticks rather than every tick.
         */
        void windup() {
            // Clamping the windup length to at least 1 makes age 0 count as early even for a spec
            // whose windup is 0.
            boolean early = age < Math.max(1, spec.windup());
            switch (spec) {
                case HALO_ECHO, ELEMENT_RELAY, HAWK_TRACE, IRON_TETHER, SOUL_TRADE, WRAITH_VOLLEY -> {
                    // Marks the target on ages 1, 4, 7 and so on while early; the nested switch
                    // only chooses the particle.
                    if (early && age % 3 == 1) mark(end, switch (spec) {
                        case HALO_ECHO -> ParticleTypes.WAX_ON;
                        case ELEMENT_RELAY -> element(variant);
                        case HAWK_TRACE -> ParticleTypes.CRIT;
                        case IRON_TETHER -> ParticleTypes.ELECTRIC_SPARK;
                        case SOUL_TRADE -> ParticleTypes.PORTAL;
                        default -> ParticleTypes.SOUL_FIRE_FLAME;
                    }, 0.42);
                }
                case ROOT_FANG, RETURNING_EDGE, DAYBREAK_LANCE, SOUL_HOOK, TWILIGHT_GUILLOTINE -> {
                    // Draws a dotted line from the caster to the target every fourth tick,
                    // starting at age 1, sitting below the origin at the given height.
                    // `TWILIGHT_GUILLOTINE` keeps drawing until age 27 even after its windup ends,
                    // and also spreads its dots wider.
                    if ((early || spec == WelveniaAscensionSpec.TWILIGHT_GUILLOTINE && age < 27) && age % 4 == 1) lane(Vec3.ZERO, end, spec == WelveniaAscensionSpec.SOUL_HOOK ? -0.88 : -0.56, spec == WelveniaAscensionSpec.TWILIGHT_GUILLOTINE ? 0.59 : 0.35, switch (spec) {
                        case ROOT_FANG -> ParticleTypes.COMPOSTER;
                        case RETURNING_EDGE -> ParticleTypes.SMOKE;
                        case DAYBREAK_LANCE -> ParticleTypes.WAX_ON;
                        default -> ParticleTypes.SOUL_FIRE_FLAME;
                    }, 7);
                }
                // Only a single mark at age 1, and only if windup lasts at least two ticks.
                case CRESCENT_FOLLOW, SCAR_CUT -> { if (early && age == 1) mark(end, ParticleTypes.CRIT, 0.48); }
                // `ward` throttles itself to every fifth tick, so this branch needs no age check.
                case IRON_REPRISAL -> ward(ParticleTypes.CRIT, ParticleTypes.ELECTRIC_SPARK, 1.05);
                case DIVINE_BLADE -> {
                    if (early && age % 4 == 0) lane(Vec3.ZERO, end, -0.56, 0.78, ParticleTypes.WAX_ON, 8);
                    if (early && age % 2 == 0) {
                        // p is 0 up to age 4 and reaches 1 at age 18. For example, at age 11 (7/14
                        // = 0.5, eased to 0.5) the puff sits at height 0.60 + 4.3 × 0.5 = 2.75 and
                        // keeps sinking toward 0.60 at 62% of the way to the target.
                        double p = ease(clamp((age - 4) / 14.0));
                        puff(ParticleTypes.END_ROD, end.scale(0.62).add(0.0, 0.60 + 4.3 * (1.0 - p), 0.0), 5, 0.23, 0.13, 0.67F, 12);
                    }
                }
                case ELEMENT_BREAK -> {
                    // Motes close in as the radius drops by 0.11 per tick, from 1.35 at age 0 down
                    // to 0.03 at age 12.
                    if (early && age % 2 == 0) gather(new Vec3(0.0, 0.87, 0.0), 1.35 - age * 0.11, 7, element(variant), 0.78F);
                }
                case REFRACTION_VEIL -> ward(ParticleTypes.SNOWFLAKE, ParticleTypes.END_ROD, 1.12);
                case TRIUNE_COLLAPSE -> {
                    // Three orbs, each ending at its own `spec.tick(i)`. Each hangs at radius 1.48
                    // and height 4.15 until 8 ticks before its tick, then spirals down to the
                    // centre. For example, with tick 20 at age 15: 1 − 5/8 = 0.375, eased to about
                    // 0.316, so the radius is about 1.01.
                    if (age % 3 == 0) for (int i = 0; i < 3; i++) if (age < spec.tick(i)) {
                        double p = ease(clamp(1.0 - (spec.tick(i) - age) / 8.0));
                        // Orbs sit a third of a turn apart and rotate slowly with age.
                        Vec3 pos = radial(seed + i * TAU / 3.0 + age * 0.06, 1.48 * (1.0 - p)).add(0.0, 0.45 + 3.7 * (1.0 - p), 0.0);
                        puff(element(i + 1), pos, 4, 0.32, 0.11, 0.92F, 12);
                        dot(ParticleTypes.END_ROD, pos, new Vec3(0.0, -0.21 * p, 0.0), 0.72F, 8);
                    }
                }
                case WEDGE_SHOT, STAR_PIERCER, TRIDENT_VOLLEY, AURORA_LANCE -> {
                    if (early && age % 3 == 1 && end.lengthSqr() >= 0.1) {
                        // The muzzle sits 2 units out along the target line and 0.14 lower;
                        // `clamp` caps this at the target for close targets. For example, an end
                        // length of 8 scales by 0.25. The `lengthSqr >= 0.1` check above keeps the
                        // division away from zero.
                        Vec3 muzzle = end.scale(clamp(2.0 / end.length())).add(0.0, -0.14, 0.0);
                        puff(spec == WelveniaAscensionSpec.AURORA_LANCE ? ParticleTypes.SNOWFLAKE : spec == WelveniaAscensionSpec.STAR_PIERCER ? ParticleTypes.END_ROD : ParticleTypes.CRIT, muzzle, spec.ultimate() ? 6 : 4, 0.18, 0.069, 0.66F, 7);
                    }
                }
                case GRAPPLE_STEP, HOLLOW_STEP, SOUL_DASH, SIDELONG_FANG -> {
                    // Two bursts only, at ages 0 and 3, each drawn slightly above the path with a
                    // wide spread.
                    if (early && (age == 0 || age == 3)) lane(Vec3.ZERO, end, 0.09, 0.27, spec == WelveniaAscensionSpec.GRAPPLE_STEP ? ParticleTypes.CLOUD : spec == WelveniaAscensionSpec.SOUL_DASH ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.SMOKE, 5);
                }
                // Active in two windows, ages 0–8 and 19–24, on every third tick.
                case ECLIPSE_VERDICT -> { if ((age < 9 || age >= 19 && age < 25) && age % 3 == 0) gather(new Vec3(0.0, 0.88, 0.0), 1.4, 8, ParticleTypes.REVERSE_PORTAL, 1.12F); }
                // Radius is three quarters of the spec's reach; `DAWN_BASTION` swaps in the light
                // particles.
                case PURIFYING_CIRCLE, DAWN_BASTION -> { if (age % 8 == 0) blessing(spec.reach * 0.75, spec == WelveniaAscensionSpec.DAWN_BASTION, false); }
                case BARK_OATH -> ward(LEAF_DARK, ParticleTypes.COMPOSTER, 1.16);
                case HEART_OF_WOOD -> { if (age % 5 == 0) grove(false); }
                case GRAVE_COMMAND -> { if ((age < 11 || age % 11 == 0) && age % 3 == 0) mark(end.add(0.0, 0.47, 0.0), ParticleTypes.SOUL_FIRE_FLAME, 0.41); }
                // The variant sets the gravestone count, clamped to 1..6.
                case LEGION_RECALL -> { if (age % 6 == 0) cairns(2.48, Math.clamp(variant, 1, 6), false); }
                // The cairn ring jumps outward from radius 3.17 to 4.26 at age 37.
                case GRAVE_CROWN -> { if (age % 5 == 0) cairns(age < 37 ? 3.17 : 4.26, 7, false); }
                case SOUL_MANTLE -> ward(ParticleTypes.SOUL_FIRE_FLAME, ParticleTypes.REVERSE_PORTAL, 1.2);
                // A ground ring that grows 0.20 per tick, reaching radius 1.28 by age 3.
                case RALLY_CRY -> { if (early && age % 3 == 0) ring(new Vec3(0.0, 0.15, 0.0), 0.68 + age * 0.20, 7, ParticleTypes.DUST_PLUME, 0.62F, 0.053); }
                // Two flat lanes with the target rotated ±0.21 rad about the vertical axis,
                // forming a narrow V.
                case TWIN_FAULT -> { if (early && age % 3 == 0) for (int side : new int[]{-1, 1}) lane(Vec3.ZERO, end.yRot(side * 0.21F), -0.59, 0.0, ParticleTypes.DUST_PLUME, 7); }
                // The radius shrinks 0.10 per tick; `gravity` never lets it fall below 0.16.
                case GRAVITY_KNOT -> { if (early && age % 2 == 0) gravity(2.18 - age * 0.10, false); }
                // The trap line repeats every 3 ticks while early, using `ENCHANTED_HIT` via
                // crown, and every 7 ticks afterwards with sparks.
                case SNARE_MINE -> { if (age % (early ? 3 : 7) == 0) trap(early); }
                // Two 7.3-long lines through the origin along forward rotated ±0.785 rad, forming
                // a cross.
                case NIGHT_KNOT -> { if (age < 23 && age % 4 == 1) for (int side : new int[]{-1, 1}) { Vec3 p = forward.yRot(side * 0.785F).scale(3.65); lane(p.scale(-1.0), p, 0.125, 0.03, ParticleTypes.PORTAL, 8); } }
                // Puffs only at ages 0, 2 and 4.
                case SILVER_RELAY -> { if (age % 2 == 0 && age < 6) puff(ParticleTypes.WAX_ON, new Vec3(0.0, 0.42, 0.0), 6, 0.35, 0.072, 0.89F, 9); }
                case LIFE_ANCHOR -> { if (age % 6 == 0) blessing(3.5, true, false); }
                case SAP_SIPHON -> { if (early && age % 3 == 0) gather(new Vec3(0.0, 0.34, 0.0), 2.05 - age * 0.115, 8, ParticleTypes.COMPOSTER, 0.83F); }
                case CANOPY_SPIRAL -> { if (age % 5 == 0) canopy(false); }
                // While early, a lane every fourth tick. After windup, `briar` grows with growth =
                // ticks past windup, firing at 1 and 3 past windup and at every multiple of 6,
                // including 0.
                case BRIAR_RAMPART -> {
                    if (early && age % 4 == 0) lane(Vec3.ZERO, end, -0.57, 0.03, ParticleTypes.COMPOSTER, 8);
                    else if (!early && (age == spec.windup() + 1 || age == spec.windup() + 3 || (age - spec.windup()) % 6 == 0)) briar(age - spec.windup());
                }
                // Lantern spiral every fourth tick until age 24.
                case GRAVE_LANTERN -> { if (age < 24 && age % 4 == 0) soulLight(false); }
                // The cairn ring shrinks 0.034 per tick; it stays at 8 gravestones.
                case OSSUARY_RITE -> { if (early && age % 5 == 0) cairns(3.35 - age * 0.034, 8, false); }
                // Ring radius 1.58 before age 7, then 2.76, drawn every fourth tick below age 20.
                case CINDER_HARVEST -> { if (age < 20 && age % 4 == 0) ring(new Vec3(0.0, 0.12, 0.0), age < 7 ? 1.58 : 2.76, 9, ParticleTypes.SOUL_FIRE_FLAME, 0.73F, 0.055); }
                default -> {}
            }
        }

        /**
         * Release covers every phase not routed elsewhere. Several specs read `phase` to tell
         * first and later hits apart, and most fire their bursts only on a few fixed ages.
         */
        void release() {
            switch (spec) {
                // A wide (non-comet) stream toward the target, plus glow puffs at the target on
                // ages 4 and 7.
                case HALO_ECHO -> { stream(ParticleTypes.WAX_ON, 5, false, 0.70F); if (age == 4 || age == 7) puff(ParticleTypes.GLOW, end, 7, 0.36, 0.11, 0.91F, 10); }
                // Variant 0 uses sparks; other variants use the element particle from `element`.
                case ELEMENT_RELAY -> { stream(variant == 0 ? ParticleTypes.ELECTRIC_SPARK : element(variant), 5, true, 0.89F); if (age == 2 || age == 5) puff(ParticleTypes.ENCHANTED_HIT, end, 7, 0.40, 0.17, 1.0F, 8); }
                // All projectile-style specs share `missile`, which picks particle and beat count
                // per spec.
                case HAWK_TRACE, WEDGE_SHOT, STAR_PIERCER, TRIDENT_VOLLEY, AURORA_LANCE, GRAPPLE_STEP, WRAITH_VOLLEY -> missile();
                case IRON_TETHER -> tether(false);
                case SOUL_TRADE -> {
                    // Phase 0 fires forward to the target. Any later phase instead arcs an
                    // offering along the same line.
                    if (phase == 0) {
                        stream(ParticleTypes.REVERSE_PORTAL, 5, true, 1.05F);
                        if (age == 2) sweep(end.scale(0.9), 0.72F);
                        if (age == 2 || age == 4) puff(ParticleTypes.SOUL, end.scale(0.93), 8, 0.39, 0.17, 1.02F, 12);
                    } else {
                        offering(ParticleTypes.SOUL, 7);
                        if (age == 5 || age == 8) puff(ParticleTypes.WAX_ON, end.add(0.0, 0.16, 0.0), 7, 0.41, 0.10, 0.83F, 12);
                    }
                }
                // Roots creep along the target line for the first 8 ticks; variant 2 uses dark
                // leaves.
                case ROOT_FANG -> { if (age < 8) roots(variant == 2 ? LEAF_DARK : LEAF, false); }
                // Sweeps land 3/8 and 6/8 of the way to the target on ages 2 and 5.
                case RETURNING_EDGE -> { stream(phase == 0 ? ParticleTypes.CRIT : ParticleTypes.ENCHANTED_HIT, 7, true, 0.86F); if (age == 2 || age == 5) sweep(end.scale((age + 1) / 8.0), 0.56F); }
                // Puffs land at 2/7 and 5/7 of the way along, on ages 1 and 4.
                case DAYBREAK_LANCE -> { stream(ParticleTypes.END_ROD, 6, true, 0.91F); if (age == 1 || age == 4) { Vec3 p = end.scale((age + 1) / 7.0); puff(ParticleTypes.WAX_ON, p, 7, 0.24, 0.10, 0.84F, 9); } }
                // The swing direction flips after the first phase, and the second swing is smaller
                // (0.98 instead of 1.2).
                case CRESCENT_FOLLOW -> { slash(end.scale(0.84), phase == 0 ? 1 : -1, ParticleTypes.CRIT, phase == 0 ? 1.2 : 0.98); if (age == 2) impactRays(end.scale(0.96), ParticleTypes.CRIT, 7, 0.28, 0.24); }
                case SCAR_CUT -> { slash(end.scale(0.90), -1, variant == 0 ? ParticleTypes.CRIT : ParticleTypes.ENCHANTED_HIT, 0.91); if (variant != 0 && age == 5) impactRays(end.scale(0.97), ParticleTypes.ENCHANTED_HIT, 8, 0.24, 0.24); }
                case IRON_REPRISAL -> { slash(end.scale(0.81), 1, ParticleTypes.ELECTRIC_SPARK, 1.24); if (age == 1 || age == 3) impactRays(end.scale(0.83), ParticleTypes.ELECTRIC_SPARK, 8, 0.30, 0.27); }
                // A falling blade: its height is 2.8 × (1 − (age+1)/3), giving about 1.87, 0.93
                // and 0 for ages 0 to 2. The ground fracture runs alongside until age 9.
                case DIVINE_BLADE -> { if (age < 3) { Vec3 p = end.scale(0.38).add(0.0, 2.8 * (1.0 - (age + 1) / 3.0), 0.0); impactRays(p, ParticleTypes.END_ROD, 6, 0.20, 0.15); if (age == 1) sweep(p, 1.12F); } if (age < 9) fracture(false); }
                // The variant picks both the element and the burst reach: 1 → 3.45, 2 → 2.95, any
                // other → 2.55.
                case ELEMENT_BREAK -> { if (age == 0 || age == 2 || age == 5) elementBurst(variant, variant == 1 ? 3.45 : variant == 2 ? 2.95 : 2.55); }
                case REFRACTION_VEIL -> { if (age == 0 || age == 3) { ring(new Vec3(0.0, 0.64, 0.0), 1.07 + age * 0.17, 10, ParticleTypes.SNOWFLAKE, 0.99F, 0.18); puff(ParticleTypes.END_ROD, new Vec3(0.0, 0.70, 0.0), 4, 0.57, 0.19, 0.77F, 11); } }
                // Each phase bursts a different element, because the relay is phase + 1.
                case TRIUNE_COLLAPSE -> { if (age == 0 || age == 2 || age == 5) elementBurst(phase + 1, phase == 0 ? 3.4 : phase == 1 ? 4.3 : 3.7); }
                case HOLLOW_STEP -> { if (age == 0 || age == 3) { ring(new Vec3(0.0, 0.24, 0.0), 0.63 + age * 0.42, 12, ParticleTypes.SMOKE, 0.81F, 0.16); puff(ParticleTypes.REVERSE_PORTAL, new Vec3(0.0, 0.57, 0.0), 8, 0.56, 0.14, 1.03F, 12); } }
                case SOUL_DASH -> { if (age == 0 || age == 2 || age == 4) { lane(Vec3.ZERO, end, -0.35, 0.31, ParticleTypes.SMOKE, 8); lane(Vec3.ZERO, end, -0.49, 0.48, ParticleTypes.SOUL_FIRE_FLAME, 6); } if (age == 1) sweep(end.scale(0.48), 0.76F); }
                case SIDELONG_FANG -> { Vec3 at = end.scale(0.88).add(right.scale(phase == 0 ? 0.25 : -0.25)); slash(at, phase == 0 ? 1 : -1, phase == 0 ? ParticleTypes.CRIT : ParticleTypes.ENCHANTED_HIT, phase == 0 ? 0.93 : 1.14); if (age == 3) puff(ParticleTypes.SMOKE, at, 5, 0.34, 0.11, 0.74F, 9); }
                case ECLIPSE_VERDICT -> { Vec3 at = new Vec3(0.0, phase == 0 ? 0.91 : 1.08, 0.0); slash(at, phase == 0 ? -1 : 1, ParticleTypes.REVERSE_PORTAL, phase == 0 ? 1.10 : 1.42); if (age == 2 || phase > 0 && age == 5) impactRays(at, ParticleTypes.ENCHANTED_HIT, 9, 0.38, 0.27); }
                // The blessing ring expands: radius factors 0.52, 0.73 and 0.94 of reach at ages
                // 0, 3 and 6.
                case PURIFYING_CIRCLE -> { if (age == 0 || age == 3 || age == 6) blessing(spec.reach * (0.52 + age * 0.07), false, true); }
                // Same expanding ring as `PURIFYING_CIRCLE` with light particles; phase 3 adds a
                // spark ring at 0.71 reach on age 2.
                case DAWN_BASTION -> { if (age == 0 || age == 3 || age == 6) blessing(spec.reach * (0.52 + age * 0.07), true, true); if (phase == 3 && age == 2) ring(new Vec3(0.0, 0.40, 0.0), spec.reach * 0.71, 12, ParticleTypes.ELECTRIC_SPARK, 0.94F, 0.20); }
                // `SOUL_HOOK` offsets a single sweep 0.15 to the right. `TWILIGHT_GUILLOTINE`
                // places a pair ±0.49 apart, a scissor shape at 3/8 and 6/8 of the way.
                case SOUL_HOOK, TWILIGHT_GUILLOTINE -> { stream(spec == WelveniaAscensionSpec.SOUL_HOOK ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.REVERSE_PORTAL, 7, true, 0.97F); if (age == 2 || age == 5) { Vec3 p = end.scale((age + 1) / 8.0).add(0.0, 0.21, 0.0); sweep(p.add(right.scale(spec == WelveniaAscensionSpec.SOUL_HOOK ? 0.15 : 0.49)), spec == WelveniaAscensionSpec.SOUL_HOOK ? 0.61F : 0.85F); if (spec == WelveniaAscensionSpec.TWILIGHT_GUILLOTINE) sweep(p.subtract(right.scale(0.49)), 0.68F); } }
                case BARK_OATH -> { if (age == 0 || age == 3) { ring(new Vec3(0.0, 0.34, 0.0), 1.10 + age * 0.50, 12, LEAF_DARK, 0.91F, 0.12); puff(ParticleTypes.COMPOSTER, new Vec3(0.0, 0.46, 0.0), 8, 0.42, 0.14, 0.99F, 10); } }
                case HEART_OF_WOOD -> { if (age == 0 || age == 3 || age == 6) grove(true); }
                case GRAVE_COMMAND -> { if (age == 0 || age == 2 || age == 5) { mark(end.add(0.0, 0.67, 0.0), ParticleTypes.SOUL_FIRE_FLAME, 0.51); dot(ParticleTypes.SOUL, end.add(0.0, 0.59, 0.0), new Vec3(0.0, 0.068, 0.0), 0.96F, 12); } }
                case LEGION_RECALL -> { if (age == 0 || age == 3) cairns(2.63, Math.clamp(variant, 1, 6), true); }
                // For example, in phase 0 the radius is 3.70 × (0.53 + 0.088 × age): about 1.96,
                // 2.61 and 3.59 at ages 0, 2 and 5.
                case GRAVE_CROWN -> { if (age == 0 || age == 2 || age == 5) cairns((phase == 0 ? 3.70 : 4.90) * (0.53 + age * 0.088), 9, true); }
                case SOUL_MANTLE -> { if (age == 0 || age == 3) { ring(new Vec3(0.0, 0.66, 0.0), 1.05 + age * 0.24, 10, ParticleTypes.REVERSE_PORTAL, 1.08F, 0.17); puff(ParticleTypes.SOUL_FIRE_FLAME, new Vec3(0.0, 0.52, 0.0), 6, 0.53, 0.15, 0.88F, 11); } }
                // The shockwave grows 0.62 per step from 0.84. Ages 0 and 4 use gusts; ages 2 and
                // 6 use dust.
                case RALLY_CRY -> { if (age < 8 && age % 2 == 0) { double r = 0.84 + age * 0.62; ring(new Vec3(0.0, 0.12, 0.0), r, 14, age % 4 == 0 ? ParticleTypes.SMALL_GUST : ParticleTypes.DUST_PLUME, 0.88F, 0.115); } }
                case TWIN_FAULT -> { if (age < 8) fracture(true); }
                // Phases 0 and 1 reuse the contracting vortex, shrinking from 2.83. Later phases
                // burst: a gust and rays at age 0, then a ground ring expanding at ages 0, 2 and
                // 4, with ring particles switching to `POOF` at age 2.
                case GRAVITY_KNOT -> { if (phase < 2) { if (age < 10 && age % 2 == 0) gravity(2.83 - age * 0.19, false); } else if (age == 0 || age == 2 || age == 4) { Vec3 c = new Vec3(0.0, 0.82, 0.0); if (age == 0) { dot(ParticleTypes.SMALL_GUST, c, Vec3.ZERO, 1.95F, 13); impactRays(c, ParticleTypes.REVERSE_PORTAL, 10, 0.28, 0.34); } ring(c.add(0.0, -0.46, 0.0), 0.88 + age * 0.62, 16, age == 2 ? ParticleTypes.POOF : ParticleTypes.REVERSE_PORTAL, 1.08F, 0.18); } }
                // Phase 0 re-lays the trap once at age 1. Phase 1 triggers it with crits and an
                // expanding poof ring at ages 0 and 3.
                case SNARE_MINE -> { if (phase == 0 && age == 1) trap(false); else if (phase == 1 && (age == 0 || age == 3)) { puff(ParticleTypes.CRIT, new Vec3(0.0, 0.34, 0.0), 9, 0.35, 0.18, 0.85F, 8); ring(new Vec3(0.0, 0.20, 0.0), 0.58 + age * 0.27, 9, ParticleTypes.POOF, 0.69F, 0.12); } }
                case NIGHT_KNOT -> { stream(phase == 0 ? ParticleTypes.SMOKE : ParticleTypes.REVERSE_PORTAL, 7, true, 0.98F); if (age == 2 || age == 5) sweep(end.scale((age + 1) / 8.0).add(0.0, 0.12, 0.0), 0.70F); }
                case SILVER_RELAY -> { stream(ParticleTypes.GLOW, 5, false, 0.79F); if (age == 1 || age == 5) puff(ParticleTypes.WAX_ON, end.add(0.0, 0.18, 0.0), 8, 0.42, 0.10, 0.92F, 12); }
                // The link stream is drawn only when the target is more than about 0.32 away, so
                // self-casts just show the blessing rings.
                case LIFE_ANCHOR -> { if (age == 0 || age == 3 || age == 6) blessing(1.40 + age * 0.51, true, true); if (end.lengthSqr() > 0.1) stream(ParticleTypes.WAX_ON, 6, false, 0.85F); }
                // Phase 2 skips the inward gather and shows only the stream.
                case SAP_SIPHON -> { if (phase != 2 && (age == 0 || age == 3)) gather(new Vec3(0.0, 0.45, 0.0), 2.89 - age * 0.34, 12, ParticleTypes.COMPOSTER, 0.98F); if (end.lengthSqr() > 0.1) stream(ParticleTypes.HAPPY_VILLAGER, 6, false, 0.86F); }
                // Phases 0 and 1 spin the growing canopy; later phases fire leaves at the target
                // and sprout roots along the way.
                case CANOPY_SPIRAL -> { if (phase < 2) { if (age < 9 && age % 2 == 0) canopy(true); } else { stream(LEAF, 6, true, 0.83F); if (age < 7) roots(LEAF, true); } }
                // Only phase 1 draws: a column rising 0.19 per burst with a small leaf ring above
                // it.
                case BRIAR_RAMPART -> { if (phase == 1 && (age == 0 || age == 2 || age == 4)) { Vec3 p = new Vec3(0.0, 0.18 + age * 0.19, 0.0); puff(ParticleTypes.COMPOSTER, p, 11, 0.35, 0.12, 1.02F, 11); ring(p.add(0.0, 0.43, 0.0), 0.44 + age * 0.08, 8, LEAF, 0.90F, 0.13); } }
                // Phase 0 grows the lantern and streams toward a distant target. Later phases
                // burst expanding soul rings, with a gust at age 0.
                case GRAVE_LANTERN -> { if (phase == 0) { if (age == 0 || age == 3 || age == 6) soulLight(true); if (end.lengthSqr() > 0.1) stream(ParticleTypes.SOUL_FIRE_FLAME, 6, false, 0.90F); } else if (age == 0 || age == 2 || age == 5) { ring(new Vec3(0.0, 0.37, 0.0), 1.00 + age * 0.54, 13, ParticleTypes.SOUL_FIRE_FLAME, 1.0F, 0.17); puff(ParticleTypes.SOUL, new Vec3(0.0, 0.70, 0.0), 7, 0.47, 0.13, 0.96F, 13); if (age == 0) dot(ParticleTypes.SMALL_GUST, new Vec3(0.0, 0.60, 0.0), Vec3.ZERO, 1.51F, 13); } }
                // Phase 2 starts its cairn ring smaller (1.70 + 0.43 × age) and adds soul puffs;
                // other phases use 2.10 + 0.35 × age.
                case OSSUARY_RITE -> { if (age == 0 || age == 3 || age == 6) { cairns(phase == 2 ? 1.70 + age * 0.43 : 2.10 + age * 0.35, 9, true); if (phase == 2) puff(ParticleTypes.SCULK_SOUL, new Vec3(0.0, 0.36, 0.0), 8, 0.63, 0.15, 0.92F, 17); } }
                // For example, in phase 0 the radius is 2.65 × (0.46 + 0.09 × age): about 1.22,
                // 1.70 and 2.41 at ages 0, 2 and 5.
                case CINDER_HARVEST -> { if (age == 0 || age == 2 || age == 5) ring(new Vec3(0.0, 0.26, 0.0), (phase == 0 ? 2.65 : 3.60) * (0.46 + age * 0.09), 12, ParticleTypes.SOUL_FIRE_FLAME, 0.96F, 0.15); }
                default -> {}
            }
        }

        /**
         * Hit feedback at the origin, drawn only on ages 0, 3 and 6. The particles depend on the
         * skill's job rather than the spec, and any job not listed falls back to crits.
         */
        void contact() {
            if (!(age == 0 || age == 3 || age == 6)) return;
            ParticleOptions accent = switch (spec.skill.getJob()) { case WARRIOR, ARCHER, ROGUE -> ParticleTypes.CRIT; case MAGE -> ParticleTypes.ENCHANTED_HIT; case HEALER -> ParticleTypes.WAX_ON; case DRUID -> ParticleTypes.COMPOSTER; case NECROMANCER -> ParticleTypes.SOUL_FIRE_FLAME; case SOUL_REAPER -> ParticleTypes.ENCHANTED_HIT; default -> ParticleTypes.CRIT; };
            // Age 0 shows only rays, with 8 for ultimates and 6 otherwise.
            if (age == 0) { impactRays(Vec3.ZERO, accent, spec.ultimate() ? 8 : 6, 0.19, 0.24); return; }
            ParticleOptions secondary = switch (spec.skill.getJob()) { case WARRIOR, ARCHER -> ParticleTypes.CRIT; case ROGUE -> ParticleTypes.SMOKE; case MAGE, SOUL_REAPER -> ParticleTypes.REVERSE_PORTAL; case HEALER -> ParticleTypes.GLOW; case DRUID -> LEAF; case NECROMANCER -> ParticleTypes.SOUL; default -> ParticleTypes.CRIT; };
            // Dots are spaced by the golden angle so few points spread evenly. Age 3 uses 5 larger
            // rising dots; age 6 uses 3 smaller sinking ones.
            for (int i = 0; i < (age == 3 ? 5 : 3); i++) { Vec3 p = radial(seed + i * 2.399963229728653, 0.24 + 0.09 * noise(i)).add(0.0, age == 3 ? 0.19 : 0.03, 0.0); dot(secondary, p, p.scale(0.13).add(0.0, age == 3 ? 0.025 : -0.035, 0.0), age == 3 ? 0.93F : 0.65F, age == 3 ? 11 : 8); }
        }

        /**
         * Only two spec groups draw in the follow-up phase; every other spec emits nothing here.
         */
        void followUp() {
            // A tighter, faster vortex for 6 ticks, shrinking 0.32 per step from 2.12.
            if (spec == WelveniaAscensionSpec.GRAVITY_KNOT) { if (age < 6 && age % 2 == 0) gravity(2.12 - age * 0.32, true); }
            else if (spec == WelveniaAscensionSpec.CINDER_HARVEST || spec == WelveniaAscensionSpec.OSSUARY_RITE) offering(spec == WelveniaAscensionSpec.CINDER_HARVEST ? ParticleTypes.SOUL : ParticleTypes.SCULK_SOUL, 8);
        }

        /**
         * Six spokes of three stacked tiers, 18 dots per call. The radius is reach × (0.29 + 0.115
         * × age); for example, reach 3.4 at age 2 gives 1.77. Relay 1 spins and climbs, relay 3
         * twists and its dots move inward, and other relays stay radial.
         */
        void elementBurst(int relay, double reach) {
            double r = reach * (0.29 + age * 0.115);
            Vec3 c = new Vec3(0.0, 0.35, 0.0);
            // A core flash only on the first tick; relay 3 also adds a gust.
            if (age == 0) { dot(relay == 1 ? ParticleTypes.FLAME : relay == 2 ? ParticleTypes.SNOWFLAKE : ParticleTypes.WITCH, c.add(0.0, 0.25, 0.0), new Vec3(0.0, 0.08, 0.0), 1.60F, 14); if (relay == 3) dot(ParticleTypes.SMALL_GUST, c, Vec3.ZERO, 1.46F, 12); }
            for (int i = 0; i < 6; i++) {
                double a = seed + i * TAU / 6.0 + (relay == 1 ? age * 0.11 : 0.0);
                for (int up = 0; up < 3; up++) {
                    Vec3 p = radial(a + (relay == 1 ? -0.16 * up : relay == 3 ? 0.15 * up : 0.0), r * (0.66 + up * 0.17)).add(0.0, 0.17 + (relay == 1 ? up * 0.18 : up * 0.07), 0.0);
                    // A negative radial length points the velocity back toward the centre, which
                    // is why relay 3 implodes.
                    Vec3 v = radial(a, relay == 3 ? -0.09 : 0.11).add(0.0, relay == 1 ? 0.13 : 0.065, 0.0);
                    dot(element(relay), p, v, 1.22F - up * 0.12F, 15 - up);
                }
                // Late accents: smoke on age 5 for relay 1, end-rod sparks on age 2 for relay 2.
                if (relay == 1 && age == 5) dot(ParticleTypes.SMOKE, radial(a, r * 0.73).add(0.0, 0.46, 0.0), new Vec3(0.0, 0.08, 0.0), 0.72F, 13);
                else if (relay == 2 && age == 2) dot(ParticleTypes.END_ROD, radial(a, r).add(0.0, 0.33, 0.0), radial(a, 0.10), 0.81F, 10);
            }
        }

        void missile() {
            // The beat count is how many ticks the projectile takes to reach the target;
            // `STAR_PIERCER` travels one tick slower.
            int beats = spec == WelveniaAscensionSpec.STAR_PIERCER ? 6 : 5;
            ParticleOptions particle = switch (spec) { case AURORA_LANCE -> ParticleTypes.SNOWFLAKE; case STAR_PIERCER -> ParticleTypes.END_ROD; case TRIDENT_VOLLEY -> ParticleTypes.NAUTILUS; case WRAITH_VOLLEY -> ParticleTypes.SOUL_FIRE_FLAME; default -> ParticleTypes.CRIT; };
            stream(particle, beats, true, spec.ultimate() ? 0.99F : 0.85F);
            if (age < beats && end.lengthSqr() >= 0.1) {
                // The head fraction is (age + 0.98)/beats, clamped; for example, age 4 with 5
                // beats gives 0.996, almost at the target.
                Vec3 head = end.scale(clamp((age + 0.98) / beats));
                // Side trails flank the head, set back 0.24 behind it. `HAWK_TRACE` uses cloud
                // wings 0.43 out; the other two use their own particle 0.22 out.
                if (spec == WelveniaAscensionSpec.STAR_PIERCER || spec == WelveniaAscensionSpec.TRIDENT_VOLLEY || spec == WelveniaAscensionSpec.HAWK_TRACE) for (int side : new int[]{-1, 1}) dot(spec == WelveniaAscensionSpec.HAWK_TRACE ? ParticleTypes.CLOUD : particle, head.add(right.scale(side * (spec == WelveniaAscensionSpec.HAWK_TRACE ? 0.43 : 0.22))).subtract(direction.scale(0.24)), right.scale(0.057 * side), spec.ultimate() ? 0.95F : 0.65F, 8);
                if (spec == WelveniaAscensionSpec.AURORA_LANCE && age % 2 == 0) dot(ParticleTypes.END_ROD, head, direction.scale(0.14), 0.80F, 11);
            }
        }

        /**
         * Phase 1 is the snap: puffs, a gust and a short spark stream for 4 ticks. Otherwise a
         * chain of links is drawn, fully at ages 0 and 3 when sustained, or extending over ages 0,
         * 2 and 4 on release.
         */
        void tether(boolean sustain) {
            if (end.lengthSqr() < 0.1) return;
            if (phase == 1) {
                if (age == 0 || age == 2) { puff(ParticleTypes.CRIT, Vec3.ZERO, 12, 0.38, 0.23, 0.96F, 8); dot(ParticleTypes.SMALL_GUST, end.scale(0.28), Vec3.ZERO, 1.13F, 10); }
                if (age < 4) stream(ParticleTypes.ELECTRIC_SPARK, 4, true, 0.82F);
            } else if (sustain ? age == 0 || age == 3 : age <= 4 && age % 2 == 0) {
                // Progress caps how far the chain reaches. For example, on release at age 0
                // progress is 0.28; with end length 3 there are 9 links at u ≈ 0.056, 0.167,
                // 0.278, then 0.389 stops the loop, so 3 links are drawn.
                double progress = sustain ? 1.0 : clamp((age + 1.4) / 5.0);
                // About 3.3 links per unit of distance, kept between 4 and 23.
                int links = Math.clamp((int) (end.length() * 3.3), 4, 23);
                for (int i = 0; i < links; i++) {
                    // At sustained age 3, link positions shift forward by 0.38 of a spacing, so
                    // the chain appears to crawl.
                    double u = (i + 0.5 + (age == 3 ? 0.38 : 0.0)) / links;
                    if (u > progress) break;
                    // Sag and side wobble both follow sin(uπ): zero at both ends, largest
                    // mid-span. Neighbouring links alternate left and right.
                    Vec3 chain = end.scale(u).add(0.0, -(sustain ? 0.071 : 0.19) * Math.sin(u * Math.PI), 0.0).add(right.scale((i % 2 == 0 ? 0.10 : -0.10) * Math.sin(u * Math.PI)));
                    dot(i % 3 == 0 ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.ENCHANTED_HIT, chain, direction.scale(sustain ? -0.072 : 0.092), 0.95F, 7);
                }
            }
        }

        /**
         * Draws a moving head plus a spiral trail over `beats` ticks, then stops. Nothing is drawn
         * if the target is closer than 0.14.
         */
        void stream(ParticleOptions particle, int beats, boolean comet, float scale) {
            double distance = end.length();
            if (age >= beats || distance < 0.14) return;
            double head = (age + 1.0) / beats;
            Vec3 center = end.scale(head);
            // `right` is perpendicular to `direction` by construction, so this cross product gives
            // the second axis the trail spirals around.
            Vec3 round = direction.cross(right).normalize();
            dot(particle, center, direction.scale(0.21), scale * 1.36F, 12);
            dot(particle, center.subtract(direction.scale(0.17)), direction.scale(0.16), scale * 1.07F, 11);
            // Trail density follows the distance per beat × 3, clamped to 4..11. For example,
            // distance 10 over 5 beats gives ceil(6) = 6 dots.
            int count = Math.clamp((int) Math.ceil(distance / beats * 3.0), 4, 11);
            // The tail lags about one beat behind the head. For example, at age 2 of 5 beats the
            // head is at 0.6 and the tail at 0.352.
            double tail = Math.max(0.0, (age - 0.24) / beats);
            for (int i = 0; i < count; i++) {
                double u = i / (double) count;
                double t = head - (head - tail) * u;
                double twist = seed + t * 16.0 + phase * 0.8;
                // The spiral radius is zero at the head, peaks mid-trail, and is tighter for
                // comets (0.13) than for wide streams (0.30).
                double radius = (comet ? 0.13 : 0.30) * Math.sin(u * Math.PI);
                Vec3 around = right.scale(Math.cos(twist) * radius).add(round.scale(Math.sin(twist) * radius));
                dot(particle, end.scale(t).add(around), direction.scale(0.10).add(around.scale(0.09)), scale * (float)(1.03 - u * 0.43), (int)(11 - u * 4));
            }
            // Comets add a pair of wing dots behind the head, only on the second tick and the
            // second-to-last tick.
            if (comet && (age == 1 || age == beats - 2)) for (int side : new int[]{-1, 1}) { Vec3 wing = right.scale(side * 0.19); dot(particle, center.subtract(direction.scale(0.32)).add(wing), direction.scale(0.08).add(wing.scale(0.12)), 0.82F, 8); }
        }

        /**
         * A lobbed arc toward the target, reaching 0.65 above the line at mid-flight; targets
         * nearer than 0.3 are skipped.
         */
        void offering(ParticleOptions particle, int beats) {
            if (age >= beats || end.lengthSqr() < 0.09) return;
            // The 0.72 lead puts the first tick partway along. For example, with 8 beats at age 3,
            // u is about 0.465 and the height is about 0.646.
            double u = (age + 0.72) / beats;

            Vec3 offering = end.scale(clamp(u)).add(0.0, Math.sin(Math.PI * u) * 0.65, 0.0);
            dot(particle, offering, direction.scale(0.17), 1.30F, 14);

            for (int i = 0; i < 7; i++) {
                // Seven trailing dots, each lagging 0.033 further behind the head, clamped so none
                // fall behind the origin.
                double offset = clamp(u - i * 0.033);
                double arc = Math.sin(Math.PI * offset);
                double spiral = i * 0.45 + age * 0.32;
                Vec3 around = right.scale(arc * Math.cos(spiral) * 0.25).add(0.0, arc * (0.65 + Math.sin(spiral) * 0.17), 0.0);
                dot(i % 3 == 0 ? ParticleTypes.REVERSE_PORTAL : particle, end.scale(offset).add(around), direction.scale(0.12).add(0.0, 0.019, 0.0), (float)(1.08 - i * 0.055), 12 - i / 2);
            }
        }

        /**
         * A ground crack running to the target over roughly 7.6 ticks, with u = 0.108 at age 0. It
         * sits 0.56 below the origin, with gusts on ages 1, 4 and 6 and crit rays on ages 2 and 5.
         */
        void fracture(boolean fire) {
            if (end.lengthSqr() < 0.11) return;
            double u = clamp((age + 0.82) / 7.6);
            Vec3 base = end.scale(u).add(0.0, -0.56, 0.0);
            if (age == 1 || age == 4 || age == 6) dot(ParticleTypes.SMALL_GUST, base.add(0.0, 0.2, 0.0), Vec3.ZERO, fire ? 1.35F : 1.59F, 11);
            // Four rows, each lagging 0.048 behind the previous one. Rows get lower (0.58 down to
            // 0.295) and wider apart the further back they are.
            for (int blade = 0; blade < 4; blade++) {
                double stageU = clamp(u - blade * 0.048);
                double height = 0.20 + (1.0 - blade / 4.0) * 0.38;
                Vec3 root = end.scale(stageU).add(0.0, -0.56, 0.0);
                dot(ParticleTypes.DUST_PLUME, root, new Vec3(0.0, 0.14 + blade * 0.015, 0.0), (float)(1.24 - blade * 0.13), 13);
                for (int side : new int[]{-1, 1}) {
                    Vec3 shard = right.scale(side * (0.13 + blade * 0.08));
                    dot(fire ? ParticleTypes.SMALL_FLAME : ParticleTypes.WAX_ON, root.add(shard).add(0.0, height, 0.0), shard.scale(0.18).add(0.0, 0.10 - blade * 0.026, 0.0), 0.92F - blade * 0.08F, 11);
                }
            }
            if (age == 2 || age == 5) impactRays(base.add(0.0, 0.34, 0.0), ParticleTypes.CRIT, 4, 0.14, 0.16);
        }

        /**
         * Three spiral arms of 7 dots each, 21 in total. Each arm runs from 26% to 100% of the
         * radius; velocity pulls inward (a negative multiple of position) plus a small tangential
         * push.
         */
        void gravity(double radius, boolean ultimate) {
            Vec3 center = new Vec3(0.0, ultimate ? 1.16 : 0.83, 0.0);
            // Keeps a visible minimum size when callers pass a shrinking or negative radius.
            double r = Math.max(0.16, radius);
            dot(ParticleTypes.ENCHANTED_HIT, center, new Vec3(0.0, 0.018, 0.0), 1.28F, 10);
            for (int rune = 0; rune < 3; rune++) for (int step = 0; step < 7; step++) {
                double u = step / 6.0;
                double a = seed + rune * TAU / 3.0 + age * (ultimate ? 0.31 : 0.19) - u * 1.15;
                Vec3 p = radial(a, r * (0.26 + u * 0.74)).add(0.0, Math.sin(a + u * 2.0) * 0.20 * u, 0.0);
                Vec3 v = p.scale(ultimate ? -0.21 : -0.13).add(radial(a + Math.PI * 0.5, 0.055));
                dot(step == 0 ? ParticleTypes.ENCHANTED_HIT : ParticleTypes.REVERSE_PORTAL, center.add(p), v, (float)(1.46 - u * 0.43), ultimate ? 10 : 14);
            }
            // Witch sparks above and below the centre every fourth tick.
            if (age % 4 == 0) { dot(ParticleTypes.WITCH, center.add(0.0, 0.17, 0.0), new Vec3(0.0, 0.025, 0.0), 1.30F, 12); dot(ParticleTypes.WITCH, center.add(0.0, -0.15, 0.0), new Vec3(0.0, -0.015, 0.0), 1.05F, 9); }
        }

        void trap(boolean crown) {
            Vec3 side = end.horizontalDistanceSqr() < 0.09 ? right.scale(2.85) : forward.scale(Math.min(2.85, end.horizontalDistance()));
            lane(side.scale(-1.0), side, 0.38, 0.0, crown ? ParticleTypes.ENCHANTED_HIT : ParticleTypes.ELECTRIC_SPARK, 10);
            mark(new Vec3(side.x, 0.39, side.z), ParticleTypes.CRIT, 0.16);
            mark(new Vec3(-side.x, 0.39, -side.z), ParticleTypes.CRIT, 0.16);
        }

        /**
         * `growth` counts ticks since windup. Thorns appear from the middle of the line outward as
         * growth rises.
         */
        void briar(int growth) {
            if (end.lengthSqr() < 0.1) return;
            // 0.8 thorns per unit of distance, kept between 3 and 7.
            int thorns = Math.clamp((int)(end.length() * 0.80), 3, 7);
            for (int i = 0; i < thorns; i++) {
                double u = (i + 0.5) / thorns;
                // The central thorn rises first. For example, with growth 1 and 5 thorns, the
                // middle gets 0.23 × 1.17 ≈ 0.27 while u = 0.1 gets 0. The noise factor is applied
                // after clamping, so the height can reach about 1.35.
                double reveal = clamp(growth * 0.23 - Math.abs(u - 0.5) * 0.66) * (1.03 + 0.32 * noise(i));
                Vec3 root = end.scale(u).add(0.0, -0.57, 0.0);
                dot(ParticleTypes.COMPOSTER, root, new Vec3(0.0, 0.15, 0.0), 1.21F, 12);
                Vec3 bramble = root.add(right.scale(0.13 * Math.sin(i * 2.2))).add(0.0, reveal, 0.0);
                dot(i % 2 == 0 ? LEAF : LEAF_DARK, bramble, new Vec3(0.0, 0.09, 0.0), 1.12F, 17);
                for (int side : new int[]{-1, 1}) {
                    Vec3 thorn = root.add(right.scale(side * 0.17)).add(0.0, reveal * 0.55, 0.0);
                    // Thorns lift faster during the first 8 growth ticks, then settle.
                    dot(side == 1 ? LEAF : LEAF_DARK, thorn, right.scale(side * 0.045).add(0.0, growth < 8 ? 0.13 : 0.045, 0.0), 0.86F, 14);
                }
            }
        }

        /**
         * Paired shoots creep along the target line: over 8 ticks normally, or 6.5 when `grove` is
         * set.
         */
        void roots(ParticleOptions leaf, boolean grove) {
            if (end.lengthSqr() < 0.1) return;
            // For example, at age 0, u is 0.82/8 ≈ 0.10 of the way.
            double u = clamp((age + 0.82) / (grove ? 6.5 : 8.0));
            Vec3 base = end.scale(u).add(0.0, -0.53, 0.0);
            for (int side : new int[]{-1, 1}) {
                Vec3 shoot = base.add(right.scale(0.25 * side));
                dot(ParticleTypes.COMPOSTER, shoot, new Vec3(0.0, 0.19, 0.0), 1.30F, 11);
                for (int i = 0; i < 3; i++) dot(leaf, shoot.add(right.scale(side * i * 0.08)).add(0.0, 0.25 + i * 0.18, 0.0), right.scale(0.047 * side).add(0.0, 0.13 - i * 0.024, 0.0), 1.12F - i * 0.14F, 14);
                if (age % 2 == 0) dot(ParticleTypes.HAPPY_VILLAGER, shoot.add(0.0, 0.74, 0.0), new Vec3(0.0, 0.041, 0.0), 0.86F, 10);
            }
        }

        /**
         * Two opposite arms spiralling upward from the centre line; `grove` uses 8 steps and a
         * radius growing 0.30 per tick, otherwise 5 steps at a fixed 1.03.
         */
        void canopy(boolean grove) {
            double reach = grove ? 0.92 + age * 0.30 : 1.03;
            for (int rune = 0; rune < 2; rune++) for (int step = 0; step < (grove ? 8 : 5); step++) {
                double u = step / (grove ? 8.0 : 5.0);
                double a = seed + rune * Math.PI + age * 0.34 - u * 1.20;
                // Earlier steps sit higher and farther out, so each arm slants inward and down.
                Vec3 p = radial(a, reach * (1.0 - u * 0.16)).add(0.0, 0.32 + 0.64 * (1.0 - u), 0.0);
                Vec3 v = radial(a + Math.PI * 0.5, 0.13).add(0.0, 0.075 - u * 0.07, 0.0);
                dot(step == 0 ? ParticleTypes.COMPOSTER : (step % 2 == 0 ? LEAF : LEAF_DARK), p, v, (float)(1.20 - u * 0.38), grove ? 17 : 13);
            }
        }

        /**
         * Six saplings evenly around the origin, each radius nudged by noise. `heart` adds a third
         * leaf, a top sparkle and a radius growing with age.
         */
        void grove(boolean heart) {
            double reach = heart ? 2.19 + age * 0.29 : 2.86;
            for (int sapling = 0; sapling < 6; sapling++) {
                double a = sapling * TAU / 6.0 + seed;
                Vec3 root = radial(a, reach * (0.86 + 0.10 * noise(sapling)));
                dot(ParticleTypes.COMPOSTER, root.add(0.0, 0.16, 0.0), new Vec3(0.0, 0.15, 0.0), 1.19F, 12);
                for (int leaf = 0; leaf < (heart ? 3 : 2); leaf++) dot((sapling + leaf) % 2 == 0 ? LEAF : LEAF_DARK, root.add(radial(sapling * 1.3 + leaf * 2.4, leaf * 0.12)).add(0.0, 0.44 + leaf * 0.30, 0.0), new Vec3(0.0, 0.10 - leaf * 0.02, 0.0), 1.05F - leaf * 0.10F, 16);
                if (heart) dot(ParticleTypes.HAPPY_VILLAGER, root.add(0.0, 1.16, 0.0), new Vec3(0.0, 0.055, 0.0), 0.85F, 12);
            }
        }

        /**
         * Motes evenly around a circle, each flanked by two smaller wards slightly inside. `crown`
         * raises the count from 4 to 6 and stacks two more dots above each.
         */
        void blessing(double radius, boolean light, boolean crown) {
            int motes = crown ? 6 : 4;
            for (int i = 0; i < motes; i++) {
                double a = seed + i * TAU / motes;
                Vec3 p = radial(a, radius).add(0.0, 0.18, 0.0);
                dot(light ? ParticleTypes.WAX_ON : ParticleTypes.HAPPY_VILLAGER, p, radial(a, 0.045).add(0.0, 0.08, 0.0), 1.20F, 15);
                for (int side = -1; side <= 1; side += 2) { Vec3 ward = radial(a + side * 0.10, radius * 0.88).add(0.0, 0.18, 0.0); dot(light ? ParticleTypes.WAX_ON : ParticleTypes.GLOW, ward, new Vec3(0.0, 0.045, 0.0), 0.87F, 12); }
                if (crown) { dot(light ? ParticleTypes.END_ROD : ParticleTypes.GLOW, p.add(0.0, 0.48, 0.0), new Vec3(0.0, 0.11, 0.0), 1.10F, 16); dot(light ? ParticleTypes.WAX_ON : ParticleTypes.HAPPY_VILLAGER, p.add(0.0, 0.90, 0.0), new Vec3(0.0, 0.055, 0.0), 0.78F, 13); }
            }
        }

        /**
         * Gravestones rotate slowly (0.035 rad per tick). `harvest` makes flames drift outward and
         * larger, and puts a top wisp on every stone instead of every third.
         */
        void cairns(double radius, int gravestones, boolean harvest) {
            for (int i = 0; i < gravestones; i++) {
                double a = i * TAU / gravestones + seed + age * 0.035;
                Vec3 mound = radial(a, radius * (0.88 + 0.12 * noise(i))).add(0.0, 0.18, 0.0);
                Vec3 rise = radial(a, harvest ? 0.10 : -0.025).add(0.0, 0.09, 0.0);
                dot(ParticleTypes.SOUL_FIRE_FLAME, mound, rise, harvest ? 1.27F : 1.07F, 16);
                dot(ParticleTypes.SOUL_FIRE_FLAME, mound.add(0.0, 0.34, 0.0), rise.scale(0.65), 0.86F, 13);
                if (harvest || i % 3 == 0) dot(i % 2 == 0 ? ParticleTypes.SOUL : ParticleTypes.ASH, mound.add(0.0, 0.65, 0.0), new Vec3(0.0, 0.09, 0.0), harvest ? 1.13F : 0.90F, 17);
            }
        }

        void soulLight(boolean ultimate) {
            // The lantern bobs ±0.08 around height 0.76 as age advances.
            Vec3 lantern = new Vec3(0.0, 0.76 + 0.08 * Math.sin(age * 0.32), 0.0);
            dot(ParticleTypes.SOUL, lantern.add(0.0, 0.34, 0.0), new Vec3(0.0, 0.05, 0.0), ultimate ? 1.46F : 1.21F, 18);
            // Two opposite spirals of 6 flames rising from below the lantern, narrowing as they
            // climb.
            for (int ring = 0; ring < 2; ring++) for (int step = 0; step < 6; step++) {
                double a = seed + ring * Math.PI + age * 0.24 - step * 0.23;
                Vec3 p = radial(a, (ultimate ? 0.46 : 0.31) * (1.0 - step * 0.06)).add(0.0, -0.34 + step * 0.115, 0.0);
                dot(ParticleTypes.SOUL_FIRE_FLAME, lantern.add(p), radial(a + Math.PI * 0.5, 0.035).add(0.0, 0.07, 0.0), 1.22F - step * 0.065F, 17 - step / 2);
            }
        }

        /**
         * Draws only every fifth tick: four shields turning slowly, each a short arc of three
         * beads, with the accent particle on the top bead.
         */
        void ward(ParticleOptions particle, ParticleOptions accent, double reach) {
            if (age % 5 != 0) return;
            for (int shield = 0; shield < 4; shield++) {
                double a = shield * TAU / 4.0 + seed + age * 0.075;
                for (int bead = 0; bead < 3; bead++) dot(bead == 2 ? accent : particle, radial(a - bead * 0.14, reach).add(0.0, 0.23 + bead * 0.21, 0.0), radial(a + Math.PI * 0.5, 0.045).add(0.0, 0.04, 0.0), bead == 0 ? 1.10F : 0.83F, 14 - bead);
            }
        }

        /**
         * Spreads `count` dots from a to b, alternating left and right by `width`. Segments
         * shorter than 0.3 are skipped.
         */
        void lane(Vec3 a, Vec3 b, double height, double width, ParticleOptions particle, int count) {
            if (b.subtract(a).lengthSqr() < 0.09) return;
            for (int i = 0; i < count; i++) {
                // The ±0.23-step shift cycles with age % 3, so repeated lanes shimmer. For
                // example, with count 7 and age % 3 == 0, the first dot sits at flow ≈ 0.047.
                double flow = (i + 0.56 + 0.23 * (age % 3 - 1)) / count;
                // Wide lanes (over 0.25) use smaller dots.
                dot(particle, a.lerp(b, flow).add(right.scale((i % 2 == 0 ? -1 : 1) * width)).add(0.0, height, 0.0), new Vec3(0.0, 0.044, 0.0), width > 0.25 ? 0.72F : 0.87F, 10);
            }
        }

        /**
         * Four motes on a small vertical circle in the right/up plane, centred 0.18 above the
         * point, plus a fainter outer copy; all drift back toward the centre.
         */
        void mark(Vec3 point, ParticleOptions particle, double size) {
            for (int mote = 0; mote < 4; mote++) {
                double a = seed + mote * TAU / 4.0 + age * 0.08;
                Vec3 offset = right.scale(Math.cos(a) * size).add(0.0, 0.18 + Math.sin(a) * size, 0.0);
                dot(particle, point.add(offset), offset.scale(-0.10), 1.08F, 12);
                dot(particle, point.add(offset.scale(1.32)), offset.scale(-0.07), 0.70F, 9);
            }
        }

        void gather(Vec3 center, double radius, int motes, ParticleOptions particle, float scale) {
            for (int i = 0; i < motes; i++) {
                // The radius and height of each mote vary through `noise`, with the height index
                // shifting with age so motes bob between ticks.
                Vec3 p = radial(seed + age * 0.17 + i * TAU / motes, radius * (0.83 + 0.17 * noise(i))).add(0.0, -0.12 + noise(i + age) * 0.48, 0.0);
                // The velocity is a negative multiple of the offset, so motes move toward the
                // centre.
                dot(particle, center.add(p), p.scale(-0.13), scale, 11);
            }
        }

        /**
         * `upward` sets the horizontal outward speed along each spoke; the vertical lift is fixed
         * at 0.055 to 0.087 by index.
         */
        void ring(Vec3 center, double radius, int count, ParticleOptions particle, float scale, double upward) {
            for (int i = 0; i < count; i++) {
                double a = seed + age * 0.045 + i * TAU / count;
                Vec3 direction = radial(a, 1.0);
                // A small vertical ripple, three waves around the ring, that travels with age.
                double wave = 0.06 * Math.sin(a * 3.0 + age * 0.28);
                dot(particle, center.add(direction.scale(radius)).add(0.0, wave, 0.0), direction.scale(upward).add(0.0, 0.055 + (i % 3) * 0.016, 0.0), scale * (i % 3 == 0 ? 1.18F : 0.94F), 13);
            }
        }

        void puff(ParticleOptions particle, Vec3 center, int count, double reach, double rise, float scale, int life) {
            for (int i = 0; i < count; i++) {
                // Golden-angle spacing spreads any count of directions evenly, rotated by seed and
                // age.
                Vec3 direction = radial(seed + i * 2.399963229728653 + age * 0.31, 1.0);
                // Distance, height, speed and scale each use a different noise index, so these
                // properties don't move together.
                dot(particle, center.add(direction.scale(reach * (0.31 + 0.69 * noise(i + age)))).add(0.0, (noise(i + 8) - 0.40) * reach * 0.94, 0.0), direction.scale(rise * (0.52 + 0.48 * noise(i + 2))).add(0.0, rise * (0.19 + 0.52 * noise(i + 4)), 0.0), scale * (float)(0.85 + 0.25 * noise(i + 3)), life);
            }
        }

        /**
         * A seven-tick swing. Sweeps are drawn at ages 0 and 2, an arc of points at ages 0–3, and
         * a fading crit echo at age 6; ages 4, 5 and beyond 6 emit nothing.
         */
        void slash(Vec3 center, int swingSign, ParticleOptions particle, double reach) {
            if (age > 6) return;
            if (age == 0 || age == 2) { double side = age == 0 ? -0.24 : 0.26; sweep(center.add(right.scale(swingSign * side)).add(0.0, age == 0 ? 0.12 : -0.06, 0.0), (float)(reach * (age == 0 ? 0.91 : 0.66))); }
            if (age <= 3 || age == 6) {
                int steps = age == 6 ? 4 : 7;
                // The arc angle advances 0.57 per tick: -0.98, -0.41, 0.16 and 0.73 for ages 0 to
                // 3. Age 6 reuses the age-3 angle for the echo.
                double base = -0.98 + Math.min(age, 3) * 0.57;
                for (int i = 0; i < steps; i++) {
                    // `swingSign` mirrors the arc so the blade can swing either way.
                    double a = (base - i * 0.13) * swingSign;
                    Vec3 point = right.scale(Math.sin(a) * reach * 0.78).add(forward.scale((Math.cos(a) - 0.76) * reach * 0.30)).add(0.0, 0.16 + Math.sin(a) * reach * 0.23, 0.0);
                    Vec3 velocity = right.scale(swingSign * 0.16 * Math.cos(a)).add(0.0, age == 6 ? -0.045 : 0.04, 0.0);
                    dot(age == 6 ? ParticleTypes.CRIT : particle, center.add(point), velocity, age == 6 ? 0.71F : (float)(1.21 - i * 0.067), age == 6 ? 8 : 11);
                }
            }
        }

        void impactRays(Vec3 center, ParticleOptions particle, int rays, double r1, double speed) {
            for (int i = 0; i < rays; i++) {
                double a = seed + i * TAU / rays;
                // Rays fan in the right/up plane, flattened to 0.78 vertically and alternately
                // tilted ±0.23 toward forward, then normalised.
                Vec3 direction = right.scale(Math.cos(a)).add(0.0, Math.sin(a) * 0.78, 0.0).add(forward.scale(0.23 * (i % 2 == 0 ? 1 : -1))).normalize();
                dot(particle, center.add(direction.scale(r1)), direction.scale(speed), 1.26F, 10);
                // Every other ray adds a smaller, slower dot farther out.
                if (i % 2 == 0) dot(particle, center.add(direction.scale(r1 * 1.65)), direction.scale(speed * 0.58), 0.76F, 7);
            }
        }

        /**
         * A single sweep sprite lifted 0.12, with zero velocity.
         */
        void sweep(Vec3 center, float scale) { dot(ParticleTypes.SWEEP_ATTACK, center.add(0.0, 0.12, 0.0), Vec3.ZERO, scale, 5); }
        /**
         * The only place local offsets become world positions; every helper emits through here.
         */
        void dot(ParticleOptions particle, Vec3 local, Vec3 velocity, float scale, int life) { sink.add(particle, origin.add(local), velocity, scale, life); }

    }

    /**
     * Maps an element variant to a particle; 0 and any value outside 1–3 fall back to
     * `ENCHANTED_HIT`.
     */
    private static ParticleOptions element(int variant) {
        return switch (variant) { case 1 -> ParticleTypes.SMALL_FLAME; case 2 -> ParticleTypes.SNOWFLAKE; case 3 -> ParticleTypes.REVERSE_PORTAL; default -> ParticleTypes.ENCHANTED_HIT; };
    }
    /**
     * A horizontal offset in the XZ plane; angle 0 points along +X, and a negative length flips
     * the point to the opposite side.
     */
    private static Vec3 radial(double angle, double length) { return new Vec3(Math.cos(angle) * length, 0.0, Math.sin(angle) * length); }
    private static double clamp(double value) { return Math.clamp(value, 0.0, 1.0); }
    /**
     * Smoothstep for inputs in [0, 1]: ease(0.25) = 0.15625 and ease(0.5) = 0.5, with flat slopes
     * at both ends.
     */
    private static double ease(double value) { return value * value * (3.0 - 2.0 * value); }
    /**
     * A fixed hash, not random. For non-negative indices it gives values in [0, 1), such as
     * noise(0) ≈ 0.374, noise(1) ≈ 0.910 and noise(2) ≈ 0.445. The pattern repeats every 211
     * indices.
     */
    private static double noise(int index) { return ((index * 113 + 79) % 211) / 211.0; }

    /**
     * FORWARD is the fallback heading when the cue gives no horizontal direction.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0), FORWARD = new Vec3(0, 0, 1);
    private static final double TAU = Math.PI * 2.0, GOLDEN_ANGLE = 2.399963229728653;
    /**
     * Tinted leaf particles with fixed colours, shared by all druid-style effects.
     */
    private static final ParticleOptions LEAF = ColorParticleOption.create(ParticleTypes.TINTED_LEAVES, 0xFF91B863);
    private static final ParticleOptions LEAF_DARK = ColorParticleOption.create(ParticleTypes.TINTED_LEAVES, 0xFF609543);
    private WelveniaAscensionParticles() {}
}
