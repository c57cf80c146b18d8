// Stand-in for the host's net.neoforged.neoforge.network.registration.PayloadRegistrar (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Registers the mod's play payloads under one network version. A client-bound payload
 * registered here without a handler gets its handler from RegisterClientPayloadHandlersEvent.
 */
public class PayloadRegistrar {
    private final String version;
    private boolean optional;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public String version() {
        return version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader) {
        NetworkRegistry.register(type, reader, null, NetworkRegistry.Direction.TO_CLIENT);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, reader, handler, NetworkRegistry.Direction.TO_SERVER);
        return this;
    }

    /** Registers the payload both ways; the server side uses this handler. */
    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> serverHandler) {
        NetworkRegistry.register(type, reader, null, NetworkRegistry.Direction.TO_CLIENT);
        NetworkRegistry.register(type, reader, serverHandler, NetworkRegistry.Direction.TO_SERVER);
        return this;
    }

    /** A registrar for another network version. */
    public PayloadRegistrar versioned(String version) {
        PayloadRegistrar other = new PayloadRegistrar(version);
        other.optional = optional;
        return other;
    }

    /** A registrar whose payloads the other side need not know. */
    public PayloadRegistrar optional() {
        PayloadRegistrar other = new PayloadRegistrar(version);
        other.optional = true;
        return other;
    }

    public boolean isOptional() {
        return optional;
    }
}
