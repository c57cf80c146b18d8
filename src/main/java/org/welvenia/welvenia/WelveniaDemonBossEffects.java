/*
 * Builds the short-lived effect geometry for the demon boss's attacks 13 and 14 as a list of mesh
 * faces for one moment of the attack. effects picks one of four layouts from the phase and attack,
 * then draws into a fresh WelveniaBossVfxMesh through the ring and lane helpers and the mesh's own
 * shard, stroke, sword and crystal calls. Timing comes from WelveniaDemonBossMotion.duration and
 * WelveniaDemonBossCombat.release, and sizes come from WelveniaDemonBossCombat constants. Warning
 * outlines show before the release tick, and bursts follow it.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class WelveniaDemonBossEffects {
    private WelveniaDemonBossEffects() {
    }

    public static List<WelveniaVolumeMesh.Face> effects(
            int phase, int attack, float tick, Vec3 boss, Vec3 player, Vec3 look) {
        // Any other attack, a negative tick, or a tick at or past the attack's duration returns an
        // empty list without building a mesh.
        if ((attack != 13 && attack != 14)
                || tick < 0 || tick >= WelveniaDemonBossMotion.duration(phase, attack)) return List.of();
        var mesh = new WelveniaBossVfxMesh();
        var dir = WelveniaBossVfxMesh.horizontal(look);
        var side = WelveniaBossVfxMesh.side(dir);
        int release = WelveniaDemonBossCombat.release(phase, attack);
        int core = phase == 0 ? 0xA97CBA : 0xD9B16D;
        // Outline alpha rises from .52 toward .76 as ease(tick / release) grows, then switches to
        // out(tick - release, 20) * .75 after release. The tick < release test also keeps a zero
        // release from being divided by, because tick is already non-negative by this point.
        float lane = tick < release
                ? .52f + .24f * WelveniaBossVfxMesh.ease(tick / release)
                : WelveniaBossVfxMesh.out(tick - release, 20) * .75f;
        // Burst strength is zero until the release tick, so every burst block below is skipped
        // while the warning outline shows.
        float burst = tick >= release ? WelveniaBossVfxMesh.out(tick - release, 26) : 0;
        if (phase == 0 && attack == 13) {
            // Three fissures fan out from the facing direction at -40, 0 and 40 degrees about the
            // vertical axis, each running from the inner ring radius out to distance 22.
            for (int a : new int[]{-40, 0, 40}) {
                double r = Math.toRadians(a);
                // Rotates dir by r in the x-z plane; with dir = (0,0,1) and a = 40 this gives
                // about (-0.64, 0, 0.77).
                var d = new Vec3(dir.x * Math.cos(r) - dir.z * Math.sin(r), 0,
                        dir.x * Math.sin(r) + dir.z * Math.cos(r));
                var root = boss.add(d.scale(WelveniaDemonBossCombat.RING_INNER));
                var tip = boss.add(d.scale(22));
                lane(mesh, root, tip, d, WelveniaDemonBossCombat.FISSURE_HALF, tick, lane, core);
                if (burst > 0) for (int i = 0; i < 7; i++) {
                    // Seven evenly spaced points along the fissure, shifted by .4 of a step so
                    // none sits on the root: t runs from about .057 (i = 0) to .914 (i = 6).
                    double t = (i + .4) / 7;
                    var point = root.lerp(tip, t).add(0, .2 + burst * .5, 0);
                    // Shards lean alternately forward and back along the fissure, and they rise
                    // and lengthen as burst grows.
                    mesh.shard(point, WelveniaBossVfxMesh.UP.add(d.scale(i % 2 == 0 ? .2 : -.2)),
                            .28, 1.2 + burst * .9, 0x806786, burst);
                    mesh.stroke(point.add(WelveniaBossVfxMesh.side(d).scale(-.45)),
                            point.add(WelveniaBossVfxMesh.side(d).scale(.45)),
                            .055, 0xD7BDD2, burst * .72f);
                }
            }
        } else if (phase == 0) {
            // Two concentric outlines mark the inner and outer ring radii around the boss.
            ring(mesh, boss, WelveniaDemonBossCombat.RING_INNER, lane, core);
            ring(mesh, boss, WelveniaDemonBossCombat.RING_OUTER, lane, core);
            if (burst > 0) {
                // The shock ring's radius is 4 + 9 * ease((tick - release) / 16), for example 13
                // when ease returns 1.
                mesh.ring(boss, 4 + 9 * WelveniaBossVfxMesh.ease((tick - release) / 16f),
                        .1, 0xB6A0AF, burst * .72f, 30);
                for (int i = 0; i < 16; i++) {
                    // Sixteen shards at PI/8 (22.5 degree) steps on a circle of radius 8.5, each
                    // pointing outward and upward.
                    double a = i * Math.PI / 8;
                    var d = new Vec3(Math.cos(a), 0, Math.sin(a));
                    mesh.shard(boss.add(d.scale(8.5)).add(0, burst * .65 + .2, 0), d.add(0, .8, 0),
                            .22, .9, 0x92786F, burst * .9f);
                }
            }
        } else if (attack == 13) {
            // A cross of two lanes centred on the player's position, one along the boss's facing
            // and one across it, each reaching CROSS_LENGTH both ways.
            for (var d : new Vec3[]{dir, side}) {
                lane(mesh, player.subtract(d.scale(WelveniaDemonBossCombat.CROSS_LENGTH)), player.add(d.scale(WelveniaDemonBossCombat.CROSS_LENGTH)), d, WelveniaDemonBossCombat.CROSS_HALF, tick, lane, core);
                // Five swords per lane at offsets -4.2 to 4.2 in steps of 2.1, with height 2.7 *
                // burst + .3, for example 3.0 at burst 1.
                if (burst > 0) for (int s = -2; s <= 2; s++)
                    mesh.sword(player.add(d.scale(s * 2.1)).add(0, .05, 0), WelveniaBossVfxMesh.UP,
                            d, 2.7 * burst + .3, .2, burst);
            }
        } else {
            // Two parallel lanes, LANE_SIDE to the left and to the right of the boss, each running
            // forward along the facing from LANE_FROM to LANE_TO.
            for (int s : new int[]{-1, 1}) {
                var root = boss.add(side.scale(WelveniaDemonBossCombat.LANE_SIDE * s)).add(dir.scale(WelveniaDemonBossCombat.LANE_FROM));
                var tip = boss.add(side.scale(WelveniaDemonBossCombat.LANE_SIDE * s)).add(dir.scale(WelveniaDemonBossCombat.LANE_TO));
                lane(mesh, root, tip, dir, WelveniaDemonBossCombat.LANE_HALF, tick, lane, core);
                if (burst > 0) for (int i = 0; i < 5; i++) {
                    // Five points at t = .08, .28, .48, .68 and .88 along each lane, lifted .15
                    // off the ground.
                    var point = root.lerp(tip, (i + .4) / 5).add(0, .15, 0);
                    mesh.mesh.crystal(point.add(0, burst * .85, 0), WelveniaBossVfxMesh.UP,
                            .28, 1.7 * burst + .35, 0xB78E42, burst, false);
                    mesh.stroke(point.add(side.scale(-.65)),
                            point.add(side.scale(.65)).add(0, burst * .3, 0),
                            .08, 0xF2DB9E, burst * .9f);
                }
            }
        }
        return mesh.faces();
    }

    /**
     * A darker, wider ring at 90% of alpha a is drawn first, then a thinner coloured ring raised
     * .02 on top, so the colour reads as a line with a dark edge.
     */
    private static void ring(WelveniaBossVfxMesh mesh, Vec3 center, double radius, float a, int c) {
        mesh.ring(center, radius, .085, 0x251F31, a * .9f, 28);
        mesh.ring(center.add(0, .02, 0), radius, .037, c, a, 28);
    }

    /**
     * Outlines a lane of half-width half from root to tip: both long edges, a cap across each end
     * and four direction ticks down the middle. Nothing is drawn when alpha a is zero or less,
     * which is how lanes disappear once the post-release fade reaches zero.
     */
    private static void lane(WelveniaBossVfxMesh mesh, Vec3 root, Vec3 tip, Vec3 dir,
                             double half, float tick, float a, int c) {
        if (a <= 0) return;
        var side = WelveniaBossVfxMesh.side(dir).scale(half);
        for (int s : new int[]{-1, 1}) {
            // Each edge is drawn as a wide dark stroke at height .045 with the coloured stroke at
            // .075 above it, so the colour stays on top.
            mesh.stroke(root.add(side.scale(s)).add(0, .045, 0), tip.add(side.scale(s)).add(0, .045, 0),
                    .1, 0x241E2B, a * .9f);
            mesh.stroke(root.add(side.scale(s)).add(0, .075, 0), tip.add(side.scale(s)).add(0, .075, 0),
                    .043, c, a);
        }
        for (var end : new Vec3[]{root, tip})
            mesh.stroke(end.subtract(side).add(0, .075, 0), end.add(side).add(0, .075, 0), .043, c, a);
        // Ticks sit at 1/5 through 4/5 of the lane; side is already scaled by half here, so the
        // .24 offset is a fraction of the lane's half-width.
        for (int i = 1; i < 5; i++) {
            var p = root.lerp(tip, i / 5.0).add(0, .08, 0);
            mesh.stroke(p.subtract(dir.scale(.2)).add(side.scale(.24)), p.add(dir.scale(.2)),
                    .025, c, a * .7f);
        }
    }
}
