/*
 * Builds the translucent geometry for five numbered boss attack effects as a list of mesh faces,
 * worked out from scratch for a given age, so calling it again with a later age animates the
 * effect. faces checks the inputs, derives one forward/right frame and hands it to a single effect
 * method, which draws into a new WelveniaBossVfxMesh builder whose faces are returned. Effects
 * fade pieces in and out through window and ease, and combine shared primitives: blade extrudes a
 * tapered, two-sided ribbon along a path, arc bends one around a centre, scythe assembles shaft
 * and blade, seal draws a ground circle and spirit a floating figure. The builder is local to each
 * call, so nothing carries over between calls.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class WelveniaReaperEffects {
    /**
     * Packed 24-bit RGB colours; face ORs an alpha byte into the top eight bits, so these must
     * leave those bits clear.
     */
    public static final int INK = 0x18172D;
    public static final int SHADE = 0x3B335D;
    public static final int VIOLET = 0x9877CF;
    public static final int SOUL = 0x73B8DF;
    public static final int IVORY = 0xD7E4ED;
    public static final int EDGE = 0xA5DBEE;

    private WelveniaReaperEffects() {
    }

    /**
     * Returns the faces for one sequence at one age, or an empty list when the sequence is not 1
     * to 5, the age falls outside [0, duration) or any vector is null or non-finite.
     */
    public static List<WelveniaVolumeMesh.Face> faces(
            int sequence,
            float age,
            Vec3 origin,
            Vec3 direction,
            int burstIntegrity,
            Vec3 target
    ) {
        int duration = WelveniaReaperCombat.duration(sequence);
        // The upper bound is exclusive, so an age equal to the sequence's duration already draws
        // nothing.
        if (!Float.isFinite(age) || age < 0.0F || age >= duration || !finite(origin) || !finite(direction)
                || !finite(target)) {
            return List.of();
        }
        WelveniaBossVfxMesh builder = new WelveniaBossVfxMesh();
        // Every effect receives this same forward/right pair, so all of its pieces share one
        // orientation.
        Vec3 forward = WelveniaBossVfxMesh.horizontal(direction);
        Vec3 right = WelveniaBossVfxMesh.side(forward);
        // Integrity feeds radius and spark counts, so it is held to 1..15; for example 0 draws as
        // 1 and 40 as 15.
        int burstRank = Math.clamp(burstIntegrity, 1, 15);
        switch (sequence) {
            case 1 -> crescent(builder, age, origin, forward, right);
            case 2 -> burst(builder, age, origin, forward, right, burstRank);
            case 3 -> mark(builder, age, target, forward, right);
            case 4 -> procession(builder, age, origin, forward, right);
            case 5 -> harvest(builder, age, origin, forward, right, burstRank);
            default -> {
                return List.of();
            }
        }
        return builder.faces();
    }

    /**
     * Rejects null as well as NaN or infinite components, since either would spread through every
     * derived position.
     */
    private static boolean finite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    /**
     * Fades in over edge units after start and out over edge units before end; taking the minimum
     * lets whichever ramp is lower control the result. With start 0, end 16 and edge 3, age 1 uses
     * ease(1/3) against ease(5).
     */
    private static float window(float age, float start, float end, float edge) {
        return Math.min(WelveniaBossVfxMesh.ease((age - start) / edge), WelveniaBossVfxMesh.ease((end - age) / edge));
    }

    /**
     * Rotates within the plane of the two vectors: angle 0 gives first, π/2 gives second, π gives
     * the negated first.
     */
    private static Vec3 radial(Vec3 first, Vec3 second, double angle) {
        return first.scale(Math.cos(angle)).add(second.scale(Math.sin(angle)));
    }

    /**
     * Appends one quad with its alpha packed into the colour; quads so faint that they would round
     * to almost no alpha are dropped.
     */
    private static void face(
            WelveniaBossVfxMesh builder,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            int rgb,
            float alpha
    ) {
        if (alpha < 0.008F) {
            return;
        }
        // Alpha is clamped to 0..1 before scaling; for example 0.5 gives (int) 127.5 = 127, i.e.
        // 0x7F in the top byte over rgb.
        int color = (int) (Math.clamp(alpha, 0.0F, 1.0F) * 255.0F) << 24 | rgb;
        builder.mesh.append(List.of(new WelveniaVolumeMesh.Face(List.of(a, b, c, d), color, false)));
    }

    /**
     * Extrudes a flat ribbon along path with a small thickness along normal: a front face in rgb,
     * a back face in SHADE, INK and EDGE side strips, and EDGE caps at both ends.
     */
    private static void blade(
            WelveniaBossVfxMesh builder,
            List<Vec3> path,
            Vec3 normal,
            double width,
            int rgb,
            float alpha,
            boolean outline
    ) {
        // Two points are the minimum for one segment; this guard also keeps count - 1 from being
        // zero in the taper division below.
        if (path.size() < 2 || alpha < 0.008F) {
            return;
        }
        int count = path.size();
        Vec3[] lower = new Vec3[count];
        Vec3[] upper = new Vec3[count];
        // Half-thickness of the ribbon; front faces sit at +depth and back faces at -depth.
        Vec3 depth = normal.normalize().scale(0.028);
        for (int index = 0; index < count; index++) {
            // Central difference between neighbours, falling back to one-sided at the first and
            // last points, so the ribbon turns smoothly through the path.
            Vec3 tangent = path.get(Math.min(count - 1, index + 1)).subtract(path.get(Math.max(0, index - 1)));
            Vec3 side = tangent.cross(normal).normalize();
            // Width follows a sine hump: 4% of width at both ends and full width at the middle.
            // With 13 points, index 6 gives sin(π/2) = 1.
            double taper = width * (0.04 + 0.96 * Math.sin(Math.PI * ((double) index / (count - 1))));
            // The ribbon is offset unevenly around the path, 35% of the taper to one side and 65%
            // to the other.
            lower[index] = path.get(index).subtract(side.scale(taper * 0.35));
            upper[index] = path.get(index).add(side.scale(taper * 0.65));
        }
        for (int index = 0; index < count - 1; index++) {
            face(builder, lower[index].add(depth), lower[index + 1].add(depth), upper[index + 1].add(depth),
                    upper[index].add(depth), rgb, alpha);
            // The back face lists its corners in reverse order so it faces the opposite way to the
            // front.
            face(builder, upper[index].subtract(depth), upper[index + 1].subtract(depth),
                    lower[index + 1].subtract(depth), lower[index].subtract(depth), SHADE, alpha * 0.85F);
            face(builder, lower[index].subtract(depth), lower[index + 1].subtract(depth),
                    lower[index + 1].add(depth), lower[index].add(depth), INK, alpha);
            face(builder, upper[index].add(depth), upper[index + 1].add(depth),
                    upper[index + 1].subtract(depth), upper[index].subtract(depth), EDGE, alpha);
            // Indices 0 and 1 are skipped, so the ivory outline begins two segments in from the
            // first point.
            if (outline && index > 1) {
                builder.stroke(upper[index].add(depth), upper[index + 1].add(depth), 0.023, IVORY, alpha * 0.95F);
            }
        }
        // Caps close both ends of the ribbon, whose width there is the 4% taper.
        for (int end : new int[]{0, count - 1}) {
            face(builder, lower[end].add(depth), upper[end].add(depth), upper[end].subtract(depth),
                    lower[end].subtract(depth), EDGE, alpha);
        }
    }

    /**
     * Draws a scythe centred on handle, in the vertical plane across direction, with sweep tilting
     * it from upright toward the side; size scales every part.
     */
    private static void scythe(
            WelveniaBossVfxMesh builder,
            Vec3 handle,
            Vec3 direction,
            double size,
            double sweep,
            float alpha
    ) {
        Vec3 side = WelveniaBossVfxMesh.side(direction);
        // At sweep 0 inclined is straight up and slantSide equals side; both turn by the same
        // angle, so they stay perpendicular.
        Vec3 inclined = WelveniaBossVfxMesh.UP.scale(Math.cos(sweep)).add(side.scale(Math.sin(sweep)));
        Vec3 slantSide = side.scale(Math.cos(sweep)).subtract(WelveniaBossVfxMesh.UP.scale(Math.sin(sweep)));
        // The grip lies 1.05 size below the handle along the shaft and the blade root 1.04 size
        // above, set slightly to one side.
        Vec3 grip = handle.subtract(inclined.scale(1.05 * size));
        Vec3 edgeRoot = handle.add(inclined.scale(1.04 * size)).add(slantSide.scale(0.1 * size));

        // The shaft runs through three points, thickest at the handle, with five segments around.
        builder.mesh.tube(List.of(grip, handle.subtract(slantSide.scale(0.05 * size)), edgeRoot),
                new double[]{0.025 * size, 0.045 * size, 0.035 * size}, 5, INK, alpha, false);
        builder.stroke(grip, grip.add(inclined.scale(0.22 * size)), 0.065 * size, IVORY, alpha);
        // Three bands at -0.105, 0 and +0.105 size along the shaft, each with a bright strip
        // pushed slightly forward of it.
        for (int index = -1; index <= 1; index++) {
            Vec3 center = handle.add(inclined.scale(index * 0.105 * size));
            builder.mesh.beam(center, center.add(inclined.scale(0.055 * size)), 0.09 * size, VIOLET, alpha, false);
            builder.mesh.brightBeam(center.add(direction.scale(0.047 * size)),
                    center.add(inclined.scale(0.055 * size)).add(direction.scale(0.047 * size)),
                    0.025 * size, SOUL, alpha);
        }
        List<Vec3> path = new ArrayList<>();
        for (int index = 0; index <= 11; index++) {
            // t runs from 0 to 2.18 rad in 11 steps. At the end sin is about 0.82 and cos about
            // -0.57, so the blade tip sits about 0.97 size to the side and 1.13 size back down the
            // shaft from the root.
            double t = index / 11.0 * 2.18;
            path.add(edgeRoot.add(slantSide.scale(Math.sin(t) * 1.18 * size))
                    .add(inclined.scale((Math.cos(t) - 1.0) * 0.72 * size)));
        }
        blade(builder, path, direction, 0.22 * size, IVORY, alpha, true);
        // This offset is not multiplied by size, unlike the other dimensions here.
        Vec3 tip = edgeRoot.add(direction.scale(0.04));
        builder.mesh.crystal(tip, inclined, 0.075 * size, 0.28 * size, SOUL, alpha, false);
    }

    /**
     * Lays a flat ribbon along a circular sweep of the given radius from -half to +half around
     * center, measured from first toward second.
     */
    private static void arc(
            WelveniaBossVfxMesh builder,
            Vec3 center,
            Vec3 first,
            Vec3 second,
            double radius,
            double half,
            double height,
            double width,
            float alpha,
            int rgb
    ) {
        List<Vec3> path = new ArrayList<>();
        for (int index = 0; index <= 12; index++) {
            double angle = -half + 2.0 * half * index / 12.0;
            // The height bulges by 0.06 at the middle point and by nothing at the ends, so the arc
            // bows upward slightly.
            path.add(center.add(radial(first, second, angle).scale(radius))
                    .add(0.0, height + 0.06 * Math.sin(index * Math.PI / 12.0), 0.0));
        }
        // With UP as normal, the width spreads within the horizontal plane, so the arc lies flat.
        blade(builder, path, WelveniaBossVfxMesh.UP, width, rgb, alpha, true);
    }

    /**
     * Sequence 1: a swinging scythe with a faint charge arc before age 6, then a growing slash arc
     * with shards that fades out after age 18.
     */
    private static void crescent(WelveniaBossVfxMesh builder, float age, Vec3 origin, Vec3 forward, Vec3 right) {
        float envelope = window(age, 0.0F, 16.0F, 3.0F);
        float slash = WelveniaBossVfxMesh.ease((age - 2.0F) / 10.0F);
        // As slash goes from 0 to 1, the hand moves from 0.65 to the right to 0.55 to the left,
        // while the scythe tilt goes from -0.65 to 0.85.
        Vec3 hand = origin.add(0.0, 1.1, 0.0).add(right.scale(0.65 - slash * 1.2)).add(forward.scale(0.48));
        scythe(builder, hand, forward, 0.83, -0.65 + slash * 1.5, envelope * 0.96F);
        if (age < 6.0F) {
            float gather = window(age, 0.0F, 9.0F, 3.0F);
            // acos(0.35) is about 1.213 rad, so the arc spans about 139° around forward and ends
            // where its direction has a 0.35 component along forward.
            arc(builder, origin, forward, right, 0.8, Math.acos(0.35), 0.08, 0.07, gather * 0.45F, VIOLET);
            return;
        }
        // The age is capped at 18, so the radius stops growing once the fade begins.
        double radius = WelveniaReaperCombat.crescentRadius(Math.min(age, 18.0F));
        double half = Math.acos(0.35);
        float sliceFade = 1.0F - WelveniaBossVfxMesh.ease((age - 18.0F) / 10.0F);
        arc(builder, origin, forward, right, radius, half, 0.85, 0.5384615384615384, sliceFade, SOUL);
        arc(builder, origin, forward, right, Math.max(0.4, radius - 0.33), half * 0.88, 0.76, 0.17,
                sliceFade * 0.46F, VIOLET);
        // Shards sit at the centres of five equal parts of the arc; index 0 sits at -half + 0.2
        // half.
        for (int index = 0; index < 5; index++) {
            double angle = -half + 2.0 * half * (index + 0.5) / 5.0;
            Vec3 point = origin.add(radial(forward, right, angle).scale(radius)).add(0.0, 0.83, 0.0);
            builder.shard(point, radial(forward, right, angle), 0.035, 0.24, IVORY, sliceFade * 0.7F);
        }
    }

    /**
     * Draws a ground circle: a wide ink ring under a thin soul ring, plus six outward-pointing
     * chevrons 60° apart at 90% of the radius.
     */
    private static void seal(
            WelveniaBossVfxMesh builder,
            Vec3 center,
            double radius,
            float age,
            float visible,
            int resolution
    ) {
        builder.mesh.ring(center.add(0.0, 0.055, 0.0), WelveniaBossVfxMesh.UP, radius, 0.055, 0.0, INK,
                visible * 0.92F, false, resolution);
        builder.mesh.ring(center.add(0.0, 0.065, 0.0), WelveniaBossVfxMesh.UP, radius, 0.022, 0.0, SOUL,
                visible * 0.85F, false, resolution);
        for (int index = 0; index < 6; index++) {
            double angle = index * Math.PI / 3.0;
            Vec3 outward = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            Vec3 tangent = WelveniaBossVfxMesh.side(outward);
            Vec3 base = center.add(outward.scale(radius * 0.9)).add(0.0, 0.075, 0.0);
            // Each chevron is two strokes meeting at the point 0.12 outward from base, with their
            // other ends 0.16 inward and 0.1 to either side.
            builder.stroke(base.subtract(outward.scale(0.16)).add(tangent.scale(0.1)),
                    base.add(outward.scale(0.12)), 0.018, VIOLET, visible * 0.8F);
            builder.stroke(base.add(outward.scale(0.12)), base.subtract(outward.scale(0.16)).subtract(tangent.scale(0.1)),
                    0.018, VIOLET, visible * 0.8F);
        }
    }

    /**
     * Sequence 2: sparks converge on a central crystal until age 18, then rings and shards erupt
     * out to a radius that depends on integrity.
     */
    private static void burst(
            WelveniaBossVfxMesh builder,
            float age,
            Vec3 origin,
            Vec3 forward,
            Vec3 right,
            int integrity
    ) {
        double radius = WelveniaReaperCombat.burstRadius(integrity);
        float convergence = WelveniaBossVfxMesh.ease(age / 18.0F);
        float aftermath = 1.0F - WelveniaBossVfxMesh.ease((age - 18.0F) / 22.0F);
        float circleVisibility = window(age, 0.0F, 34.0F, 5.0F);
        seal(builder, origin, radius, age, circleVisibility * 0.62F, 22);
        Vec3 center = origin.add(0.0, 1.0, 0.0);

        if (age < 18.0F) {
            // Integrity 1 gives 3 sparks; 5 or more reaches the cap of 7.
            int sparks = Math.min(7, integrity + 2);
            for (int index = 0; index < sparks; index++) {
                // Each spark is placed about 137.5° past the previous one, and the set turns
                // slowly as age grows.
                double angle = index * 2.399963 + age * 0.06;
                Vec3 outward = radial(forward, right, angle);
                // The orbit shrinks toward 0.16; at integrity 5 it starts at 1.8 + 0.65 + 0.16 =
                // 2.61.
                Vec3 orbit = center.add(outward.scale((1.0F - convergence) * (1.8 + integrity * 0.13) + 0.16));
                Vec3 aim = outward.scale(-1.0).add(0.0, 0.2, 0.0);
                builder.shard(orbit, aim, 0.09, 0.57, SOUL, 0.92F);
                builder.mesh.brightBeam(orbit, orbit.add(outward.scale(0.38)), 0.036, EDGE, 0.7F);
            }
            builder.mesh.crystal(center, WelveniaBossVfxMesh.UP, 0.13 + convergence * 0.14,
                    0.6 + convergence * 0.45, IVORY, window(age, 0.0F, 20.0F, 4.0F), false);
            // This ring faces forward rather than up, standing upright around the centre while it
            // narrows from 0.4 toward 0.2.
            builder.mesh.ring(center, forward, 0.4 - convergence * 0.2, 0.025, age * 0.07, VIOLET, 0.75F, false, 12);
            return;
        }

        // Everything below runs only from age 18 on, after the early return above.
        float eruption = WelveniaBossVfxMesh.ease((age - 18.0F) / 5.0F);
        builder.mesh.ring(origin.add(0.0, 0.32, 0.0), WelveniaBossVfxMesh.UP, radius, 0.052, 0.0, IVORY,
                (1.0F - WelveniaBossVfxMesh.ease((age - 18.0F) / 6.0F)) * 0.84F, false, 24);
        // The flash radius expands from 0.3 toward the full burst radius as eruption rises.
        double flash = 0.3 + (radius - 0.3) * eruption;
        builder.mesh.ring(origin.add(0.0, 0.22, 0.0), WelveniaBossVfxMesh.UP, flash, 0.07 * aftermath, 0.0, IVORY,
                aftermath * 0.85F, false, 24);
        builder.mesh.ring(origin.add(0.0, 0.44, 0.0), WelveniaBossVfxMesh.UP, Math.max(0.1, flash - 0.24),
                0.04 * aftermath, 0.0, VIOLET, aftermath * 0.65F, false, 20);
        for (int index = 0; index < 12; index++) {
            Vec3 outward = radial(forward, right, index * Math.PI / 6.0);
            // Drifting shards rise and fall back as eruption goes from 0 to 1, peaking 1.05 up at
            // its midpoint.
            Vec3 drift = origin.add(outward.scale(flash * 0.72)).add(0.0, 0.4 + Math.sin(eruption * Math.PI) * 0.65, 0.0);
            builder.shard(drift, outward.add(0.0, 0.4, 0.0), 0.11, 0.6 + 0.3 * (1.0F - eruption),
                    index % 2 == 0 ? SOUL : IVORY, aftermath * 0.92F);
            Vec3 cinder = origin.add(outward.scale(flash * 0.32)).add(0.0, 0.24, 0.0);
            // Three-point ribbon from an inner cinder to the drift point, raised at its middle and
            // turned edge-on by using the sideways normal.
            blade(builder, List.of(cinder, cinder.lerp(drift, 0.55).add(0.0, 0.13, 0.0), drift),
                    WelveniaBossVfxMesh.side(outward), 0.13, index % 2 == 0 ? SOUL : VIOLET, aftermath * 0.7F, false);
        }
    }

    /**
     * Sequence 3: a slowly rotating crown of three hooked blades around the target, with a ring
     * below and a diamond above.
     */
    private static void mark(WelveniaBossVfxMesh builder, float age, Vec3 focus, Vec3 forward, Vec3 right) {
        float visible = window(age, 0.0F, 180.0F, 8.0F);
        // Pulses alpha between 0.6 and 0.9.
        float throb = 0.75F + 0.15F * (float) Math.sin(age * 0.095);
        // The orbit tightens from 0.75 to 0.53 as the early ease completes.
        double orbit = 0.75 - WelveniaBossVfxMesh.ease(age / 8.0F) * 0.22;
        for (int index = 0; index < 3; index++) {
            // The three blades sit 120° apart and rotate together at 0.012 rad per age unit.
            Vec3 outward = radial(forward, right, age * 0.012 + index * Math.PI * 2.0 / 3.0);
            Vec3 tangent = WelveniaBossVfxMesh.side(outward);
            Vec3 anchor = focus.add(outward.scale(orbit));
            blade(builder, List.of(
                    anchor.add(0.0, 0.42, 0.0),
                    anchor.add(outward.scale(0.11)).add(0.0, 0.18, 0.0),
                    anchor.add(outward.scale(0.07)).add(0.0, -0.1, 0.0),
                    anchor.subtract(outward.scale(0.13)).add(0.0, -0.31, 0.0)
            ), tangent, 0.095, VIOLET, visible * throb, false);
            builder.shard(anchor.add(0.0, 0.47, 0.0), WelveniaBossVfxMesh.UP, 0.047, 0.21, IVORY, visible * 0.78F);
        }
        builder.mesh.ring(focus.add(0.0, -0.2, 0.0), WelveniaBossVfxMesh.UP, orbit, 0.017, age * 0.012, SOUL,
                visible * 0.66F, false, 15);
        // The diamond is four strokes through the points 0.22 up, 0.14 right, 0.12 down and 0.14
        // left of the summit.
        Vec3 summit = focus.add(0.0, 0.78, 0.0);
        builder.stroke(summit.add(0.0, 0.22, 0.0), summit.add(right.scale(0.14)), 0.026, IVORY, visible);
        builder.stroke(summit.add(right.scale(0.14)), summit.add(0.0, -0.12, 0.0), 0.026, SOUL, visible);
        builder.stroke(summit.add(0.0, -0.12, 0.0), summit.subtract(right.scale(0.14)), 0.026, SOUL, visible);
        builder.stroke(summit.subtract(right.scale(0.14)), summit.add(0.0, 0.22, 0.0), 0.026, IVORY, visible);
    }

    /**
     * Draws one floating figure: crystal head with a dark face plate and two ivory slits, a
     * tapering body, two wings with trailing ribbons, and a hooked blade held out to the right.
     */
    private static void spirit(
            WelveniaBossVfxMesh builder,
            Vec3 center,
            Vec3 forward,
            Vec3 right,
            float alpha,
            float age,
            int index
    ) {
        Vec3 head = center.add(0.0, 0.5, 0.0);
        builder.mesh.crystal(head, WelveniaBossVfxMesh.UP, 0.28, 0.7, VIOLET, alpha, false);
        builder.mesh.voxel(head.add(forward.scale(0.22)), forward, 0.31, 0.24, 0.045, INK, alpha, false);
        for (int side : new int[]{-1, 1}) {
            builder.mesh.brightVoxel(head.add(forward.scale(0.25)).add(right.scale(side * 0.085)),
                    forward, 0.065, 0.032, 0.018, IVORY, alpha);
        }
        // Tapers from 0.25 at center to 0.004 at a tail 0.4 behind and 0.48 below.
        builder.mesh.tube(List.of(
                center.add(0.0, 0.31, 0.0), center,
                center.subtract(forward.scale(0.4)).add(0.0, -0.48, 0.0)
        ), new double[]{0.22, 0.25, 0.004}, 5, SOUL, alpha * 0.88F, false);
        for (int side : new int[]{-1, 1}) {
            Vec3 wing = center.add(right.scale(side * 0.34)).add(forward.scale(0.12)).add(0.0, 0.18, 0.0);
            builder.stroke(center.add(0.0, 0.27, 0.0), wing, 0.075, VIOLET, alpha);
            builder.mesh.brightBeam(wing, wing.add(0.0, -0.07, 0.0), 0.055, IVORY, alpha * 0.8F);
            // The trailing ribbon's far point sways with age, and index offsets the phase so
            // figures move out of step.
            blade(builder, List.of(
                    center.add(right.scale(side * 0.13)),
                    center.subtract(forward.scale(0.35)).add(right.scale(side * 0.23)).add(0.0, -0.16, 0.0),
                    center.subtract(forward.scale(0.7 + 0.1 * Math.sin(age * 0.3 + index)))
                            .add(right.scale(side * 0.16)).add(0.0, -0.32, 0.0)
            ), WelveniaBossVfxMesh.UP, 0.16, VIOLET, alpha * 0.8F, false);
        }
        // Same point as the right-hand wing; the vertical stroke and hook below form the held
        // blade.
        Vec3 eye = center.add(right.scale(0.34)).add(forward.scale(0.12)).add(0.0, 0.18, 0.0);
        builder.stroke(eye.add(0.0, -0.28, 0.0), eye.add(0.0, 0.55, 0.0), 0.035, IVORY, alpha * 0.9F);
        blade(builder, List.of(
                eye.add(0.0, 0.55, 0.0), eye.add(right.scale(0.19)).add(0.0, 0.55, 0.0),
                eye.add(right.scale(0.3)).add(0.0, 0.37, 0.0), eye.add(right.scale(0.25)).add(0.0, 0.21, 0.0)
        ), forward, 0.085, IVORY, alpha, false);
    }

    private static void procession(WelveniaBossVfxMesh builder, float age, Vec3 origin, Vec3 forward, Vec3 right) {
        float visible = window(age, 0.0F, 43.0F, 6.0F);
        double lane = 2.3;
        // Each guide is a dark wide stroke with a thin violet one lifted 0.009 above it, 9 long
        // along forward.
        for (int side : new int[]{-1, 1}) {
            Vec3 start = origin.add(right.scale(side * lane)).add(0.0, 0.055, 0.0);
            builder.stroke(start, start.add(forward.scale(9.0)), 0.043, INK, visible * 0.6F);
            builder.stroke(start.add(0.0, 0.009, 0.0), start.add(forward.scale(9.0)).add(0.0, 0.009, 0.0),
                    0.017, VIOLET, visible * 0.7F);
        }
        for (int index = 0; index < 5; index++) {
            // Spirits enter at ages 8, 10, 12, 14 and 16, each visible from 5 before its entry to
            // 25 after.
            float enter = 8 + index * 2;
            float fade = window(age, enter - 5.0F, enter + 25.0F, 5.0F);
            // Uses the same cutoff as face, so spirits that would draw nothing are skipped before
            // any work.
            if (fade < 0.008F) {
                continue;
            }
            double travel = WelveniaReaperCombat.processionDistance(age, index);
            // Side offsets run from -1.6 to 1.6, inside the ±2.3 guides, with a small bob whose
            // phase varies per spirit.
            Vec3 spectre = origin.add(right.scale((index - 2) * 0.8)).add(forward.scale(travel))
                    .add(0.0, 0.8 + 0.065 * Math.sin(age * 0.24 + index), 0.0);
            spirit(builder, spectre, forward, right, fade * 0.88F, age, index);
            builder.mesh.ring(spectre.add(0.0, -0.76, 0.0), WelveniaBossVfxMesh.UP, 0.7, 0.014, 0.0, SOUL,
                    fade * 0.38F, false, 10);
        }
    }

    /**
     * Sequence 5: stars and a rising scythe gather until age 32, then the scythe circles once
     * around a 7-wide seal while its trail and souls spread outward.
     */
    private static void harvest(
            WelveniaBossVfxMesh builder,
            float age,
            Vec3 origin,
            Vec3 forward,
            Vec3 right,
            int integrity
    ) {
        double moonRadius = 7.0;
        float sickle = window(age, 0.0F, 35.0F, 6.0F);
        float sweep = window(age, 29.0F, 64.0F, 5.0F);
        seal(builder, origin, moonRadius, age, window(age, 0.0F, 55.0F, 6.0F) * 0.72F, 24);
        float emergence = WelveniaBossVfxMesh.ease(age / 32.0F);

        if (age < 32.0F) {
            for (int index = 0; index < 5; index++) {
                double angle = index * Math.PI * 2.0 / 5.0 + age * 0.035;
                Vec3 outward = radial(forward, right, angle);
                // Stars close in from 4.25 to 0.35 from the origin while rising from 0.5 to 1.35.
                Vec3 star = origin.add(outward.scale(3.9 * (1.0F - emergence) + 0.35))
                        .add(0.0, 0.5 + emergence * 0.85, 0.0);
                builder.shard(star, outward.scale(-1.0).add(0.0, 0.5, 0.0), 0.085, 0.55, SOUL, sickle * 0.8F);
                builder.stroke(star, star.add(outward.scale(0.4)), 0.025, VIOLET, sickle * 0.55F);
            }
            // The held scythe rises by 0.5 and its tilt goes from -0.8 to -0.5 while gathering.
            scythe(builder, origin.add(right.scale(0.5)).add(forward.scale(0.55)).add(0.0, 1.1 + emergence * 0.5, 0.0),
                    forward, 1.35, -0.8 + emergence * 0.3, sickle);
            return;
        }

        // cut drives the sweep over ages 32 to 42; scar then fades the scythe over ages 42 to 64.
        float cut = WelveniaBossVfxMesh.ease((age - 32.0F) / 10.0F);
        float scar = 1.0F - WelveniaBossVfxMesh.ease((age - 42.0F) / 22.0F);
        builder.mesh.ring(origin.add(0.0, 0.38, 0.0), WelveniaBossVfxMesh.UP, moonRadius, 0.065, 0.0, IVORY,
                (1.0F - WelveniaBossVfxMesh.ease((age - 32.0F) / 8.0F)) * 0.88F, false, 24);
        // As cut goes from 0 to 1 the direction turns one full revolution, starting 0.5 rad away
        // from forward.
        Vec3 cutDirection = radial(forward, right, -0.5 + cut * Math.PI * 2.0);
        Vec3 cutSide = WelveniaBossVfxMesh.side(cutDirection);
        Vec3 cutOrigin = origin.add(cutDirection.scale(1.05)).add(0.0, 1.4, 0.0);
        scythe(builder, cutOrigin, cutDirection, 1.35, 0.45 + cut, scar);

        // The trail radius grows from 1.26 (0.18 of 7) to the full 7.
        double trailRadius = moonRadius * (0.18 + 0.82 * cut);
        arc(builder, origin, cutDirection, cutSide, trailRadius, 1.2, 0.7, 0.45, sweep * 0.78F, SOUL);
        arc(builder, origin, cutDirection, cutSide, Math.max(0.3, trailRadius - 0.38), 0.95, 0.53, 0.21, sweep * 0.44F, VIOLET);
        for (int index = 0; index < 8; index++) {
            Vec3 harvestRay = radial(forward, right, index * Math.PI / 4.0 + 0.2);
            // Eight souls, 45° apart and offset by 0.2 rad, move from 1.75 to 6.3 out and arc up
            // by 0.5 at mid-cut, while their tilt moves from 0.6 to -0.4.
            Vec3 soul = origin.add(harvestRay.scale(moonRadius * (0.25 + 0.65 * cut)))
                    .add(0.0, 0.35 + Math.sin(cut * Math.PI) * 0.5, 0.0);
            builder.shard(soul, harvestRay.add(0.0, 0.6 - cut, 0.0), 0.085, 0.55,
                    index % 2 == 0 ? IVORY : VIOLET, sweep * 0.7F);
        }
    }
}
