/*
 * Builds the camera-facing quads that show an aftermath creature's attack on the client, from one
 * client State. draw returns an empty list unless action is 1 or 2. Otherwise it picks a tint from
 * the roster kind, a fill and alpha from the remaining ticks, and then switches on the attack to
 * place ground decals, ribbons and sprites through one WelveniaSpellGeometry, whose quads it
 * returns. Action 1 draws a telegraph whose fill rises as ticks drop, and action 2 draws the
 * strike itself.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

final class WelveniaAftermathEffects {
    static List<WelveniaSpellGeometry.Quad> draw(WelveniaAftermathClient.State s, Quaternionf camera) {
        WelveniaSpellGeometry g = new WelveniaSpellGeometry(camera);
        if (s.action != 1 && s.action != 2) return g.quads();
        // kind and attack are used as enum ordinals, so an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        var k = WelveniaAftermathRoster.values()[s.kind];
        var a = WelveniaAftermathEntity.Attack.values()[s.attack];
        Vec3 o = s.origin.add(0, .08, 0), aim = s.aim.add(0, .09, 0);
        // The direction is flattened to the horizontal plane. When aim sits straight above origin,
        // the normalized vector is near zero, so +Z is used instead.
        Vec3 d = aim.subtract(o).multiply(1, 0, 1).normalize();
        if (d.lengthSqr() < .01) d = new Vec3(0, 0, 1);
        int tint = (k == WelveniaAftermathRoster.SERAVELLE || k == WelveniaAftermathRoster.VAMPIRE)
                ? 16744598 : (k == WelveniaAftermathRoster.TROLL || k == WelveniaAftermathRoster.GHOUL)
                ? 13430933 : k == WelveniaAftermathRoster.MORVAIN ? 11661311 : 13807871;
        // Some attacks lengthen the telegraph. For example, a kind warning of 20 with FISSURE
        // gives 30, and at 15 ticks left the fill is 0.5, giving an alpha of .25 + .225 = .475.
        int warning = k.warning + (a == WelveniaAftermathEntity.Attack.FISSURE ? 10
                : a == WelveniaAftermathEntity.Attack.CROSSCUT ? 6
                : a == WelveniaAftermathEntity.Attack.SOUL_PRISON ? 10 : 0);
        float fill = 1f - s.ticks / (float) warning;
        // The fill goes negative while ticks exceed warning, and the max clamps the telegraph
        // alpha to at least .25.
        float alpha = s.action == 1 ? .25f + Math.max(0, fill) * .45f : .85f;
        double spin = s.ageInTicks * .012;
        int elapsed = (int) (a.activeTicks() - s.ticks);
        switch (a) {
            case SLAM, DRAIN -> {
                double radius = a == WelveniaAftermathEntity.Attack.DRAIN ? 2.3
                        : k.boss ? 3.0 : 2.6;
                g.ground("solar_sigil", aim, radius, spin, tint, alpha);
                // The inner ring shrinks from the full radius toward 10% as the fill approaches 1.
                if (s.action == 1) g.ground("frost_ring", aim.add(0, .015, 0),
                        radius * Math.max(.1, 1f - fill), 0, tint, .55f);
            }
            case RINGS -> {
                for (double r : new double[] { 3, 5.5, 8 })
                    g.ground("frost_ring", o, r, 0, tint, alpha * .8f);
            }
            case CLAW, CLEAVE, CROSSCUT -> {
                double len = a == WelveniaAftermathEntity.Attack.CLAW ? 3.5
                        : k.boss ? 6 : k == WelveniaAftermathRoster.GHOUL ? 3.5 : 5;
                double gap = a == WelveniaAftermathEntity.Attack.CLAW ? .75 : 1.4;
                // Draws a closed wedge: one edge out to the -gap side, a 20-segment arc sweeping
                // 2·gap radians, and a return edge to the origin.
                Vec3 last = o.add(d.yRot((float) -gap).scale(len));
                g.ribbon("streak", o, last, .055, tint, alpha);
                for (int i = 1; i <= 20; i++) {
                    float ang = (float) (-gap + 2 * gap * i / 20);
                    Vec3 next = o.add(d.yRot(ang).scale(len));
                    g.ribbon("streak", last, next, s.action == 2 ? .11 : .05, tint, alpha);
                    last = next;
                }
                g.ribbon("streak", last, o, .055, tint, alpha);
            }
            case FISSURE -> {
                for (int i = 0; i <= 6; i++) {
                    Vec3 at = o.add(d.scale(2 + i * 1.3));
                    if (s.action == 1) g.ground("solar_sigil", at, 1.35, -spin, tint, alpha);
                    else if (i == elapsed / 4) {
                        g.ground("frost_ring", at, 1.35, spin, tint, .85f);
                        g.sprite("dust", at.add(0, .7, 0), 1.1, 1, spin, tint, .9f);
                    }
                }
            }
            case LUNGE, CHARGE -> {
                // For CHARGE this gives .68·12 + 1.7 = 9.86 blocks.
                double reach = (a == WelveniaAftermathEntity.Attack.CHARGE ? .68
                        : k == WelveniaAftermathRoster.GHOUL ? .35 : .55) * 12 + 1.7;
                Vec3 end = o.add(d.scale(reach));
                // This is d turned a quarter turn horizontally, so the two rails flank the path
                // 1.7 blocks to each side.
                Vec3 side = new Vec3(-d.z, 0, d.x).scale(1.7);
                for (int sign : new int[] { -1, 1 })
                    g.ribbon("streak", o.add(side.scale(sign)), end.add(side.scale(sign)),
                            .08, tint, alpha);
                g.ribbon("streak", o, end, .24, tint, alpha * .45f);
            }
            case HOWL, SUMMON -> g.ground("arcane_ring", o,
                    a == WelveniaAftermathEntity.Attack.SUMMON ? 3 : 2.2, spin, tint, alpha);
            case BLOOD_FAN, VOLLEY -> {
                int n = a == WelveniaAftermathEntity.Attack.BLOOD_FAN ? (s.enraged ? 7 : 5)
                        : (s.enraged ? 5 : 3);
                float spread = a == WelveniaAftermathEntity.Attack.BLOOD_FAN ? .22f : .15f;
                for (int i = 0; i < n; i++) {
                    // Angles are centred on d. With n = 5 and a spread of .22, the angles are
                    // -.44, -.22, 0, .22 and .44 radians.
                    Vec3 dd = d.yRot((i - (n - 1) / 2f) * spread).scale(8);
                    g.ribbon("streak", o.add(0, .2, 0), o.add(dd).add(0, .2, 0),
                            .055, tint, alpha * .7f);
                }
            }
            case SOUL_PRISON -> {
                for (int i = -1; i <= 1; i++)
                    g.ground("arcane_ring", aim.add(-d.z * i * 3, 0, d.x * i * 3), 1.4, spin, tint, alpha);
            }
            default -> {}
        }
        return g.quads();
    }

    private WelveniaAftermathEffects() {}
}
