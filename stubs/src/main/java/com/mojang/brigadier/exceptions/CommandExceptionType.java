// Stand-in for the host's com.mojang.brigadier.exceptions.CommandExceptionType (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
