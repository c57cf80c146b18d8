/*
 * Declares the two story payloads and the server-side rules around them. Scene goes to the client
 * with the boss id, UUID, story serial, scene kind, elapsed tick, and the position and yaw the
 * camera orbits. Skip returns the id, UUID and serial. send and stop build a Scene from the boss's
 * current state; stop uses kind 0 and elapsed 0, which the client reads as the end. Players taking
 * part in a story near a boss are also kept from damage.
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
public final class WelveniaAstralStoryNetwork {
    private WelveniaAstralStoryNetwork() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The protocol version string; both sides must register the same one.
        PayloadRegistrar registrar = event.registrar("1");
        // Scene has no handler here. The client side attaches one in
        // WelveniaAstralStoryClient.registerPayloads.
        registrar.playToClient(Scene.TYPE, Scene.CODEC);
        registrar.playToServer(Skip.TYPE, Skip.CODEC, (payload, context) -> {
            // A vote counts only from a server player, for an entity with the same id and UUID,
            // and only within 48 blocks of it. The squared distance is compared with 2304.
            if (!(context.player() instanceof ServerPlayer player)
                    || !(player.level().getEntity(payload.bossId()) instanceof WelveniaAstralEntity boss)
                    || !boss.getUUID().equals(payload.bossUuid())
                    || boss.distanceToSqr(player) > 48 * 48d) return;
            boss.voteToSkipStory(player, payload.serial());
        });
    }

    public static void send(WelveniaAstralEntity boss, ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new Scene(
                boss.getId(),
                boss.getUUID(),
                boss.getStorySerial(),
                boss.getStoryScene(),
                boss.getStoryTick(),
                boss.getX(),
                boss.getY(),
                boss.getZ(),
                boss.getYRot()));
    }

    public static void stop(WelveniaAstralEntity boss, ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new Scene(
                boss.getId(),
                boss.getUUID(),
                boss.getStorySerial(),
                0,
                0,
                boss.getX(),
                boss.getY(),
                boss.getZ(),
                boss.getYRot()));
    }

    /**
     * Searches a box reaching 48 blocks around the player on each axis, so corner bosses count
     * too. The player is locked if any boss there accepts them as a story participant.
     */
    public static boolean playerLocked(ServerPlayer player) {
        return !player.level().getEntitiesOfClass(
                WelveniaAstralEntity.class,
                player.getBoundingBox().inflate(48.0),
                boss -> boss.isStoryParticipant(player)).isEmpty();
    }

    /**
     * Runs at the highest priority, so the cancellation comes before lower-priority listeners act.
     * Damage tagged to bypass invulnerability still applies.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectViewer(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        if (playerLocked(player)) event.setCanceled(true);
    }

    public record Scene(
            int bossId,
            UUID bossUuid,
            int serial,
            int kind,
            int elapsed,
            double x,
            double y,
            double z,
            float yaw) implements CustomPacketPayload {
        public static final Type<Scene> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("welvenia", "astral_story"));
        /**
         * The read order must match the write order field for field. Ids, serial, kind and elapsed
         * go as varints; position goes as doubles and yaw as a float.
         */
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
                buffer -> new Scene(
                        buffer.readVarInt(),
                        buffer.readUUID(),
                        buffer.readVarInt(),
                        buffer.readVarInt(),
                        buffer.readVarInt(),
                        buffer.readDouble(),
                        buffer.readDouble(),
                        buffer.readDouble(),
                        buffer.readFloat()));

        @Override
        public Type<Scene> type() {
            return TYPE;
        }
    }

    public record Skip(int bossId, UUID bossUuid, int serial) implements CustomPacketPayload {
        public static final Type<Skip> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("welvenia", "astral_story_skip"));
        /**
         * Same field order as the first three fields of Scene: id, UUID, then serial.
         */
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
}
