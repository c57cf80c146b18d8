// Stand-in for the host's net.minecraft.client.player.RemotePlayer (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;

/** Another player in the client's level. */
public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }
}
