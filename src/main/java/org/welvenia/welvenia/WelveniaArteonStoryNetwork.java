/*
 * Defines the wire format of the Arteon story: a Scene payload sent from server to client, and a
 * Skip payload sent back from client to server. send fills a Scene from the boss's current story
 * serial, scene, tick, position and yaw. The Skip handler accepts a vote only when the sender is a
 * server player and the boss id resolves to an Arteon with the stated UUID within 64 blocks.
 * playerLocked and protectViewer together cancel most damage to any player that a nearby boss
 * counts as a story participant.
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
public final class WelveniaArteonStoryNetwork {
  private WelveniaArteonStoryNetwork() {
  }

  @SubscribeEvent
  public static void register(RegisterPayloadHandlersEvent event) {
    // Both payloads are registered under protocol version "1".
    PayloadRegistrar registrar = event.registrar("1");
    registrar.playToClient(Scene.TYPE, Scene.CODEC);
    registrar.playToServer(Skip.TYPE, Skip.CODEC, (packet, context) -> {
      // Each check must pass: server player, matching entity id and UUID, and at most 64 blocks
      // away (compared squared).
      if (!(context.player() instanceof ServerPlayer player)
          || !(player.level().getEntity(packet.bossId)
            instanceof WelveniaArteonEntity boss)
          || !boss.getUUID().equals(packet.bossUuid)
          || boss.distanceToSqr(player) > 64.0 * 64.0) {
        return;
      }
      // The serial from the client is passed through, so the vote refers to the scene the client
      // was shown.
      boss.voteToSkipStory(player, packet.serial);
    });
  }

  public static void send(WelveniaArteonEntity boss,
      ServerPlayer player) {
    // The boss's current story tick goes into the elapsed field. The client starts its playback
    // age from that value.
    PacketDistributor.sendToPlayer(player, new Scene(boss.getId(),
      boss.getUUID(), boss.getStorySerial(), boss.getProfile(),
      boss.getStoryScene(), boss.getStoryTick(), boss.getX(), boss.getY(),
      boss.getZ(), boss.getYRot()));
  }

  public static boolean playerLocked(ServerPlayer player) {
    // The search area is the player's box grown by 64 in every direction, so it is a cube rather
    // than a sphere.
    return !player.level().getEntitiesOfClass(WelveniaArteonEntity.class,
      player.getBoundingBox().inflate(64.0),
      boss -> boss.isStoryParticipant(player)).isEmpty();
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void protectViewer(LivingIncomingDamageEvent event) {
    // This runs at highest priority. Damage tagged as bypassing invulnerability is still allowed
    // through.
    if (event.getEntity() instanceof ServerPlayer player
        && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
        && playerLocked(player)) {
      event.setCanceled(true);
    }
  }

  public record Scene(int bossId, UUID bossUuid, int serial, int profile,
      int kind, int elapsed, double x, double y, double z, float yaw)
      implements CustomPacketPayload {
    public static final Type<Scene> TYPE = new Type<>(
      Identifier.fromNamespaceAndPath("welvenia", "arteon_story"));
    /**
     * The writer and reader must keep the same field order and encodings, or every later field is
     * misread.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Scene> CODEC =
      StreamCodec.of((buffer, packet) -> {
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
      }, buffer -> new Scene(buffer.readVarInt(), buffer.readUUID(),
        buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
        buffer.readVarInt(), buffer.readDouble(), buffer.readDouble(),
        buffer.readDouble(), buffer.readFloat()));

    @Override
    public Type<Scene> type() {
      return TYPE;
    }
  }

  public record Skip(int bossId, UUID bossUuid, int serial)
      implements CustomPacketPayload {
    public static final Type<Skip> TYPE = new Type<>(
      Identifier.fromNamespaceAndPath("welvenia", "arteon_story_skip"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Skip> CODEC =
      StreamCodec.of((buffer, packet) -> {
        buffer.writeVarInt(packet.bossId);
        buffer.writeUUID(packet.bossUuid);
        buffer.writeVarInt(packet.serial);
      }, buffer -> new Skip(buffer.readVarInt(), buffer.readUUID(),
        buffer.readVarInt()));

    @Override
    public Type<Skip> type() {
      return TYPE;
    }
  }
}
