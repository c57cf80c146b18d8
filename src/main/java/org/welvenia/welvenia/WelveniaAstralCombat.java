/*
 * Defines the geometry and timing rules for the astral sentinel's attacks as static helpers keyed
 * by integer move ids. release, duration, recovery and strike give each move's timeline in ticks,
 * and next picks the following move. inside tests whether a point falls in a move's hit area,
 * using the disk and corridor shapes built on horizontal and side.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class WelveniaAstralCombat {
	public static final int IDLE = 0;
	public static final int LANCE = 1;
	public static final int ORBIT = 2;
	public static final int STARFALL = 3;
	public static final int CHARGE = 4;
	public static final int MERIDIANS = 5;
	public static final int ECLIPSE = 6;

	public static final double LANCE_START = 1.8;
	public static final double LANCE_LENGTH = 20.0;
	public static final double LANCE_HALF_WIDTH = 1.4;
	public static final double ORBIT_INNER = 4.5;
	public static final double ORBIT_OUTER = 11.0;
	public static final double STAR_RADIUS = 2.6;
	public static final double STAR_SPACING = 6.5;
	public static final double CHARGE_DISTANCE = 16.0;
	public static final double CHARGE_HALF_WIDTH = 1.8;
	public static final double MERIDIAN_LENGTH = 11.0;
	public static final double MERIDIAN_HALF_WIDTH = 1.3;
	public static final double ECLIPSE_INNER = 5.2;
	public static final double ECLIPSE_OUTER = 12.0;

	private WelveniaAstralCombat() {
	}

	public static int release(int move) {
		return switch (move) {
			case LANCE -> 34;
			case ORBIT -> 44;
			case STARFALL -> 50;
			case CHARGE -> 36;
			case MERIDIANS -> 48;
			case ECLIPSE -> 54;
			default -> 0;
		};
	}

	public static int duration(int move) {
		return switch (move) {
			case LANCE -> 68;
			case ORBIT -> 80;
			case STARFALL -> 92;
			case CHARGE -> 88;
			case MERIDIANS -> 88;
			case ECLIPSE -> 126;
			default -> 0;
		};
	}

	public static int recovery(int move) {
		// Every move except ORBIT, IDLE included, recovers for 34 ticks.
		return move == ORBIT ? 24 : 34;
	}

	public static boolean strike(int move, int tick) {
		// CHARGE hits on each tick from 36 to 51, the span in which chargeDistance advances; other
		// moves hit only on their release tick, and ECLIPSE also hits at 86.
		return move == CHARGE ? tick >= 36 && tick <= 51 : tick == release(move) || move == ECLIPSE && tick == 86;
	}

	public static int next(int move, int step) {
		// After ORBIT the six-move chain is used, otherwise the four-move ring. floorMod keeps
		// negative steps in range, so next(LANCE, -1) is CHARGE and next(ORBIT, 7) is STARFALL.
		int[] ring = {LANCE, ORBIT, STARFALL, CHARGE};
		int[] chain = {MERIDIANS, STARFALL, CHARGE, ECLIPSE, LANCE, ORBIT};
		int[] moves = move == ORBIT ? chain : ring;
		return moves[Math.floorMod(step, moves.length)];
	}

	public static float damage(int move) {
		return switch (move) {
			case LANCE -> 32.0F;
			case ORBIT -> 30.0F;
			case STARFALL -> 35.0F;
			case CHARGE -> 36.0F;
			case MERIDIANS -> 38.0F;
			case ECLIPSE -> 40.0F;
			default -> 0.0F;
		};
	}

	public static Vec3 horizontal(Vec3 v) {
		Vec3 flat = v.multiply(1.0, 0.0, 1.0);
		// A vertical or zero vector has no horizontal heading, so it returns +z instead of
		// normalizing a near-zero vector.
		return flat.lengthSqr() < 1.0e-10 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
	}

	public static Vec3 side(Vec3 v) {
		Vec3 flat = horizontal(v);
		// Rotates the heading 90 degrees in the horizontal plane, so (0, 0, 1) becomes (−1, 0, 0).
		return new Vec3(-flat.z, 0.0, flat.x);
	}

	public static double chargeDistance(float ticks) {
		// Travel starts after tick 35 and stops at 16 blocks by tick 51; tick 40 gives 5.
		return Math.clamp(ticks - 35.0F, 0.0, CHARGE_DISTANCE);
	}

	public static List<Vec3> stars(Vec3 center, Vec3 dir, int variant) {
		Vec3 side = side(dir);
		Vec3 forward = horizontal(dir);
		// Variant 2 gives a plus shape of five stars; any other variant gives a row of three
		// across the heading.
		return variant == 2
			? List.of(
			center,
			center.add(side.scale(STAR_SPACING)),
			center.add(side.scale(-STAR_SPACING)),
			center.add(forward.scale(STAR_SPACING)),
			center.add(forward.scale(-STAR_SPACING))
		)
			: List.of(center, center.add(side.scale(STAR_SPACING)), center.add(side.scale(-STAR_SPACING)));
	}

	public static boolean disk(Vec3 point, Vec3 center, double radius) {
		// Every shape that uses disk gets ORBIT_INNER as its vertical tolerance, not the given
		// radius.
		return Math.abs(point.y - center.y) <= ORBIT_INNER && point.subtract(center).horizontalDistanceSqr() <= radius * radius;
	}

	public static boolean corridor(Vec3 point, Vec3 origin, Vec3 dir, double min, double max, double halfWidth) {
		Vec3 axis = horizontal(dir);
		Vec3 offset = point.subtract(origin);
		double dot = offset.dot(axis);
		// dot is the distance along the heading, and cross is the signed sideways offset from that
		// axis.
		double cross = offset.x * axis.z - offset.z * axis.x;
		return Math.abs(offset.y) <= ORBIT_INNER && dot >= min && dot <= max && Math.abs(cross) <= halfWidth;
	}

	public static boolean inside(
		int kind,
		Vec3 point,
		Vec3 start,
		Vec3 anchor,
		Vec3 dir,
		int shape,
		int charge
	) {
		return switch (kind) {
			case LANCE -> corridor(point, start, dir, LANCE_START, LANCE_LENGTH, LANCE_HALF_WIDTH);
			case ORBIT -> disk(point, start, ORBIT_OUTER) && !disk(point, start, ORBIT_INNER);
			case STARFALL -> stars(anchor, dir, shape).stream().anyMatch(star -> disk(point, star, STAR_RADIUS));
			case CHARGE -> {
				double distance = chargeDistance(charge);
				// The hit band moves with the charger; at tick 40 it spans 2.8 to 6.8 blocks
				// ahead.
				yield corridor(point, start, dir, Math.max(0.0, distance - 2.2), distance + 1.8, CHARGE_HALF_WIDTH);
			}
			// Two perpendicular 22-block strips that cross at the anchor.
			case MERIDIANS -> corridor(point, anchor, dir, -MERIDIAN_LENGTH, MERIDIAN_LENGTH, MERIDIAN_HALF_WIDTH)
				|| corridor(point, anchor, side(dir), -MERIDIAN_LENGTH, MERIDIAN_LENGTH, MERIDIAN_HALF_WIDTH);
			// For ECLIPSE the charge argument is the move tick: before 86 the inner disk hits, and
			// from 86 the ring between 5.2 and 12 hits.
			case ECLIPSE -> charge < 86
				? disk(point, start, ECLIPSE_INNER)
				: disk(point, start, ECLIPSE_OUTER) && !disk(point, start, ECLIPSE_INNER);
			default -> false;
		};
	}

}
