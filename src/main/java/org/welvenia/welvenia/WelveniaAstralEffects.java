/*
 * Builds lists of mesh faces for the sentinel's attack telegraphs and for three story chapters.
 * scene chooses geometry by action id 1 to 6 from the sentinel position, a guild point and the
 * flattened facing. Its brightness is split into a pulsing charge phase before the action's
 * release time and a fading release phase after it. story draws chapters 1, 2 and 4 around the
 * local origin. Every call fills a fresh WelveniaVolumeMesh through the shared helpers circle,
 * lane and radialFlash, then returns its faces.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class WelveniaAstralEffects {
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * Colours are packed 0xRRGGBB integers passed straight to the mesh.
     */
    private static final int TEAL = 0x72D4DD;
    private static final int WHITE = 0xDCF6EF;
    private static final int BRONZE = 0xB99A61;
    private static final int DARK = 0x385369;

    static float ease(float t) {
        return WelveniaAstralGeometry.ease(t);
    }

    static float fade(float t, float start, float end) {
        if (t < start || t >= end) return 0;
        // Zero outside [start, end). The fade-in argument reaches 1 four units after start, and
        // the fade-out argument runs from 0 at end−10 to 1 at end. The smaller of the two wins;
        // for example, with start 18 and end 138, the in ramp finishes at t=22 and the out ramp
        // begins at t=128.
        return Math.min(ease((t - start) / 4f), 1 - ease((t - end + 10) / 10f));
    }

    public static List<WelveniaVolumeMesh.Face> scene(int seed, int actionId, float t, Vec3 self, Vec3 guild, Vec3 forward) {
        // Returns nothing for action 0, for negative t, or once t reaches the action's duration.
        if (actionId == 0 || t < 0 || t >= WelveniaAstralCombat.duration(actionId)) return List.of();
        var mesh = new WelveniaVolumeMesh();
        var f = WelveniaAstralCombat.horizontal(forward);
        var s = WelveniaAstralCombat.side(f);
        float release = WelveniaAstralCombat.release(actionId);
        // Before release, sin² keeps the pulse between 0.43 and 0.67. After release, the alpha
        // starts from 0.40 and eases out over 24 time units.
        float chargeAlpha = t < release
                ? 0.43f + 0.24f * (float) Math.sin((double) t * 0.12) * (float) Math.sin((double) t * 0.12)
                : 0.40f * (1 - ease((t - release) / 24f));
        // Stays 0 during charge, so every release-only element is invisible until the release
        // time.
        float releaseAlpha = t < release ? 0 : 1 - ease((t - release) / 26f);
        switch (actionId) {
            case 1 -> {
                // The lance lane runs along the facing from LANCE_START to LANCE_LENGTH ahead of
                // the sentinel. The beams are drawn 1.3 above it.
                var a = self.add(f.scale(WelveniaAstralCombat.LANCE_START));
                var b = self.add(f.scale(WelveniaAstralCombat.LANCE_LENGTH));
                lane(mesh, a, b, f, WelveniaAstralCombat.LANCE_HALF_WIDTH, chargeAlpha, TEAL);
                var line = a.add(0, 1.3, 0);
                var end = b.add(0, 1.3, 0);
                if (t < release) {
                    // As charge goes from 0 to 1, the crystal above the sentinel grows from width
                    // 0.15 to 0.37 and from length 0.70 to 1.40.
                    float charge = ease(t / release);
                    mesh.crystal(self.add(0, 3.6, 0).add(f.scale(0.65)), f, 0.15 + charge * 0.22,
                            0.70 + charge * 0.70, TEAL, 0.80f, false);
                } else {
                    float flash = releaseAlpha;
                    mesh.brightBeam(line, end, 0.14 + (double) flash * 0.13, WHITE, flash * 0.95f);
                    mesh.beam(line.add(s.scale(0.7)), end.add(s.scale(0.7)), 0.055, TEAL, flash, false);
                    mesh.beam(line.subtract(s.scale(0.7)), end.subtract(s.scale(0.7)), 0.055, TEAL, flash, false);
                    // Six crystals are centred at 1/12, 3/12, … 11/12 of the beam, so they are
                    // evenly spaced and none sits on an end.
                    for (int i = 0; i < 6; i++)
                        mesh.crystal(line.lerp(end, (i + 0.5) / 6).add(0, 0.1, 0), f, 0.15, 0.85, BRONZE,
                                flash, false);
                }
            }
            case 2 -> {
                circle(mesh, self, WelveniaAstralCombat.ORBIT_INNER, chargeAlpha, BRONZE);
                circle(mesh, self, WelveniaAstralCombat.ORBIT_OUTER, chargeAlpha, TEAL);
                if (t >= release) {
                    float flash = 1 - ease((t - release) / 7f);
                    radialFlash(mesh, self, WelveniaAstralCombat.ORBIT_INNER, WelveniaAstralCombat.ORBIT_OUTER, flash);
                    // The shock ring expands from radius 4.5 to 11 as its argument goes from 0 to
                    // 1 over 14 units after release.
                    double radius = 4.5 + 6.5 * ease((t - release) / 14f);
                    mesh.ring(self.add(0, 0.65, 0), UP, radius, 0.105, 0, TEAL, releaseAlpha, false, 32);
                    // Fourteen crystals, each π/7 apart, cover the full circle on the expanding
                    // ring.
                    for (int i = 0; i < 14; i++) {
                        double a = i * Math.PI / 7;
                        var direction = new Vec3(Math.cos(a), 0, Math.sin(a));
                        mesh.crystal(self.add(direction.scale(radius)).add(0, 0.72, 0),
                                direction.add(0, 0.30, 0), 0.15, 1.15, WHITE, releaseAlpha * 0.85f, false);
                    }
                }
            }
            case 3 -> {
                // One telegraph is drawn for each position returned by WelveniaAstralCombat.stars
                // for this guild point, facing and seed.
                var positions = WelveniaAstralCombat.stars(guild, f, seed);
                for (var p : positions) {
                    circle(mesh, p, WelveniaAstralCombat.STAR_RADIUS, chargeAlpha, TEAL);
                    // The falling crystal's ease argument is 0 at release−14 and 1 at release,
                    // carrying the height from 7.8 down to 7.8−6.85 = 0.95. That matches the fixed
                    // 0.95 used after release.
                    double height = t < release ? 7.8 - 6.85 * ease((t - release + 14) / 14f) : 0.95;
                    float alpha = t < release ? 0.62f : releaseAlpha;
                    mesh.crystal(p.add(0, height, 0), UP, 0.28, 1.85, BRONZE, alpha, false);
                    // The 0.15 floor keeps the beam top above its base. At height 0.95 the raw
                    // value would be 0.05.
                    mesh.brightBeam(p.add(0, 0.09, 0), p.add(0, Math.max(0.15, height - 0.9), 0),
                            t < release ? 0.035 : 0.12, TEAL, alpha * 0.70f);
                    if (t >= release) {
                        // The ring radius is 1.3 at releaseAlpha 1 and grows toward 2.6 as the
                        // alpha fades to 0.
                        mesh.ring(p.add(0, 0.18, 0), UP, 2.6 * (0.5 + 0.5 * (1 - releaseAlpha)), 0.085,
                                0, WHITE, releaseAlpha, false, 16);
                        // Two crystals at angles 0 and π sit on opposite sides, 1.3 out from the
                        // star.
                        for (int i = 0; i < 2; i++) {
                            double a = i * Math.PI;
                            var d = new Vec3(Math.cos(a), 0, Math.sin(a));
                            mesh.crystal(p.add(d.scale(1.3)).add(0, 0.38 + releaseAlpha * 0.35, 0),
                                    d.add(0, 1, 0), 0.12, 0.80, TEAL, releaseAlpha, false);
                        }
                    }
                }
            }
            case 4 -> {
                var start = self;
                // The charge lane is a fixed 17.8 long from the sentinel's position when the
                // effect is built.
                var finish = self.add(f.scale(17.8));
                lane(mesh, start, finish, f, WelveniaAstralCombat.CHARGE_HALF_WIDTH, chargeAlpha, BRONZE);
                // The head marker shows from release until t=61 and fades over 51–61. Its position
                // follows chargeDistance(t) along the lane.
                if (t >= release && t <= 61) {
                    float alpha = 1 - ease((t - 51) / 10f);
                    var head = start.add(f.scale(WelveniaAstralCombat.chargeDistance(t)));
                    mesh.ring(head.add(0, 0.8, 0), f, 1.65, 0.085, t * 0.04, TEAL, alpha * 0.80f, false, 20);
                    // Two trails sit 1.4 to each side of the head and stretch 3.5 behind it.
                    for (int side : new int[]{-1, 1})
                        mesh.beam(head.add(s.scale(side * 1.4)).add(0, 0.15, 0),
                                head.add(s.scale(side * 1.4)).subtract(f.scale(3.5)).add(0, 0.15, 0), 0.11, WHITE,
                                alpha * 0.65f, false);
                }
            }
            case 5 -> {
                var centre = guild;
                // The two lanes cross at the guild point: one along the facing, one across it,
                // each reaching MERIDIAN_LENGTH either way.
                lane(mesh, centre.subtract(f.scale(WelveniaAstralCombat.MERIDIAN_LENGTH)), centre.add(f.scale(WelveniaAstralCombat.MERIDIAN_LENGTH)), f, WelveniaAstralCombat.MERIDIAN_HALF_WIDTH, chargeAlpha, TEAL);
                lane(mesh, centre.subtract(s.scale(WelveniaAstralCombat.MERIDIAN_LENGTH)), centre.add(s.scale(WelveniaAstralCombat.MERIDIAN_LENGTH)), s, WelveniaAstralCombat.MERIDIAN_HALF_WIDTH, chargeAlpha, BRONZE);
                if (t >= release) {
                    // For each axis, a 22-long bright beam is drawn with seven crystals at offsets
                    // −9 to 9 in steps of 3. The crystals rise as releaseAlpha fades.
                    for (var d : List.of(f, s)) {
                        mesh.brightBeam(centre.subtract(d.scale(11)).add(0, 0.28, 0),
                                centre.add(d.scale(11)).add(0, 0.28, 0), 0.16, WHITE, releaseAlpha);
                        for (int i = -3; i <= 3; i++)
                            mesh.crystal(centre.add(d.scale(i * 3)).add(0, 0.65 + releaseAlpha * 0.7, 0), UP,
                                    0.21, 1.80, TEAL, releaseAlpha, false);
                    }
                }
            }
            case 6 -> {
                // Action 6 uses fixed times rather than release. The inner circle charges until 54
                // and then fades by 70. The outer phase starts at 58, so both phases overlap
                // during 58–70.
                if (t < 70) {
                    float alpha = t < 54 ? chargeAlpha : 1 - ease((t - 54) / 16f);
                    circle(mesh, self, WelveniaAstralCombat.ECLIPSE_INNER, alpha, TEAL);
                    if (t < 54) {
                        // Eight spokes reach from 0.6 to about 5.02 from the centre.
                        for (int i = 0; i < 8; i++) {
                            double a = i * Math.PI / 4;
                            var d = new Vec3(Math.cos(a), 0, Math.sin(a));
                            mesh.beam(self.add(d.scale(0.6)).add(0, 0.075, 0),
                                    self.add(d.scale(5.0200000000000005)).add(0, 0.075, 0), 0.045, TEAL,
                                    alpha * 0.65f, false);
                        }
                    } else {
                        radialFlash(mesh, self, 0, WelveniaAstralCombat.ECLIPSE_INNER, 1 - ease((t - 54) / 7f));
                        mesh.ring(self.add(0, 0.8, 0), UP, 5.2 * (0.2 + 0.8 * ease((t - 54) / 9f)), 0.14, 0,
                                WHITE, alpha, false, 24);
                    }
                }
                if (t >= 58) {
                    float alpha = t < 86 ? 0.65f : 1 - ease((t - 86) / 27f);
                    circle(mesh, self, WelveniaAstralCombat.ECLIPSE_INNER, alpha, BRONZE);
                    circle(mesh, self, WelveniaAstralCombat.ECLIPSE_OUTER, alpha, TEAL);
                    for (int i = 0; i < 12; i++) {
                        double a = i * Math.PI / 6;
                        var direction = new Vec3(Math.cos(a), 0, Math.sin(a));
                        // Until 86, the twelve crystals sit small at radius 11.5. After that they
                        // jump to 5.2 and sweep outward to 12 over 13 units.
                        double radius = t < 86 ? 11.5 : 5.2 + 6.8 * ease((t - 86) / 13f);
                        mesh.crystal(self.add(direction.scale(radius)).add(0, t < 86 ? 0.30 : 0.80, 0),
                                direction.add(0, 0.5, 0), t < 86 ? 0.09 : 0.20, t < 86 ? 0.50 : 1.35, TEAL,
                                alpha, false);
                    }
                    if (t >= 86) {
                        radialFlash(mesh, self, WelveniaAstralCombat.ECLIPSE_INNER, WelveniaAstralCombat.ECLIPSE_OUTER, 1 - ease((t - 86) / 7f));
                        mesh.ring(self.add(0, 0.65, 0), UP, 12, 0.12, 0, WHITE, alpha * 0.85f, false, 32);
                    }
                }
            }
        }
        return mesh.faces();
    }

    /**
     * Twelve bright spokes, 30° apart, run from radius inner to radius outer at height 0.16.
     * Passing inner 0 draws them from the centre.
     */
    static void radialFlash(WelveniaVolumeMesh mesh, Vec3 centre, double inner, double outer, float alpha) {
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI / 6;
            var d = new Vec3(Math.cos(a), 0, Math.sin(a));
            mesh.brightBeam(centre.add(d.scale(inner)).add(0, 0.16, 0),
                    centre.add(d.scale(outer)).add(0, 0.16, 0), 0.075, WHITE, alpha * 0.85f);
        }
    }

    /**
     * A thin ring is drawn with eight small boxes 45° apart, each set 0.16 inside the radius so
     * they sit on the ring.
     */
    static void circle(WelveniaVolumeMesh mesh, Vec3 centre, double radius, float alpha, int colour) {
        mesh.ring(centre.add(0, 0.055, 0), UP, radius, 0.050, 0, colour, alpha, false, 20);
        for (int k = 0; k < 8; k++) {
            double a = k * Math.PI / 4;
            mesh.box(centre.add(Math.cos(a) * (radius - 0.16), 0.075, Math.sin(a) * (radius - 0.16)),
                    0.12, 0.07, 0.12, WHITE, alpha * 0.80f, false);
        }
    }

    /**
     * The lane has two rails at ±width across the facing, bronze caps at both ends, and four
     * chevrons at 1/5 to 4/5 of its length.
     */
    static void lane(WelveniaVolumeMesh mesh, Vec3 a, Vec3 b, Vec3 f, double width, float alpha, int colour) {
        var s = WelveniaAstralCombat.side(f).scale(width);
        var up = new Vec3(0, 0.065, 0);
        mesh.beam(a.add(s).add(up), b.add(s).add(up), 0.065, colour, alpha, false);
        mesh.beam(a.subtract(s).add(up), b.subtract(s).add(up), 0.065, colour, alpha, false);
        mesh.beam(a.subtract(s).add(up), a.add(s).add(up), 0.045, BRONZE, alpha, false);
        mesh.beam(b.subtract(s).add(up), b.add(s).add(up), 0.045, BRONZE, alpha, false);
        for (int i = 1; i <= 4; i++) {
            var p = a.lerp(b, i / 5.0);
            // Each chevron joins two back corners, 0.23 behind and 0.20 to each side, to a tip
            // 0.23 ahead, so it points along f.
            mesh.beam(p.add(up).subtract(f.scale(0.23)).subtract(s.scale(0.20)), p.add(up).add(f.scale(0.23)),
                    0.035, colour, alpha * 0.80f, false);
            mesh.beam(p.add(up).subtract(f.scale(0.23)).add(s.scale(0.20)), p.add(up).add(f.scale(0.23)),
                    0.035, colour, alpha * 0.80f, false);
        }
    }

    public static List<WelveniaVolumeMesh.Face> story(int chapter, float t, Vec3 forward) {
        // Story effects are built around the origin and return nothing for chapter 0, negative t,
        // or t at or past the chapter's duration.
        if (chapter == 0 || t < 0 || t >= WelveniaAstralStory.duration(chapter)) return List.of();
        var mesh = new WelveniaVolumeMesh();
        WelveniaAstralCombat.horizontal(forward);
        var high = new Vec3(0, 3.65, 0);
        if (chapter == 1) {
            float alpha = fade(t, 18, 138);
            // The ground ring widens from 2.3 to 2.85 over 140 units while it slowly rotates.
            double radius = 2.3 + 0.55 * ease(t / 140f);
            mesh.ring(new Vec3(0, 0.10, 0), UP, radius, 0.05, t * 0.014, BRONZE, alpha * 0.7f, false, 28);
            for (int k = 0; k < 8; k++) {
                double a = k * Math.PI / 4 + t * 0.004;
                // Eight crystals start on a circle of radius 1.5 at height 3.65. As the argument
                // over t 20–105 goes from 0 to 1, they spiral inward and drop by 1.7, down to
                // 1.95.
                mesh.crystal(high.add(new Vec3(Math.cos(a), 0, Math.sin(a)).scale(1.5 * (1 - ease((t - 20)
                        / 85f)))).add(0, -1.7 * (1 - ease((t - 20) / 85f)), 0), UP, 0.08, 0.7, TEAL, alpha,
                        false);
            }
        } else if (chapter == 2) {
            float alpha = fade(t, 0, 80);
            double radius = 1.1 + 2.2 * ease(t / 80f);
            // A normal of (0,0,1) puts this ring upright in the XY plane. Its crystals point
            // outward along the same circle.
            mesh.ring(high, new Vec3(0, 0, 1), radius, 0.075, t * 0.018, TEAL, alpha * 0.8f, false, 28);
            for (int k = 0; k < 10; k++) {
                double a = k * Math.PI / 5;
                var d = new Vec3(Math.cos(a), Math.sin(a), 0);
                mesh.crystal(high.add(d.scale(radius)), d, 0.12, 0.7, BRONZE, alpha, false);
            }
        } else if (chapter == 4) {
            float alpha = fade(t, 62, 160);
            float p = ease((t - 65) / 80f);
            for (int k = 0; k < 18; k++) {
                // Each k steps the angle by 2.39996 radians. k%3 and k%4 vary the reach, height,
                // size and colour between crystals.
                double a = k * 2.39996;
                var d = new Vec3(Math.cos(a), 0, Math.sin(a));
                // The radial distance grows from 0.6 to 0.6+1.6+0.4·(k%3). The height follows
                // sin(pπ), peaking at p=0.5 and returning to 0.13 at p=1.
                var pos = d.scale(0.6 + p * (1.6 + (k % 3) * 0.4)).add(0,
                        0.13 + Math.sin(p * Math.PI) * (1.6 + (k % 4) * 0.25), 0);
                // The crystal's vertical tilt goes from +1 to −1 as p goes from 0 to 1, so the
                // crystals turn from rising to falling.
                mesh.crystal(pos, d.add(0, 1 - p * 2, 0), 0.08 + (k % 3) * 0.03, 0.34 + (k % 4) * 0.12,
                        k % 3 == 0 ? TEAL : BRONZE, alpha * (1 - p * 0.7f), false);
            }
            // The faint ground ring has its own fade window, 100–158, inside the chapter's 62–160
            // window.
            float cloak = fade(t, 100, 158);
            mesh.ring(new Vec3(0, 0.08, 0), UP, 2.5, 0.03, 0, BRONZE, cloak * 0.5f, false, 28);
        }
        return mesh.faces();
    }

    private WelveniaAstralEffects() {
    }
}
