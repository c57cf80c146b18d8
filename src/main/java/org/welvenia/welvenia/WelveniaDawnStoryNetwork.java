/*
 * Registers two payloads under protocol version "1". Prompt goes from server to client carrying an
 * offer ticket. Answer comes back with that ticket and the player's choice, and its handler
 * forwards both to WelveniaDawnStory.answer.
 */
package org.welvenia.welvenia;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaDawnStoryNetwork {
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(Prompt.TYPE, Prompt.CODEC);
        // Client answers go straight to WelveniaDawnStory.answer. That method checks the ticket
        // and all conditions, so a forged or stale packet only gets an expiry notice.
        registrar.playToServer(Answer.TYPE, Answer.CODEC, (Answer answer, IPayloadContext context) -> {
            if (context.player() instanceof ServerPlayer player) WelveniaDawnStory.answer(player, answer.ticket(), answer.enter());
        });
    }

    /**
     * The ticket is the Offer id from WelveniaDawnStory.offer, and the codec writes only that
     * UUID.
     */
    public record Prompt(UUID ticket) implements CustomPacketPayload {
        public static final Type<Prompt> TYPE = new Type<>(Identifier.fromNamespaceAndPath("welvenia", "dawn_crossing_prompt"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Prompt> CODEC = StreamCodec.of(
                (buf, packet) -> buf.writeUUID(packet.ticket), buf -> new Prompt(buf.readUUID()));
        @Override public Type<Prompt> type() { return TYPE; }
    }

    /**
     * enter is true when the player accepts. The codec writes the UUID and then the boolean, and
     * reads them back in the same order, so both sides must keep that order.
     */
    public record Answer(UUID ticket, boolean enter) implements CustomPacketPayload {
        public static final Type<Answer> TYPE = new Type<>(Identifier.fromNamespaceAndPath("welvenia", "dawn_crossing_answer"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Answer> CODEC = StreamCodec.of(
                (buf, packet) -> { buf.writeUUID(packet.ticket); buf.writeBoolean(packet.enter); },
                buf -> new Answer(buf.readUUID(), buf.readBoolean()));
        @Override public Type<Answer> type() { return TYPE; }
    }

    private WelveniaDawnStoryNetwork() {}
}
