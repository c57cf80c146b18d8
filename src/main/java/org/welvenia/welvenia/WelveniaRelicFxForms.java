package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

// Volumetric-primitive vocabulary shared by the relic render pass.
//
// Every form enters the volume mesh (see WelveniaVolumeMesh) as real quads or
// beams, shaded against one fixed light. Blades are built from meshed slab
// primitives below: a handful of quad slabs swept along a curve.
final class WelveniaRelicFxForms {
    // Shared axes.
    static final Vec3 UP = new Vec3(0.0D, 1.0D, 0.0D);
    static final Vec3 X = new Vec3(1.0D, 0.0D, 0.0D);
    static final Vec3 Z = new Vec3(0.0D, 0.0D, 1.0D);

    // The relic palette.
    static final int VIOLET = 0xD581DF;
    static final int SILVER = 0xC0C5DF;
    static final int IVORY = 0xE2E0C8;
    static final int GOLD = 0xE0B965;
    static final int MINT = 0x91D7B7;

    // Fixed world-space key light: every face shades against the same direction,
    // so the shading does not shift as the camera moves.
    private static final Vec3 LIGHT = new Vec3(-0.3D, 0.75D, -0.55D).normalize();

    private WelveniaRelicFxForms() {}

    static double unit(double value) {
        return Math.clamp(value, 0.0D, 1.0D);
    }

    /**
     * Smoothstep 3t^2 - 2t^3 on the clamped input. 0.25 maps to 0.156, 0.5 to 0.5, 0.75 to 0.844.
     */
    static double ease(double value) {
        double t = unit(value);
        return t * t * (3.0D - 2.0D * t);
    }

    /**
     * Alpha envelope for the last `generations` ticks of life. With life 20 and generations 5: age
     * 15 or less gives 1, age 17.5 gives 0.5, age 20 gives 0.
     */
    static float fade(double age, int life, int generations) {
        return (float) ease((life - age) / generations);
    }

    /**
     * This is the horizontal perpendicular of `axis`. For a near-vertical axis the cross product
     * vanishes, so X is used instead. The cut-off is about 1.8 degrees from vertical for a unit
     * axis.
     */
    static Vec3 side(Vec3 axis) {
        Vec3 result = UP.cross(axis);
        return result.lengthSqr() < 0.001D ? X : result.normalize();
    }

    /**
     * Per-channel linear blend, truncated. Any alpha byte in a or b is dropped. mix(0xFF0000,
     * 0x0000FF, 0.5) gives 0x7F007F.
     */
    static int mix(int a, int b, double t) {
        double amount = unit(t);
        int red = (int) (((a >> 16) & 255) * (1.0D - amount) + ((b >> 16) & 255) * amount);
        int green = (int) (((a >> 8) & 255) * (1.0D - amount) + ((b >> 8) & 255) * amount);
        int blue = (int) ((a & 255) * (1.0D - amount) + (b & 255) * amount);
        return (red << 16) | (green << 8) | blue;
    }

    // Appends one quad as a shaded face. The face normal is lambert-shaded against
    // the fixed light once here. If the winding faces toward the solid's center it
    // is flipped outward. `bright` faces use a high ambient floor so they keep their
    // glow; other faces get the full directional range.
    private static void face(List<WelveniaVolumeMesh.Face> quads, Vec3 center,
                             Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float alpha, boolean bright) {
        // The normal is taken from the first three corners only, so the quad must be planar for it
        // to stand for the whole face.
        Vec3 normal = b.subtract(a).cross(c.subtract(a)).normalize();
        Vec3 centroid = a.add(b).add(c).add(d).scale(0.25D);
        // Reversing the winding by swapping b and d while keeping a and c depends on `center`
        // lying inside the solid. hexa() passes the average of all eight corners.
        if (normal.dot(centroid.subtract(center)) < 0.0D) {
            Vec3 swap = b;
            b = d;
            d = swap;
            normal = normal.scale(-1.0D);
        }
        // Bright faces range from 0.84 to 1.0 of their colour, other faces from 0.48 to 1.0. Faces
        // turned away from the light sit at the floor.
        double shade = bright
                ? 0.84D + 0.16D * Math.max(0.0D, normal.dot(LIGHT))
                : 0.48D + 0.52D * Math.max(0.0D, normal.dot(LIGHT));
        // The shade never exceeds 1, so each channel stays within 0..255 and the ARGB packing
        // cannot spill into the next byte.
        int ga = (int) (Math.clamp(alpha, 0.0F, 1.0F) * 255.0F);
        int gr = (int) (((color >> 16) & 255) * shade);
        int gg = (int) (((color >> 8) & 255) * shade);
        int gb = (int) ((color & 255) * shade);
        quads.add(new WelveniaVolumeMesh.Face(List.of(a, b, c, d), (ga << 24) | (gr << 16) | (gg << 8) | gb, false));
    }

    // A hexahedron from eight corners (four bottom, four top), appended as six
    // flat-shaded faces.
    private static void hexa(WelveniaVolumeMesh mesh, Vec3[] corners, int color, float alpha, boolean bright) {
        if (alpha < 0.006F) {
            return;
        }
        Vec3 center = Vec3.ZERO;
        for (Vec3 corner : corners) {
            center = center.add(corner);
        }
        // 0.125 = 1/8, the mean of the eight corners.
        center = center.scale(0.125D);
        List<WelveniaVolumeMesh.Face> quads = new ArrayList<>(6);
        // Corner order is fixed: 0-3 run around the bottom, 4-7 around the top, with corner i+4
        // above corner i. Each row must walk one face's edge loop; face() fixes the winding
        // afterwards, so only adjacency matters here.
        int[][] quadCorners = {
                {0, 1, 2, 3}, {4, 7, 6, 5}, {0, 4, 5, 1},
                {3, 2, 6, 7}, {0, 3, 7, 4}, {1, 5, 6, 2},
        };
        for (int[] quad : quadCorners) {
            face(quads, center, corners[quad[0]], corners[quad[1]],
                    corners[quad[2]], corners[quad[3]], color, alpha, bright);
        }
        mesh.append(quads);
    }

    // The blade primitive: a quad extruded along `spine` by `depth` into a flat
    // prism — two cap faces plus four side faces.
    static void slab(WelveniaVolumeMesh mesh, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                     Vec3 spine, double depth, int color, float alpha, boolean bright) {
        if (depth < 0.003D || alpha < 0.006F) {
            return;
        }
        // Only the direction of `spine` matters. The prism extends depth/2 to each side of the
        // given quad.
        Vec3 half = spine.normalize().scale(depth * 0.5D);
        hexa(mesh, new Vec3[]{
                a.subtract(half), b.subtract(half), c.subtract(half), d.subtract(half),
                a.add(half), b.add(half), c.add(half), d.add(half),
        }, color, alpha, bright);
    }

    // A meshed box: six faces around `center`, sized along the three given axes.
    static void box(WelveniaVolumeMesh mesh, Vec3 center, Vec3 across, Vec3 up, Vec3 depth,
                    double width, double height, double thickness, int color, float alpha, boolean bright) {
        if (Math.min(width, Math.min(height, thickness)) < 0.004D) {
            return;
        }
        Vec3 sx = across.scale(width * 0.5D);
        Vec3 sy = up.scale(height * 0.5D);
        Vec3 sz = depth.scale(thickness * 0.5D);
        // These corners follow hexa's order, with -sz as the bottom ring and +sz as the top. The
        // axes are used as given, so width, height and thickness are true sizes only for unit
        // axes.
        hexa(mesh, new Vec3[]{
                center.subtract(sx).subtract(sy).subtract(sz),
                center.add(sx).subtract(sy).subtract(sz),
                center.add(sx).add(sy).subtract(sz),
                center.subtract(sx).add(sy).subtract(sz),
                center.subtract(sx).subtract(sy).add(sz),
                center.add(sx).subtract(sy).add(sz),
                center.add(sx).add(sy).add(sz),
                center.subtract(sx).add(sy).add(sz),
        }, color, alpha, bright);
    }

    // A square-section prism from `base` to `tip`, tapering from `wide` to `narrow`.
    static void taper(WelveniaVolumeMesh mesh, Vec3 base, Vec3 tip,
                      double wide, double narrow, int color, float alpha, boolean bright) {
        Vec3 axis = tip.subtract(base);
        if (axis.lengthSqr() < 1.0E-5D || alpha < 0.006F) {
            return;
        }
        Vec3 nt = axis.normalize();
        // ta and tb form an orthonormal frame across the axis, with ta horizontal unless the axis
        // is vertical.
        Vec3 ta = side(nt);
        Vec3 tb = nt.cross(ta).normalize();
        // The 0.009 floor keeps a tip from collapsing to a point. A point would give a zero-area
        // end face with no usable normal.
        double hw = Math.max(0.009D, wide) * 0.5D;
        double hn = Math.max(0.009D, narrow) * 0.5D;
        Vec3 bw = ta.scale(hw), bh = tb.scale(hw), bhn = ta.scale(hn), bhh = tb.scale(hn);
        hexa(mesh, new Vec3[]{
                base.subtract(bw).subtract(bh), base.add(bw).subtract(bh), base.add(bw).add(bh), base.subtract(bw).add(bh),
                tip.subtract(bhn).subtract(bhh), tip.add(bhn).subtract(bhh), tip.add(bhn).add(bhh), tip.subtract(bhn).add(bhh),
        }, color, alpha, bright);
    }

    // An elliptical arc drawn as a polyline of bright beams.
    static void arc(WelveniaVolumeMesh mesh, Vec3 center, Vec3 major, Vec3 minor,
                    double majorRadius, double minorRadius, double start, double end,
                    int segments, double depth, int color, float alpha) {
        if (majorRadius < 0.015D || minorRadius < 0.015D || alpha < 0.006F) {
            return;
        }
        Vec3 previous = null;
        // n segments give n beams from n+1 points, so `segments` must be at least 1.
        for (int i = 0; i <= segments; i++) {
            double theta = start + (end - start) * i / segments;
            Vec3 point = center.add(major.scale(Math.cos(theta) * majorRadius))
                    .add(minor.scale(Math.sin(theta) * minorRadius));
            if (previous != null) {
                mesh.brightBeam(previous, point, depth, color, alpha);
            }
            previous = point;
        }
    }

    // A ribbon swept along an ellipse as a chain of slabs. Each segment's width
    // follows a sine profile, so the ribbon is thin at both ends and full in the
    // middle.
    static void ribbon(WelveniaVolumeMesh mesh, Vec3 center, Vec3 major, Vec3 minor,
                       double majorRadius, double minorRadius, double start, double end,
                       double width, double depth, int color, float alpha, boolean bright, int segments) {
        if (alpha < 0.006F || Math.abs(end - start) < 0.025D || Math.min(majorRadius, minorRadius) < 0.02D) {
            return;
        }
        Vec3 bearing = major.cross(minor).normalize();
        for (int i = 0; i < segments; i++) {
            double ta = (double) i / (double) segments;
            double tb = (double) (i + 1) / (double) segments;
            double a0 = start + (end - start) * ta;
            double a1 = start + (end - start) * tb;
            // The sine runs over 0.04*pi to 0.96*pi, so the ends never reach zero. At ta = 0 the
            // width is 0.10 + 0.90 * sin(0.04*pi), about 0.21 of `width`. At ta = 0.5 it is the
            // full width.
            double w0 = Math.max(0.009D, width * (0.10D + 0.90D * Math.sin((0.04D + 0.92D * ta) * Math.PI)));
            double w1 = Math.max(0.009D, width * (0.10D + 0.90D * Math.sin((0.04D + 0.92D * tb) * Math.PI)));
            // t0 and t1 point from the centre toward the curve at that angle, not along it. The
            // ribbon's width is laid radially, so it spans inward and outward across the ellipse.
            Vec3 p0 = major.scale(Math.cos(a0) * majorRadius).add(minor.scale(Math.sin(a0) * minorRadius));
            Vec3 p1 = major.scale(Math.cos(a1) * majorRadius).add(minor.scale(Math.sin(a1) * minorRadius));
            Vec3 t0 = major.scale(Math.cos(a0)).add(minor.scale(Math.sin(a0))).normalize();
            Vec3 t1 = major.scale(Math.cos(a1)).add(minor.scale(Math.sin(a1))).normalize();
            slab(mesh,
                    center.add(p0).subtract(t0.scale(w0 * 0.5D)),
                    center.add(p1).subtract(t1.scale(w1 * 0.5D)),
                    center.add(p1).add(t1.scale(w1 * 0.5D)),
                    center.add(p0).add(t0.scale(w0 * 0.5D)),
                    bearing, depth, color, alpha, bright);
        }
    }

    // The crescent slash as three ribbon passes along one ellipse, rotated in its
    // plane by `angle`: a translucent dark body, the coloured edge, and a thin
    // pale outer rim.
    static void slash(WelveniaVolumeMesh mesh, Vec3 anchor, Vec3 strike, Vec3 major, Vec3 minor,
                      double angle, double radius, float age, int life, int color, float alpha) {
        if (age < 0.0F || age >= life) {
            return;
        }
        Vec3 majorDir = major.scale(Math.cos(angle)).add(minor.scale(Math.sin(angle)));
        Vec3 minorDir = minor.scale(Math.cos(angle)).subtract(major.scale(Math.sin(angle)));
        // The head sweeps 4.70 rad, from -1.85 to 2.85, during the first 52% of life, then holds.
        double progress = ease(age / (life * 0.52D));
        double end = -1.85D + progress * 4.70D;
        // The tail trails the head by 0.40 rad at birth and death and by 2.70 rad at mid-life, so
        // the crescent grows and then shrinks.
        double start = end - (0.40D + 2.30D * Math.sin(unit(age / life) * Math.PI));
        // Alpha stays at full strength until the last 5 ticks of life.
        float envelope = alpha * fade(age, life, 5);
        // Broad dark body under the coloured edge, so both read as one blade shape.
        ribbon(mesh, anchor, majorDir, minorDir, radius, radius * 0.90D, start, end, radius * 0.31D, 0.055D, mix(color, 0x251C31, 0.65D), envelope * 0.68F, false, 11);
        // Shifted back along `strike` and out by 0.025 in radius, so the coloured edge sits just
        // outside the body. Its start is trimmed by 0.05 rad.
        ribbon(mesh, anchor.subtract(strike.scale(0.045D)), majorDir, minorDir, radius + 0.025D, radius * 0.90D + 0.025D, start + 0.05D, end, radius * 0.15D, 0.025D, color, envelope * 0.87F, true, 11);
        // A thin pale rim just outside the edge.
        ribbon(mesh, anchor.subtract(strike.scale(0.064D)), majorDir, minorDir, radius + 0.085D, radius * 0.90D + 0.085D, start + 0.14D, end - 0.035D, radius * 0.029D, 0.013D, mix(color, 0xF8E9F3, 0.63D), envelope, true, 10);
    }

    // One point on a quadratic Bezier curve.
    static Vec3 curve(Vec3 start, Vec3 control, Vec3 end, double t) {
        double inverse = 1.0D - t;
        // t = 0 gives start and t = 1 gives end. At t = 0.5 the point is 0.25 start + 0.5 control
        // + 0.25 end.
        return start.scale(inverse * inverse).add(control.scale(2.0D * inverse * t)).add(end.scale(t * t));
    }

    // A segmented projection along a Bezier curve, growing wider toward the head.
    static void stream(WelveniaVolumeMesh mesh, Vec3 start, Vec3 control, Vec3 end,
                       double head, double length, double width, int color, float alpha, int segments) {
        double to = unit(head);
        // The visible window is [head - length, head], clamped to [0, 1]. With head 0.7 and length
        // 0.3 it spans 0.4 to 0.7. At head 0 nothing is drawn.
        double from = Math.max(0.0D, to - length);
        if (to - from < 0.008D) {
            return;
        }
        for (int i = 0; i < segments; i++) {
            double a = from + (to - from) * i / segments;
            double b = from + (to - from) * (i + 1) / segments;
            // Width rises linearly from 0.2 + 0.8/segments of `width` at the tail to full width at
            // the head. Each piece then narrows to 65% along its length.
            double slim = width * (0.20D + 0.80D * (i + 1) / segments);
            taper(mesh, curve(start, control, end, a), curve(start, control, end, b),
                    slim, slim * 0.65D, color, alpha, true);
        }
    }

    // A crystal gem: a short body taper capped by a pointed taper along `axis`.
    static void gem(WelveniaVolumeMesh mesh, Vec3 center, Vec3 axis, double length, int color, float alpha) {
        if (length < 0.008D || alpha < 0.006F) {
            return;
        }
        // A zero axis falls back to world up. The body spans -0.65 to +0.45 of length, and the
        // point reaches 1.20.
        Vec3 up = axis.lengthSqr() < 0.001D ? UP : axis.normalize();
        taper(mesh, center.subtract(up.scale(length * 0.65D)), center.add(up.scale(length * 0.45D)),
                length * 0.80D, length * 0.58D, color, alpha, true);
        taper(mesh, center.add(up.scale(length * 0.45D)), center.add(up.scale(length * 1.20D)),
                length * 0.58D, 0.009D, color, alpha, true);
    }

    // A burst of `count` small tapers racing outward, spread by the golden angle in
    // the major/minor plane.
    static void burst(WelveniaVolumeMesh mesh, Vec3 region, Vec3 major, Vec3 minor, Vec3 spine,
                      float age, int life, double scale, int color, int count, float alpha) {
        if (age < 0.0F || age >= life) {
            return;
        }
        double progress = ease(age / life);
        float envelope = alpha * fade(age, life, 5);
        for (int i = 0; i < count; i++) {
            // 2.399963 rad is the golden angle, which keeps successive shards from lining up. Odd
            // shards are nudged by 0.14 rad.
            double theta = i * 2.399963D + ((i % 2) * 0.14D);
            Vec3 direction = major.scale(Math.cos(theta)).add(minor.scale(Math.sin(theta)));
            // Shards travel from 0.10*scale out to 0.75, 0.94 or 1.13 times scale, by i % 3. The
            // sin(i * 7.1) term scatters them up to 0.13 along `spine`, not scaled.
            Vec3 base = region.add(direction.scale((0.10D + progress * (0.65D + (i % 3) * 0.19D)) * scale))
                    .add(spine.scale(Math.sin(i * 7.1D) * 0.13D));
            // Shard length shrinks from 0.28*scale to 0.08*scale as progress goes from 0 to 1.
            taper(mesh, base, base.add(direction.scale((0.08D + 0.20D * (1.0D - progress)) * scale)),
                    (0.024D + ((i % 2) * 0.018D)) * scale, 0.009D, color,
                    envelope * (i % 3 == 0 ? 0.75F : 1.0F), true);
        }
    }

    // A pair of wings: each side is two membrane slabs with tapered ribs, swung
    // about the body by the fold amount.
    static void wing(WelveniaVolumeMesh mesh, Vec3 pivot, Vec3 forward, Vec3 side,
                     double scale, double fold, float alpha) {
        if (scale < 0.03D || alpha < 0.006F) {
            return;
        }
        // Folding tucks the wings back toward the spine.
        double tuck = (1.0D - unit(fold)) * 0.88D;
        for (int sideSign : new int[]{-1, 1}) {
            // Subtracting `forward` for both signs sends both wings backward. sideSign mirrors
            // them left and right.
            Vec3 outward = side.scale(sideSign * Math.cos(tuck)).subtract(forward.scale(Math.sin(tuck)));
            Vec3 face = outward.cross(UP).normalize();
            Vec3 root = pivot.add(outward.scale(0.10D * scale));
            // The vertical offsets are in world Y, so the wing shape assumes an upright body.
            Vec3 lead = pivot.add(outward.scale(1.32D * scale)).add(0.0D, 0.64D * scale, 0.0D);
            Vec3 trail = pivot.add(outward.scale(0.90D * scale)).add(0.0D, -0.06D * scale, 0.0D);
            Vec3 hind = pivot.add(outward.scale(0.40D * scale)).add(0.0D, -0.44D * scale, 0.0D);
            // Two membrane panes, then ribs from the root to each outer point and a
            // small spike at the leading tip.
            slab(mesh, root, root.add(outward.scale(0.20D * scale)).add(0.0D, 0.16D * scale, 0.0D),
                    lead, trail, face, 0.045D * scale, 0x593060, alpha * 0.84F, false);
            slab(mesh, root, trail, trail.lerp(hind, 0.46D).add(0.0D, -0.06D * scale, 0.0D),
                    hind, face, 0.040D * scale, 0x71375F, alpha * 0.80F, false);
            taper(mesh, root, lead, 0.085D * scale, 0.025D * scale, 0xC19ABA, alpha, false);
            taper(mesh, root, trail, 0.070D * scale, 0.022D * scale, 0xA869A5, alpha, false);
            taper(mesh, root, hind, 0.055D * scale, 0.018D * scale, 0xD481CB, alpha * 0.80F, true);
            taper(mesh, lead, lead.add(outward.scale(0.10D * scale)).add(0.0D, 0.12D * scale, 0.0D),
                    0.045D * scale, 0.009D, 0xEBD3DE, alpha, true);
        }
    }

    // The regalia crown: a band with three meshed points, the centre point tallest.
    static void crown(WelveniaVolumeMesh mesh, Vec3 waist, Vec3 view, Vec3 across, Vec3 up,
                      double scale, float alpha) {
        mesh.brightBeam(waist.subtract(across.scale(0.47D * scale)), waist.add(across.scale(0.47D * scale)),
                0.060D * scale, GOLD, alpha);
        for (int side = -1; side <= 1; side++) {
            Vec3 root = waist.add(across.scale(side * 0.35D * scale));
            taper(mesh, root, root.add(up.scale((side == 0 ? 0.48D : 0.31D) * scale)),
                    0.095D * scale, 0.025D * scale, side == 0 ? 0xF1D892 : GOLD, alpha, true);
        }
    }

    // The regalia coin: eight alternating-colour wedge slabs, a small centre box,
    // an inner ring arc and a crown on the face.
    static void coin(WelveniaVolumeMesh mesh, Vec3 center, Vec3 view, Vec3 across, Vec3 up,
                     double radius, float alpha) {
        if (radius < 0.025D || alpha < 0.006F) {
            return;
        }
        double plugRadius = 0.56D * radius;
        for (int i = 0; i < 8; i++) {
            // Eight pi/4 wedges starting at pi/8. Their 0.05r inner edge leaves a small hole that
            // the centre box covers.
            double a = (i + 0.5D) * Math.PI / 4.0D;
            double b = (i + 1.5D) * Math.PI / 4.0D;
            Vec3 aDir = across.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
            Vec3 bDir = across.scale(Math.cos(b)).add(up.scale(Math.sin(b)));
            slab(mesh, center.add(aDir.scale(0.05D * radius)), center.add(bDir.scale(0.05D * radius)),
                    center.add(bDir.scale(plugRadius)), center.add(aDir.scale(plugRadius)), view,
                    0.075D * radius, i % 2 == 0 ? 0xBC8B3C : 0xD4A650, alpha, false);
        }
        box(mesh, center, across, up, view, 0.13D * radius, 0.13D * radius, 0.075D * radius,
                0xC49B52, alpha, false);
        // The arc runs from pi/8 to pi/8 + 2*pi, a full loop in 8 steps. Its vertices land on the
        // same (i + 0.5) * pi/4 boundaries as the wedges above.
        arc(mesh, center.subtract(view.scale(0.05D * radius)), across, up,
                plugRadius * 0.9D, plugRadius * 0.9D, 0.39269908169872414D, 6.675884388878311D, 8,
                0.025D * radius, 0xF0D18B, alpha);
        // The crown sits 0.06r in front of the coin's centre plane, beyond the wedges' 0.0375r
        // half-depth, so it stays visible on the face.
        crown(mesh, center.subtract(view.scale(0.06D * radius)).subtract(up.scale(0.13D * radius)), view, across, up, 0.55D * radius, alpha);
    }

    // A chain of rectangular beam links along a Bezier curve; every other link is
    // turned a quarter about the curve.
    static void chainCurve(WelveniaVolumeMesh mesh, Vec3 start, Vec3 control, Vec3 end,
                           int linkCount, double span, float alpha) {
        if (span < 0.015D || alpha < 0.006F) {
            return;
        }
        for (int i = 0; i < linkCount; i++) {
            // Link centres sit at (i + 0.5)/linkCount * span. With 4 links and span 1 they fall at
            // 0.125, 0.375, 0.625 and 0.875. `shape` is half the spacing.
            double center = (i + 0.5D) / linkCount * span;
            double shape = span / (linkCount * 2.0D);
            Vec3 point = curve(start, control, end, center);
            // Clamped so the end links sample within the curve.
            Vec3 back = curve(start, control, end, Math.max(0.0D, center - shape));
            Vec3 front = curve(start, control, end, Math.min(1.0D, center + shape));
            Vec3 track = front.subtract(back).normalize();
            Vec3 faceSpine = side(track);
            // Odd links are turned 90 degrees about the track, so neighbouring links interlock
            // visually.
            if (i % 2 == 1) {
                faceSpine = track.cross(faceSpine).normalize();
            }
            // Half-length is 0.6 of the neighbour spacing, so each link overlaps its neighbours by
            // about 20%. The 0.055 floor applies to short or tight chains.
            double lengthHalf = Math.max(0.055D, back.distanceTo(front) * 0.60D);
            double widthHalf = 0.095D;
            double wireSpine = 0.030D;
            Vec3 ws = faceSpine.scale(widthHalf);
            Vec3 ts = track.scale(lengthHalf);
            Vec3 c00 = point.subtract(ws).subtract(ts);
            Vec3 c10 = point.add(ws).subtract(ts);
            Vec3 c11 = point.add(ws).add(ts);
            Vec3 c01 = point.subtract(ws).add(ts);
            mesh.brightBeam(c00, c10, wireSpine, 0xAEB9CE, alpha);
            mesh.brightBeam(c10, c11, wireSpine, 0xD4CEE5, alpha);
            mesh.brightBeam(c11, c01, wireSpine, 0xBBC1D7, alpha);
            mesh.brightBeam(c01, c00, wireSpine, 0x9AACC2, alpha);
        }
    }

    // A ring of rectangular beam links. Even links are spread along world up,
    // odd links along the ring's outward direction.
    static void chainLoop(WelveniaVolumeMesh mesh, Vec3 collar, Vec3 up, Vec3 across,
                          double radius, double frame, int linkCount, float alpha) {
        if (radius < 0.08D || alpha < 0.006F) {
            return;
        }
        // Each link covers 60% of its 2*pi*r/n share of the ring, leaving gaps between links.
        double halfArc = Math.PI * radius / linkCount * 0.60D;
        for (int i = 0; i < linkCount; i++) {
            double angle = i * Math.PI * 2.0D / linkCount + frame;
            Vec3 outward = across.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
            // `along` is the derivative of `outward`, the ring's tangent at this angle.
            Vec3 along = across.scale(-Math.sin(angle)).add(up.scale(Math.cos(angle)));
            // Even links use world up, not the `up` argument.
            Vec3 facing = i % 2 == 0 ? WelveniaRelicFxForms.UP : outward;
            Vec3 center = collar.add(outward.scale(radius));
            Vec3 wa = facing.scale(0.090D);
            Vec3 al = along.scale(halfArc);
            Vec3 c00 = center.subtract(wa).subtract(al);
            Vec3 c10 = center.add(wa).subtract(al);
            Vec3 c11 = center.add(wa).add(al);
            Vec3 c01 = center.subtract(wa).add(al);
            mesh.brightBeam(c00, c10, 0.028D, 0xB2A7D0, alpha);
            mesh.brightBeam(c10, c11, 0.028D, 0xD3CAE4, alpha);
            mesh.brightBeam(c11, c01, 0.028D, 0xBFB5D9, alpha);
            mesh.brightBeam(c01, c00, 0.028D, 0x9B97BD, alpha);
        }
    }

    // The maw: two jaws of staggered meshed teeth that swing open with `fold`, each
    // jaw flanked by an outer fang at either end.
    static void maw(WelveniaVolumeMesh mesh, Vec3 anchor, Vec3 side, Vec3 spine,
                    Vec3 strike, double fold, double scale, float alpha) {
        // A full fold opens each jaw 0.95 rad. The two signs turn in opposite directions.
        double veer = unit(fold) * 0.95D;
        for (int sign : new int[]{-1, 1}) {
            double turn = veer * sign;
            Vec3 drift = side.scale(Math.cos(turn)).add(strike.scale(Math.sin(turn)));
            Vec3 ridge = strike.scale(Math.cos(turn)).subtract(side.scale(Math.sin(turn)));
            Vec3 root = anchor.subtract(side.scale(0.72D * scale)).add(strike.scale(sign * 0.22D * scale));
            // Seven teeth per jaw, shorter toward the ends.
            for (int i = -3; i <= 3; i++) {
                double along = i * 0.34D * scale;
                // Tooth height runs from 1.05*scale in the middle to 0.69*scale at i = +/-3.
                double height = (1.05D - 0.12D * Math.abs(i)) * scale;
                Vec3 base = root.add(spine.scale(along)).add(drift.scale(height));
                box(mesh, base, spine, ridge, drift, 0.40D * scale, 0.25D * scale, 0.49D * scale, 0x423044, alpha, false);
                box(mesh, base.add(ridge.scale(sign * 0.15D * scale)).subtract(drift.scale(0.075D * scale)), spine, ridge, drift, 0.30D * scale, 0.13D * scale, 0.35D * scale, 0x73505F, alpha, false);
                Vec3 leading = base.subtract(ridge.scale(sign * 0.17D * scale)).add(drift.scale(0.14D * scale));
                // i % 2 is -1 for negative odd i, so only even i get the longer 0.39 tooth.
                taper(mesh, leading, leading.subtract(ridge.scale(sign * 0.11D * scale)).subtract(strike.scale(sign * (i % 2 == 0 ? 0.39D : 0.30D) * scale)).add(side.scale(0.12D * scale)), 0.18D * scale, 0.018D, 0xE2D9B8, alpha, false);
                mesh.brightBeam(base.subtract(spine.scale(0.11D * scale)).add(ridge.scale(sign * 0.14D * scale)).add(drift.scale(0.18D * scale)),
                        base.add(spine.scale(0.11D * scale)).add(ridge.scale(sign * 0.14D * scale)).add(drift.scale(0.18D * scale)),
                        0.025D * scale, 0xACB86B, alpha * 0.80F);
            }
            // Outer fangs at both ends of the jaw.
            for (int tipSign : new int[]{-1, 1}) {
                // At +/-1.22*scale the fangs lie beyond the outermost teeth at +/-1.02*scale.
                Vec3 tipRoot = root.add(spine.scale(tipSign * 1.22D * scale)).add(drift.scale(0.45D * scale));
                taper(mesh, tipRoot, tipRoot.add(drift.scale(0.58D * scale)).add(ridge.scale(sign * 0.18D * scale)), 0.21D * scale, 0.045D * scale, 0x8C7883, alpha, false);
            }
        }
    }

    // The veil: three drifting sheets, each a strip of five translucent slabs with
    // a bright tapered edge along one side.
    static void veil(WelveniaVolumeMesh mesh, Vec3 chest, Vec3 up, Vec3 across,
                     double carry, double drift, double scale, float alpha) {
        for (int sheet = -1; sheet <= 1; sheet++) {
            int segments = 5;
            for (int i = 0; i < segments; i++) {
                double u0 = i / (double) segments;
                double u1 = (i + 1) / (double) segments;
                double phase = drift + sheet * 0.65D;
                // Each sheet arcs up by sin(u*pi) and is lifted by `carry`, which fades to 0 at u
                // = 1. Its own phase makes it sway.
                Vec3 a = chest
                        .add(across.scale(sheet * 0.19D * scale + 0.035D * Math.sin(phase + u0 * 4.0D)))
                        .add(up.scale((0.12D + Math.sin(u0 * Math.PI) * (0.33D + sheet * 0.08D)) * scale))
                        .add(0.0D, carry * (1.0D - u0) + 0.09D * Math.sin(phase + u0 * 3.0D), 0.0D);
                Vec3 b = chest
                        .add(across.scale(sheet * 0.19D * scale + 0.035D * Math.sin(phase + u1 * 4.0D)))
                        .add(up.scale((0.12D + Math.sin(u1 * Math.PI) * (0.33D + sheet * 0.08D)) * scale))
                        .add(0.0D, carry * (1.0D - u1) + 0.09D * Math.sin(phase + u1 * 3.0D), 0.0D);
                // Half-width is about 0.047*scale at u = 0, peaks at 0.071*scale near u = 0.46,
                // and drops to about 0.040*scale at u = 1.
                double ha = (0.033D + 0.038D * Math.sin((0.12D + u0 * 0.82D) * Math.PI)) * scale;
                double hb = (0.033D + 0.038D * Math.sin((0.12D + u1 * 0.82D) * Math.PI)) * scale;
                // Consecutive segments share the same point at u1 and u0, so each sheet stays
                // continuous.
                Vec3 normal = b.subtract(a).cross(across).normalize();
                slab(mesh,
                        a.subtract(across.scale(ha)), b.subtract(across.scale(hb)),
                        b.add(across.scale(hb)), a.add(across.scale(ha)),
                        normal, 0.020D, sheet == 0 ? 0xA4C6B5 : 0xCCD9CB, alpha * 0.66F, false);
                // The bright edge runs along the -across side only.
                taper(mesh, a.subtract(across.scale(ha)), b.subtract(across.scale(hb)), 0.019D, 0.012D, 0xDEEDD3, alpha * 0.85F, true);
            }
        }
    }
}
