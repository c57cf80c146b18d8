/*
 * Defines the awakening pulse payload, registers it for server-to-client play, and broadcasts it.
 * emit builds a Pulse from the player, the target and a kind, then sends it to each player in the
 * same level within 64 blocks of its at point. The codec writes the fields in a fixed order and
 * reads them back in that order. Any decoded pulse that fails valid is rejected, and
 * WelveniaAwakeningMesh.pulse applies the same check before drawing.
 */
package org.welvenia.welvenia;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Short-lived awakening visual sent from the server to nearby players. */
@EventBusSubscriber(modid = "welvenia")
public final class WelveniaAwakeningPulse {
    /**
     * Age limit for a pulse. WelveniaAwakeningMesh.pulse draws nothing at 28 or later.
     */
    public static final int LIFETIME = 28;

    /**
     * token is random per emit, and owner and ownerUuid are the emitting player's entity id and
     * UUID. started is the level's game time at emit. at, to and direction are the positions and
     * facing that the mesh uses.
     */
    public record Pulse(UUID token, Identifier dimension, int owner, UUID ownerUuid, int kind,
            long started, Vec3 at, Vec3 to, Vec3 direction)
            implements CustomPacketPayload {
        public static final Type<Pulse> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("welvenia", "awakening_pulse"));
        /**
         * The write order here must match the constructor argument order in the reader below;
         * otherwise decoded fields shift.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Pulse> CODEC = StreamCodec.of((buffer, visual) -> {
            buffer.writeUUID(visual.token);
            buffer.writeIdentifier(visual.dimension);
            buffer.writeVarInt(visual.owner);
            buffer.writeUUID(visual.ownerUuid);
            buffer.writeVarInt(visual.kind);
            buffer.writeLong(visual.started);
            write(buffer, visual.at);
            write(buffer, visual.to);
            write(buffer, visual.direction);
        }, buffer -> {
            Pulse visual = new Pulse(buffer.readUUID(), buffer.readIdentifier(), buffer.readVarInt(),
                buffer.readUUID(), buffer.readVarInt(), buffer.readLong(), read(buffer), read(buffer), read(buffer));
            // A decoded pulse that fails valid throws instead of being returned.
            if (!valid(visual)) throw new IllegalArgumentException("Invalid awakening visual");
            return visual;
        });

        @Override
        public Type<Pulse> type() {
            return TYPE;
        }
    }

    private static void write(RegistryFriendlyByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.x);
        buffer.writeDouble(value.y);
        buffer.writeDouble(value.z);
    }

    private static Vec3 read(RegistryFriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * Accepts only kinds 0 to 5 and finite vectors. at and to may be at most 20 apart, since 400
     * is 20 squared. direction's squared length must lie in (0.5, 1.5): a length of 0.8 gives 0.64
     * and passes, but a length of 0.7 gives 0.49 and fails.
     */
    static boolean valid(Pulse visual) {
        return visual.kind >= 0 && visual.kind < 6
            && finite(visual.at) && finite(visual.to) && finite(visual.direction)
            && visual.at.distanceToSqr(visual.to) <= 400.0
            && visual.direction.lengthSqr() > 0.5 && visual.direction.lengthSqr() < 1.5;
    }

    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The payload is registered under protocol version "2" and is only sent from server to
        // client.
        event.registrar("2").playToClient(Pulse.TYPE, Pulse.CODEC);
    }

    static void emit(ServerPlayer player, LivingEntity target, int kind) {
        Vec3 eye = player.position().add(0, 1.1, 0);
        // Kind 4 centers on the player's eye point and the others on the target's bounding-box
        // center. to differs from at only for kind 2, where it points back to the eye.
        Vec3 at = kind == 4 ? eye : target.getBoundingBox().getCenter();
        Vec3 to = kind == 2 ? eye : at;
        // This clamps to to just under 20 away so that valid() accepts it despite rounding. For
        // example, points 30 apart are lerped by 19.99/30.
        if (at.distanceToSqr(to) > 400.0) {
            to = at.lerp(to, 19.99 / at.distanceTo(to));
        }
        // The look angle is normalized so that direction passes valid's length check.
        Pulse visual = new Pulse(UUID.randomUUID(), player.level().dimension().identifier(), player.getId(),
            player.getUUID(), kind, player.level().getGameTime(), at, to, player.getLookAngle().normalize());
        for (ServerPlayer nearby : (List<ServerPlayer>) (List<?>) player.level().players()) {
            // 4096 is 64 squared, so only players within 64 blocks of at receive the pulse.
            if (nearby.distanceToSqr(at) < 4096.0) {
                PacketDistributor.sendToPlayer(nearby, visual);
            }
        }
    }

    private WelveniaAwakeningPulse() {
    }
}
