/*
 * Builds the geometry for mage spell effects as lists of WelveniaVolumeMesh faces: area scenes
 * chosen by effect kind and age, lightning strands between two points, and projectiles aimed along
 * a direction. Each public entry point creates one mutable face list and passes it down to the
 * private helpers, which append to it. Most shapes are tapered tubes handed to
 * WelveniaSpiralFireGeometry.flame through volume, while chips build small boxes in their own
 * WelveniaVolumeMesh and copy its faces in. All coordinates are local: scenes sit around the
 * origin with y up, and projectiles lie along their direction. The class keeps no state beyond the
 * constant UP, so every call depends only on its arguments.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

final class WelveniaMageFlowGeometry {
    /**
     * Serves as the normal for ground-level rings, the default shard direction, and the reference
     * axis that side() crosses against.
     */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private WelveniaMageFlowGeometry() {
    }

    /**
     * Draws one frame of an area effect: age and duration set fade-in, fade-out and progress,
     * power sets the overall size, and kind picks one of the branches below. Every branch appends
     * to the same faces list, except lightning kinds, which return the strand from the origin to
     * target directly.
     */
    static List<WelveniaVolumeMesh.Face> scene(final WelveniaMageVfx.Kind kind, final float age, final float duration,
                                                final float power, final Vec3 target) {
        // Out-of-range frames produce an empty list instead of geometry, so callers can keep
        // asking after the effect has expired.
        if (kind == null || age < 0.0F || duration <= 0.0F || age >= duration) return List.of();

        final double progress = Math.clamp(age / duration, 0.0F, 1.0F);
        // Fades out over the final 8 units of age. For example, duration 20 and age 16 give (20 -
        // 16) / 8 = 0.5, and age 10 still gives 1.0. An effect shorter than 8 never reaches full
        // alpha.
        final double alpha = Math.clamp((duration - age) / 8.0, 0.0, 1.0);
        // Ramps from 0 to 1 over the first 5 units of age, so age 2 gives 0.4. The cast branches
        // use it to grow rings and lift shards.
        final double rise = Math.clamp(age / 5.0, 0.0, 1.0);
        // Power is clamped to 0.08..12 before it scales any radius, so a zero or negative power
        // still yields a small visible effect.
        final double scale = Math.clamp(power, 0.08, 12.0);
        final var faces = new ArrayList<WelveniaVolumeMesh.Face>();
        // Only the hit branch at the end reads this colour, for its ground rings. The other
        // branches pass their colours literally.
        final int primary = switch (kind) {
            case CAST_FROST, FROST_HIT, FROST_FIELD -> 0x8CDEFF;
            case CAST_STORM, LIGHTNING, CHAIN -> 0x9EBEFF;
            case METEOR_MARK, METEOR_HIT -> 0xFF7829;
            default -> 0xA47CFF;
        };

        // Bolt effects are a single lightning strand from the origin to the target.
        if (kind == WelveniaMageVfx.Kind.LIGHTNING || kind == WelveniaMageVfx.Kind.CHAIN) {
            return lightning(Vec3.ZERO, target, age, alpha, 0x9EBEFF);
        }
        if (kind == WelveniaMageVfx.Kind.CAST_ARCANE) {
            // The ground ring starts at 0.65 of scale and widens to 0.90 as rise reaches 1.
            ground(faces, scale * (0.65 + 0.25 * rise), age, 0xA47CFF, alpha);
            for (var ring = 0; ring < 3; ring++) {
                // Three runes sit a third of a turn apart and all orbit together as age grows.
                final var angle = age * 0.050 + ring * Math.PI * 2.0 / 3.0;
                rune(faces, polar(angle, scale * 0.64, 0.22 + 0.20 * rise), 0.32, age, 0xA47CFF, alpha);
            }
            chips(faces, p(0.0, 0.1, 0.0), scale * 0.60, age, 0xA47CFF, 6, alpha);
        } else if (kind == WelveniaMageVfx.Kind.CAST_FROST) {
            ground(faces, scale * 0.85, age, 0x8CDEFF, alpha);
            for (var ray = 0; ray < 6; ray++) {
                final var angle = ray * Math.PI / 3.0 + age * 0.015;
                // Six upright shards a sixth of a turn apart rise from height 0.20 to 0.38 and
                // lengthen from 0.18 to 0.53 while rise goes from 0 to 1.
                shard(faces, polar(angle, scale * 0.60, 0.20 + 0.18 * rise), UP,
                    0.045, (0.18 + 0.35 * rise), 0x8CDEFF, alpha * 0.85);
            }
            chips(faces, p(0.0, 0.16, 0.0), scale * 0.65, age, 0x8CDEFF, 6, alpha);
        } else if (kind == WelveniaMageVfx.Kind.CAST_STORM) {
            ground(faces, scale * 0.86, age, 0x9EBEFF, alpha);
            for (var bolt = 0; bolt < 3; bolt++) {
                final var angle = bolt * Math.PI * 2.0 / 3.0 + age * 0.040;
                final var anchor = polar(angle, scale * 0.60, 0.20);
                // Each bolt runs from its ring anchor up and inward toward the centre. Adding bolt
                // to age offsets each strand's jitter pulse so the three do not flicker in step.
                faces.addAll(lightning(anchor, anchor.add(p(-Math.cos(angle) * 0.22, 0.35 + 0.27 * rise,
                    -Math.sin(angle) * 0.22)), age + bolt, alpha * 0.85, 0x9EBEFF));
            }
            chips(faces, p(0.0, 0.12, 0.0), scale * 0.65, age, 0x9EBEFF, 6, alpha);
        } else if (kind == WelveniaMageVfx.Kind.FROST_FIELD) {
            ground(faces, scale * 0.97, age, 0x8CDEFF, alpha);
            for (var spire = 0; spire < 12; spire++) {
                final var angle = spire * Math.PI / 6.0;
                // Spires start 0.20 age units apart and grow over 7 units. Spire 5 starts at age
                // 1.0 and is fully grown at age 8.0.
                final var expand = Math.clamp((age - spire * 0.20) / 7.0, 0.0, 1.0);
                // Full height cycles with spire % 3 through 0.75, 0.98 and 1.21. The extra 0.025
                // keeps a stub visible before growth starts.
                final var height = expand * (0.75 + spire % 3 * 0.23) + 0.025;
                iceColumn(faces, polar(angle, scale * 0.83, 0.14 + height * 0.30),
                    p(Math.cos(angle) * 0.24, 1.0, Math.sin(angle) * 0.24), 0.11 + spire % 2 * 0.025, height, alpha);
            }
            chips(faces, p(0.0, 0.14, 0.0), scale * 0.80, age, 0x8CDEFF, 14, alpha);
        } else if (kind == WelveniaMageVfx.Kind.MANA_AURA) {
            for (var ring = 0; ring < 3; ring++) {
                final var angle = age * 0.035 + ring * Math.PI * 2.0 / 3.0;
                // The arc normals lean outward on a rotating bearing, so the three glowing loops
                // tilt in different directions and precess around the head height of about 0.98.
                arc(faces, p(0.0, 0.98, 0.0), p(Math.cos(angle) * 0.70, 1.0, Math.sin(angle) * 0.70),
                    scale * 0.80, age * 0.060 + ring, Math.PI * 1.75, 0.085, 0xA47CFF, alpha * 0.65, true);
            }
            for (var floatedBand = 0; floatedBand < 4; floatedBand++) {
                final var angle = floatedBand * Math.PI / 2.0 + age * 0.055;
                // Four runes orbit at a quarter turn apart and bob by up to 0.22, each out of
                // phase by its index.
                rune(faces, polar(angle, scale * 0.88, 0.96 + Math.sin(age * 0.09 + floatedBand) * 0.22),
                    0.42, age, 0xA47CFF, alpha);
            }
            chips(faces, p(0.0, 0.60, 0.0), scale * 0.70, age, 0xA47CFF, 8, alpha * 0.60);
        } else if (kind == WelveniaMageVfx.Kind.METEOR_MARK) {
            ground(faces, scale, age, 0xFF7829, alpha);
            // The warning ring shrinks from 0.83 of scale toward a 0.05 floor as progress reaches
            // 1. Its negative start angle makes it spin opposite to the ground rings.
            arc(faces, p(0.0, 0.16, 0.0), UP, Math.max(0.05, scale * (1.0 - progress) * 0.83),
                -age * 0.060, Math.PI * 1.8, 0.035, 0xFFD970, alpha * 0.90, false);
            for (var pillar = 0; pillar < 3; pillar++) {
                // Flare length is 0.22 at the start and end and peaks at 0.44 halfway through,
                // following sin(progress * pi).
                flare(faces, polar(pillar * Math.PI * 2.0 / 3.0, scale * 0.68, 0.20), UP, 0.22 + Math.sin(progress * Math.PI) * 0.22,
                    age, pillar, alpha * 0.85);
            }
            shard(faces, p(0.0, 0.80, 0.0), UP, 0.035, 0.65, 0xFFDE93, alpha * 0.80);
        } else if (kind == WelveniaMageVfx.Kind.ELEMENTAL_FIELD) {
            // Cycles fire, frost, storm every 16 ticks, then shows all four elements at once.
            final var phase = Math.min(3, (int) age / 16);
            // Indexed by phase for the ground and chip colours. At phase 3 the chips keep the last
            // colour.
            final int[] colors = { 0xFF7829, 0x8CDEFF, 0x9EBEFF, 0xA47CFF };
            ground(faces, scale, age, colors[phase], alpha);
            for (var point = 0; point < 4; point++) {
                final var angle = point * Math.PI / 2.0 + age * 0.025;
                final var position = polar(angle, scale * 0.67, 0.46);
                // At phase 3 each of the four points takes its own element by index. Before that,
                // all four show the current phase's element.
                final int kindIndex = phase == 3 ? point : phase;
                switch (kindIndex) {
                    case 0 -> flare(faces, position, UP, 0.90, age, point, alpha);
                    case 1 -> iceColumn(faces, position, UP, 0.18, 1.18, alpha);
                    case 2 -> faces.addAll(lightning(position.add(0.0, 0.82, 0.0),
                        position.add(0.18, -0.35, 0.0), age + point, alpha * 0.90, 0x9EBEFF));
                    default -> rune(faces, position, 0.82, age, 0xA47CFF, alpha);
                }
            }
            chips(faces, p(0.0, 0.14, 0.0), scale * 0.83, age, colors[phase], 8, alpha * 0.80);
        } else {
            // Every kind not handled above lands here, including the hit kinds. Kinds that are
            // none of frost, meteor or elemental get the plain arcane shards and rings.
            final var frost = kind == WelveniaMageVfx.Kind.FROST_HIT;
            final var meteor = kind == WelveniaMageVfx.Kind.METEOR_HIT;
            final var elemental = kind == WelveniaMageVfx.Kind.ELEMENTAL_HIT;
            // Cubic ease-out from 0.15 to 1.0 of scale. At progress 0.5 the factor is 1 - 0.125 =
            // 0.875, giving 0.15 + 0.85 * 0.875 ≈ 0.894 * scale, so most of the growth happens
            // early.
            final var radius = scale * (0.15 + 0.85 * (1.0 - Math.pow(1.0 - progress, 3.0)));
            ground(faces, radius, age, primary, alpha);
            if (meteor) {
                arc(faces, p(0.0, 0.17, 0.0), UP, radius * 0.64, age * 0.050, Math.PI * 1.8,
                    0.055, 0xFFD477, alpha * 0.80, false);
            }
            // Meteor hits use six spokes a sixth of a turn apart. All others use eight.
            final var spokes = meteor ? 6 : 8;
            for (var spoke = 0; spoke < spokes; spoke++) {
                final var angle = spoke * Math.PI * 2.0 / spokes;
                // Spokes sit at 0.28, 0.50 or 0.72 of the radius by spoke % 3. Their height peaks
                // mid-life, lifting more for meteors.
                final var position = polar(angle, radius * (0.28 + 0.22 * (spoke % 3)), 0.16 + Math.sin(progress * Math.PI) * scale * (meteor ? 0.30 : 0.19));
                final var direction = p(Math.cos(angle) * 0.60, 1.0, Math.sin(angle) * 0.60);
                if (meteor) {
                    shard(faces, position, direction, scale * 0.080, scale * 0.32, 0x59443C, alpha);
                    flare(faces, position, direction, Math.max(0.045, scale * 0.25 * (1.0 - progress * 0.7)), age, spoke, alpha);
                } else if (frost) {
                    iceColumn(faces, position, direction, scale * 0.045, scale * 0.36, alpha);
                } else if (elemental) {
                    // spoke % 4 rotates through flare, ice, lightning and rune, so eight spokes
                    // show each element twice.
                    switch (spoke % 4) {
                        case 0 -> flare(faces, position, direction, scale * 0.27, age, spoke, alpha);
                        case 1 -> iceColumn(faces, position, direction, scale * 0.047, scale * 0.32, alpha);
                        case 2 -> faces.addAll(lightning(position, position.add(direction.scale(0.52)),
                            age + spoke, alpha * 0.85, 0x9EBEFF));
                        default -> rune(faces, position, scale * 0.17, age, 0xA47CFF, alpha);
                    }
                } else {
                    shard(faces, position, direction, scale * 0.042, scale * 0.42, 0xA47CFF, alpha);
                }
            }
            // The three tilted rings use 2.09-radian steps, about a third of a turn, and are drawn
            // only for the plain arcane hit.
            if (!frost && !meteor && !elemental) for (var ring = 0; ring < 3; ring++) {
                arc(faces, p(0.0, 0.30, 0.0), p(Math.cos(ring * 2.09), 1.0, Math.sin(ring * 2.09)),
                    radius * 0.58, age * 0.060 + ring, Math.PI * 1.25, 0.040, 0xA47CFF, alpha * 0.65, false);
            }
            chips(faces, p(0.0, 0.16, 0.0), radius * 0.85, age, frost ? 0x8CDEFF : meteor ? 0xFFA83E : 0xA47CFF, 12, alpha);
            // A white flash shard at the centre thins linearly over the first 6 age units. At age
            // 3 its radius is 0.5 * scale * 0.055. The floors of 0.005 and 0.03 stop it vanishing
            // before age 6.
            if (age < 6.0F) {
                shard(faces, p(0.0, 0.24, 0.0), UP, Math.max(0.005, (1.0F - age / 6.0F) * scale * 0.055),
                    Math.max(0.03, scale * 0.24), 0xFFF5E9, alpha * 0.90);
            }
        }
        // The result is an unmodifiable copy, so callers cannot alter the list the helpers filled.
        return List.copyOf(faces);
    }

    /**
     * Samples a jagged path from start to end and wraps it in a faint open glow tube and a bright
     * white core. It adds two short side branches and a white shard at the end. Both scene and
     * callers outside this class use it.
     */
    static List<WelveniaVolumeMesh.Face> lightning(final Vec3 start, final Vec3 end, final float age,
                                                    final double alpha, final int color) {
        final var faces = new ArrayList<WelveniaVolumeMesh.Face>();
        final var span = end.subtract(start);
        final var distance = span.length();
        // Coincident endpoints give no direction to build frames from, so an empty list is
        // returned.
        if (distance < 0.001) return faces;

        final var forward = span.normalize();
        final var side = side(forward);
        final var plane = side.cross(forward).normalize();
        // Strands shorter than 2 units use 5 segments. Longer ones use 10.
        final var steps = distance < 2.0 ? 5 : 10;
        // Integer division makes the jitter pattern change once every 2 units of age instead of
        // every frame.
        final var pulse = (int) age / 2;
        final var path = new ArrayList<Vec3>();
        final var coreRadius = new double[steps + 1];
        final var glowRadius = new double[steps + 1];
        for (var step = 0; step <= steps; step++) {
            final var t = step / (double) steps;
            // The sway is zero at both ends, so the strand still meets start and end exactly. It
            // peaks at the middle and is capped at 0.40, a cap first reached at a distance of 8.
            final var bend = Math.sin(t * Math.PI) * Math.min(0.40, distance * 0.05);
            final var point = start.add(span.scale(t))
                .add(side.scale(Math.sin(step * 17.1 + pulse * 2.7) * bend))
                .add(plane.scale(Math.cos(step * 11.7 + pulse * 3.1) * bend * 0.65));
            path.add(point);
            coreRadius[step] = 0.027;
            glowRadius[step] = 0.07;
        }
        // The wide translucent glow is added before the narrow core, with open set for the glow
        // only.
        volume(faces, path, glowRadius, new int[] { color }, alpha * 0.17, true, 1.0);
        volume(faces, path, coreRadius, new int[] { 0xFFF5E9 }, alpha * 0.96, false, 1.0);
        // Branch roots sit about a third and two thirds along the path: indices 1 and 3 for 5
        // steps, 3 and 6 for 10. The max guards keep them off the start point.
        for (final var branch : new int[] { Math.max(1, steps / 3), Math.max(2, steps * 2 / 3) }) {
            final var root = path.get(branch);
            // Even roots bend to one side and odd roots to the other, so with 10 steps the two
            // branches split opposite ways.
            final var tip = root.add(side.scale(branch % 2 == 0 ? -0.33 : 0.33)).add(forward.scale(0.20));
            volume(faces, List.of(root, tip, tip.add(forward.scale(0.28)).add(plane.scale(0.12))),
                new double[] { 0.025, 0.016, 0.003 }, new int[] { 0xFFF5E9, color }, alpha * 0.75, false, 1.0);
        }
        // The shard at end points along the strand and marks where the bolt lands.
        shard(faces, end, forward, 0.075, 0.30, 0xFFF5E9, alpha * 0.82);
        return List.copyOf(faces);
    }

    /**
     * Passes every tube to WelveniaSpiralFireGeometry.flame with its arguments unchanged, so all
     * shapes in this class share one tube builder.
     */
    private static void volume(final List<WelveniaVolumeMesh.Face> faces, final List<Vec3> points, final double[] radii,
                               final int[] rgb, final double alpha, final boolean open, final double gust) {
        WelveniaSpiralFireGeometry.flame(faces, points, radii, rgb, alpha, open, gust);
    }

    /**
     * Builds a spindle along forward from -0.48 to +0.55 of length. It is widest just behind
     * center and pinched to 0.003 at both tips. A zero forward falls back to +Z through safe().
     */
    private static void shard(final List<WelveniaVolumeMesh.Face> faces, final Vec3 center, final Vec3 forward,
                              final double radius, final double length, final int color, final double alpha) {
        final var direction = safe(forward);
        volume(faces, List.of(
            center.add(direction.scale(-length * 0.48)),
            center.add(direction.scale(-length * 0.14)),
            center.add(direction.scale(length * 0.15)),
            center.add(direction.scale(length * 0.55))
        ), new double[] { 0.003, radius, radius * 0.72, 0.003 }, new int[] { color, color, 0xFFF5E9 }, alpha, false, 0.82);
    }

    /**
     * Samples 14 points on a circle of the given radius in the plane perpendicular to normal, from
     * angle start through start + span.
     */
    private static void arc(final List<WelveniaVolumeMesh.Face> faces, final Vec3 center, final Vec3 normal,
                            final double radius, final double start, final double span, final double tube, final int color,
                            final double alpha, final boolean glow) {
        final var facing = safe(normal);
        final var side = side(facing);
        final var binormal = side.cross(facing).normalize();
        final var points = new ArrayList<Vec3>();
        final var radii = new double[14];
        for (var step = 0; step < 14; step++) {
            final var t = step / 13.0;
            final var theta = start + span * t;
            points.add(center.add(side.scale(Math.cos(theta) * radius)).add(binormal.scale(Math.sin(theta) * radius)));
            // Tube thickness follows sin(pi * t), so each arc tapers to 0.003 at both ends and
            // reaches 0.003 + tube in the middle.
            radii[step] = 0.003 + tube * Math.sin(Math.PI * t);
        }
        volume(faces, points, radii, new int[] { color }, alpha, false, 0.18);
        if (glow) {
            // The glow pass reuses the same points but scales a copy of the radii to a quarter.
            // The array already passed to the first volume call stays as it was.
            final var softRadii = radii.clone();
            for (var index = 0; index < softRadii.length; index++) softRadii[index] *= 0.25;
            volume(faces, points, softRadii, new int[] { 0xFFF5E9, color, color }, alpha * 0.70, false, 0.18);
        }
    }

    /**
     * Draws two concentric partial rings just above the ground. The inner one is 0.72 of the
     * radius, a little higher, and rotated half a turn so the gaps do not line up.
     */
    private static void ground(final List<WelveniaVolumeMesh.Face> faces, final double radius, final float age,
                               final int color, final double alpha) {
        for (var ring = 0; ring < 2; ring++) {
            // Tube thickness scales with the ring: radius 1 gives 0.018, and radius 10 would give
            // 0.18 but is capped at 0.10.
            arc(faces, p(0.0, 0.12 + ring * 0.025, 0.0), UP, radius * (ring == 0 ? 1.0 : 0.72),
                age * 0.035 + ring * Math.PI, Math.PI * 1.64, Math.clamp(radius * 0.018, 0.018, 0.10),
                color, alpha * 0.76, false);
        }
    }

    /**
     * Combines an upright shard, a small rotating ring around it and a white cap shard 0.49 of the
     * radius above center. All sizes scale with radius.
     */
    private static void rune(final List<WelveniaVolumeMesh.Face> faces, final Vec3 center, final double radius,
                             final float age, final int color, final double alpha) {
        shard(faces, center, UP, radius * 0.11, radius * 0.74, color, alpha);
        arc(faces, center, UP, radius * 0.38, age * 0.045, Math.PI * 1.55, radius * 0.035, color, alpha * 0.80, false);
        shard(faces, center.add(0.0, radius * 0.49, 0.0), UP, radius * 0.045, radius * 0.14, 0xFFF5E9, alpha * 0.85);
    }

    /**
     * Scatters count small glowing boxes around center. It builds them in a separate
     * WelveniaVolumeMesh and then appends that mesh's faces.
     */
    private static void chips(final List<WelveniaVolumeMesh.Face> faces, final Vec3 center, final double radius,
                              final float age, final int color, final int count, final double alpha) {
        final var mesh = new WelveniaVolumeMesh();
        for (var chip = 0; chip < count; chip++) {
            // local is the fractional part of a drifting value, so each chip slides outward from
            // 0.30 to 1.0 of the radius and then jumps back. Successive chips step 2.399 radians
            // apart around the circle.
            final var local = unit(chip * 0.618 + age * 0.022);
            final var position = center.add(polar(chip * 2.399 + age * 0.032, radius * (0.30 + 0.70 * local),
                0.10 + (chip % 4) * 0.11 + Math.sin(age * 0.13 + chip) * 0.05));
            // Size cycles through 0.018, 0.029 and 0.040 by chip % 3. The box is 1.5 or 2.5 times
            // as tall as it is wide by chip % 2.
            final var size = 0.018 + chip % 3 * 0.011;
            // Opacity falls from 0.70 to 0.35 of alpha as a chip moves outward.
            mesh.brightVoxel(position, UP, size, size, size * (1.5 + chip % 2), color,
                (float) (alpha * (0.35 + 0.35 * (1.0 - local))));
        }
        faces.addAll(mesh.faces());
    }

    /**
     * Builds a flickering flame tongue from base along direction, then adds a short bright inner
     * core reaching 65% of the length.
     */
    private static void flare(final List<WelveniaVolumeMesh.Face> faces, final Vec3 base, final Vec3 direction,
                              final double length, final float age, final int seed, final double alpha) {
        final var forward = safe(direction);
        final var side = side(forward);
        final var path = new ArrayList<Vec3>();
        final var radii = new double[] { 0.007, length * 0.20, length * 0.17, length * 0.11, length * 0.045, 0.004 };
        for (var step = 0; step < 6; step++) {
            final var t = step / 5.0;
            // Sideways wobble is scaled by t, so the base stays fixed and the tip whips most. The
            // seed offsets the phase so neighbouring flares differ.
            path.add(base.add(forward.scale(t * length))
                .add(side.scale(Math.sin(age * 0.24 + seed - t * 4.0) * length * 0.14 * t)));
        }
        volume(faces, path, radii, new int[] { 0xFFF1B0, 0xFFD063, 0xFF9C25, 0xFF6C12, 0xE63A12 }, alpha, false, 0.70);
        volume(faces, List.of(base, base.add(forward.scale(length * 0.30)), base.add(forward.scale(length * 0.65))),
            new double[] { 0.007, length * 0.09, 0.004 }, new int[] { 0xFFF4CF, 0xFFD56A }, alpha * 0.90, false, 0.66);
    }

    private static void iceColumn(final List<WelveniaVolumeMesh.Face> faces, final Vec3 base, final Vec3 direction,
                                  final double radius, final double length, final double alpha) {
        final var forward = safe(direction);
        final var side = side(forward);
        // The main crystal goes first. A second, thinner crystal is set beside it and leaned
        // toward side.
        shard(faces, base, forward, radius, length, 0x8CDEFF, alpha * 0.90);
        // The side crystal is moved out by 0.75 of the radius and back by 8% of the length. It has
        // 46% of the radius and 61% of the length.
        shard(faces, base.add(side.scale(radius * 0.75)).subtract(forward.scale(length * 0.08)),
            forward.add(side.scale(0.40)), radius * 0.46, length * 0.61, 0xA9EEFF, alpha * 0.82);
    }

    /**
     * Draws a projectile centred on the origin and pointing along input. Kind values 2, 3 and 4
     * select distinct shapes, and any other value gets the default bolt. color is used by kinds 3
     * and the default.
     */
    static List<WelveniaVolumeMesh.Face> projectile(final int kind, final Vec3 input, final float age, final int color) {
        final var forward = safe(input);
        final var side = side(forward);
        final var binormal = side.cross(forward).normalize();
        final var faces = new ArrayList<WelveniaVolumeMesh.Face>();
        if (kind == 2) {
            // Kind 2 is a long pale crystal with a thinner companion, two helical trails and a
            // stream of drifting splinters.
            shard(faces, forward.scale(-0.07), forward, 0.130, 1.42, 0x92DFFB, 0.95);
            shard(faces, forward.scale(0.02).add(side.scale(0.11)), forward, 0.047, 0.80, 0xD9F8FF, 0.88);
            for (var layer = 0; layer < 2; layer++) {
                final var points = new ArrayList<Vec3>();
                final var radii = new double[9];
                for (var step = 0; step < 9; step++) {
                    final var t = step / 8.0;
                    // The two trail layers start half a turn apart and spiral 3 radians along
                    // their length. The spiral widens behind the head.
                    final var theta = layer * Math.PI + age * 0.11 + t * 3.0;
                    points.add(forward.scale(-0.35 - t * 1.15).add(side.scale(Math.cos(theta) * (0.06 + t * 0.11)))
                        .add(binormal.scale(Math.sin(theta) * 0.08)));
                    radii[step] = 0.003 + 0.025 * Math.sin(Math.PI * t);
                }
                volume(faces, points, radii, new int[] { 0xD9FCFF, 0x8CDEFF, 0x69B8EC }, 0.65, false, 0.20);
            }
            for (var shard = 0; shard < 7; shard++) {
                // Each splinter's t cycles 0 to 1 over time, so it slides backward from -0.35 to
                // -1.95 while it shrinks and fades.
                final var t = unit(age * 0.035 + shard * 0.618);
                shard(faces, forward.scale(-0.35 - t * 1.6).add(side.scale(Math.sin(shard * 2.3) * t * 0.18))
                    .add(binormal.scale(Math.cos(shard * 2.3) * t * 0.12)), forward,
                    0.012 * (1.0 - t * 0.60), 0.10 * (1.0 - t * 0.55), 0x8CDEFF, 0.65 * (1.0 - t * 0.70));
            }
        } else if (kind == 3) {
            shard(faces, Vec3.ZERO, forward, 0.130, 0.44, color, 0.93);
            for (var ring = 0; ring < 2; ring++) {
                // One ring faces forward and the other faces sideways, so the two spin in
                // perpendicular planes.
                arc(faces, forward.scale(-0.06), ring == 0 ? forward : side, 0.25, age * 0.16 + ring * Math.PI,
                    Math.PI * 1.65, 0.038, color, 0.75, true);
            }
            for (var ember = 0; ember < 6; ember++) {
                // Six embers are spaced a sixth of a cycle apart and trail from -0.30 to -1.25,
                // fading to zero as t reaches 1.
                final var t = unit(age * 0.050 + ember / 6.0);
                shard(faces, forward.scale(-0.30 - t * 0.95).add(side.scale(Math.sin(age * 0.18 + ember) * 0.08)),
                    forward, 0.018 * (1.0 - t * 0.65), 0.10, color, 0.65 * (1.0 - t));
            }
        } else if (kind == 4) {
            // Kind 4 uses a constant 1.0 as the base opacity for every part of the shape.
            final var pulse = 1.0;
            // A five-point body bulges to 0.69 near the front and tapers at both ends.
            volume(faces, List.of(forward.scale(-0.70), forward.scale(-0.28).add(side.scale(0.060)),
                forward.scale(0.12), forward.scale(0.53).add(binormal.scale(0.03)),
                forward.scale(0.74)), new double[] { 0.045, 0.53, 0.69, 0.47, 0.035 },
                new int[] { 0x3B3030, 0x59413A, 0x463633, 0x2D2529 }, pulse, false, 0.94);
            // Four glowing fins lie at quarter turns around the axis, each curving from the front
            // back along the body.
            for (var shard = 0; shard < 4; shard++) {
                final var angle = shard * Math.PI / 2.0;
                final var out = side.scale(Math.cos(angle)).add(binormal.scale(Math.sin(angle)));
                volume(faces, List.of(forward.scale(0.65).add(binormal.scale(0.030)).add(out.scale(0.24)),
                    forward.scale(0.34).add(binormal.scale(0.015)).add(out.scale(0.59)),
                    forward.scale(0.04).add(out.scale(0.68)),
                    forward.scale(-0.32).add(side.scale(0.060)).add(out.scale(0.515))),
                    new double[] { 0.012, 0.023, 0.015, 0.004 }, new int[] { 0xFFB33D, 0xF25B18, 0xFF9C2B }, pulse * 0.95,
                    false, 0.35);
            }
            for (var arm = 0; arm < 3; arm++) {
                final var points = new ArrayList<Vec3>();
                final var radii = new double[10];
                final var glow = new double[10];
                for (var step = 0; step < 10; step++) {
                    final var t = step / 9.0;
                    final var theta = arm * Math.PI * 2.0 / 3.0 + age * 0.120 + t * 3.70;
                    // Three spiral arms a third of a turn apart trail to -2.38. They narrow from
                    // 0.54 to about 0.15 of radius, with an inner glow tube at 0.22 of their
                    // thickness.
                    final var radius = 0.54 * (1.0 - t * 0.72);
                    points.add(forward.scale(-0.18 - t * 2.20).add(side.scale(Math.cos(theta) * radius))
                        .add(binormal.scale(Math.sin(theta) * radius)));
                    radii[step] = 0.006 + 0.160 * Math.sin(Math.PI * t) * (1.0 - t * 0.50);
                    glow[step] = radii[step] * 0.22;
                }
                volume(faces, points, radii, new int[] { 0xFFE59B, 0xFFD063, 0xFF9C25, 0xFF6C12, 0xE63A12 },
                    pulse * 0.92, false, 0.18);
                volume(faces, points, glow, new int[] { 0xFFF3C8, 0xFFE08A, 0xFFB83F, 0xFF7620 }, pulse * 0.90,
                    false, 0.18);
            }
            // A cloud of twelve chips sits in the wake about 1.6 units behind the body.
            chips(faces, forward.scale(-1.60), 0.52, age, 0xFFB75E, 12, pulse * 0.90);
        } else {
            // The default bolt has a core shard, a white tip ahead of it, three helical blades
            // twisting 5.2 radians and five small trailing shards.
            shard(faces, forward.scale(0.09), forward, 0.069, 0.92, color, 0.95);
            shard(faces, forward.scale(0.38), forward, 0.024, 0.33, 0xFFF5E9, 0.96);
            for (var blade = 0; blade < 3; blade++) {
                final var points = new ArrayList<Vec3>();
                final var radii = new double[10];
                for (var step = 0; step < 10; step++) {
                    final var t = step / 9.0;
                    final var theta = blade * Math.PI * 2.0 / 3.0 + age * 0.18 + t * 5.20;
                    final var radius = 0.055 + 0.105 * Math.sin(Math.PI * t);
                    points.add(forward.scale(0.12 - t * 1.60).add(side.scale(Math.cos(theta) * radius))
                        .add(binormal.scale(Math.sin(theta) * radius)));
                    radii[step] = 0.003 + 0.033 * Math.sin(Math.PI * t);
                }
                volume(faces, points, radii, new int[] { 0xFFF5E9, color, color }, 0.80, false, 0.24);
            }
            for (var rune = 0; rune < 5; rune++) {
                final var t = unit(age * 0.04 + rune / 5.0);
                // The trailing shards cycle from -0.80 to -1.90 and fade out as they go.
                shard(faces, forward.scale(-0.80 - t * 1.10), forward, 0.013, 0.070, color, 0.65 * (1.0 - t));
            }
        }
        return List.copyOf(faces);
    }

    private static Vec3 safe(final Vec3 vector) {
        // Vectors shorter than 1e-4 are treated as zero and replaced with +Z, so normalize never
        // sees a degenerate input.
        return vector.lengthSqr() < 1.0E-8 ? p(0.0, 0.0, 1.0) : vector.normalize();
    }

    // Perpendicular to forward; falls back to the Z axis when forward is nearly vertical.
    private static Vec3 side(final Vec3 forward) {
        final var side = forward.cross(UP);
        // A squared length below 0.01 means the sine of the angle to vertical is under 0.1.
        // Crossing with +Z then gives a usable perpendicular.
        return side.lengthSqr() < 0.01 ? forward.cross(p(0.0, 0.0, 1.0)).normalize() : side.normalize();
    }

    /**
     * Places a point on a horizontal circle about the y axis at the given height.
     */
    private static Vec3 polar(final double angle, final double radius, final double y) {
        return p(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
    }

    /**
     * Returns the fractional part, always in [0, 1): 2.3 gives 0.3, and -0.25 gives 0.75.
     */
    private static double unit(final double value) { return value - Math.floor(value); }
    private static Vec3 p(final double x, final double y, final double z) { return new Vec3(x, y, z); }
}
