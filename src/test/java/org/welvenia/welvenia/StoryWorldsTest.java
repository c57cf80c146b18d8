/*
 * Exercises the chapter worlds and the admin commands through console commands run by the shared
 * launcher. Results are read from the player's level, persistent data and command output. Tests
 * that travel run "welvenia chapter return", and tests that change progress finish with "welvenia
 * chapter reset confirm". Command return values are checked directly through game.command, for
 * example 0 when a command is refused.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The chapter worlds, travel and return, admin commands and the rules a step rests on. */
class StoryWorldsTest {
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

    /**
     * Like a minimal progress record, but also sets the opened flag and the page, so a test can
     * start partway through a step's dialogue. It replaces the whole record.
     */
    private static void save(String step, boolean opened, int page) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("schema", WelveniaChapterProgress.SCHEMA);
        tag.putString("step", step);
        tag.putBoolean("started", true);
        tag.putBoolean("opened", opened);
        tag.putInt("page", page);
        player.getPersistentData().put(WelveniaChapters.SAVE, tag);
    }

    @Test
    void everyChapterWorldIsBuiltWithItsMarkersAndReturnLeadsBack() {
        // The list leaves out chapter 5; only these chapters are entered here.
        for (int chapter : new int[]{1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12}) {
            game.run("welvenia chapter village " + chapter);
            // Polls up to 4000 ticks in 20-tick batches until the player stands in any story
            // world.
            for (int i = 0; i < 4000 && !WelveniaChapterTravel.story(player.level()); i += 20) game.tick(20);
            assertTrue(WelveniaChapterTravel.story(player.level()), "chapter " + chapter + " entered");
            String region = player.level().dimension().identifier().toString();
            // The REGION value saved on the player must equal the id of the dimension actually
            // entered.
            assertEquals(region, player.getPersistentData().getStringOr(WelveniaChapterTravel.REGION, ""));
            int c = chapter;
            // Searches a box ±600 on x and z from y -64 to 320. An entity counts when its MARKER
            // tag names a catalog target belonging to this chapter, so markers of other chapters
            // do not satisfy the check.
            List<Entity> markers = player.level().getEntitiesOfClass(Entity.class, new AABB(-600, -64, -600, 600, 320, 600),
                    e -> WelveniaChapterCatalog.TARGET_BY_ID.containsKey(e.getPersistentData().getStringOr(WelveniaChapters.MARKER, ""))
                            && WelveniaChapterCatalog.TARGET_BY_ID.get(e.getPersistentData().getStringOr(WelveniaChapters.MARKER, "")).chapter() == c);
            assertFalse(markers.isEmpty(), "markers of chapter " + chapter + " in " + region);

            game.run("welvenia chapter return");
            assertEquals(Level.OVERWORLD, player.level().dimension(), "returned from chapter " + chapter);
            // Returning must clear both the region and the return point.
            assertFalse(player.getPersistentData().contains(WelveniaChapterTravel.REGION));
            assertFalse(player.getPersistentData().contains("WelveniaVillageReturn"));
        }
    }

    /** Behind Erdia's crypt seal the church floor stays closed over the stair's first steps (z -54 to -58). */
    @Test
    void erdiaChurchFloorIsClosedOverTheCryptStair() {
        game.run("welvenia chapter village 2");
        for (int i = 0; i < 4000 && !WelveniaErdiaWorld.isErdia(player.level()); i += 20) game.tick(20);
        assertTrue(WelveniaErdiaWorld.isErdia(player.level()), "Erdia entered");
        List<BlockPos> open = new ArrayList<>();
        // Checks a 5x5 patch, x -2 to 2 by z -58 to -54. A column counts as closed if any of the
        // six blocks from GROUND to GROUND+5 is not air. Open columns are recorded at ground
        // height for the failure message.
        for (int z = -58; z <= -54; z++)
            for (int x = -2; x <= 2; x++) {
                boolean closed = false;
                for (int y = WelveniaErdiaLayout.GROUND; y <= WelveniaErdiaLayout.GROUND + 5 && !closed; y++)
                    closed = !player.level().getBlockState(new BlockPos(x, y, z)).isAir();
                if (!closed) open.add(new BlockPos(x, WelveniaErdiaLayout.GROUND, z));
            }
        // Returns before the assert, so a failure does not leave the player in Erdia.
        game.run("welvenia chapter return");
        assertEquals(List.of(), open, "church floor open over the crypt stair");
    }

    /** In the chapter's world at the step, the clue is the host's block and the console's look and use on it open the step. */
    private static void useClue(String step, int chapter, WelveniaVillageLayout.StoryPoint clue, String block) {
        // Saves the step unopened at page 0, so only the right-click can open it.
        save(step, false, 0);
        game.run("welvenia chapter village " + chapter);
        for (int i = 0; i < 4000 && !WelveniaChapterTravel.story(player.level()); i += 20) game.tick(20);
        // The clue's anchor is turned into a world position and must hold the expected block.
        BlockPos anchor = WelveniaVillageWorld.pos(clue.anchor());
        assertEquals(Blocks.byName(block), player.level().getBlockState(anchor).getBlock(), step);
        // Teleports to the center of the approach block's x and z.
        game.run("tp " + clue.approach().x() + ".5 " + clue.approach().y() + " " + clue.approach().z() + ".5");
        game.tick(1); // the harbor's arrival scene ends once the player is away from the gate
        // Aims at the center of the anchor block, so "use" right-clicks that exact block.
        game.run("look " + anchor.getX() + ".5 " + anchor.getY() + ".5 " + anchor.getZ() + ".5");
        game.run("use");
        assertTrue(WelveniaChapters.load(player).opened(), step + " opened by the right-click");
        game.run("welvenia chapter return");
        game.run("welvenia chapter reset confirm");
    }

    @Test
    void clueBlocksOfTheTownsAnswerTheRightClick() {
        // Cauldron at Erdia's well for c2_well, and a note block on the harbor stage for c7_stage.
        useClue("c2_well", 2, WelveniaErdiaLayout.point("erdia_well"), "cauldron");
        useClue("c7_stage", 7, WelveniaHarborLayout.point("harbor_stage"), "note_block");
    }

    @Test
    void candleOrderAndHarmlessMistakes() {
        save("c2_candles", false, 0);
        // No candle counts without the device within 8 blocks; an interact out of range and an
        // unknown target are answered alike.
        assertEquals(0, game.command("welvenia chapter candle 3"));
        game.tick(61);
        assertTrue(game.run("welvenia chapter interact church_candles").contains("[action bar] 먼저 해당 NPC나 조사 지점 가까이 이동해줘."));
        game.tick(61);
        assertTrue(game.run("welvenia chapter interact no_such_target").contains("[action bar] 먼저 해당 NPC나 조사 지점 가까이 이동해줘."));

        // The first line of output must be the placement confirmation.
        List<String> bound = game.run("welvenia chapter bind church_candles");
        assertTrue(bound.get(0).startsWith("[action bar] 교회 촛대 장치 배치 완료"), bound.toString());
        // Binding the same target again at the same place is refused.
        assertTrue(game.run("welvenia chapter bind church_candles").contains("[action bar] 이미 이곳에 같은 이야기 지점이 있어."));
        // inn_tracks is bound as well; it belongs to another step.
        game.run("welvenia chapter bind inn_tracks");
        // A marker of another step names the current goal.
        game.tick(61);
        assertTrue(game.run("welvenia chapter interact inn_tracks").contains("[action bar] 현재 목표 · 교회 촛대 장치  |  H 모험 기록"));

        game.run("welvenia chapter candle 3");
        game.run("welvenia chapter candle 1");
        assertEquals(2, WelveniaChapters.load(player).puzzle());
        // After 3 and 1, the next correct press is 7. Pressing 3 instead resets the counter to 0
        // and replies with a hint line.
        List<String> wrong = game.run("welvenia chapter candle 3");
        assertTrue(wrong.contains("[action bar] 장치가 처음으로 돌아갔다. 시계탑에서 본 3시 17분을 떠올려보자."), wrong.toString());
        assertEquals(0, WelveniaChapters.load(player).puzzle());
        game.run("welvenia chapter candle 3");
        game.run("welvenia chapter candle 1");
        game.run("welvenia chapter candle 7");
        assertTrue(WelveniaChapters.load(player).opened());
        // The step is opened but still current; advancing waits for CONTINUE.
        assertEquals("c2_candles", WelveniaChapters.load(player).current().id());

        // Unbinding reports that exactly one marker was removed.
        assertTrue(game.run("welvenia chapter unbind church_candles").contains("[action bar] 주변의 이야기 표식 1개를 제거했어. 배경 블록은 그대로야."));
        game.run("welvenia chapter reset confirm");
        // Reset with confirm removes the whole SAVE record.
        assertFalse(player.getPersistentData().contains(WelveniaChapters.SAVE));
    }

    @Test
    void stepRewardIsPaidOnce() {
        String key = "WelveniaChapter12Reward_c12_healer";
        // Three dialogue lines per page, rounded up. For example, 7 lines give (7+2)/3 = 3 pages,
        // so the last page index is 2.
        int pages = (WelveniaChapterCatalog.STEPS.get(WelveniaChapterCatalog.index("c12_healer")).lines().size() + 2) / 3;
        // Saves the step as opened on its last page, so one continue finishes it.
        save("c12_healer", true, pages - 1);
        CompoundTag data = player.getPersistentData();
        int levelBefore = data.getIntOr("welvenia_level", 1), expBefore = data.getIntOr("welvenia_exp", 0);
        game.run("welvenia chapter continue c12_healer " + (pages - 1));
        assertEquals("c12_infirmary", WelveniaChapters.load(player).current().id());
        assertTrue(data.getBooleanOr(key, false));
        int levelAfter = data.getIntOr("welvenia_level", 1), expAfter = data.getIntOr("welvenia_exp", 0);
        // Either the level or the experience must rise, since a level-up may leave the experience
        // lower than before.
        assertTrue(levelAfter > levelBefore || expAfter > expBefore, "exp paid");

        // Goes back to c12_healer while the reward key stays set. Finishing again advances the
        // step but must leave the level and experience unchanged.
        save("c12_healer", true, pages - 1);
        game.run("welvenia chapter continue c12_healer " + (pages - 1));
        assertEquals("c12_infirmary", WelveniaChapters.load(player).current().id());
        assertEquals(levelAfter, data.getIntOr("welvenia_level", 1));
        assertEquals(expAfter, data.getIntOr("welvenia_exp", 0));
        game.run("welvenia chapter reset confirm");
    }

    @Test
    void adminListsAndStatus() {
        // One output line per chapter-9 target, each beginning with the target id followed by " ·
        // ".
        List<String> targets = game.run("welvenia chapter targets 9");
        long nine = WelveniaChapterCatalog.TARGETS.stream().filter(t -> t.chapter() == 9).count();
        assertEquals(nine, targets.size());
        assertTrue(targets.get(0).startsWith(WelveniaChapterCatalog.TARGETS.stream().filter(t -> t.chapter() == 9).findFirst().orElseThrow().id() + " · "));
        // status with a chapter returns 1. reset without "confirm" returns 0.
        assertEquals(1, game.command("welvenia chapter status 12"));
        assertEquals(0, game.command("welvenia chapter reset"));
    }
}
