package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;
import org.welvenia.welvenia.WelveniaAwakeningAura.Cue;
import org.welvenia.welvenia.WelveniaBossBrush.Tile;

/**
 * Painted strokes laid over an awakening aura's volume mesh (WelveniaAwakeningAuraMesh): an ink
 * edge traced round the shape's outline, a lit filament that runs along it as the warning ripens,
 * and on impact a burst with rising motes. Points are relative to the cue's origin, turned by its
 * direction the same way as the mesh, and sit just above the mesh's top rim.
 */
final class WelveniaAwakeningBrush {
    private static final double Y = .13;

    private WelveniaAwakeningBrush() {}

    static List<WelveniaBossBrush.Quad> draw(Cue cue, float age, Vec3 eye, boolean firstPerson) {
        if (cue == null || !Float.isFinite(age) || age < 0 || age >= cue.duration()
                || cue.shape() < 1 || cue.shape() > 7 || !WelveniaBossBrush.valid(eye)) return List.of();
        double t = age / cue.duration();
        // Fades in over the first tenth of the cue and out over its last fifth.
        float alpha = (float) Math.clamp(Math.min(t / .1, (1 - t) / .2), 0, 1);
        boolean wrath = cue.shape() <= 2, pride = cue.shape() <= 4 && !wrath;
        int ink = wrath ? 0xEF4B8F : pride ? 0x779FF1 : 0xF2A83F;
        int light = wrath ? 0xFFB8D6 : pride ? 0xAFF5F0 : 0xFFF0AF;
        WelveniaBossBrush brush = new WelveniaBossBrush(2, eye, firstPerson);
        for (List<Vec3> loop : outline(cue)) {
            int n = loop.size();
            // The filament has run round the whole loop by 60% of the cue.
            int lit = (int) Math.ceil(n * Math.min(1, t / .6));
            for (int i = 0; i < n; i++) {
                Vec3 a = loop.get(i), b = loop.get((i + 1) % n);
                Vec3 across = new Vec3(a.z - b.z, 0, b.x - a.x).normalize();
                brush.strip(Tile.EDGE, a, b, across.scale(.16), across.scale(.16), i / (double) n,
                        (i + 1) / (double) n, ink, alpha * .8F);
                if (i < lit) brush.strip(Tile.FILAMENT, a.add(0, .01, 0), b.add(0, .01, 0),
                        across.scale(.06), across.scale(.06), 0, 1, light, alpha);
            }
            if (cue.impact()) {
                // Six motes per loop rise 1.5 blocks over the impact and fade with it.
                for (int k = 0; k < 6; k++) brush.billboard(Tile.MOTE, loop.get(k * n / 6).add(0, .3 + 1.5 * t, 0),
                        .14, .14, k, light, alpha * (float) (1 - t));
            }
        }
        if (cue.impact()) {
            double reach = (cue.radius() - 3) * (.5 + .5 * t);
            brush.stamp(Tile.BURST, new Vec3(0, Y, 0), at(cue, reach, 0, 0), at(cue, 0, reach, 0), light,
                    alpha * (float) (1 - t) * .7F);
        }
        return brush.finish();
    }

    /**
     * The shape's closed outlines as the mesh draws it: the rose's disc of radius a cut to
     * |side| <= b, the moon's outer (b) and inner (a) circles, the contract's rectangle of half
     * length a and half width b.
     */
    private static List<List<Vec3>> outline(Cue cue) {
        double a = cue.a(), b = cue.b();
        List<List<Vec3>> loops = new ArrayList<>();
        if (cue.shape() <= 2) {
            List<Vec3> rose = new ArrayList<>();
            for (int i = 0; i <= 12; i++) rose.add(at(cue, Math.sqrt(Math.max(0, a * a - sq(b * (1 - i / 6.0)))), b * (i / 6.0 - 1), Y));
            for (int i = 0; i <= 12; i++) rose.add(at(cue, -Math.sqrt(Math.max(0, a * a - sq(b * (1 - i / 6.0)))), b * (1 - i / 6.0), Y));
            if (a >= b) loops.add(rose);
        } else if (cue.shape() <= 4) {
            for (double r : new double[] {b, a}) {
                if (r <= .001 || b <= a) continue;
                List<Vec3> circle = new ArrayList<>();
                for (int i = 0; i < 32; i++) circle.add(at(cue, r * Math.cos(Math.PI * i / 16), r * Math.sin(Math.PI * i / 16), Y));
                loops.add(circle);
            }
        } else if (a > 0) {
            loops.add(List.of(at(cue, a, -b, Y), at(cue, a, b, Y), at(cue, -a, b, Y), at(cue, -a, -b, Y)));
        }
        return loops;
    }

    private static double sq(double value) { return value * value; }

    /** Forward runs along the cue's (dx, dz) and side along (-dz, dx), as in the mesh. */
    private static Vec3 at(Cue cue, double forward, double side, double y) {
        return new Vec3(cue.dx() * forward - cue.dz() * side, y, cue.dz() * forward + cue.dx() * side);
    }
}
