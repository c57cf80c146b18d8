/*
 * Builds a fixed starting village in its own dimension a little at a time across server ticks, and
 * moves players there once it is complete. enter() checks the saved progress and either teleports
 * the player at once or queues them in a per-server Job. The player tick handler advances that job
 * at most once per overworld game tick: it forces the needed chunks, then places layout entries
 * against a persisted cursor, then hands off to finish() for a second cursor-driven pass, door
 * setup and teleporting queued players. Other handlers cover the return stone, resident dialogue,
 * carrying story tags across player clones and redirecting respawns into finished story regions.
 */
package org.welvenia.welvenia;

import com.mojang.serialization.Codec;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid="welvenia")
public final class WelveniaVillageWorld {
    /**
     * Key of the chapter-one dimension. isVillage and the respawn default region both compare
     * against it, and enter() reports a load failure when the server has no level under this key.
     */
    public static final ResourceKey<Level> DIMENSION=ResourceKey.create(Registries.DIMENSION,Identifier.fromNamespaceAndPath("welvenia","chapter_one"));
    /**
     * Persistent-data key of a compound on the player; clone() deep-copies it to the new player
     * entity so it survives death.
     */
    static final String RETURN="WelveniaVillageReturn";
    /**
     * Boolean player flag; respawn() redirects a respawn only while it is true, and clone()
     * carries it over.
     */
    static final String ACTIVE="WelveniaVillageActive";
    /**
     * Tag key naming resident actors; ensureResident and configureNpc write it, and
     * residentInteract treats any entity with a non-empty value as a resident.
     */
    private static final String RESIDENT="WelveniaVillageResident";
    /**
     * BUDGET caps the entries processed per tick in both passes. JOBS holds at most one job per
     * server, and the presence of an entry is what keeps the tick handler building.
     */
    private static final int BUDGET=1536; private static final WeakHashMap<MinecraftServer,Job> JOBS=new WeakHashMap<>();
    /**
     * Player tickCount of the last boss check, so a player standing in the arena triggers a check
     * at most once every 100 ticks; a missing entry defaults to -1000, which lets the first check
     * run immediately.
     */
    private static final WeakHashMap<ServerPlayer,Integer> LAST_BOSS_ATTEMPT=new WeakHashMap<>();
    /**
     * Tables derived from the layout once at class load. NPC_POINTS keeps the story points whose
     * catalog target kind is "NPC". FINISH_TOTAL is the finish cursor's range: finish placements,
     * then NPC points, then residents; for example 40 placements, 5 NPC points and 3 residents
     * give 48. STATES caches the resolved block state for each tile.
     */
    private static final WelveniaVillageLayout LAYOUT=WelveniaVillageLayout.create(); private static final List<WelveniaVillageLayout.Placement> BLOCKS=LAYOUT.placements(); private static final List<WelveniaVillageLayout.Placement> FINISH=WelveniaVillageFinish.placements(); private static final List<WelveniaVillageLayout.StoryPoint> NPC_POINTS=WelveniaVillageLayout.POINTS.stream().filter(point->WelveniaChapterCatalog.TARGET_BY_ID.get(point.target()).kind().equals("NPC")).toList(); private static final int FINISH_TOTAL=FINISH.size()+NPC_POINTS.size()+WelveniaVillageLayout.RESIDENTS.size(); private static final Map<WelveniaVillageLayout.Pos,WelveniaVillageLayout.Tile> FINAL_TILES=finalTiles(); private static final Map<WelveniaVillageLayout.Tile,BlockState> STATES=new HashMap<>(); private record Chunk(int x,int z) {}
    /**
     * Distinct chunk coordinates of every story-point anchor and resident. A right shift by 4
     * floors the division by 16, so x=37 gives chunk 2 and x=-1 gives chunk -1. An entry's index
     * is its bit in LeaseData.owned, so the order must stay the same between runs for saved leases
     * to release the right chunks.
     */
    private static final List<Chunk> CHUNKS=Stream.concat(WelveniaVillageLayout.POINTS.stream().map(point->new Chunk(point.anchor().x()>>4,point.anchor().z()>>4)),WelveniaVillageLayout.RESIDENTS.stream().map(resident->new Chunk(resident.pos().x()>>4,resident.pos().z()>>4))).distinct().toList();
    /**
     * The build cursor runs through sections in order: block placements, then plaques, then story
     * points, then residents. With 1000 blocks and 10 plaques, cursor 1005 is plaque 5 and cursor
     * 1012 is story point 2.
     */
    private static final int TOTAL=BLOCKS.size()+LAYOUT.plaques().size()+WelveniaVillageLayout.POINTS.size()+WelveniaVillageLayout.RESIDENTS.size();
    /**
     * Saved build cursor, stored as a bare int. ready() needs exact equality with TOTAL, so if the
     * layout grows after a save, the village counts as unfinished and building resumes from the
     * stored cursor. A stored value above TOTAL makes enter() refuse instead.
     */
    static final class BuildData extends SavedData { static final SavedDataType<BuildData> TYPE=new SavedDataType<>(Identifier.fromNamespaceAndPath("welvenia","chapter_one_v1"),BuildData::new,Codec.INT.xmap(BuildData::new,d->d.cursor)); int cursor; BuildData() { cursor=0; } BuildData(int cursor) { this.cursor=cursor; } boolean ready() { return cursor==TOTAL; } }
    /**
     * Saved bitmask of chunks this class forced: bit i set means CHUNKS entry i was forced by the
     * build and must be un-forced when leases are released.
     */
    static final class LeaseData extends SavedData { static final SavedDataType<LeaseData> TYPE=new SavedDataType<>(Identifier.fromNamespaceAndPath("welvenia","chapter_one_leases_v1"),LeaseData::new,Codec.LONG.xmap(LeaseData::new,d->d.owned)); long owned; LeaseData() { owned=0; } LeaseData(long o) { owned=o; } }
    /**
     * Saved finish cursor over FINISH_TOTAL. valid() rejects values outside 0..FINISH_TOTAL, and
     * enter() and the tick handler check it before any work starts.
     */
    static final class FinishData extends SavedData { static final SavedDataType<FinishData> TYPE=new SavedDataType<>(Identifier.fromNamespaceAndPath("welvenia","chapter_one_finish_v2"),FinishData::new,Codec.INT.xmap(FinishData::new,d->d.cursor)); int cursor; FinishData() { cursor=0; } FinishData(int c) { cursor=c; } boolean ready() { return cursor==FINISH_TOTAL; } boolean valid() { return cursor>=0&&cursor<=FINISH_TOTAL; } }
    /**
     * Pending records the dimension a queued player was in and whether the trip is a preview;
     * finish() teleports the player only if they are still in that dimension. Job.waiting keeps
     * queue order, and entering again replaces the player's earlier entry. lastTick holds the
     * overworld game time of the last step, so several players ticking in one game tick cause only
     * one step. nextChunk indexes CHUNKS during the chunk-forcing phase.
     */
    private record Pending(ResourceKey<Level> from,boolean preview) {} private static final class Job { final ServerLevel level; final Map<UUID,Pending> waiting=new LinkedHashMap<>(); long lastTick=Long.MIN_VALUE; int nextChunk; Job(ServerLevel l) { level=l; } }
    /**
     * True only for the chapter-one dimension.
     */
    private WelveniaVillageWorld() {} public static boolean isVillage(Level level) { return level.dimension().equals(DIMENSION); }
    /**
     * chapterClock is true in the overworld and in the village, kingdom, Silvermere and harbor
     * dimensions. pos converts a layout position to a BlockPos.
     */
    static boolean chapterClock(Level level) { return level.dimension().equals(Level.OVERWORLD)||isVillage(level)||WelveniaKingdomWorld.isKingdom(level)||WelveniaSilvermereWorld.isSilvermere(level)||WelveniaHarborWorld.isHarbor(level); } static BlockPos pos(WelveniaVillageLayout.Pos p) { return new BlockPos(p.x(),p.y(),p.z()); }
    /**
     * Starts from the layout's tiles and overwrites every position that a finish placement also
     * covers, so neighbour checks in both passes see the village as it will end up.
     */
    private static Map<WelveniaVillageLayout.Pos,WelveniaVillageLayout.Tile> finalTiles() { HashMap<WelveniaVillageLayout.Pos,WelveniaVillageLayout.Tile> tiles=new HashMap<>(LAYOUT.tiles()); for(WelveniaVillageLayout.Placement placement:FINISH) tiles.put(placement.pos(),placement.tile()); return Collections.unmodifiableMap(tiles); }
    /**
     * The village counts as finished only when the build cursor, the finish cursor and the door
     * records are all ready. enter and preview differ only in the preview flag, which arrive()
     * uses to skip starting the chapter or opening the journal.
     */
    static boolean finished(ServerLevel level) { return level.getDataStorage().computeIfAbsent(BuildData.TYPE).ready()&&level.getDataStorage().computeIfAbsent(FinishData.TYPE).ready()&&WelveniaVillageDoors.ready(level); } public static int enter(ServerPlayer player) { return enter(player,false); } static int preview(ServerPlayer player) { return enter(player,true); }
    /**
     * Returns 1 when the player either arrives or is queued, and 0 on any refusal. The checks run
     * in order: chapter readiness, the dimension existing, the build cursor within 0..TOTAL, then
     * the finish and door records being valid; a bad record stops here without touching the world.
     * A finished village releases any leftover chunk leases before teleporting. Otherwise the
     * player joins the server's job, which is created on first use, and is told whether the build
     * or the finishing pass is under way.
     */
    private static int enter(ServerPlayer player,boolean preview) { if(!WelveniaChapters.ready(player,WelveniaChapters.load(player))) return 0; MinecraftServer server=player.level().getServer(); ServerLevel level=server.getLevel(DIMENSION); if(level==null) { WelveniaChapters.tell(player,"1장 지역을 불러오지 못했어. 통합본 적용 후 서버를 다시 시작해줘."); return 0; } BuildData data=level.getDataStorage().computeIfAbsent(BuildData.TYPE); if(data.cursor<0||data.cursor>TOTAL) { WelveniaChapters.tell(player,"마을 생성 기록을 읽을 수 없어. 기존 지역은 보존했어."); return 0; } if(!level.getDataStorage().computeIfAbsent(FinishData.TYPE).valid()||!WelveniaVillageDoors.valid(level)) { WelveniaChapters.tell(player,"마을 정비 기록을 읽을 수 없어. 기존 지역은 보존했어."); return 0; } if(finished(level)) { releaseLeases(level); return arrive(player,level,preview)?1:0; } JOBS.computeIfAbsent(server,s->new Job(level)).waiting.put(player.getUUID(),new Pending(player.level().dimension(),preview)); WelveniaChapters.tell(player,data.ready()?"마을을 정비하고 있어. 마무리되면 입구로 이동해.":"시작 마을을 준비하고 있어. 완성되면 입구로 이동해."); return 1; }
    /**
     * Runs for every server player. If no job exists but a player is in a valid, unfinished
     * village, a new job is made so work resumes after a restart. The job advances once per
     * overworld tick. Every 20 ticks, for a living non-spectator in the village: once the village
     * is finished, NPCs within 32 blocks (distSqr < 1024) are upgraded. During an active
     * chapter-one step, particles mark a non-NPC target within 24 horizontal blocks (576 = 24²).
     * In the boss step inside the arena, an encounter starts if a lucerina_arena marker lies
     * within 48 blocks and no living c1_boss actor tied to it is within 96 blocks.
     */
    @SubscribeEvent public static void tick(PlayerTickEvent.Post event) { if(!(event.getEntity() instanceof ServerPlayer player)) return; MinecraftServer server=player.level().getServer(); if(!JOBS.containsKey(server)&&isVillage(player.level())&&player.tickCount%20==0) { ServerLevel level=player.level(); BuildData data=level.getDataStorage().computeIfAbsent(BuildData.TYPE); if(data.cursor>=0&&data.cursor<=TOTAL&&level.getDataStorage().computeIfAbsent(FinishData.TYPE).valid()&&WelveniaVillageDoors.valid(level)&&!finished(level)) JOBS.put(server,new Job(level)); } Job job=JOBS.get(server); if(job!=null) { long now=server.overworld().getGameTime(); if(job.lastTick!=now) { job.lastTick=now; build(server,job); } } if(!isVillage(player.level())||player.tickCount%20!=0||!player.isAlive()||player.isSpectator()) return; ServerLevel level=player.level(); if(finished(level)) { for(WelveniaVillageLayout.StoryPoint point:NPC_POINTS) if(player.blockPosition().distSqr(pos(point.anchor()))<1024) upgradeNpc(level,point.target(),point.anchor(),true); for(WelveniaVillageLayout.Resident resident:WelveniaVillageLayout.RESIDENTS) if(player.blockPosition().distSqr(pos(resident.pos()))<1024) upgradeNpc(level,resident.name(),resident.pos(),false); } WelveniaChapterProgress progress=WelveniaChapters.load(player); WelveniaChapterCatalog.Step step=progress.current(); if(!progress.compatible()||!progress.started()||step==null||step.chapter()!=1||progress.paused()||!WelveniaChapters.unlocked(player)) return; WelveniaVillageLayout.StoryPoint point=WelveniaVillageLayout.point(step.target()); if(point!=null&&!WelveniaChapterCatalog.TARGET_BY_ID.get(step.target()).kind().equals("NPC")&&(player.getX()-point.anchor().x())*(player.getX()-point.anchor().x())+(player.getZ()-point.anchor().z())*(player.getZ()-point.anchor().z())<576) player.level().sendParticles(player,step.id().equals("c1_souls")?ParticleTypes.SOUL:ParticleTypes.END_ROD,false,false,point.anchor().x()+.5,point.anchor().y()+1.2,point.anchor().z()+.5,2,.2,.18,.2,.005); if(step.id().equals("c1_boss")&&WelveniaVillageLayout.insideArena(player.getX(),player.getY(),player.getZ())&&player.tickCount-LAST_BOSS_ATTEMPT.getOrDefault(player,-1000)>=100) { LAST_BOSS_ATTEMPT.put(player,player.tickCount); Entity marker=WelveniaChapters.nearestMarker(player,"lucerina_arena",48); boolean occupied=marker!=null&&!player.level().getEntitiesOfClass(LivingEntity.class,marker.getBoundingBox().inflate(96),candidate->candidate.isAlive()&&"c1_boss".equals(candidate.getPersistentData().getStringOr("WelveniaChapterEncounter",""))&&marker.getUUID().toString().equals(candidate.getPersistentData().getStringOr("WelveniaChapterSite",""))).isEmpty(); if(marker!=null&&!occupied) WelveniaChapters.encounter(player); } }
    // A job holds its level, which refers back to the server, so the entry is dropped when the server stops.
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { JOBS.remove(event.getServer()); }
    // Forces one chunk per tick first, then places up to BUDGET entries, checking the ~6 ms deadline every 64 entries.
    private static void build(MinecraftServer server,Job job) { BuildData data=job.level.getDataStorage().computeIfAbsent(BuildData.TYPE); if(job.nextChunk<CHUNKS.size()) { int index=job.nextChunk++; Chunk chunk=CHUNKS.get(index); if(job.level.setChunkForced(chunk.x(),chunk.z(),true)) { LeaseData leases=job.level.getDataStorage().computeIfAbsent(LeaseData.TYPE); leases.owned|=1L<<index; leases.setDirty(); } return; } if(data.ready()) { finish(server,job); return; } int end=Math.min(TOTAL,data.cursor+BUDGET),previous=data.cursor; long deadline=System.nanoTime()+6_000_000L; while(data.cursor<end&&(data.cursor<=previous||(data.cursor-previous)%64!=0||System.nanoTime()<=deadline)) { int current=data.cursor; if(current<BLOCKS.size()) { WelveniaVillageLayout.Placement placement=BLOCKS.get(current); BlockPos pos=pos(placement.pos()); BlockState state=connectedState(placement); if(!job.level.getBlockState(pos).equals(state)) job.level.setBlock(pos,state,2); } else if((current-=BLOCKS.size())<LAYOUT.plaques().size()) { WelveniaVillageLayout.Plaque plaque=LAYOUT.plaques().get(current); if(job.level.getBlockEntity(pos(plaque.pos())) instanceof SignBlockEntity sign) { SignText text=new SignText(); for(int index=0;index<Math.min(4,plaque.lines().size());index++) text=text.setMessage(index,WelveniaText.component(plaque.lines().get(index))); sign.setText(text,true); sign.setText(text,false); sign.setWaxed(true); } } else if((current-=LAYOUT.plaques().size())<WelveniaVillageLayout.POINTS.size()) { if(!ensureMarker(job.level,WelveniaVillageLayout.POINTS.get(current))) break; } else if(!ensureResident(job.level,WelveniaVillageLayout.RESIDENTS.get(current-WelveniaVillageLayout.POINTS.size()))) break; data.cursor++; } data.setDirty(); if(!data.ready()&&data.cursor%(BUDGET*8)<BUDGET) for(UUID id:job.waiting.keySet()) { ServerPlayer player=server.getPlayerList().getPlayer(id); if(player!=null) WelveniaChapters.tell(player,"시작 마을 준비 · "+(data.cursor*100/TOTAL)+"%"); } }
    /**
     * Second pass, using the same time-bounded loop as the build. The deadline is checked only
     * after each multiple of 64 entries, so at least 64 are handled per tick unless the end or an
     * unloaded chunk comes first. Finish placements marked as old signs are replaced only if a
     * sign still stands there; others are written only when the state differs. When an NPC upgrade
     * fails, the loop breaks and that entry is retried on a later tick. On completion the pass
     * applies the doors, clears the inside, frees the chunk leases, teleports queued players still
     * in their original dimension and drops the job.
     */
    private static void finish(MinecraftServer server,Job job) { FinishData data=job.level.getDataStorage().computeIfAbsent(FinishData.TYPE); if(!data.valid()) { releaseLeases(job.level); JOBS.remove(server); return; } int end=Math.min(FINISH_TOTAL,data.cursor+BUDGET),previous=data.cursor; long deadline=System.nanoTime()+6_000_000L; while(data.cursor<end&&(data.cursor<=previous||(data.cursor-previous)%64!=0||System.nanoTime()<=deadline)) { int current=data.cursor; if(current<FINISH.size()) { WelveniaVillageLayout.Placement placement=FINISH.get(current); BlockPos pos=pos(placement.pos()); BlockState old=job.level.getBlockState(pos); if(!WelveniaVillageFinish.oldSign(placement.pos())||old.getBlock() instanceof SignBlock) { BlockState state=connectedState(placement); if(!old.equals(state)) job.level.setBlock(pos,state,2); } } else if((current-=FINISH.size())<NPC_POINTS.size()) { WelveniaVillageLayout.StoryPoint point=NPC_POINTS.get(current); if(!upgradeNpc(job.level,point.target(),point.anchor(),true)) break; } else { WelveniaVillageLayout.Resident resident=WelveniaVillageLayout.RESIDENTS.get(current-NPC_POINTS.size()); if(!upgradeNpc(job.level,resident.name(),resident.pos(),false)) break; } data.cursor++; } if(data.cursor!=previous) data.setDirty(); if(!data.ready()) return; WelveniaVillageDoors.apply(job.level); WelveniaVillageProtection.clearInside(job.level); releaseLeases(job.level); for(var entry:job.waiting.entrySet()) { ServerPlayer player=server.getPlayerList().getPlayer(entry.getKey()); if(player!=null&&player.level().dimension().equals(entry.getValue().from())&&WelveniaChapters.ready(player,WelveniaChapters.load(player))) arrive(player,job.level,entry.getValue().preview()); } JOBS.remove(server); }
    /**
     * Returns false when the anchor's chunk entities are not loaded, or when the new entity cannot
     * be created or added, so the caller retries. Prefers an existing match that is already a
     * village NPC entity. Otherwise it spawns one that takes over the persistent data, position
     * and yaw of the first match, or is centred on the anchor when there is no match. Every other
     * match is then discarded, leaving one actor for the name.
     */
    private static boolean upgradeNpc(ServerLevel level,String name,WelveniaVillageLayout.Pos anchor,boolean target) { BlockPos pos=pos(anchor); if(!level.areEntitiesLoaded(ChunkPos.pack(pos.getX()>>4,pos.getZ()>>4))) return false; List<Entity> existing=WelveniaAuthoredActors.matching(level,pos,target?"WelveniaChapterTarget":RESIDENT,name); WelveniaVillageNpcEntity npc=existing.stream().filter(WelveniaVillageNpcEntity.class::isInstance).map(WelveniaVillageNpcEntity.class::cast).findFirst().orElse(null); if(npc==null) { npc=(WelveniaVillageNpcEntity)((EntityType<?>)Welvenia.VILLAGE_NPC_ENTITY.get()).create(level,EntitySpawnReason.COMMAND); if(npc==null) return false; if(!existing.isEmpty()) { Entity old=existing.getFirst(); npc.getPersistentData().merge(old.getPersistentData()); npc.setPos(old.getX(),old.getY(),old.getZ()); npc.setYRot(old.getYRot()); } else npc.setPos(pos.getX()+.5,pos.getY(),pos.getZ()+.5); configureNpc(npc,name,pos,target); if(!WelveniaAuthoredActors.add(level,npc)) return false; } else configureNpc(npc,name,pos,target); for(Entity old:existing) if(old!=npc) old.discard(); return true; }
    /**
     * Reapplied on every upgrade, so it also restores role, AI and tags on an existing NPC. Layout
     * version 2 marks an upgraded actor, where ensureMarker writes 1. Story targets also get
     * ChapterKind "NPC", their anchor coordinates and the catalog label as a visible name;
     * residents keep their own name, hidden.
     */
    private static void configureNpc(WelveniaVillageNpcEntity npc,String name,BlockPos pos,boolean target) { npc.role(WelveniaVillageNpcEntity.roleFor(name)); npc.setNoAi(false); npc.getPersistentData().putString(target?"WelveniaChapterTarget":RESIDENT,name); npc.getPersistentData().putInt("WelveniaVillageLayout",2); if(target) { npc.getPersistentData().putString("ChapterKind","NPC"); npc.getPersistentData().putInt("ChapterX",pos.getX()); npc.getPersistentData().putInt("ChapterY",pos.getY()); npc.getPersistentData().putInt("ChapterZ",pos.getZ()); } npc.setCustomName(WelveniaText.component(target?WelveniaChapterCatalog.TARGET_BY_ID.get(name).label():name)); npc.setCustomNameVisible(target); }
    /**
     * Only states with a NORTH property are adjusted; each of the four sides is set from the
     * neighbouring tile on the same layer, with north at z-1 and east at x+1. For a placement at
     * (10,64,5) with a solid tile at (10,64,4) and nothing at (11,64,5), NORTH becomes true and
     * EAST false.
     */
    private static BlockState connectedState(WelveniaVillageLayout.Placement placement) { return connectedState(placement,FINAL_TILES); } static BlockState connectedState(WelveniaVillageLayout.Placement placement,Map<WelveniaVillageLayout.Pos,WelveniaVillageLayout.Tile> tiles) { BlockState state=state(placement.tile()); if(!state.hasProperty(BlockStateProperties.NORTH)) return state; WelveniaVillageLayout.Pos p=placement.pos(); return state.setValue(BlockStateProperties.NORTH,connects(new WelveniaVillageLayout.Pos(p.x(),p.y(),p.z()-1),tiles)).setValue(BlockStateProperties.SOUTH,connects(new WelveniaVillageLayout.Pos(p.x(),p.y(),p.z()+1),tiles)).setValue(BlockStateProperties.EAST,connects(new WelveniaVillageLayout.Pos(p.x()+1,p.y(),p.z()),tiles)).setValue(BlockStateProperties.WEST,connects(new WelveniaVillageLayout.Pos(p.x()-1,p.y(),p.z()),tiles)); }
    /**
     * A side connects only to a tile that exists and is not walk-through, water or a flower pot,
     * and whose id does not end in _slab, _stairs, _bed, _carpet, _lantern, _candle or
     * pressure_plate.
     */
    private static boolean connects(WelveniaVillageLayout.Pos position,Map<WelveniaVillageLayout.Pos,WelveniaVillageLayout.Tile> tiles) { WelveniaVillageLayout.Tile tile=tiles.get(position); if(tile==null||tile.walkThrough()) return false; String block=tile.block(); return !block.equals("water")&&!block.endsWith("_slab")&&!block.endsWith("_stairs")&&!block.endsWith("_bed")&&!block.endsWith("_carpet")&&!block.endsWith("_lantern")&&!block.endsWith("_candle")&&!block.endsWith("pressure_plate")&&!block.equals("flower_pot"); }
    // Un-forces only the chunks whose bit was recorded as forced by this class.
    private static void releaseLeases(ServerLevel level) { LeaseData data=level.getDataStorage().computeIfAbsent(LeaseData.TYPE); if(data.owned==0) return; for(int i=0;i<CHUNKS.size();i++) if((data.owned&(1L<<i))!=0) { Chunk chunk=CHUNKS.get(i); level.setChunkForced(chunk.x(),chunk.z(),false); } data.owned=0; data.setDirty(); }
    /**
     * Resolves a tile to a block state once and caches it, looking up the id in the minecraft
     * namespace. A non-empty facing maps north, east and west directly and anything else to south,
     * then sets whichever facing properties the block has; ROTATION_16 uses south 0, west 4, north
     * 8, east 12. The part string selects the half, slab type, open, axis, hanging, floor
     * attachment, door half and hinge, and bed head or foot. Leaves become persistent, wheat fully
     * grown and farmland fully moist; candles are lit unless the part is "unlit". For example,
     * oak_stairs with east and top gives facing east and half top.
     */
    private static BlockState state(WelveniaVillageLayout.Tile tile) { return STATES.computeIfAbsent(tile,key-> { BlockState state=BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("minecraft",key.block())).defaultBlockState(); if(!key.facing().isEmpty()) { Direction direction=switch(key.facing()) { case "north"->Direction.NORTH; case "east"->Direction.EAST; case "west"->Direction.WEST; default->Direction.SOUTH; }; if(state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) state=state.setValue(BlockStateProperties.HORIZONTAL_FACING,direction); if(state.hasProperty(BlockStateProperties.FACING)) state=state.setValue(BlockStateProperties.FACING,direction); if(state.hasProperty(BlockStateProperties.ROTATION_16)) state=state.setValue(BlockStateProperties.ROTATION_16,switch(direction) { case NORTH->8; case EAST->12; case WEST->4; default->0; }); } if(state.hasProperty(BlockStateProperties.HALF)) state=state.setValue(BlockStateProperties.HALF,key.part().equals("top")?Half.TOP:Half.BOTTOM); if(state.hasProperty(BlockStateProperties.SLAB_TYPE)) state=state.setValue(BlockStateProperties.SLAB_TYPE,key.part().equals("top")?SlabType.TOP:SlabType.BOTTOM); if(state.hasProperty(BlockStateProperties.OPEN)&&key.part().equals("open")) state=state.setValue(BlockStateProperties.OPEN,true); if(state.hasProperty(BlockStateProperties.AXIS)&&key.part().startsWith("axis_")) state=state.setValue(BlockStateProperties.AXIS,key.part().equals("axis_x")?Direction.Axis.X:key.part().equals("axis_z")?Direction.Axis.Z:Direction.Axis.Y); if(state.hasProperty(BlockStateProperties.PERSISTENT)) state=state.setValue(BlockStateProperties.PERSISTENT,true); if(state.hasProperty(BlockStateProperties.HANGING)) state=state.setValue(BlockStateProperties.HANGING,key.part().equals("hanging")); if(state.hasProperty(BlockStateProperties.ATTACH_FACE)&&key.part().equals("floor")) state=state.setValue(BlockStateProperties.ATTACH_FACE,AttachFace.FLOOR); if(state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) state=state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF,key.part().startsWith("upper")?DoubleBlockHalf.UPPER:DoubleBlockHalf.LOWER); if(state.hasProperty(BlockStateProperties.DOOR_HINGE)) state=state.setValue(BlockStateProperties.DOOR_HINGE,key.part().endsWith("right")?DoorHingeSide.RIGHT:DoorHingeSide.LEFT); if(state.hasProperty(BlockStateProperties.BED_PART)) state=state.setValue(BlockStateProperties.BED_PART,key.part().equals("head")?BedPart.HEAD:BedPart.FOOT); if(key.block().equals("wheat")) state=state.setValue(BlockStateProperties.AGE_7,7); if(key.block().equals("farmland")) state=state.setValue(BlockStateProperties.MOISTURE,7); if(key.block().endsWith("candle")) state=state.setValue(BlockStateProperties.LIT,!key.part().equals("unlit")); return state; }); }
    /**
     * Returns false while the chunk's entities are unloaded, so the build stops and retries the
     * same cursor later. A living entity within 3 blocks that already carries the target id counts
     * as done, which keeps a replayed cursor from spawning duplicates. A new marker shows its name
     * only for NPC targets.
     */
    private static boolean ensureMarker(ServerLevel level,WelveniaVillageLayout.StoryPoint point) { BlockPos pos=pos(point.anchor()); if(!level.areEntitiesLoaded(ChunkPos.pack(pos.getX()>>4,pos.getZ()>>4))) return false; if(!level.getEntitiesOfClass(Entity.class,new AABB(pos).inflate(3),entity->entity.isAlive()&&point.target().equals(entity.getPersistentData().getStringOr("WelveniaChapterTarget",""))).isEmpty()) return true; WelveniaChapterCatalog.Target target=WelveniaChapterCatalog.TARGET_BY_ID.get(point.target()); Entity entity=WelveniaChapters.createMarker(level,target,pos,false); if(entity==null) return false; entity.setCustomNameVisible(target.kind().equals("NPC")); entity.getPersistentData().putInt("WelveniaVillageLayout",1); return true; }
    private static boolean ensureResident(ServerLevel level,WelveniaVillageLayout.Resident resident) { BlockPos pos=pos(resident.pos()); if(!level.areEntitiesLoaded(ChunkPos.pack(pos.getX()>>4,pos.getZ()>>4))) return false; if(!level.getEntitiesOfClass(Entity.class,new AABB(pos).inflate(3),entity->entity.isAlive()&&resident.name().equals(entity.getPersistentData().getStringOr(RESIDENT,""))).isEmpty()) return true; Villager villager=EntityTypes.VILLAGER.create(level,EntitySpawnReason.COMMAND); if(villager==null) return false; villager.setNoAi(true); villager.setPersistenceRequired(); villager.setInvulnerable(true); villager.setSilent(true); villager.setPos(pos.getX()+.5,pos.getY(),pos.getZ()+.5); villager.setCustomName(WelveniaText.component(resident.name())); villager.getPersistentData().putString(RESIDENT,resident.name()); return WelveniaAuthoredActors.add(level,villager); }
    /**
     * arrive() returns false when the travel helper fails. Unless this is a preview, the first
     * arrival starts the chapter run and later arrivals open the journal. safe() needs air at the
     * position and above it, plus a block with a collision shape below.
     */
    private static boolean arrive(ServerPlayer player,ServerLevel level,boolean preview) { if(!WelveniaChapterTravel.arrive(player,level,WelveniaVillageLayout.ENTRY,180)) return false; WelveniaChapters.tell(player,"시작 마을에 도착했어 · NPC 우클릭 / H 모험 기록"); if(!preview) if(!WelveniaChapters.load(player).started()) WelveniaChapters.start(player); else WelveniaChapters.journal(player); return true; } private static boolean safe(ServerLevel level,BlockPos pos) { return level.getBlockState(pos).isAir()&&level.getBlockState(pos.above()).isAir()&&!level.getBlockState(pos.below()).getCollisionShape(level,pos.below()).isEmpty(); }
    /**
     * Leaving is handled entirely by the shared return logic.
     */
    static int leave(ServerPlayer player) { return WelveniaChapterReturn.leave(player); }
    /**
     * Only main-hand clicks are handled, so one click acts once. Clicking the return stone inside
     * the village cancels the block's own interaction and sends the player back.
     */
    @SubscribeEvent public static void blockInteract(PlayerInteractEvent.RightClickBlock event) { if(event.getHand()!=InteractionHand.MAIN_HAND||!(event.getEntity() instanceof ServerPlayer player))return; if(isVillage(player.level())&&event.getPos().equals(pos(WelveniaVillageLayout.RETURN_STONE))) { event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS); leave(player); return; } }
    /**
     * Any entity with a resident tag gets a scripted line in place of its normal interaction, such
     * as villager trading. Two resident names have their own line, and every other name gets the
     * default.
     */
    @SubscribeEvent public static void residentInteract(PlayerInteractEvent.EntityInteract event) { if(event.getHand()!=InteractionHand.MAIN_HAND||!(event.getEntity() instanceof ServerPlayer player))return; String resident=event.getTarget().getPersistentData().getStringOr(RESIDENT,""); if(resident.isEmpty())return; event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS); WelveniaChapters.tell(player,switch(resident){case "대장장이"->"대장장이 · 여관에 다녀온 사람들이 돌아오질 않아. 이장님을 만나 보게."; case "밭을 지키는 주민"->"주민 · 밤에는 동쪽 숲에 가지 말아요. 수레 소리가 들리거든요."; default->"주민 · 여관은 개울을 건너 동쪽 길 끝에 있어요."; });}
    /**
     * Carries story state from the old player entity to the new one so it survives death. The
     * return compounds are deep-copied, the active flag is set only if it was true, and the story
     * region string is kept.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { if(!(event.getEntity() instanceof ServerPlayer player))return; CompoundTag old=event.getOriginal().getPersistentData(); if(old.contains(RETURN)) player.getPersistentData().put(RETURN,old.getCompoundOrEmpty(RETURN).copy()); if(old.contains("FateboundVillageReturnBackupV1")) player.getPersistentData().put("FateboundVillageReturnBackupV1",old.getCompoundOrEmpty("FateboundVillageReturnBackupV1").copy()); if(old.getBooleanOr(ACTIVE,false)) player.getPersistentData().putBoolean(ACTIVE,true); if(old.contains("WelveniaStoryRegion")) player.getPersistentData().putString("WelveniaStoryRegion",old.getStringOr("WelveniaStoryRegion","")); }
    /**
     * Redirects a respawn only for an active player in a story level who died in the dimension
     * named by WelveniaStoryRegion (chapter one by default), who is not returning from a dungeon
     * or the End fight, and whose vanilla respawn would leave that region. The region must be
     * finished; for this village only the build cursor is checked. The destination is the region's
     * entry, except that Kingdom uses ENTRY5 from chapter 5 on and ENTRY4 before, and a failed
     * c12_boss retry tries Stillmere's arena entry, falling back to its normal entry if that spot
     * is unsafe. With no safe spot, the vanilla respawn stands.
     */
    @SubscribeEvent public static void respawn(PlayerRespawnPositionEvent event) { if(!event.isFromEndFight()&&event.getEntity() instanceof ServerPlayer player&&player.getPersistentData().getBooleanOr(ACTIVE,false)&&!player.getPersistentData().contains("WelveniaDungeonReturn")) { if(!WelveniaChapterTravel.story(player.level())) return; Identifier id=Identifier.tryParse(player.getPersistentData().getStringOr("WelveniaStoryRegion",DIMENSION.identifier().toString())); if(id==null) return; ResourceKey<Level> region=ResourceKey.create(Registries.DIMENSION,id); if(!region.equals(player.level().dimension())||event.getTeleportTransition().newLevel().dimension().equals(region)) return; ServerLevel builtLevel=player.level().getServer().getLevel(region); if(builtLevel==null) return; boolean erdia=region.equals(WelveniaErdiaWorld.DIMENSION),dry=region.equals(WelveniaDryVillageWorld.DIMENSION),kingdom=region.equals(WelveniaKingdomWorld.DIMENSION),silvermere=region.equals(WelveniaSilvermereWorld.DIMENSION),harbor=region.equals(WelveniaHarborWorld.DIMENSION),aurel=region.equals(WelveniaAurelWorld.DIMENSION),calion=region.equals(WelveniaCalionWorld.DIMENSION),serne=region.equals(WelveniaSerneWorld.DIMENSION),stillmere=region.equals(WelveniaStillmereWorld.DIMENSION),varhen=region.equals(WelveniaVarhenWorld.DIMENSION); if(stillmere?!WelveniaStillmereWorld.finished(builtLevel):varhen?!WelveniaVarhenWorld.finished(builtLevel):serne?!WelveniaSerneWorld.finished(builtLevel):calion?!WelveniaCalionWorld.finished(builtLevel):aurel?!WelveniaAurelWorld.finished(builtLevel):harbor?!WelveniaHarborWorld.finished(builtLevel):silvermere?!WelveniaSilvermereWorld.finished(builtLevel):kingdom?!WelveniaKingdomWorld.finished(builtLevel):dry?!WelveniaDryVillageWorld.finished(builtLevel):erdia?!WelveniaErdiaWorld.finished(builtLevel):!builtLevel.getDataStorage().computeIfAbsent(BuildData.TYPE).ready()) return; WelveniaChapterProgress progress=WelveniaChapters.load(player); boolean bossRetry=stillmere&&progress.current()!=null&&progress.current().id().equals("c12_boss")&&WelveniaBossRetry.failed(player,"c12_boss"); BlockPos destination=pos(stillmere?(bossRetry?WelveniaStillmereLayout.ARENA_ENTRY:WelveniaStillmereLayout.ENTRY):varhen?WelveniaVarhenLayout.ENTRY:serne?WelveniaSerneLayout.ENTRY:calion?WelveniaCalionLayout.ENTRY:aurel?WelveniaAurelLayout.ENTRY:harbor?WelveniaHarborLayout.ENTRY:silvermere?WelveniaSilvermereLayout.ENTRY:kingdom?(progress.chapterNumber()>=5?WelveniaKingdomLayout.ENTRY5:WelveniaKingdomLayout.ENTRY4):dry?WelveniaDryVillageLayout.ENTRY:erdia?WelveniaErdiaLayout.ENTRY:WelveniaVillageLayout.ENTRY); builtLevel.getChunk(destination.getX()>>4,destination.getZ()>>4); if(bossRetry&&!safe(builtLevel,destination)) { destination=pos(WelveniaStillmereLayout.ENTRY); builtLevel.getChunk(destination.getX()>>4,destination.getZ()>>4); } if(safe(builtLevel,destination)) event.setTeleportTransition(new TeleportTransition(builtLevel,Vec3.atBottomCenterOf(destination),Vec3.ZERO,180,0,TeleportTransition.DO_NOTHING)); } }
}
