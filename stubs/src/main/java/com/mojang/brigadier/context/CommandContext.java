// Stand-in for the host's com.mojang.brigadier.context.CommandContext (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.brigadier.context;

public class CommandContext {
}
