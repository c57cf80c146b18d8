// Stand-in for the host's net.minecraft.network.chat.ComponentContents (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network.chat;

import java.util.Optional;

/** What a component says by itself (before its style and siblings). */
public interface ComponentContents {
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return Optional.empty();
    }

    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return Optional.empty();
    }
}
