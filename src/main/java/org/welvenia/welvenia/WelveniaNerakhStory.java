/*
 * Holds the timing, camera and subtitle tables for the boss's three cutscenes, plus a small
 * per-encounter state machine that plays them. Scenes are int ids: NONE means idle, and only
 * INTRO, PHASE_TWO and DEFEAT count as blocking and playable. Static helpers map a scene and a
 * possibly fractional tick to a camera cut and Shot, the active subtitle Line, a typewriter reveal
 * and an edge fade. Encounter is started with start and stepped once per tick by advance until it
 * returns false, then cleared with finish. Its serial grows on each successful start and each
 * restore, wrapping to 1 after Integer.MAX_VALUE.
 */
package org.welvenia.welvenia;

public final class WelveniaNerakhStory {

    public static final int NONE = 0;
    public static final int INTRO = 1;
    public static final int PHASE_TWO = 2;
    public static final int DEFEAT = 4;

    /**
     * Active for ticks in [fromTick, untilTick).
     */
    public record Line(int fromTick, int untilTick, String key) {
    }

    public record Shot(double distance, double orbitDegrees, double height,
                       double targetHeight) {
    }

    public static boolean valid(final int scene) {
        return scene == NONE || blocking(scene);
    }

    public static boolean blocking(final int scene) {
        return scene == INTRO || scene == PHASE_TWO || scene == DEFEAT;
    }

    /**
     * Length in ticks; non-blocking scenes get 0, which stops both advance and the story particles
     * at once.
     */
    public static int duration(final int scene) {
        return switch (scene) {
            case INTRO -> 150;
            case PHASE_TWO -> 110;
            case DEFEAT -> 120;
            default -> 0;
        };
    }

    public static float ease(final float value) {
        // Smoothstep 3t²-2t³ after clamping to 0..1; NaN and both infinities become 0, and 0.5
        // maps to 0.5.
        final float t = Math.clamp(Float.isFinite(value) ? value : 0.0F, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    public static float envelope(
            final float tick,
            final float from,
            final float until,
            final float ramp
    ) {
        // A ramp of 0 makes both quotients infinite or NaN, which ease turns into 0, so the
        // envelope is 0.
        final float in = ease((tick - from) / ramp);
        final float out = ease((until - tick) / ramp);
        return Math.min(in, out);
    }

    public static float fade(final int scene, final float tick) {
        // Gives 1 at the scene edges and 0 in the middle; with ramp 7 and INTRO, tick 3.5 gives
        // 1-ease(0.5) = 0.5.
        return 1.0F - envelope(tick, 0.0F, duration(scene), 7.0F);
    }

    /**
     * Picks the camera cut from tick thresholds, for example INTRO at tick 40 gives cut 1.
     */
    public static int cut(final int scene, final float tick) {
        return switch (scene) {
            case INTRO -> tick < 38.0F ? 0 : tick < 85.0F ? 1 : 2;
            case PHASE_TWO -> tick < 42.0F ? 0 : tick < 78.0F ? 1 : 2;
            case DEFEAT -> tick < 54.0F ? 0 : 1;
            default -> 0;
        };
    }

    public static Shot shot(final int scene, final float tick) {
        final int cut = cut(scene, tick);
        if (scene == PHASE_TWO) {
            return switch (cut) {
                case 0 -> new Shot(10.5, -12.0, 3.3, 2.4);
                case 1 -> new Shot(13.5, 18.0, 3.0, 2.8);
                default -> new Shot(18.0, 5.0, 6.4, 2.5);
            };
        }
        if (scene == DEFEAT) {
            return cut == 0
                    ? new Shot(13.8, 24.0, 3.3, 2.5)
                    : new Shot(18.5, -12.0, 7.0, 1.0);
        }
        // NONE and any other unknown scene fall through to the intro table with cut 0.
        return switch (cut) {
            case 0 -> new Shot(17.0, 24.0, 1.5, 1.5);
            case 1 -> new Shot(11.5, -16.0, 4.2, 3.4);
            default -> new Shot(20.0, 8.0, 6.3, 2.7);
        };
    }

    /**
     * Builds a new array on each call, so changes a caller makes do not leak into other callers.
     */
    public static Line[] lines(final int scene) {
        return switch (scene) {
            case INTRO -> new Line[]{
                    new Line(15, 53, "story.welvenia.nerakh.intro1"),
                    new Line(61, 104, "story.welvenia.nerakh.intro2"),
                    new Line(108, 147, "story.welvenia.nerakh.intro3")
            };
            case PHASE_TWO -> new Line[]{
                    new Line(10, 43, "story.welvenia.nerakh.phase2a"),
                    new Line(64, 106, "story.welvenia.nerakh.phase2b")
            };
            case DEFEAT -> new Line[]{
                    new Line(15, 57, "story.welvenia.nerakh.defeat1"),
                    new Line(65, 105, "story.welvenia.nerakh.defeat2")
            };
            default -> new Line[0];
        };
    }

    /**
     * Returns null in gaps between lines, such as INTRO ticks 53..60, and for scenes without
     * lines.
     */
    public static Line line(final int scene, final float tick) {
        for (final Line line : lines(scene)) {
            if (tick >= line.fromTick() && tick < line.untilTick()) {
                return line;
            }
        }
        return null;
    }

    public static String reveal(final String text, final float tick) {
        final int total = text.codePointCount(0, text.length());
        // Reveals 1.6 code points per tick, counting code points so surrogate pairs are never
        // split; tick 10 shows 16 code points and negative ticks show none.
        final int visible = Math.min(total, Math.max(0, (int) (tick * 1.6F)));
        return text.substring(0, text.offsetByCodePoints(0, visible));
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

        /**
         * Any successful start, including PHASE_TWO or DEFEAT, marks the intro as seen and resets
         * elapsed to 0.
         */
        public boolean start(final int requested, final boolean force) {
            if (!blocking(requested)) {
                return false;
            }
            if (requested == scene && !force) {
                return false;
            }
            // The intro only replays when forced.
            if (requested == INTRO && introSeen && !force) {
                return false;
            }
            scene = requested;
            elapsed = 0;
            serial = serial == Integer.MAX_VALUE ? 1 : serial + 1;
            introSeen = true;
            return true;
        }

        /**
         * Returns false once elapsed reaches the duration, for example on the 150th call for
         * INTRO, but leaves the scene set; the caller must call finish.
         */
        public boolean advance() {
            if (scene == NONE) {
                return false;
            }
            elapsed += 1;
            return elapsed < duration(scene);
        }

        /**
         * Keeps introSeen and serial, so a finished intro will not replay unless forced.
         */
        public void finish() {
            elapsed = 0;
            scene = NONE;
        }

        /**
         * Replaces the seen flag from outside, for example from saved data, and drops any running
         * scene without counting it as a start.
         */
        public void restore(final boolean seen) {
            introSeen = seen;
            elapsed = 0;
            scene = NONE;
            serial = serial == Integer.MAX_VALUE ? 1 : serial + 1;
        }
    }

    private WelveniaNerakhStory() {
    }
}
