/*
 * Describes a 160-unit defeat sequence as pure functions of time: each method takes the same time
 * value and returns camera shots, fades, pose angles or effect faces, with no stored state. cut
 * splits time into four segments, and shot maps each segment to a WelveniaLetheiaStory.Shot. Most
 * values come from ease applied to time shifted and scaled into a window. effects builds a new
 * WelveniaBossVfxMesh on each call and layers three timed groups around origin and a face anchor.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class WelveniaLetheiaDefeat {
    public static final int DURATION = 160;

    private WelveniaLetheiaDefeat() {
    }

    private static float ease(float time) {
        return WelveniaBossVfxMesh.ease(time);
    }

    /**
     * The segments are 0..32, 32..70, 70..110 and 110 onward. A time exactly on a boundary falls
     * in the later segment.
     */
    public static int cut(float time) {
        return time < 32F ? 0
                : time < 70F ? 1
                : time < 110F ? 2
                : 3;
    }

    /**
     * Within each cut, the argument to ease runs from 0 at the cut's start to 1 at its end. For
     * example, at time 16 in cut 0 the first value is 4.0 - 0.40 × ease(0.5).
     */
    public static WelveniaLetheiaStory.Shot shot(float time) {
        return switch (cut(time)) {
            case 0 -> new WelveniaLetheiaStory.Shot(
                    4.0 - 0.40 * ease(time / 32F), 18.0, 2.15, 2.0
            );
            case 1 -> new WelveniaLetheiaStory.Shot(
                    5.2, -28F + 12F * ease((time - 32F) / 38F), 2.9, 1.8
            );
            case 2 -> new WelveniaLetheiaStory.Shot(
                    6.0 + 0.40 * ease((time - 70F) / 40F), 24.0, 2.1, 1.35
            );
            default -> new WelveniaLetheiaStory.Shot(
                    6.8 + 0.50 * ease((time - 110F) / 50F), 12.0, 2.7, 1.15
            );
        };
    }

    /**
     * The argument to ease is 0 at time 112 and 1 at 138. glow below uses the window 40 to 98 and
     * subtracts its result from 1.
     */
    public static float vanish(float time) {
        return ease((time - 112F) / 26F);
    }

    public static float glow(float time) {
        return 1F - ease((time - 40F) / 58F);
    }

    /**
     * Three curves weight the 32 angles. stagger rises over time 0 to 9 and falls over 13 to 33,
     * recoil spans 24 to 82, and void_ spans 60 to 100. Indices that are never assigned stay 0,
     * and each call returns a new array.
     */
    public static float[] pose(float time) {
        float stagger = ease(time / 9F) * (1F - ease((time - 13F) / 20F));
        float recoil = ease((time - 24F) / 58F);
        float void_ = ease((time - 60F) / 40F);
        float[] angles = new float[32];

        angles[0] = 2.9F * recoil;
        angles[2] = -0.10F * stagger + 0.27F * void_;
        angles[4] = 0.045F * recoil;
        angles[5] = 0.36F * recoil;
        angles[7] = 0.065F * void_;
        angles[8] = -0.28F * recoil;
        angles[14] = -0.22F * recoil;
        angles[11] = -0.72F * recoil;
        angles[17] = -0.65F * recoil;
        angles[10] = -0.20F * recoil;
        angles[16] = 0.16F * recoil;
        angles[20] = 0.60F * recoil;
        angles[21] = 0.28F * void_;
        angles[31] = 0.34F * void_;
        angles[30] = 0.25F * recoil;
        angles[24] = -0.080F * void_;
        angles[25] = -0.025F * void_;
        angles[26] = 0.16F * void_;
        angles[27] = -0.10F * recoil;
        angles[28] = -0.10F * recoil;
        angles[29] = ease((time - 18F) / 25F);
        return angles;
    }

    public static List<WelveniaVolumeMesh.Face> effects(
            float time, Vec3 origin, Vec3 direction, Vec3 face
    ) {
        // Times outside 0 to DURATION give an empty list.
        if (time < 0F || time >= DURATION) return List.of();

        WelveniaBossVfxMesh mesh = new WelveniaBossVfxMesh();
        Vec3 forward = WelveniaBossVfxMesh.horizontal(direction);
        Vec3 side = WelveniaBossVfxMesh.side(forward);
        // The strokes and shard ring center on anchor, which is origin offset by face; the spiral
        // centers on origin itself.
        Vec3 anchor = origin.add(face);

        // Six radial strokes around the face anchor.
        if (time >= 28F && time < 106F) {
            // Fades in over time 28 to 42 and out over 84 to 106, which matches the window bounds
            // of this block.
            float alpha = ease((time - 28F) / 14F)
                    * (1F - ease((time - 84F) / 22F));
            // Six directions 60 degrees apart in the plane spanned by side and world up, each
            // drawn from 0.35 to 0.70 blocks out.
            for (int i = 0; i < 6; i++) {
                double angle = i * Math.PI / 3.0;
                Vec3 unit = side.scale(Math.cos(angle))
                        .add(0.0, Math.sin(angle), 0.0);
                mesh.stroke(anchor.add(unit.scale(0.35)), anchor.add(unit.scale(0.70)),
                        0.016, 0xE6D5FA, alpha * 0.70F);
            }
        }

        // A horizontal ring of shards spreading outward and sinking.
        if (time >= 64F && time < 143F) {
            float velocity = ease((time - 64F) / 58F);
            float alpha = ease((time - 64F) / 10F)
                    * (1F - ease((time - 113F) / 30F));
            // Twelve shards 30 degrees apart turn by 0.23 × velocity radians and move out by 0.35
            // + 1.40 × velocity. They sink by velocity × 0.80, 1.02 or 1.24 depending on i % 3,
            // which also sets their length.
            for (int i = 0; i < 12; i++) {
                double angle = i * Math.PI / 6.0 + velocity * 0.23;
                Vec3 unit = side.scale(Math.cos(angle)).add(forward.scale(Math.sin(angle)));
                mesh.shard(
                        anchor.add(unit.scale(0.35 + velocity * 1.40))
                                .add(0.0, -velocity * (0.80 + (i % 3) * 0.22), 0.0),
                        unit.add(0.0, 0.60 - velocity, 0.0),
                        0.045, 0.26 + (i % 3) * 0.09, 0xC5A2EB, alpha * 0.76F
                );
            }
        }

        // Fragments spiral upward around the origin.
        if (time >= 102F) {
            // This layer has no upper time check of its own; the DURATION check above ends it at
            // 160.
            float alpha = ease((time - 102F) / 12F)
                    * (1F - ease((time - 140F) / 20F));
            float rise = ease((time - 102F) / 48F);
            // Seven fragments advance in angle with time. Their radius 0.85 - 0.45 × rise shrinks
            // while their height 0.80 + 1.50 × rise grows.
            for (int i = 0; i < 7; i++) {
                double angle = i * Math.PI * 2.0 / 7.0 + time * 0.014;
                Vec3 start = origin.add(side.scale(Math.cos(angle) * (0.85 - rise * 0.45)))
                        .add(forward.scale(Math.sin(angle) * (0.85 - rise * 0.45)))
                        .add(0.0, 0.80 + rise * 1.50 + (i % 3) * 0.08, 0.0);
                mesh.shard(
                        start, WelveniaBossVfxMesh.UP, 0.022, 0.19,
                        0xDFD5F5, alpha * 0.65F
                );
            }
        }
        return mesh.faces();
    }
}
