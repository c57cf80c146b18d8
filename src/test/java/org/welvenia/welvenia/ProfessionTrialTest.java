/*
 * Plays the profession flow in one shared village world, in the fixed order set by @Order: picking
 * a basic job at the job mentor, session checks on mentor actions, accepting the forest trial and
 * finding its clue, travelling to the private arena and back, killing its boss and claiming the
 * hidden job, then respawning after dying inside. Each interaction right-clicks a mentor NPC,
 * reads the WelveniaChapterView the client screen was given, and sends the screen's action packet
 * with that view's step id, a page and an action name. Progress is read from the "druid" integer
 * in the profession data: 0 untouched, 1 accepted, 2 boss defeated and awaiting report, 3 claimed.
 * Later tests rely on the state earlier ones leave behind, so none of them can run alone.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Professions at the start village: the job mentor, the forest master's hidden trial and its
 * private arena. The tests share one world and run in order, as a player would play them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProfessionTrialTest {
    /**
     * One game and the village level for all tests, both set once in start.
     */
    private static Launcher game;
    private static ServerLevel village;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        game.run("welvenia chapter village");
        // Ticks in steps of 20, for at most 4000 ticks, until the player is in the village level
        // and mapReady holds; the assertion below fails the whole class if the village is never
        // reached.
        for (int t = 0; t < 4000 && !(WelveniaVillageWorld.isVillage(game.player().level()) && WelveniaRetiredQuests.mapReady(game.player())); t += 20) game.tick(20);
        village = game.player().level();
        assertTrue(WelveniaVillageWorld.isVillage(village), "the village is reached");
        game.tick(20);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /**
     * Ticks once more so freshly placed NPCs are present, then returns the first NPC within 64
     * blocks of the player whose MENTOR tag equals the given name; orElseThrow fails the test when
     * none is in range, so the player's position decides which mentors can be found.
     */
    private static WelveniaVillageNpcEntity mentor(String master) {
        game.tick(20);
        return village.getEntitiesOfClass(WelveniaVillageNpcEntity.class, new AABB(game.player().blockPosition()).inflate(64),
                e -> master.equals(e.getPersistentData().getStringOr(WelveniaProfessions.MENTOR, ""))).stream().findFirst().orElseThrow();
    }

    /** Right-clicks the mentor and returns the profession view the client opened. */
    private static WelveniaChapterView talk(WelveniaVillageNpcEntity mentor) {
        // Clearing the screen first means shown reads the screen opened by this click and not one
        // left over from an earlier one.
        game.minecraft().gui.setScreen(null);
        game.player().interactOn(mentor, InteractionHand.MAIN_HAND);
        return shown();
    }

    private static WelveniaChapterView shown() {
        try {
            // The view is kept in a private field, so it is read by reflection, and any reflection
            // failure becomes an AssertionError.
            WelveniaProfessionScreen screen = (WelveniaProfessionScreen) game.minecraft().gui.screen();
            Field view = WelveniaProfessionScreen.class.getDeclaredField("view");
            view.setAccessible(true);
            return (WelveniaChapterView) view.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** What the profession screen's buttons send: action kind 12 with the view's session token. */
    private static List<String> act(WelveniaChapterView view, int page, String action) {
        ClientPacketDistributor.sendToServer(new WelveniaChapterNetwork.Action(12, view.stepId(), page, action));
        return game.printNewMessages();
    }

    private static void moveTo(ServerLevel level, double x, double y, double z) {
        // Absolute coordinates, since the relative set is empty, with yaw and pitch both 0.
        game.player().teleportTo(level, x, y, z, Set.of(), 0, 0, true);
    }

    private static int stage() {
        // A profession record with no druid entry reads as stage 0.
        return WelveniaProfessions.data(game.player()).getIntOr("druid", 0);
    }

    private static ServerLevel arena() {
        return game.server().getLevel(WelveniaCareerWorld.DIMENSION);
    }

    private static void travel() {
        // Sends travel from the view the profession command opens, then ticks up to 200 × 5 = 1000
        // ticks until the player is inside the career world.
        game.run("welvenia profession");
        act(shown(), 0, "travel");
        for (int i = 0; i < 200 && !WelveniaCareerWorld.inside(game.player().level()); i++) game.tick(5);
    }

    private static List<Mob> bosses() {
        // Only WelveniaAncientBearEntity mobs within 110 blocks of the player's position are
        // counted, searched in the arena level.
        return arena().getEntitiesOfClass(Mob.class, new AABB(game.player().blockPosition()).inflate(110), e -> e instanceof WelveniaAncientBearEntity);
    }

    @Test
    @Order(1)
    void mentorAtTheEntranceOpensTheJobViewAndSelectsABasicJob() {
        // The job mentor's view has five pages, and selecting page 2 makes the player an archer, a
        // job the later checks expect to stay unchanged.
        WelveniaChapterView view = talk(mentor("normal"));
        assertEquals("normal", view.target());
        assertEquals(5, view.pages());

        List<String> said = act(view, 2, "select");
        assertEquals(Welvenia.Job.ARCHER, Welvenia.getJob(game.player()));
        assertTrue(said.stream().anyMatch(line -> line.contains("직업을 선택했습니다")), said::toString);
        // A hidden job can't be taken at the job mentor: its page index is out of the five.
        act(talk(mentor("normal")), 5, "select");
        assertEquals(Welvenia.Job.ARCHER, Welvenia.getJob(game.player()));
    }

    @Test
    @Order(2)
    void actionsNeedTheNewestUnexpiredSessionNearTheMentor() {
        WelveniaVillageNpcEntity mentor = mentor("normal");
        WelveniaChapterView old = talk(mentor);
        // Talking again issues a newer view, so the older view's step id is refused with the
        // conversation-ended message.
        WelveniaChapterView current = talk(mentor);
        assertTrue(act(old, 0, "select").contains("[action bar] 대화가 끝났어. 전직관이나 스승에게 다시 말을 걸어줘."));

        // After 1201 ticks even the newest view is refused with the same message, so sessions
        // expire within that time.
        game.tick(1201);
        assertTrue(act(current, 0, "select").contains("[action bar] 대화가 끝났어. 전직관이나 스승에게 다시 말을 걸어줘."));

        WelveniaChapterView fresh = talk(mentor);
        // Ten blocks away from the mentor the fresh session is still refused; none of the three
        // refused selects moves the job off archer.
        moveTo(village, mentor.getX() + 10, mentor.getY(), mentor.getZ());
        assertTrue(act(fresh, 0, "select").contains("[action bar] 전직관이나 스승 가까이에서 다시 대화해줘."));
        assertEquals(Welvenia.Job.ARCHER, Welvenia.getJob(game.player()));
    }

    @Test
    @Order(3)
    void trialTravelBuildsThePrivateArenaAndTheReturnStoneLeavesIt() {
        // This spot keeps the forest master within the 64-block mentor search; the last test comes
        // back to it.
        moveTo(village, 91.5, 64, 93.5);
        WelveniaChapterView view = talk(mentor("forest"));
        assertEquals("forest", view.target());
        // Claiming a trial never accepted changes nothing.
        act(view, 0, "claim");
        assertEquals(0, stage());
        // Accepting moves the stage from 0 to 1 and reports it in chat.
        assertTrue(act(talk(mentor("forest")), 0, "accept").stream().anyMatch(line -> line.startsWith("숲의 맹약 · 수락")));
        assertEquals(1, stage());
        // Travel before the clue is found does not open the arena.
        act(talk(mentor("forest")), 0, "travel");
        // preparing staying false shows no arena was being set up.
        assertFalse(WelveniaCareerWorld.preparing(game.player()));

        BlockPos clue = new BlockPos(90, 63, 85);
        moveTo(village, 90.5, 64, 84.5);
        // Using the held item on the top face of the block at (90, 63, 85), from just beside it,
        // finds the clue: prepared then holds for the druid trial and a chat line reports it.
        game.player().gameMode.useItemOn(game.player(), village, game.player().getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(clue), Direction.UP, clue, false));
        assertTrue(WelveniaProfessions.prepared(game.player(), WelveniaProfessionTrials.byId("druid")));
        assertTrue(game.printNewMessages().stream().anyMatch(line -> line.startsWith("갈라진 돌 아래에서")));

        travel();
        ServerPlayer player = game.player();
        // Travel lands the player in the career dimension with one boss, a lodestone return stone
        // at (0, 64, -37), and a RETURN record naming the level to go back to.
        assertEquals(WelveniaCareerWorld.DIMENSION, player.level().dimension());
        assertEquals(1, bosses().size(), "the trial boss waits in the arena");
        BlockPos stone = new BlockPos(0, 64, -37);
        assertTrue(arena().getBlockState(stone).is(net.minecraft.world.level.block.Blocks.LODESTONE));
        assertEquals("welvenia:chapter_one", player.getPersistentData().getCompoundOrEmpty(WelveniaCareerWorld.RETURN).getStringOr("dimension", ""));

        // Natural spawns are refused in the arena; a spawner's are left to the host.
        Mob goblin = Welvenia.GOBLIN_ENTITY.get().create(arena(), EntitySpawnReason.NATURAL);
        // PositionCheck is posted straight to the event bus: FAIL shows a handler refusing the
        // natural spawn in the arena, DEFAULT that it leaves the spawner case untouched.
        assertEquals(MobSpawnEvent.PositionCheck.Result.FAIL,
                NeoForge.EVENT_BUS.post(new MobSpawnEvent.PositionCheck(goblin, arena(), EntitySpawnReason.NATURAL)).getResult());
        assertEquals(MobSpawnEvent.PositionCheck.Result.DEFAULT,
                NeoForge.EVENT_BUS.post(new MobSpawnEvent.PositionCheck(goblin, arena(), EntitySpawnReason.SPAWNER)).getResult());

        // Using the return stone brings the player back within 7 blocks of (91, 64, 92) in the
        // village, removes RETURN and keeps the stage at 1.
        player.gameMode.useItemOn(player, arena(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(stone), Direction.UP, stone, false));
        assertTrue(WelveniaVillageWorld.isVillage(player.level()));
        assertTrue(player.blockPosition().closerThan(new BlockPos(91, 64, 92), 7), player.blockPosition().toString());
        assertFalse(player.getPersistentData().contains(WelveniaCareerWorld.RETURN));
        assertEquals(1, stage(), "leaving keeps the trial");
    }

    @Test
    @Order(4)
    void bossDeathCompletesTheTrialAndTheMasterUnlocksTheHiddenJob() {
        travel();
        // A second travel finds the same single boss rather than a second one.
        assertEquals(1, bosses().size(), "re-entering reuses the arena and its boss");
        Mob boss = bosses().get(0);
        // A base attack damage of 100000 kills the boss in one blow, and its death moves the stage
        // to 2.
        game.player().getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(100000);
        game.player().attack(boss);
        assertFalse(boss.isAlive());
        assertEquals(2, stage());
        // Drains the kill messages so later reads start from here.
        game.printNewMessages();

        game.run("welvenia profession");
        WelveniaChapterView journal = shown();
        // Opened inside the arena, the journal view's action is ARENA and its one line marks the
        // trial as waiting for its report to the master.
        assertEquals("ARENA", journal.action());
        assertEquals(List.of("숲의 맹약 · 완료 보고 대기 · 스승: 숲의 인도자 에린"), journal.lines());
        // leave brings the player back to the village without the return stone.
        act(journal, 0, "leave");
        assertTrue(WelveniaVillageWorld.isVillage(game.player().level()));

        WelveniaChapterView master = talk(mentor("forest"));
        // The packed status read from the master view's x value at index 6 follows the stage: 2
        // before the claim, 3 after it; the claim itself sets stage 3 and the druid job.
        assertEquals(2, WelveniaProfessionCatalog.packedStatus(master.x(), 6));
        act(master, 0, "claim");
        assertEquals(3, stage());
        assertEquals(Welvenia.Job.DRUID, Welvenia.getJob(game.player()));
        assertEquals(3, WelveniaProfessionCatalog.packedStatus(talk(mentor("forest")).x(), 6));
    }

    @Test
    @Order(5)
    void dyingInTheArenaRespawnsThePlayerAtTheMaster() {
        // A record saved at stage 1 with its clue found, as before the boss fell.
        CompoundTag data = WelveniaProfessions.data(game.player());
        // Only the stage is rewritten; the clue found earlier stays recorded, which is why travel
        // opens the arena again below.
        data.putInt("druid", 1);
        WelveniaProfessions.save(game.player(), data);
        moveTo(village, 91.5, 64, 93.5);
        travel();
        assertTrue(WelveniaCareerWorld.inside(game.player().level()));

        // respawn returns a new ServerPlayer, so the checks use reborn: it comes back in the
        // village near the master rather than in the arena, with its stage-1 record kept.
        ServerPlayer reborn = game.server().getPlayerList().respawn(game.player(), false);
        assertTrue(WelveniaVillageWorld.isVillage(reborn.level()), reborn.level().dimension().toString());
        assertTrue(reborn.blockPosition().closerThan(new BlockPos(91, 64, 92), 7), reborn.blockPosition().toString());
        assertEquals(1, WelveniaProfessions.data(reborn).getIntOr("druid", 0), "the trial record is carried over");
    }
}
