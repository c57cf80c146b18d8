/*
 * Registers the two wrath story payloads and holds the server-side helpers that use them. Scene
 * goes from server to client and Skip from client to server. send and stop build a Scene from a
 * boss's current story state, with stop sending kind 0. The Skip handler checks the entity id,
 * UUID and a 48-block range before recording the vote. While a player is a story participant of a
 * nearby boss, protectViewer cancels incoming damage except damage that bypasses invulnerability.
 */
package org.welvenia.welvenia;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaWrathStoryNetwork {
    private WelveniaWrathStoryNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        // Only the codec is registered here; the client's handler comes from
        // WelveniaWrathStoryClient.registerPayloads.
        registrar.playToClient(Scene.TYPE, Scene.CODEC);
        registrar.playToServer(Skip.TYPE, Skip.CODEC, (payload, context) -> {
            // Votes count only for the boss with this id and UUID, and only within 48 blocks of
            // the sender.
            if (context.player() instanceof ServerPlayer player
                    && player.level().getEntity(payload.bossId) instanceof WelveniaWrathEntity boss
                    && boss.getUUID().equals(payload.bossUuid)
                    && boss.distanceToSqr(player) <= 48.0 * 48.0) {
                boss.voteToSkipStory(player, payload.serial);
            }
        });
    }

    public static void send(WelveniaWrathEntity boss, ServerPlayer player) {
        // Carries the boss's current story tick as elapsed, so a client that starts late begins at
        // that point.
        PacketDistributor.sendToPlayer(player, new Scene(
                boss.getId(), boss.getUUID(), boss.getStorySerial(), boss.getStoryScene(),
                boss.getStoryTick(), boss.getX(), boss.getY(), boss.getZ(), boss.getYRot()
        ));
    }

    public static void stop(WelveniaWrathEntity boss, ServerPlayer player) {
        // Kind 0 with the current serial ends the matching playback on the client.
        PacketDistributor.sendToPlayer(player, new Scene(
                boss.getId(), boss.getUUID(), boss.getStorySerial(), 0,
                0, boss.getX(), boss.getY(), boss.getZ(), boss.getYRot()
        ));
    }

    public static boolean playerLocked(ServerPlayer player) {
        // The search box is the player's bounds grown by 48 blocks on every side; any boss listing
        // the player as a participant locks them.
        return !player.level().getEntitiesOfClass(WelveniaWrathEntity.class,
                player.getBoundingBox().inflate(48.0),
                boss -> boss.isStoryParticipant(player)).isEmpty();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectViewer(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && playerLocked(player)) {
            event.setCanceled(true);
        }
    }

    public record Scene(int bossId, UUID bossUuid, int serial, int kind,
                        int elapsed, double x, double y, double z, float yaw)
            implements CustomPacketPayload {
        public static final Type<Scene> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("welvenia", "wrath_story"));
        /**
         * The writer and reader must keep the same field order; ids, serial, kind and elapsed are
         * varints.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Scene> CODEC =
                StreamCodec.of((buffer, payload) -> {
                    buffer.writeVarInt(payload.bossId);
                    buffer.writeUUID(payload.bossUuid);
                    buffer.writeVarInt(payload.serial);
                    buffer.writeVarInt(payload.kind);
                    buffer.writeVarInt(payload.elapsed);
                    buffer.writeDouble(payload.x);
                    buffer.writeDouble(payload.y);
                    buffer.writeDouble(payload.z);
                    buffer.writeFloat(payload.yaw);
                }, buffer -> new Scene(buffer.readVarInt(), buffer.readUUID(),
                        buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                        buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                        buffer.readFloat()));

        @Override
        public Type<Scene> type() {
            return TYPE;
        }
    }

    /**
     * A client's skip vote, naming the boss by id and UUID and the scene by serial.
     */
    public record Skip(int bossId, UUID bossUuid, int serial)
            implements CustomPacketPayload {
        public static final Type<Skip> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("welvenia", "wrath_story_skip"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Skip> CODEC =
                StreamCodec.of((buffer, payload) -> {
                    buffer.writeVarInt(payload.bossId);
                    buffer.writeUUID(payload.bossUuid);
                    buffer.writeVarInt(payload.serial);
                }, buffer -> new Skip(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt()));

        @Override
        public Type<Skip> type() {
            return TYPE;
        }
    }

}
