// Stand-in for the host's net.neoforged.neoforge.event.server.ServerStartedEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.event.server;

public class ServerStartedEvent {
}
