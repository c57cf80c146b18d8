/*
 * Declares the three server-to-client packets the relic uses, registers them under protocol
 * version "1", and offers static helpers that send them. Meter sends one player their own counters
 * and cooldown. Cut announces a cutting path to players near its owner. Cancel withdraws a cut by
 * its UUID across a whole level. Encoder and decoder in each codec must keep the exact same field
 * order.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaWrathRelicNetwork {
    /**
     * Every field is written as a VarInt or a boolean, in the order of the record components.
     */
    public record Meter(int hits, int rage, int cooldown, boolean awakened)
            implements CustomPacketPayload {
        public static final Type<Meter> TYPE =
                new Type<>(id("wrath_relic_meter"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Meter> CODEC =
                StreamCodec.of((b, p) -> {
                    b.writeVarInt(p.hits);
                    b.writeVarInt(p.rage);
                    b.writeVarInt(p.cooldown);
                    b.writeBoolean(p.awakened);
                }, b -> new Meter(b.readVarInt(), b.readVarInt(),
                        b.readVarInt(), b.readBoolean()));
        @Override public Type<Meter> type() { return TYPE; }
    }

    /**
     * owner is the entity network id and ownerUuid the persistent UUID of the same player. started
     * is the server game time when the cut is sent. id links a later Cancel to this cut.
     */
    public record Cut(UUID id, int owner, UUID ownerUuid, long started,
                       boolean awakened, List<Vec3> path)
            implements CustomPacketPayload {
        public static final Type<Cut> TYPE = new Type<>(WelveniaWrathRelicNetwork.id("wrath_relic_cut"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Cut> CODEC =
                StreamCodec.of((b, p) -> {
                    b.writeUUID(p.id); b.writeVarInt(p.owner);
                    b.writeUUID(p.ownerUuid); b.writeLong(p.started);
                    b.writeBoolean(p.awakened);
                    // The path is written as a point count, then three doubles per point.
                    b.writeVarInt(p.path.size());
                    for (Vec3 v : p.path) {
                        b.writeDouble(v.x); b.writeDouble(v.y);
                        b.writeDouble(v.z);
                    }
                }, b -> {
                    UUID id = b.readUUID(); int owner = b.readVarInt();
                    UUID ownerUuid = b.readUUID(); long start = b.readLong();
                    boolean awakened = b.readBoolean();
                    int n = b.readVarInt();
                    // Only 2 to 17 points are accepted when reading. The writer does not check
                    // this, so callers of begin must keep path within that range, or the receiving
                    // client will fail to decode the packet.
                    if (n < 2 || n > 17) {
                        throw new IllegalArgumentException(
                                "Invalid relic cut length");
                    }
                    ArrayList<Vec3> path = new ArrayList<>();
                    for (int i = 0; i < n; i++) {
                        path.add(new Vec3(b.readDouble(), b.readDouble(),
                                b.readDouble()));
                    }
                    // List.copyOf gives the handler an unmodifiable path.
                    return new Cut(id, owner, ownerUuid, start, awakened,
                            List.copyOf(path));
                });
        @Override public Type<Cut> type() { return TYPE; }
    }

    public record Cancel(UUID id) implements CustomPacketPayload {
        public static final Type<Cancel> TYPE =
                new Type<>(WelveniaWrathRelicNetwork.id("wrath_relic_cancel"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Cancel> CODEC =
                StreamCodec.of((b, p) -> b.writeUUID(p.id),
                        b -> new Cancel(b.readUUID()));
        @Override public Type<Cancel> type() { return TYPE; }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("welvenia", path);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // All three packets are play-phase, server-to-client only; nothing is registered for the
        // other direction.
        PayloadRegistrar r = event.registrar("1");
        r.playToClient(Meter.TYPE, Meter.CODEC);
        r.playToClient(Cut.TYPE, Cut.CODEC);
        r.playToClient(Cancel.TYPE, Cancel.CODEC);
    }

    /**
     * Goes only to the given player.
     */
    static void state(ServerPlayer player, int hits, int rage, int cooldown,
                       boolean awakened) {
        PacketDistributor.sendToPlayer(player,
                new Meter(hits, rage, cooldown, awakened));
    }

    static void begin(ServerPlayer player, UUID id, List<Vec3> path,
                       boolean awakened) {
        Cut packet = new Cut(id, player.getId(), player.getUUID(),
                player.level().getGameTime(), awakened, path);
        for (ServerPlayer nearby : player.level().players()) {
            // 9216 is 96 squared, so players within 96 blocks of the owner receive the cut,
            // including the owner at distance 0.
            if (nearby.distanceToSqr(player) < 9216.0) {
                PacketDistributor.sendToPlayer(nearby, packet);
            }
        }
    }

    /**
     * Unlike begin, this has no distance limit, so any client that was sent the cut in this level
     * can drop it.
     */
    static void cancel(ServerLevel level, UUID id) {
        for (ServerPlayer player : level.players()) {
            PacketDistributor.sendToPlayer(player, new Cancel(id));
        }
    }

    private WelveniaWrathRelicNetwork() { }
}
