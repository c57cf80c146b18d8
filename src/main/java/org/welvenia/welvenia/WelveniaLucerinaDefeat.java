/*
 * Turns a tick count t on a 160-tick timeline into everything the defeat scene needs: pose blend
 * weights, the camera shot, title and glow fades, and VFX faces. Each method depends only on its
 * arguments and keeps no state between calls. The effects method builds a fresh
 * WelveniaBossVfxMesh on every call and returns its faces. Its effect phases overlap in time, and
 * cut splits the timeline into four camera shots that start at 0, 28, 64 and 104.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Procedural pose, camera and socket-space VFX for the defeat sequence. */
public final class WelveniaLucerinaDefeat {
    /**
     * Length in ticks; effects returns no faces once t reaches this value.
     */
    public static final int DURATION = 160;
    public static final int SCENE = 4;

    /**
     * Each socket is an offset that effects adds to the origin, so sockets stay relative to the
     * entity.
     */
    public record Sockets(Vec3 crown, Vec3 chest, Vec3 staff, Vec3 leftWing, Vec3 rightWing) {
    }

    public record Pose(
            float recoil,
            float kneel,
            float bow,
            float release,
            float vanish
    ) {
    }

    private static float ease(float value) {
        return WelveniaBossVfxMesh.ease(value);
    }

    /**
     * Each weight eases a shifted and scaled t, for example at t=43 the kneel input is
     * (43-24)/38=0.5 while the bow input is still negative; recoil multiplies a rise whose input
     * reaches 1 at t=7 by a fall that starts at t=10.
     */
    public static Pose pose(float t) {
        return new Pose(
                ease(t / 7.0F) * (1.0F - ease((t - 10.0F) / 18.0F)),
                ease((t - 24.0F) / 38.0F),
                ease((t - 62.0F) / 34.0F),
                ease((t - 98.0F) / 24.0F),
                ease((t - 108.0F) / 28.0F)
        );
    }

    /**
     * A boundary tick belongs to the later cut, so t=28 gives 1 and t=104 gives 3.
     */
    public static int cut(float t) {
        return t < 28.0F ? 0 : t < 64.0F ? 1 : t < 104.0F ? 2 : 3;
    }

    /**
     * Each case eases from its cut's start over that cut's length (28, 36, 40 or 56 ticks), so
     * values move smoothly inside a cut and jump at a cut change; in cut 0 the first value is 4.3
     * less 0.45 times the eased input.
     */
    public static WelveniaLucerinaStory.Shot shot(float t) {
        return switch (cut(t)) {
            case 0 -> new WelveniaLucerinaStory.Shot(
                    4.3 - ease(t / 28.0F) * 0.45,
                    16.0F - ease(t / 28.0F) * 7.0F,
                    1.65,
                    1.70
            );
            case 1 -> new WelveniaLucerinaStory.Shot(
                    3.8 + ease((t - 28.0F) / 36.0F) * 0.35,
                    -31.0F + ease((t - 28.0F) / 36.0F) * 9.0F,
                    1.45,
                    1.28
            );
            case 2 -> new WelveniaLucerinaStory.Shot(
                    5.2 + ease((t - 64.0F) / 40.0F) * 0.60,
                    28.0F - ease((t - 64.0F) / 40.0F) * 9.0F,
                    2.15,
                    1.02
            );
            default -> new WelveniaLucerinaStory.Shot(
                    6.2 + ease((t - 104.0F) / 56.0F) * 0.80,
                    12.0F + ease((t - 104.0F) / 56.0F) * 10.0F,
                    2.75,
                    0.95
            );
        };
    }

    /**
     * Minimum of a rise starting at t=118 and a fall ending at t=154; the two inputs reach 1 at
     * t=126 and t=146.
     */
    public static float title(float t) {
        return Math.min(ease((t - 118.0F) / 8.0F), ease((154.0F - t) / 8.0F));
    }

    /**
     * Uses the same eased input as the kneel weight, so glow equals one minus kneel at any t.
     */
    public static float glow(float t) {
        return 1.0F - ease((t - 24.0F) / 38.0F);
    }

    public static List<WelveniaVolumeMesh.Face> effects(float t, Vec3 origin, Vec3 forward, Sockets sockets) {
        // Out-of-range ticks return an empty list before any mesh is allocated.
        if (t < 0.0F || t >= DURATION) return List.of();
        WelveniaBossVfxMesh volume = new WelveniaBossVfxMesh();
        WelveniaVolumeMesh mesh = volume.mesh;
        // flat and side form the horizontal basis that every offset below is built on.
        Vec3 flat = WelveniaBossVfxMesh.horizontal(forward);
        Vec3 side = WelveniaBossVfxMesh.side(flat);
        Vec3 crown = origin.add(sockets.crown());
        Vec3 chest = origin.add(sockets.chest());
        Vec3 staff = origin.add(sockets.staff());

        if (t >= 14.0F && t < 71.0F) {
            float in = ease((t - 14.0F) / 12.0F);
            float out = 1.0F - ease((t - 46.0F) / 25.0F);
            float power = in * out;
            // Three strokes, 0.08 apart sideways around the crown; the middle one (i==1) leans the
            // opposite way from the outer two.
            for (int i = 0; i < 3; i++) {
                Vec3 top = crown.add(side.scale((i - 1) * 0.08)).add(flat.scale(0.02));
                volume.stroke(top, top.add(side.scale(i == 1 ? -0.04 : 0.035)).add(0.0D, 0.13D, 0.0D),
                        0.017D, 0xE8B4F2, power * 0.78F);
            }
            // The crystal radius pulses between 0.045 and 0.095 through sin(t*0.7).
            mesh.crystal(staff, WelveniaBossVfxMesh.UP, 0.07D + 0.025D * Math.sin(t * 0.7D),
                    0.24D, 0xD47EDB, power * 0.48F, false);
            mesh.sphere(staff, 0.14D, 0xC46DE1, power * 0.14F, true, t);
        }

        if (t >= 64.0F && t < 114.0F) {
            float power = ease((t - 64.0F) / 18.0F) * (1.0F - ease((t - 99.0F) / 15.0F));
            // Each wing gets two strokes, chest to mid and mid to wing, with mid lifted 0.16 above
            // the 52% point so the thread bends upward.
            for (Vec3 wing : List.of(sockets.leftWing(), sockets.rightWing())) {
                Vec3 target = origin.add(wing);
                Vec3 mid = chest.lerp(target, 0.52D).add(0.0D, 0.16D, 0.0D);
                volume.stroke(chest, mid, 0.019D, 0x9145AD, power * 0.62F);
                volume.stroke(mid, target, 0.016D, 0xE3A4E8, power * 0.68F);
            }
            for (int i = 0; i < 5; i++) {
                // Five shards sit 72 degrees apart on an ellipse around the chest that turns by
                // 0.012 rad per tick, stacked from -0.13 to +0.13 in height.
                double angle = i * Math.PI * 2.0D / 5.0D + t * 0.012D;
                Vec3 center = chest.add(side.scale(Math.cos(angle) * 0.18D))
                        .add(flat.scale(Math.sin(angle) * 0.13D))
                        .add(0.0D, (i - 2) * 0.065D, 0.0D);
                volume.shard(center, WelveniaBossVfxMesh.UP.add(side.scale(Math.sin(angle) * 0.35D)),
                        0.025D, 0.18D, 0xDB96E1, power * 0.76F);
            }
        }

        if (t >= 98.0F && t < 151.0F) {
            // a is the time since the burst began and s is that time as a fraction of the 53-tick
            // window.
            float a = t - 98.0F;
            float s = a / 53.0F;
            float power = ease(a / 7.0F) * (1.0F - ease((a - 27.0F) / 26.0F));
            for (int i = 0; i < 18; i++) {
                // Even-indexed shards turn forward and odd ones backward as s grows.
                double spin = i * 2.3999632297D + s * (i % 2 == 0 ? 0.65D : -0.45D);
                Vec3 ring = side.scale(Math.cos(spin)).add(flat.scale(Math.sin(spin)));
                // The base reach grows from 0.28 to 2.18 and is scaled by 0.65 to 1.25 per shard,
                // so shard 4 reaches 2.725 at s=1.
                double reach = (0.28D + s * 1.9D) * (0.65D + (i % 5) * 0.15D);
                // sin(s*PI) raises the shards to a peak at mid-window, while the s*0.55 term keeps
                // them drifting upward.
                double lift = 0.42D + Math.sin(s * Math.PI) * (0.65D + (i % 4) * 0.19D) + s * 0.55D;
                Vec3 center = origin.add(ring.scale(reach)).add(0.0D, lift + (i % 3) * 0.12D, 0.0D);
                int color = i % 3 == 0 ? 0xD5A4E0 : i % 3 == 1 ? 0x8C4DA5 : 0xB36AAA;
                volume.shard(center, ring.scale(0.45D * Math.cos(a * 0.07D + i))
                                .add(0.0D, 0.7D, 0.0D)
                                .add(flat.scale(Math.sin(a * 0.09D + i) * 0.28D)),
                        0.055D + (i % 3) * 0.023D, 0.23D + (i % 4) * 0.07D,
                        color, power * 0.84F);
                // Only indices 0, 4, 8, 12 and 16 get a short trailing stroke.
                if (i % 4 == 0) {
                    volume.stroke(center, center.subtract(ring.scale(0.13D)).add(0.0D, -0.10D, 0.0D),
                            0.013D, 0xE2B2EB, power * 0.40F);
                }
            }
        }

        // This phase has no end test of its own; the guard at the start of the method stops it at
        // DURATION.
        if (t >= 110.0F) {
            float fade = ease((t - 110.0F) / 10.0F) * (1.0F - ease((t - 142.0F) / 18.0F));
            float close = ease((t - 110.0F) / 47.0F);
            for (int i = 0; i < 5; i++) {
                double angle = i * Math.PI * 2.0D / 5.0D + t * 0.04D;
                // As close goes from 0 to 1, the ring radius shrinks from 0.46 to 0.08 while the
                // shards rise from 0.65 to 2.35 above the origin.
                double radius = 0.38D * (1.0F - close) + 0.08D;
                Vec3 lift = origin.add(side.scale(Math.cos(angle) * radius))
                        .add(flat.scale(Math.sin(angle) * radius))
                        .add(0.0D, 0.65D + close * 1.7D + i * 0.07D, 0.0D);
                volume.shard(lift, WelveniaBossVfxMesh.UP, 0.021D, 0.16D,
                        0xE3BEED, fade * 0.64F);
            }
        }
        return volume.faces();
    }

    private WelveniaLucerinaDefeat() {
    }
}
