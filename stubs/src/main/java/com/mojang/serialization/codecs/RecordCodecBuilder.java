// Stand-in for the host's com.mojang.serialization.codecs.RecordCodecBuilder (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}
