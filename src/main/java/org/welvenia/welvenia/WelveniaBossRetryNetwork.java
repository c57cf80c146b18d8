/*
 * Registers the two payloads of the retry prompt under protocol version "1". View goes from server
 * to client to show or hide a prompt. Answer comes back with the player's choice and is handed to
 * WelveniaBossRetry.answer when the sender is a server player.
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
public final class WelveniaBossRetryNetwork {
    private WelveniaBossRetryNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(View.TYPE, View.CODEC);
        // Answers whose context holds no server player are dropped.
        registrar.playToServer(Answer.TYPE, Answer.CODEC, (Answer payload, IPayloadContext context) -> {
            if (context.player() instanceof ServerPlayer player) {
                WelveniaBossRetry.answer(player, payload.ticket(), payload.accept());
            }
        });
    }

    /**
     * joining tells the client that the encounter is still in progress, and the ticket is the one
     * the client returns in Answer.
     */
    public record View(UUID ticket, boolean show, String nameKey, boolean dungeon,
                       boolean joining, String dimension) implements CustomPacketPayload {
        public static final Type<View> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
                "welvenia", "boss_retry_view"));

        /**
         * Fields are written and read in the same order. Both strings are limited to 128
         * characters, and a longer one fails to encode or decode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = StreamCodec.of((
                buffer, value) -> {
            buffer.writeUUID(value.ticket);
            buffer.writeBoolean(value.show);
            buffer.writeUtf(value.nameKey, 128);
            buffer.writeBoolean(value.dungeon);
            buffer.writeBoolean(value.joining);
            buffer.writeUtf(value.dimension, 128);
        }, buffer -> new View(buffer.readUUID(), buffer.readBoolean(),
                buffer.readUtf(128), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readUtf(128)));

        @Override
        public Type<View> type() {
            return TYPE;
        }
    }

    public record Answer(UUID ticket, boolean accept) implements CustomPacketPayload {
        public static final Type<Answer> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
                "welvenia", "boss_retry_answer"));

        /**
         * Encodes the ticket and then the choice, the order that the reader expects.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Answer> CODEC = StreamCodec.of((
                buffer, value) -> {
            buffer.writeUUID(value.ticket);
            buffer.writeBoolean(value.accept);
        }, buffer -> new Answer(buffer.readUUID(), buffer.readBoolean()));

        @Override
        public Type<Answer> type() {
            return TYPE;
        }
    }
}
