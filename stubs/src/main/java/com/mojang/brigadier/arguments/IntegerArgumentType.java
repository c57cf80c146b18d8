// Stand-in for the host's com.mojang.brigadier.arguments.IntegerArgumentType (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.brigadier.arguments;

public class IntegerArgumentType {
}
