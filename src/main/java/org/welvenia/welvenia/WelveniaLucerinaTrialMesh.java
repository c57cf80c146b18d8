/*
 * Builds the translucent mesh faces for one trial cue at a given elapsed time. mesh turns elapsed
 * time into a progress value t between 0 and 1, then picks one of four drawing routines by cue
 * kind. Each routine adds rings, beams, crystals or voxels to a fresh WelveniaVolumeMesh, and mesh
 * returns its faces. Geometry is placed relative to the cue's own position. Execution and release
 * take detail minus at as the centre of a safe circle, while crack, slash and afterimage take
 * detail as a horizontal unit direction. A kind with no case here adds nothing to the mesh.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.world.phys.Vec3;

final class WelveniaLucerinaTrialMesh {
	private static final Vec3 UP = new Vec3(0, 1, 0), ZERO = Vec3.ZERO;
	private static final int ORCHID = 0xCE67F1, INK = 0x542063, LILAC = 0xF5C6FF, MINT = 0x83FFDB, WHITE = 0xDFFFF0;

	static List<WelveniaVolumeMesh.Face> mesh(WelveniaLucerinaTrialNetwork.Cue cue, double elapsed) {
		WelveniaVolumeMesh mesh = new WelveniaVolumeMesh();
		// Math.max(1, ...) keeps kinds whose duration is 0 from dividing by zero, and the clamp
		// holds t at 1 after the cue ends; for example, elapsed 6 on a 12-long slash gives t =
		// 0.5.
		double t = Math.clamp(elapsed / Math.max(1, cue.duration()), 0, 1);
		switch (cue.kind()) {
			// detail minus at turns the absolute target into an offset from the cue origin, which
			// is where every routine draws.
			case WelveniaLucerinaTrialNetwork.EXECUTION -> execution(mesh, cue.detail().subtract(cue.at()), t);
			case WelveniaLucerinaTrialNetwork.RELEASE -> release(mesh, cue.detail().subtract(cue.at()), t);
			case WelveniaLucerinaTrialNetwork.CRACK -> echo(mesh, cue.detail(), t, false);
			case WelveniaLucerinaTrialNetwork.SLASH -> echo(mesh, cue.detail(), t, true);
			case WelveniaLucerinaTrialNetwork.AFTERIMAGE -> ghost(mesh, cue.detail(), t);
		}
		return mesh.faces();
	}

	/**
	 * Returns a point on a horizontal circle raised by y; angle 0 points along +x and grows toward
	 * +z.
	 */
	private static Vec3 polar(Vec3 center, double radius, double y, double angle) {
		return center.add(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
	}

	/**
	 * Draws the 3.5-radius safe zone: three concentric rings, eight V marks and three orbiting
	 * crystals with tethers. Callers pass t as time, so the crystals turn only 1.3 radians over a
	 * whole cue.
	 */
	private static void safe(WelveniaVolumeMesh mesh, Vec3 center, double time, float a) {
		double r = 3.5;
		mesh.ring(center.add(0, .065, 0), UP, r, .085, 0, MINT, a, true, 48);
		mesh.ring(center.add(0, .070, 0), UP, r - .24, .035, .020, WHITE, a * .79f, true, 44);
		mesh.ring(center.add(0, .060, 0), UP, r * .55, .038, 0, 0x36B99E, a * .69f, true, 32);
		for (int i = 0; i < 8; i++) {
			double angle = i * Math.PI / 4;
			// Each V has its apex at radius 3.15, and its two arms reach in to radius 2.71 at
			// ±0.095 radians.
			Vec3 inner = polar(center, r - .35, .073, angle);
			mesh.brightBeam(
				inner,
				polar(center, r - .79, .073, angle - .095),
				.075,
				WHITE,
				a
			);
			mesh.brightBeam(
				inner,
				polar(center, r - .79, .073, angle + .095),
				.075,
				WHITE,
				a
			);
		}
		for (int i = 0; i < 3; i++) {
			// The crystals sit 120 degrees apart and bob at different phases because i is added to
			// the sine.
			double angle = i * Math.PI * 2 / 3 + time * 1.3;
			Vec3 seat = polar(center, r - .60, .12, angle);
			mesh.crystal(
				seat.add(
					0, .84 + .28 * Math.sin(time * 6 + i), 0
				),
				UP,
				.16,
				1.5,
				WHITE,
				a * .74f,
				true
			);
			mesh.brightBeam(
				seat,
				polar(center, r - .80, 2.55 + .25 * Math.sin(time * 7), angle + .12),
				.045,
				MINT,
				a * .65f
			);
		}
	}

	/**
	 * Centred on the cue origin: a ring that grows from 2.6 to 3.8, a fixed ring of radius 29.4,
	 * twelve crystals drifting inward, and a field of short dashes; the safe zone is drawn around
	 * target.
	 */
	private static void execution(WelveniaVolumeMesh mesh, Vec3 target, double t) {
		safe(mesh, target, t, .96f);
		mesh.ring(ZERO.add(0, .100, 0), UP, 2.6 + 1.2 * t, .05, 0, ORCHID, .71f, true, 40);
		mesh.ring(ZERO.add(0, .083, 0), UP, 29.4, .07, 0, ORCHID, .40f, true, 76);
		for (int i = 0; i < 12; i++) {
			double angle = i * Math.PI / 6 + t * .19;
			double radius = 1.48 + Math.sin(t * 8 + i) * .22;
			Vec3 start = polar(ZERO, radius, 2.2 + t * 1.1, angle);
			Vec3 tip = polar(ZERO, radius + .64, 1.08 + t * .6, angle - .36);
			mesh.crystal(start, tip.subtract(start), .14 + .08 * t, .80, i % 3 == 0 ? LILAC : ORCHID, .81f, true);
			mesh.brightBeam(
				tip,
				polar(ZERO, 0.84, 2.82 + t * .15, angle + .39),
				.035,
				ORCHID,
				.40f
			);
		}
		for (int i = 0; i < 40; i++) {
			double angle = i * Math.PI / 20;
			// i * 7 mod 4 cycles through 0, 3, 2, 1, so the dash radii step through 6, 21, 16 and
			// 11.
			double radius = 6 + (i * 7.0 % 4) * 5;
			Vec3 center = polar(ZERO, radius, .052, angle);
			// Dashes within about 4.12 blocks (√17) horizontally of the target are skipped, so the
			// 3.5-radius safe zone stays clear of them.
			if (center.horizontalDistanceSqr() > 729 || center.subtract(target).horizontalDistanceSqr() < 17) {
				continue;
			}
			// The tangent is perpendicular to the radius, so each dash lies along the circle and
			// is 0.76 long.
			Vec3 tangent = new Vec3(-Math.sin(angle), 0, Math.cos(angle));
			mesh.brightBeam(
				center.subtract(tangent.scale(.38)),
				center.add(tangent.scale(.38)),
				.048,
				ORCHID,
				(float) (.19 + .40 * t)
			);
		}
	}

	private static void release(WelveniaVolumeMesh mesh, Vec3 target, double t) {
		// Alpha falls from 1 to 0; at t = 0.5 it is about 0.41.
		float a = (float) Math.pow(1 - t, 1.28);
		safe(mesh, target, t, a);
		// The wave front grows from radius 2 to 32; at t = 0.5 it is about 20.5.
		double r = 2 + 30 * Math.pow(t, .70);
		// 64 segments of π/32 radians close the circle, and the height wave has five crests around
		// it.
		for (int i = 0; i < 64; i++) {
			double a0 = i * Math.PI / 32;
			double a1 = (i + 1) * Math.PI / 32;
			Vec3 p0 = polar(ZERO, r, .19 + .22 * Math.sin(a0 * 5 + t * 6), a0);
			Vec3 p1 = polar(ZERO, r, .19 + .22 * Math.sin(a1 * 5 + t * 6), a1);
			// Segments whose midpoint lies within about 3.54 blocks (√12.5) of the target are
			// dropped, leaving a gap over the safe zone.
			if (p0.lerp(p1, .5).subtract(target).horizontalDistanceSqr() < 12.5) {
				continue;
			}
			mesh.brightBeam(p0, p1, .11 + .10 * a, i % 5 == 0 ? LILAC : ORCHID, .89f * a);
			mesh.beam(
				p0.add(0, .35, 0),
				p1.add(0, .54, 0),
				.065,
				INK,
				.81f * a,
				true
			);
		}
		for (int i = 0; i < 16; i++) {
			double angle = i * Math.PI / 8;
			Vec3 point = polar(ZERO, 1.3 + t * 6.2, .8 + 1.6 * t, angle);
			Vec3 velocity = new Vec3(Math.cos(angle), .45, Math.sin(angle));
			mesh.crystal(point, velocity, .09, .90, ORCHID, .76f * a, true);
		}
	}

	/**
	 * side is direction turned 90 degrees in the horizontal plane. Two lanes sit 0.85 to either
	 * side of a 9.2-long axis and are joined by a crossbar at the rear end. A jagged 18-segment
	 * line runs between them. For a thrust (slash) the effect fades from 1 to 0; for a crack it
	 * brightens from 0.53 to 0.96.
	 */
	private static void echo(WelveniaVolumeMesh m, Vec3 direction, double t, boolean thrust) {
		Vec3 side = new Vec3(direction.z, 0, -direction.x);
		Vec3 center = ZERO.add(0, .062, 0);
		double arc = 4.6, lane = .85;
		float fade = thrust ? (float) (1 - t) : .53f + (float) t * .43f;
		for (int side0 : new int[] { -1, 1 }) {
			Vec3 lead = center.add(side.scale(side0 * lane)).subtract(direction.scale(arc));
			m.brightBeam(
				lead,
				center.add(side.scale(side0 * lane)).add(direction.scale(arc)),
				.048,
				ORCHID,
				fade * .85f
			);
			// Going 2 lane widths back across side ends on the opposite lane, so both passes trace
			// the same rear crossbar.
			Vec3 arrow = lead.subtract(side.scale(side0 * 2 * lane));
			m.brightBeam(lead, arrow, .053, ORCHID, fade);
		}
		// 19 points produce 18 segments; the first point only seeds last.
		Vec3 last = null;
		for (int i = 0; i <= 18; i++) {
			double x = -arc + i * 2 * arc / 18;
			// Teeth are zero at both ends, so the jagged line starts and ends on the axis.
			double tooth = i == 0 || i == 18 ? 0 : .23 * Math.sin(i * 2.42);
			// For a thrust the line arches by sin(πt); at t = 0.5 the middle point reaches 0.87
			// before settling back.
			Vec3 point = center.add(direction.scale(x))
				.add(side.scale(tooth))
				.add(0, thrust ? .32 + .55 * Math.sin(i * Math.PI / 18) * Math.sin(Math.PI * t) : .023, 0);
			if (last != null) {
				m.brightBeam(
					last,
					point,
					thrust ? .14 : .068,
					thrust ? LILAC : ORCHID,
					fade
				);
				if (thrust) {
					m.beam(
						last.add(0, .17, 0),
						point.add(0, .23, 0),
						.20,
						ORCHID,
						fade * .77f,
						true
					);
				}
			}
			last = point;
		}
	}

	private static void ghost(WelveniaVolumeMesh m, Vec3 direction, double t) {
		// The figure fades in over the first eighth of the cue, then decays; at t = 0.0625 alpha
		// is about 0.45.
		float a = (float) (Math.pow(1 - t, 1.70) * Math.min(1, t * 8));
		Vec3 side = new Vec3(direction.z, 0, -direction.x);
		m.voxel(new Vec3(0, 1.57, 0), direction, .49, .46, .49, ORCHID, .62f * a, true);
		m.voxel(new Vec3(0, 1.03, 0), direction, .53, .62, .34, 0xB063DE, .55f * a, true);
		m.brightBeam(
			new Vec3(0, 1.37, 0).add(side.scale(-.29)),
			new Vec3(0, 1.37, 0).add(side.scale(.29)),
			.067,
			LILAC,
			.82f * a
		);
		// s mirrors each part across the direction axis. Shoulders shift forward on one side and
		// hands backward, so the two sides are staggered.
		for (int s : new int[] { -1, 1 }) {
			Vec3 shoulder = side.scale(s * .38).add(direction.scale(s * .14));
			Vec3 hand = side.scale(s * .135).add(direction.scale(-s * .15));
			m.voxel(
				shoulder.add(0, 1.05, 0),
				direction,
				.22,
				.59,
				.22,
				ORCHID,
				.53f * a,
				true
			);
			m.voxel(
				hand.add(0, .35, 0),
				direction,
				.23,
				.66,
				.23,
				0xA750D9,
				.56f * a,
				true
			);
			m.crystal(
				side.scale(s * .25).add(0, 1.76, 0),
				side.scale(s * .55).add(UP),
				.085,
				.38,
				LILAC,
				.70f * a,
				true
			);
			// Five talons step outward, back and down, and they lengthen from 0.27 to 0.59 as t
			// runs from 0 to 1.
			for (int i = 0; i < 5; i++) {
				Vec3 talon = side.scale(s * (.19 + .07 * i))
					.subtract(direction.scale(.18 + i * .13))
					.add(0, 1.37 - .165 * i, 0);
				m.brightBeam(
					talon,
					talon.subtract(direction.scale(.27 + .32 * t)),
					.051,
					LILAC,
					.62f * a
				);
			}
		}
		m.ring(ZERO.add(0, .060, 0), UP, .33 + .52 * t, .029, 0, ORCHID, .67f * a, true, 24);
	}

	private WelveniaLucerinaTrialMesh() {}
}
