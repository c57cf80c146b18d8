/*
 * Builds a fresh WelveniaVolumeMesh for one clock attack at one moment and returns its faces, so
 * no state is kept between calls. scene derives fade-in and fade-out from the elapsed time against
 * WelveniaClockPatterns.warning and active, then picks a shape by attack number. The helpers ring,
 * ticks, lane and impact add the primitives, and the hand sizes and charge sizes are read from
 * WelveniaClockPatterns.
 */
package org.welvenia.welvenia;

/**
 * Builds the telegraph meshes for clock attacks. Timings and hand sizes come from
 * WelveniaClockPatterns, so the visuals stay in step with those values.
 */
public final class WelveniaClockGeometry {
	private static final int GOLD = 0xD5AE63, EDGE = 0xF2DEAB, INK = 0x385766, CYAN = 0x80DBD6;
	private static final net.minecraft.world.phys.Vec3 UP = new net.minecraft.world.phys.Vec3(0, 1, 0);

	/**
	 * Draws a flat ring lying in the horizontal plane with 32 segments and a fixed thin thickness,
	 * so every ring in the scene has the same line weight.
	 */
	private static void ring(WelveniaVolumeMesh m, net.minecraft.world.phys.Vec3 c, double r, float a, int color) {
		m.ring(c, UP, r, 0.026, 0, color, a, false, 32);
	}

	/**
	 * Draws twelve dial marks spaced 30 degrees apart, measured from +z. Each mark runs radially
	 * from 0.16 inside the radius to 0.16 outside it.
	 */
	private static void ticks(WelveniaVolumeMesh m, net.minecraft.world.phys.Vec3 c, double r, float a) {
		for (int i = 0; i < 12; i++) {
			double ang = i * Math.PI / 6;
			net.minecraft.world.phys.Vec3 d = new net.minecraft.world.phys.Vec3(Math.sin(ang), 0, Math.cos(ang));
			m.beam(c.add(d.scale(r - 0.16)), c.add(d.scale(r + 0.16)), 0.045, GOLD, a, false);
		}
	}

	private static void lane(
		WelveniaVolumeMesh m,
		net.minecraft.world.phys.Vec3 from,
		net.minecraft.world.phys.Vec3 to,
		double w,
		float a,
		int color
	) {
		// The direction is flattened to the horizontal and turned 90 degrees to give the side
		// offset s. The lane is therefore a rectangle 2w wide with rings of radius w at both ends.
		net.minecraft.world.phys.Vec3 d = to.subtract(from).multiply(1, 0, 1).normalize();
		net.minecraft.world.phys.Vec3 s = new net.minecraft.world.phys.Vec3(-d.z, 0, d.x).scale(w);
		m.beam(from.add(s), to.add(s), 0.05, color, a, false);
		m.beam(from.subtract(s), to.subtract(s), 0.05, color, a, false);
		m.beam(from.add(s), from.subtract(s), 0.05, color, a, false);
		m.beam(to.add(s), to.subtract(s), 0.05, color, a, false);
		ring(m, from, w, a * 0.65f, color);
		ring(m, to, w, a * 0.65f, color);
	}

	/**
	 * Draws a shockwave only while elapsed is between 0 and 9, with t running from 0 to 1. For
	 * example, at elapsed 4.5, t is 0.5, so the ring sits 0.205 up at radius r*0.99 with alpha
	 * 0.5, and the eight posts have shrunk to about 0.35 high.
	 */
	private static void impact(WelveniaVolumeMesh m, net.minecraft.world.phys.Vec3 c, double r, float elapsed) {
		if (elapsed < 0 || elapsed > 9) {
			return;
		}
		float t = elapsed / 9f;
		ring(m, c.add(0, 0.03 + t * 0.35, 0), r * (0.94 + t * 0.10), 1 - t, CYAN);
		for (int i = 0; i < 8; i++) {
			double ang = i * Math.PI / 4;
			net.minecraft.world.phys.Vec3 p = c.add(Math.cos(ang) * r, 0, Math.sin(ang) * r);
			m.brightBeam(p, p.add(0, (1 - t) * 0.65 + 0.02, 0), 0.035, CYAN, (1 - t) * 0.65f);
		}
	}

	public static java.util.List<WelveniaVolumeMesh.Face> scene(
		boolean boss,
		int attack,
		float elapsed,
		net.minecraft.world.phys.Vec3 origin,
		net.minecraft.world.phys.Vec3 target,
		net.minecraft.world.phys.Vec3 forward
	) {
		WelveniaVolumeMesh m = new WelveniaVolumeMesh();
		if (attack == 0) {
			return m.faces();
		}
		// Both centres are lifted 0.065 so the lines sit just above the ground.
		net.minecraft.world.phys.Vec3 o = origin.add(0, 0.065, 0);
		net.minecraft.world.phys.Vec3 c = target.add(0, 0.065, 0);
		int warn = WelveniaClockPatterns.warning(attack);
		// active is negative during the warning and crosses zero when it ends.
		float active = elapsed - warn;
		// Once the active phase is over, the visual fades out across 20 units. For example, attack
		// 2 has a warning of 38 and an active phase of 16, so at elapsed 64 active is 26 and
		// visibility is 1-(26-16)/20 = 0.5. Attack 6 never fades.
		float visibility = attack == 6
			? 1f
			: 1 - Math.clamp((active - WelveniaClockPatterns.active(attack)) / 20f, 0, 1);
		// Alpha ramps from 0.5 to 0.9 across the warning. The Math.max guards attacks whose
		// warning is 0. For example, attack 2 at elapsed 19 gives 0.5+0.4*0.5 = 0.7.
		float alpha = (0.50f + 0.40f * Math.clamp(elapsed / Math.max(1, warn), 0, 1)) * visibility;
		if (alpha <= 0) {
			return m.faces();
		}
		// Attack 6 is a fixed dial with one hand that turns by -0.018 radians per unit of elapsed
		// time, and it ignores the computed alpha.
		if (attack == 6) {
			ring(m, o, 3.8, 0.80f, GOLD);
			ticks(m, o, 3.8, 0.90f);
			double ang = -elapsed * 0.018;
			m.beam(o, o.add(Math.sin(ang) * 3.3, 0, Math.cos(ang) * 3.3), 0.05, CYAN, 0.65f, false);
			return m.faces();
		}
		switch (attack) {
			// A charge lane runs straight ahead, with four chevrons at 1/5 to 4/5 of its length
			// that point along forward.
			case 2 -> {
				double w = WelveniaClockPatterns.chargeWidth(boss), len = WelveniaClockPatterns.chargeLength(boss);
				lane(m, o, o.add(forward.scale(len)), w, alpha, GOLD);
				for (int i = 1; i <= 4; i++) {
					net.minecraft.world.phys.Vec3 p = o.add(forward.scale(i * len / 5));
					net.minecraft.world.phys.Vec3 side = new net.minecraft.world.phys.Vec3(-forward.z, 0, forward.x);
					m.beam(p.add(side.scale(-0.4)), p.add(forward.scale(0.45)), 0.04, CYAN, alpha, false);
					m.beam(p.add(side.scale(0.4)), p.add(forward.scale(0.45)), 0.04, CYAN, alpha, false);
				}
			}
			// Attack 3 places one circle at the target. Attack 4 places three circles at -3, 0 and
			// +3 along forward, each starting 19 later than the one before. The inner ink ring
			// shrinks to 12% of the radius as warn plus delay runs out. For example, with attack 4
			// and i = 2, that is 46+38, so it reaches its smallest size at elapsed 84.
			case 3, 4 -> {
				int count = attack == 4 ? 3 : 1;
				double r = attack == 4 ? (boss ? 2.4 : 1.6) : 1.9;
				for (int i = 0; i < count; i++) {
					net.minecraft.world.phys.Vec3 cp = c.add(forward.scale((i - 1) * 3 * (count == 1 ? 0 : 1)));
					int delay = attack == 4 ? i * 19 : 0;
					ring(m, cp, r, alpha, GOLD);
					ticks(m, cp, r, alpha);
					ring(
						m,
						cp,
						r * Math.max(0.12, 1 - Math.clamp(elapsed / (warn + delay), 0, 1)),
						alpha * 0.5f,
						INK
					);
					// A single circle pulses three times, 18 apart. Each of the three circles
					// pulses once, after its own delay.
					if (count == 1) {
						for (int pulse = 0; pulse < 3; pulse++) {
							impact(m, cp, r, active - 1 - pulse * 18);
						}
					} else {
						impact(m, cp, r, active - 1 - delay);
					}
				}
			}
			// Four bands around the origin sit at radii 4, 6.6, 9.2 and 11.8, each 1.7 wide from
			// r-0.85 to r+0.85. Each band is due 16 after the previous one and dims to 18% once
			// its impact has finished.
			case 5 -> {
				for (int i = 0; i < 4; i++) {
					double r = 4 + i * 2.6;
					float due = active - 1 - i * 16;
					float a = due > 9 ? alpha * 0.18f : alpha;
					ring(m, o, r - 0.85, a, GOLD);
					ring(m, o, r + 0.85, a, EDGE);
					impact(m, o, r, due);
				}
				ring(m, o, 1.35, alpha * 0.55f, CYAN);
			}
			// Three hand lanes are drawn 120 degrees apart, each due 24 after the one before. A
			// bright beam flashes over a lane for the 9 units after it is due.
			case 7 -> {
				ring(m, o, 1.7, alpha * 0.75f, CYAN);
				for (int i = 0; i < 3; i++) {
					net.minecraft.world.phys.Vec3 d = WelveniaClockPatterns.handDirection(forward, i);
					net.minecraft.world.phys.Vec3 s = o.add(d.scale(WelveniaClockPatterns.HAND_INNER));
					net.minecraft.world.phys.Vec3 e = o.add(d.scale(WelveniaClockPatterns.HAND_OUTER));
					float due = active - 1 - i * 24;
					float a = due > 9 ? alpha * 0.18f : alpha;
					lane(m, s, e, WelveniaClockPatterns.HAND_WIDTH, a, GOLD);
					if (due >= 0 && due < 9) {
						float t = 1 - due / 9f;
						m.brightBeam(s.add(0, 0.3, 0), e.add(0, 0.3, 0), 0.12, CYAN, t);
					}
					ticks(m, o, 1.7 + i * 0.12, alpha * 0.25f);
				}
			}
			// Attack 1, and any other unmatched number, draws a 2.4-radian arc of 24 segments
			// centred on forward, with its two edge lines running back to the origin. During
			// active 1 to 10 a bright sweep crosses the arc from one edge to the other.
			default -> {
				double radius = boss ? 5.5 : 3.5;
				double base = Math.atan2(forward.z, forward.x);
				net.minecraft.world.phys.Vec3 previous = null;
				for (int i = 0; i <= 24; i++) {
					double a = base - 1.2 + i * 0.1;
					net.minecraft.world.phys.Vec3 p = o.add(Math.cos(a) * radius, 0, Math.sin(a) * radius);
					if (previous != null) {
						m.beam(previous, p, 0.05, GOLD, alpha, false);
					}
					previous = p;
					if (i == 0 || i == 24) {
						m.beam(o, p, 0.04, EDGE, alpha, false);
					}
				}
				if (active >= 1 && active < 10) {
					float t = (active - 1) / 9f;
					double a = base - 1.2 + t * 2.4;
					m.brightBeam(
						o.add(0, 0.55, 0),
						o.add(Math.cos(a) * radius, 0.55, Math.sin(a) * radius),
						0.09,
						CYAN,
						1 - t
					);
				}
			}
		}
		return m.faces();
	}

	private WelveniaClockGeometry() {
	}
}
