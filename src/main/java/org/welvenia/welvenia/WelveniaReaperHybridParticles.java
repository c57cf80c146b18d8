/*
 * Builds, for one skill and tick, a short list of particle samples placed around a caster's
 * horizontal facing. `samples` picks a pattern by skill number 1 to 5 and by the tick's phase.
 * Positions come from a local frame: `f` points forward and `r` is the horizontal vector at right
 * angles to it. Every sample goes through `add`, which caps the list at `MAX_PER_FRAME`. Ticks
 * outside the skill's duration from `WelveniaReaperCombat` yield an empty list.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;

final class WelveniaReaperHybridParticles {
    static final int MAX_PER_FRAME = 16;

    /**
     * `at` is an offset built only from the facing frame plus a height, not an absolute position,
     * so the caller must add it to an origin.
     */
    record Sample(ParticleOptions type, Vec3 at, Vec3 velocity, float scale, int life) {}

    static List<Sample> samples(int skill, int tick, Vec3 dir, int level) {
        // Only ticks in [0, duration) produce particles, and a skill number with no case falls to
        // the empty default branch.
        if (tick < 0 || tick >= WelveniaReaperCombat.duration(skill)) return List.of();
        List<Sample> list = new ArrayList<>();
        Vec3 f = WelveniaReaperCombat.horizontal(dir);
        // `r` is `f` turned a quarter turn in the horizontal plane, so angle a = 0 points along
        // `f` and a = pi/2 along `r`.
        Vec3 r = new Vec3(-f.z, 0, f.x);
        switch (skill) {
            case 1 -> {
                if (tick < 6) {
                    if (tick % 2 == 0) add(list, ParticleTypes.REVERSE_PORTAL, f.scale(0.75).add(0, 0.35, 0), new Vec3(0, 0.015, 0), 0.65F, 7);
                } else if (tick <= 18) {
                    // `limit` = acos(0.35) ≈ 1.213 rad, so the seven points span about 139°
                    // centred on forward. Each point sits at the middle of its seventh of that
                    // span, so none lands on an edge; for i = 0, a ≈ -1.04.
                    double radius = WelveniaReaperCombat.crescentRadius(tick), limit = Math.acos(0.35);
                    for (int i = 0; i < 7; i++) {
                        double a = -limit + 2 * limit * (i + 0.5) / 7;
                        Vec3 v = f.scale(Math.cos(a)).add(r.scale(Math.sin(a)));
                        add(list, i % 3 == 0 ? ParticleTypes.SOUL : ParticleTypes.SCULK_SOUL,
                            v.scale(radius).add(0, 0.85, 0), v.scale(0.035).add(0, 0.018, 0), 0.7F, 10);
                    }
                }
            }
            case 2 -> {
                if (tick < 18) for (int i = 0; i < 3; i++) {
                    // Three arms 120° apart turn 0.18 rad per tick while the radius shrinks from
                    // 2.2 at tick 0 to about 0.31 at tick 17. The velocity -0.06·v draws them
                    // inward.
                    double a = tick * 0.18 + i * Math.PI * 2 / 3, radius = 2.0 * (1 - tick / 18.0) + 0.2;
                    Vec3 v = f.scale(Math.cos(a)).add(r.scale(Math.sin(a)));
                    add(list, ParticleTypes.REVERSE_PORTAL, v.scale(radius).add(0, 0.65, 0), v.scale(-0.06), 0.62F, 8);
                } else if (tick < 27) {
                    // The burst grows over five ticks: at tick 18 it is 1/5 of
                    // `burstRadius(level)`, it reaches full size at tick 22, and it holds until
                    // tick 26.
                    double radius = WelveniaReaperCombat.burstRadius(level) * Math.min(1, (tick - 18 + 1) / 5.0);
                    for (int i = 0; i < 10; i++) {
                        double a = i * Math.PI / 5 + tick * 0.08;
                        Vec3 v = f.scale(Math.cos(a)).add(r.scale(Math.sin(a)));
                        add(list, i % 3 == 0 ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.SCULK_SOUL,
                            v.scale(radius).add(0, 0.3, 0), v.scale(0.025).add(0, 0.025, 0), 0.7F, 12);
                    }
                }
            }
            case 3 -> {
                if (tick % 5 == 0) {
                    double a = tick * 0.09;
                    Vec3 v = f.scale(Math.cos(a)).add(r.scale(Math.sin(a)));
                    add(list, ParticleTypes.SOUL, v.scale(0.5).add(0, 0.3, 0), new Vec3(0, 0.012, 0), 0.55F, 12);
                }
                // Only at tick 8 a ring of six samples, radius 0.3, stands in the vertical plane
                // that holds `r`.
                if (tick == 8) for (int i = 0; i < 6; i++) {
                    double a = i * Math.PI / 3;
                    add(list, ParticleTypes.SCULK_SOUL, r.scale(Math.cos(a) * 0.3).add(0, Math.sin(a) * 0.3, 0), r.scale(Math.cos(a) * 0.025), 0.65F, 10);
                }
            }
            case 4 -> {
                for (int i = 0; i < 5; i++) {
                    // Each of the five figures starts 2 ticks after the previous one, so figure i
                    // shows for ticks 8+2i through 26+2i; for i = 4 that is 16 to 34. The side
                    // offset (i-2)·0.8 spreads them from -1.6 to 1.6.
                    int t = tick - 8 - i * 2;
                    if (t < 0 || t > 18) continue;
                    Vec3 v = f.scale(WelveniaReaperCombat.processionDistance(tick, i)).add(r.scale((i - 2) * 0.8)).add(0, 0.85, 0);
                    add(list, ParticleTypes.SOUL, v, f.scale(0.04), 0.72F, 11);
                    add(list, ParticleTypes.SCULK_SOUL, v.add(r.scale(Math.sin(tick * 0.5 + i) * 0.14)).add(0, 0.3, 0), new Vec3(0, 0.02, 0), 0.55F, 9);
                }
            }
            case 5 -> {
                if (tick < 32) {
                    if (tick % 2 == 0) for (int i = 0; i < 4; i++) {
                        // Four points on even ticks spiral inward: the radius is 7.0 at tick 0 and
                        // 7·(1-0.56·30/32) ≈ 3.33 at tick 30.
                        double a = i * Math.PI / 2 - tick * 0.1, radius = 7.0 * (1 - 0.56 * tick / 32);
                        Vec3 v = f.scale(Math.cos(a)).add(r.scale(Math.sin(a)));
                        add(list, ParticleTypes.REVERSE_PORTAL, v.scale(radius).add(0, 0.25, 0), v.scale(-0.05).add(0, 0.015, 0), 0.7F, 10);
                    }
                } else if (tick < 46) {
                    // The ring expands from 0.8 + 6.2/7 ≈ 1.69 at tick 32 to the full 7.0 at tick
                    // 38, then holds until tick 45.
                    double radius = 0.8 + 6.2 * Math.min(1, (tick - 32 + 1) / 7.0);
                    for (int i = 0; i < 12; i++) {
                        double a = i * Math.PI / 6 + tick * 0.03;
                        Vec3 v = f.scale(Math.cos(a)).add(r.scale(Math.sin(a)));
                        add(list, i % 3 == 0 ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.SCULK_SOUL,
                            v.scale(radius).add(0, 0.36, 0), v.scale(0.025).add(0, 0.035, 0), 0.78F, 13);
                    }
                }
            }
            default -> {}
        }
        // The returned list is an immutable copy.
        return List.copyOf(list);
    }

    // Samples beyond the per-frame cap are dropped.
    private static void add(List<Sample> list, ParticleOptions type, Vec3 at, Vec3 v, float scale, int life) {
        if (list.size() < MAX_PER_FRAME) list.add(new Sample(type, at, v, scale, life));
    }

    private WelveniaReaperHybridParticles() {}
}
