/*
 * Computes pixel positions for a paged journal screen from its size, the width of its controls and
 * the glyph height: the header divider, body rows, footer, and how many rows fit on each page.
 */
package org.welvenia.welvenia;

final class WelveniaJournalLayout {
    static final int INLINE_NAV = 204;

    final boolean stacked;
    final int divider;
    final int bodyTop;
    final int footerTop;
    final int count;
    final int line;
    final int glyph;

    WelveniaJournalLayout(int width, int height, int controls, int glyph) {
        this.glyph = Math.max(1, glyph);
        this.line = Math.max(12, this.glyph + 3);
        this.stacked = width < 356 || controls > width - INLINE_NAV - 24 - 2;
        this.divider = this.stacked ? 49 : 27;
        this.bodyTop = this.divider + 10;
        this.footerTop = height - 42;
        this.count = Math.max(1, 1 + Math.floorDiv(this.footerTop - 6 - 3 - this.bodyTop - this.glyph, this.line));
    }

    int pages(int total) {
        return Math.max(1, (total + this.count - 1) / this.count);
    }

    int y(int row) {
        return this.bodyTop + this.line * row;
    }

    int cardTop() {
        return this.bodyTop - 4;
    }

    int cardBottom(int first, int total, int limit) {
        int start = Math.min(first, limit);
        int end = Math.min(Math.min(first + this.count, total), limit);
        int visible = end - start;
        return visible <= 0 ? 0 : y(visible - 1) + this.glyph + 3;
    }
}
