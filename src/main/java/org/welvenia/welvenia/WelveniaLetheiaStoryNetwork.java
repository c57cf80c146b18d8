/*
 * Defines the two Letheia story payloads and their codecs: Scene goes from server to client and
 * Skip from client to server. send and stop build a Scene from the boss's current story state;
 * stop sends kind 0 and elapsed 0, which the client treats as an end signal. A Skip is turned into
 * a vote only when it names a Letheia in the sender's level with the same UUID within 30 blocks.
 * Story participants near a Letheia take no incoming damage unless it bypasses invulnerability.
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
public final class WelveniaLetheiaStoryNetwork {
	private WelveniaLetheiaStoryNetwork() {
	}

	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar("1");
		// Scene has no handler here; the client class registers it through
		// RegisterClientPayloadHandlersEvent.
		registrar.playToClient(Scene.TYPE, Scene.CODEC);
		registrar.playToServer(Skip.TYPE, Skip.CODEC, (payload, context) -> {
			// The UUID check rejects an entity id that now belongs to a different entity; 30
			// blocks matches the distance at which the client abandons a scene.
			if (!(context.player() instanceof ServerPlayer player)
					|| !(player.level().getEntity(payload.bossId)
							instanceof WelveniaLetheiaEntity boss)
					|| !boss.getUUID().equals(payload.bossUuid)
					|| boss.distanceToSqr(player) > 30.0D * 30.0D) {
				return;
			}
			boss.voteToSkipStory(player, payload.serial);
		});
	}

	public static void send(WelveniaLetheiaEntity boss, ServerPlayer player) {
		PacketDistributor.sendToPlayer(player, new Scene(boss.getId(), boss.getUUID(),
				boss.getStorySerial(), boss.getStoryScene(), boss.getStoryTick(), boss.getX(),
				boss.getY(), boss.getZ(), boss.getYRot()));
	}

	public static void stop(WelveniaLetheiaEntity boss, ServerPlayer player) {
		PacketDistributor.sendToPlayer(player, new Scene(boss.getId(), boss.getUUID(),
				boss.getStorySerial(), 0, 0, boss.getX(), boss.getY(),
				boss.getZ(), boss.getYRot()));
	}

	public static boolean playerLocked(ServerPlayer player) {
		// Searches the player's bounding box grown by 30 blocks on each side, a box rather than
		// the distance check used for Skip.
		return !player.level().getEntitiesOfClass(WelveniaLetheiaEntity.class,
				player.getBoundingBox().inflate(30.0D),
				boss -> boss.isStoryParticipant(player)).isEmpty();
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void protectViewer(LivingIncomingDamageEvent event) {
		if (event.getEntity() instanceof ServerPlayer player
				&& !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
				&& playerLocked(player)) {
			// Players taking part in a nearby Letheia story cannot be hurt.
			event.setCanceled(true);
		}
	}

	/**
	 * kind 0 means stop; elapsed is the boss's story tick, which the client clamps into its age;
	 * x, y, z and yaw are the camera orbit centre and base angle.
	 */
	public record Scene(int bossId, UUID bossUuid, int serial, int kind, int elapsed,
			double x, double y, double z, float yaw)
			implements CustomPacketPayload {
		public static final Type<Scene> TYPE = new Type<>(
				Identifier.fromNamespaceAndPath("welvenia", "letheia_story"));
		/**
		 * The reader must take fields in the same order the writer puts them; the ints are
		 * VarInts.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Scene> CODEC = StreamCodec.of(
				(buf, scene) -> {
					buf.writeVarInt(scene.bossId);
					buf.writeUUID(scene.bossUuid);
					buf.writeVarInt(scene.serial);
					buf.writeVarInt(scene.kind);
					buf.writeVarInt(scene.elapsed);
					buf.writeDouble(scene.x);
					buf.writeDouble(scene.y);
					buf.writeDouble(scene.z);
					buf.writeFloat(scene.yaw);
				},
				buf -> new Scene(buf.readVarInt(), buf.readUUID(), buf.readVarInt(),
						buf.readVarInt(), buf.readVarInt(), buf.readDouble(), buf.readDouble(),
						buf.readDouble(), buf.readFloat()));

		@Override
		public Type<Scene> type() {
			return TYPE;
		}
	}

	/**
	 * Echoes the id, UUID and serial of the Scene being skipped, which the server matches against
	 * the live boss.
	 */
	public record Skip(int bossId, UUID bossUuid, int serial)
			implements CustomPacketPayload {
		public static final Type<Skip> TYPE = new Type<>(
				Identifier.fromNamespaceAndPath("welvenia", "letheia_story_skip"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Skip> CODEC = StreamCodec.of(
				(buf, payload) -> {
					buf.writeVarInt(payload.bossId);
					buf.writeUUID(payload.bossUuid);
					buf.writeVarInt(payload.serial);
				},
				buf -> new Skip(buf.readVarInt(), buf.readUUID(), buf.readVarInt()));

		@Override
		public Type<Skip> type() {
			return TYPE;
		}
	}
}
