/*
 * Builds the visual meshes for a devouring head that rises out of, then sinks back into, a ground
 * rift DISTANCE ahead of the caster along forward. The two public entry points, windup and strike,
 * feed a progress value into one shared set of part builders: ground draws the rift ring, head
 * draws the skull with a hinged jaw, and debris draws flying shards. Every part is placed through
 * local(), which turns offsets along side, up and forward into world positions, so the same
 * numbers work for any facing. Positions are built from forward.scale(DISTANCE) with no world
 * origin added, so they are relative to whatever origin the caller's mesh uses.
 */
package org.welvenia.welvenia;

import net.minecraft.world.phys.Vec3;

final class WelveniaGrimosDevourMesh {
    static final double DISTANCE = 3.45D;

    private static final int SHELL = 0x4a3048;
    private static final int PLATE = 0x72505f;
    private static final int EDGE = 0xad9298;
    private static final int TOOTH = 0xe5d8b8;
    private static final int SOUL = 0xa6ba69;

    private static Vec3 local(
            Vec3 origin, Vec3 side, Vec3 up, Vec3 forward,
            double x, double y, double z
    ) {
        // Offsets are in units of the given basis vectors, so an x of 0.98 on a unit side vector
        // means 0.98 blocks sideways from origin.
        return origin.add(side.scale(x)).add(up.scale(y)).add(forward.scale(z));
    }

    private static void part(
            WelveniaVolumeMesh mesh, Vec3 origin, Vec3 side, Vec3 up, Vec3 forward,
            double x, double y, double z, double width, double height, double depth,
            int color, float alpha
    ) {
        WelveniaRelicFxForms.box(
                mesh, local(origin, side, up, forward, x, y, z), side, up, forward,
                width, height, depth, color, alpha, false
        );
    }

    private static void ground(
            WelveniaVolumeMesh mesh, Vec3 origin, Vec3 forward, Vec3 side,
            double radius, float alpha
    ) {
        // Tiny or nearly invisible rings are skipped, so the mesh gets no geometry for them.
        if (radius < 0.04D || alpha < 0.006f) return;

        // Twelve 30° wedges (π/6 each) trace an ellipse 1.6 × radius across the side direction and
        // 1.05 × radius along forward.
        for (int index = 0; index < 12; index++) {
            double angle = index * Math.PI / 6.0D;
            double next = (index + 1) * Math.PI / 6.0D;
            Vec3 first = side.scale(Math.cos(angle) * 1.6D).add(forward.scale(Math.sin(angle) * 1.05D));
            Vec3 second = side.scale(Math.cos(next) * 1.6D).add(forward.scale(Math.sin(next) * 1.05D));
            // Each wedge starts at 0.035 of the unit ellipse, so every wedge leaves a small gap at
            // the center, which the box drawn after the loop covers; neighbouring wedges alternate
            // between two dark shades.
            WelveniaRelicFxForms.slab(
                    mesh, origin.add(first.scale(0.035D)), origin.add(second.scale(0.035D)),
                    origin.add(second.scale(radius)), origin.add(first.scale(radius)),
                    WelveniaRelicFxForms.UP, 0.025D,
                    index % 2 == 0 ? 0x201a25 : 0x29202d, alpha * 0.82f, false
            );

            // The six even wedges each get a jaw-like spike running from 0.90 to 1.22 of the
            // radius and pushed 0.15 forward, lifted 0.015 so it does not overlap the slab.
            if (index % 2 == 0) {
                Vec3 jawStart = origin.add(first.scale(radius * 0.90D));
                Vec3 jawEnd = origin.add(first.scale(radius * 1.22D)).add(forward.scale(0.15D));
                WelveniaRelicFxForms.taper(
                        mesh, jawStart.add(0.0D, 0.015D, 0.0D), jawEnd.add(0.0D, 0.015D, 0.0D),
                        0.065D, 0.012D, 0x6c7852, alpha * 0.70f, true
                );
            }
        }

        WelveniaRelicFxForms.box(
                mesh, origin, side, WelveniaRelicFxForms.UP, forward, 0.13D, 0.025D, 0.13D,
                0x201a25, alpha * 0.82f, false
        );
    }

    private static void head(
            WelveniaVolumeMesh mesh, Vec3 origin, Vec3 forward, Vec3 side,
            double jaw, float alpha
    ) {
        // Forward and side are both flipped so the face looks back along −forward toward the
        // caster; the flipped side also keeps the side, up and forward basis consistently handed.
        Vec3 faceForward = forward.scale(-1.0D);
        Vec3 faceSide = side.scale(-1.0D);
        Vec3 pivot = origin.add(0.0D, 0.07D, 0.0D);

        part(mesh, pivot, faceSide, WelveniaRelicFxForms.UP, faceForward, 0.0D, 1.04D, -0.62D,
                1.92D, 2.08D, 0.84D, SHELL, alpha);
        part(mesh, pivot, faceSide, WelveniaRelicFxForms.UP, faceForward, 0.0D, 1.01D, -0.12D,
                1.45D, 1.80D, 0.34D, 0x211a25, alpha * 0.96f);
        part(mesh, pivot, faceSide, WelveniaRelicFxForms.UP, faceForward, 0.0D, 1.98D, -0.42D,
                1.68D, 0.33D, 0.81D, PLATE, alpha);
        part(mesh, pivot, faceSide, WelveniaRelicFxForms.UP, faceForward, 0.0D, 2.17D, -0.52D,
                1.04D, 0.17D, 0.54D, 0x8a6672, alpha * 0.92f);

        // Everything inside this loop is drawn once per side, mirrored by sign: side shell, eye
        // glow boxes, horns, cheek spikes and jaw flanks.
        for (int sign : new int[]{-1, 1}) {
            part(mesh, pivot, faceSide, WelveniaRelicFxForms.UP, faceForward,
                    sign * 0.98D, 1.02D, -0.05D, 0.43D, 1.62D, 1.13D, SHELL, alpha);
            part(mesh, pivot, faceSide, WelveniaRelicFxForms.UP, faceForward,
                    sign * 1.13D, 1.15D, -0.09D, 0.20D, 1.20D, 0.77D, PLATE, alpha);
            part(mesh, pivot, faceSide, WelveniaRelicFxForms.UP, faceForward,
                    sign * 0.86D, 1.69D, 0.48D, 0.48D, 0.16D, 0.23D, 0x58404f, alpha);
            WelveniaRelicFxForms.box(
                    mesh, local(pivot, faceSide, WelveniaRelicFxForms.UP, faceForward,
                            sign * 0.86D, 1.58D, 0.59D), faceSide, WelveniaRelicFxForms.UP,
                    faceForward, 0.30D, 0.105D, 0.06D, SOUL, alpha * 0.95f, true
            );

            Vec3 hornRoot = local(pivot, faceSide, WelveniaRelicFxForms.UP, faceForward,
                    sign * 0.98D, 1.91D, -0.44D);
            WelveniaRelicFxForms.taper(
                    mesh, hornRoot, hornRoot.add(faceSide.scale(sign * 0.31D))
                            .add(0.0D, 0.59D, 0.0D).subtract(faceForward.scale(0.20D)),
                    0.28D, 0.028D, EDGE, alpha, false
            );

            Vec3 cheek = local(pivot, faceSide, WelveniaRelicFxForms.UP, faceForward,
                    sign * 0.72D, 0.20D, -0.43D);
            Vec3 cheektip = local(pivot, faceSide, WelveniaRelicFxForms.UP, faceForward,
                    sign * 1.10D, 1.04D, -0.08D);
            WelveniaRelicFxForms.taper(mesh, cheek, cheektip, 0.42D, 0.22D, PLATE, alpha, false);
            WelveniaRelicFxForms.taper(
                    mesh, cheektip, cheektip.add(faceSide.scale(sign * 0.22D)).add(0.0D, 0.47D, 0.0D),
                    0.22D, 0.025D, EDGE, alpha * 0.95f, false
            );
            part(mesh, pivot, faceSide, WelveniaRelicFxForms.UP, faceForward,
                    sign * 0.82D, 0.24D, 0.41D, 0.37D, 0.34D, 1.22D, SHELL, alpha);
            part(mesh, pivot, faceSide, WelveniaRelicFxForms.UP, faceForward,
                    sign * 0.98D, 0.34D, 0.30D, 0.18D, 0.20D, 0.76D, PLATE, alpha);
        }

        // Seven fixed teeth sit 0.35 apart across the face; they recede 0.10 per step from the
        // middle, from 1.10 at index 0 to 0.80 at ±3. Java's remainder keeps −3 % 2 at −1, so only
        // even indices, negative ones included, take the longer 0.59 tooth and the PLATE base.
        for (int index = -3; index <= 3; index++) {
            double horizontal = index * 0.35D;
            double front = 1.10D - Math.abs(index) * 0.10D;
            Vec3 base = local(pivot, faceSide, WelveniaRelicFxForms.UP, faceForward,
                    horizontal, 0.10D, front);
            part(mesh, pivot, faceSide, WelveniaRelicFxForms.UP, faceForward,
                    horizontal, 0.03D, front, 0.43D, 0.27D, 0.53D,
                    index % 2 == 0 ? PLATE : SHELL, alpha);
            Vec3 tip = base.add(0.0D, 0.17D, 0.0D).add(faceForward.scale(0.10D));
            WelveniaRelicFxForms.taper(
                    mesh, tip, tip.add(0.0D, index % 2 == 0 ? 0.59D : 0.43D, 0.0D)
                            .add(faceForward.scale(-0.13D)), 0.19D, 0.018D, TOOTH, alpha, false
            );
            mesh.brightBeam(base.add(faceSide.scale(-0.12D)).add(0.0D, 0.12D, 0.0D),
                    base.add(faceSide.scale(0.12D)).add(0.0D, 0.12D, 0.0D),
                    0.025D, SOUL, alpha * 0.75f);
        }

        // The jaw opens from 0.035 rad when jaw is 0 to 0.035 + 1.10 = 1.135 rad when it is 1; the
        // rotated jawForward and jawUp turn faceForward and UP by the same angle about the side
        // axis, so they stay perpendicular.
        double angle = 0.035D + 1.10D * WelveniaRelicFxForms.unit(jaw);
        Vec3 jawForward = faceForward.scale(Math.cos(angle)).add(WelveniaRelicFxForms.UP.scale(Math.sin(angle)));
        Vec3 jawUp = WelveniaRelicFxForms.UP.scale(Math.cos(angle)).subtract(faceForward.scale(Math.sin(angle)));
        // The hinge sits 0.44 behind the face and 0.72 above the pivot, so the hinged piece swings
        // up and back as the angle grows.
        Vec3 jawPivot = pivot.subtract(faceForward.scale(0.44D)).add(0.0D, 0.72D, 0.0D);

        part(mesh, jawPivot, faceSide, jawUp, jawForward, 0.0D, 0.30D, 0.32D,
                1.72D, 0.57D, 0.94D, SHELL, alpha);
        part(mesh, jawPivot, faceSide, jawUp, jawForward, 0.0D, 0.57D, 0.27D,
                1.22D, 0.22D, 0.72D, PLATE, alpha);

        // The hinged row mirrors the fixed row with its front pushed out to 1.47, but its teeth
        // hang along world down rather than −jawUp, so they stay vertical while the jaw rotates.
        for (int index = -3; index <= 3; index++) {
            double horizontal = index * 0.35D;
            double front = 1.47D - Math.abs(index) * 0.10D;
            Vec3 root = local(jawPivot, faceSide, jawUp, jawForward, horizontal, 0.03D, front);
            part(mesh, jawPivot, faceSide, jawUp, jawForward, horizontal, 0.10D, front,
                    0.44D, 0.34D, 0.56D, index % 2 == 0 ? PLATE : SHELL, alpha);
            part(mesh, jawPivot, faceSide, jawUp, jawForward, horizontal, 0.31D, front - 0.09D,
                    0.32D, 0.13D, 0.32D, 0x8a6672, alpha * 0.92f);
            Vec3 tip = root.subtract(jawUp.scale(0.14D)).add(jawForward.scale(0.12D));
            WelveniaRelicFxForms.taper(
                    mesh, tip,
                    tip.subtract(WelveniaRelicFxForms.UP.scale(index % 2 == 0 ? 0.60D : 0.46D))
                            .add(faceForward.scale(0.10D)), 0.20D, 0.018D, TOOTH, alpha, false
            );
        }

        for (int sign : new int[]{-1, 1}) {
            Vec3 root = local(jawPivot, faceSide, jawUp, jawForward,
                    sign * 0.98D, 0.34D, 0.70D);
            Vec3 tip = root.add(faceSide.scale(sign * 0.32D))
                    .add(jawUp.scale(0.46D)).subtract(jawForward.scale(0.32D));
            WelveniaRelicFxForms.taper(mesh, root, tip, 0.27D, 0.035D, EDGE, alpha, false);
            WelveniaRelicFxForms.taper(
                    mesh, root.add(jawForward.scale(0.08D)), tip.add(jawForward.scale(0.08D)),
                    0.047D, 0.010D, 0xbcb38c, alpha * 0.85f, true
            );
        }

        for (int index = -1; index <= 1; index++) {
            Vec3 root = local(jawPivot, faceSide, jawUp, jawForward,
                    index * 0.45D, 0.59D, 0.19D);
            WelveniaRelicFxForms.taper(
                    mesh, root, root.add(jawUp.scale(index == 0 ? 0.53D : 0.32D))
                            .subtract(jawForward.scale(0.21D)), 0.24D, 0.025D, 0x8a7080, alpha, false
            );
        }
    }

    private static void debris(
            WelveniaVolumeMesh mesh, Vec3 origin, Vec3 forward, Vec3 side,
            float impact, float alpha
    ) {
        // Each of the twelve shards starts 0.22 impact units after the one before and flies over
        // 15 units; the continue leaves out shards that are not yet launched or already finished.
        for (int index = 0; index < 12; index++) {
            double progress = WelveniaRelicFxForms.unit((impact - index * 0.22D) / 15.0D);
            if (progress <= 0.0D || progress >= 1.0D) continue;
            double angle = index * 2.399963D;
            // The spread is squashed to 0.70 along forward, and each shard travels from 0.65 to
            // 2.0 blocks out on an arc whose peak height, 0.55 + (index % 3) × 0.24, is reached at
            // mid-flight.
            Vec3 direction = side.scale(Math.cos(angle)).add(forward.scale(Math.sin(angle) * 0.70D));
            Vec3 point = origin.add(direction.scale(0.65D + progress * 1.35D))
                    .add(0.0D, 0.08D + Math.sin(progress * Math.PI) * (0.55D + index % 3 * 0.24D), 0.0D);
            WelveniaRelicFxForms.taper(
                    mesh, point, point.add(direction.scale(0.13D)).add(0.0D, 0.10D, 0.0D),
                    0.15D * (1.0D - progress * 0.45D), 0.035D,
                    index % 2 == 0 ? 0x62545f : 0x4a454b,
                    alpha * WelveniaRelicFxForms.fade(impact, 20, 7) * 0.80f, false
            );
            // Every third shard also carries a soul gem that fades as the shard travels.
            if (index % 3 == 0) {
                WelveniaRelicFxForms.gem(
                        mesh, point.add(0.0D, 0.09D, 0.0D), WelveniaRelicFxForms.UP,
                        0.038D, SOUL, alpha * (float) (1.0D - progress) * 0.70f
                );
            }
        }
    }

    static void windup(
            WelveniaVolumeMesh mesh, Vec3 forward, Vec3 side,
            float progress, int delay, float alpha
    ) {
        // Raised 0.045 so the rift sits just above the floor.
        Vec3 origin = forward.scale(DISTANCE).add(0.0D, 0.045D, 0.0D);
        // The rise begins one progress unit in and spans delay − 2 units, so the head climbs from
        // 2.80 below the origin to 0.35 above it (−2.80 + 3.15) while the jaw opens from 0.22 to
        // 1.0.
        double rise = WelveniaRelicFxForms.ease((progress - 1.0f) / (delay - 2.0D));
        ground(mesh, origin, forward, side,
                0.18D + 0.82D * WelveniaRelicFxForms.ease(progress / 5.0f), alpha);
        head(mesh, origin.add(0.0D, -2.80D + 3.15D * rise, 0.0D), forward, side,
                0.22D + 0.78D * rise, alpha * (float) WelveniaRelicFxForms.ease(progress / 2.0f));
        // Debris is fed progress minus 2, so shards start two units after the ground ring begins
        // to spread.
        debris(mesh, origin, forward, side, progress - 2.0f, alpha * 0.75f);
    }

    static void strike(
            WelveniaVolumeMesh mesh, Vec3 forward, Vec3 side,
            float progress, float alpha
    ) {
        // One block lower than the windup origin, so the strike's rift, head and debris are all
        // drawn from that lower base.
        Vec3 origin = forward.scale(DISTANCE).add(0.0D, -0.955D, 0.0D);
        // The jaw snaps shut over the first three units, while the sink waits until progress 6 and
        // then spans 11 units, dropping the head 3.65 and shrinking the rift to 0.28 of its
        // radius.
        double impact = WelveniaRelicFxForms.ease((progress - 6.0f) / 11.0D);
        double open = 1.0D - WelveniaRelicFxForms.ease(progress / 3.0f);
        ground(mesh, origin, forward, side, 1.0D - 0.72D * impact,
                alpha * WelveniaRelicFxForms.fade(progress, 20, 7));
        // The head is not drawn at all from progress 18 on.
        if (progress < 18.0f) {
            head(mesh, origin.add(0.0D, 0.35D - impact * 3.65D, 0.0D), forward, side,
                    open, alpha * WelveniaRelicFxForms.fade(progress, 18, 5));
        }
        // Debris is fed progress plus 3, so shards are already three units into their flight when
        // the strike begins.
        debris(mesh, origin, forward, side, progress + 3.0f, alpha);
        // The burst appears 1.05 up and 0.38 back from the rift center, runs on its own clock from
        // progress 2 and stops being drawn at 11.
        if (progress >= 2.0f && progress < 11.0f) {
            WelveniaRelicFxForms.burst(
                    mesh, origin.add(forward.scale(-0.38D)).add(0.0D, 1.05D, 0.0D),
                    side, WelveniaRelicFxForms.UP, forward, progress - 2.0f,
                    10, 0.85D, 0xb9be8e, 9, alpha * 0.80f
            );
        }
    }

    private WelveniaGrimosDevourMesh() {}
}
