/*
 * Builds the animated body mesh for the Ordion boss from block-style boxes, tapered beams and
 * rotated boxes. pose turns stance, attack, phase and age into eased 0..1 factors, and
 * texturedBody uses those factors to place every part relative to the ground-centered anchor.
 * Solid parts go into one mesh, and glowing symbol parts go into a second mesh with its own alpha.
 * The symbol mesh is appended at the end, the whole model is turned toward facing, and the face
 * count is checked against MAX_BODY_FACES. segmentedRing and orient work on the older
 * WelveniaVolumeMesh faces instead.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Ordion body geometry built from block-shaped cuboids, beams and oriented boxes.
 *
 * <p>The entity anchor is the ground center, feet-level.
 */
public final class WelveniaAstralGeometry {

	// ── colour palette ────────────────────────────────────────────────────────
	public static final int STONE    = 0x526C7A; // slate stone body
	public static final int DARK     = 0x243C4D; // shadow / deep recess
	public static final int EDGE     = 0xA9BEC1; // bright edge
	public static final int BRONZE   = 0xBCA06B; // warm bronze ornament
	public static final int OLD_GOLD = 0x716147; // quiet gold ornament
	public static final int CORE     = 0x83E0EB; // celestial core glow
	public static final int WHITE    = 0xDBF4E9; // white

	/**
	 * Reference up vector for building ring frames; steppedRing and segmentedRing fall back to the
	 * x axis when a ring axis lies close to it.
	 */
	private static final Vec3 UP    = new Vec3(0, 1, 0);
	private static final Vec3 FRONT = new Vec3(0, 0, 1);

	/** Normalized body pose. */
	public record Pose(
		float opening,   // 0 closed, 1 fully open
		float bend,      // 0 upright, 1 bowed
		float dissolve,  // 0 solid, 1 vanished
		float charge,    // 0 idle, 1 fully charged
		float strike,    // 0..1..0 strike arc after the windup
		float phaseOpen  // 0..1 second-phase opening
	) {}

	/**
	 * Phase 1 opens the body from age 12 to age 94 (12 + 82). Phase 4 takes bend and dissolve from
	 * WelveniaAstralDefeat, and phase 2 overrides phaseOpen with a 55-tick ramp. charge eases over
	 * the windup ticks. strike is sin(pi * ease(...)), so it is zero before release, peaks 9 ticks
	 * after it and returns to zero at 18. For example, with total 20 and attackTick 29, (29 - 20)
	 * / 18 = 0.5, ease gives 0.5 and sin(pi/2) = 1.
	 */
	public static Pose pose(int stance, int attack, float attackTick, int phase, float age, float time) {
		float opening = phase == 1 ? ease((age - 12) / 82.0F) : 1.0F;
		float bend = phase == 4 ? WelveniaAstralDefeat.fall(age) : 0.0F;
		float dissolve = phase == 4 ? WelveniaAstralDefeat.vanish(age) : 0.0F;
		float phaseOpen = stance == 2 ? 1.0F : 0.0F;
		if (phase == 2) phaseOpen = ease(age / 55.0F);
		float total = attack == 0 ? 0.0F : windup(attack);
		float charge = attack == 0 ? 0.0F : ease(attackTick / Math.max(1, total));
		float strike = attack == 0 ? 0.0F : (float) Math.sin(Math.PI * ease((attackTick - total) / 18.0F));
		return new Pose(opening, bend, dissolve, charge, strike, phaseOpen);
	}

	/**
	 * Clamped to at least 1 so pose can divide attackTick by it.
	 */
	static int windup(int attack) {
		return Math.max(1, WelveniaAstralCombat.release(attack));
	}

	/**
	 * Smoothstep: the input is clamped first, so values past either end hold at 0 or 1. For
	 * example, 0.25 gives 0.0625 * 2.5 = 0.15625.
	 */
	public static float ease(float value) {
		float x = Math.clamp(value, 0.0F, 1.0F);
		return x * x * (3.0F - 2.0F * x);
	}

	/** Center of the body core ring for the given pose. */
	public static Vec3 core(Pose pose, float time) {
		// At full bend the core drops by 0.68 and moves 0.62 forward, giving (0, 2.97, 0.80).
		return new Vec3(
			0.0,
			3.65 - 0.68 * pose.bend(),
			0.18 + 0.62 * pose.bend()
		);
	}

	// ── main body builder ─────────────────────────────────────────────────────

	/**
	 * Returns the ground-centered Ordion mesh, or an empty list when the
	 * body is fully dissolved.
	 */
	public static List<WelveniaVolumeMesh.Face> body(
		int stance, int attack, float attackTick, int phase, float age, float time, Vec3 facing
	) {
		// Builds the block-model faces and converts them with legacy, so an empty textured result
		// stays empty.
		return WelveniaBlockModelMesh.legacy(
			texturedBody(stance, attack, attackTick, phase, age, time, facing)
		);
	}

	public static List<WelveniaBlockModelMesh.Face> texturedBody(
		int stance, int attack, float attackTick, int phase, float age, float time, Vec3 facing
	) {
		Pose p = pose(stance, attack, attackTick, phase, age, time);
		// Past this threshold the body is treated as gone, and nothing is built.
		if (p.dissolve() >= 0.999F) return List.of();

		// Body alpha falls linearly with dissolve and is handed to the solid mesh.
		float a = 1.0F - p.dissolve();
		WelveniaBlockModelMesh m = new WelveniaBlockModelMesh(a);

		// Gentle idle bob of the core.
		double float_y = 0.035 * Math.sin(time * 0.06) * p.opening();
		// Uses the same 0.68 factor as the core drop so the chest and hips sink with it; bendZ
		// pushes them forward by 30% of that.
		double bendPx  = 0.68 * p.bend();
		double bendZ   = bendPx * 0.3;
		Vec3 core = core(p, time).add(0, float_y, 0);

		// ── Legs ──────────────────────────────────────────────────────────────
		for (int side : new int[]{-1, 1}) {
			double sx = side * 0.625;
			Vec3 foot = new Vec3(sx, 0.25, 0.25);
			m.box(foot, 0.875, 0.4375, 1.25, MAT_DARK);
			m.box(foot.add(0, 0.0625, 0.453125), 0.875, 0.3125, 0.375, MAT_BRONZE);

			Vec3 ankle = new Vec3(sx, 0.5625, -0.0625);
			Vec3 knee = new Vec3(side * 0.75,
				1.375 - bendPx * 0.25,
				0.125 + bendZ
			);
			Vec3 hip = new Vec3(side * 0.5625,
				2.25 - bendPx * 0.60,
				bendZ
			);
			// Each leg is two stone limbs, ankle to knee and knee to hip, with an edge plate and
			// bronze stud on the knee front.
			stoneLimb(m, ankle, knee, 0.625, 0.625);
			stoneLimb(m, knee, hip, 0.75, 0.6875);
			m.box(knee.add(0, 0, 0.25), 0.75, 0.5625, 0.3125, MAT_EDGE);
			m.box(knee.add(0, 0.0625, 0.425), 0.375, 0.125, 0.0625, MAT_BRONZE);
		}

		// ── Chest, seam, waist, and shoulder ornaments ─────────────────────────
		m.box(new Vec3(0, 2.1875 - bendPx * 0.60, 0.0625 + bendZ),
			1.5625, 0.5, 0.875, MAT_DARK);
		m.box(new Vec3(0, 2.40625 - bendPx * 0.70, 0.46875 + bendZ),
			1.4375, 0.1875, 0.1875, MAT_BRONZE);

		// Shoulders widen from 0.875 to 1.1875 as phaseOpen goes from 0 to 1.
		double shoulderSpread = 0.875 + 0.3125 * p.phaseOpen();
		for (int side : new int[]{-1, 1}) {
			m.box(core.add(side * shoulderSpread, -0.125, -0.1875),
				0.5, 1.875, 0.75, MAT_STONE);
			m.box(core.add(side * shoulderSpread, 0.6875, -0.15625),
				0.6875, 0.3125, 0.8125, MAT_EDGE);
			m.box(core.add(side * shoulderSpread, -0.875, -0.15625),
				0.625, 0.25, 0.8125, MAT_BRONZE);
			m.box(core.add(side * shoulderSpread, -0.125, 0.21875),
				0.125, 1.125, 0.0625, MAT_BRONZE);
		}
		m.box(core.add(0, 1.03125, -0.1875),
			2.125 + 0.625 * p.phaseOpen(), 0.375, 0.8125, MAT_STONE);
		m.box(core.add(0, 1.21875, -0.1875),
			1.75, 0.125, 0.75, MAT_EDGE);
		m.box(core.add(0, -1.03125, -0.125),
			1.875 + 0.625 * p.phaseOpen(), 0.3125, 0.75, MAT_STONE);
		m.box(core.add(0, -1.1875, -0.09375),
			1.4375, 0.125, 0.6875, MAT_OLD_GOLD);

		// ── Central faceted ring and escalating core symbol ─────────────────────
		float coreSymbolAlpha = a * (0.20F + 0.80F * p.opening())
			* (phase == 4 ? 1.0F - ease((age - 70) / 58.0F) : 1.0F);
		// The symbol mesh gets its own alpha: a * (0.2 + 0.8 * opening), so a closed body still
		// shows 20% glow. In phase 4 it also fades out between age 70 and age 128.
		double ringScale = 0.6875 + 0.25 * p.phaseOpen();
		double ringSpin = time * 0.014;
		// An omitted segment of -1 leaves the ring closed, and the ring's tilt axis sways with its
		// spin.
		steppedRing(m, core, new Vec3(Math.sin(ringSpin) * 0.35, 0.25, 1.0),
			ringScale, 0.125, ringSpin, MAT_BRONZE, -1);
		WelveniaBlockModelMesh symbol = new WelveniaBlockModelMesh(coreSymbolAlpha);
		blockStar(symbol, core, 0.375 + 0.25 * p.phaseOpen(), time * 0.035);
		// Four extra core markers appear only once the second-phase opening has started.
		if (p.phaseOpen() > 0.01F) {
			for (int side : new int[]{-1, 1}) {
				symbol.box(core.add(side * (ringScale + 0.1875), 0, 0.25),
					0.125, 0.25, 0.125, MAT_CORE);
				symbol.box(core.add(0, side * (ringScale + 0.1875), 0.25),
					0.25, 0.125, 0.125, MAT_CORE);
			}
		}

		// ── Head, brow, visor line, and ceremonial crown bands ─────────────────
		Vec3 head = core.add(0, 1.66 - 0.17 * p.bend(), 0.02 + 0.22 * p.bend());
		// The head sits above the core and tips down and forward with bend; its eye slits and brow
		// dot go to the symbol mesh.
		m.box(head.add(0, 0, -0.125), 1.125, 0.9375, 0.875, MAT_STONE);
		m.box(head.add(0, -0.03125, 0.328125), 0.875, 0.625, 0.0625, MAT_DARK);
		m.box(head.add(0, 0.34375, 0.328125), 1.125, 0.1875, 0.125, MAT_EDGE);
		m.box(head.add(0, -0.40625, 0.328125), 1.0, 0.125, 0.125, MAT_BRONZE);
		m.box(head.add(0, -0.03125, 0.390625), 0.125, 0.4375, 0.125, MAT_BRONZE);
		for (int side : new int[]{-1, 1}) {
			symbol.box(head.add(side * 0.25, 0.09375, 0.37109375),
				0.1875, 0.125, 0.03125, MAT_CORE);
			m.box(head.add(side * 0.46875, -0.09375, 0.34375),
				0.125, 0.4375, 0.125, MAT_EDGE);
			m.box(head.add(side * 0.40625, 0.5625, -0.125),
				0.25, 0.3125, 0.3125, MAT_BRONZE);
			m.box(head.add(side * 0.46875, 0.78125, -0.125),
				0.125, 0.125, 0.25, MAT_EDGE);
		}
		symbol.box(head.add(0, 0.21875, 0.46484375),
			0.0625, 0.0625, 0.03125, MAT_WHITE);

		// ── Four gauntlet arms, upper pair and smaller lower pair ───────────────
		for (int side : new int[]{-1, 1}) {
			// Layer 0 is the upper arm pair; layer 1 is the lower pair at 75% scale and with less
			// reach.
			for (int layer = 0; layer < 2; layer++) {
				boolean offhand = layer == 1;
				double layerScale = offhand ? 0.75 : 1.0;
				double baseReach = offhand ? 1.3125 : 1.4375;
				double reach = baseReach + 0.625 * p.phaseOpen();
				// Only attacks 2, 3, 5 and 6 raise the arms with charge, and only attacks 1 and 4
				// swing them forward with strike.
				double chargeAmount = attack == 2 || attack == 3
					|| attack == 5 || attack == 6 ? p.charge() : 0.0;
				double backpull = (offhand ? 0.25 : 0.55) * chargeAmount
					+ 0.64 * p.phaseOpen();
				double strike = attack == 1 || attack == 4 ? p.strike() : 0.0;
				Vec3 shoulder = core.add(side * reach,
					offhand ? -0.5 : 0.6875, -0.1875);
				// Sideways elbow spread is scaled by opening, so arms hang straight while the body
				// is closed.
				Vec3 elbow = shoulder.add(
					side * (offhand ? 0.5625 : 0.875) * p.opening(),
					-0.6875 + backpull, -0.0625 + 0.75 * strike);
				Vec3 wrist = elbow.add(side * (offhand ? -0.1875 : 0.1875),
					-0.75 + 0.9 * chargeAmount, 1.1 * strike);
				// During defeat the elbows and wrists droop and move forward with bend.
				if (phase == 4) {
					elbow = elbow.add(0, -0.3 * p.bend(), 0.2 * p.bend());
					wrist = wrist.add(0, -0.44 * p.bend(), 0.5 * p.bend());
				}
				// The hand's center is clamped to 0.0625 + half its box height, so its underside
				// never sinks below 0.0625. For the upper pair that minimum is 0.4375.
				double arm = 0.375 * layerScale;
				// Keep the hand above the ground.
				Vec3 hand = new Vec3(wrist.x, Math.max(0.0625 + arm, wrist.y), wrist.z);
				m.box(shoulder, 0.875 * layerScale, 0.6875 * layerScale,
					0.9375 * layerScale, MAT_STONE);
				m.box(shoulder.add(0, 0.34375 * layerScale, 0.03125),
					0.9375 * layerScale, 0.1875 * layerScale,
					1.0 * layerScale, MAT_BRONZE);
				stoneLimb(m, shoulder, elbow,
					0.5625 * layerScale, 0.625 * layerScale);
				m.box(elbow, 0.625 * layerScale, 0.5625 * layerScale,
					0.6875 * layerScale, MAT_DARK);
				stoneLimb(m, elbow, hand,
					0.6875 * layerScale, 0.6875 * layerScale);
				m.box(hand, 0.8125 * layerScale, 0.75 * layerScale,
					0.875 * layerScale, MAT_STONE);
				m.box(hand.add(0, 0.0625 * layerScale, 0.421875 * layerScale),
					0.8125 * layerScale, 0.25 * layerScale,
					0.09375 * layerScale, MAT_BRONZE);
				symbol.box(hand.add(0, -0.125 * layerScale,
					0.474609375 * layerScale),
					0.125 * layerScale, 0.125 * layerScale,
					0.03125 * layerScale, MAT_CORE);
			}
		}

		// ── Back panels and hem ───────────────────────────────────────────────
		for (int side : new int[]{-1, 1}) {
			m.box(core.add(side * 0.6875, -0.5, -0.6875),
				0.5625, 1.25, 0.25, MAT_DARK);
			m.box(core.add(side * 0.6875, -1.1875, -0.6875),
				0.4375, 0.125, 0.25, MAT_BRONZE);
		}
		m.box(core.add(0, -0.5625, -0.78125), 0.625, 1.75, 0.25, MAT_STONE);

		// ── Dual stepped rings behind the body with four nodes ────────────────
		Vec3 ringCenter = core.add(0, 0.58 + 0.28 * p.opening(), -0.875);
		// Radius shared by both back rings and the four nodes, growing from 1.7 to 2.35 with
		// phaseOpen.
		double band = 1.7 + 0.65 * p.phaseOpen();
		// Omitting segment 2 also drops segment 3; the second ring omits 6 and 7 and tilts further
		// as phaseOpen grows.
		steppedRing(m, ringCenter, FRONT, band, 0.1875, time * 0.004,
			MAT_BRONZE, 2);
		steppedRing(m, ringCenter, new Vec3(0.22 + 0.58 * p.phaseOpen(), 1.0, 0.18),
			band * 1.03, 0.15625, -time * 0.005, MAT_STONE, 6);
		// The nodes sit a quarter turn apart and turn at the same 0.004 rate as the first back
		// ring.
		for (int i = 0; i < 4; i++) {
			double angle = i * Math.PI / 2.0 + time * 0.004;
			Vec3 nodeCenter = ringCenter.add(Math.cos(angle) * band,
				Math.sin(angle) * band, 0);
			m.box(nodeCenter, 0.3125, 0.3125, 0.25, MAT_EDGE);
			symbol.box(nodeCenter.add(0, 0, 0.15625),
				0.125, 0.125, 0.0625, MAT_CORE);
		}

		// Symbol faces are merged in before orientation so they turn with the body and count
		// toward the budget.
		m.append(symbol.faces());
		List<WelveniaBlockModelMesh.Face> oriented =
			WelveniaBlockModelMesh.orient(m.faces(), facing);
		// Any pose that builds more than MAX_BODY_FACES faces fails loudly instead of returning
		// the mesh.
		if (oriented.size() > MAX_BODY_FACES) {
			throw new IllegalStateException(
				"Ordion block model exceeded face budget: " + oriented.size()
			);
		}
		return oriented;
	}

	public static final int MAX_BODY_FACES = 1200;

	/**
	 * Material indices passed to WelveniaBlockModelMesh as the colour argument, in place of the
	 * RGB palette above.
	 */
	private static final int MAT_STONE = 12;
	private static final int MAT_DARK = 13;
	private static final int MAT_EDGE = 14;
	private static final int MAT_BRONZE = 15;
	private static final int MAT_OLD_GOLD = 16;
	private static final int MAT_CORE = 17;
	private static final int MAT_WHITE = 18;

	/**
	 * Adds a stone beam from start to end plus a bronze collar 0.125 wider. The collar starts 23%
	 * of the way along the limb and extends 0.125 along its direction.
	 */
	private static void stoneLimb(
		WelveniaBlockModelMesh mesh,
		Vec3 start,
		Vec3 end,
		double startSize,
		double endSize
	) {
		mesh.beam(start, end, startSize, endSize, MAT_STONE);
		Vec3 direction = end.subtract(start);
		mesh.beam(
			start.lerp(end, 0.23),
			start.lerp(end, 0.23).add(direction.normalize().scale(0.125)),
			startSize + 0.125,
			endSize + 0.125,
			MAT_BRONZE
		);
	}

	/**
	 * Adds a core-material cube with three white bars crossing it, each bar long along one axis.
	 * All of them are rotated by spin in the x-y plane and face FRONT.
	 */
	private static void blockStar(
		WelveniaBlockModelMesh mesh,
		Vec3 center,
		double size,
		double spin
	) {
		Vec3 rightAxis = new Vec3(Math.cos(spin), Math.sin(spin), 0);
		Vec3 upAxis = new Vec3(-Math.sin(spin), Math.cos(spin), 0);
		mesh.orientedBox(
			center,
			rightAxis,
			upAxis,
			FRONT,
			size * 1.5,
			size * 1.5,
			size * 1.25,
			MAT_CORE
		);
		for (int axis = 0; axis < 3; axis++) {
			mesh.orientedBox(
				center,
				rightAxis,
				upAxis,
				FRONT,
				axis == 0 ? size * 2.5 : size * 0.5,
				axis == 1 ? size * 2.5 : size * 0.5,
				axis == 2 ? size * 2.0 : size * 0.5,
				MAT_WHITE
			);
		}
	}

	/**
	 * Traces a 12-corner stepped square in the plane normal to axis and adds one box per edge. An
	 * edge from (-0.5,-1) to (0.5,-1) with radius 2 and width 0.1 gives a box centered at (0,-2),
	 * 2.1 long and 0.1 high. omittedSegment removes that edge and the following one, wrapping at
	 * 11; a negative value removes none.
	 */
	private static void steppedRing(
		WelveniaBlockModelMesh mesh,
		Vec3 center,
		Vec3 axis,
		double radius,
		double width,
		double angle,
		int color,
		int omittedSegment
	) {
		Vec3 normal = axis.normalize();
		Vec3 helper = normal.cross(UP);
		// When the axis is nearly vertical, the cross product with UP is near zero, so the x axis
		// is used instead.
		Vec3 right = helper.lengthSqr() < 0.01
			? new Vec3(1, 0, 0)
			: helper.normalize();
		Vec3 up = normal.cross(right).normalize();

		// Rotates the in-plane frame by angle so the whole outline spins around the normal.
		Vec3 rightAxis = right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
		Vec3 upAxis = up.scale(Math.cos(angle)).subtract(right.scale(Math.sin(angle)));
		double[][] square = {
			{-0.5, -1.0}, {0.5, -1.0}, {0.5, -0.5}, {1.0, -0.5},
			{1.0, 0.5}, {0.5, 0.5}, {0.5, 1.0}, {-0.5, 1.0},
			{-0.5, 0.5}, {-1.0, 0.5}, {-1.0, -0.5}, {-0.5, -0.5}
		};
		for (int segment = 0; segment < square.length; segment++) {
			if (segment == omittedSegment
				|| (omittedSegment >= 0
					&& segment == (omittedSegment + 1) % square.length)) continue;
			double[] a = square[segment];
			double[] b = square[(segment + 1) % square.length];
			Vec3 segmentCenter = center
				.add(rightAxis.scale((a[0] + b[0]) * 0.5 * radius))
				.add(upAxis.scale((a[1] + b[1]) * 0.5 * radius));
			double length = Math.abs(a[0] - b[0]) * radius + width;
			double height = Math.abs(a[1] - b[1]) * radius + width;
			mesh.orientedBox(segmentCenter, rightAxis, upAxis, normal,
				Math.max(width, length), Math.max(width, height), width, color);
		}
	}

	// ── utilities ─────────────────────────────────────────────────────────────

	/**
	 * Adds a circular ring of beam segments, leaving the segments at
	 * {@code gap} and the one after it open.
	 */
	static void segmentedRing(
		WelveniaVolumeMesh target, Vec3 center, Vec3 axis,
		double radius, double thickness, double offset,
		int color, float alpha, int segments, int gap
	) {
		// Each beam covers 82% of its slice, leaving small gaps between beams; with 12 segments a
		// beam runs from offset + 0 degrees to offset + 24.6 degrees. Skipping gap + 1 wraps, so
		// gap 11 also skips segment 0.
		Vec3 w = axis.normalize();
		Vec3 u = w.cross(UP);
		if (u.lengthSqr() < 0.01D) u = new Vec3(1, 0, 0);
		u = u.normalize();
		Vec3 v = w.cross(u).normalize();
		for (int i = 0; i < segments; i++) {
			if (i == gap || i == (gap + 1) % segments) continue;
			double a0 = offset + i * Math.PI * 2.0 / segments;
			double a1 = offset + (i + 0.82D) * Math.PI * 2.0 / segments;
			Vec3 p0 = center.add(u.scale(Math.cos(a0) * radius)).add(v.scale(Math.sin(a0) * radius));
			Vec3 p1 = center.add(u.scale(Math.cos(a1) * radius)).add(v.scale(Math.sin(a1) * radius));
			target.beam(p0, p1, thickness, color, alpha, false);
		}
	}

	/** Re-orients body faces so the model faces toward {@code facing}. */
	public static List<WelveniaVolumeMesh.Face> orient(
		List<WelveniaVolumeMesh.Face> faces, Vec3 facing
	) {
		// Model z maps to the horizontal facing, model x maps to a perpendicular right vector, and
		// y is unchanged. With facing (1,0,0), right is (0,0,-1) and a point at model z = 1 lands
		// at world x = 1.
		Vec3 forward = WelveniaBossVfxMesh.horizontal(facing);
		Vec3 right = new Vec3(forward.z, 0, -forward.x);
		List<WelveniaVolumeMesh.Face> out = new ArrayList<>(faces.size());
		for (WelveniaVolumeMesh.Face face : faces) {
			List<Vec3> points = face.points().stream()
				.map(p -> right.scale(p.x).add(0, p.y, 0).add(forward.scale(p.z)))
				.toList();
			out.add(new WelveniaVolumeMesh.Face(points, face.color(), face.glow()));
		}
		return List.copyOf(out);
	}

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private WelveniaAstralGeometry() {}
}
