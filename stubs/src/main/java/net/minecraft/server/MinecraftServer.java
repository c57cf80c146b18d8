// Stand-in for the host's net.minecraft.server.MinecraftServer (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.server;

public class MinecraftServer {
}
