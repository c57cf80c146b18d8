/*
 * Defines the boss's story scenes as integer codes, with each scene's length, the motion code it
 * plays, its camera shot, eased fades, typed-out text and timed dialogue lines. Encounter holds
 * the running scene: start switches to a new scene and bumps its serial, advance runs once per
 * tick and reports whether the scene is still going, and finish or restore return it to NONE. The
 * scene codes double as indices into the dialogue table, so they must stay 0..4 in this order.
 */
package org.welvenia.welvenia;

public final class WelveniaLetheiaStory {
    public static final int NONE = 0;
    public static final int INTRO = 1;
    public static final int PHASE_TWO = 2;
    public static final int PHASE_THREE = 3;
    public static final int DEFEAT = 4;

    private WelveniaLetheiaStory() {}

    public static boolean valid(int scene) { return scene >= NONE && scene <= DEFEAT; }
    /**
     * Every valid scene except NONE is blocking.
     */
    public static boolean blocking(int scene) { return scene >= INTRO && scene <= DEFEAT; }

    public static int duration(int scene) {
        return switch (scene) {
            case INTRO -> 160;
            case PHASE_TWO, PHASE_THREE -> 80;
            case DEFEAT -> 160;
            default -> 0;
        };
    }

    public static int motion(int scene) {
        return switch (scene) {
            case INTRO -> 1;
            case PHASE_TWO -> 5;
            case PHASE_THREE -> 6;
            default -> 0;
        };
    }

    public record Shot(double distance, double orbitDegrees, double height, double targetHeight) {}

    public static float ease(float t) {
        float clamped = Math.max(0F, Math.min(1F, Float.isFinite(t) ? t : 0F));
        // This is smoothstep on t clamped to 0..1, with NaN or infinite input treated as 0: t =
        // 0.5 gives 0.5 and t = 0.25 gives 0.15625.
        return clamped * clamped * (3F - 2F * clamped);
    }

    public static float envelope(float tick, float start, float end, float quarter) {
        // The value rises from 0 to 1 over quarter ticks after start and falls back to 0 over
        // quarter ticks before end, taking the lower of the two ramps.
        return Math.min(ease((tick - start) / quarter), ease((end - tick) / quarter));
    }

    public static float fade(int scene, float tick) {
        // The fade is full at both ends of the scene and clear in between: at tick 4, ease(0.5) =
        // 0.5, so the fade is 0.5.
        return 1F - envelope(tick, 0, duration(scene), 8F);
    }

    public static Shot shot(int scene, float tick) {
        if (scene == DEFEAT) return WelveniaLetheiaDefeat.shot(tick);
        // Progress is eased over the scene, and max(1, ...) avoids dividing by zero for NONE.
        // INTRO moves from distance 5.3 to 3.7 and from orbit 22 to -12 degrees.
        double p = ease(tick / Math.max(1, duration(scene)));
        return switch (scene) {
            case INTRO -> new Shot(5.3 - 1.6 * p, 22 - 34 * p, 1.9 + .16 * p, 1.72 + .12 * p);
            case PHASE_TWO -> new Shot(4.5 - .4 * p, -18 + 16 * p, 2, 1.87);
            case PHASE_THREE -> new Shot(4.6 - .5 * p, 15 - 20 * p, 2.1, 1.94);
            default -> new Shot(4.6, 0, 1.95, 1.8);
        };
    }

    public static String reveal(String text, float tick) {
        int points = text.codePointCount(0, text.length());
        // Text is revealed at 1.6 code points per tick, counted by code point so a surrogate pair
        // is never split: tick 10 shows 16 code points.
        int visible = Math.min(points, Math.max(0, (int) (tick * 1.6F)));
        return text.substring(0, text.offsetByCodePoints(0, visible));
    }

    public record Line(int fromTick, int untilTick, String key) {}

    /**
     * Rows are indexed by scene code, so NONE has an empty row.
     */
    private static final Line[][] LINES = {
        {},
        {new Line(18, 60, "story.welvenia.letheia.intro1"),
            new Line(65, 109, "story.welvenia.letheia.intro2"),
            new Line(114, 154, "story.welvenia.letheia.intro3")},
        {new Line(8, 35, "story.welvenia.letheia.phase2a"),
            new Line(39, 74, "story.welvenia.letheia.phase2b")},
        {new Line(8, 35, "story.welvenia.letheia.phase3a"),
            new Line(39, 74, "story.welvenia.letheia.phase3b")},
        {new Line(18, 92, "story.welvenia.letheia.defeat")}
    };

    /**
     * Returning a copy of the row keeps callers from altering the shared table.
     */
    public static Line[] lines(int scene) { return valid(scene) ? LINES[scene].clone() : new Line[0]; }

    public static Line line(int scene, float tick) {
        if (valid(scene)) {
            // The ranges are half-open and leave gaps between lines: in INTRO, tick 62 falls
            // between two lines and gives null.
            for (Line line : LINES[scene]) if (tick >= line.fromTick && tick < line.untilTick) return line;
        }
        return null;
    }

    /** Tracks the active story scene, its elapsed ticks and its serial. */
    public static final class Encounter {
        private boolean introSeen;
        private int scene;
        private int elapsed;
        private int serial;

        public boolean introSeen() { return introSeen; }
        public int scene() { return scene; }
        public int elapsed() { return elapsed; }
        public int serial() { return serial; }
        public void markIntroSeen() { introSeen = true; }

        public boolean start(int nextScene) {
            return start(nextScene, false);
        }

        public boolean start(int nextScene, boolean force) {
            // Invalid codes and NONE are rejected, and so is a restart of the current scene unless
            // forced.
            if (!valid(nextScene) || nextScene == NONE || nextScene == scene && !force) return false;
            if (nextScene == INTRO && introSeen && !force) return false;
            scene = nextScene;
            elapsed = 0;
            // The serial wraps from MAX_VALUE to 1, so after any start it is never 0, the value
            // that restore sets.
            serial = serial == Integer.MAX_VALUE ? 1 : serial + 1;
            // Starting any blocking scene marks the intro as seen, so a later unforced INTRO is
            // refused.
            if (blocking(nextScene)) introSeen = true;
            return true;
        }

        /** Returns true while the scene remains active after this tick. */
        public boolean advance() {
            if (scene == NONE) return false;
            elapsed++;
            // When this returns false the scene stays set, so the caller must call finish.
            return elapsed < duration(scene);
        }

        public void finish() {
            // Unlike restore, this keeps both serial and introSeen.
            scene = NONE;
            elapsed = 0;
        }

        public void restore(boolean introSeen) {
            this.introSeen = introSeen;
            scene = NONE;
            elapsed = 0;
            serial = 0;
        }
    }
}
