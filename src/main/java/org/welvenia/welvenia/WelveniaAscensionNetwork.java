/*
 * Defines the ascension cue payload sent from server to clients, with its wire codec, its
 * validation, and a server-side send that fans a cue out to nearby players. valid() is checked
 * before sending, in the decoder, and again by the client handler. duration() and follows() derive
 * timing and anchoring from the phase and from the spec looked up by skill id.
 */
package org.welvenia.welvenia;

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

/**
 * Server-to-client ascension cue carrying a validated visual seed.
 */
@EventBusSubscriber(modid = "welvenia")
final class WelveniaAscensionNetwork {
    record Cue(java.util.UUID owner, java.util.UUID token, Identifier dimension,
               int skill, int phase, int variant, long started, Vec3 from,
               Vec3 to) implements CustomPacketPayload {
        static final Type<Cue> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("welvenia", "ascension_cue"));
        /**
         * The phase is written as a byte and read signed so -2 to 7 round-trip; the variant is
         * read unsigned.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Cue> CODEC =
                StreamCodec.of((buffer, value) -> {
                    buffer.writeUUID(value.owner); buffer.writeUUID(value.token);
                    buffer.writeIdentifier(value.dimension); buffer.writeVarInt(value.skill);
                    buffer.writeByte(value.phase); buffer.writeByte(value.variant);
                    buffer.writeLong(value.started);
                    write(buffer, value.from); write(buffer, value.to);
                }, buffer -> {
                    Cue value = new Cue(buffer.readUUID(), buffer.readUUID(),
                            buffer.readIdentifier(), buffer.readVarInt(),
                            buffer.readByte(), buffer.readUnsignedByte(), buffer.readLong(),
                            read(buffer), read(buffer));
                    // Decoding fails on a cue that breaks the validation rules instead of passing
                    // it on.
                    if (!valid(value)) throw new IllegalArgumentException("Invalid ascension cue");
                    return value;
                });

        @Override public Type<Cue> type() { return TYPE; }
        WelveniaAscensionSpec spec() { return WelveniaAscensionSpec.forId(skill); }
        /**
         * Phases 4 to 7 have fixed lengths, phase -1 uses the spec lifetime, and others last 24
         * ticks for ultimate specs and 15 otherwise.
         */
        int duration() {
            if (phase == 6) return 11;
            if (phase == 7) return 14;
            if (phase == 4 || phase == 5) return 11;
            if (phase == -1) return spec().lifetime;
            return spec().ultimate() ? 24 : 15;
        }
        /**
         * Only phase -1 cues of the listed specs follow their owner.
         */
        boolean follows() {
            if (phase != -1) return false;
            return switch (spec()) {
                case IRON_REPRISAL, REFRACTION_VEIL, BARK_OATH, SOUL_MANTLE,
                        CANOPY_SPIRAL -> true;
                default -> false;
            };
        }
    }

    private static Vec3 read(RegistryFriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    private static void write(RegistryFriendlyByteBuf buffer, Vec3 position) {
        buffer.writeDouble(position.x); buffer.writeDouble(position.y);
        buffer.writeDouble(position.z);
    }

    /**
     * Horizontal coordinates are limited to 30,000,000 and height to 4096.
     */
    private static boolean bounded(Vec3 position) {
        return Math.abs(position.x) <= 30_000_000.0 && Math.abs(position.z) <= 30_000_000.0
                && Math.abs(position.y) <= 4096.0;
    }

    /**
     * Requires a known spec, a phase from -2 up to 7 or 3 depending on addedIn258, a variant 0 to
     * 8, bounded endpoints, and endpoints no more than 36 blocks apart.
     */
    static boolean valid(Cue value) {
        return value.spec() != null && value.phase >= -2
                && value.phase <= (value.spec().addedIn258() ? 7 : 3)
                && value.variant >= 0 && value.variant <= 8
                && bounded(value.from) && bounded(value.to)
                && value.from.distanceToSqr(value.to) <= 36.0 * 36.0;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("3").playToClient(Cue.TYPE, Cue.CODEC);
    }

    static void send(ServerLevel level, java.util.UUID owner, java.util.UUID token,
                     WelveniaAscensionSpec spec, int phase,
                     int variant, Vec3 from, Vec3 to) {
        // The start tick is the server level's game time at send.
        Cue cue = new Cue(owner, token, level.dimension().identifier(),
                spec.skill.getId(), phase, variant, level.getGameTime(), from, to);
        if (!valid(cue)) return;
        for (ServerPlayer player : level.players()) {
            // The owner always receives the cue; other players only if within 56 blocks of either
            // endpoint.
            if (!player.getUUID().equals(owner)
                    && Math.min(player.distanceToSqr(from), player.distanceToSqr(to))
                    > 56.0 * 56.0) {
                continue;
            }
            PacketDistributor.sendToPlayer(player, cue);
        }
    }

    private WelveniaAscensionNetwork() {}
}
