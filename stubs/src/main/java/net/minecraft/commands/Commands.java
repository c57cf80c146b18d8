// Stand-in for the host's net.minecraft.commands.Commands (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.commands;

public class Commands {
}
