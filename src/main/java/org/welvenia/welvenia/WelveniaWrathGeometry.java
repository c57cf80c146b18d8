/*
 * Builds an animated, block-textured body mesh for one creature from a handful of animation
 * inputs: mode, attack number and tick, state with its transition tick, and a running time. pose()
 * turns those inputs into a Pose, either by keyframes for an attack or by eased curves for each
 * state, and texturedBody() nudges that pose for walking. The legs are then built straight into
 * one mesh, while the torso, head, arms, sword, mantle and chains go into a second mesh whose
 * points are bent through upper(). grip() has to run before the arms and sword so the hands and
 * blade share one set of points, and it lifts those points until the sword stays above the ground.
 * The finished faces are checked against a budget and turned toward the facing vector.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class WelveniaWrathGeometry {
	/**
	 * Upper limit on the face count; texturedBody throws IllegalStateException when the combined
	 * legs-plus-torso mesh goes over it.
	 */
	public static final int MAX_BODY_FACES = 2800;
	public static final int FLESH = 0x9D302D;
	public static final int MUSCLE = 0xBD4540;
	public static final int SHADOW = 0x602127;
	public static final int IRON = 0x25272C;
	public static final int PLATE = 0x41434B;
	public static final int EDGE = 0x716167;
	public static final int BONE = 0xAF977C;
	public static final int HORN = 0x302731;
	public static final int MEMBRANE = 0x72252D;
	public static final int SCAR = 0xC2544B;
	public static final int CORE = 0xEB342D;
	public static final int EYE = 0xFFD1A0;
	private static final Vec3 FRONT = v(0, 0, 1);
	private static final Vec3 UP = v(0, 1, 0);

	/**
	 * Texture indices, passed as the texture argument to the box, beam and orientedBox builders
	 * below.
	 */
	private static final int ARMOR = 23;
	private static final int TRIM = 24;
	private static final int SINEW = 25;
	private static final int IVORY_CLOTH = 26;
	private static final int BLACK_CLOTH = 27;
	private static final int HORN_BONE = 28;
	private static final int MASK = 29;
	private static final int FANG = 30;
	private static final int BLADE = 31;
	private static final int STEEL = 32;
	private static final int EMBER = 33;

	/**
	 * Every field except alpha is a joint value: crouch and rise move the upper body down or up,
	 * lean and twist are angles in radians used by upper(), gripTurn is the sword's angle in the
	 * XY plane, gripLift raises the guard and wing drives the mantle's trailing. Only the SLAIN
	 * state sets alpha below 1.
	 */
	public record Pose(double crouch, double lean, double twist, double gripTurn, double gripLift, double wing, double rise, float alpha) {
	}

	/**
	 * Points on the sword axis, from the pommel toward the blade, plus the unit axis and the unit
	 * edge vector across it; the arms, sword and cuffs are all placed from these.
	 */
	public record Grip(Vec3 pommel, Vec3 lower, Vec3 upper, Vec3 guard, Vec3 direction, Vec3 edge) {
	}

	/**
	 * Smoothstep: clamps to [0, 1], then applies 3v² − 2v³, so the slope is zero at both ends. For
	 * example ease(0.25) = 0.0625 × 2.5 = 0.15625 and ease(0.5) = 0.5.
	 */
	public static float ease(float value) {
		float v = Math.clamp(value, 0.0F, 1.0F);
		return v * v * (3.0F - 2.0F * v);
	}

	/**
	 * Eased interpolation from a to b. Because ease clamps, a progress outside [0, 1] holds at a
	 * or b, which is why callers can pass raw ratios such as transition / 30 that keep growing.
	 */
	private static double smooth(double a, double b, double v) {
		return a + (b - a) * ease((float) v);
	}

	/**
	 * Half a sine wave: 0 at start, 1 at the midpoint and 0 at end, and 0 outside the window. For
	 * example pulse(51, 6, 96) = sin(π·45/90) = 1.
	 */
	private static double pulse(double tick, double start, double end) {
		if (tick < start || tick > end) {
			return 0.0;
		}
		return Math.sin(Math.PI * (tick - start) / (end - start));
	}

	/**
	 * One keyframe. track() requires the keys in ascending tick order.
	 */
	private record Key(float tick, Pose pose) {
	}

	/**
	 * Values compared against the state argument of pose() and texturedBody().
	 */
	private static final int
			IDLE = 0,
			SHEATHE = 1,
			DRAW = 2,
			SLAIN = 4;

	/**
	 * Builds a fully opaque Pose; both blend() and key() go through it, so any keyframed pose has
	 * alpha 1.
	 */
	private static Pose stance(double crouch, double lean, double twist, double gripTurn, double gripLift, double wing, double rise) {
		return new Pose(crouch, lean, twist, gripTurn, gripLift, wing, rise, 1.0F);
	}

	private static Key key(float tick, double crouch, double lean, double twist, double gripTurn, double gripLift, double wing, double rise) {
		return new Key(tick, stance(crouch, lean, twist, gripTurn, gripLift, wing, rise));
	}

	/**
	 * Blends each joint separately with the same eased progress p, and resets alpha to 1.
	 */
	private static Pose blend(Pose a, Pose b, double p) {
		return stance(
				smooth(a.crouch(), b.crouch(), p),
				smooth(a.lean(), b.lean(), p),
				smooth(a.twist(), b.twist(), p),
				smooth(a.gripTurn(), b.gripTurn(), p),
				smooth(a.gripLift(), b.gripLift(), p),
				smooth(a.wing(), b.wing(), p),
				smooth(a.rise(), b.rise(), p));
	}

	/**
	 * Samples a keyframe track at a tick. Before the first key it returns that key's pose, and
	 * after the last key it returns that key's pose. In between it eases across the surrounding
	 * pair, so for example tick 30.5 between keys at 27 and 34 gives fraction 0.5, eased to 0.5,
	 * which is halfway between them. At least one key is required.
	 */
	private static Pose track(float tick, Key... keys) {
		if (tick <= keys[0].tick()) {
			return keys[0].pose();
		}
		for (int i = 1; i < keys.length; i++) {
			if (tick <= keys[i].tick()) {
				return blend(keys[i - 1].pose(), keys[i].pose(),
						(tick - keys[i - 1].tick()) / (keys[i].tick() - keys[i - 1].tick()));
			}
		}
		return keys[keys.length - 1].pose();
	}

	/**
	 * Computes the pose in layers. Defaults come first, then one branch that overrides them. The
	 * state checks come before the attack check, so SHEATHE, DRAW and SLAIN ignore attack, and the
	 * IDLE breathing only runs when attack is 0. After that, mode-2 offsets are added on top.
	 */
	public static Pose pose(int mode, int attack, float attackTick, int state, float transition, float time) {
		double crouch = 0.0;
		double lean = 0.10;
		// Slow idle sway of the torso twist, about ±0.025 rad.
		double twist = 0.025 * Math.sin(time * 0.035);
		double grip = -0.65;
		double lift = 0.0;
		double wing = 0.10 + (mode == 2 ? 0.55 : 0.0);
		double rise = 0.0;
		float alpha = 1.0F;

		// settle eases from 0 to 1 as transition goes from 24 to 88, unwinding a deep crouch and
		// lean to upright. Meanwhile the wing pulse peaks at transition 100 with wing = 0.87.
		if (state == SHEATHE) {
			double settle = ease((transition - 24.0F) / 64.0F);
			crouch = 0.82 * (1.0 - settle);
			lean = 0.44 * (1.0 - settle);
			lift = -0.15 * (1.0 - settle);
			wing = 0.12 + 0.75 * pulse(transition, 55.0, 145.0);
			grip = smooth(-0.2, -0.65, settle);
		} else if (state == DRAW) {
			// surge peaks at transition 51. There grip turns from −0.65 up to 1.4 rad and lift
			// reaches 1.25, then both return by transition 96.
			double surge = pulse(transition, 6.0, 96.0);
			wing = 1.05;
			lift = 1.25 * surge;
			grip = smooth(-0.65, 1.4, surge);
			lean = 0.10 - 0.13 * surge;
		} else if (state == SLAIN) {
			double breathe = Math.sin(time * 0.075);
			// still goes from 1 to 0 over the first 30 ticks, fading the twist sway out.
			double still = 1.0F - ease(transition / 30.0F);
			double baseCrouch = (mode == 2 ? 0.48 : 0.0) + 0.025 * (1.0 + breathe);
			double baseLean = (mode == 2 ? 0.4 : 0.1) + 0.018 * breathe;
			// Crouch eases toward 0.95 between transitions 12 and 77, and lean eases toward 0.84
			// between 30 and 105. Both start from the breathing values the matching idle pose
			// would have had, so the collapse begins without a jump.
			crouch = baseCrouch + (0.95 - baseCrouch) * ease((transition - 12.0F) / 65.0F);
			lean = baseLean + (0.84 - baseLean) * ease((transition - 30.0F) / 75.0F);
			twist = 0.045 * Math.sin(time * 0.035) * still;
			wing = 0.12 * (1.0F - ease(transition / 95.0F));
			grip = smooth(-0.65, -0.35, transition / 30.0F);
			lift = smooth(0.045 * breathe, -0.25, transition / 30.0F);
			// Alpha fades between transitions 130 and 173. Once it is below 0.002, texturedBody
			// returns no faces at all.
			alpha = 1.0F - ease((transition - 130.0F) / 43.0F);
		} else if (attack != 0) {
			// Same values as the defaults above, minus the idle sway, so every track begins and
			// ends exactly on the neutral stance.
			Pose rest = stance(0.0, 0.10, 0.0, -0.65, 0.0, 0.10, 0.0);
			// Each attack is a keyframed swing that starts and ends at the resting stance.
			Pose keyed = switch (attack) {
				case 1 -> track(attackTick, new Key(0.0F, rest),
						key(27.0F, 0.1, -0.18, -0.28, 1.42, 1.35, 0.45, 0.0),
						key(34.0F, 0.34, 0.42, 0.22, -0.98, -0.35, 0.85, 0.0),
						key(44.0F, 0.38, 0.48, 0.3, -1.1, -0.4, 0.6, 0.0),
						new Key(76.0F, rest));
				case 2 -> track(attackTick, new Key(0.0F, rest),
						key(27.0F, 0.12, 0.03, 1.0, 0.4, 0.5, 0.55, 0.0),
						key(34.0F, 0.2, 0.25, -1.0, -1.15, 0.1, 0.9, 0.0),
						key(44.0F, 0.18, 0.2, -1.05, -1.2, 0.05, 0.7, 0.0),
						key(51.0F, 0.14, 0.02, -1.0, -0.2, 0.65, 0.55, 0.0),
						key(58.0F, 0.22, 0.28, 1.0, 0.8, 0.05, 0.9, 0.0),
						key(68.0F, 0.18, 0.2, 1.05, 0.85, 0.05, 0.65, 0.0),
						key(79.0F, 0.15, 0.04, 1.0, 0.55, 0.7, 0.6, 0.0),
						key(86.0F, 0.3, 0.34, -1.12, -1.25, -0.1, 1.0, 0.0),
						key(100.0F, 0.25, 0.28, -1.1, -1.2, -0.12, 0.7, 0.0),
						new Key(122.0F, rest));
				case 3 -> track(attackTick, new Key(0.0F, rest),
						key(42.0F, 0.12, -0.18, -0.24, 1.45, 1.45, 0.7, 0.0),
						key(50.0F, 0.4, 0.46, 0.2, -1.18, -0.35, 1.0, 0.0),
						key(62.0F, 0.42, 0.5, 0.24, -1.25, -0.4, 0.75, 0.0),
						new Key(94.0F, rest));
				// Attack 4 is the only track with a nonzero rise: 2.4 at tick 36, which lifts the
				// whole upper body and legs through upper() and leg().
				case 4 -> track(attackTick, new Key(0.0F, rest),
						key(22.0F, 0.52, 0.36, -0.2, 0.7, 0.25, 0.4, 0.0),
						key(36.0F, 0.06, 0.06, -0.12, 1.35, 1.0, 1.15, 2.4),
						key(48.0F, 0.1, 0.18, 0.05, 0.85, 0.7, 1.15, 1.0),
						key(54.0F, 0.66, 0.52, 0.25, -1.2, -0.3, 1.0, 0.0),
						key(66.0F, 0.48, 0.4, 0.22, -1.1, -0.3, 0.65, 0.0),
						new Key(94.0F, rest));
				case 5 -> track(attackTick, new Key(0.0F, rest),
						key(39.0F, 0.18, -0.1, 0.88, 1.22, 1.05, 0.65, 0.0),
						key(46.0F, 0.3, 0.38, -0.9, -1.18, -0.2, 1.0, 0.0),
						key(58.0F, 0.26, 0.3, -0.95, -1.2, -0.2, 0.75, 0.0),
						key(69.0F, 0.18, -0.08, -0.88, 0.65, 1.0, 0.65, 0.0),
						key(76.0F, 0.36, 0.44, 1.0, -1.15, -0.3, 1.05, 0.0),
						key(88.0F, 0.3, 0.35, 1.0, -1.2, -0.28, 0.75, 0.0),
						new Key(112.0F, rest));
				case 6 -> track(attackTick, new Key(0.0F, rest),
						key(44.0F, 0.2, -0.2, -0.25, 1.52, 1.5, 0.9, 0.0),
						key(52.0F, 0.48, 0.5, 0.24, -1.28, -0.4, 1.15, 0.0),
						key(64.0F, 0.42, 0.44, 0.25, -1.25, -0.35, 0.8, 0.0),
						key(77.0F, 0.18, -0.14, -0.22, 1.48, 1.35, 0.9, 0.0),
						key(84.0F, 0.5, 0.52, 0.26, -1.3, -0.42, 1.15, 0.0),
						key(96.0F, 0.44, 0.45, 0.27, -1.25, -0.35, 0.85, 0.0),
						key(109.0F, 0.2, -0.18, -0.26, 1.54, 1.5, 1.0, 0.0),
						key(116.0F, 0.58, 0.56, 0.32, -1.32, -0.42, 1.25, 0.0),
						key(130.0F, 0.48, 0.48, 0.3, -1.25, -0.35, 0.85, 0.0),
						new Key(156.0F, rest));
				// Any other attack number holds the rest stance.
				default -> rest;
			};
			crouch = keyed.crouch();
			lean = keyed.lean();
			twist = keyed.twist();
			grip = keyed.gripTurn();
			lift = keyed.gripLift();
			wing = keyed.wing();
			rise = keyed.rise();
		} else if (state == IDLE) {
			double breathe = Math.sin(time * 0.075);
			crouch = 0.025 * (1.0 + breathe);
			lean += 0.018 * breathe;
			lift = 0.045 * breathe;
			twist = 0.045 * Math.sin(time * 0.035);
		}

		// Mode-2 offsets also apply while an attack plays in IDLE, since this check runs after the
		// attack branch.
		if (state == IDLE && mode == 2) {
			crouch += 0.48;
			lean += 0.30;
		}
		// remnant eases in from transition 42 to 90 and adds the mode-2 idle crouch, lean and
		// breathing lift. Once surge has ended at 96, the draw therefore ends on the same crouch,
		// lean, twist and lift as the mode-2 idle pose, with only wing differing (1.05 against
		// 0.65).
		if (state == DRAW) {
			double remnant = ease((transition - 42.0F) / 48.0F);
			crouch += (0.48 + 0.025 * (1.0 + Math.sin(time * 0.075))) * remnant;
			lean += (0.30 + 0.018 * Math.sin(time * 0.075)) * remnant;
			twist = 0.045 * Math.sin(time * 0.035);
			lift += 0.045 * Math.sin(time * 0.075) * remnant;
		}

		return new Pose(crouch, lean, twist, grip, lift, wing, rise, alpha);
	}

	/**
	 * Places the sword. The direction lies mostly in the XY plane at angle gripTurn, with a small
	 * forward z. edge is perpendicular to it in XY, and up = edge × dir. Eight points along the
	 * sword, each at four corners (32 in all), are pushed through upper(), and the lowest world y
	 * is found. Sample distances are measured from this unshifted guard point, so they run 6.88/16
	 * (the 0.43 offset) beyond the offsets used in sword(); for example 68.88/16 matches the blade
	 * end at 62/16.
	 */
	public static Grip grip(Pose pose) {
		Vec3 dir = v(Math.cos(pose.gripTurn()), Math.sin(pose.gripTurn()), 0.10).normalize();
		Vec3 guard = v(0.10, 3.22 + pose.gripLift(), 1.02);
		Vec3 edge = v(-dir.y, dir.x, 0.0).normalize();
		Vec3 up = edge.cross(dir).normalize();
		double lowest = Double.POSITIVE_INFINITY;
		double[][] samples = {
				{-15.0 / 16.0, 3.0 / 16.0},
				{-10.56 / 16.0, 3.0 / 16.0},
				{5.0 / 16.0, 12.0 / 16.0},
				{9.6 / 16.0, 12.0 / 16.0},
				{6.88 / 16.0, 9.0 / 16.0},
				{16.88 / 16.0, 9.0 / 16.0},
				{62.88 / 16.0, 8.5 / 16.0},
				{68.88 / 16.0, 7.0 / 16.0}
		};
		for (double[] sample : samples) {
			for (int edgeSign : new int[]{-1, 1}) {
				for (int upSign : new int[]{-1, 1}) {
					Vec3 point = guard.add(dir.scale(sample[0]))
							.add(edge.scale(edgeSign * sample[1]))
							.add(up.scale(upSign * 3.25 / 16.0));
					lowest = Math.min(lowest, upper(point, pose).y);
				}
			}
		}
		// Raise the grip so no corner of the sword sinks below the ground.
		if (lowest < 0.12) {
			// A vertical shift d in upper-body space comes out as d·cos(lean) in world y, so the
			// deficit is divided by cos(lean) to lift by the full amount. The 0.20 floor caps the
			// boost at 5×. Example: lowest 0.02 and lean 0.5 give 0.10 / 0.8776 ≈ 0.114.
			guard = guard.add(0.0, (0.12 - lowest) / Math.max(0.20, Math.cos(pose.lean())), 0.0);
		}
		// The guard field is 0.43 ahead of the computed point, which is where sword() centres its
		// crossguard. lower and upper are the two hand positions.
		return new Grip(guard.subtract(dir.scale(0.72)), guard.subtract(dir.scale(0.42)), guard.add(dir.scale(0.10)),
				guard.add(dir.scale(0.43)), dir, edge);
	}

	/**
	 * Maps an upper-body point to model space. It first rotates about the X axis through pivot
	 * height 2.6 by lean, so points above the pivot tip toward +z. It then rotates about the Y
	 * axis by twist, and finally drops by crouch and adds rise. Twist does not change y, which is
	 * why grip() only corrects for the lean.
	 */
	private static Vec3 upper(Vec3 local, Pose pose) {
		double y = local.y - 2.6;
		double z = local.z;
		double leanY = y * Math.cos(pose.lean()) - z * Math.sin(pose.lean());
		double leanZ = z * Math.cos(pose.lean()) + y * Math.sin(pose.lean());
		double twistX = local.x * Math.cos(pose.twist()) + leanZ * Math.sin(pose.twist());
		double twistZ = leanZ * Math.cos(pose.twist()) - local.x * Math.sin(pose.twist());
		return v(twistX, leanY + 2.6 - pose.crouch() + pose.rise(), twistZ);
	}

	/**
	 * Runs the raw pose, without the walking adjustments texturedBody applies, so while moving it
	 * can differ slightly from the rendered head.
	 */
	public static Vec3 headPosition(int mode, int attack, float attackTick, int state, float transition, float time) {
		return upper(v(0.0, 4.96, 0.13), pose(mode, attack, attackTick, state, transition, time));
	}

	public static List<WelveniaVolumeMesh.Face> body(int mode, int attack, float attackTick, int state, float transition,
	                                                  float time, Vec3 facing) {
		// Zero ground speed turns off the stride, leaving the plain pose.
		return body(mode, attack, attackTick, state, transition, time, facing, 0.0F, 0.0F);
	}

	public static List<WelveniaVolumeMesh.Face> body(int mode, int attack, float attackTick, int state, float transition,
	                                                  float time, Vec3 facing, float groundPos, float groundSpeed) {
		// Same geometry as texturedBody, converted by WelveniaBlockModelMesh.legacy into
		// WelveniaVolumeMesh faces.
		return WelveniaBlockModelMesh.legacy(texturedBody(mode, attack, attackTick, state, transition, time, facing, groundPos, groundSpeed));
	}

	public static List<WelveniaBlockModelMesh.Face> texturedBody(int mode, int attack, float attackTick, int state, float transition,
	                                                              float time, Vec3 facing) {
		return texturedBody(mode, attack, attackTick, state, transition, time, facing, 0.0F, 0.0F);
	}

	public static List<WelveniaBlockModelMesh.Face> texturedBody(int mode, int attack, float attackTick, int state, float transition,
	                                                              float time, Vec3 facing, float groundPos, float groundSpeed) {
		Pose pose = pose(mode, attack, attackTick, state, transition, time);
		// A fully faded pose produces an empty list, so the face budget check is never reached.
		if (pose.alpha() < 0.002F) {
			return List.of();
		}
		// crown is 0 outside mode 2. In mode 2 it is 1, except during DRAW, where it eases from 0
		// to 1 over transitions 18 to 66. Any value above 0.01 adds the EMBER pieces.
		double crown = mode == 2 ? state == DRAW ? ease((transition - 18.0F) / 48.0F) : 1.0F : 0.0;
		// Walking only animates when idle and not attacking. Speed is clamped to [0, 1], so for
		// example speed 1 and sin(groundPos·0.65) = 1 give step 0.8, with crouch and twist each
		// raised by 0.09.
		double groundAmount = attack == 0 && state == IDLE ? Math.clamp(groundSpeed, 0.0F, 1.0F) : 0.0;
		double groundPhase = Math.sin(groundPos * 0.65);
		double step = groundPhase * groundAmount * 0.80;
		Pose ground = new Pose(
				pose.crouch() + Math.abs(groundPhase) * groundAmount * 0.09,
				pose.lean() + groundAmount * 0.07,
				pose.twist() + groundPhase * groundAmount * 0.09,
				pose.gripTurn(),
				pose.gripLift() + Math.cos(groundPos * 1.30) * groundAmount * 0.06,
				pose.wing() + groundAmount * 0.20,
				pose.rise(),
				pose.alpha());
		WelveniaBlockModelMesh mesh = new WelveniaBlockModelMesh(ground.alpha());
		// Everything above the hips is built in upper-body space and bent by the lean and twist.
		WelveniaBlockModelMesh torso = new WelveniaBlockModelMesh(ground.alpha(), point -> upper(point, ground));
		for (int side : new int[]{-1, 1}) {
			leg(mesh, side, ground, step, crown);
		}
		torso(torso, crown);
		head(torso, crown, time);
		// Computed from the adjusted pose before the arms, so the hands, sword and cuffs all use
		// the same raised grip points.
		Grip grip = grip(ground);
		arm(torso, -1, v(-1.125, 4.15625, -0.125), grip.lower(), grip.direction(), crown);
		arm(torso, 1, v(1.125, 4.15625, -0.125), grip.upper(), grip.direction(), crown);
		sword(torso, grip);
		mantle(torso, ground, time, crown);
		restraints(torso, grip, mode, state, transition, ground.alpha());
		mesh.append(torso.faces());
		if (mesh.faces().size() > MAX_BODY_FACES) {
			throw new IllegalStateException("Wrath berserker exceeded body budget: " + mesh.faces().size());
		}
		// The face count is checked on the combined mesh just before orientation.
		return WelveniaBlockModelMesh.orient(mesh.faces(), facing);
	}

	/**
	 * Only the leg on the side that step points toward is lifted (up to 0.42·|step|), and its foot
	 * moves forward by step while the other foot moves back. stance widens the feet with twist and
	 * lean, up to 0.28. The hip drops by the full crouch and the knee by half, while the knee
	 * moves forward, which bends the leg.
	 */
	private static void leg(WelveniaBlockModelMesh mesh, int side, Pose pose, double step, double crown) {
		double lift = Math.max(0.0, side * step) * 0.42;
		double stance = Math.min(0.28, Math.abs(pose.twist()) * 0.18 + Math.max(0.0, pose.lean() - 0.12) * 0.18);
		Vec3 ankle = v(side * (0.75 + 0.08 * crown), 0.3125 + pose.rise() + lift, 0.3125 + side * (step + stance));
		Vec3 shin = v(side * 0.8125, 0.875 - pose.crouch() * 0.2 + pose.rise() + lift, -0.3125 + side * step * 0.7);
		Vec3 knee = v(side * 0.71875, 1.625 - pose.crouch() * 0.50 + pose.rise(), 0.375 + pose.crouch() * 0.50 + side * step * 0.40);
		Vec3 hip = v(side * 0.5625, 2.6875 - pose.crouch() + pose.rise(), -0.125);
		mesh.beam(hip, knee, 0.750, 0.750, SINEW);
		mesh.beam(knee, shin, 0.5625, 0.5625, SINEW);
		mesh.beam(shin, ankle.add(0, 0.125, -0.1875), 0.375, 0.4375, ARMOR);
		mesh.beam(hip.lerp(knee, 0.12).add(0, 0, 0.28), hip.lerp(knee, 0.82).add(0, 0, 0.28), 0.8125, 0.25, ARMOR);
		mesh.beam(knee.lerp(shin, 0.15).add(0, 0, 0.25), knee.lerp(shin, 0.88).add(0, 0, 0.25), 0.625, 0.25, ARMOR);
		mesh.box(knee.add(0, 0.0625, 0.34375), 0.8125, 0.4375, 0.3125, ARMOR);
		mesh.box(knee.add(0, 0.125, 0.515625), 0.4375, 0.25, 0.0625, TRIM);
		mesh.beam(knee.add(side * 0.28125, 0.15625, 0.25), knee.add(side * 0.4375, 0.53125, 0.25), 0.125, 0.125, HORN_BONE);
		mesh.box(shin, 0.625, 0.375, 0.625, ARMOR);
		mesh.box(ankle.add(0, 0.03125, -0.09375), 0.6875, 0.3125, 0.625, ARMOR);
		// Three toes at x offsets of −1, 0 and +1 times 0.234375; the middle toe sits 0.09375
		// further forward. Each toe is a box, then a horn beam, then a fang tip, chained end to
		// end.
		for (int toe = -1; toe <= 1; toe++) {
			double forward = 0.3125 + (toe == 0 ? 0.09375 : 0.0);
			mesh.box(ankle.add(toe * 0.234375, -0.03125, forward), 0.1875, 0.1875, 0.375, ARMOR);
			Vec3 root = ankle.add(toe * 0.234375, -0.03125, forward + 0.125);
			Vec3 tip = ankle.add(toe * 0.234375, -0.125, forward + 0.5);
			mesh.beam(root, tip, 0.15625, 0.125, HORN_BONE);
			mesh.beam(tip, ankle.add(toe * 0.234375, -0.171875, forward + 0.6875), 0.09375, 0.09375, FANG);
		}
		if (crown > 0.01) {
			mesh.box(knee.add(0, -0.25, 0.328125), 0.1875, 0.0625, 0.03125, EMBER);
		}
	}

	/**
	 * Coordinates are written in sixteenths of a block. Positions are in upper-body space and are
	 * bent later by the torso mesh's transform.
	 */
	private static void torso(WelveniaBlockModelMesh mesh, double crown) {
		mesh.box(v(0, 3.8125, -0.09375), 1.8125, 1.125, 0.875, ARMOR);
		mesh.box(v(0, 3.09375, -0.09375), 1.1875, 0.625, 0.6875, SINEW);
		mesh.box(v(0, 2.71875, -0.0625), 1.4375, 0.375, 0.875, ARMOR);
		mesh.box(v(0, 4.3125, -0.1875), 1.625, 0.4375, 0.9375, ARMOR);
		// Three rows of plates per side. Each row steps down 4.75/16 and inward 0.75/16, shrinks
		// 2/16 in width, and rolls a little more outward. Row 2, for example, is 11.5/16 wide at y
		// 57/16 and x ±5.25/16, rolled by ±0.16. Each plate gets a thin trim strip set 1.75/16 in
		// front of it.
		for (int row = 0; row < 3; row++) {
			for (int side : new int[]{-1, 1}) {
				double width = (15.5 - row * 2.0) / 16.0;
				Vec3 point = v(side * (6.75 - row * 0.75) / 16.0, (66.5 - row * 4.75) / 16.0, (8.0 + (row == 1 ? 1.0 : 0.0)) / 16.0);
				double roll = side * (0.11 + row * 0.025);
				angled(mesh, point, width, (5.0 - row * 0.5) / 16.0, 3.0 / 16.0, roll, ARMOR);
				angled(mesh, point.add(0, 2.0 / 16.0, 1.75 / 16.0), width - 1.0 / 16.0, 0.5 / 16.0, 1.0 / 16.0, roll, TRIM);
			}
		}
		mesh.beam(v(0, 69.0 / 16.0, 9.0 / 16.0), v(0, 55.5 / 16.0, 10.0 / 16.0), 2.5 / 16.0, 2.0 / 16.0, ARMOR);
		for (int side : new int[]{-1, 1}) {
			mesh.box(v(side * 5.5 / 16.0, 51.0 / 16.0, 5.0 / 16.0), 9.0 / 16.0, 3.0 / 16.0, 2.5 / 16.0, ARMOR);
			mesh.box(v(side * 4.5 / 16.0, 47.5 / 16.0, 5.25 / 16.0), 7.0 / 16.0, 2.5 / 16.0, 2.0 / 16.0, ARMOR);
			angled(mesh, v(side * 9.5 / 16.0, 37.5 / 16.0, 2.5 / 16.0), 7.0 / 16.0, 10.0 / 16.0, 12.0 / 16.0, side * 0.10, ARMOR);
			mesh.box(v(side * 9.5 / 16.0, 41.0 / 16.0, 8.75 / 16.0), 7.0 / 16.0, 0.5 / 16.0, 1.0 / 16.0, TRIM);
		}
		mesh.box(v(0, 44.0 / 16.0, 7.25 / 16.0), 6.0 / 16.0, 4.0 / 16.0, 2.5 / 16.0, TRIM);
		mesh.box(v(0, 44.0 / 16.0, 8.75 / 16.0), 3.0 / 16.0, 2.0 / 16.0, 1.0 / 16.0, ARMOR);
		// Three small plates down the back at z −9.5/16, each 4/16 below the last.
		for (int row = 0; row < 3; row++) {
			mesh.box(v(0, (68.0 - row * 4.0) / 16.0, -9.5 / 16.0), 6.0 / 16.0, 1.5 / 16.0, 2.0 / 16.0, ARMOR);
		}
		if (crown > 0.01) {
			for (int side : new int[]{-1, 1}) {
				mesh.box(v(side * 12.5 / 16.0, 58.0 / 16.0, 7.0 / 16.0), 1.0 / 16.0, 6.0 / 16.0, 0.5 / 16.0, EMBER);
			}
		}
	}

	/**
	 * The time argument does not change any shape built here.
	 */
	private static void head(WelveniaBlockModelMesh mesh, double crown, float time) {
		mesh.box(v(0, 4.5, -0.125), 0.5, 0.375, 0.5625, SINEW);
		// boxWithFront gives the front face the MASK texture and every other face ARMOR.
		mesh.boxWithFront(v(0, 5.0, -0.125), 0.75, 0.875, 0.6875, ARMOR, MASK);
		for (int side : new int[]{-1, 1}) {
			mesh.beam(v(side * 0.34375, 5.265625, 0.25), v(side * 0.140625, 4.578125, 0.6875), 0.21875, 0.1875, ARMOR);
			angled(mesh, v(side * 0.234375, 5.1875, 0.390625), 7.5 / 16.0, 2.5 / 16.0, 3.0 / 16.0, side * 0.32, ARMOR);
			angled(mesh, v(side * 0.2109375, 5.1015625, 0.50390625), 4.25 / 16.0, 0.75 / 16.0, 0.375 / 16.0, side * 0.32, EMBER);
			// Each horn is three beams that share endpoints (ARMOR, then HORN_BONE, then FANG), so
			// the segments meet with no gap.
			mesh.beam(v(side * 0.40625, 5.25, -0.15625), v(side * 0.625, 5.5625, -0.5), 0.25, 0.25, ARMOR);
			mesh.beam(v(side * 0.625, 5.5625, -0.5), v(side * 0.6875, 5.875, -0.8125), 0.1875, 0.1875, HORN_BONE);
			mesh.beam(v(side * 0.6875, 5.875, -0.8125), v(side * 0.5, 6.0625, -0.9375), 0.09375, 0.09375, FANG);
			// Three locks per side, each starting further out and ending further back and lower.
			for (int lock = 0; lock < 3; lock++) {
				mesh.beam(v(side * (0.15625 + lock * 0.125), 5.3125 - lock * 0.03125, -0.1875),
						v(side * (0.25 + lock * 0.15625), 5.65625 - lock * 0.09375, -0.8125 - lock * 0.0625), 0.15625, 0.15625, ARMOR);
			}
			// The lower jaw pieces drop by 0.046875·crown.
			mesh.beam(v(side * 0.3125, 4.765625, 0.4375), v(side * 0.15625, 4.5 - 0.046875 * crown, 0.65625), 0.125, 0.125, ARMOR);
			mesh.box(v(side * 0.21875, 4.71875, 0.5859375), 0.046875, 0.125, 0.078125, FANG);
			mesh.box(v(side * 0.15625, 4.578125 - 0.046875 * crown, 0.625), 0.046875, 0.109375, 0.0625, FANG);
		}
		mesh.beam(v(0, 5.515625, -0.125), v(0, 5.109375, 0.46875), 0.15625, 0.15625, TRIM);
		mesh.beam(v(0, 5.15625, 0.453125), v(0, 4.5625, 0.8125), 0.1875, 0.1875, ARMOR);
		mesh.beam(v(0, 5.109375, 0.5625), v(0, 4.609375, 0.828125), 0.0625, 0.0625, TRIM);
		mesh.box(v(0, 4.578125, 0.78125), 0.09375, 0.15625, 0.125, ARMOR);
		mesh.box(v(0, 4.640625, 0.4375), 0.375, 0.15625, 0.28125, SINEW);
		mesh.box(v(0, 5.421875, -0.1875), 0.5, 0.15625, 0.625, ARMOR);
		if (crown > 0.01) {
			for (int side : new int[]{-1, 1}) {
				mesh.box(v(side * 0.21875, 4.46875, 0.15625), 0.0625, 0.125, 0.03125, EMBER);
			}
		}
	}

	/**
	 * The elbow sits 53% of the way from shoulder to hand, pushed outward by side (and further by
	 * crown), down 6/16 and back 3/16. The hand's box uses the same axis and up construction that
	 * grip() uses for edge and up, so the gauntlet lines up with the sword handle.
	 */
	private static void arm(WelveniaBlockModelMesh mesh, int side, Vec3 shoulder, Vec3 hand, Vec3 direction, double crown) {
		Vec3 elbow = shoulder.lerp(hand, 0.53).add(side * (0.6875 + 0.12 * crown), -6.0 / 16.0, -3.0 / 16.0);
		mesh.beam(shoulder, elbow, 0.6875, 0.6875, SINEW);
		mesh.beam(elbow, hand, 0.5625, 0.5625, SINEW);
		// Bands start at 0.10, 0.35 and 0.60 of the upper arm, each 0.20 long.
		for (int band = 0; band < 3; band++) {
			double progress = 0.10 + band * 0.25;
			mesh.beam(shoulder.lerp(elbow, progress), shoulder.lerp(elbow, progress + 0.20), 0.75, 0.75, ARMOR);
		}
		for (int plate = 0; plate < 4; plate++) {
			Vec3 point = shoulder.add(side * (2.0 + plate * 1.5) / 16.0, (5.5 - plate * 3.0) / 16.0, (-1.5 + plate * 0.5) / 16.0);
			// The first two shoulder plates are 16.5/16 wide, and the next two are 14.5/16 and
			// 12.5/16. Their roll opens further with crown.
			double width = plate < 2 ? 16.5 / 16.0 : (16.5 - 2.0 - (plate - 2) * 2.0) / 16.0;
			angled(mesh, point, width, 3.5 / 16.0, (15.0 - plate * 0.75) / 16.0, side * (-0.12 - crown * 0.14 - plate * 0.035), ARMOR);
			angled(mesh, point.add(0, 1.5 / 16.0, 7.25 / 16.0 - plate * 0.375 / 16.0), width - 2.0 / 16.0,
					0.5 / 16.0, 1.0 / 16.0, side * (-0.12 - crown * 0.14 - plate * 0.035), TRIM);
		}
		mesh.beam(shoulder.add(side * 6.0 / 16.0, 5.5 / 16.0, -6.0 / 16.0), shoulder.add(side * 11.5 / 16.0, 10.5 / 16.0, -10.0 / 16.0),
				2.0 / 16.0, 2.0 / 16.0, HORN_BONE);
		mesh.beam(shoulder.add(side * 8.0 / 16.0, 1.0 / 16.0, -5.5 / 16.0), shoulder.add(side * 13.0 / 16.0, 5.0 / 16.0, -11.0 / 16.0),
				2.5 / 16.0, 2.5 / 16.0, ARMOR);
		mesh.box(elbow, 0.6875, 0.5, 0.6875, ARMOR);
		mesh.beam(elbow.lerp(hand, 0.12), elbow.lerp(hand, 0.88), 0.6875, 0.6875, ARMOR);
		mesh.beam(elbow.lerp(hand, 0.20).add(0, 0, 0.34375), elbow.lerp(hand, 0.82).add(0, 0, 0.34375), 0.5, 0.125, TRIM);
		Vec3 axis = v(-direction.y, direction.x, 0.0).normalize();
		Vec3 up = axis.cross(direction).normalize();
		mesh.orientedBox(hand, axis, direction, up, 9.0 / 16.0, 7.5 / 16.0, 8.0 / 16.0, ARMOR);
		// Three knuckle ridges, spaced 2/16 along the sword direction on the gauntlet's top, each
		// with a small claw angled down from its side.
		for (int knuckle = -1; knuckle <= 1; knuckle++) {
			Vec3 center = hand.add(direction.scale(knuckle * 2.0 / 16.0)).add(up.scale(4.25 / 16.0));
			mesh.orientedBox(center, axis, direction, up, 7.5 / 16.0, 1.5 / 16.0, 2.0 / 16.0, TRIM);
			mesh.beam(center.add(axis.scale(3.25 / 16.0)), center.add(axis.scale(4.0 / 16.0)).subtract(up.scale(3.0 / 16.0)),
					1.0 / 16.0, 1.0 / 16.0, FANG);
		}
		Vec3 vambrace = hand.subtract(axis.scale(5.0 / 16.0));
		mesh.beam(vambrace, vambrace.add(up.scale(4.0 / 16.0)).add(direction.scale(1.5 / 16.0)), 2.0 / 16.0, 2.0 / 16.0, HORN_BONE);
		if (crown > 0.01) {
			mesh.orientedBox(hand.subtract(direction.scale(5.0 / 16.0)), axis, direction, up, 9.0 / 16.0, 1.0 / 16.0, 9.0 / 16.0, EMBER);
		}
	}

	/**
	 * Built around grip.guard(), with forward along the sword, edge across the blade and up
	 * perpendicular to both. Lengths along forward are in sixteenths from the guard.
	 */
	private static void sword(WelveniaBlockModelMesh mesh, Grip grip) {
		Vec3 forward = grip.direction();
		Vec3 edge = grip.edge();
		Vec3 up = edge.cross(forward).normalize();
		Vec3 center = grip.guard();
		mesh.beam(grip.pommel(), center, 3.0 / 16.0, 3.0 / 16.0, BLACK_CLOTH);
		mesh.orientedBox(grip.pommel().subtract(forward.scale(1.0 / 16.0)), edge, forward, up, 5.0 / 16.0, 4.0 / 16.0, 5.0 / 16.0, TRIM);
		for (int wrap = 0; wrap < 5; wrap++) {
			// Wraps sit at 1/12, 3/12 through 9/12 of the way from pommel to guard. The last
			// stretch before the guard is left bare.
			double progress = (wrap + 0.5) / 6.0;
			mesh.orientedBox(grip.pommel().lerp(center, progress), edge, forward, up, 3.5 / 16.0, 1.0 / 16.0, 3.5 / 16.0, TRIM);
		}
		mesh.orientedBox(center, edge, forward, up, 23.0 / 16.0, 3.0 / 16.0, 5.0 / 16.0, ARMOR);
		mesh.orientedBox(center.add(forward.scale(3.0 / 16.0)), edge, forward, up, 17.0 / 16.0, 6.0 / 16.0, 6.0 / 16.0, TRIM);
		// The main blade runs from 5/16 to 56/16 and a narrower tip runs from 56/16 to 62/16.
		// These two ends match the 68.88/16 and 62.88/16 grip() samples once the 6.88/16 shift is
		// added.
		blade(mesh, center, forward, edge, up, 5.0 / 16.0, 56.0 / 16.0, 15.0 / 16.0, 4.0 / 16.0, BLADE);
		blade(mesh, center, forward, edge, up, 56.0 / 16.0, 62.0 / 16.0, 12.0 / 16.0, 4.0 / 16.0, BLADE);
		// The steel strip on the −edge side and the armor strip on the +edge side both span 5/16
		// to 56/16 (length 51, centred at 30.5), so they run along the main blade.
		mesh.orientedBox(center.add(forward.scale(30.5 / 16.0)).add(edge.scale(-8.0 / 16.0)), edge, forward, up, 1.0 / 16.0, 51.0 / 16.0, 3.0 / 16.0, STEEL);
		mesh.orientedBox(center.add(forward.scale(57.5 / 16.0)).add(edge.scale(-6.5 / 16.0)), edge, forward, up, 2.0 / 16.0, 3.0 / 16.0, 3.0 / 16.0, STEEL);
		mesh.orientedBox(center.add(forward.scale(61.5 / 16.0)), edge, forward, up, 12.0 / 16.0, 1.0 / 16.0, 3.0 / 16.0, STEEL);
		mesh.orientedBox(center.add(forward.scale(30.5 / 16.0)).add(edge.scale(8.0 / 16.0)), edge, forward, up, 1.0 / 16.0, 51.0 / 16.0, 5.0 / 16.0, ARMOR);
	}

	/**
	 * A box centred midway between start and end along forward, with height = end − start. For
	 * example start 5/16 and end 56/16 give a box centred at 30.5/16 and 51/16 long.
	 */
	private static void blade(WelveniaBlockModelMesh mesh, Vec3 base, Vec3 forward, Vec3 edge, Vec3 up,
	                          double start, double end, double width, double thickness, int texture) {
		double center = (start + end) / 2.0;
		double height = end - start;
		mesh.orientedBox(base.add(forward.scale(center)), edge, forward, up, width, height, thickness, texture);
	}

	private static void mantle(WelveniaBlockModelMesh mesh, Pose pose, float time, double crown) {
		// How far the cloth trails backward: a slow sway with time, plus 0.45 at full crown, plus
		// 0.24 per unit of wing. The hem trails 1.5 times as far as the middle.
		double trailing = 0.10 * Math.sin(time * 0.045) + 0.45 * crown + 0.24 * pose.wing();
		// Seven lanes from −3 to 3, 5.5/16 apart at the shoulder and fanning to 1.5× at the middle
		// and 2.12× at the hem. Outer lanes are also parted further back. Odd lanes end 3/16
		// higher because |lane| % 2 adds to the hem y.
		for (int lane = -3; lane <= 3; lane++) {
			double x = lane * 5.5 / 16.0;
			double parted = Math.abs(lane) * 1.6 / 16.0;
			Vec3 shoulder = v(x, 69.0 / 16.0, -10.5 / 16.0);
			Vec3 mid = v(x * 1.5, 49.0 / 16.0, -18.0 / 16.0 - trailing - parted);
			Vec3 hem = v(x * 2.12, (25.5 + Math.abs(lane) % 2 * 3.0) / 16.0, -27.0 / 16.0 - trailing * 1.5 - parted);
			int cloth = lane == -3 || lane == 2 ? IVORY_CLOTH : BLACK_CLOTH;
			clothPanel(mesh, shoulder, mid, 6.5 / 16.0, 10.5 / 16.0, cloth);
			clothPanel(mesh, mid, hem, 10.5 / 16.0, 13.0 / 16.0, cloth);
			// lane % 2 is 0 only for even lanes; for odd negative lanes Java gives −1. Even lanes
			// get a longer 5.5/16 tail plus an extra short strip, and odd lanes a 2.5/16 tail.
			double uneven = (lane % 2 == 0 ? 5.5 : 2.5) / 16.0;
			clothPanel(mesh, hem, hem.add(lane * 0.25 / 16.0, -uneven, -2.0 / 16.0), 9.0 / 16.0, 4.0 / 16.0, cloth);
			if (lane % 2 == 0) {
				clothPanel(mesh, hem.add(3.0 / 16.0, 0, 0), hem.add(3.0 / 16.0, -uneven * 0.65, -2.0 / 16.0), 3.0 / 16.0, 2.0 / 16.0, cloth);
			}
		}
		mesh.box(v(-13.5 / 16.0, 71.0 / 16.0, -0.5 / 16.0), 8.0 / 16.0, 1.5 / 16.0, 16.5 / 16.0, IVORY_CLOTH);
		mesh.box(v(-13.5 / 16.0, 65.0 / 16.0, 8.5 / 16.0), 6.0 / 16.0, 12.0 / 16.0, 1.0 / 16.0, IVORY_CLOTH);
		mesh.box(v(-14.5 / 16.0, 58.0 / 16.0, 8.5 / 16.0), 3.5 / 16.0, 2.0 / 16.0, 1.0 / 16.0, IVORY_CLOTH);
		for (int hem = -1; hem <= 1; hem++) {
			int cloth = hem == -1 ? IVORY_CLOTH : BLACK_CLOTH;
			mesh.box(v(hem * 5.0 / 16.0, 33.0 / 16.0, 8.0 / 16.0), 4.5 / 16.0, 14.0 / 16.0, 1.0 / 16.0, cloth);
			mesh.box(v((hem * 5.0 + 0.5) / 16.0, 25.0 / 16.0, 8.0 / 16.0), 3.0 / 16.0, 2.0 / 16.0, 1.0 / 16.0, cloth);
		}
	}

	/**
	 * Four beams, each running 0.0125 past its nominal end so neighbouring segments overlap and
	 * leave no seam at the joints. Each segment's width is read at its midpoint, so segment 0 of a
	 * 6.5 to 10.5 panel is 6.5 + 4 × 0.125 = 7/16 wide.
	 */
	private static void clothPanel(WelveniaBlockModelMesh mesh, Vec3 start, Vec3 end, double widthAt0, double widthAt1, int texture) {
		for (int segment = 0; segment < 4; segment++) {
			double from = segment / 4.0;
			double to = (segment + 1) / 4.0;
			mesh.beam(start.lerp(end, from), start.lerp(end, to + 0.0125),
					widthAt0 + (widthAt1 - widthAt0) * (from + to) * 0.5, 1.0 / 16.0, texture);
		}
	}

	private static void restraints(WelveniaBlockModelMesh mesh, Grip grip, int mode, int state, float transition, float alpha) {
		mesh.box(v(0, 72.0 / 16.0, -1.5 / 16.0), 15.0 / 16.0, 3.0 / 16.0, 13.0 / 16.0, ARMOR);
		mesh.box(v(0, 72.0 / 16.0, 5.5 / 16.0), 8.0 / 16.0, 2.0 / 16.0, 2.0 / 16.0, TRIM);
		Vec3 edge = grip.edge();
		Vec3 up = edge.cross(grip.direction()).normalize();
		for (Vec3 grip_joint : List.of(grip.lower(), grip.upper())) {
			mesh.orientedBox(grip_joint.subtract(grip.direction().scale(4.5 / 16.0)), edge, grip.direction(), up,
					11.0 / 16.0, 2.5 / 16.0, 10.0 / 16.0, TRIM);
		}
		// cuffOpen eases from 0 to 1 over DRAW transitions 18 to 63. Outside DRAW it is 1 in mode
		// 2 and 0 otherwise.
		double cuffOpen = state == DRAW ? ease((transition - 18.0F) / 45.0F) : mode == 2 ? 1.0 : 0.0;
		// Chains hang while the cuffs are closed; once broken only the torn links at the collar remain.
		if (cuffOpen < 0.99) {
			for (int link = 0; link < 5; link++) {
				// Five collar links stacked 2.5/16 apart, alternating ring orientation so they
				// look interlocked.
				link(mesh, v(-4.0 / 16.0, 68.0 / 16.0 - link * 2.5 / 16.0, 11.5 / 16.0), link % 2, TRIM);
			}
			for (int side : new int[]{-1, 1}) {
				Vec3 cuff = side < 0 ? grip.lower() : grip.upper();
				for (int link = 0; link < 4; link++) {
					// Four links hang under each cuff and drop by up to 5.6/16 as cuffOpen rises.
					link(mesh, cuff.add(side * 3.0 / 16.0, -6.0 / 16.0 - link * 2.75 / 16.0 - cuffOpen * 5.6 / 16.0, -0.5 / 16.0),
							link % 2, TRIM);
				}
			}
		} else {
			for (int side : new int[]{-1, 1}) {
				link(mesh, v(side * 5.0 / 16.0, 68.0 / 16.0, 9.5 / 16.0), 0, TRIM);
			}
		}
	}

	/**
	 * A rectangular link made of four bars. With axis 0 the ring lies in the XY plane, and
	 * otherwise in the ZY plane. Two uprights of height outer sit at ±inner/2, and two crossbars
	 * of length inner sit at ±outer/2.
	 */
	private static void link(WelveniaBlockModelMesh mesh, Vec3 center, int axis, int texture) {
		double outer = 3.5 / 16.0;
		double inner = 2.5 / 16.0;
		double wire = 0.75 / 16.0;
		if (axis == 0) {
			mesh.box(center.add(-inner / 2.0, 0.0, 0.0), wire, outer, wire, texture);
			mesh.box(center.add(inner / 2.0, 0.0, 0.0), wire, outer, wire, texture);
			mesh.box(center.add(0.0, -outer / 2.0, 0.0), inner, wire, wire, texture);
			mesh.box(center.add(0.0, outer / 2.0, 0.0), inner, wire, wire, texture);
		} else {
			mesh.box(center.add(0.0, 0.0, -inner / 2.0), wire, outer, wire, texture);
			mesh.box(center.add(0.0, 0.0, inner / 2.0), wire, outer, wire, texture);
			mesh.box(center.add(0.0, -outer / 2.0, 0.0), wire, wire, inner, texture);
			mesh.box(center.add(0.0, outer / 2.0, 0.0), wire, wire, inner, texture);
		}
	}

	/**
	 * A box rotated by roll radians about the Z axis, with its depth along +z. A roll of 0 gives
	 * an ordinary axis-aligned box, and a positive roll tilts the local x axis upward.
	 */
	private static void angled(WelveniaBlockModelMesh mesh, Vec3 center, double sx, double sy, double sz, double roll, int texture) {
		Vec3 x = v(Math.cos(roll), Math.sin(roll), 0.0);
		Vec3 y = v(-Math.sin(roll), Math.cos(roll), 0.0);
		mesh.orientedBox(center, x, y, FRONT, sx, sy, sz, texture);
	}

	static Vec3 v(double x, double y, double z) {
		return new Vec3(x, y, z);
	}

	/**
	 * Only static members, so it is never instantiated.
	 */
	private WelveniaWrathGeometry() {
	}
}
