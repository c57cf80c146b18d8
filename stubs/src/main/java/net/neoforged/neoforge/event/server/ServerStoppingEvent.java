// Stand-in for the host's net.neoforged.neoforge.event.server.ServerStoppingEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted on the game bus when the server begins to stop. */
public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
