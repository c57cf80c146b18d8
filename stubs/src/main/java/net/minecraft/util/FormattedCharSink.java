// Stand-in for the host's net.minecraft.util.FormattedCharSink (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Receives styled text one code point at a time; returning false stops the walk. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, Style style, int codePoint);
}
