// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundStopSoundPacket (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/** Stops a client's sounds: the named one (all when null) in the source (all when null). */
public record ClientboundStopSoundPacket(Identifier name, SoundSource source) implements Packet<ClientGamePacketListener> {
    public Identifier getName() {
        return name;
    }

    public SoundSource getSource() {
        return source;
    }
}
