/*
 * Runs single-player dungeon instances in their own dimension. enter checks the request and queues
 * a Run at a cell taken from the player's saved slot. The server tick then places the dungeon
 * template one chunk-sized part at a time under a time budget. When the last part is placed,
 * arrive saves a return point, teleports the player in and sets up a boss encounter, the Ivelia
 * boss or a layout marker. Runs live only in memory, keyed by server and owner, and end or leave
 * tear down their entities and forced chunks. The event handlers send players home on login, death
 * and respawn, remove stray entities, and unforce chunk leases left from an earlier session.
 */
package org.welvenia.welvenia;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaDungeons {
    /**
     * Every inside() check compares a level's dimension with this key.
     */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION, id("dungeons"));

    /**
     * Persistent-data key for the compound holding the player's position before entry; its
     * presence alone blocks a new entry and makes login, drops and respawn treat the player as
     * still in a dungeon.
     */
    static final String RETURN = "WelveniaDungeonReturn";
    /**
     * Persistent-data key for a run's serial, stamped on the player and on run entities so that
     * leftovers from other runs can be told apart.
     */
    static final String RUN = "WelveniaDungeonRun";
    /**
     * Live runs per server, keyed by owner UUID, so each player has at most one run. They are held
     * only in memory and are lost on restart, which is why login sends players with a leftover
     * return tag home.
     */
    private static final Map<MinecraftServer, Map<UUID, Run>> RUNS = new WeakHashMap<>();
    /**
     * Split template parts per dungeon level and dungeon id; each template is built once and
     * reused by later runs.
     */
    private static final Map<ServerLevel, Map<String, List<Part>>> TEMPLATES = new WeakHashMap<>();
    /**
     * Game time of each player's last accepted request, read by throttle.
     */
    private static final Map<ServerPlayer, Long> REQUESTS = new WeakHashMap<>();
    /**
     * Destinations chosen in respawnPosition, waiting for respawn to confirm that the player
     * arrived there.
     */
    private static final Map<MinecraftServer, Map<UUID, Destination>> DIRECT_RESPAWNS = new WeakHashMap<>();

    private static Identifier id(String value) { return Identifier.fromNamespaceAndPath("welvenia", value); }
    public static boolean inside(Level level) { return level.dimension().equals(DIMENSION); }
    private static Map<UUID, Run> runs(MinecraftServer server) { return RUNS.computeIfAbsent(server, ignored -> new LinkedHashMap<>()); }
    /**
     * Returns null when the player has no queued or active run.
     */
    private static Run run(ServerPlayer player) { return runs(player.level().getServer()).get(player.getUUID()); }
    static boolean hasRun(ServerPlayer player) { return run(player) != null; }

    /**
     * True only when the chapter progress is compatible and records the chapter-seven boss as
     * completed.
     */
    static boolean clearedSeven(ServerPlayer player) {
        var progress = WelveniaChapters.load(player);
        return progress.compatible() && progress.completed("c7_boss");
    }

    static boolean clearedLucerina(ServerPlayer player) {
        // Either the cleared flag that complete() writes for the whisper_sanctum dungeon or a
        // chapter-one boss completion counts.
        if (player.getPersistentData().getBooleanOr("WelveniaDungeonCleared_whisper_sanctum", false)) {
            return true;
        }
        var progress = WelveniaChapters.load(player);
        return progress.compatible() && progress.completed("c1_boss");
    }

    /**
     * True only while the player's entered, unfinished trial run owns this boss: both are in the
     * run level, the boss is the encounter boss, its RUN stamp matches the serial, and both stand
     * inside the run area.
     */
    static boolean ownsVeilTrial(ServerPlayer player, WelveniaLucerinaEntity boss) {
        var run = run(player);
        return run != null && run.entered && !run.complete && run.dungeon.trial()
                && run.level == player.level() && run.level == boss.level()
                && run.encounter != null && boss.getUUID().equals(run.encounter.boss)
                && run.serial.toString().equals(boss.getPersistentData().getStringOr(RUN, ""))
                && run.contains(player.getX(), player.getZ())
                && run.contains(boss.getX(), boss.getZ());
    }

    private static void tell(ServerPlayer player, String key, Object... args) {
        // Every dungeon message uses a key under the ui.welvenia.dungeon. prefix.
        player.sendSystemMessage(Component.translatable("ui.welvenia.dungeon." + key, args));
    }

    /**
     * menu asks the client to open the screen, while update only refreshes it; both return 1 as a
     * command success value.
     */
    public static int menu(ServerPlayer player) { return send(player, true); }
    private static int update(ServerPlayer player) { return send(player, false); }
    private static int send(ServerPlayer player, boolean open) {
        var run = run(player);
        // The view carries the player level, the chapter-seven flag, whether entry is possible
        // here (creative or near a gate), creative mode, the current dungeon id ("" without a
        // run), build progress, completion and the Lucerina flag.
        PacketDistributor.sendToPlayer(
                player,
                new WelveniaDungeonNetwork.View(
                        open,
                        Welvenia.getLevel(player),
                        clearedSeven(player),
                        player.isCreative() || WelveniaDungeonGate.near(player),
                        player.isCreative(),
                        run == null ? "" : run.dungeon.id(),
                        run == null ? 0 : run.progress(),
                        run != null && run.complete,
                        clearedLucerina(player)));
        return 1;
    }

    /**
     * Returns false if the last accepted request was under 10 ticks ago. Only accepted requests
     * update the time: with last=100, a request at 105 is rejected and one at 110 is accepted. The
     * Long.MIN_VALUE / 2 default keeps now - last from overflowing, so a first request always
     * passes.
     */
    private static boolean throttle(ServerPlayer player) {
        long now = player.level().getGameTime();
        long last = REQUESTS.getOrDefault(player, Long.MIN_VALUE / 2);
        if (now >= last && now - last < 10) return false;
        REQUESTS.put(player, now);
        return true;
    }

    public static int enter(ServerPlayer player, String id) {
        // Throttle runs first, so a request that fails a later check still uses up the 10-tick
        // window.
        if (!throttle(player) || !player.isAlive() || player.isSpectator()) return 0;
        if (!WelveniaChapterReturn.ready(player)) return 0;
        var dungeon = WelveniaDungeonCatalog.find(id);
        if (dungeon == null) return 0;
        // Any run, presence in the dimension or a pending return tag counts as already being in a
        // dungeon.
        if (run(player) != null || inside(player.level()) || player.getPersistentData().contains(RETURN)) {
            tell(player, "already");
            return 0;
        }
        if (!player.isCreative()
                && !dungeon.unlocked(Welvenia.getLevel(player), clearedSeven(player), clearedLucerina(player))) {
            tell(player, "locked");
            update(player);
            return 0;
        }
        if (!player.isCreative() && !WelveniaDungeonGate.near(player)) {
            tell(player, "gate_needed");
            update(player);
            return 0;
        }
        if (player.isPassenger() || WelveniaCareerWorld.inside(player.level())
                || player.level().getDifficulty() == Difficulty.PEACEFUL) {
            tell(player, "unavailable");
            return 0;
        }

        var level = player.level().getServer().getLevel(DIMENSION);
        if (level == null) {
            tell(player, "restart");
            return 0;
        }
        // The slot is persistent per UUID, so a player keeps the same slot and therefore the same
        // cells across sessions. It is -1 once 65536 slots are used.
        int slot = level.getDataStorage().computeIfAbsent(Slots.TYPE).slot(player.getUUID());
        if (slot < 0) {
            tell(player, "unavailable");
            return 0;
        }
        // Only queues the run and returns 1; building happens in tick. If parts() throws,
        // computeIfAbsent stores nothing, so a later attempt rebuilds the template.
        try {
            var cache = TEMPLATES.computeIfAbsent(level, ignored -> new HashMap<>());
            var parts = cache.computeIfAbsent(id, key -> parts(level, key));
            var run = new Run(player, level, dungeon, slot, parts);
            runs(level.getServer()).put(player.getUUID(), run);
            tell(player, "preparing");
            update(player);
            return 1;
        } catch (RuntimeException error) {
            org.slf4j.LoggerFactory.getLogger("WelveniaDungeons").error("Cannot prepare dungeon {}", id, error);
            tell(player, "build_failed");
            return 0;
        }
    }

    /**
     * Picks the source template: a managed boss layout, the Ivelia sanctum, or a natural
     * structure, where a missing one throws from orElseThrow and enter reports the failure. Blocks
     * are then grouped by the template-relative chunk column they fall in, and each group becomes
     * its own template so that one tick places a bounded piece.
     */
    private static List<Part> parts(ServerLevel level, String id) {
        var template = WelveniaBossDungeonLayouts.managed(id)
                ? WelveniaBossDungeonLayouts.template(level, id)
                : id.equals("ivelia")
                ? WelveniaIveliaSanctum.template(level)
                : level.getStructureManager()
                .get(id("natural/" + id)).orElseThrow();
        var tag = template.save(new CompoundTag());
        var chunks = new LinkedHashMap<Long, ListTag>();
        var parts = new ArrayList<Part>();
        for (var block : tag.getListOrEmpty("blocks").compoundStream().toList()) {
            var pos = block.getListOrEmpty("pos");
            // The arithmetic shift floor-divides by 16 for negatives too: x=37 gives chunk 2 and
            // x=-1 gives chunk -1.
            int chunkX = pos.getIntOr(0, 0) >> 4;
            int chunkZ = pos.getIntOr(2, 0) >> 4;
            // The decoding below takes x from the low 32 bits ((int) key) and z from key >> 32.
            long key = ChunkPos.pack(chunkX, chunkZ);
            var blocks = chunks.computeIfAbsent(key, ignored -> new ListTag());
            blocks.add(block);
            // A chunk whose list reaches 1536 blocks is flushed as a part at once and starts a
            // fresh list, so one chunk can yield several parts: 4000 blocks give 1536 and 1536
            // here, plus 928 added by the loop below.
            if (blocks.size() == 1536) {
                parts.add(part(level, tag, blocks, chunkX, chunkZ));
                chunks.put(key, new ListTag());
            }
        }
        // Remainders are appended after all the full parts, in first-seen chunk order because the
        // map is linked.
        chunks.forEach((key, blocks) -> {
            if (!blocks.isEmpty()) parts.add(part(level, tag, blocks, (int) key.longValue(), (int) (key.longValue() >> 32)));
        });
        // An empty template throws here, and enter reports it as a build failure.
        if (parts.isEmpty()) throw new IllegalStateException("Empty dungeon template");
        return List.copyOf(parts);
    }

    /**
     * Each part keeps the full size and palette so the palette indices in its block list still
     * resolve. Block positions stay template-relative, so every part is placed at the same origin,
     * and entities are dropped.
     */
    private static Part part(
            ServerLevel level, CompoundTag source, ListTag blocks, int chunkX, int chunkZ) {
        var tag = new CompoundTag();
        tag.put("size", source.getListOrEmpty("size"));
        tag.put("palette", source.getListOrEmpty("palette"));
        tag.put("blocks", blocks);
        tag.put("entities", new ListTag());
        var template = new StructureTemplate();
        template.load(level.registryAccess().lookupOrThrow(Registries.BLOCK), tag);
        return new Part(chunkX, chunkZ, template);
    }

    /**
     * A chunk is recorded as a lease only when setChunkForced reports a change; the lease goes
     * both on the run and into the saved Leases, so started() can unforce it after a crash. The
     * chunk is loaded in every case.
     */
    private static void force(Run run, int chunkX, int chunkZ) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        if (run.leases.contains(key)) return;
        if (run.level.setChunkForced(chunkX, chunkZ, true)) {
            run.leases.add(key);
            var data = run.level.getDataStorage().computeIfAbsent(Leases.TYPE);
            data.chunks.add(key);
            data.setDirty();
        }
        run.level.getChunk(chunkX, chunkZ);
    }

    /**
     * Unforces every chunk this run leased and removes it from the saved set; the data is marked
     * dirty only when there was something to release.
     */
    private static void release(Run run) {
        var data = run.level.getDataStorage().computeIfAbsent(Leases.TYPE);
        for (long key : run.leases) {
            run.level.setChunkForced((int) key, (int) (key >> 32), false);
            data.chunks.remove(key);
        }
        if (!run.leases.isEmpty()) data.setDirty();
        run.leases.clear();
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        var runs = RUNS.get(event.getServer());
        if (runs == null || runs.isEmpty()) return;
        long budget = System.nanoTime() + 7_000_000L;
        for (var run : new ArrayList<>(runs.values())) {
            var player = event.getServer().getPlayerList().getPlayer(run.owner);
            if (player == null) {
                end(run);
                continue;
            }
            if (!run.entered) {
                // A queued run is cancelled if its owner died, left the dimension the request came
                // from, or waited over 12000 ticks (10 minutes at 20 ticks per second).
                // Short-circuiting means age only grows while the first two checks pass.
                if (!player.isAlive() || !player.level().dimension().equals(run.source) || ++run.age > 12_000) {
                    end(run);
                    tell(player, "cancelled");
                    continue;
                }
                // Template parts are placed one at a time within a per-tick time budget.
                if (System.nanoTime() > budget) continue;
                try {
                    if (run.cursor < run.parts.size()) {
                        var part = run.parts.get(run.cursor);
                        // Forces the chunk the part covers: the origin's chunk plus the part's
                        // offset. An origin x of 1000 (chunk 62) with part chunkX 2 gives chunk
                        // 64.
                        force(
                                run,
                                (run.origin.getX() >> 4) + part.chunkX,
                                (run.origin.getZ() >> 4) + part.chunkZ);
                        // Placement pivots on the origin. Flag 2 sends block changes to clients
                        // without neighbour updates.
                        var placed = part.template.placeInWorld(
                                run.level,
                                run.origin,
                                run.origin,
                                new StructurePlaceSettings()
                                        .setIgnoreEntities(true)
                                        .setKnownShape(true),
                                run.level.getRandom(),
                                2);
                        if (!placed) throw new IllegalStateException("Dungeon block placement failed");
                        run.cursor++;
                    }
                    // Arrival happens in the same tick as the last part. Otherwise progress is
                    // pushed every 40 ticks: 3 of 10 parts shows 30.
                    if (run.cursor == run.parts.size()) arrive(player, run);
                    else if (run.age % 40 == 0) update(player);
                } catch (RuntimeException error) {
                    org.slf4j.LoggerFactory.getLogger("WelveniaDungeons")
                            .error("Dungeon build failed", error);
                    end(run);
                    tell(player, "build_failed");
                    update(player);
                }
                continue;
            }
            // An entered run whose owner has died ends here. The return tag stays, so the respawn
            // path still routes the player home.
            if (!player.isAlive()) {
                end(run);
                continue;
            }
            if (player.level().getDifficulty() == Difficulty.PEACEFUL) {
                leave(player);
                continue;
            }
            // Stepping outside the run's 512-block square or out of the dimension sends the player
            // home.
            if (!inside(player.level()) || !run.contains(player.getX(), player.getZ())) {
                leave(player);
                continue;
            }
            // Natural layouts report completion through their marker, which is polled every tick.
            if (!run.complete && run.marker != null && WelveniaNaturalDungeons.completed(run.marker)) {
                complete(player, run);
            }
            if (!run.complete && run.encounter != null) {
                // Short-circuiting makes the encounter check run only when age is a multiple of
                // 20, while age still rises every tick. A false result means the boss is gone, and
                // the player is sent home.
                boolean exists = run.age++ % 20 != 0 || WelveniaBossDungeonEncounters.tick(
                        run.level, player, run.origin, run.dungeon, run.serial.toString(), run.encounter);
                if (!exists) {
                    tell(player, "boss_missing");
                    leave(player);
                    continue;
                }
            }
            // After completion the player gets 600 ticks (30 seconds at 20 ticks per second)
            // before the automatic return.
            if (run.complete && ++run.completedTicks >= 600) leave(player);
        }
    }

    /**
     * Building can take many ticks, so readiness, unlock state and gate proximity are checked
     * again before any teleport.
     */
    private static void arrive(ServerPlayer player, Run run) {
        if (!WelveniaChapterReturn.ready(player)) {
            end(run);
            update(player);
            return;
        }
        if (!player.isCreative()
                && (!run.dungeon.unlocked(Welvenia.getLevel(player), clearedSeven(player), clearedLucerina(player))
                || !WelveniaDungeonGate.near(player))) {
            end(run);
            tell(player, "gate_needed");
            update(player);
            return;
        }
        var spawn = run.entrance();
        // Loads the entrance chunk before the safety check; a blocked entrance throws into tick's
        // catch and ends the run as a build failure.
        run.level.getChunk(spawn.getX() >> 4, spawn.getZ() >> 4);
        if (!WelveniaChapterTravel.safe(run.level, spawn)) {
            throw new IllegalStateException("Blocked dungeon entrance: " + spawn);
        }
        // The return point is written before the teleport and removed again if the teleport fails,
        // so no tag is left pointing at a failed entry.
        var origin = new CompoundTag();
        origin.putString("dimension", player.level().dimension().identifier().toString());
        origin.putDouble("x", player.getX());
        origin.putDouble("y", player.getY());
        origin.putDouble("z", player.getZ());
        origin.putFloat("yaw", player.getYRot());
        origin.putFloat("pitch", player.getXRot());
        player.getPersistentData().put(RETURN, origin);
        player.getPersistentData().putString(RUN, run.serial.toString());
        if (!player.teleportTo(
                run.level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, java.util.Set.of(), 0, 0, true)) {
            player.getPersistentData().remove(RETURN);
            player.getPersistentData().remove(RUN);
            end(run);
            return;
        }
        // entered must be true before anything spawns below, because joined() cancels every
        // non-player entity that is not inside an entered run.
        run.entered = true;
        // Places a dungeon gate block on a polished deepslate floor three blocks along +x from the
        // spawn point.
        var gate = spawn.offset(3, 0, 0);
        run.level.setBlock(gate.below(), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
        run.level.setBlock(gate, WelveniaDungeonGate.BLOCK.get().defaultBlockState(), net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
        // Managed boss layouts start an encounter and send an approach message picked by dungeon
        // id. Ivelia spawns her boss at the centre. Every other layout gets a marker for its own
        // dungeon logic.
        if (WelveniaBossDungeonLayouts.managed(run.dungeon.id())) {
            run.encounter = WelveniaBossDungeonEncounters.begin(
                    run.level,
                    run.origin,
                    run.dungeon.id(),
                    run.serial.toString());
            tell(player, run.dungeon.id().equals("eremia_sanctuary") ? "eremia_approach"
                    : run.dungeon.id().equals("abyssal_gate") ? "abyssal_gate_approach"
                    : run.dungeon.trial() ? "veil_trial_approach" : approachKey(run.dungeon.id()));
        } else if (run.dungeon.id().equals("ivelia")) {
            // The boss is stamped with the run serial, which iveliaDefeated later requires, and
            // faces yaw 180.
            var boss = Welvenia.IVELIA_ENTITY.get().create(run.level, EntitySpawnReason.COMMAND);
            if (boss == null) throw new IllegalStateException("Missing Ivelia");
            var bossCenter = run.center();
            boss.setPos(bossCenter.getX() + 0.5, bossCenter.getY(), bossCenter.getZ() + 0.5);
            boss.setYRot(180.0F);
            boss.yBodyRot = 180.0F;
            boss.setPersistenceRequired();
            boss.getPersistentData().putString(RUN, run.serial.toString());
            if (!run.level.addFreshEntity(boss)) throw new IllegalStateException("Cannot spawn Ivelia");
            run.sanctumBoss = boss.getUUID();
        } else {
            var center = run.center();
            // The marker's data holds the layout id, the centre coordinates and a facing of fx=0,
            // fz=1, and restore reads it.
            run.marker = new Marker(EntityTypes.MARKER, run.level);
            run.marker.setPos(center.getX() + 0.5, center.getY(), center.getZ() + 0.5);
            var markerTag = run.marker.getPersistentData();
            markerTag.putString("layout", run.dungeon.id());
            markerTag.putInt("x", center.getX());
            markerTag.putInt("y", center.getY());
            markerTag.putInt("z", center.getZ());
            markerTag.putInt("fx", 0);
            markerTag.putInt("fz", 1);
            run.level.setBlock(center.below(3), Blocks.CRYING_OBSIDIAN.defaultBlockState(), net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
            // Hand the marker to the layout's own dungeon logic.
            restore(run);
        }
        WelveniaBossRetry.dungeonStarted(player, run.dungeon.id());
        // The build's forced chunks are released once the player has arrived.
        release(run);
        tell(player, "entered", Component.translatable(run.dungeon.key("name")));
        update(player);
    }

    /**
     * Only the four listed layouts have restore logic; any other id does nothing.
     */
    private static void restore(Run run) {
        switch (run.dungeon.id()) {
            case "goblin_raid" -> WelveniaGoblinRaidDungeon.restoreNatural(run.level, run.marker);
            case "belltower" -> WelveniaBelltowerDungeon.restoreNatural(run.level, run.marker);
            case "collapsed_mine" -> WelveniaCollapsedMineDungeon.restoreNatural(run.level, run.marker);
            case "bloodstained_keep" -> WelveniaBloodstainedKeepDungeon.restoreNatural(run.level, run.marker);
            default -> { }
        }
    }

    /**
     * Completes the first entered Ivelia run whose boss matches by UUID, RUN stamp and area. It
     * stops at that run even when the owner is offline, and then nothing is completed.
     */
    public static void iveliaDefeated(WelveniaIveliaEntity boss) {
        if (!(boss.level() instanceof ServerLevel level) || !inside(level)) {
            return;
        }
        for (var run : runs(level.getServer()).values()) {
            if (!run.entered || run.complete || !run.dungeon.id().equals("ivelia")
                    || !boss.getUUID().equals(run.sanctumBoss)
                    || !boss.getPersistentData().getStringOr(RUN, "").equals(run.serial.toString())
                    || !run.contains(boss.getX(), boss.getZ())) continue;
            var player = level.getServer().getPlayerList().getPlayer(run.owner);
            if (player != null) complete(player, run);
            return;
        }
    }

    /**
     * LOWEST priority lets other handlers cancel the death first. Only an entered, unfinished run
     * records a failure; end removes the run but keeps the return tag, so respawnPosition can send
     * the player back.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void playerDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        var run = run(player);
        if (run == null || !run.entered || run.complete) return;
        WelveniaBossRetry.dungeonFailed(player, run.dungeon);
        end(run);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void bossDeath(LivingDeathEvent event) {
        // Runs last so that cancelled deaths do not complete the run.
        if (event.isCanceled() || !(event.getEntity().level() instanceof ServerLevel level) || !inside(level)) {
            return;
        }
        var entity = event.getEntity();
        // Only entities carrying a RUN stamp can finish a run.
        var stamp = entity.getPersistentData().getStringOr(RUN, "");
        if (stamp.isEmpty()) return;
        for (var run : runs(level.getServer()).values()) {
            if (!run.entered || run.complete || run.encounter == null || !entity.getUUID().equals(run.encounter.boss)
                    || !run.serial.toString().equals(stamp) || !run.contains(entity.getX(), entity.getZ())) continue;
            var player = level.getServer().getPlayerList().getPlayer(run.owner);
            if (player != null) {
                // Rewarding must come before complete(), because ownsVeilTrial rejects completed
                // runs.
                if (run.dungeon.trial()
                        && entity instanceof WelveniaAwakenedLucerinaEntity lucerina
                        && ownsVeilTrial(player, lucerina)) {
                    WelveniaLucerinaTrial.reward(player, lucerina, event.getSource());
                }
                complete(player, run);
            }
            return;
        }
    }

    /**
     * Does nothing on a repeat call. It calls the encounter's gate with false when there is an
     * encounter and writes the WelveniaDungeonCleared_<id> flag; clearedLucerina reads the
     * whisper_sanctum one.
     */
    private static void complete(ServerPlayer player, Run run) {
        if (run.complete) return;
        run.complete = true;
        if (run.encounter != null) WelveniaBossDungeonEncounters.gate(
                run.level, run.origin, run.dungeon.id(), false);
        player.getPersistentData().putBoolean(
                "WelveniaDungeonCleared_" + run.dungeon.id(), true);
        tell(player, "complete");
        update(player);
    }

    /**
     * Removes the run from the map, then discards every non-player entity in the same square that
     * contains() tests, from y -64 to 320. Boss helpers and layout trackers are told to forget
     * them first. It neither moves the player nor clears the return tags.
     */
    private static void end(Run run) {
        runs(run.level.getServer()).remove(run.owner);
        for (var entity : new ArrayList<>(run.level.getEntitiesOfClass(
                Entity.class,
                new net.minecraft.world.phys.AABB(run.origin.getX() - 128, -64, run.origin.getZ() - 128,
                        run.origin.getX() + 384, 320, run.origin.getZ() + 384),
                target -> !(target instanceof Player)))) {
            WelveniaGrukBoss.forgetManagedBoss(entity);
            WelveniaBellWraithBoss.forgetManagedBoss(entity);
            entity.discard();
        }
        if (run.marker != null) {
            var markerId = run.marker.getUUID();
            WelveniaGoblinRaidDungeon.forgetNatural(run.level, markerId);
            WelveniaBelltowerDungeon.forgetNatural(run.level, markerId);
            WelveniaCollapsedMineDungeon.forgetNatural(run.level, markerId);
            WelveniaBloodstainedKeepDungeon.forgetNatural(run.level, markerId);
            WelveniaNaturalDungeons.forget(run.marker);
        }
        release(run);
    }

    /**
     * Rebuilds the saved return point; a missing dimension defaults to the overworld, and an
     * unloaded one leaves the level null and takes the fallback. The point must be outside the
     * dungeon dimension, finite, within 29,999,980 horizontally and between the level's minimum
     * and its maximum minus 2.
     */
    static Destination destination(ServerPlayer player) {
        var server = player.level().getServer();
        var tag = player.getPersistentData().getCompoundOrEmpty(RETURN);
        ServerLevel level = null;
        try {
            level = server.getLevel(
                    ResourceKey.create(
                            Registries.DIMENSION,
                            Identifier.parse(tag.getStringOr("dimension", Level.OVERWORLD.identifier().toString()))));
        } catch (IllegalArgumentException ignored) {
        }
        double x = tag.getDoubleOr("x", Double.NaN);
        double y = tag.getDoubleOr("y", Double.NaN);
        double z = tag.getDoubleOr("z", Double.NaN);
        if (level != null && !inside(level) && Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                && Math.abs(x) < 29_999_980 && Math.abs(z) < 29_999_980
                && y >= level.getMinY() && y < level.getMaxY() - 2) {
            var origin = BlockPos.containing(x, y, z);
            level.getChunk(origin.getX() >> 4, origin.getZ() >> 4);
            // A safe saved spot keeps its yaw and pitch, while a nearby substitute faces 0, 0.
            if (WelveniaChapterTravel.safe(level, origin)) {
                return new Destination(level, new Vec3(x, y, z), tag.getFloatOr("yaw", 0.0F), tag.getFloatOr("pitch", 0.0F));
            }
            // Searches six layers upward, each a 9x9 square around the spot, scanning dx then dz,
            // and returns the first safe block.
            for (int lift = 0; lift < 6; lift++) {
                for (int dx = -4; dx <= 4; dx++) {
                    for (int dz = -4; dz <= 4; dz++) {
                        var candidate = origin.offset(dx, lift, dz);
                        if (WelveniaChapterTravel.safe(level, candidate)) {
                            return new Destination(level, Vec3.atBottomCenterOf(candidate), 0.0F, 0.0F);
                        }
                    }
                }
            }
        }

        // Falls back to the overworld respawn position, raised to the top of the
        // motion-blocking-no-leaves heightmap.
        ServerLevel overworld = server.overworld();
        BlockPos spawn = overworld.getRespawnData().pos();
        int configuredY = overworld.getHeight(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            spawn.getX(),
            spawn.getZ());
        return new Destination(
                overworld,
            new Vec3(spawn.getX() + 0.5, configuredY, spawn.getZ() + 0.5),
                0F,
                0F);
    }

    /**
     * Ends any run first. Without a return tag and outside the dimension there is nothing to do
     * but refresh the view.
     */
    public static int leave(ServerPlayer player) {
        var active = run(player);
        if (active != null) end(active);
        if (!player.getPersistentData().contains(RETURN) && !inside(player.level())) {
            update(player);
            return 0;
        }
        var destination = destination(player);
        var position = destination.position;
        // Tags are cleared only after a successful teleport, so after a failed one the tags stay
        // for playerTick or login to act on.
        if (!player.teleportTo(
                destination.level, position.x, position.y, position.z, java.util.Set.of(), destination.yaw, destination.pitch, true)) return 0;
        clear(player);
        tell(player, "returned");
        return 1;
    }

    /**
     * When a player dies in a dungeon with a pending return, the drops are recreated 0.25 above
     * the return destination and targeted at that player. An original is removed only if its copy
     * was added, so any failed copy still drops in the dungeon.
     */
    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !inside(player.level())
                || !player.getPersistentData().contains(RETURN)) return;
        var destination = destination(player);
        var position = destination.position;
        var remaining = event.getDrops().iterator();
        while (remaining.hasNext()) {
            var source = remaining.next();
            var moved = new ItemEntity(
                    destination.level,
                    position.x,
                    position.y + 0.25,
                    position.z,
                    source.getItem().copy());
            moved.setTarget(player.getUUID());
            moved.setDefaultPickUpDelay();
            if (destination.level.addFreshEntity(moved)) {
                remaining.remove();
                source.discard();
            }
        }
    }

    private static void clear(ServerPlayer player) {
        player.getPersistentData().remove(RETURN);
        player.getPersistentData().remove(RUN);
    }

    /**
     * Runs are not persisted, so a player who logs in inside the dimension or with a leftover
     * return tag is always sent home.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (inside(player.level()) || player.getPersistentData().contains(RETURN)) leave(player);
    }

    /**
     * Ends the run; the return tag stays on the player, so the next login sends them home.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        var active = run(player);
        if (active != null) end(active);
        REQUESTS.remove(player);
    }

    /**
     * Skips respawns after the end fight. The chosen destination is stored so that respawn() can
     * check the player really arrived before clearing the tags.
     */
    @SubscribeEvent
    public static void respawnPosition(PlayerRespawnPositionEvent event) {
        if (event.isFromEndFight()
                || !(event.getEntity() instanceof ServerPlayer player)
                || !inside(player.level())
                || !player.getPersistentData().contains(RETURN)) return;

        // Respawn at the saved return point; respawn() finishes the return
        // once the player has arrived there.
        var destination = destination(player);
        DIRECT_RESPAWNS
                .computeIfAbsent(destination.level.getServer(), ignored -> new HashMap<>())
                .put(player.getUUID(), destination);
        event.setTeleportTransition(
                new TeleportTransition(
                        destination.level,
                        destination.position,
                        Vec3.ZERO,
                        destination.yaw,
                        destination.pitch,
                        TeleportTransition.DO_NOTHING));
    }

    /**
     * Only death clones copy the return point, so the respawned entity can still be routed home;
     * the RUN stamp is not copied.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (!event.isWasDeath() || !event.getOriginal().getPersistentData().contains(RETURN)) return;
        event.getEntity().getPersistentData().put(
                RETURN,
                event.getOriginal().getPersistentData().getCompoundOrEmpty(RETURN).copy());
    }

    /**
     * Consumes the stored destination and clears the tags only when the player respawned in that
     * level within 0.5 blocks (0.25 squared). Otherwise the tags stay for a later leave or login.
     */
    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        var direct = DIRECT_RESPAWNS.get(player.level().getServer());
        var destination = direct == null ? null : direct.remove(player.getUUID());
        if (destination != null
                && player.level() == destination.level
                && player.position().distanceToSqr(destination.position) < 0.25) {
            clear(player);
            tell(player, "returned");
        }
    }

    /**
     * Checks once every 20 ticks.
     */
    @SubscribeEvent
    public static void playerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.isAlive()
                || player.tickCount % 20 != 0) return;
        var active = run(player);
        // Being in the dimension without an entered run, having an entered run outside the
        // dimension, or falling over 8 blocks below the origin (below y 64 for an origin at 72)
        // sends the player home.
        if (inside(player.level()) && (active == null || !active.entered)) leave(player);
        else if (active != null && active.entered && !inside(player.level())) leave(player);
        else if (active != null && active.entered && player.getY() < active.origin.getY() - 8) leave(player);
    }

    /**
     * LOWEST priority so this sees the final outcome. A non-player entity in the dungeon dimension
     * survives only inside an entered run's area. New spawns are stamped with the serial, and
     * entities loaded from disk must already carry the matching stamp, so leftovers from old runs
     * are removed. The first run whose area contains the entity decides.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void joined(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !inside(level)
                || event.getEntity() instanceof Player) return;
        var entity = event.getEntity();
        boolean allowed = false;
        for (var run : runs(level.getServer()).values()) {
            if (!run.entered || !run.contains(entity.getX(), entity.getZ())) continue;
            allowed = !event.loadedFromDisk()
                    || entity.getPersistentData().getStringOr(RUN, "").equals(run.serial.toString());
            if (allowed) entity.getPersistentData().putString(RUN, run.serial.toString());
            break;
        }
        if (!allowed) {
            event.setCanceled(true);
            entity.discard();
        }
    }

    /**
     * Runs do not survive a restart, so every chunk recorded in the previous session is unforced
     * and the record is emptied.
     */
    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        var level = event.getServer().getLevel(DIMENSION);
        if (level == null) return;
        var data = level.getDataStorage().computeIfAbsent(Leases.TYPE);
        for (long key : data.chunks) level.setChunkForced((int) key, (int) (key >> 32), false);
        data.chunks.clear();
        data.setDirty();
    }

    /**
     * Ends every live run, removing its entities and chunk leases, and drops the server's
     * in-memory state.
     */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        var active = RUNS.get(event.getServer());
        if (active != null) for (var run : new ArrayList<>(active.values())) end(run);
        RUNS.remove(event.getServer());
        TEMPLATES.clear();
        REQUESTS.clear();
        DIRECT_RESPAWNS.remove(event.getServer());
    }

    /**
     * Maps each owner UUID string to a slot number, with a "next" counter, saved as the raw
     * compound through the CompoundTag codec.
     */
    static final class Slots extends SavedData {
        static final SavedDataType<Slots> TYPE = new SavedDataType<>(
                id("dungeon_slots_v1"), Slots::new,
                CompoundTag.CODEC.xmap(Slots::new, slots -> slots.tag));
        final CompoundTag tag;
        Slots() { this.tag = new CompoundTag(); }
        Slots(CompoundTag tag) { this.tag = tag; }
        /**
         * A known owner gets their stored slot. A new one takes "next", which then increases: the
         * first players get 0, 1, 2. Once 65536 slots are given out, -1 is returned.
         */
        int slot(UUID owner) {
            var key = owner.toString();
            if (tag.contains(key)) return tag.getIntOr(key, -1);
            int next = tag.getIntOr("next", 0);
            if (next < 0 || next >= 65536) return -1;
            tag.putInt(key, next);
            tag.putInt("next", next + 1);
            setDirty();
            return next;
        }
    }

    /**
     * Packed chunk keys forced for building, saved as a list of longs so started() can unforce
     * them after an unclean stop.
     */
    static final class Leases extends SavedData {
        static final SavedDataType<Leases> TYPE = new SavedDataType<>(
                id("dungeon_leases_v1"), Leases::new,
                Codec.LONG.listOf().xmap(Leases::new, leases -> new ArrayList<>(leases.chunks)));
        final Set<Long> chunks = new LinkedHashSet<>();
        Leases() { }
        Leases(List<Long> chunks) { this.chunks.addAll(chunks); }
    }

    /**
     * A piece of a split template; chunkX and chunkZ are its chunk offset from the template
     * origin.
     */
    private record Part(int chunkX, int chunkZ, StructureTemplate template) { }

    /**
     * Mutable state of one run. cursor counts placed parts; age counts build ticks and then sets
     * the boss check cadence; completedTicks times the return after completion.
     */
    private static final class Run {
        final UUID owner;
        /**
         * A fresh random serial per run, which is why entities stamped by earlier runs never match
         * it.
         */
        final UUID serial = UUID.randomUUID();
        final WelveniaDungeonCatalog.Dungeon dungeon;
        final ServerLevel level;
        final ResourceKey<Level> source;
        final BlockPos origin;
        final List<Part> parts;
        final Set<Long> leases = new LinkedHashSet<>();
        Marker marker;
        UUID sanctumBoss;
        WelveniaBossDungeonEncounters.Encounter encounter;
        int cursor;
        int age;
        int completedTicks;
        boolean entered;
        boolean complete;

        Run(ServerPlayer player, ServerLevel level, WelveniaDungeonCatalog.Dungeon dungeon,
                int slot, List<Part> parts) {
            this.owner = player.getUUID();
            this.level = level;
            this.source = player.level().dimension();
            this.dungeon = dungeon;
            this.parts = parts;
            int cell = WelveniaDungeonCatalog.cell(slot, dungeon);
            // The cell comes from the slot and dungeon, and the run is built at y 72.
            this.origin = new BlockPos(
                    WelveniaDungeonCatalog.cellX(cell), 72, WelveniaDungeonCatalog.cellZ(cell));
        }

        /**
         * A 512-block square from origin-128 up to origin+384, exclusive at the upper edge; end()
         * clears entities in the same bounds.
         */
        boolean contains(double x, double z) {
            return x >= origin.getX() - 128 && x < origin.getX() + 384
                    && z >= origin.getZ() - 128 && z < origin.getZ() + 384;
        }

        /**
         * Shows 100 once entered and caps at 99 before that: 3 of 7 parts gives 42. Math.max
         * guards against division by zero.
         */
        int progress() { return entered ? 100 : Math.min(99, cursor * 100 / Math.max(1, parts.size())); }
        /**
         * Managed boss layouts compute their own centre, Ivelia uses origin plus (40, 1, 40), and
         * natural layouts add the worldgen anchor offset.
         */
        BlockPos center() {
            if (WelveniaBossDungeonLayouts.managed(dungeon.id())) {
                return WelveniaBossDungeonLayouts.center(origin);
            }
            if (dungeon.id().equals("ivelia")) return origin.offset(40, 1, 40);
            var layout = WelveniaDungeonWorldgen.layout(dungeon.id());
            return origin.offset(layout.ax(), layout.ay(), layout.az());
        }
        /**
         * The four natural layouts supply their own entrance. Managed boss layouts use the layout
         * entrance, and any other dungeon enters 25 blocks toward -z from the centre.
         */
        BlockPos entrance() {
            var center = center();
            return switch (dungeon.id()) {
                case "goblin_raid" -> WelveniaGoblinRaidDungeon.managedEntrance(center);
                case "belltower" -> WelveniaBelltowerDungeon.managedEntrance(center);
                case "collapsed_mine" -> WelveniaCollapsedMineDungeon.managedEntrance(center);
                case "bloodstained_keep" -> WelveniaBloodstainedKeepDungeon.managedEntrance(center);
                default -> WelveniaBossDungeonLayouts.managed(dungeon.id())
                        ? WelveniaBossDungeonLayouts.entrance(origin) : center.offset(0, 0, -25);
            };
        }
    }

    /**
     * Picks the approach message suffix for the remaining managed dungeons.
     */
    private static String approachKey(String dungeon) {
        if ("first_contract_ballroom".equals(dungeon)) return "contract_approach";
        if ("eclipse_observatory".equals(dungeon)) return "eclipse_approach";
        return "approach";
    }

    /**
     * True only for an Eclipse Letheia boss that is the encounter boss of the player's entered
     * eclipse observatory run, with a matching stamp and both inside the run area. Unlike the
     * trial checks, a completed run still counts.
     */
    static boolean isEclipseFight(ServerPlayer player, net.minecraft.world.entity.LivingEntity boss) {
        if (!(boss instanceof WelveniaEclipseLetheiaEntity)) return false;
        var run = run(player);
        return run != null && run.entered && "eclipse_observatory".equals(run.dungeon.id())
                && run.level == player.level() && run.level == boss.level()
                && run.encounter != null && boss.getUUID().equals(run.encounter.boss)
                && run.serial.toString().equals(boss.getPersistentData().getStringOr(RUN, ""))
                && run.contains(player.getX(), player.getZ()) && run.contains(boss.getX(), boss.getZ());
    }

    /**
     * The same checks as the Lucerina overload, applied to the awakened form.
     */
    static boolean ownsVeilTrial(ServerPlayer player, WelveniaAwakenedLucerinaEntity boss) {
        var run = run(player);
        return run != null && run.entered && !run.complete && run.dungeon.trial()
                && run.level == player.level() && run.level == boss.level()
                && run.encounter != null && boss.getUUID().equals(run.encounter.boss)
                && run.serial.toString().equals(boss.getPersistentData().getStringOr(RUN, ""))
                && run.contains(player.getX(), player.getZ()) && run.contains(boss.getX(), boss.getZ());
    }

    /**
     * A resolved return point: level, exact position and facing.
     */
    record Destination(ServerLevel level, Vec3 position, float yaw, float pitch) { }

    /**
     * Static-only holder; never instantiated.
     */
    private WelveniaDungeons() { }
}
