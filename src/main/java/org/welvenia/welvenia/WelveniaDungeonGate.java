/*
 * Adds a dungeon gate block and its item, and opens the dungeon menu when a player right-clicks a
 * gate with the main hand. Every 40 ticks of each server player it runs one check per level per
 * game tick in story levels, skipping Silvermere, Harbor, Varhen and Stillmere while they are
 * unfinished. The check either puts END_ROD particles over the saved gate or places a new gate. A
 * new gate goes at the first loaded, safe spot on the z edges of rings of radius 3 to 8 around the
 * chapter entry.
 */
package org.welvenia.welvenia;

import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaDungeonGate {
	/**
	 * Both registers take effect only after register gives them the mod event bus; BLOCK.get()
	 * fails before that.
	 */
	private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("welvenia");
	private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("welvenia");
	/**
	 * Strength 3.5, drops only with the correct tool, and light level 10 in every state.
	 */
	public static final DeferredBlock<Block> BLOCK = BLOCKS.registerSimpleBlock("dungeon_gate", () -> BlockBehaviour.Properties.of().strength(3.5F).requiresCorrectToolForDrops().lightLevel(s -> 10));
	public static final DeferredItem<BlockItem> ITEM = ITEMS.registerSimpleBlockItem(BLOCK);
	// Game time of the last gate check per level, so several players don't repeat it in the same tick
	private static final Map<ServerLevel, Long> LAST = new WeakHashMap<>();
	/**
	 * The codec stores only the packed position; Long.MIN_VALUE, set by the no-argument
	 * constructor that computeIfAbsent uses, means no gate has been placed in this level yet.
	 */
	static final class GateData extends SavedData { static final SavedDataType<GateData> TYPE=new SavedDataType<>(Identifier.fromNamespaceAndPath("welvenia","dungeon_gate_v1"),GateData::new,Codec.LONG.xmap(GateData::new,d->d.position));long position=Long.MIN_VALUE;GateData(){}GateData(long p){position=p;}}

	public static void register(IEventBus bus){BLOCKS.register(bus);ITEMS.register(bus);}
	/**
	 * Scans the 11 by 5 by 11 box around the player and returns true at the first gate whose
	 * centre is within 6 blocks (squared distance 36); a gate 5 east and 5 south is in the box but
	 * about 7 blocks away, so it does not count.
	 */
	static boolean near(ServerPlayer player){ServerLevel l=player.level();BlockPos c=player.blockPosition();for(BlockPos p:BlockPos.betweenClosed(c.offset(-5,-2,-5),c.offset(5,2,5)))if(l.getBlockState(p).is(BLOCK.get())&&player.distanceToSqr(p.getX()+.5,p.getY()+.5,p.getZ()+.5)<=36)return true;return false;}
	/**
	 * Off-hand clicks return early so one click runs this once; cancelling stops the block's own
	 * use and reports SUCCESS, and only the server-side event opens the menu.
	 */
	@SubscribeEvent public static void use(PlayerInteractEvent.RightClickBlock e){if(e.getHand()!=InteractionHand.MAIN_HAND||!e.getLevel().getBlockState(e.getPos()).is(BLOCK.get()))return;e.setCanceled(true);e.setCancellationResult(InteractionResult.SUCCESS);if(e.getEntity() instanceof ServerPlayer p)WelveniaDungeons.menu(p);}
	// Every 40 ticks: shows particles over the placed gate, or places one in a ring around the chapter entry
	@SubscribeEvent public static void tick(PlayerTickEvent.Post e){if(!(e.getEntity() instanceof ServerPlayer))return;ServerPlayer p=(ServerPlayer)e.getEntity();if(p.tickCount%40!=0)return;ServerLevel l=p.level();if(!WelveniaChapterTravel.story(l)||LAST.getOrDefault(l,-1L)==l.getGameTime())return;if((WelveniaSilvermereWorld.isSilvermere(l)&&!WelveniaSilvermereWorld.finished(l))||(WelveniaHarborWorld.isHarbor(l)&&!WelveniaHarborWorld.finished(l))||(WelveniaVarhenWorld.isVarhen(l)&&!WelveniaVarhenWorld.finished(l))||(WelveniaStillmereWorld.isStillmere(l)&&!WelveniaStillmereWorld.finished(l)))return;LAST.put(l,l.getGameTime());GateData d=l.getDataStorage().computeIfAbsent(GateData.TYPE);if(d.position!=Long.MIN_VALUE&&l.getBlockState(BlockPos.of(d.position)).is(BLOCK.get())){BlockPos g=BlockPos.of(d.position);l.sendParticles(ParticleTypes.END_ROD,g.getX()+.5,g.getY()+1.35,g.getZ()+.5,3,.3,.3,.3,.005);return;}BlockPos c=WelveniaVillageWorld.pos(WelveniaStillmereWorld.isStillmere(l)?WelveniaStillmereLayout.ENTRY:WelveniaVarhenWorld.isVarhen(l)?WelveniaVarhenLayout.ENTRY:WelveniaVillageWorld.isVillage(l)?WelveniaVillageLayout.ENTRY:WelveniaErdiaWorld.isErdia(l)?WelveniaErdiaLayout.ENTRY:WelveniaDryVillageWorld.isDryVillage(l)?WelveniaDryVillageLayout.ENTRY:WelveniaSilvermereWorld.isSilvermere(l)?WelveniaSilvermereLayout.ENTRY:WelveniaHarborWorld.isHarbor(l)?WelveniaHarborLayout.ENTRY:WelveniaKingdomLayout.ENTRY4);for(int r=3;r<=8;r++)for(int x=-r;x<=r;x++)for(int z:new int[]{-r,r}){BlockPos t=c.offset(x,0,z);if(l.hasChunkAt(t)&&WelveniaChapterTravel.safe(l,t)&&l.getBlockState(t.above(2)).isAir()&&l.getEntitiesOfClass(Entity.class,new AABB(t).inflate(1.5),q->q.getPersistentData().contains("WelveniaChapterTarget")).isEmpty()){if(l.setBlock(t,BLOCK.get().defaultBlockState(),3)){d.position=t.asLong();d.setDirty();}return;}}}
	private WelveniaDungeonGate(){}
}
