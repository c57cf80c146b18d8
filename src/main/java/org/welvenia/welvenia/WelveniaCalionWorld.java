/*
 * Builds a fixed persistent dimension a little at a time on server ticks and then keeps its
 * authored entities present. prepare registers a Job for the server while the saved cursor in
 * BuildData is below the layout total. build then force-loads one layout chunk per tick, recording
 * each in Leases, and after that places blocks, then story markers, then citizens under a time
 * budget. Players who ask to enter before the build is done wait in the Job and are moved in once
 * it completes. Player ticks and click handlers serve the finished town, and forced chunks are
 * released when the build finishes, on invalid data, and at server start and stop.
 */
package org.welvenia.welvenia;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Builds and maintains Chapter 9's resident persistent dimension. */
@EventBusSubscriber(modid = "welvenia")
public final class WelveniaCalionWorld {
    public static final ResourceKey<Level> DIMENSION =
            ResourceKey.create(Registries.DIMENSION, id("calion"));
    /**
     * Nanoseconds, so 6,000,000 is 6 ms of placement work per tick; the loop in build only checks
     * it after every 64 placements.
     */
    private static final int BLOCK_BUDGET = 6_000_000;
    /**
     * Hard cap on cursor steps per tick, however fast placement runs.
     */
    private static final int MAX_BLOCKS = 1_536;
    /**
     * Compared against distSqr, so this is a squared distance: 1,600 means closer than 40 blocks.
     */
    private static final double WAKE_RANGE = 1_600.0;
    static final String CITIZEN = "WelveniaCalionCitizen";

    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("welvenia", path); }

    /**
     * Nested holder, so the layout is built only when this class is first used. CHUNKS lists each
     * chunk that holds at least one placement; the arithmetic shift floors, so x = -1 falls in
     * chunk -1. TOTAL defines the cursor space: blocks first, then markers, then citizens.
     */
    private static final class LayoutData {
        static final WelveniaCalionLayout LAYOUT = WelveniaCalionLayout.create();
        static final List<WelveniaVillageLayout.Placement> BLOCKS = LAYOUT.placements();
        static final List<ChunkPos> CHUNKS = BLOCKS.stream()
                .map(block -> new ChunkPos(block.pos().x() >> 4, block.pos().z() >> 4))
                .distinct()
                .toList();
        static final int TOTAL = BLOCKS.size()
                + WelveniaCalionLayout.POINTS.size()
                + WelveniaCalionLayout.CITIZENS.size();
    }

    /**
     * The whole build state is one saved int, the cursor. A stored value outside 0..TOTAL makes
     * valid false, and prepare, status and build then refuse to build.
     */
    static final class BuildData extends SavedData {
        static final SavedDataType<BuildData> TYPE = new SavedDataType<>(
                id("calion_build_v224"),
                BuildData::new,
                Codec.INT.xmap(BuildData::new, data -> data.cursor));
        int cursor;
        BuildData() {}
        BuildData(int cursor) { this.cursor = cursor; }
        boolean valid() { return cursor >= 0 && cursor <= LayoutData.TOTAL; }
        boolean ready() { return cursor == LayoutData.TOTAL; }
    }

    /**
     * Packed positions of the chunks that build force-loaded, saved so they can still be unforced
     * after a restart; the set drops duplicates and keeps insertion order.
     */
    static final class Leases extends SavedData {
        static final SavedDataType<Leases> TYPE = new SavedDataType<>(
                id("calion_leases_v1"),
                Leases::new,
                Codec.LONG.listOf().xmap(Leases::new,
                        leases -> new ArrayList<>(leases.chunks)));
        final Set<Long> chunks = new LinkedHashSet<>();
        Leases() {}
        Leases(List<Long> chunks) { this.chunks.addAll(chunks); }
    }

    /**
     * Records the dimension the player asked from, so the request is dropped if they move
     * elsewhere, and carries the preview flag on to arrive.
     */
    private record Pending(ResourceKey<Level> from, boolean preview) {}

    /**
     * Per-server build state. The chunk field indexes CHUNKS and is not saved, so after a restart
     * force-loading starts again at 0 while the saved cursor resumes.
     */
    private static final class Job {
        final ServerLevel level;
        final Map<UUID, Pending> waiting = new LinkedHashMap<>();
        int chunk;
        Job(ServerLevel level) { this.level = level; }
    }

    /**
     * Weak keys let entries vanish when a server or player object is collected. ATTEMPTS holds the
     * boss step id that was already started for each player.
     */
    private static final Map<MinecraftServer, Job> JOBS = new WeakHashMap<>();
    private static final Map<ServerPlayer, String> ATTEMPTS = new WeakHashMap<>();

    private WelveniaCalionWorld() {}

    public static boolean isCalion(Level level) { return level.dimension().equals(DIMENSION); }

    /**
     * computeIfAbsent creates a zero cursor when nothing is saved, so a fresh dimension reports
     * unfinished unless TOTAL is 0.
     */
    public static boolean finished(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(BuildData.TYPE).ready();
    }

    /**
     * Returns 0 when the dimension is missing or the saved cursor is invalid, otherwise 1.
     * computeIfAbsent keeps an existing Job, so repeated calls do not reset its chunk index.
     */
    public static int prepare(MinecraftServer server) {
        ServerLevel level = server.getLevel(DIMENSION);
        if (level == null) return 0;
        BuildData data = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        if (!data.valid()) return 0;
        if (!data.ready()) JOBS.computeIfAbsent(server, ignored -> new Job(level));
        return 1;
    }

    /**
     * Integer percentage computed in long arithmetic: cursor 1,234 of 4,936 gives 123,400 / 4,936
     * = 25%.
     */
    public static String status(MinecraftServer server) {
        ServerLevel level = server.getLevel(DIMENSION);
        if (level == null) return "9장 차원이 없어. 최신 버전 적용 후 서버를 재시작해줘.";
        BuildData data = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        if (!data.valid()) return "칼리온 생성 기록을 보존 중이야.";
        return data.ready()
                ? "백금성도 칼리온 준비 완료"
                : "백금성도 칼리온 준비 · "
                        + 100L * data.cursor / LayoutData.TOTAL + "%";
    }

    public static int enter(ServerPlayer player) { return enter(player, false); }
    static int preview(ServerPlayer player) { return enter(player, true); }

    /**
     * Checks run in order: chapter readiness, the chapter 8 prerequisite (skipped for preview),
     * then prepare. A finished dimension teleports at once. Otherwise prepare has just registered
     * a Job, and the request is stored by UUID, so a second request from the same player replaces
     * the first.
     */
    private static int enter(ServerPlayer player, boolean preview) {
        WelveniaChapterProgress progress = WelveniaChapters.load(player);
        if (!WelveniaChapters.ready(player, progress)) return 0;
        if (!preview && !progress.completed("c8_departure")) {
            WelveniaChapters.tell(player,
                    "아우렐의 해방된 전쟁 기록을 읽어 8장을 마치면 칼리온 이야기를 이어갈 수 있어.");
            return 0;
        }
        MinecraftServer server = player.level().getServer();
        if (prepare(server) == 0) {
            WelveniaChapters.tell(player, status(server));
            return 0;
        }
        ServerLevel level = server.getLevel(DIMENSION);
        if (finished(level)) return arrive(player, level, preview) ? 1 : 0;
        JOBS.get(server).waiting.put(player.getUUID(), new Pending(player.level().dimension(), preview));
        WelveniaChapters.tell(player, status(server) + " · 준비되면 남문으로 이동해.");
        return 1;
    }

    /**
     * Returns false without any message if travel fails. The chapter IX text is shown only when
     * chapter 8 is done, the story is not finished and the current chapter is 9; every other case
     * gets the visitor text.
     */
    private static boolean arrive(ServerPlayer player, ServerLevel level, boolean preview) {
        if (!WelveniaChapterTravel.arrive(
                player, level, WelveniaCalionLayout.ENTRY, 180f)) return false;
        WelveniaChapterProgress progress = WelveniaChapters.load(player);
        WelveniaChapters.tell(player,
                progress.completed("c8_departure") && !progress.finished()
                                && progress.chapterNumber() == 9
                        ? "CHAPTER IX · 빛 아래 지워진 이름들 · 성문지기 미라를 만나자."
                        : "백금성도 칼리온 탐방 · H 마을 이동 / 남문 귀환석으로 복귀");
        WelveniaChapters.journal(player);
        return true;
    }

    /**
     * Clears and marks dirty only when something was leased, so an empty release does not schedule
     * a save.
     */
    private static void release(ServerLevel level) {
        Leases leases = level.getDataStorage().computeIfAbsent(Leases.TYPE);
        for (long packed : leases.chunks) {
            // Packed chunk: low 32 bits are x, high 32 bits are z.
            level.setChunkForced((int) packed, (int) (packed >> 32), false);
        }
        if (!leases.chunks.isEmpty()) {
            leases.chunks.clear();
            leases.setDirty();
        }
    }

    /**
     * Blocks that have the persistent property get it set to true, which keeps placed leaves from
     * decaying.
     */
    static BlockState state(WelveniaVillageLayout.Placement block) {
        BlockState state = WelveniaVillageWorld.connectedState(block, LayoutData.LAYOUT.tiles());
        if (state.hasProperty(BlockStateProperties.PERSISTENT)) {
            state = state.setValue(BlockStateProperties.PERSISTENT, true);
        }
        return state;
    }

    /**
     * Returns false to ask for a retry: entities not loaded, creation failed, or the spot is
     * blocked. Returns true when an entity with the same target tag already stands at the anchor,
     * so calling it again places no duplicate. The role number is chosen per target id, with 8 for
     * any other NPC target.
     */
    private static boolean marker(ServerLevel level, WelveniaVillageLayout.StoryPoint point) {
        WelveniaChapterCatalog.Target target = WelveniaChapterCatalog.TARGET_BY_ID.get(point.target());
        BlockPos pos = WelveniaVillageWorld.pos(point.anchor());
        // Wait until the entities of this chunk are loaded.
        if (!level.areEntitiesLoaded(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4))) return false;
        if (!WelveniaAuthoredActors.matching(
                level, pos, "WelveniaChapterTarget", point.target()).isEmpty()) return true;
        Entity entity;
        if (WelveniaCalionLayout.NPC_TARGETS.contains(point.target())) {
            WelveniaVillageNpcEntity npc = Welvenia.VILLAGE_NPC_ENTITY.get()
                    .create(level, EntitySpawnReason.COMMAND);
            if (npc == null) return false;
            int role = switch (point.target()) {
                case "calion_gatekeeper" -> 5;
                case "calion_innkeeper" -> 1;
                case "calion_archivist" -> 9;
                default -> 8;
            };
            npc.role(role);
            npc.setNoGravity(true);
            npc.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            npc.setYRot(0f);
            npc.yBodyRot = 0f;
            // A blocked spot returns false before the entity is named or added. build then stops
            // for this tick and tries the same cursor again next tick.
            if (!level.noCollision(npc)) return false;
            npc.setCustomName(WelveniaText.component(target.label()));
            npc.setCustomNameVisible(true);
            entity = npc;
        } else {
            Marker marker = new Marker(EntityTypes.MARKER, level);
            marker.setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            entity = marker;
        }
        // The target tag is what matching looks up, so it makes the existence check above find
        // this entity later; the kind and position are stored beside it.
        CompoundTag tag = entity.getPersistentData();
        tag.putString("WelveniaChapterTarget", point.target());
        tag.putString("ChapterKind", target.kind());
        tag.putInt("ChapterX", pos.getX());
        tag.putInt("ChapterY", pos.getY());
        tag.putInt("ChapterZ", pos.getZ());
        return WelveniaAuthoredActors.add(level, entity);
    }

    /**
     * Same retry and duplicate rules as marker. The CITIZEN tag written below is also what
     * residentInteract reads to pick a resident's lines.
     */
    private static boolean citizen(ServerLevel level, WelveniaCalionLayout.Citizen resident) {
        BlockPos pos = WelveniaVillageWorld.pos(resident.pos());
        if (!level.areEntitiesLoaded(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4))) return false;
        if (!WelveniaAuthoredActors.matching(level, pos, CITIZEN, resident.id()).isEmpty()) return true;
        WelveniaVillageNpcEntity entity = Welvenia.VILLAGE_NPC_ENTITY.get()
                .create(level, EntitySpawnReason.COMMAND);
        if (entity == null) return false;
        entity.role(resident.role());
        entity.setNoGravity(true);
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        entity.setYRot(0f);
        entity.yBodyRot = 0f;
        if (!level.noCollision(entity)) return false;
        entity.setCustomName(WelveniaText.component(resident.name()));
        entity.setCustomNameVisible(true);
        entity.getPersistentData().putString(CITIZEN, resident.id());
        return WelveniaAuthoredActors.add(level, entity);
    }

    @SubscribeEvent
    public static void build(ServerTickEvent.Post event) {
        Job job = JOBS.get(event.getServer());
        if (job == null) return;
        ServerLevel level = job.level;
        BuildData data = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        // A cursor outside range frees any forced chunks and drops the job without building.
        if (!data.valid()) {
            release(level);
            JOBS.remove(event.getServer());
            return;
        }
        // The chunk phase takes one chunk per tick. A lease is recorded only when setChunkForced
        // reports a change, and getChunk then loads the chunk. The return keeps placement from
        // starting until every chunk has been handled.
        if (job.chunk < LayoutData.CHUNKS.size()) {
            ChunkPos chunkPos = LayoutData.CHUNKS.get(job.chunk++);
            if (level.setChunkForced(chunkPos.x(), chunkPos.z(), true)) {
                Leases leases = level.getDataStorage().computeIfAbsent(Leases.TYPE);
                leases.chunks.add(ChunkPos.pack(chunkPos.x(), chunkPos.z()));
                leases.setDirty();
            }
            level.getChunk(chunkPos.x(), chunkPos.z());
            return;
        }
        // At least one step always runs, because cursor <= first holds on the first pass. The
        // clock is read only when the step count is a multiple of 64. Starting at cursor 100, it
        // is checked at 164, 228 and so on, and the loop stops at 1,636 or TOTAL, whichever comes
        // first.
        long started = System.nanoTime();
        int first = data.cursor;
        int limit = Math.min(LayoutData.TOTAL, first + MAX_BLOCKS);
        while (data.cursor < limit && (data.cursor <= first
                || (data.cursor - first) % 64 != 0
                || System.nanoTime() - started <= BLOCK_BUDGET)) {
            if (data.cursor < LayoutData.BLOCKS.size()) {
                WelveniaVillageLayout.Placement block = LayoutData.BLOCKS.get(data.cursor);
                BlockPos pos = WelveniaVillageWorld.pos(block.pos());
                BlockState state = state(block);
                // Blocks already in place are skipped. Flag 2 sends the change to clients without
                // neighbour updates. A failed set breaks without advancing, so that block is
                // retried next tick.
                if (!level.getBlockState(pos).equals(state) && !level.setBlock(pos, state, 2)) break;
            } else {
                // Index past the blocks: with 10,000 blocks and 12 points, cursor 10,005 is marker
                // 5 and cursor 10,013 is citizen 1.
                int authored = data.cursor - LayoutData.BLOCKS.size();
                boolean placed = authored < WelveniaCalionLayout.POINTS.size()
                        ? marker(level, WelveniaCalionLayout.POINTS.get(authored))
                        : citizen(level, WelveniaCalionLayout.CITIZENS.get(
                                authored - WelveniaCalionLayout.POINTS.size()));
                if (!placed) break;
            }
            ++data.cursor;
        }
        // Saves only when the cursor moved.
        if (data.cursor != first) data.setDirty();

        // Waiting requests are dropped when the player is offline, dead, or no longer in the
        // dimension they asked from.
        job.waiting.entrySet().removeIf(entry -> {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            return player == null || !player.isAlive()
                    || !player.level().dimension().equals(entry.getValue().from());
        });
        // Once the build completes, each remaining waiter is moved in; a failed arrival is not
        // retried, because the job and its list are removed right after the forced chunks are
        // released.
        if (data.ready()) {
            for (var entry : job.waiting.entrySet()) {
                ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
                if (player != null) arrive(player, level, entry.getValue().preview());
            }
            release(level);
            JOBS.remove(event.getServer());
        }
    }

    /**
     * Interaction is blocked only inside Calion while the build is unfinished.
     */
    static boolean interactionReady(ServerPlayer player) {
        return !isCalion(player.level()) || finished(player.level());
    }

    @SubscribeEvent
    public static void player(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !isCalion(player.level())
                || player.tickCount % 20 != 0) return;
        ServerLevel level = player.level();
        if (!finished(level)) {
            prepare(level.getServer());
            return;
        }
        // Re-creates any missing marker or citizen near the player; the existence check in marker
        // and citizen stops duplicates.
        for (WelveniaVillageLayout.StoryPoint point : WelveniaCalionLayout.POINTS) {
            if (player.blockPosition().distSqr(WelveniaVillageWorld.pos(point.anchor())) < WAKE_RANGE) {
                marker(level, point);
            }
        }
        for (WelveniaCalionLayout.Citizen resident : WelveniaCalionLayout.CITIZENS) {
            if (player.blockPosition().distSqr(WelveniaVillageWorld.pos(resident.pos())) < WAKE_RANGE) {
                citizen(level, resident);
            }
        }
        WelveniaChapterProgress progress = WelveniaChapters.load(player);
        WelveniaChapterCatalog.Step step = progress.current();
        // Marks the current chapter 9 target for this player alone with 2 particles 2.1 blocks
        // above its anchor; boss steps get no marker.
        if (step != null && step.chapter() == 9 && player.isAlive() && !player.isSpectator()) {
            WelveniaVillageLayout.StoryPoint point = WelveniaCalionLayout.point(step.target());
            if (point != null && step.kind() != WelveniaChapterCatalog.Kind.BOSS) {
                WelveniaVillageLayout.Pos pos = point.anchor();
                level.sendParticles(player, ParticleTypes.END_ROD, true, true,
                        pos.x() + 0.5, pos.y() + 2.1, pos.z() + 0.5, 2, 0.12, 0.12, 0.12, 0.005);
            }
        }
        // A boss encounter starts once per step id while the player stands in the arena. The id is
        // stored only when encounter returns a positive value, so a failed start is tried again a
        // second later. Failing any of these conditions clears the entry, so coming back into the
        // arena starts it again.
        if (step != null && step.chapter() == 9 && step.kind() == WelveniaChapterCatalog.Kind.BOSS
                && player.isAlive() && !player.isSpectator()
                && WelveniaCalionLayout.arena(
                        player.getX(), player.getY(), player.getZ())
                && !progress.paused()) {
            if (!step.id().equals(ATTEMPTS.get(player))
                    && WelveniaChapters.encounter(player) > 0) {
                ATTEMPTS.put(player, step.id());
            }
        } else ATTEMPTS.remove(player);
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)
                || !isCalion(player.level())) return;
        if (event.getPos().closerThan(
                WelveniaVillageWorld.pos(WelveniaCalionLayout.RETURN_STONE), 2)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            WelveniaChapterReturn.leave(player);
        }
    }

    @SubscribeEvent
    public static void residentInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)
                || !isCalion(player.level())) return;
        String id = event.getTarget().getPersistentData()
                .getStringOr(CITIZEN, "");
        if (id.isEmpty()) return;
        for (WelveniaCalionLayout.Citizen resident : WelveniaCalionLayout.CITIZENS) {
            if (resident.id().equals(id)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                WelveniaChapters.tell(player, resident.name() + " · "
                        + (WelveniaChapters.load(player).completed("c9_boss")
                                ? resident.freed() : resident.line()));
                return;
            }
        }
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        ServerLevel level = event.getServer().getLevel(DIMENSION);
        if (level != null) release(level);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppingEvent event) {
        ServerLevel level = event.getServer().getLevel(DIMENSION);
        if (level != null) release(level);
        JOBS.remove(event.getServer());
    }
}
