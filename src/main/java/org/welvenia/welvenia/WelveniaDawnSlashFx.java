/*
 * Draws the dawn boss's slash effects through a WelveniaBossBrush: a warning arc on the ground
 * before each swing, then a tapering blade trail during and after it. draw picks the timing
 * windows from phase and tick and calls warning and blade. blade builds a chain of Mark samples
 * with mark and turns them into strips through across, center and rimWidth. Swing angles and
 * directions come from WelveniaDawnCombat, so the trail follows its sweep for each phase, tick and
 * attack. brush.detail() above 0 adds underlays, glints, filaments and flares, and detail 2 also
 * adds chips.
 */
package org.welvenia.welvenia;

import net.minecraft.world.phys.Vec3;

final class WelveniaDawnSlashFx {
    private static final int ROSE = 0xFFA98E;
    private static final int COPPER = 0xED9982;
    private static final int PARCHMENT = 0xFFDEBE;
    private static final int CREAM = 0xFFF7DC;
    private static final int DAYBREAK = 0xFFD399;
    private static final int AFTERGLOW = 0xFFCEAC;
    private static final double HIT_PAD = 10.0;
    /**
     * Height just above the floor for the dark underlay of the warning arc, so it sits below the
     * bright arc drawn at 0.09.
     */
    private static final double GROUND = 0.081;

    /**
     * Only phases 1 and 4 draw anything, and only for finite ticks between 0 and the phase
     * duration, so NaN never reaches the easing math.
     */
    static void draw(WelveniaBossBrush brush, int phase, float tick,
            Vec3 center, Vec3 facing) {
        if ((phase != 1 && phase != 4) || !Float.isFinite(tick) || tick < 0.0F
                || tick > WelveniaDawnCombat.duration(phase)) {
            return;
        }
        Vec3 position = WelveniaDawnCombat.flat(center);
        boolean grandFinale = phase == 4;
        // Each slash lasts 8 ticks: in phase 1 it runs from tick 21 to 29, and the phase 4 opener
        // runs from 25 to 33.
        int start = grandFinale ? 25 : 21;
        int end = start + 8;
        // The first warning lasts until 5 ticks after the slash ends (tick 34 in phase 1). In
        // phase 4 it is cut off at tick 34, when the finale warning takes over.
        if (tick <= end + 5
                && (!grandFinale || tick < 34.0F)) {
            warning(brush, position, 3.85, tick, start, end, false);
        }
        // The blade keeps drawing for 7 ticks after end so its trail can fade. This call comes
        // before the return below, so the phase 4 opener keeps drawing past tick 34.
        if (tick >= start && tick < end + 7) {
            blade(brush, phase, tick, position, start, end, false);
        }

        if (!grandFinale || tick < 34.0F) {
            return;
        }
        if (tick <= 80.0F) {
            warning(brush, position, 7.35, tick, 63, 75, true);
        }
        // Before the finale slash, a glint sits at sweep offset 72 and moves out from radius 3.85
        // at tick 37 to 7.35 at tick 60. It brightens over ticks 35 to 43 and dims to 26% over
        // ticks 58 to 63.
        if (tick < 63.0F && brush.detail() > 0) {
            double reveal = ease((tick - 35.0F) / 8.0);
            double eclipse = reveal
                    * (1.0 - 0.74 * ease((tick - 58.0F) / 5.0));
            if (eclipse > 0.015) {
                Vec3 solar = WelveniaDawnCombat.turn(position, 72.0);
                double radius = 3.85 + (7.35 - 3.85) * ease((tick - 37.0F) / 23.0);
                Vec3 pos = solar.scale(radius - 0.12)
                        .add(0.0, 0.108, 0.0);
                brush.stamp(WelveniaBossBrush.Tile.GLINT, pos,
                        solar.scale(0.15 + 0.09 * eclipse),
                        WelveniaDawnCombat.side(solar).scale(0.072),
                        PARCHMENT, (float) (0.67 * eclipse));
            }
        }
        if (tick >= 63.0F && tick < 82.0F) {
            blade(brush, phase, tick, position, 63, 75, true);
        }
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Smoothstep of the clamped input. Inputs at or below 0 give 0 and inputs at or above 1 give
     * 1, while 0.25 gives 0.0625 * 2.5 = 0.15625. Every fade here relies on out-of-range times
     * saturating.
     */
    private static double ease(double value) {
        double v = clamp(value);
        return v * v * (3.0 - 2.0 * v);
    }

    private static float alpha(double value) {
        return (float) clamp(value);
    }

    private static Vec3 pos(Vec3 dir, double radius, double y) {
        return dir.scale(radius).add(0.0, y, 0.0);
    }

    private static void warning(WelveniaBossBrush brush, Vec3 center,
            double radius, float tick, int start, int end,
            boolean finale) {
        // energy multiplies three factors: an intro ramp (ticks 0 to 7, or 34 to 40 for the
        // finale), a pre-swing rise from 0.75 at start-6 to 0.89 at start-1, and a fade over the 5
        // ticks after end. At end+5 it reaches 0, and the early return drops the arc.
        float energy = alpha((finale
                ? 0.57 + 0.43 * ease((tick - 34.0F) / 6.0)
                : 0.64 + 0.36 * ease(tick / 7.0))
                * (0.75 + 0.14 * ease((tick - start + 6.0F) / 5.0))
                * (1.0 - ease((tick - end) / 5.0)));
        if (energy < 0.012F) {
            return;
        }
        double sweep = 82.0;
        int segments = finale ? 32 : 24;
        int color = finale ? DAYBREAK : 0xF8B59D;
        double width = finale ? 0.127 : 0.104;

        for (int i = 0; i < segments; i++) {
            double a0 = (double) i / segments;
            double a1 = (double) (i + 1) / segments;
            Vec3 start0 = WelveniaDawnCombat.turn(center,
                    -sweep + 2.0 * sweep * a0);
            Vec3 start1 = WelveniaDawnCombat.turn(center,
                    -sweep + 2.0 * sweep * a1);
            // Texture v repeats every 6 segments, so the pattern tiles along the arc instead of
            // stretching.
            double v0 = (i % 6) / 6.0;
            double v1 = ((i % 6) + 1) / 6.0;
            if (brush.detail() > 0) {
                brush.strip(WelveniaBossBrush.Tile.WASH,
                        pos(start0, radius - 0.051, GROUND),
                        pos(start1, radius - 0.051, GROUND),
                        start0.scale(width * 1.28),
                        start1.scale(width * 1.28), v0, v1,
                        0x703F54, energy * 0.58F);
            }
            brush.strip(WelveniaBossBrush.Tile.WARNING,
                    pos(start0, radius, 0.09), pos(start1, radius, 0.09),
                    start0.scale(width), start1.scale(width),
                    v0, v1, color, energy);
        }

        // edge -1 and +1 pick the two ends of the arc. Each end gets a radial mark from the inner
        // radius out to the arc, narrowing to 53% width at its inner end.
        for (int edge = -1; edge <= 1; edge += 2) {
            Vec3 side = WelveniaDawnCombat.turn(center,
                    sweep * edge);
            Vec3 tangent = WelveniaDawnCombat.side(side)
                    .scale(finale ? 0.092 : 0.085);
            Vec3 outer = pos(side, radius, 0.093);
            Vec3 inner = pos(side,
                    radius - (finale ? 1.12 : 0.7), 0.093);
            brush.strip(WelveniaBossBrush.Tile.WARNING, inner, outer,
                    tangent.scale(0.53), tangent, 0.0, 1.0,
                    color, energy);
        }

        // Before the swing, a spark charges at offset -72 for the first slash and +72 for the
        // finale. It grows from start-11 to start-1.
        if (brush.detail() > 0 && tick < start) {
            Vec3 weapon = WelveniaDawnCombat.turn(center,
                    finale ? 72.0 : -72.0);
            double charge = ease((tick - start + 11.0F) / 10.0);
            Vec3 spark = pos(weapon, radius - 0.027, 0.101);
            brush.stamp(WelveniaBossBrush.Tile.GLINT, spark,
                    WelveniaDawnCombat.side(weapon)
                            .scale(0.14 + 0.055 * charge),
                    weapon.scale(0.095), CREAM,
                    alpha(energy * (0.4 + 0.28 * charge)));
        }
    }

    /**
     * One sample of the trail. edge is the cutting-edge point, radial is its outward direction,
     * and vig scales the sample's alpha and rim thickness.
     */
    private record Mark(Vec3 edge, Vec3 radial, double width, double vig) {
    }

    /**
     * p runs from 0 at the tail to 1 at the head. Width grows over the first 22% of p and narrows
     * by 71% over the last quarter. In the first slash, p=0 gives 0.72*0.038 ≈ 0.027 and p=1 gives
     * 0.72*(0.038+0.962*0.29) ≈ 0.228.
     */
    private static Mark mark(int phase, Vec3 center, double time,
            int attack, double p, double radius, boolean finale) {
        double angle = WelveniaDawnCombat.sweep(phase, (float) time,
                attack);
        Vec3 radial = WelveniaDawnCombat.turn(center, angle);
        double age = ease(p / 0.22);
        double width = (finale ? 0.96 : 0.72)
                * (0.038 + 0.962 * age
                        * (1.0 - 0.71 * ease((p - 0.75) / 0.25)));
        // The tail pulls back toward the center by up to 0.27 (0.46 in the finale), shrinking
        // quadratically to 0 at the head.
        double rideBack = (finale ? 0.46 : 0.27) * (1.0 - p) * (1.0 - p);
        // Maps sweep offsets -72..72 to 0..1, so the edge rises from 0.76 to 1.43 across the
        // swing. The finale adds 0.08 at the ends, rising to 0.185 mid-swing.
        double phaseP = (angle + 72.0) / 144.0;
        double lift = 0.76 + 0.67 * phaseP
                + (finale ? 0.08 + 0.105 * Math.sin(phaseP * Math.PI)
                        : 0.0);
        Vec3 edge = pos(radial, radius - rideBack, lift);
        return new Mark(edge, radial, width, 0.21 + 0.79 * ease(p / 0.36));
    }

    /**
     * Points outward by width and down by 0.94 width, which tilts the blade face downward as it
     * reaches out.
     */
    private static Vec3 across(Mark m) {
        return m.radial.scale(m.width).add(0.0, -m.width * 0.94, 0.0);
    }

    private static Vec3 center(Mark m) {
        return m.edge.subtract(across(m).scale(0.5));
    }

    private static Vec3 rimWidth(Mark m, boolean finale) {
        double rim = (finale ? 0.225 : 0.192)
                * (0.26 + 0.74 * m.vig);
        return m.radial.scale(rim).add(0.0, -rim * 1.08, 0.0);
    }

    private static void blade(WelveniaBossBrush brush, int phase,
            float tick, Vec3 center, int start, int end,
            boolean finale) {
        int attack = finale ? 1 : 0;
        double radius = finale ? 7.35 : 3.85;
        double trailTicks = finale ? 6.4 : 5.1;
        // head follows the tick until end, and tail lags trailTicks behind but never before start.
        // In the first slash at tick 24, head is 24 and tail is max(21, 18.9) = 21.
        double head = Math.min(tick, end);
        double tail = Math.max(start, tick - trailTicks);
        double fade = 1.0 - ease((tick - end) / (trailTicks + 0.25));
        // After end + trailTicks the tail overtakes the head (tick 34.1 in the first slash), so
        // nothing is drawn.
        if (head < tail || fade < 0.015) {
            return;
        }

        // About 3 strips per tick of trail (2.4 in the finale), with at least 1. The 3-tick trail
        // above gives 9.
        int segments = Math.max(1,
                (int) Math.ceil((head - tail)
                        * (finale ? 2.4 : 3.0)));
        // armed goes from 0 to 1 over the 0.72 ticks after start. At exactly start the loop draws
        // nothing, but the tip below is still drawn.
        double armed = clamp((head - start) / 0.72);
        Mark previous = mark(phase, center, tail, attack, 0.0,
                radius, finale);
        // Reusing previous makes neighbouring strips share endpoints. Setting age to a1 makes the
        // head sample use p = 1.
        for (int i = 1; i <= segments && armed > 0.0; i++) {
            double a0 = (double) (i - 1) / segments;
            double a1 = (double) i / segments;
            double age = a1;
            Mark current = mark(phase, center,
                    tail + (head - tail) * a1, attack, age,
                    radius, finale);
            double strength = fade * armed
                    * (previous.vig + current.vig) * 0.5;

            brush.strip(WelveniaBossBrush.Tile.WASH, center(previous),
                    center(current), across(previous), across(current),
                    a0, a1, finale ? AFTERGLOW : ROSE,
                    alpha(strength));

            // The bright edge wash stays at 26% up to a1 = 0.26 and reaches full at 0.70, so the
            // tail stays dimmer.
            double rimAge = 0.26 + 0.74 * ease((a1 - 0.26) / 0.44);
            brush.strip(WelveniaBossBrush.Tile.WASH,
                    previous.edge.subtract(across(previous).scale(0.25)),
                    current.edge.subtract(across(current).scale(0.25)),
                    across(previous).scale(0.55),
                    across(current).scale(0.55), a0, a1,
                    finale ? 0xFFF1D8 : 0xFFE7AB,
                    alpha(strength * 0.97 * rimAge));

            brush.strip(WelveniaBossBrush.Tile.SWEEP,
                    previous.edge, current.edge,
                    rimWidth(previous, finale),
                    rimWidth(current, finale), a0, a1,
                    finale ? 0xFFFFEE : 0xFFFFDE,
                    alpha(strength));

            if (brush.detail() > 0 && a1 > 0.14 && a0 < 0.85) {
                Vec3 innerA = across(previous).scale(0.94);
                Vec3 innerB = across(current).scale(0.94);
                brush.strip(WelveniaBossBrush.Tile.FILAMENT,
                        previous.edge.subtract(innerA),
                        current.edge.subtract(innerB),
                        rimWidth(previous, finale).scale(0.55),
                        rimWidth(current, finale).scale(0.55), a0, a1,
                        finale ? DAYBREAK : PARCHMENT,
                        alpha(strength * 0.71));
            }
            previous = current;
        }

        // The tip runs from a point near the center at height 1.08 out to the head's edge, in 5
        // strips that widen from 36% and brighten toward the edge.
        Vec3 direction = WelveniaDawnCombat.turn(center,
                WelveniaDawnCombat.sweep(phase, (float) head,
                        attack));
        Vec3 edge = mark(phase, center, head, attack, 1.0, radius,
                finale).edge;
        Vec3 tip = pos(direction,
                finale ? 1.16 : 0.82, 1.08);
        Vec3 tipNormal = WelveniaDawnCombat.side(direction)
                .scale(finale ? 0.16 : 0.124)
                .add(0.0, -0.082, 0.0);
        for (int i = 0; i < 5; i++) {
            double a0 = i / 5.0;
            double a1 = (i + 1) / 5.0;
            brush.strip(WelveniaBossBrush.Tile.SWEEP,
                    tip.lerp(edge, a0), tip.lerp(edge, a1),
                    tipNormal.scale(0.36 + 0.64 * a0),
                    tipNormal.scale(0.36 + 0.64 * a1), a0, a1,
                    finale ? CREAM : PARCHMENT,
                    alpha(fade * (0.39 + 0.61 * a1) * 0.9));
        }

        if (brush.detail() == 0) {
            return;
        }
        // recoil stays at 1 during the swing and fades over 2.8 ticks after end. The finale
        // mirrors the flare to the other side.
        double recoil = 1.0 - ease((tick - end) / 2.8);
        if (recoil > 0.0) {
            Vec3 length = direction.scale(finale ? 0.29 : 0.23)
                    .add(0.0, -0.22, 0.0);
            Vec3 side = WelveniaDawnCombat.side(direction)
                    .scale((finale ? -1 : 1)
                            * (finale ? 0.46 : 0.35))
                    .add(0.0, 0.065, 0.0);
            brush.stamp(WelveniaBossBrush.Tile.GLINT, edge,
                    side, length, CREAM, alpha(recoil));
            brush.billboard(WelveniaBossBrush.Tile.GLINT, edge,
                    finale ? 0.24 : 0.19, 0.16,
                    finale ? -0.4 : 0.4, CREAM,
                    alpha(recoil * 0.82));
        }
        // Two chips at p 0.22 and 0.49 sit 2.15 across-vectors behind the edge. They appear only
        // at detail 2 once armed exceeds 0.45.
        if (brush.detail() == 2 && armed > 0.45) {
            for (int i = 0; i < 2; i++) {
                double p = 0.22 + i * 0.27;
                Mark m = mark(phase, center,
                        tail + (head - tail) * p, attack, p,
                        radius, finale);
                Vec3 side = WelveniaDawnCombat.side(m.radial)
                        .scale(finale ? -1.0 : 1.0);
                Vec3 chipPos = m.edge
                        .subtract(across(m).scale(2.15))
                        .add(0.0, -0.04 * i, 0.0);
                brush.stamp(WelveniaBossBrush.Tile.CHIP, chipPos,
                        side.scale((finale ? 0.2 : 0.13)
                                * (1.0 - 0.16 * i))
                                .add(0.0, 0.025, 0.0),
                        m.radial.scale(0.043).add(0.0, 0.028, 0.0),
                        finale ? DAYBREAK : COPPER,
                        alpha(fade * 0.78));
            }
        }
    }

    private WelveniaDawnSlashFx() {
    }
}
