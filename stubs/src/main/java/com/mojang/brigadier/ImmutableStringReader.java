// Stand-in for the host's com.mojang.brigadier.ImmutableStringReader (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();

    default String getRemaining() {
        return getString().substring(getCursor());
    }

    default boolean canRead() {
        return getCursor() < getString().length();
    }

    default char peek() {
        return getString().charAt(getCursor());
    }
}
