/*
 * Computes, as plain data, the particle effects for each boss combat scene and each story cutscene
 * at a given tick, without spawning anything itself. Both samples and story reject bad ticks and
 * vectors, then choose tick-driven patterns, many timed by helpers on WelveniaNerakhCombat, and
 * feed them through a private Emitter. Emitter turns splash, bubble, ring and burst requests into
 * Sample records, caps the count, drops bad points, clamps lifetimes and returns an immutable
 * snapshot. Most positions are built around Vec3.ZERO from horizontal front and right axes; center
 * supplies a position only in combat scene 5.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;

public final class WelveniaNerakhParticles {

    /**
     * Upper bound on samples per call; Emitter.add silently drops anything past it, so patterns
     * emitted later in a busy tick are the ones cut.
     */
    public static final int MAX_EMITS = 32;

    /**
     * One particle to spawn; lifetime arrives here already clamped to 4..16 by Emitter.add.
     */
    public record Sample(
            ParticleOptions type,
            Vec3 at,
            Vec3 velocity,
            float scale,
            int lifetime
    ) {
    }

    private static final double TAU = Math.PI * 2.0;

    /**
     * Every call in this file passes radius 1 and y 0, and the result is then scaled, so it serves
     * as a horizontal direction.
     */
    private static Vec3 polar(final double a, final double r, final double y) {
        return WelveniaNerakhGeometry.polar(a, r, y);
    }

    /**
     * Scene 0 is exempt from the duration check, so its ambient drips continue at any nonnegative
     * tick, while scenes 1 to 6 end at WelveniaNerakhCombat.duration(scene).
     */
    public static List<Sample> samples(
            final int scene,
            final int tick,
            final int step,
            final Vec3 center,
            final Vec3 forward
    ) {
        // Short-circuiting keeps duration from being called for scene 0 or out-of-range scenes;
        // any rejected input yields an empty list instead of an exception.
        if (scene < 0
                || scene > 6
                || tick < 0
                || (scene != 0 && tick >= WelveniaNerakhCombat.duration(scene))
                || !finite(center)
                || !finite(forward)) {
            return List.of();
        }

        final Emitter output = new Emitter();
        final Vec3 front = WelveniaNerakhCombat.horizontal(forward);
        final Vec3 right = WelveniaNerakhCombat.side(front);
        switch (scene) {
            case 0 -> {
                // Fires only on ticks 0, 12, 24 and so on, emitting one drip on each side of a
                // point 2.5 ahead and 1.8 up.
                if (tick % 12 != 0) {
                    break;
                }
                for (final int side : new int[]{-1, 1}) {
                    output.water(
                            front.scale(2.5).add(right.scale(side * 1.25)).add(0.0, 1.8, 0.0),
                            new Vec3(0.0, -0.035, 0.0),
                            0.52F,
                            12
                    );
                }
            }
            // Two slams start at ticks 34 and 58; each plays a seven-tick burst (34..40, 58..64),
            // and before it starts, the slam chosen by slamIndex(tick) shows a four-point warning
            // ring every sixth tick.
            case 1 -> {
                for (int index = 0; index < 2; index++) {
                    final int start = index == 0 ? 34 : 58;
                    final Vec3 target =
                            WelveniaNerakhCombat.slamCenter(Vec3.ZERO, front, index);
                    if (tick >= start && tick < start + 7) {
                        // Progress runs 0..6, so the burst spread grows from 1.395*0.25 ≈ 0.35 to
                        // 1.395*0.79 ≈ 1.10 blocks.
                        output.burst(target, 1.395, tick - start, 8, 0.12);
                    } else if (tick < start
                            && tick % 6 == 0
                            && index == WelveniaNerakhCombat.slamIndex(tick)) {
                        output.edge(
                                target,
                                3.1,
                                4,
                                0.03,
                                tick * 0.15
                        );
                    }
                }
            }
            case 2 -> {
                // While the wave is active, a ten-point ring follows waveRadius(tick); otherwise,
                // before tick 40, a faint 3.5-block ring on every fifth tick telegraphs it.
                if (WelveniaNerakhCombat.waveActive(tick)) {
                    output.edge(
                            Vec3.ZERO,
                            WelveniaNerakhCombat.waveRadius(tick),
                            10,
                            0.1,
                            tick * 0.12
                    );
                } else if (tick < 40 && tick % 5 == 0) {
                    output.edge(Vec3.ZERO, 3.5, 5, 0.025, tick * 0.13);
                }
            }
            case 3 -> {
                for (int index = 0; index < 3; index++) {
                    final int release = WelveniaNerakhCombat.crownReleaseTick(index);
                    final Vec3 lane = WelveniaNerakhCombat.crownLane(front, index);
                    // Each lane sprays for six ticks from its release tick; before that, only the
                    // lane chosen by crownIndex(tick) shows a bubble on every third tick.
                    if (tick >= release && tick < release + 6) {
                        // Ten points sit from 3.0+21*0.05 = 4.05 to 3.0+21*0.95 = 22.95 blocks
                        // along the lane, wobbling up to 0.7 sideways; lengths 0, 3, 6 and 9 add
                        // bubbles, so a lane gives 14 samples.
                        for (int length = 0; length < 10; length++) {
                            final Vec3 p = lane.scale(
                                    3.0 + 21.0 * ((length + 0.5) / 10.0)
                            ).add(WelveniaNerakhCombat.side(lane)
                                    .scale(Math.sin(length * 2.4 + tick) * 0.7));
                            output.water(p.add(0.0, 0.25 + (length % 3) * 0.12, 0.0),
                                    lane.scale(0.08).add(0.0, 0.04, 0.0), 0.67F, 9);
                            if (length % 3 == 0) {
                                output.bubble(p.add(0.0, 0.7, 0.0), lane.scale(0.02));
                            }
                        }
                    } else if (tick < release
                            && index == WelveniaNerakhCombat.crownIndex(tick)
                            && tick % 3 == 0) {
                        // Index 0 maps to the -1 side, index 1 to the +1 side and index 2 to the
                        // centre, with the bubble 4 blocks above a point 2.5 ahead.
                        final int direction = index == 0 ? -1 : index == 1 ? 1 : 0;
                        output.bubble(
                                front.scale(2.5).add(right.scale(direction * 1.2)).add(0.0, 4.0, 0.0),
                                new Vec3(0.0, 0.025, 0.0)
                        );
                    }
                }
            }
            case 4 -> {
                // Phase advances 0.045 per tick and is offset 0.125 per index, so each point moves
                // from 19 blocks ahead toward 3.1 and wraps; at tick 28, index 4 has phase 0.5 and
                // sits 11.05 ahead.
                if (tick >= 28 && tick <= 62) {
                    for (int index = 0; index < 8; index++) {
                        final double phase = ((tick - 28) * 0.045 + index * 0.125) % 1.0;
                        final Vec3 point = front.scale(19.0 - 15.9 * phase).add(
                                right.scale(Math.sin(index * 2.4) * 2.3)
                        ).add(0.0, 0.15 + (index % 3) * 0.19, 0.0);
                        output.water(point, front.scale(-0.2).add(0.0, 0.025, 0.0), 0.63F, 10);
                        if (index % 3 == 0) {
                            output.bubble(point.add(0.0, 0.3, 0.0), front.scale(-0.14));
                        }
                    }
                }
                // During ticks 72..78 a burst 5 ahead (nine splashes plus three clouds) is
                // followed by five jets at 5, 7.4, 9.8, 12.2 and 14.6 blocks, 17 samples in all.
                if (tick >= 72 && tick < 79) {
                    output.burst(front.scale(5.0), 2.5, tick - 72, 9, 0.15);
                    for (int index = 0; index < 5; index++) {
                        output.water(
                                front.scale(5.0 + index * 2.4).add(0.0, 0.3, 0.0),
                                front.scale(0.22).add(0.0, 0.05, 0.0),
                                0.73F,
                                10
                        );
                    }
                }
            }
            case 5 -> {
                if (tick >= 36 && tick < 55) {
                    // The origin is center scaled by breachProgress(tick), so the two side
                    // splashes, 2.4 out, move along that line over ticks 36..54.
                    final Vec3 origin = center.scale(WelveniaNerakhCombat.breachProgress(tick));
                    for (final int side : new int[]{-1, 1}) {
                        output.water(
                                origin.add(right.scale(side * 2.4)).add(0.0, 0.4, 0.0),
                                front.scale(-0.1).add(0.0, 0.03, 0.0),
                                0.7F,
                                10
                        );
                    }
                }
                // Tick 55 falls between the approach and the 12-point burst, so it emits nothing.
                if (tick >= 56 && tick < 66) {
                    output.burst(
                            center,
                            3.0,
                            tick - 56,
                            12,
                            0.19
                    );
                } else if (tick < 36 && tick % 5 == 0) {
                    output.edge(
                            center,
                            4.7,
                            5,
                            0.025,
                            tick * 0.1
                    );
                }
            }
            case 6 -> {
                // A twelve-point ring follows maelstromRadius from tick 56 through tick 78
                // inclusive.
                if (tick >= 56 && tick <= 78) {
                    output.edge(
                            Vec3.ZERO,
                            WelveniaNerakhCombat.maelstromRadius(tick),
                            12,
                            0.12,
                            tick * 0.13
                    );
                }
                // On even ticks 84..102, seven splashes on a 6-block ring rotate 0.05 rad per tick
                // and move inward.
                if (tick >= 84 && tick < 104 && tick % 2 == 0) {
                    for (int index = 0; index < 7; index++) {
                        final double angle = TAU * index / 7.0 + tick * 0.05;
                        final Vec3 edge = polar(angle, 1.0, 0.0);
                        output.water(edge.scale(6.0).add(0.0, 0.3, 0.0),
                                edge.scale(-0.18), 0.65F, 9);
                    }
                }
                if (tick >= 104 && tick < 111) {
                    output.burst(
                            Vec3.ZERO,
                            5.0,
                            tick - 104,
                            10,
                            0.18
                    );
                }
                // The ring stops at tick 139, so the ease argument only reaches 11/17 on the last
                // tick.
                if (tick >= 128 && tick < 140) {
                    output.edge(
                            Vec3.ZERO,
                            8.0F + 12.0F * WelveniaNerakhGeometry.ease((tick - 128) / 17.0),
                            12,
                            0.13,
                            tick * 0.11
                    );
                }
            }
        }
        return output.done();
    }

    /**
     * Unknown scenes have duration 0, so every tick fails the range check and returns empty;
     * center is used here only to derive the front axis used by the phase-two bubbles.
     */
    public static List<Sample> story(
            final int scene,
            final int tick,
            final Vec3 center
    ) {
        if (tick < 0
                || tick >= WelveniaNerakhStory.duration(scene)
                || !finite(center)) {
            return List.of();
        }

        final Emitter output = new Emitter();
        final Vec3 front = WelveniaNerakhCombat.horizontal(center);
        if (scene == WelveniaNerakhStory.INTRO) {
            // On even ticks 12..118, five splashes rotate 0.012 rad per tick while the radius
            // cycles from 8 toward 4; at tick 12 the fraction for index 0 is 0.264, giving radius
            // 6.944.
            if (tick >= 12 && tick < 120 && tick % 2 == 0) {
                for (int index = 0; index < 5; index++) {
                    final Vec3 edge = polar(TAU * index / 5.0 + tick * 0.012, 1.0, 0.0);
                    output.water(edge.scale(8.0 - 4.0 * ((tick * 0.022 + index * 0.2) % 1.0))
                                    .add(0.0, 0.2, 0.0),
                            edge.scale(-0.09).add(0.0, 0.025, 0.0), 0.58F, 12);
                }
            }
            if (tick >= 65 && tick < 82) {
                output.edge(Vec3.ZERO, 3.8, 7, 0.08, tick * 0.13);
            }
        } else if (scene == WelveniaNerakhStory.PHASE_TWO) {
            // Eight splashes spiral inward from 11 toward 4 blocks; indexes 0 and 4 both add a
            // bubble at the same point 3 ahead and 2.2 up.
            if (tick >= 60 && tick < 98) {
                for (int index = 0; index < 8; index++) {
                    final Vec3 edge = polar(TAU * index / 8.0 + tick * 0.01, 1.0, 0.0);
                    output.water(edge.scale(11.0 - 7.0 * ((tick * 0.035 + index * 0.125) % 1.0))
                                    .add(0.0, 0.2 + (index % 3) * 0.15, 0.0),
                            edge.scale(-0.18), 0.65F, 10);
                    if (index % 4 == 0) {
                        output.bubble(front.scale(3.0).add(0.0, 2.2, 0.0),
                                new Vec3(0.0, 0.025, 0.0));
                    }
                }
            }
            if (tick >= 80 && tick < 98) {
                // The ring grows 0.24 per tick from 3.2, reaching 3.2+17*0.24 = 7.28 at tick 97.
                output.edge(Vec3.ZERO, 3.2 + (tick - 80) * 0.24, 6,
                        0.1, tick * 0.13);
            }
        } else if (scene == WelveniaNerakhStory.DEFEAT && tick >= 20 && tick < 70 && tick % 3 == 0) {
            // On every third tick from 21 to 69, a five-point ring widens from 4.11 to 9.39
            // blocks.
            output.edge(Vec3.ZERO, 4.0 + (tick - 20) * 0.11, 5, 0.04, tick * 0.1);
        }
        return output.done();
    }

    // Rejects missing, non-finite and implausibly distant vectors.
    private static boolean finite(final Vec3 value) {
        // A lengthSqr below 10000 means under 100 blocks from the origin; any NaN or infinite
        // component makes lengthSqr non-finite.
        return value != null
                && Double.isFinite(value.lengthSqr())
                && value.lengthSqr() < 10000.0;
    }

    /**
     * A new Emitter is created for each samples or story call, so the count toward MAX_EMITS
     * starts at zero every time.
     */
    private static final class Emitter {

        final List<Sample> out = new ArrayList<>();

        void add(
                final ParticleOptions type,
                final Vec3 at,
                final Vec3 velocity,
                final float scale,
                final int lifetime
        ) {
            if (this.out.size() >= MAX_EMITS
                    || !WelveniaNerakhParticles.finite(at)
                    || !WelveniaNerakhParticles.finite(velocity)) {
                return;
            }
            // Lifetimes passed in this file (7 to 12) already lie inside 4..16, so the clamp only
            // guards other values.
            this.out.add(new Sample(type, at, velocity, scale, Math.clamp(lifetime, 4, 16)));
        }

        void water(final Vec3 at, final Vec3 velocity, final float scale, final int lifetime) {
            this.add(ParticleTypes.SPLASH, at, velocity, scale, lifetime);
        }

        void bubble(final Vec3 at, final Vec3 velocity) {
            this.add(ParticleTypes.BUBBLE_POP, at, velocity, 0.65F, 7);
        }

        void edge(
                final Vec3 center,
                final double radius,
                final int count,
                final double speed,
                final double phase
        ) {
            // Points are spaced TAU/count apart starting at phase, heights cycle 0.18, 0.38 and
            // 0.58, and indexes 0, 4 and 8 add a bubble, so a ten-point ring gives 13 samples.
            for (int index = 0; index < count; index++) {
                final Vec3 direction = WelveniaNerakhParticles.polar(phase + TAU * index / count, 1.0, 0.0);
                final Vec3 at = center.add(direction.scale(radius))
                        .add(0.0, 0.18 + (index % 3) * 0.2, 0.0);
                this.water(at, direction.scale(speed).add(0.0, 0.055, 0.0), 0.65F, 9);
                if (index % 4 == 0) {
                    this.bubble(at.add(0.0, 0.35, 0.0), direction.scale(speed * 0.4));
                }
            }
        }

        void burst(
                final Vec3 center,
                final double radius,
                final int progress,
                final int count,
                final double speed
        ) {
            // Successive points step 2.399963 radians around, the pattern turns 0.17 rad per
            // progress step, and the spread is radius*(0.25+0.09*progress); every fourth point
            // adds a cloud.
            for (int index = 0; index < count; index++) {
                final Vec3 direction = WelveniaNerakhParticles.polar(
                        index * 2.399963 + progress * 0.17, 1.0, 0.0);
                final Vec3 at = center.add(direction.scale(radius * (0.25 + progress * 0.09)))
                        .add(0.0, 0.1 + (index % 4) * 0.12, 0.0);
                this.water(at, direction.scale(speed).add(0.0, 0.1 + (index % 3) * 0.025, 0.0), 0.72F, 11);
                if (index % 4 == 0) {
                    this.add(ParticleTypes.CLOUD, at.add(0.0, 0.08, 0.0),
                            direction.scale(0.025), 0.22F, 7);
                }
            }
        }

        List<Sample> done() {
            // Returns an immutable copy, so samples added later, if any, cannot change a list
            // already handed out.
            return List.copyOf(this.out);
        }
    }

    /**
     * The private constructor keeps this static utility from being instantiated.
     */
    private WelveniaNerakhParticles() {
    }
}
