package org.welvenia.welvenia;

/** Shared timing, camera and control state for the Eoran story. */
public final class WelveniaEoranStory {
    /**
     * The story lasts 216 ticks. It fades in over ticks 0 to 9 and out over ticks 205 to 216.
     */
    public static final int DURATION = 216;
    /**
    * @param distance camera distance from Eoran.
    * @param orbit horizontal orbit in degrees.
    * @param height camera eye height.
    * @param targetHeight observed height on Eoran.
    * @param targetSide lateral line-of-sight offset.
    * @param cut shot index.
    */
    public record Shot(double distance, double orbit, double height, double targetHeight, double targetSide, int cut) {}

    private WelveniaEoranStory() {}

    /**
     * Smoothstep on a value clamped to [0, 1]. For example, 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    public static float ease(float value) {
        float v = Math.clamp(value, 0f, 1f);
        return v * v * (3f - 2f * v);
    }

    /**
     * Cuts change at ticks 32, 76, 122 and 164. Each shot eases across its own span.
     */
    public static Shot shot(float tick) {
        if (tick < 32) {
            double t = ease(tick / 32f);
            return new Shot(2.75 - 0.30 * t, -31.0 + 9.0 * t, 1.10 + 0.15 * t, 1.02, 0.55, 0);
        }
        if (tick < 76) {
            double t = ease((tick - 32f) / 44f);
            return new Shot(1.95 - 0.20 * t, 9.0 - 6.0 * t, 2.62, 2.55, 0.0, 1);
        }
        if (tick < 122) {
            double t = ease((tick - 76f) / 46f);
            return new Shot(5.80 - 0.60 * t, -30.0 + 35.0 * t, 2.05 + 0.30 * t, 2.10, 0.0, 2);
        }
        if (tick < 164) {
            double t = ease((tick - 122f) / 42f);
            return new Shot(8.80 - 1.30 * t, 24.0 - 14.0 * t, 3.20 - 0.50 * t, 1.85, 0.0, 3);
        }
        // The last span of 52 ticks ends exactly at DURATION.
        double t = ease((tick - 164f) / 52f);
        return new Shot(4.60 - 0.65 * t, 5.0 - 5.0 * t, 1.18, 1.85, 0.0, 4);
    }

    public static float fade(float tick) {
        return Math.max(1f - ease(tick / 9f), ease((tick - 205f) / 11f));
    }

    public static float title(float tick) {
        // The title rises over ticks 168 to 178 and falls over ticks 200 to 210.
        return Math.min(ease((tick - 168f) / 10f), ease((210f - tick) / 10f));
    }

    public static float flash(float tick) {
        // This is a triangle peaking at 0.14 on tick 164, the cut to shot 4. It is zero more than
        // 3 ticks away.
        return Math.max(0f, 1f - Math.abs(tick - 164f) / 3f) * 0.14f;
    }

    /** Counts ticks while any skip key is held; releasing all keys resets the count. */
    public static final class SkipHold {
        public static final int REQUIRED = 12;
        private int keys;
        private int ticks;

        public void press(int key) {
            // Each key is a bit position. Java uses only the low five bits of the shift, so keys
            // 32 apart share a bit.
            keys |= 1 << key;
        }

        public void release(int key) {
            keys &= ~(1 << key);
            // The count resets only when the last held key is released.
            if (keys == 0) {
                ticks = 0;
            }
        }

        /** Advances the hold and returns true once it has lasted long enough to skip. */
        public boolean tick() {
            if (keys == 0) {
                return false;
            }
            ticks++;
            // Once the count reaches REQUIRED, this returns true on every tick until the count
            // resets.
            return ticks >= REQUIRED;
        }

        public int ticks() {
            return ticks;
        }
    }
}
