package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The admin commands testsite, preview, prepare and warp, the boss encounter's join and enrol branches, Arcadia's sewer. */
class StoryAdminTest {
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

    private static void save(ServerPlayer who, String step) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("schema", WelveniaChapterProgress.SCHEMA);
        tag.putString("step", step);
        tag.putBoolean("started", true);
        who.getPersistentData().put(WelveniaChapters.SAVE, tag);
    }

    private static void tickUntil(BooleanSupplier done, int limit) {
        for (int i = 0; i < limit && !done.getAsBoolean(); i += 20) game.tick(20);
        assertTrue(done.getAsBoolean(), "not reached in " + limit + " ticks");
    }

    private static void rightClickBlock(BlockPos pos) {
        player.gameMode.useItemOn(player, player.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private static <T extends Entity> List<T> around(Class<T> type, Vec3 at, double radius) {
        return player.level().getEntitiesOfClass(type, new AABB(at, at).inflate(radius), Entity::isAlive);
    }

    @Test
    void testsiteBuildsTheArenaWhoseBossIsJoinedAndEnrolsAnAllyByHisHit() {
        ServerLevel overworld = game.server().overworld();
        BlockPos feet = player.blockPosition();
        // A block in the space above refuses the site and builds nothing.
        overworld.setBlock(feet.offset(10, 30, 10), Blocks.STONE.defaultBlockState(), 3);
        assertTrue(game.run("welvenia chapter testsite 1").contains("[action bar] 위쪽 공간에 기존 블록이 있어. 넓게 비어 있는 장소에서 실행해줘."));
        assertTrue(overworld.getBlockState(feet.above(24)).isAir());
        overworld.setBlock(feet.offset(10, 30, 10), Blocks.AIR.defaultBlockState(), 3);

        assertTrue(game.run("welvenia chapter testsite 1").contains("[action bar] 1장 시험 구역 준비 완료 · NPC 우클릭 / H 모험 기록"));
        BlockPos origin = feet.above(24);
        assertTrue(overworld.getBlockState(origin).is(Blocks.SEA_LANTERN));
        assertTrue(overworld.getBlockState(origin.offset(1, 0, 0)).is(Blocks.OAK_PLANKS));
        assertTrue(overworld.getBlockState(origin.offset(35, 2, 0)).is(Blocks.GLASS));
        assertEquals(origin.getY() + 1, player.getY());
        long chapterOne = WelveniaChapterCatalog.TARGETS.stream().filter(t -> t.chapter() == 1).count();
        List<Entity> markers = around(Entity.class, Vec3.atCenterOf(origin), 40).stream()
                .filter(e -> e.getPersistentData().contains(WelveniaChapters.MARKER)).toList();
        assertEquals(chapterOne, markers.size());
        assertTrue(player.getPersistentData().contains(WelveniaChapterWorld.RETURN));

        // The boss step: the encounter summons Lucerina on the arena marker in the middle.
        save(player, "c1_boss");
        player.snapTo(origin.getX() + 0.5, origin.getY() + 1, origin.getZ() - 10.5);
        ServerPlayer ally = new ServerPlayer(game.server(), overworld,
                UUID.nameUUIDFromBytes("OfflinePlayer:Ally".getBytes(StandardCharsets.UTF_8)), "Ally");
        ally.snapTo(origin.getX() + 80.5, origin.getY() + 1, origin.getZ() + 0.5);
        game.server().getPlayerList().placeNewPlayer(ally);
        save(ally, "c1_boss");
        assertTrue(game.run("welvenia chapter encounter").contains("[action bar] 사라져버린 여인들을 찾아라 · 보스전 시작"));
        List<WelveniaLucerinaEntity> bosses = around(WelveniaLucerinaEntity.class, Vec3.atCenterOf(origin), 20);
        assertEquals(1, bosses.size());
        WelveniaLucerinaEntity boss = bosses.get(0);
        assertTrue(WelveniaChapters.enrolled(boss, player));
        assertFalse(WelveniaChapters.enrolled(boss, ally), "80 blocks away at the summons");

        // The ally comes close and hits: his hit enrols him.
        ally.snapTo(boss.getX() + 2, boss.getY(), boss.getZ());
        // The first hit opens her awakening scene; the hits after it land.
        for (int i = 0; i < 20 && !WelveniaChapters.enrolled(boss, ally); i++) {
            ally.attack(boss);
            game.tick(20);
            System.out.println("DBG "+i+" "+boss.getHealth()+" ally "+ally.getHealth()+" "+ally.isAlive());
        }
        assertTrue(WelveniaChapters.enrolled(boss, ally));
        // A second encounter joins the living boss instead of summoning another.
        game.tick(300);
        List<String> joined = game.run("welvenia chapter encounter");
        assertTrue(joined.contains("[action bar] 진행 중인 보스전에 참여했어."), joined.toString());
        assertEquals(1, around(WelveniaLucerinaEntity.class, Vec3.atCenterOf(origin), 100).size());
        game.server().getPlayerList().remove(ally);
        boss.discard();

        // Return from a test site goes back to where the site was made.
        game.run("welvenia chapter reset confirm");
        game.run("welvenia chapter return");
        assertEquals(Level.OVERWORLD, player.level().dimension());
        assertEquals(feet, player.blockPosition());
        assertFalse(player.getPersistentData().contains(WelveniaChapterWorld.RETURN));
    }
}
