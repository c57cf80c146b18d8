/*
 * Defines the two dungeon payloads: View goes from server to client and has no handler here. Each
 * Action a client sends is passed, by kind, to WelveniaDungeons' menu, enter or leave for the
 * sending player.
 */
package org.welvenia.welvenia;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaDungeonNetwork {
	/**
	 * Action kind codes; any other value matches no case and the packet does nothing.
	 */
	static final int OPEN=0, ENTER=1, LEAVE=2;
	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent e){
		// Client and server must register the same version string "2" for these payloads to be
		// accepted.
		PayloadRegistrar r=e.registrar("2");
		r.playToClient(View.TYPE,View.CODEC);
		// Payloads whose context player is not a ServerPlayer are dropped before the switch.
		r.playToServer(Action.TYPE,Action.CODEC,(Action a,IPayloadContext ctx)->{
			if(!(ctx.player() instanceof ServerPlayer p))
				return;
			switch(a.kind){
				case OPEN -> WelveniaDungeons.menu(p);
				case ENTER -> WelveniaDungeons.enter(p,a.dungeon);
				case LEAVE -> WelveniaDungeons.leave(p);
			}
		});
	}
	/**
	 * Fields are written and read in the same order, so adding one means changing both lambdas.
	 * The active string is capped at 48 characters, and a longer string makes the write throw.
	 */
	public record View(boolean show,int level,boolean clearedSeven,boolean nearGate,boolean creative,String active,int progress,boolean complete,boolean clearedLucerina) implements CustomPacketPayload{public static final Type<View> TYPE=new Type<>(Identifier.fromNamespaceAndPath("welvenia","dungeon_view"));public static final StreamCodec<RegistryFriendlyByteBuf,View> CODEC=CustomPacketPayload.codec((v,b)->{b.writeBoolean(v.show);b.writeVarInt(v.level);b.writeBoolean(v.clearedSeven);b.writeBoolean(v.nearGate);b.writeBoolean(v.creative);b.writeUtf(v.active,48);b.writeVarInt(v.progress);b.writeBoolean(v.complete);b.writeBoolean(v.clearedLucerina);},b->new View(b.readBoolean(),b.readVarInt(),b.readBoolean(),b.readBoolean(),b.readBoolean(),b.readUtf(48),b.readVarInt(),b.readBoolean(),b.readBoolean()));@Override public Type<View> type(){return TYPE;}}
	/**
	 * The dungeon id is capped at 48 characters and is sent with every kind, though only ENTER
	 * passes it on.
	 */
	public record Action(int kind,String dungeon) implements CustomPacketPayload{public static final Type<Action> TYPE=new Type<>(Identifier.fromNamespaceAndPath("welvenia","dungeon_action"));public static final StreamCodec<RegistryFriendlyByteBuf,Action> CODEC=CustomPacketPayload.codec((a,b)->{b.writeVarInt(a.kind);b.writeUtf(a.dungeon,48);},b->new Action(b.readVarInt(),b.readUtf(48)));@Override public Type<Action> type(){return TYPE;}}
	private WelveniaDungeonNetwork(){}
}
