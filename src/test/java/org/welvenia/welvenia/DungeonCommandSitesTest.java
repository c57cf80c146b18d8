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
        record Fort(String leaf, Class<? extends LivingEntity> boss, String done) { }
        List<Fort> forts = List.of(
                new Fort("gruk_dungeon", WelveniaGoblinEntity.class, "던전 완료 | 고블린 약탈"),
                new Fort("belltower_dungeon", WelveniaBellWraithEntity.class, "던전 완료"),
                new Fort("mine_dungeon", WelveniaMinePredatorEntity.class, "광산 포식자 처치 완료"),
                new Fort("blood_armor_dungeon", WelveniaBloodstainedArmorEntity.class, "피에 물든 갑옷 처치 완료"));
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
            System.out.println("T10b " + fort.leaf() + " woke at " + wokeAt + " " + seen);
            assertFalse(wokeAt.isEmpty(), fort.leaf() + " never woke its boss: " + seen);
            assertTrue(wokeAt.getFirst() > steps / 2, fort.leaf() + " woke its boss at the gate");
            LivingEntity b = alive(fort.boss(), boss).stream().filter(e -> !(e instanceof WelveniaGoblinEntity g) || WelveniaGrukBoss.isGruk(g)).findFirst().orElseThrow();
            for (int t = 0; t < 100 && b.isAlive(); t += 5) {
                strike(b); // the mine predator takes no harm while it emerges
                if (b.isAlive()) game.tick(5);
            }
            System.out.println("T10b struck " + b + " " + b.getHealth() + " " + b.isAlive() + " " + player.isAlive() + " " + player.getHealth());
            List<String> after = game.run("tick 5");
            System.out.println("T10b " + fort.leaf() + " after " + after + " anchors " + anchors.stream().map(p -> player.level().getBlockState(p)).toList());
            assertTrue(after.stream().anyMatch(l -> l.contains(fort.done())), fort.leaf() + ": " + after);
        }
    }
}
