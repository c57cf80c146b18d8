/*
 * Builds the mesh faces for the two cast actions, 10 and 11, at a given tick of the cast, and
 * returns an empty list for any other action or for a tick outside the action's duration. Action
 * 10 draws two rectangular outlines on either side of the caster's forward axis, with rows of
 * shards that close in on them and cross strokes after release. Action 11 draws rings, a
 * descending shard and spokes at each point that WelveniaLetheiaCombat.stars returns around the
 * target, then fragments after release. One envelope scales the alpha of every element, so the
 * whole effect rises and fades together.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class WelveniaLetheiaEffects {
    private WelveniaLetheiaEffects() {
    }

    public static List<WelveniaVolumeMesh.Face> cast(int action, float tick, Vec3 position, Vec3 target, Vec3 direction) {
        // Valid ticks run from 0 up to, but not including, the duration of the action, so the last
        // drawn frame is duration minus one.
        if ((action != 10 && action != 11) || tick < 0f || tick >= WelveniaLetheiaMotion.duration(action)) return List.of();
        WelveniaBossVfxMesh mesh = new WelveniaBossVfxMesh();
        Vec3 forward = WelveniaBossVfxMesh.horizontal(direction), side = WelveniaBossVfxMesh.side(forward);
        int releaseTick = WelveniaLetheiaCombat.release(action);
        // The envelope multiplies a rise keyed to tick/6 by one minus a fall keyed to (tick -
        // releaseTick)/12, tying the fade-out to the release tick rather than to the duration.
        float envelope = WelveniaBossVfxMesh.ease(tick / 6f) * (1f - WelveniaBossVfxMesh.ease((tick - releaseTick) / 12f));
        if (action == 10) {
            for (int edge : new int[] {-1, 1}) {
                // With edge at -1 and 1, each outline starts 2.8 blocks to one side and runs 13
                // blocks forward; the width of ±1.6 makes it 3.2 blocks wide.
                Vec3 anchor = position.add(side.scale(edge * 2.8)), end = anchor.add(forward.scale(13));
                Vec3 width = side.scale(1.6); line(mesh, anchor.add(width), end.add(width), envelope);
                line(mesh, anchor.subtract(width), end.subtract(width), envelope); line(mesh, anchor.add(width), anchor.subtract(width), envelope);
                line(mesh, end.add(width), end.subtract(width), envelope); float closing = WelveniaBossVfxMesh.ease(tick / releaseTick);
                // Shards start 6.2 blocks out when closing is 0 and end at 6.2 - 3.4 = 2.8 when
                // closing is 1, which is the outline's own side offset.
                double side2 = edge * (6.2 - closing * 3.4000000000000004);
                if (tick < releaseTick + 10) {
                    float shardEnvelope = envelope * 0.7f;
                    for (int row = 0; row < 5; row++) {
                        // The five rows sit at 1.2, 3.75, 6.3, 8.85 and 11.4 blocks forward,
                        // lifted 0.95 blocks.
                        Vec3 shardPosition = position.add(side.scale(side2)).add(forward.scale(1.2 + row * 2.55)).add(0, 0.95, 0);
                        mesh.shard(shardPosition, WelveniaBossVfxMesh.UP, 0.11, 0.9 + closing * 0.6, 0x9A72C3, shardEnvelope);
                    }
                }
                if (tick >= releaseTick && tick < releaseTick + 18) {
                    // For 18 ticks after release, four cross strokes at 1.5, 4.6, 7.7 and 10.8
                    // blocks forward span the outline's full width.
                    float impact = WelveniaBossVfxMesh.out(tick - releaseTick, 18) * 0.8f;
                    for (int t = 0; t < 4; t++) {
                        Vec3 hit = anchor.add(forward.scale(1.5 + t * 3.1)).add(0, 0.5, 0);
                        mesh.stroke(hit.subtract(width), hit.add(width), 0.16, 0xE1CDF4, impact);
                    }
                }
            }
        } else for (WelveniaLetheiaCombat.Point source : WelveniaLetheiaCombat.stars(new WelveniaLetheiaCombat.Point(target.x, target.y, target.z))) {
            // This branch handles action 11, which is the only other action the guard lets
            // through.
            Vec3 star = new Vec3(source.x(), source.y(), source.z());
            mesh.ring(star, 1.6, 0.075, 0x30233F, envelope * 0.8f, 18); mesh.ring(star.add(0, 0.025, 0), 1.6, 0.035, 0xD2B6F1, envelope, 18);
            // Until release, the shard falls from 4.4 to 0.4 blocks above the star as the eased
            // tick/releaseTick goes from 0 to 1, and three spokes 120° apart point toward the
            // centre.
            if (tick <= releaseTick) {
                mesh.shard(star.add(0, 0.4f + 4f * (1f - WelveniaBossVfxMesh.ease(tick / releaseTick)), 0), WelveniaBossVfxMesh.UP, 0.12, 0.75, 0xC6A0EA, envelope * 0.85f);
                for (int line = 0; line < 3; line++) { double angle = line * Math.PI * 2 / 3; mesh.stroke(star.add(Math.cos(angle) * 0.7, 0.12, Math.sin(angle) * 0.7), star.add(0, 0.12, 0), 0.025, 0xC4A5E5, envelope * 0.6f); }
            } else if (tick < releaseTick + 24) { float age = tick - releaseTick; mesh.fragments(star, 1.2800000000000002, age, 24, 4, 0xC9ACE9); mesh.shard(star.add(0, 0.45, 0), WelveniaBossVfxMesh.UP, 0.10, 0.90, 0xECDDF8, WelveniaBossVfxMesh.out(age, 18) * 0.75f); }
        }
        return mesh.faces();
    }

    /**
     * Draws a wider, dimmer underlay at 0.8 alpha, then a narrower, brighter stroke raised 0.028
     * blocks above it, so each edge reads as an outlined line.
     */
    private static void line(WelveniaBossVfxMesh mesh, Vec3 start, Vec3 end, float alpha) {
        mesh.stroke(start.add(0, 0.045, 0), end.add(0, 0.045, 0), 0.075, 0x30233F, alpha * 0.8f);
        mesh.stroke(start.add(0, 0.073, 0), end.add(0, 0.073, 0), 0.035, 0xC6A5ED, alpha);
    }
}
