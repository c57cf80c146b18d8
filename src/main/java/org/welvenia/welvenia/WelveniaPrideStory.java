/*
 * Times the pride boss cutscenes. shot picks the camera framing from age and phase. fade, title
 * and flash give overlay strengths from 0 to 1, with flash peaking at 0.12, and duration gives the
 * scene length. Phase 3 is delegated to WelveniaPrideDefeat throughout. The curves here are built
 * with ease, a clamped smoothstep, and SkipHold reports when skip keys have been held long enough.
 */
package org.welvenia.welvenia;

public final class WelveniaPrideStory {
    public static final int DURATION = 180;

    /**
     * orbit is in degrees around the scene's yaw, and cut numbers the shot so a change in it marks
     * a hard cut.
     */
    public record Shot(double distance, double orbit, double height, double targetHeight, double targetSide, int cut) {
    }

    public static float ease(float value) {
        float x = Math.clamp(value, 0.0f, 1.0f);
        // ease(0.5) is 0.5 and ease(0.25) is 0.0625 × 2.5 = 0.15625.
        return x * x * (3.0f - 2.0f * x);
    }

    public static Shot shot(float age, int phase) {
        if (phase == 3) return WelveniaPrideDefeat.shot(age);
        // Phase 1 uses four shots split at 34, 72 and 118; other phases apart from 3 split at 36,
        // 72 and 126. Example: phase 1 at age 95 gives value ease(0.5) = 0.5, distance 6.4 and
        // orbit -21.
        if (phase == 1) {
            if (age < 34.0f) return new Shot(2.7, -28.0f + ease(age / 34.0f) * 8.0f, 1.75, 1.85, 0.0, 0);
            if (age < 72.0f) return new Shot(2.15, 5.0, 2.62, 2.38, 0.0, 1);
            if (age < 118.0f) {
                float value = ease((age - 72.0f) / 46.0f);
                return new Shot(6.8 - value * 0.8, -32.0f + value * 22.0f, 2.4, 1.9, 0.0, 2);
            }
            float value = ease((age - 118.0f) / 62.0f);
            return new Shot(6.2 - value * 0.6, 12.0f, 1.5, 1.9, 0.0, 3);
        }
        if (age < 36.0f) return new Shot(2.8, 8.0f, 2.0, 1.9, 0.0, 0);
        if (age < 72.0f) {
            float value = ease((age - 36.0f) / 36.0f);
            return new Shot(6.3 + value * 5.0, -30.0f, 2.8 + value * 1.4, 2.2, 0.0, 1);
        }
        if (age < 126.0f) {
            float value = ease((age - 72.0f) / 54.0f);
            return new Shot(18.0 + value * 4.0, -36.0f + value * 22.0f, 7.0, 3.2, 0.0, 2);
        }
        float value = ease((age - 126.0f) / 54.0f);
        return new Shot(22.0 - value * 1.8, 22.0f, 4.0, 3.5, 0.0, 3);
    }

    public static float fade(float age) {
        // Fully black at age 0, clear by 8, and black again from 180; age 4 gives 0.5.
        return Math.max(1.0f - ease(age / 8.0f), ease((age - 172.0f) / 8.0f));
    }

    public static float title(float age) {
        // Fades in over 126 to 134 and out over 166 to 174; age 130 gives min(0.5, 1) = 0.5.
        return Math.min(ease((age - 126.0f) / 8.0f), ease((174.0f - age) / 8.0f));
    }

    public static float flash(float age) {
        // A triangle peaking at age 69 and zero outside 64 to 74; age 71 gives 0.6 × 0.12 = 0.072.
        return Math.max(0.0f, 1.0f - Math.abs(age - 69.0f) / 5.0f) * 0.12f;
    }

    public static int duration(int phase) {
        return phase == 3 ? 160 : DURATION;
    }

    public static float fade(float age, int phase) {
        return phase == 3 ? WelveniaPrideDefeat.fade(age) : fade(age);
    }

    public static float title(float age, int phase) {
        return phase == 3 ? WelveniaPrideDefeat.title(age) : title(age);
    }

    public static float flash(float age, int phase) {
        return phase == 3 ? WelveniaPrideDefeat.flash(age) : flash(age);
    }

    public static double flight(float age) {
        // Rises to 5.5 between ages 12 and 40, holds, then falls back to 0 between 54 and 68.
        return 5.5 * ease((age - 12.0f) / 28.0f) * (1.0f - ease((age - 54.0f) / 14.0f));
    }

    public static final class SkipHold {
        /**
         * One bit per held key index; Java masks the shift count, so only indices 0 to 31 are
         * distinct.
         */
        private int keys;
        private int ticks;

        public void press(int index) {
            keys |= 1 << index;
        }

        public void release(int index) {
            keys &= ~(1 << index);
            // The counter resets only when every key is up, so switching keys while one is still
            // held keeps the progress.
            if (keys == 0) ticks = 0;
        }

        public boolean tick() {
            if (keys == 0) return false;
            ticks++;
            // Returns true from the 12th held tick onward and keeps returning true after that.
            return ticks >= 12;
        }

        public int ticks() {
            return ticks;
        }
    }

    private WelveniaPrideStory() {
    }
}
