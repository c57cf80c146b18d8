/*
 * Registers the Nerakh story payloads under protocol version "1". Scene goes from server to client
 * and carries the boss id and UUID, story serial, scene kind, elapsed ticks and the boss's origin
 * and yaw. Skip goes from client to server with the boss id, UUID and serial. send builds a Scene
 * from the boss's current story state; stop sends the same but with kind 0 and elapsed 0, which
 * the client reads as the end. The same 48-block range limits skip votes, sets which players count
 * as locked, and decides which players are shielded from damage.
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
public final class WelveniaNerakhStoryNetwork {
    private WelveniaNerakhStoryNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(Scene.TYPE, Scene.CODEC);
        registrar.playToServer(Skip.TYPE, Skip.CODEC, (packet, context) -> {
            // A vote needs a server player, an entity with that id that is a Nerakh with the same
            // UUID, and a player within 48 blocks of it.
            if (!(context.player() instanceof ServerPlayer player)
                    || !(player.level().getEntity(packet.bossId) instanceof WelveniaNerakhEntity nerakh)
                    || !nerakh.getUUID().equals(packet.bossUuid)
                    || nerakh.distanceToSqr(player) > 48.0 * 48.0) return;
            // The serial goes with the vote, so the boss can tell which story run the vote is for.
            nerakh.voteToSkipStory(player, packet.serial);
        });
    }

    /**
     * The field order has to match the codec below, which writes and reads in the same order;
     * changing one means changing the other.
     */
    public record Scene(int bossId, UUID bossUuid, int serial, int kind, int elapsed,
                        double x, double y, double z, float yaw) implements CustomPacketPayload {
        public static final Type<Scene> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("welvenia", "nerakh_story"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Scene> CODEC = StreamCodec.of(
                (buffer, packet) -> {
                    buffer.writeVarInt(packet.bossId);
                    buffer.writeUUID(packet.bossUuid);
                    buffer.writeVarInt(packet.serial);
                    buffer.writeVarInt(packet.kind);
                    buffer.writeVarInt(packet.elapsed);
                    buffer.writeDouble(packet.x);
                    buffer.writeDouble(packet.y);
                    buffer.writeDouble(packet.z);
                    buffer.writeFloat(packet.yaw);
                },
                buffer -> new Scene(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt(),
                        buffer.readVarInt(), buffer.readVarInt(), buffer.readDouble(),
                        buffer.readDouble(), buffer.readDouble(), buffer.readFloat()));

        @Override
        public Type<Scene> type() {
            return TYPE;
        }
    }

    public record Skip(int bossId, UUID bossUuid, int serial) implements CustomPacketPayload {
        public static final Type<Skip> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("welvenia", "nerakh_story_skip"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Skip> CODEC = StreamCodec.of(
                (buffer, packet) -> {
                    buffer.writeVarInt(packet.bossId);
                    buffer.writeUUID(packet.bossUuid);
                    buffer.writeVarInt(packet.serial);
                },
                buffer -> new Skip(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt()));

        @Override
        public Type<Skip> type() {
            return TYPE;
        }
    }

    public static void send(WelveniaNerakhEntity nerakh, ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new Scene(nerakh.getId(), nerakh.getUUID(),
                nerakh.getStorySerial(), nerakh.getStoryScene(), nerakh.getStoryTick(),
                nerakh.getX(), nerakh.getY(), nerakh.getZ(), nerakh.getYRot()));
    }

    public static void stop(WelveniaNerakhEntity nerakh, ServerPlayer player) {
        // Kind 0 with elapsed 0 is the stop signal; the position and yaw are filled in but the
        // client ignores them for this kind.
        PacketDistributor.sendToPlayer(player, new Scene(nerakh.getId(), nerakh.getUUID(),
                nerakh.getStorySerial(), 0, 0,
                nerakh.getX(), nerakh.getY(), nerakh.getZ(), nerakh.getYRot()));
    }

    /**
     * Searches a box that reaches 48 blocks out in each direction, so a boss near a corner can be
     * farther than 48 blocks away and still count.
     */
    public static boolean playerLocked(ServerPlayer player) {
        return !player.level().getEntitiesOfClass(WelveniaNerakhEntity.class,
                player.getBoundingBox().inflate(48.0),
                nerakh -> nerakh.isStoryParticipant(player)).isEmpty();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectViewer(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && playerLocked(player)) {
            event.setCanceled(true);
        }
    }
}
