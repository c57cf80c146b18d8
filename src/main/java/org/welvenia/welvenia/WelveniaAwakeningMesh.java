/*
 * Builds the triangle faces for awakening effects, rebuilt on every call. pulse draws one of six
 * kinds from a pulse and its age; draw builds two mirrored pieces ahead of a given offset. Each
 * method makes a new WelveniaVolumeMesh, adds shapes through WelveniaRelicFxForms helpers and
 * returns mesh.faces(). Nothing is shared between calls. An out-of-range age, a rejected pulse, an
 * early time or a near-zero offset gives an empty list.
 */
package org.welvenia.welvenia;

import static org.welvenia.welvenia.WelveniaRelicFxForms.UP;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Awakening effects are rebuilt every frame from the pulse and its age; nothing is kept between frames. */
public final class WelveniaAwakeningMesh {
    /**
     * Returns an empty list unless age lies in [0, LIFETIME) and the pulse passes
     * WelveniaAwakeningPulse.valid. For example, age 28 gives no faces. Otherwise visual.kind
     * picks one branch of the switch.
     */
    public static List<WelveniaVolumeMesh.Face> pulse(WelveniaAwakeningPulse.Pulse visual, float age) {
        if (age < 0f || age >= WelveniaAwakeningPulse.LIFETIME || !WelveniaAwakeningPulse.valid(visual)) {
            return List.of();
        }
        WelveniaVolumeMesh mesh = new WelveniaVolumeMesh();
        // strength comes from fade(age, 24, 9) and is passed, often scaled further, as the last
        // float argument of every shape call in all kinds. travel is ease(age / 17) and drives the
        // outward spread in kinds 3 and 4.
        float strength = WelveniaRelicFxForms.fade(age, 24, 9);
        double travel = WelveniaRelicFxForms.ease(age / 17f);
        // forward is WelveniaWrathCombat.horizontal applied to the pulse direction, and side is
        // derived from it. Together with UP they orient every kind, so each effect turns with the
        // direction sent in the pulse.
        Vec3 forward = WelveniaWrathCombat.horizontal(visual.direction());
        Vec3 side = WelveniaRelicFxForms.side(forward);

        switch (visual.kind()) {
            case 0 -> { // two crossing slashes with a brief wing flash and a burst
                Vec3 center = new Vec3(0.0, 0.2, 0.0);
                WelveniaRelicFxForms.slash(mesh, center, forward, side, UP, -0.68, 0.62,
                    age, 13, 0xC76DD7, strength);
                // The second slash sits 0.045 along forward and is passed age - 2, so it runs two
                // age units behind the first. Its 0.61 against the first slash's -0.68 sets the
                // two slashes on opposite signs.
                WelveniaRelicFxForms.slash(mesh, center.add(forward.scale(0.045)), forward, side, UP, 0.61, 0.58,
                    age - 2f, 12, 0xA68AD8, strength);
                // The wing is drawn only for ages below 10. Its second size is 0.85 minus 0.7
                // times ease(age / 10), and its strength is further scaled by fade(age, 10, 5) and
                // 0.65.
                if (age < 10f) {
                    WelveniaRelicFxForms.wing(mesh, center, forward, side, 0.34,
                        0.85 - WelveniaRelicFxForms.ease(age / 10f) * 0.7,
                        strength * WelveniaRelicFxForms.fade(age, 10, 5) * 0.65f);
                }
                WelveniaRelicFxForms.burst(mesh, center, side, UP, forward, age, 17, 0.55, 0xD581DF, 7, strength * 0.75f);
            }
            case 1 -> { // three chains converge into a closing loop
                double close = WelveniaRelicFxForms.ease(age / 5f);
                // claim's argument is negative until age 13, and the chains below stop at age 12.
                // So inside the chain loop, claim is always evaluated on a negative input.
                double claim = WelveniaRelicFxForms.ease((age - 13f) / 9f);
                for (int arm = 0; arm < 3; arm++) {
                    // The three arms are 2π/3 apart, shifted by 0.3 radians. For example, arm 1
                    // sits at about 2.094 + 0.3 = 2.394 radians around the vertical axis.
                    double angle = arm * Math.PI * 2.0 / 3.0 + 0.3;
                    Vec3 outward = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
                    if (age < 12f) {
                        WelveniaRelicFxForms.chainCurve(mesh,
                            outward.scale(1.1 + 0.4 * claim).add(0, -0.65, 0),
                            outward.scale(1.05).add(0, 0.68 - 0.35 * claim, 0),
                            outward.scale(0.53 + 0.5 * claim).add(0, -0.1, 0), 5,
                            close, strength * WelveniaRelicFxForms.fade(age, 12, 6) * 0.85f);
                    }
                }
                // The loop's radius is 0.52 - 0.15 * claim, and it turns by age * 0.03. Its
                // strength also takes ease((age - 4) / 4), which ties it to the four age units
                // after age 4.
                WelveniaRelicFxForms.chainLoop(mesh, new Vec3(0.0, -0.12, 0.0), forward, side,
                    0.52 - 0.15 * claim, age * 0.03, 8,
                    strength * (float) WelveniaRelicFxForms.ease((age - 4f) / 4f) * 0.85f);
                WelveniaRelicFxForms.ribbon(mesh, new Vec3(0.0, 0.72, 0.0), side, UP, 0.32, 0.38,
                    0.2, 4.6, 0.075, 0.02, 0xC0C5DF, strength * 0.75f, true, 8);
                // Passing age - 8 delays this burst by eight age units compared with the bursts of
                // kinds 0, 3 and 5.
                WelveniaRelicFxForms.burst(mesh, Vec3.ZERO, side, UP, forward,
                    age - 8f, 15, 0.7, 0xC0B3DF, 6, strength * 0.7f);
            }
            case 2 -> { // a closing maw, then five streams with gems fly toward the target point
                if (age < 11f) {
                    WelveniaRelicFxForms.maw(mesh, Vec3.ZERO, forward, side, UP,
                        0.92 * (1.0 - WelveniaRelicFxForms.ease(age / 4f)), 0.54,
                        strength * WelveniaRelicFxForms.fade(age, 11, 4));
                }
                // outward runs from the pulse's at point to its to point, and valid caps its
                // length at 20. Streams start near the local origin and end near this offset, so
                // they reach toward the to point.
                Vec3 outward = visual.to().subtract(visual.at());
                for (int arrow = 0; arrow < 5; arrow++) {
                    // Each stream starts 0.9 age units after the previous one. A stream is skipped
                    // unless its local progress is strictly between 0 and 1. For example, stream 4
                    // at age 10 gives (10 - 3.6) / 21 ≈ 0.305.
                    double local = WelveniaRelicFxForms.unit((age - arrow * 0.9) / 21.0);
                    if (local <= 0.0 || local >= 1.0) continue;
                    Vec3 start = side.scale(Math.sin(arrow * 2.1) * 0.3);
                    // End points alternate by index parity. Streams 0, 2 and 4 end 0.4 along side,
                    // and streams 1 and 3 end 0.4 against it, in both cases 0.3 below outward.
                    Vec3 end = outward.add(side.scale((arrow % 2 == 0 ? 1 : -1) * 0.4)).add(0, -0.3, 0);
                    Vec3 control = outward.scale(0.5).add(side.scale(Math.sin(arrow) * 0.5)).add(0, 0.25, 0);
                    WelveniaRelicFxForms.stream(mesh, start, control, end, local, 0.22, 0.045,
                        0xA8CC79, strength * 0.8f, 5);
                    // The gem sits at the point that curve gives for the same start, control, end
                    // and local as its stream. It is oriented along end minus start.
                    WelveniaRelicFxForms.gem(mesh, WelveniaRelicFxForms.curve(start, control, end, local),
                        end.subtract(start), 0.052, 0xBDD38D, strength * 0.8f);
                }
            }
            case 3 -> { // three spinning coins spread outward
                for (int orbit = 0; orbit < 3; orbit++) {
                    // 2.094 is roughly 2π/3, so the three coins are spaced evenly around forward,
                    // starting 0.3 radians in.
                    double angle = orbit * 2.094 + 0.3;
                    double spin = age * 0.3 + orbit;
                    Vec3 direction = side.scale(Math.cos(angle)).add(UP.scale(Math.sin(angle)));
                    // Each coin starts 0.12 out along its direction and moves a further 0.85 *
                    // travel outward. Its size, 0.3 * (1 - 0.35 * travel), shrinks at the same
                    // time.
                    Vec3 center = direction.scale(0.12 + 0.85 * travel).add(forward.scale(0.05));
                    Vec3 bladeForward = forward.scale(Math.cos(spin)).add(direction.scale(Math.sin(spin)));
                    Vec3 bladeSide = WelveniaRelicFxForms.side(bladeForward);
                    // bladeForward turns between forward and direction as spin grows. The cross
                    // product then completes a third axis for the coin, normalized.
                    Vec3 bladeUp = bladeForward.cross(bladeSide).normalize();
                    WelveniaRelicFxForms.coin(mesh, center, bladeForward, bladeSide, bladeUp,
                        0.3 * (1.0 - 0.35 * travel), strength * 0.9f);
                }
                WelveniaRelicFxForms.burst(mesh, Vec3.ZERO, side, UP, forward, age, 18, 0.7,
                    0xE0B965, 8, strength * 0.8f);
            }
            case 4 -> { // two veils with rising streams above three ground ribbons
                // The loop runs once with sign -1 and once with +1, mirroring each veil and its
                // stream across side.
                for (int sign : new int[]{-1, 1}) {
                    // Each seat sits 0.73 below the origin and moves out from 0.52 to 0.52 + 0.18
                    // * travel along its side. The stream rises 0.95 above the seat, bending 0.16
                    // outward at its midpoint.
                    Vec3 seat = side.scale(sign * (0.52 + 0.18 * travel)).add(0, -0.73, 0);
                    WelveniaRelicFxForms.veil(mesh, seat, side.scale(sign), forward,
                        0.3 + 0.55 * travel, age * 0.13 + sign, 0.52, strength * 0.75f);
                    WelveniaRelicFxForms.stream(mesh, seat, seat.add(0, 0.45, 0).add(side.scale(sign * 0.16)),
                        seat.add(0, 0.95, 0), travel, 0.38, 0.033, 0x91D7B7, strength * 0.85f, 5);
                }
                for (int ward = 0; ward < 3; ward++) {
                    // The three ground ribbons start 2.094 apart and each spans 0.8 from its
                    // start. They lie in the X-Z plane 0.71 below the origin, and their radii grow
                    // with travel.
                    double start = ward * 2.094;
                    WelveniaRelicFxForms.ribbon(mesh, new Vec3(0.0, -0.71, 0.0), WelveniaRelicFxForms.X,
                        WelveniaRelicFxForms.Z, 0.45 + 0.4 * travel, 0.45 + 0.4 * travel,
                        start, start + 0.8, 0.07, 0.02, 0xAED8BB, strength * 0.65f, true, 5);
                }
            }
            case 5 -> { // two crossing slashes and a burst
                WelveniaRelicFxForms.slash(mesh, Vec3.ZERO, forward, side, UP, 0.62, 0.64,
                    age, 12, 0xD4E8DC, strength * 0.85f);
                WelveniaRelicFxForms.slash(mesh, forward.scale(0.045), forward, side, UP, -0.62, 0.64,
                    age - 2f, 12, 0x8DD8D1, strength * 0.75f);
                WelveniaRelicFxForms.burst(mesh, Vec3.ZERO, side, UP, forward,
                    age, 19, 0.72, 0xB7DED1, 9, strength * 0.8f);
            }
            // This branch is not reached, because the guard calls valid, which rejects kinds
            // outside 0 to 5.
            default -> { }
        }
        return mesh.faces();
    }

    /** Two mirrored floating pieces ahead of {@code offset}; {@code trail} draws streams instead of spinning coins. */
    public static List<WelveniaVolumeMesh.Face> draw(Vec3 offset, float time) {
        // The public overload always draws the spinning-coin variant.
        return draw(offset, time, false);
    }

    static List<WelveniaVolumeMesh.Face> draw(Vec3 offset, float time, boolean trail) {
        // Returns nothing before time 4. It also returns nothing when offset is close to zero,
        // since forward comes from offset.normalize().
        if (time < 4f || offset.lengthSqr() < 0.001) return List.of();
        WelveniaVolumeMesh mesh = new WelveniaVolumeMesh();
        Vec3 forward = offset.normalize();
        Vec3 side = WelveniaRelicFxForms.side(forward);
        // forward, side and up form the frame for both pieces. up is taken from the cross product,
        // so it follows the offset's direction and is not fixed world up.
        Vec3 up = forward.cross(side).normalize();
        // The pedestal is 2.2 ahead along forward and 1.35 above, and both pieces are placed
        // around it.
        Vec3 pedestal = forward.scale(2.2).add(0, 1.35, 0);
        // glow rises with time / 20 through unit and raises the strength of every shape in both
        // variants.
        float glow = (float) WelveniaRelicFxForms.unit(time / 20f);
        for (int wing : new int[]{-1, 1}) {
            // wing is -1 or +1, so tip, hinge and edge mirror across side. hinge is also lifted or
            // lowered by 0.12 along up.
            Vec3 tip = pedestal.add(side.scale(wing * 0.65)).subtract(forward.scale(0.6));
            Vec3 hinge = pedestal.add(side.scale(wing * 0.44)).add(up.scale(wing * 0.12));
            Vec3 edge = pedestal.add(side.scale(wing * 0.29)).add(forward.scale(0.15));
            if (trail) {
                // The stream progress loops modulo 1.0, and wing * 0.25 puts the two wings half a
                // cycle apart. For example, at time 10 the values are 0.6 for the right wing and
                // 0.1 for the left.
                WelveniaRelicFxForms.stream(mesh, tip, hinge, edge, (time * 0.035 + wing * 0.25) % 1.0,
                    0.7, 0.033, 0xA5D9D0, 0.45f + glow * 0.4f, 7);
                WelveniaRelicFxForms.taper(mesh, hinge.subtract(up.scale(0.13)), hinge.add(up.scale(0.12)),
                    0.035, 0.011, 0xD7E7D8, 0.35f + glow * 0.4f, true);
            } else {
                // The spin angle has the sign of wing, so the two coins turn in opposite
                // directions at 0.13 radians per time unit.
                double spin = wing * time * 0.13;
                Vec3 bladeForward = forward.scale(Math.cos(spin)).add(side.scale(Math.sin(spin)));
                Vec3 bladeSide = up.cross(bladeForward).normalize();
                WelveniaRelicFxForms.coin(mesh, hinge, bladeForward, bladeSide,
                    bladeForward.cross(bladeSide).normalize(), 0.19, 0.45f + glow * 0.4f);
                // Here the stream's progress is glow itself, so it grows once and does not loop as
                // in the trail variant.
                WelveniaRelicFxForms.stream(mesh, tip, hinge, edge, glow,
                    0.62, 0.025, 0xD9B468, 0.4f + glow * 0.4f, 5);
            }
        }
        return mesh.faces();
    }

    /**
     * A private constructor keeps the class static-only.
     */
    private WelveniaAwakeningMesh() {
    }
}
