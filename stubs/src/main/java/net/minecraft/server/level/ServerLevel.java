// Stand-in for the host's net.minecraft.server.level.ServerLevel (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.server.level;

public class ServerLevel {
}
