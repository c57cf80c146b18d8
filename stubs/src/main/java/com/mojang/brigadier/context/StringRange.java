// Stand-in for the host's com.mojang.brigadier.context.StringRange (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.brigadier.context;

public record StringRange(int start, int end) {
    public static StringRange at(int pos) {
        return new StringRange(pos, pos);
    }

    public static StringRange between(int start, int end) {
        return new StringRange(start, end);
    }

    public String get(String string) {
        return string.substring(start, end);
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
