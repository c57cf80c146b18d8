/*
 * Defines the trial cue that the server sends to clients, with its wire format, validation and
 * sending helpers. The codec writes fields in a fixed order, and the reader rejects a cue that
 * fails valid by throwing. send addresses one player and stamps the cue with that player's
 * dimension and game time. afterimage builds a directional cue from the player's yaw and sends it
 * to every player in the same level within 48 blocks.
 */
package org.welvenia.welvenia;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "welvenia") public final class WelveniaLucerinaTrialNetwork {
	/**
	 * CANCEL has no duration and no mesh; it only passes validation.
	 */
	static final int EXECUTION = 0, RELEASE = 1, CRACK = 2, SLASH = 3, AFTERIMAGE = 4, CANCEL = 5;

	public record Cue(UUID actor, UUID token, Identifier dimension, int kind, long started, Vec3 at, Vec3 detail)
		implements CustomPacketPayload {
		static final Type<Cue> TYPE = new Type<>(Identifier.fromNamespaceAndPath("welvenia", "veil_trial_cue"));
		/**
		 * The writer and reader must keep the same order: two UUIDs, the identifier, a varint
		 * kind, the start time, then six doubles.
		 */
		static final StreamCodec<RegistryFriendlyByteBuf, Cue> CODEC = StreamCodec.of(
			(buf, cue) -> {
				buf.writeUUID(cue.actor);
				buf.writeUUID(cue.token);
				buf.writeIdentifier(cue.dimension);
				buf.writeVarInt(cue.kind);
				buf.writeLong(cue.started);
				write(buf, cue.at);
				write(buf, cue.detail);
			},
			buf -> {
				Cue cue = new Cue(
					buf.readUUID(), buf.readUUID(), buf.readIdentifier(), buf.readVarInt(), buf.readLong(),
					read(buf), read(buf)
				);
				if (!valid(cue)) throw new IllegalArgumentException("Invalid Veil Trial cue");
				return cue;
			}
		);

		@Override public Type<Cue> type() { return TYPE; }

		/**
		 * Lifetime in game ticks, the same clock as started. Unlisted kinds give 0, which the mesh
		 * code raises to 1.
		 */
		int duration() {
			return switch (kind) {
				case EXECUTION -> 100;
				case RELEASE -> 22;
				case CRACK -> 22;
				case SLASH -> 12;
				case AFTERIMAGE -> 28;
				default -> 0;
			};
		}
	}

	private static Vec3 read(RegistryFriendlyByteBuf buf) {
		return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
	}

	private static void write(RegistryFriendlyByteBuf buf, Vec3 point) {
		buf.writeDouble(point.x); buf.writeDouble(point.y); buf.writeDouble(point.z);
	}

	private static boolean finite(Vec3 point) {
		return Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
	}

	/**
	 * at must be finite and within ±30,000,000 horizontally and ±4096 vertically. Execution and
	 * release need a target within 25 blocks (625 = 25²) at the same height to within 0.1.
	 * Directional kinds need a horizontal unit vector, with squared length within 0.002 of 1.
	 */
	static boolean valid(Cue cue) {
		if (!finite(cue.at) || !finite(cue.detail) || Math.abs(cue.at.x) > 30_000_000 ||
			Math.abs(cue.at.z) > 30_000_000 || Math.abs(cue.at.y) > 4096) return false;
		return switch (cue.kind) {
			case EXECUTION, RELEASE -> cue.at.distanceToSqr(cue.detail) <= 625 &&
				Math.abs(cue.at.y - cue.detail.y) < 0.1;
			case CRACK, SLASH, AFTERIMAGE -> Math.abs(cue.detail.y) < 1.0E-3 &&
				Math.abs(cue.detail.lengthSqr() - 1) < .002;
			case CANCEL -> true;
			default -> false;
		};
	}

	@SubscribeEvent public static void register(RegisterPayloadHandlersEvent event) {
		// Protocol version "1", registered for server-to-client play traffic only.
		event.registrar("1").playToClient(Cue.TYPE, Cue.CODEC);
	}

	/**
	 * started is read from the recipient's level game time at the moment of sending.
	 */
	static void send(ServerPlayer player, UUID actor, UUID token, int kind, Vec3 at, Vec3 detail) {
		PacketDistributor.sendToPlayer(
			player,
			new Cue(
				actor,
				token,
				player.level().dimension().identifier(),
				kind,
				player.level().getGameTime(),
				at,
				detail
			)
		);
	}

	static void afterimage(ServerPlayer player) {
		Vec3 at = player.position();
		// Pitch 0 keeps the look vector horizontal and normalize keeps it at length 1, as valid
		// requires for AFTERIMAGE.
		Vec3 look = Vec3.directionFromRotation(0.0F, player.getYRot()).normalize();
		Cue cue = new Cue(
			player.getUUID(),
			UUID.randomUUID(),
			player.level().dimension().identifier(),
			AFTERIMAGE,
			player.level().getGameTime(),
			at,
			look
		);
		// Players are compared by squared distance: 48 * 48 = 2304.
		for (ServerPlayer other : player.level().players()) {
			if (other.distanceToSqr(at) < 48 * 48) PacketDistributor.sendToPlayer(other, cue);
		}
	}

	private WelveniaLucerinaTrialNetwork() {}
}
