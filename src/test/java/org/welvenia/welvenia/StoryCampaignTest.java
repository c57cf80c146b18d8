/*
 * Plays chapter 1 in one test, step by step, from the journal and start to the boss and the move
 * to Erdia. Each step is reached the way play would reach it: walking near a point, right-clicking
 * a marker entity or its anchor block, the interact command, or waiting at night. Each dialogue is
 * then paged through until the step moves on. progress loads the save from the player's data on
 * every call, so step reads are always current. tickUntil bounds every wait so a stuck step fails
 * instead of hanging.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Chapter 1 played from the journal and start to the boss credit and the move to Erdia. */
class StoryCampaignTest {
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

    private static WelveniaChapterProgress progress() {
        return WelveniaChapters.load(player);
    }

    private static String step() {
        WelveniaChapterCatalog.Step step = progress().current();
        // Returns an empty string when no step is current, so comparisons need no null check.
        return step == null ? "" : step.id();
    }

    private static void tickUntil(java.util.function.BooleanSupplier done, int limit) {
        for (int i = 0; i < limit && !done.getAsBoolean(); i += 20) game.tick(20);
        assertTrue(done.getAsBoolean(), "not reached in " + limit + " ticks");
    }

    /** Stands two blocks south of a layout point of the village. */
    private static void goTo(String target) {
        // Stands on the anchor's block center two blocks along +Z, which keeps the player inside
        // the 16-block range marker searches.
        WelveniaVillageLayout.Pos p = WelveniaVillageLayout.point(target).anchor();
        player.snapTo(p.x() + 0.5, p.y(), p.z() + 2.5);
    }

    private static Entity marker(String target) {
        // Finds the nearest marker entity for the target within 16 blocks and fails if there is
        // none.
        Entity marker = WelveniaChapters.nearestMarker(player, target, 16);
        assertNotNull(marker, "marker " + target);
        return marker;
    }

    /** Reads every page of the open dialogue with "continue <step> <page>". */
    private static void readDialogue(String id) {
        assertTrue(progress().opened(), id + " opened");
        // Sends continue with page 0, 1, 2 and so on until the step changes. For example, a
        // three-page dialogue stops after page 2, and 20 pages is the cap.
        for (int page = 0; step().equals(id) && page < 20; page++) {
            game.run("welvenia chapter continue " + id + " " + page);
        }
        assertFalse(step().equals(id), id + " finished");
    }

    private static void rightClickBlock(BlockPos pos) {
        player.gameMode.useItemOn(player, player.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    @Test
    void chapterOneFromStartToErdia() {
        // Journal before start: the screen opens with the start action.
        game.run("welvenia chapter");
        // Before start, the chapter command opens the journal screen with progress not yet
        // started.
        assertInstanceOf(WelveniaChapterScreen.class, game.minecraft().gui.screen());
        assertFalse(progress().started());

        game.run("welvenia chapter village 1");
        // The village build can take up to 4000 ticks. The REGION entry and the return key are set
        // once the player has been moved there.
        tickUntil(() -> WelveniaVillageWorld.isVillage(player.level()), 4000);
        assertEquals("welvenia:chapter_one", player.getPersistentData().getStringOr(WelveniaChapterTravel.REGION, ""));
        assertTrue(player.getPersistentData().contains("WelveniaVillageReturn"));

        List<String> lines = game.run("welvenia chapter start");
        assertTrue(lines.contains("[action bar] ACT I — 움직이기 시작한 운명"), lines.toString());
        // Reads the raw step string from the save, so start must have written it.
        assertEquals("c1_elder_request", player.getPersistentData().getCompoundOrEmpty(WelveniaChapters.SAVE).getStringOr("step", ""));

        // TALK by right-clicking the elder NPC.
        goTo("village_elder");
        player.interactOn(marker("village_elder"), InteractionHand.MAIN_HAND);
        readDialogue("c1_elder_request");

        // VISIT: standing within 5 blocks of the inn entrance advances on the player tick.
        assertEquals("c1_visit_inn", step());
        goTo("inn_entrance");
        // Two 20-tick batches are enough for the visit step to register on the player tick.
        tickUntil(() -> step().equals("c1_innkeeper"), 40);

        goTo("innkeeper");
        game.run("welvenia chapter interact innkeeper");
        readDialogue("c1_innkeeper");

        // INVESTIGATE by right-clicking the clue's anchor block.
        goTo("inn_tracks");
        // The click goes to the marker's anchor block, not to the entity.
        rightClickBlock(WelveniaChapters.anchor(marker("inn_tracks")));
        readDialogue("c1_tracks");
        goTo("inn_pendant");
        game.run("welvenia chapter interact inn_pendant");
        readDialogue("c1_pendant");

        // WAIT at night: nothing counts by day, five seconds count at night.
        goTo("inn_watch");
        // At time 1000, 120 ticks of standing at the watch point add no wait ticks.
        game.server().overworld().setDayTime(1000);
        game.tick(120);
        assertEquals(0, progress().waitTicks());
        // At 14000, the wait runs until the dialogue opens, within 200 ticks.
        game.server().overworld().setDayTime(14000);
        tickUntil(() -> progress().opened(), 200);
        // The first night is stored as 0, the same 24000-tick day that 14000 falls in.
        assertEquals(0L, player.getPersistentData().getLongOr("WelveniaChapterFirstNight", -1L));
        readDialogue("c1_night_watch");

        goTo("forest_trade");
        game.run("welvenia chapter interact forest_trade");
        readDialogue("c1_trade");
        goTo("village_elder");
        game.run("welvenia chapter interact village_elder");
        readDialogue("c1_report");

        // The second night must be another day than the first watch.
        goTo("inn_watch");
        // 15000 is still in the first night's 24000-tick day, so the second night does not start.
        game.server().overworld().setDayTime(15000);
        game.tick(100);
        assertEquals("c1_second_night", step());
        assertFalse(progress().opened());
        // 38000 falls in the next day, so the wait can start.
        game.server().overworld().setDayTime(24000 + 14000);
        tickUntil(() -> progress().opened(), 200);
        readDialogue("c1_second_night");

        // BOSS: outside the arena the encounter is refused; inside, Lucerina is summoned.
        assertEquals("c1_boss", step());
        // Outside the arena the encounter is refused with a message.
        assertTrue(game.run("welvenia chapter encounter").contains("[action bar] 여관 안쪽 전투실로 들어가줘."));
        goTo("lucerina_arena");
        game.run("welvenia chapter encounter");
        ServerLevel level = player.level();
        List<WelveniaLucerinaEntity> bosses = level.getEntitiesOfClass(WelveniaLucerinaEntity.class,
                player.getBoundingBox().inflate(64), LivingEntity::isAlive);
        assertEquals(1, bosses.size());
        WelveniaLucerinaEntity boss = bosses.get(0);
        // The boss carries the step it was summoned for in its ENCOUNTER entry.
        assertEquals("c1_boss", boss.getPersistentData().getStringOr(WelveniaChapters.ENCOUNTER, ""));
        assertTrue(WelveniaChapters.enrolled(boss, player));
        // The boss is beaten by the player's hits, through its phase scenes.
        for (int i = 0; i < 30 && boss.isAlive(); i++) {
            boss.hurtServer(level, player.damageSources().playerAttack(player), 5000.0F);
            game.tick(20);
        }
        assertFalse(boss.isAlive());
        assertEquals("c1_souls", step());
        // After the kill, progress pauses on c1_souls. The 1300-tick limit leaves room for it to
        // resume.
        assertTrue(progress().paused());
        tickUntil(() -> !progress().paused(), 1300);

        goTo("freed_souls");
        game.run("welvenia chapter interact freed_souls");
        readDialogue("c1_souls");
        goTo("village_elder");
        game.run("welvenia chapter interact village_elder");
        readDialogue("c1_farewell");

        // Chapter 2 begins and the player is moved on to Erdia once it stands built.
        assertEquals("c2_enter", step());
        // The Erdia move waits for that world to be built, up to 4000 ticks. Then chapter 1 counts
        // as complete.
        tickUntil(() -> WelveniaErdiaWorld.isErdia(player.level()), 4000);
        assertEquals(1, progress().completedChapters());
        List<String> history = game.run("welvenia chapter history");
        assertTrue(history.toString().contains("1장 · 사라져버린 여인들을 찾아라"), history.toString());
        // History lists the finished chapter 1 but not the chapter 2 just begun.
        assertFalse(history.toString().contains("2장"), history.toString());
    }
}
