/*
 * Adds a stylised fireball to a volume mesh as a set of boxes, all placed in a local frame built
 * from the flight direction. A glowing core and a ring of eight pulsing lobes sit at the center,
 * three tongues trail behind, and 24 flame particles and four smoke puffs drift backwards in
 * cycles driven by time. The method keeps no state, so the time value passed in alone sets each
 * frame's animation.
 */
package org.welvenia.welvenia;

import net.minecraft.world.phys.Vec3;

final class WelveniaClassicFireballGeometry {
    private static final int ORANGE = 0xFF791C;
    private static final int GOLD = 0xFFBB3B;
    private static final int HOT = 0xFFEAA0;

    static void draw(WelveniaVolumeMesh mesh, Vec3 rawDirection, float time) {
        // A near-zero direction falls back to +z, so normalize never runs on a zero vector.
        Vec3 d = rawDirection.lengthSqr() < 1.0E-8 ? new Vec3(0, 0, 1) : rawDirection.normalize();
        Vec3 refUp = new Vec3(0, 1, 0);
        Vec3 right = d.cross(refUp);
        // When the direction is close to vertical its cross product with world up is tiny, so
        // world x is used as the right axis instead.
        if (right.lengthSqr() < 1.0E-2) right = new Vec3(1, 0, 0); else right = right.normalize();
        Vec3 up = d.cross(right).normalize();

        // Core
        mesh.emissiveBox(Vec3.ZERO, .34, .34, .34, GOLD, 1);
        mesh.emissiveBox(d.scale(.13), .24, .24, .24, HOT, 1);
        mesh.emissiveBox(d.scale(-.13), .25, .25, .25, ORANGE, 1);

        // Ring of lobes around the core
        for (int i = 0; i < 8; ++i) {
            double angle = i * Math.PI / 4;
            // Each lobe's size swings between 0.105 and 0.155, offset in phase by 1.7 radians per
            // lobe.
            double local = .13 + .025 * Math.sin(time * .43 + i * 1.7);
            Vec3 slot = right.scale(Math.cos(angle) * .19)
                    .add(up.scale(Math.sin(angle) * .19))
                    .add(d.scale(-.04 + (i % 2) * .08));
            // Lobes 0, 3 and 6 are HOT and 1.35 times taller; the other even lobes are GOLD and
            // the odd ones ORANGE.
            int color = i % 3 == 0 ? HOT : (i % 2 == 0 ? GOLD : ORANGE);
            mesh.emissiveBox(slot, local, local * (i % 3 == 0 ? 1.35 : 1), local, color, 1);
        }

        // Three trailing tongues of shrinking boxes
        for (int segment = 0; segment < 3; ++segment) {
            for (int swell = 0; swell < 4; ++swell) {
                double angle = segment * Math.PI * 2 / 3 + .12 * Math.sin(time * .2 + swell);
                double distance = .29 + swell * .18;
                // Each later swell sits 0.18 further back and 0.025 further from the axis, and is
                // 0.028 smaller; swell 3 is 0.061 wide at distance 0.83 with alpha 0.64.
                double length = .145 - swell * .028;
                double radius = .1 + swell * .025;
                Vec3 core = d.scale(-distance)
                        .add(right.scale(Math.cos(angle) * radius))
                        .add(up.scale(Math.sin(angle) * radius))
                        .add(0, .025 * Math.sin(time * .4 + segment + swell), 0);
                mesh.emissiveBox(core, length, length * (swell % 2 == 0 ? 1.25 : 1), length,
                        swell == 0 ? GOLD : ORANGE, (float) (1 - swell * .12));
            }
        }

        // Flame particles drifting backwards, phase-offset by a pseudo-random hash
        for (int i = 0; i < 24; ++i) {
            double hash = Math.sin(i * 73.13 + 2.3) * 12345.67;
            // The fractional part of a scaled sine gives each particle a fixed phase in [0, 1).
            double phase = hash - Math.floor(hash);
            // The double modulo keeps life in [0, 1) even for negative time; as life grows, a
            // flame moves from 0.48 to 1.6 behind the core, widens, rises by life squared times
            // 0.18 and fades.
            double life = ((time * .065 + phase) % 1 + 1) % 1;
            double angle = i * 2.71 + Math.sin(i * .9);
            double radius = .1 + life * .25;
            Vec3 flame = d.scale(-(.48 + life * 1.12))
                    .add(right.scale(Math.cos(angle) * radius))
                    .add(up.scale(Math.sin(angle) * radius))
                    .add(0, life * life * .18, 0);
            double size = (.045 + (i % 3) * .02) * (1 - life * .6);
            // Flames cool with age: HOT while life is below 0.35, GOLD below 0.7, then ORANGE.
            int color = life < .35 ? HOT : (life < .7 ? GOLD : ORANGE);
            mesh.box(flame, size, size * (i % 4 == 0 ? 1.6 : 1), size, color, (float) (.65 * (1 - life)), true);
        }

        mesh.box(d.scale(.16), .18, .18, .18, HOT, .22F, true);
        // Smoke puffs rising behind the fireball
        for (int spark = 0; spark < 4; ++spark) {
            double life = ((time * .027 + spark * .26) % 1 + 1) % 1;
            // Steps of 2.399 radians, roughly the golden angle, spread the four puffs around the
            // axis.
            double angle = spark * 2.399;
            Vec3 pos = d.scale(-.95 - life * .7)
                    .add(right.scale(Math.cos(angle) * .23))
                    .add(up.scale(Math.sin(angle) * .23))
                    .add(0, .12 + life * .22, 0);
            double size = .06 + life * .04;
            // Smoke alpha falls from 0.16 toward zero as life nears 1, while each puff grows from
            // 0.06 to 0.10.
            mesh.box(pos, size, size, size, 0x3B322D, (float) (.16 * (1 - life)), false);
        }
    }

    private WelveniaClassicFireballGeometry() {
    }
}
