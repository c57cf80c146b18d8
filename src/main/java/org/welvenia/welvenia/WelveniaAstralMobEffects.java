/*
 * Builds one frame of an astral mob's attack telegraph and release as WelveniaVolumeMesh faces.
 * scene rejects idle or unknown actions and out-of-range times, then derives three curves from
 * elapsed. charge ramps from 0 to 1 over the warning, active counts ticks since the warning ended,
 * and fade falls from 1 to 0 over the 17 ticks after the active window. HALO_STOMP draws rings and
 * sinking crystals, TRIAD draws three star markers that fire 12 ticks apart, and every other
 * action draws a finned strip plus its own release pieces. Positions arrive relative to the
 * entity, so the faces share the entity's pose.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class WelveniaAstralMobEffects {
    /**
     * RGB colors with no alpha; each mesh call passes alpha separately.
     */
    private static final int BLUE = 0x5ABED1;
    private static final int PALE = 0xC7ECE7;
    private static final int BRONZE = 0xAD9367;
    private static final int DARK = 0x283D52;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    public static List<WelveniaVolumeMesh.Face> scene(int action, float elapsed, Vec3 origin, Vec3 aim, Vec3 forward) {
        // Accepted input is an action from PIERCE through TRIAD and an elapsed time in [0,
        // duration); NaN, negative or expired times return an empty list.
        if (action < WelveniaAstralMobCombat.PIERCE || action > WelveniaAstralMobCombat.TRIAD
                || !Float.isFinite(elapsed) || elapsed < 0.0F || elapsed >= WelveniaAstralMobCombat.duration(action)) {
            return List.of();
        }
        WelveniaVolumeMesh mesh = new WelveniaVolumeMesh();
        Vec3 direction = WelveniaAstralMobCombat.flat(forward);
        Vec3 side = WelveniaAstralMobCombat.right(direction);
        // Every accepted action has a nonzero warning, so charge never divides by zero. For PIERCE
        // at elapsed 13, charge is 0.5 and active is -13. At 35, active is 9 and fade is 1 - 8/17
        // ≈ 0.53. From 44 on, fade is 0.
        float warning = WelveniaAstralMobCombat.warning(action);
        float active = elapsed - warning;
        float charge = Math.clamp(elapsed / warning, 0.0F, 1.0F);
        float fade = 1.0F - Math.clamp((active - WelveniaAstralMobCombat.active(action)) / 17.0F, 0.0F, 1.0F);
        Vec3 floor = origin.add(0.0, 0.08, 0.0);
        if (action == WelveniaAstralMobCombat.HALO_STOMP) {
            // Radii 2.0 and 6.5 match the ring hit test in WelveniaAstralMobCombat.hit.
            mesh.ring(floor, UP, 2.0, 0.035, 0.0, BLUE, 0.85F * fade, false, 32);
            mesh.ring(floor, UP, 6.5, 0.045, 0.0, BLUE, 0.85F * fade, false, 48);
            // Twelve tick marks at 30° steps grow from each ring toward the other, by up to 0.4 as
            // charge fills.
            for (int i = 0; i < 12; i++) {
                double angle = Math.PI * i / 6.0;
                Vec3 ray = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
                mesh.beam(floor.add(ray.scale(2.15)), floor.add(ray.scale(2.15 + charge * 0.4)),
                        0.04, BRONZE, 0.8F * fade, false);
                mesh.beam(floor.add(ray.scale(6.35 - charge * 0.4)), floor.add(ray.scale(6.35)),
                        0.04, BRONZE, 0.8F * fade, false);
            }
            if (active >= 1.0F) {
                // rise falls from 1 at active 1 to 0 at active 19, shrinking the crystals and
                // lowering them toward the floor.
                float rise = 1.0F - Math.clamp((active - 1.0F) / 18.0F, 0.0F, 1.0F);
                for (int i = 0; i < 14; i++) {
                    double angle = Math.PI * 2.0 * i / 14.0;
                    // Crystals cycle through radii 2.4, 4.0 and 5.6, all inside the 2.0 to 6.5
                    // ring.
                    double radius = 2.4 + (i % 3) * 1.6;
                    Vec3 base = floor.add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
                    mesh.crystal(base.add(0.0, rise * 0.6, 0.0), UP, 0.12, rise * 1.3,
                            PALE, rise * 0.9F, false);
                }
                // The shock ring grows 0.5 per active tick from radius 2.0 and caps at 6.5, which
                // it reaches at active 9.
                mesh.ring(floor.add(0.0, 0.15, 0.0), UP, Math.min(6.5, 2.0 + active * 0.5),
                        0.08, 0.0, PALE, rise * 0.25F, true, 40);
            }
        } else if (action == WelveniaAstralMobCombat.TRIAD) {
            for (int star = 0; star < 3; star++) {
                Vec3 center = WelveniaAstralMobCombat.star(aim, direction, star).add(0.0, 0.08, 0.0);
                // Stars fire at active 1, 13 and 25. casting stays 1 before a star fires, then
                // drops to 0 over 12 ticks, after which that star is skipped.
                float cast = active - 1.0F - star * 12;
                float casting = cast < 0.0F ? 1.0F : 1.0F - Math.clamp(cast / 12.0F, 0.0F, 1.0F);
                if (casting <= 0.0F) continue;
                mesh.ring(center, UP, 1.45, 0.04, 0.0, BLUE, 0.9F * casting, false, 28);
                mesh.beam(center.add(-0.23, 0.0, 0.0), center.add(0.23, 0.0, 0.0),
                        0.045, BRONZE, 0.8F * casting, false);
                mesh.beam(center.add(0.0, 0.0, -0.23), center.add(0.0, 0.0, 0.23),
                        0.045, BRONZE, 0.8F * casting, false);
                if (cast >= 0.0F) {
                    mesh.crystal(center.add(0.0, 1.7 * casting, 0.0), UP, 0.38, 3.5 * casting,
                            PALE, casting * 0.94F, false);
                    mesh.ring(center.add(0.0, 0.25, 0.0), UP, 0.5 + cast * 0.07,
                            0.05, cast * 0.04, BRONZE, casting * 0.9F, false, 20);
                } else {
                    // Before firing, a small blue marker hovers above the star and rises by up to
                    // 0.8 as charge fills.
                    mesh.crystal(center.add(0.0, 3.0 + charge * 0.8, 0.0), UP, 0.13,
                            0.6, BLUE, 0.7F, false);
                }
            }
        } else {
            // Strip size comes from the same helpers as the hit test; SCUTTLE and WARDEN_RUSH get
            // an outline too, using their own lengths and widths.
            double length = WelveniaAstralMobCombat.length(action);
            double halfWidth = WelveniaAstralMobCombat.width(action);
            Vec3 end = floor.add(direction.scale(length));
            Vec3 offset = side.scale(halfWidth);
            // Two side rails and a bronze end bar outline the strip.
            mesh.beam(floor.add(offset), end.add(offset), 0.045, BLUE, 0.85F * fade, false);
            mesh.beam(floor.subtract(offset), end.subtract(offset), 0.045, BLUE, 0.85F * fade, false);
            mesh.beam(end.subtract(offset), end.add(offset), 0.045, BRONZE, 0.9F * fade, false);
            // Fins are spaced evenly, so PIERCE's 13-block strip gets them at 2.6, 5.2, 7.8 and
            // 10.4. Each fin is a chevron pointing forward, and its alpha rises from 0.35 to 0.85
            // with charge.
            int fins = action == WelveniaAstralMobCombat.LANCE ? 2 : 4;
            for (int fin = 1; fin <= fins; fin++) {
                Vec3 point = floor.add(direction.scale(length * fin / (fins + 1)));
                Vec3 back = direction.scale(0.3);
                mesh.beam(point.add(side.scale(halfWidth * 0.45)).subtract(back), point,
                        0.035, BRONZE, (0.35F + charge * 0.5F) * fade, false);
                mesh.beam(point.subtract(side.scale(halfWidth * 0.45)).subtract(back), point,
                        0.035, BRONZE, (0.35F + charge * 0.5F) * fade, false);
            }
            if (active >= 1.0F && action == WelveniaAstralMobCombat.PIERCE) {
                float release = 1.0F - Math.clamp((active - 1.0F) / 12.0F, 0.0F, 1.0F);
                // release fades the bolt over 12 ticks and also thins it from 0.18 to 0.08.
                mesh.beam(origin.add(0.0, 1.05, 0.0), origin.add(direction.scale(length))
                        .add(0.0, 1.05, 0.0), 0.08 + release * 0.1, PALE, release, false);
                mesh.crystal(end.add(0.0, 1.05, 0.0), direction, 0.18, 0.8, BLUE, release * 0.8F, false);
            }
            if (active >= 1.0F && action == WelveniaAstralMobCombat.LANCE) {
                float release = 1.0F - Math.clamp((active - 1.0F) / 10.0F, 0.0F, 1.0F);
                // Centered at half the strip length with a length equal to the strip; release
                // fades it out over 10 ticks.
                mesh.crystal(origin.add(direction.scale(length * 0.5)).add(0.0, 1.2, 0.0),
                        direction, 0.16, length, PALE, release, false);
            }
            if (active >= 1.0F && (action == WelveniaAstralMobCombat.SCUTTLE
                    || action == WelveniaAstralMobCombat.WARDEN_RUSH)) {
                // sweep carries the claws from origin to the strip end across the active window,
                // each pair trailing the one before by 0.65 and clamped at origin. For SCUTTLE at
                // active 5, the lead claws sit 3.5 along the 7-block strip. scrape then fades them
                // over 7 ticks.
                float sweep = Math.clamp(active / WelveniaAstralMobCombat.active(action), 0.0F, 1.0F);
                float scrape = 1.0F - Math.clamp(
                        (active - WelveniaAstralMobCombat.active(action)) / 7.0F, 0.0F, 1.0F);
                for (int claw = 0; claw < 3; claw++) {
                    Vec3 clawBase = floor.add(direction.scale(Math.max(0.0,
                            length * sweep - claw * 0.65)));
                    mesh.crystal(clawBase.add(side.scale(halfWidth * 0.8)).add(0.0, 0.24, 0.0),
                            UP, 0.12, 0.6, BRONZE, scrape * 0.7F, false);
                    mesh.crystal(clawBase.subtract(side.scale(halfWidth * 0.8)).add(0.0, 0.24, 0.0),
                            UP, 0.12, 0.6, BRONZE, scrape * 0.7F, false);
                }
            }
        }
        return mesh.faces();
    }

    private WelveniaAstralMobEffects() {}
}
