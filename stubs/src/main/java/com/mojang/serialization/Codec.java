// Stand-in for the host's com.mojang.serialization.Codec (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.serialization;

public interface Codec {
}
