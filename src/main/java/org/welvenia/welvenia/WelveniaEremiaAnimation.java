/*
 * Produces smooth, per-frame elapsed values for the entity's combat action and story scene from
 * progress values synced from the server. A Clock holds one Track per clock. Each Track keeps the
 * last remote sample and adds locally counted ticks since then, capped at two ticks, to bridge
 * gaps between updates. The easing helpers shape 0–1 curves for animation code.
 */
package org.welvenia.welvenia;

/** Continuous clocks derived by comparing multiplayer-synced progress samples. */
public final class WelveniaEremiaAnimation {
    private WelveniaEremiaAnimation() {}

    public record Frame(int phase, int action, float elapsed, int scene, float sceneElapsed, float age) {}

    public static final class Clock {
        private final Track combat = new Track();
        private final Track cinematic = new Track();

        public Frame sample(WelveniaEremiaEntity eremia, float partialTicks) {
            // Non-finite partial ticks become 0, and others are clamped to 0–1.
            float partial = Float.isFinite(partialTicks) ? Math.clamp(partialTicks, 0.0F, 1.0F) : 0.0F;
            int action = eremia.action();
            int scene = eremia.getStoryScene();
            return new Frame(eremia.phase(), action,
                    combat.sample(action, eremia.actionTick(), eremia.getMotionSerial(),
                            eremia.tickCount, partial, WelveniaEremiaCombat.duration(action)),
                    scene,
                    cinematic.sample(scene, eremia.getStoryTick(), eremia.getStorySerial(),
                            eremia.tickCount, partial, WelveniaEremiaStory.duration(scene)),
                    eremia.tickCount + partial);
        }
    }

    private static final class Track {
        int kind = -1;
        int serial = -1;
        int remoteProgress = -1;
        int lastTickCount;

        /**
         * The track resyncs whenever the kind, serial or remote tick changes, or when the local
         * tick count goes backwards. Kind 0 yields 0. Example: remote 10 sampled at tick 100, read
         * at tick 101 with partial 0.5, gives 11.5, clamped to the duration.
         */
        float sample(int incomingKind, int remoteTick, int incomingSerial,
                     int tickCount, float partial, int duration) {
            if (incomingKind != kind || incomingSerial != serial || remoteTick != remoteProgress || tickCount < lastTickCount) {
                kind = incomingKind;
                serial = incomingSerial;
                remoteProgress = remoteTick;
                lastTickCount = tickCount;
            }
            if (kind == 0) return 0.0F;
            float locallyElapsed = Math.clamp(tickCount - lastTickCount + partial, 0.0F, 2.0F);
            return Math.clamp(Math.max(0, remoteProgress) + locallyElapsed, 0.0F, duration);
        }
    }

    /**
     * Smoothstep 3t²−2t³ on the clamped input, so 0.25 maps to 0.15625 and 0.5 maps to 0.5.
     */
    static float ease(float value) {
        float t = Math.clamp(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * The span is floored at 0.001, which avoids division by zero when to is not greater than
     * from.
     */
    static float rise(float value, float from, float to) {
        return ease((value - from) / Math.max(0.001F, to - from));
    }

    /**
     * Rises to 1 at peak and falls back to 0 by to.
     */
    static float pulse(float value, float from, float peak, float to) {
        return rise(value, from, peak) * (1.0F - rise(value, peak, to));
    }
}
