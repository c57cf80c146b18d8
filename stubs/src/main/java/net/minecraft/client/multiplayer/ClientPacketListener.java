// Stand-in for the host's net.minecraft.client.multiplayer.ClientPacketListener (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;

/** The client's side of its connection to the server; one per joined world. */
public class ClientPacketListener {
    private ClientLevel level;
    private RegistryAccess registryAccess = RegistryAccess.EMPTY;

    public ClientLevel getLevel() {
        return level;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
    }

    /** The registries the server sent at login (in single player, the server's own). */
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public void setRegistryAccess(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }
}
