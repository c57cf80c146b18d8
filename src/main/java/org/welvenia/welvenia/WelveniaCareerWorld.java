/*
 * Runs per-player profession trial arenas inside one shared dimension. enter checks the player,
 * gives each trial a lasting slot from the world-saved Allocation counter and queues a Pending
 * build. The server tick handler then loads that slot's chunks and places the trial's planned
 * blocks under a per-tick time budget, after which arrive readies the entry, finds or spawns the
 * owned boss and teleports the player in with a saved return point. leave, the return-stone click
 * and respawn send the player back through that point. PENDING and PLANS are static maps shared
 * across handlers and emptied when the server stops.
 */
package org.welvenia.welvenia;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

// Builds each profession trial's private arena on demand and sends its player inside.
@EventBusSubscriber(modid = "welvenia")
public final class WelveniaCareerWorld {
    /**
     * inside() compares a level against this key, so every handler that should only act in arenas
     * checks it first.
     */
    static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION,
            Identifier.fromNamespaceAndPath("welvenia", "career_trials"));
    /**
     * Player persistent-data key for the return compound written by arrive; its presence is what
     * respawn and leave test.
     */
    static final String RETURN = "WelveniaCareerReturn";
    /**
     * Mob persistent-data key holding the owning player's UUID string, set on bosses by arrive and
     * copied to summons by summoned.
     */
    static final String OWNER = "WelveniaCareerArenaOwner";
    /**
     * Stored on players as the current trial id, so border and portal can find the slot, and on
     * owned mobs so arrive can match a reusable boss.
     */
    static final String TRIAL = "WelveniaCareerArenaTrial";
    /**
     * One queued build per player UUID, kept only in memory. Insertion order decides who tick
     * serves first, and tick rotates it each pass. A build lost to logout or shutdown restarts
     * from block zero, but blocks already in place are skipped cheaply.
     */
    private static final Map<UUID, Pending> PENDING = new LinkedHashMap<>();
    /**
     * One arena plan per trial id, built lazily and shared by every slot of that trial.
     */
    private static final Map<String, WelveniaCareerArena> PLANS = new HashMap<>();

    /**
     * Progress of one build: chunk indexes into chunks and cursor into blocks, both only moving
     * forward. x, y and z record where the player stood when queued, so tick can cancel if they
     * walk away.
     */
    private static final class Pending {
        final ServerLevel source;
        final WelveniaProfessionTrials.Trial trial;
        final WelveniaVillageLayout.Pos origin;
        final WelveniaCareerArena plan;
        final List<WelveniaVillageLayout.Placement> blocks;
        final List<BlockPos> chunks = new ArrayList<>();
        final double x;
        final double y;
        final double z;
        int chunk;
        int cursor;

        Pending(ServerPlayer player, WelveniaProfessionTrials.Trial trial, int slot) {
            source = player.level();
            this.trial = trial;
            origin = WelveniaCareerArena.origin(slot);
            plan = PLANS.computeIfAbsent(trial.id(), WelveniaCareerArena::create);
            blocks = plan.placements();
            x = player.getX();
            y = player.getY();
            z = player.getZ();
            // Covers x from origin-42 to +42 and z from -42 to +48, shifted to chunk indices and
            // stored as chunk-corner block positions. For an origin at 0,0: x chunks -3..2
            // (arithmetic shift floors -42 to -3) and z chunks -3..3, so 42 chunks.
            for (int chunkX = (origin.x() - 42) >> 4; chunkX <= (origin.x() + 42) >> 4; chunkX++)
                for (int chunkZ = (origin.z() - 42) >> 4; chunkZ <= (origin.z() + 48) >> 4; chunkZ++)
                    chunks.add(new BlockPos(chunkX << 4, 0, chunkZ << 4));
            // Once this trial's arena was fully built for the player, placement is skipped by
            // starting the cursor at the end; chunks are still loaded and arrive still runs.
            if (WelveniaProfessions.data(player).getBooleanOr("arena:" + trial.id(), false)) cursor = blocks.size();
        }
    }

    static boolean inside(Level level) { return level.dimension().equals(DIMENSION); }
    /**
     * A queued build blocks a second enter until it finishes or is cancelled.
     */
    static boolean preparing(ServerPlayer player) { return PENDING.containsKey(player.getUUID()); }

    // Pulls a player who strays outside the arena bounds back to its entry.
    static void border(ServerPlayer player) {
        // Runs once every 20 of the player's own ticks.
        if (player.tickCount % 20 != 0) return;
        if (!inside(player.level())) {
            // Outside the dimension, a living player still holding RETURN loses RETURN and TRIAL,
            // so respawn no longer sends them back and leave returns 0.
            if (player.isAlive() && player.getPersistentData().contains(RETURN)) {
                player.getPersistentData().remove(RETURN);
                player.getPersistentData().remove(TRIAL);
            }
            return;
        }
        var trial = WelveniaProfessionTrials.byId(player.getPersistentData().getStringOr(TRIAL, ""));
        if (trial == null) return;
        int slot = WelveniaProfessions.data(player).getIntOr("slot:" + trial.id(), -1);
        // Without a valid slot there is no arena origin, so no bounds are enforced.
        if (slot < 0 || slot >= 1_000_000) return;
        var pos = WelveniaCareerArena.origin(slot);
        double dx = player.getX() - pos.x();
        double dz = player.getZ() - pos.z();
        // Bounds are relative to the slot origin in x and z but absolute in y, since translate
        // keeps the relative y. A player 41 blocks east of the origin, or below y 53, is moved
        // back to the entry.
        if (Math.abs(dx) <= 40 && dz >= -40 && dz <= 46 && player.getY() >= 53 && player.getY() <= 112) return;
        var entry = translate(pos, WelveniaCareerArena.ENTRY);
        player.teleportTo(player.level(), entry.getX() + 0.5, entry.getY(), entry.getZ() + 0.5,
                Set.of(), 0, 0, true);
    }

    static void enter(ServerPlayer player, WelveniaProfessionTrials.Trial trial) {
        // Cheap checks run first; none of them touch stored progress.
        if (!WelveniaProfessions.valid(player) || !player.isAlive() || player.isSpectator()
                || inside(player.level()) || preparing(player)) return;
        var tag = WelveniaProfessions.data(player);
        // WelveniaCareerFlow decides from the stored trial state, preparation, lesson eligibility
        // and the two location checks.
        if (!WelveniaCareerFlow.enter(tag.getIntOr(trial.id(), 0), WelveniaProfessions.prepared(player, trial),
                WelveniaProfessionTrials.eligible(trial, lesson -> WelveniaProfessions.unlocked(player, lesson)),
                inside(player.level()), preparing(player))) return;
        var level = player.level().getServer().getLevel(DIMENSION);
        // The level is null when the dimension is not loaded on this server.
        if (level == null) {
            tell(player, "시련 공간을 불러오지 못했어. 수정본을 적용한 뒤 월드를 다시 열어줘.");
            return;
        }
        // A slot is assigned once per trial and saved with the player's profession data, so
        // re-entry reuses the same arena.
        int slot = tag.getIntOr("slot:" + trial.id(), -1);
        if (slot < 0) {
            // The counter lives in the arena dimension's data storage and starts at 0 in a new
            // world.
            var allocation = level.getDataStorage().computeIfAbsent(Allocation.TYPE);
            // Slots are capped at 0..999,999; a corrupt or exhausted counter refuses new
            // allocations.
            if (allocation.next < 0 || allocation.next >= 1_000_000) {
                tell(player, "시련 공간을 더 배정할 수 없어.");
                return;
            }
            // Post-increment hands out the current value; setDirty makes sure the advanced counter
            // is saved.
            slot = allocation.next++; allocation.setDirty();
            tag.putInt("slot:" + trial.id(), slot);
            WelveniaProfessions.save(player, tag);
        }
        // Guards slots read from earlier records, which skip the allocation range check.
        if (slot >= 1_000_000) { tell(player, "시련 공간 기록을 확인해야 해."); return; }
        PENDING.put(player.getUUID(), new Pending(player, trial, slot));
        tell(player, "시련 공간을 준비하고 있어. 잠시 이 자리에 머물러줘. 준비가 끝나면 입장해.");
    }

    /**
     * Advances queued builds under a 4 ms budget per server tick shared by all jobs. Each job
     * first loads all its chunks, then places up to 256 blocks per tick. When both are done it
     * records the arena as built and calls arrive.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post post) {
        long deadline = System.nanoTime() + 4_000_000L;
        var iterator = PENDING.entrySet().iterator();
        var seen = new ArrayList<UUID>();
        while (iterator.hasNext()) {
            var entry = iterator.next(); seen.add(entry.getKey());
            // Looks the player up by UUID in the online list; a logged-out player gives null and
            // cancels the job.
            var player = post.getServer().getPlayerList().getPlayers().stream()
                    .filter(candidate -> candidate.getUUID().equals(entry.getKey())).findFirst().orElse(null);
            var pending = entry.getValue();
            // Cancels if the player is gone, dead, spectating, changed level, or moved more than
            // 12 blocks from the start (squared distance over 144; moving 9 in x and 9 in z gives
            // 162 and cancels).
            if (player == null || !player.isAlive() || player.isSpectator()
                    || player.level() != pending.source
                    || Math.pow(player.getX() - pending.x, 2) + Math.pow(player.getY() - pending.y, 2)
                        + Math.pow(player.getZ() - pending.z, 2) > 144) {
                iterator.remove();
                if (player != null) tell(player, "입장 준비를 취소했어. 시련 기록은 유지돼. 준비되면 [시련 입장]을 다시 눌러줘.");
                continue;
            }
            // The trial's stored state must still be 1 and the player still prepared; otherwise
            // the build is dropped.
            if (!WelveniaProfessions.valid(player)
                    || WelveniaProfessions.data(player).getIntOr(pending.trial.id(), 0) != 1
                    || !WelveniaProfessions.prepared(player, pending.trial)) {
                iterator.remove();
                tell(player, "시련 진행 상태가 바뀌어서 입장 준비를 취소했어. H에서 현재 목표를 확인해줘.");
                continue;
            }
            var level = post.getServer().getLevel(DIMENSION);
            if (level == null) { iterator.remove(); continue; }
            try {
                // Each getChunk loads or generates the chunk synchronously, which is why it runs
                // inside the time budget.
                while (pending.chunk < pending.chunks.size() && System.nanoTime() < deadline) {
                    var chunkOrigin = pending.chunks.get(pending.chunk++);
                    level.getChunk(chunkOrigin.getX() >> 4, chunkOrigin.getZ() >> 4);
                }
                // Caps placements at 256 per job per tick, even when time remains.
                int limit = Math.min(pending.blocks.size(), pending.cursor + 256);
                // Block placement only starts after every chunk has been loaded.
                while (pending.chunk == pending.chunks.size() && pending.cursor < limit && System.nanoTime() < deadline) {
                    var placement = pending.blocks.get(pending.cursor);
                    var pos = translate(pending.origin, placement.pos());
                    var expected = WelveniaVillageWorld.connectedState(placement, pending.plan.tiles());
                    // Matching blocks are skipped without writing. Flag 2 sends the change to
                    // clients without neighbour updates. A failed setBlock stops this job for the
                    // tick, and the same placement is retried next tick.
                    if (level.getBlockState(pos).equals(expected) || level.setBlock(pos, expected, 2)) pending.cursor++;
                    else break;
                }
                // Every 100 player ticks shows integer progress, for example cursor 1280 of 5120
                // blocks gives 25%.
                if (player.tickCount % 100 == 0) player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(
                        "시련 입장 준비 · " + pending.cursor * 100 / pending.blocks.size()
                                + "% · 자리에 머물러줘")), true);
                // Saving the arena flag here lets later entries skip placement (see the Pending
                // constructor).
                if (pending.chunk == pending.chunks.size() && pending.cursor == pending.blocks.size()) {
                    iterator.remove();
                    var tag = WelveniaProfessions.data(player);
                    tag.putBoolean("arena:" + pending.trial.id(), true);
                    WelveniaProfessions.save(player, tag);
                    arrive(player, level, pending);
                }
            } catch (RuntimeException exception) {
                iterator.remove();
                Welvenia.LOGGER.error("Unable to prepare career trial {}", pending.trial.id(), exception);
                tell(player, "시련 공간 준비에 실패했어. 진행 기록은 유지돼. 다시 입장해줘.");
            }
            // Once the budget is spent, the remaining jobs wait for the next tick.
            if (System.nanoTime() >= deadline) break;
        }
        // Fair time slicing; LinkedHashMap order otherwise starves later players.
        for (var id : seen) { var pending = PENDING.remove(id); if (pending != null) PENDING.put(id, pending); }
    }

    /**
     * Finishes the arena and moves the player in. It clears a 3x3 pad at the entry, places the
     * return stone, reuses or spawns the owned boss and checks the entry is safe. Only then does
     * it teleport and store the return point and trial. Any early return leaves the player where
     * they were.
     */
    private static void arrive(ServerPlayer player, ServerLevel level, Pending pending) {
        var station = translate(pending.origin, WelveniaCareerArena.ENTRY);
        var arenaBoss = translate(pending.origin, WelveniaCareerArena.boss(pending.trial.id()));
        // Gives each of the 3x3 cells a stone floor and two blocks of air so the player lands
        // standing.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            var floor = station.offset(dx, 0, dz);
            level.setBlock(floor.below(), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
            level.setBlock(floor, Blocks.AIR.defaultBlockState(), 2);
            level.setBlock(floor.above(), Blocks.AIR.defaultBlockState(), 2);
        }
        // Return stone that sends the player back when right-clicked.
        level.setBlock(translate(pending.origin, WelveniaCareerArena.RETURN), Blocks.LODESTONE.defaultBlockState(), 2);
        // Looks for a living boss of this trial's type owned by this player within 110 blocks, so
        // re-entering does not spawn a duplicate.
        var existing = level.getEntitiesOfClass(Mob.class, new AABB(station).inflate(110), candidate ->
                candidate.isAlive() && BuiltInRegistries.ENTITY_TYPE.getKey(candidate.getType()).getPath()
                        .equals(pending.trial.boss()) && player.getStringUUID().equals(
                        candidate.getPersistentData().getStringOr(OWNER, ""))
                        && pending.trial.id().equals(candidate.getPersistentData().getStringOr(TRIAL, "")));
        var boss = existing.isEmpty() ? boss(level, pending.trial.id(), arenaBoss) : existing.get(0);
        if (boss == null) { tell(player, "시련 상대를 준비하지 못했어. 다시 입장해줘."); return; }
        // Only a newly created boss is tagged and added; a reused one already carries its tags.
        if (existing.isEmpty()) {
            boss.getPersistentData().putString(OWNER, player.getStringUUID());
            boss.getPersistentData().putString(TRIAL, pending.trial.id());
            boss.setPersistenceRequired(); // keeps the boss from despawning
            if (!level.addFreshEntity(boss)) { tell(player, "시련 상대를 불러오지 못했어. 다시 입장해줘."); return; }
        }
        // Checked after the boss is added, so a blocked entry still leaves the boss in place for
        // the next attempt to find.
        if (!WelveniaChapterTravel.safe(level, station)) {
            tell(player, "시련 입구가 막혀 있어. 입장을 보류했어.");
            return;
        }
        var returnPoint = new CompoundTag();
        // Return point near the master's station in the master's region.
        var master = WelveniaHiddenSites.master(pending.trial.master());
        // Region 1 and 2 map to their own dimensions; any other region falls back to the dry
        // village dimension.
        returnPoint.putString("dimension", switch (master.region()) {
            case 1 -> WelveniaVillageWorld.DIMENSION.identifier().toString();
            case 2 -> WelveniaErdiaWorld.DIMENSION.identifier().toString();
            default -> WelveniaDryVillageWorld.DIMENSION.identifier().toString();
        });
        returnPoint.putDouble("x", master.station().x() + 0.5);
        returnPoint.putDouble("y", master.station().y());
        // The point sits two and a half blocks toward +z from the station, and yaw 180 faces back
        // toward it.
        returnPoint.putDouble("z", master.station().z() + 2.5);
        returnPoint.putDouble("yaw", 180.0);
        returnPoint.putDouble("pitch", 0.0);
        // RETURN is stored only after a successful teleport, so a failed move leaves no stale
        // return record.
        if (!player.teleportTo(level, station.getX() + 0.5, station.getY(), station.getZ() + 0.5,
                Set.of(), 0, 0, true)) { tell(player, "입장 이동에 실패했어. 다시 입장해줘."); return; }
        player.getPersistentData().put(RETURN, returnPoint);
        player.getPersistentData().putString(TRIAL, pending.trial.id());
        tell(player, "「" + pending.trial.title() + "」 시련에 들어왔어. 앞쪽의 " + pending.trial.bossName()
                + "에게 도전해줘.\n돌아가려면 입구의 귀환석을 우클릭하거나 H → 히든 시련에서 [시련 나가기]를 눌러줘.");
    }

    /**
     * Creates the boss for a trial id, or null for any id not listed. Some boss types are also
     * bound to their spawn position; the rest are only placed there.
     */
    private static Mob boss(ServerLevel level, String trial, BlockPos pos) {
        Mob entity = switch (trial) {
            case "druid" -> new WelveniaAncientBearEntity(Welvenia.ANCIENT_BEAR_ENTITY.get(), level);
            case "undertaker" -> new WelveniaBellWraithEntity(Welvenia.BELL_WRAITH_ENTITY.get(), level);
            case "wraith" -> new WelveniaArmorLordEntity(Welvenia.ANCIENT_ARMOR_LORD_ENTITY.get(), level);
            case "necromancer" -> new WelveniaBloodstainedArmorEntity(Welvenia.BLOODSTAINED_ARMOR_ENTITY.get(), level);
            case "souleater" -> new WelveniaMinePredatorEntity(Welvenia.MINE_PREDATOR_ENTITY.get(), level);
            case "soulbinder" -> new WelveniaSewerPredatorEntity(Welvenia.SEWER_PREDATOR_ENTITY.get(), level);
            case "soulreaper" -> new WelveniaGrimosEntity(Welvenia.GRIMOS_ENTITY.get(), level);
            default -> null; };
        if (entity == null) return null;
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        if (entity instanceof WelveniaAncientBearEntity bear) bear.bindDen(pos);
        if (entity instanceof WelveniaArmorLordEntity lord) lord.bindToAncientBattlefield(pos);
        if (entity instanceof WelveniaBloodstainedArmorEntity armor) armor.bindToKeep(pos);
        if (entity instanceof WelveniaMinePredatorEntity predator) predator.bindToCavern(pos);
        return entity;
    }

    /**
     * Returns 1 after a successful return and 0 otherwise, keeping RETURN on every failure so the
     * player can try again.
     */
    static int leave(ServerPlayer player) {
        // Any queued build is cancelled first, even if there is nothing to return to.
        PENDING.remove(player.getUUID());
        if (!player.getPersistentData().contains(RETURN)) return 0;
        var returnPoint = player.getPersistentData().getCompoundOrEmpty(RETURN);
        var dimension = Identifier.tryParse(returnPoint.getStringOr("dimension", ""));
        if (dimension == null) return 0;
        var level = player.level().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        if (level == null) return 0;
        // Missing coordinates fall back to x 0, y 64 and z 0.
        var saved = new BlockPos((int) Math.floor(returnPoint.getDoubleOr("x", 0)),
                (int) Math.floor(returnPoint.getDoubleOr("y", 64)),
                (int) Math.floor(returnPoint.getDoubleOr("z", 0)));
        BlockPos safe = null;
        // Searches outward in square rings of radius 0 to 6, trying heights 0 to 4 above the saved
        // point for each ring. A nearer ring always wins over a lower height on a farther one, and
        // the first safe cell found stops every loop.
        for (int radius = 0; radius <= 6 && safe == null; radius++)
            for (int dy = 0; dy <= 4 && safe == null; dy++)
            for (int dx = -radius; dx <= radius && safe == null; dx++)
                for (int dz = -radius; dz <= radius && safe == null; dz++) {
                    // Keeps only cells on the ring's edge (Chebyshev distance equal to radius), so
                    // each cell is tested once; radius 1 tests 8 cells.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    var candidate = saved.offset(dx, dy, dz);
                    // Loads the candidate's chunk so the safety check reads real blocks.
                    level.getChunk(candidate.getX() >> 4, candidate.getZ() >> 4);
                    if (WelveniaChapterTravel.safe(level, candidate)) safe = candidate;
                }
        if (safe == null) { tell(player, "복귀 위치 주변이 막혀 있어. 귀환 기록을 유지했어."); return 0; }
        if (!player.teleportTo(level, safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5,
                Set.of(), (float) returnPoint.getDoubleOr("yaw", 0), 0, true)) return 0;
        // Tags are cleared only after the teleport succeeds.
        player.getPersistentData().remove(RETURN);
        player.getPersistentData().remove(TRIAL);
        tell(player, "시련에서 돌아왔어. 완료했다면 같은 스승에게 말을 걸고 [보고 / 해금]을 눌러줘.");
        return 1;
    }

    /**
     * Only x and z are offset by the origin; y comes from the relative position unchanged.
     */
    private static BlockPos translate(WelveniaVillageLayout.Pos origin, WelveniaVillageLayout.Pos relative) {
        return new BlockPos(origin.x() + relative.x(), relative.y(), origin.z() + relative.z());
    }

    private static void tell(ServerPlayer player, String message) { player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(message))); }

    @SubscribeEvent
    public static void portal(PlayerInteractEvent.RightClickBlock event) {
        // Only the main-hand event counts, since the interaction event fires once per hand.
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer player)
                || !inside(player.level())) return;
        var trial = WelveniaProfessionTrials.byId(player.getPersistentData().getStringOr(TRIAL, ""));
        if (trial == null) return;
        int slot = WelveniaProfessions.data(player).getIntOr("slot:" + trial.id(), -1);
        // The clicked block must be this slot's return stone. Cancelling with SUCCESS stops the
        // click from doing anything else before leave runs.
        if (slot >= 0 && event.getPos().equals(translate(WelveniaCareerArena.origin(slot), WelveniaCareerArena.RETURN))) {
            event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS); leave(player);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone clone) {
        if (!(clone.getEntity() instanceof ServerPlayer player)) return;
        var old = clone.getOriginal().getPersistentData();
        if (old.contains(RETURN)) player.getPersistentData().put(RETURN, old.getCompoundOrEmpty(RETURN).copy());
        if (old.contains(TRIAL)) player.getPersistentData().putString(TRIAL, old.getStringOr(TRIAL, ""));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.getPersistentData().contains(RETURN)) leave(player);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Only players who log in while inside the dimension are told how to continue or leave.
        if (!(event.getEntity() instanceof ServerPlayer player) || !inside(player.level())) return;
        tell(player, "시련 기록이 유지되어 있어. H → 히든 시련에서 현재 목표를 확인하거나 [시련 나가기]로 스승에게 돌아갈 수 있어.");
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { PENDING.remove(event.getEntity().getUUID()); }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void defeated(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player) || !inside(player.level())) return;
        for (var boss : player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(120),
                mob -> player.getStringUUID().equals(mob.getPersistentData().getStringOr(OWNER, "")))) boss.discard();
    }

    @SubscribeEvent
    public static void summoned(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !inside(level)
                || !(event.getEntity() instanceof Mob summon) || summon.getPersistentData().contains(OWNER)) return;
        var owners = level.getEntitiesOfClass(Mob.class, summon.getBoundingBox().inflate(96),
                mob -> mob.getPersistentData().contains(OWNER));
        if (owners.isEmpty()) return;
        // Cannot throw, because owners was checked as non-empty just above.
        var owner = owners.stream().min(Comparator.comparingDouble(summon::distanceToSqr)).orElseThrow();
        summon.getPersistentData().putString(OWNER, owner.getPersistentData().getStringOr(OWNER, ""));
        summon.getPersistentData().putString(TRIAL, owner.getPersistentData().getStringOr(TRIAL, ""));
    }

    /**
     * Dropping PLANS makes each trial's plan be rebuilt on first use after a restart.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { PENDING.clear(); PLANS.clear(); }
    @SubscribeEvent public static void spawning(MobSpawnEvent.PositionCheck check) {
        // Inside arenas, every spawn type that WelveniaTownSpawnPolicy calls natural is refused.
        if (inside(check.getLevel().getLevel()) && WelveniaTownSpawnPolicy.natural(check.getSpawnType().name()))
            check.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
    }
    /**
     * World-saved counter of the next free arena slot, serialised as a single integer through the
     * codec.
     */
    static final class Allocation extends SavedData {
        static final SavedDataType<Allocation> TYPE = new SavedDataType<>(
                Identifier.fromNamespaceAndPath("welvenia", "career_allocations_v1"), Allocation::new,
                Codec.INT.xmap(Allocation::new, allocation -> allocation.next));
        int next;
        Allocation() {}
        Allocation(int next) { this.next = next; }
    }
}
