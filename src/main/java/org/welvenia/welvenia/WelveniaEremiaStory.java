/*
 * Defines the boss cutscenes: which scene ids exist, how long each runs, when each subtitle line
 * shows, how the camera moves within each cut, and how the screen fades at either end. Encounter
 * holds the mutable progress of one encounter. start picks a scene, advance is called once per
 * tick until it returns false, and finish or restore clears the scene. The static functions are
 * pure: they take a scene id and a tick, which may be fractional.
 */
package org.welvenia.welvenia;

public final class WelveniaEremiaStory {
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
        /**
         * Refuses non-story scenes, a restart of the running scene, and the intro once it has been
         * seen, unless the server forces the start. Any accepted start marks the intro as seen.
         * The serial wraps from Integer.MAX_VALUE to 1, never to 0 or a negative value.
         */
        public boolean start(int next, boolean serverControlled) {
            if (!blocking(next) || next == scene && !serverControlled) return false;
            if (next == INTRO && introSeen && !serverControlled) return false;
            scene = next;
            elapsed = 0;
            serial = serial == Integer.MAX_VALUE ? 1 : serial + 1;
            introSeen = true;
            return true;
        }
        /** Advances {@code elapsed} and returns whether the scene continues. */
        public boolean advance() {
            // For NONE this returns false without counting. Otherwise the pre-increment means a
            // 120-tick scene returns true on calls 1–119 and false on the 120th.
            return scene != NONE && ++elapsed < duration(scene);
        }

        /**
         * Unlike restore, this leaves the serial unchanged.
         */
        public void finish() { elapsed = 0; scene = NONE; }
        /** Clears any running scene and bumps the serial. */
        public void restore(boolean introAlreadySeen) {
            introSeen = introAlreadySeen;
            elapsed = 0;
            scene = NONE;
            serial = serial == Integer.MAX_VALUE ? 1 : serial + 1;
        }
    }

    public static final int NONE = 0;
    public static final int INTRO = 1;
    public static final int PHASE_TWO = 2;
    /**
     * Id 3 is not a scene: valid and blocking reject it, and duration gives 0.
     */
    public static final int DEFEAT = 4;

    public record Line(int fromTick, int untilTick, String key) {}
    public record Shot(double distance, double orbitDegrees, double height, double targetHeight) {}

    public static boolean valid(int scene) {
        return scene == NONE || blocking(scene);
    }

    public static boolean blocking(int scene) {
        return scene == INTRO || scene == PHASE_TWO || scene == DEFEAT;
    }

    public static int duration(int scene) {
        return switch (scene) {
            case INTRO -> 160;
            case PHASE_TWO, DEFEAT -> 120;
            default -> 0;
        };
    }

    /** Smoothstep of {@code t} clamped to [0, 1]. */
    public static float ease(float t) {
        // NaN or infinite input eases to 0.
        float clamped = Math.clamp(Float.isFinite(t) ? t : 0f, 0f, 1f);
        return clamped * clamped * (3f - 2f * clamped);
    }

    public static float envelope(float tick, float in, float out, float rampTicks) {
        // Takes the smaller of a rising edge at in and a falling edge at out, each rampTicks long;
        // the result is 1 between them and 0 outside.
        return Math.min(ease((tick - in) / rampTicks), ease((out - tick) / rampTicks));
    }

    public static float fade(int scene, float tick) {
        // The screen is fully covered at tick 0 and at the scene end, and clear from tick 7 to
        // duration − 7. Tick 3.5 gives 1 − ease(0.5) = 0.5.
        return 1f - envelope(tick, 0f, duration(scene), 7f);
    }

    public static int cut(int scene, float tick) {
        return switch (scene) {
            // These cut boundaries match the tick offsets and divisors used in shot.
            case INTRO -> tick < 42 ? 0 : tick < 98 ? 1 : 2;
            case PHASE_TWO -> tick < 36 ? 0 : tick < 88 ? 1 : 2;
            case DEFEAT -> tick < 56 ? 0 : 1;
            default -> 0;
        };
    }

    private static double mix(double a, double b, float t) {
        return a + (b - a) * ease(t);
    }

    private static Shot move(float t, double da, double db, double oa, double ob,
            double ea, double eb, double ta, double tb) {
        return new Shot(mix(da, db, t), mix(oa, ob, t), mix(ea, eb, t), mix(ta, tb, t));
    }

    /**
     * Each cut eases distance, orbit, height and target height from start to end values over that
     * cut's length. Intro tick 21 gives t = 0.5 and ease 0.5, so distance is 9.0 → 7.7. Because
     * ease clamps, values hold at their end once t passes 1. Scenes other than PHASE_TWO and
     * DEFEAT get the intro shots.
     */
    public static Shot shot(int scene, float tick) {
        int current = cut(scene, tick);
        if (scene == PHASE_TWO) return switch (current) {
            case 0 -> move(tick / 36f, 6.0, 6.6, -24, -14, 2.6, 1.9, 2.1, 1.2);
            case 1 -> move((tick - 36) / 52f, 12.0, 13.4, -28, 6, 4.2, 5.4, 2.7, 2.9);
            default -> move((tick - 88) / 32f, 9.8, 9.4, 4.0, 0, 3.6, 4.0, 2.7, 2.7);
        };
        if (scene == DEFEAT) return current == 0 ? move(tick / 56f, 7.2, 7.8, 20, 8, 3, 2, 1.9, 1.2) :
                move((tick - 56) / 64f, 11.0, 13.0, -14, -4, 5.0, 6.8, 1.1, 1.1);
        return switch (current) {
            case 0 -> move(tick / 42f, 9.0, 6.4, 22, 10, 1.3, 2.2, 1.85, 2.2);
            case 1 -> move((tick - 42) / 56f, 3.6, 3.4, -10, 6, 3.6, 3.7, 3.6, 3.6);
            default -> move((tick - 98) / 62f, 9.8, 10.5, 6.0, 0, 3.4, 4.5, 2.5, 2.5);
        };
    }

    /**
     * Builds a new array on each call. The windows leave gaps; for example, intro ticks 49–51 have
     * no line.
     */
    public static Line[] lines(int scene) {
        return switch (scene) {
            case INTRO -> new Line[]{
                    new Line(10, 49, "story.welvenia.eremia.intro1"),
                    new Line(52, 96, "story.welvenia.eremia.intro2"),
                    new Line(100, 154, "story.welvenia.eremia.intro3")};
            case PHASE_TWO -> new Line[]{
                    new Line(8, 48, "story.welvenia.eremia.phase2a"),
                    new Line(55, 115, "story.welvenia.eremia.phase2b")};
            case DEFEAT -> new Line[]{
                    new Line(12, 57, "story.welvenia.eremia.defeat1"),
                    new Line(61, 109, "story.welvenia.eremia.defeat2")};
            default -> new Line[0];
        };
    }

    public static Line line(int scene, float tick) {
        // Windows are half-open, so untilTick itself is excluded; a tick that falls in no window
        // returns null.
        for (Line line : lines(scene)) if (tick >= line.fromTick && tick < line.untilTick) return line;
        return null;
    }

    public static String reveal(String text, float tick) {
        int codePoints = text.codePointCount(0, text.length());
        // Shows 1.6 code points per tick, truncated and capped at the text length: tick 5 shows 8,
        // and negative ticks show none. Counting code points keeps surrogate pairs whole.
        int shown = Math.min(codePoints, Math.max(0, (int)(tick * 1.6f)));
        return text.substring(0, text.offsetByCodePoints(0, shown));
    }

    private WelveniaEremiaStory() {}
}
