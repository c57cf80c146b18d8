/*
 * Turns a pose and an elapsed sight time into a Frame that records whether diamonds show, whether
 * segments are revealed and how many of SEGMENTS, and an eased direction value. capture eases the
 * direction per rest key, samples a Frame and stores it per actor. frame reads it back, falling
 * back to NEUTRAL for actors never captured. Both maps hold weak keys and are touched only under
 * the class lock.
 */
package org.welvenia.welvenia;

import java.util.Locale;
import java.util.WeakHashMap;

final class WelveniaAspectPortrait {
	record Frame(boolean diamonds, boolean dream, int segments, float rest) {}

	private static final WeakHashMap<Object, Frame> frames = new WeakHashMap<>();
	private static final WeakHashMap<Object, Rest> rests = new WeakHashMap<>();

	final static int SEGMENTS = 24;
	private final static Frame NEUTRAL = new Frame(false, false, 0, 1.0F);

	private WelveniaAspectPortrait() {}

	static Frame sample(int pose, float sight, boolean snap, boolean focused, float direction) {
		float ramp = snap ? 38.0F : 36.0F;
		float hold = snap ? 40.0F : 46.0F;
		boolean dream = focused && pose == 2 && sight >= 0.0F && sight < 6.0F;
		boolean beam = focused && pose == 1 && sight >= 0.0F;
		boolean diamonds = dream || beam && sight >= ramp - 10.0F && sight < ramp;
		boolean revealing = beam && sight < hold;
		// Revealing grows from 1 and caps at 23, so only dream shows all 24; an unsnapped beam at
		// sight 30 (hold 46) gives 1 + min(22, 15) = 16.
		int segments = dream ? SEGMENTS
			: revealing ? 1 + Math.min(SEGMENTS - 2, (int)(sight * (SEGMENTS - 1) / hold))
			: 0;
		return new Frame(diamonds, dream || revealing, segments, focused ? direction : 0.0F);
	}

	static synchronized void capture(
		Object actor, Object rest, int pose, int duration, int wind, boolean snap, boolean focused, int currentTick,
		float partialTick
	) {
		float alpha = Math.clamp(partialTick, 0.0F, 1.0F);
		float now = currentTick + alpha;
		boolean direction = focused && pose == 0;
		Rest state = rests.get(rest);
		// State restarts when it is missing, when time runs backwards, or after a gap of more than
		// 16 ticks, so stale easing never resumes.
		if (state == null || now < state.last || now - state.last > 16.0F) {
			state = new Rest(direction, now, wind);
			rests.put(rest, state);
		}
		float eased = state.at(now);
		if (state.wind != wind || state.target != direction) {
			// Restarting from the current eased value keeps the direction continuous instead of
			// jumping to the new target.
			if (state.target != direction) {
				state.start = now;
				state.from = eased;
				state.target = direction;
			}
			state.wind = wind;
		}
		state.last = now;
		float recorded = eased;
		// Capping the fraction at 0.999 keeps sight below the next whole tick.
		frames.put(actor, sample(pose, duration + Math.min(0.999F, alpha), snap, focused, recorded));
	}

	static synchronized Frame frame(Object actor) {
		return frames.getOrDefault(actor, NEUTRAL);
	}

	private static final class Rest {
		boolean target;
		float from;
		float start;
		float last;
		int wind;

		Rest(boolean target, float now, int wind) {
			this.target = target;
			this.from = target ? 1.0F : 0.0F;
			this.last = now;
			this.start = now;
			this.wind = wind;
		}

		float at(float now) {
			float progress = Math.clamp((now - start) / (target ? 9.0F : 6.0F), 0.0F, 1.0F);
			// Smoothstep p²(3 − 2p), so 0.5 stays 0.5; easing takes 9 ticks when rising and 6 when
			// falling.
			progress *= progress * (3.0F - 2.0F * progress);
			return this.from + ((target ? 1.0F : 0.0F) - this.from) * progress;
		}
	}

	static String segmentName(int index) {
		return String.format(Locale.ROOT, "v288_eclipse_%02d", index);
	}

	static float angle(float current, float degrees, float multiplier) {
		float target = (float)Math.toRadians(degrees);
		float difference = target - current;
		// atan2 of sin and cos wraps the difference to −π..π so the turn takes the short way; from
		// 0 toward 350 degrees the raw step is −0.1745 before the multiplier.
		return current + multiplier * (float)Math.atan2(Math.sin(difference), Math.cos(difference));
	}
}
