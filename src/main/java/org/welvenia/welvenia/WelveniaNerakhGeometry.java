/*
 * Builds the translucent water-effect overlay for the Nerakh encounter as a flat list of coloured
 * quads, for six combat acts and three story chapters. The result depends only on the act or
 * chapter, the tick and the focus or heading. `combat` and `story` reject bad input, pick which
 * effects apply to the current tick from fixed tick windows and timing helpers in
 * `WelveniaNerakhCombat`, and draw them through one `Shape` accumulator. `Shape`'s drawing helpers
 * all end in `quad`, which drops faint, far or non-finite faces and stops at `MAX_FACES`, so
 * effects drawn later in a frame are the first to be lost. Coordinates are offsets from the
 * encounter origin, with `Vec3.ZERO` as its centre.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class WelveniaNerakhGeometry {
    /**
     * Hard cap on faces per call, enforced in `Shape.quad`. A crest alone costs 160 faces and a
     * jet about 104, so the heaviest frames can reach it and silently lose their last-drawn parts.
     */
    public static final int MAX_FACES = 900;
    /**
     * RGB-only colours. Alpha is packed into the top byte later in `quad`.
     */
    private static final int WATER = 0x229FB5;
    private static final int CREST = 0x64E2DE;
    private static final int FOAM = 0xDCFFF4;
    private static final int DEEP = 0x16778F;
    private static final double TAU = Math.PI * 2.0D;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private WelveniaNerakhGeometry() {
    }

    /**
     * Smoothstep on a clamped input: 0 below 0, 1 above 1, S-shaped between. For example, 0.25
     * gives 0.0625 × 2.5 = 0.15625, and 0.5 gives exactly 0.5.
     */
    static float ease(double raw) {
        double t = Math.clamp(raw, 0.0D, 1.0D);
        return (float) (t * t * (3.0D - 2.0D * t));
    }

    /**
     * Shared telegraph brightness that breathes between 0.56 and 0.80, with a period of about 25
     * ticks (2π / 0.25).
     */
    private static float pulse(float tick) {
        return 0.68F + 0.12F * (float) Math.sin(tick * 0.25D);
    }

    /**
     * Fade-out weight for the window [start, start + length): 1 at start, easing to 0 at the end,
     * and 0 outside the window. For example, start 34, length 22 and tick 45 give 1 − ease(0.5) =
     * 0.5. Callers use a result above zero as the test for whether the window is active.
     */
    private static float tail(float tick, float start, float length) {
        if (tick < start || tick >= start + length) {
            return 0.0F;
        }
        return 1.0F - ease((tick - start) / length);
    }

    /**
     * Each act draws a telegraph while its attack is pending and a fading aftermath once it fires.
     * The numeric ticks below are the windows each act uses, so changing them must stay in step
     * with `WelveniaNerakhCombat`'s timing.
     */
    public static List<WelveniaVolumeMesh.Face> combat(int act, float tick, int seed, Vec3 focus, Vec3 heading) {
        // Any act outside 1..6, any tick outside [0, duration), or a null or distant vector yields
        // an empty list instead of geometry.
        if (act < 1 || act > 6 || !Float.isFinite(tick) || tick < 0.0F || tick >= WelveniaNerakhCombat.duration(act)
                || !finite(focus) || !finite(heading)) {
            return List.of();
        }

        Shape shape = new Shape();
        Vec3 forward = WelveniaNerakhCombat.horizontal(heading);
        float envelope = pulse(tick);
        switch (act) {
            // Two slams, released at ticks 34 and 58. Both are visited every tick, so the first
            // slam's aftermath (ticks 34..56) overlaps the second slam's telegraph.
            case 1 -> {
                for (int i = 0; i < 2; i++) {
                    int start = i == 0 ? 34 : 58;
                    Vec3 center = WelveniaNerakhCombat.slamCenter(Vec3.ZERO, forward, i);
                    if (tick < start) {
                        // Only the slam `slamIndex` reports as current gets full brightness; the
                        // other is dimmed to 32% so players can read the order.
                        float alpha = envelope * (i == WelveniaNerakhCombat.slamIndex(tick) ? 1.0F : 0.32F);
                        shape.edge(center, 3.1D, 0.06D, 0.055D, alpha, CREST);
                        shape.cross(center, 0.65D, 0.7F * alpha);
                    }
                    float recover = tail(tick, start, 22.0F);
                    if (recover > 0.0F) {
                        float elapsed = tick - start;
                        // The splash ring grows from 0.30 to 3.10 over the first 7 ticks and then
                        // holds, which matches the 3.1 telegraph ring. It shrinks in height and
                        // alpha as `recover` falls.
                        shape.crest(center, 0.30D + 2.8000000000000003D * ease(elapsed / 7.0F), recover * 0.85D, recover * 0.58F);
                        shape.spray(center, 1.7050000000000003D, 0.65D + recover * 0.70D, 7, recover, elapsed * 0.13D);
                    }
                }
            }
            case 2 -> {
                int wave = WelveniaNerakhCombat.waveIndex(tick);
                // The first wave's telegraph ends at tick 40 and any later wave's at 80.
                int telegraphEnd = wave == 0 ? 40 : 80;
                if (tick < telegraphEnd) {
                    double released = 3.5D;
                    shape.edge(Vec3.ZERO, released - 0.85D, 0.06D, 0.045D, envelope, CREST);
                    shape.edge(Vec3.ZERO, released + 0.85D, 0.06D, 0.045D, envelope * 0.65F, FOAM);
                    for (int i = 0; i < 10; i++) {
                        // Ten evenly spaced chevrons at radius 5.6. Their tip lies along the
                        // outward direction, so they point away from the centre.
                        double angle = TAU * i / 10.0D;
                        shape.arrow(polar(angle, 5.6D, 0.07D), polar(angle, 1.0D, 0.0D), 0.7D, 0.35D, envelope * 0.55F);
                    }
                }
                // While a wave is live, its crest follows `waveRadius`, trailed by a thin water
                // ring 0.85 inside it.
                if (WelveniaNerakhCombat.waveActive(tick)) {
                    double radius = WelveniaNerakhCombat.waveRadius(tick);
                    shape.crest(Vec3.ZERO, radius, 0.78D, 0.68F);
                    shape.edge(Vec3.ZERO, radius - 0.85D, 0.055D, 0.035D, 0.42F, WATER);
                } else if (tick > telegraphEnd) {
                    // After the wave ends, a fading crest keeps spreading for ticks
                    // telegraphEnd+30..+40. It starts from the radius at tick telegraphEnd+30 and
                    // adds 0.2 per tick, so the ring does not jump back.
                    float recover = tail(tick, telegraphEnd + 30, 10.0F);
                    if (recover > 0.0F) {
                        shape.crest(Vec3.ZERO, WelveniaNerakhCombat.waveRadius(telegraphEnd + 30) + (tick - telegraphEnd - 30.0F) * 0.20D, recover * 0.50D, recover * 0.45F);
                    }
                }
            }
            // Three lanes, each with its own release tick. Before release a lane is only outlined,
            // highlighted if it is current; for 17 ticks after release it carries a jet whose
            // waves run on time since release.
            case 3 -> {
                for (int i = 0; i < 3; i++) {
                    int release = WelveniaNerakhCombat.crownReleaseTick(i);
                    Vec3 source = WelveniaNerakhCombat.crownLane(forward, i);
                    float active = tail(tick, release, 17.0F);
                    if (tick < release) {
                        float telegraph = envelope * (i == WelveniaNerakhCombat.crownIndex(tick) ? 1.0F : 0.32F);
                        shape.lane(source, WelveniaNerakhCombat.CROWN_START, WelveniaNerakhCombat.CROWN_LENGTH, WelveniaNerakhCombat.CROWN_HALF_WIDTH, telegraph, false);
                    }
                    if (active > 0.0F) {
                        shape.jet(source, WelveniaNerakhCombat.CROWN_START, WelveniaNerakhCombat.CROWN_LENGTH, WelveniaNerakhCombat.CROWN_HALF_WIDTH, active, tick - release);
                    }
                }
            }
            // Undertow: an inward-pointing lane until the bite, then the lane erupts as a jet with
            // two side currents closing toward its centreline.
            case 4 -> {
                if (tick < WelveniaNerakhCombat.BITE_TICK) {
                    shape.lane(forward, WelveniaNerakhCombat.UNDERTOW_START, WelveniaNerakhCombat.UNDERTOW_LENGTH, WelveniaNerakhCombat.UNDERTOW_HALF_WIDTH, envelope, true);
                    if (tick >= WelveniaNerakhCombat.INHALE_FROM && tick <= WelveniaNerakhCombat.INHALE_UNTIL) {
                        // The fade-in is fixed to ticks 28..36, independent of `INHALE_FROM`.
                        float flow = ease((tick - 28.0F) / 8.0D);
                        Vec3 side = WelveniaNerakhCombat.side(forward);
                        // Five currents, spaced 0.95 sideways, slide from 19 to 3 along `forward`
                        // toward the origin as their phase runs 0→1. A per-lane phase offset
                        // staggers them.
                        for (int lane = -2; lane <= 2; lane++) {
                            double offset = lane * 0.95D;
                            double phase = (tick * 0.085D + lane * 0.19D) % 1.0D;
                            // Java's % keeps the sign of the dividend, so negative lanes can give
                            // a negative phase; it is wrapped into [0, 1). For example, tick 0 and
                            // lane −2 give −0.38, which becomes 0.62.
                            if (phase < 0.0D) {
                                phase += 1.0D;
                            }
                            shape.current(forward.scale(19.0D - phase * 16.0D).add(side.scale(offset)),
                                    forward.scale(-1.0D), 2.7D, 0.14D, 0.40F * flow, tick * 0.14D + lane);
                        }
                    }
                }
                float recover = tail(tick, WelveniaNerakhCombat.BITE_TICK, 22.0F);
                if (recover > 0.0F) {
                    shape.jet(forward, WelveniaNerakhCombat.UNDERTOW_START, WelveniaNerakhCombat.UNDERTOW_LENGTH, WelveniaNerakhCombat.UNDERTOW_HALF_WIDTH, recover, tick - WelveniaNerakhCombat.BITE_TICK);
                    // Side −1 sits 2.8 to one side and points along +side; side +1 mirrors it, so
                    // both currents flow inward.
                    for (int side : new int[]{-1, 1}) {
                        shape.current(forward.scale(5.0D).add(WelveniaNerakhCombat.side(forward).scale(side * 2.8D)),
                                WelveniaNerakhCombat.side(forward).scale(-side), 2.4D, 0.28D, 0.75F * recover, 0.0D);
                    }
                }
            }
            // The breach targets `focus`: a ring and cross mark the landing spot until tick 56,
            // and a dashed guide from the origin shows only until tick 35.
            case 5 -> {
                if (tick < 56.0F) {
                    shape.edge(focus, 4.7D, 0.07D, 0.07D, envelope, CREST);
                    shape.cross(focus, 1.0D, envelope);
                    if (tick < 35.0F) {
                        shape.laneTo(focus, 0.22F * envelope);
                    }
                }
                if (tick >= 36.0F && tick < 56.0F) {
                    // The flanking currents ride on a point scaled along `focus` by
                    // `breachProgress`, offset ±2.2 sideways and lifted 0.16.
                    Vec3 leap = focus.scale(WelveniaNerakhCombat.breachProgress(tick));
                    Vec3 side = WelveniaNerakhCombat.side(forward);
                    for (int sign : new int[]{-1, 1}) {
                        shape.current(leap.add(side.scale(sign * 2.2D)).add(0.0D, 0.16D, 0.0D),
                                forward.scale(-1.0D), 4.5D, 0.22D, 0.55F, tick * 0.12D);
                    }
                }
                float recover = tail(tick, 56.0F, 28.0F);
                if (recover > 0.0F) {
                    // The landing crest grows from 0.6 to 4.7 over 9 ticks, reaching the marker
                    // ring's radius, then fades over 28 ticks with a ten-column spray.
                    shape.crest(focus, 0.60D + 4.1000000000000005D * ease((tick - 56.0F) / 9.0F), recover * 1.10D, recover * 0.70F);
                    shape.spray(focus, 2.70D, recover * 2.2D, 10, recover, tick * 0.08D);
                }
            }
            // The maelstrom runs through five tick windows: telegraph before 56, a spinning crest
            // for 56..78, rotating inward currents for 78..104, a collapse burst for 104..121,
            // then a second telegraph and an outward traverse from 128.
            case 6 -> {
                if (tick < 56.0F) {
                    shape.edge(Vec3.ZERO, 8.0D, 0.06D, 0.07D, envelope, CREST);
                    for (int i = 0; i < 12; i++) {
                        double angle = TAU * i / 12.0D;
                        shape.arrow(polar(angle, 10.0D, 0.07D), polar(angle, 1.0D, 0.0D), 0.85D, 0.38D, envelope * 0.70F);
                    }
                }
                if (tick >= 56.0F && tick <= 78.0F) {
                    shape.crest(Vec3.ZERO, WelveniaNerakhCombat.maelstromRadius(tick), 1.15D, 0.68F);
                }
                if (tick > 78.0F && tick < 104.0F) {
                    shape.edge(Vec3.ZERO, 8.0D, 0.06D, 0.07D, envelope, FOAM);
                    for (int i = 0; i < 10; i++) {
                        // Ten currents at radius 6.7 face inward (radius −1 flips the direction).
                        // The ring turns 0.012 rad per tick.
                        double angle = TAU * i / 10.0D + tick * 0.012D;
                        shape.current(polar(angle, 6.7D, 0.07D), polar(angle, -1.0D, 0.0D), 1.8D, 0.075D, envelope * 0.60F, 0.0D);
                    }
                }
                float burst = tail(tick, 104.0F, 17.0F);
                if (burst > 0.0F) {
                    // The burst crest shrinks from radius 8 to 0 over 15 ticks. Below 0.18 `crest`
                    // draws nothing, so from about tick 118 only the spray remains.
                    shape.crest(Vec3.ZERO, 8.0F * (1.0F - ease((tick - 104.0F) / 15.0F)), burst * 1.0D, burst * 0.72F);
                    shape.spray(Vec3.ZERO, 2.4D, burst * 2.0F, 8, burst, 0.0D);
                }
                // The outer telegraph marks the band between rings 8 and 20, with 14 outward
                // chevrons at 12.5.
                if (tick >= 105.0F && tick < 128.0F) {
                    shape.edge(Vec3.ZERO, 8.0D, 0.06D, 0.07D, envelope, FOAM);
                    shape.edge(Vec3.ZERO, 20.0D, 0.06D, 0.07D, envelope, CREST);
                    for (int i = 0; i < 14; i++) {
                        double angle = TAU * i / 14.0D;
                        shape.arrow(polar(angle, 12.5D, 0.07D), polar(angle, 1.0D, 0.0D), 0.9D, 0.38D, envelope * 0.65F);
                    }
                }
                float traverse = tail(tick, 128.0F, 24.0F);
                if (traverse > 0.0F) {
                    // The travelling crest sweeps from 8 to 20 over 17 ticks, crossing the band
                    // just telegraphed, and fades until tick 152.
                    double distance = 8.0F + 12.0F * ease((tick - 128.0F) / 17.0F);
                    shape.crest(Vec3.ZERO, distance, traverse * 1.10D, traverse * 0.72F);
                    shape.edge(Vec3.ZERO, 8.0D, 0.07D, 0.06D, traverse * 0.6F, FOAM);
                    shape.edge(Vec3.ZERO, 20.0D, 0.07D, 0.06D, traverse * 0.6F, CREST);
                }
            }
        }
        return shape.done();
    }

    /**
     * Story frames draw only ambient water motion for chapters 1, 2 and 4. Any other chapter
     * passes validation but adds no faces, and the result is empty.
     */
    public static List<WelveniaVolumeMesh.Face> story(int chapter, float tick, Vec3 focus) {
        if (!Float.isFinite(tick) || tick < 0.0F) {
            return List.of();
        }
        if (tick >= WelveniaNerakhStory.duration(chapter) || !finite(focus)) {
            return List.of();
        }

        Shape shape = new Shape();
        // Here `focus` is also the source of the heading used for the chapter 2 mouth.
        Vec3 forward = WelveniaNerakhCombat.horizontal(focus);
        if (chapter == 1) {
            // Product of a fade-in over ticks 12..30 and a fade-out over 125..150. For example,
            // tick 21 gives ease(0.5) × 1 = 0.5.
            float envelope = ease((tick - 12.0F) / 18.0D) * (1.0F - ease((tick - 125.0F) / 25.0D));
            for (int i = 0; i < 6; i++) {
                // Six converging currents. The whole ring sways by up to ±0.12 rad, and each
                // current loops inward from radius 8.5 to 3.5.
                double angle = TAU * i / 6.0D + 0.12D * Math.sin(tick * 0.018D);
                Vec3 direction = polar(angle, 1.0D, 0.0D);
                double phase = (tick * 0.018D + i * 0.16D) % 1.0D;
                shape.current(direction.scale(8.5D - 5.0D * phase), direction.scale(-1.0D),
                        2.2D, 0.13D, envelope * 0.43F, tick * 0.08D + i);
            }
            // A quiet crest expands from 3.2 at 0.11 per tick while fading over ticks 65..105.
            if (tick >= 65.0F && tick < 105.0F) {
                float hush = tail(tick, 65.0F, 40.0F);
                shape.crest(Vec3.ZERO, 3.2D + (tick - 65.0F) * 0.11D, hush * 0.36D, hush * 0.40F);
            }
        } else if (chapter == 2) {
            // A dim water ring at 4.2 that only fades out over the first 34 ticks.
            if (tick < 34.0F) {
                float reveal = 1.0F - ease(tick / 34.0F);
                shape.edge(Vec3.ZERO, 4.2D, 0.08D, 0.05D, reveal * 0.40F, WATER);
            }
            if (tick >= 60.0F && tick < 100.0F) {
                // Rises over ticks 60..68 and starts falling at 92. The window closes at 100,
                // before the fall would finish at 102.
                float intensity = ease((tick - 60.0F) / 8.0D) * (1.0F - ease((tick - 92.0F) / 10.0D));
                for (int i = 0; i < 10; i++) {
                    double angle = TAU * i / 10.0D;
                    Vec3 direction = polar(angle, 1.0D, 0.0D);
                    double phase = (tick * 0.026D + i * 0.10D) % 1.0D;
                    shape.current(direction.scale(12.0D - 8.0D * phase), direction.scale(-1.0D),
                            3.1D, 0.15D, intensity * 0.58F, tick * 0.13D + i);
                }
                shape.mouth(forward, tick, intensity);
            }
            // A crest born at tick 80 expands 0.24 per tick from radius 3.2 and fades out by tick
            // 108.
            if (tick >= 80.0F) {
                float birth = tail(tick, 80.0F, 28.0F);
                shape.crest(Vec3.ZERO, 3.2D + (tick - 80.0F) * 0.24D, birth * 0.70D, birth * 0.65F);
            }
        } else if (chapter == 4) {
            if (tick >= 20.0F && tick < 80.0F) {
                float watch = tail(tick, 20.0F, 60.0F);
                shape.crest(Vec3.ZERO, 4.0D + (tick - 20.0F) * 0.11D, watch * 0.30D, watch * 0.32F);
            }
            // Five currents at radius 3.4 point outward and fade over ticks 35..110.
            float close = tail(tick, 35.0F, 75.0F);
            if (close > 0.0F) {
                for (int i = 0; i < 5; i++) {
                    double angle = TAU * i / 5.0D;
                    shape.current(polar(angle, 3.4D, 0.07D), polar(angle, 1.0D, 0.0D),
                            2.3D, 0.08D, close * 0.24F, tick * 0.10D + i);
                }
            }
        }
        return shape.done();
    }

    /**
     * Point on a horizontal circle at height `y`: angle 0 lies on +x and π/2 on +z. A negative
     * radius gives the opposite point.
     */
    static Vec3 polar(double angle, double radius, double y) {
        return new Vec3(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
    }

    /**
     * Accepts only non-null vectors whose squared length is finite and below 10,000, so each point
     * lies within distance 100 of the origin.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.lengthSqr()) && value.lengthSqr() < 10_000.0D;
    }

    /**
     * Collects faces for a single call. Every helper funnels into `quad`, which enforces the face
     * cap and the visibility filters.
     */
    private static final class Shape {
        final List<WelveniaVolumeMesh.Face> faces = new ArrayList<>();

        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb, float alpha) {
            // Faces beyond the cap, nearly invisible ones (alpha below 0.008, at most 2 in the
            // byte) and ones with bad corners are dropped without error.
            if (faces.size() >= MAX_FACES || alpha < 0.008F
                    || !finite(a) || !finite(b) || !finite(c) || !finite(d)) {
                return;
            }
            // Pack the clamped alpha into the top byte of the colour.
            int clipped = Math.clamp((int) (alpha * 255.0F), 0, 255);
            int argb = (clipped << 24) | (rgb & 0x00FFFFFF);
            faces.add(new WelveniaVolumeMesh.Face(List.of(a, b, c, d), argb, false));
        }

        /**
         * Returns an unmodifiable copy, so callers cannot alter the accumulator.
         */
        List<WelveniaVolumeMesh.Face> done() {
            return List.copyOf(faces);
        }

        /**
         * Flat strip from a to b. Its width runs horizontally, perpendicular to the segment's
         * ground direction.
         */
        void line(Vec3 a, Vec3 b, double width, int rgb, float alpha) {
            Vec3 delta = b.subtract(a);
            // Near-zero segments are skipped because they have no usable direction for the strip's
            // side.
            if (delta.lengthSqr() < 1.0E-8D) {
                return;
            }
            Vec3 side = WelveniaNerakhCombat.horizontal(delta).cross(UP).scale(width * 0.5D);
            quad(a.add(side), b.add(side), b.subtract(side), a.subtract(side), rgb, alpha);
        }

        /**
         * Flat annulus at height `y`, built from 40 quads that each span 9 degrees between radius
         * ± width/2. Radii below 0.05 are skipped.
         */
        void edge(Vec3 center, double radius, double y, double width, float alpha, int rgb) {
            if (radius < 0.05D) {
                return;
            }
            int segments = 40;
            for (int i = 0; i < segments; i++) {
                double start = TAU * i / segments;
                double end = TAU * (i + 1) / segments;
                Vec3 innerA = center.add(polar(start, radius - width * 0.5D, y));
                Vec3 innerB = center.add(polar(end, radius - width * 0.5D, y));
                Vec3 outerB = center.add(polar(end, radius + width * 0.5D, y));
                Vec3 outerA = center.add(polar(start, radius + width * 0.5D, y));
                quad(innerA, innerB, outerB, outerA, rgb, alpha);
            }
        }

        /**
         * The two bars follow the world x and z axes, not the heading, and sit 0.085 above the
         * surface.
         */
        void cross(Vec3 center, double radius, float alpha) {
            line(center.add(-radius, 0.085D, 0.0D), center.add(radius, 0.085D, 0.0D), 0.035D, FOAM, alpha);
            line(center.add(0.0D, 0.085D, -radius), center.add(0.0D, 0.085D, radius), 0.035D, FOAM, alpha);
        }

        /**
         * Chevron whose tip is half the length ahead of `center` along the horizontal direction;
         * both arms start `width` to either side of the back end.
         */
        void arrow(Vec3 center, Vec3 direction, double length, double width, float alpha) {
            Vec3 forward = WelveniaNerakhCombat.horizontal(direction);
            Vec3 side = WelveniaNerakhCombat.side(forward);
            Vec3 tip = center.add(forward.scale(length * 0.5D));
            Vec3 base = center.subtract(forward.scale(length * 0.5D));
            line(base.add(side.scale(width)), tip, 0.045D, CREST, alpha);
            line(base.subtract(side.scale(width)), tip, 0.045D, CREST, alpha);
        }

        /**
         * Outlines a corridor from distance `near` to `far` along `direction`, extending `width`
         * on each side, then fills it with five chevrons. `inward` makes them point back toward
         * the origin.
         */
        void lane(Vec3 direction, double near, double far, double width, float alpha, boolean inward) {
            Vec3 side = WelveniaNerakhCombat.side(direction);
            Vec3 nearCenter = direction.scale(near).add(0.0D, 0.075D, 0.0D);
            Vec3 farCenter = direction.scale(far).add(0.0D, 0.075D, 0.0D);
            line(nearCenter.add(side.scale(width)), farCenter.add(side.scale(width)), 0.055D, CREST, alpha);
            line(nearCenter.subtract(side.scale(width)), farCenter.subtract(side.scale(width)), 0.055D, CREST, alpha);
            line(nearCenter.add(side.scale(width)), nearCenter.subtract(side.scale(width)), 0.035D, FOAM, alpha * 0.80F);
            line(farCenter.add(side.scale(width)), farCenter.subtract(side.scale(width)), 0.035D, FOAM, alpha * 0.80F);
            for (int i = 0; i < 5; i++) {
                // Spaces the chevrons at t = 0.111, 0.296, 0.481, 0.667 and 0.852, keeping them
                // clear of both end bars.
                double t = (i + 0.6D) / 5.4D;
                Vec3 p = nearCenter.lerp(farCenter, t);
                arrow(p, inward ? direction.scale(-1.0D) : direction, 0.75D, 0.32D, alpha * 0.62F);
            }
        }

        /**
         * Dashed guide from the origin toward the target, using horizontal distance only. Targets
         * closer than 0.1 are skipped.
         */
        void laneTo(Vec3 target, float alpha) {
            double distance = target.horizontalDistance();
            if (distance < 0.1D) {
                return;
            }
            Vec3 direction = WelveniaNerakhCombat.horizontal(target);
            // Seven dashes, each covering 48% of its one-seventh step and leaving a gap before the
            // next.
            for (int i = 0; i < 7; i++) {
                line(direction.scale(distance * i / 7.0D).add(0.0D, 0.08D, 0.0D),
                        direction.scale(distance * (i + 0.48D) / 7.0D).add(0.0D, 0.08D, 0.0D),
                        0.04D, CREST, alpha);
            }
        }

        /**
         * Raised ring-shaped wave at `radius`, built from 40 slices of four bands each (160
         * faces). Small, flat or faint crests are skipped.
         */
        void crest(Vec3 center, double radius, double height, float alpha) {
            if (radius < 0.18D || height < 0.025D || alpha < 0.01F) {
                return;
            }
            int segments = 40;
            for (int i = 0; i < segments; i++) {
                double start = TAU * i / segments;
                double end = TAU * (i + 1) / segments;
                // The crest line ripples seven times around the ring, by ±0.025 in height.
                double ripple0 = 0.025D * Math.sin(start * 7.0D);
                double ripple1 = 0.025D * Math.sin(end * 7.0D);
                // The profile runs from an inner foot 0.72 inside the radius (kept at least 0.05)
                // up to a shoulder, peaks 0.08 outside the radius, and falls to a spray lip at
                // +0.40.
                Vec3 innerA = center.add(polar(start, Math.max(0.05D, radius - 0.72D), 0.075D));
                Vec3 innerB = center.add(polar(end, Math.max(0.05D, radius - 0.72D), 0.075D));
                Vec3 shoulderA = center.add(polar(start, radius - 0.17D, height * 0.74D));
                Vec3 shoulderB = center.add(polar(end, radius - 0.17D, height * 0.74D));
                Vec3 crestA = center.add(polar(start, radius + 0.08D, height + ripple0));
                Vec3 crestB = center.add(polar(end, radius + 0.08D, height + ripple1));
                Vec3 sprayA = center.add(polar(start, radius + 0.40D, height * 0.38D));
                Vec3 sprayB = center.add(polar(end, radius + 0.40D, height * 0.38D));
                // Opacity rises outward: deep water at 26%, body 55%, crest 48%, and a thin foam
                // lip at 90% of the given alpha.
                quad(innerA, innerB, shoulderB, shoulderA, DEEP, alpha * 0.26F);
                quad(shoulderA, shoulderB, crestB, crestA, WATER, alpha * 0.55F);
                quad(crestA, crestB, sprayB, sprayA, CREST, alpha * 0.48F);
                quad(crestA, crestB, crestB.add(polar(end, 0.045D, 0.016D)),
                        crestA.add(polar(start, 0.045D, 0.016D)), FOAM, alpha * 0.90F);
            }
        }

        /**
         * Tapered streak centred on `center` and oriented along `direction`, in nine slices.
         */
        void current(Vec3 center, Vec3 direction, double length, double width,
                float alpha, double phase) {
            Vec3 forward = WelveniaNerakhCombat.horizontal(direction);
            Vec3 side = WelveniaNerakhCombat.side(forward);
            int segments = 9;
            for (int i = 0; i < segments; i++) {
                double a = (double) i / segments;
                double b = (double) (i + 1) / segments;
                // Width follows sin(πa), so the streak closes to a point at both ends and is
                // widest in the middle.
                double width0 = width * Math.sin(Math.PI * a);
                double width1 = width * Math.sin(Math.PI * b);
                // Each slice point sways sideways by 0.12·sin(3a + phase) and arches from 0.095 to
                // 0.195 high at the middle; changing `phase` per tick animates the sway.
                Vec3 base0 = center.add(forward.scale((a - 0.5D) * length))
                        .add(side.scale(Math.sin(a * 3.0D + phase) * 0.12D))
                        .add(0.0D, 0.095D + 0.10D * Math.sin(Math.PI * a), 0.0D);
                Vec3 base1 = center.add(forward.scale((b - 0.5D) * length))
                        .add(side.scale(Math.sin(b * 3.0D + phase) * 0.12D))
                        .add(0.0D, 0.095D + 0.10D * Math.sin(Math.PI * b), 0.0D);
                quad(base0.add(side.scale(width0)), base1.add(side.scale(width1)),
                        base1.subtract(side.scale(width1)), base0.subtract(side.scale(width0)),
                        CREST, alpha);
                // The foam highlight covers only the middle slices 3..6.
                if (i > 2 && i < 7) {
                    line(base0, base1, 0.025D, FOAM, alpha * 0.80F);
                }
            }
        }

        /**
         * Draws a dimmed lane outline, then three wavy ribbons (left, centre, right) along it.
         * Height and ribbon width both scale with alpha, so the jet flattens and thins as it
         * fades.
         */
        void jet(Vec3 direction, double near, double far, double width, float alpha, float time) {
            lane(direction, near, far, width, alpha * 0.56F, false);
            Vec3 side = WelveniaNerakhCombat.side(direction);
            int segments = 18;
            for (int row = -1; row <= 1; row++) {
                for (int i = 0; i < segments; i++) {
                    double a0 = (double) i / segments;
                    double a1 = (double) (i + 1) / segments;
                    double distance0 = near + (far - near) * a0;
                    double distance1 = near + (far - near) * a1;
                    // Waves travel outward as `time` grows (phase 0.8·distance − 0.6·time); each
                    // row's +row shift keeps the ribbons out of step.
                    double wave0 = 0.14D * Math.sin(distance0 * 0.8D - time * 0.6D + row);
                    double wave1 = 0.14D * Math.sin(distance1 * 0.8D - time * 0.6D + row);
                    Vec3 left0 = direction.scale(distance0).add(side.scale(row * width * 0.56D + wave0))
                            .add(0.0D, 0.17D + 0.50D * Math.sin(Math.PI * a0) * alpha, 0.0D);
                    Vec3 left1 = direction.scale(distance1).add(side.scale(row * width * 0.56D + wave1))
                            .add(0.0D, 0.17D + 0.50D * Math.sin(Math.PI * a1) * alpha, 0.0D);
                    // Half-width peaks mid-jet at 0.28·alpha and drops to 0.08·alpha at the ends.
                    double ribbon = (0.08D + 0.20D * Math.sin(Math.PI * (a0 + a1) * 0.5D)) * alpha;
                    quad(left0.add(side.scale(ribbon)), left1.add(side.scale(ribbon)),
                            left1.subtract(side.scale(ribbon)), left0.subtract(side.scale(ribbon)),
                            row == 0 ? CREST : WATER, 0.48F * alpha);
                    // Java remainders keep the sign, so row −1 still works. Each row skips every
                    // third slice at a different offset (row 0 skips i = 0, 3, …; row 1 skips 2,
                    // 5, …), staggering the foam.
                    if ((i + row) % 3 != 0) {
                        line(left0.add(0.0D, 0.025D, 0.0D), left1.add(0.0D, 0.025D, 0.0D),
                                0.025D, FOAM, alpha * 0.78F);
                    }
                }
            }
        }

        /**
         * Ring of spray columns at `distance` from the centre. Each column leans outward; the ring
         * turns by 0.08·time rad and the columns thin with alpha.
         */
        void spray(Vec3 center, double distance, double height, int columns, float alpha, double time) {
            for (int i = 0; i < columns; i++) {
                Vec3 direction = polar(TAU * i / columns + time * 0.08D, 1.0D, 0.0D);
                Vec3 side = WelveniaNerakhCombat.side(direction);
                Vec3 base = center.add(direction.scale(distance)).add(0.0D, 0.08D, 0.0D);
                Vec3 middle = base.add(direction.scale(0.30D)).add(0.0D, height * 0.72D, 0.0D);
                Vec3 tip = base.add(direction.scale(0.80D)).add(0.0D, height, 0.0D);
                double width = 0.13D * alpha;
                quad(base.subtract(side.scale(width)), middle.subtract(side.scale(width * 0.8D)),
                        middle.add(side.scale(width * 0.8D)), base.add(side.scale(width)),
                        WATER, alpha * 0.42F);
                // Repeating `tip` turns this quad into a triangle that tapers the column to a
                // point.
                quad(middle.subtract(side.scale(width * 0.8D)), tip, tip,
                        middle.add(side.scale(width * 0.8D)), CREST, alpha * 0.62F);
                line(middle, tip, 0.025D, FOAM, alpha * 0.80F);
            }
        }

        /**
         * Two slanted strokes, 2 above and 2.8 ahead along the heading. Each runs from 1.4 out and
         * 0.3 up down to 0.3 out and 0.15 lower, the pair mirrored across the heading.
         */
        void mouth(Vec3 heading, float tick, float alpha) {
            Vec3 high = heading.scale(2.8D).add(0.0D, 2.0D, 0.0D);
            Vec3 side = WelveniaNerakhCombat.side(heading);
            for (int sign : new int[]{-1, 1}) {
                line(high.add(side.scale(sign * 1.4D)).add(0.0D, 0.3D, 0.0D),
                        high.add(side.scale(sign * 0.3D)).add(0.0D, -0.15D, 0.0D),
                        0.055D, CREST, alpha * 0.55F);
            }
        }
    }
}
