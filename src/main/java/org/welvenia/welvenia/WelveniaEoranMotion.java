/*
 * Reads keyframe clips once at class initialisation from a bundled JSON resource and samples them
 * into joint poses. Memory follows, per state owner, what was last rendered so the model can
 * cross-fade when the action or enraged phase changes. prepare publishes the blend source and
 * weight on the state before the model poses it, and the model then passes its final layout back
 * through remember.
 */
package org.welvenia.welvenia;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keyframe data and joint-local sampling for Eoran. */
public final class WelveniaEoranMotion {
    /**
     * rotations[i] holds x, y and z radians for JOINTS.get(i); position is an offset added to the
     * pelvis.
     */
    public record Pose(float[][] rotations, float[] position) {}
    /**
     * The joint order from the JSON, which fixes the row index in every Pose.
     */
    public static final List<String> JOINTS;
    /**
     * Clips keyed by action id, each with strictly increasing ticks.
     */
    private static final Map<Integer, List<Frame>> CLIPS;

    static {
        try (InputStream stream = WelveniaEoranMotion.class.getResourceAsStream(
            "/assets/welvenia/models/entity/eoran.motion.json")) {
            if (stream == null) {
                throw new IllegalStateException("Missing Eoran motion");
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                .getAsJsonObject();
            List<String> joints = new ArrayList<>();
            root.getAsJsonArray("joints").forEach(id -> joints.add(id.getAsString()));
            JOINTS = List.copyOf(joints);
            Map<Integer, List<Frame>> clips = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("clips").entrySet()) {
                List<Frame> frames = new ArrayList<>();
                // Starting at -1 means the first key must be above -1, and any equal or descending
                // tick is rejected.
                float previous = -1f;
                for (JsonElement element : entry.getValue().getAsJsonArray()) {
                    JsonObject frame = element.getAsJsonObject();
                    float tick = frame.get("tick").getAsFloat();
                    if (tick <= previous) {
                        throw new IllegalArgumentException("Unordered Eoran keys");
                    }
                    previous = tick;
                    float[][] rotations = new float[JOINTS.size()][3];
                    float[] position = new float[3];
                    for (int i = 0; i < JOINTS.size(); i++) {
                        for (int axis = 0; axis < 3; axis++) {
                            // Each frame needs a three-value array for every joint, given in
                            // degrees and stored in radians. A missing joint fails class
                            // initialisation.
                            rotations[i][axis] = frame.getAsJsonObject("rotation")
                                .getAsJsonArray(JOINTS.get(i))
                                .get(axis)
                                .getAsFloat() * 3.1415927f / 180f;
                        }
                    }
                    for (int axis = 0; axis < 3; axis++) {
                        position[axis] = frame.getAsJsonArray("position").get(axis).getAsFloat();
                    }
                    frames.add(new Frame(tick, new Pose(rotations, position)));
                }
                // Clip keys must parse as integers, or initialisation fails.
                clips.put(Integer.parseInt(entry.getKey()), List.copyOf(frames));
            }
            CLIPS = Collections.unmodifiableMap(clips);
        } catch (IOException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private WelveniaEoranMotion() {}

    /** Previously rendered layout, used to blend between actions. */
    public static final class Memory {
        /**
         * -1 for action and age marks that nothing has been seen yet.
         */
        private int action = -1;
        private boolean phase;
        private float age = -1f;
        private float elapsed;
        private float started;
        /**
         * last holds the final layout of the latest frame, and from holds the layout the current
         * blend starts from.
         */
        private float[] last;
        private float[] from;

        /**
        * Starts a blend from the last remembered layout when the action or phase changes,
        * and publishes the blend source and weight on the render state.
        *
        * @param s the current Eoran render state.
        */
        void prepare(WelveniaEoranClient.State s) {
            // Drops stored layouts on first use, when time runs backwards, or after a gap over 8
            // ticks (age 100 then 110). This keeps a stale layout from being blended in.
            if (age < 0 || s.ageInTicks < age || s.ageInTicks - age > 8.0f) {
                from = null;
                last = null;
            }
            // Starts a new blend when the action or enraged flag changes, or when a non-idle
            // action restarts, meaning elapsed falls by more than 1.5 ticks (for example, from 40
            // to 2).
            if (action != s.action || phase != s.enraged || s.action > 0 && s.elapsed + 1.5f < elapsed) {
                from = last;
                started = s.ageInTicks;
            }
            s.blendFrom = from;
            // Eases over 5 ticks into idle and 3 ticks otherwise. For example, with a start at 100
            // and now at 101.5 in action 3, the weight is ease(0.5) = 0.5.
            s.blendWeight = from == null
                ? 1.0f
                : WelveniaEoranStory.ease((s.ageInTicks - started) / (s.action == 0 ? 5f : 3f));
            s.memory = this;
            // Dying skips blending entirely.
            if (s.deathTime > 0) {
                s.blendWeight = 1.0f;
            }
            action = s.action;
            phase = s.enraged;
            age = s.ageInTicks;
            elapsed = s.elapsed;
        }

        /** Stores the model's blended layout. */
        void remember(float[] values) {
            last = values;
        }
    }

    /**
    * @param action Eoran action id.
    * @param tick local elapsed action time in ticks.
    */
    public static Pose sample(int action, float tick) {
        // Unknown actions fall back to clip 0, which therefore has to exist. Negative ticks are
        // treated as 0.
        List<Frame> frames = CLIPS.getOrDefault(action, CLIPS.get(0));
        float clamped = Math.max(0f, tick);
        Frame before = frames.getFirst();
        Frame after = before;
        // before ends as the last key at or below the tick, and after as the first key at or above
        // it. Ticks before the first key or past the last one hold that end pose. With keys at 0
        // and 10, tick 5 interpolates at ease(0.5) = 0.5.
        for (Frame frame : frames) {
            if (frame.tick() <= clamped) {
                before = frame;
            }
            if (frame.tick() >= clamped) {
                after = frame;
                break;
            }
            after = frame;
        }
        // An exact or held key returns the stored Pose itself, so callers must not modify it.
        if (before == after || before.tick() == after.tick()) {
            return before.pose();
        }
        float fraction = WelveniaEoranStory.ease((clamped - before.tick()) / (after.tick() - before.tick()));
        float[][] rotations = new float[JOINTS.size()][3];
        float[] position = new float[3];
        for (int i = 0; i < JOINTS.size(); i++) {
            for (int axis = 0; axis < 3; axis++) {
                rotations[i][axis] = before.pose().rotations()[i][axis]
                    + (after.pose().rotations()[i][axis] - before.pose().rotations()[i][axis]) * fraction;
            }
        }
        for (int axis = 0; axis < 3; axis++) {
            position[axis] = before.pose().position()[axis]
                + (after.pose().position()[axis] - before.pose().position()[axis]) * fraction;
        }
        return new Pose(rotations, position);
    }

    private record Frame(float tick, Pose pose) {}
}
