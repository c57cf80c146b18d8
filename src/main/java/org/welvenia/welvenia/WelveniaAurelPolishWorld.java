/*
 * Finishes the Aurel village in its dimension by comparing each detail placement with the live
 * block, spread over server ticks. prepare registers a Job only while the saved cursor has not
 * reached the end of the placement list; tick first force-loads one placement chunk per tick, then
 * applies placements under a per-tick budget. The saved Data cursor keeps progress across
 * restarts, and the saved Leases set records which chunks this code forced so that release can
 * unforce them at completion, server start and server stop.
 */
package org.welvenia.welvenia;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaAurelPolishWorld {
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("welvenia", path);
    }

    /**
     * Derived once on first use: BLOCKS fixes the order the cursor walks, BASE is the plain layout
     * and ALL the completed tile map used to work out connected states.
     */
    private static final class Layout {
        static final List<WelveniaVillageLayout.Placement> BLOCKS = WelveniaAurelDetails.placements();
        static final Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> BASE =
                WelveniaAurelLayout.create().tiles();
        static final Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> ALL =
                WelveniaAurelDetails.completeTiles();
        /**
         * Block coordinates shift right by 4 to give chunk coordinates, so x 37 falls in chunk 2;
         * distinct keeps one entry per chunk.
         */
        static final List<ChunkPos> CHUNKS = BLOCKS.stream()
                .map(placement -> new ChunkPos(placement.pos().x() >> 4, placement.pos().z() >> 4))
                .distinct()
                .toList();
    }

    /**
     * The saved cursor is the index of the next placement in Layout.BLOCKS to examine.
     */
    static final class Data extends SavedData {
        static final SavedDataType<Data> TYPE = new SavedDataType<>(
                id("aurel_finish_v217"), Data::new, Codec.INT.xmap(Data::new, data -> data.cursor));
        int cursor;
        Data() {}
        Data(int cursor) { this.cursor = cursor; }
        boolean ready() { return cursor == Layout.BLOCKS.size(); }
    }

    /**
     * Chunk keys are saved so forced chunks can be unforced even after a restart.
     */
    private static final class Leases extends SavedData {
        static final SavedDataType<Leases> TYPE = new SavedDataType<>(
                id("aurel_finish_leases_v217"), Leases::new,
                Codec.LONG.listOf().xmap(Leases::new, leases -> new ArrayList<>(leases.chunks)));
        final Set<Long> chunks = new LinkedHashSet<>();
        Leases() {}
        Leases(List<Long> chunks) { this.chunks.addAll(chunks); }
    }

    /**
     * Held only in memory, so chunk is an index into Layout.CHUNKS that starts again at 0 whenever
     * a new Job is made.
     */
    private static final class Job {
        final ServerLevel level;
        int chunk;
        Job(ServerLevel level) { this.level = level; }
    }

    /**
     * Weak keys let a discarded server's Job be collected.
     */
    private static final Map<MinecraftServer, Job> JOBS = new WeakHashMap<>();

    private WelveniaAurelPolishWorld() {}

    public static boolean finished(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(Data.TYPE).ready();
    }

    static void prepare(MinecraftServer server) {
        var level = server.getLevel(WelveniaAurelWorld.DIMENSION);
        // computeIfAbsent keeps an existing Job, so repeated calls do not restart chunk loading.
        if (level != null && !finished(level)) JOBS.computeIfAbsent(server, ignored -> new Job(level));
    }

    static String status(ServerLevel level) {
        var data = level.getDataStorage().computeIfAbsent(Data.TYPE);
        // The long multiply avoids int overflow; for example cursor 384 of 1536 gives 25.
        int progress = Math.clamp(data.cursor * 100L / Layout.BLOCKS.size(), 0, 100);
        return "아우렐 마을 마감 · " + progress + "%";
    }

    private static void release(ServerLevel level) {
        var leases = level.getDataStorage().computeIfAbsent(Leases.TYPE);
        // Packed chunk key: low 32 bits are x, high 32 bits are z.
        for (long key : leases.chunks) {
            level.setChunkForced((int)key, (int)(key >> 32), false);
        }
        // Marks the data dirty only when something was removed, so an empty set causes no save.
        if (!leases.chunks.isEmpty()) {
            leases.chunks.clear();
            leases.setDirty();
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        var job = JOBS.get(event.getServer());
        if (job == null) return;
        var level = job.level;
        var data = level.getDataStorage().computeIfAbsent(Data.TYPE);
        // A cursor outside 0..size cannot index BLOCKS, so the job stops and its chunks are
        // unforced.
        if (data.cursor < 0 || data.cursor > Layout.BLOCKS.size()) {
            release(level);
            JOBS.remove(event.getServer());
            return;
        }
        if (job.chunk < Layout.CHUNKS.size()) {
            var chunk = Layout.CHUNKS.get(job.chunk++);
            // Only chunks whose forced state this call changed are leased, so chunks forced by
            // other code are not unforced later.
            if (level.setChunkForced(chunk.x(), chunk.z(), true)) {
                var leases = level.getDataStorage().computeIfAbsent(Leases.TYPE);
                leases.chunks.add(ChunkPos.pack(chunk.x(), chunk.z()));
                leases.setDirty();
            }
            // Loading the chunk here, with return ending the tick, spreads chunk loading at one
            // chunk per tick before any block is placed.
            level.getChunk(chunk.x(), chunk.z());
            return;
        }
        long deadline = System.nanoTime() + 4_000_000L;
        // With first 100 and 1536 placements, limit is 868; the deadline is checked only when
        // cursor-first is 32, 64 and so on, so at least one placement always runs.
        int first = data.cursor, limit = Math.min(Layout.BLOCKS.size(), first + 768);
        // At most 768 placements per tick; the 4 ms budget is checked every 32 placements.
        while (data.cursor < limit && (data.cursor <= first
                || ((data.cursor - first) % 32) != 0 || System.nanoTime() <= deadline)) {
            var placement = Layout.BLOCKS.get(data.cursor);
            var pos = WelveniaVillageWorld.pos(placement.pos());
            var current = level.getBlockState(pos);
            var target = WelveniaVillageWorld.connectedState(placement, Layout.ALL);
            var base = Layout.BASE.get(placement.pos());
            // A placement applies only where the world still shows the base layout state, or air
            // where the base has no tile, so blocks changed by players are left alone.
            boolean expected = base == null ? current.isAir()
                    : current.equals(WelveniaVillageWorld.connectedState(new WelveniaVillageLayout.Placement(
                    placement.pos(), base), Layout.BASE));
            // Blocks inside a player's box are skipped, and the cursor still advances, so they are
            // never retried.
            if (expected && !current.equals(target)
                    && level.getEntitiesOfClass(ServerPlayer.class, new AABB(pos)).isEmpty()) {
                level.setBlock(pos, target, Block.UPDATE_CLIENTS);
            }
            data.cursor++;
        }
        if (data.cursor != first) data.setDirty();
        // On completion the forced chunks are unforced and the Job dropped, and prepare will not
        // create another.
        if (data.ready()) {
            release(level);
            JOBS.remove(event.getServer());
        }
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        var level = event.getServer().getLevel(WelveniaAurelWorld.DIMENSION);
        if (level != null) release(level);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppingEvent event) {
        var level = event.getServer().getLevel(WelveniaAurelWorld.DIMENSION);
        if (level != null) release(level);
        JOBS.remove(event.getServer());
    }
}
