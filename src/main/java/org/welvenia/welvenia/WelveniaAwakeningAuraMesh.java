/*
 * Turns an aura cue into translucent colored quads that lie just above the floor around the cue's
 * origin, laid out in forward/side offsets. mesh checks the cue and builds one instance that holds
 * the unit direction, the age fraction and a palette. It then calls one shape builder: a disc
 * clipped to a band for shapes 1–2, a ring for 3–4, or a rectangle with trim for 5–7. Every
 * builder reaches flat through strip or sector, and flat calls at and add, which rotate points
 * into world orientation and append to the shared faces list. mesh returns a copy of that list.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Render-only awakening aura meshes. Coordinates are given as forward/side offsets and are
 * rotated by the cue's normalized horizontal direction ({@code dx}, {@code dz}).
 */
final class WelveniaAwakeningAuraMesh {
    static final int ROSE_FILL = 0x8D274F;
    static final int MOON_FILL = 0x40559B;
    static final int GOLD_FILL = 0x9D5B20;
    /**
     * Base height of every layer; each overlay adds a few hundredths to it, so stacked fill,
     * shadow, ink and highlight layers sit at distinct heights.
     */
    private static final double FLOOR = 0.075;
    /**
     * Filled in draw order by add and capped at 640 faces, so if the cap is reached the later
     * layers (rims, highlights, barbs) are the ones dropped.
     */
    private final ArrayList<WelveniaVolumeMesh.Face> faces = new ArrayList<>();
    private final double dx;
    private final double dz;
    private final double t;
    private final double opacity;
    private final double beat;
    private final boolean hit;
    /**
     * Four tones picked in the constructor from the shape: fill for the body, shadow under each
     * rim, ink for the middle band and light for the top highlight.
     */
    private final int fill, shadow, ink, light;

    private WelveniaAwakeningAuraMesh(int shape, boolean impact, double t, double dx, double dz) {
        this.dx = dx;
        this.dz = dz;
        this.hit = impact;
        this.t = t;
        // Impact cues fade with age, clamped to [0.08, 1]: t = 0 gives 1.5, clamped to 1; t = 0.5
        // gives 0.75; t = 1 gives 0, raised to 0.08.
        this.opacity = impact ? Math.min(1, Math.max(0.08, (1 - t) * 1.5)) : 1;
        // Impact cues swell and then fall: t = 0 gives sin(0.1π) ≈ 0.31, t ≈ 0.44 gives the peak
        // of 1, and t = 1 gives 0. Other cues grow as t².
        this.beat = impact ? Math.sin(Math.PI * Math.min(1, 0.1 + 0.9 * t)) : t * t;
        // Shapes 1–2 take the rose palette, 3–4 the moon palette and any other shape the gold
        // palette.
        boolean wrath = shape == 1 || shape == 2, pride = shape == 3 || shape == 4;
        fill = wrath ? ROSE_FILL : pride ? MOON_FILL : GOLD_FILL;
        shadow = wrath ? 0x33112F : pride ? 0x182643 : 0x392120;
        ink = wrath ? 0xEF4B8F : pride ? 0x779FF1 : 0xF2A83F;
        light = wrath ? 0xFFB8D6 : pride ? 0xAFF5F0 : 0xFFF0AF;
    }

    /** Build the colored mesh for a cue at the given age; invalid cues yield no faces. */
    static List<WelveniaVolumeMesh.Face> mesh(WelveniaAwakeningAura.Cue cue, float age) {
        // A cue is rejected unless age lies in [0, duration), duration is at least 1 and shape is
        // 1 through 7.
        if (cue == null
                || !Float.isFinite(age)
                || age < 0
                || cue.duration() < 1
                || age >= cue.duration()
                || cue.shape() < 1
                || cue.shape() > 7) return List.of();
        double length = Math.hypot(cue.dx(), cue.dz());
        double a = cue.a();
        double b = cue.b();
        // The direction must be at least 0.01 long so it can be normalized, a must lie in [0, 32]
        // and b in (0, 16].
        if (!Double.isFinite(length) || length < .01 || !Double.isFinite(a) || !Double.isFinite(b)
                || a < 0 || a > 32 || b <= 0 || b > 16) return List.of();
        double t = Math.min(1f, age / (float) cue.duration());
        // Dividing by the length gives a unit direction; for example (3, 4) becomes (0.6, 0.8).
        // This keeps at a pure rotation with no scaling.
        var mesh = new WelveniaAwakeningAuraMesh(cue.shape(), cue.impact(), t, cue.dx() / length, cue.dz() / length);
        // Each builder also needs its own relation between a and b: a rose needs radius a ≥
        // half-band b, a ring needs outer b > inner a, and a rectangle needs a nonzero half-length
        // a. If that check fails, the result is empty.
        switch (cue.shape()) {
            case 1, 2 -> { if (a >= b) mesh.rose(a, b); }
            case 3, 4 -> { if (b > a) mesh.moon(a, b); }
            case 5, 6, 7 -> { if (a > 0) mesh.contract(cue.shape(), a, b); }
            default -> {}
        }
        return List.copyOf(mesh.faces);
    }

    /**
     * Rotates local (forward, side) by the unit direction. With (dx, dz) = (0, 1), forward 2 and
     * side 1 map to x = −1, z = 2. The determinant is dx² + dz² = 1, so winding is preserved.
     */
    private Vec3 at(double forward, double side, double y) {
        return new Vec3(dx * forward - dz * side, y, dz * forward + dx * side);
    }

    private void add(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, int rgb, double alpha, boolean emissive) {
        // Alpha is scaled by opacity and truncated to a byte. For example, 0.5 × 0.75 × 255 =
        // 95.6, which gives 95. A result of 0 adds no face.
        int a = (int) Math.max(0, Math.min(255, 255 * alpha * opacity));
        if (a == 0 || faces.size() >= 640) return;
        faces.add(new WelveniaVolumeMesh.Face(List.of(p0, p1, p2, p3), a << 24 | rgb, emissive));
    }

    /** Emit a horizontal quad at height y, wound so that it faces upward. */
    private void flat(double p0x, double p0z, double p1x, double p1z, double p2x, double p2z,
                      double p3x, double p3z, double y, int rgb, double alpha, boolean emissive) {
        // Sign of the 2D cross product of p0→p1 and p0→p2. The test can be done in local
        // coordinates because at preserves orientation.
        double area = (p1x - p0x) * (p2z - p0z) - (p1z - p0z) * (p2x - p0x);
        if (area > 0) add(at(p0x, p0z, y), at(p3x, p3z, y), at(p2x, p2z, y), at(p1x, p1z, y), rgb, alpha, emissive);
        else add(at(p0x, p0z, y), at(p1x, p1z, y), at(p2x, p2z, y), at(p3x, p3z, y), rgb, alpha, emissive);
    }

    private void strip(double x1, double z1, double x2, double z2, double w, double y,
                       int rgb, double alpha, boolean emissive) {
        double len = Math.hypot(x2 - x1, z2 - z1);
        if (len < .00001) return;
        // Half-width offset perpendicular to the segment. From (0, 0) to (2, 0) with w = 0.1, px =
        // 0 and pz = 0.05, so the quad spans side −0.05 to 0.05.
        double px = -(z2 - z1) / len * w * .5, pz = (x2 - x1) / len * w * .5;
        flat(x1 + px, z1 + pz, x2 + px, z2 + pz, x2 - px, z2 - pz, x1 - px, z1 - pz, y, rgb, alpha, emissive);
    }

    /**
     * Non-impact alphas ramp with age; at t = 0.5 they are 0.37 for fill, 0.83 for rim and 0.655
     * for brighter. Impact cues use fixed values.
     */
    private double fillAlpha() { return hit ? .53 : .31 + .12 * t; }
    private double rimAlpha() { return hit ? .94 : .75 + .16 * t; }
    private double brighter() { return hit ? .88 : .48 + .35 * t; }

    /**
     * Here dx and dz are the barb's own local direction and shadow the fields, while at still
     * rotates by the cue direction. Each add repeats its last vertex, so every quad is a triangle.
     * Four of them form a low spike with a raised ridge at 46% and a tip lifted by lift.
     */
    private void barb(double x0, double z0, double dx, double dz, double width, double lift) {
        double len = Math.hypot(dx, dz);
        if (len < .001) return;
        double px = -dz / len * width, pz = dx / len * width;
        Vec3 root = at(x0, z0, FLOOR + .06), left = at(x0 + dx * .4 + px, z0 + dz * .4 + pz, FLOOR + .055);
        Vec3 right = at(x0 + dx * .4 - px, z0 + dz * .4 - pz, FLOOR + .055);
        Vec3 tip = at(x0 + dx, z0 + dz, FLOOR + .065 + lift);
        Vec3 ridge = at(x0 + dx * .46, z0 + dz * .46, FLOOR + .085 + lift * .55);
        add(root, ridge, left, left, shadow, .97, false);
        add(left, ridge, tip, tip, ink, .9, false);
        add(root, right, ridge, ridge, ink, .9, false);
        add(right, tip, ridge, ridge, light, brighter(), false);
    }

    /**
     * Half-chord of a circle of radius r at offset s; r = 5, s = 3 gives 4. Past the circle the
     * result is 0.
     */
    private static double end(double r, double s) { return Math.sqrt(Math.max(0, r * r - s * s)); }

    /**
     * Disc of radius r clipped to |side| ≤ h. It is cut into 8 bands across side, and each band
     * into 6 columns spanning ±end(r, z) along forward. Curved rims run along each band's two
     * ends.
     */
    private void rose(double r, double h) {
        int slices = 8, pairs = 6;
        for (int s = 0; s < slices; s++) {
            double z0 = -h + 2 * h * s / slices, z1 = -h + 2 * h * (s + 1) / slices;
            double x0 = end(r, z0), x1 = end(r, z1);
            for (int p = 0; p < pairs; p++) {
                double u0 = 2 * p / (double) pairs - 1, u1 = 2 * (p + 1) / (double) pairs - 1;
                flat(u0 * x0, z0, u1 * x0, z0, u1 * x1, z1, u0 * x1, z1, FLOOR, fill, fillAlpha(), false);
            }
            for (int side : new int[]{-1, 1}) {
                // The rim band is 3% of the radius but at most 0.18; r = 4 gives 0.12.
                double p0 = side * x0, p1 = side * x1, width = Math.min(.18, r * .03);
                flat(p0, z0, p1, z1, p1 - side * width, z1, p0 - side * width, z0,
                        FLOOR + .009, shadow, .94, false);
                strip(p0 - side * width * .49, z0, p1 - side * width * .49, z1, .057,
                        FLOOR + .033, light, rimAlpha(), false);
            }
        }
        // Forward half-length of the straight edges at side ±h. It stays real because mesh only
        // calls rose when r ≥ h.
        double top = end(r, h);
        for (int side : new int[]{-1, 1}) {
            double z = side * h;
            for (int s = 0; s < 8; s++) {
                double a = -top + 2 * top * s / 8, b = -top + 2 * top * (s + 1) / 8;
                flat(a, z, b, z, b, z - side * .22, a, z - side * .22,
                        FLOOR + .012, shadow, .96, false);
                strip(a, z - side * .097, b, z - side * .097, .093, FLOOR + .025, ink, .99, false);
                strip(a, z - side * .096, b, z - side * .096, .038, FLOOR + .04, light, brighter(), true);
            }
            // Five barbs per straight edge, centered 2.63 apart and nudged 0.32 along forward.
            // Each leans along forward and points 0.36 back toward the middle.
            for (int p = 0; p < 5; p++) {
                barb((p - 2) * 2.63 + (side < 0 ? .32 : -.32), z - side * .23,
                        side * .7, -side * .36, .12, (hit ? .29 : .13) + beat * (hit ? .5 : .19));
            }
        }
    }

    private static double cosOf(double a) { return Math.cos(a); }

    private static double sinOf(double a) { return Math.sin(a); }
    private void sector(double inner, double outer, double a0, double a1, double y,
                        int rgb, double alpha, boolean emissive) {
        flat(inner * cosOf(a0), inner * sinOf(a0), outer * cosOf(a0), outer * sinOf(a0),
                outer * cosOf(a1), outer * sinOf(a1), inner * cosOf(a1), inner * sinOf(a1),
                y, rgb, alpha, emissive);
    }

    private void moon(double inner, double outer) {
        // The rim band is a quarter of the ring's thickness but at most 0.26; inner 2 and outer 5
        // give 0.26.
        double width = Math.min(.26, (outer - inner) * .25);
        int segments = 64;
        for (int s = 0; s < segments; s++) {
            double a0 = 2 * Math.PI * s / segments, a1 = 2 * Math.PI * (s + 1) / segments;
            sector(inner, outer, a0, a1, FLOOR, fill, fillAlpha(), false);
            sector(outer - width, outer, a0, a1, FLOOR + .011, shadow, .96, false);
            sector(outer - width * .74, outer - width * .25, a0, a1, FLOOR + .028, ink, .98, false);
            sector(outer - width * .6, outer - width * .39, a0, a1, FLOOR + .041, light, rimAlpha(), true);
            // Inner rim layers are drawn only when the ring has a hole.
            if (inner > .001) {
                sector(inner, inner + width, a0, a1, FLOOR + .013, shadow, .97, false);
                sector(inner + width * .15, inner + width * .76, a0, a1, FLOOR + .029, ink, .98, false);
                sector(inner + width * .3, inner + width * .53, a0, a1, FLOOR + .042, light, rimAlpha(), true);
            }
        }
        // Barbs sit just inside the outer rim and point toward the center. Every third one reaches
        // 0.64 instead of 0.4, so 12 barbs include 4 long ones and 8 barbs include 3.
        int barbs = inner > 0 ? 12 : 8;
        double radius = outer - width - .08;
        for (int k = 0; k < barbs; k++) {
            double a = 2 * Math.PI * k / barbs, reach = k % 3 == 0 ? .64 : .4;
            barb(radius * cosOf(a), radius * sinOf(a), -reach * cosOf(a), -reach * sinOf(a),
                    .09, (hit ? .2 : .085) + beat * .18);
        }
    }

    private void rect(double halfForward, double halfSide, double y, int rgb, double alpha) {
        // Splits the length into columns at most 5 wide; halfForward 6 gives ceil(2.4) = 3 columns
        // of width 4.
        int columns = Math.max(1, (int) Math.ceil(halfForward / 2.5));
        for (int x = 0; x < columns; x++) {
            double x0 = -halfForward + 2 * halfForward * x / columns;
            double x1 = -halfForward + 2 * halfForward * (x + 1) / columns;
            flat(x0, -halfSide, x1, -halfSide, x1, halfSide, x0, halfSide, y, rgb, alpha, false);
        }
    }

    private void rectRim(double halfForward, double halfSide, double inset, double width,
                         double y, int rgb, double alpha, boolean emissive) {
        // Inset half-extents of the rim. Long edges run the full −f..f, and short edges stop width
        // short of each end so the corners are not drawn twice.
        double f = halfForward - inset, s = halfSide - inset;
        for (int signSide : new int[]{-1, 1}) {
            double side = signSide * (s - width * .5), fore = signSide * (f - width * .5);
            int columns = Math.max(1, (int) Math.ceil(f / 2.5));
            for (int x = 0; x < columns; x++) {
                double x0 = -f + 2 * f * x / columns, x1 = -f + 2 * f * (x + 1) / columns;
                strip(x0, side, x1, side, width, y, rgb, alpha, emissive);
            }
            strip(fore, -s + width, fore, s - width, width, y, rgb, alpha, emissive);
        }
    }

    /**
     * forward and side are half-extents. All three shapes share the filled body and the three
     * nested rims, and then add their own trim.
     */
    private void contract(int shape, double forward, double side) {
        rect(forward, side, FLOOR, fill, fillAlpha());
        rectRim(forward, side, 0, .22, FLOOR + .013, shadow, .98, false);
        rectRim(forward, side, .055, .115, FLOOR + .025, ink, .94, false);
        rectRim(forward, side, .091, .044, FLOOR + .04, light, brighter(), true);
        if (shape == 5) {
            // Four L-shaped corner brackets, each two 0.57-long strips starting 0.37/0.39 inside
            // the corner.
            for (int fx : new int[]{-1, 1}) for (int sz : new int[]{-1, 1}) {
                strip(fx * (forward - .37), sz * (side - .39), fx * (forward - .94), sz * (side - .39),
                        .08, FLOOR + .028, light, .81, false);
                strip(fx * (forward - .37), sz * (side - .39), fx * (forward - .37), sz * (side - .94),
                        .08, FLOOR + .028, light, .81, false);
            }
            // A square with its corners on the axes at 49% of the shorter half-extent, drawn as a
            // thick shadow pass under a thin highlight.
            double r = Math.min(forward, side) * .49;
            for (int s = 0; s < 4; s++) {
                double a0 = 2 * Math.PI * s / 4, a1 = 2 * Math.PI * (s + 1) / 4;
                strip(cosOf(a0) * r, sinOf(a0) * r, cosOf(a1) * r, sinOf(a1) * r,
                        .175, FLOOR + .042, shadow, .95, false);
                strip(cosOf(a0) * r, sinOf(a0) * r, cosOf(a1) * r, sinOf(a1) * r,
                        .064, FLOOR + .065, light, .91, false);
            }
        } else if (shape == 6) {
            // Tick pairs along both long sides, alternating long and short. Forward 4 gives
            // ceil(2.16) = 3 bands, so 4 ticks per side at ±3.4 and ±1.13.
            int bands = Math.max(3, (int) Math.ceil(forward * .54));
            for (int b = 0; b <= bands; b++) {
                double x = (2 * b / (double) bands - 1) * (forward - .6);
                for (int signZ : new int[]{-1, 1})
                    strip(x, signZ * (side - .27), x, signZ * (side - (b % 2 == 0 ? .65 : .48)),
                            .087, FLOOR + .045, light, .82, false);
            }
        } else {
            for (int signZ : new int[]{-1, 1}) {
                // Barbs are spaced evenly from −forward + 0.45 to forward − 0.65. There are at
                // least 3, so the divisor barbs − 1 is never 0.
                int barbs = Math.max(3, (int) Math.ceil(forward * .7));
                for (int k = 0; k < barbs; k++)
                    barb(-forward + .45 + (2 * forward - 1.1) / (barbs - 1) * k,
                            signZ * (side - .24), .4, -signZ * .18, .067,
                            .1 + beat * (hit ? .28 : .12));
            }
        }
    }
}
