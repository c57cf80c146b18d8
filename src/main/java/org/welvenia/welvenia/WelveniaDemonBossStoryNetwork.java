/*
 * Defines the two story payloads and the server side of the story. It sends the current scene
 * state, or a kind-0 stop, to a player. It accepts a Skip vote only from a player within 64 blocks
 * of the named boss whose UUID matches. It cancels incoming damage to players taking part in any
 * nearby boss story, except damage that bypasses invulnerability.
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
public final class WelveniaDemonBossStoryNetwork {
    private WelveniaDemonBossStoryNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register with the same "1" string for these payloads to be accepted.
        PayloadRegistrar registrar = event.registrar("1");
        // No server handler is registered for Scene. The client attaches its own handler in its
        // registration event.
        registrar.playToClient(Scene.TYPE, Scene.CODEC);
        registrar.playToServer(Skip.TYPE, Skip.CODEC, (packet, context) -> {
            // The boss is looked up by entity id and checked against the UUID, so a reused id
            // cannot receive the vote. Players more than 64 blocks away are ignored.
            if (!(context.player() instanceof ServerPlayer player)
                    || !(player.level().getEntity(packet.bossId) instanceof WelveniaDemonBossEntity boss)
                    || !boss.getUUID().equals(packet.bossUuid) || boss.distanceToSqr(player) > 64.0 * 64.0) {
                return;
            }
            // The serial is passed along, so the vote names a specific run of the story.
            boss.voteToSkipStory(player, packet.serial);
        });
    }

    public static void send(WelveniaDemonBossEntity boss, ServerPlayer player) {
        // The story tick goes in as `elapsed`, which lets a client joining mid-scene start at the
        // server's position.
        PacketDistributor.sendToPlayer(player, new Scene(boss.getId(), boss.getUUID(), boss.getStorySerial(),
                boss.getProfile(), boss.getStoryScene(), boss.getStoryTick(),
                boss.getX(), boss.getY(), boss.getZ(), boss.getYRot()));
    }

    public static void stop(WelveniaDemonBossEntity boss, ServerPlayer player) {
        // Kind 0 with elapsed 0 is the stop order. The client ends only a playback with this boss
        // UUID and serial.
        PacketDistributor.sendToPlayer(player, new Scene(boss.getId(), boss.getUUID(), boss.getStorySerial(),
                boss.getProfile(), 0, 0, boss.getX(), boss.getY(), boss.getZ(), boss.getYRot()));
    }

    public static boolean playerLocked(ServerPlayer player) {
        // Searches a box extended 64 blocks on every axis around the player. That is a cube, so
        // corners reach further than the 64-block distance checks.
        return !player.level().getEntitiesOfClass(WelveniaDemonBossEntity.class, player.getBoundingBox().inflate(64.0),
                boss -> boss.isStoryParticipant(player)).isEmpty();
    }

    /**
     * Runs at highest priority so the damage is cancelled before other listeners act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectViewer(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && playerLocked(player)) {
            event.setCanceled(true);
        }
    }

    public record Scene(int bossId, UUID bossUuid, int serial, int profile, int kind, int elapsed,
                        double x, double y, double z, float yaw)
            implements CustomPacketPayload {
        public static final Type<Scene> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
                "welvenia", "demon_boss_story"));
        /**
         * Field order on the wire must match the read order below: bossId, UUID, serial, profile,
         * kind, elapsed, x, y, z, yaw.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Scene> CODEC = StreamCodec.of(
                (buffer, packet) -> {
                    buffer.writeVarInt(packet.bossId);
                    buffer.writeUUID(packet.bossUuid);
                    buffer.writeVarInt(packet.serial);
                    buffer.writeVarInt(packet.profile);
                    buffer.writeVarInt(packet.kind);
                    buffer.writeVarInt(packet.elapsed);
                    buffer.writeDouble(packet.x);
                    buffer.writeDouble(packet.y);
                    buffer.writeDouble(packet.z);
                    buffer.writeFloat(packet.yaw);
                },
                buffer -> new Scene(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt(), buffer.readVarInt(),
                        buffer.readVarInt(), buffer.readVarInt(), buffer.readDouble(), buffer.readDouble(),
                        buffer.readDouble(), buffer.readFloat()));

        @Override
        public Type<Scene> type() {
            return TYPE;
        }
    }

    /**
     * The vote a client sends to leave a scene. The server checks the boss id and UUID against a
     * live boss before counting it.
     */
    public record Skip(int bossId, UUID bossUuid, int serial) implements CustomPacketPayload {
        public static final Type<Skip> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
                "welvenia", "demon_boss_story_skip"));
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
