/*
 * Registers the intro's two packets: Scene goes from server to client and Skip from client to
 * server. It also does the server-side work. A Skip reaches the boss only when both entity id and
 * uuid match, and send builds a Scene from the boss's current state. While an intro plays, damage
 * is cancelled for a boss in action 5 and for any player a nearby boss lists as an intro viewer.
 * Damage tagged as bypassing invulnerability still applies.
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
public final class WelveniaVaelithStoryNetwork {
   @SubscribeEvent
   public static void register(RegisterPayloadHandlersEvent event) {
      // "1" is the version string for these payloads.
      PayloadRegistrar registrar = event.registrar("1");
      registrar.playToClient(WelveniaVaelithStoryNetwork.Scene.TYPE, WelveniaVaelithStoryNetwork.Scene.CODEC);
      registrar.playToServer(
         WelveniaVaelithStoryNetwork.Skip.TYPE,
         WelveniaVaelithStoryNetwork.Skip.CODEC,
         (packet, context) -> {
            // Both id and uuid must match, since a numeric id alone could name a different entity.
            if (context.player() instanceof ServerPlayer player && player.level().getEntity(packet.bossId()) instanceof WelveniaVaelithEntity boss && boss.getUUID().equals(packet.uuid())) {
               boss.skipIntro(player, packet.serial());
            }
         }
      );
   }

   /**
    * playing=false tells the client to end the run with this uuid and serial. elapsed lets a
    * client that joins late start partway in.
    */
   static void send(WelveniaVaelithEntity boss, ServerPlayer player, boolean playing) {
      PacketDistributor.sendToPlayer(
         player,
         new WelveniaVaelithStoryNetwork.Scene(
            boss.getId(), boss.getUUID(), boss.introSerial(), playing, boss.elapsed(), boss.getX(), boss.getY(), boss.getZ(), boss.getYRot()
         ),
         new CustomPacketPayload[0]
      );
   }

   /**
    * Looks for bosses within 48 blocks of the player's box that name the player as an intro
    * viewer.
    */
   public static boolean playerLocked(ServerPlayer player) {
      return !player.level()
         .getEntitiesOfClass(
            WelveniaVaelithEntity.class, player.getBoundingBox().inflate(48.0), boss -> boss.introViewer(player)
         )
         .isEmpty();
   }

   /**
    * Highest priority so the cancel is seen before lower-priority handlers run.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void protect(LivingIncomingDamageEvent event) {
      if (!event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
         if (event.getEntity() instanceof WelveniaVaelithEntity boss && boss.action() == 5 || event.getEntity() instanceof ServerPlayer player && playerLocked(player)) {
            event.setCanceled(true);
         }
      }
   }

   private WelveniaVaelithStoryNetwork() {
   }

   /**
    * The writer and reader use the same field order, so a change to one side must be mirrored in
    * the other.
    */
   public record Scene(
      int bossId, UUID uuid, int serial, boolean playing, int elapsed, double x, double y, double z, float yaw
   ) implements CustomPacketPayload {
      public static final Type<WelveniaVaelithStoryNetwork.Scene> TYPE = new Type(
         Identifier.fromNamespaceAndPath("welvenia", "vaelith_intro")
      );
      public static final StreamCodec<RegistryFriendlyByteBuf, WelveniaVaelithStoryNetwork.Scene> CODEC = StreamCodec.of(
         (buffer, packet) -> {
            buffer.writeVarInt(packet.bossId);
            buffer.writeUUID(packet.uuid);
            buffer.writeVarInt(packet.serial);
            buffer.writeBoolean(packet.playing);
            buffer.writeVarInt(packet.elapsed);
            buffer.writeDouble(packet.x);
            buffer.writeDouble(packet.y);
            buffer.writeDouble(packet.z);
            buffer.writeFloat(packet.yaw);
         },
         buffer -> new WelveniaVaelithStoryNetwork.Scene(
            buffer.readVarInt(),
            buffer.readUUID(),
            buffer.readVarInt(),
            buffer.readBoolean(),
            buffer.readVarInt(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readFloat()
         )
      );

      public Type<WelveniaVaelithStoryNetwork.Scene> type() {
         return TYPE;
      }
   }

   /**
    * Names a run by entity id, uuid and serial, which the boss receives in skipIntro.
    */
   public record Skip(int bossId, UUID uuid, int serial) implements CustomPacketPayload {
      public static final Type<WelveniaVaelithStoryNetwork.Skip> TYPE = new Type(
         Identifier.fromNamespaceAndPath("welvenia", "vaelith_intro_skip")
      );
      public static final StreamCodec<RegistryFriendlyByteBuf, WelveniaVaelithStoryNetwork.Skip> CODEC = StreamCodec.of(
         (buffer, packet) -> {
            buffer.writeVarInt(packet.bossId);
            buffer.writeUUID(packet.uuid);
            buffer.writeVarInt(packet.serial);
         },
         buffer -> new WelveniaVaelithStoryNetwork.Skip(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt())
      );

      public Type<WelveniaVaelithStoryNetwork.Skip> type() {
         return TYPE;
      }
   }
}
