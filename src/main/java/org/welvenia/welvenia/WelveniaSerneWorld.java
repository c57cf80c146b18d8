/*
 * Builds the Serne dimension in small steps across server ticks, and lets players in only once the
 * build is done. prepare creates one Job per server. Each post-tick, build first force-loads one
 * layout chunk and records it in Leases. After that it moves a saved cursor through the block
 * placements, then the story markers, then the citizens, within a time and count budget. When the
 * cursor reaches the total, waiting players are brought in and the forced chunks are released.
 * Player ticks inside Serne respawn nearby actors, show guide particles and start boss encounters,
 * while the click handlers serve the return stone, the candles and citizen dialogue.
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
import net.minecraft.world.entity.EntityType;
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

/** Persistent Serne ruins, citizens and chapter markers. */
@EventBusSubscriber(modid = "welvenia")
public final class WelveniaSerneWorld {
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION, id("serne"));
    /**
     * Persistent-data key that holds a citizen's id: citizen uses it to find an existing spawn,
     * and residentInteract uses it to pick the dialogue.
     */
    static final String CITIZEN = "WelveniaSerneCitizen";

    /**
     * Nested holder, so the layout is built the first time any of these fields is read, not when
     * the outer class loads.
     */
    private static final class LayoutData {
        static final WelveniaSerneLayout LAYOUT = WelveniaSerneLayout.create();
        static final List<WelveniaVillageLayout.Placement> BLOCKS = LAYOUT.placements();
        /**
         * Block x and z are shifted right by 4, which floors toward negative infinity (x = -1
         * gives chunk -1). distinct keeps first-seen order, so chunks are forced in placement
         * order.
         */
        static final List<ChunkPos> CHUNKS = BLOCKS.stream()
                .map(p -> new ChunkPos(p.pos().x() >> 4, p.pos().z() >> 4))
                .distinct()
                .toList();
        /**
         * The cursor's full range: first blocks, then points, then citizens. With 1000 blocks, 5
         * points and 3 citizens, TOTAL is 1008, and cursor 1003 means point index 3.
         */
        static final int TOTAL = BLOCKS.size() + WelveniaSerneLayout.POINTS.size() + WelveniaSerneLayout.CITIZENS.size();
    }

    /**
     * Saves only the cursor as a bare int. A new save starts at 0.
     */
    static final class BuildData extends SavedData {
        static final SavedDataType<BuildData> TYPE = new SavedDataType<>(
                id("serne_build_v229"), BuildData::new,
                Codec.INT.xmap(BuildData::new, d -> d.cursor));
        int cursor;

        BuildData() {
        }

        BuildData(int cursor) {
            this.cursor = cursor;
        }

        /**
         * A saved cursor outside 0..TOTAL makes prepare refuse and makes build stop without
         * touching blocks.
         */
        boolean valid() {
            return cursor >= 0 && cursor <= LayoutData.TOTAL;
        }

        boolean ready() {
            return cursor == LayoutData.TOTAL;
        }
    }

    /**
     * Packed chunk longs that the build forced. They are saved so release can unforce them after a
     * restart. The LinkedHashSet drops duplicates.
     */
    static final class Leases extends SavedData {
        static final SavedDataType<Leases> TYPE = new SavedDataType<>(
                id("serne_leases_v1"), Leases::new, Codec.LONG.listOf().xmap(Leases::new, l -> new ArrayList<>(l.chunks)));
        final Set<Long> chunks = new LinkedHashSet<>();

        Leases() {
        }

        Leases(List<Long> chunks) {
            this.chunks.addAll(chunks);
        }
    }

    /**
     * Per-server state that is not saved: the target level, the players waiting to enter, and the
     * index of the next chunk to force. After a restart the chunk index starts from 0 again.
     */
    private static final class Job {
        final ServerLevel level;
        final Map<UUID, Pending> waiting = new LinkedHashMap<>();
        int chunk;

        Job(ServerLevel level) {
            this.level = level;
        }
    }

    /**
     * from lets build drop a waiting player who has since changed dimension. preview is passed to
     * arrive.
     */
    private record Pending(ResourceKey<Level> from, boolean preview) {
    }

    /**
     * Weak keys, so these maps do not keep a stopped server or a departed player reachable.
     */
    private static final Map<MinecraftServer, Job> JOBS = new WeakHashMap<>();
    /**
     * The boss step id an encounter was last started for. It stops the once-per-second player tick
     * from starting that step again.
     */
    private static final Map<ServerPlayer, String> ATTEMPTS = new WeakHashMap<>();

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("welvenia", path);
    }

    public static boolean isSerne(Level level) {
        return level.dimension().equals(DIMENSION);
    }

    public static boolean finished(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(BuildData.TYPE).ready();
    }

    /**
     * Returns 1 when the dimension exists and the saved cursor is valid, otherwise 0. While the
     * build is incomplete, computeIfAbsent makes sure a Job exists and keeps any waiting list it
     * already has.
     */
    public static int prepare(MinecraftServer server) {
        ServerLevel level = server.getLevel(DIMENSION);
        if (level == null) return 0;
        BuildData data = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        if (!data.valid()) return 0;
        if (!data.ready()) JOBS.computeIfAbsent(server, s -> new Job(level));
        return 1;
    }

    public static String status(MinecraftServer server) {
        ServerLevel level = server.getLevel(DIMENSION);
        if (level == null) return "10장 차원이 없어. 최신 버전 적용 후 서버를 재시작해줘.";
        BuildData data = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        if (!data.valid()) return "세르네 생성 기록을 보존 중이야.";
        if (data.ready()) return "별잠의 마을 세르네 준비 완료";
        // The long multiplication avoids int overflow, and the division truncates: 504 of 1008
        // gives 50%. TOTAL cannot be 0 here, because a valid cursor with TOTAL 0 is ready and
        // returned above.
        return "별잠의 마을 세르네 준비 · " + data.cursor * 100L / LayoutData.TOTAL + "%";
    }

    public static int enter(ServerPlayer player) {
        return enter(player, false);
    }

    static int preview(ServerPlayer player) {
        return enter(player, true);
    }

    /**
     * A preview skips the chapter 9 requirement. If the build is finished, the player moves at
     * once; otherwise the request is queued for build to complete.
     */
    private static int enter(ServerPlayer player, boolean preview) {
        WelveniaChapterProgress progress = WelveniaChapters.load(player);
        if (!WelveniaChapters.ready(player, progress)) return 0;
        if (!preview && !progress.completed("c9_departure")) {
            WelveniaChapters.tell(player, "칼리온에서 마지막 기록을 확인하고 9장을 마치면 세르네로 갈 수 있어.");
            return 0;
        }
        MinecraftServer server = player.level().getServer();
        if (prepare(server) == 0) {
            WelveniaChapters.tell(player, status(server));
            return 0;
        }
        ServerLevel level = server.getLevel(DIMENSION);
        if (finished(level)) return arrive(player, level, preview) ? 1 : 0;
        // The Job exists because prepare returned 1 and the build is not finished. A repeat
        // request from the same UUID overwrites the earlier origin and preview flag.
        JOBS.get(server).waiting.put(player.getUUID(), new Pending(player.level().dimension(), preview));
        WelveniaChapters.tell(player, status(server) + " · 준비되면 산길 입구로 이동해.");
        return 1;
    }

    private static boolean arrive(ServerPlayer player, ServerLevel level, boolean preview) {
        if (!WelveniaChapterTravel.arrive(player, level, WelveniaSerneLayout.ENTRY, 0)) return false;
        WelveniaChapterProgress progress = WelveniaChapters.load(player);
        // The story line is shown only when chapter 9's departure is done, the story is not
        // finished, and the current chapter is 10. Any other case gets the visitor message.
        boolean story = progress.completed("c9_departure") && !progress.finished() && progress.chapterNumber() == 10;
        WelveniaChapters.tell(player, story
                ? "CHAPTER X · 별이 돌아오지 않는 산 · 산길 안내인 네라를 만나자."
                : "별잠의 마을 세르네 탐방 · H 마을 이동 / 입구 귀환석으로 복귀");
        WelveniaChapters.journal(player);
        return true;
    }

    /**
     * Unforces every chunk recorded in Leases. Each long is unpacked with the low 32 bits as x and
     * the high 32 bits as z, matching ChunkPos.pack. The data is marked dirty only if there was
     * something to clear.
     */
    private static void release(ServerLevel level) {
        Leases data = level.getDataStorage().computeIfAbsent(Leases.TYPE);
        for (Long chunk : data.chunks) {
            level.setChunkForced((int) (long) chunk, (int) (chunk >> 32), false);
        }
        if (!data.chunks.isEmpty()) {
            data.chunks.clear();
            data.setDirty();
        }
    }

    /**
     * Computes the connected state from the layout tiles, then sets PERSISTENT wherever the block
     * has it, so placed leaves are not subject to decay.
     */
    static BlockState state(WelveniaVillageLayout.Placement placement) {
        BlockState state = WelveniaVillageWorld.connectedState(placement, LayoutData.LAYOUT.tiles());
        if (state.hasProperty(BlockStateProperties.PERSISTENT)) {
            state = state.setValue(BlockStateProperties.PERSISTENT, true);
        }
        return state;
    }

    /**
     * Returns false when the build should retry later: the target is unknown, its entity chunk is
     * not loaded, or NPC creation or the collision check fails. Returns true when an actor tagged
     * with this target already stands at the anchor, so repeated calls do not duplicate it.
     */
    private static boolean marker(ServerLevel level, WelveniaVillageLayout.StoryPoint point) {
        WelveniaChapterCatalog.Target target = WelveniaChapterCatalog.TARGET_BY_ID.get(point.target());
        BlockPos pos = WelveniaVillageWorld.pos(point.anchor());
        if (target == null || !level.areEntitiesLoaded(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4))) return false;
        if (!WelveniaAuthoredActors.matching(level, pos, "WelveniaChapterTarget", point.target()).isEmpty()) return true;
        Entity entity;
        if (WelveniaSerneLayout.NPC_TARGETS.contains(point.target())) {
            WelveniaVillageNpcEntity npc = Welvenia.VILLAGE_NPC_ENTITY.get().create(level, EntitySpawnReason.COMMAND);
            if (npc == null) return false;
            // Village NPC role ids
            npc.role(switch (point.target()) {
                case "serne_innkeeper" -> 1;
                case "serne_ranger" -> 5;
                case "serne_observer" -> 9;
                // Any NPC target not listed above gets role 8.
                default -> 8;
            });
            npc.setNoGravity(true);
            npc.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
            npc.setYRot(0);
            npc.yBodyRot = 0;
            // A blocked spot abandons this spawn with nothing added, so the same cursor entry is
            // tried again on a later tick.
            if (!level.noCollision(npc)) return false;
            npc.setCustomName(WelveniaText.component(target.label()));
            npc.setCustomNameVisible(true);
            entity = npc;
        } else {
            Marker marker = new Marker(EntityTypes.MARKER, level);
            marker.setPos(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
            entity = marker;
        }
        // These tags let WelveniaAuthoredActors.matching find this actor on later calls, and they
        // carry its kind and anchor position.
        CompoundTag data = entity.getPersistentData();
        data.putString("WelveniaChapterTarget", point.target());
        data.putString("ChapterKind", target.kind());
        data.putInt("ChapterX", pos.getX());
        data.putInt("ChapterY", pos.getY());
        data.putInt("ChapterZ", pos.getZ());
        return WelveniaAuthoredActors.add(level, entity);
    }

    /**
     * Same retry and duplicate rules as marker, with actors matched by the citizen id under the
     * CITIZEN key.
     */
    private static boolean citizen(ServerLevel level, WelveniaSerneLayout.Citizen citizen) {
        BlockPos pos = WelveniaVillageWorld.pos(citizen.pos());
        if (!level.areEntitiesLoaded(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4))) return false;
        if (!WelveniaAuthoredActors.matching(level, pos, CITIZEN, citizen.id()).isEmpty()) return true;
        WelveniaVillageNpcEntity npc = Welvenia.VILLAGE_NPC_ENTITY.get().create(level, EntitySpawnReason.COMMAND);
        if (npc == null) return false;
        npc.role(citizen.role());
        npc.setNoGravity(true);
        npc.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        npc.setYRot(0);
        npc.yBodyRot = 0;
        if (!level.noCollision(npc)) return false;
        npc.setCustomName(WelveniaText.component(citizen.name()));
        npc.setCustomNameVisible(true);
        npc.getPersistentData().putString(CITIZEN, citizen.id());
        return WelveniaAuthoredActors.add(level, npc);
    }

    @SubscribeEvent
    public static void build(ServerTickEvent.Post event) {
        Job job = JOBS.get(event.getServer());
        if (job == null) return;
        ServerLevel level = job.level;
        BuildData data = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        if (!data.valid()) {
            release(level);
            JOBS.remove(event.getServer());
            return;
        }
        // Chunk stage: each tick forces and loads one chunk, then returns. Placement starts only
        // after every layout chunk has had its turn. Only chunks for which setChunkForced reports
        // true are recorded as leases.
        if (job.chunk < LayoutData.CHUNKS.size()) {
            ChunkPos chunk = LayoutData.CHUNKS.get(job.chunk++);
            if (level.setChunkForced(chunk.x(), chunk.z(), true)) {
                Leases leases = level.getDataStorage().computeIfAbsent(Leases.TYPE);
                leases.chunks.add(ChunkPos.pack(chunk.x(), chunk.z()));
                leases.setDirty();
            }
            level.getChunk(chunk.x(), chunk.z());
            return;
        }
        // A budget of 6 ms of wall time per tick.
        long deadline = System.nanoTime() + 6_000_000L;
        int start = data.cursor;
        // Caps the work at 1536 entries per tick.
        int target = Math.min(LayoutData.TOTAL, start + 1536);
        // The clock is checked only at each multiple of 64 entries past start, so a tick does at
        // least 64 entries unless it hits the target or a break. If the deadline passes after 100
        // entries, the tick stops at 128.
        while (data.cursor < target && (data.cursor <= start || (data.cursor - start) % 64 != 0 || System.nanoTime() <= deadline)) {
            if (data.cursor < LayoutData.BLOCKS.size()) {
                WelveniaVillageLayout.Placement placement = LayoutData.BLOCKS.get(data.cursor);
                BlockPos pos = WelveniaVillageWorld.pos(placement.pos());
                BlockState state = state(placement);
                // Blocks already in the right state are skipped. Flag 2 sends the change to
                // clients without neighbour updates. A failed set stops the tick without
                // advancing, so the entry is retried.
                if (!level.getBlockState(pos).equals(state) && !level.setBlock(pos, state, 2)) break;
            } else {
                // Index into the objects that come after the blocks: points first, then citizens.
                int object = data.cursor - LayoutData.BLOCKS.size();
                if (object < WelveniaSerneLayout.POINTS.size()) {
                    if (!marker(level, WelveniaSerneLayout.POINTS.get(object))) break;
                } else if (!citizen(level, WelveniaSerneLayout.CITIZENS.get(object - WelveniaSerneLayout.POINTS.size()))) break;
            }
            data.cursor++;
        }
        if (data.cursor != start) data.setDirty();
        // Drops waiting players who left, died or changed dimension since they asked to enter.
        job.waiting.entrySet().removeIf(entry -> {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            return player == null || !player.isAlive() || !player.level().dimension().equals(entry.getValue().from());
        });
        // Remaining players are moved in, then the leases are released and the Job removed, even
        // if a move fails.
        if (data.ready()) {
            for (Map.Entry<UUID, Pending> entry : job.waiting.entrySet()) {
                ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
                if (player != null) arrive(player, level, entry.getValue().preview());
            }
            release(level);
            JOBS.remove(event.getServer());
        }
    }

    /**
     * True outside Serne, or once Serne is fully built.
     */
    static boolean interactionReady(ServerPlayer player) {
        return !isSerne(player.level()) || finished(player.level());
    }

    @SubscribeEvent
    public static void player(PlayerTickEvent.Post event) {
        // Runs once every 20 ticks for each player inside Serne.
        if (!(event.getEntity() instanceof ServerPlayer player) || !isSerne(player.level()) || player.tickCount % 20 != 0) {
            return;
        }
        ServerLevel level = player.level();
        if (!finished(level)) {
            // Restarts the build if no Job is running, for example after a restart, because Jobs
            // are not saved.
            prepare(level.getServer());
            return;
        }
        for (WelveniaVillageLayout.StoryPoint point : WelveniaSerneLayout.POINTS) {
            // 1600 is 40 squared, so actors within 40 blocks are respawned if they are missing.
            if (player.blockPosition().distSqr(WelveniaVillageWorld.pos(point.anchor())) < 1600) marker(level, point);
        }
        for (WelveniaSerneLayout.Citizen citizen : WelveniaSerneLayout.CITIZENS) {
            if (player.blockPosition().distSqr(WelveniaVillageWorld.pos(citizen.pos())) < 1600) citizen(level, citizen);
        }
        WelveniaChapterProgress progress = WelveniaChapters.load(player);
        WelveniaChapterCatalog.Step step = progress.current();
        if (step != null && step.chapter() == 10 && player.isAlive() && !player.isSpectator()) {
            WelveniaVillageLayout.StoryPoint point = WelveniaSerneLayout.point(step.target());
            if (point != null && step.kind() != WelveniaChapterCatalog.Kind.BOSS) {
                WelveniaVillageLayout.Pos anchor = point.anchor();
                // Particles go only to this player, above the anchor of the current chapter 10
                // step, and not for boss steps.
                level.sendParticles(player, ParticleTypes.END_ROD, true, true,
                        anchor.x() + 0.5D, anchor.y() + 2.1D, anchor.z() + 0.5D,
                        2, 0.12D, 0.12D, 0.12D, 0.005D);
            }
        }
        boolean boss = step != null && step.chapter() == 10 && step.kind() == WelveniaChapterCatalog.Kind.BOSS;
        if (boss && player.isAlive() && !player.isSpectator()
                && WelveniaSerneLayout.arena(WelveniaChapterCatalog.bossFor(step), player.getX(), player.getY(), player.getZ())
                && !progress.paused()) {
            // The step id is stored only when encounter returns more than 0, so a failed start is
            // retried each second.
            if (!step.id().equals(ATTEMPTS.get(player)) && WelveniaChapters.encounter(player) > 0) {
                ATTEMPTS.put(player, step.id());
            }
        } else {
            // Leaving the arena, pausing or changing step clears the record, so returning starts
            // the encounter again.
            ATTEMPTS.remove(player);
        }
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer player) || !isSerne(player.level())) return;
        // Checked before the build finishes, so the return stone works while Serne is still being
        // built. closerThan uses a strict distance under 2.
        if (event.getPos().closerThan(WelveniaVillageWorld.pos(WelveniaSerneLayout.RETURN_STONE), 2)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            WelveniaChapterReturn.leave(player);
            return;
        }
        if (!finished(player.level())) return;
        BlockPos pos = event.getPos();
        // Three fixed candle blocks in one row, mapped by x to star, moon and sun.
        if (pos.getY() == 72 && pos.getZ() == 149 && (pos.getX() == 9 || pos.getX() == 13 || pos.getX() == 17)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            WelveniaChapters.candle(player, pos.getX() == 9 ? "star" : pos.getX() == 13 ? "moon" : "sun");
        }
    }

    @SubscribeEvent
    public static void residentInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer player) || !isSerne(player.level())) return;
        // A missing key gives the empty default, which means the entity is not a citizen.
        String id = event.getTarget().getPersistentData().getStringOr(CITIZEN, "");
        if (id.isEmpty()) return;
        for (WelveniaSerneLayout.Citizen citizen : WelveniaSerneLayout.CITIZENS) {
            if (citizen.id().equals(id)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                WelveniaChapters.tell(player, citizen.name() + " · "
                        + (WelveniaChapters.load(player).completed("c10_boss") ? citizen.freed() : citizen.line()));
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

    private WelveniaSerneWorld() {
    }
}
