// Stand-in for the host's net.neoforged.neoforge.client.network.ClientPacketDistributor (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Sends payloads from the client to the server. */
public final class ClientPacketDistributor {
    private ClientPacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(payload);
        for (CustomPacketPayload other : payloads) {
            NetworkRegistry.sendToServer(other);
        }
    }
}
