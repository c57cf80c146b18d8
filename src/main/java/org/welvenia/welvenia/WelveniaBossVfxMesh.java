/*
 * Builds the translucent geometry for boss attack effects: ground seals, guided lanes, a sword,
 * curved slashes and bursting fragments. Each piece is made of quads, beams, rings, boxes and
 * tubes appended to the one WelveniaVolumeMesh held in `mesh`. Every drawing call adds to that
 * shared mesh, and faces() hands back everything collected so far. Animated pieces take a time or
 * elapsed value from the caller and work out positions and fades from it with the ease/out
 * helpers. Colours are 0xRRGGBB values with alpha given separately; face() packs the two into ARGB
 * itself.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class WelveniaBossVfxMesh
{
    /**
     * Palette values are plain 24-bit RGB with no alpha byte; each call supplies its own alpha.
     */
    public static final int GOLD = 0xD6B16B;
    public static final int EDGE = 0xF1E3BC;
    public static final int BRONZE = 0x967044;
    public static final int SHADOW = 0x443548;
    public static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Nothing in this class removes faces, so geometry from every call stays in this mesh until
     * the instance is dropped.
     */
    public final WelveniaVolumeMesh mesh = new WelveniaVolumeMesh();

    /**
     * Smoothstep: the input is clamped to [0,1] and mapped to 3v²−2v³. For example, 0.25 gives
     * 0.0625·2.5 = 0.15625 and 0.5 gives 0.5, so motion starts and ends gently.
     */
    public static float ease(float progress)
    {
        float value = Math.clamp(progress, 0, 1);
        return value * value * (3 - 2 * value);
    }

    /**
     * Fade factor that falls from 1 at elapsed 0 to 0 once elapsed reaches duration. It follows
     * the same smooth curve, so the halfway point is still 0.5.
     */
    public static float out(float elapsed, float duration)
    {
        return 1 - ease(elapsed / duration);
    }

    /**
     * Drops the Y component and normalizes. If the input is vertical or zero, the result is near
     * zero and the method falls back to +Z, so callers always get a usable horizontal heading.
     */
    public static Vec3 horizontal(Vec3 source)
    {
        Vec3 flat = source.multiply(1, 0, 1).normalize();
        return flat.lengthSqr() < 1.0E-8 ? new Vec3(0, 0, 1) : flat;
    }

    /**
     * Rotates a vector 90° about the Y axis within the XZ plane and discards Y. For example,
     * (1,0,0) becomes (0,0,1).
     */
    public static Vec3 side(Vec3 direction)
    {
        return new Vec3(-direction.z, 0, direction.x);
    }

    private void face(Vec3 first, Vec3 second, Vec3 third, Vec3 fourth, int rgb, float alpha)
    {
        // Alpha this small would round down to almost nothing once scaled to 0–255, so such quads
        // are skipped.
        if (alpha < 0.008F)
        {
            return;
        }
        // Alpha 0.5 becomes 127 in the top byte. The mask keeps stray high bits in rgb from
        // overwriting that alpha.
        int colour = ((int) (Math.clamp(alpha, 0, 1) * 255) << 24) | (rgb & 0xFFFFFF);
        mesh.append(List.of(new WelveniaVolumeMesh.Face(List.of(first, second, third, fourth), colour, false)));
    }

    public void stroke(Vec3 from, Vec3 to, double thickness, int rgb, float alpha)
    {
        mesh.beam(from, to, thickness, rgb, alpha, false);
    }

    public void ring(Vec3 center, double radius, double thickness, int rgb, float alpha, int segments)
    {
        // Raised 0.065 above the center, with UP passed as the axis, so these rings sit just above
        // the ground plane.
        mesh.ring(center.add(0, 0.065, 0), UP, radius, thickness, 0, rgb, alpha, false, segments);
    }

    public void shard(Vec3 origin, Vec3 direction, double width, double length, int rgb, float alpha)
    {
        shard(origin, direction, width, length, rgb, alpha, false);
    }

    /**
     * Makes a three-point tube that is almost a point (0.002) at both ends and full width at
     * origin. The rear point is 52% of length behind origin and the front point 48% ahead. A zero
     * direction falls back to UP instead of normalizing a zero vector.
     */
    public void shard(Vec3 origin, Vec3 direction, double width, double length, int rgb, float alpha, boolean bright)
    {
        Vec3 forward = direction.lengthSqr() < 1.0E-8 ? UP : direction.normalize();
        mesh.tube(
                List.of(origin.subtract(forward.scale(length * 0.52)), origin, origin.add(forward.scale(length * 0.48))),
                new double[] {0.002, width, 0.002},
                4,
                rgb,
                alpha,
                bright
        );
    }

    /**
     * Stacks a darker, thicker shadow ring at 0.052 under the gold ring at 0.065, adds a bronze
     * ring at 72% of the radius, places six chevrons with boxes around the rim, and finally one
     * box that circles the rim over time.
     */
    public void seal(Vec3 center, double radius, float time, float alpha)
    {
        mesh.ring(center.add(0, 0.052, 0), UP, radius, 0.070, 0, SHADOW, alpha * 0.65F, false, 26);
        ring(center, radius, 0.043, GOLD, alpha, 26);
        ring(center, radius * 0.72, 0.020, BRONZE, alpha * 0.7F, 12);
        for (int index = 0; index < 6; index++)
        {
            // Steps of π/3 place the six spokes at 0°, 60°, … 300°.
            double angle = index * Math.PI / 3;
            Vec3 outward = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 tangent = side(outward);
            Vec3 tip = center.add(outward.scale(radius * 0.87)).add(0, 0.075, 0);
            // This stroke and the next share the point 0.12 outward from tip. They start 0.18
            // inward and ±0.13 to either side, which forms a chevron pointing away from the
            // center.
            stroke(tip.subtract(outward.scale(0.18)).add(tangent.scale(0.13)), tip.add(outward.scale(0.12)), 0.027, GOLD, alpha * 0.85F);
            stroke(tip.add(outward.scale(0.12)), tip.subtract(outward.scale(0.18)).subtract(tangent.scale(0.13)), 0.027, GOLD, alpha * 0.85F);
            mesh.box(center.add(outward.scale(radius * 0.97)).add(0, 0.075, 0), 0.10, 0.045, 0.10, EDGE, alpha, false);
        }
        // The orbit angle grows 0.045 rad per unit of time. For example, time 70 gives 3.15 rad,
        // about half a turn around the rim.
        double spinning = time * 0.045;
        mesh.box(center.add(Math.cos(spinning) * radius, 0.090, Math.sin(spinning) * radius), 0.11, 0.080, 0.11, EDGE, alpha, false);
    }

    /**
     * Draws a strip from start to end: two rails offset by width on each side, bars across both
     * ends, four chevrons along the length and a crossbar sweeping forward. side() uses only the
     * XZ part of direction, and its length scales the offset and the chevrons.
     */
    public void lane(Vec3 start, Vec3 end, Vec3 direction, double width, float time, float alpha)
    {
        Vec3 offset = side(direction).scale(width);
        Vec3 lift = new Vec3(0, 0.065, 0);
        // Shadow rails are drawn at 0.047, slightly below the gold rails at 0.065, and wider, so
        // they show as a dark outline.
        for (int sign : new int[] {-1, 1})
        {
            stroke(
                    start.add(offset.scale(sign)).add(0, 0.047, 0),
                    end.add(offset.scale(sign)).add(0, 0.047, 0),
                    0.080,
                    SHADOW,
                    alpha * 0.7F
            );
        }
        stroke(start.add(offset).add(lift), end.add(offset).add(lift), 0.048, GOLD, alpha);
        stroke(start.subtract(offset).add(lift), end.subtract(offset).add(lift), 0.048, GOLD, alpha);
        // The start bar is bronze and the end bar gold, so the two ends can be told apart.
        stroke(start.add(offset).add(lift), start.subtract(offset).add(lift), 0.035, BRONZE, alpha);
        stroke(end.add(offset).add(lift), end.subtract(offset).add(lift), 0.035, GOLD, alpha);
        // index/5 for 1..4 places chevrons at 20%, 40%, 60% and 80% of the lane.
        for (int index = 1; index <= 4; index++)
        {
            Vec3 mid = start.lerp(end, index / 5.0).add(lift);
            Vec3 arm = direction.scale(0.22);
            Vec3 wing = side(direction).scale(0.15);
            // Both arms meet at mid+arm, so each chevron points along +direction, toward end.
            stroke(mid.subtract(arm).add(wing), mid.add(arm), 0.027, BRONZE, alpha * 0.7F);
            stroke(mid.add(arm), mid.subtract(arm).subtract(wing), 0.027, BRONZE, alpha * 0.7F);
        }
        // The sweep wraps every 1/0.026 ≈ 38.5 time units. For example, time 50 gives 1.3 % 1 =
        // 0.3 of the way. Java's % keeps the sign, so a negative time gives a negative fraction,
        // which lerp places behind start.
        float progress = (time * 0.026F) % 1;
        stroke(start.lerp(end, progress).add(lift).subtract(offset.scale(0.38)), start.lerp(end, progress).add(lift).add(offset.scale(0.38)), 0.033, EDGE, alpha * 0.75F);
    }

    /**
     * Builds a four-sided blade from quads joining four stations along forward. Its diamond
     * cross-section spans ±width across and ±0.2·width along hint. The end called tip then gets a
     * crossbar, a dark segment and a gold cap extending further along forward.
     */
    public void sword(Vec3 hilt, Vec3 forwardDir, Vec3 sideHint, double length, double width, float alpha)
    {
        Vec3 forward = forwardDir.normalize();
        Vec3 hint = sideHint.normalize();
        // across is perpendicular to both forward and hint. If hint is parallel to forward, the
        // cross product collapses toward zero and +X is used instead.
        Vec3 across = forward.cross(hint).normalize();
        if (across.lengthSqr() < 0.1)
        {
            across = new Vec3(1, 0, 0);
        }

        Vec3 tip = hilt.add(forward.scale(length));
        Vec3 shoulder = hilt.add(forward.scale(length * 0.72));
        Vec3 guard = hilt.add(forward.scale(length * 0.13));
        Vec3[] spread = {across.scale(width), hint.scale(width * 0.20), across.scale(-width), hint.scale(-width * 0.20)};
        Vec3[] stations = {hilt, guard, shoulder, tip};
        // Cross-section scale at each station: almost a point at hilt, 0.48 at guard, full at
        // shoulder and 0.67 at tip. The open tip end is closed by the cap face below.
        double[] scales = {0.018, 0.48, 1.00, 0.67};
        for (int segment = 0; segment < 3; segment++)
        {
            for (int corner = 0; corner < 4; corner++)
            {
                // Wraps corner 3 back to 0 so the fourth side closes the loop.
                int next = (corner + 1) % 4;
                face(
                        stations[segment].add(spread[corner].scale(scales[segment])),
                        stations[segment + 1].add(spread[corner].scale(scales[segment + 1])),
                        stations[segment + 1].add(spread[next].scale(scales[segment + 1])),
                        stations[segment].add(spread[next].scale(scales[segment])),
                        corner % 2 == 0 ? EDGE : 0xC9C0AA,
                        alpha
                );
            }
        }
        face(hilt.add(spread[0].scale(scales[0])), hilt.add(spread[1].scale(scales[0])), hilt.add(spread[2].scale(scales[0])), hilt.add(spread[3].scale(scales[0])), GOLD, alpha);
        // The corners are listed in reverse order compared with the hilt cap, so this cap faces
        // the opposite way.
        face(tip.add(spread[3].scale(scales[3])), tip.add(spread[2].scale(scales[3])), tip.add(spread[1].scale(scales[3])), tip.add(spread[0].scale(scales[3])), GOLD, alpha);
        stroke(hilt.add(hint.scale(0.025)), tip.add(hint.scale(width * 0.24)), 0.045, GOLD, alpha);
        // Crossbar 3.4·width wide across the tip, followed by a dark 0.21·length segment and a
        // short gold cap beyond it.
        stroke(tip.subtract(across.scale(width * 1.7)), tip.add(across.scale(width * 1.7)), 0.115, GOLD, alpha);
        stroke(tip, tip.add(forward.scale(length * 0.21)), 0.140, SHADOW, alpha);
        stroke(tip.add(forward.scale(length * 0.21)), tip.add(forward.scale(length * 0.25)), 0.180, GOLD, alpha);
        shard(tip.add(hint.scale(0.10)), forward, 0.13, 0.48, GOLD, alpha);
    }

    public void slash(
            Vec3 origin,
            Vec3 direction,
            double radius,
            double rise,
            double startAngle,
            double endAngle,
            double width,
            float alpha,
            int rgb
    )
    {
        // An empty or reversed angle range, or an invisible alpha, draws nothing.
        if (endAngle <= startAngle || alpha < 0.008F)
        {
            return;
        }
        int sampleCount = 9;
        // atan2(z, x) matches the cos/sin convention used for outward below, so an angle of 0
        // points straight along direction's horizontal heading.
        double front = Math.atan2(direction.z, direction.x);
        Vec3[] inner = new Vec3[sampleCount + 1];
        Vec3[] outer = new Vec3[sampleCount + 1];
        for (int sample = 0; sample <= sampleCount; sample++)
        {
            double progress = sample / (double) sampleCount;
            double angle = front + startAngle + (endAngle - startAngle) * progress;
            // Width follows a sine profile: 0.12·width at both ends and full width at progress
            // 0.5.
            double bladeWidth = width * (0.12 + 0.88 * Math.sin(progress * Math.PI));
            Vec3 outward = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            double height = rise + Math.sin(progress * Math.PI) * 0.12;
            // The inner edge sits 55% of the blade width inside the radius and the outer edge 45%
            // outside. The outer edge is 0.06 higher, so the ribbon tilts outward and up.
            inner[sample] = origin.add(outward.scale(radius - bladeWidth * 0.55)).add(0, height - 0.03, 0);
            outer[sample] = origin.add(outward.scale(radius + bladeWidth * 0.45)).add(0, height + 0.03, 0);
        }
        Vec3 down = new Vec3(0, 0.032, 0);
        for (int sample = 0; sample < sampleCount; sample++)
        {
            // Alpha ramps from about 0.42 (0.35+0.65/9) on the first segment to 1.0 on the last,
            // so the endAngle end is the brightest.
            float nearAlpha = alpha * (0.35F + 0.65F * (sample + 1) / sampleCount);
            face(inner[sample], inner[sample + 1], outer[sample + 1], outer[sample], rgb, nearAlpha);
            // With the top quad, this bottom quad and the two side walls, each segment becomes a
            // slab 0.032 thick. The bottom uses reversed order so it faces down.
            face(outer[sample].subtract(down), outer[sample + 1].subtract(down), inner[sample + 1].subtract(down), inner[sample].subtract(down), SHADOW, nearAlpha * 0.75F);
            face(inner[sample].subtract(down), inner[sample + 1].subtract(down), inner[sample + 1], inner[sample], BRONZE, nearAlpha);
            face(outer[sample], outer[sample + 1], outer[sample + 1].subtract(down), outer[sample].subtract(down), GOLD, nearAlpha);
            // The edge highlight starts at segment 3, leaving the faint trailing end plain.
            if (sample > 2)
            {
                stroke(outer[sample].add(0, 0.012, 0), outer[sample + 1].add(0, 0.012, 0), 0.020, EDGE, nearAlpha * 0.85F);
            }
        }
        // End caps close the slab: a faint gold cap at the start angle and a full-alpha
        // edge-coloured cap at the end.
        face(inner[0], outer[0], outer[0].subtract(down), inner[0].subtract(down), GOLD, alpha * 0.30F);
        face(outer[sampleCount], inner[sampleCount], inner[sampleCount].subtract(down), outer[sampleCount].subtract(down), EDGE, alpha);
    }

    /**
     * Draws count shards bursting outward for elapsed in [0, duration) and nothing outside that
     * range. All shards share one fading alpha that starts at 0.75.
     */
    public void fragments(Vec3 center, double radius, float elapsed, float duration, int count, int rgb)
    {
        if (elapsed < 0 || elapsed >= duration)
        {
            return;
        }
        float progress = elapsed / duration;
        float alpha = out(elapsed, duration) * 0.75F;
        for (int fragment = 0; fragment < count; fragment++)
        {
            // Even spacing plus 0.23 rad per index breaks the symmetry. For example, with count 6,
            // fragment 1 sits at π/3+0.23.
            double angle = fragment * Math.PI * 2 / count + fragment * 0.23;
            // Shards travel from 35% to 100% of radius over the duration.
            double distance = radius * (0.35 + 0.65 * progress);
            // Height peaks at mid-duration. fragment % 3 gives multipliers of 1, 1.35 and 1.7, so
            // the shards rise to different heights.
            double height = Math.max(0, Math.sin(progress * Math.PI) * (1 + fragment % 3 * 0.35));
            Vec3 direction = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            // The direction's Y of 0.40−0.9·progress tilts each shard upward at first and downward
            // once progress passes about 0.44.
            shard(
                    center.add(direction.scale(distance)).add(0, 0.12 + height, 0),
                    direction.add(0, 0.40 - progress * 0.9, 0),
                    0.065 + fragment % 3 * 0.025,
                    0.35 + fragment % 2 * 0.22,
                    rgb,
                    alpha
            );
        }
    }

    public List<WelveniaVolumeMesh.Face> faces()
    {
        return mesh.faces();
    }
}
