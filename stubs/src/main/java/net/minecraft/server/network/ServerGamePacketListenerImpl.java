// Stand-in for the host's net.minecraft.server.network.ServerGamePacketListenerImpl (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection. Packets sent to the player are kept in {@link #sentPackets()}. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    /** Every packet sent to this player, oldest first. */
    public List<Packet<?>> sentPackets() {
        return sent;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
