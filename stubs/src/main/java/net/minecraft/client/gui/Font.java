// Stand-in for the host's net.minecraft.client.gui.Font (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Measures text with fixed advances: 6 px for a narrow (Latin) glyph, 9 px for a wide one
 * (Hangul, CJK, full-width), 9 px line height. Nothing is rasterised.
 */
public class Font {
    public static final int NARROW_ADVANCE = 6;
    public static final int WIDE_ADVANCE = 9;
    public final int lineHeight = 9;

    public static int advance(int codePoint) {
        if (codePoint == '\n' || Character.getType(codePoint) == Character.NON_SPACING_MARK) return 0;
        boolean wide = codePoint >= 0x1100 && (codePoint <= 0x115F || codePoint >= 0x2E80 && codePoint <= 0xA4CF
                || codePoint >= 0xAC00 && codePoint <= 0xD7A3 || codePoint >= 0xF900 && codePoint <= 0xFAFF
                || codePoint >= 0xFF00 && codePoint <= 0xFF60 || codePoint >= 0xFFE0 && codePoint <= 0xFFE6
                || codePoint >= 0x1F300);
        return wide ? WIDE_ADVANCE : NARROW_ADVANCE;
    }

    /** The plain characters of a sequence, in order. */
    public static String plain(FormattedCharSequence sequence) {
        StringBuilder builder = new StringBuilder();
        sequence.accept((index, style, codePoint) -> {
            builder.appendCodePoint(codePoint);
            return true;
        });
        return builder.toString();
    }

    public int width(String text) {
        if (text == null) return 0;
        return text.codePoints().map(Font::advance).sum();
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** The longest start of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int used = 0;
        int end = 0;
        while (end < text.length()) {
            int codePoint = text.codePointAt(end);
            used += advance(codePoint);
            if (used > maxWidth) break;
            end += Character.charCount(codePoint);
        }
        return text.substring(0, end);
    }

    /** Word-wraps text into lines no wider than maxWidth; a word longer than a line is cut. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            for (String line : wrap(paragraph, Math.max(1, maxWidth))) {
                lines.add(FormattedCharSequence.forward(line, Style.EMPTY));
            }
        }
        return lines;
    }

    private List<String> wrap(String paragraph, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String rest = paragraph;
        while (width(rest) > maxWidth) {
            String fits = plainSubstrByWidth(rest, maxWidth);
            if (fits.isEmpty()) fits = rest.substring(0, Character.charCount(rest.codePointAt(0)));
            int space = fits.length() < rest.length() && rest.charAt(fits.length()) == ' ' ? fits.length() : fits.lastIndexOf(' ');
            int cut = space > 0 ? space : fits.length();
            lines.add(rest.substring(0, cut));
            rest = rest.substring(cut).stripLeading();
        }
        lines.add(rest);
        return lines;
    }
}
