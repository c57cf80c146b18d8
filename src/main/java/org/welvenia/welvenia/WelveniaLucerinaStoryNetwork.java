/*
 * Defines the two story payloads and the server side of the skip vote. Scene goes from server to
 * client with the boss's network id, UUID, story serial, scene kind, elapsed ticks, position and
 * yaw. Skip goes from client to server with the boss and serial. send() builds a Scene from the
 * boss's current story state, and stop() sends kind 0 with elapsed 0, which the client reads as an
 * end signal. Skip votes count only for a matching, non-illusion boss within 30 blocks. While a
 * nearby boss counts a player as a story participant, incoming damage to that player is cancelled.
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
public final class WelveniaLucerinaStoryNetwork {
    private WelveniaLucerinaStoryNetwork() {}

    public record Scene(
        int bossId, UUID bossUuid, int serial, int kind, int elapsed,
        double x, double y, double z, float yaw) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Scene> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("welvenia", "lucerina_story"));
        /**
         * The writer and reader must keep the same field order; ints go as varints and the
         * position as full doubles.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Scene> CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeVarInt(packet.bossId); buffer.writeUUID(packet.bossUuid);
                buffer.writeVarInt(packet.serial); buffer.writeVarInt(packet.kind);
                buffer.writeVarInt(packet.elapsed);
                buffer.writeDouble(packet.x); buffer.writeDouble(packet.y); buffer.writeDouble(packet.z);
                buffer.writeFloat(packet.yaw);
            },
            buffer -> new Scene(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt(),
                buffer.readVarInt(), buffer.readVarInt(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readFloat()));

        @Override public Type<Scene> type() { return TYPE; }
    }

    public record Skip(int bossId, UUID bossUuid, int serial) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Skip> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("welvenia", "lucerina_story_skip"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Skip> CODEC = StreamCodec.of(
            (buffer, packet) -> { buffer.writeVarInt(packet.bossId); buffer.writeUUID(packet.bossUuid); buffer.writeVarInt(packet.serial); },
            buffer -> new Skip(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt()));

        @Override public Type<Skip> type() { return TYPE; }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register under the same version string for these payloads to be
        // accepted.
        PayloadRegistrar registrar = event.registrar("1");
        // Only the codec is registered here; the client registers its own handler for this type.
        registrar.playToClient(Scene.TYPE, Scene.CODEC);
        registrar.playToServer(Skip.TYPE, Skip.CODEC, (packet, context) -> {
            // Only a server player can cast a vote.
            if (!(context.player() instanceof ServerPlayer player)) return;
            // The vote counts only if the id still names the same boss by UUID, the boss is not an
            // illusion, and the player is within 30 blocks.
            if (player.level().getEntity(packet.bossId) instanceof WelveniaLucerinaEntity lucerina
                && lucerina.getUUID().equals(packet.bossUuid) && !lucerina.isIllusion()
                && lucerina.distanceToSqr(player) <= 30.0D * 30.0D)
                lucerina.voteToSkipStory(player, packet.serial);
        });
    }

    public static void send(WelveniaLucerinaEntity lucerina, ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new Scene(lucerina.getId(), lucerina.getUUID(),
            lucerina.getStorySerial(), lucerina.getStoryScene(), lucerina.getStoryTick(),
            lucerina.getX(), lucerina.getY(), lucerina.getZ(), lucerina.getYRot()));
    }

    public static void stop(WelveniaLucerinaEntity lucerina, ServerPlayer player) {
        // Kind 0 with elapsed 0 makes the client end the playback that has this boss UUID and
        // serial.
        PacketDistributor.sendToPlayer(player, new Scene(lucerina.getId(), lucerina.getUUID(),
            lucerina.getStorySerial(), 0, 0,
            lucerina.getX(), lucerina.getY(), lucerina.getZ(), lucerina.getYRot()));
    }

    public static boolean playerLocked(ServerPlayer player) {
        // The search box is a cube grown 30 blocks each way, so its corners reach further than 30
        // blocks.
        return !player.level().getEntitiesOfClass(WelveniaLucerinaEntity.class,
            player.getBoundingBox().inflate(30.0),
            lucerina -> lucerina.isStoryParticipant(player)).isEmpty();
    }

    // Players taking part in a story scene ignore damage unless it bypasses invulnerability.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectViewer(LivingIncomingDamageEvent event) {
        // Runs at the highest priority, so the damage is cancelled before lower-priority listeners
        // see it.
        if (event.getEntity() instanceof ServerPlayer player
            && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
            && playerLocked(player)) {
            event.setCanceled(true);
        }
    }
}
