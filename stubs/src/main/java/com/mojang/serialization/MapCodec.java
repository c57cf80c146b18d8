// Stand-in for the host's com.mojang.serialization.MapCodec (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.serialization;

public class MapCodec {
}
