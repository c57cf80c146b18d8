/*
 * Produces one frame of translucent geometry for an ascension cue. Build checks the cue's age,
 * then creates a Scene. The Scene derives an orientation frame from the offset between the cue's
 * endpoints and dispatches on the phase to prepare, contact, tether, follow or release, and each
 * of these picks shapes by spec. Every shape helper reduces to arc and ribbon, then to strip, then
 * to quad. Quad is the only method that appends to the face list, and it applies the face cap and
 * the alpha cutoff. Most opacities are scaled by one fade value computed from the age and the cue
 * duration.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Turns one ascension cue at a given age into translucent quads for WelveniaVolumeMesh. The Scene
 * is rebuilt on every call and holds no state between calls, and the output never exceeds
 * MAX_FACES faces.
 */
final class WelveniaAscensionAccents {
    /**
     * Once quad has stored this many faces it adds no more, so later shapes in the same call are
     * dropped and the order of drawing calls decides what survives.
     */
    static final int MAX_FACES = 900;

    /**
     * Unit axes used as fallbacks when a derived direction has no length; TAU is a full turn in
     * radians.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);
    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final double TAU = Math.PI * 2.0;

    private WelveniaAscensionAccents() {
    }

    /**
     * The phase picks the animation stage. -2 always yields nothing, -1 is the windup, 4 or 5 is a
     * hit flash, 6 is a held tether, 7 is follow-up, and every other phase value goes to release.
     * The result is an unmodifiable copy of the scene's working list.
     */
    static List<WelveniaVolumeMesh.Face> build(
            WelveniaAscensionNetwork.Cue cue,
            float age
    ) {
        // Rejects NaN or infinite ages, negative ages, and ages at or past the end; for example,
        // with duration 20 an age of exactly 20 returns an empty list.
        if (!Float.isFinite(age) || age < 0 || age >= cue.duration()
                || cue.phase() == -2) {
            return List.of();
        }
        Scene scene = new Scene(cue, age);
        if (cue.phase() == -1) {
            scene.prepare();
        } else if (cue.phase() == 4
                || cue.phase() == 5) {
            scene.contact();
        } else if (cue.phase() == 6) {
            // In phase 6 only IRON_TETHER draws anything; any other spec returns an empty list.
            if (cue.spec() == WelveniaAscensionSpec.IRON_TETHER) {
                scene.tether(true);
            }
        } else if (cue.phase() == 7) {
            scene.follow();
        } else {
            scene.release();
        }
        return List.copyOf(scene.faces);
    }

    /**
     * The threshold is on squared length, so vectors shorter than about 1e-5 are treated as zero.
     * The fallback is returned as given, without being normalized.
     */
    private static Vec3 safe(Vec3 vector, Vec3 fallback) {
        return vector.lengthSqr() < 1.0e-10 ? fallback : vector.normalize();
    }

    /**
     * Returns a horizontal unit vector perpendicular to the axis. For a vertical axis the cross
     * product with UP vanishes, so X is used. For the axis Z the result is (-1, 0, 0).
     */
    private static Vec3 planeSide(Vec3 axis) {
        Vec3 side = safe(axis, UP).cross(UP);
        return side.lengthSqr() < 0.001 ? X : side.normalize();
    }

    /**
     * Places a point on a horizontal circle, with the angle measured in the XZ plane from +X
     * toward +Z and the height taken directly as Y; for example, angle 0 with radius 2 gives (2,
     * height, 0).
     */
    private static Vec3 polar(double angle, double radius, double height) {
        return new Vec3(
                Math.cos(angle) * radius,
                height,
                Math.sin(angle) * radius
        );
    }

    private static double unit(double value) {
        return Math.clamp(value, 0.0, 1.0);
    }

    /**
     * Smoothstep of the clamped input: 0.25 maps to 0.15625 and 0.5 maps to 0.5, so ramps ease in
     * and out instead of changing linearly.
     */
    private static double smooth(double value) {
        value = unit(value);
        return value * value * (3.0 - 2.0 * value);
    }

    /**
     * Used by quad to discard any corner holding NaN or infinity before a face is stored.
     */
    private static boolean finite(Vec3 point) {
        return Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
    }

    /**
     * Maps an element index to a 24-bit RGB colour; indices 1 to 3 each have their own colour, and
     * any other value, including 0, gets the default.
     */
    private static int elementColor(int element) {
        return switch (element) {
            case 1 -> 0xff9a35;
            case 2 -> 0x72d8f1;
            case 3 -> 0xa680df;
            default -> 0xb99af2;
        };
    }

    /**
     * Holds the orientation frame and timing of one cue and gathers faces as its drawing methods
     * run; all points are relative to the cue's from position, which is the origin here.
     */
    private static final class Scene {
        final WelveniaAscensionNetwork.Cue cue;
        final WelveniaAscensionSpec spec;
        final Vec3 end;
        final Vec3 direction;
        final Vec3 forward;
        final Vec3 right;
        final Vec3 across;
        final float age;
        final int phase;
        final int variant;
        final int color;
        final int light;
        final double seed;
        final double fade;
        final List<WelveniaVolumeMesh.Face> faces = new ArrayList<>();

        Scene(WelveniaAscensionNetwork.Cue cue, float age) {
            this.cue = cue;
            spec = cue.spec();
            this.age = age;
            phase = cue.phase();
            variant = cue.variant();
            // When the cue follows, end is zero and every end-relative shape collapses onto the
            // origin, so many helpers test end.lengthSqr() < 0.02 and draw an origin-centred
            // fallback instead.
            end = cue.follows() ? Vec3.ZERO : cue.to().subtract(cue.from());
            // Heading flattened to the ground plane; for a purely vertical or zero offset it falls
            // back to +Z.
            forward = safe(new Vec3(end.x, 0, end.z), Z);
            // Full three-dimensional heading, falling back to the flat heading when end has no
            // length.
            direction = safe(end, forward);
            // Forward is always a horizontal unit vector, so this cross product is already unit
            // length and horizontal; for forward = Z it is (-1, 0, 0).
            right = safe(forward.cross(UP), X);
            // Direction lies in the plane of forward and UP, so it is perpendicular to right, and
            // across is a unit vector normal to both; for a level shot it points straight up or
            // down.
            across = safe(direction.cross(right), UP);
            // Keeps the low 9 bits of the token (0 to 511) and maps them to an angle in steps of
            // TAU/512. For example, 128 gives PI/2, so different cues start their rings and
            // spirals at different angles.
            seed = (cue.token().getLeastSignificantBits() & 511L) * TAU / 512.0;
            color = spec.color;
            light = spec.light;
            // Fades in until age 0.9 and out over the last 5 units of duration. At age 0 the first
            // factor is smooth(0.47), about 0.456. With duration 30 at age 27, the second factor
            // is smooth(0.6), 0.648.
            fade = smooth((age + 0.8) / 1.7) * smooth((cue.duration() - age) / 5.0);
        }

        /**
         * Windup visuals. Alpha climbs from 0.22 to 0.39 while age is below the windup length and
         * is zero afterwards, so shapes gated on alpha > 0 vanish at windup end while fade-scaled
         * shapes persist. Specs not named in the switch add nothing.
         */
        void prepare() {
            // The windup is floored at 1 so the division below cannot divide by zero. For windup
            // 10 at age 5, eased is 0.5 and alpha is 0.305.
            double windup = Math.max(1, spec.windup());
            double eased = unit(age / Math.max(1, spec.windup()));
            double alpha = age < windup ? 0.22 + eased * 0.17 : 0.0;
            switch (spec) {
                case CRESCENT_FOLLOW, SCAR_CUT, SIDELONG_FANG:
                    if (alpha > 0)
                        chevron(end.scale(0.88), right, UP, 0.42 + eased * 0.11, alpha);
                    break;
                case HOLLOW_STEP, SOUL_DASH, GRAPPLE_STEP:
                    if (alpha > 0)
                        lane(end, -0.38, 0.31, alpha);
                    break;
                case HALO_ECHO, ELEMENT_RELAY, HAWK_TRACE, WRAITH_VOLLEY, SOUL_TRADE, IRON_TETHER:
                    if (alpha > 0)
                        chevron(end, right, UP, 0.38, alpha);
                    break;
                // Wards ignore the windup gate and use fade instead, so they stay visible for the
                // whole prepare stage.
                case IRON_REPRISAL, REFRACTION_VEIL, BARK_OATH, SOUL_MANTLE:
                    ward(0.95, 0.26 * fade);
                    break;
                case DIVINE_BLADE:
                    if (alpha > 0) {
                        lane(end, -0.55, 0.45, alpha);
                        // The blade starts 3.9 above its resting height of 0.55 and descends to
                        // rest as eased reaches 1.
                        blade(end.scale(0.62).add(0, 0.55 + (1.0 - eased) * 3.9, 0),
                                UP, 0.16, 1.3, color, light, alpha + 0.1);
                    }
                    break;
                case ELEMENT_BREAK:
                    if (alpha > 0)
                        spiral(new Vec3(0, 0.4, 0), 1.05 - eased * 0.38, 0.06,
                                age * 0.12, 2, elementColor(variant), alpha);
                    break;
                // Each of the three blades shows until age reaches its own tick(i). From 9 units
                // before that tick, it slides from radius 1.2 and height 3.48 inward to radius 0
                // and height 0.48. Earlier, arrival is negative and smooth clamps it to 0.
                case TRIUNE_COLLAPSE:
                    for (int i = 0; i < 3; i++) {
                        if (age >= spec.tick(i)) continue;
                        double arrival = 1.0 - (spec.tick(i) - age) / 9.0;
                        double remaining = smooth(arrival);
                        blade(polar(seed + i * TAU / 3.0 + age * 0.035, 1.2 * (1.0 - remaining), 0.48 + (1.0 - remaining) * 3.0),
                                UP, 0.12, 0.55 + remaining * 0.30, elementColor(i + 1), light, 0.23 * fade);
                    }
                    break;
                case ROOT_FANG, RETURNING_EDGE, DAYBREAK_LANCE, SOUL_HOOK, TWILIGHT_GUILLOTINE:
                    // Because && binds tighter than ||, TWILIGHT_GUILLOTINE keeps its lane until
                    // age 27 even after windup. These lanes use fade rather than the windup alpha.
                    if (alpha > 0 || spec == WelveniaAscensionSpec.TWILIGHT_GUILLOTINE && age < 27)
                        lane(end, spec == WelveniaAscensionSpec.SOUL_HOOK ? -0.84 : -0.54,
                                0.28, 0.23 * fade);
                    break;
                case ECLIPSE_VERDICT:
                    // Draws only during two windows, age 0 to 9 and age 19 to 25.
                    if (age < 9 || age >= 19 && age < 25)
                        arc(new Vec3(0, 0.24, 0), UP, 1.03, 0.065, seed + age * 0.09,
                                Math.PI * 1.25, color, light, 0.27 * fade);
                    break;
                case HEART_OF_WOOD:
                    grove(2.65, 0.24 * fade, 0.42);
                    break;
                case GRAVE_COMMAND:
                    if (age < 50) crown(end.add(0, 0.63, 0), 0.43, 0.23 * fade);
                    break;
                case LEGION_RECALL:
                    // The variant is clamped, so between 3 and 6 flames are drawn whatever the
                    // variant holds.
                    soulCairns(2.4, Math.clamp(variant, 3, 6), 0.23 * fade);
                    break;
                case GRAVE_CROWN:
                    soulCairns(age < 37 ? 2.8 : 3.8, 6, 0.25 * fade);
                    break;
                case RALLY_CRY:
                    if (alpha > 0)
                        shock(0.74 + eased * 0.65, 0.08, alpha, 4);
                    break;
                case TWIN_FAULT:
                    if (alpha > 0)
                        for (int side : new int[]{-1, 1})
                            lane(end.yRot(side * 0.21f), -0.56, 0, alpha);
                    break;
                case PURIFYING_CIRCLE, DAWN_BASTION, LIFE_ANCHOR:
                    // LIFE_ANCHOR uses a fixed radius of 3.3; the others use 72 percent of their
                    // reach.
                    sigil(spec == WelveniaAscensionSpec.LIFE_ANCHOR ? 3.3
                            : spec.reach * 0.72, 0.22 * fade, false);
                    break;
                case WEDGE_SHOT, STAR_PIERCER, AURORA_LANCE, TRIDENT_VOLLEY:
                    if (alpha > 0) {
                        // Shortens the aim point to at most 2 units from the origin. End length 8
                        // gives scale 0.25, while end length 1.5 keeps scale 1. The 0.1 floor
                        // prevents a division by zero.
                        Vec3 aim = end.scale(Math.min(1.0, 2.0 / Math.max(0.1, end.length())));
                        chevron(aim, right, across, 0.27 + eased * 0.13, alpha);
                        if (spec == WelveniaAscensionSpec.STAR_PIERCER
                                || spec == WelveniaAscensionSpec.AURORA_LANCE)
                            crossSpark(aim, direction, 0.2 + eased * 0.13,
                                    0.025, light, alpha);
                    }
                    break;
                case GRAVITY_KNOT:
                    if (alpha > 0)
                        spiral(new Vec3(0, 0.36, 0), 1.9 - eased * 0.7,
                                0.09, age * 0.10, 3, color, alpha);
                    break;
                case SNARE_MINE:
                    trap(0.22 * fade);
                    break;
                case NIGHT_KNOT:
                    if (age < 23) {
                        for (int side : new int[]{-1, 1}) {
                            // Each side draws a straight line through the origin along forward
                            // rotated by 0.785 radians, so the two lines cross at the origin.
                            Vec3 fork = forward.yRot(side * 0.785f).scale(3.65);
                            ribbon(List.of(fork.scale(-1).add(0, 0.13, 0),
                                            new Vec3(0, 0.13, 0), fork.add(0, 0.13, 0)),
                                    UP, 0.045, color, light, 0.22 * fade, false);
                        }
                    }
                    break;
                case SILVER_RELAY:
                    if (alpha > 0) sigil(1.12, alpha, false);
                    break;
                case SAP_SIPHON:
                    if (alpha > 0)
                        spiral(new Vec3(0, 0.13, 0), 1.8 - eased * 0.55,
                                0.055, age * 0.13, 3, color, alpha);
                    break;
                case CANOPY_SPIRAL:
                    canopy(0.99, 0.22 * fade);
                    break;
                case BRIAR_RAMPART:
                    // During windup this shows the lane; afterwards the growth passed to hedge
                    // starts at 0 at windup end.
                    if (alpha > 0) lane(end, -0.56, 0, alpha);
                    else hedge(age - spec.windup(), 0.40 * fade);
                    break;
                case GRAVE_LANTERN:
                    if (age < 24) soulFlame(new Vec3(0, 0.16, 0), 0.84, 0.26 * fade);
                    break;
                case OSSUARY_RITE:
                    // The radius shrinks by 0.035 per unit of age until age 33, reaching 1.945,
                    // and then holds.
                    soulCairns(3.1 - Math.min(age, 33) * 0.035, 6, 0.25 * fade);
                    break;
                case CINDER_HARVEST:
                    // Radius 1.55 before age 7, then 2.65 until the arc stops at age 20.
                    if (age < 20)
                        arc(new Vec3(0, 0.14, 0), UP,
                                age < 7 ? 1.55 : 2.65, 0.055, seed + age * 0.07,
                                Math.PI * 1.4, color, light, 0.24 * fade);
                    break;
            }
        }

        void release() {
            // Holds full strength until age 6 and reaches zero at age 12; at age 9 the factor is
            // smooth(0.5), 0.5. The early return matches quad's cutoff, so nothing could be drawn
            // below it anyway.
            double alpha = fade * smooth((12.0f - age) / 6.0);
            if (alpha < 0.004) return;
            // Phase values reaching release distinguish successive strikes; several cases flip
            // spin or size on phase 0 versus others. Specs not listed add nothing.
            switch (spec) {
                case WEDGE_SHOT, STAR_PIERCER, AURORA_LANCE, HAWK_TRACE,
                        TRIDENT_VOLLEY, WRAITH_VOLLEY -> projectile(alpha);
                case SIDELONG_FANG ->
                        crescent(end.scale(0.88), phase == 0 ? 1 : -1,
                                phase == 0 ? 1.0 : 1.23, 0.25, alpha, phase == 0 ? 0.5 : -0.5);
                case CRESCENT_FOLLOW ->
                        crescent(end.scale(0.86), phase == 0 ? 1 : -1,
                                1.36, 0.25, alpha, 0.22);
                case SCAR_CUT -> {
                    crescent(end.scale(0.9), -1, 1.04, 0.2, alpha, -0.36);
                    // The extra cross-shaped scar is drawn only when the variant is nonzero.
                    if (variant != 0) scar(end, alpha);
                }
                case DIVINE_BLADE -> {
                    // Over the first 3.4 units the blade drops from 2.85 to 0.15 above the end
                    // point; it disappears at age 6 while the fracture continues.
                    double lift = smooth(age / 3.4);
                    Vec3 center = end.scale(0.37).add(0, 0.15 + (1.0 - lift) * 2.7, 0);
                    if (age < 6)
                        blade(center, UP, 0.23, 1.75,
                                color, light, alpha);
                    fracture(false, alpha);
                }
                case LIFE_ANCHOR -> {
                    sigil(2.2 + age * 0.10, alpha * 0.67, true);
                    anchor(new Vec3(0, 0.12, 0), alpha * 0.80);
                    // The vine offering needs end longer than about 0.32.
                    if (end.lengthSqr() > 0.1) offering(alpha * 0.72, false);
                }
                case TWIN_FAULT -> fracture(true, alpha);
                case GRAVITY_KNOT -> {
                    // Phases 0 and 1 draw a spiral whose radius shrinks by 0.12 per unit of age;
                    // later phases draw an expanding shockwave instead.
                    if (phase < 2) {
                        spiral(new Vec3(0, 0.42, 0), 2.35 - age * 0.12,
                                0.19, age * 0.15, 3, color, alpha);
                    } else {
                        shock(0.54 + age * 0.36, 0.27, alpha, 6);
                        if (age < 5) crossSpark(new Vec3(0, 0.63, 0), direction,
                                0.36 + age * 0.07, 0.07, light, alpha * 0.70);
                    }
                }
                case SNARE_MINE -> {
                    if (phase == 0) {
                        trap(alpha * 0.38);
                    } else {
                        crown(new Vec3(0, 0.28, 0), 0.82, alpha);
                        shock(0.45 + age * 0.20, 0.13, alpha, 4);
                    }
                }
                case ELEMENT_BREAK -> elemental(variant, alpha);
                // Phases 0, 1 and 2 map to elements 1, 2 and 3, so the third strike uses the
                // spiral branch of elemental.
                case TRIUNE_COLLAPSE -> elemental(phase + 1, alpha);
                case GRAVE_COMMAND -> {
                    crown(end.add(0, 0.66, 0), 0.62, alpha);
                    soulFlame(end.add(0, 0.15, 0), 0.63, alpha * 0.65);
                }
                case LEGION_RECALL ->
                        soulCairns(2.5 * (1.0 - unit(age / 14.0) * 0.42),
                                Math.clamp(variant, 3, 6), alpha * 0.80);
                case GRAVE_CROWN -> {
                    // Phase 0 starts from a smaller base radius, and both grow by 3.5 percent of
                    // base per unit of age.
                    soulCairns((phase == 0 ? 2.9 : 4.0) * (0.68 + age * 0.035), 7, alpha);
                    shock(1.5 + age * 0.2, 0.09, alpha * 0.55, 7);
                }
                case IRON_REPRISAL -> {
                    crescent(end.scale(0.80), 1, 1.38, 0.29, alpha, -0.12);
                    if (age < 6) crossSpark(end.scale(0.83), direction,
                            0.61 + age * 0.026, 0.06, light, alpha * 0.74);
                }
                case REFRACTION_VEIL -> {
                    ward(1.1 + age * 0.08, alpha * 0.62);
                    if (age < 5) shock(1.1 + age * 0.20, 0.09, alpha * 0.58, 4);
                }
                case BARK_OATH -> {
                    ward(1.12 + age * 0.10, alpha * 0.65);
                    grove(1.45 + age * 0.06, alpha * 0.66, 0.75);
                }
                case SOUL_MANTLE -> {
                    ward(1.05 + age * 0.08, alpha * 0.64);
                    canopy(1.20, alpha * 0.47);
                }
                case RALLY_CRY -> {
                    shock(0.72 + age * 0.40, 0.22, alpha, 5);
                    if (age > 2)
                        shock(0.50 + (age - 2) * 0.34, 0.09, alpha * 0.4, 5);
                }
                case GRAPPLE_STEP -> {
                    wake(0.40, alpha, false);
                    // The chevron slides along end and reaches it at age 4, where (age + 1) / 5
                    // hits 1.
                    if (age < 7) chevron(end.scale(unit((age + 1) / 5.0)),
                            right, across, 0.47, alpha * 0.65);
                }
                case HOLLOW_STEP -> {
                    wake(0.33, alpha * 0.65, false);
                    arc(new Vec3(0, 0.18, 0), UP, 0.72 + age * 0.17, 0.12,
                            seed - age * 0.12, Math.PI * 1.4, color, light, alpha * 0.62);
                }
                case SOUL_DASH -> {
                    wake(0.31, alpha, true);
                    crescent(end.scale(0.57), -1, 1.02, 0.19, alpha, -0.25);
                }
                case PURIFYING_CIRCLE, DAWN_BASTION -> {
                    sigil(spec.reach * (0.58 + age * 0.025), alpha * 0.68, true);
                    if (spec == WelveniaAscensionSpec.DAWN_BASTION)
                        ward(2.2 + age * 0.06, alpha * 0.42);
                }
                case SAP_SIPHON -> {
                    // Phase 2 skips the spiral and keeps only the offering.
                    if (phase != 2)
                        spiral(new Vec3(0, 0.16, 0), 2.6 - age * 0.15,
                                0.16, age * 0.12, 3, color, alpha * 0.76);
                    if (end.lengthSqr() > 0.1) offering(alpha * 0.80, false);
                }
                case CANOPY_SPIRAL -> {
                    // Phases 0 and 1 draw an expanding canopy; later phases switch to a projectile
                    // with a root path.
                    if (phase < 2) canopy(0.97 + age * 0.20, alpha);
                    else {
                        projectile(alpha * 0.72);
                        rootPath(alpha * 0.74);
                    }
                }
                case HEART_OF_WOOD -> grove(2.3 + age * 0.08, alpha * 0.81, 1.10);
                case BRIAR_RAMPART -> {
                    // Phase 0 grows a hedge; other phases draw one thorn whose lean parity comes
                    // from the phase number.
                    if (phase == 0) hedge(age + 1, alpha * 0.70);
                    else {
                        thorn(new Vec3(0, 0.05, 0), 1.30 * smooth((age + 1) / 4.0),
                                0.28, phase, alpha);
                    }
                }
                case GRAVE_LANTERN -> {
                    if (phase == 0) {
                        soulFlame(new Vec3(0, 0.10, 0), 1.38, alpha);
                        if (end.lengthSqr() > 0.1) offering(alpha * 0.56, true);
                    } else {
                        soulCairns(1.1 + age * 0.23, 6, alpha * 0.86);
                        shock(0.80 + age * 0.31, 0.15, alpha * 0.74, 6);
                    }
                }
                case OSSUARY_RITE -> {
                    soulCairns((phase == 2 ? 1.6 : 2.3) + age * 0.13, 7, alpha);
                    crown(new Vec3(0, 0.21, 0), 1.12, alpha * 0.72);
                }
                case CINDER_HARVEST -> {
                    double radius = (phase == 0 ? 2.10 : 3.10) + age * 0.035;
                    arc(new Vec3(0, 0.26, 0), UP, radius, 0.23, seed + age * 0.14,
                            Math.PI * 1.65, color, light, alpha);
                    arc(new Vec3(0, 0.18, 0), UP, radius * 0.74, 0.065, seed - age * 0.11,
                            Math.PI * 1.3, color, light, alpha * 0.55);
                }
                case NIGHT_KNOT -> {
                    wake(0.31, alpha, true);
                    // The crescent travels out along end and arrives at age 6.
                    crescent(end.scale(unit((age + 1) / 7.0)), phase == 0 ? 1 : -1,
                            0.70, 0.13, alpha, 0);
                }
                case ECLIPSE_VERDICT -> {
                    crescent(new Vec3(0, 0.91, 0), phase == 0 ? -1 : 1,
                            phase == 0 ? 1.60 : 2.05, 0.31, alpha, phase == 0 ? -0.40 : 0.45);
                    if (phase > 0) scar(new Vec3(0, 0.91, 0), alpha * 0.70);
                }
                case HALO_ECHO, SILVER_RELAY -> {
                    offering(alpha, false);
                    // After age 3 a ring turns around the end point, facing along the heading.
                    if (age > 3) arc(end, direction, 0.38 + age * 0.025, 0.05,
                            age * 0.15, Math.PI * 1.6, color, light, alpha * 0.55);
                }
                case ELEMENT_RELAY -> {
                    lightning(alpha, elementColor(variant));
                    if (age < 6) chevron(end, right, across, 0.32 + age * 0.025,
                            alpha * 0.70);
                }
                case SOUL_TRADE -> {
                    if (phase == 0) {
                        crescent(end.scale(0.91), -1, 1.03, 0.23, alpha, 0.65);
                        wake(0.14, alpha * 0.55, true);
                    } else offering(alpha, true);
                }
                // Tether computes its own alpha from fade and age instead of using release's
                // alpha; release's early return still applies first.
                case IRON_TETHER -> tether(false);
                case ROOT_FANG, RETURNING_EDGE -> {
                    // The travelling point reaches end at age 6.2.
                    Vec3 tip = end.scale(unit((age + 0.8) / 7.0));
                    if (spec == WelveniaAscensionSpec.ROOT_FANG) rootPath(alpha);
                    else {
                        arc(tip, direction, 0.48, 0.14,
                                age * 0.48, Math.PI * 1.62, color, light, alpha);
                        arc(tip, direction, 0.30, 0.07,
                                -age * 0.48, Math.PI * 1.38, color, light, alpha * 0.65);
                        wake(0.20, alpha * 0.57, false);
                    }
                }
                case DAYBREAK_LANCE -> {
                    projectile(alpha);
                    if (age < 8) wake(0.14, alpha * 0.66, true);
                }
                case SOUL_HOOK, TWILIGHT_GUILLOTINE -> {
                    Vec3 center = end.scale(unit((age + 0.8) / 7.0)).add(0, 0.15, 0);
                    // Even phases spin one way and odd phases the other, so successive strikes
                    // alternate.
                    crescent(center, phase % 2 == 0 ? -1 : 1,
                            spec == WelveniaAscensionSpec.SOUL_HOOK ? 0.93 : 1.45,
                            0.24, alpha, spec == WelveniaAscensionSpec.SOUL_HOOK ? 0.36 : -0.65);
                    if (spec == WelveniaAscensionSpec.TWILIGHT_GUILLOTINE)
                        crescent(center, 1, 1.08, 0.15, alpha * 0.65, 0.65);
                    wake(0.14, alpha * 0.46, true);
                }
            }
        }

        /**
         * Follow-up stage. Alpha reaches zero at age 10 and there is no early return, so the alpha
         * cutoffs in arc, ribbon and quad drop faint shapes. Specs other than the three named add
         * nothing.
         */
        void follow() {
            double alpha = fade * smooth((10.0f - age) / 4.0);
            if (spec == WelveniaAscensionSpec.GRAVITY_KNOT) {
                // The radius shrinks by 0.26 per unit of age but is held at 0.3 or more, and
                // spiral floors it again at 0.25.
                spiral(new Vec3(0, 0.45, 0), Math.max(0.3, 2.0 - age * 0.26),
                        0.21, age * 0.24, 3, color, alpha);
            } else if (spec == WelveniaAscensionSpec.CINDER_HARVEST
                    || spec == WelveniaAscensionSpec.OSSUARY_RITE) {
                offering(alpha, true);
            }
        }

        /**
         * Hit flash at the origin that fades out by age 7. Druid specs add two leaves, and
         * necromancer or soul reaper specs add a small ring around the heading.
         */
        void contact() {
            double alpha = fade * smooth((7.0f - age) / 4.0);
            if (alpha < 0.004) return;
            crossSpark(Vec3.ZERO, direction, 0.23 + age * 0.035, 0.045,
                    light, alpha * 0.85);
            if (spec.skill.getJob() == Welvenia.Job.DRUID) {
                leaf(new Vec3(0.12, 0.12, 0), UP, 0.15, 0.32, color, light, alpha * 0.65);
                leaf(new Vec3(-0.12, 0.05, 0), right, 0.12, 0.25, color, light, alpha * 0.57);
            } else if (spec.skill.getJob() == Welvenia.Job.NECROMANCER
                    || spec.skill.getJob() == Welvenia.Job.SOUL_REAPER) {
                arc(Vec3.ZERO, direction, 0.25 + age * 0.025, 0.04,
                        age * 0.15, Math.PI * 1.35, color, light, alpha * 0.55);
            }
        }

        /**
         * Slash arc in the plane facing forward, tilted upward by bank. The sweep widens from
         * 1.18π to 1.28π over 3 units. The start angle moves from -0.85 to -0.03 over 5 units.
         * Spin -1 mirrors both. After age 10 nothing is drawn.
         */
        void crescent(Vec3 center, int spin, double radius, double longHalf,
                              double alpha, double bank) {
            if (age > 10) return;
            // With bank 0 this is just forward, so the arc stands across the heading; positive
            // bank leans its plane toward the sky.
            Vec3 outward = safe(forward.add(UP.scale(bank)), forward);
            double sweep = Math.PI * (1.18 + smooth(age / 3.0) * 0.10);
            double start = -0.85 + smooth(age / 5.0) * 0.82;
            arc(center, outward, radius, longHalf, spin
                            * (seed * 0.08 + start), spin * sweep,
                    color, light, alpha);
            // After age 1.5 a fainter, narrower trailing arc is added, offset slightly backward
            // and down.
            if (age > 1.5) {
                arc(center.add(forward.scale(-0.035)).add(0, -0.10, 0), outward,
                        radius * 0.80, longHalf * 0.34, spin * (start - 0.23),
                        spin * sweep * 0.84, color, light, alpha * 0.36);
            }
        }


        /**
         * Bolt travelling from the origin to end. Progress reaches 1 at age lifetime minus 0.85.
         * The body is drawn until lifetime plus 3, and the wake is drawn regardless.
         */
        void projectile(double alpha) {
            double lifetime = spec == WelveniaAscensionSpec.STAR_PIERCER
                    ? 6.0 : spec == WelveniaAscensionSpec.DAYBREAK_LANCE ? 6.0 : 5.0;
            double progress = unit((age + 0.85) / lifetime);
            // With no meaningful end there is nothing to travel along, so only a spark at the
            // origin is drawn and the wake is skipped.
            if (end.lengthSqr() < 0.02) {
                crossSpark(Vec3.ZERO, direction, 0.37, 0.06, light, alpha);
                return;
            }
            Vec3 tip = end.scale(progress);
            // The trail length is the smallest of three values: distance travelled, 35 percent of
            // the end length, and a cap of 2.0 for ultimates or 1.22 otherwise. For end length 10
            // at progress 0.5, that is min(5, 3.5, 1.22) = 1.22.
            double behind = Math.min(end.length() * progress,
                    Math.min(end.length() * 0.35, spec.ultimate() ? 2.0 : 1.22));
            int core = spec == WelveniaAscensionSpec.WRAITH_VOLLEY ? 0x5bd6c4 : color;
            if (age < lifetime + 3.0) {
                // Blade puts its point 0.54 of its length beyond the given base, so shifting the
                // base back by behind × 0.54 lands the point exactly on tip.
                blade(tip.subtract(direction.scale(behind * 0.54)), direction,
                        spec.ultimate() ? 0.20 : 0.15, behind, core, light, alpha);
                if (spec == WelveniaAscensionSpec.HAWK_TRACE) {
                    for (int side : new int[]{-1, 1}) {
                        Vec3 hip = tip.subtract(direction.scale(0.30));
                        ribbon(List.of(hip, hip.add(right.scale(side * 0.68))
                                        .subtract(direction.scale(0.18)),
                                        hip.add(right.scale(side * 0.95))
                                        .subtract(direction.scale(0.60))),
                                across, 0.18, core, light, alpha * 0.75, true);
                    }
                } else if (spec == WelveniaAscensionSpec.AURORA_LANCE
                        || spec == WelveniaAscensionSpec.STAR_PIERCER) {
                    arc(tip.subtract(direction.scale(0.40)), direction, 0.32, 0.065,
                            age * 0.25, Math.PI * 1.65, core, light, alpha * 0.62);
                } else if (spec == WelveniaAscensionSpec.TRIDENT_VOLLEY) {
                    // The side prongs use the same offset rule with their shorter length, so their
                    // points sit level with the tip, 0.19 to either side.
                    for (int side : new int[]{-1, 1})
                        blade(tip.add(right.scale(side * 0.19))
                                        .subtract(direction.scale(behind * 0.57 * 0.54)),
                                direction, 0.06, behind * 0.57, core, light, alpha * 0.65);
                }
            }
            wake(spec.ultimate() ? 0.19 : 0.13, alpha * 0.64,
                    spec == WelveniaAscensionSpec.WRAITH_VOLLEY);
        }

        /**
         * Swirling trail behind the travelling point. The head follows (age + 0.85) / 6 and
         * reaches end at age 5.15. The tail trails by 0.40 plus 0.012 per unit of age. Nothing is
         * drawn without an end or after age 11.
         */
        void wake(double width, double alpha, boolean bright) {
            if (end.lengthSqr() < 0.02 || age > 11) return;
            double tail = unit((age + 0.85) / 6.0);
            double oldest = Math.max(0, tail - 0.40 - age * 0.012);
            List<Vec3> points = new ArrayList<>();
            for (int i = 0; i <= 14; i++) {
                double t = i / 14.0;
                double along = oldest + (tail - oldest) * t;
                // The swirl amplitude is zero at both ends of the trail and peaks in the middle;
                // bright trails swing 0.16 instead of 0.045.
                double amount = Math.sin(t * Math.PI) * (bright ? 0.16 : 0.045);
                points.add(end.scale(along).add(right.scale(
                        Math.sin(t * 5.4 + age * 0.16) * amount))
                        .add(across.scale(Math.cos(t * 5.4 + age * 0.16) * amount)));
            }
            ribbon(points, across, width, color, light, alpha, true);
            // Bright trails add a second, thinner ribbon shifted 0.11 along right.
            if (bright)
                ribbon(points.stream().map(point -> point.add(right.scale(0.11))).toList(),
                        right, width * 0.38, color, light, alpha * 0.42, true);
        }

        /**
         * Ground crack running along end and reaching it at age 7, with two upward spikes at its
         * leading point. Without an end it becomes a shockwave at the origin.
         */
        void fracture(boolean twin, double alpha) {
            if (end.lengthSqr() < 0.02) {
                shock(0.60 + age * 0.18, 0.14, alpha, 4);
                return;
            }
            double progress = unit((age + 0.7) / 7.7);
            List<Vec3> floor = new ArrayList<>();
            for (int i = 0; i <= 14; i++) {
                double t = progress * i / 14.0;
                // Consecutive points alternate 0.10 to either side of the line, scaled by sin(πt),
                // so the zigzag is zero at the start; the whole crack sits 0.53 below the end
                // line.
                floor.add(end.scale(t).add(right.scale((i % 2 == 0 ? -0.10 : 0.10)
                        * Math.sin(Math.PI * t))).add(0, -0.53, 0));
            }
            ribbon(floor, UP, twin ? 0.24 : 0.30, color, light, alpha, true);
            Vec3 base = end.scale(progress).add(0, -0.50, 0);
            for (int side : new int[]{-1, 1}) {
                Vec3 peak = base.add(right.scale(side * 0.66)).add(0, 0.42, 0);
                ribbon(List.of(base.add(right.scale(side * 0.13)), peak,
                                peak.subtract(forward.scale(0.40)).add(0, -0.22, 0)),
                        forward, twin ? 0.19 : 0.24, color, light, alpha * 0.85, true);
            }
        }

        /**
         * Jagged bolt from the origin that reaches end at age 1.8.
         */
        void lightning(double alpha, int spark) {
            if (end.lengthSqr() < 0.02) return;
            List<Vec3> bolt = new ArrayList<>();
            double progress = unit((age + 1.2) / 3.0);
            for (int i = 0; i <= 12; i++) {
                double t = progress * i / 12.0;
                double amount = Math.sin(t * Math.PI) * 0.15;
                // The offsets depend on floor(age / 2), so the bolt's shape jumps every 2 units of
                // age instead of drifting smoothly.
                bolt.add(end.scale(t).add(right.scale(Math.sin(i * 8.9
                                + Math.floor(age / 2.0f) * 1.7) * amount))
                        .add(across.scale(Math.cos(i * 6.3) * amount * 0.6)));
            }
            ribbon(bolt, across, 0.13, spark, light, alpha, false);
        }

        /**
         * Chain from the origin to end. A held chain has full length, a 0.09 sag and alpha of 0.45
         * × fade. A released chain extends to full length by age 3 with a 0.22 sag and fades out
         * by age 11.
         */
        void tether(boolean held) {
            if (end.lengthSqr() < 0.02 || age > (held ? 10 : 11)) return;
            double alpha = fade * (held ? 0.45 : smooth((11.0f - age) / 5.0));
            // Phase 1 draws a scar and a wake instead of a chain; a held call from build always
            // has phase 6, so this branch only affects release.
            if (phase == 1) {
                scar(Vec3.ZERO, alpha);
                wake(0.20, alpha, false);
                return;
            }
            double progress = held ? 1 : unit((age + 1) / 4.0);
            List<Vec3> chain = new ArrayList<>();
            for (int i = 0; i <= 16; i++) {
                double along = progress * i / 16.0;
                chain.add(end.scale(along).add(0, -(held ? 0.09 : 0.22) * Math.sin(along * Math.PI), 0));
            }
            // The chain line uses a fixed colour rather than the spec colour; the link loops below
            // use the spec colour.
            ribbon(chain, across, held ? 0.05 : 0.08, 0xb8b7a7, light, alpha, false);
            // Uses 1.5 links per unit of end length, clamped to 4 to 16. End length 6 gives 9
            // links, so loops at i = 1 to 8 are drawn once progress passes them.
            int links = Math.clamp((int) (end.length() * 1.5), 4, 16);
            for (int i = 1; i < links; i++) {
                double t = i / (double) links;
                if (t > progress) break;
                Vec3 link = end.scale(t).add(0, -(held ? 0.09 : 0.22)
                        * Math.sin(t * Math.PI), 0);
                // Loops alternate between two perpendicular planes so neighbouring links appear
                // interlocked.
                Vec3 side = i % 2 == 0 ? right : across;
                ribbon(List.of(link.subtract(direction.scale(0.10)),
                                link.add(side.scale(0.075)), link.add(direction.scale(0.10)),
                                link.subtract(side.scale(0.075)), link.subtract(direction.scale(0.10))),
                        i % 2 == 0 ? across : right, 0.022, color, light, alpha * 0.75, false);
            }
        }

        /**
         * Two vines arch up to 0.57 above the line to end, sway sideways and trail their head by
         * 0.43 of the path, with a leaf at the head. The head reaches end at age 6.2. Demanding
         * offerings are wider and use a fixed colour. Without an end, a small sigil is drawn.
         */
        void offering(double alpha, boolean demanding) {
            if (end.lengthSqr() < 0.02) {
                sigil(0.65, alpha * 0.5, false);
                return;
            }
            double progress = unit((age + 0.8) / 7.0);
            double oldest = Math.max(0, progress - 0.43);
            for (int side : new int[]{-1, 1}) {
                List<Vec3> vine = new ArrayList<>();
                for (int i = 0; i <= 12; i++) {
                    double t = i / 12.0;
                    double along = oldest + (progress - oldest) * t;
                    double sway = Math.sin(along * Math.PI);
                    vine.add(end.scale(along).add(right.scale(side
                                    * Math.sin(t * 2.9 + age * 0.10) * 0.18 * sway))
                            .add(0, sway * 0.57, 0));
                }
                ribbon(vine, across, demanding ? 0.17 : 0.11,
                        demanding ? 0x6dd7cb : color, light, alpha * 0.75, true);
            }
            leaf(end.scale(progress).add(0, Math.sin(progress * Math.PI) * 0.57, 0),
                    direction, demanding ? 0.20 : 0.14, demanding ? 0.54 : 0.36,
                    demanding ? 0x6dd7cb : color, light, alpha);
        }

        /**
         * Draws evenly spaced arms. Each arm has 16 points that curve 2.1 radians backward from
         * its start angle while the radius grows from 23 to 100 percent of the outer radius, with
         * a 0.10 rise in the middle. The colour argument becomes the ribbon's outer colour.
         */
        void spiral(Vec3 center, double outerRadius, double width,
                            double rotation, int arms, int inner, double alpha) {
            outerRadius = Math.max(0.25, outerRadius);
            for (int arm = 0; arm < arms; arm++) {
                List<Vec3> points = new ArrayList<>();
                for (int i = 0; i <= 15; i++) {
                    double t = i / 15.0;
                    points.add(center.add(polar(seed + arm * TAU / arms + rotation - t * 2.1,
                            outerRadius * (0.23 + t * 0.77), Math.sin(t * Math.PI) * 0.10)));
                }
                ribbon(points, UP, width, inner, light, alpha, true);
            }
        }

        /**
         * Splits a ring into equal slots and fills 73 percent of each, leaving gaps; with 4 arcs
         * each covers about 1.147 radians.
         */
        void shock(double radius, double width, double alpha, int arcs) {
            double sweep = TAU / arcs * 0.73;
            for (int i = 0; i < arcs; i++)
                arc(new Vec3(0, 0.13, 0), UP, radius, width, seed + i * TAU / arcs, sweep,
                        color, light, alpha * 0.85);
        }

        /**
         * Element burst whose spokes expand by 0.28 per unit of age. Element 3 draws a spiral and
         * returns. Element 2 puts blades tilted outward on six spokes. Any other value puts flames
         * there.
         */
        void elemental(int selected, double alpha) {
            int core = elementColor(selected);
            double radius = 0.55 + age * 0.28;
            if (selected == 3) {
                spiral(new Vec3(0, 0.25, 0), Math.max(0.4, 2.3 - age * 0.11),
                        0.17, age * 0.16, 3, core, alpha);
                return;
            }
            for (int i = 0; i < 6; i++) {
                Vec3 outward = polar(seed + i * TAU / 6.0, 1.0, 0);
                Vec3 tip = outward.scale(radius).add(0, 0.12, 0);
                if (selected == 2) {
                    blade(tip.add(0, 0.30, 0), safe(outward.scale(0.22)
                            .add(UP), UP), 0.16, 0.82, core, light, alpha * 0.80);
                } else {
                    flame(tip, 0.76, outward, core, light, alpha * 0.85);
                }
                ribbon(List.of(outward.scale(radius * 0.62).add(0, 0.13, 0), tip,
                        outward.scale(radius * 1.08).add(0, 0.13, 0)),
                        UP, 0.13, core, light, alpha * 0.60, true);
            }
        }


        /**
         * Four posts slowly orbit the centre. Each is a peaked ribbon facing outward and sits over
         * a 0.60-radian arc centred on it.
         */
        void ward(double radius, double alpha) {
            for (int i = 0; i < 4; i++) {
                double angle = seed + i * TAU / 4.0 + age * 0.035;
                Vec3 post = polar(angle, radius, 0.27);
                Vec3 tangent = polar(angle + Math.PI / 2.0, 1, 0);
                ribbon(List.of(post.subtract(tangent.scale(0.22)), post.add(0, 0.46, 0),
                                post.add(tangent.scale(0.22))), polar(angle, 1, 0),
                        0.10, color, light, alpha, true);
                arc(new Vec3(0, 0.15, 0), UP, radius, 0.045, angle - 0.30, 0.60,
                        color, light, alpha * 0.60);
            }
        }

        /**
         * Six diamond outlines between 72 and 100 percent of the radius, plus a 1.82π ring at 76
         * percent that turns slowly. Fixed sigils use thicker lines and add a spark above each
         * diamond.
         */
        void sigil(double radius, double alpha, boolean fixed) {
            for (int i = 0; i < 6; i++) {
                double angle = seed + i * TAU / 6.0;
                Vec3 outer = polar(angle, radius, 0.12);
                Vec3 inner = polar(angle, radius * 0.72, 0.12);
                // The five points close the loop back on the inner point, giving four edges per
                // diamond.
                ribbon(List.of(inner, polar(angle - 0.13, radius * 0.83, 0.12), outer,
                                polar(angle + 0.13, radius * 0.83, 0.12), inner),
                        UP, fixed ? 0.075 : 0.045, color, light, alpha, false);
                if (fixed) crossSpark(outer.add(0, 0.37, 0), polar(angle, 1, 0),
                        0.20, 0.033, light, alpha * 0.62);
            }
            arc(new Vec3(0, 0.105, 0), UP, radius * 0.76, 0.035,
                    seed + age * 0.015, Math.PI * 1.82, color, light, alpha * 0.52);
        }

        /**
         * Anchor shape: a V-shaped fluke near the base, a shaft rising to 0.87 and a full ring of
         * radius 0.16 at the top facing along forward.
         */
        void anchor(Vec3 base, double alpha) {
            ribbon(List.of(base.add(-0.28, 0.36, 0), base.add(0, 0.12, 0),
                            base.add(0.28, 0.36, 0)), forward, 0.09, color, light, alpha, false);
            ribbon(List.of(base.add(0, 0.12, 0), base.add(0, 0.87, 0)),
                    forward, 0.100, color, light, alpha, true);
            arc(base.add(0, 0.78, 0), forward, 0.160, 0.045, 0.0, TAU,
                    color, light, alpha);
        }

        /**
         * Four thorns chase the progress point along end at 0.09 intervals, each 12 percent
         * smaller and 13 percent fainter than the one ahead, over a lane drawn up to progress.
         * Progress reaches end at age 6. Without an end, a grove is drawn instead.
         */
        void rootPath(double alpha) {
            if (end.lengthSqr() < 0.02) {
                grove(1.10, alpha, 0.70);
                return;
            }
            double progress = unit((age + 1.0) / 7.0);
            for (int i = 0; i < 4; i++) {
                double local = unit(progress - i * 0.09);
                thorn(end.scale(local).add(0, -0.50, 0), 0.82 * (1.0 - i * 0.12),
                        0.20, i, alpha * (1.0 - i * 0.13));
            }
            lane(end.scale(progress), -0.51, 0.12, alpha * 0.56);
        }

        /**
         * Uses 0.65 thorns per unit of end length, clamped to 3 to 7. Presence subtracts 0.45
         * times the distance from the middle, so middle thorns rise first. A thorn at t = 0.5 is
         * full size at growth 5, while one at t = 0.1 needs 5.9.
         */
        void hedge(double growth, double alpha) {
            if (end.lengthSqr() < 0.02) return;
            int thorns = Math.clamp((int) (end.length() * 0.65), 3, 7);
            for (int i = 0; i < thorns; i++) {
                double t = (i + 0.5) / thorns;
                double presence = smooth(growth / 5.0 - Math.abs(t - 0.5) * 0.45);
                thorn(end.scale(t).add(0, -0.53, 0), (0.83 + (i % 3) * 0.18)
                        * presence, 0.19, i, alpha);
            }
            lane(end, -0.52, 0, alpha * 0.55);
        }

        /**
         * Skips negligible sizes. Draws a curved spike leaning left for even lean and right for
         * odd, with two leaves splaying out at 45 percent of its height.
         */
        void thorn(Vec3 root, double size, double width, int lean, double alpha) {
            if (size < 0.01) return;
            Vec3 side = right.scale((lean % 2 == 0 ? 1 : -1) * size * 0.24);
            ribbon(List.of(root, root.add(side.scale(0.45)).add(0, size * 0.40, 0),
                            root.add(side).add(0, size * 0.76, 0),
                            root.add(side.scale(0.62)).add(0, size, 0)),
                    forward, width, color, light, alpha, true);
            for (int leafSide : new int[]{-1, 1})
                leaf(root.add(side.scale(0.60)).add(0, size * 0.45, 0),
                        safe(right.scale(leafSide * 0.70).add(UP.scale(0.45)), UP),
                        width * 0.66, size * 0.40, color, light, alpha * 0.75);
        }

        /**
         * Two opposite lobes turn with age. Each curls down from height 0.70 to 0.24 while its
         * radius tightens by 16 percent. A leaf at each tip points along the last segment.
         */
        void canopy(double radius, double alpha) {
            for (int lobe = 0; lobe < 2; lobe++) {
                List<Vec3> leaf = new ArrayList<>();
                for (int i = 0; i <= 15; i++) {
                    double t = i / 15.0;
                    leaf.add(polar(seed + lobe * Math.PI + age * 0.13 - t * 1.7,
                            radius * (1.0 - t * 0.16), 0.24 + (1.0 - t) * 0.46));
                }
                ribbon(leaf, UP, 0.20, color, light, alpha * 0.83, true);
                leaf(leaf.getLast(), safe(leaf.getLast().subtract(leaf.get(leaf.size() - 2)),
                        right), 0.17, 0.52, color, light, alpha * 0.82);
            }
        }

        /**
         * Six thorns on a ring; their sizes cycle through 0.78, 0.88 and 0.98 times the scale.
         */
        void grove(double radius, double alpha, double scale) {
            for (int i = 0; i < 6; i++)
                thorn(polar(seed + i * TAU / 6.0, radius, 0.11),
                        scale * (0.78 + (i % 3) * 0.10), 0.16, i, alpha);
        }

        /**
         * Flames evenly spaced on a slowly turning ring, in fixed colours that do not depend on
         * the spec.
         */
        void soulCairns(double radius, int count, double alpha) {
            for (int i = 0; i < count; i++) {
                double angle = seed + i * TAU / count + age * 0.025;
                flame(polar(angle, radius, 0.12), 0.64 + (i % 3) * 0.11,
                        polar(angle, 1, 0), 0x4ec2b4, 0xc9fff2, alpha);
            }
        }

        /**
         * One flame plus two wisps that spiral upward on opposite sides, from 14 to 82 percent of
         * its size.
         */
        void soulFlame(Vec3 base, double size, double alpha) {
            flame(base, size, right, 0x4ec2b4, 0xc9fff2, alpha);
            for (int side : new int[]{-1, 1}) {
                List<Vec3> spirit = new ArrayList<>();
                for (int i = 0; i <= 13; i++) {
                    double t = i / 13.0;
                    spirit.add(base.add(polar(seed + side * Math.PI * 0.5 + age * 0.10 - t * 2.7,
                            size * 0.29 * (1.0 - t * 0.5), size * (0.14 + t * 0.68))));
                }
                ribbon(spirit, forward, size * 0.09, 0x43bdb7, light, alpha * 0.60, true);
            }
        }

        /**
         * Rises through ten points with a side sway that grows toward the top and moves with age.
         * Two ribbons are drawn at right angles so the flame has volume from any view.
         */
        void flame(Vec3 root, double height, Vec3 outward, int fire, int inner, double alpha) {
            Vec3 side = safe(outward, right);
            List<Vec3> flame = new ArrayList<>();
            for (int i = 0; i <= 9; i++) {
                double t = i / 9.0;
                flame.add(root.add(side.scale(Math.sin(t * 4.4 - age * 0.12)
                        * height * 0.17 * t)).add(0, t * height, 0));
            }
            ribbon(flame, safe(side.cross(UP), forward), height * 0.29,
                    fire, inner, alpha, true);
            ribbon(flame, side, height * 0.16, fire, inner, alpha * 0.56, true);
        }

        /**
         * Nearly closed ring of 1.88π with five short upright spikes evenly spaced around it.
         */
        void crown(Vec3 center, double radius, double alpha) {
            arc(center, UP, radius, 0.065, seed, Math.PI * 1.88,
                    color, light, alpha * 0.70);
            for (int i = 0; i < 5; i++)
                blade(center.add(polar(seed + i * TAU / 5.0, radius, 0))
                                .add(0, 0.13, 0), UP, 0.065, 0.31, color, light, alpha);
        }

        /**
         * Tripwire at height 0.34 with a chevron at each end. It lies along forward, up to 2.8
         * long, or along right at full length when end has no horizontal extent.
         */
        void trap(double alpha) {
            Vec3 span = end.horizontalDistanceSqr() < 0.02 ? right.scale(2.8)
                    : forward.scale(Math.min(2.8, end.horizontalDistance()));
            ribbon(List.of(span.scale(-1).add(0, 0.34, 0), new Vec3(0, 0.34, 0),
                    span.add(0, 0.34, 0)), UP, 0.035, color, light, alpha, false);
            for (int side : new int[]{-1, 1})
                chevron(span.scale(side).add(0, 0.34, 0), right, UP, 0.24, alpha);
        }

        /**
         * Straight guide line from root to target plus root, shifted vertically by rise. Splay 0
         * draws one central line; any other splay draws two lines offset by that amount to either
         * side along right.
         */
        void lane(Vec3 target, double rise, double splay, double alpha) {
            if (target.lengthSqr() < 0.02) return;
            for (int side : splay == 0 ? new int[]{0} : new int[]{-1, 1}) {
                Vec3 root = right.scale(side * splay).add(0, rise, 0);
                ribbon(List.of(root, target.scale(0.5).add(root), target.add(root)),
                        UP, 0.033, color, light, alpha, false);
            }
        }

        /**
         * Two slashes tilted to opposite sides of vertical, crossing at the centre to form an X.
         */
        void scar(Vec3 center, double alpha) {
            for (int side : new int[]{-1, 1}) {
                Vec3 mark = safe(right.scale(side).add(UP.scale(0.78)), right);
                ribbon(List.of(center.subtract(mark.scale(0.65)), center,
                                center.add(mark.scale(0.65))), forward, 0.12,
                        color, light, alpha * 0.82, true);
            }
        }

        /**
         * Two mirrored angle marks, each with its tip at size along side and its arms folding back
         * toward the centre.
         */
        void chevron(Vec3 center, Vec3 side, Vec3 up, double size, double alpha) {
            for (int wing : new int[]{-1, 1}) {
                Vec3 point = center.add(side.scale(wing * size));
                ribbon(List.of(point.subtract(side.scale(wing * size * 0.35))
                                        .add(up.scale(size * 0.48)), point,
                                point.subtract(side.scale(wing * size * 0.35))
                                        .subtract(up.scale(size * 0.48))),
                        safe(side.cross(up), forward), 0.05, color, light, alpha, false);
            }
        }

        /**
         * Two perpendicular diamond planes. For length 1 the point is 0.54 ahead of the base, the
         * widest throat 0.14 behind it and the heel 0.46 behind it. A narrower inner quad at 20
         * percent width gives an edge highlight.
         */
        void blade(Vec3 bottom, Vec3 axis, double halfWidth, double length,
                           int steel, int edge, double alpha) {
            Vec3 up = safe(axis, UP);
            // A vertical axis makes this cross product vanish, so right is used as the width
            // direction.
            Vec3 side = safe(up.cross(UP), right);
            Vec3 second = safe(up.cross(side), across);
            Vec3 point = bottom.add(up.scale(length * 0.54));
            Vec3 heel = bottom.subtract(up.scale(length * 0.46));
            for (Vec3 face : new Vec3[]{side, second}) {
                Vec3 throat = bottom.subtract(up.scale(length * 0.14));
                quad(heel, throat.add(face.scale(halfWidth)), point,
                        throat.subtract(face.scale(halfWidth)), steel, alpha * 0.70);
                quad(heel, throat.add(face.scale(halfWidth * 0.2)), point,
                        throat.subtract(face.scale(halfWidth * 0.2)), edge, alpha * 0.89);
            }
        }

        /**
         * Each half of the leaf is a quad with its own colour and opacity. The widest point is 12
         * percent of the length above centre. A thin midrib ribbon runs from base to tip.
         */
        void leaf(Vec3 center, Vec3 axis, double halfWidth, double length,
                          int fill, int vein, double alpha) {
            Vec3 up = safe(axis, UP);
            Vec3 side = safe(up.cross(forward), right);
            Vec3 bottom = center.subtract(up.scale(length * 0.36));
            Vec3 top = center.add(up.scale(length * 0.64));
            Vec3 swell = center.add(up.scale(length * 0.12));
            quad(bottom, swell.add(side.scale(halfWidth)), top, center,
                    fill, alpha * 0.70);
            quad(bottom, center, top, swell.subtract(side.scale(halfWidth)),
                    vein, alpha * 0.52);
            ribbon(List.of(bottom, center, top), safe(up.cross(side), forward),
                    0.025, fill, vein, alpha, true);
        }

        /**
         * Two strokes of length 2 × size cross at the centre, both perpendicular to the axis.
         */
        void crossSpark(Vec3 center, Vec3 axis, double size, double width,
                                int inner, double alpha) {
            Vec3 side = planeSide(axis);
            Vec3 lift = safe(axis.cross(side), UP);
            for (Vec3 wing : new Vec3[]{side, lift})
                ribbon(List.of(center.subtract(wing.scale(size)), center,
                        center.add(wing.scale(size))), axis, width, inner, inner,
                        alpha, true);
        }

        /**
         * Approximates a circular arc about the axis. The segment count is about 5 per radian,
         * clamped to 5 to 24, so a 1.65π sweep gives 24. A negative sweep runs the other way, and
         * its magnitude sets the count. Radius, width and alpha below their cutoffs draw nothing.
         */
        void arc(Vec3 center, Vec3 axis, double radius, double width,
                         double start, double sweep, int edge, int inner, double alpha) {
            if (radius < 0.02 || width < 0.002 || alpha < 0.004) return;
            // This local vector shadows the field of the same name inside this method.
            Vec3 right = planeSide(axis);
            Vec3 second = safe(axis.cross(right), UP);
            int segments = Math.clamp((int) Math.ceil(Math.abs(sweep) * 5.0), 5, 24);
            List<Vec3> point = new ArrayList<>();
            for (int i = 0; i <= segments; i++) {
                double angle = start + sweep * (i / (double) segments);
                point.add(center.add(right.scale(Math.cos(angle) * radius))
                        .add(second.scale(Math.sin(angle) * radius)));
            }
            ribbon(point, axis, width, edge, inner, alpha, true);
        }

        /**
         * Turns a polyline into bands facing the view vector. Each segment gets three strips in
         * the edge, edge and inner colours, so n points can cost up to 3(n - 1) faces; a 15-point
         * wake costs 42.
         */
        void ribbon(List<Vec3> path, Vec3 view, double width,
                            int edge, int inner, double alpha, boolean tapered) {
            if (path.size() < 2 || width < 0.001 || alpha < 0.004) return;
            Vec3 up = safe(view, UP);
            Vec3[] side = new Vec3[path.size()];
            double[] half = new double[path.size()];
            for (int i = 0; i < path.size(); i++) {
                // Central difference of the neighbouring points, clamped at the ends to a
                // one-sided difference. When the tangent lies along the view, the fallback side
                // from planeSide is used.
                Vec3 tangent = path.get(Math.min(path.size() - 1, i + 1))
                        .subtract(path.get(Math.max(0, i - 1)));
                side[i] = safe(tangent.cross(up), planeSide(up));
                double progress = i / (double) (path.size() - 1);
                // Tapered ribbons scale by sin(π·progress)^0.72, which is full width at the
                // midpoint and 2.5 percent at the ends.
                half[i] = width * (tapered
                        ? 0.025 + 0.975 * Math.pow(Math.sin(Math.PI * progress), 0.72)
                        : 1.0);
            }
            for (int i = 0; i < path.size() - 1; i++) {
                Vec3 a = path.get(i);
                Vec3 b = path.get(i + 1);
                // Coincident points are skipped so no zero-length segment produces a degenerate
                // face.
                if (a.distanceToSqr(b) < 1.0e-10) continue;
                // The strips extend 0.76, 0.50 and 0.095 times the half-width to each side. The
                // first strip is a faint glow, the second the body, and the third a bright core in
                // the inner colour.
                strip(a, b, side[i], side[i + 1], half[i] * 0.76,
                        half[i + 1] * 0.76, edge, alpha * 0.12);
                strip(a, b, side[i], side[i + 1], half[i] * 0.50,
                        half[i + 1] * 0.50, edge, alpha * 0.70);
                strip(a, b, side[i], side[i + 1], half[i] * 0.095,
                        half[i + 1] * 0.095, inner, alpha * 0.87);
            }
        }

        void strip(Vec3 a, Vec3 b, Vec3 sideA, Vec3 sideB,
                           double halfA, double halfB, int color, double alpha) {
            // Corners are ordered a+, b+, b-, a-, so the quad's outline runs around its edge
            // instead of crossing itself.
            quad(a.add(sideA.scale(halfA)), b.add(sideB.scale(halfB)),
                    b.subtract(sideB.scale(halfB)), a.subtract(sideA.scale(halfA)),
                    color, alpha);
        }

        void quad(Vec3 first, Vec3 second, Vec3 third, Vec3 fourth,
                          int color, double alpha) {
            // The face cap and alpha cutoff are enforced here, so every drawing path is bounded by
            // them.
            if (faces.size() >= MAX_FACES || alpha < 0.004) return;
            if (!finite(first) || !finite(second) || !finite(third) || !finite(fourth)) return;
            // Opacity goes into the top byte of the packed ARGB colour.
            int opacity = (int) Math.round(unit(alpha) * 255.0);
            int tinted = (opacity << 24) | (color & 0xFFFFFF);
            if (tinted >>> 24 == 0) return;
            faces.add(new WelveniaVolumeMesh.Face(
                    List.of(first, second, third, fourth), tinted, false));
        }
    }

}
