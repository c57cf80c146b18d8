/*
 * Builds a walled goblin raid fort, registers it, and runs it as a dungeon until its boss Gruk is
 * killed. generateForPlayer picks a spot 104 blocks ahead of the player along a cardinal axis,
 * flattens the ground, places every structure through site-local (side, along, height)
 * coordinates, spawns defenders and stores a Site in the per-level SITES map. restoreNatural
 * registers a Site for a marker-backed dungeon without placing any blocks. tickFromPlayer then
 * runs each Site once per level tick: it spawns defenders late, counts alarm towers, spawns Gruk
 * when a player nears the plaza and detects completion. onGrukDeath finds the Site again through
 * the center coordinates stored on the boss and the anchor block below the center, and
 * forgetNatural and unloadNatural drop entries from the static maps.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static methods and state; a Site has no meaning outside the SITES map and the tick
 * loop that reads it.
 */
public final class WelveniaGoblinRaidDungeon {

    /**
     * Distance in blocks from the player to the new fort's center, measured along the cardinal
     * direction chosen by cardinalForward.
     */
    private static final int TEST_DISTANCE = 104;
    /**
     * Lateral half-extent of the terraformed fort rectangle; the stockade stands four blocks
     * inside it at side ±36, and the optional route and hidden cave lie beyond it.
     */
    private static final int HALF_WIDTH = 40;
    /**
     * The fort rectangle spans along -50 to 62 from the center, with negative values toward the
     * approach and the player who created it.
     */
    private static final int FORT_MIN_ALONG = -50;
    private static final int FORT_MAX_ALONG = 62;
    /**
     * The flattened forest approach covers along -76 up to the fort's front edge at -50.
     */
    private static final int APPROACH_MIN_ALONG = -76;
    /**
     * Minimum number of blocks prepareColumn clears above each surface block, so trees and
     * overhangs inside the footprint are removed.
     */
    private static final int CLEAR_HEIGHT = 18;

    /**
     * Tag written into the persistent data of every defender spawned by spawnGroup;
     * spawnDungeonBoss uses it to find defenders to aggro.
     */
    private static final String KEY_DUNGEON_MOB = "welvenia_goblin_raid_mob";
    /**
     * Marks the Gruk spawned by spawnDungeonBoss, so onGrukDeath ignores every other mob death.
     */
    private static final String KEY_DUNGEON_BOSS = "welvenia_gruk_dungeon_boss";
    /**
     * These three keys store the Site center on the boss; onGrukDeath rebuilds a BlockPos from
     * them and matches it against Site.center with equals.
     */
    private static final String KEY_DUNGEON_X = "welvenia_gruk_dungeon_x";
    private static final String KEY_DUNGEON_Y = "welvenia_gruk_dungeon_y";
    private static final String KEY_DUNGEON_Z = "welvenia_gruk_dungeon_z";

    /**
     * In-memory registry of live sites per level, filled by generateForPlayer and restoreNatural
     * and emptied by tickFromPlayer, forgetNatural and unloadNatural; nothing in this class writes
     * it to disk.
     */
    private static final Map<ServerLevel, List<Site>> SITES = new HashMap<>();
    /**
     * Game time of the last tick run for each level, so several players calling tickFromPlayer in
     * the same tick advance the sites only once.
     */
    private static final Map<ServerLevel, Long> LAST_LEVEL_TICK = new HashMap<>();

    private WelveniaGoblinRaidDungeon() {
    }

    /**
     * Registers a Site for an existing marker-backed dungeon without placing blocks; the center
     * and facing come from the marker, so all site-local offsets resolve the same way as when the
     * fort was built.
     */
    public static void restoreNatural(ServerLevel level, Marker naturalMarker) {
        WelveniaNaturalDungeons.announce(level, naturalMarker, "고블린 약탈", 8);

        // A marker already registered, matched by UUID, is not added twice; sites without a marker
        // are skipped by the null check.
        for (Site registered : SITES.getOrDefault(level, List.of())) {
            if (registered.naturalMarker != null
                    && registered.naturalMarker.getUUID().equals(naturalMarker.getUUID())) {
                return;
            }
        }

        CompoundTag state = WelveniaNaturalDungeons.state(naturalMarker);
        // Completed dungeons are never re-registered, so they are not ticked again after a reload.
        if (state.getBooleanOr("completed", false)) {
            return;
        }

        Site site = new Site(
                WelveniaNaturalDungeons.center(naturalMarker),
                WelveniaNaturalDungeons.forward(naturalMarker));

        site.naturalMarker = naturalMarker;
        // Restoring boss_spawned keeps tickSite from spawning a second Gruk; if the boss is gone,
        // retryMissingBoss in tickFromPlayer can clear this flag again.
        site.bossSpawned = state.getBooleanOr("boss_spawned", false);

        // These side/along pairs must stay equal to the three buildAlarmTower calls in
        // generateForPlayer, because tower cores are only read back by position.
        // lastRemainingTowers still starts at 3, so a core that is already missing is reported as
        // destroyed on the first tick.
        int[][] towers = {{-29, 22}, {29, 31}, {29, -5}};
        for (int index = 0; index < 3; index++) {
            site.alarmCores[index] = site.at(towers[index][0], towers[index][1], 12);
            site.alarmPosts[index] = site.at(towers[index][0], towers[index][1], 1);
        }

        site.bossUuid = WelveniaNaturalDungeons.bossUuid(naturalMarker);
        SITES.computeIfAbsent(level, unused -> new ArrayList<>()).add(site);
    }

    /**
     * Returns where the entrance would be for a fort centered on the given ground position, always
     * assuming forward (0,0,1). Example: ground (100, 64, 200) gives at(0, -69, 1) = (100, 64,
     * 131).
     */
    public static BlockPos managedEntrance(BlockPos naturalGroundPos) {
        Site probe = new Site(naturalGroundPos, new Vec3(0.0, 0.0, 1.0));
        return probe.entrancePos();
    }


    /**
     * Removes only the sites whose marker UUID matches; sites created by generateForPlayer have no
     * marker and are never removed here.
     */
    public static void forgetNatural(ServerLevel level, UUID naturalMarkerId) {
        List<Site> sites = SITES.get(level);
        if (sites != null) {
            sites.removeIf(site -> site.naturalMarker != null
                    && site.naturalMarker.getUUID().equals(naturalMarkerId));
        }
    }

    /**
     * Drops every site and the tick stamp for the level, so a reloaded level starts with an empty
     * registry until restoreNatural runs again.
     */
    public static void unloadNatural(ServerLevel level) {
        SITES.remove(level);
        LAST_LEVEL_TICK.remove(level);
    }

    /**
     * Builds a full fort in front of the player in one call, then registers it. It aborts with a
     * chat message if an unfinished site is within 170 blocks, if the target column has no dry
     * ground, or if the sampled terrain is too steep or wet.
     */
    public static void generateForPlayer(ServerPlayer player) {
        ServerLevel level = player.level();
        // Only unfinished sites block a new build, because nearestActiveSite skips completed ones.
        Site nearby = nearestActiveSite(level, player.position(), 170.0D);
        if (nearby != null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(
                    "이미 근처에 '고블린 약탈' 던전이 있습니다. 좌표: "
                            + nearby.center.getX() + ", "
                            + nearby.center.getY() + ", "
                            + nearby.center.getZ())
                    .withStyle(ChatFormatting.YELLOW)));
            return;
        }

        // The look vector is snapped to one axis, so every structure offset lands on whole blocks.
        // Example: looking toward (0.3, -0.5, -0.8) gives forward (0, 0, -1), and a player at z 10
        // targets z -94.
        Vec3 forward = cardinalForward(player.getLookAngle());
        Vec3 target = player.position().add(forward.scale(TEST_DISTANCE));
        int x = (int) Math.floor(target.x);
        int z = (int) Math.floor(target.z);
        // naturalGroundY returns the first air block above the ground, so the center's Y is one
        // above the ground surface, and at(...height 0) then addresses that ground row.
        int naturalY = naturalGroundY(level, x, z);
        if (naturalY == Integer.MIN_VALUE) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("고블린 요새를 만들 수 있는 마른 지형을 찾지 못했습니다.")
                    .withStyle(ChatFormatting.RED)));
            return;
        }

        BlockPos center = new BlockPos(x, naturalY, z);
        // Checks the sampled height spread before any block is placed, so a rejected spot leaves
        // the world untouched.
        if (!isSafeTerrain(level, center, forward)) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(
                            "지형 경사가 너무 크거나 물이 있습니다. 조금 더 평평한 곳에서 다시 시도하세요.")
                    .withStyle(ChatFormatting.RED)));
            return;
        }

        Site site = new Site(center, forward);
        // The same seed and center always give the same random layout of crates, trees and surface
        // blocks.
        RandomSource random = RandomSource.create(level.getSeed() ^ center.asLong() ^ 0x6A72756B4C61726DL);

        // terraform must run first: it flattens and clears the whole footprint, and every later
        // builder places blocks on top of that level surface.
        terraform(level, site, random);
        // The crying obsidian anchor sits two blocks below the surface under the center;
        // onGrukDeath turns it into obsidian, and tickSite treats that as a condition for
        // completion.
        level.setBlock(anchor(center), Blocks.CRYING_OBSIDIAN.defaultBlockState(), 3);

        // Paths are laid after terraform and overwrite its surface; buildBossPlaza later
        // overwrites the paths again with its stone floor from along 31 on.
        buildMainPaths(level, site, random);
        buildForestApproach(level, site, random);
        buildOuterRaidCamp(level, site, random);
        buildStockade(level, site, random);
        buildGate(level, site);

        // Alarm towers must be built before populateDungeon, because buildAlarmTower fills
        // site.alarmPosts, which spawnGroup uses as rally points for role-1 goblins.
        buildBarracks(level, site, random);
        buildWarehouse(level, site, random);
        buildPrisonPens(level, site);
        buildAlarmTower(level, site, 0, -29, 22, random);
        buildAlarmTower(level, site, 1, 29, 31, random);
        buildAlarmTower(level, site, 2, 29, -5, random);
        buildBossPlaza(level, site, random);

        // Runs after buildStockade so the air it places at side 36 also clears the two wall gaps
        // that buildStockade leaves open.
        buildOptionalRoute(level, site, random);
        buildHiddenCave(level, site, random);

        // Generated sites spawn defenders at once because their chunks are loaded; marker-backed
        // sites wait for tickSite's chunk check instead.
        populateDungeon(level, site);
        SITES.computeIfAbsent(level, unused -> new ArrayList<>()).add(site);

        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("DUNGEON | 고블린 약탈")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)));
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("경보탑 3개를 파괴하면 그룩의 초기 지원을 약화시킬 수 있습니다.")
                .withStyle(ChatFormatting.YELLOW)));
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("오른쪽 외곽에는 우회 탐험로와 숨겨진 동굴이 있습니다. 바로 보스방으로 가면 경보는 그대로 유지됩니다.")
                .withStyle(ChatFormatting.GRAY)));
        // Both positions are world coordinates from Site, so players can navigate to the entrance
        // and to Gruk's dais.
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(
                        "입구 좌표: " + posText(site.entrancePos())
                                + "  |  보스 광장: " + posText(site.bossPos()))
                .withStyle(ChatFormatting.DARK_GRAY)));
    }

    /**
     * Advances every registered site in the player's level, at most once per game tick. Per site
     * it drops dormant ones, syncs completion from the marker, re-arms a missing boss, runs
     * tickSite, saves state to the marker, and removes completed sites that have aged out.
     */
    public static void tickFromPlayer(ServerPlayer player) {
        ServerLevel level = player.level();
        long now = level.getGameTime();
        Long lastTick = LAST_LEVEL_TICK.get(level);

        // Example: three players in one level at game time 1200 each call this; only the first
        // call runs the loop and the other two return here.
        if (lastTick != null && lastTick == now) {
            return;
        }

        LAST_LEVEL_TICK.put(level, now);
        List<Site> sites = SITES.get(level);
        if (sites == null || sites.isEmpty()) {
            return;
        }

        // An explicit Iterator is used so sites can be removed while the list is being walked
        // without a concurrent modification error.
        Iterator<Site> iterator = sites.iterator();
        while (iterator.hasNext()) {
            Site site = iterator.next();
            // Dormant sites are removed from memory before any other work; restoreNatural can
            // register them again later.
            if (WelveniaNaturalDungeons.dormant(level, site.naturalMarker)) {
                iterator.remove();
                continue;
            }

            if (WelveniaNaturalDungeons.completed(site.naturalMarker)) {
                site.completed = true;
            }

            // When retryMissingBoss reports true, the boss flag and UUID are cleared, so tickSite
            // spawns a fresh Gruk the next time a player enters the boss-entry radius.
            if (site.bossSpawned
                    && WelveniaNaturalDungeons.retryMissingBoss(
                    level, site.naturalMarker, site.bossPos())) {
                site.bossSpawned = false;
                site.bossUuid = null;
            }

            tickSite(level, site);

            // State is written back every tick, so boss and completion changes made in tickSite
            // reach the marker right away.
            WelveniaNaturalDungeons.save(
                    site.naturalMarker,
                    site.bossSpawned,
                    site.completed,
                    null);

            // A completed site is dropped after more than 6000 ticks once no living non-spectator
            // player is within 150 blocks of its center.
            if (site.completed
                    && level.getGameTime() - site.completedGameTime > 6000L
                    && nearestPlayer(level, centerVec(site.center), 150.0D) == null) {
                iterator.remove();
            }
        }

        // An empty list is removed, so SITES only holds levels that still have sites.
        if (sites.isEmpty()) {
            SITES.remove(level);
        }
    }

    /**
     * Finishes a dungeon when its tagged Gruk dies: it turns the anchor to obsidian, marks the
     * matching Site completed, and sends completion messages to the given player.
     */
    public static void onGrukDeath(LivingEntity mob, ServerPlayer player) {
        if (!mob.getPersistentData().getBooleanOr(KEY_DUNGEON_BOSS, false)) {
            return;
        }
        if (!(mob.level() instanceof ServerLevel level)) {
            return;
        }

        // Missing keys read as 0. This is harmless for a tagged boss, since spawnDungeonBoss
        // writes all three together with the boss flag.
        BlockPos stored = new BlockPos(
                mob.getPersistentData().getIntOr(KEY_DUNGEON_X, 0),
                mob.getPersistentData().getIntOr(KEY_DUNGEON_Y, 0),
                mob.getPersistentData().getIntOr(KEY_DUNGEON_Z, 0));

        BlockPos anchor = anchor(stored);
        // The anchor changes only while it is still crying obsidian; tickSite needs this obsidian,
        // together with the boss being gone, before it marks the site completed.
        if (level.getBlockState(anchor).is(Blocks.CRYING_OBSIDIAN)) {
            level.setBlock(anchor, Blocks.OBSIDIAN.defaultBlockState(), 3);
        }

        List<Site> sites = SITES.get(level);
        if (sites != null) {
            for (Site site : sites) {
                // BlockPos equality matches the stored center exactly; if no registered site
                // matches, only the anchor block and the messages take effect.
                if (site.center.equals(stored)) {
                    site.completed = true;
                    site.completedGameTime = level.getGameTime();
                    break;
                }
            }
        }

        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("던전 완료 | 고블린 약탈")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)));
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("그룩의 중앙 광장이 조용해졌다.")
                .withStyle(ChatFormatting.GRAY)));
    }

    /**
     * Does nothing once completed. Otherwise it spawns marker-site defenders when their chunks
     * load, reports destroyed towers, spawns Gruk when a player reaches the plaza entrance, and
     * marks completion when the boss is gone and the anchor is obsidian.
     */
    private static void tickSite(ServerLevel level, Site site) {
        if (site.completed) {
            return;
        }

        if (site.naturalMarker != null
                && !WelveniaNaturalDungeons.state(site.naturalMarker)
                .getBooleanOr("populated", false)) {
            // Only populate once all corners of the fort are loaded.
            boolean[] ready = {true};
            // Four sample columns at side ±30 and along -49 and 44 stand in for the fort's extent;
            // all four chunks must be loaded before defenders are spawned.
            int[] sampleSides = {-HALF_WIDTH + 10, HALF_WIDTH - 10};
            int[] sampleAlongs = {FORT_MIN_ALONG + 1, FORT_MAX_ALONG - 18};

            for (int side : sampleSides) {
                for (int along : sampleAlongs) {
                    if (!level.hasChunkAt(site.at(side, along, 0))) {
                        ready[0] = false;
                    }
                }
            }

            // The populated flag is set right after spawning, so the 16 defenders are created only
            // once per marker.
            if (ready[0]) {
                populateDungeon(level, site);
                WelveniaNaturalDungeons.setPopulated(site.naturalMarker);
            }
        }

        // The tower count only updates lastRemainingTowers when it drops, so rebuilding a redstone
        // core never raises it again.
        int remaining = countRemainingAlarmTowers(level, site);
        if (remaining < site.lastRemainingTowers) {
            int destroyed = site.lastRemainingTowers - remaining;
            site.lastRemainingTowers = remaining;

            for (ServerPlayer player : playersNear(level, centerVec(site.center), 95.0D)) {
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(
                                "경보탑 파괴!  남은 경보망 " + remaining + "/3")
                        .withStyle(remaining == 0 ? ChatFormatting.GREEN : ChatFormatting.YELLOW)));
            }

            // Volume grows with how many towers fell in one tick: 1 gives 0.93, 2 gives 1.11 and 3
            // gives 1.29, all under the 1.4 cap.
            level.playSound(
                    null,
                    site.center.getX() + 0.5D,
                    site.center.getY() + 4.0D,
                    site.center.getZ() + 0.5D,
                    SoundEvents.ANVIL_LAND,
                    SoundSource.HOSTILE,
                    Math.min(1.4F, 0.75F + destroyed * 0.18F),
                    0.78F);
            // Twenty-four smoke particles spread 2.5 blocks sideways and 1 block vertically above
            // the center mark each tower loss.
            level.sendParticles(
                    ParticleTypes.SMOKE,
                    site.center.getX() + 0.5D,
                    site.center.getY() + 5.5D,
                    site.center.getZ() + 0.5D,
                    24,
                    2.5D,
                    1.0D,
                    2.5D,
                    0.03D);
            if (remaining == 0) {
                for (ServerPlayer player : playersNear(level, centerVec(site.center), 95.0D)) {
                    player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("요새 경보망 완전 무력화 — 그룩의 초기 지원이 최소화됩니다.")
                            .withStyle(ChatFormatting.GREEN)));
                }
            }
        }

        // Until the boss spawns, each tick only looks for a player within 14 blocks of the entry
        // point at along 34; the return skips the completion check, which needs a boss UUID.
        if (!site.bossSpawned) {
            ServerPlayer close = nearestPlayer(
                    level, centerVec(site.bossEntryPos()), 14.0D);
            if (close != null) {
                spawnDungeonBoss(level, site, close, remaining);
            }
            return;
        }

        // The survivor search uses a box 55 blocks around the dais. A boss that leaves it is not
        // found, but completion still waits for the obsidian anchor, so a boss that only wandered
        // off does not end the dungeon.
        if (site.bossUuid != null) {
            List<WelveniaGoblinEntity> survivors = level.getEntitiesOfClass(
                    WelveniaGoblinEntity.class,
                    new AABB(site.bossPos()).inflate(55.0D),
                    mob -> mob.isAlive() && mob.getUUID().equals(site.bossUuid));

            if (survivors.isEmpty() && level.getBlockState(anchor(site.center)).is(Blocks.OBSIDIAN)) {
                site.completed = true;
                site.completedGameTime = level.getGameTime();
            }
        }
    }

    /**
     * Spawns Gruk on the dais, scaled by the number of standing towers, tags it so onGrukDeath can
     * find the site, turns nearby defenders on the triggering player, and tells players within 95
     * blocks how many towers still support the boss.
     */
    private static void spawnDungeonBoss(
            ServerLevel level,
            Site site,
            ServerPlayer player,
            int remainingTowers
    ) {
        // The flag is set before spawning, so a later tick cannot start a second spawn for the
        // same site.
        site.bossSpawned = true;

        WelveniaGoblinEntity gruk = WelveniaGrukBoss.spawnAt(
                player,
                bottomCenterVec(site.bossPos()),
                remainingTowers);
        site.bossUuid = gruk.getUUID();
        WelveniaNaturalDungeons.bindBoss(site.naturalMarker, gruk);
        // These tags carry the site center on the entity itself, which lets onGrukDeath match the
        // site without holding a reference to it.
        gruk.getPersistentData().putBoolean(KEY_DUNGEON_BOSS, true);
        gruk.getPersistentData().putInt(KEY_DUNGEON_X, site.center.getX());
        gruk.getPersistentData().putInt(KEY_DUNGEON_Y, site.center.getY());
        gruk.getPersistentData().putInt(KEY_DUNGEON_Z, site.center.getZ());

        // Only live goblins tagged by spawnGroup inside a 68-block box around the center are
        // gathered; Gruk is excluded even if it carries the same tag.
        List<WelveniaGoblinEntity> defenders = level.getEntitiesOfClass(
                WelveniaGoblinEntity.class,
                new AABB(site.center).inflate(68.0D),
                mob -> mob.isAlive()
                        && mob != gruk
                        && mob.getPersistentData().getBooleanOr(KEY_DUNGEON_MOB, false));

        for (WelveniaGoblinEntity defender : defenders) {
            // Of those, only goblins within 46 blocks of the triggering player get that player as
            // their target.
            if (defender.distanceTo(player) <= 46.0F) {
                defender.setTarget(player);
            }
        }

        for (ServerPlayer near : playersNear(level, centerVec(site.center), 95.0D)) {
            near.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(
                            remainingTowers == 0
                                    ? "중앙 광장 진입 — 경보망 없이 그룩과 대면합니다."
                                    : "중앙 광장 진입 — 남은 경보탑 "
                                    + remainingTowers + "개가 그룩에게 지원을 보냅니다!")
                    .withStyle(remainingTowers == 0 ? ChatFormatting.GREEN : ChatFormatting.RED)));
        }
    }

    /**
     * Counts towers whose core is still a redstone block; a null core slot counts as a destroyed
     * tower.
     */
    private static int countRemainingAlarmTowers(ServerLevel level, Site site) {
        // For marker-backed sites, the previous count is returned while any core's chunk is not
        // loaded, so the number only changes when every core can be read.
        if (site.naturalMarker != null) {
            for (BlockPos core : site.alarmCores) {
                if (core != null && !level.hasChunkAt(core)) {
                    return site.lastRemainingTowers;
                }
            }
        }

        int count = 0;
        for (BlockPos core : site.alarmCores) {
            if (core != null && level.getBlockState(core).is(Blocks.REDSTONE_BLOCK)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Flattens four areas to the center's surface level: the fort rectangle, the tapering
     * approach, a ragged strip along the right outside the stockade, and the pad for the hidden
     * cave.
     */
    private static void terraform(ServerLevel level, Site site, RandomSource random) {
        for (int side = -HALF_WIDTH; side <= HALF_WIDTH; side++) {
            for (int along = FORT_MIN_ALONG; along <= FORT_MAX_ALONG; along++) {
                // Skips the two back corners where |side| > 37 and along > 52, so the rectangle's
                // rear corners keep their natural terrain.
                if (Math.abs(side) <= HALF_WIDTH - 3 || along <= FORT_MAX_ALONG - 10) {
                    prepareColumn(level, site.at(side, along, 0), dungeonSurfaceBlock(side, along, random));
                }
            }
        }

        for (int along = APPROACH_MIN_ALONG; along < FORT_MIN_ALONG; along++) {
            // The approach narrows toward its start: half-width 4 before along -66, 6 before -58,
            // then 9 up to the fort's front.
            int width = along < -66 ? 4 : along < -58 ? 6 : 9;
            for (int side = -width; side <= width; side++) {
                prepareColumn(
                        level,
                        site.at(side, along, 0),
                        random.nextInt(5) == 0 ? Blocks.PODZOL : Blocks.COARSE_DIRT);
            }
        }

        for (int along = -35; along <= 49; along++) {
            for (int side = 38; side <= 46; side++) {
                // Columns within 3 of side 42 are always flattened, while the rest of side 38 to
                // 46 is flattened with a one-in-three chance, which gives the outer route a ragged
                // edge.
                if (Math.abs(side - 42) <= 3 || random.nextInt(3) == 0) {
                    prepareColumn(level, site.at(side, along, 0),
                            random.nextInt(4) == 0 ? Blocks.MOSSY_COBBLESTONE : Blocks.COARSE_DIRT);
                }
            }
        }

        // Flattens side 44 to 58 and along 4 to 22, the ground under buildHiddenCave, which is
        // centered at side 50 and along 13.
        for (int along = 4; along <= 22; along++) {
            for (int side = 44; side <= 58; side++) {
                prepareColumn(level, site.at(side, along, 0),
                        random.nextInt(5) == 0 ? Blocks.MOSSY_COBBLESTONE : Blocks.COARSE_DIRT);
            }
        }
    }

    /**
     * Picks a surface block by zone. From along 30 on (the plaza) stone rolls to 1/8 cracked, 2/8
     * cobblestone and 5/8 stone bricks. The central road (|side| ≤ 6 from along -29) is coarse
     * dirt with 1/7 gravel, and elsewhere podzol is 1/9 with gravel on a further 1 in 5.
     */
    private static Block dungeonSurfaceBlock(int side, int along, RandomSource random) {
        if (along >= 30) {
            int roll = random.nextInt(8);
            return roll == 0
                    ? Blocks.CRACKED_STONE_BRICKS
                    : roll <= 2 ? Blocks.COBBLESTONE : Blocks.STONE_BRICKS;
        }

        if (along >= -29 && Math.abs(side) <= 6) {
            return random.nextInt(7) == 0 ? Blocks.GRAVEL : Blocks.COARSE_DIRT;
        }

        if (random.nextInt(9) == 0) {
            return Blocks.PODZOL;
        }
        if (random.nextInt(5) == 0) {
            return Blocks.GRAVEL;
        }
        return Blocks.COARSE_DIRT;
    }

    /**
     * Makes one column flat at surface.getY(): it fills up from the natural ground with dirt
     * topped by topBlock, or just sets topBlock when the ground is already at or above that
     * height, then clears everything above.
     */
    private static void prepareColumn(ServerLevel level, BlockPos surface, Block topBlock) {
        int x = surface.getX();
        int z = surface.getZ();
        int surfaceY = surface.getY();
        int natural = naturalGroundY(level, x, z);
        // Read before any blocks change, so the clear height also covers trees and overhangs that
        // stood on the original column.
        int oldSurface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;

        // Flag 2 sends the change to clients without neighbor updates, so mass terraforming does
        // not set off physics updates in every column.
        if (natural == Integer.MIN_VALUE || natural - 1 >= surfaceY) {
            level.setBlock(new BlockPos(x, surfaceY, z), topBlock.defaultBlockState(), 2);
        } else {
            // Example: with surfaceY 63 and natural 60 (ground top at 59), y 59 to 62 become dirt
            // and y 63 becomes topBlock.
            for (int y = natural - 1; y <= surfaceY; y++) {
                level.setBlock(
                        new BlockPos(x, y, z),
                        y == surfaceY ? topBlock.defaultBlockState() : Blocks.DIRT.defaultBlockState(),
                        2);
            }
        }

        // Example: surfaceY 63 under a tree topping out at 75 clears up to max(81, 81) = 81.
        // Because the bound is at least oldSurface + 6, higher ground in a hill column is cut away
        // as well.
        int clearTo = Math.max(surfaceY + CLEAR_HEIGHT, oldSurface + 6);
        for (int y = surfaceY + 1; y <= clearTo; y++) {
            BlockPos position = new BlockPos(x, y, z);
            if (!level.getBlockState(position).isAir()) {
                level.setBlock(position, Blocks.AIR.defaultBlockState(), 2);
            }
        }
    }

    /**
     * Samples 11 along positions (-68 to 52, step 12) by 7 side positions (-36 to 36, step 12), 77
     * columns in all. It fails if any column has water or no recognised ground, or if its
     * first-air height differs from the center's by more than 10.
     */
    private static boolean isSafeTerrain(ServerLevel level, BlockPos center, Vec3 forward) {
        int expectedY = center.getY();
        for (int along = -68; along <= 58; along += 12) {
            for (int side = -HALF_WIDTH + 4; side <= HALF_WIDTH - 4; side += 12) {
                BlockPos surface = at(center, forward, side, along, 0);
                int natural = naturalGroundY(level, surface.getX(), surface.getZ());
                if (natural == Integer.MIN_VALUE || Math.abs(natural - expectedY) > 10) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns one above the highest natural ground block in the column, or Integer.MIN_VALUE if
     * fluid is found first or no ground is found within 55 blocks of the top.
     */
    private static int naturalGroundY(ServerLevel level, int x, int z) {
        int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        // The scan stops 54 below the heightmap top, or at the world bottom if that is higher.
        int minY = Math.max(level.getMinY(), topY - 54);

        for (int y = topY; y >= minY; y--) {
            BlockState state = level.getBlockState(new BlockPos(x, y, z));
            // Any fluid, including a waterlogged block, above the ground rejects the column, so
            // forts are not built over water.
            if (!state.getFluidState().isEmpty()) {
                return Integer.MIN_VALUE;
            }
            if (state.is(Blocks.GRASS_BLOCK)
                    || state.is(Blocks.DIRT)
                    || state.is(Blocks.COARSE_DIRT)
                    || state.is(Blocks.PODZOL)
                    || state.is(Blocks.ROOTED_DIRT)
                    || state.is(Blocks.MOSS_BLOCK)
                    || state.is(Blocks.STONE)
                    || state.is(Blocks.DEEPSLATE)
                    || state.is(Blocks.SAND)
                    || state.is(Blocks.GRAVEL)
                    || state.is(Blocks.MUD)
                    || state.is(Blocks.SNOW_BLOCK)) {
                // Blocks not in this list, such as logs, are passed over. Example: grass at 63
                // under a trunk up to 70 returns 64.
                return y + 1;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Lays the central road from along -70 to 34; from along 27 on it uses stone bricks to meet
     * the plaza.
     */
    private static void buildMainPaths(ServerLevel level, Site site, RandomSource random) {
        for (int along = APPROACH_MIN_ALONG + 6; along <= 34; along++) {
            // The half-width is 3 on the approach, 5 through the outer camp and 4 inside the
            // stockade.
            int width = along < -48 ? 3 : along < -29 ? 5 : 4;
            for (int side = -width; side <= width; side++) {
                Block block = along >= 27
                        ? Blocks.STONE_BRICKS
                        : random.nextInt(6) == 0 ? Blocks.GRAVEL : Blocks.COARSE_DIRT;
                set(level, site.at(side, along, 0), block);
            }
        }
    }

    /**
     * Plants five pairs of small spruce trees at along -73, -68, -63, -58 and -53, 7 to 10 blocks
     * to either side of the road, then three pairs of torches at side ±4.
     */
    private static void buildForestApproach(ServerLevel level, Site site, RandomSource random) {
        for (int along = APPROACH_MIN_ALONG + 3; along <= -53; along += 5) {
            for (int sign : new int[]{-1, 1}) {
                // Height 1 puts the trunk base on the flattened surface, one block above the
                // surface row.
                BlockPos trunk = site.at(sign * (7 + random.nextInt(4)), along, 1);
                int height = 4 + random.nextInt(3);
                for (int y = 0; y < height; y++) {
                    set(level, trunk.above(y), Blocks.SPRUCE_LOG);
                }
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        // The diamond test keeps 21 of the 25 cells, cutting the corners of the
                        // 5x5 canopy layer at the top log.
                        if (Math.abs(dx) + Math.abs(dz) <= 3) {
                            persistentLeaves(level, trunk.above(height - 1).offset(dx, 0, dz));
                        }
                    }
                }
                // persistentLeaves only fills air, so the canopy never replaces the trunk or other
                // placed blocks.
                persistentLeaves(level, trunk.above(height));
                persistentLeaves(level, trunk.above(height + 1));
            }
        }

        for (int along : new int[]{APPROACH_MIN_ALONG + 6, APPROACH_MIN_ALONG + 14, APPROACH_MIN_ALONG + 22}) {
            set(level, site.at(-4, along, 1), Blocks.TORCH);
            set(level, site.at(4, along, 1), Blocks.TORCH);
        }
    }

    /**
     * Places four tents, four campfires with a 50% chance of a hay bale two blocks to the side of
     * each, and two crate clusters just inside the fort's front edge.
     */
    private static void buildOuterRaidCamp(ServerLevel level, Site site, RandomSource random) {
        buildTent(level, site, -16, FORT_MIN_ALONG + 8, Blocks.WOOL.pick(DyeColor.RED));
        buildTent(level, site, 15, FORT_MIN_ALONG + 7, Blocks.WOOL.pick(DyeColor.WHITE));
        buildTent(level, site, -23, FORT_MIN_ALONG + 15, Blocks.DARK_OAK_PLANKS);
        buildTent(level, site, 23, FORT_MIN_ALONG + 14, Blocks.WOOL.pick(DyeColor.RED));

        for (int[] point : new int[][]{{-6, FORT_MIN_ALONG + 10}, {7, FORT_MIN_ALONG + 12}, {-18, FORT_MIN_ALONG + 17}, {18, FORT_MIN_ALONG + 18}}) {
            set(level, site.at(point[0], point[1], 1), Blocks.CAMPFIRE);
            if (random.nextBoolean()) {
                set(level, site.at(point[0] + 2, point[1], 1), Blocks.HAY_BLOCK);
            }
        }

        scatterCrates(level, site, -27, FORT_MIN_ALONG + 3, 10, random);
        scatterCrates(level, site, 24, FORT_MIN_ALONG + 3, 10, random);
    }

    /**
     * Builds a 7-long tent with fence sides at ±3 and roofBlock walls and ridge; centerSide and
     * centerAlong are site-local, and everything sits from height 1 up.
     */
    private static void buildTent(
            ServerLevel level,
            Site site,
            int centerSide,
            int centerAlong,
            Block roofBlock
    ) {
        for (int along = -3; along <= 3; along++) {
            set(level, site.at(centerSide - 3, centerAlong + along, 1), Blocks.OAK_FENCE);
            set(level, site.at(centerSide + 3, centerAlong + along, 1), Blocks.OAK_FENCE);
            // Integer division gives height 4 for along 0 and ±1 and 3 for ±2 and ±3, which makes
            // the sloped look.
            int roofHeight = 4 - Math.abs(along) / 2;
            for (int side = -2; side <= 2; side++) {
                // The outer columns at ±2 get roof blocks on every row, and the two end rows along
                // ±3 are closed across their whole width.
                if (Math.abs(side) == 2 || along == -3 || along == 3) {
                    set(level, site.at(centerSide + side, centerAlong + along, Math.max(2, roofHeight)), roofBlock);
                }
            }
        }
        // The ridge fills along -2 to 2 at height 4 over the centre line.
        for (int along = -2; along <= 2; along++) {
            set(level, site.at(centerSide, centerAlong + along, 4), roofBlock);
        }
    }

    /**
     * Builds the palisade at side ±36 from along -30 to 58, plus the back wall at along 58 and the
     * front wall at along -30, leaving a 13-wide gate gap in the front.
     */
    private static void buildStockade(ServerLevel level, Site site, RandomSource random) {
        for (int along = -30; along <= 58; along++) {
            for (int sign : new int[]{-1, 1}) {
                // A post lands on every along that is a multiple of 3; Java's remainder is also 0
                // for negative multiples such as -30.
                int side = sign * 36;
                // Openings in the right wall for the optional route.
                if (sign > 0 && ((along >= -10 && along <= -2)
                        || (along >= 39 && along <= 45))) {
                    continue;
                }
                buildPalisadeTile(level, site.at(side, along, 1), along % 3 == 0, random);
            }
        }

        for (int side = -36; side <= 36; side++) {
            buildPalisadeTile(level, site.at(side, 58, 1), side % 3 == 0, random);
        }

        for (int side = -36; side <= 36; side++) {
            // Skipping |side| ≤ 6 leaves the gap that buildGate frames.
            if (Math.abs(side) > 6) {
                buildPalisadeTile(level, site.at(side, -30, 1), side % 3 == 0, random);
            }
        }
    }

    /**
     * A post is a 5- or 6-high spruce log column; any other tile is three planks topped, with 7/8
     * chance, by a fence, so the top of the wall looks uneven.
     */
    private static void buildPalisadeTile(ServerLevel level, BlockPos base, boolean post, RandomSource random) {
        if (post) {
            int height = 5 + random.nextInt(2);
            for (int y = 0; y < height; y++) {
                set(level, base.above(y), Blocks.SPRUCE_LOG);
            }
        } else {
            for (int y = 0; y < 3; y++) {
                set(level, base.above(y), Blocks.SPRUCE_PLANKS);
            }
            if (random.nextInt(8) != 0) {
                set(level, base.above(3), Blocks.SPRUCE_FENCE);
            }
        }
    }

    /**
     * Frames the front gap with two hollow towers at side 7 to 11 and -11 to -7, joins them with a
     * lintel at height 8, and lines the opening with fences at side ±4.
     */
    private static void buildGate(ServerLevel level, Site site) {
        for (int sign : new int[]{-1, 1}) {
            int side = sign * 9;
            for (int dx = -2; dx <= 2; dx++) {
                for (int y = 1; y <= 9; y++) {
                    // A tower cell is solid on its two outer columns, in the bottom two rows and
                    // in the top two rows. Logs at heights 3, 6 and 9 band the planks.
                    if (Math.abs(dx) == 2 || y <= 2 || y >= 8) {
                        set(level, site.at(side + dx, -30, y),
                                y % 3 == 0 ? Blocks.DARK_OAK_LOG : Blocks.SPRUCE_PLANKS);
                    }
                }
            }
            set(level, site.at(side, -30, 10), Blocks.CAMPFIRE);
        }

        // The lintel covers side 4 to 6 on each side only, so the centre of the gate stays open
        // above.
        for (int side = -6; side <= 6; side++) {
            if (Math.abs(side) > 3) {
                set(level, site.at(side, -30, 8), Blocks.DARK_OAK_LOG);
            }
        }

        for (int y = 1; y <= 5; y++) {
            set(level, site.at(-4, -30, y), Blocks.OAK_FENCE);
            set(level, site.at(4, -30, y), Blocks.OAK_FENCE);
        }
    }

    /**
     * Places a 20x24 dark-oak shell centered at side -21 and along -2, with five pairs of red and
     * white wool on each inner long wall and twelve scattered crates.
     */
    private static void buildBarracks(ServerLevel level, Site site, RandomSource random) {
        int side = -21;
        int along = FORT_MIN_ALONG + 48;
        buildBuildingShell(level, site, side, along, 20, 24, 7, Blocks.DARK_OAK_PLANKS, Blocks.COBBLESTONE);

        // Rows at along -10 to 6, step 4, place the wool just inside the walls at side -31 and
        // -11.
        for (int z = -8; z <= 8; z += 4) {
            set(level, site.at(side - 6, along + z, 1), Blocks.WOOL.pick(DyeColor.RED));
            set(level, site.at(side - 5, along + z, 1), Blocks.WOOL.pick(DyeColor.WHITE));
            set(level, site.at(side + 6, along + z, 1), Blocks.WOOL.pick(DyeColor.RED));
            set(level, site.at(side + 5, along + z, 1), Blocks.WOOL.pick(DyeColor.WHITE));
        }

        scatterCrates(level, site, side, along, 12, random);
    }

    /**
     * Places a 22x26 spruce shell centered at side 20 and along 4, with thirty crates, rows of hay
     * and barrels, and an anvil and grindstone near the back wall.
     */
    private static void buildWarehouse(ServerLevel level, Site site, RandomSource random) {
        int side = 20;
        int along = FORT_MIN_ALONG + 54;
        buildBuildingShell(level, site, side, along, 22, 26, 8, Blocks.SPRUCE_PLANKS, Blocks.COBBLESTONE);
        scatterCrates(level, site, side, along, 30, random);

        for (int z = -8; z <= 8; z += 4) {
            set(level, site.at(side + 5, along + z, 1), Blocks.HAY_BLOCK);
            set(level, site.at(side - 5, along + z, 1), Blocks.BARREL);
        }
        set(level, site.at(side, along + 9, 1), Blocks.ANVIL);
        set(level, site.at(side + 2, along + 9, 1), Blocks.GRINDSTONE);
    }

    /**
     * Builds only the perimeter walls and a sparse roof of a rectangle in site-local units. The
     * wall has a 5-wide door gap on the front side at along -halfLength, and width and length are
     * halved with integer division.
     */
    private static void buildBuildingShell(
            ServerLevel level,
            Site site,
            int centerSide,
            int centerAlong,
            int width,
            int length,
            int wallHeight,
            Block wall,
            Block foundation
    ) {
        int halfWidth = width / 2;
        int halfLength = length / 2;

        for (int side = -halfWidth; side <= halfWidth; side++) {
            for (int along = -halfLength; along <= halfLength; along++) {
                boolean wallColumn = Math.abs(side) == halfWidth
                        || Math.abs(along) == halfLength;
                if (!wallColumn) {
                    continue;
                }
                // The door gap is |side| ≤ 2, five columns on the front wall, with no foundation
                // or wall blocks.
                boolean door = along == -halfLength && Math.abs(side) <= 2;
                if (door) {
                    continue;
                }

                set(level, site.at(centerSide + side, centerAlong + along, 1), foundation);
                for (int y = 2; y <= wallHeight; y++) {
                    // This leaves scattered holes as windows. Example: a wall cell at side 10,
                    // along 5 and height 2 sums to 17 and stays open.
                    if ((Math.abs(side) + Math.abs(along) + y) % 17 == 0) {
                        continue;
                    }
                    set(level, site.at(centerSide + side, centerAlong + along, y), wall);
                }
            }
        }

        // The roof uses only even side values and every second along from the front wall, at
        // wallHeight + 1. That gives a grid of slats over the interior, not a solid ceiling.
        for (int side = -halfWidth; side <= halfWidth; side++) {
            if (side % 2 != 0) {
                continue;
            }
            for (int along = -halfLength; along <= halfLength; along += 2) {
                if (Math.abs(side) == halfWidth
                        || Math.abs(along) == halfLength
                        || (Math.abs(side) <= 2 && along == -halfLength)) {
                    continue;
                }
                set(level, site.at(centerSide + side, centerAlong + along, wallHeight + 1), Blocks.DARK_OAK_PLANKS);
            }
        }
    }

    /**
     * Builds two 7x7 iron-bar pens, 4 blocks high, centered at along 18 and side 4 and 14, each
     * with an iron chain in the middle.
     */
    private static void buildPrisonPens(ServerLevel level, Site site) {
        int centerSide = 4;
        int centerAlong = FORT_MIN_ALONG + 68;
        for (int pen = 0; pen < 2; pen++) {
            int side = centerSide + pen * 10;
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    if (Math.abs(dx) == 3 || Math.abs(dz) == 3) {
                        for (int y = 1; y <= 4; y++) {
                            set(level, site.at(side + dx, centerAlong + dz, y), Blocks.IRON_BARS);
                        }
                    }
                }
            }
            set(level, site.at(side, centerAlong, 1), Blocks.IRON_CHAIN);
        }
    }

    /**
     * Builds one climbable tower with its alarm core and records the core and ground post under
     * the given index. The three towers use index 0 to 2, which sizes the Site arrays.
     */
    private static void buildAlarmTower(
            ServerLevel level,
            Site site,
            int index,
            int side,
            int along,
            RandomSource random
    ) {
        for (int dx : new int[]{-3, 3}) {
            for (int dz : new int[]{-3, 3}) {
                // Each corner pillar is 11 or 12 logs, so it ends at or one above the top floor.
                int height = 11 + random.nextInt(2);
                for (int y = 1; y <= height; y++) {
                    set(level, site.at(side + dx, along + dz, y), Blocks.DARK_OAK_LOG);
                }
            }
        }

        // Floors at heights 4, 8 and 11 are 7x7 and fenced one block higher just outside, at ±4.
        for (int floor : new int[]{4, 8, 11}) {
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    set(level, site.at(side + dx, along + dz, floor), Blocks.SPRUCE_PLANKS);
                }
            }
            for (int edge = -3; edge <= 3; edge++) {
                set(level, site.at(side - 4, along + edge, floor + 1), Blocks.SPRUCE_FENCE);
                set(level, site.at(side + 4, along + edge, floor + 1), Blocks.SPRUCE_FENCE);
                set(level, site.at(side + edge, along - 4, floor + 1), Blocks.SPRUCE_FENCE);
                set(level, site.at(side + edge, along + 4, floor + 1), Blocks.SPRUCE_FENCE);
            }
        }

        // The stairs fill a column at side + 4 from along - 7 to along + 3, each step one higher,
        // up to height 11. They run after the railings so they overwrite the fences they cross,
        // and the air placed at height 12 opens the top railing above the last step.
        for (int step = 0; step <= 10; step++) {
            int stairSide = side + 4;
            int stairAlong = along - 7 + step;
            for (int y = 1; y <= step + 1; y++) {
                set(level, site.at(stairSide, stairAlong, y), Blocks.SPRUCE_PLANKS);
            }
        }

        set(level, site.at(side + 4, along + 3, 12), Blocks.AIR);

        // The core is a redstone block standing on the top floor; countRemainingAlarmTowers treats
        // any other block at this position as a destroyed tower.
        BlockPos core = site.at(side, along, 12);
        site.alarmCores[index] = core;
        // The ground post under the tower is the rally point that spawnGroup gives role-1 goblins.
        site.alarmPosts[index] = site.at(side, along, 1);
        set(level, core, Blocks.REDSTONE_BLOCK);
        set(level, core.above(), Blocks.BELL);
        set(level, core.above(2), Blocks.CAMPFIRE);

        for (int sign : new int[]{-1, 1}) {
            set(level, site.at(side + sign * 2, along, 12), Blocks.WOOL.pick(DyeColor.RED));
        }
    }

    /**
     * Builds the inner wall at along 28 with a gate gap, a stone floor for the plaza, the
     * deepslate dais that Gruk stands on, two tall banner pillars and crates at the sides.
     */
    private static void buildBossPlaza(ServerLevel level, Site site, RandomSource random) {
        // The wall runs from side -35 to 35 with |side| ≤ 6 left open, so the main road continues
        // in through it.
        for (int side = -HALF_WIDTH + 5; side <= HALF_WIDTH - 5; side++) {
            if (Math.abs(side) <= 6) {
                continue;
            }
            for (int y = 1; y <= 4; y++) {
                set(level, site.at(side, FORT_MIN_ALONG + 78, y),
                        y == 1 ? Blocks.COBBLESTONE : Blocks.DARK_OAK_PLANKS);
            }
        }

        for (int side : new int[]{-9, 9}) {
            for (int y = 1; y <= 8; y++) {
                set(level, site.at(side, FORT_MIN_ALONG + 78, y), Blocks.DARK_OAK_LOG);
            }
            set(level, site.at(side, FORT_MIN_ALONG + 78, 9), Blocks.CAMPFIRE);
        }

        // Floor from along 31 to 55 and side -25 to 25, replacing the surface row laid by
        // terraform and buildMainPaths.
        for (int side = -25; side <= 25; side++) {
            for (int along = FORT_MIN_ALONG + 81; along <= FORT_MAX_ALONG - 7; along++) {
                Block block = random.nextInt(10) == 0
                        ? Blocks.CRACKED_STONE_BRICKS
                        : random.nextInt(8) == 0 ? Blocks.COBBLESTONE : Blocks.STONE_BRICKS;
                set(level, site.at(side, along, 0), block);
            }
        }

        // The dais fills side -7 to 7 and along 47 to 54 at height 1; bossPos at along 49 and
        // height 2 stands on it.
        for (int side = -7; side <= 7; side++) {
            for (int along = FORT_MIN_ALONG + 97; along <= 54; along++) {
                set(level, site.at(side, along, 1), Blocks.COBBLED_DEEPSLATE);
            }
        }

        for (int side = -6; side <= 6; side++) {
            set(level, site.at(side, FORT_MIN_ALONG + 102, 2), Blocks.DARK_OAK_PLANKS);
        }

        // Pillars at side ±18 and along 50 are 9 logs with a campfire on top; red wool hangs one
        // block inward at heights 3 to 7.
        for (int sign : new int[]{-1, 1}) {
            for (int y = 1; y <= 9; y++) {
                set(level, site.at(sign * 18, FORT_MIN_ALONG + 100, y), Blocks.DARK_OAK_LOG);
            }
            set(level, site.at(sign * 18, FORT_MIN_ALONG + 100, 10), Blocks.CAMPFIRE);
            for (int y = 3; y <= 7; y++) {
                set(level, site.at(sign * 17, FORT_MIN_ALONG + 100, y), Blocks.WOOL.pick(DyeColor.RED));
            }
        }

        scatterCrates(level, site, -27, FORT_MIN_ALONG + 94, 7, random);
        scatterCrates(level, site, 27, FORT_MIN_ALONG + 94, 7, random);
    }

    /**
     * Opens the two gaps at side 36, lights the outer path at side 42, and places crates at the
     * side-41, along-34 end of the route.
     */
    private static void buildOptionalRoute(ServerLevel level, Site site, RandomSource random) {
        for (int along = -10; along <= -2; along++) {
            for (int y = 1; y <= 6; y++) {
                set(level, site.at(HALF_WIDTH - 4, along, y), Blocks.AIR);
            }
        }
        for (int along = 39; along <= 45; along++) {
            for (int y = 1; y <= 6; y++) {
                set(level, site.at(HALF_WIDTH - 4, along, y), Blocks.AIR);
            }
        }

        // Lights at along -31 to 44, step 5, sixteen in all, each a torch or a lantern by coin
        // flip.
        for (int along = FORT_MIN_ALONG + 19; along <= FORT_MAX_ALONG - 16; along += 5) {
            set(level, site.at(42, along, 1),
                    random.nextBoolean() ? Blocks.TORCH : Blocks.LANTERN);
        }

        scatterCrates(level, site, 41, 34, 8, random);
    }

    /**
     * Carves a mossy stone chamber centered at side 50 and along 13, outside the stockade. A
     * tunnel points back toward the outer path, and inside are loot blocks and a small barred
     * corner.
     */
    private static void buildHiddenCave(ServerLevel level, Site site, RandomSource random) {
        int centerSide = HALF_WIDTH + 10;
        int centerAlong = FORT_MIN_ALONG + 63;

        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -7; dz <= 7; dz++) {
                for (int y = 1; y <= 8; y++) {
                    double ellipse = (dx * dx) / 64.0D
                            + (dz * dz) / 49.0D
                            + (y - 3.0D) * (y - 3.0D) / 25.0D;
                    // The shell is an ellipsoid with semi-axes 8, 7 and 5 around height 3,
                    // slightly enlarged by the 1.25 limit. Example: dx -8, dz 0, y 3 gives exactly
                    // 1 and is stone until the tunnel clears it.
                    if (ellipse <= 1.25D) {
                        set(level,
                                site.at(centerSide + dx, centerAlong + dz, y),
                                random.nextInt(5) == 0
                                        ? Blocks.MOSSY_COBBLESTONE
                                        : Blocks.STONE);
                    }
                }
            }
        }

        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                for (int y = 1; y <= 5; y++) {
                    // Hollows a rounded room where dx² + dz² ≤ 30, from height 1 to 5, inside the
                    // shell.
                    if (dx * dx + dz * dz <= 30) {
                        set(level, site.at(centerSide + dx, centerAlong + dz, y), Blocks.AIR);
                    }
                }
            }
        }

        // The tunnel at dz 0 runs from dx -8 to -4, toward side 42, so players reach the room from
        // the outer path.
        for (int dx = -8; dx <= -4; dx++) {
            for (int y = 1; y <= 4; y++) {
                set(level, site.at(centerSide + dx, centerAlong, y), Blocks.AIR);
            }
        }

        set(level, site.at(centerSide + 3, centerAlong + 2, 1), Blocks.CHEST);
        set(level, site.at(centerSide + 1, centerAlong + 2, 1), Blocks.BARREL);
        set(level, site.at(centerSide - 1, centerAlong + 2, 1), Blocks.IRON_BLOCK);
        set(level, site.at(centerSide + 3, centerAlong - 2, 1), Blocks.GOLD_BLOCK);
        set(level, site.at(centerSide, centerAlong - 3, 1), Blocks.ANVIL);
        set(level, site.at(centerSide, centerAlong + 3, 1), Blocks.LANTERN);

        // Bars stand only on cells where dx or dz is -3, which forms an L-shaped cage in the
        // room's negative corner.
        for (int dx = -3; dx <= -1; dx++) {
            for (int dz = -3; dz <= -1; dz++) {
                if (dx == -3 || dz == -3) {
                    for (int y = 1; y <= 3; y++) {
                        set(level, site.at(centerSide + dx, centerAlong + dz, y), Blocks.IRON_BARS);
                    }
                }
            }
        }
    }

    /**
     * Places count single blocks within side ±5 and along ±6 of the given point at height 1, each
     * with a 1-in-5 chance of a second block on top; they can overwrite blocks already placed
     * there.
     */
    private static void scatterCrates(
            ServerLevel level,
            Site site,
            int centerSide,
            int centerAlong,
            int count,
            RandomSource random
    ) {
        for (int i = 0; i < count; i++) {
            int side = centerSide + random.nextInt(11) - 5;
            int along = centerAlong + random.nextInt(13) - 6;
            // The odds are barrel 1/5, hay 1/5, oak planks 1/5 and spruce planks 2/5.
            Block block = switch (random.nextInt(5)) {
                case 0 -> Blocks.BARREL;
                case 1 -> Blocks.HAY_BLOCK;
                case 2 -> Blocks.OAK_PLANKS;
                default -> Blocks.SPRUCE_PLANKS;
            };
            set(level, site.at(side, along, 1), block);
            if (random.nextInt(5) == 0) {
                set(level, site.at(side, along, 2), block);
            }
        }
    }

    /**
     * Spawns four groups of four goblins: front camp, barracks, warehouse and prisons, and plaza
     * front. Each entry is {side, along, combat role}, and the last argument picks the alarm tower
     * that the group's role-1 goblins rally to.
     */
    private static void populateDungeon(ServerLevel level, Site site) {
        spawnGroup(level, site, new int[][]{
                {-4, FORT_MIN_ALONG + 1, 1},
                {-12, FORT_MIN_ALONG + 7, 0},
                {10, FORT_MIN_ALONG + 9, 0},
                {0, FORT_MIN_ALONG + 15, 2}
        }, 2);

        spawnGroup(level, site, new int[][]{
                {-22, FORT_MIN_ALONG + 38, 0},
                {-27, FORT_MIN_ALONG + 48, 2},
                {-17, FORT_MIN_ALONG + 57, 0},
                {-28, FORT_MIN_ALONG + 63, 1}
        }, 0);

        spawnGroup(level, site, new int[][]{
                {19, FORT_MIN_ALONG + 43, 0},
                {26, FORT_MIN_ALONG + 54, 2},
                {15, FORT_MIN_ALONG + 62, 0},
                {8, FORT_MIN_ALONG + 70, 1}
        }, 2);

        spawnGroup(level, site, new int[][]{
                {-20, FORT_MAX_ALONG - 27, 2},
                {20, FORT_MAX_ALONG - 26, 2},
                {-12, FORT_MAX_ALONG - 19, 0},
                {12, FORT_MAX_ALONG - 18, 0}
        }, 1);
    }

    /**
     * Spawns one goblin per point at height 1, centered on the block, marks it as a dungeon mob
     * that does not despawn, and gives role-1 goblins the chosen tower post as their alarm point.
     */
    private static void spawnGroup(
            ServerLevel level,
            Site site,
            int[][] points,
            int alarmPost
    ) {
        // The index is clamped to 0 to 2; if that tower's post was never set, the site center is
        // used.
        BlockPos rally = site.alarmPosts[Math.max(0, Math.min(2, alarmPost))];
        if (rally == null) {
            rally = site.center;
        }

        for (int[] point : points) {
            WelveniaGoblinEntity mob = new WelveniaGoblinEntity(
                    Welvenia.GOBLIN_ENTITY.get(),
                    level);
            BlockPos position = site.at(point[0], point[1], 1);
            mob.setPos(position.getX() + 0.5D, position.getY(), position.getZ() + 0.5D);
            mob.configureCombatRole(point[2], false);
            mob.getPersistentData().putBoolean(KEY_DUNGEON_MOB, true);
            // Persistence keeps defenders from despawning while players explore the fort.
            mob.setPersistenceRequired();
            mob.setTarget(null);
            // Only role 1 receives an alarm post; the other roles spawn without one.
            if (point[2] == 1) {
                mob.setAlarmPost(bottomCenterVec(rally));
            }
            level.addFreshEntity(mob);
        }
    }

    /**
     * Returns the closest unfinished site within maximumDistance, comparing squared distances to
     * avoid square roots.
     */
    private static Site nearestActiveSite(ServerLevel level, Vec3 position, double maximumDistance) {
        List<Site> sites = SITES.get(level);
        if (sites == null) {
            return null;
        }

        Site best = null;
        double bestDistance = maximumDistance * maximumDistance;
        for (Site site : sites) {
            if (site.completed) {
                continue;
            }
            double distance = centerVec(site.center).distanceToSqr(position);
            // The comparison includes equality, so among sites at the same distance the later one
            // in the list wins.
            if (distance <= bestDistance) {
                best = site;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Finds the closest living, non-spectator player within maximumDistance, or null;
     * tickFromPlayer and tickSite use null to mean nobody is in range.
     */
    private static ServerPlayer nearestPlayer(ServerLevel level, Vec3 position, double maximumDistance) {
        ServerPlayer best = null;
        double bestDistance = maximumDistance * maximumDistance;
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator()) {
                continue;
            }
            double distance = player.position().distanceToSqr(position);
            if (distance <= bestDistance) {
                best = player;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Collects every living, non-spectator player within the radius, in the order level.players()
     * gives them.
     */
    private static List<ServerPlayer> playersNear(ServerLevel level, Vec3 position, double radius) {
        List<ServerPlayer> result = new ArrayList<>();
        double radiusSquared = radius * radius;
        for (ServerPlayer player : level.players()) {
            if (player.isAlive()
                    && !player.isSpectator()
                    && player.position().distanceToSqr(position) <= radiusSquared) {
                result.add(player);
            }
        }
        return result;
    }

    /**
     * Snaps the horizontal look direction to the dominant axis. A straight up or down look, with
     * horizontal length under about 0.03, defaults to +Z, and ties between |x| and |z| go to the Z
     * axis.
     */
    private static Vec3 cardinalForward(Vec3 look) {
        Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
        if (horizontal.lengthSqr() < 0.001D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        if (Math.abs(horizontal.x) > Math.abs(horizontal.z)) {
            return new Vec3(Math.signum(horizontal.x), 0.0D, 0.0D);
        }
        return new Vec3(0.0D, 0.0D, Math.signum(horizontal.z));
    }

    // Converts site-local (side, along, height) offsets into world coordinates.
    private static BlockPos at(BlockPos center, Vec3 forward, int side, int along, int height) {
        // Positive side runs along (forward.z, 0, -forward.x). Example: center (100, 64, 200),
        // forward (0, 0, 1), side 3, along 10, height 1 gives (103, 64, 210); with forward (1, 0,
        // 0) the same offsets give (110, 64, 197).
        Vec3 right = new Vec3(forward.z, 0.0D, -forward.x);
        int x = center.getX() + (int) Math.round(right.x * side + forward.x * along);
        int z = center.getZ() + (int) Math.round(right.z * side + forward.z * along);
        // Height 0 is the ground row one below the center's first-air Y, so height 1 is the first
        // block players stand in.
        return new BlockPos(x, center.getY() - 1 + height, z);
    }

    /**
     * Two blocks under the surface row, so the anchor stays hidden beneath the fort floor.
     */
    private static BlockPos anchor(BlockPos center) {
        return new BlockPos(center.getX(), center.getY() - 3, center.getZ());
    }

    private static Vec3 centerVec(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
    }

    private static Vec3 bottomCenterVec(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
    }

    private static String posText(BlockPos pos) {
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    /**
     * Flag 3 updates neighbors and clients, unlike the flag-2 writes in prepareColumn.
     */
    private static void set(ServerLevel level, BlockPos pos, Block block) {
        level.setBlock(pos, block.defaultBlockState(), 3);
    }

    /**
     * Only fills air, and sets PERSISTENT so these leaves are not removed by decay away from logs.
     */
    private static void persistentLeaves(ServerLevel level, BlockPos pos) {
        if (level.getBlockState(pos).isAir()) {
            level.setBlock(
                    pos,
                    Blocks.SPRUCE_LEAVES.defaultBlockState()
                            .setValue(LeavesBlock.PERSISTENT, true),
                    3);
        }
    }

    /**
     * Per-fort runtime state: the geometry used by every builder, the tower positions, and the
     * boss and completion progress that tickFromPlayer saves to the marker.
     */
    private static final class Site {
        private final BlockPos center;
        private final Vec3 forward;
        private final BlockPos[] alarmCores = new BlockPos[3];
        private final BlockPos[] alarmPosts = new BlockPos[3];
        private Marker naturalMarker;
        /**
         * Starts at 3 and only ever decreases, so each tower loss is reported once.
         */
        private int lastRemainingTowers = 3;
        private boolean bossSpawned;
        private boolean completed;
        /**
         * Set together with completed by onGrukDeath and tickSite, and used only for the 6000-tick
         * removal delay; otherwise it stays 0.
         */
        private long completedGameTime;
        private UUID bossUuid;

        private Site(BlockPos center, Vec3 forward) {
            this.center = center;
            this.forward = forward;
        }

        private BlockPos at(int side, int along, int height) {
            return WelveniaGoblinRaidDungeon.at(center, forward, side, along, height);
        }

        /**
         * The entrance is 19 blocks before the fort's front edge, at along -69, on the approach
         * road.
         */
        private BlockPos entrancePos() {
            return at(0, FORT_MIN_ALONG - 19, 1);
        }

        /**
         * Proximity to this point, at along 34 just past the inner wall at 28, is what spawns
         * Gruk.
         */
        private BlockPos bossEntryPos() {
            return at(0, 34, 1);
        }

        private BlockPos bossPos() {
            // Gruk spawns at along 49 on top of the dais at height 2.
            return at(0, 49, 2);
        }
    }
}
