/*
 * Builds a collapsed-mine dungeon ahead of a player and runs its encounters. Site records live in
 * a static per-level map, filled either by generateForPlayer, which carves the blocks, or by
 * restoreNatural, which rebuilds a record from a marker. Every layout position is a local (side,
 * along, up) offset that Site.at turns into a world position, and toLocal maps player positions
 * back for zone checks. tickFromPlayer runs at most once per game tick per level and moves each
 * site through zone messages, three one-time waves, the boss spawn and completion.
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
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 「무너진 폐광」 던전을 생성하고, 구역 진입 안내·구역별 웨이브·광산 포식자 소환과 완료 처리를 관리한다.
 */
public final class WelveniaCollapsedMineDungeon {

    /**
     * Distance in blocks from the player to the new site's center, measured along the snapped
     * facing direction.
     */
    private static final int TEST_DISTANCE = 125;
    /**
     * MIN_ALONG and MAX_ALONG are used only by stageForPlayer, which widens both by 6, so zone
     * tracking covers along -88 to 310.
     */
    private static final int MIN_ALONG = -82;
    private static final int MAX_ALONG = 304;
    /**
     * Boolean key written into the persistent data of every wave zombie and skeleton.
     */
    private static final String KEY_DUNGEON_MOB = "welvenia_collapsed_mine_mob";

    /**
     * Site records per level. Entries are added by generateForPlayer and restoreNatural, and
     * removed by tickFromPlayer, forgetNatural and unloadNatural.
     */
    private static final Map<ServerLevel, List<Site>> SITES = new HashMap<>();
    /**
     * Game time of the last tickFromPlayer pass per level, so that with several players online a
     * level's sites are processed once per tick.
     */
    private static final Map<ServerLevel, Long> LAST_LEVEL_TICK = new HashMap<>();

    private WelveniaCollapsedMineDungeon() {}

    /**
     * Registers a record for a marker-placed dungeon. announce runs before any check, so it
     * happens even for a marker that is already tracked. The UUID loop stops duplicate records,
     * and a completed marker gets none. Natural sites use along scale 0.62, so layout distances
     * shrink along the forward axis.
     */
    public static void restoreNatural(ServerLevel level, Marker marker) {
        WelveniaNaturalDungeons.announce(level, marker, "무너진 폐광", 24);
        for (Site site : SITES.getOrDefault(level, List.of())) {
            if (site.naturalMarker != null && site.naturalMarker.getUUID().equals(marker.getUUID())) return;
        }

        CompoundTag data = WelveniaNaturalDungeons.state(marker);
        if (data.getBooleanOr("completed", false)) return;
        Site site = new Site(WelveniaNaturalDungeons.center(marker), WelveniaNaturalDungeons.forward(marker));
        site.naturalMarker = marker;
        site.bossSpawned = data.getBooleanOr("boss_spawned", false);
        site.alongScale = 0.62;
        // Passes the live wave-flag array that tickSite checks and sets. stageAnnounced has no
        // matching call and starts all false, so zone messages are sent again after a restore.
        WelveniaNaturalDungeons.restoreWaves(marker, site.stageWaveSpawned);
        SITES.computeIfAbsent(level, ignored -> new ArrayList<>()).add(site);
    }

    /**
     * Computes a natural site's entrance without registering anything. A temporary Site facing +Z
     * with scale 0.62 resolves entrancePos: -60 × 0.62 + 0.5 floors to -37, so the result is
     * center + (0, 1, -37).
     */
    public static BlockPos managedEntrance(BlockPos center) {
        Site site = new Site(center, new Vec3(0, 0, 1));
        site.alongScale = 0.62;
        return site.entrancePos();
    }

    /**
     * Only marker-backed sites can match; player-generated sites have a null marker and are kept.
     */
    public static void forgetNatural(ServerLevel level, UUID uuid) {
        List<Site> list = SITES.get(level);
        if (list != null) list.removeIf(site -> site.naturalMarker != null && site.naturalMarker.getUUID().equals(uuid));
    }

    /**
     * Drops every site of the level at once, including player-generated ones, which have no marker
     * to be restored from, and resets the tick guard.
     */
    public static void unloadNatural(ServerLevel level) {
        SITES.remove(level);
        LAST_LEVEL_TICK.remove(level);
    }

    /**
     * Creates and registers a site unless one is already recorded within 290 blocks, measured in
     * 3D from the player to the site center. The center comes from the player's snapped facing,
     * and the layout comes from a RandomSource seeded by the level seed and that center.
     */
    public static void generateForPlayer(ServerPlayer player) {
        ServerLevel level = player.level();
        Site existing = nearestActiveSite(level, player.position(), 290.0);
        if (existing != null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(
                    "이미 근처에 '무너진 폐광' 던전이 있습니다. 좌표: "
                            + existing.center.getX() + ", " + existing.center.getY() + ", " + existing.center.getZ()
            ).withStyle(ChatFormatting.YELLOW)));
            return;
        }

        Vec3 look = player.getLookAngle();
        // Snapping to one axis keeps the layout on the block grid: with an axis vector, each local
        // step in Site.at is exactly one block.
        Vec3 forward = cardinalForward(look);
        Vec3 testPos = player.position().add(forward.scale(TEST_DISTANCE));
        int x = (int) Math.floor(testPos.x);
        int z = (int) Math.floor(testPos.z);
        // The center sits on the surface but never lower than min Y + 88. The deepest carved row
        // is up -66, so it stays at least 22 blocks above the level bottom. With a min Y of -64,
        // the center Y is at least 24.
        int groundY = Math.max(level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z), level.getMinY() + 88);
        BlockPos center = new BlockPos(x, groundY, z);

        Site site = new Site(center, forward);
        // Mixing the center into the level seed gives each location its own repeatable sequence.
        // The builders below draw from it in a fixed order, so reordering them changes every later
        // random choice.
        RandomSource random = RandomSource.create(level.getSeed() ^ center.asLong() ^ 0x434f4c4c41505345L);
        // tickSite swaps this anchor block, three below the center, to plain obsidian on
        // completion.
        level.setBlock(anchor(center), Blocks.CRYING_OBSIDIAN.defaultBlockState(), Block.UPDATE_ALL);
        // Builders run from the surface downward, and each overwrites earlier blocks where they
        // overlap. stitchMainRoute runs last so its tunnels cut through chamber walls and join the
        // sections.
        buildSurfaceMinehead(level, site, random);
        buildDescendingGallery(level, site, random);
        buildCollapsedGallery(level, site, random);
        buildExtractionHall(level, site, random);
        buildSupplyBranch(level, site, random);
        buildCorruptedDeepVein(level, site, random);
        buildBossCavern(level, site, random);
        stitchMainRoute(level, site, random);
        // Registered only after all blocks are placed; this site keeps the default along scale of
        // 1.0.
        SITES.computeIfAbsent(level, ignored -> new ArrayList<>()).add(site);

        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("DUNGEON | 무너진 폐광")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.BOLD)));
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(
                "광산은 지하로 계속 내려갑니다. 붕괴 흔적과 버려진 채굴장을 지나 심층 공동까지 도달하세요."
        ).withStyle(ChatFormatting.GRAY)));
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText
                .component("입구 좌표: " + posText(site.entrancePos()) + "  |  최심부 공동: " + posText(site.bossRoomPos()))
                .withStyle(ChatFormatting.DARK_GRAY)));
    }

    public static void tickFromPlayer(ServerPlayer player) {
        ServerLevel level = player.level();
        long tick = level.getGameTime();
        Long last = LAST_LEVEL_TICK.get(level);
        // Several players tick in the same game tick; only the first call per level gets past
        // here.
        if (last != null && last == tick) return;
        LAST_LEVEL_TICK.put(level, tick);

        List<Site> sites = SITES.get(level);
        if (sites == null || sites.isEmpty()) return;

        // For each site this drops dormant records, re-binds a lost boss reference, allows a
        // missing boss to respawn, ticks the site, saves its flags, and removes it once it is
        // completed and deserted.
        for (Iterator<Site> iterator = sites.iterator(); iterator.hasNext(); ) {
            Site site = iterator.next();
            if (WelveniaNaturalDungeons.dormant(level, site.naturalMarker)) {
                iterator.remove();
                continue;
            }
            // Completion read from the marker is copied in. In that case completedGameTime stays
            // 0, so the 6000-tick wait below is already over.
            if (WelveniaNaturalDungeons.completed(site.naturalMarker)) site.explorationComplete = true;
            // For marker sites, a dead or unloaded boss reference is replaced by the entity the
            // marker has bound. This keeps tickSite's health check pointed at a live entity.
            if (site.naturalMarker != null && site.bossSpawned && (site.boss == null || site.boss.isRemoved())
                    && WelveniaNaturalDungeons.boss(level, site.naturalMarker) instanceof WelveniaMinePredatorEntity boss) {
                site.boss = boss;
            }
            // Sites without a marker re-bind the boss by the UUID of the removed reference.
            if (site.naturalMarker == null && site.bossSpawned && site.boss != null && site.boss.isRemoved()
                    && level.getEntity(site.boss.getUUID()) instanceof WelveniaMinePredatorEntity reloaded) {
                site.boss = reloaded;
            }

            // When retryMissingBoss reports true, the spawn flag is cleared. tickSite then spawns
            // a new boss the next time a player reaches along 208 in zone 5.
            if (site.bossSpawned
                    && WelveniaNaturalDungeons.retryMissingBoss(level, site.naturalMarker, site.bossRoomPos())) {
                site.bossSpawned = false;
                site.boss = null;
            }

            tickSite(level, site);
            // Written after tickSite, so this pass's spawn and completion changes are included.
            WelveniaNaturalDungeons.save(site.naturalMarker, site.bossSpawned, site.explorationComplete, site.stageWaveSpawned);

            // Completed sites stay registered for 6000 ticks (five minutes at 20 ticks per
            // second), and after that until no player is within 280 blocks of the center.
            if (site.explorationComplete && level.getGameTime() - site.completedGameTime > 6000L
                    && nearestPlayer(level, centerVec(site.center), 280.0) == null) {
                iterator.remove();
            }
        }

        if (sites.isEmpty()) SITES.remove(level);
    }

    /**
     * Runs zone logic for one incomplete site. Announcements, waves and the boss spawn each fire
     * once per site, not once per player, so only the first player to reach a zone gets its
     * message and is targeted by its wave. Completion is detected by polling the bound boss's
     * health.
     */
    private static void tickSite(ServerLevel level, Site site) {
        if (site.explorationComplete) return;
        if ((level.getGameTime() & 3) == 0) {
            // 4틱마다 보스 공동 주변의 일반 몬스터를 정리한다.
            clearBossRoomMonsters(level, site);
        }

        for (ServerPlayer player : level.players()) {
            int stage = stageForPlayer(site, player);
            if (stage < 0) continue;

            if (!site.stageAnnounced[stage]) {
                site.stageAnnounced[stage] = true;
                announceStage(player, stage);
            }

            // Only stages 1 to 3 have waves. The flag is set before spawning, so a second player
            // in the same zone and tick does not trigger another wave.
            if (stage >= 1 && stage <= 3 && !site.stageWaveSpawned[stage]) {
                site.stageWaveSpawned[stage] = true;
                spawnStageWave(level, site, stage, player);
            }

            // The boss waits until a player is at unscaled along 208 or beyond, about 31 blocks
            // into the cavern that begins near along 177. The area is cleared first so wave mobs
            // do not join the fight.
            if (stage == 4 && !site.bossSpawned && toLocal(site, player.position()).along >= 208.0) {
                clearBossRoomMonsters(level, site);
                site.bossSpawned = true;
                site.boss = WelveniaMinePredatorEntity.spawnAt(level, player, site.bossRoomPos());
                // The marker binding made here is what tickFromPlayer later uses to re-bind the
                // boss.
                WelveniaNaturalDungeons.bindBoss(site.naturalMarker, site.boss);
                level.playSound(null, site.bossRoomPos(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.0f, 0.55f);
                level.sendParticles(ParticleTypes.SMOKE,
                        site.bossRoomPos().getX() + 0.5, site.bossRoomPos().getY() + 0.6, site.bossRoomPos().getZ() + 0.5,
                        34, 7.0, 1.2, 7.0, 0.025);
            }
        }

        // This needs a live reference: while boss is null, for example on a restored site not yet
        // re-bound, the site stays incomplete.
        if (site.bossSpawned && !site.explorationComplete && site.boss != null && site.boss.getHealth() <= 0.0f) {
            site.explorationComplete = true;
            site.completedGameTime = level.getGameTime();
            // 앵커의 우는 흑요석을 일반 흑요석으로 바꿔 완료를 표시한다.
            BlockPos anchor = anchor(site.center);
            // The anchor is swapped only while it is still crying obsidian, so a block that has
            // since changed is left alone.
            if (level.getBlockState(anchor).is(Blocks.CRYING_OBSIDIAN)) {
                level.setBlock(anchor, Blocks.OBSIDIAN.defaultBlockState(), Block.UPDATE_ALL);
            }
            // Only the single nearest living, non-spectator player within 96 blocks of the boss
            // spot gets the message.
            ServerPlayer nearest = nearestPlayer(level, bottomCenterVec(site.bossRoomPos()), 96.0);
            if (nearest != null) {
                nearest.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(
                        "광산 포식자 처치 완료 — 무너진 폐광의 진동이 멎었습니다."
                ).withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)));
            }
        }
    }

    /**
     * Stages 0 to 4 map to zone titles 1 to 5. Any other value also gets the zone 5 title, the
     * only one shown in dark red.
     */
    private static void announceStage(ServerPlayer player, int stage) {
        String message = switch (stage) {
            case 0 -> "구역 1 | 버려진 광산 입구";
            case 1 -> "구역 2 | 붕괴 갱도";
            case 2 -> "구역 3 | 버려진 채굴장";
            case 3 -> "구역 4 | 오염된 심층 광맥";
            default -> "구역 5 | 거대 공동 — 광산 포식자의 둥지";
        };
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(message)
                .withStyle(stage == 4 ? ChatFormatting.DARK_RED : ChatFormatting.DARK_GRAY)));
    }

    /**
     * Spawns a wave one block above a chamber floor. Stage 1 sends 3 mobs to along 20, up -18.
     * Stage 2 sends 4 to along 75, up -30. Any other stage sends 5 to along 130, up -44. Every mob
     * is persistent, tagged and aimed at the triggering player.
     */
    private static void spawnStageWave(ServerLevel level, Site site, int stage, ServerPlayer target) {
        int count = switch (stage) {
            case 1 -> 3;
            case 2 -> 4;
            default -> 5;
        };
        int along = switch (stage) {
            case 1 -> 20;
            case 2 -> 75;
            default -> 130;
        };
        int up = switch (stage) {
            case 1 -> -18;
            case 2 -> -30;
            default -> -44;
        };

        int[][] offsets = {{-5, -4}, {5, -2}, {-6, 5}, {6, 6}, {0, 8}, {0, -7}};
        for (int i = 0; i < count; i++) {
            // The (side, along) offset comes from index (i + stage) mod 6, and the parity of the
            // same sum picks the mob type. For stage 1, i = 0..2 gives a skeleton at (5, -2), a
            // zombie at (-6, 5) and a skeleton at (6, 6).
            int[] offset = offsets[(i + stage) % offsets.length];
            Vec3 spawn = bottomCenterVec(site.at(offset[0], along + offset[1], up + 1));
            if ((i + stage) % 2 == 0) {
                WelveniaZombieEntity zombie = new WelveniaZombieEntity(Welvenia.ZOMBIE_ENTITY.get(), level);
                zombie.setPos(spawn.x, spawn.y, spawn.z);
                zombie.setPersistenceRequired();
                zombie.getPersistentData().putBoolean(KEY_DUNGEON_MOB, true);
                zombie.setTarget(target);
                level.addFreshEntity(zombie);
            } else {
                WelveniaSkeletonEntity skeleton = new WelveniaSkeletonEntity(Welvenia.SKELETON_ENTITY.get(), level);
                skeleton.setPos(spawn.x, spawn.y, spawn.z);
                skeleton.setPersistenceRequired();
                skeleton.getPersistentData().putBoolean(KEY_DUNGEON_MOB, true);
                skeleton.setTarget(target);
                level.addFreshEntity(skeleton);
            }
        }
        // Pitch rises 0.06 per stage: 0.68 for stage 1 and 0.80 for stage 3.
        level.playSound(null, site.at(0, along, up + 2), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.72f, 0.62f + stage * 0.06f);
    }

    /**
     * Lays a yard at along -80 to -54, side ±13, on up 0. It also raises a timber headframe across
     * along -53 and adds torches, storage rows and rubble. Above the yard, only blocks that are
     * not already air are replaced, which avoids redundant updates.
     */
    private static void buildSurfaceMinehead(ServerLevel level, Site site, RandomSource random) {
        for (int along = -80; along <= -54; along++) {
            for (int side = -13; side <= 13; side++) {
                BlockPos floor = site.at(side, along, 0);
                set(level, floor, random.nextInt(5) == 0 ? Blocks.GRAVEL : Blocks.COBBLESTONE);
                for (int up = 1; up <= 8; up++) {
                    BlockPos above = site.at(side, along, up);
                    if (!level.getBlockState(above).isAir()) set(level, above, Blocks.AIR);
                }
            }
        }

        // Posts at side ±8 rise to up 10, but the beam loop below overwrites their up-9 block with
        // planks.
        for (int up = 1; up <= 10; up++) {
            set(level, site.at(-8, -53, up), Blocks.OAK_FENCE);
            set(level, site.at(8, -53, up), Blocks.OAK_FENCE);
            if (up <= 7) {
                set(level, site.at(-7, -53, up), Blocks.DARK_OAK_PLANKS);
                set(level, site.at(7, -53, up), Blocks.DARK_OAK_PLANKS);
            }
        }
        for (int side = -8; side <= 8; side++) {
            set(level, site.at(side, -53, 9), Blocks.DARK_OAK_PLANKS);
            if (Math.abs(side) <= 5) set(level, site.at(side, -53, 10), Blocks.SPRUCE_PLANKS);
        }

        set(level, site.at(-6, -57, 1), Blocks.TORCH);
        set(level, site.at(6, -57, 1), Blocks.TORCH);
        // Storage rows at along -74, -69 and -64. The block at side +11 is a chest or a barrel at
        // even odds.
        for (int along = -74; along <= -60; along += 5) {
            set(level, site.at(-11, along, 1), Blocks.BARREL);
            set(level, site.at(11, along, 1), random.nextBoolean() ? Blocks.CHEST : Blocks.BARREL);
            set(level, site.at(-9, along, 1), Blocks.DARK_OAK_PLANKS);
            set(level, site.at(9, along, 1), Blocks.SPRUCE_PLANKS);
        }

        // 52 rubble tries over side -18 to 18 and along -82 to -52. A try in the central strip
        // (|side| < 7) nearer than along -62 is dropped, so the approach to the headframe stays
        // open.
        for (int i = 0; i < 52; i++) {
            int side = -18 + random.nextInt(37);
            int along = -82 + random.nextInt(31);
            if (Math.abs(side) >= 7 || along <= -62) set(level, site.at(side, along, 1), random.nextBoolean() ? Blocks.COBBLESTONE : Blocks.GRAVEL);
        }
    }

    /**
     * Carves the sloped entry tunnel, which drops one block every three steps by integer division.
     * Progress 44 at along -8 gives floor -14, where stitchMainRoute's second tunnel starts.
     */
    private static void buildDescendingGallery(ServerLevel level, Site site, RandomSource random) {
        int startAlong = -52;
        int endAlong = -8;
        for (int along = startAlong; along <= endAlong; along++) {
            int progress = along - startAlong;
            int y = -(progress / 3);
            // Floor at y, open rows y+1 to y+5, and a frame every seventh step.
            carveSupportedTunnel(level, site, along, y, 4, 6, random, progress % 7 == 0);
        }

        for (int i = 0; i < 34; i++) {
            int along = -47 + random.nextInt(36);
            // Uses the same slope shifted up one, so the rubble rests on the floor against side
            // ±3.
            int y = -((along - startAlong) / 3) + 1;
            set(level, site.at(random.nextBoolean() ? -3 : 3, along, y), random.nextBoolean() ? Blocks.GRAVEL : Blocks.COBBLESTONE);
        }
    }

    /**
     * Zone 2: a stone chamber at along 20 with its floor at up -18, open from along -2 to 42, side
     * ±16 and up -17 to -9. Frames stand every 6 blocks from along 1, followed by debris and a
     * tunnel down.
     */
    private static void buildCollapsedGallery(ServerLevel level, Site site, RandomSource random) {
        buildChamber(level, site, 20, -18, 16, 22, 10, random, false);
        for (int along = 1; along <= 39; along += 6) {
            buildSupportFrame(level, site, along, -18, 10);
        }

        for (int i = 0; i < 76; i++) {
            // Here y is passed as the along coordinate (0 to 40). Piles rise 1 to 4 blocks from up
            // -17, and stay out of the central lane (|side| ≤ 4) except from along 34 on.
            int side = -15 + random.nextInt(31);
            int y = 0 + random.nextInt(41);
            if (Math.abs(side) > 4 || y >= 34) {
                int depth = random.nextInt(4);
                for (int d = 0; d <= depth; d++) set(level, site.at(side, y, -17 + d), random.nextBoolean() ? Blocks.GRAVEL : Blocks.COBBLESTONE);
            }
        }

        connectTunnel(level, site, 43, 55, -19, -28, random);
    }

    /**
     * Zone 3: a deep chamber at along 75, floor -30, open along 51 to 99 and side ±20. It gets
     * shelf rows every 7 blocks, frames every 6, a plank walkway and a tunnel toward zone 4.
     */
    private static void buildExtractionHall(ServerLevel level, Site site, RandomSource random) {
        buildChamber(level, site, 75, -30, 20, 24, 11, random, true);
        for (int along = 54; along <= 96; along += 7) {
            // Shelves at side ±15/±16, a barrel at +17 and, half the time, a cobweb at -17, all
            // one block above the floor.
            for (int side : new int[]{-16, -15, 15, 16}) {
                set(level, site.at(side, along, -29), Blocks.DARK_OAK_PLANKS);
            }
            set(level, site.at(17, along, -29), Blocks.BARREL);
            if (random.nextBoolean()) set(level, site.at(-17, along, -29), Blocks.COBWEB);
        }
        for (int along = 52; along <= 98; along += 6) buildSupportFrame(level, site, along, -30, 11);

        // 채굴장 중앙 바닥의 판자 길.
        for (int along = 50; along <= 100; along++) {
            set(level, site.at(-2, along, -29), Blocks.DARK_OAK_PLANKS);
            set(level, site.at(2, along, -29), Blocks.DARK_OAK_PLANKS);
            // Each along divisible by 3 gets a full spruce cross plank from side -2 to 2,
            // overwriting the rails there.
            if (along % 3 == 0) {
                for (int side = -2; side <= 2; side++) set(level, site.at(side, along, -29), Blocks.SPRUCE_PLANKS);
            }
        }

        connectTunnel(level, site, 100, 112, -31, -40, random);
    }

    /**
     * A side room from side 17 to 40, along 71 to 81 and up -30 to -22. It has floor, roof,
     * far-end and along-face walls but none at side 17, which lies inside the hall, so the room
     * opens straight into it. Walls from side 34 on are deepslate.
     */
    private static void buildSupplyBranch(ServerLevel level, Site site, RandomSource random) {
        int along = 76;
        int startSide = 17;
        int endSide = 40;
        for (int side = startSide; side <= endSide; side++) {
            for (int up = -30; up <= -22; up++) {
                for (int z = along - 5; z <= along + 5; z++) {
                    BlockPos pos = site.at(side, z, up);
                    if (up == -30 || up == -22 || side == endSide || z == along - 5 || z == along + 5) {
                        set(level, pos, side >= 34 ? Blocks.DEEPSLATE : Blocks.COBBLESTONE);
                    } else {
                        set(level, pos, Blocks.AIR);
                    }
                }
            }
        }

        set(level, site.at(36, along, -29), Blocks.CHEST);
        set(level, site.at(34, along + 3, -29), Blocks.BARREL);
        set(level, site.at(34, along - 3, -29), Blocks.BARREL);
        set(level, site.at(36, along, -26), Blocks.TORCH);
        // Up to 18 cobwebs on the room floor; each try places one at even odds.
        for (int i = 0; i < 18; i++) {
            int side = 22 + random.nextInt(15);
            int z = along - 5 + random.nextInt(11);
            if (random.nextBoolean()) set(level, site.at(side, z, -29), Blocks.COBWEB);
        }
    }

    /**
     * Zone 4: a deep chamber at along 135, floor -44, open along 105 to 165 and side ±19. It holds
     * seven obsidian markers topped with crying obsidian, scattered dripstone, and a tunnel toward
     * the boss chamber.
     */
    private static void buildCorruptedDeepVein(ServerLevel level, Site site, RandomSource random) {
        buildChamber(level, site, 135, -44, 19, 30, 13, random, true);
        for (int[] point : new int[][]{{-14, 113}, {13, 118}, {-11, 130}, {12, 139}, {-8, 149}, {9, 155}, {0, 160}}) {
            set(level, site.at(point[0], point[1], -43), Blocks.OBSIDIAN);
            set(level, site.at(point[0], point[1], -42), Blocks.CRYING_OBSIDIAN);
            if (random.nextBoolean()) set(level, site.at(point[0], point[1], -41), Blocks.POINTED_DRIPSTONE);
        }

        for (int i = 0; i < 58; i++) {
            int side = -18 + random.nextInt(37);
            int along = 108 + random.nextInt(55);
            // Outside the lane every try places; inside |side| < 5, only about half do.
            if (Math.abs(side) >= 5 || !random.nextBoolean()) {
                set(level, site.at(side, along, -43), Blocks.DRIPSTONE_BLOCK);
                if (random.nextBoolean()) set(level, site.at(side, along, -42), Blocks.POINTED_DRIPSTONE);
            }
        }
        connectTunnel(level, site, 164, 174, -45, -54, random);
    }

    /**
     * Zone 5 has a small boss chamber at along 179, floor -56, and a great cavern centered at
     * along 235, base -64. The cavern outline comes from cavernNoise rather than the RandomSource,
     * so it depends only on the center, the sign of forward.x and the position. Later passes
     * flatten the combat floor and add the exit tunnel and decoration.
     */
    private static void buildBossCavern(ServerLevel level, Site site, RandomSource random) {
        int bossAlong = 179;
        int bossUp = -56;
        int bossHalfSide = 9;
        int bossHalfLength = 11;
        int bossHeight = 10;
        buildChamber(level, site, bossAlong, bossUp, bossHalfSide, bossHalfLength, bossHeight, random, true);
        // At along 168 this tunnel sits at -45 - 11 × 4/7 ≈ -51.3, rounded to -51.
        connectBossTunnel(level, site, 164, 171, -45, bossUp, random);

        // 보스 방 안쪽의 갱목 틀과 횃불.
        for (int up = bossUp + 1; up <= bossUp + 8; up++) {
            set(level, site.at(-6, bossAlong + 10, up), Blocks.DARK_OAK_PLANKS);
            set(level, site.at(6, bossAlong + 10, up), Blocks.DARK_OAK_PLANKS);
        }
        for (int side = -6; side <= 6; side++) set(level, site.at(side, bossAlong + 10, bossUp + 8), Blocks.DARK_OAK_PLANKS);
        set(level, site.at(-5, bossAlong + 7, bossUp + 2), Blocks.TORCH);
        set(level, site.at(5, bossAlong + 7, bossUp + 2), Blocks.TORCH);

        int centerAlong = 235;
        int baseUp = -64;
        int halfSide = 48;
        int halfLength = 58;
        int minHeight = 18;
        int maxHeight = 29;

        // 가장자리와 바닥·천장 높이를 노이즈로 흔든 타원형 거대 공동을 판다.
        for (int side = -halfSide - 4; side <= halfSide + 4; side++) {
            for (int along = centerAlong - halfLength - 4; along <= centerAlong + halfLength + 4; along++) {
                double nx = (double) side / halfSide;
                double nz = (double) (along - centerAlong) / halfLength;
                // The 0.94 weight on side widens the outline slightly. The value is 0 at the
                // center and 1 on the nominal rim.
                double ellipse = nx * nx * 0.94 + nz * nz;
                double edgeNoise = cavernNoise(site, side, along, 17);
                double floorNoise = cavernNoise(site, side, along, 41);
                // The rim threshold wobbles up to ±0.13 from noise, ±0.06 from the sine and ±0.05
                // from the cosine. A column therefore counts as inside anywhere from ellipse 0.78
                // to 1.26.
                boolean inside = ellipse <= 1.02 + (edgeNoise - 0.5) * 0.26
                        + Math.sin(side * 0.17) * 0.06 + Math.cos(along * 0.11) * 0.05;
                // Beyond ellipse 0.32, the floor climbs 7.5 per unit plus up to ±1.5 of noise. At
                // ellipse 0.8 with noise 0.5, the raw value is 3.6, so the floor sits 4 above
                // base.
                double floorBiasRaw = ellipse < 0.32 ? 0.0 : (ellipse - 0.32) * 7.5 + (floorNoise - 0.5) * 3.0;
                int floorBias = (int) Math.round(floorBiasRaw);
                // The central 43-by-59 area is forced flat.
                if (Math.abs(side) < 22 && Math.abs(along - centerAlong) < 30) floorBias = 0;
                floorBias = Math.max(0, Math.min(8, floorBias));
                int floorTop = baseUp + floorBias;
                // Starts at 22, adds up to 5 toward the middle, plus ±3 and ±2 of noise. At the
                // center with both noises at 0.5 it is 27, plus 2 for the inner area; after
                // clamping to 18..29, ceilingTop is -35 there.
                int ceiling = 22 + (int) Math.round((1.0 - Math.min(ellipse, 1.0)) * 5.0
                        + (edgeNoise - 0.5) * 6.0 + (floorNoise - 0.5) * 4.0);
                if (Math.abs(side) < 12 && Math.abs(along - centerAlong) < 18) ceiling += 2;
                int ceilingTop = baseUp + Math.max(minHeight, Math.min(maxHeight, ceiling));

                if (!inside) continue;
                // Columns run from base - 2 to base + 30. They are solid below the floor, get one
                // floor block, air up to ceilingTop, and a single cap block above; higher rows are
                // left untouched.
                for (int y = baseUp - 2; y <= baseUp + maxHeight + 1; y++) {
                    BlockPos pos = site.at(side, along, y);
                    if (y < floorTop) {
                        set(level, pos, random.nextInt(7) == 0 ? Blocks.DRIPSTONE_BLOCK
                                : random.nextInt(5) == 0 ? Blocks.COBBLED_DEEPSLATE : Blocks.DEEPSLATE);
                    } else if (y == floorTop) {
                        set(level, pos, ellipse < 0.5
                                ? (random.nextInt(9) == 0 ? Blocks.GRAVEL : Blocks.DEEPSLATE)
                                : (random.nextInt(4) == 0 ? Blocks.COBBLED_DEEPSLATE : Blocks.DEEPSLATE));
                    } else if (y <= ceilingTop) {
                        set(level, pos, Blocks.AIR);
                    } else if (y == ceilingTop + 1) {
                        set(level, pos, random.nextInt(6) == 0 ? Blocks.DRIPSTONE_BLOCK : Blocks.DEEPSLATE);
                    }
                }
            }
        }

        // 전투 구역 바닥을 고르고 그 위를 비운다.
        for (int side = -43; side <= 43; side++) {
            for (int along = centerAlong - 51; along <= centerAlong + 51; along++) {
                // A combat ellipse with half-axes 43 and 51 and ±0.05 rim jitter. Near its edge,
                // the floor rises by one or two where separate noise salts exceed 0.72 and 0.80.
                double combatEllipse = side * side / (double) (43 * 43)
                        + (along - centerAlong) * (along - centerAlong) / (double) (51 * 51);
                if (combatEllipse > 1.0 + (cavernNoise(site, side, along, 211) - 0.5) * 0.10) continue;
                int floorY = baseUp;
                if (combatEllipse > 0.76 && cavernNoise(site, side, along, 223) > 0.72) floorY++;
                if (combatEllipse > 0.90 && cavernNoise(site, side, along, 227) > 0.80) floorY++;
                set(level, site.at(side, along, floorY), random.nextInt(9) == 0 ? Blocks.GRAVEL : Blocks.DEEPSLATE);
                // Clears up to base + 25 (up -39), giving at least 23 open rows whatever ceiling
                // was computed above.
                for (int y = floorY + 1; y <= baseUp + 25; y++) set(level, site.at(side, along, y), Blocks.AIR);
            }
        }

        // 안쪽 타원의 바닥을 한 번 더 정리한다.
        for (int side = -36; side <= 36; side++) {
            for (int along = centerAlong - 44; along <= centerAlong + 44; along++) {
                double lowerVein = side * side / (double) (36 * 36)
                        + (along - centerAlong) * (along - centerAlong) / (double) (44 * 44);
                if (lowerVein > 1.0) continue;
                // A smaller pass, with half-axes 36 and 44, resets the floor to base. It keeps a
                // one-block rise only past ellipse 0.62 where noise exceeds 0.74.
                int floorY = baseUp + (lowerVein < 0.62 ? 0 : cavernNoise(site, side, along, 73) > 0.74 ? 1 : 0);
                set(level, site.at(side, along, floorY), random.nextInt(8) == 0 ? Blocks.GRAVEL : Blocks.DEEPSLATE);
                for (int y = floorY + 1; y <= baseUp + 25; y++) set(level, site.at(side, along, y), Blocks.AIR);
            }
        }

        // Exit from the boss chamber's far end (floor -56) down to the cavern base at along 205.
        connectBossTunnel(level, site, 190, 205, bossUp, baseUp, random);

        // 중앙을 피해 바닥에 점적석 조각을 흩뿌린다.
        for (int i = 0; i < 240; i++) {
            int side = -45 + random.nextInt(91);
            int along = centerAlong - 54 + random.nextInt(109);
            // Tries in the central 51-by-59 area, or where the salt-97 noise is 0.68 or less, are
            // skipped.
            if (Math.abs(side) < 26 && Math.abs(along - centerAlong) < 30) continue;
            if (cavernNoise(site, side, along, 97) <= 0.68) continue;
            set(level, site.at(side, along, baseUp + 1), random.nextInt(4) == 0 ? Blocks.DRIPSTONE_BLOCK : Blocks.COBBLED_DEEPSLATE);
            if (random.nextInt(5) == 0) set(level, site.at(side, along, baseUp + 2), Blocks.POINTED_DRIPSTONE);
        }

        // 공동 곳곳에 자연 기둥을 세운다.
        for (int[] pillar : new int[][]{{-34, centerAlong - 33, 10}, {31, centerAlong - 23, 9}, {-28, centerAlong + 9, 8}, {35, centerAlong + 26, 10}, {-12, centerAlong + 39, 7}, {14, centerAlong - 41, 8}}) {
            placeCavernPillar(level, site, pillar[0], pillar[1], baseUp + 1, pillar[2], random);
        }

        // 중앙을 피해 천장에 점적석과 뾰족한 점적석을 단다.
        for (int i = 0; i < 70; i++) {
            int side = -42 + random.nextInt(85);
            int along = centerAlong - 52 + random.nextInt(105);
            // Skips the central 27-by-31 area. Hangers start at up -46 to -39, whose top matches
            // the highest row the combat pass clears.
            if (Math.abs(side) < 14 && Math.abs(along - centerAlong) < 16) continue;
            if (cavernNoise(site, side, along, 129) <= 0.62) continue;
            int hangY = baseUp + 18 + random.nextInt(8);
            set(level, site.at(side, along, hangY), Blocks.DRIPSTONE_BLOCK);
            set(level, site.at(side, along, hangY - 1), Blocks.POINTED_DRIPSTONE);
            if (random.nextInt(4) == 0) set(level, site.at(side, along, hangY - 2), Blocks.POINTED_DRIPSTONE);
        }

        // 중앙은 비워 두고, 그 주변에 흑요석 파편을 놓는다.
        for (int[] shard : new int[][]{{-26, centerAlong + 22}, {24, centerAlong - 25}, {-18, centerAlong - 36}, {20, centerAlong + 34}}) {
            set(level, site.at(shard[0], shard[1], baseUp + 1), Blocks.OBSIDIAN);
            set(level, site.at(shard[0], shard[1], baseUp + 2), Blocks.CRYING_OBSIDIAN);
            if (random.nextBoolean()) set(level, site.at(shard[0] + 1, shard[1], baseUp + 1), Blocks.DRIPSTONE_BLOCK);
        }
        set(level, site.at(0, centerAlong + 3, baseUp), Blocks.CRYING_OBSIDIAN);
    }

    /**
     * Builds a 3-by-3 column from baseUp, using deepslate with some dripstone. The loop bound
     * draws nextInt(2) on every pass, but only the pass one above height + fill depends on it.
     * Each column therefore ends at baseUp + height + fill or one higher, and the center (fill 1)
     * of a height-10 pillar tops out at 11 or 12.
     */
    private static void placeCavernPillar(ServerLevel level, Site site, int side, int along, int baseUp, int height, RandomSource random) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (Math.abs(dx) + Math.abs(dz) > 2) continue;
                int fill = dx == 0 && dz == 0 ? 1 : 0;
                for (int y = baseUp; y <= baseUp + height + fill + random.nextInt(2); y++) {
                    set(level, site.at(side + dx, along + dz, y), random.nextInt(4) == 0 ? Blocks.DRIPSTONE_BLOCK : Blocks.DEEPSLATE);
                }
            }
        }
    }

    private static void placeMineRemnant(ServerLevel level, Site site, int side, int along, int up, int height) {
        for (int y = 0; y < height; y++) {
            int zz = along + y;
            for (int x = 0; x <= 3; x++) set(level, site.at(side + x, zz, up), Blocks.DARK_OAK_PLANKS);
        }
        for (int y = up - 2; y <= up - 1; y++) {
            set(level, site.at(side, along + 1, y), Blocks.OAK_FENCE);
            set(level, site.at(side, along + height - 2, y), Blocks.OAK_FENCE);
        }
        set(level, site.at(side + 1, along + 2, up + 1), Blocks.CHEST);
        set(level, site.at(side + 2, along + height - 3, up + 1), Blocks.BARREL);
        set(level, site.at(side + 1, along + 1, up + 1), Blocks.TORCH);
    }

    /**
     * Returns a repeatable value in [0, 1] from the center, the sign of forward.x, the local
     * position and a salt; different salts give unrelated fields at the same spot. The shift-xor
     * and multiply steps mix the combined seed. Clearing the sign bit keeps the result
     * non-negative. Facing -X, +Z and -Z share one constant, so only +X changes the field for a
     * given center.
     */
    private static double cavernNoise(Site site, int side, int along, int salt) {
        long seed = site.center.asLong()
                ^ (site.forward.x > 0.0 ? 25214903917L : 3237998098L)
                ^ (long) side * 341873128712L
                ^ (long) along * 132897987541L
                ^ (long) salt * 0x9e3779b97f4a7c15L;
        seed ^= seed >>> 30;
        seed *= 0xbf58476d1ce4e5b9L;
        seed ^= seed >>> 27;
        seed *= 0x94d049bb133111ebL;
        seed ^= seed >>> 31;
        return (seed & Long.MAX_VALUE) / (double) Long.MAX_VALUE;
    }

    /**
     * Joins the sections in order: minehead to gallery, gallery end to zone 2, zone 2 to 3, 3 to
     * 4, 4 to the boss chamber, and the boss chamber to the cavern base. The last two use the
     * wider boss tunnel.
     */
    private static void stitchMainRoute(ServerLevel level, Site site, RandomSource random) {
        connectTunnel(level, site, -54, -47, 0, -2, random);
        connectTunnel(level, site, -10, 4, -14, -18, random);
        connectTunnel(level, site, 40, 56, -18, -30, random);
        connectTunnel(level, site, 97, 113, -30, -44, random);
        connectBossTunnel(level, site, 161, 174, -44, -56, random);
        connectBossTunnel(level, site, 188, 207, -56, -64, random);
    }

    /**
     * Half-width 5, 8 open rows and a frame every 6 steps. The floor is interpolated linearly and
     * rounded per step. span is at least 1, so equal endpoints do not divide by zero.
     */
    private static void connectBossTunnel(ServerLevel level, Site site, int startAlong, int endAlong, int startUp, int endUp, RandomSource random) {
        int span = Math.max(1, endAlong - startAlong);
        for (int along = startAlong; along <= endAlong; along++) {
            int up = (int) Math.round(startUp + (endUp - startUp) * ((double) (along - startAlong) / span));
            carveSupportedTunnel(level, site, along, up, 5, 9, random, (along - startAlong) % 6 == 0);
        }
    }

    /**
     * Carves one cross-section at a single along value: a stone shell at side ±(side+1), below the
     * floor and at up + height, with air inside, then a floor at up. There is no end wall, so
     * consecutive slices join into one tunnel with open rows up + 1 to up + height - 1.
     */
    private static void carveSupportedTunnel(ServerLevel level, Site site, int along, int up, int side, int height, RandomSource random, boolean supports) {
        for (int s = -side - 1; s <= side + 1; s++) {
            for (int y = up - 1; y <= up + height; y++) {
                boolean wall = s == -side - 1 || s == side + 1 || y == up - 1 || y == up + height;
                BlockPos pos = site.at(s, along, y);
                if (wall) set(level, pos, random.nextInt(5) == 0 ? Blocks.COBBLESTONE : Blocks.STONE);
                else set(level, pos, Blocks.AIR);
            }
        }
        for (int s = -side; s <= side; s++) {
            set(level, site.at(s, along, up), random.nextInt(4) == 0 ? Blocks.GRAVEL : Blocks.COBBLESTONE);
        }
        // Frames stay at side ±3 whatever the tunnel width.
        if (supports) buildSupportFrame(level, site, along, up, height);
    }

    /**
     * Half-width 3, 4 open rows and a frame every 5 steps. For example, along 43 to 55 from -19 to
     * -28 gives -23.5 at along 49, which Math.round turns into -23.
     */
    private static void connectTunnel(ServerLevel level, Site site, int startAlong, int endAlong, int startUp, int endUp, RandomSource random) {
        int span = Math.max(1, endAlong - startAlong);
        for (int along = startAlong; along <= endAlong; along++) {
            int up = (int) Math.round(startUp + (endUp - startUp) * ((double) (along - startAlong) / span));
            carveSupportedTunnel(level, site, along, up, 3, 5, random, (along - startAlong) % 5 == 0);
        }
    }

    /**
     * Builds a hollow box with a one-block shell of stone, or deepslate when deep, about one block
     * in five being cobblestone. The interior is cleared, then the floor at baseUp is refilled
     * with gravel one time in six, leaving open rows baseUp + 1 to baseUp + height - 1.
     */
    private static void buildChamber(ServerLevel level, Site site, int centerAlong, int baseUp, int halfSide, int halfLength, int height, RandomSource random, boolean deep) {
        for (int side = -halfSide - 1; side <= halfSide + 1; side++) {
            for (int along = centerAlong - halfLength - 1; along <= centerAlong + halfLength + 1; along++) {
                for (int up = baseUp - 1; up <= baseUp + height; up++) {
                    boolean wall = Math.abs(side) == halfSide + 1 || along == centerAlong - halfLength - 1
                            || along == centerAlong + halfLength + 1 || up == baseUp - 1 || up == baseUp + height;
                    BlockPos pos = site.at(side, along, up);
                    if (wall) {
                        Block stone = deep ? (random.nextInt(5) == 0 ? Blocks.COBBLESTONE : Blocks.DEEPSLATE)
                                : (random.nextInt(5) == 0 ? Blocks.COBBLESTONE : Blocks.STONE);
                        set(level, pos, stone);
                    } else {
                        set(level, pos, Blocks.AIR);
                    }
                }
            }
        }

        for (int side = -halfSide; side <= halfSide; side++) {
            for (int along = centerAlong - halfLength; along <= centerAlong + halfLength; along++) {
                Block floor = random.nextInt(6) == 0 ? Blocks.GRAVEL : (deep ? Blocks.DEEPSLATE : Blocks.COBBLESTONE);
                set(level, site.at(side, along, baseUp), floor);
            }
        }
    }

    /**
     * Places posts at side ±3 and a beam at the top open row. An along that is a multiple of 12,
     * negatives included, also gets a torch at side -2, two above the floor.
     */
    private static void buildSupportFrame(ServerLevel level, Site site, int along, int baseUp, int height) {
        for (int up = baseUp + 1; up <= baseUp + height - 1; up++) {
            set(level, site.at(-3, along, up), Blocks.OAK_FENCE);
            set(level, site.at(3, along, up), Blocks.OAK_FENCE);
        }
        for (int side = -3; side <= 3; side++) set(level, site.at(side, along, baseUp + height - 1), Blocks.DARK_OAK_PLANKS);
        if (along % 12 == 0) set(level, site.at(-2, along, baseUp + 2), Blocks.TORCH);
    }

    /**
     * Discards every Monster except the mine predator within local side -58 to 59, along 171 to
     * 300 and up -66 to -24. This covers the cavern, most of the boss chamber and any wave mobs
     * there. The corners are sorted per axis because rotation can swap them, and 1 is added to the
     * upper bounds so the far blocks are included.
     */
    private static void clearBossRoomMonsters(ServerLevel level, Site site) {
        BlockPos min = site.at(-58, 171, -66);
        BlockPos max = site.at(59, 300, -24);
        AABB box = new AABB(Math.min(min.getX(), max.getX()), Math.min(min.getY(), max.getY()), Math.min(min.getZ(), max.getZ()),
                Math.max(min.getX(), max.getX()) + 1, Math.max(min.getY(), max.getY()) + 1, Math.max(min.getZ(), max.getZ()) + 1);
        for (Monster monster : level.getEntitiesOfClass(Monster.class, box)) {
            if (monster instanceof WelveniaMinePredatorEntity) continue;
            monster.discard();
        }
    }

    /**
     * Returns zone 0 to 4, or -1 for a dead or spectating player or one outside along -88..310,
     * |side| ≤ 62 and 84 below to 12 above the center. The along bands end at -8, 50, 108 and 166,
     * and each needs a matching depth: along 75 at 29 below is stage 2, but at 10 below it is -1.
     */
    private static int stageForPlayer(Site site, ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) return -1;
        Local local = toLocal(site, player.position());
        if (local.along < MIN_ALONG - 6 || local.along > MAX_ALONG + 6 || Math.abs(local.side) > 62) return -1;
        double dy = player.getY() - site.center.getY();
        if (dy > 12.0 || dy < -84.0) return -1;
        if (local.along < -8.0) return dy >= -18.0 ? 0 : -1;
        if (local.along < 50.0) return dy <= -8.0 && dy >= -28.0 ? 1 : -1;
        if (local.along < 108.0) return dy <= -20.0 && dy >= -40.0 ? 2 : -1;
        if (local.along < 166.0) return dy <= -34.0 && dy >= -54.0 ? 3 : -1;
        return dy <= -48.0 && dy >= -84.0 ? 4 : -1;
    }

    /**
     * Compares squared distances; ties go to the later entry because of <=. Completed sites still
     * in the list count.
     */
    private static Site nearestActiveSite(ServerLevel level, Vec3 origin, double radius) {
        List<Site> list = SITES.get(level);
        if (list == null) return null;
        Site nearest = null;
        double best = radius * radius;
        for (Site site : list) {
            double distance = origin.distanceToSqr(centerVec(site.center));
            if (distance <= best) {
                best = distance;
                nearest = site;
            }
        }
        return nearest;
    }

    /**
     * Returns the closest living, non-spectator player within radius, or null when none qualifies.
     */
    private static ServerPlayer nearestPlayer(ServerLevel level, Vec3 origin, double radius) {
        ServerPlayer nearest = null;
        double best = radius * radius;
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator()) continue;
            double distance = player.position().distanceToSqr(origin);
            if (distance <= best) {
                best = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    /**
     * Ignores pitch and picks the dominant horizontal axis, with ties going to Z. For example,
     * (0.6, -0.3, -0.7) gives (0, 0, -1).
     */
    private static Vec3 cardinalForward(Vec3 look) {
        if (Math.abs(look.x) > Math.abs(look.z)) return new Vec3(look.x >= 0 ? 1 : -1, 0, 0);
        return new Vec3(0, 0, look.z >= 0 ? 1 : -1);
    }

    private static BlockPos at(BlockPos center, Vec3 forward, int side, int along, int up) {
        Vec3 right = new Vec3(forward.z, 0, -forward.x);
        int dx = (int) Math.round(right.x * side + forward.x * along);
        int dz = (int) Math.round(right.z * side + forward.z * along);
        return new BlockPos(center.getX() + dx, center.getY() + up, center.getZ() + dz);
    }

    /**
     * Inverts Site.at for a player position. Offsets from the center block's middle are projected
     * on the right and forward axes, and along is divided by alongScale to match the unscaled
     * layout numbers. For forward (0, 0, 1), right is (1, 0, 0).
     */
    private static Local toLocal(Site site, Vec3 pos) {
        Vec3 right = new Vec3(site.forward.z, 0, -site.forward.x);
        double dx = pos.x - (site.center.getX() + 0.5);
        double dz = pos.z - (site.center.getZ() + 0.5);
        double side = dx * right.x + dz * right.z;
        double along = (dx * site.forward.x + dz * site.forward.z) / site.alongScale;
        return new Local(side, along);
    }

    private static BlockPos anchor(BlockPos center) {
        return center.below(3);
    }

    /**
     * Moves X and Z to the block middle and keeps Y at the block's lower face.
     */
    private static Vec3 centerVec(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    private static Vec3 bottomCenterVec(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    private static String posText(BlockPos pos) {
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    /**
     * UPDATE_ALL notifies neighbours and sends each change to clients.
     */
    private static void set(ServerLevel level, BlockPos pos, Block block) {
        level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * One dungeon instance: fixed geometry (center and axis forward) plus mutable scale, encounter
     * flags, boss reference and completion time.
     */
    private static final class Site {
        private Marker naturalMarker;
        private final BlockPos center;
        private final Vec3 forward;
        /**
         * Applied to along in at and divided out in toLocal: 1.0 for generated sites, 0.62 for
         * natural ones.
         */
        private double alongScale = 1.0;
        /**
         * Indexed by stage 0 to 4; tickSite sets only indices 1 to 3.
         */
        private final boolean[] stageWaveSpawned = new boolean[5];
        private final boolean[] stageAnnounced = new boolean[5];
        private boolean bossSpawned;
        /**
         * May hold a removed entity after unloading until tickFromPlayer re-binds it.
         */
        private WelveniaMinePredatorEntity boss;
        private boolean explorationComplete;
        private long completedGameTime;

        private Site(BlockPos center, Vec3 forward) {
            this.center = center;
            this.forward = forward;
        }

        /**
         * Along is scaled first and rounded half up with floor(x + 0.5): at scale 0.62, along 238
         * becomes 148. Right is forward rotated so that +Z forward gives +X right; side and up are
         * never scaled.
         */
        private BlockPos at(int side, int along, int up) {
            Vec3 right = new Vec3(forward.z, 0, -forward.x);
            int scaledAlong = (int) Math.floor(along * alongScale + 0.5);
            int dx = (int) Math.round(right.x * side + forward.x * scaledAlong);
            int dz = (int) Math.round(right.z * side + forward.z * scaledAlong);
            return new BlockPos(center.getX() + dx, center.getY() + up, center.getZ() + dz);
        }

        /**
         * One block above the yard floor, at along -60.
         */
        private BlockPos entrancePos() {
            return at(0, -60, 1);
        }

        /**
         * The boss spawn point, one block above the crying obsidian on the cavern floor.
         */
        private BlockPos bossRoomPos() {
            return at(0, 238, -63);
        }
    }

    /**
     * A player position in site axes: side in blocks, along in unscaled layout units.
     */
    private record Local(double side, double along) {}
}
