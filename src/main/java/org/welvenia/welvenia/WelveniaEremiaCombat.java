/*
 * Works out, from arithmetic alone, which action comes next, when each action releases, deals
 * damage and ends, and whether a point lies in its danger zone. Callers keep the action id and its
 * age in ticks and pass them back in on every call, since the class holds only constants. beat and
 * strike give the damage ticks, the index and release-tick helpers pick which sub-attack is live
 * at a given age, and inside joins those to the flat-plane geometry helpers to test one point.
 */
package org.welvenia.welvenia;

import net.minecraft.world.phys.Vec3;

/**
 * Pure timing and geometry for Eremia's six-action fight.  Position, direction,
 * and elapsed action age fully describe the danger zones of each action.
 */
public final class WelveniaEremiaCombat {
	/**
	 * release, duration, damage, beat and inside all fall to their zero, -1 or false default for
	 * IDLE or any unknown id, and next only ever returns BENEDICTION through ABSOLUTION.
	 */
	public static final int IDLE = 0;
	public static final int BENEDICTION = 1;
	public static final int HALO = 2;
	public static final int FEATHERS = 3;
	public static final int PARTITION = 4;
	public static final int CRADLE = 5;
	public static final int ABSOLUTION = 6;

	/**
	 * Lengths are in blocks and angles in degrees, with each half angle measured to one side of
	 * the aim, so HALO covers 160 degrees and ABSOLUTION's safe wedge covers 64.
	 */
	public static final double PATCH_RADIUS = 2.2D;
	public static final double HALO_INNER = 1.8D;
	public static final double HALO_RADIUS = 8.0D;
	public static final double HALO_HALF_ANGLE = 80.0D;
	public static final double FEATHER_START = 2.0D;
	public static final double FEATHER_LENGTH = 24.0D;
	public static final double FEATHER_HALF_WIDTH = 1.1D;
	public static final double PARTITION_START = 0.0D;
	public static final double PARTITION_LENGTH = 20.0D;
	public static final double PARTITION_HALF_WIDTH = 11.5D;
	public static final double PARTITION_SAFE_HALF_WIDTH = 3.0D;
	public static final double RING_HALF_WIDTH = 0.70D;
	public static final double RING_JUMP_HEIGHT = 0.80D;
	public static final double ABSOLUTION_INNER = 3.0D;
	public static final double ABSOLUTION_RADIUS = 22.0D;
	public static final double ABSOLUTION_SAFE_HALF_ANGLE = 32.0D;
	/**
	 * Tick window in which Benediction's patches hurt, half-open as tested by patchesActive.
	 */
	public static final int PATCH_START = 32;
	public static final int PATCH_END = 92;
	public static final int REST_TICKS = 40;

	private WelveniaEremiaCombat() {
	}

	/**
	 * Age at which the action's first hit lands; it matches the first beat, e.g. FEATHERS at 36.
	 */
	public static int release(int action) {
		return switch (action) {
			case BENEDICTION -> 32;
			case HALO -> 30;
			case FEATHERS -> 36;
			case PARTITION -> 42;
			case CRADLE -> 36;
			case ABSOLUTION -> 52;
			default -> 0;
		};
	}

	/**
	 * Each length runs past the action's last beat, e.g. PARTITION's final beat at 106 of 138.
	 */
	public static int duration(int action) {
		return switch (action) {
			case BENEDICTION -> 112;
			case HALO -> 64;
			case FEATHERS -> 112;
			case PARTITION -> 138;
			case CRADLE -> 108;
			case ABSOLUTION -> 146;
			default -> 0;
		};
	}

	public static int recovery(int action) {
		// IDLE and unknown ids also get 32.
		return action == HALO ? 28 : 32;
	}

	/**
	 * A deterministic action cycle; phase 2 uses its own sequence.
	 */
	public static int next(int phase, int movesSinceOpen) {
		final int[] light = {BENEDICTION, HALO, FEATHERS, CRADLE, HALO, FEATHERS};
		final int[] dominion = {PARTITION, FEATHERS, ABSOLUTION, CRADLE, BENEDICTION, HALO};
		int[] cycle = phase == 2 ? dominion : light;
		// Phase 2 uses dominion and any other phase uses light; floorMod keeps a negative count in
		// range, so -1 picks the last entry, FEATHERS in light.
		return cycle[Math.floorMod(movesSinceOpen, cycle.length)];
	}

	public static float damage(int action) {
		return switch (action) {
			case BENEDICTION -> 12.0F;
			case HALO -> 22.0F;
			case FEATHERS -> 18.0F;
			case PARTITION -> 20.0F;
			case CRADLE -> 19.0F;
			case ABSOLUTION -> 27.0F;
			default -> 0.0F;
		};
	}

	/** Returns the zero-based damage beat for {@code ageTicks}, or -1. */
	public static int beat(int action, int ageTicks) {
		// Each beat tick equals the matching release tick, e.g. FEATHERS beat 1 is
		// featherReleaseTick(1) = 36 + 24 = 60; CRADLE reports beat 0 on every tick from 36 to 76
		// inclusive, and BENEDICTION falls through to -1.
		if (action == HALO) return ageTicks == 30 ? 0 : -1;
		if (action == FEATHERS) return ageTicks == 36 ? 0 : ageTicks == 60 ? 1 : ageTicks == 84 ? 2 : -1;
		if (action == PARTITION) return ageTicks == 42 ? 0 : ageTicks == 74 ? 1 : ageTicks == 106 ? 2 : -1;
		if (action == CRADLE) return ageTicks >= 36 && ageTicks <= 76 ? 0 : -1;
		if (action == ABSOLUTION) return ageTicks == 52 ? 0 : ageTicks == 112 ? 1 : -1;
		return -1;
	}

	public static boolean strike(int action, int ageTicks) {
		// True only on the ticks beat names: three single ticks for FEATHERS, but 41 ticks in a
		// row for CRADLE.
		return beat(action, ageTicks) >= 0;
	}

	public static Vec3 horizontal(Vec3 vector) {
		Vec3 flat = vector.multiply(1.0D, 0.0D, 1.0D);
		// A vertical or zero vector has no flat heading, so it falls back to +Z instead of
		// normalizing a near-zero length.
		return flat.lengthSqr() < 1.0E-10D ? new Vec3(0.0D, 0.0D, 1.0D) : flat.normalize();
	}

	public static Vec3 side(Vec3 facing) {
		Vec3 forward = horizontal(facing);
		// Quarter turn of the flat facing, the same as rotate(facing, 90): facing +Z gives (-1, 0,
		// 0).
		return new Vec3(-forward.z, 0.0D, forward.x);
	}

	public static Vec3 rotate(Vec3 direction, double degrees) {
		Vec3 forward = horizontal(direction);
		double radians = Math.toRadians(degrees);
		double cos = Math.cos(radians);
		double sin = Math.sin(radians);
		// Rotates about the y axis in the XZ plane; positive degrees turn +Z toward -X.
		return new Vec3(forward.x * cos - forward.z * sin, 0.0D, forward.x * sin + forward.z * cos);
	}

	public static boolean disk(Vec3 point, Vec3 center, double radius, double halfHeight) {
		// Upright cylinder test that compares squared horizontal distance so no square root is
		// needed.
		return Math.abs(point.y - center.y) <= halfHeight && point.subtract(center).horizontalDistanceSqr() <= radius * radius;
	}

	public static double along(Vec3 point, Vec3 origin, Vec3 facing) {
		// Signed distance ahead of origin; with lateral it gives the point's coordinates in the
		// facing's frame.
		return point.subtract(origin).dot(horizontal(facing));
	}

	public static double lateral(Vec3 point, Vec3 origin, Vec3 facing) {
		return point.subtract(origin).dot(side(facing));
	}

	public static boolean corridor(Vec3 point, Vec3 origin, Vec3 facing, double start, double end, double halfWidth, double halfHeight) {
		// Box in the facing's frame, with every bound measured from origin; nothing behind start
		// counts, so a feather corridor starting at 2 leaves the caster's own spot clear.
		return Math.abs(point.y - origin.y) <= halfHeight
				&& along(point, origin, facing) >= start
				&& along(point, origin, facing) <= end
				&& Math.abs(lateral(point, origin, facing)) <= halfWidth;
	}

	public static Vec3 patchCenter(Vec3 origin, Vec3 facing, int patch) {
		// Patch 0 sits on origin and patches 1 and 2 five blocks to either side and three ahead;
		// the index is clamped, so -4 gives origin and 7 gives patch 2.
		return switch (Math.clamp(patch, 0, 2)) {
			case 1 -> origin.add(side(facing).scale(-5.0D)).add(horizontal(facing).scale(3.0D));
			case 2 -> origin.add(side(facing).scale(5.0D)).add(horizontal(facing).scale(3.0D));
			default -> origin;
		};
	}

	public static int patchIndex(Vec3 point, Vec3 origin, Vec3 facing) {
		// Returns the first disk holding the point; patch 0 and each side patch are about 5.8
		// apart, more than two radii, so no point lies in two.
		for (int patch = 0; patch < 3; patch++) {
			if (disk(point, patchCenter(origin, facing, patch), PATCH_RADIUS, 1.8D)) return patch;
		}
		return -1;
	}

	public static boolean patchesActive(float age) {
		// Age 32 is active, 92 is not.
		return age >= PATCH_START && age < PATCH_END;
	}

	public static double featherAngle(int lane) {
		// Lane 0 turns 26 degrees toward +X from the facing, lane 2 toward -X, and lane 1 goes
		// straight.
		return switch (Math.clamp(lane, 0, 2)) {
			case 0 -> -26.0D;
			case 2 -> 26.0D;
			default -> 0.0D;
		};
	}

	public static Vec3 featherDirection(Vec3 facing, int lane) {
		return rotate(facing, featherAngle(lane));
	}

	public static Vec3 featherLane(Vec3 origin, Vec3 facing, int lane) {
		return origin.add(featherDirection(facing, lane).scale(FEATHER_START));
	}

	public static int featherReleaseTick(int index) {
		// Lanes release 24 ticks apart: 36, 60, 84.
		return 36 + Math.clamp(index, 0, 2) * 24;
	}

	public static int featherIndex(float age) {
		// Ages up to 36 give 0, 37 to 60 give 1 and later ages give 2, so at each beat tick the
		// lane tested is the one just released.
		return age <= 36.0F ? 0 : age <= 60.0F ? 1 : 2;
	}

	public static int partitionReleaseTick(int index) {
		return 42 + Math.clamp(index, 0, 2) * 32;
	}

	public static int partitionIndex(float age) {
		// Same scheme as featherIndex, with breaks at 42 and 74.
		return age <= 42.0F ? 0 : age <= 74.0F ? 1 : 2;
	}

	public static double partitionSafeCenter(int index) {
		// Safe band sits on the negative side for the first hit, the positive side for the second
		// and the middle for the third.
		return switch (Math.clamp(index, 0, 2)) {
			case 0 -> -5.5D;
			case 1 -> 5.5D;
			default -> 0.0D;
		};
	}

	public static boolean partitionSafe(Vec3 point, Vec3 origin, Vec3 facing, int index) {
		// For index 0, lateral offsets from -8.5 to -2.5 are safe, while the rest of the
		// 11.5-half-width corridor is not.
		return Math.abs(lateral(point, origin, facing) - partitionSafeCenter(index)) <= PARTITION_SAFE_HALF_WIDTH;
	}

	public static double cradleRadius(float age) {
		// Grows from 3 at age 36 to 3 + 40 × 0.425 = 20 at age 76 and is clamped outside that
		// range; age 56 gives 11.5.
		return 3.0D + Math.clamp(age - 36.0F, 0.0F, 40.0F) * 0.425D;
	}

	public static boolean cradleActive(float age) {
		return age >= 36.0F && age <= 76.0F;
	}

	public static int absolutionReleaseTick(int index) {
		return 52 + Math.clamp(index, 0, 1) * 60;
	}

	public static int absolutionIndex(float age) {
		return age <= 52.0F ? 0 : 1;
	}

	public static Vec3 absolutionSafeDirection(Vec3 facing, int index) {
		// Only index 0 turns +45 degrees; every other index turns -45.
		return rotate(facing, index == 0 ? 45.0D : -45.0D);
	}

	public static boolean inFan(Vec3 point, Vec3 origin, Vec3 facing, double minimum, double maximum, double halfAngle, double halfHeight) {
		Vec3 relative = point.subtract(origin);
		double distance = relative.horizontalDistance();
		// Checks the vertical gap and range first, then the angle, by comparing the dot of the
		// flat directions with cos(halfAngle), about 0.17 for HALO; a point within 0.001 of origin
		// skips the angle test because it has no direction.
		return Math.abs(relative.y) <= halfHeight
				&& distance >= minimum && distance <= maximum
				&& (distance < 1.0E-3D || horizontal(relative).dot(horizontal(facing)) >= Math.cos(Math.toRadians(halfAngle)));
	}

	public static boolean inside(int action, Vec3 point, Vec3 position, Vec3 target, Vec3 facing, int rage, int age) {
		// BENEDICTION and CRADLE are centered on target, the rest on position, and age picks the
		// live lane, band or wedge through the index helpers.
		return switch (action) {
			case BENEDICTION -> patchesActive(age) && patchIndex(point, target, facing) >= 0;
			case HALO -> inFan(point, position, facing, HALO_INNER, HALO_RADIUS, HALO_HALF_ANGLE, 3.5D);
			case FEATHERS -> corridor(point, position, featherDirection(facing, featherIndex(age)), FEATHER_START, FEATHER_LENGTH, FEATHER_HALF_WIDTH, 3.5D);
			case PARTITION -> corridor(point, position, facing, PARTITION_START, PARTITION_LENGTH, PARTITION_HALF_WIDTH, 3.5D)
					&& !partitionSafe(point, position, facing, partitionIndex(age));
			case CRADLE -> {
				double horizontal = point.subtract(target).horizontalDistance();
				// Band 0.7 either side of cradleRadius, tested from 0.6 below target's y to 0.8
				// above, so a point higher than that clears it; outside ages 36 to 76 the band
				// stays at radius 3 or 20.
				yield point.y - target.y >= -0.6D && point.y - target.y <= RING_JUMP_HEIGHT
						&& Math.abs(horizontal - cradleRadius(age)) <= RING_HALF_WIDTH;
			}
			case ABSOLUTION -> {
				double distance = point.subtract(position).horizontalDistance();
				// Annulus from 3 to 22 around position, minus a wedge aimed 45 degrees off facing,
				// so standing in the wedge or closer than 3 avoids the hit.
				yield Math.abs(point.y - position.y) <= 3.5D && distance >= ABSOLUTION_INNER && distance <= ABSOLUTION_RADIUS
						&& !inFan(point, position, absolutionSafeDirection(facing, absolutionIndex(age)),
								0.0D, ABSOLUTION_RADIUS, ABSOLUTION_SAFE_HALF_ANGLE, 3.5D);
			}
			default -> false;
		};
	}
}
