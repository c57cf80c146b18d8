/*
 * Carries the Eremia boss story between server and client through two custom payloads. Scene goes
 * from server to client and holds the boss entity id and UUID, the story serial, the scene kind,
 * the elapsed ticks, the position and the yaw; Skip goes from client to server as a vote to skip.
 * register installs both payloads and a server-side Skip handler that checks the packet against a
 * live nearby boss before calling voteToSkipStory. send and stop build a Scene from the entity's
 * current getters. playerLocked and protectViewer cancel ordinary damage to any player who is a
 * story participant of an Eremia near them.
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
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaEremiaStoryNetwork {
    public record Scene(
            int bossId,
            UUID bossUuid,
            int serial,
            int kind,
            int elapsed,
            double x,
            double y,
            double z,
            float yaw
    ) implements CustomPacketPayload {
        public static final Type<Scene> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("welvenia", "eremia_story")
        );

        /**
         * Writer and reader must list the fields in exactly the same order and types (varint,
         * UUID, varint ×3, double ×3, float), since the buffer has no field tags; reordering one
         * side alone misreads every field after the change.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Scene> CODEC =
                StreamCodec.of(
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
                                buffer.readFloat()
                        )
                );

        @Override
        public CustomPacketPayload.Type<Scene> type() {
            return TYPE;
        }
    }

    public record Skip(int bossId, UUID bossUuid, int serial) implements CustomPacketPayload {
        public static final Type<Skip> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("welvenia", "eremia_story_skip")
        );

        /**
         * Same order rule as the Scene codec: varint id, UUID, varint serial.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Skip> CODEC =
                StreamCodec.of(
                        (buffer, packet) -> {
                            buffer.writeVarInt(packet.bossId);
                            buffer.writeUUID(packet.bossUuid);
                            buffer.writeVarInt(packet.serial);
                        },
                        buffer -> new Skip(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt())
                );

        @Override
        public CustomPacketPayload.Type<Skip> type() {
            return TYPE;
        }
    }

    private WelveniaEremiaStoryNetwork() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The version string "1" identifies this payload set, so client and server must register
        // the same version for these payloads to be accepted.
        PayloadRegistrar registrar = event.registrar("1");

        registrar.playToClient(Scene.TYPE, Scene.CODEC);
        registrar.playToServer(
                Skip.TYPE,
                Skip.CODEC,
                (packet, context) -> {
                    // The handler acts only when the sender resolves to a ServerPlayer; any other
                    // context is dropped silently.
                    if (!(context.player() instanceof ServerPlayer player)) {
                        return;
                    }

                    // The entity id alone can later point at a different entity, so the UUID must
                    // also match; the squared distance limit 48 × 48 = 2304 accepts only votes
                    // from players within 48 blocks of the boss.
                    if (player.level().getEntity(packet.bossId) instanceof WelveniaEremiaEntity eremia
                            && eremia.getUUID().equals(packet.bossUuid)
                            && eremia.distanceToSqr(player) <= 48.0D * 48.0D) {
                        // The serial from the packet is passed on so the entity can match the vote
                        // to the story run it was cast for.
                        eremia.voteToSkipStory(player, packet.serial);
                    }
                }
        );
    }

    /**
     * Snapshots the boss's current story serial, scene kind, story tick, position and yaw into one
     * Scene for a single player.
     */
    public static void send(WelveniaEremiaEntity eremia, ServerPlayer player) {
        PacketDistributor.sendToPlayer(
                player,
                new Scene(
                        eremia.getId(),
                        eremia.getUUID(),
                        eremia.getStorySerial(),
                        eremia.getStoryScene(),
                        eremia.getStoryTick(),
                        eremia.getX(),
                        eremia.getY(),
                        eremia.getZ(),
                        eremia.getYRot()
                )
        );
    }

    /**
     * Sends the same fields as send, except that kind and elapsed are both 0 instead of the
     * entity's current scene and tick.
     */
    public static void stop(WelveniaEremiaEntity eremia, ServerPlayer player) {
        PacketDistributor.sendToPlayer(
                player,
                new Scene(
                        eremia.getId(),
                        eremia.getUUID(),
                        eremia.getStorySerial(),
                        0,
                        0,
                        eremia.getX(),
                        eremia.getY(),
                        eremia.getZ(),
                        eremia.getYRot()
                )
        );
    }

    /**
     * inflate(48.0D) grows the player's box into a cube, so this reach is wider than the spherical
     * 48-block check in the Skip handler: a boss offset by 48 on both x and z is inside the box,
     * but its squared distance is 4608, which exceeds 2304.
     */
    public static boolean playerLocked(ServerPlayer player) {
        return !player.level().getEntitiesOfClass(
                WelveniaEremiaEntity.class,
                player.getBoundingBox().inflate(48.0D),
                eremia -> eremia.isStoryParticipant(player)
        ).isEmpty();
    }

    /**
     * HIGHEST priority cancels the damage before lower-priority listeners run; damage tagged
     * BYPASSES_INVULNERABILITY is never cancelled, so it still reaches a story participant.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectViewer(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && playerLocked(player)) {
            event.setCanceled(true);
        }
    }
}
