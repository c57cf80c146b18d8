/*
 * Holds keyframed poses for each numbered action and samples them into a 32-float array indexed by
 * the channel constants. sample turns elapsed ticks and a duration into progress from 0 to 1, then
 * raw finds the two keyframes around that progress and blends them with the smootherstep ease.
 * After that, sample adds a finger flutter for TEMPTATION, re-reads the trailing channels at
 * earlier ticks and fades them out near the end. Playback is a tick-driven state machine that
 * counts ticks against duration and bumps a serial on every change. demo chains actions in id
 * order with an 18-tick idle gap between them.
 */
package org.welvenia.welvenia;

import java.util.Locale;

/**
 * Timing table and deterministic pose sampler for Letheia's motions.
 */
public final class WelveniaLetheiaMotion {
	/**
	 * Action ids, which also index NAMES, LENGTH and CLIPS, so the three tables must keep this
	 * order.
	 */
	public static final int IDLE = 0;
	public static final int TEMPTATION = 1;
	public static final int GESTURE = 2;
	public static final int RAIN = 3;
	public static final int SLEEP = 4;
	public static final int DREAM = 5;
	public static final int JUDGMENT = 6;
	public static final int GLIDE = 7;
	public static final int HURT = 8;
	public static final int DEFEAT = 9;
	public static final int DREAM_LANES = 10;
	public static final int SHATTER_STAR = 11;

	/**
	 * Channel indices into every pose array; pose() receives them as floats and casts them back to
	 * int.
	 */
	public static final int HOVER_Y = 0;
	public static final int HOVER_Z = 1;
	public static final int TORSO_X = 2;
	public static final int TORSO_Y = 3;
	public static final int TORSO_Z = 4;
	public static final int HEAD_X = 5;
	public static final int HEAD_Y = 6;
	public static final int HEAD_Z = 7;
	public static final int LEFT_ARM_X = 8;
	public static final int LEFT_ARM_Y = 9;
	public static final int LEFT_ARM_Z = 10;
	public static final int LEFT_FORE_X = 11;
	public static final int LEFT_FORE_Y = 12;
	public static final int LEFT_FORE_Z = 13;
	public static final int RIGHT_ARM_X = 14;
	public static final int RIGHT_ARM_Y = 15;
	public static final int RIGHT_ARM_Z = 16;
	public static final int RIGHT_FORE_X = 17;
	public static final int RIGHT_FORE_Y = 18;
	public static final int RIGHT_FORE_Z = 19;
	public static final int HALO_Y = 20;
	public static final int HALO_Z = 21;
	public static final int GOWN_X = 22;
	public static final int GOWN_Z = 23;
	public static final int HAIR_TRAIL = 24;
	public static final int CLOTH_TRAIL = 25;
	public static final int CHAIN_SWAY = 26;
	public static final int LEFT_FINGERS = 27;
	public static final int RIGHT_FINGERS = 28;
	public static final int CLOSED_EYES = 29;
	public static final int HALO_TURN = 30;
	public static final int HALO_PITCH = 31;
	/**
	 * Length of every pose array; it must stay one above the highest channel index.
	 */
	public static final int CHANNELS = 32;

	/**
	 * Indexed by action id; name() and id() depend on this order matching the constants.
	 */
	private static final String[] NAMES = {
			"idle", "temptation", "gesture", "rain", "sleep", "dream", "judgment",
			"glide", "hurt", "defeat", "dream_lanes", "shatter_star"
	};
	/**
	 * Length of each action in ticks, returned by duration(); Playback ends an action when elapsed
	 * reaches it.
	 */
	private static final int[] LENGTH = {1, 84, 70, 90, 100, 104, 100, 64, 26, 60, 82, 94};

	/**
	 * time is a fraction of the clip from 0 to 1, and pose is a full CHANNELS array.
	 */
	private record Frame(float time, float[] pose) {
	}

	/**
	 * One clip per action id; the IDLE slot stays null, which is harmless because raw returns
	 * before reading it for action <= IDLE.
	 */
	private static final Frame[][] CLIPS = new Frame[12][];

	static {
		// Every clip starts at time 0 and ends at time 1 with an all-zero pose, so a sampled
		// motion leaves and returns to rest; frame times rise in order because raw stops at the
		// first frame whose time is not below the progress.
		CLIPS[TEMPTATION] = clip(
				frame(0f, pose()),
				frame(.16f, pose(LEFT_ARM_X,-.65f, LEFT_FORE_X,-.35f, HEAD_Z,.1f, TORSO_Y,-.12f)),
				frame(.33f, pose(LEFT_ARM_X,-1.3f, LEFT_ARM_Y,.22f, LEFT_ARM_Z,-.42f, LEFT_FORE_X,-.35f, LEFT_FORE_Y,.75f, RIGHT_ARM_X,-.28f, TORSO_X,.1f, TORSO_Y,-.08f, HOVER_Z,-1.2f, HEAD_Z,.1f, LEFT_FINGERS,-.3f)),
				frame(3f/7f, pose(LEFT_ARM_X,-1.1f, LEFT_ARM_Y,.1f, LEFT_ARM_Z,-.24f, LEFT_FORE_X,-1.1f, LEFT_FORE_Y,1.05f, RIGHT_ARM_X,-.38f, TORSO_X,.14f, TORSO_Y,.2f, HOVER_Y,-1.1f, HOVER_Z,-1.6f, HEAD_X,.12f, HEAD_Z,-.05f, LEFT_FINGERS,-.65f, HAIR_TRAIL,.09f, CLOTH_TRAIL,.06f, CHAIN_SWAY,.07f)),
				frame(.62f, pose(LEFT_ARM_X,-.84f, LEFT_FORE_X,-.78f, LEFT_FORE_Y,.6f, TORSO_Y,.12f, TORSO_Z,.07f, HOVER_Y,-1.8f, HOVER_Z,-.55f, HEAD_Z,.12f, LEFT_FINGERS,-.38f, HAIR_TRAIL,-.04f, CHAIN_SWAY,-.04f)),
				frame(.81f, pose(LEFT_ARM_X,-.36f, LEFT_FORE_X,-.32f, TORSO_Y,-.06f, HEAD_Z,.05f)),
				frame(1f, pose()));

		CLIPS[GESTURE] = clip(
				frame(0f, pose()),
				frame(.18f, pose(RIGHT_ARM_X,-.7f, RIGHT_ARM_Y,-.38f, RIGHT_FORE_X,-.45f, TORSO_Y,-.3f, TORSO_Z,.07f, HEAD_Y,-.1f)),
				frame(.42f, pose(RIGHT_ARM_X,-1.42f, RIGHT_ARM_Y,-.48f, RIGHT_ARM_Z,.18f, RIGHT_FORE_X,-.26f, RIGHT_FORE_Y,-.65f, LEFT_ARM_X,-.48f, LEFT_ARM_Z,-.3f, TORSO_Y,-.24f, HOVER_Z,-.8f, HEAD_Y,-.1f, HAIR_TRAIL,.07f, CLOTH_TRAIL,.05f)),
				frame(9f/14f, pose(RIGHT_ARM_X,-1.35f, RIGHT_ARM_Y,.8f, RIGHT_ARM_Z,1f, RIGHT_FORE_X,-.15f, RIGHT_FORE_Y,.3f, LEFT_ARM_X,-.62f, LEFT_ARM_Z,-.45f, TORSO_Y,.38f, TORSO_Z,-.1f, HOVER_Z,-1.4f, HEAD_Y,.17f, RIGHT_FINGERS,-.45f, HAIR_TRAIL,-.09f, CLOTH_TRAIL,-.07f, CHAIN_SWAY,.13f)),
				frame(.79f, pose(RIGHT_ARM_X,-1.1f, RIGHT_ARM_Y,.94f, RIGHT_ARM_Z,.62f, TORSO_Y,.25f, TORSO_Z,-.06f, HEAD_Z,-.08f, HOVER_Y,-.65f, HAIR_TRAIL,.04f, CHAIN_SWAY,-.06f)),
				frame(1f, pose()));

		CLIPS[RAIN] = clip(
				frame(0f, pose()),
				frame(.22f, pose(LEFT_ARM_X,-1.18f, RIGHT_ARM_X,-1.18f, LEFT_FORE_X,-.55f, RIGHT_FORE_X,-.55f, TORSO_X,-.08f, HOVER_Y,-.8f, HEAD_X,-.06f)),
				frame(.41f, pose(LEFT_ARM_X,-2.78f, LEFT_ARM_Z,.48f, LEFT_FORE_X,-.18f, RIGHT_ARM_X,-2.78f, RIGHT_ARM_Z,-.48f, RIGHT_FORE_X,-.18f, HOVER_Y,-2.5f, TORSO_X,-.15f, HEAD_X,-.12f, HALO_Y,-.28f, HAIR_TRAIL,.09f, LEFT_FINGERS,-.48f, RIGHT_FINGERS,-.48f)),
				frame(.5f, pose(LEFT_ARM_X,-2.55f, LEFT_ARM_Z,.3f, RIGHT_ARM_X,-2.55f, RIGHT_ARM_Z,-.3f, HOVER_Y,-2.9f, TORSO_X,-.09f, HEAD_X,-.06f, HALO_TURN,.22f, HAIR_TRAIL,.065f, CHAIN_SWAY,-.055f)),
				frame(.5888889f, pose(LEFT_ARM_X,-.72f, LEFT_ARM_Z,-.67f, LEFT_FORE_X,.22f, RIGHT_ARM_X,-.72f, RIGHT_ARM_Z,.67f, RIGHT_FORE_X,.22f, HOVER_Y,-.2f, HOVER_Z,-1.5f, TORSO_X,.23f, HEAD_X,.17f, HAIR_TRAIL,-.12f, CLOTH_TRAIL,-.085f, CHAIN_SWAY,.13f)),
				frame(.72f, pose(LEFT_ARM_X,-.46f, RIGHT_ARM_X,-.46f, LEFT_ARM_Z,-.35f, RIGHT_ARM_Z,.35f, TORSO_X,-.08f, HOVER_Y,-1.05f, HEAD_X,-.06f, HAIR_TRAIL,.06f, CLOTH_TRAIL,.04f)),
				frame(.85f, pose(LEFT_ARM_X,-.18f, RIGHT_ARM_X,-.18f, HEAD_X,.06f)),
				frame(1f, pose()));

		CLIPS[SLEEP] = clip(
				frame(0f, pose()),
				frame(.27f, pose(LEFT_ARM_X,-.75f, LEFT_ARM_Z,.24f, LEFT_FORE_X,-.85f, LEFT_FORE_Y,.58f, RIGHT_ARM_X,-.75f, RIGHT_ARM_Z,-.24f, RIGHT_FORE_X,-.85f, RIGHT_FORE_Y,-.58f, HEAD_X,.18f, TORSO_X,.07f, CLOSED_EYES,.7f, HOVER_Y,-.55f)),
				frame(.46f, pose(LEFT_ARM_X,-.9f, LEFT_ARM_Z,.36f, LEFT_FORE_X,-1.04f, LEFT_FORE_Y,.68f, RIGHT_ARM_X,-.9f, RIGHT_ARM_Z,-.36f, RIGHT_FORE_X,-1.04f, RIGHT_FORE_Y,-.68f, TORSO_X,.16f, HEAD_X,.34f, HOVER_Y,-1.1f, LEFT_FINGERS,-.44f, RIGHT_FINGERS,-.44f, CLOSED_EYES,.94f, HAIR_TRAIL,.065f)),
				frame(.6f, pose(LEFT_ARM_X,-1.08f, LEFT_ARM_Z,-.92f, LEFT_FORE_X,-.32f, RIGHT_ARM_X,-1.08f, RIGHT_ARM_Z,.92f, RIGHT_FORE_X,-.32f, TORSO_X,-.07f, HEAD_X,.2f, HOVER_Y,-1.85f, CLOSED_EYES,.93f, HALO_TURN,.32f, HAIR_TRAIL,-.06f, CLOTH_TRAIL,.07f, CHAIN_SWAY,.08f)),
				frame(.76f, pose(LEFT_ARM_X,-.5f, LEFT_FORE_X,-.6f, LEFT_FORE_Y,.35f, RIGHT_ARM_X,-.5f, RIGHT_FORE_X,-.6f, RIGHT_FORE_Y,-.35f, HEAD_X,.3f, TORSO_X,.11f, HOVER_Y,-.7f, CLOSED_EYES,.7f)),
				frame(.88f, pose(HEAD_X,.12f, TORSO_Z,.035f, CLOSED_EYES,.28f)),
				frame(1f, pose()));

		CLIPS[DREAM] = clip(
				frame(0f, pose()),
				frame(.2f, pose(LEFT_ARM_X,-.72f, RIGHT_ARM_X,-.72f, LEFT_FORE_X,-.56f, RIGHT_FORE_X,-.56f, TORSO_Y,.2f, HEAD_Y,-.08f)),
				frame(.38f, pose(LEFT_ARM_X,-.25f, LEFT_ARM_Z,-1.48f, LEFT_FORE_X,-.3f, LEFT_FORE_Y,.32f, RIGHT_ARM_X,-.25f, RIGHT_ARM_Z,1.48f, RIGHT_FORE_X,-.3f, RIGHT_FORE_Y,-.32f, HOVER_Y,-2.8f, TORSO_X,-.14f, TORSO_Y,-.15f, HEAD_X,-.12f, HALO_Y,-.4f, HALO_TURN,.55f, CLOSED_EYES,.35f, HAIR_TRAIL,.1f, CLOTH_TRAIL,.075f, CHAIN_SWAY,-.06f)),
				frame(.59615386f, pose(LEFT_ARM_X,-.82f, LEFT_ARM_Z,-.94f, LEFT_FORE_Y,.48f, RIGHT_ARM_X,-.82f, RIGHT_ARM_Z,.94f, RIGHT_FORE_Y,-.48f, TORSO_X,.12f, TORSO_Y,.12f, HOVER_Y,-1.1f, HOVER_Z,-1.1f, HEAD_X,.1f, HALO_TURN,1.1f, HAIR_TRAIL,-.08f, CLOTH_TRAIL,-.06f, CHAIN_SWAY,.1f)),
				frame(.77f, pose(LEFT_ARM_X,-.44f, LEFT_ARM_Z,-1.12f, RIGHT_ARM_X,-.44f, RIGHT_ARM_Z,1.12f, TORSO_X,-.08f, TORSO_Y,.24f, HOVER_Y,-2.25f, HEAD_Z,.08f, HALO_TURN,1.68f, HAIR_TRAIL,.06f, CLOTH_TRAIL,.045f)),
				frame(.88f, pose(LEFT_ARM_Z,-.4f, RIGHT_ARM_Z,.4f, TORSO_Y,-.05f, HOVER_Y,-.65f, HALO_TURN,.85f)),
				frame(1f, pose()));

		CLIPS[JUDGMENT] = clip(
				frame(0f, pose()),
				frame(.17f, pose(LEFT_ARM_X,-.9f, RIGHT_ARM_X,-.9f, LEFT_FORE_X,-.55f, RIGHT_FORE_X,-.55f, TORSO_X,.07f, HEAD_X,.08f, HOVER_Y,-.7f)),
				frame(.33f, pose(LEFT_ARM_X,-2.58f, LEFT_ARM_Z,.66f, LEFT_FORE_X,-.25f, RIGHT_ARM_X,-2.58f, RIGHT_ARM_Z,-.66f, RIGHT_FORE_X,-.25f, HOVER_Y,-3.7f, TORSO_X,-.14f, HEAD_X,-.1f, HALO_Y,-.55f, LEFT_FINGERS,-.5f, RIGHT_FINGERS,-.5f, HAIR_TRAIL,.105f, HALO_TURN,.24f)),
				frame(.54f, pose(LEFT_ARM_X,-2.72f, LEFT_ARM_Z,.86f, LEFT_FORE_X,-.34f, RIGHT_ARM_X,-2.72f, RIGHT_ARM_Z,-.86f, RIGHT_FORE_X,-.34f, HOVER_Y,-4.2f, TORSO_X,-.19f, HEAD_X,-.14f, HALO_Y,-.58f, HALO_TURN,.58f, CLOSED_EYES,.28f, HAIR_TRAIL,.13f, CLOTH_TRAIL,.09f, CHAIN_SWAY,-.09f)),
				frame(13f/20f, pose(LEFT_ARM_X,-.54f, LEFT_ARM_Z,-1.08f, LEFT_FORE_X,.1f, RIGHT_ARM_X,-.54f, RIGHT_ARM_Z,1.08f, RIGHT_FORE_X,.1f, HOVER_Y,-.5f, HOVER_Z,-2.2f, TORSO_X,.24f, HEAD_X,.19f, HALO_Z,.065f, HALO_TURN,.15f, HAIR_TRAIL,-.14f, CLOTH_TRAIL,-.1f, CHAIN_SWAY,.16f)),
				frame(.79f, pose(LEFT_ARM_X,-.74f, LEFT_ARM_Z,-.58f, RIGHT_ARM_X,-.74f, RIGHT_ARM_Z,.58f, TORSO_X,-.09f, HOVER_Y,-1.35f, HOVER_Z,.9f, HEAD_X,-.05f, HAIR_TRAIL,.08f, CHAIN_SWAY,-.08f)),
				frame(.9f, pose(LEFT_ARM_X,-.26f, RIGHT_ARM_X,-.26f, TORSO_X,.04f)),
				frame(1f, pose()));

		// The same array is used for two frames, so the pose holds still from .26 to .7; sharing
		// is fine because raw only reads frame poses.
		float[] glidePose = pose(HOVER_Z,-2.2f, HOVER_Y,-.65f, TORSO_X,.12f, LEFT_ARM_X,.25f, RIGHT_ARM_X,.25f, LEFT_FORE_X,.13f, RIGHT_FORE_X,.13f, HAIR_TRAIL,.13f, CLOTH_TRAIL,.085f, CHAIN_SWAY,-.07f);
		CLIPS[GLIDE] = clip(frame(0f, pose()), frame(.26f, glidePose), frame(.7f, glidePose), frame(1f, pose()));

		float[] hurtPose = pose(TORSO_X,-.095f, HEAD_X,-.075f, HEAD_Z,.04f, LEFT_ARM_X,-.15f, RIGHT_ARM_X,-.15f, HALO_Z,-.04f, HAIR_TRAIL,-.06f, CLOTH_TRAIL,-.04f, CHAIN_SWAY,.05f, CLOSED_EYES,.32f);
		CLIPS[HURT] = clip(frame(0f, pose()), frame(.18f, hurtPose), frame(.52f, pose(TORSO_X,.03f, HEAD_X,.03f, HALO_Z,.025f, HAIR_TRAIL,.035f)), frame(1f, pose()));

		CLIPS[DREAM_LANES] = clip(
				frame(0f, pose()),
				frame(.18f, pose(LEFT_ARM_Z,-1.25f, RIGHT_ARM_Z,1.25f, LEFT_FORE_X,-.55f, RIGHT_FORE_X,-.55f, HOVER_Y,-1.1f, HALO_TURN,.18f)),
				frame(.36f, pose(LEFT_ARM_Z,-1.05f, RIGHT_ARM_Z,1.05f, LEFT_ARM_X,-.65f, RIGHT_ARM_X,-.65f, LEFT_FORE_Y,.7f, RIGHT_FORE_Y,-.7f, TORSO_X,-.08f, HOVER_Y,-1.8f)),
				frame(18f/41f, pose(LEFT_ARM_X,-1.1f, RIGHT_ARM_X,-1.1f, LEFT_ARM_Z,-.16f, RIGHT_ARM_Z,.16f, LEFT_FORE_Y,.4f, RIGHT_FORE_Y,-.4f, TORSO_X,.15f, HOVER_Z,-1.2f, HALO_TURN,.5f)),
				frame(.72f, pose(LEFT_ARM_X,-.55f, RIGHT_ARM_X,-.55f, HEAD_X,.11f, HOVER_Y,-.5f)),
				frame(1f, pose()));

		CLIPS[SHATTER_STAR] = clip(
				frame(0f, pose()),
				frame(.2f, pose(RIGHT_ARM_X,-1.2f, RIGHT_FORE_X,-.5f, LEFT_FORE_X,-.8f, TORSO_Y,-.16f, HEAD_X,-.06f)),
				frame(.4f, pose(RIGHT_ARM_X,-2.5f, RIGHT_ARM_Z,-.3f, LEFT_ARM_X,-.65f, LEFT_FORE_X,-1f, HOVER_Y,-2.1f, HALO_TURN,.65f, HEAD_X,-.1f)),
				frame(.51063830f, pose(RIGHT_ARM_X,-.7f, RIGHT_ARM_Z,.7f, RIGHT_FORE_X,.12f, LEFT_ARM_Z,-.65f, TORSO_X,.19f, TORSO_Y,.18f, HOVER_Z,-1.1f, HALO_TURN,1.1f)),
				frame(.76f, pose(RIGHT_ARM_X,-.45f, LEFT_ARM_X,-.3f, TORSO_Y,.12f, HALO_TURN,.4f)),
				frame(1f, pose()));

		// Holds the fallen pose between .53 and .82 before returning to rest; each fallen() call
		// builds its own array.
		CLIPS[DEFEAT] = clip(frame(0f, pose()), frame(.53f, fallen()), frame(.82f, fallen()), frame(1f, pose()));
	}

	private WelveniaLetheiaMotion() {
	}

	private static Frame frame(float time, float[] pose) {
		return new Frame(time, pose);
	}

	private static Frame[] clip(Frame... frames) {
		return frames;
	}

	// Takes channel/value pairs; unlisted channels stay at zero.
	private static float[] pose(float... channels) {
		// An odd count would leave a channel without a value; for example pose(HEAD_X, .1f) is one
		// pair and is accepted.
		if ((channels.length & 1) != 0) throw new IllegalArgumentException("Motion channels need pairs");
		float[] pose = new float[CHANNELS];
		// If a channel is listed twice, the later pair overwrites the earlier one.
		for (int i = 0; i < channels.length; i += 2) pose[(int) channels[i]] = channels[i + 1];
		return pose;
	}

	/**
	 * Resting pose after defeat, also scaled by death(); it builds a new array on each call, so
	 * death can scale it in place.
	 */
	private static float[] fallen() {
		return pose(HOVER_Y,.68f, TORSO_X,.1f, HEAD_X,.27f, HEAD_Z,.09f, LEFT_ARM_X,.06f, RIGHT_ARM_X,.06f, HALO_Y,.45f, HALO_Z,.035f, HAIR_TRAIL,.035f, CLOTH_TRAIL,.025f, LEFT_FINGERS,-.1f, RIGHT_FINGERS,-.1f, CLOSED_EYES,1f);
	}

	/**
	 * Ids outside the table fall back to 1 tick, so duration(12) is 1.
	 */
	public static int duration(int action) {
		return action >= 0 && action < LENGTH.length ? LENGTH[action] : 1;
	}

	/**
	 * Unknown ids report as "idle".
	 */
	public static String name(int action) {
		return action >= 0 && action < NAMES.length ? NAMES[action] : "idle";
	}

	public static String[] names() {
		// Command words for callers: "demo" and "stop" plus every action name except idle. id()
		// returns -1 for "demo" and "stop", so callers must handle those two themselves.
		return new String[] {"demo", "stop", "temptation", "gesture", "rain", "sleep", "dream", "judgment", "glide", "hurt", "defeat", "dream_lanes", "shatter_star"};
	}

	/**
	 * Case-insensitive lookup using Locale.ROOT; it returns -1 for null or unknown names, and
	 * "idle" maps to 0.
	 */
	public static int id(String value) {
		if (value == null) return -1;
		String expected = value.toLowerCase(Locale.ROOT);
		for (int i = 0; i < NAMES.length; i++) if (NAMES[i].equals(expected)) return i;
		return -1;
	}

	static float clamp(float value) {
		// NaN and both infinities become 0 rather than 1, and everything else is limited to the
		// range 0 to 1.
		return Math.max(0f, Math.min(1f, Float.isFinite(value) ? value : 0f));
	}

	// Smootherstep on the clamped input.
	static float ease(float value) {
		float t = clamp(value);
		// This is 6t^5 - 15t^4 + 10t^3 in nested form, which gives zero slope at both ends. For
		// example, ease(.5) = .125 * 4 = .5.
		return t * t * t * (t * (t * 6f - 15f) + 10f);
	}

	/**
	 * Linear blend between neighbouring keyframes, with the ease applied per segment so each
	 * keyframe is reached and left with zero speed. For example, TEMPTATION at progress .245 lies
	 * between .16 and .33, (.245 - .16) / .17 = .5, and ease gives .5, so the result is halfway
	 * between those poses.
	 */
	private static float[] raw(int action, float progress) {
		float[] result = new float[CHANNELS];
		// Idle and unknown actions give an all-zero pose.
		if (action <= IDLE || action >= CLIPS.length) return result;
		Frame[] frames = CLIPS[action];
		float time = clamp(progress);
		for (int i = 1; i < frames.length; i++) {
			// At progress 0 the first segment matches with local 0, so frame 0's pose comes out;
			// because the last frame sits at 1, a clamped progress always finds a segment.
			if (time <= frames[i].time) {
				Frame before = frames[i - 1];
				Frame after = frames[i];
				float local = ease((time - before.time) / (after.time - before.time));
				for (int channel = 0; channel < CHANNELS; channel++) {
					result[channel] = before.pose[channel] + (after.pose[channel] - before.pose[channel]) * local;
				}
				break;
			}
		}
		return result;
	}

	public static float[] sample(int action, float elapsedTicks, float duration) {
		// The span is never below 1 tick, and a non-finite duration counts as 1. For example, 42
		// elapsed ticks of an 84-tick clip give progress .5.
		float span = Math.max(1f, Float.isFinite(duration) ? duration : 1f);
		float progress = clamp(elapsedTicks / span);
		float[] pose = raw(action, progress);
		// This envelope rises from 0 to 1 over progress .18 to .30 and falls back over .73 to .85.
		// At .5 the first factor is 1 and the second is 1 - 0, so phase is 1.
		float phase = ease((progress - .18f) / .12f) * (1f - ease((progress - .73f) / .12f));
		if (action == TEMPTATION) {
			// Finger curl pulses between 0 and .28 six times across the clip, and the forearm
			// wobbles ±.06 four times, both scaled by phase.
			pose[LEFT_FINGERS] -= (float) (.28 * (0.5 + 0.5 * Math.sin(progress * Math.PI * 12.0))) * phase;
			pose[LEFT_FORE_X] += (float) Math.sin(progress * Math.PI * 8.0) * .06f * phase;
		}
		// Hair, cloth and chain lag a few ticks behind the body.
		pose[HAIR_TRAIL] = raw(action, clamp((elapsedTicks - 5f) / span))[HAIR_TRAIL];
		// Each trailing channel is taken from a separate raw call at an earlier tick: 5 ticks for
		// hair, 7 for cloth and 4 for chain. Early in the clip that earlier progress clamps to 0,
		// which gives rest. For example, at tick 42 of 84 the cloth channel is read at 35 / 84,
		// about .417.
		pose[CLOTH_TRAIL] = raw(action, clamp((elapsedTicks - 7f) / span))[CLOTH_TRAIL];
		pose[CHAIN_SWAY] = raw(action, clamp((elapsedTicks - 4f) / span))[CHAIN_SWAY];
		// close is 1 until progress .88 and reaches 0 at 1. At .94 the ease gives .5, so the
		// trailing channels are halved there.
		float close = 1f - ease((progress - .88f) / .12f);
		pose[HAIR_TRAIL] *= close;
		pose[CLOTH_TRAIL] *= close;
		pose[CHAIN_SWAY] *= close;
		return pose;
	}

	/**
	 * progress is a 0 to 1 fraction, not ticks; at .5 each channel is half its fallen value.
	 */
	public static float[] death(float progress) {
		float[] pose = fallen();
		float value = ease(progress);
		for (int i = 0; i < pose.length; i++) pose[i] *= value;
		return pose;
	}

	/**
	 * Plain mutable state, advanced by one tick() call per game tick.
	 */
	public static final class Playback {
		/**
		 * Current action id, or IDLE when nothing is playing.
		 */
		private int action;
		private int elapsed;
		/**
		 * Incremented on begin, stop and natural end, so a restart of the same action still shows
		 * up as a change.
		 */
		private int serial;
		/**
		 * Next action the demo will start, or -1 when no demo is running.
		 */
		private int demoNext = -1;
		/**
		 * Idle ticks left before the next demo action; it is set to 18 whenever any action ends.
		 */
		private int gap;

		public int action() { return action; }
		public int elapsed() { return elapsed; }
		public int serial() { return serial; }

		public boolean demoActive() {
			return demoNext >= 0;
		}

		/**
		 * Replaying the current action still resets elapsed and bumps the serial.
		 */
		private void begin(int action) {
			this.action = action;
			elapsed = 0;
			serial++;
		}

		public void play(int action) {
			// Only ids 1 to 11 are accepted; a manual play also cancels any running demo.
			if (action <= IDLE || action > SHATTER_STAR) {
				throw new IllegalArgumentException("Unknown Letheia motion");
			}
			demoNext = -1;
			begin(action);
		}

		public void demo() {
			// TEMPTATION starts at once, and GESTURE is queued to follow after the gap.
			demoNext = GESTURE;
			gap = 0;
			begin(TEMPTATION);
		}

		/**
		 * This bumps the serial even when already idle.
		 */
		public void stop() {
			demoNext = -1;
			action = IDLE;
			elapsed = 0;
			gap = 0;
			serial++;
		}

		public void tick() {
			if (action > IDLE) {
				elapsed++;
				// For example, a 70-tick GESTURE goes idle on the 70th tick after it begins.
				if (elapsed >= duration(action)) {
					action = IDLE;
					elapsed = 0;
					serial++;
					gap = 18;
				}
			} else if (demoNext >= 0) {
				if (--gap <= 0) {
					// The demo starts each id in turn through DEFEAT and then ends, so DREAM_LANES
					// and SHATTER_STAR are never reached by it.
					if (demoNext <= DEFEAT) begin(demoNext++);
					else demoNext = -1;
				}
			}
		}
	}
}
