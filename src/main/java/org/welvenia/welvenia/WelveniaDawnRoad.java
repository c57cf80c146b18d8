/*
 * Moves players between Stillmere's west gate and the Dawn Road dimension, and places the road's
 * precomputed blocks into that dimension a slice per server tick before anyone is let in. Entering
 * at the gate either travels at once, when the saved build cursor reads finished, or adds the
 * player to a per-server waiting set. The tick handler places tiles from the layout, saves its
 * cursor, drops waiting players who leave the gate or go offline, and sends the rest in once the
 * cursor reaches the end. A per-player tick check fires the gate and the road's two exits.
 */
package org.welvenia.welvenia;

import com.mojang.serialization.Codec;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Travel between Stillmere's west gate and the Dawn Road dimension, plus the incremental
 * construction of the road terrain before the first player is moved into it.
 */
@EventBusSubscriber(modid = "welvenia")
public final class WelveniaDawnRoad {
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION, id("dawn_road"));

    /**
     * Arrival spot on the road; its z of 8 lies outside the walking() return zone (z at most 2),
     * so a player who has just arrived is not sent straight back.
     */
    private static final WelveniaVillageLayout.Pos START = new WelveniaVillageLayout.Pos(0, 65, 8);
    /**
     * Landing point in Stillmere used by leave() when that world has finished building.
     */
    private static final WelveniaVillageLayout.Pos HOME = new WelveniaVillageLayout.Pos(0, 64, 0);

    /**
     * Persistent-data key recording that the player has already been shown the one-time gate hint.
     */
    private static final String SIGNPOST = "WelveniaDawnRoadRouteNoted";
    /**
     * Per-server construction queue: an entry, even with an empty set, makes construction() do
     * work on each tick, and the set holds players waiting at the gate to be sent in when building
     * ends. Weak keys let a discarded server object be collected.
     */
    private static final Map<MinecraftServer, Set<UUID>> JOBS = new WeakHashMap<>();

    /**
     * Holder class, so the layout is computed only when Plan is first touched from construction(),
     * under JVM class-initialisation rules, and is then reused.
     */
    private static final class Plan {
        static final List<WelveniaDawnRoadLayout.Tile> TILES = WelveniaDawnRoadLayout.create();
    }

    /**
     * Saved build progress for the road dimension: cursor is the index of the next tile to place,
     * and -1 means every tile is placed and the signs are written. Only the int is serialised, so
     * progress survives a restart.
     */
    private static final class Built extends SavedData {
        static final SavedDataType<Built> TYPE =
                new SavedDataType<>(id("dawn_road_build_v1"), Built::new, Codec.INT.xmap(Built::new, built -> built.cursor));
        int cursor;
        Built() { this(0); }
        Built(int cursor) { this.cursor = cursor; }
    }

    private static Built build(ServerLevel level) {
        // Creates a cursor of 0 the first time the level is asked.
        return level.getDataStorage().computeIfAbsent(Built.TYPE);
    }

    public static boolean isRoad(Level level) {
        return level != null && level.dimension().equals(DIMENSION);
    }

    public static boolean finished(ServerLevel level) {
        return isRoad(level) && build(level).cursor == -1;
    }

    /** Queues construction of the road terrain if it is not finished yet. */
    public static int prepare(MinecraftServer server) {
        ServerLevel level = server.getLevel(DIMENSION);
        if (level == null) return 0;
        // Only registers the job; returns 1 whether or not building was still needed.
        if (!finished(level)) JOBS.computeIfAbsent(server, ignored -> new HashSet<>());
        return 1;
    }

    public static boolean eligible(ServerPlayer player) {
        return WelveniaChapters.load(player).completed("c12_departure");
    }

    private static boolean gate(ServerPlayer player) {
        // Gate box: within 5.1 blocks of x 0.5, z from -16 to -9, and feet from y 63 to below 68.
        return WelveniaStillmereWorld.isStillmere(player.level())
                && Math.abs(player.getX() - 0.5) <= 5.1
                && player.getZ() <= -9.0 && player.getZ() >= -16.0
                && player.getY() >= 63.0 && player.getY() < 68.0;
    }

    private static void say(ServerPlayer player, String key) {
        player.sendSystemMessage(Component.translatable("road.welvenia.dawn." + key));
    }

    private static boolean arrive(ServerPlayer player, ServerLevel level) {
        // Repeats the entry checks because queued players are sent in later from construction();
        // the arrive message goes out only once travel succeeds.
        if (!gate(player) || !eligible(player) || !WelveniaChapterReturn.ready(player)
                || !WelveniaChapterTravel.arrive(player, level, START, 0.0F)) return false;
        say(player, "arrive");
        return true;
    }

    /** Server-authoritative hand-off from the west gate; waits for construction when the road is unfinished. */
    public static int enter(ServerPlayer player) {
        if (!gate(player) || !eligible(player) || !WelveniaChapterReturn.ready(player)) return 0;
        MinecraftServer server = player.level().getServer();
        ServerLevel level = server.getLevel(DIMENSION);
        if (level == null) return 0;
        // Already built: travel immediately; otherwise queue the player.
        if (finished(level)) return arrive(player, level) ? 1 : 0;
        prepare(server);
        // Set.add is false for a player already waiting, so the approach message appears once even
        // though walking() calls enter() every fifth tick while the player stays in the gate.
        if (JOBS.get(server).add(player.getUUID())) say(player, "approach");
        return 1;
    }

    public static int leave(ServerPlayer player) {
        if (!isRoad(player.level()) || !WelveniaChapterReturn.ready(player)) return 0;
        ServerLevel home = player.level().getServer().getLevel(WelveniaStillmereWorld.DIMENSION);
        // Without a finished Stillmere to land in, falls back to the generic chapter return.
        if (home != null && WelveniaStillmereWorld.finished(home)) {
            if (!WelveniaChapterTravel.arrive(player, home, HOME, 0.0F)) return 0;
            say(player, "back");
            return 1;
        }
        return WelveniaChapterReturn.leave(player);
    }

    @SubscribeEvent
    public static void walking(PlayerTickEvent.Post event) {
        // Works on every fifth tick only, and only for living, non-spectator server players.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 5 != 0
                || !player.isAlive() || player.isSpectator()) return;
        if (WelveniaStillmereWorld.isStillmere(player.level())) {
            // Ignores players away from the west gate area, and everyone before Stillmere is built
            // or the departure chapter is done.
            if (Math.abs(player.getX() - 0.5) > 12.0 || player.getZ() > 22.0 || player.getZ() < -20.0
                    || !WelveniaStillmereWorld.finished(player.level()) || !eligible(player)) return;
            if (!player.getPersistentData().getBooleanOr(SIGNPOST, false)) {
                player.getPersistentData().putBoolean(SIGNPOST, true);
                say(player, "hint");
            }
            if (gate(player)) enter(player);
        } else if (isRoad(player.level()) && finished(player.level())) {
            // Walking back to the road's start (z at most 2, |x| under 9) returns to Stillmere.
            if (player.getZ() <= 2.0 && Math.abs(player.getX()) < 9.0) {
                leave(player);
                return;
            }
            // At the far end, z 99 or more within 11 blocks of x 2, the chapter return fires only
            // once the Dawn story is complete.
            if (player.getZ() >= 99.0 && Math.abs(player.getX() - 2.0) < 11.0
                    && WelveniaDawnStory.completed(player) && WelveniaChapterReturn.ready(player)) {
                WelveniaChapterReturn.leave(player);
            }
        }
    }

    private static void sign(ServerLevel level, int x, int z, String variant) {
        // Does nothing unless a sign block entity stands at y 65 there, so it depends on the
        // layout placing signs at these positions.
        if (!(level.getBlockEntity(new BlockPos(x, 65, z)) instanceof SignBlockEntity sign)) return;
        SignText text = new SignText();
        // Three lines from keys ending in the variant and line index, for example sign.home0 to
        // sign.home2; the same text goes on front and back, and waxing stops players from editing
        // it.
        for (int line = 0; line < 3; line++)
            text = text.setMessage(line, Component.translatable("road.welvenia.dawn.sign." + variant + line));
        sign.setText(text, true);
        sign.setText(text, false);
        sign.setWaxed(true);
    }

    @SubscribeEvent
    public static void construction(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // No entry means no queued job, so most ticks end here.
        Set<UUID> pending = JOBS.get(server);
        if (pending == null) return;
        ServerLevel level = server.getLevel(DIMENSION);
        if (level == null) {
            JOBS.remove(server);
            return;
        }
        Built built = build(level);
        List<WelveniaDawnRoadLayout.Tile> tiles = Plan.TILES;
        if (built.cursor != -1) {
            // A cursor outside 0 to size that is not the finished -1 restarts from the first tile;
            // tiles that already match are skipped cheaply below.
            if (built.cursor < 0 || built.cursor > tiles.size()) built.cursor = 0;
            // Per-tick budget: 5 ms of wall time and at most 2048 tiles.
            long stop = System.nanoTime() + 5_000_000L;
            int start = built.cursor;
            int chunkX = Integer.MIN_VALUE;
            int chunkZ = Integer.MIN_VALUE;
            while (built.cursor < tiles.size() && built.cursor - start < 2048) {
                WelveniaDawnRoadLayout.Tile tile = tiles.get(built.cursor);
                BlockPos pos = tile.pos();
                int thisX = pos.getX() >> 4;
                int thisZ = pos.getZ() >> 4;
                // Tiles come grouped by chunk, so each chunk is loaded once per run; the clock is
                // checked at a chunk boundary only after at least one tile, so every tick makes
                // progress.
                if (thisX != chunkX || thisZ != chunkZ) {
                    if (built.cursor != start && System.nanoTime() >= stop) break;
                    level.getChunk(thisX, thisZ);
                    chunkX = thisX;
                    chunkZ = thisZ;
                }
                // Writes only changed blocks; flags 2 and 16 send the change to clients and skip
                // neighbour shape updates.
                if (!level.getBlockState(pos).equals(tile.state())) level.setBlock(pos, tile.state(), 18);
                built.cursor++;
                // Also checks the clock every 64 tiles while inside one large chunk.
                if ((built.cursor - start) % 64 == 0 && System.nanoTime() >= stop) break;
            }
            // Signs are written only after the whole list, when their blocks are present; then the
            // cursor is marked finished.
            if (built.cursor == tiles.size()) {
                sign(level, -7, 4, "home");
                sign(level, 7, 93, "far");
                built.cursor = -1;
            }
            // Marks the saved cursor dirty so partial progress is written out with the level.
            built.setDirty();
        }
        // Drops waiting players who logged out, died or stepped out of the gate; they must enter
        // again to be queued.
        pending.removeIf(uuid -> {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            return player == null || !player.isAlive() || !gate(player);
        });
        // Once finished, sends each remaining player through arrive(), which checks the gate
        // again, and clears the job so later ticks do nothing.
        if (finished(level)) {
            for (UUID uuid : pending) {
                ServerPlayer player = server.getPlayerList().getPlayer(uuid);
                if (player != null) arrive(player, level);
            }
            JOBS.remove(server);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) { JOBS.remove(event.getServer()); }

    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("welvenia", path); }

    private WelveniaDawnRoad() {
    }
}
