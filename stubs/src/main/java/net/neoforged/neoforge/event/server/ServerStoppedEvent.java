// Stand-in for the host's net.neoforged.neoforge.event.server.ServerStoppedEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.event.server;

public class ServerStoppedEvent {
}
