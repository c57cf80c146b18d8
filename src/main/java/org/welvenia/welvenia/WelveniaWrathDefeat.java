/*
 * Timing curves for a 180-tick defeat sequence driven by one local tick: cut splits it into four
 * shots, and fall, bow, vanish and glow shift and scale the tick before passing it to the story
 * easing.
 */
package org.welvenia.welvenia;

public final class WelveniaWrathDefeat {
    public static final int DURATION = 180;

    public static int cut(float local) {
        if (local < 36.0F) {
            return 0;
        }
        if (local < 84.0F) {
            return 1;
        }
        if (local < 136.0F) {
            return 2;
        }
        return 3;
    }

    public static float fall(float local) {
        // The eased input runs from 0 at tick 24 to 1 at tick 84; glow subtracts its eased value
        // from 1 so it runs the other way.
        return WelveniaWrathStory.ease((local - 24.0F) / 60.0F);
    }

    public static float bow(float local) {
        return WelveniaWrathStory.ease((local - 60.0F) / 48.0F);
    }

    public static float vanish(float local) {
        return WelveniaWrathStory.ease((local - 138.0F) / 32.0F);
    }

    public static float glow(float local) {
        return 1.0F - WelveniaWrathStory.ease((local - 62.0F) / 68.0F);
    }

    public static WelveniaWrathStory.Shot shot(float local) {
        return switch (cut(local)) {
            case 0 -> new WelveniaWrathStory.Shot(9.0, -18.0, 4.8, 4.0);
            case 1 -> new WelveniaWrathStory.Shot(12.4, 28.0, 4.8, 2.7);
            case 2 -> new WelveniaWrathStory.Shot(13.8, -24.0, 3.6, 1.7);
            default -> new WelveniaWrathStory.Shot(15.0, 12.0, 6.2, 1.5);
        };
    }

    private WelveniaWrathDefeat() {
    }
}
