/*
 * Computes screen rectangles for the profession panel. panel centres a box of at most 660×390 with
 * a 12 px margin. Panel derives the list, detail and confirm areas from it, placing them side by
 * side when width is at least 430 and stacking them otherwise.
 */
package org.welvenia.welvenia;

/** Profession panel geometry. */
final class WelveniaProfessionLayout {
    record Rect(int x, int y, int w, int h) {
        boolean contains(double px, double py) {
            // Half-open bounds, so a point on the right or bottom edge is outside.
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    record Panel(int x, int y, int width, int height) {
        boolean compact() { return width < 228 || height < 210; }
        boolean split() { return width >= 430; }
        int listWidth() { return split() ? Math.min(166, width / 3) : width - 32; }
        int rows() {
            // For example, height 390 gives (390-105)/35 = 8, capped to 7. The result is at least
            // 1, and a stacked layout shows a single row.
            return split() ? Math.max(1, Math.min(7, (height - 105) / 35)) : 1;
        }
        Rect list() { return new Rect(x + 16, y + 58, listWidth(), height - 105); }
        Rect detail() {
            // With width 660, the list is 166 wide, so the detail area starts at x+196 and is 448
            // wide, leaving a 16 px right margin.
            return split()
                    ? new Rect(x + listWidth() + 30, y + 58, width - listWidth() - 46, height - 105)
                    : new Rect(x + 16, y + 99, width - 32, height - 146);
        }
        Rect confirm() {
            int w = Math.min(350, width - 24);
            int h = Math.min(162, height - 24);
            return new Rect(x + (width - w) / 2, y + (height - h) / 2, w, h);
        }
        int footer() { return y + height - 37; }
    }

    static Panel panel(int screenWidth, int screenHeight) {
        // Math.max keeps the size at 0 instead of negative on screens narrower or shorter than 24
        // px.
        int w = Math.min(660, Math.max(0, screenWidth - 24));
        int h = Math.min(390, Math.max(0, screenHeight - 24));
        return new Panel((screenWidth - w) / 2, (screenHeight - h) / 2, w, h);
    }

    private WelveniaProfessionLayout() {}
}
