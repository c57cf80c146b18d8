/*
 * Builds, for a given scene and tick, a bounded list of particle samples that a caller can spawn;
 * each sample holds a type, offset, velocity, scale and lifetime, and nothing is spawned here.
 * samples covers combat scenes 0–6 and takes the timing of each telegraph and release burst from
 * WelveniaEremiaCombat; story covers the cutscenes timed by WelveniaEremiaStory. Each call creates
 * a fresh Emitter, feeds points through its mote, dust and edge helpers, and returns an immutable
 * copy, so calls share no state. Emitter.add is the single gate every point passes through: it
 * caps the count and clamps scale and lifetime.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;

public final class WelveniaEremiaParticles {
    /**
     * Hard cap per call. Once 28 samples are held, later add calls are silently dropped, so a
     * scene that asks for more loses the points it adds last.
     */
    public static final int MAX_EMITS = 28;
    private static final double TAU = Math.PI * 2.0;

    public record Sample(ParticleOptions type, Vec3 at, Vec3 velocity, float scale, int lifetime) {}
    private static final DustParticleOptions GOLD = new DustParticleOptions(0xE6C880, 0.65f);
    private static final DustParticleOptions TEAL = new DustParticleOptions(0x8DE1CA, 0.57f);

    private static final class Emitter {
        final List<Sample> out = new ArrayList<>();

        void add(ParticleOptions type, Vec3 offset, Vec3 velocity,
                float scale, int lifetime) {
            // A sample is rejected rather than clamped when its offset or velocity is null,
            // non-finite or 100 or more from zero, or when its scale is non-finite or not
            // positive. Only a valid scale is then clamped to 0.2–0.8, and lifetime is clamped to
            // 4–16 ticks, so a lifetime of 20 becomes 16.
            if (out.size() >= MAX_EMITS || !finite(offset) || !finite(velocity)
                    || !Float.isFinite(scale) || scale <= 0f) return;
            out.add(new Sample(type, offset, velocity, Math.clamp(scale, 0.2f, 0.8f),
                    Math.clamp(lifetime, 4, 16)));
        }

        void mote(Vec3 offset, Vec3 velocity, float scale, int lifetime) {
            add(ParticleTypes.END_ROD, offset, velocity, scale, lifetime);
        }

        void dust(Vec3 offset, Vec3 velocity, boolean teal) {
            add(teal ? TEAL : GOLD, offset, velocity, 0.65f, 10);
        }

        /**
         * Spreads count points evenly round a ring starting at phase, lifted 0.15. Each point
         * moves along its radial direction times inward, plus a small rise. Every third point
         * (index 0, 3, …) is an end-rod mote, so count 5 gives motes at 0 and 3 and dust at 1, 2
         * and 4.
         */
        void edge(Vec3 center, double radius, int count, double inward, double phase, boolean teal) {
            for (int index = 0; index < count; index++) {
                Vec3 outward = polar(phase + TAU * index / count, 1.0, 0.0);
                Vec3 at = center.add(outward.scale(radius)).add(0.0, 0.15, 0.0);
                if (index % 3 == 0) mote(at, outward.scale(inward).add(0.0, 0.035, 0.0), 0.58f, 10);
                else dust(at, outward.scale(inward).add(0.0, 0.018, 0.0), teal);
            }
        }

        List<Sample> done() {
            // Returns an immutable snapshot, so callers cannot grow the list past the cap.
            return List.copyOf(out);
        }
    }

    public static List<Sample> samples(int scene, int tick, int seed, Vec3 left,
            Vec3 forward) {
        // Overload that puts the telegraph point at the origin; only scene 0 with seed 2 reads
        // that point.
        return samples(scene, tick, seed, left, forward, Vec3.ZERO);
    }

    public static List<Sample> samples(int scene, int tick, int seed, Vec3 left, Vec3 forward, Vec3 telegraph) {
        // Because && binds tighter than ||, the duration bound applies only to scenes 1–6, and
        // scene 0 is an idle loop accepted at any non-negative tick. Out-of-range scenes or ticks,
        // and unusable vectors, give an empty list.
        if (scene < 0 || scene > 6 || tick < 0 || scene != 0
                && tick >= WelveniaEremiaCombat.duration(scene)
                || !finite(left) || !finite(forward) || !finite(telegraph))
            return List.of();
        Emitter builder = new Emitter();
        Vec3 ahead = WelveniaEremiaCombat.horizontal(forward);
        switch (scene) {
            case 0 -> {
                // Idle scene: one mote and one teal dust every 12 ticks, placed on either side of
                // the source.
                if (tick % 12 != 0) break;
                Vec3 source = seed == 2 ? telegraph : ahead.scale(0.8).add(0.0, 1.8, 0.0);
                builder.mote(source.add(0.4, 0.65, 0.0), new Vec3(0.0, 0.025, 0.0), 0.45f, 14);
                builder.dust(source.add(-0.4, 0.55, 0.0), new Vec3(0.0, 0.018, 0.0), true);
            }
            case 1 -> {
                // Every 4 ticks before tick 92, each of the three patches gets a dust point
                // orbiting at radius 2.2, which is teal once the patches are active. While they
                // are active, each patch also gets a mote on the opposite side at radius 2.0,
                // giving at most 6 samples.
                if (tick < 92 && tick % 4 == 0) for (int slot = 0; slot < 3; slot++) {
                    Vec3 center = WelveniaEremiaCombat.patchCenter(left, ahead, slot);
                    double angle = tick * 0.075 + slot * TAU / 3.0;
                    builder.dust(center.add(polar(angle, 2.2, 0.16)), new Vec3(0, 0.025, 0),
                            WelveniaEremiaCombat.patchesActive(tick));
                    if (WelveniaEremiaCombat.patchesActive(tick))
                        builder.mote(center.add(polar(angle + Math.PI, 2.0, 0.19)), new Vec3(0, 0.035, 0), 0.50f, 12);
                }
                // Tick 32 is also a multiple of 4, so the three 5-point rings add 15 samples to
                // the orbit points, 21 in all, still under the cap.
                if (tick == 32) for (int slot = 0; slot < 3; slot++)
                    builder.edge(WelveniaEremiaCombat.patchCenter(left, ahead, slot), 2.2, 5, 0.045,
                            tick * 0.10, false);
            }
            case 2 -> {
                int cast = WelveniaEremiaCombat.release(2);
                double facing = Math.atan2(ahead.z, ahead.x);
                // The cone is 80° to each side of facing. The four telegraph dusts at radius 8 sit
                // at the midpoints of four 40° slices, that is facing −60°, −20°, +20° and +60°.
                double half = Math.toRadians(80.0);
                if (tick < cast && tick % 5 == 0) for (int j = 0; j < 4; j++)
                    builder.dust(polar(facing - half + 2.0 * half * (j + .5) / 4, 8.0, 0.12),
                            new Vec3(0, .015, 0), false);
                // For six ticks from the cast, 12 motes sweep outward across the same cone. Their
                // radius is 1.8 plus 6.2 times the eased value of (tick − cast)/5, which runs from
                // 0 to 1 over ticks cast to cast+5.
                if (tick >= cast && tick < cast + 6) for (int j = 0; j < 12; j++) {
                    Vec3 direction = polar(facing - half + 2.0 * half * (j + .5) / 12, 1.0, 0);
                    builder.mote(direction.scale(1.8 + 6.2 * WelveniaEremiaEffects.ease((tick - cast) / 5.0))
                            .add(0.0, 0.25, 0.0), direction.scale(.07).add(0, .045, 0), .65f, 10);
                }
            }
            case 3 -> {
                // All three feathers are checked on every tick, so overlapping releases can each
                // add 14 samples and reach the cap.
                for (int feather = 0; feather < 3; feather++) {
                    int release = WelveniaEremiaCombat.featherReleaseTick(feather);
                    Vec3 lane = WelveniaEremiaCombat.featherDirection(ahead, feather);
                    Vec3 across = WelveniaEremiaCombat.side(lane);
                    // Only the feather currently being wound up gets warnings: every 6 ticks, four
                    // falling gold dusts hang 2 above its lane at distances 4, 9.5, 15 and 20.5.
                    if (tick < release && feather == WelveniaEremiaCombat.featherIndex(tick) && tick % 6 == 0)
                        for (int j = 0; j < 4; j++)
                            builder.dust(lane.scale(4.0 + j * 5.5).add(0.0, 2.0, 0.0),
                                    new Vec3(0, -0.035, 0), false);
                    if (tick >= release && tick < release + 5) for (int j = 0; j < 10; j++) {
                        // Ten motes run along the lane from 2.7 to 22.5, shifted sideways by
                        // −0.35, 0 or +0.35 as (j + tick) % 3 cycles, so the jitter changes every
                        // tick. Points j = 0, 3, 6 and 9 also drop teal dust.
                        Vec3 at = lane.scale(2.7 + j * 2.2).add(across.scale(((j + tick) % 3 - 1) * 0.35))
                                .add(0, 0.16, 0);
                        builder.mote(at, new Vec3(0, 0.10 + (j % 3) * 0.018, 0), .62f, 10);
                        if (j % 3 == 0) builder.dust(at, lane.scale(.08), true);
                    }
                }
            }
            case 4 -> {
                for (int sweep = 0; sweep < 3; sweep++) {
                    int release = WelveniaEremiaCombat.partitionReleaseTick(sweep);
                    double hole = WelveniaEremiaCombat.partitionSafeCenter(sweep);
                    // The safe gap is 6 wide, from hole − 3 to hole + 3 along side(ahead).
                    double leftEdge = hole - 3.0, rightEdge = hole + 3.0;
                    // Warnings for a sweep wait until 9 ticks after the previous sweep's release,
                    // so its edge markers start only then. Each warning tick places 4 depths × 2
                    // edges = 8 teal dusts.
                    if (tick < release && sweep == WelveniaEremiaCombat.partitionIndex(tick)
                            && (sweep == 0 || tick >= WelveniaEremiaCombat.partitionReleaseTick(sweep - 1) + 9)
                            && tick % 6 == 0)
                        for (int j = 0; j < 4; j++) for (double edge : new double[]{leftEdge, rightEdge})
                            builder.dust(ahead.scale(3.0 + j * 4.5)
                                    .add(WelveniaEremiaCombat.side(ahead).scale(edge)).add(0, .12, 0),
                                    new Vec3(0, .02, 0), true);
                    if (tick >= release && tick < release + 5) for (int j = 0; j < 6; j++)
                        for (int side : new int[]{-1, 1}) {
                            // Each of the 12 motes sits 45% of the way from a gap edge to ±11.5
                            // and drifts toward the gap. With hole 0, the left column is at −3 +
                            // (−8.5)(0.45) = −6.825 and moves +0.08 along side(ahead).
                            double edge = side < 0 ? leftEdge : rightEdge;
                            double far = side < 0 ? -11.5 : 11.5;
                            builder.mote(ahead.scale(2.0 + j * 3.2)
                                    .add(WelveniaEremiaCombat.side(ahead).scale(edge + (far - edge) * .45))
                                    .add(0, .25, 0), WelveniaEremiaCombat.side(ahead).scale(-side * .08)
                                    .add(0, .055, 0), .66f, 10);
                        }
                }
            }
            case 5 -> {
                // Here left serves as the ring center. Before release, a faint 6-point gold ring
                // appears every 6 ticks at the current cradle radius. While cradleActive holds, a
                // denser 10-point teal ring appears every tick.
                if (tick < WelveniaEremiaCombat.release(5) && tick % 6 == 0)
                    builder.edge(left, WelveniaEremiaCombat.cradleRadius(tick), 6, .015, tick * .07, false);
                if (WelveniaEremiaCombat.cradleActive(tick))
                    builder.edge(left, WelveniaEremiaCombat.cradleRadius(tick), 10, .07, tick * .08, true);
            }
            case 6 -> {
                for (int ray = 0; ray < 2; ray++) {
                    int release = WelveniaEremiaCombat.absolutionReleaseTick(ray);
                    Vec3 safe = WelveniaEremiaCombat.absolutionSafeDirection(ahead, ray);
                    double center = Math.atan2(safe.z, safe.x);
                    // The safe wedge spans ±32° round the safe direction. Warnings mark both wedge
                    // borders at radii 5, 10, 15 and 20, giving 8 dusts.
                    double span = Math.toRadians(32.0);
                    if (tick < release && ray == WelveniaEremiaCombat.absolutionIndex(tick)
                            && (ray == 0 || tick >= WelveniaEremiaCombat.absolutionReleaseTick(ray - 1) + 10)
                            && tick % 5 == 0)
                        for (int sign : new int[]{-1, 1}) for (int j = 0; j < 4; j++)
                            builder.dust(polar(center + sign * span, 5 + j * 5, .12), new Vec3(0, .02, 0), true);
                    if (tick >= release && tick < release + 7) for (int j = 0; j < 16; j++) {
                        // For seven ticks, 16 motes fill the 296° outside the wedge at slice
                        // midpoints. They expand from radius 3 by up to 19 times the eased value
                        // of (tick − release)/6.
                        double angle = center + span + (TAU - 2.0 * span) * (j + .5) / 16;
                        Vec3 direction = polar(angle, 1, 0);
                        builder.mote(direction.scale(3.0 + 19.0 * WelveniaEremiaEffects.ease((tick - release) / 6.0))
                                .add(0, .24, 0), direction.scale(.085).add(0, .04, 0), .65f, 11);
                    }
                }
            }
            default -> {
            }
        }
        return builder.done();
    }

    public static List<Sample> story(int scene, int tick, Vec3 hemisphere) {
        // Overload that puts the telegraph point at the origin; only the PHASE_TWO branch reads
        // it.
        return story(scene, tick, hemisphere, Vec3.ZERO);
    }

    public static List<Sample> story(int scene, int tick, Vec3 hemisphere, Vec3 telegraph) {
        // Duration is 0 for unknown scenes, so every tick of such a scene gives an empty list.
        if (tick < 0 || tick >= WelveniaEremiaStory.duration(scene)
                || !finite(hemisphere) || !finite(telegraph)) return List.of();
        Emitter builder = new Emitter();
        WelveniaEremiaCombat.horizontal(hemisphere);
        if (scene == WelveniaEremiaStory.INTRO) {
            // Six dusts, alternating teal and gold, spiral slowly and drift inward. Their radius
            // is 5.5 − 2.6 × frac(tick·0.014 + j/6): tick 12, j 0 gives about 5.06, and the radius
            // jumps back to 5.5 when the fraction wraps past 1.
            if (tick >= 12 && tick < 120 && tick % 4 == 0)
                for (int j = 0; j < 6; j++) {
                    Vec3 outward = polar(TAU * j / 6 + tick * 0.012, 1, 0);
                    builder.dust(outward.scale(5.5 - 2.6 * ((tick * .014 + j / 6.0) % 1.0))
                            .add(0, .20, 0), outward.scale(-.035).add(0, .02, 0), j % 2 == 0);
                }
            // A 10-tick expanding ring grows from radius 3.3 at tick 98 to 4.11 at tick 107,
            // starting on the intro's third camera cut.
            if (tick >= 98 && tick < 108)
                builder.edge(Vec3.ZERO, 3.3 + (tick - 98) * .09, 6, .035, tick * .08, true);
        } else if (scene == WelveniaEremiaStory.PHASE_TWO) {
            // An 8-point gold ring round the telegraph point grows from radius 1.2 to 2.04 over
            // ticks 36–43.
            if (tick >= 36 && tick < 44)
                builder.edge(telegraph, 1.2 + (tick - 36) * .12, 8, .045, tick * .08, false);
            // Every other tick, 8 motes form a ring that widens 0.12 per tick, from 2.5 up to 5.86
            // at tick 86.
            if (tick >= 58 && tick < 88 && tick % 2 == 0)
                for (int j = 0; j < 8; j++) {
                    Vec3 outward = polar(TAU * j / 8, 1, 0);
                    builder.mote(outward.scale(2.5 + (tick - 58) * .12).add(0, .30, 0),
                            outward.scale(.07).add(0, .04, 0), .60f, 12);
                }
        } else if (scene == WelveniaEremiaStory.DEFEAT && tick >= 26 && tick < 104 && tick % 3 == 0) {
            // Every third tick from 26 to 103, six motes climb 0.025 per tick from a height of
            // 0.30 and widen with tick while rotating slowly.
            for (int j = 0; j < 6; j++) {
                Vec3 outward = polar(TAU * j / 6 + tick * .008, 1, 0);
                builder.mote(outward.scale(1.7 + tick * .014).add(0, .30 + (tick - 26) * .025, 0),
                        outward.scale(.014).add(0, .045, 0), .48f, 14);
            }
        }
        return builder.done();
    }

    private static Vec3 polar(double yaw, double radius, double y) {
        return WelveniaEremiaEffects.polar(yaw, radius, y);
    }

    private static boolean finite(Vec3 value) {
        // Rejects null, NaN or infinite components (seen through lengthSqr), and any vector 100 or
        // more from the origin, since 100² = 10 000.
        return value != null && Double.isFinite(value.lengthSqr())
                && value.lengthSqr() < 10_000.0;
    }

    private WelveniaEremiaParticles() {
    }
}
