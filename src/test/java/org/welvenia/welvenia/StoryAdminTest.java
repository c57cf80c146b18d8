/*
 * Drives the admin chapter commands (testsite, preview, prepare, warp, encounter, return) through
 * one shared launched game and player. Tests have no set order, so each one builds or previews the
 * world it needs, and most end with return to leave the player where the next test can start. save
 * puts a player straight at a chapter step. tickUntil waits for a world to be built or a block to
 * change. rightClickBlock and around let a test act on and find what the commands placed.
 */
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
        // Replaces the whole save compound, so any other progress fields are dropped. Started is
        // set so the commands treat the chapter as already begun.
        CompoundTag tag = new CompoundTag();
        tag.putInt("schema", WelveniaChapterProgress.SCHEMA);
        tag.putString("step", step);
        tag.putBoolean("started", true);
        who.getPersistentData().put(WelveniaChapters.SAVE, tag);
    }

    private static void tickUntil(BooleanSupplier done, int limit) {
        // Checks done before each 20-tick batch. With a limit of 200 that gives at most ten
        // batches, and the assertion re-checks once the loop ends.
        for (int i = 0; i < limit && !done.getAsBoolean(); i += 20) game.tick(20);
        assertTrue(done.getAsBoolean(), "not reached in " + limit + " ticks");
    }

    private static void rightClickBlock(BlockPos pos) {
        // Uses an empty stack, so the click is bare-handed, on the top face at the block's center.
        player.gameMode.useItemOn(player, player.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private static <T extends Entity> List<T> around(Class<T> type, Vec3 at, double radius) {
        // A point box inflated by radius is a cube with sides of twice radius, not a sphere, so
        // corners reach farther than radius.
        return player.level().getEntitiesOfClass(type, new AABB(at, at).inflate(radius), Entity::isAlive);
    }

    @Test
    void testsiteBuildsTheArenaWhoseBossIsJoinedAndEnrolsAnAllyByHisHit() {
        ServerLevel overworld = game.server().overworld();
        BlockPos feet = player.blockPosition();
        // A block in the space above refuses the site and builds nothing.
        overworld.setBlock(feet.offset(10, 30, 10), Blocks.STONE.defaultBlockState(), 3);
        // The stone 30 above and 10 off each horizontal axis blocks the site, and the arena origin
        // 24 above the feet stays air, which proves nothing was built.
        assertTrue(game.run("welvenia chapter testsite 1").contains("[action bar] 위쪽 공간에 기존 블록이 있어. 넓게 비어 있는 장소에서 실행해줘."));
        assertTrue(overworld.getBlockState(feet.above(24)).isAir());
        overworld.setBlock(feet.offset(10, 30, 10), Blocks.AIR.defaultBlockState(), 3);

        assertTrue(game.run("welvenia chapter testsite 1").contains("[action bar] 1장 시험 구역 준비 완료 · NPC 우클릭 / H 모험 기록"));
        BlockPos origin = feet.above(24);
        assertTrue(overworld.getBlockState(origin).is(Blocks.SEA_LANTERN));
        assertTrue(overworld.getBlockState(origin.offset(1, 0, 0)).is(Blocks.OAK_PLANKS));
        assertTrue(overworld.getBlockState(origin.offset(35, 2, 0)).is(Blocks.GLASS));
        // The player is placed on top of the origin block, one above it.
        assertEquals(origin.getY() + 1, player.getY());
        // One marker entity is expected for each chapter-1 target in the catalog. Markers are
        // found by the MARKER key in their persistent data within the 40-block cube.
        long chapterOne = WelveniaChapterCatalog.TARGETS.stream().filter(t -> t.chapter() == 1).count();
        List<Entity> markers = around(Entity.class, Vec3.atCenterOf(origin), 40).stream()
                .filter(e -> e.getPersistentData().contains(WelveniaChapters.MARKER)).toList();
        assertEquals(chapterOne, markers.size());
        // The RETURN entry is what return later uses to go back to the feet position.
        assertTrue(player.getPersistentData().contains(WelveniaChapterWorld.RETURN));

        // The boss step: the encounter summons Lucerina on the arena marker in the middle.
        save(player, "c1_boss");
        player.snapTo(origin.getX() + 0.5, origin.getY() + 1, origin.getZ() - 10.5);
        // The UUID is the name-based one made from "OfflinePlayer:" plus the name, which is how
        // offline-mode player ids are formed.
        ServerPlayer ally = new ServerPlayer(game.server(), overworld,
                UUID.nameUUIDFromBytes("OfflinePlayer:Ally".getBytes(StandardCharsets.UTF_8)), "Ally");
        // The ally is placed 80 blocks along +X before joining, so he is far from the arena when
        // the encounter is summoned, and he gets his save only after he joins.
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
        player.snapTo(origin.getX() + 0.5, origin.getY() + 1, origin.getZ() - 33.5);
        // The first hit opens her awakening scene; the hits after it land.
        for (int i = 0; i < 20 && !WelveniaChapters.enrolled(boss, ally); i++) {
            ally.attack(boss);
            game.tick(20);
        }
        assertTrue(WelveniaChapters.enrolled(boss, ally));
        // A second encounter joins the living boss instead of summoning another.
        List<String> joined = game.run("welvenia chapter encounter");
        assertTrue(joined.contains("[action bar] 진행 중인 보스전에 참여했어."), joined.toString());
        // The wider 100-block cube makes sure no second boss appeared anywhere near the arena.
        assertEquals(1, around(WelveniaLucerinaEntity.class, Vec3.atCenterOf(origin), 100).size());
        // The ally and the boss are removed so later steps and tests do not meet them.
        game.server().getPlayerList().remove(ally);
        boss.discard();

        // Return from a test site goes back to where the site was made.
        game.run("welvenia chapter reset confirm");
        // Reset runs first, then return brings the player back. Afterwards the RETURN entry must
        // be gone.
        List<String> back = game.run("welvenia chapter return");
        assertTrue(back.contains("[action bar] 저장된 장소를 되찾아 돌아왔습니다."), back.toString());
        assertEquals(Level.OVERWORLD, player.level().dimension());
        assertEquals(feet, player.blockPosition());
        assertFalse(player.getPersistentData().contains(WelveniaChapterWorld.RETURN));
    }

    @Test
    void warpNeedsTheKingdomAndTheSewerValveOpensThePredatorsLair() {
        // Warp is refused until a kingdom preview has been built.
        assertTrue(game.run("welvenia chapter warp market").contains("[action bar] /welvenia chapter preview 4 로 왕국을 먼저 준비해줘."));
        // Preview 5 lands at the palace, which the travel list reports as chapter 5's quarter.
        game.run("welvenia chapter preview 5");
        // Building can take many ticks, so the wait allows up to 6000.
        tickUntil(() -> WelveniaKingdomWorld.isKingdom(player.level()), 6000);
        assertEquals(new BlockPos(4, 71, -203), player.blockPosition());
        game.run("welvenia chapter travel");
        // Opens the travel screen, moves right, then reads the screen's lines through the screen
        // command.
        game.run("key RIGHT");
        List<String> shown = game.run("screen");
        assertTrue(shown.contains("  왕국의 마지막 구역 · 현재 위치") && shown.contains("  원래 세계"), shown.toString());
        // Closes the travel screen directly, before the warp commands run.
        game.minecraft().gui.setScreen(null);

        // game.command returns the command's result: 1 for a known warp target and 0 for an
        // unknown one such as nowhere.
        assertEquals(1, game.command("welvenia chapter warp gate"));
        assertEquals(WelveniaVillageWorld.pos(WelveniaKingdomLayout.ENTRY4), player.blockPosition());
        assertEquals(1, game.command("welvenia chapter warp grimos"));
        assertEquals(WelveniaVillageWorld.pos(WelveniaKingdomLayout.point("grimos_arena").approach()), player.blockPosition());
        assertEquals(0, game.command("welvenia chapter warp nowhere"));
        assertEquals(1, game.command("welvenia chapter warp sewer"));
        assertEquals(new BlockPos(-64, 37, -57), player.blockPosition());

        // The lair stays shut until the valve has drained the water.
        ServerLevel level = player.level();
        BlockPos start = WelveniaVillageWorld.pos(WelveniaKingdomLayout.SEWER_START);
        // Clicking the start before the valve has been turned only gives a hint.
        rightClickBlock(start);
        assertTrue(game.run("tick 1").contains("[action bar] 동쪽 밸브로 물을 빼면 안쪽 통로가 열린다."));
        BlockPos valve = WelveniaVillageWorld.pos(WelveniaKingdomLayout.VALVE);
        rightClickBlock(valve);
        assertTrue(game.run("tick 1").contains("[action bar] 밸브를 돌렸다 · 물이 빠지며 안쪽 통로가 드러난다."));
        // A second turn while the water is still changing is refused with a wait message.
        rightClickBlock(valve);
        assertTrue(game.run("tick 1").contains("[action bar] 수위가 바뀌고 있어. 잠시 기다려줘."));
        // The valve block shows POWERED once draining ends, and the bars are gone by then.
        tickUntil(() -> level.getBlockState(valve).getValue(BlockStateProperties.POWERED), 200);
        assertTrue(level.getBlockState(new BlockPos(-78, 36, -58)).isAir(), "the bars are gone");

        rightClickBlock(start);
        assertTrue(game.run("tick 1").contains("[action bar] 아르카디아 지하수로 · 수로의 포식자 · 수위 밸브를 사용할 수 있어."));
        // Exactly one predator in the lair box. The second start click below must not add another.
        List<WelveniaSewerPredatorEntity> predators = level.getEntitiesOfClass(WelveniaSewerPredatorEntity.class,
                new AABB(-133, 26, -94, -74, 44, -28), Entity::isAlive);
        assertEquals(1, predators.size());
        rightClickBlock(start);
        assertTrue(game.run("tick 1").contains("[action bar] 수로의 포식자가 안쪽에서 기다리고 있다. 밸브로 수위를 조절할 수 있어."));

        // Its death fills the reward chest once and starts the ten-minute cooldown.
        player.snapTo(-100.5, 35, -50.5);
        WelveniaSewerPredatorEntity predator = predators.get(0);
        // A 100000 player-attack hit kills the predator outright. One tick later the kill message
        // shows, and the reward chest is filled.
        predator.hurtServer(level, player.damageSources().playerAttack(player), 100000.0F);
        assertFalse(predator.isAlive());
        assertTrue(game.run("tick 1").contains("[action bar] 수로의 포식자 처치 · 북서쪽 둑의 보급 상자를 확인하자. 10분 후 재도전 가능."));
        ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(WelveniaVillageWorld.pos(WelveniaKingdomLayout.SEWER_REWARD));
        assertTrue(chest.getItem(0).is(Items.IRON_INGOT) && chest.getItem(0).getCount() == 12);
        assertTrue(chest.getItem(2).is(Items.EMERALD));
        rightClickBlock(start);
        // Read right after the kill, the remaining time is still the full ten minutes.
        assertTrue(game.run("tick 1").contains("[action bar] 수로는 잠잠하다 · 다시 도전까지 10분 0초"));
        game.run("welvenia chapter return");
    }

    @Test
    void belgrasDeathLiberatesTheDryVillage() {
        game.run("welvenia chapter preview 3");
        // Preview 3 builds the dry village, which the crystal and cage checks need.
        tickUntil(() -> WelveniaDryVillageWorld.isDryVillage(player.level()), 6000);
        ServerLevel level = player.level();
        // The first crystal and the first cage from the layout stand for all of them.
        BlockPos crystal = WelveniaVillageWorld.pos(WelveniaDryVillageLayout.create().crystals().get(0));
        assertFalse(level.getBlockState(crystal).isAir());
        BlockPos cage = WelveniaVillageWorld.pos(WelveniaDryVillageLayout.create().cages().get(0));
        assertTrue(level.getBlockState(cage).is(Blocks.IRON_BARS) || level.getBlockState(cage).is(Blocks.IRON_DOOR));

        save(player, "c3_boss");
        WelveniaVillageLayout.Pos arena = WelveniaDryVillageLayout.point("belgras_arena").anchor();
        // The player stands 8.5 blocks along +Z from the arena anchor when the encounter is
        // called.
        player.snapTo(arena.x() + 0.5, arena.y(), arena.z() + 8.5);
        game.run("welvenia chapter encounter");
        List<WelveniaBelgrasEntity> bosses = around(WelveniaBelgrasEntity.class, player.position(), 48);
        assertEquals(1, bosses.size());
        WelveniaBelgrasEntity boss = bosses.get(0);
        // At most 30 hits of 5000, 20 ticks apart, so the boss's scenes between hits can play out.
        for (int i = 0; i < 30 && boss.isAlive(); i++) {
            boss.hurtServer(level, player.damageSources().playerAttack(player), 5000.0F);
            game.tick(20);
        }
        assertFalse(boss.isAlive());
        assertEquals("c3_return", WelveniaChapters.load(player).current().id());
        // The crystals and cages are checked 40 ticks after the boss dies.
        game.tick(40);
        assertTrue(level.getBlockState(crystal).isAir(), "the life crystals shatter");
        assertTrue(level.getBlockState(cage).isAir(), "the cages open");
        // The box spans the village, and the NPC is picked by its tribute_house marker.
        WelveniaVillageNpcEntity tribute = level.getEntitiesOfClass(WelveniaVillageNpcEntity.class, new AABB(-100, 48, -165, 100, 117, 97),
                npc -> npc.getPersistentData().getStringOr(WelveniaChapters.MARKER, "").equals("tribute_house")).get(0);
        assertEquals(3, tribute.role());
        assertEquals("공물에 끌려갈 뻔한 주민", tribute.getCustomName().getString());
        // Reset and return leave the player back in the overworld with no chapter step.
        game.run("welvenia chapter reset confirm");
        game.run("welvenia chapter return");
    }

    @Test
    void prepareBuildsAWorldWithoutMovingTheAdmin() {
        // Status for chapter 6 already prints a preparing line before prepare is called.
        assertTrue(game.run("welvenia chapter status 6").stream().anyMatch(line -> line.startsWith("실버메르 준비 · ")));
        assertEquals(1, game.command("welvenia chapter prepare 6"));
        // Polls the status every 100 ticks, up to 6000, until the ready line appears.
        for (int i = 0; i < 6000 && !game.run("welvenia chapter status 6").contains("실버메르 준비 완료 · NPC와 조사 지점 포함"); i += 100) game.tick(100);
        assertTrue(game.run("welvenia chapter status 6").contains("실버메르 준비 완료 · NPC와 조사 지점 포함"));
        // The admin stays in the overworld and gets no REGION entry, so prepare builds without
        // moving anyone.
        assertEquals(Level.OVERWORLD, player.level().dimension());
        assertFalse(player.getPersistentData().contains(WelveniaChapterTravel.REGION));
    }
}
