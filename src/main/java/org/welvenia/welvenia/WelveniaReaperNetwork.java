/*
 * Defines the two server-to-client payloads for reaper casts and sends them. `Effect` carries a
 * cast's full description and `Cancel` carries only its id. `register` declares both as
 * play-to-client under protocol version "1". `begin` builds an `Effect` and sends it to the caster
 * and nearby players, and `cancel` later broadcasts a `Cancel` with the same `castId` to the
 * level.
 */
package org.welvenia.welvenia;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaReaperNetwork {
    private WelveniaReaperNetwork() {}

    /**
     * `castId` ties an `Effect` to its later `Cancel`. A target id of -1 with an all-zero UUID
     * means the cast has no target.
     */
    public record Effect(UUID castId, int kind, long startTick, int duration, Vec3 origin, Vec3 direction,
        int power, int ownerId, UUID ownerUuid, int targetId, UUID targetUuid) implements CustomPacketPayload {
        public static final Type<Effect> TYPE = new Type<>(Identifier.fromNamespaceAndPath("welvenia", "reaper_effect"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Effect> CODEC = StreamCodec.of(
            (buf, p) -> {
                // The write order must mirror the reader below field for field. Java evaluates
                // constructor arguments left to right, so the reads happen in this same order.
                buf.writeUUID(p.castId); buf.writeVarInt(p.kind); buf.writeLong(p.startTick); buf.writeVarInt(p.duration);
                vector(buf, p.origin); vector(buf, p.direction); buf.writeVarInt(p.power); buf.writeVarInt(p.ownerId);
                buf.writeUUID(p.ownerUuid); buf.writeVarInt(p.targetId); buf.writeUUID(p.targetUuid);
            },
            buf -> new Effect(buf.readUUID(), buf.readVarInt(), buf.readLong(), buf.readVarInt(), vector(buf), vector(buf),
                buf.readVarInt(), buf.readVarInt(), buf.readUUID(), buf.readVarInt(), buf.readUUID()));
        @Override public Type<Effect> type() { return TYPE; }
    }

    public record Cancel(UUID castId) implements CustomPacketPayload {
        public static final Type<Cancel> TYPE = new Type<>(Identifier.fromNamespaceAndPath("welvenia", "reaper_cancel"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Cancel> CODEC = StreamCodec.of(
            (buf, p) -> buf.writeUUID(p.castId), buf -> new Cancel(buf.readUUID()));
        @Override public Type<Cancel> type() { return TYPE; }
    }

    /**
     * A `Vec3` goes on the wire as three doubles, x then y then z, 24 bytes in all.
     */
    private static void vector(RegistryFriendlyByteBuf buf, Vec3 v) { buf.writeDouble(v.x); buf.writeDouble(v.y); buf.writeDouble(v.z); }
    private static Vec3 vector(RegistryFriendlyByteBuf buf) { return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()); }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("1");
        r.playToClient(Effect.TYPE, Effect.CODEC);
        r.playToClient(Cancel.TYPE, Cancel.CODEC);
    }

    static void begin(ServerPlayer caster, UUID castId, int kind, long start, Vec3 origin, Vec3 direction,
                      int level, LivingEntity target) {
        // `duration` is derived from `kind` when the packet is sent, and `level` travels as
        // `power`.
        Effect effect = new Effect(castId, kind, start, WelveniaReaperCombat.duration(kind), origin, direction, level,
            caster.getId(), caster.getUUID(), target == null ? -1 : target.getId(),
            target == null ? new UUID(0, 0) : target.getUUID());
        // The caster always receives it; others only within 128 blocks of the origin.
        for (ServerPlayer player : caster.level().players()) {
            // 16384 is 128 squared, and comparing squared distances avoids a square root.
            if (player == caster || player.position().distanceToSqr(origin) <= 16384.0) {
                PacketDistributor.sendToPlayer(player, effect);
            }
        }
    }

    /**
     * No distance filter is applied, so any player in this level who received the `Effect` also
     * receives the `Cancel`.
     */
    static void cancel(ServerLevel level, UUID castId) {
        Cancel c = new Cancel(castId);
        for (ServerPlayer player : level.players()) PacketDistributor.sendToPlayer(player, c);
    }
}
