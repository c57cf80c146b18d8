/*
 * Draws ground warnings and strike effects for three attack kinds through a WelveniaBossBrush,
 * worked out fresh from an age value and the supplied vectors on each call. draw picks a routine
 * by kind. thrust and step lay out their shapes from the origin, while verdict centres its shapes
 * on foot. Each routine builds points with xyz from a forward axis and a perpendicular from
 * WelveniaDawnCombat.side, then passes them to the brush as strips, stamps and billboards: first a
 * warning shape and, past an age threshold for that kind, the strike itself. Nothing is kept
 * between calls apart from constant geometry and colours, and higher brush.detail() values add
 * optional layers.
 */
package org.welvenia.welvenia;

import net.minecraft.world.phys.Vec3;

final class WelveniaDawnGroundFx {
    /**
     * Height above the base point for the flat wash layers; thrust also subtracts it to drop its
     * shadow ribbon just below the lit one.
     */
    private static final double GROUND = 0.052D;
    /**
     * Breakpoints of the jagged crack verdict draws, as fractions of its 5.8 half-length; must
     * match NUDGE in length because verdict reads NUDGE[index + 1] for every KNOTS segment.
     */
    private static final double[] KNOTS = {0.0D, 0.24D, 0.41D, 0.67D, 0.81D, 1.0D};
    /**
     * Sideways offset of the crack at each KNOTS breakpoint; the first and last entries are zero,
     * so each half of the crack starts at the centre and ends on the centreline.
     */
    private static final double[] NUDGE = {0.0D, 0.11D, -0.07D, 0.15D, -0.105D, 0.0D};
    /**
     * Packed hex colours handed straight to the brush; a few wake colours in step are written
     * inline instead.
     */
    private static final int ROSE = 0xe19a91;
    private static final int LINEN = 0xfff4cc;
    private static final int DAWN = 0xffcc89;
    private static final int ASH = 0xabcbc9;
    private static final int SAND = 0xe7bea1;
    private static final int COPPER = 0xdc9376;
    private static final int RUSSET = 0xa9575d;
    private static final int APRICOT = 0xffb36f;
    private static final int WHITE = 0xffffe5;

    /**
     * Kinds 2, 3 and 5 each have their own routine and any other kind draws nothing; foot is read
     * only for kind 5 and axis only for kind 3.
     */
    static void draw(
            WelveniaBossBrush brush,
            int kind,
            float age,
            Vec3 look,
            Vec3 foot,
            Vec3 axis
    ) {
        // side is read only by thrust and step; verdict builds its own perpendicular from look or
        // from its rotated direction.
        Vec3 side = WelveniaDawnCombat.side(look);
        switch (kind) {
            case 2 -> thrust(brush, age, look, side);
            case 3 -> step(brush, age, look, side, axis);
            case 5 -> verdict(brush, age, look, foot);
            default -> {
            }
        }
    }

    private static double clamp(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Smoothstep on the clamped input: 0 and 1 stay put with zero slope, e.g. 0.25 gives 0.0625 *
     * 2.5 = 0.15625 and 0.5 gives 0.5, so every fade here starts and stops gently and any time
     * outside the window pins to an endpoint.
     */
    private static double ease(double value) {
        value = clamp(value);
        return value * value * (3.0D - 2.0D * value);
    }

    /**
     * Opacity is clamped to 0..1 before it reaches the brush, so products such as charge * impact
     * or overshooting fades stay in range.
     */
    private static float alpha(double value) {
        return (float) clamp(value);
    }

    /** Offsets the foot along the horizontal look and side axes; the vertical
     *  offset is added as is. */
    private static Vec3 xyz(
            Vec3 foot,
            Vec3 look,
            Vec3 side,
            double forward,
            double lateral,
            double upSigned
    ) {
        return new Vec3(
                foot.x + look.x * forward + side.x * lateral,
                foot.y + upSigned,
                foot.z + look.z * forward + side.z * lateral
        );
    }

    /**
     * Draws a rectangular warning plate from back to front along look, halfWidth to either side: a
     * centreline wash cut into pieces, plus bracket marks at the rear, the middle and the front on
     * both long edges.
     */
    private static void footprint(
            WelveniaBossBrush brush,
            Vec3 foot,
            Vec3 look,
            Vec3 side,
            double back,
            double front,
            double halfWidth,
            float age,
            float amount,
            int color
    ) {
        // At 0.008 or below no strip is drawn, which is how every fade in the callers ends.
        if (amount <= 0.008F) {
            return;
        }
        double length = front - back;
        // The wash is cut into pieces no longer than 1.75, with at least two; a length of 8.5
        // gives ceil(4.86) = 5 pieces and the verdict plate of 11.6 gives 7.
        int samples = Math.max(2, (int) Math.ceil(length / 1.75D));
        Vec3 width = side.scale(halfWidth);
        for (int index = 0; index < samples; index++) {
            double start = index / (double) samples;
            double end = (index + 1) / (double) samples;
            // Each piece passes its start and end fractions, so the brush gets one continuous 0..1
            // coordinate along the plate; the wash uses 30 percent of amount so the edge marks
            // stand out against it.
            brush.strip(
                    WelveniaBossBrush.Tile.WASH,
                    xyz(foot, look, side, back + start * length, 0.0D, GROUND),
                    xyz(foot, look, side, back + end * length, 0.0D, GROUND),
                    width,
                    width,
                    start,
                    end,
                    color,
                    amount * 0.3F
            );
        }
        for (int slot = 0; slot < 3; slot++) {
            for (int direction = -1; direction <= 1; direction += 2) {
                // Slots 0, 1 and 2 sit at the rear, at 52 percent and at the front; direction -1
                // and +1 pick the two long edges, which gives six brackets.
                double center = back + length * (slot == 0 ? 0.0D : slot == 1 ? 0.52D : 1.0D);
                // The front slot drives backwards, so both end brackets point into the plate
                // rather than past it.
                double driveSign = slot == 2 ? -1.0D : 1.0D;
                // Bracket length never exceeds 34 percent of the plate, and middle brackets get
                // 0.35 against 0.58 for the ends.
                double drive = Math.min(length * 0.34D, slot == 1 ? 0.35D : 0.58D);
                Vec3 start = xyz(foot, look, side, center, direction * halfWidth, 0.066D);
                Vec3 end = xyz(
                        foot,
                        look,
                        side,
                        center + driveSign * drive,
                        direction * (halfWidth - 0.055D),
                        0.066D
                );
                // Each bracket tapers from 0.073 to 0.046 wide while moving 0.055 inwards, and
                // sits at height 0.066, just above the 0.052 wash.
                brush.strip(
                        WelveniaBossBrush.Tile.EDGE,
                        start,
                        end,
                        side.scale(0.073D),
                        side.scale(0.046D),
                        0.1D,
                        0.88D,
                        color,
                        amount
                );
                // Only the end brackets get a second linen tick reaching 0.2 in from the edge,
                // with its width along look instead of side because it runs across the plate.
                if (slot != 1) {
                    Vec3 stroke = xyz(
                            foot,
                            look,
                            side,
                            center,
                            direction * (halfWidth - 0.2D),
                            0.067D
                    );
                    brush.strip(
                            WelveniaBossBrush.Tile.EDGE,
                            start,
                            stroke,
                            look.scale(0.067D),
                            look.scale(0.029D),
                            0.14D,
                            0.84D,
                            LINEN,
                            amount * 0.83F
                    );
                }
            }
        }
    }

    /**
     * Draws a straight band cut into pieces no longer than 1.55 so its width can change along it;
     * width scales the side vector and blends linearly from startWidth to endWidth, e.g. a
     * 3.1-long band with widths 0.3 to 0.1 becomes two pieces, 0.3 to 0.2 and 0.2 to 0.1.
     */
    private static void line(
            WelveniaBossBrush brush,
            WelveniaBossBrush.Tile tile,
            Vec3 start,
            Vec3 end,
            Vec3 side,
            double startWidth,
            double endWidth,
            int color,
            float amount
    ) {
        if (amount <= 0.008F) {
            return;
        }
        // At least one piece is drawn, even when start and end coincide.
        int samples = Math.max(1, (int) Math.ceil(start.distanceTo(end) / 1.55D));
        for (int index = 0; index < samples; index++) {
            double left = index / (double) samples;
            double right = (index + 1) / (double) samples;
            double widthLeft = startWidth + (endWidth - startWidth) * left;
            double widthRight = startWidth + (endWidth - startWidth) * right;
            brush.strip(
                    tile,
                    start.lerp(end, left),
                    start.lerp(end, right),
                    side.scale(widthLeft),
                    side.scale(widthRight),
                    left,
                    right,
                    color,
                    amount
            );
        }
    }

    /**
     * Kind 2 is a straight forward strike down an 8.5-long plate: until age 29 a filament grows
     * along the plate, from 29 to 34 a raised ribbon sweeps forward, and from 45 nothing is drawn.
     */
    private static void thrust(WelveniaBossBrush brush, float age, Vec3 look, Vec3 side) {
        if (age >= 45.0F) {
            return;
        }
        // build reaches 1 at age 29, the moment the strike phase begins.
        double build = ease(age / 29.0F);
        // The plate brightens from 0.61 to 0.83 during the wind-up, then fades between ages 34 and
        // 39, where ease(1) = 1 brings it to zero.
        float warning = alpha((0.61D + 0.22D * build) * (1.0D - ease((age - 34.0F) / 5.0D)));
        footprint(brush, Vec3.ZERO, look, side, 0.0D, 8.5D, 0.85D, age, warning, ASH);
        if (age < 29.0F) {
            // The filament shoots out within the first 10 age units: at age 5, ease(0.5) = 0.5
            // gives reach 0.6 + 3.95 = 4.55, and from age 10 on it spans the plate to 8.5.
            double reach = 0.6D + 7.9D * ease(age / 10.0D);
            Vec3 start = xyz(Vec3.ZERO, look, side, 0.26D, 0.0D, 0.065D);
            Vec3 end = xyz(Vec3.ZERO, look, side, reach, 0.0D, 0.065D);
            line(
                    brush,
                    WelveniaBossBrush.Tile.FILAMENT,
                    start,
                    end,
                    side,
                    0.115D - 0.035D * build,
                    0.06D,
                    LINEN,
                    alpha(0.3D + 0.47D * build)
            );
            if (brush.detail() > 0) {
                // The glint near head height slides back from 2.15 to 0.6 forward and grows as
                // build rises.
                brush.billboard(
                        WelveniaBossBrush.Tile.GLINT,
                        xyz(Vec3.ZERO, look, side, 0.6D + 1.55D * (1.0D - build), 0.0D, 1.03D),
                        0.1D + 0.12D * build,
                        0.074D + 0.053D * build,
                        -0.13D,
                        WHITE,
                        alpha(0.25D + 0.5D * build)
                );
            }
            return;
        }

        // progress runs from 0 to 1 over ages 29 to 34 and pushes front from 1.9 to 8.5; the whole
        // strike then fades out over ages 36 to 45.
        double progress = clamp((age - 29.0F) / 5.0D);
        double front = 1.9D + 6.6D * progress;
        float amount = alpha(1.0D - ease((age - 36.0F) / 9.0D));
        // trail follows the front at a gap that widens from 2.65 to 6.9 but never falls below 0.3:
        // at progress 0 it is max(0.3, 1.9 - 2.65) = 0.3, and at progress 1 it is 8.5 - 6.9 = 1.6.
        double trail = Math.max(0.3D, front - (2.65D + 4.25D * progress));
        Vec3 start = xyz(Vec3.ZERO, look, side, trail, 0.0D, 1.05D);
        Vec3 end = xyz(Vec3.ZERO, look, side, front, 0.0D, 1.11D);
        // The ribbon's width vector is mostly vertical with a slight sideways lean, so the strike
        // band stands up around height 1.05 to 1.11 instead of lying on the ground.
        Vec3 winding = side.scale(0.32D).add(0.0D, 0.95D, 0.0D);

        // A russet copy lowered by GROUND and drawn slightly wider is drawn first, giving the
        // apricot ribbon on top a darker lower edge.
        Vec3 previousStart = start.add(0.0D, -GROUND, 0.0D);
        Vec3 previousEnd = end.add(0.0D, -GROUND, 0.0D);
        line(
                brush,
                WelveniaBossBrush.Tile.THRUST,
                previousStart,
                previousEnd,
                winding,
                0.72D + 0.4D * progress,
                0.51D,
                RUSSET,
                amount * 0.89F
        );
        line(
                brush,
                WelveniaBossBrush.Tile.THRUST,
                start,
                end,
                winding,
                0.65D + 0.38D * progress,
                0.44D,
                APRICOT,
                amount
        );
        // The white core starts 15 percent along the ribbon, leaving its rear end without a core.
        line(
                brush,
                WelveniaBossBrush.Tile.WASH,
                start.lerp(end, 0.15D).add(0.0D, 0.012D, 0.0D),
                end,
                winding,
                0.103D,
                0.089D,
                WHITE,
                amount
        );
        line(
                brush,
                WelveniaBossBrush.Tile.FILAMENT,
                start,
                end,
                winding,
                0.21D,
                0.145D,
                LINEN,
                amount * 0.96F
        );
        // A rose streak at ground height 0.072 tracks the same trail and front beneath the raised
        // ribbon.
        line(
                brush,
                WelveniaBossBrush.Tile.STROKE,
                xyz(Vec3.ZERO, look, side, trail, 0.0D, 0.072D),
                xyz(Vec3.ZERO, look, side, front, 0.0D, 0.072D),
                side,
                0.32D,
                0.19D,
                ROSE,
                amount * 0.7F
        );
        // The ring at the tip swells and shrinks over the sweep: sin(π·progress) makes it 0.3 at
        // both ends and 0.52 halfway, and its vertical half-axis is 1.13 times that.
        double impact = 0.3D + 0.22D * Math.sin(Math.PI * progress);
        brush.stamp(
                WelveniaBossBrush.Tile.RING,
                end.subtract(look.scale(0.16D)),
                side.scale(impact),
                new Vec3(0.0D, impact * 1.13D, 0.0D),
                LINEN,
                amount * 0.91F
        );
        brush.billboard(
                WelveniaBossBrush.Tile.GLINT,
                end,
                0.45D,
                0.32D,
                0.14D,
                WHITE,
                amount
        );

        if (brush.detail() > 0) {
            double length = front - trail;
            // With detail on, two shards start 17 percent along the ribbon, one above and one
            // below at 1.04 ± 0.24, and converge on the tip, split sideways by 0.032 each.
            for (int edge = -1; edge <= 1; edge += 2) {
                Vec3 shard = xyz(
                        Vec3.ZERO,
                        look,
                        side,
                        trail + 0.17D * length,
                        edge * (0.2D + 0.2D * progress),
                        1.04D + edge * 0.24D
                );
                line(
                        brush,
                        WelveniaBossBrush.Tile.SPLIT,
                        shard,
                        end.add(side.scale(edge * 0.032D)),
                        winding,
                        0.25D,
                        0.09D,
                        edge > 0 ? ROSE : LINEN,
                        amount * 0.87F
                );
            }
        }
    }

    /** Half-circle of edge strips rounding off one end of a step footprint. */
    private static void stepCap(
            WelveniaBossBrush brush,
            Vec3 foot,
            Vec3 look,
            Vec3 side,
            int end,
            float alpha
    ) {
        // Six segments sweep angles from -π/2 to π/2, making a half circle of radius 1.15 that
        // matches the step plate's half-width; it bulges along look when end is 1 and against it
        // when end is -1.
        final int segments = 6;
        final double cap = 1.15D;
        for (int segment = 0; segment < segments; segment++) {
            double angleA = Math.PI * ((segment / (double) segments) - 0.5D);
            double angleB = Math.PI * (((segment + 1) / (double) segments) - 0.5D);
            // a and b lie on the unit arc, and the same radial vector scaled to 0.055 gives the
            // rim its outward thickness.
            Vec3 a = look.scale(end * Math.cos(angleA)).add(side.scale(Math.sin(angleA)));
            Vec3 b = look.scale(end * Math.cos(angleB)).add(side.scale(Math.sin(angleB)));
            brush.strip(
                    WelveniaBossBrush.Tile.EDGE,
                    foot.add(a.scale(cap)).add(0.0D, 0.071D, 0.0D),
                    foot.add(b.scale(cap)).add(0.0D, 0.071D, 0.0D),
                    a.scale(0.055D),
                    b.scale(0.055D),
                    segment / (double) segments,
                    (segment + 1) / (double) segments,
                    ROSE,
                    alpha
            );
        }
    }

    /**
     * Kind 3 is a dash of up to 10 along axis: before age 26 a 10-long plate with rounded ends
     * marks the path, afterwards a wake is drawn ending at axis, and from 49 nothing is drawn.
     */
    private static void step(
            WelveniaBossBrush brush,
            float age,
            Vec3 look,
            Vec3 side,
            Vec3 axis
    ) {
        if (age >= 49.0F) {
            return;
        }
        if (age < 26.0F) {
            double build = ease(age / 18.0D);
            float warning = alpha(0.62D + 0.2D * build);
            footprint(brush, Vec3.ZERO, look, side, 0.0D, 10.0D, 1.15D, age, warning, ROSE);
            // The rear cap at the origin bulges backward and the front cap at look * 10 bulges
            // forward, closing both ends of the plate.
            stepCap(brush, Vec3.ZERO, look, side, -1, warning);
            stepCap(brush, look.scale(10.0D), look, side, 1, warning);
            if (brush.detail() > 0) {
                // With detail on, two dust stamps near the start draw in from ±0.49 to ±0.26
                // sideways while creeping forward from 0.35 to 0.65.
                for (int edge = -1; edge <= 1; edge += 2) {
                    Vec3 dust = xyz(
                            Vec3.ZERO,
                            look,
                            side,
                            0.35D + 0.3D * build,
                            edge * 0.49D * (1.0D - 0.47D * build),
                            0.13D
                    );
                    brush.stamp(
                            WelveniaBossBrush.Tile.DUST,
                            dust,
                            look.scale(0.57D),
                            side.scale(0.23D),
                            SAND,
                            alpha(0.28D + 0.35D * build)
                    );
                }
            }
            return;
        }

        // Travel is the horizontal distance to axis, capped at 10 to match the warning plate.
        double travel = Math.min(10.0D, axis.horizontalDistance());
        // Below 0.05 of travel no wake is drawn; two opposite caps form a full circle at axis
        // until age 38.
        if (travel < 0.05D) {
            if (age < 38.0F) {
                stepCap(brush, axis, look, side, 1, 0.72F);
                stepCap(brush, axis, look, side, -1, 0.72F);
            }
            return;
        }
        Vec3 direction = new Vec3(axis.x, 0.0D, axis.z).normalize();
        Vec3 lateral = WelveniaDawnCombat.side(direction);
        // Height change is clamped to ±2.6 and spread linearly along the wake by wakePoint.
        double rise = Math.max(-2.6D, Math.min(2.6D, axis.y));
        // head grows from 4.1 to 5.65 over ages 26 to 33 and sets how much of the path the wake
        // covers, since tail = max(0, travel - head) makes length = min(travel, head); travel 10
        // at age 26 gives tail 5.9 and length 4.1, while travel 3 gives tail 0 and length 3.
        double head = 4.1D + 1.55D * ease((age - 26.0F) / 7.0D);
        double tail = Math.max(0.0D, travel - head);
        double length = travel - tail;
        // The wake fades out from age 37 to 49, reaching zero just as the age check stops drawing.
        float amount = alpha(1.0D - ease((age - 37.0F) / 12.0D));
        // After the dash only a forward cap is drawn at axis, turned to the actual travel
        // direction instead of look.
        if (age < 38.0F) {
            stepCap(brush, axis, direction, lateral, 1, 0.77F);
        }

        for (int edge = -1; edge <= 1; edge += 2) {
            // Each side of the wake uses 4 pieces, or 7 with detail on; width follows 0.14 +
            // 0.72·sin(π·t), thin at both ends and 0.86 in the middle.
            int samples = brush.detail() == 0 ? 4 : 7;
            for (int sample = 0; sample < samples; sample++) {
                double left = sample / (double) samples;
                double right = (sample + 1) / (double) samples;
                Vec3 base = wakePoint(direction, lateral, tail, length, travel, rise, left, edge);
                Vec3 end = wakePoint(direction, lateral, tail, length, travel, rise, right, edge);
                double leftWidth = 0.14D + 0.72D * Math.sin(Math.PI * left);
                double rightWidth = 0.14D + 0.72D * Math.sin(Math.PI * right);
                // The strip width tilts up or down depending on the wake's side.
                Vec3 relief = lateral.scale(0.45D).add(0.0D, edge * 0.86D, 0.0D);
                // Each piece has up to three layers: a lowered, dimmer wash at 94 percent width,
                // the wake itself, and with detail a thin raised filament at 34 percent width.
                brush.strip(
                        WelveniaBossBrush.Tile.WASH,
                        base.add(0.0D, -0.036D, 0.0D),
                        end.add(0.0D, -0.036D, 0.0D),
                        relief.scale(leftWidth * 0.94D),
                        relief.scale(rightWidth * 0.94D),
                        left,
                        right,
                        edge < 0 ? RUSSET : 0x938877,
                        amount * 0.51F
                );
                brush.strip(
                        WelveniaBossBrush.Tile.WAKE,
                        base,
                        end,
                        relief.scale(leftWidth),
                        relief.scale(rightWidth),
                        left,
                        right,
                        edge < 0 ? 0xffb4a4 : LINEN,
                        amount
                );
                if (brush.detail() > 0) {
                    brush.strip(
                            WelveniaBossBrush.Tile.FILAMENT,
                            base.add(0.0D, 0.052D, 0.0D),
                            end.add(0.0D, 0.052D, 0.0D),
                            relief.scale(leftWidth * 0.34D),
                            relief.scale(rightWidth * 0.34D),
                            left,
                            right,
                            edge < 0 ? LINEN : ASH,
                            amount * 0.82F
                    );
                }
            }
        }
        if (brush.detail() > 0) {
            // Scars number 4 at detail 1 and 7 above it, placed at (scar + 0.37) / total along the
            // wake; progress is near 0 at the head and near 1 at the tail, so scars toward the
            // tail sit wider, higher and larger but fainter, e.g. scar 0 of 4 gets progress
            // 0.9075.
            for (int scar = 0, total = brush.detail() == 1 ? 4 : 7; scar < total; scar++) {
                double forward = tail + length * (scar + 0.37D) / total;
                double progress = (travel - forward) / Math.max(0.01D, length);
                // Scars alternate sides and spin 0.1 more with each index, and every third one
                // starting from index 1 is a linen mote instead of sand dust.
                double sign = scar % 2 == 0 ? -1.0D : 1.0D;
                // Scar height follows the wake's slope and lifts a further 0.28 between ages 37
                // and 48.
                Vec3 scorch = xyz(
                        Vec3.ZERO,
                        direction,
                        lateral,
                        forward,
                        sign * (0.38D + 0.61D * progress),
                        0.2D + rise * forward / travel + 0.45D * progress
                                + 0.28D * ease((age - 37.0F) / 11.0D)
                );
                brush.billboard(
                        scar % 3 == 1 ? WelveniaBossBrush.Tile.MOTE : WelveniaBossBrush.Tile.DUST,
                        scorch,
                        0.15D + 0.4D * progress,
                        0.1D + 0.23D * progress,
                        sign * (0.18D + 0.1D * scar),
                        scar % 3 == 1 ? LINEN : SAND,
                        alpha(amount * (0.89D - 0.29D * progress))
                );
            }
        }
    }

    /**
     * Gives a point on one wake edge at fraction left from tail (0) to head (1): width is 1.35 at
     * the tail and 0.29 at the head with a 0.36 swell midway, and height climbs linearly to rise +
     * 0.18 at the head plus a midway hump of 0.54 on the -1 edge and 0.405 on the +1 edge.
     */
    private static Vec3 wakePoint(
            Vec3 direction,
            Vec3 lateral,
            double tail,
            double length,
            double travel,
            double rise,
            double left,
            int edge
    ) {
        double forward = tail + length * left;
        double wave = Math.sin(Math.PI * left);
        double width = 0.29D + 1.06D * (1.0D - left) + 0.36D * wave;
        return xyz(
                Vec3.ZERO,
                direction,
                lateral,
                forward,
                edge * width,
                0.18D + rise * forward / travel + 0.54D * wave * (edge < 0 ? 1.0D : 0.75D)
        );
    }

    /**
     * Kind 5 is a cross-shaped ground split centred on foot, drawn in two passes: ages 0 to 45
     * along look and ages 45 to 75 along its perpendicular, each warning until splitAt and then
     * cracking open until its fade ends.
     */
    private static void verdict(WelveniaBossBrush brush, float age, Vec3 look, Vec3 foot) {
        if (age >= 75.0F) {
            return;
        }
        boolean second = age >= 45.0F;
        Vec3 direction = second ? WelveniaDawnCombat.side(look) : look;
        Vec3 lateral = WelveniaDawnCombat.side(direction);
        // The first pass splits at 35 and fades from 42; the second splits 15 units after it
        // starts, at 60, and fades from 67. The plate's opacity climbs from 0.59 to 0.82 over each
        // warning and drops to zero 5 units after endAt.
        float splitAt = second ? 60.0F : 35.0F;
        float endAt = second ? 67.0F : 42.0F;
        float warning = second ? age - 45.0F : age;
        float amount = alpha(
                (0.59D + 0.23D * ease(warning / (second ? 15.0D : 35.0D)))
                        * (1.0D - ease((age - endAt) / 5.0D))
        );
        int color = second ? DAWN : ROSE;
        footprint(
                brush,
                foot,
                direction,
                lateral,
                -5.8D,
                5.8D,
                0.85D,
                age,
                amount,
                color
        );
        if (age < splitAt) {
            // The crack line grows out from the centre both ways and reaches ±5.8 once warning is
            // 7.3; even at warning 0, reveal is 5.8·ease(0.0875) ≈ 0.13, just over the 0.08
            // cutoff, so it shows from the first frame.
            double reveal = 5.8D * ease((warning + 0.7D) / 8.0D);
            if (reveal > 0.08D) {
                line(
                        brush,
                        WelveniaBossBrush.Tile.FRACTURE,
                        xyz(foot, direction, lateral, -reveal, 0.0D, 0.067D),
                        xyz(foot, direction, lateral, reveal, 0.0D, 0.067D),
                        lateral,
                        0.18D,
                        0.18D,
                        color,
                        alpha(0.56D + 0.25D * ease(warning / 12.0D))
                );
            }
            if (brush.detail() > 0) {
                brush.stamp(
                        WelveniaBossBrush.Tile.RING,
                        foot.add(0.0D, 0.073D, 0.0D),
                        direction.scale(0.57D),
                        lateral.scale(0.57D),
                        color,
                        alpha(0.24D + 0.28D * ease(warning / 10.0D))
                );
            }
            return;
        }

        // reading counts from the split: craters travel out to ±5.6 in about 3.8 units, stay at
        // full size until reading 4 and shrink away by 8, while charge fades every layer over the
        // 7 units after endAt, which itself comes 7 units after splitAt.
        double reading = age - splitAt;
        double reach = 5.6D * ease((reading + 0.2D) / 4.0D);
        double impact = 1.0D - ease((reading - 4.0D) / 4.0D);
        float charge = alpha(1.0D - ease((age - endAt) / 7.0D));
        // Everything in this loop is mirrored, with edge -1 drawing the rear half and edge +1 the
        // front half along direction.
        for (int edge = -1; edge <= 1; edge += 2) {
            Vec3 center = foot.add(0.0D, 0.075D, 0.0D);
            Vec3 seam = xyz(foot, direction, lateral, edge * 5.8D, 0.0D, 0.075D);
            line(
                    brush,
                    WelveniaBossBrush.Tile.WASH,
                    center,
                    seam,
                    lateral,
                    0.77D,
                    0.72D,
                    edge < 0 ? RUSSET : COPPER,
                    charge * 0.88F
            );
            // The crack follows the five KNOTS segments, and multiplying NUDGE by edge also flips
            // the offsets sideways, so the two halves form a point-symmetric zigzag.
            for (int index = 0; index < KNOTS.length - 1; index++) {
                double left = KNOTS[index];
                double right = KNOTS[index + 1];
                Vec3 a = xyz(
                        foot,
                        direction,
                        lateral,
                        edge * 5.8D * left,
                        edge * NUDGE[index],
                        0.096D
                );
                Vec3 b = xyz(
                        foot,
                        direction,
                        lateral,
                        edge * 5.8D * right,
                        edge * NUDGE[index + 1],
                        0.096D
                );
                brush.strip(
                        WelveniaBossBrush.Tile.FRACTURE,
                        a,
                        b,
                        lateral.scale(0.48D),
                        lateral.scale(0.48D),
                        left,
                        right,
                        APRICOT,
                        charge
                );
                // A thin white core floats 0.009 above the apricot crack band.
                brush.strip(
                        WelveniaBossBrush.Tile.STROKE,
                        a.add(0.0D, 0.009D, 0.0D),
                        b.add(0.0D, 0.009D, 0.0D),
                        lateral.scale(0.19D),
                        lateral.scale(0.15D),
                        left,
                        right,
                        WHITE,
                        charge
                );
            }

            // Each half gets two forked branches, at 1.35 and 3.96 out and on opposite sides, each
            // bending over two segments to 0.72 sideways and tapering to 0.035.
            for (int arm = 0; arm < 2; arm++) {
                double armBase = arm == 0 ? 1.35D : 3.96D;
                double drop = arm == 0 ? (double) edge : (double) -edge;
                Vec3 start = xyz(foot, direction, lateral, edge * armBase, 0.05D * drop, 0.104D);
                Vec3 middle = xyz(
                        foot,
                        direction,
                        lateral,
                        edge * (armBase + 0.39D),
                        drop * 0.47D,
                        0.104D
                );
                Vec3 end = xyz(
                        foot,
                        direction,
                        lateral,
                        edge * (armBase + 1.05D),
                        drop * 0.72D,
                        0.104D
                );
                brush.strip(
                        WelveniaBossBrush.Tile.FRACTURE,
                        start,
                        middle,
                        lateral.scale(0.22D),
                        lateral.scale(0.16D),
                        0.1D,
                        0.53D,
                        LINEN,
                        charge * 0.94F
                );
                brush.strip(
                        WelveniaBossBrush.Tile.FRACTURE,
                        middle,
                        end,
                        lateral.scale(0.16D),
                        lateral.scale(0.035D),
                        0.53D,
                        0.92D,
                        DAWN,
                        charge * 0.85F
                );
            }

            Vec3 crater = xyz(foot, direction, lateral, edge * reach, 0.0D, 0.105D);
            brush.stamp(
                    WelveniaBossBrush.Tile.IMPACT,
                    crater,
                    direction.scale(0.34D + 0.48D * impact),
                    lateral.scale(0.32D + 0.42D * impact),
                    DAWN,
                    alpha(charge * impact)
            );
            if (brush.detail() > 0) {
                // Chips number 2 at detail 1 and 4 above it; chip i launches at reading 0.2 +
                // 0.57i from 0.65 + 1.31i out, lives 7 units, arcs up to height 0.65 through
                // sin(π·progress) and fades, alternating sides and colours.
                for (int chip = 0, total = brush.detail() == 1 ? 2 : 4; chip < total; chip++) {
                    double base = 0.65D + chip * 1.31D;
                    double local = reading - (0.2D + chip * 0.57D);
                    if (local < 0.0D || local > 7.0D) {
                        continue;
                    }
                    double progress = local / 7.0D;
                    double side = (chip % 2 == 0 ? 1.0D : -1.0D) * edge;
                    Vec3 position = xyz(
                            foot,
                            direction,
                            lateral,
                            edge * (base + 0.32D * progress),
                            side * (0.13D + 0.28D * progress),
                            0.12D + 0.53D * Math.sin(Math.PI * progress)
                    );
                    brush.billboard(
                            WelveniaBossBrush.Tile.CHIP,
                            position,
                            0.075D + 0.06D * (1.0D - progress),
                            0.11D + 0.14D * (1.0D - progress),
                            side * (0.48D + progress),
                            chip % 2 == 0 ? LINEN : COPPER,
                            alpha(charge * (1.0D - progress))
                    );
                }
            }
        }
        // A single ring at the centre, drawn once after both halves, swells over about 3 units
        // while fading out over 6.
        if (brush.detail() > 0) {
            double ripple = ease((reading + 0.3D) / 3.0D);
            brush.stamp(
                    WelveniaBossBrush.Tile.RING,
                    foot.add(0.0D, 0.11D, 0.0D),
                    direction.scale(0.45D + 0.75D * ripple),
                    lateral.scale(0.35D + 0.39D * ripple),
                    LINEN,
                    alpha(charge * (1.0D - ease(reading / 6.0D)) * 0.77D)
            );
        }
    }

    /**
     * All members are static, so instances are never needed.
     */
    private WelveniaDawnGroundFx() {
    }
}
