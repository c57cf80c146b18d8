/*
 * Drives a 180-tick boss defeat sequence as pure functions of the tick: pose weights, camera cut
 * and shot, title and glow fades, and effect geometry. Each weight feeds `ease` a window
 * expression whose argument runs from 0 to 1 between two ticks. `cut` and `shot` share the same
 * boundaries. `effects` builds a fresh mesh on every call from the tick and the sockets, so no
 * state is carried between frames.
 */
package org.welvenia.welvenia;

import static org.welvenia.welvenia.WelveniaBossVfxMesh.ease;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class WelveniaDemonBossDefeat {
    public static final int DURATION = 180;

    public record Pose(float recoil, float buckle, float bow, float vanish) { }

    public record Sockets(Vec3 head, Vec3 chest, Vec3 leftHand, Vec3 rightHand) { }

    private WelveniaDemonBossDefeat() {
    }

    /**
     * Sets how many shards `effects` spawns for each variant.
     */
    private static int profileCount(int variant) {
        return variant == 0 ? 24 : 20;
    }

    /**
     * The ease arguments cross 0..1 over these windows: recoil rises over ticks 0–8 and falls over
     * 16–36, buckle over 28–76, bow over 70–114, and vanish over 118–156.
     */
    public static Pose pose(float tick) {
        return new Pose(
                ease(tick / 8f) * (1f - ease((tick - 16f) / 20f)),
                ease((tick - 28f) / 48f),
                ease((tick - 70f) / 44f),
                ease((tick - 118f) / 38f));
    }

    /**
     * The boundaries 36, 80 and 120 each start the next cut inclusively.
     */
    public static int cut(float tick) {
        return tick < 36f ? 0 : tick < 80f ? 1 : tick < 120f ? 2 : 3;
    }

    public static float title(float tick) {
        // Takes the minimum of a rise over ticks 142–150 and a fall whose argument goes from 1 at
        // 166 to 0 at 174.
        return Math.min(ease((tick - 142f) / 8f), ease((174f - tick) / 8f));
    }

    public static float glow(float tick) {
        return 1f - ease((tick - 46f) / 52f);
    }

    /**
     * Each cut's `start` and `span` match `cut`'s boundaries (0+36, 36+44, 80+40, 120+60), so
     * `progress`'s argument runs 0→1 within each cut. Example: tick 58 is in cut 1, giving
     * (58-36)/44 = 0.5. Variant 1 uses much smaller values in its shots.
     */
    public static WelveniaDemonBossStory.Shot shot(int variant, float tick) {
        int selectedCut = cut(tick);
        float start = selectedCut == 0 ? 0f : selectedCut == 1 ? 36f : selectedCut == 2 ? 80f : 120f;
        float span = selectedCut == 0 ? 36f : selectedCut == 2 ? 40f : selectedCut == 3 ? 60f : 44f;
        float progress = ease((tick - start) / span);
        if (variant == 0) {
            return switch (selectedCut) {
                case 0 -> new WelveniaDemonBossStory.Shot(20f - progress * 2f, 15f - progress * 10f, 9.0, 8.5);
                case 1 -> new WelveniaDemonBossStory.Shot(24f + progress * 2f, -28f + progress * 9f, 7.8, 4.8);
                case 2 -> new WelveniaDemonBossStory.Shot(27f + progress, 25f - progress * 10f, 9.3, 4.2);
                default -> new WelveniaDemonBossStory.Shot(29f + progress * 2f, 12f + progress * 8f, 10.4, 3.0);
            };
        }
        return switch (selectedCut) {
            case 0 -> new WelveniaDemonBossStory.Shot(6.2 - progress * 0.6, 16f - progress * 8f, 2.35, 2.5);
            case 1 -> new WelveniaDemonBossStory.Shot(7.5 + progress * 0.4, -28f + progress * 9f, 2.8, 1.9);
            case 2 -> new WelveniaDemonBossStory.Shot(8.2 + progress * 0.5, 23f - progress * 8f, 3.5, 1.6);
            default -> new WelveniaDemonBossStory.Shot(9.1 + progress * 0.7, 12f + progress * 8f, 3.8, 1.3);
        };
    }

    public static List<WelveniaVolumeMesh.Face> effects(
            int variant,
            float tick,
            Vec3 position,
            Vec3 desiredLook,
            Sockets sockets
    ) {
        // Outside [0, `DURATION`) nothing is drawn.
        if (tick < 0f || tick >= DURATION) return List.of();
        WelveniaBossVfxMesh vfx = new WelveniaBossVfxMesh();
        Vec3 forward = WelveniaBossVfxMesh.horizontal(desiredLook);
        Vec3 side = WelveniaBossVfxMesh.side(forward);
        // Socket positions are offsets that get added to the entity position.
        Vec3 chest = position.add(sockets.chest());
        int primary = variant == 0 ? 0x917D91 : 0xD5AE60;
        // The casting weight rises over ticks 24–44 and falls over 96–122.
        float cast = ease((tick - 24f) / 20f) * (1f - ease((tick - 96f) / 26f));
        if (variant == 0) {
            if (cast > 0f) {
                // Three strands sit at -0.9, 0 and 0.9 sideways from the chest. Each strand is two
                // strokes, bending sideways and up.
                for (int i = -1; i <= 1; i++) {
                    Vec3 start = chest.add(side.scale(i * 0.90));
                    Vec3 middle = start.add(0, 0.70, 0.04);
                    Vec3 end = middle.add(side.scale(0.27)).add(0, 0.45, 0);
                    vfx.stroke(start, middle, 0.050, 0x9B6FAD, cast * 0.64f);
                    vfx.stroke(middle, end, 0.040, 0xD6B8CF, cast * 0.62f);
                }
            }
            // The ground ring fades in over ticks 78–86 and out over 104–126. Its radius grows
            // from 3 by up to 4 as the argument over 78–112 rises.
            float ring = ease((tick - 78f) / 8f) * (1f - ease((tick - 104f) / 22f));
            if (ring > 0f) {
                vfx.ring(position, 3.0f + ease((tick - 78f) / 34f) * 4f, 0.12, 0x8F7A72, ring * 0.70f, 30);
                vfx.fragments(position, 5.8, tick - 78f, 44f, 18, 0x80736D);
            }
        } else {
            if (cast > 0f) {
                // For each hand, seven small rings sit at segment midpoints (i+0.5)/7 between
                // chest and hand. They sag by a sine that is largest mid-chain, and their
                // orientation alternates between up and forward.
                for (int sign : new int[]{-1, 1}) {
                    Vec3 hand = position.add(sign < 0 ? sockets.leftHand() : sockets.rightHand());
                    for (int i = 0; i < 7; i++) {
                        double f = (i + 0.5) / 7.0;
                        double sag = Math.sin((i + 0.5) * Math.PI / 7.0) * 0.23;
                        Vec3 point = chest.lerp(hand, f).add(0, -sag, 0);
                        vfx.mesh.ring(point, i % 2 == 0 ? vfx.UP : forward,
                                0.085, 0.018, 0, 0xAF854A, cast * 0.86f, false, 6);
                    }
                }
            }
        }
        if (tick >= 112f) {
            // Shard visibility rises over ticks 112–120 and falls over 143–176, while `grow` spans
            // 112–172.
            float ice = ease((tick - 112f) / 8f) * (1f - ease((tick - 143f) / 33f));
            float grow = ease((tick - 112f) / 60f);
            for (int i = 0; i < profileCount(variant); i++) {
                // Each shard advances a fixed angle step, and the whole pattern turns by up to 0.7
                // radians as `grow` rises.
                double angle = i * 2.399963 + grow * 0.7;
                Vec3 direction = side.scale(Math.cos(angle)).add(forward.scale(Math.sin(angle)));
                // When `grow` reaches 1, variant 0's radius goes from 2.30 to 7.10 and variant 1's
                // from 0.60 to 3.00. The `sin(grow·π)` term lifts the shards most at `grow` 0.5.
                double radius = (variant == 0 ? 2.30 : 0.60) + grow * (variant == 0 ? 4.8 : 2.4);
                double y = 0.25 + Math.sin(grow * Math.PI) * (variant == 0 ? 2.2 : 1.4)
                        + (i % 3) * 0.16;
                // `i % 4` scales each shard's distance by 0.6, 0.76, 0.92 or 1.08 in turn, and `i
                // % 3` adds staggered height.
                Vec3 shard = position.add(direction.scale(radius * (0.6 + (i % 4) * 0.16))).add(0, y, 0);
                if (variant == 0) {
                    vfx.shard(shard, direction.add(0, 0.30, 0), 0.20 + i % 3 * 0.08,
                            0.65 + i % 2 * 0.50, primary, ice * 0.88f);
                } else {
                    vfx.mesh.crystal(shard, vfx.UP.add(direction.scale(Math.sin(tick * 0.07 + i) * 0.6)),
                            0.10, 0.36, primary, ice * 0.86f, false);
                }
            }
        }
        return vfx.faces();
    }
}
