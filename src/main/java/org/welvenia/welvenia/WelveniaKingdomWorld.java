/*
 * Builds and runs the shared Arcadia kingdom dimension used by chapters 4 and 5. A player's
 * request to enter queues a per-server Job. Server ticks then force the needed chunks, place
 * layout blocks, spawn story entities and spawn residents, advancing a saved cursor. When the
 * build is done, waiting players are teleported in and the forced chunks are released. After that,
 * level-wide story flags from player progress open or add blocks, and event handlers run resident
 * dialogue, the return stone, boss encounters and indoor monster filtering.
 */
package org.welvenia.welvenia;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Static-only holder of the kingdom's constants, saved-data types, build state and event handlers;
 * the private constructor prevents instances.
 */
@EventBusSubscriber(modid = "welvenia")
public final class WelveniaKingdomWorld {
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION, id("arcadia"));
    /**
     * Persistent-data key marking entities spawned by this class; ensureStory treats an existing
     * target entity without it as placed elsewhere and leaves it alone.
     */
    static final String AUTHORED = "WelveniaArcadiaLayout";
    /**
     * Persistent-data key whose value is the resident id; residentInteract and ensureResident look
     * entities up by it.
     */
    static final String RESIDENT = "WelveniaArcadiaResident";
    /**
     * The six story bits, bits 0 to 5, are stored together in StateData.flags; StateData.valid
     * rejects any higher bit.
     */
    static final int FOOD = 1;
    static final int PALACE = 1 << 1;
    static final int STUDY = 1 << 2;
    static final int SECRET = 1 << 3;
    static final int FEATHER = 1 << 4;
    static final int COMPLETE = 1 << 5;
    static final WelveniaKingdomLayout LAYOUT = WelveniaKingdomLayout.create();
    private static final List<WelveniaVillageLayout.Placement> BLOCKS = LAYOUT.placements();
    /**
     * Length of the build sequence the cursor walks: block placements first, then story points,
     * then residents. With 1000 blocks, 12 points and 8 residents, indices 1000..1011 are story
     * points, 1012..1019 are residents, and cursor 1020 means ready.
     */
    static final int TOTAL = BLOCKS.size() + WelveniaKingdomLayout.POINTS.size() + WelveniaKingdomLayout.RESIDENTS.size();
    private record Chunk(int x, int z) {}
    /**
     * Distinct chunk coordinates of every story anchor, resident and the five named positions; the
     * arithmetic shift floors negative block coordinates, so x = -1 falls in chunk -1, not 0. The
     * list index is the bit number in LeaseData.owned.
     */
    private static final List<Chunk> CHUNKS = Stream.concat(Stream.concat(WelveniaKingdomLayout.POINTS.stream().map(WelveniaVillageLayout.StoryPoint::anchor),
            WelveniaKingdomLayout.RESIDENTS.stream().map(WelveniaKingdomLayout.Resident::pos)), Stream.of(WelveniaKingdomLayout.ENTRY4,
            WelveniaKingdomLayout.VALVE, WelveniaKingdomLayout.SEWER_START, WelveniaKingdomLayout.SEWER_BOSS,
            WelveniaKingdomLayout.SEWER_REWARD)).map(pos -> new Chunk(pos.x() >> 4, pos.z() >> 4)).distinct().toList();
    /**
     * At most one build job per server; weak keys let a server that is gone drop out, and
     * serverStopped removes it explicitly.
     */
    private static final WeakHashMap<MinecraftServer, Job> JOBS = new WeakHashMap<>();
    /**
     * Last flags value applyState wrote into each level, so unchanged flags skip the block edits.
     */
    private static final WeakHashMap<ServerLevel, Integer> APPLIED = new WeakHashMap<>();
    /**
     * Player tick count at the last boss-encounter check, used to throttle checks to once per 100
     * ticks.
     */
    private static final WeakHashMap<ServerPlayer, Integer> LAST_BOSS = new WeakHashMap<>();
    static {
        // Forced-chunk leases are tracked as bits of a single long.
        if (CHUNKS.size() > 64) throw new IllegalStateException("Arcadia lease mask capacity");
    }
    /**
     * A queued entry request: the dimension the player asked from, the chapter and whether it was
     * a preview.
     */
    private record Pending(ResourceKey<Level> from, int chapter, boolean preview) {}
    /**
     * Build progress that lives only in memory. nextChunk counts the chunks already forced, ticks
     * counts build ticks, and stalled counts consecutive ticks without cursor progress. The
     * waiting map is insertion-ordered, so arrivals follow request order; a repeat request from
     * the same player replaces its entry without moving it.
     */
    private static final class Job {
        final ServerLevel level;
        final Map<UUID, Pending> waiting = new LinkedHashMap<>();
        int nextChunk;
        int ticks;
        int stalled;
        Job(ServerLevel level) { this.level = level; }
    }
    /**
     * Saved build cursor. TYPE is the record in use; the other three types are read only by
     * buildData to derive a starting cursor. The codec stores just the int.
     */
    static final class BuildData extends SavedData {
        static final SavedDataType<BuildData> TYPE = new SavedDataType<>(id("arcadia_v4"), BuildData::new,
                Codec.INT.xmap(BuildData::new, data -> data.cursor));
        static final SavedDataType<BuildData> FINISH_TYPE = new SavedDataType<>(id("arcadia_v3"), BuildData::new,
                Codec.INT.xmap(BuildData::new, data -> data.cursor));
        static final SavedDataType<BuildData> REMAKE_TYPE = new SavedDataType<>(id("arcadia_v2"), BuildData::new,
                Codec.INT.xmap(BuildData::new, data -> data.cursor));
        static final SavedDataType<BuildData> LEGACY_TYPE = new SavedDataType<>(id("arcadia_v1"), BuildData::new,
                Codec.INT.xmap(BuildData::new, data -> data.cursor));
        int cursor;
        BuildData() {}
        BuildData(int cursor) { this.cursor = cursor; }
        /**
         * ready means every entry up to TOTAL is done; valid rejects negative cursors and the
         * TOTAL + 1 marker that buildData writes for out-of-range records.
         */
        boolean ready() { return cursor == TOTAL; }
        boolean valid() { return cursor >= 0 && cursor <= TOTAL; }
    }
    /**
     * Bit i set in owned means this class forced CHUNKS.get(i) and must unforce it later.
     */
    static final class LeaseData extends SavedData {
        static final SavedDataType<LeaseData> TYPE = new SavedDataType<>(id("arcadia_leases_v1"), LeaseData::new,
                Codec.LONG.xmap(LeaseData::new, data -> data.owned));
        long owned;
        LeaseData() {}
        LeaseData(long owned) { this.owned = owned; }
    }
    /**
     * Level-wide story flags shared by all players; flags are only ever added by flag, never
     * cleared.
     */
    static final class StateData extends SavedData {
        static final SavedDataType<StateData> TYPE = new SavedDataType<>(id("arcadia_story_v1"), StateData::new,
                Codec.INT.xmap(StateData::new, data -> data.flags));
        int flags;
        StateData() {}
        StateData(int flags) { this.flags = flags; }
        boolean valid() { return flags >= 0 && (flags & ~0x3f) == 0; }
    }
    private WelveniaKingdomWorld() {}

    static Identifier id(String path) { return Identifier.fromNamespaceAndPath("welvenia", path); }
    public static boolean isKingdom(Level level) { return level.dimension().equals(DIMENSION); }

    /**
     * While the TYPE cursor is 0, a start point is derived from the FINISH, REMAKE and LEGACY
     * records, checked in that order. Each record counts its own block total plus the current
     * story count, so a full record maps to its block total. For example, with finishBlocks 1000
     * and 20 story entries, finish.cursor 1020 gives 1000, and 1010 gives min(1010, 1000) = 1000.
     * Any record out of range sets TOTAL + 1, which makes valid() false so building stops. When
     * all three records are 0, the cursor stays 0 and nothing is marked dirty.
     */
    static BuildData buildData(ServerLevel level) {
        BuildData data = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        if (data.cursor == 0) {
            BuildData finish = level.getDataStorage().computeIfAbsent(BuildData.FINISH_TYPE);
            BuildData remake = level.getDataStorage().computeIfAbsent(BuildData.REMAKE_TYPE);
            BuildData legacy = level.getDataStorage().computeIfAbsent(BuildData.LEGACY_TYPE);
            int storyCount = WelveniaKingdomLayout.POINTS.size() + WelveniaKingdomLayout.RESIDENTS.size();
            int legacyLimit = LAYOUT.legacyBlocks() + storyCount;
            int remakeLimit = LAYOUT.remakeBlocks() + storyCount;
            int finishLimit = LAYOUT.finishBlocks() + storyCount;
            if (finish.cursor < 0 || finish.cursor > finishLimit
                    || remake.cursor < 0    || remake.cursor > remakeLimit
                    || legacy.cursor < 0 || legacy.cursor > legacyLimit) data.cursor = TOTAL + 1;
            else if (finish.cursor == finishLimit) data.cursor = LAYOUT.finishBlocks();
            else if (finish.cursor > 0) data.cursor = Math.min(finish.cursor, LAYOUT.finishBlocks());
            else if (remake.cursor == remakeLimit) data.cursor = LAYOUT.remakeBlocks();
            else if (remake.cursor > 0) data.cursor = Math.min(remake.cursor, LAYOUT.remakeBlocks());
            else if (legacy.cursor == legacyLimit) data.cursor = LAYOUT.legacyBlocks();
            else if (legacy.cursor > 0) data.cursor = Math.min(legacy.cursor, LAYOUT.legacyBlocks());
            if (data.cursor != 0) data.setDirty();
        }
        return data;
    }

    static boolean finished(ServerLevel level) { return buildData(level).ready(); }

    /**
     * A preview skips the progress gate. Otherwise the player must have started, and either have
     * finished or be at or beyond the requested chapter.
     */
    private static boolean allowed(ServerPlayer player, int chapter, boolean preview) {
        WelveniaChapterProgress progress = WelveniaChapters.load(player);
        return WelveniaChapters.ready(player, progress)
                && (preview || progress.started() && (progress.finished() || progress.chapterNumber() >= chapter));
    }

    public static int enter(ServerPlayer player, int chapter) { return enter(player, chapter, false); }
    static int preview(ServerPlayer player, int chapter) { return enter(player, chapter, true); }
    /**
     * Only chapters 4 and 5 are accepted. Each refusal path sends a message and returns 0. A built
     * kingdom releases leftover leases and teleports at once; otherwise the request is queued and
     * 1 is returned even though the move happens later. The percentage uses integer division:
     * cursor 500 of TOTAL 2000 shows 25.
     */
    private static int enter(ServerPlayer player, int chapter, boolean preview) {
        if ((chapter != 4 && chapter != 5) || !WelveniaChapters.ready(player, WelveniaChapters.load(player))) return 0;
        if (!allowed(player, chapter, preview)) {
            WelveniaChapters.tell(player, chapter == 4
                    ? "메마른 마을의 마지막 대화를 마치면 왕국으로 갈 수 있어."
                    : "왕국 병사에게 그리모스의 일을 보고하면 5장이 시작돼.");
            return 0;
        }
        MinecraftServer server = player.level().getServer();
        ServerLevel level = server.getLevel(DIMENSION);
        if (level == null) {
            WelveniaChapters.tell(player, "왕국 차원을 불러오지 못했어. 통합본 적용 후 서버를 다시 시작해줘.");
            return 0;
        }
        BuildData data = buildData(level);
        if (!data.valid() || !level.getDataStorage().computeIfAbsent(StateData.TYPE).valid()) {
            WelveniaChapters.tell(player, "왕국 생성 기록을 읽을 수 없어. 기존 지역과 진행은 보존했어.");
            return 0;
        }
        if (data.ready()) {
            releaseLeases(level);
            return arrive(player, level, chapter, preview) ? 1 : 0;
        }
        // The job is created with the kingdom level on the first request; later requests only add
        // to its waiting map.
        JOBS.computeIfAbsent(server, key -> new Job(level)).waiting.put(player.getUUID(),
                new Pending(player.level().dimension(), chapter, preview));
        WelveniaChapters.tell(player, "아르카디아 왕국 준비 · " + data.cursor * 100 / TOTAL
                + "% · 완성되면 이동해.");
        return 1;
    }

    /**
     * Reports one of three states: unreadable record, ready, or the integer build percentage.
     */
    public static int status(ServerPlayer player) {
        ServerLevel level = player.level().getServer().getLevel(DIMENSION);
        if (level == null) {
            WelveniaChapters.tell(player, "왕국은 통합본 적용 후 서버 재시작이 필요해.");
            return 0;
        }
        BuildData data = buildData(level);
        WelveniaChapters.tell(player, !data.valid() ? "왕국 생성 기록을 보존하고 있어."
                : data.ready() ? "아르카디아 준비 완료 · 4·5장 공용 왕국"
                : "왕국 준비 · " + data.cursor * 100 / TOTAL + "%");
        return 1;
    }

    /**
     * Requires a finished kingdom. Unknown names map to null and return 0 without a message.
     */
    static int warp(ServerPlayer player, String name) {
        ServerLevel level = player.level().getServer().getLevel(DIMENSION);
        if (level == null || !finished(level)) {
            WelveniaChapters.tell(player, "/welvenia chapter preview 4 로 왕국을 먼저 준비해줘.");
            return 0;
        }
        WelveniaVillageLayout.Pos destination = switch (name) {
            case "gate" -> WelveniaKingdomLayout.ENTRY4;
            case "market" -> new WelveniaVillageLayout.Pos(8, 64, 44);
            case "palace" -> new WelveniaVillageLayout.Pos(4, 71, -203);
            case "library" -> WelveniaKingdomLayout.point("palace_library").approach();
            case "archive" -> WelveniaKingdomLayout.point("forbidden_archive").approach();
            case "grimos" -> WelveniaKingdomLayout.point("grimos_arena").approach();
            case "sewer" -> new WelveniaVillageLayout.Pos(-64, 37, -57);
            default -> null;
        };
        return destination != null && WelveniaChapters.ready(player, WelveniaChapters.load(player))
                && WelveniaChapterTravel.arrive(player, level, destination, 180) ? 1 : 0;
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // A job's level refers back to its server, so the entry is dropped when the server stops.
        JOBS.remove(event.getServer());
    }

    /**
     * Advances at most one server's job per tick, after the tick body has run.
     */
    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post post) {
        Job job = JOBS.get(post.getServer());
        if (job != null) build(post.getServer(), job);
    }

    /**
     * Runs in two phases. For the first CHUNKS.size() ticks, each tick forces one chunk and
     * returns. After that, each tick advances the cursor through blocks, story points and
     * residents until a step fails or a limit is hit. A failed step breaks out without advancing,
     * so the same entry is retried on the next tick. An invalid record ends the job and releases
     * its chunks.
     */
    private static void build(MinecraftServer server, Job job) {
        ServerLevel level = job.level;
        BuildData data = buildData(level);
        if (!data.valid() || !level.getDataStorage().computeIfAbsent(StateData.TYPE).valid()) {
            releaseLeases(level);
            JOBS.remove(server);
            return;
        }
        if (job.nextChunk < CHUNKS.size()) {
            int chunkIndex = job.nextChunk++;
            Chunk chunk = CHUNKS.get(chunkIndex);
            // The lease bit is set only when setChunkForced returns true, so releaseLeases
            // unforces only chunks recorded here.
            if (level.setChunkForced(chunk.x(), chunk.z(), true)) {
                LeaseData leases = level.getDataStorage().computeIfAbsent(LeaseData.TYPE);
                leases.owned |= 1L << chunkIndex;
                leases.setDirty();
            }
            return;
        }
        int cursor = data.cursor;
        int min = Math.min(TOTAL, cursor + 2048);
        long deadline = System.nanoTime() + 8_000_000L;
        // At most 2048 entries per tick; the 8 ms budget is checked every 64 entries.
        while (data.cursor < min && (data.cursor <= cursor || (data.cursor - cursor) % 64 != 0 || System.nanoTime() <= deadline)) {
            int current = data.cursor;
            if (current < BLOCKS.size()) {
                WelveniaVillageLayout.Placement placement = BLOCKS.get(current);
                BlockPos pos = WelveniaVillageWorld.pos(placement.pos());
                BlockState state = WelveniaVillageWorld.connectedState(placement, LAYOUT.tiles());
                // A block already in the target state is skipped without a write; a refused write
                // stops the tick.
                if (!level.getBlockState(pos).equals(state) && !level.setBlock(pos, state, Block.UPDATE_CLIENTS)) break;
            } else {
                int offset;
                if ((offset = current - BLOCKS.size()) < WelveniaKingdomLayout.POINTS.size()) {
                    if (!ensureStory(level, WelveniaKingdomLayout.POINTS.get(offset))) break;
                } else if (!ensureResident(level, WelveniaKingdomLayout.RESIDENTS.get(offset - WelveniaKingdomLayout.POINTS.size()))) break;
            }
            data.cursor++;
        }
        // Ticks with no progress count as stalled, usually a story or resident step waiting for
        // loaded entities or free space. Past 100, the progress message mentions waiting for NPC
        // spawning.
        if (cursor == data.cursor) job.stalled++;
        else {
            data.setDirty();
            job.stalled = 0;
        }
        // Every 200 build ticks, waiting players who are online get a progress message; the ready
        // case is skipped because arrival follows below.
        if (++job.ticks % 200 == 0 && !data.ready()) {
            for (UUID uuid : job.waiting.keySet()) {
                ServerPlayer player = server.getPlayerList().getPlayer(uuid);
                if (player != null) WelveniaChapters.tell(player, "아르카디아 준비 · " + data.cursor * 100 / TOTAL +
                        "%" + (job.stalled > 100 ? " · NPC 생성 허용을 기다리는 중" : ""));
            }
        }
        if (!data.ready()) return;
        // The cache entry is cleared so applyState rewrites the flag blocks over the freshly
        // placed layout.
        APPLIED.remove(level);
        applyState(level);
        clearInside(level);
        releaseLeases(level);
        // Each waiting player is moved only if still online, still in the dimension they asked
        // from, and still allowed. Others are dropped silently when the job is removed.
        for (Map.Entry<UUID, Pending> entry : job.waiting.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            Pending value = entry.getValue();
            if (player != null && player.level().dimension().equals(value.from()) && allowed(player, value.chapter(), value.preview()))
                arrive(player, level, value.chapter(), value.preview());
        }
        JOBS.remove(server);
    }

    /**
     * Story and resident steps need the chunk's entities loaded, so duplicates can be found before
     * spawning.
     */
    private static boolean loaded(ServerLevel level, BlockPos pos) {
        return level.areEntitiesLoaded(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
    }
    private static Entity existing(ServerLevel level, BlockPos pos, String key, String value) {
        return WelveniaAuthoredActors.matching(level, pos, key, value).stream().findFirst().orElse(null);
    }
    /**
     * Builds a floating NPC centred on the block and tagged as authored, but does not add it to
     * the level; callers do that through WelveniaAuthoredActors.add.
     */
    private static WelveniaVillageNpcEntity npc(ServerLevel level, WelveniaVillageLayout.Pos pos, int role) {
        WelveniaVillageNpcEntity npcEntity = Welvenia.VILLAGE_NPC_ENTITY.get().create(level,
                EntitySpawnReason.COMMAND);
        if (npcEntity == null) return null;
        npcEntity.setPos(pos.x() + 0.5, pos.y(), pos.z() + 0.5);
        npcEntity.setNoGravity(true);
        npcEntity.role(role);
        npcEntity.getPersistentData().putInt(AUTHORED, 1);
        return npcEntity;
    }

    /**
     * Returns true when the point already has a suitable entity. That is any match for a non-NPC
     * target, a village NPC, or an entity without the AUTHORED tag. An authored non-village entity
     * on an NPC target is replaced. The new NPC is added before the old one is discarded, so a
     * failed add keeps the old one. Returning false makes build retry the same cursor entry.
     */
    private static boolean ensureStory(ServerLevel level, WelveniaVillageLayout.StoryPoint point) {
        BlockPos pos = WelveniaVillageWorld.pos(point.anchor());
        if (!loaded(level, pos)) return false;
        Entity entity = existing(level, pos, "WelveniaChapterTarget", point.target());
        WelveniaChapterCatalog.Target target = WelveniaChapterCatalog.TARGET_BY_ID.get(point.target());
        if (entity != null && (!target.kind().equals("NPC") || entity instanceof WelveniaVillageNpcEntity
                || !entity.getPersistentData().contains(AUTHORED))) {
            return true;
        }
        if (!target.kind().equals("NPC")) {
            Entity marker = WelveniaChapters.createMarker(level, target, pos, false);
            if (marker == null) return false;
            marker.setCustomNameVisible(false);
            marker.getPersistentData().putInt(AUTHORED, 1);
            return true;
        }
        if (!WelveniaChapterTravel.safe(level, pos)) return false;
        // Targets not listed get role 5.
        int role = switch (point.target()) {
            case "royal_noble" -> 8;
            case "royal_librarian" -> 9;
            case "unnamed_knight" -> 10;
            default -> 5;
        };
        WelveniaVillageNpcEntity npcEntity = npc(level, point.anchor(), role);
        if (npcEntity == null || !level.noCollision(npcEntity)) return false;
        npcEntity.getPersistentData().putString("WelveniaChapterTarget", point.target());
        npcEntity.getPersistentData().putString("ChapterKind", "NPC");
        npcEntity.getPersistentData().putInt("ChapterX", pos.getX());
        npcEntity.getPersistentData().putInt("ChapterY", pos.getY());
        npcEntity.getPersistentData().putInt("ChapterZ", pos.getZ());
        npcEntity.setCustomName(WelveniaText.component(point.target().equals("royal_noble") ? "귀족 라인하르트" : target.label()));
        npcEntity.setCustomNameVisible(true);
        if (!WelveniaAuthoredActors.add(level, npcEntity)) return false;
        if (entity != null) entity.discard();
        return true;
    }

    /**
     * Like ensureStory, but any existing village NPC with the resident id counts as done; another
     * matching entity is replaced only after the new NPC is added.
     */
    private static boolean ensureResident(ServerLevel level, WelveniaKingdomLayout.Resident resident) {
        BlockPos pos = WelveniaVillageWorld.pos(resident.pos());
        if (!loaded(level, pos)) return false;
        Entity entity = existing(level, pos, RESIDENT, resident.id());
        if (entity instanceof WelveniaVillageNpcEntity) return true;
        if (!WelveniaChapterTravel.safe(level, pos)) return false;
        WelveniaVillageNpcEntity npcEntity = npc(level, resident.pos(), resident.role());
        if (npcEntity == null || !level.noCollision(npcEntity)) return false;
        npcEntity.getPersistentData().putString(RESIDENT, resident.id());
        npcEntity.setCustomName(WelveniaText.component(resident.name()));
        npcEntity.setCustomNameVisible(false);
        if (!WelveniaAuthoredActors.add(level, npcEntity)) return false;
        if (entity != null) entity.discard();
        return true;
    }

    /**
     * Respawns missing story entities and residents within 32 blocks horizontally and under 8
     * vertically of the player, once the kingdom is built.
     */
    static void repairNear(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level) || !isKingdom(level) || !finished(level)) return;
        for (WelveniaVillageLayout.StoryPoint point : WelveniaKingdomLayout.POINTS)
            if (near(player, point.anchor(), 32, 8)) ensureStory(level, point);
        for (WelveniaKingdomLayout.Resident resident : WelveniaKingdomLayout.RESIDENTS)
            if (near(player, resident.pos(), 32, 8)) ensureResident(level, resident);
    }

    /**
     * Compares squared horizontal distance to avoid a square root: dx 20 and dz 24 give 976, which
     * is under 32 * 32 = 1024, so it counts as near. Both limits are strict, and the block corner
     * is used, not its centre.
     */
    private static boolean near(ServerPlayer player, WelveniaVillageLayout.Pos pos, int horizontal, int vertical) {
        double dx = player.getX() - pos.x();
        double dz = player.getZ() - pos.z();
        return dx * dx + dz * dz < horizontal * horizontal && Math.abs(player.getY() - pos.y()) < vertical;
    }

    /**
     * A chapter 5 preview lands at the palace position; otherwise chapter 5 uses ENTRY5 and
     * chapter 4 uses ENTRY4. After a successful teleport, this player's progress is merged into
     * the level flags and applied. The journal opens only for a real entry.
     */
    private static boolean arrive(ServerPlayer player, ServerLevel level, int chapter, boolean preview) {
        if (!WelveniaChapterTravel.arrive(player, level, preview && chapter == 5 ? new WelveniaVillageLayout.Pos(4, 71, -203)
                : chapter == 5 ? WelveniaKingdomLayout.ENTRY5 : WelveniaKingdomLayout.ENTRY4, 180)) return false;
        reconcile(level, WelveniaChapters.load(player));
        applyState(level);
        WelveniaChapters.tell(player, preview ? "아르카디아 미리보기 · 진행 기록 유지 · /welvenia chapter return 으로 복귀"
                : "아르카디아에 도착했어 · H 모험 기록 / NPC·빛나는 사물 우클릭");
        if (!preview) WelveniaChapters.journal(player);
        return true;
    }

    /**
     * Sets and dirties only when the record is valid and the bit is new, so repeat calls do not
     * write.
     */
    static void flag(ServerLevel level, int bit) {
        StateData data = level.getDataStorage().computeIfAbsent(StateData.TYPE);
        if (data.valid() && (data.flags & bit) != bit) {
            data.flags |= bit;
            data.setDirty();
        }
    }
    /**
     * Any one player's completed steps raise the shared flags, so one player's progress opens the
     * palace or archive for everyone in the level.
     */
    static void reconcile(ServerLevel level, WelveniaChapterProgress progress) {
        if (!progress.compatible() || !progress.started()) return;
        if (progress.completed("c4_boss")) flag(level, FOOD);
        if (progress.completed("c5_summons")) flag(level, PALACE);
        if (progress.completed("c5_night")) flag(level, STUDY);
        if (progress.completed("c5_lever")) flag(level, SECRET);
        if (progress.completed("c5_boss")) flag(level, FEATHER);
        if (progress.completed("c5_epilogue")) flag(level, COMPLETE);
    }

    static void progressed(ServerPlayer player, WelveniaChapterProgress progress) {
        if (player.level() instanceof ServerLevel level && isKingdom(level) && finished(level)) {
            reconcile(level, progress);
            applyState(level);
        }
    }

    /**
     * Every edit only goes one way: it removes blocks of one type, fills air, or powers a lever,
     * so running it again is harmless. COMPLETE changes no blocks. The APPLIED cache skips the
     * scans while the flags value is unchanged.
     */
    static void applyState(ServerLevel level) {
        StateData data = level.getDataStorage().computeIfAbsent(StateData.TYPE);
        if (!data.valid() || APPLIED.getOrDefault(level, -1) == data.flags) return;
        if ((data.flags & PALACE) != 0) remove(level, -3, 71, -178, 3, 79, -178, Blocks.IRON_BARS);
        if ((data.flags & STUDY) != 0) remove(level, -25, 71, -240, -25, 72, -240, Blocks.IRON_DOOR);
        if ((data.flags & SECRET) != 0) {
            remove(level, -40, 71, -239, -40, 75, -235, Blocks.SMOOTH_QUARTZ);
            BlockPos pos = WelveniaVillageWorld.pos(WelveniaKingdomLayout.point("hidden_lever").anchor());
            BlockState blockState = level.getBlockState(pos);
            // The lever is set powered only if a lever is still at the anchor.
            if (blockState.is(Blocks.LEVER)) level.setBlock(pos, blockState.setValue(BlockStateProperties.POWERED, true), 2);
        }
        if ((data.flags & FOOD) != 0) {
            // FOOD places hay on a 3 by 3 grid at y 64 and barrels at four spots, one block north
            // of z 26 and 55.
            for (int x : new int[]{43, 46, 49})
                for (int z : new int[]{23, 26, 45}) putIfAir(level, new BlockPos(x, 64, z), Blocks.HAY_BLOCK.defaultBlockState());
            for (int x : new int[]{-17, 17})
                for (int z : new int[]{26, 55}) putIfAir(level, new BlockPos(x, 65, z - 1), Blocks.BARREL.defaultBlockState());
        }
        if ((data.flags & FEATHER) != 0) putIfAir(level, new BlockPos(0, 48, -304), Blocks.END_ROD.defaultBlockState());
        APPLIED.put(level, data.flags);
    }

    private static void putIfAir(ServerLevel level, BlockPos pos, BlockState state) {
        if (level.getBlockState(pos).isAir()) level.setBlock(pos, state, Block.UPDATE_CLIENTS);
    }
    /**
     * Both bounds are inclusive. The palace bars range covers 7 x 9 x 1 = 63 positions; only
     * blocks of the given type become air.
     */
    private static void remove(ServerLevel level, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, Block block) {
        for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) for (int z = minZ; z <= maxZ; z++) {
            BlockPos pos = new BlockPos(x, y, z);
            if (level.getBlockState(pos).is(block)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }
    /**
     * Unforces only the chunks whose bits are set, then clears and saves the mask; an empty mask
     * returns without writing.
     */
    private static void releaseLeases(ServerLevel level) {
        LeaseData data = level.getDataStorage().computeIfAbsent(LeaseData.TYPE);
        if (data.owned == 0) return;
        for (int i = 0; i < CHUNKS.size(); i++) if ((data.owned & 1L << i) != 0) {
            Chunk chunk = CHUNKS.get(i);
            level.setChunkForced(chunk.x(), chunk.z(), false);
        }
        data.owned = 0;
        data.setDirty();
    }

    /**
     * An arena gets a ring of 32 points, radius 14 for grimos_arena and 12 otherwise, just above
     * the floor. At i = 8 the angle is π/2, giving the point at the centre plus radius on z. NPC
     * targets get none; other targets get two fixed points beside the block.
     */
    static List<net.minecraft.world.phys.Vec3> cuePoints(WelveniaVillageLayout.StoryPoint point) {
        WelveniaVillageLayout.Pos pos = point.anchor();
        if (point.target().endsWith("_arena")) {
            ArrayList<net.minecraft.world.phys.Vec3> list = new ArrayList<>();
            double radius = point.target().equals("grimos_arena") ? 14 : 12;
            for (int i = 0; i < 32; i++) {
                double angle = Math.PI * 2 * i / 32;
                list.add(new net.minecraft.world.phys.Vec3(pos.x() + 0.5 + radius * Math.cos(angle), pos.y() + 0.16,
                        pos.z() + 0.5 + radius * Math.sin(angle)));
            }
            return List.copyOf(list);
        }
        if (WelveniaChapterCatalog.TARGET_BY_ID.get(point.target()).kind().equals("NPC")) return List.of();
        return List.of(new net.minecraft.world.phys.Vec3(pos.x() + 0.5, pos.y() + 1.2, pos.z() + 1.45),
                new net.minecraft.world.phys.Vec3(pos.x() + 0.15, pos.y() + 1.65, pos.z() + 0.5));
    }

    /**
     * Runs once a second per player in the kingdom. While the kingdom is unbuilt, it only ensures
     * a job exists, which resumes building after a restart clears JOBS. Once built, it merges
     * flags, applies them, repairs nearby entities, draws cue particles for the current chapter 4
     * or 5 target, and may start a boss encounter.
     */
    @SubscribeEvent
    public static void playerTick(PlayerTickEvent.Post post) {
        if (!(post.getEntity() instanceof ServerPlayer player) || !isKingdom(player.level()) || player.tickCount % 20 != 0) return;
        ServerLevel level = player.level();
        BuildData data = buildData(level);
        StateData state = level.getDataStorage().computeIfAbsent(StateData.TYPE);
        if (!data.valid() || !state.valid()) return;
        if (!data.ready()) {
            JOBS.computeIfAbsent(level.getServer(), server -> new Job(level));
            return;
        }
        WelveniaChapterProgress progress = WelveniaChapters.load(player);
        reconcile(level, progress);
        applyState(level);
        repairNear(player);
        if (!player.isAlive() || player.isSpectator() || !progress.compatible() || !progress.started()
                || progress.paused() || !WelveniaChapters.unlocked(player)) return;
        WelveniaChapterCatalog.Step step = progress.current();
        if (step == null || step.chapter() < 4 || step.chapter() > 5) return;
        WelveniaVillageLayout.StoryPoint point = WelveniaKingdomLayout.point(step.target());
        if (point != null && near(player, point.anchor(), 32, 7)) for (net.minecraft.world.phys.Vec3 vec : cuePoints(point))
            level.sendParticles(player, ParticleTypes.END_ROD, true, true, vec.x, vec.y, vec.z, 1, 0, 0, 0, 0);
        // Boss checks need a BOSS step, the player inside that chapter's arena, and 100 ticks
        // since the last check; the -1000 default lets the first check pass.
        if (step.kind() != WelveniaChapterCatalog.Kind.BOSS || !WelveniaKingdomLayout.arena(WelveniaChapterCatalog.chapter(step.chapter()).boss(),
                player.getX(), player.getY(), player.getZ()) || player.tickCount
                - LAST_BOSS.getOrDefault(player, -1000) < 100) return;
        // The timestamp is updated before the marker lookup, so a missing marker also waits for
        // the next window.
        LAST_BOSS.put(player, player.tickCount);
        Entity entity = WelveniaChapters.nearestMarker(player, step.target(), 48);
        // Start the encounter only when none is still alive at this marker.
        boolean active = entity != null && !level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(96), candidate ->
                candidate.isAlive() && step.id().equals(candidate.getPersistentData().getStringOr("WelveniaChapterEncounter", ""))
                        && entity.getUUID().toString().equals(candidate.getPersistentData().getStringOr("WelveniaChapterSite", "")))
                .isEmpty();
        if (entity != null && !active) WelveniaChapters.encounter(player);
    }

    @SubscribeEvent
    public static void blockInteract(PlayerInteractEvent.RightClickBlock block) {
        // Only the main-hand event is handled, so one click does not act twice.
        if (block.getHand() != InteractionHand.MAIN_HAND || !(block.getEntity() instanceof ServerPlayer player)
                || !isKingdom(player.level())) return;
        // Cancelling with SUCCESS stops the normal block use on the return stone before the player
        // is sent out.
        if (block.getPos().equals(WelveniaVillageWorld.pos(WelveniaKingdomLayout.RETURN_STONE))) {
            block.setCanceled(true);
            block.setCancellationResult(InteractionResult.SUCCESS);
            WelveniaVillageWorld.leave(player);
        }
    }

    @SubscribeEvent
    public static void residentInteract(PlayerInteractEvent.EntityInteract interact) {
        // Entities without a resident id fall through to normal handling.
        if (interact.getHand() != InteractionHand.MAIN_HAND || !(interact.getEntity() instanceof ServerPlayer player)
                || !isKingdom(player.level())) return;
        String residentId = interact.getTarget().getPersistentData().getStringOr(RESIDENT, "");
        if (residentId.isEmpty()) return;
        interact.setCanceled(true);
        interact.setCancellationResult(InteractionResult.SUCCESS);
        // With FOOD set, market residents and the jeweler say the supply line instead of their own
        // line. An id that matches no resident still cancels the click, but sends no message.
        for (WelveniaKingdomLayout.Resident resident : WelveniaKingdomLayout.RESIDENTS) if (resident.id().equals(residentId)) {
            boolean supplied = (player.level().getDataStorage().computeIfAbsent(StateData.TYPE).flags & FOOD) != 0;
            WelveniaChapters.tell(player, resident.name() + " · " + (supplied
                    && (residentId.startsWith("market") || residentId.equals("jeweler"))
                    ? "운송대가 돌아왔어요. 왕국에 식량이 다시 들어오고 있어요."
                    : resident.line()));
            break;
        }
    }

    /**
     * True only for monsters inside an indoor region that are neither one of the listed boss or
     * relic types nor tagged with an encounter id, so spawned encounters and bosses are kept.
     */
    static boolean unwanted(Entity entity) {
        return !(entity instanceof WelveniaGrimosEntity) && !(entity instanceof WelveniaDemonBossRelicEntity)
                && !(entity instanceof WelveniaArteonEntity) && !(entity instanceof WelveniaArteonRelicEntity)
                && !(entity instanceof WelveniaSewerPredatorEntity)
                && entity.getPersistentData().getStringOr("WelveniaChapterEncounter", "").isEmpty()
                && (entity instanceof Monster || entity.getType().getCategory() == MobCategory.MONSTER)
                && WelveniaKingdomLayout.indoors(entity.getX(), entity.getY(), entity.getZ());
    }
    /**
     * Cancelling the join keeps filtered monsters out of kingdom interiors whenever they spawn or
     * load.
     */
    @SubscribeEvent
    public static void joining(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel && isKingdom(event.getLevel()) && unwanted(event.getEntity())) event.setCanceled(true);
    }
    /**
     * Interior bounds are inclusive block coordinates, so one is added to each maximum: x1 0 and
     * x2 4 give a box from 0 to 5, which covers five whole blocks.
     */
    private static void clearInside(ServerLevel level) {
        for (WelveniaVillageFinish.Interior interior : WelveniaKingdomLayout.INTERIORS)
            for (Entity entity : level.getEntitiesOfClass(Entity.class, new AABB(interior.x1(), interior.y1(), interior.z1(),
                    interior.x2() + 1, interior.y2() + 1, interior.z2() + 1), WelveniaKingdomWorld::unwanted))
                entity.discard();
    }
}
