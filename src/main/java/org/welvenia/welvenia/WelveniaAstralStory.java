/*
 * Scripts the encounter's camera scenes. Static tables give each scene a length, camera cuts, shot
 * framing and timed subtitle keys. Helpers turn a tick into a fade level, the active subtitle line
 * and progressively revealed text. DEFEAT hands its cuts and shots to WelveniaAstralDefeat.
 * Encounter holds the per-encounter state: start begins a scene and bumps a serial, advance counts
 * ticks up to the duration, finish returns to NONE, and restore clears everything except the intro
 * flag.
 */
package org.welvenia.welvenia;

public final class WelveniaAstralStory {
	/**
	 * There is no scene 3, so valid rejects it.
	 */
	public static final int NONE = 0, INTRO = 1, PHASE_TWO = 2, DEFEAT = 4;

	public record Line(int fromTick, int untilTick, String key) {
	}

	public record Shot(double distance, double orbitDegrees, double height, double targetHeight) {
	}

	public static boolean valid(int scene) {
		return scene == NONE || scene == INTRO || scene == PHASE_TWO || scene == DEFEAT;
	}

	public static boolean blocking(int scene) {
		return scene == INTRO || scene == PHASE_TWO || scene == DEFEAT;
	}

	public static int duration(int scene) {
		return switch (scene) {
			case INTRO -> 140;
			case PHASE_TWO -> 80;
			case DEFEAT -> 160;
			default -> 0;
		};
	}

	public static int cut(int scene, float elapsed) {
		// INTRO cuts at 30, 64 and 100, giving four cuts; every other scene except DEFEAT switches
		// once, at 40.
		if (scene == DEFEAT) return WelveniaAstralDefeat.cut(elapsed);
		return scene == INTRO
				? elapsed < 30.0f ? 0 : elapsed < 64.0f ? 1 : elapsed < 100.0f ? 2 : 3
				: elapsed < 40.0f ? 0 : 1;
	}

	public static float ease(float value) {
		// Non-finite input becomes 0, so NaN yields 0 instead of spreading through later math.
		float t = Math.clamp(Float.isFinite(value) ? value : 0.0f, 0.0f, 1.0f);
		return t * t * (3.0f - 2.0f * t);
	}

	/**
	 * Rises over fade ticks after in, falls over fade ticks before out, and takes the lower of the
	 * two. At tick 4 with in 0, out 140 and fade 8, this is min(ease(0.5), ease(17)) = 0.5.
	 */
	public static float envelope(float tick, float in, float out, float fade) {
		return Math.min(ease((tick - in) / fade), ease((out - tick) / fade));
	}

	public static float fade(int scene, float tick) {
		// Inverted envelope: 1 at the start and end of a scene and 0 in between. For NONE, whose
		// duration is 0, it stays 1.
		return 1.0f - envelope(tick, 0.0f, duration(scene), 8.0f);
	}

	public static Shot shot(int scene, float elapsed) {
		if (scene == DEFEAT) return WelveniaAstralDefeat.shot(elapsed);
		if (scene == PHASE_TWO) {
			return cut(scene, elapsed) == 0
					? new Shot(9.8, -15.0, 4.4, 3.6)
					: new Shot(12.2, 20.0, 5.9, 3.4);
		}
		return switch (cut(scene, elapsed)) {
			case 0 -> new Shot(15.2, 24.0, 2.4, 3.0);
			case 1 -> new Shot(9.8, -20.0, 5.0, 4.3);
			case 2 -> new Shot(12.4, 38.0, 6.2, 3.8);
			default -> new Shot(14.0, -6.0, 4.7, 3.3);
		};
	}

	public static Line[] lines(int scene) {
		return switch (scene) {
			case INTRO -> new Line[] {
					new Line(16, 58, "story.welvenia.astral.intro1"),
					new Line(62, 102, "story.welvenia.astral.intro2"),
					new Line(105, 137, "story.welvenia.astral.intro3")
			};
			case PHASE_TWO -> new Line[] {
					new Line(9, 37, "story.welvenia.astral.phase2a"),
					new Line(41, 77, "story.welvenia.astral.phase2b")
			};
			case DEFEAT -> new Line[] {
					new Line(18, 65, "story.welvenia.astral.defeat1"),
					new Line(72, 118, "story.welvenia.astral.defeat2")
			};
			default -> new Line[0];
		};
	}

	public static Line line(int scene, float tick) {
		for (Line line : lines(scene)) {
			// Intervals are half-open; ticks in the gaps, such as INTRO tick 60, return null.
			if (tick >= line.fromTick && tick < line.untilTick) return line;
		}
		return null;
	}

	public static String reveal(String text, float tick) {
		int unicodeLength = text.codePointCount(0, text.length());
		// Reveals 1.6 code points per tick, so tick 10 shows 16. Negative ticks show nothing, and
		// counting code points keeps surrogate pairs whole.
		int cursor = Math.min(unicodeLength, Math.max(0, (int) (tick * 1.6f)));
		return text.substring(0, text.offsetByCodePoints(0, cursor));
	}

	public static final class Encounter {
		private boolean introSeen;
		private int scene;
		private int elapsed;
		private int serial;

		public boolean introSeen() { return introSeen; }
		public void markIntroSeen() { introSeen = true; }
		public int scene() { return scene; }
		public int elapsed() { return elapsed; }
		public int serial() { return serial; }

		public boolean start(int requested, boolean replay) {
			// Refuses non-blocking scenes, a restart of the current scene, and a seen intro,
			// unless replay is set.
			if (!blocking(requested)) return false;
			if (requested == scene && !replay) return false;
			if (requested == INTRO && introSeen && !replay) return false;
			scene = requested;
			elapsed = 0;
			// The serial wraps from MAX_VALUE to 1 and skips 0, which only a fresh or restored
			// Encounter holds.
			serial = serial == Integer.MAX_VALUE ? 1 : serial + 1;
			// Starting any scene marks the intro as seen, so a later INTRO request without replay
			// is refused.
			introSeen = true;
			return true;
		}

		public boolean advance() {
			if (scene == NONE) return false;
			elapsed++;
			// For an 80-tick PHASE_TWO this returns true while elapsed is 1..79 and false at 80.
			return elapsed < duration(scene);
		}

		public void finish() {
			elapsed = 0;
			scene = NONE;
		}

		public void restore(boolean restoredIntroSeen) {
			introSeen = restoredIntroSeen;
			serial = 0;
			elapsed = 0;
			scene = NONE;
		}
	}

	private WelveniaAstralStory() {
	}
}
