/*
 * Static helpers that paint flat pixel-style widgets (framed panel, recessed inset, button,
 * progress gauge and a diamond seal) by layering fills and outlines on a GuiGraphicsExtractor.
 * Each drawing method returns at once when its box has no area. Frame, inset, button and gauge add
 * their finer layers only when the box is large enough to hold them, so small boxes fall back to
 * plain fills. All colours are opaque ARGB constants shared by the methods.
 */
package org.welvenia.welvenia;

import net.minecraft.client.gui.GuiGraphicsExtractor;

final class WelveniaPixelUi {
    static final int PANEL = 0xFF202725;
    static final int DEEP = 0xFF131B1B;
    static final int STONE = 0xFF44514D;
    static final int EDGE = 0xFF738078;
    static final int GOLD = 0xFFD8B77B;
    static final int TEXT = 0xFFEEEAE0;
    static final int MUTED = 0xFFACBAB1;
    static final int JADE = 0xFF86C5AD;
    static final int PAPER = 0xFFF2EBDD;

    private static final int INK = 0xFF0C1213;
    private static final int BRASS = 0xFF947B50;

    private WelveniaPixelUi() {
    }

    /**
     * Draws up to three layers: a panel fill with a dark outline, an inner stone outline from 8x8
     * upward, and brass corner brackets from 28x18 upward.
     */
    static void frame(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.fill(x, y, x + width, y + height, PANEL);
        graphics.outline(x, y, width, height, INK);
        if (width < 8 || height < 8) {
            return;
        }
        graphics.outline(x + 1, y + 1, width - 2, height - 2, STONE);
        if (width < 28 || height < 18) {
            return;
        }
        // Bracket length is width/18 clamped to 5..16: width 90 gives 5, width 180 gives 10, width
        // 400 gives 16.
        int sill = Math.min(16, Math.max(5, width / 18));
        // Pass 0 draws the left brackets and pass 1 mirrors them on the right; each corner gets a
        // horizontal bar sill pixels long and a vertical tick 4 pixels tall.
        for (int side = 0; side < 2; side++) {
            int horizontalX = side == 0 ? x + 2 : x + width - 2 - sill;
            // On the right the tick sits at x+width-3, the last column inside both outlines.
            int verticalX = side == 0 ? x + 2 : x + width - 3;
            graphics.fill(horizontalX, y + 2, horizontalX + sill, y + 3, BRASS);
            graphics.fill(verticalX, y + 2, verticalX + 1, y + 6, BRASS);
            graphics.fill(horizontalX, y + height - 3, horizontalX + sill, y + height - 2, BRASS);
            graphics.fill(verticalX, y + height - 6, verticalX + 1, y + height - 2, BRASS);
        }
    }

    static void inset(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.fill(x, y, x + width, y + height, DEEP);
        graphics.fill(x, y, x + width, y + 1, STONE);
        // The darker bottom edge is added only from height 7 upward.
        if (height >= 7) {
            graphics.fill(x, y + height - 1, x + width, y + height, 0xFF2D3935);
        }
    }

    static void button(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean selected, boolean enabled, boolean hovered) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // A disabled state overrides both selection and hover, and selection picks its own hover
        // shade.
        int fill = !enabled ? 0xFF222928 : selected ? (hovered ? 0xFF455241 : 0xFF36453A) : hovered ? 0xFF384842 : 0xFF2B3532;
        int border = !enabled ? 0xFF37403D : selected ? GOLD : hovered ? JADE : 0xFF58625A;
        graphics.fill(x, y, x + width, y + height, fill);
        if (width < 4 || height < 4) {
            return;
        }
        graphics.outline(x, y, width, height, border);
        // The gold marker strip needs an enabled, selected button of at least 10x8 so it stays
        // clear of the outline.
        if (enabled && selected && width >= 10 && height >= 8) {
            graphics.fill(x + 2, y + 3, x + 3, y + height - 3, GOLD);
        }
    }

    static void gauge(GuiGraphicsExtractor graphics, int x, int y, int width, int height, float fraction, int color) {
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.fill(x, y, x + width, y + height, INK);
        // The fraction is clamped to 0..1 before rounding: width 50 at 0.33 gives 16.5, which
        // rounds to 17, and NaN rounds to 0, which draws only the dark track.
        int filled = Math.round(width * Math.max(0.0F, Math.min(1.0F, fraction)));
        if (filled == 0) {
            return;
        }
        graphics.fill(x, y, x + filled, y + height, color);
        if (height >= 3) {
            // Highlights the top row by adding 22 to each RGB channel, capped at 255, with alpha
            // kept; JADE 0xFF86C5AD becomes 0xFF9CDBC3.
            graphics.fill(x, y, x + filled, y + 1, color & 0xFF000000 | Math.min(255, (color >>> 16 & 255) + 22) << 16
                | Math.min(255, (color >>> 8 & 255) + 22) << 8
                | Math.min(255, (color & 255) + 22));
        }
    }

    /**
     * Traces a 13x13 diamond outline, with offset rising from 0 to 6 and back, then draws a cross
     * through its centre.
     */
    static void seal(GuiGraphicsExtractor graphics, int x, int y, int color) {
        for (int row = 0; row < 13; row++) {
            int offset = 6 - Math.abs(row - 6);
            graphics.fill(x + 6 - offset, y + row, x + 7 - offset, y + row + 1, color);
            // At rows 0 and 12 the offset is 0, so the two sides meet at one pixel, which is drawn
            // only once.
            if (offset != 0) {
                graphics.fill(x + 6 + offset, y + row, x + 7 + offset, y + row + 1, color);
            }
        }
        graphics.fill(x + 6, y + 3, x + 7, y + 10, color);
        graphics.fill(x + 4, y + 6, x + 9, y + 7, color);
    }
}
