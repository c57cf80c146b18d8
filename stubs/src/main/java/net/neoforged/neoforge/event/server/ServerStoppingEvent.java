// Stand-in for the host's net.neoforged.neoforge.event.server.ServerStoppingEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.event.server;

public class ServerStoppingEvent {
}
