/*
 * After a village, Erdia or dry-village level reports its generation finished, rebuilds that
 * level's town block by block over many server ticks. Each region's two plans are built once on a
 * background thread and cached as futures; the tick handler polls them and skips the level until
 * both are ready. Placement runs in three ordered phases (legacy remake, district layout, then
 * entrance repairs), each with its own cursor saved in level data so progress survives restarts.
 * Players in the level see progress as overlay messages.
 */
package org.welvenia.welvenia;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid="welvenia")
public final class WelveniaTownRenovation {
    /**
     * blocks are placed in list order and tiles is the lookup for neighbouring blocks; detail
     * turns on wall-side recomputation in state(), and repairs holds a list that is placed only
     * after both main plans are finished.
     */
    private record Blueprint(List<WelveniaVillageLayout.Placement>blocks,Map<WelveniaVillageLayout.Pos,WelveniaVillageLayout.Tile>tiles,boolean detail,List<WelveniaVillageLayout.Placement>repairs){}

    /**
     * Legacy plan: no wall-side detail and no repairs.
     */
    private static Blueprint legacy(int seed){WelveniaTownRemake plan=WelveniaTownRemake.create(seed);final List<WelveniaVillageLayout.Placement>placements=plan.placements();return new Blueprint(placements,WelveniaTownDistricts.connectionNeighbors(placements,plan.tiles()),false,List.of());}
    /**
     * District plan: wall-side detail is on, and it carries the entrance repair list.
     */
    private static Blueprint district(int seed){WelveniaTownDistricts plan=WelveniaTownDistricts.create(seed);final List<WelveniaVillageLayout.Placement>placements=plan.placements();return new Blueprint(placements,WelveniaTownDistricts.connectionNeighbors(placements,plan.tiles()),true,plan.entranceRepairs());}
    /**
     * A single thread builds plans one at a time; as a daemon thread it does not hold the JVM open
     * at shutdown.
     */
    private static final ExecutorService PREPARER=Executors.newSingleThreadExecutor(task->{final Thread thread=new Thread(task,"Welvenia-town-plans");thread.setDaemon(true);return thread;});
    /**
     * Keyed by the number passed as seed, which tick() supplies as the region code 1–3, so each
     * region's plan is built at most once per run.
     */
    private static final Map<Integer,CompletableFuture<Blueprint>>LEGACY=new ConcurrentHashMap<>();private static final Map<Integer,CompletableFuture<Blueprint>>DISTRICTS=new ConcurrentHashMap<>();
    /**
     * The first call schedules the build and later calls reuse the same future. Null is returned
     * until it finishes. A failed build is logged and stays in the map, so that region keeps
     * getting null.
     */
    private static Blueprint readyPlan(Map<Integer,CompletableFuture<Blueprint>>plans,int seed,boolean detailed){final CompletableFuture<Blueprint>future=plans.computeIfAbsent(seed,key->CompletableFuture.supplyAsync(()->detailed?district(key):legacy(key),PREPARER).whenComplete((plan,error)->{if(error!=null)Welvenia.LOGGER.error("Unable to prepare village renovation {}",key,error);}));return future.isDone()&&!future.isCompletedExceptionally()?future.getNow(null):null;}
    /**
     * Saved cursor for the legacy plan: the index of its next placement, stored as a bare int and
     * starting at 0.
     */
    static final class Data extends SavedData{
        static final SavedDataType<Data>TYPE=new SavedDataType<>(Identifier.fromNamespaceAndPath("welvenia","town_renovation_v1"),Data::new,Codec.INT.xmap(Data::new,data->data.cursor));
        int cursor;Data(){}Data(int c){cursor=c;}
    }

    /**
     * Saved cursor into the district plan's blocks, in its own saved-data entry.
     */
    static final class DistrictData extends SavedData {
        static final SavedDataType<DistrictData>TYPE=new SavedDataType<>(Identifier.fromNamespaceAndPath("welvenia","town_districts_v1"),DistrictData::new,Codec.INT.xmap(DistrictData::new,data->data.cursor));
        int cursor;DistrictData(){}DistrictData(int cursor){this.cursor=cursor;}
    }

    /**
     * Saved cursor into the district plan's repairs list, which is only advanced after both other
     * cursors reach their ends.
     */
    static final class EntranceData extends SavedData {
        static final SavedDataType<EntranceData>TYPE=new SavedDataType<>(Identifier.fromNamespaceAndPath("welvenia","town_entrances_v1"),EntranceData::new,Codec.INT.xmap(EntranceData::new,data->data.cursor));
        int cursor;EntranceData(){}EntranceData(int cursor){this.cursor=cursor;}
    }

    // Renovation work is limited to about 4 ms per server tick; levels with players go first.
    @SubscribeEvent public static void tick(ServerTickEvent.Post event){final long deadline=System.nanoTime()+4_000_000L;final ArrayList<ServerLevel>levels=new ArrayList<>();event.getServer().getAllLevels().forEach(levels::add);levels.sort(Comparator.comparing(level->level.players().isEmpty()));
        // One deadline is shared by all levels, so a slow level leaves less time for the ones
        // after it.
        for(final ServerLevel level:levels){
            // A cursor below zero or past its plan's size makes the level be skipped, so nothing
            // is placed from an out-of-range index. While plans are still building, the notice
            // goes out on game times divisible by 100.
            final int region=WelveniaVillageWorld.isVillage(level)?1:WelveniaErdiaWorld.isErdia(level)?2:WelveniaDryVillageWorld.isDryVillage(level)?3:0;if(region==0)continue;final boolean done=region==1?WelveniaVillageWorld.finished(level):region==2?WelveniaErdiaWorld.finished(level):WelveniaDryVillageWorld.finished(level);if(!done)continue;final Blueprint legacyPlan=readyPlan(LEGACY,region,false);final Blueprint districtPlan=readyPlan(DISTRICTS,region,true);if(legacyPlan==null||districtPlan==null){if(level.getGameTime()%100L==0L)message(level,"마을 정비 준비 중");continue;}final Data legacyData=level.getDataStorage().computeIfAbsent(Data.TYPE);final DistrictData districtData=level.getDataStorage().computeIfAbsent(DistrictData.TYPE);if(legacyData.cursor<0||legacyData.cursor>legacyPlan.blocks().size()||districtData.cursor<0||districtData.cursor>districtPlan.blocks().size())continue;final EntranceData entranceData=level.getDataStorage().computeIfAbsent(EntranceData.TYPE);if(entranceData.cursor<0||entranceData.cursor>districtPlan.repairs().size())continue;
            // Only one main phase advances per tick: the district plan starts once the legacy
            // cursor equals its size. setDirty is called only when the cursor moved.
            final int before=legacyData.cursor+districtData.cursor+entranceData.cursor;if(legacyData.cursor<legacyPlan.blocks().size()){final int next=apply(level,legacyPlan,legacyData.cursor,deadline);if(next!=legacyData.cursor){legacyData.cursor=next;legacyData.setDirty();}}
            else if(districtData.cursor<districtPlan.blocks().size()){final int next=apply(level,districtPlan,districtData.cursor,deadline);if(next!=districtData.cursor){districtData.cursor=next;districtData.setDirty();}}
            // Repairs can run in the same tick the district phase finishes, as a plan with an
            // empty tile map and no detail.
            if(legacyData.cursor==legacyPlan.blocks().size()&&districtData.cursor==districtPlan.blocks().size()){final int next=apply(level,new Blueprint(districtPlan.repairs(),Map.of(),false,List.of()),entranceData.cursor,deadline);if(next!=entranceData.cursor){entranceData.cursor=next;entranceData.setDirty();}}
            // Example: 1500 of 6000 placements gives 1500*100/6000 = 25%. The finish message is
            // sent only on the tick the sum reaches the total, so it is not repeated.
            final int after=legacyData.cursor+districtData.cursor+entranceData.cursor;final int total=legacyPlan.blocks().size()+districtPlan.blocks().size()+districtPlan.repairs().size();if(after!=before&&after==total)message(level,"마을 정비 완료");else if(after<total&&level.getGameTime()%100L==0L)message(level,"마을 정비 중 · "+after*100/total+"%");if(System.nanoTime()>=deadline)break;}}

    /**
     * The true flag shows the text as an overlay rather than in chat.
     */
    private static void message(ServerLevel level,String text){for(final ServerPlayer player:level.players())player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(text)),true);}

    /**
     * Places at most 512 entries per call and stops at the deadline. Each chunk is loaded before
     * its block is read, and a block that already matches is skipped. Flag 2 updates clients
     * without neighbour updates. If setBlock fails, the cursor is not advanced, so that entry is
     * retried next tick. Returns the next index to place.
     */
    private static int apply(ServerLevel level,Blueprint plan,int cursor,long deadline){final int end=Math.min(plan.blocks().size(),cursor+512);while(cursor<end&&System.nanoTime()<deadline){final var block=plan.blocks().get(cursor);final var p=block.pos();level.getChunk(p.x()>>4,p.z()>>4);final var pos=new BlockPos(p.x(),p.y(),p.z());final var state=state(block,plan);if(!level.getBlockState(pos).equals(state)&&!level.setBlock(pos,state,2))break;cursor++;}return cursor;}

    /**
     * For detail plans, any state with wall-side properties has all four sides recomputed from the
     * tiles at the same y, one step along z (north -1, south +1) or x (east +1, west -1).
     */
    private static BlockState state(WelveniaVillageLayout.Placement block,Blueprint plan){var state=WelveniaVillageWorld.connectedState(block,plan.tiles());if(plan.detail()&&state.hasProperty(BlockStateProperties.NORTH_WALL)){final var pos=block.pos();state=state.setValue(BlockStateProperties.NORTH_WALL,wallSide(new WelveniaVillageLayout.Pos(pos.x(),pos.y(),pos.z()-1),plan.tiles())).setValue(BlockStateProperties.SOUTH_WALL,wallSide(new WelveniaVillageLayout.Pos(pos.x(),pos.y(),pos.z()+1),plan.tiles())).setValue(BlockStateProperties.EAST_WALL,wallSide(new WelveniaVillageLayout.Pos(pos.x()+1,pos.y(),pos.z()),plan.tiles())).setValue(BlockStateProperties.WEST_WALL,wallSide(new WelveniaVillageLayout.Pos(pos.x()-1,pos.y(),pos.z()),plan.tiles()));}return state;}

    /**
     * LOW only when a tile exists there, is not walk-through, and its block name is not a slab,
     * stairs, lantern, chain, glass or water; otherwise NONE. TALL is never produced.
     */
    private static WallSide wallSide(WelveniaVillageLayout.Pos pos,Map<WelveniaVillageLayout.Pos,WelveniaVillageLayout.Tile>tiles){final var tile=tiles.get(pos);return tile!=null&&!tile.walkThrough()&&!tile.block().endsWith("_slab")&&!tile.block().endsWith("_stairs")&&!tile.block().endsWith("_lantern")&&!tile.block().contains("chain")&&!tile.block().contains("glass")&&!tile.block().equals("water")?WallSide.LOW:WallSide.NONE;}

    private WelveniaTownRenovation(){}
}
