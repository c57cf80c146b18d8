/*
 * Registers the intro's two payloads. Scene goes to a client to start or stop playback and carries
 * the boss's entity id, UUID, intro serial, elapsed ticks, position and yaw, all taken from the
 * boss by send. Skip goes to the server and reaches skipIntro only when the id resolves in the
 * sender's level to a WelveniaClockEntity with the same UUID. A highest-priority damage handler
 * cancels hits on a boss in action 6 and on players who are intro viewers of a boss within 48
 * blocks.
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
public final class WelveniaEoranStoryNetwork {
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same version string for these payloads to be accepted.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(Scene.TYPE, Scene.CODEC);
        registrar.playToServer(Skip.TYPE, Skip.CODEC, (packet, context) -> {
            // The client-supplied id is resolved only in the sender's own level, and a UUID
            // mismatch drops the vote.
            if (context.player() instanceof ServerPlayer player
                    && player.level().getEntity(packet.bossId) instanceof WelveniaClockEntity clock
                    && clock.getUUID().equals(packet.uuid)) {
                clock.skipIntro(player, packet.serial);
            }
        });
    }

    static void send(WelveniaClockEntity clock, ServerPlayer player, boolean playing) {
        PacketDistributor.sendToPlayer(player, new Scene(clock.getId(), clock.getUUID(),
                clock.introSerial(), playing, clock.elapsed(), clock.getX(), clock.getY(),
                clock.getZ(), clock.getYRot()));
    }

    public static boolean playerLocked(ServerPlayer player) {
        // Searches the player's box grown by 48 blocks on every side for a boss whose introViewer
        // accepts this player.
        return !player.level().getEntitiesOfClass(WelveniaClockEntity.class,
                player.getBoundingBox().inflate(48D), clock -> clock.introViewer(player)).isEmpty();
    }

    // While the intro plays, neither the boss nor its viewers take damage
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protect(LivingIncomingDamageEvent event) {
        // Damage tagged as bypassing invulnerability still applies during the intro.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        // Action 6 is the same value the client checks to keep its scene running.
        if ((event.getEntity() instanceof WelveniaClockEntity clock && clock.action() == 6)
                || (event.getEntity() instanceof ServerPlayer player && playerLocked(player))) {
            event.setCanceled(true);
        }
    }

    /**
     * The codec writes fields in declaration order and reads them back in the same order, so
     * changing one side needs the same change on the other.
     */
    public record Scene(int bossId, UUID uuid, int serial, boolean playing, int elapsed,
                        double x, double y, double z, float yaw) implements CustomPacketPayload {
        public static final Type<Scene> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("welvenia", "eoran_intro"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Scene> CODEC =
                StreamCodec.of((buffer, packet) -> {
                    buffer.writeVarInt(packet.bossId);
                    buffer.writeUUID(packet.uuid);
                    buffer.writeVarInt(packet.serial);
                    buffer.writeBoolean(packet.playing);
                    buffer.writeVarInt(packet.elapsed);
                    buffer.writeDouble(packet.x);
                    buffer.writeDouble(packet.y);
                    buffer.writeDouble(packet.z);
                    buffer.writeFloat(packet.yaw);
                }, buffer -> new Scene(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt(),
                        buffer.readBoolean(), buffer.readVarInt(), buffer.readDouble(), buffer.readDouble(),
                        buffer.readDouble(), buffer.readFloat()));

        @Override
        public Type<Scene> type() {
            return TYPE;
        }
    }

    /**
     * Carries the same UUID and serial the client compares in matches, plus the entity id used for
     * lookup.
     */
    public record Skip(int bossId, UUID uuid, int serial) implements CustomPacketPayload {
        public static final Type<Skip> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("welvenia", "eoran_intro_skip"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Skip> CODEC =
                StreamCodec.of((buffer, packet) -> {
                    buffer.writeVarInt(packet.bossId);
                    buffer.writeUUID(packet.uuid);
                    buffer.writeVarInt(packet.serial);
                }, buffer -> new Skip(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt()));

        @Override
        public Type<Skip> type() {
            return TYPE;
        }
    }

    private WelveniaEoranStoryNetwork() {
    }
}
