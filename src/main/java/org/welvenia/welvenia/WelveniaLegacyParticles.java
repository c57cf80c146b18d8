/*
 * Turns one legacy skill cue at one tick into a bounded batch of particle emissions handed to a
 * sink. emit rejects unsupported skills, ages outside the cue's duration and any non-finite input,
 * then builds a Scene. The Scene derives a local frame from the cue's from/to vector, and an angle
 * seed from the token, then dispatches on the cue's phase. Per-skill or per-family code in
 * prepare, hit and release combines shape helpers (slash, beam, ring, burst and others). Every
 * point is expressed relative to origin and passes through dot, which offsets it, clamps size and
 * life, and enforces the emission budget.
 */
package org.welvenia.welvenia;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.phys.Vec3;
import org.welvenia.welvenia.WelveniaSkills.Skill;

/**
 * Deterministic particle choreography for the legacy skill effects, seeded from each cue's token.
 * Each scene caps its output at {@link #MAX_EMITS} particles.
 */
final class WelveniaLegacyParticles {
	/**
	 * Budget per emit call: each Scene starts its counter at zero, so the cap applies per tick and
	 * per cue.
	 */
	static final int MAX_EMITS = 40;
	/**
	 * Fallback axes used when a vector is too short to normalize or the cross product degenerates.
	 */
	private static final Vec3 UP = new Vec3(0, 1, 0), Z = new Vec3(0, 0, 1), X = new Vec3(1, 0, 0);
	/**
	 * GOLDEN is the golden angle in radians; stepping an angle by it spreads successive points
	 * around a circle without lining them up.
	 */
	private static final double TAU = Math.PI * 2.0, GOLDEN = 2.399963229728653;

	/**
	 * Emits nothing when the skill is not supported by WelveniaLegacyGeometry, age falls outside
	 * [0, duration), or any vector or the radius is NaN or infinite; phases other than 0 to 3 also
	 * fall through every branch and emit nothing.
	 */
	static void emit(WelveniaLegacyVfx.Cue cue, Vec3 origin, int age, WelveniaAscensionParticles.Sink sink) {
		Skill skill = Skill.fromId(cue.skill());
		if (!WelveniaLegacyGeometry.supports(skill)
				|| age < 0 || age >= cue.duration()
				|| !finite(origin)
				|| !finite(cue.from())
				|| !finite(cue.to())
				|| !Float.isFinite(cue.radius()))
			return;
		Scene s = new Scene(cue, skill, origin, age, sink);
		// Phase 0 prepares, phase 2 hits, and phases 1 and 3 both release; release itself tells 1
		// from 3 only for HEALER_LIFE_PRAYER.
		if (cue.phase() == 0)
			s.prepare();
		else if (cue.phase() == 2)
			s.hit();
		else if (cue.phase() == 1
				|| cue.phase() == 3)
			s.release();
	}

	/**
	 * Holds the per-call frame and the emission counter; the vectors are offsets from origin, not
	 * world positions.
	 */
	private static final class Scene {
		final WelveniaLegacyVfx.Cue cue;
		final Skill skill;
		final Vec3 origin, end, forward, direction, right, across;
		final int age, variant;
		final double seed, radius;
		final WelveniaAscensionParticles.Sink sink;
		int count;

		/**
		 * Builds the frame: forward is end flattened to the horizontal, direction is the full 3D
		 * aim, right is horizontal and perpendicular to forward, and across completes the set.
		 * Example: end (3,0,4) gives forward (0.6,0,0.8) and right (-0.8,0,0.6). A vertical or
		 * zero end falls back to forward Z.
		 */
		Scene(WelveniaLegacyVfx.Cue cue, Skill skill, Vec3 origin, int age, WelveniaAscensionParticles.Sink sink) {
			this.cue = cue;
			this.skill = skill;
			this.origin = origin;
			this.age = age;
			this.sink = sink;
			variant = cue.variant();
			end = cue.to().subtract(cue.from());
			forward = safe(new Vec3(end.x, 0, end.z), Z);
			direction = safe(end, forward);
			right = safe(forward.cross(UP), X);
			across = safe(direction.cross(right), UP);
			// Only the low 8 bits of the token count, mapped onto a full turn: 64 gives 64*TAU/256
			// = π/2, and 255 gives just under TAU.
			seed = (cue.token().getLeastSignificantBits() & 0xffL) * TAU / 256.0;
			// Radius is held to [0.3, 8.0], so a cue radius of 12 draws as 8 and 0.1 draws as 0.3.
			radius = Math.clamp(cue.radius(), 0.3, 8.0);
		}

		/**
		 * Runs only on ticks 0, 3, 6 and so on, and picks its shapes by the hundreds digit of the
		 * skill id; families not listed, such as 2 or 6, emit nothing.
		 */
		void prepare() {
			if (age % 3 != 0)
				return;
			switch (skill.getId() / 100) {
			case 1 -> {
				if (age < 5)
					trace(Vec3.ZERO, end.scale(0.72), 5, ParticleTypes.CRIT, 0.52F, 6);
			}
			// Gathers at most 1.9 units along end: with end length 4 the scale is 0.475, putting
			// the point at length 1.9; with length 1 the scale caps at 1. The 0.01 floor keeps a
			// zero-length end from dividing by zero.
			case 3 -> gather(end.scale(Math.min(1.0, 1.9 / Math.max(0.01, end.length()))), 0.4, 5,
					skill == Skill.ARCHER_SNIPE || skill == Skill.ARCHER_UNERRING_ARROW
							? ParticleTypes.END_ROD : ParticleTypes.CRIT,
					0.5F);
			case 4 -> {
				gather(new Vec3(0, .75, 0), .76, 5, ParticleTypes.REVERSE_PORTAL, .67F);
				if (age == 0 && skill == Skill.ROGUE_ASSASSINATION)
					burst(end, ParticleTypes.ENCHANTED_HIT, 5, .27, .04, .66F);
			}
			case 5 -> {
				ring(new Vec3(0, .13, 0), Math.min(radius, 1.5), 7, ParticleTypes.WAX_ON, .55F, .016);
				dot(ParticleTypes.END_ROD, new Vec3(0, 1.22 + age * .012, 0), UP.scale(.015), .55F, 8);
			}
			case 7 -> {
				ring(new Vec3(0, .14, 0), .8, 6, ParticleTypes.SOUL, .62F, .022);
				gather(new Vec3(0, .72, 0), .49, 4, ParticleTypes.REVERSE_PORTAL, .55F);
			}
			// Radius shrinks by 0.035 per tick until age 8, from 0.85 down to 0.57, then stays
			// there.
			case 8 -> gather(new Vec3(0, .75, 0), .85 - Math.min(age, 8) * .035, 7,
					ParticleTypes.REVERSE_PORTAL, .67F);
			default -> {
			}
			}
		}

		/**
		 * Active only for ages 0 to 2: age 0 bursts in the family's particle type, age 1 adds the
		 * rising light for family 5, and age 2 emits nothing.
		 */
		void hit() {
			if (age > 2)
				return;
			final SimpleParticleType type = switch (skill.getId() / 100) {
				case 1, 3 -> ParticleTypes.CRIT;
				case 4 -> ParticleTypes.ENCHANTED_HIT;
				case 5 -> ParticleTypes.WAX_ON;
				case 7 -> ParticleTypes.SOUL_FIRE_FLAME;
				default -> ParticleTypes.SOUL;
			};
			if (age == 0)
				burst(Vec3.ZERO, type, 7, .16, .065, .70F);
			// Holy (5xx) skills add a rising light on the second tick.
			if (age == 1 && skill.getId() / 100 == 5)
				dot(ParticleTypes.END_ROD, new Vec3(0, .10, 0), UP.scale(.025), .65F, 7);
		}

		void release() {
			// The cap is 12 ticks for long cues; for short ones, duration minus one adds nothing
			// beyond emit's own age check. Most helpers below stop even earlier.
			final int limit = Math.min(12, cue.duration() - 1);
			if (age > limit)
				return;
			// Matches the exact skill; any skill not listed emits nothing in this phase.
			switch (skill) {
			case WARRIOR_SLASH -> slash(1.12, .20, 1, 6, ParticleTypes.CRIT);
			case WARRIOR_HEAVY_STRIKE -> {
				slash(1.25, 1.25, 1, 7, ParticleTypes.CRIT);
				if (age == 3)
					ring(melee().add(0, -.55, 0), .65, 8, ParticleTypes.DUST_PLUME, .65F, .045);
			}
			case WARRIOR_DASH_SLASH -> {
				beam(ParticleTypes.CRIT, 7, .65F);
				slash(1.15, -.28, 1, 5, ParticleTypes.CRIT);
			}
			case WARRIOR_SPIN_SLASH -> {
				if (age < 6)
					ring(new Vec3(0, .70, 0), Math.min(radius, 3.3), 9, ParticleTypes.CRIT, .66F, .035);
				if (age == 1)
					dot(ParticleTypes.SWEEP_ATTACK, new Vec3(0, .80, 0).add(forward.scale(.9)),
							Vec3.ZERO, .58F, 5);
			}
			// Variant alternates the arc: variant 0 gives reach 1.1, lift -0.38, side 1; variant 1
			// gives 1.16, 0.38, -1; variant 2 gives 1.22, -0.38, 1.
			case WARRIOR_COMBO_SLASH -> slash(1.1 + .06 * Math.floorMod(variant, 3),
					variant % 2 == 0 ? -.38 : .38, variant % 2 == 0 ? 1 : -1, 6, ParticleTypes.CRIT);
			case WARRIOR_SWORD_WAVE -> {
				beam(ParticleTypes.CRIT, 6, .62F);
				if (age == 1)
					dot(ParticleTypes.SWEEP_ATTACK, end.scale(front()), Vec3.ZERO, .56F, 5);
			}
			case WARRIOR_EARTH_SPLIT -> ground(false);
			case WARRIOR_SHATTER -> {
				ground(true);
				if (age % 3 == 0)
					ring(new Vec3(0, .13, 0), Math.min(radius, .5 + age * .25), 8,
							ParticleTypes.CRIT, .68F, .05);
			}
			// floorMod keeps the lift step in 0..2 even for a negative variant, so lift is -0.75,
			// 0 or 0.75.
			case WARRIOR_STORM_COMBO -> slash(1.28, -.75 + Math.floorMod(variant, 3) * .75,
					variant % 2 == 0 ? -1 : 1, 8, ParticleTypes.CRIT);
			case WARRIOR_FLASH -> {
				beam(ParticleTypes.END_ROD, 8, .60F);
				if (age == 2)
					burst(end, ParticleTypes.CRIT, 10, .34, .07, .80F);
			}
			case ARCHER_POWER_SHOT -> beam(ParticleTypes.CRIT, 6, .67F);
			case ARCHER_RAPID_SHOT -> beam(ParticleTypes.CRIT, 4, .55F);
			case ARCHER_BACKSTEP_SHOT -> {
				beam(ParticleTypes.CRIT, 5, .64F);
				if (age == 0)
					ring(new Vec3(0, -.55, 0), .62, 5, ParticleTypes.CLOUD, .45F, .025);
			}
			case ARCHER_PIERCING_ARROW -> {
				beam(ParticleTypes.END_ROD, 7, .58F);
				if (age < 5)
					orbit(end.scale(front()), .26, 3, ParticleTypes.CRIT, .52F);
			}
			case ARCHER_ARROW_RAIN -> rain();
			case ARCHER_WEAKPOINT_SHOT -> {
				beam(ParticleTypes.CRIT, 6, .63F);
				if (age == 3)
					burst(end, ParticleTypes.ENCHANTED_HIT, 6, .30, .045, .63F);
			}
			case ARCHER_BINDING_ARROW -> {
				beam(ParticleTypes.CRIT, 5, .59F);
				if (age > 1 && age % 2 == 0)
					cage(end, .60, ParticleTypes.HAPPY_VILLAGER, 5);
			}
			case ARCHER_SNIPE -> {
				beam(ParticleTypes.END_ROD, 9, .67F);
				if (age == 3)
					burst(end, ParticleTypes.CRIT, 8, .24, .085, .72F);
			}
			case ARCHER_STORM_SHOT -> {
				beam(ParticleTypes.CRIT, 6, .64F);
				orbit(end.scale(front()), .48, 4, ParticleTypes.CLOUD, .43F);
			}
			case ARCHER_UNERRING_ARROW -> {
				beam(ParticleTypes.END_ROD, 8, .66F);
				orbit(end.scale(front()), .44, 4, ParticleTypes.CRIT, .61F);
			}
			case ROGUE_QUICK_SLASH -> slash(.88, -.38, -1, 5, ParticleTypes.ENCHANTED_HIT);
			case ROGUE_DOUBLE_SLASH -> {
				slash(1.02, -.67, -1, 5, ParticleTypes.CRIT);
				if (age > 1)
					slash(.92, .67, 1, 4, ParticleTypes.ENCHANTED_HIT);
			}
			case ROGUE_SHADOW_MOVEMENT -> {
				beam(ParticleTypes.SMOKE, 6, .60F);
				if (age % 2 == 0)
					ring(new Vec3(0, .20, 0), .88, 6, ParticleTypes.REVERSE_PORTAL, .63F, -.025);
			}
			case ROGUE_AMBUSH -> {
				slash(1.05, .48, 1, 6, ParticleTypes.ENCHANTED_HIT);
				if (age == 1)
					burst(melee(), ParticleTypes.CRIT, 6, .18, .04, .67F);
			}
			case ROGUE_BLADE_FLURRY -> {
				slash(1.05, -.60, 1, 5, ParticleTypes.CRIT);
				slash(.92, .60, -1, 5, ParticleTypes.ENCHANTED_HIT);
			}
			case ROGUE_VITAL_STRIKE -> {
				beam(ParticleTypes.ENCHANTED_HIT, 5, .64F);
				if (age == 2)
					burst(end, ParticleTypes.CRIT, 7, .24, .05, .70F);
			}
			case ROGUE_SMOKE -> {
				if (age % 2 == 0) {
					ring(new Vec3(0, .25, 0), Math.min(radius, 2.8), 7, ParticleTypes.SMOKE, .76F, .035);
					ring(new Vec3(0, .62, 0), Math.min(radius, 2.8) * .68, 5,
							ParticleTypes.REVERSE_PORTAL, .68F, -.018);
				}
			}
			case ROGUE_SHADOW_ASSAULT -> {
				beam(ParticleTypes.REVERSE_PORTAL, 7, .72F);
				slash(1.20, -.60, -1, 6, ParticleTypes.ENCHANTED_HIT);
			}
			case ROGUE_SHADOW_FLURRY -> slash(1.20, variant % 2 == 0 ? -.72 : .72,
					variant % 2 == 0 ? 1 : -1, 9, ParticleTypes.ENCHANTED_HIT);
			case ROGUE_ASSASSINATION -> {
				if (age < 5)
					burst(melee(), ParticleTypes.ENCHANTED_HIT, 6, .30, .07, .70F);
				if (age == 1)
					dot(ParticleTypes.SWEEP_ATTACK, melee(), Vec3.ZERO, .64F, 5);
			}
			case HEALER_HEAL -> healing(1.1, 5, false);
			case HEALER_HOLY_LIGHT -> {
				beam(ParticleTypes.WAX_ON, 6, .66F);
				if (age == 3)
					burst(end, ParticleTypes.END_ROD, 5, .24, .035, .58F);
			}
			case HEALER_SHIELD -> {
				if (age % 2 == 0)
					cage(Vec3.ZERO, 1.08, ParticleTypes.WAX_ON, 8);
			}
			case HEALER_AREA_HEAL -> healing(Math.min(radius, 4.4), 9, false);
			case HEALER_BLESSING -> {
				healing(1.2, 5, true);
				if (age == 2)
					dot(ParticleTypes.HEART, new Vec3(0, 1.55, 0), UP.scale(.01), .55F, 14);
			}
			case HEALER_CLEANSE -> {
				if (age < 8)
					ring(new Vec3(0, .28, 0), .5 + age * .18, 8, ParticleTypes.WAX_OFF, .58F, .045);
			}
			case HEALER_HEALING_FIELD -> healing(Math.min(radius, 4.5), 8, false);
			case HEALER_JUDGEMENT_LIGHT -> {
				// Light falls from above the target point, then rings it on impact.
				double fall = 1.0 - smooth(age / 3.4);
				Vec3 sky = end.add(0, .55 + 2.1 * fall, 0);
				if (age < 5)
					burst(sky, ParticleTypes.END_ROD, 6, .22, .03, .66F);
				if (age == 4)
					ring(end.add(0, .15, 0), 1.15, 10, ParticleTypes.WAX_ON, .70F, .055);
			}
			case HEALER_SANCTUARY -> healing(Math.min(radius, 5.4), 10, true);
			case HEALER_LIFE_PRAYER -> {
				healing(Math.min(radius, 4.5), 8, true);
				// Only phase 1 gets this burst; phase 3 draws the healing ring alone.
				if (age == 2 && cue.phase() == 1)
					burst(new Vec3(0, 1, 0), ParticleTypes.END_ROD, 8, .46, .06, .72F);
			}
			case HEALER_RESURRECTION -> {
				healing(Math.min(radius, 2.4), 9, true);
				if (age == 2)
					ring(new Vec3(0, 1.3, 0), 1.05, 8, ParticleTypes.END_ROD, .67F, .020);
			}
			case UNDERTAKER_FUNERAL_SCYTHE -> slash(1.38, .40, -1, 8, ParticleTypes.SOUL);
			case UNDERTAKER_TOMBSTONE -> {
				if (age < 6)
					burst(new Vec3(0, .12 + age * .10, 0), ParticleTypes.SOUL, 6, .32, .025, .72F);
				if (age == 1)
					ring(new Vec3(0, .12, 0), .73, 7, ParticleTypes.DUST_PLUME, .63F, .04);
			}
			case UNDERTAKER_COFFIN_CHAIN -> {
				beam(ParticleTypes.SOUL, 6, .65F);
				if (age > 2 && age % 2 == 0)
					cage(end, .65, ParticleTypes.SOUL_FIRE_FLAME, 5);
			}
			case UNDERTAKER_FUNERAL_BELL -> {
				if (age % 2 == 0)
					ring(new Vec3(0, .16, 0), Math.min(radius, .5 + age * .22), 9,
							ParticleTypes.SOUL, .70F, .05);
			}
			case WRAITH_FORM -> {
				if (age % 2 == 0)
					cage(Vec3.ZERO, 1.0, ParticleTypes.SOUL_FIRE_FLAME, 6);
			}
			case WRAITH_SOUL_BOLT -> {
				beam(ParticleTypes.SOUL_FIRE_FLAME, 7, .67F);
				orbit(end.scale(front()), .30, 3, ParticleTypes.SOUL, .55F);
			}
			case WRAITH_GHOST_HANDS -> {
				if (age < 7) {
					for (int i = 0; i < 4; i++) {
						// Four points at quarter turns around the caster; each rises 0.11 per tick
						// until age 6.
						Vec3 p = polar(seed + i * TAU / 4.0, Math.min(radius, 1.4), .20 + age * .11);
						dot(ParticleTypes.SOUL, p, UP.scale(.025), .78F, 12);
						dot(ParticleTypes.SOUL_FIRE_FLAME, p.add(0, .12, 0), UP.scale(.018), .57F, 10);
					}
				}
			}
			case WRAITH_SOUL_REAP -> {
				slash(1.65, -.20, -1, 7, ParticleTypes.SOUL);
				// The gather radius shrinks 0.12 per tick from at most 2.65 but never below 0.4.
				gather(new Vec3(0, .55, 0), Math.max(.4, Math.min(radius, 2.65) - age * .12),
						6, ParticleTypes.REVERSE_PORTAL, .72F);
			}
			case NECROMANCER_RAISE_BONES -> ritual(Math.min(radius, 1.5), 6, true);
			case NECROMANCER_CORPSE_EXPLOSION -> {
				if (age < 7)
					ring(new Vec3(0, .30, 0), .45 + age * .28, 9,
							ParticleTypes.SOUL_FIRE_FLAME, .80F, .09);
				if (age == 1)
					burst(new Vec3(0, .6, 0), ParticleTypes.POOF, 6, .40, .045, .63F);
			}
			case NECROMANCER_LIFE_DRAIN -> stream(ParticleTypes.SOUL, 7);
			case NECROMANCER_ARMY_OF_DEAD -> ritual(Math.min(radius, 3.8), 9, true);
			case NECROMANCER_DEATH_DOMINION -> ritual(Math.min(radius, 5.1), 12, true);
			case SOUL_EATER_DEVOUR -> {
				slash(.93, -.28, 1, 5, ParticleTypes.SOUL);
				stream(ParticleTypes.REVERSE_PORTAL, 5);
			}
			case SOUL_EATER_SOUL_SHARD -> {
				beam(ParticleTypes.SOUL, 6, .71F);
				orbit(end.scale(front()), .30, 4, ParticleTypes.REVERSE_PORTAL, .60F);
			}
			case SOUL_EATER_HUNGRY_STEP -> {
				beam(ParticleTypes.SOUL, 7, .70F);
				if (age == 2)
					ring(end.add(0, .16, 0), 1.0, 9, ParticleTypes.REVERSE_PORTAL, .72F, -.04);
			}
			case SOUL_EATER_ENDLESS_HUNGER -> {
				gather(new Vec3(0, .60, 0), Math.max(.45, 1.45 - age * .07),
						8, ParticleTypes.REVERSE_PORTAL, .72F);
				if (age % 2 == 0)
					dot(ParticleTypes.SOUL, new Vec3(0, .72, 0), UP.scale(.02), .63F, 12);
			}
			case SOUL_BINDER_SOUL_CHAIN -> {
				beam(ParticleTypes.SOUL, 6, .61F);
				if (age % 3 == 0)
					orbit(end.scale(front()), .25, 4, ParticleTypes.ENCHANTED_HIT, .53F);
			}
			case SOUL_BINDER_SOUL_PRISON -> {
				if (age % 2 == 0)
					cage(Vec3.ZERO, Math.min(radius, 1.35), ParticleTypes.SOUL, 8);
			}
			case SOUL_BINDER_BOUND_SPIRIT -> {
				// Hover around the binder, then show a tether toward the target, if any.
				orbit(new Vec3(0, .70, 0), .60, 5, ParticleTypes.SOUL_FIRE_FLAME, .66F);
				if (end.lengthSqr() > .01)
					beam(ParticleTypes.SOUL, 5, .60F);
			}
			case SOUL_BINDER_SOUL_COLLECTION -> {
				stream(ParticleTypes.SOUL, 7);
				gather(new Vec3(0, .45, 0), Math.max(.40, 1.25 - age * .065),
						5, ParticleTypes.REVERSE_PORTAL, .65F);
			}
			default -> {
			}
			}
		}

		/**
		 * Strike point along end, capped at 3.6 units: end length 6 scales by 0.6. A near-zero end
		 * falls back to a fixed point 0.85 above origin.
		 */
		Vec3 melee() {
			return end.lengthSqr() < 0.01 ? new Vec3(0, .85, 0)
					: end.scale(Math.min(1.0, 3.6 / end.length()));
		}

		double front() {
			// Fraction of end the effect has reached, in [0, 1]. The divisor is 0.4 times
			// duration, held to [1, 5]. Duration 10 gives 4, so age 0 yields 0.2 and age 3.2
			// reaches 1. Duration 20 caps at 5.
			return unit((age + 0.8) / Math.min(5.0, Math.max(1.0, cue.duration() * .4)));
		}

		/**
		 * Draws a fan of points around melee() for ages 0 to 5. lift tilts the arc plane up or
		 * down, and side (1 or -1) mirrors the sweep. The fan covers 1.34π radians and its start
		 * eases from -0.90 at age 0 to -0.02 by age 4.5.
		 */
		void slash(double reach, double lift, int side, int count, ParticleOptions type) {
			if (age > 5)
				return;
			Vec3 arc = safe(forward.add(UP.scale(lift)), forward);
			Vec3 lateral = side(arc), normal = safe(arc.cross(lateral), UP);
			double sweep = -0.90 + 0.88 * smooth((double) age / 4.5);
			for (int i = 0; i < count; i++) {
				double angle = side * (sweep + 1.34 * Math.PI * (i + .5) / count);
				Vec3 d = lateral.scale(Math.cos(angle)).add(normal.scale(Math.sin(angle)));
				dot(type, melee().add(d.scale(reach)), d.scale(.025).add(forward.scale(.02)), .65F, 7);
			}
		}

		void beam(ParticleOptions type, int count, float size) {
			// A target on top of the caster gets a single small burst at age 0 instead of a line.
			if (end.lengthSqr() < 0.01) {
				if (age == 0)
					burst(Vec3.ZERO, type, 5, .18, .02, size);
				return;
			}
			if (age > 7)
				return;
			// Points fill a window 0.42 of end long that trails front(), each jittered by 0.045
			// around the axis.
			double f = front(), tail = Math.max(0, f - .42);
			for (int i = 0; i < count; i++) {
				double s = tail + (f - tail) * (i + .5) / count;
				double a = seed + i * GOLDEN, w = .045;
				dot(type, end.scale(s).add(right.scale(Math.sin(a) * w))
						.add(across.scale(Math.cos(a) * w)), direction.scale(.025), size, 6 + i % 3);
			}
		}

		/**
		 * Center moves along end with front(), just above ground; forceful adds two more dust
		 * points. Even indices also throw a crit, so 7 points yield 4 crits.
		 */
		void ground(boolean forceful) {
			if (age > 7)
				return;
			Vec3 c = end.scale(front()).add(0, .12, 0);
			for (int i = 0; i < (forceful ? 7 : 5); i++) {
				double ring = .15 + i * .055, a = seed + i * GOLDEN;
				Vec3 r = polar(a, ring, 0);
				dot(ParticleTypes.DUST_PLUME, c.add(r), r.scale(.08).add(0, .045, 0), forceful ? .72F : .60F, 9);
				if ((i & 1) == 0)
					dot(ParticleTypes.CRIT, c.add(r).add(0, .17, 0), r.scale(.11).add(0, .035, 0), .58F, 7);
			}
		}

		void rain() {
			if (age > 6)
				return;
			for (int i = 0; i < 7; i++) {
				// Radius grows with the square root of the index, which spreads the seven drops
				// evenly over the disc's area rather than bunching them at the center.
				double r = Math.min(radius, 4.0) * Math.sqrt((i + .5) / 7.0), a = seed + i * GOLDEN;
				// Height starts near 2.75 and eases down to 0.15; the i*0.22 offset staggers the
				// drops so they land on different ticks.
				Vec3 p = polar(a, r, .15 + 2.6 * (1.0 - smooth((age + i * .22) / 5.0)));
				dot(ParticleTypes.CRIT, p, UP.scale(-.12), .65F, 6);
				if (age == 4)
					dot(ParticleTypes.END_ROD, p, UP.scale(.02), .42F, 5);
			}
		}

		/**
		 * Even ticks only. Draws a ground ring plus 3 or 5 rising points at 0.72 of the radius,
		 * alternating END_ROD and HAPPY_VILLAGER, with heights cycling 0.45, 0.75, 1.05 and
		 * climbing 0.025 per tick.
		 */
		void healing(double r, int n, boolean spiral) {
			if (age % 2 != 0)
				return;
			ring(new Vec3(0, .14, 0), r, n, ParticleTypes.WAX_ON, .62F, .022);
			for (int i = 0; i < (spiral ? 5 : 3); i++) {
				double a = seed + i * GOLDEN + age * .04, y = .45 + (i % 3) * .30 + age * .025;
				dot(i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.HAPPY_VILLAGER,
						polar(a, r * .72, y), UP.scale(.025), .56F, 10);
			}
		}

		void ritual(double r, int n, boolean dark) {
			if (age % 2 != 0)
				return;
			ring(new Vec3(0, .14, 0), r, n, ParticleTypes.SOUL_FIRE_FLAME, .67F, .020);
			for (int i = 0; i < n / 2; i++) {
				// n/2 points evenly spaced; the max(1, ...) guard avoids dividing by zero when n
				// is below 2.
				double a = seed + TAU * i / Math.max(1, n / 2);
				dot(ParticleTypes.SOUL, polar(a, r * .72, .30 + age * .04), UP.scale(.03), .72F, 12);
			}
		}

		void stream(ParticleOptions type, int count) {
			// A target on top of the caster turns the stream into a gather around the caster.
			if (end.lengthSqr() < 0.01) {
				gather(new Vec3(0, .65, 0), .95, count, type, .68F);
				return;
			}
			if (age > 8)
				return;
			double f = front(), tail = Math.max(0, f - .5);
			for (int i = 0; i < count; i++) {
				double s = tail + (f - tail) * (i + .5) / count, a = seed + i * .55 + age * .15;
				// sin(s*π) is zero at both ends of end and 1 at the midpoint, arching the stream
				// up to 0.46 and widening its sideways sway there.
				dot(type, end.scale(s).add(right.scale(Math.sin(a) * .16 * Math.sin(s * Math.PI)))
						.add(0, Math.sin(s * Math.PI) * .46, 0), direction.scale(.035), .72F, 8);
			}
		}

		void cage(Vec3 c, double r, ParticleOptions type, int n) {
			for (int i = 0; i < n; i++) {
				// Heights cycle 0.30, 0.70, 1.10 by index, and the whole cage turns 0.035 radians
				// per tick.
				double a = seed + i * TAU / n + age * .035;
				dot(type, c.add(polar(a, r, .30 + (i % 3) * .4)), UP.scale(.018), .65F, 9);
			}
		}

		void ring(Vec3 c, double r, int n, ParticleOptions type, float size, double inward) {
			for (int i = 0; i < n; i++) {
				double a = seed + i * TAU / n + age * .03;
				Vec3 d = polar(a, 1, 0);
				// d points outward from c, so a positive inward pushes particles away from the
				// center and a negative one pulls them in; every particle also drifts up 0.012.
				dot(type, c.add(d.scale(r)), d.scale(inward).add(0, .012, 0), size, 9);
			}
		}

		void gather(Vec3 c, double start, int n, ParticleOptions type, float size) {
			for (int i = 0; i < n; i++) {
				// Radius stays at start. Velocity -0.085 times the offset moves each point toward
				// c, and sin(1.7a) adds a vertical wobble of up to 0.24.
				double a = seed + i * TAU / n + age * .09, r = start, y = Math.sin(a * 1.7) * .24;
				Vec3 p = polar(a, r, y);
				dot(type, c.add(p), p.scale(-.085), size, 9);
			}
		}

		void orbit(Vec3 c, double r, int n, ParticleOptions type, float size) {
			for (int i = 0; i < n; i++) {
				double a = seed + age * .25 + i * TAU / n;
				// The circle lies in the right/across plane, perpendicular to the aim direction,
				// and turns 0.25 radians per tick; velocity runs along the tangent.
				Vec3 p = right.scale(Math.cos(a)).add(across.scale(Math.sin(a)));
				Vec3 tangent = right.scale(-Math.sin(a)).add(across.scale(Math.cos(a)));
				dot(type, c.add(p.scale(r)), tangent.scale(.025), size, 7);
			}
		}

		void trace(Vec3 a, Vec3 b, int count, ParticleOptions type, float size, int life) {
			// Points sit at the midpoints of count equal segments from a to b, so neither endpoint
			// is drawn.
			for (int i = 0; i < count; i++)
				dot(type, a.add(b.subtract(a).scale((i + .5) / count)), Vec3.ZERO, size, life);
		}

		void burst(Vec3 c, ParticleOptions type, int n, double r, double pop, float size) {
			for (int i = 0; i < n; i++) {
				// Golden-angle spiral spreads the points evenly over a sphere around the anchor.
				double y = 1.0 - 2.0 * (i + .5) / n, a = seed + i * GOLDEN;
				double q = Math.sqrt(Math.max(0, 1.0 - y * y));
				Vec3 d = new Vec3(Math.cos(a) * q, y, Math.sin(a) * q);
				dot(type, c.add(d.scale(r)), d.scale(pop), size, 8 + i % 3);
			}
		}

		/** Single delivery point that enforces the per-scene particle budget. */
		void dot(ParticleOptions type, Vec3 p, Vec3 v, float size, int life) {
			// Points with NaN or infinite coordinates are skipped without using up the budget;
			// once MAX_EMITS is reached, later helper calls in the same scene emit nothing.
			if (count >= MAX_EMITS || !finite(p) || !finite(v))
				return;
			// Offsets become world positions here, and size and life are held to [0.25, 1] and [4,
			// 18], so helpers may pass values outside those ranges.
			sink.add(type, origin.add(p), v, Math.clamp(size, .25F, 1F), Math.clamp(life, 4, 18));
			count++;
		}
	}

	private static Vec3 safe(Vec3 v, Vec3 fallback) {
		// Any vector with squared length below 1e-10 is treated as zero and replaced by the
		// fallback.
		return v.lengthSqr() < 1.0e-10 ? fallback : v.normalize();
	}

	private static Vec3 side(Vec3 v) {
		// Crossing with UP gives a horizontal perpendicular; a vertical v yields a near-zero
		// result, so X is used instead.
		Vec3 s = safe(v, UP).cross(UP);
		return s.lengthSqr() < .001 ? X : s.normalize();
	}

	private static Vec3 polar(double angle, double radius, double y) {
		// Angle 0 points along +x and π/2 along +z; y is passed through unchanged.
		return new Vec3(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
	}

	private static boolean finite(Vec3 v) {
		return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
	}

	private static double unit(double v) {
		return Math.clamp(v, 0.0, 1.0);
	}

	private static double smooth(double v) {
		v = unit(v);
		// Smoothstep 3v² - 2v³ on the clamped input: 0.25 maps to 0.15625, 0.5 to 0.5, and the
		// slope is flat at both ends.
		return v * v * (3 - 2 * v);
	}

	private WelveniaLegacyParticles() {}
}
