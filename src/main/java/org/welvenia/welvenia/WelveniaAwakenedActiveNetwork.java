/*
 * Carries the awakened-active abilities between server and client as custom payloads. The client
 * sends only Use, and the server answers by calling WelveniaAwakenedActives.activate. The server
 * sends Meter to a single player, Cancel to everyone in a level, and Flight and Cue to players
 * within 80 blocks. The valid checks run both before sending and again while decoding, so a Flight
 * or Cue that fails them is never sent and a malformed one is never decoded.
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
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid="welvenia")
public final class WelveniaAwakenedActiveNetwork {
	private static Identifier id(String path){return Identifier.fromNamespaceAndPath("welvenia",path);}
	/**
	 * The three doubles go out in x, y, z order, and read must consume them in exactly that order.
	 */
	private static void write(RegistryFriendlyByteBuf buffer,Vec3 value){buffer.writeDouble(value.x);buffer.writeDouble(value.y);buffer.writeDouble(value.z);}
	private static Vec3 read(RegistryFriendlyByteBuf buffer){return new Vec3(buffer.readDouble(),buffer.readDouble(),buffer.readDouble());}
	/**
	 * Rejects NaN and both infinities on any axis.
	 */
	private static boolean finite(Vec3 value){return Double.isFinite(value.x)&&Double.isFinite(value.y)&&Double.isFinite(value.z);}
	/**
	 * With limit 24, the end point and every path point must lie within 576 squared blocks of at;
	 * for kind 5 that becomes 1600. The direction length-squared window of 0.5 to 1.5 accepts a
	 * normalized vector (1.0) and rejects a zero vector. Path points are each measured from at,
	 * not from the previous point.
	 */
	static boolean valid(Cue value){
		// kind 5 reaches further than the other actives
		int limit=value.kind==5?40:24;
		return value.kind>=0&&value.kind<WelveniaAwakenedActives.ALL.size()&&
			value.phase>=0&&value.phase<=2&&
			value.duration>0&&value.duration<=100&&
			finite(value.at)&&finite(value.to)&&finite(value.direction)&&
			value.at.distanceToSqr(value.to)<=limit*(double)limit&&
			value.direction.lengthSqr()>.5&&value.direction.lengthSqr()<1.5&&
			value.path.size()<=4&&value.path.stream().allMatch(point->finite(point)&&point.distanceToSqr(value.at)<=limit*(double)limit);
	}
	/**
	 * Entity ids must be positive. The origin is only checked for finiteness, not for distance.
	 */
	static boolean valid(Flight value){
		return value.owner>0&&value.arrow>0&&finite(value.origin)&&finite(value.direction)&&
			value.direction.lengthSqr()>.5&&value.direction.lengthSqr()<1.5;
	}
	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event){
		// The registrar is versioned "1", so a change to any payload layout below changes what
		// both sides expect.
		PayloadRegistrar registrar=event.registrar("1");
		// Use is the only client-to-server payload. A context whose player is not a ServerPlayer
		// is silently ignored.
		registrar.playToServer(Use.TYPE,Use.CODEC,(Use payload,IPayloadContext context)->{
			if(context.player() instanceof ServerPlayer player) WelveniaAwakenedActives.activate(player);
		});
		// These client-bound payloads are registered without a handler in this class.
		registrar.playToClient(Meter.TYPE,Meter.CODEC);
		registrar.playToClient(Cue.TYPE,Cue.CODEC);
		registrar.playToClient(Cancel.TYPE,Cancel.CODEC);
		registrar.playToClient(Flight.TYPE,Flight.CODEC);
	}
	static void flight(ServerPlayer player,Arrow arrow){
		// The velocity is normalized. Vec3.normalize gives the zero vector for near-zero motion,
		// which then fails valid, so an arrow that is not moving sends nothing.
		Flight value=new Flight(player.getUUID(),player.getId(),player.level().dimension().identifier(),arrow.getId(),arrow.getUUID(),player.level().getGameTime(),arrow.position(),arrow.getDeltaMovement().normalize());
		if(!valid(value)) return;
		// The radius is measured from the arrow: 80 squared is 6400. Only players in the shooter's
		// level are considered.
		for(ServerPlayer nearby:player.level().players())if(nearby.distanceToSqr(arrow)<=80*80)PacketDistributor.sendToPlayer(nearby,value);
	}
	static void cancel(ServerLevel level,UUID owner){
		// Cancel goes to every player in the level with no distance filter, and is identified only
		// by the owner's UUID.
		for(ServerPlayer player:level.players())PacketDistributor.sendToPlayer(player,new Cancel(owner));
	}
	static void meter(ServerPlayer player,int kind,int cooldown,int channel,int total){
		// Meter goes only to its own player, so other clients never see this cooldown or channel
		// state.
		PacketDistributor.sendToPlayer(player,new Meter(kind,cooldown,channel,total));
	}
	static void cue(ServerPlayer player,int kind,int phase,int duration,Vec3 at,Vec3 to,Vec3 direction,List<Vec3> path){
		// Each cue gets a fresh random token. The direction is normalized before validation, and
		// the path is copied, so later changes to the caller's list do not affect the payload.
		Cue value=new Cue(UUID.randomUUID(),player.level().dimension().identifier(),player.getId(),player.getUUID(),kind,phase,player.level().getGameTime(),duration,at,to,direction.normalize(),List.copyOf(path));
		if(!valid(value)) return;
		// Unlike flight, the distance here is measured from at, not from the player.
		for(ServerPlayer nearby:player.level().players())if(nearby.distanceToSqr(at)<=80*80)PacketDistributor.sendToPlayer(nearby,value);
	}
	public record Use() implements CustomPacketPayload{
		public static final Type<Use> TYPE=new Type<>(id("awakened_active_use"));
		/**
		 * Use carries no data, so its encoder writes nothing.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf,Use> CODEC=StreamCodec.of((buffer,value)->{},buffer->new Use());
		public Type<Use> type(){return TYPE;}
	}
	public record Meter(int kind,int cooldown,int channel,int total) implements CustomPacketPayload{
		public static final Type<Meter> TYPE=new Type<>(id("awakened_active_meter"));
		public static final StreamCodec<RegistryFriendlyByteBuf,Meter> CODEC=StreamCodec.of((buffer,value)->{buffer.writeVarInt(value.kind);buffer.writeVarInt(value.cooldown);buffer.writeVarInt(value.channel);buffer.writeVarInt(value.total);},buffer->new Meter(buffer.readVarInt(),buffer.readVarInt(),buffer.readVarInt(),buffer.readVarInt()));
		public Type<Meter> type(){return TYPE;}
	}
	public record Cancel(UUID owner) implements CustomPacketPayload{
		public static final Type<Cancel> TYPE=new Type<>(id("awakened_active_cancel"));
		public static final StreamCodec<RegistryFriendlyByteBuf,Cancel> CODEC=StreamCodec.of((buffer,value)->buffer.writeUUID(value.owner),buffer->new Cancel(buffer.readUUID()));
		public Type<Cancel> type(){return TYPE;}
	}
	public record Flight(UUID ownerUuid,int owner,Identifier dimension,int arrow,UUID arrowUuid,long started,Vec3 origin,Vec3 direction) implements CustomPacketPayload{
		public static final Type<Flight> TYPE=new Type<>(id("awakened_active_flight"));
		/**
		 * The writer's field order must match the reader's constructor argument order exactly.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf,Flight> CODEC=StreamCodec.of((buffer,value)->{buffer.writeUUID(value.ownerUuid);buffer.writeVarInt(value.owner);buffer.writeIdentifier(value.dimension);buffer.writeVarInt(value.arrow);buffer.writeUUID(value.arrowUuid);buffer.writeLong(value.started);write(buffer,value.origin);write(buffer,value.direction);},buffer->{
			Flight value=new Flight(buffer.readUUID(),buffer.readVarInt(),buffer.readIdentifier(),buffer.readVarInt(),buffer.readUUID(),buffer.readLong(),read(buffer),read(buffer));
			// Throwing here makes decoding fail, so an invalid flight never reaches client code.
			if(!valid(value)) throw new IllegalArgumentException("Invalid active flight");
			return value;
		});
		public Type<Flight> type(){return TYPE;}
	}
	public record Cue(UUID token,Identifier dimension,int owner,UUID ownerUuid,int kind,int phase,long started,int duration,Vec3 at,Vec3 to,Vec3 direction,List<Vec3> path) implements CustomPacketPayload{
		public static final Type<Cue> TYPE=new Type<>(id("awakened_active_cue"));
		public static final StreamCodec<RegistryFriendlyByteBuf,Cue> CODEC=StreamCodec.of((buffer,value)->{buffer.writeUUID(value.token);buffer.writeIdentifier(value.dimension);buffer.writeVarInt(value.owner);buffer.writeUUID(value.ownerUuid);buffer.writeVarInt(value.kind);buffer.writeVarInt(value.phase);buffer.writeLong(value.started);buffer.writeVarInt(value.duration);write(buffer,value.at);write(buffer,value.to);write(buffer,value.direction);buffer.writeVarInt(value.path.size());for(Vec3 point:value.path)write(buffer,point);},buffer->{
			UUID token=buffer.readUUID();
			Identifier dimension=buffer.readIdentifier();
			int owner=buffer.readVarInt();
			UUID ownerUuid=buffer.readUUID();
			int kind=buffer.readVarInt();
			int phase=buffer.readVarInt();
			long started=buffer.readLong();
			int duration=buffer.readVarInt();
			Vec3 at=read(buffer);
			Vec3 to=read(buffer);
			Vec3 direction=read(buffer);
			int size=buffer.readVarInt();
			// The count is checked before the loop, so a negative or huge varint cannot drive
			// reads or allocation.
			if(size<0||size>4) throw new IllegalArgumentException("Invalid active path");
			List<Vec3> path=new ArrayList<>();
			for(int index=0;index<size;index+=1)path.add(read(buffer));
			// The path is frozen with List.copyOf before validation, matching what the server-side
			// cue method builds.
			Cue value=new Cue(token,dimension,owner,ownerUuid,kind,phase,started,duration,at,to,direction,List.copyOf(path));
			if(!valid(value)) throw new IllegalArgumentException("Invalid active cue");
			return value;
		});
		public Type<Cue> type(){return TYPE;}
	}
	/**
	 * Only static members are used, so the class is never instantiated.
	 */
	private WelveniaAwakenedActiveNetwork(){}
}
