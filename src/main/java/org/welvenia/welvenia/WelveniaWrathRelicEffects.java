/*
 * Builds volume meshes as face lists for two effects: the ground cut that runs along a path, and
 * the pair of blade streams shown while the relic is being charged. `cut` places pieces on each
 * path segment that appear one tick apart and fade out. It then adds a jagged execution edge and
 * blade arms at a point moving along the path, with every coordinate relative to the first path
 * point. `windup` places its geometry around the player using the horizontal look direction and a
 * draw factor that saturates at 18 ticks. Both methods work only from their arguments and return
 * an empty list for out-of-range input.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.world.phys.Vec3;
import org.welvenia.welvenia.WelveniaVolumeMesh.Face;

/** Volume meshes for the wrath relic's ground cut and its charge windup. */
public final class WelveniaWrathRelicEffects {
    /**
     * Draws five segments between six tooth points around `o`. Each segment has a dark slab pulled
     * 25% toward an apex 0.35·reach above `o`, a glowing seam set 0.076 behind it, and a bright
     * beam set 0.102 behind it.
     */
    private static void executionEdge(
        WelveniaVolumeMesh mesh, Vec3 o, Vec3 forward, Vec3 side, double length, double reach, float a
    ) {
        // Tooth positions across the side axis (scaled by length) and their heights (scaled by reach).
        final double[] tooth = {-0.88, -0.55, -0.16, 0.18, 0.43, 0.76};
        final double[] height = {0.06, 0.36, 0.92, 1.12, 0.72, 0.30};
        Vec3 apex = o.add(0.0, reach * 0.35, 0.0);
        // Stops one short so that each iteration joins tooth `i` to tooth `i + 1`.
        for (int i = 0; i < tooth.length - 1; i++) {
            Vec3 top = o.add(side.scale(tooth[i] * length)).add(0.0, height[i] * reach, 0.0);
            Vec3 next = o.add(side.scale(tooth[i + 1] * length))
                .add(0.0, height[i + 1] * reach, 0.0);
            Vec3 topInner = top.lerp(apex, 0.25);
            Vec3 nextInner = next.lerp(apex, 0.25);

            // Dark body, inset glowing seam and bright edge for each segment.
            WelveniaRelicFxForms.slab(
                mesh, top, next, nextInner, topInner, forward, 0.12, 0x382331, a * 0.96F, false
            );
            Vec3 inward = forward.scale(-0.076);
            WelveniaRelicFxForms.slab(
                mesh,
                top.lerp(apex, 0.035).add(inward),
                next.lerp(apex, 0.035).add(inward),
                next.lerp(apex, 0.14).add(inward),
                top.lerp(apex, 0.14).add(inward),
                forward, 0.035, 0xd65034, a * 0.94F, true
            );
            mesh.brightBeam(
                top.subtract(forward.scale(0.102)),
                next.subtract(forward.scale(0.102)),
                0.025, 0xf2a468, a * 0.88F
            );
            // The flare leans 0.16 toward negative `side` on segment 1 and 0.17 toward positive
            // `side` on segment 3.
            if (i == 1 || i == 3) {
                // Small flares on the second and fourth segments.
                Vec3 seed = next.add(forward.scale(0.04));
                WelveniaRelicFxForms.taper(
                    mesh, seed, seed.add(side.scale(i == 1 ? -0.16 : 0.17))
                        .add(0.0, 0.21 * reach, 0.0),
                    0.16, 0.015, 0x60414e, a * 0.90F, false
                );
            }
        }
    }

    public static List<Face> cut(List<Vec3> path, boolean awakened, float age) {
        // The upper age bound equals the client's lifetime for a cut, so an age the cache still
        // accepts always gets a mesh.
        if (path.size() < 2 || age < 0.0F || age > path.size() + 15) return List.of();
        WelveniaVolumeMesh mesh = new WelveniaVolumeMesh();
        Vec3 origin = path.getFirst();
        // Each segment appears one tick after the previous one and fades out over 13 ticks.
        for (int i = 1; i < path.size(); i++) {
            // Segment `i` is visible for ages in [i, i+13). Example: at age 4.5, segments 1 to 4
            // are drawn and segment 4 has local age 0.5.
            float local = age - i;
            if (local < 0.0F || local >= 13.0F) continue;
            float fade = WelveniaRelicFxForms.fade(local, 13, 8);
            Vec3 from = path.get(i - 1).subtract(origin);
            Vec3 to = path.get(i).subtract(origin);
            Vec3 forward = to.subtract(from).normalize();
            Vec3 side = WelveniaRelicFxForms.side(forward);
            Vec3 center = from.lerp(to, 0.5);
            // A wide dark strip slightly longer than the segment, so neighbouring strips overlap;
            // the second box is a narrower glowing strip laid on top.
            WelveniaRelicFxForms.box(
                mesh, center.add(0.0, 0.018, 0.0), side,
                WelveniaRelicFxForms.UP, forward, 0.35, 0.028, from.distanceTo(to) + 0.035,
                0x38252c, fade * 0.85F, false
            );
            WelveniaRelicFxForms.box(
                mesh, center.add(0.0, 0.039, 0.0), side, WelveniaRelicFxForms.UP, forward,
                0.105, 0.018, from.distanceTo(to) + 0.020,
                awakened ? 0xdb5735 : 0xb94732, fade * 0.85F, true
            );

            // Side crack on every other segment.
            if (i % 2 == 0) {
                // Cracks go toward positive `side` when `i` is a multiple of 4 and toward negative
                // `side` otherwise. Example: `i` = 2 gives 0.69 toward negative `side`, and `i` =
                // 4 gives 0.57 toward positive `side`.
                int jag = i;
                Vec3 apex = center.add(side.scale(
                    (jag % 4 == 0 ? 1 : -1) * (0.45 + (jag % 3) * 0.12)
                )).add(forward.scale(0.18));
                WelveniaRelicFxForms.taper(
                    mesh, center.add(0.0, 0.040, 0.0),
                    apex.add(0.0, 0.040, 0.0), 0.065, 0.012,
                    0x9e3e31, fade * 0.70F, true
                );
            }

            // Short burst while the segment is fresh, alternating sides.
            if (local < 5.0F) {
                // Over the first 5 ticks the burst moves outward, and its height follows a sine
                // arch that peaks halfway through.
                double burst = WelveniaRelicFxForms.unit(local / 5.0F);
                int sign = i % 2 == 0 ? 1 : -1;
                Vec3 pressure = center.add(side.scale(
                    sign * (0.33 + burst * 0.37)
                )).add(0.0, 0.11 + 0.55 * Math.sin(burst * Math.PI), 0.0);
                WelveniaRelicFxForms.taper(
                    mesh, pressure, pressure.add(side.scale(
                        sign * 0.12
                    )).add(0.0, 0.14, 0.0), 0.12, 0.025,
                    0x66515a, fade * 0.80F, false
                );
                WelveniaRelicFxForms.gem(
                    mesh, pressure.add(side.scale(
                        -sign * 0.12
                    )), WelveniaRelicFxForms.UP,
                    0.035, 0xea9b59, fade * 0.80F
                );
            }
        }

        // The edge leads the current age by 0.2 and is clamped to the last point index. It appears
        // once this reaches 1 and disappears when age reaches path size + 1.
        double executionAge = Math.min(path.size() - 1, age + 0.2);
        if (executionAge < 1.0 || age >= path.size() + 1) return mesh.faces();
        // The execution edge rides along the path slightly ahead of the current age.
        int exactSegment = Math.min(path.size() - 2, (int)executionAge);
        Vec3 o = path.get(exactSegment).lerp(
            path.get(exactSegment + 1), executionAge - exactSegment
        ).subtract(origin);
        Vec3 forward = path.get(exactSegment + 1).subtract(path.get(exactSegment)).normalize();
        Vec3 side = WelveniaRelicFxForms.side(forward);
        float alpha = WelveniaRelicFxForms.fade(age, path.size() + 1, 4);
        // Reach starts at 0.4 and grows by 0.93, or 1.22 when awakened, times the eased progress
        // measured over 2.4 ticks from the edge's first appearance.
        double progress = WelveniaRelicFxForms.ease((executionAge - 1.0) / 2.4);
        double reach = 0.4 + (awakened ? 1.22 : 0.93) * progress;
        double width = awakened ? 1.0 : 0.79;
        executionEdge(mesh, o, forward, side, width, reach, alpha);

        // Blade arms and streaks on both sides of the edge.
        for (int side_ : new int[] {-1, 1}) {
            Vec3 hand = o.add(side.scale(side_ * 0.48))
                .subtract(forward.scale(0.30)).add(0.0, 0.10, 0.0);
            Vec3 arm = hand.add(side.scale(side_ * 0.28))
                .add(forward.scale(0.25)).add(0.0, reach * 0.60, 0.0);
            WelveniaRelicFxForms.taper(mesh, hand, arm, 0.19, 0.018, 0x58414c, alpha * 0.85F, false);
            WelveniaRelicFxForms.taper(
                mesh, hand.add(forward.scale(0.07)), arm.add(forward.scale(0.07)),
                0.047, 0.009, 0xce6844, alpha * 0.85F, true
            );
            WelveniaRelicFxForms.stream(
                mesh, hand.subtract(forward.scale(0.85)), hand.add(0.0, 0.40, 0.0),
                arm, WelveniaRelicFxForms.unit((age * 0.22 + side_ * 0.18) % 1.0),
                0.62, 0.040, 0xf0a264, alpha * 0.75F, 5
            );
        }
        return mesh.faces();
    }

    static List<Face> windup(Vec3 look, float ticks, boolean awakened) {
        // Negative ticks or a nearly zero look vector produce no geometry.
        if (ticks < 0.0F || look.lengthSqr() < 0.001) return List.of();
        WelveniaVolumeMesh mesh = new WelveniaVolumeMesh();
        // The streams use the look direction projected onto the horizontal plane, so pitching the
        // camera does not tilt them.
        Vec3 forward = WelveniaWrathCombat.horizontal(look);
        Vec3 side = WelveniaRelicFxForms.side(forward);
        float draw = (float)WelveniaRelicFxForms.unit(ticks / 18.0F);
        // Two blade streams in front of the player that rise as the charge builds.
        for (int side_ : new int[] {-1, 1}) {
            Vec3 pommel = forward.scale(0.65).add(side.scale(side_ * 0.80))
                .add(0.0, 0.08, 0.0);
            Vec3 guard = forward.scale(1.20).add(side.scale(side_ * 0.74))
                .add(0.0, 0.25 + draw * 0.35, 0.0);
            Vec3 tip = forward.scale(1.65).add(side.scale(side_ * 0.35))
                .add(0.0, 0.45 + draw * 0.35, 0.0);
            // Java's `%` keeps the sign, so the negative side can give a negative phase; adding 1
            // wraps it into [0, 1). Example: ticks 0 on side −1 gives −0.2, which becomes 0.8.
            double phase = (ticks * 0.055 + side_ * 0.2) % 1.0;
            if (phase < 0.0) phase += 1.0;
            WelveniaRelicFxForms.stream(
                mesh, pommel, guard, tip, phase, 0.65, 0.035 + draw * 0.025,
                awakened ? 0xe7a365 : 0xc16c4f, 0.40F + draw * 0.45F, 8
            );
            Vec3 spar = guard.add(side.scale(side_ * 0.10));
            WelveniaRelicFxForms.taper(
                mesh, spar.subtract(WelveniaRelicFxForms.UP.scale(0.15)),
                spar.add(WelveniaRelicFxForms.UP.scale(0.12 + draw * 0.15)).add(forward.scale(0.13)),
                0.110, 0.015, 0x59434e, 0.25F + draw * 0.45F, false
            );
            // The gem is placed on the same curve at the stream's phase, so it travels with the
            // stream.
            WelveniaRelicFxForms.gem(
                mesh,
                WelveniaRelicFxForms.curve(pommel, guard, tip, phase),
                forward, 0.025 + draw * 0.020, 0xedaa67, draw * 0.75F
            );
        }
        return mesh.faces();
    }

    private WelveniaWrathRelicEffects() {
    }
}
