package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Dungeons built by {@code welvenia spawnmob …}: how they advance, end and refuse (MobSpawnCommandsTest checks they build). */
class DungeonCommandSitesTest {
    private static final Pattern COORDS = Pattern.compile("(-?\\d+), (-?\\d+), (-?\\d+)");
    private static Launcher game;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        player = game.player();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /** Flat grass under and ahead of the player at x = at, as a generated plain would be. */
    private static void ground(int at) {
        ServerLevel level = player.level();
        player.snapTo(at + 0.5, 64, 0.5);
        for (int x = at - 60; x <= at + 60; x++)
            for (int z = -10; z <= 220; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
    }

    private static List<BlockPos> coords(String line) {
        List<BlockPos> out = new ArrayList<>();
        for (Matcher m = COORDS.matcher(line); m.find(); )
            out.add(new BlockPos(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))));
        return out;
    }

    private static List<BlockPos> crying() {
        List<BlockPos> out = new ArrayList<>();
        player.level().placedBlocks().forEach((pos, state) -> { if (state.is(Blocks.CRYING_OBSIDIAN)) out.add(pos.immutable()); });
        return out;
    }

    private static <T extends LivingEntity> List<T> alive(Class<T> type, BlockPos near) {
        return player.level().getEntitiesOfClass(type, new AABB(near).inflate(80), LivingEntity::isAlive);
    }

    private static void strike(LivingEntity mob) {
        player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE).setBaseValue(1_000_000);
        for (int i = 0; i < 20 && mob.isAlive() && !mob.isDeadOrDying(); i++) {
            mob.invulnerableTime = 0;
            player.attack(mob);
        }
    }

    /**
     * Each fort waits for the player: walked from its entrance towards its boss, tick by tick, it
     * wakes its boss only near the end; the boss's death ends the site and turns its anchor.
     */
    @Test
    void fortsAdvanceAsThePlayerWalksInAndEndWithTheirBoss() {
        // the keep's code keeps no anchor: its end is the line it sends
        record Fort(String leaf, Class<? extends LivingEntity> boss, String done, boolean anchor) { }
        List<Fort> forts = List.of(
                new Fort("gruk_dungeon", WelveniaGoblinEntity.class, "던전 완료 | 고블린 약탈", true),
                new Fort("belltower_dungeon", WelveniaBellWraithEntity.class, "던전 완료 | 버려진 종탑", true),
                new Fort("mine_dungeon", WelveniaMinePredatorEntity.class, "광산 포식자 처치 완료", true),
                new Fort("blood_armor_dungeon", WelveniaBloodstainedArmorEntity.class, "피에 물든 갑옷 처치 완료", false));
        int at = 0;
        for (Fort fort : forts) {
            at += 1000;
            ground(at);
            List<BlockPos> before = crying();
            game.printNewMessages();
            assertEquals(1, game.command("welvenia spawnmob " + fort.leaf()));
            String where = game.printNewMessages().stream().filter(l -> l.startsWith("입구 좌표")).findFirst().orElseThrow();
            List<BlockPos> ends = coords(where);
            BlockPos entrance = ends.get(0), boss = ends.get(1);
            List<BlockPos> anchors = new ArrayList<>(crying());
            anchors.removeAll(before);

            List<String> seen = new ArrayList<>();
            List<Integer> wokeAt = new ArrayList<>();
            int steps = 40;
            for (int i = 0; i <= steps && wokeAt.isEmpty(); i++) {
                Vec3 at3 = Vec3.atBottomCenterOf(entrance).lerp(Vec3.atBottomCenterOf(boss), i / (double) steps);
                player.teleportTo(at3.x, at3.y, at3.z);
                seen.addAll(game.run("tick 2"));
                if (alive(fort.boss(), boss).stream().anyMatch(b -> !(b instanceof WelveniaGoblinEntity g) || WelveniaGrukBoss.isGruk(g)))
                    wokeAt.add(i);
            }
            assertFalse(wokeAt.isEmpty(), fort.leaf() + " never woke its boss: " + seen);
            assertTrue(wokeAt.getFirst() > steps / 2, fort.leaf() + " woke its boss at the gate");
            LivingEntity b = alive(fort.boss(), boss).stream().filter(e -> !(e instanceof WelveniaGoblinEntity g) || WelveniaGrukBoss.isGruk(g)).findFirst().orElseThrow();
            for (int t = 0; t < 100 && b.isAlive(); t += 5) {
                strike(b); // the mine predator takes no harm while it emerges
                if (b.isAlive()) game.tick(5);
            }
            List<String> after = game.run("tick 5");
            assertTrue(after.stream().anyMatch(l -> l.contains(fort.done())), fort.leaf() + ": " + after);
            assertEquals(fort.anchor() ? 1 : 0, obsidian(anchors), fort.leaf() + " anchor");
        }
    }

    /** The entrance and boss-room coordinates a site command sends. */
    private static List<BlockPos> build(String leaf) {
        game.printNewMessages();
        assertEquals(1, game.command("welvenia spawnmob " + leaf));
        return coords(game.printNewMessages().stream().filter(l -> l.startsWith("입구 좌표")).findFirst().orElseThrow());
    }

    /** Walks from the entrance towards the boss room until the boss of that type wakes. */
    private static <T extends LivingEntity> T wake(Class<T> type, List<BlockPos> ends) {
        for (int i = 0; i <= 40; i++) {
            Vec3 at = Vec3.atBottomCenterOf(ends.get(0)).lerp(Vec3.atBottomCenterOf(ends.get(1)), i / 40.0);
            player.teleportTo(at.x, at.y, at.z);
            game.tick(2);
            List<T> bosses = alive(type, ends.get(1)).stream()
                    .filter(b -> !(b instanceof WelveniaGoblinEntity g) || WelveniaGrukBoss.isGruk(g)).toList();
            if (!bosses.isEmpty()) return bosses.getFirst();
        }
        throw new AssertionError(type.getSimpleName() + " never woke");
    }

    /** Gruk wakes standing on his dais, not inside its stone. */
    @Test
    void grukWakesOnTopOfHisDais() {
        ground(5000);
        WelveniaGoblinEntity gruk = wake(WelveniaGoblinEntity.class, build("gruk_dungeon"));
        assertTrue(player.level().getBlockState(gruk.blockPosition()).isAir(), "inside " + player.level().getBlockState(gruk.blockPosition()));
        assertTrue(player.level().getBlockState(gruk.blockPosition().below()).is(Blocks.COBBLED_DEEPSLATE));
    }

    /** The mine's boss unloaded with its chunk and loaded again (a new object, the same UUID) still ends the mine. */
    @Test
    void aMinePredatorReloadedWithItsChunkStillEndsTheMine() {
        ground(6000);
        WelveniaMinePredatorEntity unloaded = wake(WelveniaMinePredatorEntity.class, build("mine_dungeon"));
        unloaded.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        game.tick(2);
        WelveniaMinePredatorEntity boss = new WelveniaMinePredatorEntity(Welvenia.MINE_PREDATOR_ENTITY.get(), player.level());
        boss.setUUID(unloaded.getUUID());
        boss.snapTo(unloaded.getX(), unloaded.getY(), unloaded.getZ());
        player.level().addFreshEntity(boss);
        for (int t = 0; t < 100 && boss.isAlive(); t += 5) {
            strike(boss);
            if (boss.isAlive()) game.tick(5);
        }
        List<String> after = game.run("tick 5");
        assertTrue(after.stream().anyMatch(l -> l.contains("광산 포식자 처치 완료")), after.toString());
    }

    /**
     * The belltower's upper floors reach its walls, and the keep's barracks rooms open on the
     * corridor also where the ground beside the corridor stands higher than the keep's floor.
     */
    @Test
    void floorsMeetTheWallsAndBarracksDoorsOpenOnTheCorridor() {
        ServerLevel level = player.level();
        ground(7000);
        List<BlockPos> ends = build("belltower_dungeon");
        // The entrance is one up and 16 blocks before the tower's centre, towards the belfry.
        BlockPos entrance = ends.get(0), belfry = ends.get(1);
        BlockPos tower = entrance.offset(Integer.signum(belfry.getX() - entrance.getX()) * 16, -1, Integer.signum(belfry.getZ() - entrance.getZ()) * 16);
        for (int y = 8; y <= 32; y += 8)
            for (BlockPos edge : List.of(tower.offset(13, y, 0), tower.offset(-13, y, 0), tower.offset(0, y, 13), tower.offset(0, y, -13)))
                assertFalse(level.getBlockState(edge).isAir(), "belltower floor beside the wall at " + edge);

        ground(8000);
        // Facing +z, the keep's centre is (8000, 64, 118) and its barracks run from z 123 to 165;
        // the ground 8 to 11 blocks beside the corridor stands three blocks higher.
        for (int side = 8; side <= 11; side++)
            for (int z = 123; z <= 165; z++)
                for (int y = 64; y <= 66; y++) {
                    level.setBlock(new BlockPos(8000 - side, y, z), Blocks.STONE.defaultBlockState(), 2);
                    level.setBlock(new BlockPos(8000 + side, y, z), Blocks.STONE.defaultBlockState(), 2);
                }
        assertEquals(1, game.command("welvenia spawnmob blood_armor_dungeon"));
        // Both rooms' doors (sides 12, along 20 to 27) face the corridor at along 23, z 141.
        for (int side = 8; side <= 11; side++)
            for (int x : new int[]{8000 - side, 8000 + side}) {
                BlockPos floor = new BlockPos(x, 64, 141);
                assertFalse(level.getBlockState(floor).isAir(), "keep floor at " + floor);
                assertTrue(level.getBlockState(floor.above()).isAir() && level.getBlockState(floor.above(2)).isAir(), "way to the barracks room at " + floor);
            }
    }

    private static long obsidian(List<BlockPos> anchors) {
        return anchors.stream().filter(p -> player.level().getBlockState(p).is(Blocks.OBSIDIAN)).count();
    }

    /**
     * Den, arena and hunting ground place their boss at once; its death turns the anchor, and the
     * den refuses that ground again (the arena's own floor, on the stand-in's one-layer ground, is
     * no natural ground, so its code answers "terrain" before it reads the anchor).
     */
    @Test
    void aBossDeathMarksTheAnchorAndAMarkedDenIsNotRebuilt() {
        String[][] sites = {{"bear_den", "message.welvenia.bear_den_used"},
                {"ancient_armor_arena", null}, {"hunting_ground", null}};
        Class<?>[] bosses = {WelveniaAncientBearEntity.class, WelveniaArmorLordEntity.class, WelveniaForestSpiderEntity.class};
        int at = -1000;
        for (int i = 0; i < sites.length; i++) {
            at -= 1000;
            ground(at);
            List<BlockPos> before = crying();
            assertEquals(1, game.command("welvenia spawnmob " + sites[i][0]));
            List<BlockPos> anchors = new ArrayList<>(crying());
            anchors.removeAll(before);
            LivingEntity boss = (LivingEntity) player.level().getEntitiesOfClass(bosses[i].asSubclass(LivingEntity.class),
                    new AABB(player.blockPosition()).inflate(200), LivingEntity::isAlive).getFirst();
            for (int t = 0; t < 200 && boss.isAlive(); t += 5) {
                strike(boss);
                if (boss.isAlive()) game.tick(5);
            }
            game.tick(5);
            assertEquals(1, obsidian(anchors), sites[i][0] + " anchor");
            if (sites[i][1] == null) continue;
            player.snapTo(at + 0.5, 64, 0.5);
            int blocks = player.level().placedBlocks().size();
            game.printNewMessages();
            assertEquals(1, game.command("welvenia spawnmob " + sites[i][0]));
            assertEquals(List.of(net.minecraft.network.chat.Component.translatable(sites[i][1]).getString()), game.printNewMessages());
            assertEquals(blocks, player.level().placedBlocks().size());
        }
    }

    /** Where the code finds no natural ground ahead, each site refuses with its own line and builds nothing. */
    @Test
    void sitesRefuseGroundTheyCannotStandOn() {
        // the overworld is flat ground everywhere; the mod's void dungeon level has none
        player.teleportTo(game.server().getLevel(WelveniaDungeons.DIMENSION), -50_000.5, 64, 0.5, java.util.Set.of(), 0, 0, true);
        String[][] refusals = {{"gruk_dungeon", "고블린 요새를 만들 수 있는 마른 지형을 찾지 못했습니다."},
                {"belltower_dungeon", "종탑을 세울 수 있는 마른 지형을 찾지 못했습니다."},
                {"bear_den", net.minecraft.network.chat.Component.translatable("message.welvenia.bear_den_terrain").getString()},
                {"ancient_armor_arena", net.minecraft.network.chat.Component.translatable("message.welvenia.ancient_armor_arena_terrain").getString()}};
        for (String[] refusal : refusals) {
            int blocks = player.level().placedBlocks().size();
            game.printNewMessages();
            assertEquals(1, game.command("welvenia spawnmob " + refusal[0]));
            assertEquals(List.of(refusal[1]), game.printNewMessages(), refusal[0]);
            assertEquals(blocks, player.level().placedBlocks().size(), refusal[0]);
        }
        // water where a fort would stand
        ground(-50_000);
        for (int x = -50_010; x <= -49_990; x++)
            for (int z = 94; z <= 114; z++) player.level().setBlock(new BlockPos(x, 63, z), Blocks.WATER.defaultBlockState(), 2);
        game.printNewMessages();
        assertEquals(1, game.command("welvenia spawnmob gruk_dungeon"));
        assertEquals(List.of(refusals[0][1]), game.printNewMessages());
        player.teleportTo(game.server().overworld(), 0.5, 64, 0.5, java.util.Set.of(), 0, 0, true);
    }
}
