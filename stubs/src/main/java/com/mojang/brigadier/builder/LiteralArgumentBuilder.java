// Stand-in for the host's com.mojang.brigadier.builder.LiteralArgumentBuilder (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder {
}
