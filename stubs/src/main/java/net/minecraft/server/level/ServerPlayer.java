// Stand-in for the host's net.minecraft.server.level.ServerPlayer (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.server.level;

public class ServerPlayer {
}
