/*
 * Builds translucent volume meshes for a boss fight's attack warnings, hit flashes and story
 * cutscenes. `scene` takes an attack phase and its tick age. It finds the next strike tick in the
 * precomputed `BEATS` table, draws a pulsing warning shape for that strike, then layers a fading
 * impact burst for each strike within the last 19 ticks. `story` does the same for blocking story
 * chapters, drawing around `Vec3.ZERO`. The small private helpers turn centres, directions and
 * widths into `WelveniaVolumeMesh` beams, rings, tubes and crystals.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class WelveniaWrathEffects {
	private static final Vec3 UP = new Vec3(0, 1, 0);
	/**
	 * Packed RGB colours shared by every shape; `DARK` is used only in story chapters.
	 */
	private static final int BLOOD = 0xe3423c, DARK = 0x832126, BONE = 0xe1af7a, HOT = 0xffd3b2;
	// Strike ticks of each phase, indexed by phase.
	private static final List<List<Integer>> BEATS = beats();

	/**
	 * Walks each tick from 0 through `duration(p)` inclusive and keeps the ticks where `strike` is
	 * true. The table covers phase 0 as well, so `BEATS.get(phase)` can index by phase number
	 * directly.
	 */
	private static List<List<Integer>> beats() {
		var all = new ArrayList<List<Integer>>();
		for (int p = 0; p <= 6; p++) {
			var beats = new ArrayList<Integer>();
			int duration = WelveniaWrathCombat.duration(p);
			for (int t = 0; t <= duration; t++)
				if (WelveniaWrathCombat.strike(p, t)) beats.add(t);
			all.add(List.copyOf(beats));
		}
		return List.copyOf(all);
	}

	public static List<WelveniaVolumeMesh.Face> scene(int kind, int phase, float age, Vec3 source, Vec3 target, Vec3 forward) {
		// Only phases 1 to 6 have visuals, and an age at or past the phase duration yields no
		// faces.
		if (phase < 1 || phase > 6 || age < 0 || age >= WelveniaWrathCombat.duration(phase)) return List.of();
		var mesh = new WelveniaVolumeMesh();
		var d = WelveniaWrathCombat.horizontal(forward);
		var s = WelveniaWrathCombat.side(d);
		int beat = -1;
		// Picks the first strike tick not yet passed, so a strike still shows its warning on its
		// own tick. For strikes at 10 and 30 and age 12, `beat` is 30; past the last strike it
		// stays -1 and no warning is drawn.
		for (int candidate : BEATS.get(phase)) if (age <= candidate) { beat = candidate; break; }
		// Warning opacity pulses between 0.49 and 0.75 around 0.62.
		float telegraph = beat < 0 ? 0f : 0.62f + 0.13f * (float) Math.sin(age * 0.24D);
		if (beat >= 0) switch (phase) {
			case 1 -> lane(mesh, source.add(d), source.add(d.scale(WelveniaWrathCombat.CLEAVE_LENGTH)), d, WelveniaWrathCombat.CLEAVE_HALF_WIDTH, telegraph);
			// The sweep direction depends on which beat is next, so each swing of the sweep warns
			// its own sector.
			case 2 -> sector(mesh, source, WelveniaWrathCombat.sweepDirection(d, beat), WelveniaWrathCombat.SWEEP_RADIUS, WelveniaWrathCombat.SWEEP_HALF_ANGLE, telegraph);
			case 3 -> {
				for (var center : WelveniaWrathCombat.stars(target, d, kind)) { circle(mesh, center, WelveniaWrathCombat.RUPTURE_RADIUS, telegraph, BLOOD); rune(mesh, center, telegraph); }
			}
			case 4 -> {
				circle(mesh, target, WelveniaWrathCombat.DIVE_RADIUS, telegraph, BLOOD); rune(mesh, target, telegraph);
				mesh.beam(source.add(0, 0.08, 0), target.add(0, 0.08, 0), 0.035, BONE, telegraph * 0.45f, false);
			}
			case 5 -> {
				var l = WelveniaWrathCombat.crossDirection(d, beat);
				// Draws two crossing lanes through the target, the cross direction and its side
				// vector, each reaching `CROSS_LENGTH` either way.
				for (var k : List.of(l, WelveniaWrathCombat.side(l))) lane(mesh, target.subtract(k.scale(WelveniaWrathCombat.CROSS_LENGTH)), target.add(k.scale(WelveniaWrathCombat.CROSS_LENGTH)), k, WelveniaWrathCombat.CROSS_HALF_WIDTH, telegraph);
			}
			case 6 -> {
				double inner = WelveniaWrathCombat.ringInner(beat), outer = WelveniaWrathCombat.ringOuter(beat);
				circle(mesh, source, outer, telegraph, BLOOD);
				// An inner radius of zero means a filled disc, so the inner `BONE` ring is drawn
				// only when the ring has a hole.
				if (inner > 0) circle(mesh, source, inner, telegraph, BONE);
				for (int i = 0; i < 12; i++) {
					double a = i * Math.PI / 6.0D;
					var r = new Vec3(Math.cos(a), 0, Math.sin(a));
					mesh.beam(source.add(r.scale(inner + 0.22)).add(0, 0.07, 0), source.add(r.scale(outer - 0.22)).add(0, 0.07, 0), 0.035, BLOOD, telegraph * 0.38f, false);
				}
			}
		}
		// Bursts from several strikes can overlap, because every strike is checked and not only
		// the latest one.
		for (int hit : BEATS.get(phase)) {
			float impact = impact(age, hit);
			if (impact <= 0) continue;
			float local = age - hit;
			switch (phase) {
				case 1 -> {
					var a = source.add(d); var b = source.add(d.scale(18));
					mesh.brightBeam(a.add(0, 0.12, 0), b.add(0, 0.12, 0), 0.14, HOT, impact);
					// Crystal height peaks mid-lane. At i = 4 the sine is sin(π/2) = 1, giving h =
					// 1.75 × impact, while the end crystals get about 0.6 + 1.15 × 0.17.
					for (int i = 0; i < 9; i++) { var point = a.lerp(b, (i + 0.5) / 9); double h = (0.6 + 1.15 * Math.sin((i + 0.5) * Math.PI / 9)) * impact; mesh.crystal(point.add(0, h * 0.5, 0), d.scale(-0.4).add(0, 1, 0), 0.16, h, BLOOD, impact, false); }
					// Passing `local * 0.05` as the vertical tilt makes the slash curve lean
					// further as ticks pass after the hit.
					slash(mesh, source.add(0, 2, 0), d, 2.8, 4.5, impact, local * 0.05D);
				}
				case 2 -> {
					var ray = WelveniaWrathCombat.sweepDirection(d, hit); double rise = 0.75 + impact * 0.6D;
					arc(mesh, source.add(0, rise, 0), ray, 8.6, 65, 0.12, impact, BLOOD);
					arc(mesh, source.add(0, 0.6 + impact * 0.6D, 0), ray, 7.199999999999999, 65, 0.045, impact, HOT);
					// Seven crystals are spaced evenly from -65 to +65 in the units `rotate`
					// takes, matching the arc's span.
					for (int i = 0; i < 7; i++) { var r = WelveniaWrathCombat.rotate(ray, -65 + i * 65 / 3D); mesh.crystal(source.add(r.scale(7.8)).add(0, 0.4, 0), r.add(0, 0.3, 0), 0.1, 0.85, BONE, impact, false); }
				}
				case 3 -> {
					for (var center : WelveniaWrathCombat.stars(target, d, kind)) {
						mesh.ring(center.add(0, 0.15, 0), UP, 2.8 * (1 - 0.4 * impact), 0.08, 0, BLOOD, impact, false, 14);
						for (int i = 0; i < 3; i++) { double a = i * Math.PI * 2 / 3; var r = new Vec3(Math.cos(a), 0, Math.sin(a)); mesh.crystal(center.add(r.scale(0.85)).add(0, 1.1 * impact, 0), r.scale(0.2).add(0, 1, 0), 0.22, 2.5 * impact, i == 0 ? BONE : BLOOD, impact, false); }
					}
				}
				case 4 -> {
					mesh.ring(target.add(0, 0.2, 0), UP, 5 * (1 - 0.55 * impact), 0.14, 0, BLOOD, impact, false, 24);
					for (int i = 0; i < 10; i++) { double a = i * Math.PI / 5; var r = new Vec3(Math.cos(a), 0, Math.sin(a)); double height = 0.4 + impact * 0.6D; mesh.crystal(target.add(r.scale(5 * (0.75 + 0.25 * (1 - impact)))).add(0, height, 0), r.add(0, 1, 0), 0.16, 1.2 * impact, BONE, impact, false); }
					mesh.brightBeam(target.add(0, 0.15, 0), target.add(0, 3.4 * impact, 0), 0.12, HOT, impact * 0.7f);
				}
				case 5 -> {
					var cross = WelveniaWrathCombat.crossDirection(d, hit);
					for (var ray : List.of(cross, WelveniaWrathCombat.side(cross))) {
						mesh.brightBeam(target.subtract(ray.scale(12)).add(0, 0.18, 0), target.add(ray.scale(12)).add(0, 0.18, 0), 0.16, HOT, impact);
						// Seven crystals per arm sit every 3 blocks from -9 to +9 around the
						// target.
						for (int i = -3; i <= 3; i++) mesh.crystal(target.add(ray.scale(i * 3)).add(0, 0.5 + impact * 0.35D, 0), UP, 0.18, 1.45 * impact, BLOOD, impact, false);
					}
				}
				case 6 -> {
					double inner = WelveniaWrathCombat.ringInner(hit);
					// The shockwave grows from the inner to the outer radius over 14 ticks after
					// the hit, while impact keeps fading over 19.
					double r = inner + (WelveniaWrathCombat.ringOuter(hit) - inner) * ease(local / 14f);
					mesh.ring(source.add(0, 0.4 + impact * 0.25D, 0), UP, Math.max(0.2, r), 0.16, 0, BLOOD, impact, false, 30);
					for (int i = 0; i < 15; i++) { double a = i * Math.PI * 2 / 15; var e = new Vec3(Math.cos(a), 0, Math.sin(a)); mesh.crystal(source.add(e.scale(Math.max(0.4, r))).add(0, 0.65 * impact, 0), e.add(0, 0.7, 0), 0.13, 1.25 * impact, BONE, impact, false); }
				}
			}
		}
		// Trails for the dive's travel. These draw independently of the strike beats and use the
		// position from `diveProgress`.
		if (phase == 4 && age >= 36 && age < 53) {
			// The trail holds at 0.6 opacity until age 49, then fades out over the next 5 ticks.
			var point = source.lerp(target, WelveniaWrathCombat.diveProgress(age)); float fade = 0.6f * (1 - ease((age - 49) / 5f));
			for (int sign : new int[]{-1, 1}) mesh.beam(point.add(s.scale(sign * 0.9)).add(0, 2.1, 0), point.add(s.scale(sign * 1.1)).subtract(d.scale(3)).add(0, 3, 0), 0.09, BLOOD, fade, false);
		}
		return mesh.faces();
	}

	private static void circle(WelveniaVolumeMesh m, Vec3 c, double r, float f, int color) { m.ring(c.add(0, 0.065, 0), UP, r, 0.052, 0, color, f, false, 20); }
	/**
	 * Three spokes at 120° run from 0.3 to 1 block out from the centre.
	 */
	private static void rune(WelveniaVolumeMesh m, Vec3 c, float f) { for (int i = 0; i < 3; i++) { double a = i * Math.PI * 2 / 3; var r = new Vec3(Math.cos(a), 0, Math.sin(a)); m.beam(c.add(r.scale(0.3)).add(0, 0.08, 0), c.add(r.scale(1)).add(0, 0.08, 0), 0.045, BONE, f, false); } }
	/**
	 * Draws a lane: `BLOOD` side rails offset by `width`, `BONE` end caps, and four chevrons at
	 * the 1/5 to 4/5 points that point along `d`.
	 */
	private static void lane(WelveniaVolumeMesh m, Vec3 a, Vec3 b, Vec3 d, double width, float f) { var side = WelveniaWrathCombat.side(d).scale(width); Vec3 low = new Vec3(0,0.07,0); m.beam(a.add(side).add(low), b.add(side).add(low), 0.065, BLOOD, f, false); m.beam(a.subtract(side).add(low), b.subtract(side).add(low), 0.065, BLOOD, f, false); m.beam(a.subtract(side).add(low), a.add(side).add(low), 0.045, BONE, f, false); m.beam(b.subtract(side).add(low), b.add(side).add(low), 0.045, BONE, f, false); for (int i = 1; i <= 4; i++) { var p = a.lerp(b, i / 5.0).add(low); m.beam(p.subtract(d.scale(0.4)).add(side.scale(0.25)), p.add(d.scale(0.25)), 0.035, BLOOD, f, false); m.beam(p.subtract(d.scale(0.4)).subtract(side.scale(0.25)), p.add(d.scale(0.25)), 0.035, BLOOD, f, false); } }
	/**
	 * Samples 21 points from -angle to +angle around `direction` at `radius`, then joins them as a
	 * uniform-thickness tube.
	 */
	private static void arc(WelveniaVolumeMesh m, Vec3 center, Vec3 direction, double radius, double angle, double thickness, float f, int color) { var points = new ArrayList<Vec3>(); var radii = new double[21]; for (int i = 0; i <= 20; i++) { points.add(center.add(WelveniaWrathCombat.rotate(direction, -angle + 2 * angle * i / 20D).scale(radius))); radii[i] = thickness; } m.tube(points, radii, 4, color, f, false); }
	/**
	 * Draws a sector: the outer arc, both straight edges from the centre, and five fainter radial
	 * guides at 35% opacity set inside the edges.
	 */
	private static void sector(WelveniaVolumeMesh m, Vec3 center, Vec3 direction, double radius, double angle, float f) { arc(m, center.add(0, 0.07, 0), direction, radius, angle, 0.055, f, BLOOD); for (int sign : new int[]{-1, 1}) m.beam(center.add(0, 0.07, 0), center.add(WelveniaWrathCombat.rotate(direction, sign * angle).scale(radius)).add(0, 0.07, 0), 0.05, BLOOD, f, false); for (int i = 0; i < 5; i++) { var r = WelveniaWrathCombat.rotate(direction, -angle + (i + 0.5) * 2 * angle / 5D); m.beam(center.add(r.scale(1.4)).add(0, 0.06, 0), center.add(r.scale(radius - 0.3)).add(0, 0.06, 0), 0.025, BLOOD, f * 0.35f, false); } }
	/**
	 * The curve parameter runs from -1.1 to 1.1 radians, bending from one side through forward to
	 * the other. Radii swell from 0.035 at the ends to 0.135 at the midpoint, i = 6.
	 */
	private static void slash(WelveniaVolumeMesh m, Vec3 from, Vec3 d, double length, double height, float f, double z) { var s = WelveniaWrathCombat.side(d); var points = new ArrayList<Vec3>(); var radii = new double[13]; for (int i = 0; i <= 12; i++) { double t = -1.1 + i * 2.2 / 12D; points.add(from.add(d.scale(Math.cos(t) * length)).add(s.scale(Math.sin(t) * length)).add(0, Math.sin(t) * z, 0)); radii[i] = 0.035 + 0.1 * Math.sin(i * Math.PI / 12D); } m.tube(points, radii, 4, BLOOD, f, false); }

	/**
	 * Returns no faces unless the chapter is blocking and the age lies inside its duration.
	 */
	public static List<WelveniaVolumeMesh.Face> story(int chapter, float age, Vec3 origin) {
		if (!WelveniaWrathStory.blocking(chapter) || age < 0 || age >= WelveniaWrathStory.duration(chapter)) return List.of();
		var mesh = new WelveniaVolumeMesh(); WelveniaWrathCombat.horizontal(origin); if (chapter == 1) {
			// The 2.399963 step is the golden angle in radians, which spreads the nine motes
			// without lining them up. Each mote loops upward as `t` wraps at 1, rising from 0.2 to
			// 4.0 and widening out from 1.3 to 1.8 while fading with 1 - t.
			float f = fade(age, 12, 151); circle(mesh, Vec3.ZERO, 2.3, f * 0.55f, DARK); for (int i = 0; i < 9; i++) { double phi = i * 2.399963D, t = (age * 0.012D + i * 0.17D) % 1D; var r = new Vec3(Math.cos(phi), 0, Math.sin(phi)); mesh.crystal(r.scale(1.3 + t * 0.5).add(0, 0.2 + t * 3.8, 0), UP, 0.025, 0.18, BLOOD, f * (float) (1 - t), false); }
		} else if (chapter == 2) {
			// The expansion fraction is 0 at age 40 and reaches 1 at age 80, so at full ease the
			// radius grows from 0.6 to 5.0.
			float f = fade(age, 8, 99); double r = 0.6 + 4.4 * ease((age - 40) / 40f); mesh.ring(new Vec3(0,0.16,0), UP, r, 0.1, 0, BLOOD, f, false, 28); for (int i = 0; i < 10; i++) { double a = i * Math.PI / 5; var p = new Vec3(Math.cos(a),0,Math.sin(a)); mesh.crystal(p.scale(r).add(0,0.6,0), p.add(0,0.7,0), 0.1, 0.7, BONE, f, false); }
		} else if (chapter == 4) {
			// `i % 3`, `i % 4` and `i % 5` vary each crystal's spread, height, size and colour.
			// `t` drives the outward drift over 75 ticks from age 100 and dims crystals to as low
			// as 40%.
			float f = fade(age, 92, 178), t = ease((age - 100) / 75f); for (int i = 0; i < 18; i++) { double phi = i*2.399963D; mesh.crystal(new Vec3(Math.cos(phi),0,Math.sin(phi)).scale(0.5 + t * (1.6+i%3*0.3)).add(0,0.3+i%5*0.45+t*1.8,0), UP, 0.035+i%3*0.018, 0.2+i%4*0.06, i%3==0?BONE:DARK, f*(1-t*0.6f), false); }
			if (age < 160) circle(mesh, Vec3.ZERO, 2.6, f * 0.4f, DARK);
		}
		return mesh.faces();
	}

	private static float ease(float f) { return WelveniaWrathGeometry.ease(f); }
	/**
	 * Intensity is zero outside [beat, beat + 19) and otherwise one minus the eased elapsed
	 * fraction. At age beat + 9.5 it is 1 - ease(0.5).
	 */
	private static float impact(float age, int beat) { return age < beat || age >= beat + 19 ? 0 : 1 - ease((age - beat) / 19f); }
	/**
	 * Opacity is the lower of an 8-tick ramp-in after `start` and a 14-tick ramp-out ending at
	 * `end`. For chapter 2 (8 to 99) at age 92, the ramp-out fraction is (92 - 85) / 14 = 0.5.
	 */
	private static float fade(float age, float start, float end) { return age < start || age >= end ? 0 : Math.min(ease((age - start) / 8f), 1 - ease((age - end + 14) / 14f)); }
	private WelveniaWrathEffects() {}
}
