/*
 * Builds the chapter-three dry village dimension a little at a time on server ticks, then sends
 * waiting players into it and keeps its story actors and liberated state in line with chapter
 * progress. A request to enter queues the player in a per-server Job. Each server tick first
 * force-loads one needed chunk, then advances a persisted cursor over block placements, story
 * points and residents. When the cursor reaches TOTAL the job applies the story state, clears
 * indoor monsters, unforces its chunks and teleports the queued players. Player ticks and
 * interaction events then repair nearby actors, show cue particles, start the boss encounter, and
 * handle the return stone and resident dialogue.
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
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaDryVillageWorld {
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION, id("chapter_three"));
    /**
     * Persistent-data key holding a resident's layout id; residentInteract treats any entity
     * carrying it as a resident.
     */
    private static final String RESIDENT = "WelveniaDryResident";
    /**
     * Persistent-data marker put on every actor this class spawns; npcOnly, clueHit and applyState
     * use it to tell those actors apart from others.
     */
    private static final String AUTHORED = "WelveniaDryLayout";
    private static final WelveniaDryVillageLayout LAYOUT = WelveniaDryVillageLayout.create();
    private static final List<WelveniaVillageLayout.Placement> BLOCKS = LAYOUT.placements();
    /**
     * Upper bound on cursor steps in one tick; build also stops earlier once a 6 ms deadline
     * passes.
     */
    private static final int BUDGET = 1536;
    /**
     * Size of the cursor space: blocks take indices 0 to BLOCKS.size()-1, story points follow,
     * then residents. With 1000 blocks and 5 points, cursor 1003 is point 3 and cursor 1006 is
     * resident 1.
     */
    private static final int TOTAL = BLOCKS.size() + WelveniaDryVillageLayout.POINTS.size() + WelveniaDryVillageLayout.RESIDENTS.size();
    private record Chunk(int x, int z) {}
    /**
     * Distinct chunk coordinates of story anchors and resident spots, with both the captive and
     * the freed spot included. The shift floors toward negative infinity, so x = -1 gives chunk -1
     * and x = 17 gives chunk 1. The list order fixes which bit in LeaseData.owned stands for which
     * chunk.
     */
    private static final List<Chunk> CHUNKS = Stream.concat(WelveniaDryVillageLayout.POINTS.stream().map(WelveniaVillageLayout.StoryPoint::anchor), WelveniaDryVillageLayout.RESIDENTS.stream().flatMap(resident -> resident.freed() == null ? Stream.of(resident.pos()) : Stream.of(resident.pos(), resident.freed()))).map(pos -> new Chunk(pos.x() >> 4, pos.z() >> 4)).distinct().toList();
    /**
     * Dimension the player asked from and whether the visit is a preview. At completion a player
     * is only moved if they are still in that dimension.
     */
    private record Pending(ResourceKey<Level> from, boolean preview) {}
    /**
     * Per-server build progress kept in memory only. nextChunk is the next CHUNKS index to force,
     * ticks counts build ticks for progress messages, and stalled counts consecutive ticks without
     * cursor progress.
     */
    private static final class Job {
        final ServerLevel level;
        /**
         * Keyed by player UUID, so asking again replaces the earlier request instead of adding a
         * second one.
         */
        final Map<UUID, Pending> waiting = new LinkedHashMap<>();
        int nextChunk;
        int ticks;
        int stalled;
        Job(ServerLevel level) { this.level = level; }
    }
    /**
     * Weak keys let entries disappear once their server, player or level is no longer referenced
     * elsewhere.
     */
    private static final WeakHashMap<MinecraftServer, Job> JOBS = new WeakHashMap<>();
    /**
     * Player tickCount at the last boss check, used to space checks 100 ticks apart.
     */
    private static final WeakHashMap<ServerPlayer, Integer> LAST_BOSS_ATTEMPT = new WeakHashMap<>();
    /**
     * Story phase whose block edits have already run on this level object. After a restart the map
     * starts empty, so the edits run once more. Each edit first checks the block already there.
     */
    private static final WeakHashMap<ServerLevel, Integer> APPLIED_PHASE = new WeakHashMap<>();

    /**
     * Saved build cursor, serialized as a bare int. A level with no saved record starts at 0. If a
     * changed layout makes TOTAL smaller than the saved cursor, valid() fails and entry and
     * building both stop.
     */
    static final class BuildData extends SavedData {
        static final SavedDataType<BuildData> TYPE = new SavedDataType<>(
                WelveniaDryVillageWorld.id("chapter_three_v1"),
                BuildData::new,
                Codec.INT.xmap(BuildData::new, data -> data.cursor));
        int cursor;
        BuildData() {}
        BuildData(int cursor) { this.cursor = cursor; }
        boolean ready() { return cursor == TOTAL; }
        boolean valid() { return cursor >= 0 && cursor <= TOTAL; }
    }

    /**
     * Bitmask of CHUNKS indices that build forced, saved so that a later run can unforce them
     * after a restart.
     */
    static final class LeaseData extends SavedData {
        static final SavedDataType<LeaseData> TYPE = new SavedDataType<>(
                WelveniaDryVillageWorld.id("chapter_three_leases_v1"),
                LeaseData::new,
                Codec.LONG.xmap(LeaseData::new, data -> data.owned));
        long owned;
        LeaseData() {}
        LeaseData(long owned) { this.owned = owned; }
    }

    /**
     * Saved story phase: 0 before liberation, 1 after. Any other stored value makes valid() false,
     * and entry, building and repairs then refuse to act.
     */
    static final class StateData extends SavedData {
        static final SavedDataType<StateData> TYPE = new SavedDataType<>(
                WelveniaDryVillageWorld.id("chapter_three_story_v1"),
                StateData::new,
                Codec.INT.xmap(StateData::new, data -> data.phase));
        int phase;
        StateData() {}
        StateData(int phase) { this.phase = phase; }
        boolean liberated() { return phase == 1; }
        boolean valid() { return phase == 0 || phase == 1; }
    }

    private WelveniaDryVillageWorld() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("welvenia", path);
    }

    public static boolean isDryVillage(Level level) {
        return level.dimension().equals(DIMENSION);
    }

    /**
     * computeIfAbsent creates an empty record with cursor 0 when none is saved, so an unbuilt
     * level reports false.
     */
    static boolean finished(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(BuildData.TYPE).ready();
    }

    /**
     * A preview only needs the chapter system to be ready. A real visit also needs a started run
     * that is finished or has reached chapter three.
     */
    private static boolean allowed(ServerPlayer player, boolean preview) {
        WelveniaChapterProgress progress = WelveniaChapters.load(player);
        return WelveniaChapters.ready(player, progress)
                && (preview || (progress.started() && (progress.finished() || progress.chapterNumber() >= 3)));
    }

    public static int enter(ServerPlayer player) { return enter(player, false); }

    static int preview(ServerPlayer player) { return enter(player, true); }

    /**
     * Returns 1 or 0 as a command result. A run that isn't ready fails silently before any
     * message. A built village teleports at once. Otherwise the player is queued and shown
     * progress as an integer percent, for example cursor 500 of TOTAL 2000 shows 25%.
     */
    private static int enter(ServerPlayer player, boolean preview) {
        if (!WelveniaChapters.ready(player, WelveniaChapters.load(player))) return 0;
        if (!allowed(player, preview)) {
            WelveniaChapters.tell(player, "에르디아의 노인과 마지막 대화를 마치면 메마른 마을로 갈 수 있어.");
            return 0;
        }
        MinecraftServer server = player.level().getServer();
        ServerLevel level = server.getLevel(DIMENSION);
        if (level == null) {
            WelveniaChapters.tell(player, "3장 마을을 불러오지 못했어. 통합본 적용 후 서버를 다시 시작해줘.");
            return 0;
        }
        BuildData data = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        if (!data.valid() || !level.getDataStorage().computeIfAbsent(StateData.TYPE).valid()) {
            WelveniaChapters.tell(player, "3장 지역의 생성 기록을 읽을 수 없어. 기존 지역과 진행은 보존했어.");
            return 0;
        }
        if (data.ready()) {
            // Unforces any chunks still recorded from a build; this does nothing when the mask is
            // empty.
            releaseLeases(level);
            return arrive(player, level, preview) ? 1 : 0;
        }
        // One job per server. A job created here keeps this level for its whole run.
        JOBS.computeIfAbsent(server, key -> new Job(level))
                .waiting.put(player.getUUID(), new Pending(player.level().dimension(), preview));
        WelveniaChapters.tell(player, "메마른 마을을 준비하고 있어 · " + data.cursor * 100 / TOTAL + "% · 완성되면 입구로 이동해.");
        return 1;
    }

    public static int status(ServerPlayer player) {
        ServerLevel level = player.level().getServer().getLevel(DIMENSION);
        if (level == null) {
            WelveniaChapters.tell(player, "3장 지역은 서버 재시작 후 사용할 수 있어.");
            return 0;
        }
        // Read-only report. Unlike enter, it never queues a build.
        BuildData data = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        WelveniaChapters.tell(player, !data.valid() ? "3장 생성 기록을 보존하고 있어."
                : data.ready() ? "메마른 마을 준비 완료"
                : "메마른 마을 준비 · " + data.cursor * 100 / TOTAL + "% · /welvenia chapter village 3");
        return 1;
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // The job's level refers back to the server, so the entry is dropped here.
        JOBS.remove(event.getServer());
    }

    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post event) {
        Job job = JOBS.get(event.getServer());
        if (job != null) build(event.getServer(), job);
    }

    /**
     * Runs once per server tick while a job exists. An invalid saved record ends the job and frees
     * its chunks without touching the world.
     */
    private static void build(MinecraftServer server, Job job) {
        ServerLevel level = job.level;
        BuildData data = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        if (!data.valid() || !level.getDataStorage().computeIfAbsent(StateData.TYPE).valid()) {
            releaseLeases(level);
            JOBS.remove(server);
            return;
        }
        // Forces exactly one chunk per tick and returns, so placement starts CHUNKS.size() ticks
        // after the job begins.
        if (job.nextChunk < CHUNKS.size()) {
            int index = job.nextChunk++;
            Chunk chunk = CHUNKS.get(index);
            // A bit is recorded only when setChunkForced returns true, so releaseLeases unforces
            // only chunks this call reported as changed.
            if (level.setChunkForced(chunk.x(), chunk.z(), true)) {
                LeaseData leases = level.getDataStorage().computeIfAbsent(LeaseData.TYPE);
                leases.owned |= 1L << index;
                leases.setDirty();
            }
            return;
        }
        int start = data.cursor;
        // limit caps the tick at BUDGET steps. With start 100 and a large TOTAL, the loop may run
        // up to cursor 1636.
        int limit = Math.min(TOTAL, start + BUDGET);
        long deadline = System.nanoTime() + 6_000_000L;
        // The deadline is only checked when the steps taken are a multiple of 64, and the cursor
        // <= start clause lets the first step run. So a tick makes at least 64 steps unless it
        // hits limit or a failure. With start 100, the clock is checked at 164, 228 and so on.
        while (data.cursor < limit && (data.cursor <= start || (data.cursor - start) % 64 != 0 || System.nanoTime() <= deadline)) {
            int cursor = data.cursor;
            if (cursor < BLOCKS.size()) {
                WelveniaVillageLayout.Placement placement = BLOCKS.get(cursor);
                BlockPos pos = WelveniaVillageWorld.pos(placement.pos());
                BlockState desired = WelveniaVillageWorld.connectedState(placement, LAYOUT.tiles());
                // Blocks already correct are skipped. Flag 2 updates clients without neighbour
                // updates. A failed set breaks out with the cursor unchanged, so the same
                // placement is retried next tick.
                if (!level.getBlockState(pos).equals(desired) && !level.setBlock(pos, desired, 2)) break;
                data.cursor++;
                continue;
            }
            // Past the blocks, the index first walks POINTS and then RESIDENTS.
            int index = cursor - BLOCKS.size();
            boolean done = index < WelveniaDryVillageLayout.POINTS.size()
                    ? ensureStory(level, WelveniaDryVillageLayout.POINTS.get(index))
                    : ensureResident(level, WelveniaDryVillageLayout.RESIDENTS.get(index - WelveniaDryVillageLayout.POINTS.size()));
            // ensureStory and ensureResident return false while the entity chunk isn't loaded or a
            // spawn is refused. The loop stops there and retries that item next tick, which is
            // what raises stalled.
            if (!done) break;
            data.cursor++;
        }
        // The record is marked dirty only when the cursor moved, so idle ticks cause no save.
        if (data.cursor != start) {
            data.setDirty();
            job.stalled = 0;
        } else {
            job.stalled++;
        }
        // Every 100 build ticks waiting players see the percent. After more than 100 ticks without
        // progress, the message says the build is waiting for NPC spawning to be allowed.
        if (++job.ticks % 100 == 0 && !data.ready()) {
            for (UUID id : job.waiting.keySet()) {
                ServerPlayer waiting = server.getPlayerList().getPlayer(id);
                if (waiting != null) WelveniaChapters.tell(waiting,
                        "메마른 마을 준비 · " + data.cursor * 100 / TOTAL + "%"
                                + (job.stalled > 100 ? " · NPC 생성 허용을 기다리는 중" : ""));
            }
        }
        // Completion order: story blocks, monster clearing and chunk release all happen before
        // anyone is teleported.
        if (!data.ready()) return;
        applyState(level);
        clearInside(level);
        releaseLeases(level);
        for (Map.Entry<UUID, Pending> entry : job.waiting.entrySet()) {
            ServerPlayer waiting = server.getPlayerList().getPlayer(entry.getKey());
            Pending pending = entry.getValue();
            // Players who went offline, changed dimension or lost access are left where they are.
            // The job is dropped in either case.
            if (waiting != null && waiting.level().dimension().equals(pending.from()) && allowed(waiting, pending.preview()))
                arrive(waiting, level, pending.preview());
        }
        JOBS.remove(server);
    }

    private static boolean loaded(ServerLevel level, BlockPos pos) {
        // Checks the entity sections of the block's chunk; the shift turns block coordinates into
        // chunk coordinates.
        return level.areEntitiesLoaded(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
    }

    private static Entity existing(ServerLevel level, BlockPos pos, String key, String value) {
        // Takes the first matching actor; any further matches are not used here.
        return WelveniaAuthoredActors.matching(level, pos, key, value).stream().findFirst().orElse(null);
    }

    private static boolean liberated(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(StateData.TYPE).liberated();
    }

    /**
     * Returns the actor unadded: centred on the block, without gravity and marked as authored. The
     * caller adds it to the world. Returns null if the entity type refuses creation.
     */
    private static WelveniaVillageNpcEntity npc(ServerLevel level, WelveniaVillageLayout.Pos connectedPos, int role, boolean wounded) {
        WelveniaVillageNpcEntity created = Welvenia.VILLAGE_NPC_ENTITY.get().create(level, EntitySpawnReason.COMMAND);
        if (created == null) return null;
        created.setPos(connectedPos.x() + 0.5D, connectedPos.y(), connectedPos.z() + 0.5D);
        created.setNoGravity(true);
        created.role(role);
        created.dreaming(wounded);
        created.getPersistentData().putInt(AUTHORED, 1);
        return created;
    }

    /**
     * Returns true once the story point has a fitting actor, and false to make the caller retry. A
     * replacement is added before the old entity is discarded, so a failed spawn leaves the
     * previous actor in place.
     */
    private static boolean ensureStory(ServerLevel level, WelveniaVillageLayout.StoryPoint point) {
        BlockPos pos = storyPosition(point);
        if (!loaded(level, pos)) return false;
        Entity current = existing(level, pos, "WelveniaChapterTarget", point.target());
        boolean npcTarget = point.target().equals("tribute_house");
        WelveniaChapterCatalog.Target target = WelveniaChapterCatalog.TARGET_BY_ID.get(point.target());
        // 이미 있는 대상은 그대로 두고, 이 레이아웃이 만든 NPC 자리의 비NPC 개체만 교체한다.
        if (current != null && ((!npcTarget && !target.kind().equals("NPC")) || current instanceof WelveniaVillageNpcEntity
                || !current.getPersistentData().contains(AUTHORED))) return true;
        if (!target.kind().equals("NPC") && !npcTarget) {
            Entity marker = WelveniaChapters.createMarker(level, target, pos, false);
            if (marker == null) return false;
            marker.setCustomNameVisible(false);
            marker.getPersistentData().putInt(AUTHORED, 1);
            return true;
        }
        // NPC points need WelveniaChapterTravel.safe at the spot before anything spawns; if it
        // fails, the point is retried later.
        if (!WelveniaChapterTravel.safe(level, pos)) return false;
        // Roles: dry_merchant is 1. tribute_house is 7 before liberation and 3 after. prisoner is
        // 6 before and 3 after. Any other NPC target is 0.
        int role = point.target().equals("dry_merchant") ? 1
                : point.target().equals("tribute_house") ? (liberated(level) ? 3 : 7)
                : point.target().equals("prisoner") ? (liberated(level) ? 3 : 6)
                : 0;
        WelveniaVillageNpcEntity created = npc(level, new WelveniaVillageLayout.Pos(pos.getX(), pos.getY(), pos.getZ()), role, false);
        // A spot blocked by collision counts as not done, so the build waits instead of placing an
        // overlapping actor.
        if (created == null || !level.noCollision(created)) return false;
        created.getPersistentData().putString("WelveniaChapterTarget", point.target());
        created.getPersistentData().putString("ChapterKind", "NPC");
        // Stores the spawn spot on the actor itself along with its target and kind.
        created.getPersistentData().putInt("ChapterX", pos.getX());
        created.getPersistentData().putInt("ChapterY", pos.getY());
        created.getPersistentData().putInt("ChapterZ", pos.getZ());
        created.setCustomName(WelveniaText.component(npcTarget ? tributeName(level) : target.label()));
        created.setCustomNameVisible(true);
        // Only the prisoner is turned, to yaw 90; the rest face yaw 0.
        created.setYRot(point.target().equals("prisoner") ? 90.0F : 0.0F);
        if (!WelveniaAuthoredActors.add(level, created)) return false;
        if (current != null) current.discard();
        return true;
    }

    static BlockPos storyPosition(WelveniaVillageLayout.StoryPoint point) {
        BlockPos anchor = WelveniaVillageWorld.pos(point.anchor());
        // The tribute_house actor stands two blocks toward +z from its anchor. ensureStory,
        // repairStoryNear and cuePoints all go through here, so they agree on the spot.
        return point.target().equals("tribute_house") ? anchor.offset(0, 0, 2) : anchor;
    }

    /**
     * Matches only the authored tribute_house actor in this dimension.
     */
    static boolean npcOnly(ServerLevel level, Entity entity) {
        return isDryVillage(level)
                && entity.getPersistentData().contains(AUTHORED)
                && "tribute_house".equals(entity.getPersistentData().getStringOr("WelveniaChapterTarget", ""));
    }

    private static String tributeName(ServerLevel level) {
        return liberated(level) ? "공물에 끌려갈 뻔한 주민" : "영주의 사병";
    }

    /**
     * Rebuilds missing actors within 32 blocks of the player, since 1024 is 32 squared. Residents
     * use a 3D distance to their current spot, which is the freed spot once liberated. Story
     * points use a horizontal distance plus a vertical gap under 8.
     */
    static void repairStoryNear(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level) || !isDryVillage(level)) return;
        BuildData data = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        StateData state = level.getDataStorage().computeIfAbsent(StateData.TYPE);
        if (!data.ready() || !state.valid()) return;
        for (WelveniaDryVillageLayout.Resident resident : WelveniaDryVillageLayout.RESIDENTS) {
            WelveniaVillageLayout.Pos target = liberated(level) && resident.freed() != null ? resident.freed() : resident.pos();
            if (player.blockPosition().distSqr(WelveniaVillageWorld.pos(target)) < 1024.0D) ensureResident(level, resident);
        }
        for (WelveniaVillageLayout.StoryPoint point : WelveniaDryVillageLayout.POINTS) {
            BlockPos anchor = storyPosition(point);
            double localX = player.getX() - anchor.getX();
            double localZ = player.getZ() - anchor.getZ();
            if (localX * localX + localZ * localZ < 1024.0D && Math.abs(player.getY() - anchor.getY()) < 8.0D)
                ensureStory(level, point);
        }
    }

    /**
     * Accepts only the authored life_store marker at its layout anchor. The hit block must lie in
     * the 3x3 column from the anchor's y up to y+6, be red glass in the layout, and still be red
     * glass in the world. With the anchor at (10,64,5), (11,70,4) passes the bounds and (12,64,5)
     * does not.
     */
    static boolean clueHit(ServerLevel level, Entity entity, BlockPos pos) {
        if (!isDryVillage(level) || !entity.getPersistentData().contains(AUTHORED)
                || !"life_store".equals(entity.getPersistentData().getStringOr("WelveniaChapterTarget", ""))) return false;
        BlockPos anchor = WelveniaVillageWorld.pos(WelveniaDryVillageLayout.point("life_store").anchor());
        if (!WelveniaChapters.anchor(entity).equals(anchor)) return false;
        WelveniaVillageLayout.Tile tile = LAYOUT.tiles().get(new WelveniaVillageLayout.Pos(pos.getX(), pos.getY(), pos.getZ()));
        return Math.abs(pos.getX() - anchor.getX()) <= 1 && Math.abs(pos.getZ() - anchor.getZ()) <= 1
                && pos.getY() >= anchor.getY() && pos.getY() <= anchor.getY() + 6 && tile != null
                && tile.block().equals("red_stained_glass")
                && level.getBlockState(pos).is(Blocks.STAINED_GLASS.pick(DyeColor.RED));
    }

    /**
     * Most targets get one cue point above the spot, 2.2 blocks up for tribute_house and 1.1
     * otherwise. life_store gets a ring of 24 points at radius 2.7, and belgras_arena a ring of 32
     * at radius 12.
     */
    static List<Vec3> cuePoints(WelveniaVillageLayout.StoryPoint point) {
        BlockPos pos = storyPosition(point);
        if (!point.target().equals("life_store") && !point.target().equals("belgras_arena"))
            return List.of(new Vec3(pos.getX() + 0.5D,
                    pos.getY() + (point.target().equals("tribute_house") ? 2.2D : 1.1D),
                    pos.getZ() + 0.5D));
        ArrayList<Vec3> points = new ArrayList<>();
        boolean clue = point.target().equals("life_store");
        double radius = clue ? 2.7D : 12.0D;
        int count = clue ? 24 : 32;
        for (int i = 0; i < count; i++) {
            // For life_store, i = 6 gives angle π/2, which places the point 2.7 blocks toward +z
            // from the block centre.
            double angle = Math.PI * 2.0D * i / count;
            points.add(new Vec3(pos.getX() + 0.5D + radius * Math.cos(angle), pos.getY() + 0.18D,
                    pos.getZ() + 0.5D + radius * Math.sin(angle)));
        }
        // life_store gets one extra raised point 2.15 blocks toward +z from the block corner.
        if (clue) points.add(new Vec3(pos.getX() + 0.5D, pos.getY() + 1.5D, pos.getZ() + 2.15D));
        return List.copyOf(points);
    }

    /**
     * Returns true when the resident is settled or not wanted. Role 7 residents are no longer
     * wanted once the village is liberated. Freed residents are looked up and spawned at their
     * freed spot with role 4. A drained resident spawns dreaming only before liberation.
     */
    private static boolean ensureResident(ServerLevel level, WelveniaDryVillageLayout.Resident resident) {
        boolean returned = liberated(level);
        if (returned && resident.role() == 7) return true;
        WelveniaVillageLayout.Pos source = returned && resident.freed() != null ? resident.freed() : resident.pos();
        BlockPos pos = WelveniaVillageWorld.pos(source);
        if (!loaded(level, pos)) return false;
        Entity current = existing(level, pos, RESIDENT, resident.id());
        // A non-NPC entity holding the resident's tag doesn't count; it is replaced after the new
        // actor is added.
        if (current instanceof WelveniaVillageNpcEntity) return true;
        int role = returned && resident.freed() != null ? 4 : resident.role();
        WelveniaVillageNpcEntity created = npc(level, source, role, resident.drained() && !returned);
        if (created == null) return false;
        created.getPersistentData().putString(RESIDENT, resident.id());
        // The flag stops applyState from moving this actor again.
        if (returned && resident.freed() != null) created.getPersistentData().putBoolean("WelveniaDryReturned", true);
        created.setCustomName(WelveniaText.component(resident.name()));
        created.setCustomNameVisible(false);
        if (!WelveniaAuthoredActors.add(level, created)) return false;
        if (current != null) current.discard();
        return true;
    }

    private static boolean arrive(ServerPlayer player, ServerLevel level, boolean preview) {
        // Does nothing else if the teleport to ENTRY (yaw 180) fails. The arriving player's
        // progress may liberate the village before its state is applied.
        if (!WelveniaChapterTravel.arrive(player, level, WelveniaDryVillageLayout.ENTRY, 180.0F)) return false;
        reconcile(level, WelveniaChapters.load(player));
        applyState(level);
        WelveniaChapters.tell(player, preview
                ? "3장 맵 미리보기 · 진행 기록 유지 · /welvenia chapter return 으로 복귀"
                : "메마른 마을에 도착했어 · H 모험 기록 / NPC·빛나는 사물 우클릭");
        // A preview leaves the journal closed, in keeping with the preview message that progress
        // is kept.
        if (!preview) WelveniaChapters.journal(player);
        return true;
    }

    /**
     * Unforces each chunk whose bit is set, then clears the mask and saves it, so a second call
     * does nothing.
     */
    private static void releaseLeases(ServerLevel level) {
        LeaseData data = level.getDataStorage().computeIfAbsent(LeaseData.TYPE);
        if (data.owned == 0L) return;
        for (int index = 0; index < CHUNKS.size(); index++) {
            if ((data.owned & 1L << index) == 0) continue;
            Chunk chunk = CHUNKS.get(index);
            level.setChunkForced(chunk.x(), chunk.z(), false);
        }
        data.owned = 0L;
        data.setDirty();
    }

    /**
     * One-way switch from phase 0 to 1. Invalid or already liberated state is left untouched.
     */
    static void liberate(ServerLevel level) {
        StateData data = level.getDataStorage().computeIfAbsent(StateData.TYPE);
        if (!data.valid() || data.liberated()) return;
        data.phase = 1;
        data.setDirty();
    }

    /**
     * Liberates when the run is finished, past chapter three, or on a chapter-three step after
     * c3_boss in catalog order. The level stays liberated even if a later player's progress is
     * earlier.
     */
    static void reconcile(ServerLevel level, WelveniaChapterProgress progress) {
        if (!progress.compatible() || !progress.started()) {
            return;
        }
        WelveniaChapterCatalog.Step current = progress.current();
        if (progress.finished() || progress.chapterNumber() > 3
                || (current != null && current.chapter() == 3
                && WelveniaChapterCatalog.index(current.id()) > WelveniaChapterCatalog.index("c3_boss"))) {
            liberate(level);
        }
    }

    /**
     * Does nothing before liberation. Block edits run once per phase on each level object: cage
     * bars and doors and red-glass crystals become air, redstone lights become polished andesite,
     * and red candles go out. The actor pass runs on every call.
     */
    private static void applyState(ServerLevel level) {
        StateData data = level.getDataStorage().computeIfAbsent(StateData.TYPE);
        if (!data.valid() || !data.liberated()) return;
        if (APPLIED_PHASE.getOrDefault(level, -1) != data.phase) {
            for (WelveniaVillageLayout.Pos pos : LAYOUT.cages()) {
                BlockPos cell = WelveniaVillageWorld.pos(pos);
                BlockState state = level.getBlockState(cell);
                if (state.is(Blocks.IRON_BARS) || state.is(Blocks.IRON_DOOR))
                    level.setBlock(cell, Blocks.AIR.defaultBlockState(), 2);
            }
            for (WelveniaVillageLayout.Pos pos : LAYOUT.crystals()) {
                BlockPos crystal = WelveniaVillageWorld.pos(pos);
                if (level.getBlockState(crystal).is(Blocks.STAINED_GLASS.pick(DyeColor.RED)))
                    level.setBlock(crystal, Blocks.AIR.defaultBlockState(), 2);
            }
            for (WelveniaVillageLayout.Pos pos : LAYOUT.redLights()) {
                BlockPos light = WelveniaVillageWorld.pos(pos);
                BlockState state = level.getBlockState(light);
                if (state.is(Blocks.REDSTONE_BLOCK))
                    level.setBlock(light, Blocks.POLISHED_ANDESITE.defaultBlockState(), 2);
                else if (state.is(Blocks.DYED_CANDLE.pick(DyeColor.RED)))
                    level.setBlock(light, state.setValue(BlockStateProperties.LIT, false), 2);
            }
            BlockPos clue = WelveniaVillageWorld.pos(WelveniaDryVillageLayout.point("life_store").anchor());
            if (level.getBlockState(clue).is(Blocks.REDSTONE_BLOCK))
                level.setBlock(clue, Blocks.POLISHED_ANDESITE.defaultBlockState(), 2);
            APPLIED_PHASE.put(level, data.phase);
        }
        // Only authored village NPCs inside this fixed box are updated.
        for (WelveniaVillageNpcEntity actor : level.getEntitiesOfClass(WelveniaVillageNpcEntity.class,
                new AABB(-100.0D, 48.0D, -165.0D, 100.0D, 117.0D, 97.0D),
                candidate -> candidate.getPersistentData().contains(AUTHORED))) {
            // The tribute_house actor stays and becomes a villager-role actor with its freed name.
            // Any other role 7 actor is removed.
            if (actor.getPersistentData().getStringOr("WelveniaChapterTarget", "").equals("tribute_house")) {
                actor.role(3);
                actor.setCustomName(WelveniaText.component(tributeName(level)));
            } else if (actor.role() == 7) {
                actor.discard();
                continue;
            }
            actor.dreaming(false);
            if (actor.getPersistentData().getStringOr("WelveniaChapterTarget", "").equals("prisoner"))
                actor.role(3);
            String resident = actor.getPersistentData().getStringOr(RESIDENT, "");
            for (WelveniaDryVillageLayout.Resident definition : WelveniaDryVillageLayout.RESIDENTS)
                if (definition.id().equals(resident) && definition.freed() != null
                        && !actor.getPersistentData().getBooleanOr("WelveniaDryReturned", false)) {
                    WelveniaVillageLayout.Pos pos = definition.freed();
                    // Loads the freed spot's chunk so the safety check below reads real blocks.
                    level.getChunk(pos.x() >> 4, pos.z() >> 4);
                    BlockPos block = WelveniaVillageWorld.pos(pos);
                    // An unsafe spot skips just this definition. The returned flag stays unset, so
                    // a later call tries again.
                    if (!WelveniaChapterTravel.safe(level, block)) continue;
                    actor.setPos(pos.x() + 0.5D, pos.y(), pos.z() + 0.5D);
                    actor.role(4);
                    actor.getPersistentData().putBoolean("WelveniaDryReturned", true);
                }
        }
    }

    @SubscribeEvent
    public static void playerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isDryVillage(player.level()) || player.tickCount % 20 != 0)
            return;
        ServerLevel level = player.level();
        BuildData data = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        if (!data.valid() || !level.getDataStorage().computeIfAbsent(StateData.TYPE).valid()) return;
        if (!data.ready()) {
            // 생성이 끝나지 않은 마을이면 건설 작업을 다시 등록한다.
            JOBS.computeIfAbsent(level.getServer(), server -> new Job(level));
            return;
        }
        WelveniaChapterProgress progress = WelveniaChapters.load(player);
        reconcile(level, progress);
        applyState(level);
        repairStoryNear(player);
        // Repairs and state updates happen even for dead or spectating players; cues and the boss
        // only need a live player on an active run.
        if (!player.isAlive() || player.isSpectator() || !progress.compatible() || !progress.started()) return;
        WelveniaChapterCatalog.Step current = progress.current();
        if (current == null || current.chapter() != 3 || progress.paused() || !WelveniaChapters.unlocked(player)) return;
        WelveniaVillageLayout.StoryPoint point = WelveniaDryVillageLayout.point(current.target());
        // Particles appear only for non-NPC targets within 30 blocks horizontally (900 is 30
        // squared) and 6 blocks vertically. The distance is measured from the raw anchor and sent
        // to this player only.
        if (point != null && !WelveniaChapterCatalog.TARGET_BY_ID.get(current.target()).kind().equals("NPC")) {
            double localX = player.getX() - point.anchor().x();
            double localZ = player.getZ() - point.anchor().z();
            if (localX * localX + localZ * localZ < 900.0D && Math.abs(player.getY() - point.anchor().y()) < 6.0D)
                for (Vec3 pos : cuePoints(point))
                    level.sendParticles(player, ParticleTypes.END_ROD, true, true, pos.x, pos.y, pos.z,
                            1, 0.0D, 0.0D, 0D, 0D);
        }
        // The boss logic only runs on the c3_boss step while the player is inside the arena
        // bounds.
        if (!current.id().equals("c3_boss") || !WelveniaDryVillageLayout.insideArena(player.getX(), player.getY(), player.getZ()))
            return;
        // Checks at most once per 100 ticks. The default of -1000 lets the first check through.
        if (player.tickCount - LAST_BOSS_ATTEMPT.getOrDefault(player, -1_000) < 100) return;
        LAST_BOSS_ATTEMPT.put(player, player.tickCount);
        Entity marker = WelveniaChapters.nearestMarker(player, "belgras_arena", 48.0D);
        // An encounter counts as active when a living entity tagged for c3_boss and for this
        // marker's UUID is within 96 blocks of the marker.
        boolean active = marker != null && !level.getEntitiesOfClass(LivingEntity.class, marker.getBoundingBox().inflate(96.0D),
                living -> living.isAlive()
                        && "c3_boss".equals(living.getPersistentData().getStringOr("WelveniaChapterEncounter", ""))
                        && marker.getUUID().toString().equals(living.getPersistentData().getStringOr("WelveniaChapterSite", ""))).isEmpty();
        // Starts the encounter only when the arena marker is found and no tagged fighter is alive.
        if (marker != null && !active) WelveniaChapters.encounter(player);
    }

    @SubscribeEvent
    public static void blockInteract(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player) || !isDryVillage(player.level())) return;
        // Right-clicking the return stone with the main hand is consumed and leaves the dimension.
        if (event.getPos().equals(WelveniaVillageWorld.pos(WelveniaDryVillageLayout.RETURN_STONE))) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            WelveniaVillageWorld.leave(player);
        }
    }

    @SubscribeEvent
    public static void residentInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player) || !isDryVillage(player.level())) return;
        // Entities without a resident id fall through to normal handling.
        String id = event.getTarget().getPersistentData().getStringOr(RESIDENT, "");
        if (id.isEmpty()) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Once liberated, every resident gives the same thanks. Before that, the id prefix picks
        // the line, and ids without a known prefix get the debt line.
        WelveniaChapters.tell(player, liberated(player.level()) ? "주민 · 가족과 다시 만날 수 있게 해줘서 고마워요."
                : id.startsWith("checkpoint") ? "영주의 사병 · 공물을 가져온 자만 저택으로 올라갈 수 있다."
                : id.startsWith("cart") ? "붙잡힌 주민 · 저택으로 끌려가면 돌아오지 못한다고 했어요."
                : id.startsWith("cell") || id.startsWith("crystal") ? "몸이 창백해져 있다. 생명이 붉은 수정으로 빨려 들어간다."
                : "주민 · 가진 것을 모두 내어도 빚은 줄어들지 않아요.");
    }

    // 마을 실내의 일반 몬스터를 가려낸다. 보스와 전투용으로 소환된 개체는 제외한다.
    static boolean unwanted(Entity entity) {
        // The category check also catches monster-category entities that aren't Monster
        // subclasses.
        return !(entity instanceof WelveniaBelgrasEntity)
                && !(entity instanceof WelveniaDemonBossRelicEntity)
                && entity.getPersistentData().getStringOr("WelveniaChapterEncounter", "").isEmpty()
                && (entity instanceof Monster || entity.getType().getCategory() == MobCategory.MONSTER)
                && WelveniaDryVillageLayout.indoors(entity.getX(), entity.getY(), entity.getZ());
    }

    @SubscribeEvent
    public static void joining(EntityJoinLevelEvent event) {
        // Any entity that fails unwanted is refused when it joins this dimension.
        if (event.getLevel() instanceof ServerLevel level && isDryVillage(level) && unwanted(event.getEntity()))
            event.setCanceled(true);
    }

    private static void clearInside(ServerLevel level) {
        // Interior bounds are whole blocks, so 1 is added to each maximum to cover the last
        // block's full extent.
        for (WelveniaVillageFinish.Interior interior : WelveniaDryVillageLayout.INTERIORS)
            for (Entity entity : level.getEntitiesOfClass(Entity.class, new AABB(interior.x1(), interior.y1(), interior.z1(),
                    interior.x2() + 1, interior.y2() + 1, interior.z2() + 1), WelveniaDryVillageWorld::unwanted))
                entity.discard();
    }
}
