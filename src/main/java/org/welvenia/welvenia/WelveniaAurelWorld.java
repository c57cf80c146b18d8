/*
 * Builds the Aurel dimension a little at a time over server ticks and moves queued players in once
 * it is done. prepare registers one Job per server, and each server tick build first force-loads
 * one layout chunk per tick, then places blocks and story markers from a saved cursor, then waits
 * for the polish pass before teleporting waiting players. Chunks that build forces are recorded in
 * Leases saved data so that finishing, server start and server stop can unforce them. Player ticks
 * inside Aurel resume preparation, spawn nearby markers, draw step particles, start boss
 * encounters and top up field clocks.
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaAurelWorld {
    public static final ResourceKey<net.minecraft.world.level.Level> DIMENSION = ResourceKey.create(
            net.minecraft.core.registries.Registries.DIMENSION, id("aurel"));
    /**
     * Weak keys let a stopped server be dropped, and each server has at most one job, which is
     * removed when the data is invalid, the build and polish finish, or the server stops.
     */
    private static final Map<MinecraftServer, Job> JOBS = new WeakHashMap<>();
    /**
     * Holds the step id whose encounter was last started for each player, so a boss encounter
     * starts once per step while the player stays in the arena.
     */
    private static final Map<ServerPlayer, String> ATTEMPTS = new WeakHashMap<>();

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("welvenia", path);
    }

    public static boolean isAurel(Level level) {
        return level.dimension().equals(DIMENSION);
    }

    /**
     * Both parts must be done: the base cursor must reach TOTAL and the polish pass must report
     * finished. computeIfAbsent supplies a cursor of 0 when no data is saved yet.
     */
    public static boolean finished(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(BuildData.TYPE).ready()
                && WelveniaAurelPolishWorld.finished(level);
    }

    /**
     * Returns 0 only when the dimension is not loaded or the saved cursor is out of range, and 1
     * otherwise, including when everything is already finished and no job is made. A job created
     * after the base layout is ready sets chunk past the end, so build skips chunk loading and
     * goes straight to the polish check.
     */
    public static int prepare(MinecraftServer server) {
        var level = server.getLevel(DIMENSION);
        if (level == null) {
            return 0;
        }
        var state = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        if (!state.valid()) {
            return 0;
        }
        if (!finished(level)) {
            JOBS.computeIfAbsent(server, ignored -> {
                var job = new Job(level);
                if (state.ready()) {
                    job.chunk = LayoutData.CHUNKS.size();
                }
                return job;
            });
        }
        return 1;
    }

    public static String status(MinecraftServer server) {
        var level = server.getLevel(DIMENSION);
        if (level == null) {
            return "8장 차원이 없어. 최신 버전 적용 후 서버를 재시작해줘.";
        }
        var state = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        if (!state.valid()) {
            return "아우렐 생성 기록을 보존 중이야.";
        }
        if (!state.ready()) {
            // The percentage uses long math so the product cannot overflow. For example, cursor
            // 500 with TOTAL 2000 gives 50000 / 2000 = 25%.
            return "시계도시 아우렐 준비 · " + state.cursor * 100L / LayoutData.TOTAL + "%";
        }
        return WelveniaAurelPolishWorld.finished(level)
                ? "시계도시 아우렐 준비 완료"
                : WelveniaAurelPolishWorld.status(level);
    }

    public static int enter(ServerPlayer player) {
        return enter(player, false);
    }

    static int preview(ServerPlayer player) {
        return enter(player, true);
    }

    /**
     * Preview skips the chapter 7 requirement. If the build is unfinished, prepare has just
     * ensured a job exists, so the player is queued with the dimension they stood in. build later
     * drops that entry if the player leaves that dimension, dies or logs off.
     */
    private static int enter(ServerPlayer player, boolean preview) {
        var chapters = WelveniaChapters.load(player);
        if (!WelveniaChapters.ready(player, chapters)) {
            return 0;
        }
        if (!preview && !chapters.completed("c7_departure")) {
            WelveniaChapters.tell(player, "항구의 추방자 항로를 읽어 7장을 마치면 아우렐로 갈 수 있어.");
            return 0;
        }
        var server = player.level().getServer();
        if (prepare(server) == 0) {
            WelveniaChapters.tell(player, status(server));
            return 0;
        }
        var level = server.getLevel(DIMENSION);
        if (finished(level)) {
            return arrive(player, level, preview) ? 1 : 0;
        }
        JOBS.get(server).waiting.put(player.getUUID(), new Pending(player.level().dimension(), preview));
        WelveniaChapters.tell(player, status(server) + " · 준비되면 성문으로 이동해.");
        return 1;
    }

    private static boolean arrive(ServerPlayer player, ServerLevel level, boolean preview) {
        if (!WelveniaChapterTravel.arrive(player, level, WelveniaAurelLayout.ENTRY, 180.0F)) {
            return false;
        }
        var state = WelveniaChapters.load(player);
        // && binds tighter than ||, so a normal entry is always a challenge, while a preview
        // counts as one only for a player on chapter 8 who has finished chapter 7 and not the
        // whole story.
        boolean challenge = !preview || state.completed("c7_departure") && !state.finished()
                && state.chapterNumber() == 8;
        WelveniaChapters.tell(player, challenge
                ? "CHAPTER VIII · 왕이 멈춘 마지막 한 시간 · 광장 서쪽의 시계공 리젤을 만나자."
                : "시계도시 아우렐 탐방 · H 마을 이동 / 귀환석으로 복귀");
        WelveniaChapters.journal(player);
        return true;
    }

    /**
     * Unforces every chunk recorded in Leases and empties the set, marking the data dirty only
     * when something was removed. Because started calls this too, chunks left forced by a run that
     * stopped mid-build get released.
     */
    private static void release(ServerLevel level) {
        var state = level.getDataStorage().computeIfAbsent(Leases.TYPE);
        // Unboxing then casting keeps the low 32 bits as x, and shifting by 32 gives z, which
        // matches how ChunkPos.pack stored them.
        state.chunks.forEach(packed -> level.setChunkForced(
                (int) (long) packed, (int) (packed >> 32), false));
        if (!state.chunks.isEmpty()) {
            state.chunks.clear();
            state.setDirty();
        }
    }

    /**
     * Returns false when the anchor chunk's entities are not loaded, the NPC cannot be created, or
     * its space is blocked, so the build loop stops and retries the same point next tick. An
     * entity already matching within 3 blocks counts as success, which lets the player tick call
     * this repeatedly without spawning duplicates.
     */
    private static boolean marker(ServerLevel level, WelveniaVillageLayout.StoryPoint point) {
        var target = WelveniaChapterCatalog.TARGET_BY_ID.get(point.target());
        var at = WelveniaVillageWorld.pos(point.anchor());
        if (!level.areEntitiesLoaded(ChunkPos.pack(at.getX() >> 4, at.getZ() >> 4))) {
            return false;
        }
        if (!WelveniaAuthoredActors.matching(level, at, "WelveniaChapterTarget", point.target()).isEmpty()) {
            return true;
        }
        Entity target_entity;
        if (target.kind().equals("NPC")) {
            var resident = (WelveniaVillageNpcEntity) ((EntityType<?>) Welvenia.VILLAGE_NPC_ENTITY.get())
                    .create(level, EntitySpawnReason.COMMAND);
            if (resident == null) {
                return false;
            }
            // The role depends on the target id, and targets other than the two named ones get 3.
            resident.role(point.target().equals("aurel_survivor") ? 9
                    : point.target().equals("aurel_innkeeper") ? 7
                    : 3);
            resident.setNoGravity(true);
            resident.setPersistenceRequired();
            resident.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
            if (!level.noCollision(resident)) {
                return false;
            }
            resident.setCustomName(WelveniaText.component(target.label()));
            resident.setCustomNameVisible(true);
            target_entity = resident;
        } else {
            target_entity = new Marker(EntityTypes.MARKER, level);
            target_entity.setPos(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5);
        }
        // These tags are what matching() and WelveniaAuthoredActors look for, and they record the
        // anchor block.
        var tag = target_entity.getPersistentData();
        tag.putString("WelveniaChapterTarget", point.target());
        tag.putString("ChapterKind", target.kind());
        tag.putInt("ChapterX", at.getX());
        tag.putInt("ChapterY", at.getY());
        tag.putInt("ChapterZ", at.getZ());
        // Only investigate steps get a lectern, and only when the anchor block is air, so existing
        // blocks are never replaced.
        if (WelveniaChapterEightCatalog.STEPS.stream().anyMatch(step -> step.target().equals(point.target())
                && step.kind() == WelveniaChapterCatalog.Kind.INVESTIGATE) && level.getBlockState(at).isAir()) {
            level.setBlock(at, Blocks.LECTERN.defaultBlockState(), 2);
        }
        return WelveniaAuthoredActors.add(level, target_entity);
    }

    /**
     * This is phase one: each tick loads one chunk from CHUNKS and returns. A chunk is recorded in
     * Leases only when setChunkForced reports a change, so chunks that were already forced
     * elsewhere are not unforced later.
     */
    @SubscribeEvent
    public static void build(ServerTickEvent.Post event) {
        var job = JOBS.get(event.getServer());
        if (job == null) {
            return;
        }
        var level = job.level;
        var state = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        if (!state.valid()) {
            release(level);
            JOBS.remove(event.getServer());
            return;
        }
        if (job.chunk < LayoutData.CHUNKS.size()) {
            var at = LayoutData.CHUNKS.get(job.chunk++);
            if (level.setChunkForced(at.x(), at.z(), true)) {
                var leases = level.getDataStorage().computeIfAbsent(Leases.TYPE);
                leases.chunks.add(ChunkPos.pack(at.x(), at.z()));
                leases.setDirty();
            }
            level.getChunk(at.x(), at.z());
            return;
        }
        // The budget is 6 ms, and at most 1536 steps run per tick.
        long deadline = System.nanoTime() + 6_000_000L;
        int first = state.cursor;
        int limit = Math.min(LayoutData.TOTAL, state.cursor + 1536);
        // The deadline is checked only on every 64th step past first. With first = 100, cursors
        // 100 through 163 run regardless of time, and cursor 164 is the first to check the clock.
        while (state.cursor < limit && (state.cursor <= first || (state.cursor - first) % 64 != 0
                || System.nanoTime() <= deadline)) {
            if (state.cursor < LayoutData.BLOCKS.size()) {
                var placement = LayoutData.BLOCKS.get(state.cursor);
                var at = WelveniaVillageWorld.pos(placement.pos());
                var desired = WelveniaVillageWorld.connectedState(placement, LayoutData.LAYOUT.tiles());
                // Blocks already in the desired state are skipped. A failed setBlock breaks
                // without advancing, so that placement is retried next tick.
                if (!level.getBlockState(at).equals(desired) && !level.setBlock(at, desired, 2)) {
                    break;
                }
            } else if (!marker(level, WelveniaAurelLayout.POINTS.get(state.cursor - LayoutData.BLOCKS.size()))) {
                break;
            }
            state.cursor++;
        }
        // The data is marked dirty only when progress was made, so the saved cursor resumes the
        // build after a restart.
        if (state.cursor != first) {
            state.setDirty();
        }
        // Entries are pruned every tick, not only at the end, so a player who logs off, dies or
        // changes dimension before completion is never teleported.
        job.waiting.entrySet().removeIf(ready -> {
            var player = event.getServer().getPlayerList().getPlayer(ready.getKey());
            return player == null || !player.isAlive() || !player.level().dimension().equals(ready.getValue().from());
        });
        if (state.ready()) {
            // The polish pass runs once the base layout is complete; waiting players move only after it finishes.
            WelveniaAurelPolishWorld.prepare(event.getServer());
            if (!WelveniaAurelPolishWorld.finished(level)) {
                return;
            }
            // The remaining players are moved in, and then the forced chunks and the job are
            // released together. Until polish finishes, the job stays and this branch reruns each
            // tick.
            for (var ready : job.waiting.entrySet()) {
                var player = event.getServer().getPlayerList().getPlayer(ready.getKey());
                if (player != null) {
                    arrive(player, level, ready.getValue().preview());
                }
            }
            release(level);
            JOBS.remove(event.getServer());
        }
    }

    /**
     * Outside Aurel this is always true, and inside it is true only after the build and polish
     * finish.
     */
    static boolean interactionReady(ServerPlayer player) {
        return !isAurel(player.level()) || finished(player.level());
    }

    /**
     * This runs every 20 ticks for players in Aurel. While unfinished it re-registers the job,
     * which resumes a build interrupted by a restart, and skips everything else.
     */
    @SubscribeEvent
    public static void player(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !isAurel(player.level()) || player.tickCount % 20 != 0) {
            return;
        }
        if (!finished(player.level())) {
            prepare(player.level().getServer());
            return;
        }
        var state = WelveniaChapters.load(player);
        var step = state.current();
        var level = player.level();
        // 1600 is 40 squared, so markers are ensured for points within 40 blocks.
        for (var point : WelveniaAurelLayout.POINTS) {
            if (player.blockPosition().distSqr(WelveniaVillageWorld.pos(point.anchor())) < 1600) {
                marker(level, point);
            }
        }
        if (step != null && step.chapter() == 8 && player.isAlive() && !player.isSpectator()) {
            var point = WelveniaAurelLayout.point(step.target());
            // 4096 is 64 squared. Boss steps draw 24 particles on an 18-block ring and other steps
            // draw 6 on a 0.8-block ring. For example, boss ray 6 has angle π/2 and lands 18
            // blocks along +z from the anchor centre.
            if (point != null && player.blockPosition().distSqr(WelveniaVillageWorld.pos(point.anchor())) < 4096) {
                var at = point.anchor();
                int rays = step.kind() == WelveniaChapterCatalog.Kind.BOSS ? 24 : 6;
                double radius = step.kind() == WelveniaChapterCatalog.Kind.BOSS ? 18.0 : 0.8;
                for (int ray = 0; ray < rays; ray++) {
                    double angle = ray * 2.0 * Math.PI / rays;
                    // Passing the player sends these particles to that player only.
                    level.sendParticles(player, ParticleTypes.END_ROD, true, true,
                            at.x() + 0.5 + radius * Math.cos(angle), at.y() + 0.2,
                            at.z() + 0.5 + radius * Math.sin(angle), 1, 0.0, 0.0, 0.0, 0.0);
                }
            }
        }
        // The step id is recorded only when encounter returns more than 0, so a failed start
        // retries 20 ticks later. Leaving the arena, pausing or any non-boss step clears the
        // record, which lets the encounter start again on return.
        if (step != null && step.chapter() == 8 && step.kind() == WelveniaChapterCatalog.Kind.BOSS
                && WelveniaAurelLayout.arena(WelveniaChapterCatalog.bossFor(step),
                player.getX(), player.getY(), player.getZ()) && !state.paused()) {
            if (!step.id().equals(ATTEMPTS.get(player))
                    && WelveniaChapters.encounter(player) > 0) {
                ATTEMPTS.put(player, step.id());
            }
        } else {
            ATTEMPTS.remove(player);
        }
        // Combined with the every-20-ticks gate, this runs every 100 ticks.
        if (player.tickCount % 100 == 0 && player.isAlive() && !player.isCreative()
                && !player.isSpectator() && state.compatible()
                && state.completed("c7_departure")
                && WelveniaAurelLayout.field(player.getX(), player.getZ())) {
            spawnField(player.level(), player);
        }
    }

    /**
     * Living non-boss clocks are counted in a fixed box, nothing spawns at 10 or more, and
     * spawning stops once the count reaches 8. An anchor is skipped when the player is within 9
     * blocks of it (81 is 9 squared) or a living clock is within 5 blocks.
     */
    private static void spawnField(ServerLevel level, ServerPlayer player) {
        long live = level.getEntitiesOfClass(WelveniaClockEntity.class,
                new AABB(-60, 60, -59, 60, 77, -25), Entity::isAlive).stream()
                .filter(clock -> !clock.kind().boss()).count();
        if (live >= 10) {
            return;
        }
        var anchors = new int[][]{{-31, -38}, {30, -38}, {-24, -51}, {25, -51},
                {-44, -47}, {45, -47}, {-8, -49}, {8, -37}};
        for (int index = 0; index < anchors.length && live < 8; index++) {
            var anchor = anchors[index];
            if (player.distanceToSqr(anchor[0], 64, anchor[1]) < 81) {
                continue;
            }
            var nearby = new AABB(anchor[0] - 5, 62, anchor[1] - 5, anchor[0] + 5, 70, anchor[1] + 5);
            if (!level.getEntitiesOfClass(WelveniaClockEntity.class, nearby, Entity::isAlive).isEmpty()) {
                continue;
            }
            // The kind cycles over the first four roster values by anchor index, so index 5 uses
            // values()[1].
            var kind = WelveniaClockRoster.values()[index % 4];
            var clock = WelveniaClockContent.type(kind).create(level, EntitySpawnReason.TRIGGERED);
            if (clock == null) {
                continue;
            }
            clock.setPos(anchor[0] + 0.5, 64, anchor[1] + 0.5);
            // The field flag and home coordinates are stored on the clock itself, for code that
            // reads these keys.
            clock.getPersistentData().putBoolean("WelveniaAurelField", true);
            clock.getPersistentData().putDouble("AurelHomeX", clock.getX());
            clock.getPersistentData().putDouble("AurelHomeZ", clock.getZ());
            // A clock that is blocked or rejected is discarded, so it is never left half-created,
            // and only a successful add raises the count.
            if (level.noCollision(clock) && level.addFreshEntity(clock)) {
                live++;
            } else {
                clock.discard();
            }
        }
    }

    /**
     * Only the main hand is handled because the event fires once per hand. A click within 2 blocks
     * of the return stone cancels normal use and sends the player back.
     */
    @SubscribeEvent
    public static void interact(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player) || !isAurel(player.level())) {
            return;
        }
        if (event.getPos().closerThan(WelveniaVillageWorld.pos(WelveniaAurelLayout.RETURN_STONE), 2)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            WelveniaChapterReturn.leave(player);
        }
    }

    /**
     * This clears leases left forced by an earlier run that stopped before the build finished.
     */
    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        var level = event.getServer().getLevel(DIMENSION);
        if (level != null) {
            release(level);
        }
    }

    /**
     * Releasing here and removing the job means no build continues across a restart until prepare
     * is called again.
     */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        var level = event.getServer().getLevel(DIMENSION);
        if (level != null) {
            release(level);
        }
        JOBS.remove(event.getServer());
    }

    private WelveniaAurelWorld() {
    }

    /**
     * This holder is initialised on first use. CHUNKS lists each chunk touched by a placement
     * once, in the order it first appears.
     */
    private static final class LayoutData {
        static final WelveniaAurelLayout LAYOUT = WelveniaAurelLayout.create();
        static final List<WelveniaVillageLayout.Placement> BLOCKS = LAYOUT.placements();
        static final List<ChunkPos> CHUNKS = BLOCKS.stream()
                .map(placement -> new ChunkPos(placement.pos().x() >> 4, placement.pos().z() >> 4))
                .distinct()
                .toList();
        /**
         * The cursor runs from 0 to TOTAL: placements first, then story points.
         */
        static final int TOTAL = BLOCKS.size() + WelveniaAurelLayout.POINTS.size();
    }

    /**
     * Persisted as a single int. A negative saved cursor or one above TOTAL makes valid false,
     * which makes prepare return 0 and makes build release its chunks and stop.
     */
    static final class BuildData extends SavedData {
        static final SavedDataType<BuildData> TYPE = new SavedDataType<>(id("aurel_build_v216"),
                BuildData::new,
                Codec.INT.xmap(BuildData::new, data -> data.cursor));
        int cursor;

        BuildData() {
        }

        BuildData(int cursor) {
            this.cursor = cursor;
        }

        boolean valid() {
            return cursor >= 0 && cursor <= LayoutData.TOTAL;
        }

        boolean ready() {
            return cursor == LayoutData.TOTAL;
        }
    }

    /**
     * Stored as a list of packed chunk longs, and the LinkedHashSet drops duplicates while keeping
     * insertion order.
     */
    static final class Leases extends SavedData {
        static final SavedDataType<Leases> TYPE = new SavedDataType<>(id("aurel_leases_v1"), Leases::new,
                Codec.LONG.listOf().xmap(Leases::new, state -> new ArrayList<>(state.chunks)));
        final Set<Long> chunks = new LinkedHashSet<>();

        Leases() {
        }

        Leases(List<Long> chunks) {
            this.chunks.addAll(chunks);
        }
    }

    /**
     * from is the dimension the player asked from, and a player no longer in it is dropped from
     * the queue.
     */
    private record Pending(ResourceKey<net.minecraft.world.level.Level> from, boolean preview) {
    }

    /**
     * chunk is the next index into CHUNKS for the loading phase, and waiting keeps queued players
     * in request order.
     */
    private static final class Job {
        final ServerLevel level;
        final Map<UUID, Pending> waiting = new LinkedHashMap<>();
        int chunk;

        Job(ServerLevel level) {
            this.level = level;
        }
    }
}
