/*
 * Gives the camera, fade, title and flash values for a 184-tick sequence. Each is a pure function
 * of tick built on the shared smoothstep ease.
 */
package org.welvenia.welvenia;

public final class WelveniaVaelithStory {
    public static final int DURATION = 184;

    private WelveniaVaelithStory() {}

    public record Shot(double distance, double orbit, double height, double targetHeight, double targetSide, int cut) {}

    public static float ease(float value) {
        return (float) WelveniaVaelithSpiral.ease(value);
    }

    /** Camera shot for the given tick; four cuts in sequence. */
    public static Shot shot(float tick) {
        // Spans are 0 to 36, 36 to 78, 78 to 126 and 126 onward; each eases its values from start
        // to end within its span.
        if (tick < 36) {
            double e = ease(tick / 36);
            return new Shot(3.1 - 0.45 * e, -38 + 12 * e, 0.85 + 0.18 * e, 1.05, -0.30, 0);
        }
        if (tick < 78) {
            double e = ease((tick - 36) / 42);
            return new Shot(1.9 - 0.22 * e, 12 - 9 * e, 2.02 + 0.08 * e, 1.92, 0.00, 1);
        }
        if (tick < 126) {
            double e = ease((tick - 78) / 48);
            return new Shot(6.7 - 0.90 * e, -39 + 62 * e, 1.20 + 0.65 * e, 1.55, 0.00, 2);
        }
        // The last span is 58 ticks, so it finishes at DURATION; later ticks clamp e to 1.
        double e = ease((tick - 126) / 58);
        return new Shot(4.5 - 0.70 * e, 7 - 7 * e, 1.08, 1.63, 0.00, 3);
    }

    public static float fade(float tick) {
        // Fade is 1 at tick 0, clear by 9, and back to 1 from 173 to 184.
        return Math.max(1f - ease(tick / 9f), ease((tick - 173f) / 11f));
    }

    public static float title(float tick) {
        // Taking the min of the rise and fall keeps the title at 0 outside 130 to 179.
        return Math.min(ease((tick - 130f) / 10f), ease((179f - tick) / 10f));
    }

    public static float flash(float tick) {
        // Triangle peaking at 0.23 on tick 126 and zero beyond 3 ticks away, e.g. tick 125 gives
        // about 0.153.
        return Math.max(0f, 1f - Math.abs(tick - 126f) / 3f) * 0.23f;
    }
}
