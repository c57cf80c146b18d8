/*
 * Shared numeric helpers for the Ivelia fight. They provide the smoothstep ease that the client
 * models call and map weapon effect codes to talent numbers. They also test points against areas
 * in the horizontal plane and lay out the safe points. The area tests take x and z as offsets from
 * the shape's origin.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

final class WelveniaIveliaPatterns {
	static final int BLADE = 0;
	static final int SPELL = 1;
	static final int ARROWS = 2;
	static final int SHADOW = 3;
	static final int GRACE = 4;
	/**
	 * TALENT_END, SANCTUARY_END and PRAYER_HIT match elapsed values where ramps in the client
	 * animation end or begin.
	 */
	static final int TALENT_HIT = 42;
	static final int SANCTUARY_END = 128;
	static final int TALENT_END = 94;
	static final int PRAYER_HIT = 170;
	static final int PRAYER_END = 216;

	private WelveniaIveliaPatterns() {
	}

	record Point(double x, double z) {
	}

	static int talent(int weaponEffect) {
		// Example: effect 3 gives talent 2 and effect 10 gives 3, while 0, 1 or any unlisted
		// effect gives 0.
		return switch (weaponEffect) {
			case 2, 8, 9, 11 -> 1;
			case 3 -> 2;
			case 4, 10, 12 -> 3;
			case 5, 6, 7 -> 4;
			default -> 0;
		};
	}

	// Smoothstep of the value clamped to [0, 1]
	static double ease(double value) {
		double v = Math.max(0.0, Math.min(1.0, value));
		// Example: 0.5 gives 0.5 and 0.25 gives 0.15625; inputs below 0 give 0 and inputs above 1
		// give 1.
		return v * v * (3.0 - 2.0 * v);
	}

	static boolean circle(double x, double z, double radius) {
		return x * x + z * z <= radius * radius;
	}

	static boolean lane(
		double x,
		double z,
		double forwardX,
		double forwardZ,
		double length,
		double halfWidth
	) {
		// forward is the projection onto the direction, and the cross product below is the
		// sideways distance. Both are in blocks only when the direction has length 1, and each end
		// gets 0.4 of slack.
		double forward = x * forwardX + z * forwardZ;
		return forward >= -0.4
			&& forward <= length + 0.4
			&& Math.abs(x * forwardZ - z * forwardX) <= halfWidth;
	}

	static boolean cone(
		double x,
		double z,
		double forwardX,
		double forwardZ,
		double radius
	) {
		double distance = Math.hypot(x, z);
		// Dot product over distance is the cosine of the angle from forward, so 0.68 allows about
		// 47 degrees to either side. Points within 0.01 of the origin count as inside, which
		// avoids dividing by zero.
		return distance <= radius && (distance < 0.01
			|| (x * forwardX + z * forwardZ) / distance >= 0.68);
	}

	static List<Point> sanctuary(double centerX, double centerZ, int variant) {
		ArrayList<Point> safe = new ArrayList<>();
		safe.add(new Point(centerX, centerZ));
		for (int index = 0; index < 6; index++) {
			// The six points are 60 degrees apart on radius 6 around the centre, and variant 2
			// rotates them by 30 degrees. The returned list holds seven points with the centre
			// first and cannot be modified.
			double angle = index * Math.PI / 3.0
				+ (variant == 2 ? Math.PI / 6.0 : 0.0);
			safe.add(new Point(
				centerX + 6.0 * Math.cos(angle),
				centerZ + 6.0 * Math.sin(angle)
			));
		}
		return List.copyOf(safe);
	}
}
