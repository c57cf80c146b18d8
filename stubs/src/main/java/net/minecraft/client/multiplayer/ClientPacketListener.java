// Stand-in for the host's net.minecraft.client.multiplayer.ClientPacketListener (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.multiplayer;

/** The client's side of its connection to the server; one per joined world. */
public class ClientPacketListener {
    private ClientLevel level;

    public ClientLevel getLevel() {
        return level;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
    }
}
