/*
 * Builds a fixed village in its own dimension over many server ticks, then lets players travel
 * there and serves its markers, residents and interactions. Calling `prepare` registers a
 * per-server `Job`. On each server tick, `build` first force-loads the layout's chunks one per
 * tick. It then advances a persisted cursor through block placements, story markers and citizens
 * within a time budget, and finally moves any queued players in. Forced chunks are recorded in
 * saved data so `release` can unforce them when the build ends or the server starts or stops.
 * Player ticks and interaction events respawn nearby actors, toggle resident AI from the persisted
 * restored flag, and handle the return stone and journal spot.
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
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.monster.Monster;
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

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaStillmereWorld {
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION, id("stillmere"));
    /**
     * Persistent-data key whose value is a citizen id; it is used both to find an already spawned
     * resident and to recognise one when a player interacts with it.
     */
    static final String CITIZEN = "WelveniaStillmereCitizen";

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("welvenia", path);
    }

    /**
     * Held in a nested class so the layout is only created the first time any of these fields is
     * read. `CHUNKS` turns block x and z into chunk coordinates with `>> 4` (block 37 gives chunk
     * 2, block -1 gives chunk -1) and keeps each chunk once. `TOTAL` is the length of the whole
     * build sequence: blocks first, then story points, then citizens.
     */
    private static final class LayoutData {
        static final WelveniaStillmereLayout LAYOUT = WelveniaStillmereLayout.create();
        static final List<WelveniaVillageLayout.Placement> BLOCKS = LAYOUT.placements();
        static final List<ChunkPos> CHUNKS = BLOCKS.stream()
                .map(p -> new ChunkPos(p.pos().x() >> 4, p.pos().z() >> 4)).distinct().toList();
        static final int TOTAL = BLOCKS.size() + WelveniaStillmereLayout.POINTS.size() + WelveniaStillmereLayout.CITIZENS.size();
    }

    /**
     * Saved as a single int, the index of the next build step. A stored value outside 0..TOTAL
     * makes `valid` false, and then `prepare` refuses and `build` stops and releases chunks
     * instead of building.
     */
    static final class BuildData extends SavedData {
        static final SavedDataType<BuildData> TYPE = new SavedDataType<>(
                id("stillmere_build_v271"), BuildData::new, Codec.INT.xmap(BuildData::new, d -> d.cursor));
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
     * Saved as one boolean. The only setter here is `liberate`, which turns it on and never off;
     * while it is false, spawned citizens have their AI disabled.
     */
    static final class Voices extends SavedData {
        static final SavedDataType<Voices> TYPE = new SavedDataType<>(
                id("stillmere_voices_v1"), Voices::new, Codec.BOOL.xmap(Voices::new, d -> d.restored));
        boolean restored;

        Voices() {
        }

        Voices(boolean restored) {
            this.restored = restored;
        }
    }

    /**
     * Marks the data dirty only on the first false-to-true change, so repeated calls do not cause
     * extra saves.
     */
    public static void liberate(ServerLevel level) {
        Voices data = level.getDataStorage().computeIfAbsent(Voices.TYPE);
        if (!data.restored) {
            data.restored = true;
            data.setDirty();
        }
    }

    private static boolean restored(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(Voices.TYPE).restored;
    }

    /**
     * Chunks that this code force-loaded, each packed into a long, are saved so they can still be
     * unforced after a restart. `release` reads the low 32 bits as x and the high 32 bits as z.
     */
    static final class Leases extends SavedData {
        static final SavedDataType<Leases> TYPE = new SavedDataType<>(
                id("stillmere_leases_v1"), Leases::new,
                Codec.LONG.listOf().xmap(Leases::new, d -> new ArrayList<>(d.chunks)));
        final Set<Long> chunks = new LinkedHashSet<>();

        Leases() {
        }

        Leases(List<Long> chunks) {
            this.chunks.addAll(chunks);
        }
    }

    /**
     * `from` is the dimension the player was in when queued; if they are somewhere else by the
     * time the build finishes, the queued trip is dropped.
     */
    private record Pending(ResourceKey<Level> from, boolean preview) {
    }

    /**
     * In-memory progress for one server. `chunk` counts how many entries of `LayoutData.CHUNKS`
     * have been forced so far. It is not saved, so a new Job forces and loads every chunk again
     * before placing anything.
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
     * Weak keys mean a stopped server or a gone player does not stay reachable through these maps.
     * `ATTEMPTS` remembers the last boss step id seen for each player inside its arena.
     */
    private static final Map<MinecraftServer, Job> JOBS = new WeakHashMap<>();
    private static final Map<ServerPlayer, String> ATTEMPTS = new WeakHashMap<>();

    public static boolean isStillmere(Level level) {
        return level.dimension().equals(DIMENSION);
    }

    public static boolean finished(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(BuildData.TYPE).ready();
    }

    /**
     * Returns 1 when the dimension exists and the saved cursor is in range, otherwise 0.
     * `computeIfAbsent` keeps at most one Job per server, so calling this every second from player
     * ticks does not restart a running build.
     */
    public static int prepare(MinecraftServer server) {
        ServerLevel level = server.getLevel(DIMENSION);
        if (level == null) {
            return 0;
        }
        BuildData data = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        if (!data.valid()) {
            return 0;
        }
        if (!data.ready()) {
            JOBS.computeIfAbsent(server, s -> new Job(level));
        }
        return 1;
    }

    /**
     * The percentage uses `100L` so the multiplication is done in long. For example, cursor 500
     * with TOTAL 2000 shows 25%.
     */
    public static String status(MinecraftServer server) {
        ServerLevel level = server.getLevel(DIMENSION);
        if (level == null) {
            return "12장 차원이 없어. 최신 버전 적용 후 서버를 재시작해줘.";
        }
        BuildData data = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        if (!data.valid()) {
            return "고요의 마을 생성 기록을 보존 중이야.";
        }
        return data.ready()
                ? "고요의 마을 준비 완료"
                : "고요의 마을 준비 · " + (data.cursor * 100L / LayoutData.TOTAL) + "%";
    }

    public static int enter(ServerPlayer player) {
        return enter(player, false);
    }

    static int preview(ServerPlayer player) {
        return enter(player, true);
    }

    /**
     * Preview skips the chapter 11 completion check but still requires `WelveniaChapters.ready`.
     * If the village is already built, the player arrives at once; otherwise they are queued on
     * the Job and moved when `build` finishes.
     */
    private static int enter(ServerPlayer player, boolean preview) {
        WelveniaChapterProgress progress = WelveniaChapters.load(player);
        if (!WelveniaChapters.ready(player, progress)) {
            return 0;
        }
        if (!preview && !progress.completed("c11_departure")) {
            WelveniaChapters.tell(player,
                    "바르헨에서 마지막 기록을 확인하고 11장을 마치면 고요의 마을로 갈 수 있어.");
            return 0;
        }
        MinecraftServer server = player.level().getServer();
        if (prepare(server) == 0) {
            WelveniaChapters.tell(player, status(server));
            return 0;
        }
        ServerLevel level = server.getLevel(DIMENSION);
        if (finished(level)) {
            return arrive(player, level, preview) ? 1 : 0;
        }
        // A Job is present here: `prepare` returned 1 and the build is not finished, so `prepare`
        // created or kept one.
        JOBS.get(server).waiting.put(player.getUUID(), new Pending(player.level().dimension(), preview));
        WelveniaChapters.tell(player, status(server) + " · 준비되면 마을 정문으로 이동해.");
        return 1;
    }

    /**
     * Hostiles are cleared before the teleport so the player does not land among natural spawns.
     * The chapter XII greeting is shown only when chapter 11 is done, progress is not finished and
     * the current chapter is 12; every other case gets the visitor text.
     */
    private static boolean arrive(ServerPlayer player, ServerLevel level, boolean preview) {
        clearNaturalHostiles(level);
        if (!WelveniaChapterTravel.arrive(
                player, level, WelveniaStillmereLayout.ENTRY, 0.0F)) {
            return false;
        }
        WelveniaChapterProgress progress = WelveniaChapters.load(player);
        WelveniaChapters.tell(player, progress.completed("c11_departure")
                && !progress.finished()
                && progress.chapterNumber() == 12
                ? "CHAPTER XII · 고통이 사라진 마을 · 치료사 마렌을 만나자."
                : "고요의 마을 탐방 · H 마을 이동 / 입구 귀환석으로 복귀");
        WelveniaChapters.journal(player);

        return true;
    }

    /**
     * Only monsters from the vanilla namespace with a natural spawn reason inside the village box
     * (x -79..79, z -12..262) are removed. Chapter encounter entities and necromancer soldiers are
     * excluded. Matches are collected first and discarded afterwards, so entities are not removed
     * while the entity list is being iterated.
     */
    private static void clearNaturalHostiles(ServerLevel level) {
        List<Entity> remove = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Monster monster
                    && BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace()
                            .equals("minecraft")
                    && !entity.getPersistentData().contains("WelveniaChapterEncounter")
                    && !WelveniaSkills.isNecromancerSoldier(monster)
                    && monster.getSpawnType() != null
                    && WelveniaTownSpawnPolicy.natural(monster.getSpawnType().name())
                    && entity.getX() >= -79 && entity.getX() <= 79
                    && entity.getZ() >= -12 && entity.getZ() <= 262) {
                remove.add(entity);
            }
        }
        remove.forEach(Entity::discard);
    }

    /**
     * Unforces every recorded chunk and then empties the set, marking it dirty only if there was
     * something to clear.
     */
    private static void release(ServerLevel level) {
        Leases leases = level.getDataStorage().computeIfAbsent(Leases.TYPE);
        for (long stored : leases.chunks) {
            level.setChunkForced((int) stored, (int) (stored >> 32), false);
        }
        if (!leases.chunks.isEmpty()) {
            leases.chunks.clear();
            leases.setDirty();
        }
    }

    /**
     * Sets `PERSISTENT` wherever the block has that property, such as leaves, so placed foliage is
     * not removed by leaf decay.
     */
    static BlockState state(WelveniaVillageLayout.Placement item) {
        BlockState state = WelveniaVillageWorld.connectedState(item, LayoutData.LAYOUT.tiles());
        return state.hasProperty(BlockStateProperties.PERSISTENT)
                ? state.setValue(BlockStateProperties.PERSISTENT, true) : state;
    }

    /**
     * Returns true when a marker for this target already exists at the anchor or was just added.
     * Returns false for an unknown target, unloaded entities, a failed create or a blocked spawn
     * spot, so the build loop stops on this step and retries it next tick. NPC targets become
     * named role-4 villagers; other targets become a `Marker` at the block centre.
     */
    private static boolean marker(ServerLevel level, WelveniaVillageLayout.StoryPoint point) {
        WelveniaChapterCatalog.Target target = WelveniaChapterCatalog.TARGET_BY_ID.get(point.target());
        BlockPos pos = WelveniaVillageWorld.pos(point.anchor());
        if (target == null) {
            return false;
        }
        if (!level.areEntitiesLoaded(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4))) {
            return false;
        }
        if (!WelveniaAuthoredActors.matching(level, pos, "WelveniaChapterTarget", point.target()).isEmpty()) {
            return true;
        }
        Entity entity;
        if (WelveniaStillmereLayout.NPC_TARGETS.contains(point.target())) {
            WelveniaVillageNpcEntity npc = Welvenia.VILLAGE_NPC_ENTITY.get()
                    .create(level, EntitySpawnReason.COMMAND);
            if (npc == null) {
                return false;
            }
            npc.role(4);
            npc.setNoGravity(true);
            npc.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            npc.setYRot(0);
            npc.yBodyRot = 0;
            if (!level.noCollision(npc)) {
                return false;
            }
            npc.setCustomName(WelveniaText.component(target.label()));
            npc.setCustomNameVisible(true);
            entity = npc;
        } else {
            entity = new Marker(EntityTypes.MARKER, level);
            entity.setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        }
        CompoundTag data = entity.getPersistentData();
        data.putString("WelveniaChapterTarget", point.target());
        data.putString("ChapterKind", target.kind());
        data.putInt("ChapterX", pos.getX());
        data.putInt("ChapterY", pos.getY());
        data.putInt("ChapterZ", pos.getZ());
        return WelveniaAuthoredActors.add(level, entity);
    }

    /**
     * Works like `marker` for residents: existing ones are found by their `CITIZEN` id, and false
     * means retry later. AI stays off until the restored flag is set.
     */
    private static boolean citizen(ServerLevel level, WelveniaStillmereLayout.Citizen item) {
        BlockPos pos = WelveniaVillageWorld.pos(item.pos());
        if (!level.areEntitiesLoaded(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4))) {
            return false;
        }
        if (!WelveniaAuthoredActors.matching(level, pos, CITIZEN, item.id()).isEmpty()) {
            return true;
        }
        WelveniaVillageNpcEntity npc = Welvenia.VILLAGE_NPC_ENTITY.get()
                .create(level, EntitySpawnReason.COMMAND);
        if (npc == null) {
            return false;
        }
        npc.role(item.role());
        npc.setNoAi(!restored(level));
        npc.setNoGravity(true);
        npc.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        npc.setYRot(0);
        npc.yBodyRot = 0;
        if (!level.noCollision(npc)) {
            return false;
        }
        npc.setCustomName(WelveniaText.component(item.name()));
        npc.setCustomNameVisible(true);
        npc.getPersistentData().putString(CITIZEN, item.id());
        return WelveniaAuthoredActors.add(level, npc);
    }

    /**
     * Runs after every server tick while a Job exists.
     */
    @SubscribeEvent
    public static void build(ServerTickEvent.Post event) {
        Job job = JOBS.get(event.getServer());
        if (job == null) {
            return;
        }
        ServerLevel level = job.level;
        BuildData data = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        if (!data.valid()) {
            release(level);
            JOBS.remove(event.getServer());
            return;
        }
        // Forcing one chunk per tick spreads the loading cost over ticks. Only chunks whose forced
        // state this call actually changed are recorded, so `release` does not unforce chunks that
        // were forced some other way. `getChunk` loads the chunk now, before any block is placed
        // in it.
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
        // Each tick gets about 6 ms and at most 1536 steps; with old = 1000 the loop stops by
        // cursor 2536 or TOTAL. The clock is read only after every 64 completed steps. A `break`
        // leaves the cursor on the failing item, so that item is retried on the next tick.
        long deadline = System.nanoTime() + 6_000_000L;
        int old = data.cursor;
        int end = Math.min(LayoutData.TOTAL, old + 1536);
        while (data.cursor < end) {
            // Check the time budget every 64 steps.
            if (data.cursor > old && (data.cursor - old) % 64 == 0
                    && System.nanoTime() > deadline) {
                break;
            }
            if (data.cursor < LayoutData.BLOCKS.size()) {
                WelveniaVillageLayout.Placement item = LayoutData.BLOCKS.get(data.cursor);
                BlockPos pos = WelveniaVillageWorld.pos(item.pos());
                BlockState state = state(item);
                // Blocks that already match are skipped, so a resumed build does not rewrite them.
                // Flag 2 sends the change to clients without neighbour block updates.
                if (!level.getBlockState(pos).equals(state) && !level.setBlock(pos, state, 2)) {
                    break;
                }
            } else {
                // Index into points and then citizens. For example, with 10000 blocks and 5
                // points, cursor 10003 is point 3 and cursor 10007 is citizen 2.
                int object = data.cursor - LayoutData.BLOCKS.size();
                boolean ok = object < WelveniaStillmereLayout.POINTS.size()
                        ? marker(level, WelveniaStillmereLayout.POINTS.get(object))
                        : citizen(level, WelveniaStillmereLayout.CITIZENS.get(
                                object - WelveniaStillmereLayout.POINTS.size()));
                if (!ok) {
                    break;
                }
            }
            data.cursor++;
        }
        if (data.cursor != old) {
            data.setDirty();
        }
        // Queued players who have logged out, died or changed dimension since queuing are removed,
        // so the finished build does not pull them in.
        job.waiting.entrySet().removeIf(entry -> {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            return player == null || !player.isAlive()
                    || !player.level().dimension().equals(entry.getValue().from());
        });
        // Once every step is done, natural hostiles are cleared and queued players are moved in.
        // Chunk leases are then released and the Job is dropped, so later ticks return straight
        // away.
        if (data.ready()) {
            clearNaturalHostiles(level);
            for (var entry : job.waiting.entrySet()) {
                ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
                if (player != null) {
                    arrive(player, level, entry.getValue().preview());
                }
            }
            release(level);
            JOBS.remove(event.getServer());
        }
    }

    /**
     * True everywhere outside the village dimension; inside it, true only once the build is
     * complete.
     */
    static boolean interactionReady(ServerPlayer player) {
        return !isStillmere(player.level()) || finished(player.level());
    }

    /**
     * Runs once every 20 ticks for players in the village dimension. If the build is not finished,
     * it only makes sure a Job exists, which covers a player already standing there after a
     * restart. Otherwise it respawns missing markers and citizens within 40 blocks (`distSqr`
     * under 1600), matches resident AI to the restored flag and draws a particle beacon over the
     * current non-boss chapter 12 target.
     */
    @SubscribeEvent
    public static void player(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !isStillmere(player.level()) || player.tickCount % 20 != 0) {
            return;
        }
        ServerLevel level = player.level();
        if (!finished(level)) {
            prepare(level.getServer());
            return;
        }
        for (WelveniaVillageLayout.StoryPoint point : WelveniaStillmereLayout.POINTS) {
            if (player.blockPosition().distSqr(WelveniaVillageWorld.pos(point.anchor())) < 1600) {
                marker(level, point);
            }
        }
        for (WelveniaStillmereLayout.Citizen item : WelveniaStillmereLayout.CITIZENS) {
            if (player.blockPosition().distSqr(WelveniaVillageWorld.pos(item.pos())) < 1600) {
                citizen(level, item);
            }
        }
        WelveniaChapterProgress progress = WelveniaChapters.load(player);
        WelveniaChapterCatalog.Step step = progress.current();
        for (WelveniaStillmereLayout.Citizen item : WelveniaStillmereLayout.CITIZENS) {
            for (Entity candidate : WelveniaAuthoredActors.matching(level, WelveniaVillageWorld.pos(item.pos()), CITIZEN, item.id())) {
                if (candidate instanceof WelveniaVillageNpcEntity npc) {
                    npc.setNoAi(!restored(level));
                }
            }
        }
        if (step != null && step.chapter() == 12 && player.isAlive() && !player.isSpectator()) {
            WelveniaVillageLayout.StoryPoint point = WelveniaStillmereLayout.point(step.target());
            if (point != null && step.kind() != WelveniaChapterCatalog.Kind.BOSS) {
                WelveniaVillageLayout.Pos anchor = point.anchor();
                level.sendParticles(player, ParticleTypes.END_ROD, true, true,
                        anchor.x() + 0.5, anchor.y() + 2.10, anchor.z() + 0.5,
                        2, 0.12, 0.12, 0.12, 0.005);
            }
        }
        // Any condition that means the player is not fighting a chapter 12 boss in its arena
        // clears the remembered attempt. The next arena entry then counts as new.
        if (step == null || step.chapter() != 12 || step.kind() != WelveniaChapterCatalog.Kind.BOSS
                || !player.isAlive() || player.isSpectator()
                || !WelveniaStillmereLayout.arena(WelveniaChapterCatalog.bossFor(step),
                player.getX(), player.getY(), player.getZ())
                || progress.paused()) {
            ATTEMPTS.remove(player);
            return;
        }
        // The journal opens only on the first tick for a new boss step id, and not when it is
        // already open or the retry record shows a failure for that step.
        if (!step.id().equals(ATTEMPTS.get(player))) {
            ATTEMPTS.put(player, step.id());
            if (!progress.opened() && !WelveniaBossRetry.failed(player, step.id())) {
                WelveniaChapters.journal(player);
            }
        }
    }

    /**
     * The return stone (within 2 blocks) works even while the village is still building. The
     * journal spot at 5, 64, 168 works only after the build is complete. Both cancel the normal
     * block use and report success.
     */
    @SubscribeEvent
    public static void interact(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)
                || !isStillmere(player.level())) {
            return;
        }
        if (event.getPos().closerThan(WelveniaVillageWorld.pos(WelveniaStillmereLayout.RETURN_STONE), 2)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            WelveniaChapterReturn.leave(player);
            return;
        }
        if (!finished(player.level())) {
            return;
        }
        if (event.getPos().closerThan(new BlockPos(5, 64, 168), 2)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            WelveniaChapters.journal(player);
        }
    }

    /**
     * Only entities carrying a non-empty `CITIZEN` id are handled. The id is matched against the
     * layout, and the player hears the resident's freed line once the restored flag is set, or
     * their normal line before that.
     */
    @SubscribeEvent
    public static void residentInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)
                || !isStillmere(player.level())) {
            return;
        }
        String id = event.getTarget().getPersistentData().getStringOr(CITIZEN, "");
        if (id.isEmpty()) {
            return;
        }
        for (WelveniaStillmereLayout.Citizen item : WelveniaStillmereLayout.CITIZENS) {
            if (item.id().equals(id)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                WelveniaChapters.tell(player, item.name() + " · "
                        + (restored(player.level()) ? item.freed() : item.line()));
                break;
            }
        }
    }

    /**
     * Chunks left forced by a build that never finished are unforced on startup; a new Job forces
     * them again when needed.
     */
    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        ServerLevel level = event.getServer().getLevel(DIMENSION);
        if (level != null) {
            release(level);
        }
    }

    /**
     * Releases leases and drops the Job on shutdown, so neither forced chunks nor a reference to
     * this server remains.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppingEvent event) {
        ServerLevel level = event.getServer().getLevel(DIMENSION);
        if (level != null) {
            release(level);
        }
        JOBS.remove(event.getServer());
    }

    private WelveniaStillmereWorld() {
    }
}
