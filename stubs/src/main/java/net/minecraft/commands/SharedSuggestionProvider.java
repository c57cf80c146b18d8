// Stand-in for the host's net.minecraft.commands.SharedSuggestionProvider (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.commands;

public interface SharedSuggestionProvider {
}
