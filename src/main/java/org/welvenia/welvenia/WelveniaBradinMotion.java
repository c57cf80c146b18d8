/*
 * Loads keyframed Bradin animation clips from a bundled JSON file in the static initializer and
 * samples them by action id and elapsed ticks. Each frame holds a rotation per joint, converted
 * from degrees to radians, plus a three-value position. sample() finds the frames around the
 * requested time and interpolates between them with an eased fraction. Memory carries per-entity
 * state between frames to decide when a pose blend starts and from which snapshot.
 */
package org.welvenia.welvenia;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WelveniaBradinMotion {
	/**
	 * The order of this list defines the index of each joint in every Pose's rotations array.
	 */
	public static final List<String> JOINTS;
	/**
	 * Keyed by the numeric id parsed from each clip's JSON key; the frame ticks are strictly
	 * increasing.
	 */
	private static final Map<Integer, List<Frame>> CLIPS;

	private record Frame(float tick, Pose pose) {
	}

	/**
	 * prepare must run before the model's setupAnim so the state carries the blend inputs;
	 * setupAnim then calls remember with the pose it produced.
	 */
	public static final class Memory {
		private int action = -1;
		private boolean phase;
		private float age = -1;
		private float elapsed;
		private float started;
		private float[] last;
		private float[] from;

		void prepare(WelveniaBradinClient.State state) {
			// The snapshot is dropped on the first frame, when time runs backwards, or after a gap
			// of more than 8 ticks, so a stale pose is never blended from.
			if (age < 0 || state.ageInTicks < age || state.ageInTicks - age > 8) {
				from = null;
				last = null;
			}
			// A blend starts on an action change, an enraged toggle, or a non-idle action whose
			// elapsed time drops by more than 1.5. For example, elapsed 30 followed by 2 passes
			// 3.5 < 30.
			if (action != state.action || phase != state.enraged || state.action > 0 && state.elapsed + 1.5f < elapsed) {
				from = last;
				started = state.ageInTicks;
			}
			state.blendFrom = from;
			// The blend lasts 5 ticks for action 0 and 3 ticks otherwise; 2.5 ticks into an idle
			// blend, the ease receives 0.5.
			state.blendWeight = from == null ? 1 : WelveniaEoranStory.ease((state.ageInTicks - started) / (state.action == 0 ? 5f : 3f));
			state.memory = this;
			if (state.deathTime > 0) state.blendWeight = 1;
			action = state.action;
			phase = state.enraged;
			age = state.ageInTicks;
			elapsed = state.elapsed;
		}

		void remember(float[] pose) {
			last = pose;
		}
	}

	static {
		try (var source = WelveniaBradinMotion.class.getResourceAsStream("/assets/welvenia/models/entity/bradin.motion.json")) {
			if (source == null) throw new IllegalStateException("Missing Bradin motion");
			var root = JsonParser.parseReader(new InputStreamReader(source, StandardCharsets.UTF_8)).getAsJsonObject();
			var joints = new ArrayList<String>();
			root.getAsJsonArray("joints").forEach(element -> joints.add(element.getAsString()));
			JOINTS = List.copyOf(joints);
			var clips = new LinkedHashMap<Integer, List<Frame>>();
			for (var clip : root.getAsJsonObject("clips").entrySet()) {
				var frames = new ArrayList<Frame>();
				// Starting at -1, each tick must exceed the previous one, so equal or decreasing
				// ticks are rejected.
				var newest = -1f;
				for (var element : clip.getValue().getAsJsonArray()) {
					var value = element.getAsJsonObject();
					var time = value.get("tick").getAsFloat();
					if (time <= newest) throw new IllegalArgumentException("Unordered Bradin keys");
					newest = time;
					var rotation = new float[JOINTS.size()][3];
					var position = new float[3];
					for (var joint = 0; joint < JOINTS.size(); joint++) for (var axis = 0; axis < 3; axis++)
						rotation[joint][axis] = value.getAsJsonObject("rotation").getAsJsonArray(JOINTS.get(joint)).get(axis).getAsFloat() * (float) Math.PI / 180f;
					for (var axis = 0; axis < 3; axis++) position[axis] = value.getAsJsonArray("position").get(axis).getAsFloat();
					frames.add(new Frame(time, new Pose(rotation, position)));
				}
				clips.put(Integer.parseInt(clip.getKey()), List.copyOf(frames));
			}
			CLIPS = Collections.unmodifiableMap(clips);
		} catch (IOException error) {
			throw new ExceptionInInitializerError(error);
		}
	}

	public static Pose sample(int action, float elapsed) {
		var frames = CLIPS.getOrDefault(action, CLIPS.get(0));
		// Negative elapsed values are clamped to the first frame's time range.
		var time = Math.max(0f, elapsed);
		var before = frames.getFirst();
		var after = before;
		// Before ends as the last frame at or below the time, and after as the first frame at or
		// above it. With frames at 0, 10 and 20 and time 14, before is 10, after is 20 and
		// progress is ease(0.4). Past the last frame, both point to that frame.
		for (var frame : frames) {
			if (frame.tick() <= time) before = frame;
			if (frame.tick() >= time) {
				after = frame;
				break;
			}
			after = frame;
		}
		// Returns the stored frame's own Pose, whose arrays are shared with the clip.
		if (before == after || before.tick() == after.tick()) return before.pose();
		var progress = WelveniaEoranStory.ease((time - before.tick()) / (after.tick() - before.tick()));
		var rotation = new float[JOINTS.size()][3];
		var position = new float[3];
		for (var joint = 0; joint < JOINTS.size(); joint++)
			for (var axis = 0; axis < 3; axis++)
				rotation[joint][axis] = before.pose().rotations()[joint][axis] + (after.pose().rotations()[joint][axis] - before.pose().rotations()[joint][axis]) * progress;
		for (var axis = 0; axis < 3; axis++) position[axis] = before.pose().position()[axis] + (after.pose().position()[axis] - before.pose().position()[axis]) * progress;
		return new Pose(rotation, position);
	}

	public record Pose(float[][] rotations, float[] position) {
	}

	private WelveniaBradinMotion() {
	}
}
