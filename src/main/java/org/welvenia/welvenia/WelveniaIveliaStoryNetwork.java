/*
 * Defines the two Ivelia story payloads and their server-side handling: Scene goes to clients, and
 * Skip comes back. The Skip handler routes bossId -1 to the harbor arrival and any other id to the
 * matching Ivelia entity. send() fills a Scene from the entity's current state. protect() cancels
 * damage to an Ivelia with a non-negative sceneKind and to locked players, unless the damage
 * bypasses invulnerability.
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
public final class WelveniaIveliaStoryNetwork {
	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		// Both payloads are registered under protocol version "2", so both sides must use the same
		// version string.
		PayloadRegistrar registrar = event.registrar("2");
		registrar.playToClient(Scene.TYPE, Scene.CODEC);
		registrar.playToServer(Skip.TYPE, Skip.CODEC, (payload, context) -> {
			if (!(context.player() instanceof ServerPlayer player)) return;
			// bossId -1 stands for the harbor arrival, and it is accepted only when the UUID is
			// the sender's own.
			if (payload.bossId == -1) {
				if (player.getUUID().equals(payload.uuid)) WelveniaHarborArrival.skip(player, payload.serial);
				return;
			}
			// The entity is looked up in the sender's level by id and must carry the sent UUID, so
			// a stale id cannot reach a different entity.
			if (player.level().getEntity(payload.bossId) instanceof WelveniaIveliaEntity ivelia && ivelia.getUUID().equals(payload.uuid)) {
				ivelia.skipIntro(player, payload.serial);
			}
		});
	}

	/**
	 * With playing false, the client stops the matching scene instead of starting one.
	 */
	static void send(WelveniaIveliaEntity ivelia, ServerPlayer player, boolean playing) {
		PacketDistributor.sendToPlayer(player, new Scene(ivelia.getId(), ivelia.getUUID(), ivelia.introSerial(), ivelia.sceneKind(), playing, ivelia.elapsed(), ivelia.getX(), ivelia.getY(), ivelia.getZ(), ivelia.getYRot()));
	}

	/**
	 * A player is locked during the harbor arrival or when any Ivelia within 48 blocks of their
	 * box counts them as an intro viewer.
	 */
	public static boolean playerLocked(ServerPlayer player) {
		return WelveniaHarborArrival.locked(player) || !player.level().getEntitiesOfClass(WelveniaIveliaEntity.class, player.getBoundingBox().inflate(48), ivelia -> ivelia.introViewer(player)).isEmpty();
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void protect(LivingIncomingDamageEvent event) {
		// Damage tagged to bypass invulnerability is never cancelled here.
		if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
		if ((event.getEntity() instanceof WelveniaIveliaEntity ivelia && ivelia.sceneKind() >= 0)
			|| (event.getEntity() instanceof ServerPlayer player && playerLocked(player))) {
			event.setCanceled(true);
		}
	}

	private WelveniaIveliaStoryNetwork() {
	}

	/**
	 * The codec writes fields in declaration order and reads them back in the same order; bossId,
	 * serial, kind and elapsed use VarInts.
	 */
	public record Scene(int bossId, UUID uuid, int serial, int kind, boolean playing, int elapsed, double x, double y, double z, float yaw) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Scene> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("welvenia", "ivelia_intro"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Scene> CODEC = StreamCodec.of((buffer, packet) -> {
			buffer.writeVarInt(packet.bossId);
			buffer.writeUUID(packet.uuid);
			buffer.writeVarInt(packet.serial);
			buffer.writeVarInt(packet.kind);
			buffer.writeBoolean(packet.playing);
			buffer.writeVarInt(packet.elapsed);
			buffer.writeDouble(packet.x);
			buffer.writeDouble(packet.y);
			buffer.writeDouble(packet.z);
			buffer.writeFloat(packet.yaw);
		}, buffer -> new Scene(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean(), buffer.readVarInt(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readFloat()));
		/**
		 * Builds a scene with kind fixed at 0.
		 */
		public Scene(int bossId, UUID uuid, int serial, boolean playing, int elapsed, double x, double y, double z, float yaw) { this(bossId, uuid, serial, 0, playing, elapsed, x, y, z, yaw); }
		@Override public CustomPacketPayload.Type<Scene> type() { return TYPE; }
	}

	/**
	 * Sent by a client that skips. It carries the scene's bossId, UUID and serial so the server
	 * can find the scene.
	 */
	public record Skip(int bossId, UUID uuid, int serial) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Skip> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("welvenia", "ivelia_intro_skip"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Skip> CODEC = StreamCodec.of((buffer, packet) -> {
			buffer.writeVarInt(packet.bossId);
			buffer.writeUUID(packet.uuid);
			buffer.writeVarInt(packet.serial);
		}, buffer -> new Skip(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt()));
		@Override public CustomPacketPayload.Type<Skip> type() { return TYPE; }
	}
}
