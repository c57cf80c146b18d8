/*
 * Builds a fixed harbor layout into its own dimension a little at a time across server ticks, then
 * moves players in and keeps story milestones in sync with their chapter progress. prepare checks
 * the saved cursors and registers one Job per server. tick then forces each layout chunk, one per
 * tick, and records it as a lease. After that it advances BuildData through blocks, story points
 * and residents, and RepairData through repair blocks. When both cursors reach their ends, it
 * applies story blocks, unforces the leased chunks and delivers the queued players. Player ticks
 * and interaction events keep actors spawned, draw guide particles, start boss encounters, block
 * stray monsters and answer residents.
 */
package org.welvenia.welvenia;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Finite exile-harbor dimension, build progress, routing and milestone state. */
@EventBusSubscriber(modid = "welvenia")
public final class WelveniaHarborWorld {
   /**
    * Key of the harbor dimension; isHarbor and every server lookup in this class compare against
    * it.
    */
   public static final ResourceKey<Level> DIMENSION =
      ResourceKey.create(Registries.DIMENSION, id("exiles_harbor"));

   /**
    * Persistent-data key that stores a resident's id on its NPC; ensureResident uses it to find
    * existing residents, and the residents handler uses it to pick dialogue.
    */
   private static final String RESIDENT = "WelveniaHarborResident";

   /**
    * Holder class, so the layout lists are built on first access and then shared by every job.
    */
   private static final class LayoutData {
      static final WelveniaHarborLayout LAYOUT = WelveniaHarborLayout.createLegacy();
      static final List<WelveniaVillageLayout.Placement> REPAIRS = WelveniaHarborRepairs.placements();
      /**
       * Layout tiles overlaid with the repair tiles, with a repair winning on a shared position;
       * repairs use this as neighbour context for connected states.
       */
      static final Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> FINAL = finalTiles();
      private static Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> finalTiles() {
         Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> tiles = new HashMap<>(LAYOUT.tiles());
         for (WelveniaVillageLayout.Placement repair : REPAIRS) {
            tiles.put(repair.pos(), repair.tile());
         }
         return tiles;
      }

      /**
       * The order of this list fixes what the first BLOCKS.size() build-cursor positions mean.
       */
      static final List<WelveniaVillageLayout.Placement> BLOCKS = LAYOUT.placements();
      /**
       * Chunk coordinates come from an arithmetic shift by 4, which floors for negatives (x = -1
       * gives chunk -1); distinct keeps first-seen order, so chunks are forced in placement order.
       */
      static final List<ChunkPos> CHUNKS = BLOCKS.stream()
         .map(placement -> new ChunkPos(placement.pos().x() >> 4, placement.pos().z() >> 4))
         .distinct()
         .toList();
      /**
       * Size of the build cursor's range: blocks first, then story points, then residents. With
       * 1000 blocks, 5 points and 10 residents, TOTAL is 1015 and cursor 1003 means story point 3.
       */
      static final int TOTAL = BLOCKS.size() + WelveniaHarborLayout.POINTS.size() + WelveniaHarborLayout.RESIDENTS.size();
   }

   /**
    * One build job per server, weakly keyed; removed on completion, on invalid data and on server
    * stop.
    */
   private static final Map<MinecraftServer, Job> JOBS = new WeakHashMap<>();
   /**
    * Player tick count of the last boss-encounter check, used to space checks at least 100 ticks
    * apart.
    */
   private static final Map<ServerPlayer, Integer> LAST_BOSS = new WeakHashMap<>();

   /**
    * Build progress, saved in the harbor level's storage as a bare int cursor.
    */
   static final class BuildData extends SavedData {
      static final SavedDataType<BuildData> TYPE = new SavedDataType<>(
         WelveniaHarborWorld.id("harbor_build_v1"), BuildData::new, Codec.INT.xmap(BuildData::new, data -> data.cursor)
      );

      int cursor;

      BuildData() {
      }

      BuildData(int cursor) {
         this.cursor = cursor;
      }

      /**
       * An out-of-range cursor makes prepare refuse and tick drop the job without changing the
       * cursor.
       */
      boolean valid() {
         return this.cursor >= 0 && this.cursor <= LayoutData.TOTAL;
      }

      /**
       * Done only when every block, story point and resident has been handled.
       */
      boolean ready() {
         return this.cursor == LayoutData.TOTAL;
      }
   }

   /** Cursor through the repair pass; repairs only fill blocks that are still air. */
   static final class RepairData extends SavedData {
      static final SavedDataType<RepairData> TYPE = new SavedDataType<>(
         WelveniaHarborWorld.id("harbor_repairs_v189"), RepairData::new,
         Codec.INT.xmap(RepairData::new, data -> data.cursor));

      int cursor;

      RepairData() {
      }

      RepairData(int cursor) {
         this.cursor = cursor;
      }

      /**
       * Same range rule as the build cursor, measured against the repair list.
       */
      boolean valid() {
         return this.cursor >= 0 && this.cursor <= LayoutData.REPAIRS.size();
      }

      boolean ready() {
         return this.cursor == LayoutData.REPAIRS.size();
      }
   }

   /**
    * Packed chunk positions this class has forced, persisted so that release can unforce them
    * after a restart.
    */
   static final class Leases extends SavedData {
      static final SavedDataType<Leases> TYPE = new SavedDataType<>(
         WelveniaHarborWorld.id("harbor_leases_v1"), Leases::new,
         Codec.LONG.listOf().xmap(Leases::new, leases -> leases.owned)
      );

      List<Long> owned = new ArrayList<>();

      Leases() {
      }

      Leases(List<Long> owned) {
         this.owned = new ArrayList<>(owned);
      }
   }

   /**
    * Milestone bits: 1 procession, 2 vows, 4 boss. Only reconcile sets them, by OR, so they are
    * never cleared there.
    */
   static final class StoryState extends SavedData {
      static final SavedDataType<StoryState> TYPE = new SavedDataType<>(
         WelveniaHarborWorld.id("harbor_story_v1"), StoryState::new, Codec.INT.xmap(StoryState::new, state -> state.flags)
      );

      int flags;

      StoryState() {
      }

      StoryState(int flags) {
         this.flags = flags;
      }

      boolean valid() {
         // -8 masks every bit above the low three; flags 12 is invalid because bit 8 is set.
         return this.flags >= 0 && (this.flags & -8) == 0;
      }
   }

   /**
    * Dimension the player was in when queued, and whether the entry was a preview.
    */
   private record Pending(ResourceKey<Level> from, boolean preview) {
   }

   /**
    * Per-server build state. waiting keeps queue order, nextChunk indexes LayoutData.CHUNKS, and
    * ticks counts job ticks for the periodic status messages.
    */
   private static final class Job {
      final ServerLevel level;
      final Map<UUID, Pending> waiting = new LinkedHashMap<>();
      int nextChunk;
      int ticks;

      Job(ServerLevel level) {
         this.level = level;
      }
   }

   private WelveniaHarborWorld() {
   }

   private static Identifier id(String path) {
      return Identifier.fromNamespaceAndPath("welvenia", path);
   }

   public static boolean isHarbor(Level level) {
      return level.dimension().equals(DIMENSION);
   }

   /**
    * computeIfAbsent creates a zero cursor when no data exists, so a fresh level reports not
    * finished.
    */
   static boolean finished(ServerLevel level) {
      return level.getDataStorage().computeIfAbsent(BuildData.TYPE).ready()
         && level.getDataStorage().computeIfAbsent(RepairData.TYPE).ready();
   }

   /**
    * Bit 4 is set once the chapter 7 boss step is completed.
    */
   static boolean restored(ServerLevel level) {
      return (level.getDataStorage().computeIfAbsent(StoryState.TYPE).flags & 4) != 0;
   }

   /**
    * Returns 1 when the dimension exists and all three saved records are in range, otherwise 0. An
    * unfinished level gets the entry chunk loaded and a Job registered; an existing job is kept.
    */
   public static int prepare(MinecraftServer server) {
      ServerLevel level = server.getLevel(DIMENSION);
      if (level == null) {
         return 0;
      } else if (level.getDataStorage().computeIfAbsent(BuildData.TYPE).valid()
         && level.getDataStorage().computeIfAbsent(RepairData.TYPE).valid()
         && level.getDataStorage().computeIfAbsent(StoryState.TYPE).valid()) {
         if (!finished(level)) {
            BlockPos entry = WelveniaVillageWorld.pos(WelveniaHarborLayout.ENTRY);
            level.getChunk(entry.getX() >> 4, entry.getZ() >> 4);
            JOBS.computeIfAbsent(server, ignored -> new Job(level));
         }

         return 1;
      } else {
         return 0;
      }
   }

   /**
    * Percentages use long math to avoid int overflow: cursor 512 of 2048 shows 25%. The build
    * phase shows until BuildData is ready, then the repair phase.
    */
   public static String status(MinecraftServer server) {
      ServerLevel level = server.getLevel(DIMENSION);
      if (level == null) {
         return "7장 항구 차원이 없어. 새 통합본 적용 후 서버를 재시작해줘.";
      } else {
         BuildData data = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
         RepairData repairs = level.getDataStorage().computeIfAbsent(RepairData.TYPE);
         if (!data.valid() || !repairs.valid()) {
            return "항구 생성 기록을 보존하고 있어.";
         } else if (finished(level)) {
            return "추방자의 항구 준비 완료 · 마을·등대·성당·주민 포함";
         } else {
            return data.ready()
               ? "항구 건물 보수 · " + (100L * repairs.cursor / LayoutData.REPAIRS.size()) + "%"
               : "추방자의 항구 준비 · " + (100L * data.cursor / LayoutData.TOTAL) + "%";
         }
      }
   }

   public static int enter(ServerPlayer player) {
      return enter(player, false);
   }

   static int preview(ServerPlayer player) {
      return enter(player, true);
   }

   /**
    * Preview skips only the chapter 6 gate. On a finished level the player arrives at once;
    * otherwise they are queued, replacing any earlier entry for the same player.
    */
   private static int enter(ServerPlayer player, boolean preview) {
      WelveniaChapterProgress progress = WelveniaChapters.load(player);
      if (!WelveniaChapters.ready(player, progress)) {
         return 0;
      } else if (!preview && !progress.completed("c6_departure")) {
         WelveniaChapters.tell(player, "실버메르 회랑 뒤의 항구 기록을 읽어 6장을 마치면 추방자의 항구 이야기가 열려.");
         return 0;
      } else {
         MinecraftServer server = player.level().getServer();
         if (prepare(server) == 0) {
            WelveniaChapters.tell(player, status(server));
            return 0;
         } else {
            ServerLevel level = server.getLevel(DIMENSION);
            if (finished(level)) {
               // Unforces any chunks still leased from an earlier build before the player arrives.
               release(level);
               return arrive(player, level, preview) ? 1 : 0;
            } else {
               // prepare returned 1 on an unfinished level, so it has registered a job and this
               // lookup finds one.
               JOBS.get(server).waiting.put(player.getUUID(), new Pending(player.level().dimension(), preview));
               WelveniaChapters.tell(player, status(server) + " · 마을이 준비되면 부두로 이동해.");
               return 1;
            }
         }
      }
   }

   /**
    * Teleports the player to the entry, syncs milestones, then announces either chapter 7 or a
    * sightseeing visit.
    */
   private static boolean arrive(ServerPlayer player, ServerLevel level, boolean preview) {
      if (!WelveniaChapterTravel.arrive(player, level, WelveniaHarborLayout.ENTRY, 180.0F)) {
         return false;
      } else {
         WelveniaChapterProgress progress = WelveniaChapters.load(player);
         reconcile(level, progress);
         // A normal entry always starts the story; a preview starts it only when chapter 7 is the
         // current, unfinished chapter after the departure step.
         boolean start = !preview || progress.completed("c6_departure") && !progress.finished() && progress.chapterNumber() == 7;
         WelveniaChapters.tell(
            player,
            start
               ? "CHAPTER VII · 추방자의 항구 · 부두의 항만장 네리스에게 말을 걸자."
               : "추방자의 항구 탐방 · 이야기 진행은 유지돼 · H 마을 이동 / 귀환석으로 복귀"
         );
         // If no story starts or the arrival sequence begins, nothing more is needed; otherwise
         // the journal is shown.
         if (!start || WelveniaHarborArrival.begin(player)) {
            return true;
         }
         WelveniaChapters.journal(player);
         return true;
      }
   }

   /**
    * Runs once per server tick: chunk forcing, then the build cursor, then the repair cursor, then
    * delivery.
    */
   @SubscribeEvent
   public static void tick(ServerTickEvent.Post event) {
      Job job = JOBS.get(event.getServer());
      if (job == null) {
         return;
      }

      ServerLevel level = job.level;
      BuildData build = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
      if (!build.valid()) {
         release(level);
         JOBS.remove(event.getServer());
         return;
      }

      // Drops queued players who logged off or left the dimension they queued from.
      job.waiting.entrySet().removeIf(entry -> {
         ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
         return player == null || !player.level().dimension().equals(entry.getValue().from());
      });

      // Forces one chunk per tick and returns, so building waits until every layout chunk is
      // forced; a lease is recorded only when setChunkForced returns true, and only once.
      if (job.nextChunk < LayoutData.CHUNKS.size()) {
         ChunkPos chunk = LayoutData.CHUNKS.get(job.nextChunk++);
         if (level.setChunkForced(chunk.x(), chunk.z(), true)) {
            Leases leases = level.getDataStorage().computeIfAbsent(Leases.TYPE);
            long packed = ChunkPos.pack(chunk.x(), chunk.z());
            if (!leases.owned.contains(packed)) {
               leases.owned.add(packed);
               leases.setDirty();
            }
         }
         return;
      }

      // At most 1536 entries per tick. The 8 ms deadline is checked only every 64 entries after
      // the first: from start 100, entries 100 to 163 always run, and the clock is first read at
      // 164.
      int start = build.cursor;
      int limit = Math.min(LayoutData.TOTAL, start + 1536);
      long deadline = System.nanoTime() + 8_000_000L;
      while (build.cursor < limit && (build.cursor <= start || (build.cursor - start) % 64 != 0 || System.nanoTime() <= deadline)) {
         int index = build.cursor;
         if (index < LayoutData.BLOCKS.size()) {
            WelveniaVillageLayout.Placement placement = LayoutData.BLOCKS.get(index);
            BlockPos pos = WelveniaVillageWorld.pos(placement.pos());
            BlockState state = WelveniaVillageWorld.connectedState(placement, LayoutData.LAYOUT.tiles());
            // Blocks already in the right state are skipped. A failed set breaks without
            // advancing, so the same index is retried next tick.
            if (!level.getBlockState(pos).equals(state) && !level.setBlock(pos, state, Block.UPDATE_CLIENTS)) {
               break;
            }
         } else {
            // Indexes past the blocks address story points, then residents; a false return means
            // the actor is not ready, and it is retried.
            int entity = index - LayoutData.BLOCKS.size();
            if (entity < WelveniaHarborLayout.POINTS.size()) {
               if (!ensureStory(level, WelveniaHarborLayout.POINTS.get(entity))) {
                  break;
               }
            } else if (!ensureResident(level, WelveniaHarborLayout.RESIDENTS.get(entity - WelveniaHarborLayout.POINTS.size()))) {
               break;
            }
         }

         build.cursor++;
      }

      // Saved data is marked dirty only when the cursor moved.
      if (build.cursor != start) {
         build.setDirty();
      }

      // Every 200 job ticks, each queued player still online gets a progress message.
      if (++job.ticks % 200 == 0) {
         for (UUID uuid : job.waiting.keySet()) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(uuid);
            if (player != null) {
               WelveniaChapters.tell(player, status(event.getServer()));
            }
         }
      }

      if (!build.ready()) {
         return;
      }
      // The repair pass starts only after the build cursor is complete.
      RepairData repairs = level.getDataStorage().computeIfAbsent(RepairData.TYPE);
      if (!repairs.valid()) {
         release(level);
         JOBS.remove(event.getServer());
         return;
      }
      start = repairs.cursor;
      // Same time budget as the build loop, capped at 1024 repairs per tick.
      limit = Math.min(LayoutData.REPAIRS.size(), start + 1024);
      deadline = System.nanoTime() + 8_000_000L;
      while (repairs.cursor < limit && (repairs.cursor <= start || (repairs.cursor - start) % 64 != 0 || System.nanoTime() <= deadline)) {
         WelveniaVillageLayout.Placement placement = LayoutData.REPAIRS.get(repairs.cursor);
         BlockPos pos = WelveniaVillageWorld.pos(placement.pos());
         BlockState current = level.getBlockState(pos);
         BlockState state = WelveniaVillageWorld.connectedState(placement, LayoutData.FINAL);
         // Non-air positions count as done without change; air gets the repair state, and a failed
         // set stops the loop for a retry.
         if (!current.isAir() || level.setBlock(pos, state, Block.UPDATE_CLIENTS)) {
            repairs.cursor++;
         } else {
            break;
         }
      }
      if (repairs.cursor != start) {
         repairs.setDirty();
      }
      if (!repairs.ready()) {
         return;
      }

      // Both passes are complete: story blocks are applied, chunks released, each queued player
      // still in their origin dimension and chapter-ready is moved in, and the job ends.
      apply(level);
      release(level);
      for (Map.Entry<UUID, Pending> entry : job.waiting.entrySet()) {
         ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
         if (player != null
            && player.level().dimension().equals(entry.getValue().from())
            && WelveniaChapters.ready(player, WelveniaChapters.load(player))) {
            arrive(player, level, entry.getValue().preview());
         }
      }
      JOBS.remove(event.getServer());
   }

   /**
    * Unforces leased chunks and empties the lease list; does nothing when no leases exist.
    */
   private static void release(ServerLevel level) {
      Leases leases = level.getDataStorage().computeIfAbsent(Leases.TYPE);
      if (leases.owned.isEmpty()) {
         return;
      }
      // Only unforce leased chunks that belong to the harbor layout.
      HashSet<Long> layout = new HashSet<>();
      for (ChunkPos chunk : LayoutData.CHUNKS) {
         layout.add(ChunkPos.pack(chunk.x(), chunk.z()));
      }
      for (long packed : leases.owned) {
         if (layout.contains(packed)) {
            // ChunkPos.pack stores x in the low 32 bits and z in the high 32 bits; the casts
            // reverse that.
            ChunkPos chunk = new ChunkPos((int) packed, (int) (packed >> 32));
            level.setChunkForced(chunk.x(), chunk.z(), false);
         }
      }
      // The whole list is cleared, including entries that are not layout chunks.
      leases.owned.clear();
      leases.setDirty();
   }

   /**
    * Entity lookups and spawns wait until the chunk's entities are loaded.
    */
   private static boolean loaded(ServerLevel level, WelveniaVillageLayout.Pos pos) {
      return level.areEntitiesLoaded(ChunkPos.pack(pos.x() >> 4, pos.z() >> 4));
   }

   /**
    * Returns true when the target actor already exists (restyling NPC matches) or was just added;
    * false when the chunk is not loaded, the spawn is blocked or the add fails.
    */
   private static boolean ensureStory(ServerLevel level, WelveniaVillageLayout.StoryPoint point) {
      BlockPos pos = WelveniaVillageWorld.pos(point.anchor());
      if (!loaded(level, point.anchor())) {
         return false;
      }
      List<Entity> matches = WelveniaAuthoredActors.matching(level, pos, "WelveniaChapterTarget", point.target());
      if (!matches.isEmpty()) {
         for (Entity match : matches) {
            if (match instanceof WelveniaVillageNpcEntity npc) {
               style(npc, point.target());
            }
         }
         return true;
      }

      WelveniaChapterCatalog.Target target = WelveniaChapterCatalog.TARGET_BY_ID.get(point.target());
      Entity entity;
      // Targets of kind NPC get a named, floating village NPC; all other kinds get an invisible
      // Marker at the block centre.
      if (target.kind().equals("NPC")) {
         WelveniaVillageNpcEntity npc = Welvenia.VILLAGE_NPC_ENTITY.get().create(level, EntitySpawnReason.COMMAND);
         if (npc == null) {
            return false;
         }
         style(npc, point.target());
         npc.setNoGravity(true);
         npc.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
         // A blocked spot returns false, so the build cursor waits here and tries again.
         if (!level.noCollision(npc)) {
            return false;
         }
         npc.setCustomName(WelveniaText.component(target.label()));
         npc.setCustomNameVisible(true);
         entity = npc;
      } else {
         Marker marker = new Marker(EntityTypes.MARKER, level);
         marker.setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
         entity = marker;
      }

      // These tags let matching find the actor again and record its target, kind and anchor.
      CompoundTag tag = entity.getPersistentData();
      tag.putString("WelveniaChapterTarget", point.target());
      tag.putString("ChapterKind", target.kind());
      tag.putInt("ChapterX", pos.getX());
      tag.putInt("ChapterY", pos.getY());
      tag.putInt("ChapterZ", pos.getZ());
      return WelveniaAuthoredActors.add(level, entity);
   }

   /**
    * Role 7, 8 or 9 for the master, singer and healer, otherwise 0. The keeper faces yaw 90 and
    * the rest face yaw 0. Singer and healer take stance 3 until the boss bit is set, then stance
    * 0.
    */
   private static void style(WelveniaVillageNpcEntity npc, String target) {
      npc.role(
         switch (target) {
            case "harbor_master" -> 7;
            case "harbor_singer" -> 8;
            case "harbor_healer" -> 9;
            default -> 0;
         }
      );
      float yaw = target.equals("harbor_keeper") ? 90.0F : 0.0F;
      npc.setYRot(yaw);
      npc.yBodyRot = yaw;
      npc.yHeadRot = yaw;
      npc.dreaming(false);
      npc.stance(target.equals("harbor_singer") || target.equals("harbor_healer") ? (restored((ServerLevel)npc.level()) ? 0 : 3) : 0);
   }

   /**
    * Same contract as ensureStory, keyed by resident id instead of chapter target.
    */
   private static boolean ensureResident(ServerLevel level, WelveniaHarborLayout.Resident resident) {
      BlockPos pos = WelveniaVillageWorld.pos(resident.pos());
      if (!loaded(level, resident.pos())) {
         return false;
      }
      if (!WelveniaAuthoredActors.matching(level, pos, RESIDENT, resident.id()).isEmpty()) {
         return true;
      } else {
         WelveniaVillageNpcEntity npc = Welvenia.VILLAGE_NPC_ENTITY.get().create(level, EntitySpawnReason.COMMAND);
         if (npc == null) {
            return false;
         }
         npc.role(resident.role());
         npc.setNoGravity(true);
         npc.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
         if (!level.noCollision(npc)) {
            return false;
         }
         // Residents west of x = 0 face yaw -90, all others yaw 90.
         npc.setYRot(resident.pos().x() < 0 ? -90.0F : 90.0F);
         npc.yBodyRot = npc.getYRot();
         npc.setCustomName(WelveniaText.component(resident.name()));
         npc.getPersistentData().putString(RESIDENT, resident.id());
         return WelveniaAuthoredActors.add(level, npc);
      }
   }

   /**
    * Outside the harbor, or once it is finished, interaction proceeds; otherwise the build job is
    * restarted and the player is told to wait.
    */
   static boolean interactionReady(ServerPlayer player) {
      if (!isHarbor(player.level()) || finished(player.level())) {
         return true;
      }
      prepare(player.level().getServer());
      WelveniaChapters.tell(player, "항구 마을이 준비되면 이야기를 이어갈 수 있어. 진행 기록은 유지돼.");
      return false;
   }

   static void progressed(ServerPlayer player, WelveniaChapterProgress progress) {
      if (isHarbor(player.level()) && finished(player.level())) {
         reconcile(player.level(), progress);
      }
   }

   /**
    * ORs completed chapter 7 milestones into the flags. With flags 1 and vows done, next is 3 and
    * changed is 2, so the glass sound plays. A new boss bit chimes and restyles tagged NPCs inside
    * the box, so singer and healer stances update.
    */
   static void reconcile(ServerLevel level, WelveniaChapterProgress progress) {
      if (!progress.compatible() || !progress.started()) {
         return;
      }
      StoryState state = level.getDataStorage().computeIfAbsent(StoryState.TYPE);
      if (!state.valid()) {
         return;
      }

      int next = state.flags
         | (progress.completed("c7_procession") ? 1 : 0)
         | (progress.completed("c7_vows") ? 2 : 0)
         | (progress.completed("c7_boss") ? 4 : 0);
      if (next != state.flags) {
         int changed = next ^ state.flags;
         state.flags = next;
         state.setDirty();
         if ((changed & 3) != 0) {
            level.playSound(null, new BlockPos(0, 64, -78), SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 0.65F, 0.7F);
         }
         if ((changed & 4) != 0) {
            level.playSound(null, new BlockPos(0, 64, -110), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.8F, 0.9F);
            for (WelveniaVillageNpcEntity npc : level.getEntitiesOfClass(
               WelveniaVillageNpcEntity.class, new AABB(-100.0, 60.0, -150.0, 100.0, 95.0, 55.0)
            )) {
               if (npc.getPersistentData().contains("WelveniaChapterTarget")) {
                  style(npc, npc.getPersistentData().getStringOr("WelveniaChapterTarget", ""));
               }
            }
         }
      }
      // Runs even when nothing changed, so the story blocks are reapplied on every call.
      apply(level);
   }

   /**
    * With bits 1 and 2 both set, tinted glass in the 9-by-5 wall at z = -78 becomes air; with bit
    * 4, soul lanterns at x = -5 and x = 5 become lanterns. Only matching blocks are touched, so
    * repeated calls change nothing.
    */
   private static void apply(ServerLevel level) {
      StoryState state = level.getDataStorage().computeIfAbsent(StoryState.TYPE);
      if (!state.valid()) {
         return;
      }
      if ((state.flags & 3) == 3) {
         for (int x = -4; x <= 4; x++) {
            for (int y = 64; y <= 68; y++) {
               BlockPos pos = new BlockPos(x, y, -78);
               if (level.getBlockState(pos).is(Blocks.TINTED_GLASS)) {
                  level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
               }
            }
         }
      }
      if ((state.flags & 4) != 0) {
         for (int x : new int[] { -5, 5 }) {
            BlockPos pos = new BlockPos(x, 69, -27);
            if (level.getBlockState(pos).is(Blocks.SOUL_LANTERN)) {
               level.setBlock(pos, Blocks.LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
         }
      }
   }

   @SubscribeEvent
   public static void playerTick(PlayerTickEvent.Post event) {
      // Work runs every 20 player ticks, and only in the harbor.
      if (!(event.getEntity() instanceof ServerPlayer player) || !isHarbor(player.level()) || player.tickCount % 20 != 0) {
         return;
      }
      ServerLevel level = player.level();
      // While unfinished, keeps a build job registered, for example after a restart, and skips
      // everything else.
      if (!finished(level)) {
         prepare(level.getServer());
         return;
      }
      WelveniaChapterProgress progress = WelveniaChapters.load(player);
      reconcile(level, progress);
      for (WelveniaVillageLayout.StoryPoint point : WelveniaHarborLayout.POINTS) {
         // Squared distances: 1024 means within 32 blocks for story points, and 576 means within
         // 24 for residents.
         if (player.blockPosition().distSqr(WelveniaVillageWorld.pos(point.anchor())) < 1024.0) {
            ensureStory(level, point);
         }
      }
      for (WelveniaHarborLayout.Resident resident : WelveniaHarborLayout.RESIDENTS) {
         if (player.blockPosition().distSqr(WelveniaVillageWorld.pos(resident.pos())) < 576.0) {
            ensureResident(level, resident);
         }
      }
      // Ambient harp note every 80 ticks within 24 blocks of the restored stage.
      if (restored(level) && player.tickCount % 80 == 0 && player.distanceToSqr(22.0, 64.0, 20.0) < 576.0) {
         level.sendParticles(ParticleTypes.NOTE, 22.0, 65.5, 18.0, 1, 0.0, 0.0, 0.0, 0.0);
         level.playSound(
            null, new BlockPos(24, 64, 17), SoundEvents.NOTE_BLOCK_HARP.value(), SoundSource.RECORDS, 0.4F, 1.1892F
         );
      }
      // Guide particles and boss checks apply only to an active, unpaused chapter 7 step for a
      // living, non-spectator player with chapters unlocked.
      WelveniaChapterCatalog.Step step = progress.current();
      if (step == null
         || step.chapter() != 7
         || progress.paused()
         || !player.isAlive()
         || player.isSpectator()
         || !WelveniaChapters.unlocked(player)) {
         return;
      }
      WelveniaVillageLayout.StoryPoint point = WelveniaHarborLayout.point(step.target());
      if (point == null) {
         return;
      }
      WelveniaVillageLayout.Pos pos = point.anchor();
      boolean npc = WelveniaChapterCatalog.TARGET_BY_ID.get(point.target()).kind().equals("NPC");
      // Within 64 blocks, a ring is sent only to this player: 4 points at radius 0.35 above an
      // NPC, 40 at radius 20 for a boss, otherwise 12 at radius 1.3.
      if (player.blockPosition().distSqr(WelveniaVillageWorld.pos(pos)) < 4096.0) {
         int points = npc ? 4 : step.kind() == WelveniaChapterCatalog.Kind.BOSS ? 40 : 12;
         double radius = npc ? 0.35 : step.kind() == WelveniaChapterCatalog.Kind.BOSS ? 20.0 : 1.3;
         for (int i = 0; i < points; i++) {
            // With 4 points the angles are 0, π/2, π and 3π/2.
            double angle = 2.0 * Math.PI * i / points;
            level.sendParticles(
               player, ParticleTypes.END_ROD, true, true,
               pos.x() + 0.5 + radius * Math.cos(angle),
               pos.y() + (npc ? 2.2 : 0.15),
               pos.z() + 0.5 + radius * Math.sin(angle),
               1, 0.0, 0.0, 0.0, 0.0
            );
         }
      }
      // The default of -1000 lets the first check run at once. An encounter starts only when no
      // living Ivelia within 96 blocks of the nearest marker carries this step's id and that
      // marker's UUID.
      if (step.kind() == WelveniaChapterCatalog.Kind.BOSS
         && WelveniaHarborLayout.arena(player.getX(), player.getY(), player.getZ())
         && player.tickCount - LAST_BOSS.getOrDefault(player, -1000) >= 100) {
         LAST_BOSS.put(player, player.tickCount);
         Entity marker = WelveniaChapters.nearestMarker(player, step.target(), 48.0);
         if (marker != null
            && level.getEntitiesOfClass(
               WelveniaIveliaEntity.class,
               marker.getBoundingBox().inflate(96.0),
               entity -> !entity.isRemoved()
                  && step.id().equals(entity.getPersistentData().getStringOr("WelveniaChapterEncounter", ""))
                  && marker.getUUID().toString().equals(entity.getPersistentData().getStringOr("WelveniaChapterSite", ""))
            )
               .isEmpty()) {
            WelveniaChapters.encounter(player);
         }
      }
   }

   @SubscribeEvent
   public static void objects(PlayerInteractEvent.RightClickBlock event) {
      // A main-hand right-click on the return stone is consumed and sends the player out of the
      // harbor.
      if (event.getHand() == InteractionHand.MAIN_HAND
         && event.getEntity() instanceof ServerPlayer player
         && isHarbor(player.level())
         && event.getPos().equals(WelveniaVillageWorld.pos(WelveniaHarborLayout.RETURN_STONE))) {
         event.setCanceled(true);
         event.setCancellationResult(InteractionResult.SUCCESS);
         WelveniaVillageWorld.leave(player);
      }
   }

   @SubscribeEvent
   public static void residents(PlayerInteractEvent.EntityInteract event) {
      // Only entities tagged with a resident id answer, with their restored line once the boss bit
      // is set.
      if (event.getHand() == InteractionHand.MAIN_HAND && event.getEntity() instanceof ServerPlayer player && isHarbor(player.level())) {
         String id = event.getTarget().getPersistentData().getStringOr(RESIDENT, "");
         if (id.isEmpty()) {
            return;
         }

         for (WelveniaHarborLayout.Resident resident : WelveniaHarborLayout.RESIDENTS) {
            if (resident.id().equals(id)) {
               event.setCanceled(true);
               event.setCancellationResult(InteractionResult.SUCCESS);
               WelveniaChapters.tell(player, resident.name() + " · " + (restored(player.level()) ? resident.restored() : resident.line()));
               break;
            }
         }
      }
   }

   @SubscribeEvent
   public static void joining(EntityJoinLevelEvent event) {
      // Server-side, any monster joining the harbor is cancelled unless it is Ivelia, her effigy,
      // tagged for a chapter encounter, or a necromancer soldier.
      if (!event.getLevel().isClientSide() && isHarbor(event.getLevel())) {
         Entity entity = event.getEntity();
         if (entity instanceof Monster
            && !(entity instanceof WelveniaIveliaEntity)
            && !(entity instanceof WelveniaIveliaEffigyEntity)
            && entity.getPersistentData().getStringOr("WelveniaChapterEncounter", "").isEmpty()
            && !WelveniaSkills.isNecromancerSoldier(entity)) {
            event.setCanceled(true);
         }
      }
   }

   @SubscribeEvent
   public static void started(ServerStartedEvent event) {
      ServerLevel level = event.getServer().getLevel(DIMENSION);
      if (level != null) {
         release(level);
         if (level.getDataStorage().computeIfAbsent(BuildData.TYPE).cursor > 0 && !finished(level)) {
            prepare(event.getServer());
         }
      }
   }

   @SubscribeEvent
   public static void stopped(ServerStoppedEvent event) {
      JOBS.remove(event.getServer());
      LAST_BOSS.clear();
   }
}
