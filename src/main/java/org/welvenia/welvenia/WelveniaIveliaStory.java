/*
 * Defines the fixed script for four story scenes, identified by int ids. It gives each scene's
 * length, an action code and a camera shot that depends on the tick. It also gives fade, title and
 * flash overlay strengths for each tick. Every curve runs its progress through
 * WelveniaIveliaPatterns.ease, and the one-argument overloads assume the INTRO scene.
 */
package org.welvenia.welvenia;

/** Timing, camera shots and overlays for Ivelia's story scenes. */
public final class WelveniaIveliaStory {
    public static final int INTRO = 0, AWAKEN = 1, DEFEAT = 2, HARBOR = 3;
    /**
     * Matches the INTRO length in duration().
     */
    public static final int DURATION = 220;
    /**
     * An unknown id gets length 0, which is how valid() rejects it.
     */
    public static int duration(int scene) { return switch (scene) { case INTRO -> 220; case AWAKEN -> 142; case DEFEAT -> 168; case HARBOR -> 184; default -> 0; }; }
    public static boolean valid(int scene) { return duration(scene) > 0; }
    /**
     * HARBOR and unknown ids return -1.
     */
    public static int action(int scene) { return switch (scene) { case INTRO -> 4; case AWAKEN -> 5; case DEFEAT -> 7; default -> -1; }; }
    public static float ease(float v) { return (float) WelveniaIveliaPatterns.ease(v); }

    /**
     * The cut field is the index of the current camera segment within the scene, starting at 0.
     */
    public record Shot(double distance, double orbit, double height, double targetHeight, double targetSide, int cut) {}
    public static Shot shot(float tick) { return shot(INTRO, tick); }
    /**
     * Each scene is split into timed segments, and each segment blends its values from start to
     * end by easing its local progress. For example, INTRO tick 100 falls in the third segment (92
     * to 154), with progress (100 - 92) / 62, about 0.13. Ticks past a scene's last boundary stay
     * in its final segment.
     */
    public static Shot shot(int scene, float tick) {
        if (scene == AWAKEN) {
            if (tick < 47f) { double e = ease(tick / 47f); return new Shot(3.2 - .4 * e, -12 + 8 * e, 1.8, 1.9, 0, 0); }
            if (tick < 93f) { double e = ease((tick - 47f) / 46f); return new Shot(6.8 - .5 * e, -27 + 35 * e, 1.15, 2.05, 0, 1); }
            return new Shot(4.8 - .35 * ease((tick - 93f) / 49f), 5, 2.7, 2.45, 0, 2);
        }
        if (scene == DEFEAT) {
            if (tick < 54f) { double e = ease(tick / 54f); return new Shot(5.7 - .9 * e, 17 - 13 * e, 1.4, 1.8, 0, 0); }
            if (tick < 109f) { double e = ease((tick - 54f) / 55f); return new Shot(2.8 - .3 * e, -9 + 8 * e, 1.65, 1.55, 0, 1); }
            double e = ease((tick - 109f) / 59f); return new Shot(5.3 + 1.2 * e, -16 + 22 * e, 1.8 + e, 1.20, 0, 2);
        }
        if (tick < 42f) { double e = ease(tick / 42f); return new Shot(6.7 - .9 * e, -28 + 12 * e, 1.1 + .25 * e, 1.9, 0, 0); }
        if (tick < 92f) { double e = ease((tick - 42f) / 50f); return new Shot(2.2 - .2 * e, 7 - 5 * e, 2.7, 2.57, 0, 1); }
        if (tick < 154f) { double e = ease((tick - 92f) / 62f); return new Shot(6.6 - .8 * e, -32 + 50 * e, 1.8, 1.82, 0, 2); }
        double e = ease((tick - 154f) / 66f); return new Shot(5.5 - .5 * e, 8 - 8 * e, 1.4, 1.9, 0, 3);
    }
    public static float fade(float tick) { return fade(INTRO, tick); }
    /**
     * Takes the larger of two values: a fade-in over the first 9 ticks and a fade-out over the
     * last 11. For INTRO the fade-out starts at tick 209.
     */
    public static float fade(int scene, float tick) { return Math.max(1 - ease(tick / 9), ease((tick - (duration(scene) - 11)) / 11)); }
    public static float title(float tick) { return title(INTRO, tick); }
    /**
     * Takes the smaller of a 10-tick rise from a start tick set per scene and a fall timed to end
     * 7 ticks before the scene ends. For DEFEAT that is a rise from 118 and a fall ending at 161.
     * AWAKEN and unknown ids use 102.
     */
    public static float title(int scene, float tick) { float start = scene == HARBOR ? 127 : scene == DEFEAT ? 118 : scene == INTRO ? 158 : 102; return Math.min(ease((tick-start)/10), ease((duration(scene)-7-tick)/10)); }
    public static float flash(float tick) { return flash(INTRO, tick); }
    /**
     * Draws a triangular pulse that peaks at 0.18 at the centre tick and reaches 0 three ticks
     * away on either side. HARBOR's centre of -100 gives 0 for any tick of 0 or more.
     */
    public static float flash(int scene, float tick) { float center = scene == INTRO ? 154 : scene == AWAKEN ? 78 : scene == DEFEAT ? 112 : -100; return Math.max(0, 1 - Math.abs(tick - center) / 3) * 0.18f; }
    private WelveniaIveliaStory() {}
}
