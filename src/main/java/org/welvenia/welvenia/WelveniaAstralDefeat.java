/*
 * Pure functions of the defeat time t, which runs from 0 to DURATION (160). They drive a camera
 * cut index, a matching shot and four eased progress curves for falling, bowing, vanishing and the
 * glow fading out.
 */
package org.welvenia.welvenia;

public final class WelveniaAstralDefeat {
    public static final int DURATION = 160;

    public static int cut(float t) {
        // Four cuts: t below 30 gives 0, 30–67.99 gives 1, 68–111.99 gives 2, and anything from
        // 112 on gives 3.
        return t < 30 ? 0 : t < 68 ? 1 : t < 112 ? 2 : 3;
    }

    public static float fall(float t) {
        // The ease argument goes from 0 at t=24 to 1 at t=82. bow, vanish and glow follow the same
        // pattern with windows 55–97, 118–148 and 48–108.
        return WelveniaAstralStory.ease((t - 24) / 58f);
    }

    public static float bow(float t) {
        return WelveniaAstralStory.ease((t - 55) / 42f);
    }

    public static float vanish(float t) {
        return WelveniaAstralStory.ease((t - 118) / 30f);
    }

    public static float glow(float t) {
        return 1 - WelveniaAstralStory.ease((t - 48) / 60f);
    }

    /**
     * One fixed shot per cut index, so the camera jumps rather than blends at cuts 30, 68 and 112.
     */
    public static WelveniaAstralStory.Shot shot(float t) {
        return switch (cut(t)) {
            case 0 -> new WelveniaAstralStory.Shot(9.80, -18.0, 5.40, 4.40);
            case 1 -> new WelveniaAstralStory.Shot(12.40, 28.0, 6.20, 3.00);
            case 2 -> new WelveniaAstralStory.Shot(13.80, -24.0, 4.60, 1.90);
            default -> new WelveniaAstralStory.Shot(15.00, 12.0, 6.20, 1.50);
        };
    }

    private WelveniaAstralDefeat() {
    }
}
