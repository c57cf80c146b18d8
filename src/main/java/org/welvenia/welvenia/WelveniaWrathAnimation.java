/*
 * Turns the integer action and scene ticks sent from the server into smooth fractional animation
 * times for rendering. A Clock keeps one Track for the attack action and one for the story scene;
 * each sample call passes the latest replicated values plus the render partial. A Track records
 * when its kind, serial or tick last changed and extrapolates from that moment using the entity's
 * age. A Frame bundles the resulting times with the phase, the action and scene ids and the
 * fractional age.
 */
package org.welvenia.welvenia;

public final class WelveniaWrathAnimation {
    public record Frame(
            int phase,
            int action,
            float actionTick,
            int scene,
            float sceneTick,
            float age
    ) {
    }

    /**
     * Per-entity clocks. Server replicated ticks are integers; the client supplies
     * the render partial to interpolate between them.
     */
    public static final class Clock {
        private final Track attack = new Track();
        private final Track story = new Track();

        public Frame sample(
                int phase,
                int action,
                int actionTick,
                int actionSerial,
                int scene,
                int sceneTick,
                int sceneSerial,
                int ageTick,
                float partial
        ) {
            // A NaN or infinite partial becomes 0, and any other value is clamped to 0–1.
            float safePartial = Float.isFinite(partial) ? Math.clamp(partial, 0F, 1F) : 0F;
            return new Frame(
                    phase,
                    action,
                    attack.sample(action, actionSerial, actionTick, ageTick, safePartial, WelveniaWrathCombat.duration(action)),
                    scene,
                    story.sample(scene, sceneSerial, sceneTick, ageTick, safePartial, WelveniaWrathStory.duration(scene)),
                    ageTick + safePartial
            );
        }
    }

    /**
     * Remembers the last kind, serial and tick it received together with the age at which they
     * arrived.
     */
    private static final class Track {
        private int kind = -1;
        private int serial = -1;
        private int lastTick = -1;
        private int lastAge;

        float sample(int currentKind, int currentSerial, int tick, int age, float partial, int duration) {
            // A new serial restarts the track even when the same kind repeats with the same tick,
            // and an age that moves backwards also forces a reset.
            boolean changed = kind != currentKind
                    || serial != currentSerial
                    || lastTick != tick
                    || age < lastAge;
            if (changed) {
                kind = currentKind;
                serial = currentSerial;
                lastTick = tick;
                lastAge = age;
            }
            // Kind 0 means nothing is playing, so the time stays at 0.
            if (kind == 0) return 0F;

            // For example, a tick of 10 received at age 100, sampled at age 101 with partial 0.5,
            // gives 10 + 1.5 = 11.5; if updates stop, time stops at tick + 2 and never exceeds the
            // duration.
            float visualDelta = Math.clamp((age - lastAge) + partial, 0F, 2F);
            // Extrapolate at most two ticks past the last received tick, capped at the track's duration.
            return Math.clamp(Math.max(0, tick) + visualDelta, 0F, duration);
        }
    }

    private WelveniaWrathAnimation() {
    }
}
