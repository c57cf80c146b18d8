/*
 * Builds the list of faces for one frame of a cue's visual effect. mesh checks the cue and tick,
 * derives forward, side and fade from the cue, then hands a fresh WelveniaVolumeMesh either to
 * prepare (phase 0) or to the builder for the cue's kind, and returns the faces they append. The
 * builders add shapes from WelveniaRelicFxForms, or delegate to other mesh classes, at offsets
 * from the cue's own position, and animate them from the tick alone. flight is separate: a 40-tick
 * effect built from a bare direction. No state survives between calls, because each call allocates
 * its own mesh.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class WelveniaAwakenedActiveMesh {
    /**
     * Draws the lead-in used by every kind in phase 0. It is driven by u, the eased fraction of
     * the cue's duration, so each shape reaches its final size on the cue's last tick.
     */
    private static void prepare(WelveniaVolumeMesh mesh, WelveniaAwakenedActiveNetwork.Cue cue,
            float tick, Vec3 forward, Vec3 side, float fade) {
        double u = WelveniaRelicFxForms.ease(tick / cue.duration());
        switch (cue.kind()) {
            case 0 -> {
                // The target is made relative to cue.at(), because all geometry is built in space
                // local to the cue's origin. It is then lifted 1.08 upward.
                Vec3 body = cue.to().subtract(cue.at()).add(0, 1.08, 0);
                // Both size arguments grow with u. At u = 0 they are 0.52 and 0.25; at u = 1 they
                // are 0.74 and 1.0.
                WelveniaRelicFxForms.wing(mesh, body, forward, side, 0.52 + 0.22 * u,
                        0.25 + 0.75 * u, fade * 0.75F);
                for (int sign : new int[] { -1, 1 }) {
                    WelveniaRelicFxForms.stream(mesh, body.add(side.scale(sign * 1.2)).add(0, 0.35, 0),
                            body.add(side.scale(sign * 0.8)).add(0, -0.3, 0), body.add(0, -0.1, 0),
                            u, 0.45, 0.035, 0xD581DF, fade * 0.75F, 4);
                }
            }
            case 1 -> {
                Vec3 local = cue.to().subtract(cue.at());
                for (int i = 0; i < 4; i++) {
                    // Angles of π/4 + i·π/2 give the four diagonals 45°, 135°, 225° and 315°. The
                    // same pattern recurs in the later builders.
                    double angle = Math.PI / 4 + i * Math.PI / 2;
                    Vec3 direction = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                    WelveniaRelicFxForms.stream(mesh,
                            local.add(direction.scale(3.1)).add(0, 0.07, 0),
                            local.add(direction.scale(2.4)).add(0, 1.1, 0),
                            local.add(direction.scale(0.9)).add(0, 0.7, 0),
                            u, 0.55, 0.045, 0xC0C5DF, fade * 0.8F, 6);
                }
                // The arc bounds run from -0.7 to -0.7 + 1.5u, so the span widens from nothing to
                // 1.5 as u goes from 0 to 1.
                WelveniaRelicFxForms.ribbon(mesh, local.add(0, 0.08, 0), WelveniaRelicFxForms.X,
                        WelveniaRelicFxForms.Z, 3.2, 3.2, -0.7, -0.7 + u * 1.5,
                        0.11, 0.02, 0xA8A0CB, fade * 0.65F, true, 8);
            }
            case 2 -> WelveniaGrimosDevourMesh.windup(mesh, forward, side, tick,
                    cue.duration(), fade);
            case 3 -> {
                // Kind 3 keeps the vertical part of its direction (see mesh), so this normal can
                // tilt away from straight up.
                Vec3 normal = forward.cross(side).normalize();
                Vec3 center = forward.scale(2.25).add(0, 1.36, 0);
                for (int sign : new int[] { -1, 1 }) {
                    // At u = 0 the two edges lie ±1.3 rad from forward. They close linearly onto
                    // forward as u reaches 1.
                    double spread = sign * (1.0 - u) * 1.3;
                    Vec3 edge = forward.scale(Math.cos(spread)).add(side.scale(Math.sin(spread)));
                    Vec3 face = normal.cross(edge).normalize();
                    // The sideways offset shrinks from 0.85 at u = 0 to 0.61 at u = 1, drawing the
                    // two coins toward the center.
                    Vec3 at = center.add(side.scale(sign * (0.85 - 0.24 * u)));
                    WelveniaRelicFxForms.coin(mesh, at, edge, face, normal,
                            0.39, fade * 0.85F);
                    WelveniaRelicFxForms.stream(mesh, at.subtract(forward.scale(0.75)),
                            at.add(normal.scale(0.18)), center, u, 0.48, 0.04,
                            0xE0B965, fade * 0.85F, 5);
                }
            }
            case 4 -> {
                for (int i = 0; i < 4; i++) {
                    double angle = Math.PI / 4 + i * Math.PI / 2;
                    Vec3 direction = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                    // Each veil moves outward along its diagonal, from 1.25 at u = 0 to 3.8 at u =
                    // 1.
                    WelveniaRelicFxForms.veil(mesh, direction.scale(1.25 + 2.55 * u).add(0, 0.08, 0),
                            direction, WelveniaRelicFxForms.side(direction),
                            0.25 + 1.35 * u, tick * 0.13 + i, 0.75, fade * 0.8F);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Builds kind 0 after phase 0. Phase 2 plays a fixed effect centered on the origin; any other
     * phase sends three images along the cue's path.
     */
    private static void temptation(WelveniaVolumeMesh mesh,
            WelveniaAwakenedActiveNetwork.Cue cue, float tick, Vec3 forward, Vec3 side, float fade) {
        if (cue.phase() == 2) {
            Vec3 symbol = new Vec3(0, 0.28, 0);
            for (int sign : new int[] { -1, 1 }) {
                // This uses its own 5-tick ease rather than the cue duration. The wings close from
                // 0.9 to 0.3 sideways over those ticks.
                double u = WelveniaRelicFxForms.ease(tick / 5.0F);
                Vec3 wing = symbol.add(side.scale(sign * (0.9 - 0.6 * u))).add(0, 0.08, 0);
                WelveniaRelicFxForms.wing(mesh, wing, forward, side, 0.37, 0.85 - 0.7 * u,
                        fade * WelveniaRelicFxForms.fade(tick, 9, 4) * 0.8F);
                WelveniaRelicFxForms.stream(mesh,
                        symbol.add(side.scale(sign * 1.1)).add(0, 0.52, 0),
                        symbol.add(side.scale(sign * 0.75)).add(0, -0.22, 0), symbol, u,
                        0.65, 0.048, 0xBD74D2, fade * 0.8F, 6);
            }
            WelveniaRelicFxForms.slash(mesh, symbol, forward, side, WelveniaRelicFxForms.UP,
                    -0.68, 0.67, tick, 11, 0xC96BD3, fade);
            // The second slash starts 2 ticks after the first and sits 0.07 further forward.
            WelveniaRelicFxForms.slash(mesh, symbol.add(forward.scale(0.07)), forward, side,
                    WelveniaRelicFxForms.UP, 0.61, 0.64, tick - 2.0F, 10,
                    0xA887DC, fade);
            WelveniaRelicFxForms.burst(mesh, symbol, side, WelveniaRelicFxForms.UP, forward,
                    tick, 12, 0.65, 0xD581DF, 9, fade * 0.8F);
            return;
        }
        // A path with fewer than two points is replaced by the straight segment from at to to.
        // This guarantees the index + 1 lookup below has a point.
        List<Vec3> path = cue.path().size() >= 2 ? cue.path() : List.of(cue.at(), cue.to());
        for (int image = 0; image < 3; image++) {
            // Each image starts 1.8 ticks after the previous one and is drawn only while its own
            // age lies in [0, 11).
            float age = tick - image * 1.8F;
            if (age < 0 || age >= 11) {
                continue;
            }
            double u = WelveniaRelicFxForms.unit((age + 1) / 9.0F);
            // The image * 0.22 term starts later images further along the path.
            double travel = WelveniaRelicFxForms.unit(u * 0.52 + image * 0.22);
            // The index is capped at size - 2 so index + 1 stays in range. Example: with 3 points
            // and travel 1.0, 1.0 × 2 = 2 is capped to 1, and local becomes 1.0, which lands
            // exactly on the last point.
            int index = Math.min(path.size() - 2, (int) (travel * (path.size() - 1)));
            // Local is the fraction between the two chosen points. With 3 points and travel 0.75,
            // 0.75 × 2 = 1.5 gives index 1 and local 0.5, the midpoint of points 1 and 2.
            double local = travel * (path.size() - 1) - index;
            Vec3 center = path.get(index).lerp(path.get(index + 1), local).subtract(cue.at());
            // The second size follows sin(u·π). It is 0.3 at u = 0, peaks at 1.0 at u = 0.5, and
            // falls back to 0.3 at u = 1.
            WelveniaRelicFxForms.wing(mesh, center, forward, side, 0.43 + 0.1 * image,
                    0.3 + 0.7 * Math.sin(u * Math.PI), fade * WelveniaRelicFxForms.fade(age, 11, 5) * 0.7F);
            for (int sign : new int[] { -1, 1 }) {
                Vec3 lip = center.add(side.scale(sign * (0.65 + 0.1 * image)));
                WelveniaRelicFxForms.taper(mesh, lip.subtract(forward.scale(0.65)), lip, 0.035,
                        0.012, 0xAC66C5, fade * WelveniaRelicFxForms.fade(age, 11, 5) * 0.6F, true);
            }
        }
        // A trailing slash is placed 1.25 ahead of the target and delayed by one tick.
        WelveniaRelicFxForms.slash(mesh, cue.to().subtract(cue.at()).add(forward.scale(1.25))
                .add(0, 0.26, 0), forward, side, WelveniaRelicFxForms.UP, -0.65, 0.76,
                tick - 1.0F, 14, 0x8646A0, fade * 0.65F);
    }

    /**
     * Builds kind 1 after phase 0. Phase 2 flings four chains outward. Any other phase keeps a
     * circle of anchored chains, loops and a crown for the whole duration.
     */
    private static void dream(WelveniaVolumeMesh mesh, WelveniaAwakenedActiveNetwork.Cue cue,
            float tick, Vec3 forward, Vec3 side, float fade) {
        if (cue.phase() == 2) {
            double release = WelveniaRelicFxForms.ease(tick / 12.0F);
            for (int i = 0; i < 4; i++) {
                double angle = Math.PI / 4 + i * Math.PI / 2;
                Vec3 direction = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                // As release eases from 0 to 1 over 12 ticks, the chain starts move out from
                // radius 1.2 to 2.4 and up from 0.7 to 1.15.
                Vec3 start = direction.scale(1.2 + release * 1.2).add(0, 0.7 + 0.45 * release, 0);
                WelveniaRelicFxForms.chainCurve(mesh, start,
                        start.add(direction.scale(0.6)).add(0, 0.6, 0),
                        start.add(direction.scale(1.2)).add(0, 0.1, 0),
                        3, 1.0, fade * 0.8F);
            }
            WelveniaRelicFxForms.slash(mesh, new Vec3(0, 1.2, 0), forward, side,
                    WelveniaRelicFxForms.UP, 0.28, 0.78, tick, 17, 0xB8ACDC, fade * 0.7F);
            WelveniaRelicFxForms.burst(mesh, new Vec3(0, 0.9, 0), side, WelveniaRelicFxForms.UP,
                    forward, tick, 18, 1.2, 0xC0C5DF, 10, fade * 0.8F);
            return;
        }
        double drawn = WelveniaRelicFxForms.ease(tick / 9.0F);
        // Swing oscillates within ±0.035. It is added to the chain midpoints here and to one loop
        // radius below while being subtracted from the other.
        double swing = Math.sin(tick * 0.2) * 0.035;
        for (int i = 0; i < 4; i++) {
            double angle = Math.PI / 4 + i * Math.PI / 2;
            Vec3 a = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            // b is rotated 0.75 rad past a, so each chain bows sideways as it rises from radius
            // 2.8 at the floor to radius 1.8 at height 1.3.
            Vec3 b = new Vec3(Math.cos(angle + 0.75), 0, Math.sin(angle + 0.75));
            Vec3 from = a.scale(2.8).add(0, 0.08, 0);
            Vec3 through = b.scale(0.57 + swing).add(0, 0.83, 0);
            Vec3 to = a.scale(1.8).add(0, 1.3, 0);
            // The chains are drawn in over 9 ticks and are not drawn at all from tick 13 on. The
            // streams below keep tracing the same curves.
            if (tick < 13) {
                WelveniaRelicFxForms.chainCurve(mesh, from, to, through, 7, drawn,
                        fade * WelveniaRelicFxForms.fade(tick, 13, 6) * 0.88F);
            }
            // The stream position repeats every 1/0.075 ≈ 13.3 ticks. Each spoke is offset by a
            // quarter cycle.
            WelveniaRelicFxForms.stream(mesh, from, to, through, (tick * 0.075 + i * 0.25) % 1, 0.26,
                    0.025, 0xB298D7, fade * 0.55F, 3);
            double spoke = angle - 0.2;
            WelveniaRelicFxForms.ribbon(mesh, new Vec3(0, 0.07, 0), WelveniaRelicFxForms.X,
                    WelveniaRelicFxForms.Z, 3.22, 3.22, spoke, spoke + 0.53, 0.1, 0.018,
                    0x8B84B4, fade * 0.55F, true, 5);
        }
        // The argument is 0 at tick 44 and 1 at tick 60. Over that window the loop radii shrink by
        // up to 0.2 and 0.18.
        double settle = WelveniaRelicFxForms.ease((tick - 44.0F) / 16.0F);
        float ring = fade * (float) WelveniaRelicFxForms.ease((tick - 5.0F) / 5.0F);
        // The two loops turn in opposite directions, at 0.022 and -0.025 rad per tick.
        WelveniaRelicFxForms.chainLoop(mesh, new Vec3(0, 0.62, 0), forward, side,
                0.66 - 0.2 * settle + swing, tick * 0.022, 9, ring * 0.85F);
        WelveniaRelicFxForms.chainLoop(mesh, new Vec3(0, 1.1, 0), forward, side,
                0.61 - 0.18 * settle - swing, -tick * 0.025 + 0.25, 9, ring * 0.82F);
        // The crown bobs by ±0.04 around height 2.7.
        Vec3 crown = new Vec3(0, 2.7 + 0.04 * Math.sin(tick * 0.12), 0);
        WelveniaRelicFxForms.ribbon(mesh, crown, side, WelveniaRelicFxForms.UP, 0.34, 0.42,
                0.2, 4.6, 0.085, 0.025, 0xB19AD8, fade * 0.78F, true, 9);
        WelveniaRelicFxForms.gem(mesh, crown.add(side.scale(0.1)), WelveniaRelicFxForms.UP,
                0.07, 0xC6A6DA, fade * 0.8F);
    }

    /**
     * Builds kind 2 after phase 0. Phase 2 pulls seven streams from around the target back to the
     * origin; any other phase delegates to WelveniaGrimosDevourMesh.strike.
     */
    private static void hunger(WelveniaVolumeMesh mesh, WelveniaAwakenedActiveNetwork.Cue cue,
            float tick, Vec3 forward, Vec3 side, float fade) {
        if (cue.phase() == 2) {
            Vec3 local = cue.to().subtract(cue.at());
            for (int i = 0; i < 7; i++) {
                // Stream i starts 3 + 0.8i ticks in and runs for 17 ticks. Streams whose progress
                // is not strictly inside (0, 1) are skipped.
                double u = WelveniaRelicFxForms.unit((tick - 3.0F - i * 0.8) / 17.0);
                if (u <= 0 || u >= 1) {
                    continue;
                }
                // Sine and cosine of the index scatter the start points in a fixed pattern, so the
                // same stream starts in the same place every frame.
                Vec3 from = local.add(side.scale(Math.sin(i * 2.1) * 0.45))
                        .add(0, Math.cos(i * 1.7) * 0.25, 0);
                // Even streams arrive from one side and odd streams from the other.
                Vec3 under = side.scale(i % 2 == 0 ? 0.5 : -0.5).add(0, -0.35, 0);
                Vec3 over = from.scale(0.5).add(side.scale(Math.sin(i) * 0.6)).add(0, 0.35, 0);
                WelveniaRelicFxForms.stream(mesh, from, over, under, u, 0.2, 0.055,
                        0xA3C773, fade * 0.85F, 5);
                // The gem rides each stream's curve at the same progress u. It is oriented along
                // the line from start to end.
                WelveniaRelicFxForms.gem(mesh, WelveniaRelicFxForms.curve(from, over,
                        under, u), under.subtract(from), 0.065, 0xBDCF8A, fade * 0.8F);
            }
            return;
        }
        WelveniaGrimosDevourMesh.strike(mesh, forward, side, tick, fade);
    }

    /**
     * Builds kind 3 after phase 0. Up comes from forward and side, and kind 3's forward keeps its
     * vertical part, so the whole figure tilts with the aim.
     */
    private static void levy(WelveniaVolumeMesh mesh, WelveniaAwakenedActiveNetwork.Cue cue,
            float tick, Vec3 forward, Vec3 side, float fade) {
        Vec3 up = forward.cross(side).normalize();
        double raise = WelveniaRelicFxForms.ease(tick / 10.0F);
        if (cue.phase() == 2) {
            double descend = WelveniaRelicFxForms.ease(tick / 5.0F);
            for (int i = 0; i < 3; i++) {
                // Three directions 120° apart in the side/up plane, offset by 0.35 rad.
                double angle = i * Math.PI * 2 / 3 + 0.35;
                Vec3 direction = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
                Vec3 from = direction.scale(0.18 + 0.14 * raise);
                // The far ends pull inward from 1.18 to 0.83 over 5 ticks and sit 0.14 behind the
                // origin.
                Vec3 to = direction.scale(1.18 - 0.35 * descend).subtract(forward.scale(0.14));
                WelveniaRelicFxForms.taper(mesh, to, from, 0.15, 0.025, 0xAF813E,
                        fade * WelveniaRelicFxForms.fade(tick, 13, 5), false);
                WelveniaRelicFxForms.taper(mesh, to.subtract(forward.scale(0.04)),
                        from.subtract(forward.scale(0.04)), 0.045, 0.01, 0xE7C879,
                        fade * WelveniaRelicFxForms.fade(tick, 13, 5), true);
                // Each coin spins at 0.28 rad per tick, with a one-radian phase offset per index.
                double angle2 = tick * 0.28 + i;
                Vec3 normal = forward.scale(Math.cos(angle2)).add(direction.scale(Math.sin(angle2)));
                Vec3 edge = WelveniaRelicFxForms.side(normal);
                WelveniaRelicFxForms.coin(mesh, direction.scale(0.35 + 1.1 * raise), normal,
                        edge, normal.cross(edge).normalize(), 0.29 * (1.0 - 0.35 * raise),
                        fade * 0.8F);
            }
            WelveniaRelicFxForms.crown(mesh, up.scale(0.66 + 0.22 * raise), forward, side, up,
                    0.7, fade * WelveniaRelicFxForms.fade(tick, 17, 7) * 0.85F);
            WelveniaRelicFxForms.burst(mesh, Vec3.ZERO, side, up, forward, tick, 18,
                    0.85, 0xEAC77D, 9, fade * 0.8F);
            return;
        }
        // The figure is centered 1.95 ahead of the origin and 0.15 up.
        Vec3 palms = forward.scale(1.95).add(0, 0.15, 0);
        WelveniaRelicFxForms.crown(mesh, palms.add(up.scale(0.37)), forward, side, up, 0.57,
                fade * WelveniaRelicFxForms.fade(tick, 9, 4) * 0.85F);
        for (int sign : new int[] { -1, 1 }) {
            // As raise goes from 0 to 1 over 10 ticks, each wrist moves in from 0.73 to 0.43
            // sideways and back by 0.3.
            Vec3 wrist = palms.add(side.scale(sign * (0.73 - 0.3 * raise)))
                    .subtract(forward.scale(raise * 0.3));
            // The angle falls by 0.18 per tick. It crosses forward at tick 0.6 / 0.18 ≈ 3.3 and
            // then swings to the opposite side.
            double outward = sign * (0.6 - tick * 0.18);
            Vec3 edge = forward.scale(Math.cos(outward)).add(side.scale(Math.sin(outward)));
            Vec3 face = up.cross(edge).normalize();
            WelveniaRelicFxForms.coin(mesh, wrist, edge, face, up, 0.44 * (1.0 - 0.4 * raise),
                    fade * WelveniaRelicFxForms.fade(tick, 14, 6));
            WelveniaRelicFxForms.stream(mesh, wrist.subtract(forward.scale(0.5)),
                    wrist.add(up.scale(sign * 0.25)), palms.add(forward.scale(0.85)), raise, 0.62,
                    0.055, 0xE0B965, fade * 0.8F, 6);
        }
        WelveniaRelicFxForms.burst(mesh, palms, side, up, forward, tick, 11, 0.55,
                0xF2D88D, 7, fade * 0.8F);
    }

    /**
     * Builds kind 4 after phase 0. It works entirely in fixed world axes, so it takes no forward
     * or side.
     */
    private static void sanctuary(WelveniaVolumeMesh mesh,
            WelveniaAwakenedActiveNetwork.Cue cue, float tick, float fade) {
        if (cue.phase() == 2) {
            double close = WelveniaRelicFxForms.ease(tick / 13.0F);
            // The radius grows from 0.7 to 4.3 as close eases over 13 ticks. The ribbons, streams
            // and gems all sit on that radius.
            double radius = 0.7 + 3.6 * close;
            for (int i = 0; i < 4; i++) {
                double angle = i * Math.PI / 2 + 0.25;
                Vec3 direction = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                WelveniaRelicFxForms.ribbon(mesh, new Vec3(0, 0.1, 0), WelveniaRelicFxForms.X,
                        WelveniaRelicFxForms.Z, radius, radius, angle - 0.45, angle + 0.45,
                        0.16 * (1.0 - 0.5 * close), 0.024, 0x79B99D, fade * 0.85F, true, 8);
                WelveniaRelicFxForms.stream(mesh,
                        direction.scale(radius * 0.75).add(0, 0.16, 0),
                        direction.scale(radius * 0.9).add(0, 0.65, 0),
                        direction.scale(radius).add(0, 1.05, 0),
                        close, 0.3, 0.035, 0xD0E4C0, fade * 0.75F, 4);
                WelveniaRelicFxForms.gem(mesh, direction.scale(radius)
                        .add(0, 0.15 + 0.18 * Math.sin(close * Math.PI), 0),
                        WelveniaRelicFxForms.UP, 0.075, 0x65B391, fade * 0.85F);
            }
            return;
        }
        double seal = WelveniaRelicFxForms.ease(tick / 9.0F);
        for (int i = 0; i < 4; i++) {
            double angle = Math.PI / 4 + i * Math.PI / 2;
            Vec3 direction = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            // Side here is each post's own perpendicular, not the cue's side, because this method
            // receives none.
            Vec3 side = WelveniaRelicFxForms.side(direction);
            // Four posts stand on the diagonals at radius 4.02, just inside the 4.2 ribbon drawn
            // below.
            Vec3 anchor = direction.scale(4.02).add(0, 0.08, 0);
            WelveniaRelicFxForms.veil(mesh, anchor, direction, side, 0.2 + 1.35 * seal,
                    tick * 0.11 + i, 0.85, fade * 0.8F);
            for (int sign : new int[] { -1, 1 }) {
                Vec3 hip = anchor.add(side.scale(sign * 0.46));
                Vec3 knee = hip.add(direction.scale(-0.17)).add(0, 0.42, 0);
                // The legs bend back toward the center and outward from the post's own side: hip,
                // then knee, then ankle.
                Vec3 ankle = knee.add(direction.scale(-0.22)).add(side.scale(sign * 0.16))
                        .add(0, 0.2, 0);
                WelveniaRelicFxForms.taper(mesh, hip, knee, 0.08, 0.045, 0x567C67,
                        fade * 0.7F, false);
                WelveniaRelicFxForms.taper(mesh, knee, ankle, 0.045, 0.009, 0xBDD6B2,
                        fade * 0.8F, true);
            }
            WelveniaRelicFxForms.ribbon(mesh, new Vec3(0, 0.075, 0), WelveniaRelicFxForms.X,
                    WelveniaRelicFxForms.Z, 4.2, 4.2, angle - 0.42, angle + 0.42, 0.075,
                    0.022, 0x6BA68A, fade * 0.65F, true, 7);
            // Each gem loops every 1/0.035 ≈ 28.6 ticks, with spokes a quarter cycle apart. It
            // rises 1.2 while its alpha falls linearly to zero.
            double fall = (tick * 0.035 + i * 0.25) % 1;
            WelveniaRelicFxForms.gem(mesh, anchor.add(direction.scale(-0.15))
                    .add(0, 0.2 + fall * 1.2, 0), WelveniaRelicFxForms.UP, 0.045,
                    0x91D7B7, fade * (float) (1 - fall) * 0.65F);
        }
    }

    /**
     * Returns no faces for an invalid cue, or for a tick outside [0, duration). Kind 5 is
     * delegated whole to WelveniaPrideDragonMesh. Unlisted kinds outside phase 0 yield an empty
     * face list.
     */
    public static List<WelveniaVolumeMesh.Face> mesh(
            WelveniaAwakenedActiveNetwork.Cue cue, float tick) {
        if (!WelveniaAwakenedActiveNetwork.valid(cue) || tick < 0 || tick >= cue.duration()) {
            return List.of();
        }
        if (cue.kind() == 5) {
            return WelveniaPrideDragonMesh.mesh(cue, tick);
        }
        WelveniaVolumeMesh mesh = new WelveniaVolumeMesh();
        // Kind 3 keeps the full normalized direction so its effect can aim up or down. The other
        // kinds are flattened by WelveniaWrathCombat.horizontal.
        Vec3 forward = cue.kind() == 3 ? cue.direction().normalize()
                : WelveniaWrathCombat.horizontal(cue.direction());
        Vec3 side = WelveniaRelicFxForms.side(forward);
        // The third argument is 2 in phase 0 and 7 in every other phase.
        float fade = WelveniaRelicFxForms.fade(tick, cue.duration(), cue.phase() == 0 ? 2 : 7);
        if (cue.phase() == 0) {
            prepare(mesh, cue, tick, forward, side, fade);
            return mesh.faces();
        }
        switch (cue.kind()) {
            case 0 -> temptation(mesh, cue, tick, forward, side, fade);
            case 1 -> dream(mesh, cue, tick, forward, side, fade);
            case 2 -> hunger(mesh, cue, tick, forward, side, fade);
            case 3 -> levy(mesh, cue, tick, forward, side, fade);
            case 4 -> sanctuary(mesh, cue, tick, fade);
            default -> {
            }
        }
        return mesh.faces();
    }

    /**
     * Draws a fixed 40-tick effect along a direction, independent of any cue. A direction with
     * squared length below 0.001 yields no faces, since normalizing it would give no usable axis.
     */
    public static List<WelveniaVolumeMesh.Face> flight(Vec3 rawForward, float tick) {
        if (tick < 0 || tick >= 40 || rawForward.lengthSqr() < 0.001) {
            return List.of();
        }
        WelveniaVolumeMesh mesh = new WelveniaVolumeMesh();
        Vec3 forward = rawForward.normalize();
        Vec3 side = WelveniaRelicFxForms.side(forward);
        Vec3 up = forward.cross(side).normalize();
        float fade = WelveniaRelicFxForms.fade(tick, 40, 5);
        // A central taper runs from 1.85 behind the origin to 0.28 ahead of it.
        WelveniaRelicFxForms.taper(mesh, forward.scale(-1.85), forward.scale(0.28),
                0.022, 0.075, 0xE8C575, fade * 0.9F, true);
        for (int i = 0; i < 3; i++) {
            // Three fins 120° apart rotate together at 0.045 rad per tick around forward.
            double angle = i * Math.PI * 2 / 3 + tick * 0.045;
            Vec3 around = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
            Vec3 tip = forward.scale(-0.65).add(around.scale(0.31));
            Vec3 root = forward.scale(0.23).add(around.scale(0.055));
            WelveniaRelicFxForms.taper(mesh, tip, root, 0.105, 0.018, 0xB28A45,
                    fade * 0.94F, false);
            // The bright inner taper starts 0.12 further back than its fin's tip and ends at the
            // same root.
            WelveniaRelicFxForms.taper(mesh, tip.subtract(forward.scale(0.12)), root,
                    0.025, 0.009, 0xF0D594, fade * 0.9F, true);
        }
        return mesh.faces();
    }

    /**
     * The class is never instantiated; every entry point is static.
     */
    private WelveniaAwakenedActiveMesh() {
    }
}
