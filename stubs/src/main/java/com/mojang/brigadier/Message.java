// Stand-in for the host's com.mojang.brigadier.Message (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
