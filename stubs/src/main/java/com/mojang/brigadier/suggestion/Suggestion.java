// Stand-in for the host's com.mojang.brigadier.suggestion.Suggestion (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange range, String text) {
    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }
}
