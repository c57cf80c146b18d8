/*
 * Moves points onto a shrinking spiral over time. Before ALIGN, point eases each input position
 * out to the OUTER circle at its own angle. Later it spins that angle by index-scaled turns while
 * the radius eases toward INNER until LOCK. trailing selects index ranges by the same tick
 * constants.
 */
package org.welvenia.welvenia;

final class WelveniaVaelithSpiral {
    static final int ALIGN = 20;
    static final int LOCK = 104;
    static final int DASH_FIRST = LOCK + 19;
    static final int DASH_LAST = LOCK + 26;
    static final int END = LOCK + 54;

    static final double OUTER = 7.8;
    static final double INNER = 3.1;
    static final double TURNS = 1.8;
    static final double MOVE_LIMIT = 1.05;
    static final double DASH_STEP = 1.2;
    static final double DASH_WIDTH = 0.9;
    static final double DASH_LENGTH = DASH_STEP * 8.0;

    record Point(double x, double z) {
    }

    private WelveniaVaelithSpiral() {
    }

    static double ease(double value) {
        double t = Math.max(0.0, Math.min(1.0, value));
        return t * t * (3.0 - 2.0 * t);
    }

    static double progress(double time) {
        // Ticks 20 to 104 map to 0 to 1, e.g. 62 gives 0.5, so radius there is 7.8 - 4.7 * 0.5 =
        // 5.45.
        return Math.max(0.0, Math.min(1.0, (time - ALIGN) / (LOCK - ALIGN)));
    }

    static double radius(double time) {
        return OUTER + (INNER - OUTER) * ease(progress(time));
    }

    static Point point(double time, double x, double z, int index) {
        double phase = Math.atan2(z, x);
        if (time < ALIGN) {
            double ease = ease(time / ALIGN);
            // At time ALIGN the ease reaches 1, matching the other branch at progress 0, so the
            // path has no jump.
            return new Point(x + (Math.cos(phase) * OUTER - x) * ease, z + (Math.sin(phase) * OUTER - z) * ease);
        }
        // Each index spins index * 1.8 turns by LOCK, so index 0 keeps its starting angle.
        phase += index * TURNS * Math.PI * 2.0 * progress(time);
        double radius = radius(time);
        return new Point(Math.cos(phase) * radius, Math.sin(phase) * radius);
    }

    static boolean trailing(int index) {
        // True for 3 to 104 and for 123 to 130 inclusive.
        return index >= 3 && index <= LOCK || index >= DASH_FIRST && index <= DASH_LAST;
    }
}
