// Stand-in for the host's net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.client.network.event;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Posted on the mod bus (client) so mods give their client-bound payloads a client handler. */
public class RegisterClientPayloadHandlersEvent extends Event implements IModBusEvent {
    public RegisterClientPayloadHandlersEvent() {
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        NetworkRegistry.registerClientHandler(type, handler);
    }
}
