/*
 * Holds scripted cutscene data for the boss: scene ids 0 to 4, subtitle lines with tick windows,
 * camera shots eased over each scene's duration, fades and a typewriter text reveal. Encounter
 * tracks the current scene, its tick count and a serial that changes on each successful start. The
 * expected sequence is start, then advance once per tick until it returns false, then finish.
 * restore resets everything except the saved intro flag.
 */
package org.welvenia.welvenia;

public final class WelveniaLucerinaStory {
    public static final int NONE = 0;
    public static final int INTRO = 1;
    public static final int PHASE_TWO = 2;
    public static final int PHASE_THREE = 3;
    public static final int DEFEAT = 4;

    private WelveniaLucerinaStory() {
    }

    public record Line(int fromTick, int untilTick, String key) {
    }

    public record Shot(double distance, double orbitDegrees,
                       double height, double targetHeight) {
    }

    /**
     * The rows are indexed by scene id, which valid() bounds-checks before use. Each window covers
     * fromTick inclusive up to untilTick exclusive.
     */
    private static final Line[][] LINES = {
        new Line[0],
        new Line[]{
            new Line(24, 74, "story.welvenia.lucerina.intro1"),
            new Line(78, 126, "story.welvenia.lucerina.intro2"),
            new Line(130, 173, "story.welvenia.lucerina.intro3")},
        new Line[]{
            new Line(8, 34, "story.welvenia.lucerina.phase2a"),
            new Line(36, 67, "story.welvenia.lucerina.phase2b")},
        new Line[]{
            new Line(8, 34, "story.welvenia.lucerina.phase3a"),
            new Line(36, 67, "story.welvenia.lucerina.phase3b")},
        new Line[]{new Line(18, 86, "story.welvenia.lucerina.defeat")}
    };

    public static boolean valid(int scene) {
        return scene >= NONE && scene <= DEFEAT;
    }

    /**
     * Unlike valid, this excludes NONE, so only real cutscenes count as blocking.
     */
    public static boolean blocking(int scene) {
        return scene >= INTRO && scene <= DEFEAT;
    }

    public static int duration(int scene) {
        return switch (scene) {
            case INTRO -> 180;
            case PHASE_TWO, PHASE_THREE -> 72;
            case DEFEAT -> 160;
            default -> 0;
        };
    }

    public static Line[] lines(int scene) {
        // A copy is returned so callers cannot alter the shared table.
        return valid(scene) ? LINES[scene].clone() : new Line[0];
    }

    /**
     * Returns the first line whose window holds the tick, or null in the gaps; for example, intro
     * tick 75 falls between 74 and 78 and gives null.
     */
    public static Line line(int scene, float tick) {
        if (!valid(scene)) {
            return null;
        }
        for (Line line : LINES[scene]) {
            if (tick >= line.fromTick && tick < line.untilTick) {
                return line;
            }
        }
        return null;
    }

    public static float ease(float value) {
        final float clamped = Math.max(0.0F, Math.min(1.0F, value));
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * The value rises from 0 to 1 over fade ticks after begin and falls back before end. For
     * example, begin 0, end 72, fade 8 and tick 4 give ease(0.5) = 0.5.
     */
    public static float envelope(float tick, float begin, float end, float fade) {
        return Math.min(ease((tick - begin) / fade), ease((end - tick) / fade));
    }

    public static float fade(int scene, float tick) {
        // The result is 1 at the scene edges and 0 in the middle. For NONE the duration is 0, so
        // the result stays 1 for any tick >= 0.
        return 1.0F - envelope(tick, 0.0F, duration(scene), 8.0F);
    }

    public static Shot shot(int scene, float tick) {
        if (scene == DEFEAT) {
            return WelveniaLucerinaDefeat.shot(tick);
        }
        // Math.max(1, ...) avoids dividing by zero for scenes with duration 0.
        final double progress = ease(tick / Math.max(1, duration(scene)));
        return switch (scene) {
            case INTRO -> new Shot(
                    6.2 - 1.7 * progress,
                    18.0 - 28.0 * progress,
                    1.85 + 0.2 * progress,
                    1.62 + 0.16 * progress);
            case PHASE_TWO -> new Shot(
                    4.9 - 0.4 * progress,
                    -14.0 + 13.0 * progress,
                    1.9,
                    1.75);
            case PHASE_THREE -> new Shot(
                    4.8 - 0.45 * progress,
                    13.0 - 17.0 * progress,
                    2.0,
                    1.85);
            default -> new Shot(5.0, 0.0, 1.9, 1.7);
        };
    }

    /**
     * Reveals 1.6 code points per tick, so tick 5 shows 8 of them. Counting in code points never
     * splits a surrogate pair, and a negative tick gives an empty string.
     */
    public static String reveal(String text, float tick) {
        final int count = text.codePointCount(0, text.length());
        final int visible = Math.min(count, Math.max(0, (int) (tick * 1.6F)));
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

        public int scene() {
            return scene;
        }

        public int elapsed() {
            return elapsed;
        }

        public int serial() {
            return serial;
        }

        public void markIntroSeen() {
            introSeen = true;
        }

        /**
         * A start is rejected for invalid ids, NONE, the scene already running, or the intro once
         * it has been seen. The serial wraps to 1 instead of overflowing, so it is 0 only before
         * the first start or after restore.
         */
        public boolean start(int requested) {
            if (!valid(requested) || requested == NONE
                    || requested == scene || requested == INTRO && introSeen) {
                return false;
            }
            scene = requested;
            elapsed = 0;
            serial = serial == Integer.MAX_VALUE ? 1 : serial + 1;
            // Any blocking start marks the intro as seen, so the intro cannot play after a later
            // scene.
            if (blocking(requested)) {
                introSeen = true;
            }
            return true;
        }

        /**
         * Returns true while the scene still runs; PHASE_TWO, for example, returns false on the
         * 72nd call.
         */
        public boolean advance() {
            if (scene == NONE) {
                return false;
            }
            elapsed++;
            return elapsed < duration(scene);
        }

        public void finish() {
            scene = NONE;
            elapsed = 0;
        }

        /**
         * Clears the scene, elapsed count and serial, and keeps only the given intro flag.
         */
        public void restore(boolean restoredIntro) {
            introSeen = restoredIntro;
            scene = NONE;
            elapsed = 0;
            serial = 0;
        }
    }
}
