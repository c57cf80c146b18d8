/*
 * Builds a ruined-keep dungeon laid out along a straight axis in front of a player, and tracks
 * each built or restored dungeon as a Site in a per-level static registry. generateForPlayer
 * places the structure through a chain of section builders. Each builder writes blocks through
 * Site.at, a local (side, along, up) frame anchored at the site center and turned to face one
 * cardinal direction. restoreNatural instead registers a Site for an existing marker and reloads
 * its saved progress. tickFromPlayer is called from player ticks, does its work at most once per
 * level per game tick, and drives the sites: it maps players back into the local frame with
 * toLocal, announces the five stages, spawns one wave in each of stages 1 to 3, raises the boss
 * deep in the final hall and records completion when the boss dies. Marker-backed progress is
 * written back each pass, while sites without a marker are dropped after a while with no player
 * near.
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
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class WelveniaBloodstainedKeepDungeon {
    /**
     * Distance from the player to the new center along the snapped facing. The structure spans
     * along -82 to 142 around that center, so its near edge lands 36 blocks ahead of the player
     * (118 - 82).
     */
    private static final int TEST_DISTANCE = 118;
    /**
     * MIN_ALONG, MAX_ALONG and HALF_BOUND bound the dungeon in the local frame. stageForPlayer
     * widens the along range by 6 at each end, so a player counts as inside from along -88 to 148
     * and up to 42 blocks to either side.
     */
    private static final int MIN_ALONG = -82;
    private static final int MAX_ALONG = 142;
    private static final int HALF_BOUND = 42;
    /**
     * Boolean key set to true in the persistent data of each mob spawned by spawnStageWave.
     */
    private static final String KEY_DUNGEON_MOB = "welvenia_bloodstained_keep_mob";

    /**
     * Sites per level. generateForPlayer and restoreNatural add entries; forgetNatural,
     * unloadNatural and the removal checks in tickFromPlayer take them out. The ServerLevel itself
     * is the key, so the level stays referenced here until unloadNatural removes it.
     */
    private static final Map<ServerLevel, List<Site>> SITES = new HashMap<>();
    /**
     * Game time of the last pass made for each level. It collapses the per-player calls into one
     * pass per tick.
     */
    private static final Map<ServerLevel, Long> LAST_LEVEL_TICK = new HashMap<>();

    private WelveniaBloodstainedKeepDungeon() {
    }

    /**
     * Registers a tracked Site for a natural marker. The announce helper runs first, so it runs on
     * every call, even when the checks below return early.
     */
    public static void restoreNatural(ServerLevel level, Marker marker) {
        WelveniaNaturalDungeons.announce(level, marker, "피에 젖은 폐성", 30);
        // One Site per marker: if a Site already holds a marker with the same UUID, nothing more
        // is done, so repeated restores do not stack.
        for (Site s : SITES.getOrDefault(level, List.of())) {
            if (s.naturalMarker != null && s.naturalMarker.getUUID().equals(marker.getUUID())) return;
        }
        CompoundTag state = WelveniaNaturalDungeons.state(marker);
        // A marker whose saved state says completed never gets a Site, so it is not ticked at all.
        if (state.getBooleanOr("completed", false)) return;
        // The center and facing come from the marker. The creation time is only read by the expiry
        // rule, and that rule applies only to sites without a marker.
        Site site = new Site(WelveniaNaturalDungeons.center(marker), WelveniaNaturalDungeons.forward(marker), level.getGameTime());
        site.naturalMarker = marker;
        site.bossSpawned = state.getBooleanOr("boss_spawned", false);
        // Saved wave flags are copied into the new Site, so a restored dungeon does not spawn a
        // wave it already spawned.
        WelveniaNaturalDungeons.restoreWaves(marker, site.stageWaveSpawned); SITES.computeIfAbsent(level, ignored -> new ArrayList<>()).add(site);
    }

    /**
     * Computes the entrance for a center with the default +Z facing, without registering anything.
     * A throwaway Site turns local (0, -80, 1) into world space. Example: center (100, 64, 200)
     * gives (100, 65, 120).
     */
    public static BlockPos managedEntrance(BlockPos center) {
        return new Site(center, new Vec3(0.0D, 0.0D, 1.0D), 0L).entrancePos();
    }

    /**
     * Drops the Site bound to the given marker UUID. Sites without a marker never match.
     */
    public static void forgetNatural(ServerLevel level, UUID markerId) {
        List<Site> sites = SITES.get(level);
        if (sites != null) sites.removeIf(site -> site.naturalMarker != null && site.naturalMarker.getUUID().equals(markerId));
    }

    /**
     * Discards every Site of the level, player-generated ones included. No save happens here, so
     * marker progress is whatever the last pass wrote.
     */
    public static void unloadNatural(ServerLevel level) { SITES.remove(level); LAST_LEVEL_TICK.remove(level); }

    /**
     * Refuses when any registered site center, completed or not, lies within 240 blocks of the
     * player, and reports that center instead. Otherwise it snaps the look direction to a cardinal
     * axis, puts the center 118 blocks ahead, builds the sections from the entrance to the throne
     * hall, and registers the result.
     */
    public static void generateForPlayer(ServerPlayer player) {
        ServerLevel level = player.level();
        Site existing = nearestActiveSite(level, player.position(), 240.0D);
        if (existing != null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("이미 근처에 '피에 젖은 폐성' 던전이 있습니다. 좌표: " + existing.center.getX() + ", " + existing.center.getY() + ", " + existing.center.getZ()).withStyle(ChatFormatting.YELLOW)));
            return;
        }

        Vec3 forward = cardinalForward(player.getLookAngle());
        Vec3 target = player.position().add(forward.scale(TEST_DISTANCE));
        int x = (int) Math.floor(target.x);
        int z = (int) Math.floor(target.z);
        // The WORLD_SURFACE height of this single column sets the y for the whole footprint. Every
        // section is levelled to it, whatever the terrain does elsewhere.
        int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        BlockPos center = new BlockPos(x, y, z);
        Site site = new Site(center, forward, level.getGameTime());

        // The seed combines the world seed and the packed center position with a fixed constant,
        // so the same world and center always yield the same random layout.
        RandomSource random = RandomSource.create(level.getSeed() ^ center.asLong() ^ 0x424c4f4f444b4545L);
        // Order matters. Every builder overwrites blocks without checking, so a later section wins
        // wherever it overlaps an earlier one. stringRoute-style clearing comes last: stitchRoute
        // cuts one continuous floored, cleared lane from along -82 to 136 through everything built
        // before it.
        buildApproach(level, site, random);
        buildGatehouse(level, site, random);
        buildCourtyard(level, site, random);
        buildBarracks(level, site, random);
        buildBloodHall(level, site, random);
        buildKnightHall(level, site, random);
        stitchRoute(level, site, random);

        // The site is registered without a marker, so nothing is saved for it and the expiry rule
        // in tickFromPlayer applies.
        SITES.computeIfAbsent(level, ignored -> new ArrayList<>()).add(site);

        // Three chat lines: the title, an instruction, then the entrance and throne-room
        // coordinates taken from the Site's fixed local points.
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("DUNGEON | 피에 젖은 폐성").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD)));
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("무너진 성문을 지나 피로 얼룩진 기사단의 마지막 홀까지 진입하세요.").withStyle(ChatFormatting.GRAY)));
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("입구 좌표: " + posText(site.entrancePos()) + "  |  기사단 홀: " + posText(site.bossRoomPos())).withStyle(ChatFormatting.DARK_GRAY)));
    }

    /**
     * Any player can serve as the entry point; only that player's level is used. Because of the
     * LAST_LEVEL_TICK guard, the first call in a game tick does the work for every site in the
     * level, and later calls in the same tick return at once.
     */
    public static void tickFromPlayer(ServerPlayer seed) {
        ServerLevel level = seed.level();
        long gameTime = level.getGameTime();
        Long last = LAST_LEVEL_TICK.get(level);
        if (last != null && last == gameTime) return;
        LAST_LEVEL_TICK.put(level, gameTime);

        List<Site> sites = SITES.get(level);
        if (sites == null || sites.isEmpty()) return;

        Iterator<Site> iterator = sites.iterator();
        while (iterator.hasNext()) {
            Site site = iterator.next();
            // A site whose marker is reported dormant is removed rather than ticked. A later
            // restoreNatural call for that marker would register it again.
            if (WelveniaNaturalDungeons.dormant(level, site.naturalMarker)) { iterator.remove(); continue; }
            // Completion stored on the marker overrides the in-memory flag, after which tickSite
            // returns at once for this site.
            if (WelveniaNaturalDungeons.completed(site.naturalMarker)) site.explorationComplete = true;
            // For marker-backed sites, the boss reference is fetched again from the marker
            // whenever it is null or points to a removed entity.
            if (site.naturalMarker != null && site.bossSpawned && (site.boss == null || site.boss.isRemoved()) && WelveniaNaturalDungeons.boss(level, site.naturalMarker) instanceof WelveniaBloodstainedArmorEntity armor) site.boss = armor;
            // Sites without a marker re-bind the boss by the UUID of the removed reference.
            if (site.naturalMarker == null && site.bossSpawned && site.boss != null && site.boss.isRemoved() && level.getEntity(site.boss.getUUID()) instanceof WelveniaBloodstainedArmorEntity armor) site.boss = armor;
            // When the retry helper returns true, both boss fields are cleared. tickSite can then
            // spawn a fresh boss as soon as a player stands at along 99 or beyond, possibly in
            // this same pass.
            if (site.bossSpawned && WelveniaNaturalDungeons.retryMissingBoss(level, site.naturalMarker, site.bossRoomPos())) { site.bossSpawned = false; site.boss = null; }
            tickSite(level, site);
            // The save runs after tickSite, so flags set during this pass are stored in the same
            // tick.
            WelveniaNaturalDungeons.save(site.naturalMarker, site.bossSpawned, site.explorationComplete, site.stageWaveSpawned);
            // Expiry applies only to player-generated sites. Once 20 * 60 * 12 = 14400 ticks have
            // passed since creation (12 minutes at 20 ticks per second), the site is dropped on
            // the first pass with no living, non-spectator player within 260 blocks of its center.
            // The built blocks stay in the world; only the tracking ends.
            if (site.naturalMarker == null && gameTime - site.createdGameTime > 20 * 60 * 12L && nearestPlayer(level, centerVec(site.center), 260.0D) == null) iterator.remove();
        }
        // An emptied list is removed, so the level key does not linger in SITES.
        if (sites.isEmpty()) SITES.remove(level);
    }

    /**
     * Runs each player through stageForPlayer. The announced and wave flags belong to the site,
     * not to a player, so only the first player to reach a stage sees its title, and each of
     * stages 1 to 3 spawns a single wave aimed at that player. The death check comes after the
     * player loop and needs a non-null boss reference.
     */
    private static void tickSite(ServerLevel level, Site site) {
        if (site.explorationComplete) return;
        for (ServerPlayer player : level.players()) {
            int stage = stageForPlayer(site, player);
            if (stage < 0) continue;
            if (!site.stageAnnounced[stage]) {
                site.stageAnnounced[stage] = true;
                announceStage(player, stage);
            }
            if (stage >= 1 && stage <= 3 && !site.stageWaveSpawned[stage]) {
                site.stageWaveSpawned[stage] = true;
                spawnStageWave(level, site, stage, player);
            }
            // The boss trigger lies deeper than the stage boundary. Stage 4 starts at along 89,
            // but the boss only rises once a player reaches along 99. bossSpawned is set before
            // the spawn, so later players in the same loop cannot trigger a second boss.
            if (stage == 4 && !site.bossSpawned && toLocal(site, player.position()).along >= 99.0D) {
                site.finalHallTriggered = true;
                site.bossSpawned = true;
                level.playSound(null, site.bossRoomPos(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.35F, 0.42F);
                // Dust and smoke burst at the boss position. The first DustParticleOptions
                // argument is a packed RGB colour.
                level.sendParticles(new DustParticleOptions(0x8B0D16, 1.8F), site.bossRoomPos().getX() + 0.5, site.bossRoomPos().getY() + 1.0, site.bossRoomPos().getZ() + 0.5, 72, 8.0D, 1.7D, 8.0D, 0.03D);
                level.sendParticles(ParticleTypes.SMOKE, site.bossRoomPos().getX() + 0.5, site.bossRoomPos().getY() + 1.0, site.bossRoomPos().getZ() + 0.5, 34, 3.2D, 1.1D, 3.2D, 0.025D);
                // The boss gets both the throne position at along 119 and the arena center three
                // blocks nearer the entrance, at along 116.
                site.boss = WelveniaBloodstainedArmorEntity.spawnAt(level, site.bossRoomPos(), site.bossArenaCenter());
                WelveniaNaturalDungeons.bindBoss(site.naturalMarker, site.boss);
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("피에 물든 갑옷이 왕좌에서 일어섭니다.").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD)));
            }
        }
        // Death is found by polling health each pass rather than through an event. The message
        // goes only to the nearest living, non-spectator player within 72 blocks of the arena
        // center, and to nobody if no such player is there.
        if (site.bossSpawned && !site.explorationComplete && site.boss != null && site.boss.getHealth() <= 0.0F) {
            site.explorationComplete = true;
            ServerPlayer nearest = nearestPlayer(level, centerVec(site.bossArenaCenter()), 72.0D);
            if (nearest != null) nearest.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("피에 물든 갑옷 처치 완료 — 기사단 홀의 붉은 기운이 가라앉았습니다.").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)));
        }
    }

    /**
     * Maps stages 0 to 4 to zone titles numbered 1 to 5. Any other value falls into the default
     * case. Only stage 4 gets the bold dark-red style and a second line.
     */
    private static void announceStage(ServerPlayer player, int stage) {
        String title = switch (stage) {
            case 0 -> "구역 1 | 무너진 성문";
            case 1 -> "구역 2 | 피로 젖은 안뜰";
            case 2 -> "구역 3 | 버려진 병영";
            case 3 -> "구역 4 | 피 묻은 대회랑";
            default -> "구역 5 | 기사단 홀";
        };
        if (stage == 4) player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(title).withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD)));
        else player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(title).withStyle(ChatFormatting.GRAY)));
        if (stage == 4) player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("왕좌 앞의 갑옷에서 핏빛 기운이 새어 나온다.").withStyle(ChatFormatting.DARK_GRAY)));
    }

    /**
     * Spawns five mobs at fixed local (side, along) points one block above the floor. Stage 1
     * points lie in the courtyard, stage 2 points in the barracks, and any other stage's points in
     * the blood hall.
     */
    private static void spawnStageWave(ServerLevel level, Site site, int stage, ServerPlayer player) {
        int[][] local = switch (stage) {
            case 1 -> new int[][]{{-12, -30}, {11, -26}, {-15, -15}, {14, -10}, {0, -20}};
            case 2 -> new int[][]{{-20, 21}, {-15, 34}, {18, 23}, {16, 37}, {0, 32}};
            default -> new int[][]{{-7, 62}, {7, 68}, {-8, 77}, {8, 82}, {0, 73}};
        };
        for (int i = 0; i < local.length; i++) {
            BlockPos pos = site.at(local[i][0], local[i][1], 1);
            // Stage 3 gets only ancient armor, and stage 2 gets armor at its first two points. All
            // other points alternate by the parity of i + stage: even gives a skeleton, odd a
            // zombie. Example for stage 1: i = 0 gives 1, a zombie, and i = 1 gives 2, a skeleton,
            // so the wave is zombie, skeleton, zombie, skeleton, zombie.
            var m = stage == 3 || (stage == 2 && i < 2) ? new WelveniaAncientArmorEntity(Welvenia.ANCIENT_ARMOR_ENTITY.get(), level) : (i + stage) % 2 == 0 ? new WelveniaSkeletonEntity(Welvenia.SKELETON_ENTITY.get(), level) : new WelveniaZombieEntity(Welvenia.ZOMBIE_ENTITY.get(), level);
            if (m instanceof WelveniaAncientArmorEntity armor) armor.setArmorVariant(2);
            // Each mob is centred on its block, faces the player's yaw and targets the triggering
            // player before it is added to the level.
            m.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
            m.setYRot(player.getYRot());
            m.setXRot(0.0F);
            m.getPersistentData().putBoolean(KEY_DUNGEON_MOB, true);
            m.setTarget(player);
            m.setAggressive(true);
            level.addFreshEntity(m);
        }
        // The sound and soul particles come from the middle of the wave area: along -20 for stage
        // 1, 31 for stage 2 and 73 otherwise.
        level.playSound(null, site.at(0, stage == 1 ? -20 : stage == 2 ? 31 : 73, 1), SoundEvents.IRON_GOLEM_DAMAGE, SoundSource.HOSTILE, 0.95F, 0.62F);
        level.sendParticles(ParticleTypes.SOUL, site.at(0, stage == 1 ? -20 : stage == 2 ? 31 : 73, 1).getX() + 0.5D, site.center.getY() + 1.2D, site.at(0, stage == 1 ? -20 : stage == 2 ? 31 : 73, 1).getZ() + 0.5D, 24, 5.0D, 0.7D, 5.0D, 0.02D);
    }

    /**
     * Paves an apron in front of the gate from along -82 to -69 and clears five blocks above it.
     * The half-width grows by one every five rows: half = 4 + (along + 82) / 5. So along -82 is 9
     * wide (half 4) and along -69 is 13 wide (half 6).
     */
    private static void buildApproach(ServerLevel level, Site site, RandomSource random) {
        for (int along = MIN_ALONG; along <= -69; along++) {
            int half = 4 + (along - MIN_ALONG) / 5;
            for (int side = -half; side <= half; side++) {
                set(level, site.at(side, along, 0), random.nextInt(4) == 0 ? Blocks.GRAVEL : Blocks.COBBLESTONE);
                for (int up = 1; up <= 5; up++) set(level, site.at(side, along, up), Blocks.AIR);
            }
        }
        // Adds 18 loose stones one block above the floor at random points within sides -7 to 7 and
        // along -82 to -70. Points can repeat.
        for (int i = 0; i < 18; i++) {
            int side = -7 + random.nextInt(15);
            int along = MIN_ALONG + random.nextInt(13);
            set(level, site.at(side, along, 1), random.nextBoolean() ? Blocks.COBBLESTONE : Blocks.MOSSY_COBBLESTONE);
        }
    }

    /**
     * Gatehouse from along -70 to -48, flattened 37 blocks wide, with double-thick side walls at
     * sides ±17 and ±18.
     */
    private static void buildGatehouse(ServerLevel level, Site site, RandomSource random) {
        int startAlong = -70, endAlong = -48, halfWidth = 18, wallHeight = 9;
        flatten(level, site, -halfWidth, halfWidth, startAlong, endAlong, 0, random);

        for (int along = startAlong; along <= endAlong; along++) {
            // Tall crumbling side walls with small random holes.
            for (int side : new int[]{-halfWidth, -halfWidth + 1, halfWidth - 1, halfWidth}) {
                // Each side-wall column is 7 to 10 high (wallHeight - 2 plus 0 to 3). Above the
                // third block, each block has a 1 in 9 chance of being left out.
                int h = wallHeight - 2 + random.nextInt(4);
                for (int up = 1; up <= h; up++) if (random.nextInt(9) != 0 || up <= 3) set(level, site.at(side, along, up), wallBlock(random));
            }
        }
        // Front wall with a gate opening, broken crenellations and portcullis bars.
        for (int side = -18; side <= 18; side++) {
            if (Math.abs(side) <= 6) continue; // gate opening
            // Front-wall columns outside the opening are 8 to 12 high. Above the fourth block,
            // each has a 1 in 12 chance of a gap.
            int h = 8 + random.nextInt(5);
            for (int up = 1; up <= h; up++) if (random.nextInt(12) != 0 || up <= 4) set(level, site.at(side, startAlong, up), wallBlock(random));
        }
        // Solid pillars at sides ±7 frame the opening. The plank row at height 9 spans them, from
        // side -7 to 7.
        for (int side : new int[]{-7, 7}) for (int up = 1; up <= 9; up++) set(level, site.at(side, startAlong, up), Blocks.DEEPSLATE_BRICKS);
        for (int side = -7; side <= 7; side++) set(level, site.at(side, startAlong, 9), Blocks.DARK_OAK_PLANKS);
        // Bars two rows inside the front wall, at sides -5, -3, -1, 1, 3 and 5. Each hangs from
        // height 8 down to its own random bottom between 2 and 6.
        for (int side = -5; side <= 5; side += 2) {
            int lowered = 2 + random.nextInt(5);
            for (int up = 8; up >= lowered; up--) set(level, site.at(side, startAlong + 2, up), Blocks.IRON_BARS);
        }
    }

    /**
     * Courtyard from along -47 to 4, 57 blocks wide. buildPerimeter gives it broken side walls at
     * ±28 that are at most six high.
     */
    private static void buildCourtyard(ServerLevel level, Site site, RandomSource random) {
        int startAlong = -47, endAlong = 4, halfWidth = 28;
        flatten(level, site, -halfWidth, halfWidth, startAlong, endAlong, 0, random);
        buildPerimeter(level, site, halfWidth, startAlong, endAlong, 6, random, true);
        // Broken courtyard cover keeps the battle space readable while still feeling ruined.
        for (int along = -39; along <= -3; along += 3) {
            // The red carpet trail wanders by a sine offset. Example: along -39 gives -12.09
            // radians, sin about 0.46, times 5 rounds to side 2. Rows where along is a multiple of
            // 6 get a second carpet at side + 1.
            int sideOffset = (int) Math.round(Math.sin(along * 0.31D) * 5.0D);
            set(level, site.at(sideOffset, along, 1), Blocks.CARPET.pick(DyeColor.RED));
            if (along % 6 == 0) set(level, site.at(sideOffset + 1, along, 1), Blocks.CARPET.pick(DyeColor.RED));
        }
        // 52 rubble attempts over sides -24 to 24 and along -43 to 0. Inside |side| < 6, about
        // half the attempts are dropped, so the middle stays clearer. A placed block is bone one
        // time in five, otherwise cobblestone or cobbled deepslate evenly, with bars on top one
        // time in seven.
        for (int i = 0; i < 52; i++) {
            int side = -24 + random.nextInt(49);
            int along = -43 + random.nextInt(44);
            if (Math.abs(side) < 6 && random.nextBoolean()) continue;
            Block stone = random.nextInt(5) == 0 ? Blocks.BONE_BLOCK : random.nextBoolean() ? Blocks.COBBLESTONE : Blocks.COBBLED_DEEPSLATE;
            set(level, site.at(side, along, 1), stone);
            if (random.nextInt(7) == 0) set(level, site.at(side, along, 2), Blocks.IRON_BARS);
        }
        // Four log posts, five high, at sides ±19 and along -34 and -10. Each has a chain at its
        // top height on the side toward the centre line.
        for (int side : new int[]{-19, 19}) for (int along : new int[]{-34, -10}) { for (int up = 1; up <= 5; up++) set(level, site.at(side, along, up), Blocks.DARK_OAK_LOG); set(level, site.at(side + (side < 0 ? 1 : -1), along, 5), Blocks.IRON_CHAIN); }
    }

    /**
     * Barracks from along 5 to 47: a 23-wide floor with seven blocks cleared above it. Four ruined
     * rooms flank it, and their inner walls sit at sides ±12, next to the corridor edge at ±11.
     */
    private static void buildBarracks(ServerLevel level, Site site, RandomSource random) {
        int startAlong = 5, endAlong = 47, halfWidth = 11;
        for (int along = startAlong; along <= endAlong; along++) for (int side = -halfWidth; side <= halfWidth; side++) {
            set(level, site.at(side, along, 0), random.nextInt(5) == 0 ? Blocks.GRAVEL : Blocks.STONE_BRICKS);
            for (int up = 1; up <= 7; up++) set(level, site.at(side, along, up), Blocks.AIR);
        }
        // Worked room: center side -21 and along 22, with half sizes 9 and 17, spans sides -30 to
        // -12 and along 5 to 39. Its door is cut into the wall at side -12, from along 20 to 24.
        buildRuinedRoom(level, site, -21, 22, 9, 17, 8, random);
        buildRuinedRoom(level, site, 21, 25, 9, 17, 8, random);
        buildRuinedRoom(level, site, -20, 42, 8, 12, 7, random);
        buildRuinedRoom(level, site, 20, 42, 8, 12, 7, random);
        // Plank pairs, each with a bar behind it, at sides ±22 and one block inward, placed at
        // along 13, 20, 27 and 34. These fall inside the first two rooms.
        for (int side : new int[]{-22, 22}) for (int along = 13; along <= 37; along += 7) {
            set(level, site.at(side, along, 1), Blocks.DARK_OAK_PLANKS); set(level, site.at(side + (side < 0 ? 1 : -1), along, 1), Blocks.DARK_OAK_PLANKS); set(level, site.at(side, along + 1, 1), Blocks.IRON_BARS);
        }
    }

    /**
     * Covered hall from along 48 to 88, 25 wide. Its double side walls are ten high and lose a
     * block one time in 30, but only from height 7 up.
     */
    private static void buildBloodHall(ServerLevel level, Site site, RandomSource random) {
        int startAlong = 48, endAlong = 88, halfWidth = 12, wallHeight = 10;
        flatten(level, site, -halfWidth, halfWidth, startAlong, endAlong, 0, random);
        for (int along = startAlong; along <= endAlong; along++) {
            for (int side : new int[]{-halfWidth, -halfWidth + 1, halfWidth - 1, halfWidth}) for (int up = 1; up <= wallHeight; up++) if (random.nextInt(30) != 0 || up < 7) set(level, site.at(side, along, up), wallBlock(random));
            // Rows where along is a multiple of 8 (48, 56, ... 88) get no roof and are left as
            // open slots. The walls for the row are placed before this skip, so they stay intact.
            if (along % 8 == 0) continue;
            // Elsewhere the roof sits at height 10 and is one quarter planks. Over the middle
            // seven columns (|side| <= 3), a quarter of the roof blocks are left open.
            for (int side = -halfWidth; side <= halfWidth; side++) if (Math.abs(side) > 3 || random.nextInt(4) != 0) set(level, site.at(side, along, wallHeight), random.nextInt(4) == 0 ? Blocks.DARK_OAK_PLANKS : Blocks.STONE_BRICKS);
        }
        for (int along = startAlong + 2; along <= endAlong - 2; along++) for (int side = -2; side <= 2; side++) set(level, site.at(side, along, 1), Blocks.CARPET.pick(DyeColor.RED));
        // Pillars at sides ±8 every ten blocks from along 54 to 84. Each has a chain from height 9
        // down to 6, two blocks toward the centre, with a soul lantern beneath it at height 5.
        for (int along = 54; along <= 84; along += 10) for (int side : new int[]{-8, 8}) { for (int up = 1; up <= 8; up++) set(level, site.at(side, along, up), Blocks.DEEPSLATE_BRICKS); for (int up = 9; up >= 6; up--) set(level, site.at(side + (side < 0 ? 2 : -2), along, up), Blocks.IRON_CHAIN); set(level, site.at(side + (side < 0 ? 2 : -2), along, 5), Blocks.SOUL_LANTERN); }
    }

    /**
     * Final hall centred at along 113 with half length 24, so it runs from along 89 to 137 and is
     * 61 wide. Wall height alternates between 13 and 14 with the parity of along + side, which
     * notches the top edge.
     */
    private static void buildKnightHall(ServerLevel level, Site site, RandomSource random) {
        int centerAlong = 113, halfWidth = 30, halfLength = 24;
        int startAlong = centerAlong - halfLength, endAlong = centerAlong + halfLength;
        flatten(level, site, -halfWidth, halfWidth, startAlong, endAlong, 0, random);
        for (int along = startAlong; along <= endAlong; along++) {
            for (int side : new int[]{-halfWidth, -halfWidth + 1, halfWidth - 1, halfWidth}) {
                int wall = 13 + ((along + side) & 1);
                for (int up = 1; up <= wall; up++) if (random.nextInt(36) != 0 || up <= 7) set(level, site.at(side, along, up), wallBlock(random));
            }
        }
        // The back wall at along 137 fills heights 1 to 14, except a 17-wide, 8-high opening at
        // |side| <= 8. No front wall is built, so the hall joins the blood hall directly.
        for (int side = -halfWidth; side <= halfWidth; side++) for (int up = 1; up <= 14; up++) if (Math.abs(side) > 8 || up > 8) set(level, site.at(side, endAlong, up), wallBlock(random));

        // Great hall columns.
        for (int along = 96; along <= 124; along += 9) for (int side : new int[]{-19, 19}) { for (int up = 1; up <= 11; up++) set(level, site.at(side, along, up), Blocks.DEEPSLATE_BRICKS); set(level, site.at(side, along, 12), Blocks.CHISELED_DEEPSLATE); }
        for (int along = 91; along <= 128; along++) for (int side = -3; side <= 3; side++) set(level, site.at(side, along, 1), Blocks.CARPET.pick(DyeColor.RED));
        // Raised throne dais.
        for (int along = 125; along <= 132; along++) { int h = along >= 129 ? 2 : 1; for (int side = -10; side <= 10; side++) for (int up = 1; up <= h; up++) set(level, site.at(side, along, up), Blocks.POLISHED_DEEPSLATE); }
        // The dais is one high from along 125 to 128 and two high from 129 to 132. A six-high
        // column at along 131 stands on it, with crying obsidian one block in front at height 3.
        for (int up = 3; up <= 8; up++) set(level, site.at(0, 131, up), Blocks.DEEPSLATE_BRICKS);
        set(level, site.at(0, 130, 3), Blocks.CRYING_OBSIDIAN);
        // Crying obsidian with a soul lantern on top, at sides ±7 on the upper dais step.
        for (int side : new int[]{-7, 7}) { set(level, site.at(side, 129, 3), Blocks.CRYING_OBSIDIAN); set(level, site.at(side, 129, 4), Blocks.SOUL_LANTERN); }
        // 70 rubble attempts over sides -27 to 27 and along 93 to 130. Any attempt with |side| <
        // 13 is skipped, so the central 25 blocks stay clear.
        for (int i = 0; i < 70; i++) {
            int side = -27 + random.nextInt(55);
            int along = 93 + random.nextInt(38);
            if (Math.abs(side) < 13) continue;
            set(level, site.at(side, along, 1), random.nextBoolean() ? Blocks.COBBLED_DEEPSLATE : Blocks.STONE_BRICKS);
        }
    }

    /**
     * Flattens the rectangle, then walls only its edge cells, each to wallHeight minus 0 to 2,
     * with a 1 in 18 chance of a missing block above height 3. The door is a 5-wide, 5-high gap
     * centred on centerAlong, in the wall that faces side 0: maxSide when centerSide is negative,
     * minSide otherwise.
     */
    private static void buildRuinedRoom(ServerLevel level, Site site, int centerSide, int centerAlong, int halfSide, int halfAlong, int wallHeight, RandomSource random) {
        int minSide = centerSide - halfSide, maxSide = centerSide + halfSide, minAlong = centerAlong - halfAlong, maxAlong = centerAlong + halfAlong;
        flatten(level, site, minSide, maxSide, minAlong, maxAlong, 0, random);
        for (int side = minSide; side <= maxSide; side++) for (int along = minAlong; along <= maxAlong; along++) {
            boolean edge = side == minSide || side == maxSide || along == minAlong || along == maxAlong;
            if (!edge) continue;
            int h = wallHeight - random.nextInt(3);
            for (int up = 1; up <= h; up++) if (random.nextInt(18) != 0 || up <= 3) set(level, site.at(side, along, up), wallBlock(random));
        }
        // Gaps make the rooms traversable while keeping their silhouettes broken.
        int doorSide = centerSide < 0 ? maxSide : minSide;
        for (int along = centerAlong - 2; along <= centerAlong + 2; along++) for (int up = 1; up <= 5; up++) set(level, site.at(doorSide, along, up), Blocks.AIR);
    }

    /**
     * Places only the two side walls at ±halfWidth, with no front or back wall. When broken, each
     * column is height minus 0 to 3 but never below 3, and blocks above height 3 drop out one time
     * in 20. When not broken, every column is exactly height.
     */
    private static void buildPerimeter(ServerLevel level, Site site, int halfWidth, int startAlong, int endAlong, int height, RandomSource random, boolean broken) {
        for (int along = startAlong; along <= endAlong; along++) for (int side : new int[]{-halfWidth, halfWidth}) {
            int h = broken ? Math.max(3, height - random.nextInt(4)) : height;
            for (int up = 1; up <= h; up++) if (!broken || random.nextInt(20) != 0 || up <= 3) set(level, site.at(side, along, up), wallBlock(random));
        }
    }

    /**
     * The lane half-width follows the sections: 4 before along 48, 5 through the blood hall, and 7
     * from along 89 on. Each row gets a fresh floor with six blocks cleared above it. The carpet
     * strips are laid again afterwards because that clearing removed the earlier ones.
     */
    private static void stitchRoute(ServerLevel level, Site site, RandomSource random) {
        for (int along = MIN_ALONG; along <= 136; along++) {
            int half = along >= 89 ? 7 : along >= 48 ? 5 : 4;
            for (int side = -half; side <= half; side++) { set(level, site.at(side, along, 0), random.nextInt(7) == 0 ? Blocks.GRAVEL : Blocks.STONE_BRICKS); for (int up = 1; up <= 6; up++) set(level, site.at(side, along, up), Blocks.AIR); }
        }
        for (int along = 50; along <= 86; along++) for (int side = -2; side <= 2; side++) set(level, site.at(side, along, 1), Blocks.CARPET.pick(DyeColor.RED));
        for (int along = 91; along <= 128; along++) for (int side = -3; side <= 3; side++) set(level, site.at(side, along, 1), Blocks.CARPET.pick(DyeColor.RED));
    }

    /**
     * Over the rectangle, lays cobblestone one below the floor, then a stone-brick floor with one
     * block in seven cracked, then clears sixteen blocks above. Every caller passes floorUp 0, so
     * the floor sits at the center's y.
     */
    private static void flatten(ServerLevel level, Site site, int minSide, int maxSide, int minAlong, int maxAlong, int floorUp, RandomSource random) {
        for (int side = minSide; side <= maxSide; side++) for (int along = minAlong; along <= maxAlong; along++) {
            set(level, site.at(side, along, floorUp - 1), Blocks.COBBLESTONE);
            set(level, site.at(side, along, floorUp), random.nextInt(7) == 0 ? Blocks.CRACKED_STONE_BRICKS : Blocks.STONE_BRICKS);
            for (int up = floorUp + 1; up <= floorUp + 16; up++) set(level, site.at(side, along, up), Blocks.AIR);
        }
    }

    /**
     * Weighted pick from one roll of 0 to 9: 0 is mossy (10%), 1 and 2 are cracked (20%), 3 is
     * cobbled deepslate (10%), and 4 to 9 are plain stone bricks (60%).
     */
    private static Block wallBlock(RandomSource random) {
        int r = random.nextInt(10);
        if (r == 0) return Blocks.MOSSY_STONE_BRICKS;
        if (r <= 2) return Blocks.CRACKED_STONE_BRICKS;
        if (r == 3) return Blocks.COBBLED_DEEPSLATE;
        return Blocks.STONE_BRICKS;
    }

    /**
     * Returns -1 for dead or spectating players, and for anyone outside along -88 to 148, |side|
     * <= 42, or 6 below to 20 above the center's y. Inside, along picks the stage: below -46 gives
     * 0, below 7 gives 1, below 49 gives 2, below 89 gives 3, and anything further gives 4.
     * Example: along 30 is stage 2.
     */
    private static int stageForPlayer(Site site, ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) return -1;
        Local local = toLocal(site, player.position());
        if (local.along < MIN_ALONG - 6 || local.along > MAX_ALONG + 6 || Math.abs(local.side) > HALF_BOUND) return -1;
        double dy = player.getY() - site.center.getY();
        if (dy < -6.0D || dy > 20.0D) return -1;
        if (local.along < -46) return 0;
        if (local.along < 7) return 1;
        if (local.along < 49) return 2;
        if (local.along < 89) return 3;
        return 4;
    }

    /**
     * Compares squared distances to the squared radius (240 gives 57600). A site exactly at the
     * radius still counts, and a tie goes to the later site in the list. Returns null when the
     * level has no list or no site is in range.
     */
    private static Site nearestActiveSite(ServerLevel level, Vec3 pos, double radius) {
        List<Site> sites = SITES.get(level);
        if (sites == null) return null;
        double nearest = radius * radius;
        Site found = null;
        for (Site site : sites) {
            double d = pos.distanceToSqr(centerVec(site.center));
            if (d <= nearest) { nearest = d; found = site; }
        }
        return found;
    }

    /**
     * The same squared-distance search over living, non-spectator players. Returns null when
     * nobody is within the radius.
     */
    private static ServerPlayer nearestPlayer(ServerLevel level, Vec3 pos, double radius) {
        ServerPlayer nearest = null;
        double best = radius * radius;
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator()) continue;
            double d = player.position().distanceToSqr(pos);
            if (d <= best) { best = d; nearest = player; }
        }
        return nearest;
    }

    /**
     * Snaps a look vector to its dominant horizontal axis and ignores pitch; when |x| equals |z|,
     * z wins. Example: look (0.6, -0.2, -0.7) has |z| > |x| and a negative z, so it gives (0, 0,
     * -1).
     */
    private static Vec3 cardinalForward(Vec3 look) {
        if (Math.abs(look.x) > Math.abs(look.z)) return new Vec3(look.x >= 0.0D ? 1.0D : -1.0D, 0.0D, 0.0D);
        return new Vec3(0.0D, 0.0D, look.z >= 0.0D ? 1.0D : -1.0D);
    }

    /**
     * Turns local coordinates into world coordinates. right is forward rotated a quarter turn, so
     * positive side is +x when facing +z. Example: center (100, 64, 200) facing (1, 0, 0) has
     * right (0, 0, -1), and side 3, along 10, up 1 gives (110, 65, 197).
     */
    private static BlockPos at(BlockPos center, Vec3 forward, int side, int along, int up) {
        Vec3 right = new Vec3(forward.z, 0.0D, -forward.x);
        int x = center.getX() + (int) Math.round(right.x * side + forward.x * along);
        int z = center.getZ() + (int) Math.round(right.z * side + forward.z * along);
        return new BlockPos(x, center.getY() + up, z);
    }

    /**
     * Reverses at for an exact position by projecting the offset from the center block's middle
     * onto right and forward. Example: facing +z from (100, 64, 200), a player at (103.5, 65,
     * 230.5) gets side 3 and along 30.
     */
    private static Local toLocal(Site site, Vec3 pos) {
        Vec3 right = new Vec3(site.forward.z, 0.0D, -site.forward.x);
        double rel = pos.x - (site.center.getX() + 0.5D);
        double rel2 = pos.z - (site.center.getZ() + 0.5D);
        return new Local(rel * right.x + rel2 * right.z, rel * site.forward.x + rel2 * site.forward.z);
    }

    /**
     * The middle of the block's footprint at its bottom face; the distance checks measure from
     * this point.
     */
    private static Vec3 centerVec(BlockPos pos) { return new Vec3(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D); }
    private static String posText(BlockPos pos) { return pos.getX() + ", " + pos.getY() + ", " + pos.getZ(); }
    /**
     * Flag 3 both notifies neighbours and sends the change to clients. The block's default state
     * is always placed.
     */
    private static void set(ServerLevel level, BlockPos pos, Block block) { level.setBlock(pos, block.defaultBlockState(), 3); }

    /**
     * Position in the site frame, in blocks: side runs across the axis, and along runs toward the
     * throne end.
     */
    private record Local(double side, double along) {}

    /**
     * Per-dungeon runtime state. A null naturalMarker marks a player-generated site, which can
     * expire. With a marker, progress is saved through WelveniaNaturalDungeons.
     */
    private static final class Site {
        private net.minecraft.world.entity.Marker naturalMarker;
        private final BlockPos center;
        /**
         * Used as given by at and toLocal, so it must be a horizontal unit vector for block
         * distances to come out right.
         */
        private final Vec3 forward;
        private final long createdGameTime;
        /**
         * Indexed by stage 0 to 4, though waves only set 1 to 3. The array is reloaded by
         * restoreWaves and handed to save on each pass.
         */
        private final boolean[] stageWaveSpawned = new boolean[5];
        /**
         * Kept in memory only, so a restored Site starts with every flag false.
         */
        private final boolean[] stageAnnounced = new boolean[5];
        private boolean finalHallTriggered;
        /**
         * Guards against a second spawn. It is cleared only when the retry helper asks for a
         * respawn.
         */
        private boolean bossSpawned;
        private boolean explorationComplete;
        /**
         * The death check reads this live reference, and tickFromPlayer refreshes it when it is
         * null or removed.
         */
        private WelveniaBloodstainedArmorEntity boss;
        private Site(BlockPos center, Vec3 forward, long createdGameTime) { this.center = center; this.forward = forward; this.createdGameTime = createdGameTime; }
        private BlockPos at(int side, int along, int up) { return WelveniaBloodstainedKeepDungeon.at(center, forward, side, along, up); }
        /**
         * The entrance is two rows inside the apron's near edge, one block above the floor. The
         * boss position and the arena center are fixed points in the final hall, at along 119 and
         * 116.
         */
        private BlockPos entrancePos() { return at(0, MIN_ALONG + 2, 1); }
        private BlockPos bossRoomPos() { return at(0, 119, 1); }
        private BlockPos bossArenaCenter() { return at(0, 116, 1); }
    }
}
