package org.welvenia.welvenia;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Drawing pieces shared by the combat HUD layers (vitals, skill slots and the weapon meters).
 * Colors are ARGB; the plate's body is slightly see-through so the world shows behind it.
 */
final class WelveniaCombatHud {
    private static final String ELLIPSIS = "…";

    private WelveniaCombatHud() {
    }

    /** Drawn for a living player in a world; a spectator has no combat HUD. */
    static boolean visible(Minecraft minecraft) {
        return minecraft.player != null && minecraft.level != null && !minecraft.player.isSpectator();
    }

    /** Dark panel outlined in the given color, with a darker line under the top edge. */
    static void plate(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int color) {
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.fill(x, y, x + width, y + height, 0xD8131B1B);
        graphics.outline(x, y, width, height, color);
        if (width > 2 && height > 3) {
            graphics.fill(x + 1, y + 1, x + width - 1, y + 2, 0xFF0C1213);
        }
    }

    /**
     * The text cut to fit width, ending in an ellipsis when anything was cut. Nothing fits in a
     * width of 0 or less.
     */
    static String fit(Font font, String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        int room = width - font.width(ELLIPSIS);
        return room <= 0 ? "" : font.plainSubstrByWidth(text, room) + ELLIPSIS;
    }

    /** A 5 by 5 diamond whose top corner is at (x + 2, y). */
    static void glyph(GuiGraphicsExtractor graphics, int x, int y, int color) {
        for (int row = 0; row < 5; row++) {
            int half = 2 - Math.abs(row - 2);
            graphics.fill(x + 2 - half, y + row, x + 3 + half, y + row + 1, color);
        }
    }

    /** A bar 3 pixels high, filled to ratio (clamped to 0..1). */
    static void gauge(GuiGraphicsExtractor graphics, int x, int y, int width, float ratio, int color) {
        WelveniaPixelUi.gauge(graphics, x, y, width, 3, ratio, color);
    }

    /** The key's label, fitted to width and centred in it. */
    static void key(GuiGraphicsExtractor graphics, Font font, KeyMapping mapping, int x, int y, int width, int color) {
        String label = fit(font, key(mapping).getString(), width);
        graphics.text(font, label, x + (width - font.width(label)) / 2, y, color, false);
    }

    /** The name of the key the mapping is bound to now, as the controls screen shows it. */
    static Component key(KeyMapping mapping) {
        return mapping.getTranslatedKeyMessage();
    }
}
