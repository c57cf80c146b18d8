/*
 * Holds the timing and hit-shape values that both the telegraph visuals and the attack checks use,
 * so the two stay matched. Durations are built from warning plus active plus a fixed 32.
 * handDirection, segment and annulus give the hand directions and the hit tests for lanes and
 * rings.
 */
package org.welvenia.welvenia;

import net.minecraft.world.phys.Vec3;

/**
 * Shared clock-attack timing and geometry.
 */
public final class WelveniaClockPatterns {
	/**
	 * Distance of each hand lane from the centre, and the lane's half width, as drawn by
	 * WelveniaClockGeometry.
	 */
	public static final double HAND_INNER = 2.8;
	public static final double HAND_OUTER = 11.0;
	public static final double HAND_WIDTH = 0.95;

	/**
	 * Attacks that are not listed, including 0 and 6, have no warning.
	 */
	public static int warning(int attack) {
		return switch (attack) {
			case 1 -> 30;
			case 2 -> 38;
			case 3 -> 44;
			case 4 -> 46;
			case 5 -> 50;
			case 7 -> 54;
			default -> 0;
		};
	}

	/**
	 * Unlisted attacks, including 1 and 6, get an active length of 1.
	 */
	public static int active(int attack) {
		return switch (attack) {
			case 2 -> 16;
			case 3 -> 37;
			case 4 -> 39;
			case 5, 7 -> 49;
			default -> 1;
		};
	}

	/**
	 * For example, attack 3 lasts 44+37+32 = 113.
	 */
	public static int duration(int attack) {
		return warning(attack) + active(attack) + 32;
	}

	public static double chargeWidth(boolean boss) {
		return boss ? 1.7 : 1.2;
	}

	public static double chargeLength(boolean boss) {
		return boss ? 10.4 : 8.0;
	}

	/**
	 * Rotates forward about the vertical axis by pulse times 120 degrees and drops y. Pulse 0
	 * returns forward flattened, and pulses 1 and 2 give the other two hands.
	 */
	public static Vec3 handDirection(Vec3 forward, int pulse) {
		double a = pulse * Math.PI * 2 / 3;
		double cos = Math.cos(a), sin = Math.sin(a);
		return new Vec3(forward.x * cos - forward.z * sin, 0, forward.x * sin + forward.z * cos);
	}

	/** Whether (x,z) lies within radius of the segment (ax,az)->(bx,bz). */
	public static boolean segment(double x, double z, double ax, double az, double bx, double bz, double radius) {
		// Projects the point onto the segment, clamps the projection to the endpoints, and
		// compares squared distances. A segment of near-zero length is treated as the point
		// (ax,az). For example, for the segment (0,0)->(10,0) with radius 1, the point (5,0.8)
		// passes and (12,0) fails.
		double dx = bx - ax, dz = bz - az;
		double d = dx * dx + dz * dz;
		double t = d < 1.0e-9 ? 0 : Math.clamp(((x - ax) * dx + (z - az) * dz) / d, 0, 1);
		double px = x - ax - t * dx, pz = z - az - t * dz;
		return px * px + pz * pz <= radius * radius;
	}

	/**
	 * True inside a band of width 2*halfWidth, inclusive at both edges. For example, radius 4 with
	 * halfWidth 0.85 covers distances from 3.15 to 4.85.
	 */
	public static boolean annulus(double distance, double radius, double halfWidth) {
		return Math.abs(distance - radius) <= halfWidth;
	}

	private WelveniaClockPatterns() {
	}
}
