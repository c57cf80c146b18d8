/*
 * Scene codes and timing for the boss cutscenes: each scene's length and motion code, timed
 * dialogue keys, speaker and title keys, fade and typewriter timing, and a camera shot that moves
 * over the scene. Encounter holds the running scene state: start begins a scene and bumps the
 * serial, advance steps the elapsed tick count until the duration ends, and finish clears the
 * scene. Renderers read the motion code, serial and tick from the entity and turn them into
 * motions and text.
 */
package org.welvenia.welvenia;

public final class WelveniaArteonStory {
    public static final int NONE = 0;
    public static final int INTRO = 1;
    public static final int PHASE_TWO = 2;
    /**
     * valid accepts only these four codes, so 3 and any other value are rejected.
     */
    public static final int DEFEAT = 4;

    private WelveniaArteonStory() {
    }

    public static boolean valid(int scene) {
        return scene == NONE || scene == INTRO || scene == PHASE_TWO || scene == DEFEAT;
    }

    /**
     * Starting one of these scenes marks the intro as seen; DEFEAT does not.
     */
    public static boolean blocking(int scene) {
        return scene == INTRO || scene == PHASE_TWO;
    }

    /**
     * Lengths in ticks; unknown scenes and NONE give 0.
     */
    public static int duration(int scene) {
        return switch (scene) {
            case INTRO -> 240;
            case PHASE_TWO -> 160;
            case DEFEAT -> 640;
            default -> 0;
        };
    }

    /**
     * Motion codes the renderer puts in place of the ordinary motion while the scene runs.
     */
    public static int motion(int scene) {
        return switch (scene) {
            case INTRO -> 10;
            case PHASE_TWO -> 11;
            case DEFEAT -> 13;
            default -> 0;
        };
    }

    /**
     * Windows are half-open, from inclusive and until exclusive, and gaps between them show no
     * line.
     */
    public static Line[] lines(int profile, int scene) {
        String root = "story.welvenia.arteon.";
        if (scene == INTRO) {
            return new Line[] {
                    new Line(12, 48, root + "intro1"),
                    new Line(50, 83, root + "intro2"),
                    new Line(85, 128, root + "intro3"),
                    new Line(132, 158, root + "intro4_player"),
                    new Line(162, 193, root + "intro5"),
                    new Line(195, 235, root + "intro6")
            };
        }
        if (scene == PHASE_TWO) {
            return new Line[] {
                    new Line(10, 52, root + "phase2a"),
                    new Line(57, 103, root + "phase2b"),
                    new Line(108, 150, root + "phase2c_player")
            };
        }
        if (scene == DEFEAT) {
            String[] keys = {
                    "defeat1", "defeat2_player", "defeat3", "defeat4",
                    "defeat5", "defeat6_player", "defeat7", "defeat8_player",
                    "defeat9", "defeat10", "defeat11_player", "defeat12",
                    "defeat13", "defeat14", "defeat15_player", "defeat16",
                    "defeat17", "defeat18_player"
            };
            Line[] lines = new Line[keys.length];
            for (int index = 0; index < lines.length; index++) {
                int from = 8 + index * 34;
                lines[index] = new Line(from, from + 31, root + keys[index]);
            }
            return lines;
        }
        return new Line[0];
    }

    /**
     * Returns the first window holding tick, or null in a gap; intro tick 49 falls between intro1
     * and intro2 and gives null.
     */
    public static Line line(int profile, int scene, float tick) {
        for (Line line : lines(profile, scene)) {
            if (tick >= line.fromTick && tick < line.untilTick) return line;
        }
        return null;
    }

    public static String speakerKey(String key) {
        String root = "story.welvenia.arteon.";
        // Keys ending in _player are shown under the player speaker key, all others under the boss
        // speaker key.
        return key.endsWith("_player")
                ? root + "player"
                : root + "speaker";
    }

    public static String titleKey(int scene, float tick) {
        String root = "story.welvenia.arteon.";
        if (scene == PHASE_TWO) return root + "phase2title";
        // During defeat the title key switches to true_title from tick 210 onward.
        if (scene == DEFEAT && tick >= 210.0F) return root + "true_title";
        return root + "title";
    }

    public static float ease(float value) {
        return WelveniaArteonMotion.ease(value);
    }

    /**
     * Ramps in over fade ticks after from and out over fade ticks before until, taking the lower
     * of the two.
     */
    public static float envelope(float tick, float from, float until, float fade) {
        float in = ease((tick - from) / fade);
        float out = ease((until - tick) / fade);
        return Math.min(in, out);
    }

    public static float fade(int scene, float tick) {
        // Inverse of the envelope across the whole scene, with 8-tick ramps at each end.
        return 1.0F - envelope(tick, 0.0F, duration(scene), 8.0F);
    }

    public static String reveal(String text, float tick) {
        // Reveals 1.6 code points per tick, so tick 10 shows 16; counting code points keeps
        // surrogate pairs whole.
        int visible = Math.min(
                text.codePointCount(0, text.length()),
                Math.max(0, (int) (tick * 1.6F))
        );
        return text.substring(0, text.offsetByCodePoints(0, visible));
    }

    public static Shot shot(int profile, int scene, float tick) {
        // Math.max(1, ...) avoids dividing by zero for scenes of length 0.
        double progress = ease(
                tick / Math.max(1, duration(scene))
        );
        // As progress goes from 0 to 1, phase two pulls in from 26 to 21 and other scenes from 22
        // to 16; all lengths are then scaled by 0.375, so 22 becomes 8.25.
        double distance = scene == PHASE_TWO
                ? 26.0 - 5.0 * progress
                : 22.0 - 6.0 * progress;
        // Intro orbits from 26 to 4 degrees; other scenes from -18 to -40.
        double angle = scene == INTRO
                ? 26.0 - 22.0 * progress
                : -18.0 - 22.0 * progress;
        double height = 7.1 + 0.8 * progress;
        double target = 5.9 + 1.2 * progress;
        float scale = 0.375F;
        return new Shot(
                distance * scale,
                angle,
                height * scale,
                target * scale
        );
    }

    public record Line(int fromTick, int untilTick, String key) {
    }

    public record Shot(
            double distance,
            double orbitDegrees,
            double height,
            double targetHeight
    ) {
    }

    /**
     * Holds the scene state for one boss encounter: the intro-seen flag, the current scene, its
     * elapsed ticks, and a serial that changes on each start.
     */
    public static final class Encounter {
        private boolean seen;
        private int scene;
        private int elapsed;
        private int serial;

        public boolean introSeen() {
            return seen;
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
            seen = true;
        }

        public boolean start(int requested, boolean force) {
            // Rejects invalid codes, NONE, restarting the current scene, and replaying a seen
            // intro, unless force overrides the last two.
            if (!WelveniaArteonStory.valid(requested)
                    || requested == WelveniaArteonStory.NONE
                    || (requested == scene && !force)
                    || (requested == WelveniaArteonStory.INTRO
                    && seen
                    && !force)) {
                return false;
            }
            scene = requested;
            elapsed = 0;
            // Wraps to 1 instead of overflowing, so only restore sets it back to 0.
            serial = serial == Integer.MAX_VALUE
                    ? 1
                    : serial + 1;
            if (WelveniaArteonStory.blocking(requested)) seen = true;
            return true;
        }

        /**
         * Returns false on the tick that reaches the duration: for the intro, the 240th call
         * returns false. The scene stays set until finish is called.
         */
        public boolean advance() {
            return scene != WelveniaArteonStory.NONE
                    && ++elapsed < WelveniaArteonStory.duration(scene);
        }

        public void finish() {
            scene = WelveniaArteonStory.NONE;
            elapsed = 0;
        }

        /**
         * Keeps the intro-seen flag, clears any scene, and resets the serial to 0.
         */
        public void restore(boolean introSeen) {
            seen = introSeen;
            scene = WelveniaArteonStory.NONE;
            elapsed = 0;
            serial = 0;
        }
    }
}
