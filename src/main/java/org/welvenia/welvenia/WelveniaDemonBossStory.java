/*
 * Defines the scripted boss scenes, which are the intro, two phase transitions and the defeat. For
 * each scene it gives the length, the motion it plays, timed subtitle keys per profile, a camera
 * shot path, and text reveal and fade curves. Encounter holds one boss's scene state. start begins
 * a scene and bumps a serial, advance is called once per tick until it returns false, and finish
 * then clears the scene. restore resets everything from a saved intro flag.
 */
package org.welvenia.welvenia;

public final class WelveniaDemonBossStory {
    public static final int NONE = 0;
    public static final int INTRO = 1;
    public static final int PHASE_TWO = 2;
    public static final int PHASE_THREE = 3;
    public static final int DEFEAT = 4;

    private WelveniaDemonBossStory() {
    }

    public record Line(int fromTick, int untilTick, String key) {
    }

    public record Shot(double distance, double orbitDegrees, double height, double targetHeight) {
    }

    public static boolean valid(int scene) {
        return scene >= NONE && scene <= DEFEAT;
    }

    /**
     * Every scene except NONE takes over the boss's motion in the renderer.
     */
    public static boolean blocking(int scene) {
        return scene >= INTRO && scene <= DEFEAT;
    }

    public static int duration(int scene) {
        return switch (scene) {
            case INTRO, DEFEAT -> 180;
            case PHASE_TWO -> 80;
            case PHASE_THREE -> 100;
            default -> 0;
        };
    }

    /**
     * The numbers 10 to 12 are the intro, phase2 and phase3 actions in
     * WelveniaDemonBossProfile.pattern, and the defeat scene falls back to 0.
     */
    public static int motion(int scene) {
        return switch (scene) {
            case INTRO -> 10;
            case PHASE_TWO -> 11;
            case PHASE_THREE -> 12;
            default -> 0;
        };
    }

    /**
     * Line windows run from fromTick up to but not including untilTick, with gaps between them,
     * for example no intro line shows at ticks 59 to 63.
     */
    public static Line[] lines(int profile, int scene) {
        String prefix = "story.welvenia." + WelveniaDemonBossProfile.id(profile) + ".";
        return switch (scene) {
            case INTRO -> new Line[]{
                    new Line(12, 59, prefix + "intro1"),
                    new Line(64, 113, prefix + "intro2"),
                    new Line(118, 173, prefix + "intro3")};
            case PHASE_TWO -> new Line[]{
                    new Line(8, 35, prefix + "phase2a"),
                    new Line(40, 75, prefix + "phase2b")};
            case PHASE_THREE -> new Line[]{
                    new Line(8, 45, prefix + "phase3a"),
                    new Line(50, 95, prefix + "phase3b")};
            case DEFEAT -> new Line[]{
                    new Line(8, 53, prefix + "defeat1"),
                    new Line(58, 112, prefix + "defeat2"),
                    new Line(117, 175, prefix + "defeat3")};
            default -> new Line[0];
        };
    }

    public static Line line(int profile, int scene, float tick) {
        // Returns null in those gaps and for scenes without lines.
        for (Line line : lines(profile, scene)) if (tick >= line.fromTick && tick < line.untilTick) return line;
        return null;
    }

    public static float ease(float value) {
        return WelveniaDemonBossMotion.ease(value);
    }

    public static float envelope(float tick, float start, float end, float fade) {
        // Takes the smaller of an eased ramp up after start and an eased ramp down before end,
        // each fade ticks long.
        return Math.min(ease((tick - start) / fade), ease((end - tick) / fade));
    }

    public static float fade(int scene, float tick) {
        // Inverts the envelope with an 8-tick ramp at each end of the scene.
        return 1f - envelope(tick, 0f, duration(scene), 8f);
    }

    public static String reveal(String line, float tick) {
        int length = line.codePointCount(0, line.length());
        // Reveals 1.6 code points per tick, so tick 10 shows 16 of them, and counting by code
        // points keeps surrogate pairs whole.
        int visible = Math.min(length, Math.max(0, (int) (tick * 1.6f)));
        int end = line.offsetByCodePoints(0, visible);
        return line.substring(0, end);
    }

    public static Shot shot(int profile, int scene, float tick) {
        if (scene == DEFEAT) return WelveniaDemonBossDefeat.shot(profile, tick);
        // Progress is eased over the scene length, and Math.max guards against dividing by a zero
        // length for NONE.
        double p = ease(tick / Math.max(1, duration(scene)));
        if (profile == WelveniaDemonBossProfile.GRIMOS) {
            // As p goes from 0 to 1, the Grimos camera moves in from 27 to 22 and rises from 8.5
            // to 9.7. Its orbit starts at 24, -18 or 14 degrees by scene and swings 24 degrees
            // back.
            return new Shot(27 - 5 * p, (scene == INTRO ? 24 : scene == PHASE_TWO ? -18 : 14) - 24 * p,
                    8.5 + 1.2 * p, 6.2 + 1.5 * p);
        }
        // The other profile uses a much closer framing, moving from 8.7 to 6.7 with a similar
        // orbit swing.
        return new Shot(8.7 - 2 * p, (scene == INTRO ? 22 : scene == PHASE_TWO ? -16 : 14) - 24 * p,
                3.3 + 0.4 * p, 2.95 + 0.18 * p);
    }

    public static final class Encounter {
        private boolean seen;
        private int scene;
        private int elapsed;
        private int serial;

        public boolean introSeen() {return seen;}
        public int scene() {return scene;}
        public int elapsed() {return elapsed;}
        public int serial() {return serial;}

        public void markIntroSeen() { seen = true; }

        /**
         * This rejects NONE and invalid scenes, a repeat of the current scene, and a second intro,
         * unless repeatable is set. The serial wraps from Integer.MAX_VALUE to 1, so it stays
         * nonzero after the first start.
         */
        public boolean start(int nextScene, boolean repeatable) {
            if (!valid(nextScene) || nextScene == NONE) return false;
            if (nextScene == scene && !repeatable) return false;
            if (nextScene == INTRO && seen && !repeatable) return false;
            scene = nextScene;
            elapsed = 0;
            serial = serial == Integer.MAX_VALUE ? 1 : serial + 1;
            // Any blocking scene marks the intro as seen, so a phase scene started first also
            // blocks a later non-repeatable intro.
            if (blocking(nextScene)) seen = true;
            return true;
        }

        public boolean advance() {
            if (scene == NONE) return false;
            elapsed++;
            // The call that brings elapsed up to the duration returns false, for example PHASE_TWO
            // returns true 79 times and then false. NONE always returns false.
            return elapsed < duration(scene);
        }

        public void finish() {
            scene = NONE;
            elapsed = 0;
        }

        /**
         * Clears the serial to 0 as well, so the next start numbers scenes from 1 again.
         */
        public void restore(boolean introSeen) {
            seen = introSeen;
            scene = NONE;
            elapsed = 0;
            serial = 0;
        }
    }
}
