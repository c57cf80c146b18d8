/*
 * Builds the Varhen dimension's content a little at a time over server ticks, then moves players
 * into it and handles what they do there. A call to enter, or a player tick inside the dimension,
 * reaches prepare, which registers one Job per server. The server tick handler first force-loads
 * the layout's chunks, one per tick, and records each chunk it newly forced in persisted Leases.
 * It then moves a persisted cursor through block placements, story markers and citizens. Once the
 * cursor reaches the total, waiting players arrive and the leased chunks are released.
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
import net.minecraft.world.level.block.Block;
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
public final class WelveniaVarhenWorld {
    /**
     * Holder class, so the layout is only built the first time any of these fields is read. The
     * build cursor walks one combined index: first BLOCKS, then POINTS, then CITIZENS, and TOTAL
     * is the sum of the three sizes.
     */
    private static final class LayoutData {
        static final WelveniaVarhenLayout LAYOUT = WelveniaVarhenLayout.create();
        static final List<WelveniaVillageLayout.Placement> BLOCKS = LAYOUT.placements();
        /**
         * Block x and z are shifted right by 4 to give chunk coordinates. For example, x = 37
         * gives chunk 2. distinct() keeps one entry per chunk, so each chunk is force-loaded only
         * once.
         */
        static final List<ChunkPos> CHUNKS = BLOCKS.stream().map(placement -> new ChunkPos(
                placement.pos().x() >> 4,
                placement.pos().z() >> 4
        )).distinct().toList();
        static final int TOTAL = BLOCKS.size() + WelveniaVarhenLayout.POINTS.size() + WelveniaVarhenLayout.CITIZENS.size();
    }

    /**
     * Persisted build progress: a single int index into the combined BLOCKS/POINTS/CITIZENS
     * sequence. The codec saves only that int.
     */
    static final class BuildData extends SavedData {
        static final SavedDataType<BuildData> TYPE = new SavedDataType<>(
                id("varhen_build_v231"),
                BuildData::new,
                Codec.INT.xmap(BuildData::new, data -> data.cursor)
        );
        BuildData() {}
        BuildData(int cursor) { this.cursor = cursor; }
        /**
         * A saved cursor outside 0..TOTAL makes prepare refuse to build and makes build drop its
         * job, so the stored value is left untouched.
         */
        boolean valid() { return cursor >= 0 && cursor <= LayoutData.TOTAL; }
        boolean ready() { return cursor == LayoutData.TOTAL; }
        int cursor;
    }

    /**
     * Persisted set of packed chunk keys that build force-loaded. Because the set is saved,
     * release can unforce those chunks even after a restart.
     */
    static final class Leases extends SavedData {
        static final SavedDataType<Leases> TYPE = new SavedDataType<>(
                id("varhen_leases_v1"),
                Leases::new,
                Codec.LONG.listOf().xmap(Leases::new, leases -> new ArrayList<>(leases.chunks))
        );
        Leases() {}
        Leases(List<Long> values) { chunks.addAll(values); }
        final Set<Long> chunks = new LinkedHashSet<>();
    }

    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION, id("varhen"));

    /**
     * Origin dimension of a waiting player and whether the trip is a preview. build drops the
     * player if they have left that dimension before the build is ready.
     */
    private record Pending(ResourceKey<Level> from, boolean preview) {}

    /**
     * Transient per-server build state. chunk indexes LayoutData.CHUNKS and is not saved, so after
     * a restart every chunk is forced again from index 0.
     */
    private static final class Job {
        final ServerLevel level;
        final Map<UUID, Pending> waiting = new LinkedHashMap<>();
        int chunk;
        Job(ServerLevel level) { this.level = level; }
    }

    static final String CITIZEN = "WelveniaVarhenCitizen";
    /**
     * Weak keys let an entry go away together with its server or player object. ATTEMPTS holds the
     * step id whose boss encounter was last started for that player.
     */
    private static final Map<MinecraftServer, Job> JOBS = new WeakHashMap<>();
    private static final Map<ServerPlayer, String> ATTEMPTS = new WeakHashMap<>();

    private WelveniaVarhenWorld() {}

    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("welvenia", path); }
    public static boolean isVarhen(Level level) { return level.dimension().equals(DIMENSION); }
    public static boolean finished(ServerLevel level) { return level.getDataStorage().computeIfAbsent(BuildData.TYPE).ready(); }

    /**
     * Returns 0 when the dimension is missing or the saved cursor is invalid, otherwise 1. It
     * creates a Job only while the build is unfinished, and computeIfAbsent stops a second Job for
     * the same server.
     */
    public static int prepare(MinecraftServer server) {
        ServerLevel level = server.getLevel(DIMENSION);
        if (level == null) return 0;
        BuildData data = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        if (!data.valid()) return 0;
        if (!data.ready()) JOBS.computeIfAbsent(server, ignored -> new Job(level));
        return 1;
    }

    public static String status(MinecraftServer server) {
        ServerLevel level = server.getLevel(DIMENSION);
        if (level == null) return "11장 차원이 없어. 최신 버전 적용 후 서버를 재시작해줘.";
        BuildData data = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        if (!data.valid()) return "바르헨 생성 기록을 보존 중이야.";
        // The ready check comes before the division, so a TOTAL of 0 never reaches it.
        if (data.ready()) return "잿불 성채 바르헨 준비 완료";
        // The long multiply avoids int overflow. For example, cursor 500 of TOTAL 2000 gives 50000
        // / 2000 = 25%.
        return "잿불 성채 바르헨 준비 · " + (data.cursor * 100L / LayoutData.TOTAL) + "%";
    }

    public static int enter(ServerPlayer player) {
        return enter(player, false);
    }

    static int preview(ServerPlayer player) {
        return enter(player, true);
    }

    private static int enter(ServerPlayer player, boolean preview) {
        WelveniaChapterProgress progress = WelveniaChapters.load(player);
        if (!WelveniaChapters.ready(player, progress)) return 0;
        // A preview skips the chapter-10 requirement but still needs WelveniaChapters.ready.
        if (!preview && !progress.completed("c10_departure")) {
            WelveniaChapters.tell(player, "세르네에서 마지막 기록을 확인하고 10장을 마치면 바르헨으로 갈 수 있어.");
            return 0;
        }
        MinecraftServer server = player.level().getServer();
        if (prepare(server) == 0) {
            WelveniaChapters.tell(player, status(server));
            return 0;
        }
        ServerLevel level = server.getLevel(DIMENSION);
        if (finished(level)) return arrive(player, level, preview) ? 1 : 0;
        // prepare returned 1 and the build is not finished, so it registered a Job for this
        // server, and get cannot return null here. A repeat request from the same player replaces
        // the earlier Pending entry.
        JOBS.get(server).waiting.put(player.getUUID(), new Pending(player.level().dimension(), preview));
        WelveniaChapters.tell(player, status(server) + " · 준비되면 성채 남문으로 이동해.");
        return 1;
    }

    /**
     * Returns false if travel to the entry point fails, in which case no message or journal update
     * is sent. The text depends on whether chapter 11 is the player's active, unfinished chapter.
     */
    private static boolean arrive(ServerPlayer player, ServerLevel level, boolean preview) {
        if (!WelveniaChapterTravel.arrive(player, level, WelveniaVarhenLayout.ENTRY, 0F)) return false;
        WelveniaChapterProgress progress = WelveniaChapters.load(player);
        boolean active = progress.completed("c10_departure") && !progress.finished()
                && progress.chapterNumber() == 11;
        WelveniaChapters.tell(player, active
                ? "CHAPTER XI · 꺼지지 않는 분노 · 성채의 수비대장을 만나자."
                : "잿불 성채 바르헨 탐방 · H 마을 이동 / 입구 귀환석으로 복귀");
        WelveniaChapters.journal(player);
        return true;
    }

    private static void release(ServerLevel level) {
        Leases leases = level.getDataStorage().computeIfAbsent(Leases.TYPE);
        // Packed chunk keys hold x in the low and z in the high 32 bits.
        for (long packed : leases.chunks) level.setChunkForced((int) packed, (int) (packed >> 32), false);
        // The data is marked dirty only when something was actually released, so an empty lease
        // set causes no save.
        if (!leases.chunks.isEmpty()) { leases.chunks.clear(); leases.setDirty(); }
    }

    static BlockState state(WelveniaVillageLayout.Placement placement) {
        BlockState state = WelveniaVillageWorld.connectedState(placement, LayoutData.LAYOUT.tiles());
        // Sets PERSISTENT wherever the block has that property (leaves use it), so placed leaves
        // do not decay.
        if (state.hasProperty(BlockStateProperties.PERSISTENT)) state = state.setValue(BlockStateProperties.PERSISTENT, true);
        return state;
    }

    /**
     * Returns true when the actor for this story point already exists or was just added. It
     * returns false on an unknown target, unloaded entities, a failed create, a blocked spot or a
     * failed add; build then stops and retries the same cursor on a later tick.
     */
    private static boolean marker(ServerLevel level, WelveniaVillageLayout.StoryPoint point) {
        WelveniaChapterCatalog.Target target = WelveniaChapterCatalog.TARGET_BY_ID.get(point.target());
        BlockPos pos = WelveniaVillageWorld.pos(point.anchor());
        if (target == null) return false;
        if (!level.areEntitiesLoaded(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4))) return false;
        // Checking first for an existing tagged actor means repeat calls from build or the player
        // tick never create duplicates.
        if (!WelveniaAuthoredActors.matching(level, pos, "WelveniaChapterTarget", point.target()).isEmpty()) return true;
        WelveniaVillageNpcEntity npc = null;
        Entity entity;
        if (WelveniaVarhenLayout.NPC_TARGETS.contains(point.target())) {
            npc = Welvenia.VILLAGE_NPC_ENTITY.get().create(level, EntitySpawnReason.COMMAND);
            if (npc == null) return false;
            // Target ids not listed in the switch get role 8.
            npc.role(switch (point.target()) {
                case "varhen_captain" -> 10;
                case "varhen_healer" -> 4;
                case "varhen_forge" -> 2;
                default -> 8;
            });
            npc.setNoGravity(true);
            npc.setPos(pos.getX() + .5D, pos.getY(), pos.getZ() + .5D);
            npc.setYRot(0F);
            npc.yBodyRot = 0F;
            if (!level.noCollision(npc)) return false;
            npc.setCustomName(WelveniaText.component(target.label()));
            npc.setCustomNameVisible(true);
            entity = npc;
        } else {
            Marker marker = new Marker(EntityTypes.MARKER, level);
            marker.setPos(pos.getX() + .5D, pos.getY() + .5D, pos.getZ() + .5D); entity = marker;
        }
        // These persistent tags are what matching looks up later. They also store the target's
        // kind and anchor coordinates on the entity.
        CompoundTag tag = entity.getPersistentData(); tag.putString("WelveniaChapterTarget", point.target());
        tag.putString("ChapterKind", target.kind());
        tag.putInt("ChapterX", pos.getX()); tag.putInt("ChapterY", pos.getY()); tag.putInt("ChapterZ", pos.getZ());
        return WelveniaAuthoredActors.add(level, entity);
    }

    /**
     * Follows the same rules as marker, tagging the NPC with the citizen id under CITIZEN so that
     * matching and residentInteract can find it.
     */
    private static boolean citizen(ServerLevel level, WelveniaVarhenLayout.Citizen citizen) {
        BlockPos pos = WelveniaVillageWorld.pos(citizen.pos());
        if (!level.areEntitiesLoaded(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4))) return false;
        if (!WelveniaAuthoredActors.matching(level, pos, CITIZEN, citizen.id()).isEmpty()) return true;
        var npc = Welvenia.VILLAGE_NPC_ENTITY.get().create(level, EntitySpawnReason.COMMAND);
        if (npc == null) return false;
        npc.role(citizen.role());
        npc.setNoGravity(true);
        npc.setPos(pos.getX() + .5D, pos.getY(), pos.getZ() + .5D);
        npc.setYRot(0F); npc.yBodyRot = 0F;
        if (!level.noCollision(npc)) return false;
        npc.setCustomName(WelveniaText.component(citizen.name()));
        npc.setCustomNameVisible(true);
        npc.getPersistentData().putString(CITIZEN, citizen.id());
        return WelveniaAuthoredActors.add(level, npc);
    }

    /**
     * Runs once per server tick while a Job exists. The order is chunk loading, then the cursor
     * work, then handling of waiting players.
     */
    @SubscribeEvent public static void build(ServerTickEvent.Post event) {
        Job job = JOBS.get(event.getServer()); if (job == null) return;
        ServerLevel level = job.level; BuildData data = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        // An invalid cursor ends the job: the chunks are released and nothing is built.
        if (!data.valid()) { release(level); JOBS.remove(event.getServer()); return; }
        if (job.chunk < LayoutData.CHUNKS.size()) {
            ChunkPos chunk = LayoutData.CHUNKS.get(job.chunk++);
            // setChunkForced returns true only when it changed the chunk's state. So only chunks
            // this code forced are leased, and chunks already forced elsewhere are never unforced
            // by release.
            if (level.setChunkForced(chunk.x(), chunk.z(), true)) {
                Leases leases = level.getDataStorage().computeIfAbsent(Leases.TYPE);
                leases.chunks.add(ChunkPos.pack(chunk.x(), chunk.z()));
                leases.setDirty();
            }
            // The chunk is loaded now, and the tick returns, so at most one chunk is handled per
            // tick.
            level.getChunk(chunk.x(), chunk.z()); return;
        }
        long deadline = System.nanoTime() + 6_000_000L; int start = data.cursor;
        int max = Math.min(LayoutData.TOTAL, start + 1536);
        // At most 1536 entries per tick; the time budget is checked every 64 entries.
        while (data.cursor < max && (data.cursor <= start || ((data.cursor - start) % 64 != 0 || System.nanoTime() <= deadline))) {
            if (data.cursor < LayoutData.BLOCKS.size()) {
                WelveniaVillageLayout.Placement placement = LayoutData.BLOCKS.get(data.cursor);
                BlockPos pos = WelveniaVillageWorld.pos(placement.pos()); BlockState state = state(placement);
                // Blocks that already match are skipped. A failed setBlock stops the loop without
                // advancing, so that placement is retried next tick.
                if (!level.getBlockState(pos).equals(state) && !level.setBlock(pos, state, Block.UPDATE_CLIENTS)) break;
            } else if (data.cursor - LayoutData.BLOCKS.size() < WelveniaVarhenLayout.POINTS.size()) {
                if (!marker(level, WelveniaVarhenLayout.POINTS.get(data.cursor - LayoutData.BLOCKS.size()))) break;
            } else if (!citizen(level, WelveniaVarhenLayout.CITIZENS.get(data.cursor - LayoutData.BLOCKS.size() - WelveniaVarhenLayout.POINTS.size()))) break;
            data.cursor++;
        }
        if (data.cursor != start) data.setDirty();
        // Drops waiting players who are offline, dead, or no longer in the dimension they asked
        // from.
        job.waiting.entrySet().removeIf(entry -> {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            return player == null || !player.isAlive() || !player.level().dimension().equals(entry.getValue().from());
        });
        if (data.ready()) {
            for (var entry : job.waiting.entrySet()) {
                ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
                if (player != null) arrive(player, level, entry.getValue().preview());
            }
            // Chunks are released and the job is removed only after every remaining waiter has
            // been sent to arrive.
            release(level); JOBS.remove(event.getServer());
        }
    }

    /**
     * Outside Varhen this is always true; inside, it is true only once the build has finished.
     */
    static boolean interactionReady(ServerPlayer player) { return !isVarhen(player.level()) || finished(player.level()); }
    @SubscribeEvent public static void player(PlayerTickEvent.Post event) {
        // Runs once every 20 ticks, and only for server players standing in Varhen.
        if (!(event.getEntity() instanceof ServerPlayer player) || !isVarhen(player.level()) || player.tickCount % 20 != 0) return;
        ServerLevel level = player.level();
        // A player inside an unfinished Varhen (for example after a restart dropped the Job)
        // restarts the build through prepare.
        if (!finished(level)) { prepare(level.getServer()); return; }
        for (WelveniaVillageLayout.StoryPoint point : WelveniaVarhenLayout.POINTS) {
            // 1,600 is 40 squared, so missing markers and citizens are restored only within 40
            // blocks of the player.
            if (player.blockPosition().distSqr(WelveniaVillageWorld.pos(point.anchor())) < 1_600D) marker(level, point);
        }
        for (WelveniaVarhenLayout.Citizen current : WelveniaVarhenLayout.CITIZENS) {
            if (player.blockPosition().distSqr(WelveniaVillageWorld.pos(current.pos())) < 1_600D) citizen(level, current);
        }
        WelveniaChapterProgress progress = WelveniaChapters.load(player);
        WelveniaChapterCatalog.Step current = progress.current();
        if (current != null && current.chapter() == 11 && player.isAlive() && !player.isSpectator()) {
            WelveniaVillageLayout.StoryPoint point = WelveniaVarhenLayout.point(current.target());
            if (point != null && current.kind() != WelveniaChapterCatalog.Kind.BOSS) {
                WelveniaVillageLayout.Pos pos = point.anchor();
                // Passing the player sends the particles only to that player. Two END_ROD
                // particles appear 2.1 blocks above the current non-boss target's anchor.
                level.sendParticles(player, ParticleTypes.END_ROD, true, true, pos.x() + .5D, pos.y() + 2.1D, pos.z() + .5D,
                        2, .12D, .12D, .12D, .005D);
            }
        }
        if (current != null && current.chapter() == 11 && current.kind() == WelveniaChapterCatalog.Kind.BOSS
                && player.isAlive() && !player.isSpectator()
                && WelveniaVarhenLayout.arena(WelveniaChapterCatalog.bossFor(current), player.getX(), player.getY(), player.getZ())
                && !progress.paused()) {
            // The step id is recorded only when encounter returns more than 0, so a failed start
            // is retried a second later. Leaving the arena, pausing or changing step clears the
            // record, so returning starts the encounter again.
            if (!current.id().equals(ATTEMPTS.get(player)) && WelveniaChapters.encounter(player) > 0) ATTEMPTS.put(player, current.id());
        } else ATTEMPTS.remove(player);
    }

    @SubscribeEvent public static void interact(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player) || !isVarhen(player.level())) return;
        // closerThan with 2 matches clicks on blocks within 2 blocks of the return stone position.
        // Cancelling stops the normal block use and reports success.
        if (event.getPos().closerThan(WelveniaVillageWorld.pos(WelveniaVarhenLayout.RETURN_STONE), 2D)) {
            event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS); WelveniaChapterReturn.leave(player); return;
        }
        if (!finished(player.level())) return;
    }

    @SubscribeEvent public static void residentInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player) || !isVarhen(player.level())) return;
        // An entity without the CITIZEN tag gets the empty default and is ignored.
        String id = event.getTarget().getPersistentData().getStringOr(CITIZEN, "");
        if (id.isEmpty()) return;
        for (WelveniaVarhenLayout.Citizen current : WelveniaVarhenLayout.CITIZENS) {
            if (current.id().equals(id)) {
                event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS);
                // Once c11_boss is complete the citizen gives its freed line, before that its
                // normal line.
                WelveniaChapters.tell(player, current.name() + " · "
                        + (WelveniaChapters.load(player).completed("c11_boss") ? current.freed() : current.line()));
                return;
            }
        }
    }

    @SubscribeEvent public static void started(ServerStartedEvent event) {
        // Unforces any chunks still recorded from an earlier run, since a Job's chunk index always
        // starts from zero again.
        ServerLevel level = event.getServer().getLevel(DIMENSION); if (level != null) release(level);
    }
    @SubscribeEvent public static void stopped(ServerStoppingEvent event) {
        ServerLevel level = event.getServer().getLevel(DIMENSION); if (level != null) release(level);
        // The Job is dropped on stop. Build progress survives through the saved cursor.
        JOBS.remove(event.getServer());
    }
}
