/*
 * Carries the Pride boss's cutscene state between server and client over two custom payloads. The
 * server pushes a Scene to one viewer at a time through send, and the client can answer with a
 * Skip naming the same boss and serial. An incoming Skip is matched to a live boss in the sender's
 * level before being handed to it. While a boss is in a cinematic, damage to it, and to any player
 * it counts as a viewer, is cancelled.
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

/** Syncs Pride's cutscenes to viewers. Packets carry trigger ticks, not animations or camera curves. */
@EventBusSubscriber(modid = "welvenia")
public final class WelveniaPrideStoryNetwork {
    private WelveniaPrideStoryNetwork() {}

    /**
     * The elapsed and phase fields tell the client how far into the scene to be, and x, y, z and
     * yaw place it in the world.
     */
    public record Scene(
            int bossId, UUID uuid, int serial, boolean playing, int elapsed, int phase,
            double x, double y, double z, float yaw) implements CustomPacketPayload {
        public static final Type<Scene> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("welvenia", "pride_scene"));
        /**
         * The reader takes fields in exactly the writer's order; changing one side without the
         * other makes every later field read from the wrong bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Scene> CODEC = StreamCodec.of((buf, value) -> {
            buf.writeVarInt(value.bossId);
            buf.writeUUID(value.uuid);
            buf.writeVarInt(value.serial);
            buf.writeBoolean(value.playing);
            buf.writeVarInt(value.elapsed);
            buf.writeVarInt(value.phase);
            buf.writeDouble(value.x);
            buf.writeDouble(value.y);
            buf.writeDouble(value.z);
            buf.writeFloat(value.yaw);
        }, buf -> new Scene(
                buf.readVarInt(), buf.readUUID(), buf.readVarInt(), buf.readBoolean(),
                buf.readVarInt(), buf.readVarInt(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat()));

        @Override public Type<Scene> type() { return TYPE; }
    }

    /**
     * Names the boss by both entity id and UUID and echoes the scene serial the client was shown.
     */
    public record Skip(int bossId, UUID uuid, int serial) implements CustomPacketPayload {
        public static final Type<Skip> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("welvenia", "pride_scene_skip"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Skip> CODEC = StreamCodec.of((buf, value) -> {
            buf.writeVarInt(value.bossId);
            buf.writeUUID(value.uuid);
            buf.writeVarInt(value.serial);
        }, buf -> new Skip(buf.readVarInt(), buf.readUUID(), buf.readVarInt()));

        @Override public Type<Skip> type() { return TYPE; }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Protocol version of these payloads; change it whenever either codec's layout changes.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(Scene.TYPE, Scene.CODEC);
        // A bare entity id could resolve to some other entity, so the UUID must also match; if any
        // check fails the packet is dropped silently.
        registrar.playToServer(Skip.TYPE, Skip.CODEC, (Skip skip, IPayloadContext context) -> {
            if (context.player() instanceof ServerPlayer player
                    && player.level().getEntity(skip.bossId) instanceof WelveniaPrideEntity boss
                    && boss.getUUID().equals(skip.uuid)) {
                boss.skipScene(player, skip.serial);
            }
        });
    }

    static void send(WelveniaPrideEntity boss, ServerPlayer player, boolean playing) {
        // action 9 always reports phase 3 to the client
        int phase = boss.action() == 9
                ? 3
                : boss.phase();
        // Serial, elapsed and position are read from the boss at call time.
        PacketDistributor.sendToPlayer(player, new Scene(
                boss.getId(), boss.getUUID(), boss.sceneSerial(), playing,
                boss.elapsed(), phase, boss.getX(), boss.getY(), boss.getZ(), boss.getYRot()));
    }

    /**
     * True when any Pride whose box touches the player's box grown 48 blocks on every side lists
     * this player as a scene viewer.
     */
    public static boolean playerLocked(ServerPlayer player) {
        return !player.level().getEntitiesOfClass(WelveniaPrideEntity.class,
                player.getBoundingBox().inflate(48.0), boss -> boss.sceneViewer(player)).isEmpty();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protect(LivingIncomingDamageEvent event) {
        // Damage tagged to bypass invulnerability always gets through.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        // Highest priority lets this cancel run before most other listeners react to the damage.
        if ((event.getEntity() instanceof WelveniaPrideEntity boss && boss.cinematic())
                || event.getEntity() instanceof ServerPlayer player && playerLocked(player)) {
            event.setCanceled(true);
        }
    }
}
