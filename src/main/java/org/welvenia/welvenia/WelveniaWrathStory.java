/*
 * Holds fixed timing, camera and subtitle data for the boss story scenes, plus the small state
 * machine that runs them. Static methods take a scene id and a tick, possibly fractional, and
 * return the shot index, camera shot, fade amount or subtitle line for that moment. Defeat cut and
 * shot timing comes from WelveniaWrathDefeat. Encounter keeps the running scene, its elapsed ticks
 * and a serial bumped on every start: start, then advance once per tick, then finish.
 */
package org.welvenia.welvenia;

public final class WelveniaWrathStory {
    /**
     * Scene ids; NONE means no scene is playing.
     */
    public static final int NONE = 0, INTRO = 1, PHASE_TWO = 2, DEFEAT = 4;

    public record Line(int fromTick, int untilTick, String key) { }

    public record Shot(double distance, double orbitDegrees, double height,
                        double targetHeight) { }

    public static boolean valid(int scene) {
        return scene == NONE || scene == INTRO || scene == PHASE_TWO
                || scene == DEFEAT;
    }
    public static boolean blocking(int scene) {
        return scene == INTRO || scene == PHASE_TWO || scene == DEFEAT;
    }
    public static int duration(int scene) {
        return switch (scene) {
            case INTRO -> 160;
            case PHASE_TWO -> 100;
            case DEFEAT -> 180;
            default -> 0;
        };
    }
    /**
     * Intro ticks below 34 give shot 0, below 76 give 1, below 120 give 2, then 3, so tick 80
     * gives 2. Any scene other than INTRO or DEFEAT switches from 0 to 1 at tick 46.
     */
    public static int cut(int scene, float tick) {
        if (scene == DEFEAT) return WelveniaWrathDefeat.cut(tick);
        return scene == INTRO ? tick < 34 ? 0 : tick < 76 ? 1
                : tick < 120 ? 2 : 3 : tick < 46 ? 0 : 1;
    }
    /**
     * Smoothstep on a value clamped to 0 to 1, with NaN or infinity treated as 0. For example, 0.5
     * gives 0.25 × 2 = 0.5.
     */
    public static float ease(float value) {
        float t = Math.clamp(Float.isFinite(value) ? value : 0f, 0f, 1f);
        return t * t * (3f - 2f * t);
    }
    /**
     * The lower of a fade-in from `from` and a fade-out toward `until`, each lasting `fade` ticks,
     * so it reads 1 only in the middle.
     */
    public static float envelope(float tick, float from, float until, float fade) {
        return Math.min(ease((tick - from) / fade),
                ease((until - tick) / fade));
    }
    /**
     * Intro at tick 4: (4 - 0) / 8 = 0.5 eases to 0.5, and the far edge clamps to 1, so the fade
     * is 0.5. NONE has duration 0, so at tick 0 or later it is fully faded (1).
     */
    public static float fade(int scene, float tick) {
        return 1f - envelope(tick, 0f, duration(scene), 8f);
    }

    public static Shot shot(int scene, float tick) {
        if (scene == DEFEAT) return WelveniaWrathDefeat.shot(tick);
        if (scene == PHASE_TWO) return cut(scene, tick) == 0
                ? new Shot(8.8, -22, 3.7, 3.2) : new Shot(14, 18, 5, 3);
        // The default case covers intro shot 3.
        return switch (cut(scene, tick)) {
            case 0 -> new Shot(14, 28, 1.4, 2.5);
            case 1 -> new Shot(7.5, -12, 4.3, 4.1);
            case 2 -> new Shot(16, 32, 5.8, 3.3);
            default -> new Shot(12.5, -5, 3.1, 2.8);
        };
    }

    public static Line[] lines(int scene) {
        return switch (scene) {
            case INTRO -> new Line[] {
                    new Line(18, 68, "story.welvenia.wrath.intro1"),
                    new Line(76, 122, "story.welvenia.wrath.intro2"),
                    new Line(124, 157, "story.welvenia.wrath.intro3")
            };
            case PHASE_TWO -> new Line[] {
                    new Line(10, 44, "story.welvenia.wrath.phase2a"),
                    new Line(50, 97, "story.welvenia.wrath.phase2b")
            };
            case DEFEAT -> new Line[] {
                    new Line(20, 76, "story.welvenia.wrath.defeat1"),
                    new Line(82, 135, "story.welvenia.wrath.defeat2")
            };
            default -> new Line[0];
        };
    }
    /**
     * Returns the first line where fromTick ≤ tick < untilTick, or null in gaps, e.g. intro tick
     * 70 between 68 and 76.
     */
    public static Line line(int scene, float tick) {
        for (Line line : lines(scene)) {
            if (tick >= line.fromTick && tick < line.untilTick) return line;
        }
        return null;
    }
    /**
     * Shows 1.6 code points per tick, so tick 5 shows 8. Counting code points keeps surrogate
     * pairs whole, and a negative tick shows nothing.
     */
    public static String reveal(String text, float tick) {
        int characters = text.codePointCount(0, text.length());
        int visible = Math.min(characters, Math.max(0, (int)(tick * 1.6f)));
        return text.substring(0, text.offsetByCodePoints(0, visible));
    }

    public static final class Encounter {
        private boolean introSeen;
        private int scene;
        private int elapsed;
        private int serial;

        public boolean introSeen() {
            return introSeen;
        }
        public void markIntroSeen() {
            introSeen = true;
        }
        public int scene() {
            return scene;
        }
        public int elapsed() {
            return elapsed;
        }
        public int serial() {
            return serial;
        }
        /**
         * Refuses NONE, restarting the scene already playing, and replaying a seen intro;
         * ignoreIntroSeen lifts the last two limits. Any successful start also counts the intro as
         * seen.
         */
        public boolean start(int requested, boolean ignoreIntroSeen) {
            if (!blocking(requested) || (requested == scene && !ignoreIntroSeen)
                    || (requested == INTRO && introSeen && !ignoreIntroSeen)) {
                return false;
            }
            scene = requested;
            elapsed = 0;
            // Wraps to 1, so a serial of 0 means no start since the last restore.
            serial = serial == Integer.MAX_VALUE ? 1 : serial + 1;
            introSeen = true;
            return true;
        }
        public boolean advance() {
            // Returns false without clearing the scene once elapsed reaches duration, e.g. on the
            // 160th advance of INTRO, so the caller must then call finish.
            return scene != NONE && ++elapsed < duration(scene);
        }
        public void finish() {
            scene = NONE;
            elapsed = 0;
        }
        /**
         * Resets the serial too, unlike finish, and sets introSeen from the saved value.
         */
        public void restore(boolean seen) {
            introSeen = seen;
            scene = NONE;
            elapsed = 0;
            serial = 0;
        }
    }

    private WelveniaWrathStory() { }
}
