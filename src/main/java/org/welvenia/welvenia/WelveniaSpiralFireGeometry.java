/*
 * Builds the quad meshes for a spiral fire effect in three forms: a flying projectile, a cast
 * animation and an impact burst. Each entry point samples points along paths and passes them to
 * flame, which sweeps an eight-sided ring along each path into a tube of quads made by face. It
 * then adds small glowing particles through a WelveniaVolumeMesh and returns one unmodifiable list
 * holding both. face shades every quad by how its normal meets the fixed LIGHT direction and packs
 * opacity and colour into one ARGB int. Nothing is stored between calls: time or age drive all
 * animation, and coordinates are relative to the origin.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

final class WelveniaSpiralFireGeometry {
    static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * Normalized so that its dot product with a unit normal lies in [-1, 1].
     */
    static final Vec3 LIGHT = new Vec3(-0.3, 0.75, -0.55).normalize();
    static final int WHITE = 0xFFF2C0;
    static final int YELLOW = 0xFFE06A;
    static final int AMBER = 0xFFAD22;
    static final int ORANGE = 0xFF710C;
    static final int RED = 0xEF3910;

    /**
     * Maps local coordinates to a vector: x along axis, y along side and z along up, with no
     * origin added.
     */
    static Vec3 point(Vec3 axis, Vec3 side, Vec3 up, double x, double y, double z) {
        return axis.scale(x).add(side.scale(y)).add(up.scale(z));
    }

    static void face(List<WelveniaVolumeMesh.Face> out, Vec3 a, Vec3 b, Vec3 c, Vec3 d, Vec3 outward, int color, double opacity, boolean residual) {
        // An opacity below one step of 8-bit alpha would pack to alpha 0, so such faces are
        // skipped.
        if (opacity < (1 / 255.0)) return;
        // If the edge-cross normal points against the outward hint, swapping b and d reverses the
        // winding so the quad faces outward, and the normal is flipped to match.
        Vec3 normal = b.subtract(a).cross(c.subtract(a)).normalize();
        if (normal.dot(outward) < 0) {
            Vec3 swap = b;
            b = d;
            d = swap;
            normal = normal.scale(-1);
        }
        // Shade stays within 0.90 to 1.00, so faces turned away from the light keep 90%
        // brightness; a 255 channel with a light dot of 0.5 becomes 242.
        double shade = 0.90 + 0.10 * Math.max(0, normal.dot(LIGHT));
        // For example, opacity .78 gives 198 (198.9 truncated) in the top byte.
        int alpha = (int) (Math.clamp(opacity, 0, 1) * 255) << 24;
        // Each channel is scaled on its own and repacked; shade never exceeds 1, so no channel
        // overflows into its neighbour.
        int rgb = (int) ((color >> 16 & 255) * shade) << 16
                | (int) ((color >> 8 & 255) * shade) << 8
                | (int) ((color & 255) * shade);
        out.add(new WelveniaVolumeMesh.Face(List.of(a, b, c, d), alpha | rgb, residual));
    }

    /**
     * Needs at least two points, because the tangents and the end caps read a neighbour of each
     * end, and radius must have one entry per point. Each end cap is four quads, each made of the
     * end point and three consecutive ring vertices. A cap faces away from the neighbouring point.
     */
    static void flame(List<WelveniaVolumeMesh.Face> out, List<Vec3> points, double[] radius, int[] color,
                              double opacity, boolean residual, double pointBias) {
        Vec3[][] ring = new Vec3[points.size()][8];
        for (int i = 0; i < points.size(); i++) {
            // The tangent is a central difference between neighbours and becomes one-sided at the
            // two ends.
            Vec3 tangent = points.get(Math.min(i + 1, points.size() - 1)).subtract(points.get(Math.max(0, i - 1))).normalize();
            Vec3 side = tangent.cross(UP);
            // When the tangent is nearly vertical, its cross with UP is close to zero, so the x
            // axis stands in as side.
            side = side.lengthSqr() < .01 ? new Vec3(1, 0, 0) : side.normalize();
            Vec3 lift = tangent.cross(side).normalize();
            for (int j = 0; j < 8; j++) {
                double angle = j * Math.PI * 2 / 8;
                // The ring is an ellipse: full radius along side and radius times pointBias along
                // lift, so .16 gives a flat ribbon and .80 a nearly round tube.
                ring[i][j] = points.get(i).add(side.scale(Math.cos(angle) * radius[i])).add(lift.scale(Math.sin(angle) * radius[i] * pointBias));
            }
        }
        // Segment i takes color[i], clamped to the last entry. The capsule's 3 segments therefore
        // use its 3 colours, and shorter arrays repeat their last colour.
        for (int i = 0; i < points.size() - 1; i++) for (int j = 0; j < 8; j++) {
            int next = (j + 1) % 8;
            // The outward hint runs from the segment's midpoint on the path to the quad centre, so
            // face turns every side quad away from the tube's core.
            Vec3 origin = points.get(i).add(points.get(i + 1)).scale(.5);
            Vec3 centre = ring[i][j].add(ring[i + 1][j]).add(ring[i + 1][next]).add(ring[i][next]).scale(.25);
            face(out, ring[i][j], ring[i + 1][j], ring[i + 1][next], ring[i][next],
                    centre.subtract(origin), color[Math.min(i, color.length - 1)], opacity, residual);
        }
        // End caps, built as fans of quads around the first and last point.
        for (int end : new int[]{0, points.size() - 1}) for (int j = 0; j < 8; j += 2) face(out,
                points.get(end), ring[end][j], ring[end][(j + 1) % 8], ring[end][(j + 2) % 8],
                points.get(end).subtract(points.get(end == 0 ? 1 : end - 1)), color[Math.min(end, color.length - 1)], opacity, residual);
    }

    /**
     * Fractional part in [0, 1), also for negatives: -0.25 gives 0.75.
     */
    static double unit(double value) {
        return value - Math.floor(value);
    }

    /**
     * Each particle's life cycles from 0 to 1 as time grows by about 18.2 units. Per-index offsets
     * spread the phases, and angle steps of about 2.4 rad spread the particles around the axis.
     */
    static void embers(WelveniaVolumeMesh out, Vec3 axis, Vec3 side, Vec3 up, float time,
                               int count, double reach, double width) {
        for (int i = 0; i < count; i++) {
            double life = unit(time * .055 + i * .6180339887);
            double angle = i * 2.399963;
            // As life grows, a particle moves from .36 to .36 + reach behind the origin along
            // axis, its spread widens by a factor of (.30 + life), and it rises by life² × .17.
            Vec3 position = point(axis, side, up, -.36 - life * reach,
                    Math.cos(angle) * (width * (.30 + life)),
                    Math.sin(angle) * width * .75 * (.30 + life) + life * life * .17);
            // Base sizes are .018, .027 and .036 by i % 3, shrinking to 45% at the end of life.
            double size = (.018 + .009 * (i % 3)) * (1 - .55 * life);
            // Yellow for the first 30% of life, then orange; alpha falls linearly from .78 to 0.
            out.brightVoxel(position, axis, size, size, size * (1.4 + i % 3),
                    life < .3 ? YELLOW : ORANGE, (float) (.78 * (1 - life)));
        }
    }

    static List<WelveniaVolumeMesh.Face> projectile(Vec3 direction, float time) {
        // A zero-length direction falls back to +z; side and up then complete an orthonormal frame
        // with axis pointing forward.
        Vec3 axis = direction.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : direction.normalize();
        Vec3 side = axis.cross(UP);
        side = side.lengthSqr() < .01 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(axis).normalize();
        List<WelveniaVolumeMesh.Face> solid = new ArrayList<>();
        WelveniaVolumeMesh light = new WelveniaVolumeMesh();
        List<Vec3> capsule = new ArrayList<>();
        // The capsule runs from the tip at .29 forward, through its widest ring at .18, to a thin
        // tail at -.45.
        capsule.add(point(axis, side, up, .29, 0, 0));
        capsule.add(point(axis, side, up, .18, 0, 0));
        capsule.add(point(axis, side, up, -.05, 0, 0));
        capsule.add(point(axis, side, up, -.45, .02, .02));
        flame(solid, capsule, new double[]{.040, .150, .120, .008}, new int[]{WHITE, YELLOW, AMBER}, 1, false, .80);
        // The two helices are offset by π. Each spans from .13 to -1.42 along axis and turns by
        // -.29 rad per time unit. Its orbit radius bulges from .08 at the ends to .21 mid-length.
        for (int helix = 0; helix < 2; helix++) {
            List<Vec3> y = new ArrayList<>();
            List<Vec3> b = new ArrayList<>();
            double[] ry = new double[10];
            double[] rb = new double[10];
            int[] colour = new int[10];
            for (int i = 0; i < 10; i++) {
                double t = i / 9.0;
                double angle = helix * Math.PI + t * 5.4 - time * .29;
                double radius = .080 + Math.sin(t * Math.PI) * .130;
                Vec3 p = point(axis, side, up, .13 - t * 1.55, Math.cos(angle) * radius, Math.sin(angle) * radius + t * t * .07);
                y.add(p);
                // A thinner core tube at 22% of the radius, lifted .008 along up, with its own
                // brighter colour ramp.
                b.add(p.add(up.scale(.008)));
                ry[i] = .008 + .087 * Math.sin(t * Math.PI);
                rb[i] = ry[i] * .22;
                // With t = i/9, indices 0 to 2 are yellow, 3 to 5 orange and 6 to 9 red.
                colour[i] = t < .26 ? YELLOW : t < .62 ? ORANGE : RED;
            }
            flame(solid, y, ry, colour, .78, false, .16);
            flame(solid, b, rb, new int[]{WHITE, WHITE, YELLOW, YELLOW, AMBER, AMBER, ORANGE, ORANGE, RED, RED}, .90, false, .16);
        }
        embers(light, axis, side, up, time, 20, 1.8, .19);
        solid.addAll(light.faces());
        return List.copyOf(solid);
    }

    /**
     * Returns nothing outside [0, duration). charge ramps from 0 to 1 over the first 5 age units,
     * widening and raising the helices. life fades over the last 6: with duration 20 and age 17,
     * life is .5 and opacity halves.
     */
    static List<WelveniaVolumeMesh.Face> cast(float age, float duration, float scale) {
        if (age < 0 || duration <= 0 || age >= duration) return List.of();
        double s = Math.clamp(scale, .08, 12);
        double charge = Math.clamp(age / 5.0, 0, 1);
        double life = Math.clamp((duration - age) / 6.0, 0, 1);
        List<WelveniaVolumeMesh.Face> solid = new ArrayList<>();
        WelveniaVolumeMesh light = new WelveniaVolumeMesh();
        for (int helix = 0; helix < 2; helix++) {
            List<Vec3> y = new ArrayList<>();
            List<Vec3> b = new ArrayList<>();
            double[] ry = new double[11];
            double[] rb = new double[11];
            int[] colour = new int[11];
            for (int i = 0; i < 11; i++) {
                double t = i / 10.0;
                // The helices wind upward around the vertical axis, from y .14 to between .44 and
                // .89 depending on charge, and narrow by 25% toward the top.
                double angle = helix * Math.PI + t * 4.5 - age * .26;
                double radius = s * (.28 + .31 * charge) * (1 - t * .25);
                Vec3 p = new Vec3(Math.cos(angle) * radius, .14 + t * (.30 + .45 * charge), Math.sin(angle) * radius);
                y.add(p);
                b.add(p.add(0, .006, 0));
                ry[i] = (.012 + .046 * Math.sin(t * Math.PI)) * (.45 + .55 * charge);
                rb[i] = ry[i] * .24;
                colour[i] = t < .30 ? YELLOW : t < .70 ? ORANGE : RED;
            }
            flame(solid, y, ry, colour, .78 * life, false, .18);
            flame(solid, b, rb, new int[]{WHITE, WHITE, YELLOW, YELLOW, AMBER, AMBER, ORANGE, ORANGE, RED, RED, RED}, .86 * life, false, .18);
        }
        // Ten sparks rise from y .18 to .90 over their cycle while orbiting; their alpha scales
        // with life as well as with their own age.
        for (int i = 0; i < 10; i++) {
            double life2 = unit(age * .055 + i * .618);
            double angle = i * 2.399 - age * .16;
            double radius = s * (.24 + .25 * life2);
            Vec3 p = new Vec3(Math.cos(angle) * radius, .18 + life2 * .72, Math.sin(angle) * radius);
            double size = .024 * (1 - life2 * .55);
            light.emissiveBox(p, size, size * 1.4, size, life2 < .40 ? YELLOW : ORANGE, (float) (.65 * life * (1 - life2 * .65)));
        }
        solid.addAll(light.faces());
        return List.copyOf(solid);
    }

    static List<WelveniaVolumeMesh.Face> impact(float age, float duration, float scale) {
        if (age < 0 || duration <= 0 || age >= duration) return List.of();
        // life is normalized progress. The radius eases out cubically from .12s to s: at life .5
        // it is s × (.12 + .88 × .875), about .89s.
        double life = Math.clamp(age / duration, 0, 1);
        double s = Math.clamp(scale, .08, 12);
        // fade drops opacity to zero over the last 7 age units.
        double fade = Math.clamp((duration - age) / 7.0, 0, 1);
        double radius = s * (.12 + .88 * (1 - Math.pow(1 - life, 3)));
        List<WelveniaVolumeMesh.Face> solid = new ArrayList<>();
        WelveniaVolumeMesh light = new WelveniaVolumeMesh();
        for (int helix = 0; helix < 2; helix++) {
            List<Vec3> y = new ArrayList<>();
            List<Vec3> b = new ArrayList<>();
            double[] ry = new double[14];
            double[] rb = new double[14];
            int[] colour = new int[14];
            for (int i = 0; i < 14; i++) {
                double t = i / 13.0;
                // The helices spiral outward across 20% to 92% of radius. Their arch height is
                // sin(tπ) × sin(lifeπ), so they peak mid-life; the second helix sits .05 higher.
                double angle = helix * Math.PI + t * 5.5 + age * .095;
                double r = radius * (.20 + .72 * t);
                Vec3 p = new Vec3(Math.cos(angle) * r,
                        .12 + Math.sin(t * Math.PI) * Math.sin(life * Math.PI) * s * .16 + helix * .05,
                        Math.sin(angle) * r);
                y.add(p);
                b.add(p.add(0, .008, 0));
                // The tube tapers to a .008 floor at both ends and its body thins to 40% by the
                // end of life.
                ry[i] = (.028 + s * .013) * Math.sin(t * Math.PI) * (1 - life * .60) + .008;
                rb[i] = ry[i] * .23;
                colour[i] = t < .20 ? YELLOW : t < .55 ? AMBER : t < .80 ? ORANGE : RED;
            }
            flame(solid, y, ry, colour, .88 * fade, false, .18);
            flame(solid, b, rb, new int[]{WHITE, WHITE, YELLOW, YELLOW, YELLOW, AMBER, AMBER, ORANGE, ORANGE, ORANGE, RED, RED, RED, RED}, .85 * fade, false, .18);
        }
        // A central column appears for the first 9 age units. Its middle radius shrinks linearly
        // to zero at age 9, and its top rises from .25 to .25 + .24s over the first 6 units, then
        // holds.
        if (age < 9) {
            double embers = 1 - age / 9.0;
            double glow = .25 + Math.sin(Math.min(1, age / 6.0) * Math.PI / 2) * s * .24;
            flame(solid, List.of(new Vec3(0, .10, 0), new Vec3(0, .25, 0), new Vec3(.025, glow, 0)),
                    new double[]{.025, (.05 + s * .035) * embers, .004}, new int[]{WHITE, YELLOW, ORANGE}, .92 * fade, false, .90);
        }
        // Eighteen sparks fly outward at four different rates and arc up and down over the
        // effect's life.
        for (int i = 0; i < 18; i++) {
            double angle = i * 2.399;
            double travel = s * (.15 + life * (.45 + i % 4 * .10));
            Vec3 p = new Vec3(Math.cos(angle) * travel, .15 + Math.sin(life * Math.PI) * s * (.12 + i % 3 * .055), Math.sin(angle) * travel);
            double size = (.018 + i % 3 * .012) * (1 - life * .65);
            light.brightVoxel(p, new Vec3(Math.cos(angle), .35, Math.sin(angle)), size, size, size * (1.2 + i % 2),
                    life < .30 ? YELLOW : ORANGE, (float) (.82 * fade * (1 - life * .50)));
        }
        solid.addAll(light.faces());
        return List.copyOf(solid);
    }

    private WelveniaSpiralFireGeometry() { }
}
