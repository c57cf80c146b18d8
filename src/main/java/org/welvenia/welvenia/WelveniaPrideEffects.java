/*
 * Turns a Pride attack pattern and its age into a list of mesh faces for the boss's telegraph and
 * impact visuals. The two shorter scene overloads only fill in defaults, first a stage and then a
 * Sockets set placed around pos from the facing, before reaching the full overload. That overload
 * draws each pattern's pieces through a fresh WelveniaBossVfxMesh and its WelveniaVolumeMesh and
 * returns the collected faces. Timing comes from WelveniaPridePatterns: age minus the pattern's
 * warning gives the active clock, which is negative while the telegraph shows, and the pattern's
 * duration sets a common fade-out. flamePoint supplies the curved centreline used by the breath
 * pattern.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Builds the 3D effect meshes for every Pride pattern.
 */
public final class WelveniaPrideEffects {
    private static float ease(float t) { return WelveniaPrideStory.ease(t); }
    private static Vec3 up(Vec3 p, double h) { return p.add(0, h, 0); }

    private WelveniaPrideEffects() { }

    /** Effect faces for one Pride pattern; the stage is derived from the pattern. */
    public static List<WelveniaVolumeMesh.Face> scene(int pattern, float age,
            Vec3 pos, Vec3 focus, Vec3 facing) {
        // Patterns 4, 5 and 6 map to stage 2; every other value, including unknown ones, maps to
        // stage 1.
        int stage = pattern >= 4 && pattern <= 6 ? 2 : 1;
        return scene(stage, pattern, age, pos, focus, facing);
    }

    /** Overload with an explicit stage; sockets are placed relative to the facing. */
    public static List<WelveniaVolumeMesh.Face> scene(int stage, int pattern,
            float age, Vec3 pos, Vec3 focus, Vec3 facing) {
        // The horizontal forward vector and its side vector form the boss-local frame that the
        // sockets are placed in.
        Vec3 forward = WelveniaBossVfxMesh.horizontal(facing);
        Vec3 side = WelveniaBossVfxMesh.side(forward);
        // The mouth sits 6.03 ahead and 3.78 up; the claw built with +side becomes rightClaw and
        // the one with -side leftClaw, each 1.71 ahead, 1.53 out and 1.25 up, matching the
        // record's component order.
        Sockets sockets = new Sockets(
                pos.add(forward.scale(6.03F)).add(0, 3.78F, 0),
                pos.add(forward.scale(1.71F)).add(side.scale(1.53F)).add(0, 1.25, 0),
                pos.add(forward.scale(1.71F)).subtract(side.scale(1.53F))
                        .add(0, 1.25, 0));
        return scene(stage, pattern, age, pos, focus, facing, sockets);
    }

    /** Builds the effect faces for a pattern at the given age. */
    public static List<WelveniaVolumeMesh.Face> scene(int stage, int pattern,
            float age, Vec3 pos, Vec3 focus, Vec3 facing, Sockets sockets) {
        WelveniaBossVfxMesh vfx = new WelveniaBossVfxMesh();
        WelveniaVolumeMesh mesh = vfx.mesh;
        Vec3 forward = WelveniaBossVfxMesh.horizontal(facing);
        Vec3 side = WelveniaBossVfxMesh.side(forward);
        // Negative while the warning runs; 0 is the moment the pattern goes live, e.g. warning 20
        // and age 26 give active 6.
        float active = age - WelveniaPridePatterns.warning(pattern);
        // Common fade-out: the ease argument goes from 0 at age duration - 18 to 1 at age
        // duration, so shared is 1 minus that eased value across the final 18 units of age.
        float shared = 1F - ease((age - WelveniaPridePatterns.duration(pattern) + 18F) / 18F);
        // Base opacity for lanes and seals, scaled by the common fade.
        float a = .82F * shared;
        switch (pattern) {
            // Three parallel blades, each striking 18 ticks after the previous one.
            case 1 -> {
                for (int line = 0; line < 3; line++) {
                    Vec3 start = WelveniaPridePatterns.bladeStart(pos, forward, line);
                    Vec3 end = start.add(forward.scale(WelveniaPridePatterns.BLADE_LENGTH));
                    // Per-blade clock: blade 2 at active 40 has strike 4.
                    float strike = active - line * 18;
                    // The lane stays until 12 ticks after its strike, at 80% opacity before it and
                    // full opacity after; the age offset of 7 per line keeps the three lanes'
                    // animation out of phase.
                    if (strike < 12) {
                        vfx.lane(start, end, forward, WelveniaPridePatterns.BLADE_WIDTH, age + line * 7,
                                a * (strike < 0 ? .80F : 1F));
                    }
                    // The sword is only drawn in the 24-tick window from 12 before to 12 after the
                    // strike.
                    if (strike < -12 || strike >= 12) continue;
                    // Before the strike the ease argument climbs from 0 at strike -12 to 1 at -5;
                    // after it, the fade's argument runs from 0 at strike 4 to 1 at strike 12.
                    float charge = strike < 0
                            ? ease((strike + 12F) / 7F)
                            : 1F - ease((strike - 4F) / 8F);
                    // Lift above the landing point: its ease argument runs from 0 at strike -12 to
                    // 1 at strike 1, so the 6-unit lift shrinks through the descent.
                    double rise = 6F * (1F - ease((strike + 12F) / 13F));
                    // The sword lands 8 units along the blade.
                    Vec3 descent = start.add(forward.scale(8));
                    vfx.sword(up(descent, .18 + rise), WelveniaBossVfxMesh.UP,
                            forward, 3.8, .36, charge * .94F);
                    // On and after the strike this draws a bright slash line, five shards along
                    // the blade and fragments at the landing point; before it, a thin streak above
                    // the falling sword.
                    if (strike >= 0) {
                        float t = WelveniaBossVfxMesh.out(strike, 12);
                        vfx.stroke(up(start, .10), up(end, .10), .110,
                                0xF1E3BC, .82F * t);
                        for (int i = 0; i < 5; i++) {
                            // Shards sit at 2, 5, 8, 11 and 14 units along the blade, each bobbing
                            // by a sine offset.
                            double range = 2 + i * 3;
                            vfx.shard(up(start.add(forward.scale(range)),
                                            .25 + Math.sin(i * .9 + strike) * .1),
                                    WelveniaBossVfxMesh.UP, .11,
                                    1.2 * t + .10, 0xD6B16B, .80F * t);
                        }
                        vfx.fragments(descent, 2.1, strike, 12, 5, 0xD6B16B);
                    } else {
                        vfx.stroke(up(descent, rise + 4), up(descent, rise + 6),
                                .035, 0xD6B16B, charge * .70F);
                    }
                }
            }
            case 2 -> {
                // Three judgment points around the focus, triggered 16 ticks apart.
                for (int shard = 0; shard < 3; shard++) {
                    Vec3 point = WelveniaPridePatterns.judgment(focus, forward,
                            shard);
                    float t = active - shard * 16;
                    // Each seal shows at a fixed .78 strength before its trigger and fades over
                    // the 15 ticks after it.
                    if (t < 15) {
                        float life = t < 0
                                ? .78F
                                : WelveniaBossVfxMesh.out(t, 15);
                        vfx.seal(point, 2.8, age + shard * 5, a * life);
                    }
                    // Nothing else is drawn more than 10 ticks before the trigger or once the
                    // 15-tick window ends.
                    if (t < -10 || t >= 15) continue;
                    // Falling sword: at t = -10 it hangs 4.9 above the point and approaches 3.9 as
                    // t nears 0.
                    if (t < 0) {
                        vfx.sword(up(point, 3.9 + -t * .1),
                                WelveniaBossVfxMesh.UP, forward, 1.6, .20,
                                ease((t + 10F) / 8F) * .70F);
                        continue;
                    }
                    float life = WelveniaBossVfxMesh.out(t, 15);
                    // Spike height: the ease argument t/12 goes from 0 to 1 over the first 12
                    // ticks, so expand shrinks from 5.3; the max calls keep the tube's top at
                    // least 1.1 high and the sword at least .2 long.
                    double expand = 5.3 * (1 - ease(t / 12F));
                    mesh.tube(List.of(up(point, .08), up(point, 1),
                                    up(point, Math.max(1.1, expand))),
                            new double[]{.65, .28, .07}, 6, 0xD6B16B,
                            life * .75F, false);
                    vfx.sword(up(point, .08), WelveniaBossVfxMesh.UP, forward,
                            Math.max(.2, expand), .29, life * .94F);
                    vfx.ring(point, 2.8 + ease(t / 12F) * .65, .05, 0xF1E3BC,
                            life * .45F, 20);
                    vfx.fragments(point, 2.8, t, 15, 6, 0xD6B16B);
                }
            }
            case 3 -> {
                // The wing ribs fade once active passes 20, with the ease argument reaching 1 at
                // active 35.
                float spread = 1F - ease((active - 20) / 15F);
                vfx.lane(pos, pos.add(forward.scale(13.2)), forward, 1.65,
                        age, a * .82F);
                if (active >= 0 && active < 35) {
                    // The leading edge moves .66 per tick and stops at 13.2 at active 20, the same
                    // length as the lane.
                    double front = Math.min(20, active) * .66;
                    for (int rib = 0; rib < 3; rib++) {
                        // Ribs trail the front by 1.45 each, clamped so none falls behind pos.
                        double d = Math.max(0, front - rib * 1.45);
                        // Each rib is 24% fainter than the one ahead of it.
                        float life = (1F - rib * .24F) * spread;
                        Vec3 base = pos.add(forward.scale(d));
                        for (int sign : new int[]{-1, 1}) {
                            Vec3 top = base.add(side.scale(sign * .7));
                            Vec3 crown = base.add(side.scale(sign * 1.05))
                                    .subtract(forward.scale(.65));
                            Vec3 tip = base.add(side.scale(sign * .45))
                                    .subtract(forward.scale(.85));
                            vfx.stroke(up(top, .45), up(crown, 1.5), .035,
                                    0xF1E3BC, .70F * life);
                            vfx.stroke(up(crown, 1.5), up(tip, 2.35), .035,
                                    0xD6B16B, .70F * life);
                        }
                        vfx.sword(up(base.subtract(forward.scale(.7)), .70),
                                forward.scale(-1).add(0, .20, 0).normalize(),
                                side, 1.4, .16, life * .55F);
                    }
                    // Two tapering trails, one per side, of six points stepping .7 back from the
                    // front while spreading outward and upward; the widths shrink from .055 by a
                    // seventh per point.
                    for (int sign : new int[]{-1, 1}) {
                        ArrayList<Vec3> path = new ArrayList<>();
                        double[] width = new double[6];
                        for (int i = 0; i < 6; i++) {
                            path.add(pos.add(forward.scale(Math.max(0, front - i * .7)))
                                    .add(side.scale(sign * (.75 + i * .10)))
                                    .add(0, .32 + i * .11, 0));
                            width[i] = .055 * (1 - i / 7D);
                        }
                        // Trail opacity uses the same 15-tick span after active 20 as the ribs.
                        mesh.tube(path, width, 4, 0xD6B16B,
                                .80F * WelveniaBossVfxMesh.out(
                                        Math.max(0, active - 20), 15),
                                false);
                    }
                }
            }
            case 4 -> {
                // Heading angle in the x-z plane, matching the cos on x and sin on z used below,
                // so the arc is centred on the facing.
                double mid = Math.atan2(forward.z, forward.x);
                // The two swipes land at active 1 and 21; during their first 4 ticks the ground
                // scar is brightest, and otherwise it is .75 of a during the warning and .26
                // after.
                boolean slash = active >= 1 && active < 5
                        || active >= 21 && active < 25;
                float scar = slash
                        ? a * .95F : (active < 0 ? a * .75F : a * .26F);
                // The scar is an arc of 22 segments spanning twice CLAW_HALF_ANGLE at CLAW_RADIUS,
                // just above the ground.
                for (int i = 0; i < 22; i++) {
                    double angle0 = mid - WelveniaPridePatterns.CLAW_HALF_ANGLE
                            + i * 2 * WelveniaPridePatterns.CLAW_HALF_ANGLE / 22.0;
                    double angle1 = mid - WelveniaPridePatterns.CLAW_HALF_ANGLE
                            + (i + 1) * 2 * WelveniaPridePatterns.CLAW_HALF_ANGLE
                            / 22.0;
                    vfx.stroke(pos.add(Math.cos(angle0) * WelveniaPridePatterns.CLAW_RADIUS, .07,
                                    Math.sin(angle0) * WelveniaPridePatterns.CLAW_RADIUS),
                            pos.add(Math.cos(angle1) * WelveniaPridePatterns.CLAW_RADIUS, .07,
                                    Math.sin(angle1) * WelveniaPridePatterns.CLAW_RADIUS),
                            .036, 0xD6B16B, scar);
                }
                for (int sign : new int[]{-1, 1}) {
                    Vec3 origin = sign < 0
                            ? sockets.leftClaw() : sockets.rightClaw();
                    // During the 18 ticks before going live, each claw grows three shards spaced
                    // .24 apart sideways, their length rising from .60 toward 1.20 with charge.
                    if (active < 0 && active > -18) {
                        float charge = ease((active + 18F) / 18F);
                        for (int claw = 0; claw < 3; claw++) {
                            vfx.shard(origin.add(side
                                            .scale((claw - 1) * .24))
                                            .add(0, .08, 0), forward, .065,
                                    .60 + charge * .60, 0xF1E3BC, a * .75F);
                        }
                    }
                }
                for (int wave = 0; wave < 2; wave++) {
                    // Wave 0 starts at active 1 and wave 1 at active 21; each lasts 15 ticks.
                    float wa = active - (wave == 0 ? 1 : 21);
                    if (wa < 0 || wa >= 15) continue;
                    float life = WelveniaBossVfxMesh.out(wa, 15);
                    // The front sweeps from -CLAW_HALF_ANGLE toward +CLAW_HALF_ANGLE as the ease
                    // argument goes from 0 to 1 over wa -2 to 6, so it is already part-way along
                    // at wa 0.
                    double front = -WelveniaPridePatterns.CLAW_HALF_ANGLE
                            + ease((wa + 2F) / 8F)
                            * WelveniaPridePatterns.CLAW_HALF_ANGLE * 2;
                    // The tail trails 1.55 radians behind, clamped at the arc's start; maxAngle is
                    // kept .01 above minAngle so the slash never has zero width.
                    double tailAngle = Math.max(
                            -WelveniaPridePatterns.CLAW_HALF_ANGLE, front - 1.55);
                    double minAngle = tailAngle;
                    double maxAngle = Math.max(minAngle + .01, front);
                    // The second swipe mirrors the range to come from the other side: min -0.3 and
                    // max 0.5 become -0.5 and 0.3.
                    if (wave == 1) {
                        double swap = minAngle;
                        minAngle = -maxAngle;
                        maxAngle = -swap;
                    }
                    // Three concentric slash bands at radii 4.65, 5.30 and 5.95, the middle one in
                    // the light colour.
                    for (int ring = 0; ring < 3; ring++) {
                        vfx.slash(pos, forward, 4.65 + ring * .65,
                                1.0 + ring * .43, minAngle, maxAngle,
                                .37 - ring * .035, life * .88F,
                                ring == 1 ? 0xF1E3BC : 0xD6B16B);
                    }
                    vfx.fragments(pos.add(forward.scale(5.1)), 2.7, wa, 15, 5,
                            0xD6B16B);
                }
            }
            case 5 -> {
                Vec3 start = pos.add(forward.scale(WelveniaPridePatterns.BREATH_START));
                Vec3 end = pos.add(forward.scale(WelveniaPridePatterns.BREATH_LENGTH));
                Vec3 mouth = sockets.mouth();
                vfx.lane(start, end, forward, WelveniaPridePatterns.BREATH_WIDTH, age, a * .85F);
                // Breath charge until the pattern goes live: the spheres at the mouth swell with
                // work, whose ease argument is age over the warning length.
                if (active <= 0) {
                    float work = ease(age / WelveniaPridePatterns.warning(5));
                    mesh.sphere(mouth, .12 + work * .33, 0xD6B16B, work * .35F,
                            false, age * .2F);
                    mesh.sphere(mouth, .08 + work * .17, 0xF1E3BC, work * .20F,
                            true, age * .2F);
                    // Four spikes rotate around the mouth in the side-up plane, closing in from .8
                    // toward .5 as work grows, each pointing at the mouth.
                    for (int cut = 0; cut < 4; cut++) {
                        double angle = cut * Math.PI / 2 + age * .065;
                        Vec3 spike = mouth.add(side.scale(Math.cos(angle) * (.8 - work * .3)))
                                .add(0, Math.sin(angle) * (.8 - work * .3), 0);
                        vfx.shard(spike, mouth.subtract(spike), .045, 0.35,
                                0xF1E3BC, work * .80F);
                    }
                } else if (active <= WelveniaPridePatterns.active(5) + 12) {
                    // The breath runs from going live until 12 ticks past active(5), and life
                    // fades across that last 12-tick window.
                    float window = 12F;
                    float life = shared * (1F - ease((active
                            - WelveniaPridePatterns.active(5)) / window));
                    List<Vec3> path = new ArrayList<>();
                    double[] width = new double[12];
                    double[] glow = new double[12];
                    // Twelve centreline samples from mouth to tip: width grows from .30 to 1.75
                    // with a 13% flicker travelling down the flame, and the sideways wobble scales
                    // with phase so the mouth end stays still.
                    for (int i = 0; i < 12; i++) {
                        double phase = i / 11D;
                        Vec3 curve = flamePoint(mouth, start, end, phase)
                                .add(WelveniaBossVfxMesh.side(forward)
                                        .scale(Math.sin(active * .22 - i * .8)
                                                * .09 * phase));
                        path.add(curve);
                        width[i] = (.30 + 1.45 * phase)
                                * (.87 + .13 * Math.sin(active * .21 - i * .8));
                        glow[i] = .16 + phase * .40;
                    }
                    mesh.tube(path, width, 6, 0xD8C69A, life * .16F, false);
                    mesh.tube(path, glow, 6, 0xF1E3BC, life * .30F, true);
                    // Three swirls 120 degrees apart wind around the flame, their radius widening
                    // from .40 to 1.90 and flattened vertically by .48; each has its own colour
                    // and opacity, and only the third passes true.
                    for (int spiral = 0; spiral < 3; spiral++) {
                        ArrayList<Vec3> swirl = new ArrayList<>();
                        double[] swirlWidth = new double[10];
                        for (int i = 0; i < 10; i++) {
                            double phase = i / 9D;
                            double angle = active * .24 - phase * 8
                                    + spiral * Math.PI * 2 / 3;
                            double radius = .40 + phase * 1.5;
                            swirl.add(flamePoint(mouth, start, end, phase)
                                    .add(WelveniaBossVfxMesh.side(forward)
                                            .scale(Math.cos(angle) * radius))
                                    .add(0, Math.sin(angle) * radius * .48, 0));
                            swirlWidth[i] = .045 + phase * .08;
                        }
                        mesh.tube(swirl, swirlWidth, 4,
                                spiral == 0 ? 0x443548
                                        : spiral == 1 ? 0xD6B16B : 0xF1E3BC,
                                life * (spiral == 0 ? .30F
                                        : spiral == 1 ? .55F : .22F),
                                spiral == 2);
                    }
                    for (int ember = 0; ember < 10; ember++) {
                        // Ten embers cycle along the flame: the modulo wraps phase back to 0 once
                        // it reaches 1, and the .098 offset per ember keeps them spread out.
                        float phase = (active * .027F + ember * .098F) % 1F;
                        double angle = active * .14 + phase * 9 + ember * 2.3;
                        double radius = .20 + phase * .65;
                        vfx.shard(flamePoint(mouth, start, end, phase)
                                        .add(side
                                                .scale(Math.cos(angle) * radius))
                                        .add(0, Math.sin(angle) * radius * .65, 0),
                                forward.add(side
                                        .scale(Math.sin(angle) * .15))
                                        .add(0, .10, 0),
                                .12 + phase * .14,
                                .80 + phase * 1.30, 0xF1E3BC, life * .18F, true);
                    }
                }
            }
            case 6 -> {
                // The ground seal holds during the warning and fades over 20 ticks once live.
                vfx.seal(focus, 4.2, age, active < 0
                        ? a * .88F : a * WelveniaBossVfxMesh.out(active, 20));
                if (active < 0) {
                    // A ring shrinks inward from the seal edge, its radius held at .1 or more.
                    vfx.ring(focus, Math.max(.1,
                                    4.2 * (1 - ease(age / WelveniaPridePatterns.warning(6)))),
                            .026, 0xF1E3BC, a * .70F, 20);
                    // Four struts at the 45-degree diagonals point half a unit inward from the
                    // rim.
                    for (int strut = 0; strut < 4; strut++) {
                        double angle = strut * Math.PI / 2 + Math.PI / 4;
                        Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                        Vec3 rim = focus.add(dir.scale(4.2));
                        vfx.stroke(up(rim, .08),
                                up(rim.add(dir.scale(-.5)), .35), .045,
                                0xD6B16B, a);
                    }
                } else if (active < 24) {
                    // Impact over 24 ticks: two expanding rings, eight spokes at 45-degree steps,
                    // fragments and a swelling core sphere.
                    float life = WelveniaBossVfxMesh.out(active, 24);
                    vfx.ring(focus, 4.2 + ease(active / 18F) * 2.1, .07,
                            0xD6B16B, life * .48F, 28);
                    vfx.ring(focus, 4.2 * .65 + ease(active / 12F) * 1.2, .035,
                            0xF1E3BC, life * .65F, 20);
                    for (int molten = 0; molten < 8; molten++) {
                        double angle = molten * Math.PI / 4;
                        Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                        vfx.stroke(up(focus.add(dir.scale(.8)), .09),
                                up(focus.add(dir.scale(4.2)), .09), .060,
                                0x967044, life * .60F);
                    }
                    vfx.fragments(focus, 5.5, active, 24, 12, 0xC9C2B1);
                    mesh.sphere(up(focus, .35), .35 + ease(active / 5F) * .65,
                            0xD6B16B, life * .48F, false, active);
                }
            }
            case 7, 8 -> {
                // Patterns 7 and 8 share a seal at pos; pattern 8 uses the larger 5.7 size.
                double sealSize = pattern == 7 ? 3.4 : 5.7;
                vfx.seal(pos, sealSize, age, a * .55F);
                // Between ages 26 and 105, pattern 8 adds eight slowly orbiting crystals; the
                // radius grows .045 per tick from 1 and reaches about 4.56 by age 105, and the
                // heights cycle 1.3, 1.7, 2.1, 2.5 by crystal % 4.
                if (pattern == 8 && age > 26 && age < 105) {
                    for (int crystal = 0; crystal < 8; crystal++) {
                        double angle = crystal * Math.PI / 4 + age * .012;
                        double radius = 1 + (age - 26) * .045;
                        vfx.shard(pos.add(Math.cos(angle) * radius, 1.3 + crystal % 4 * .4,
                                        Math.sin(angle) * radius),
                                new Vec3(Math.cos(angle), .6, Math.sin(angle)),
                                .06, .55, 0xF1E3BC, .60F);
                    }
                }
            }
            // Unknown patterns add no faces.
            default -> { }
        }
        return vfx.faces();
    }

    // Flame centreline: eases from the mouth up to the claw gap, then runs
    // straight on to the far tip while slowly sinking.
    private static Vec3 flamePoint(Vec3 mouth, Vec3 clawGap, Vec3 tip, double t) {
        // Up to t = .24 the point eases from the mouth to .75 above the claw gap; after that, t is
        // rescaled to 0..1 for a straight run to the tip while the lift drops from .75 to .46,
        // e.g. t = .62 gives the halfway point at .605 up.
        return t < .24 ? mouth.lerp(clawGap.add(0, .75, 0), ease((float) (t / .24)))
                : clawGap.lerp(tip, (t - .24) / .76)
                        .add(0, .75 - .29 * (t - .24) / .76, 0);
    }

    /** Attachment points for the mouth and both claws. */
    public record Sockets(Vec3 mouth, Vec3 rightClaw, Vec3 leftClaw) { }
}
