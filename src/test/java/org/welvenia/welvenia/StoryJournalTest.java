/*
 * Drives the story journal against one started game. Each journal test sends the same
 * WelveniaChapterNetwork.Action packets the client's buttons send, ticks the server once, and then
 * reads back the player's saved chapter progress, dimension and open screen. The launcher and
 * player are built once and shared by all three tests. Helpers jump to a step by writing a
 * progress record straight into the player's persistent data under WelveniaChapters.SAVE. The two
 * tests that change chapter progress end with "welvenia chapter reset confirm".
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The journal's payloads as the client sends them, travel between the chapter worlds, the harbor's arrival scene. */
class StoryJournalTest {
    private static Launcher game;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        // The same player serves all tests, so its persistent data carries over from test to test
        // unless a test resets it.
        player = game.player();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @AfterEach
    void closeScreen() {
        // The assertions inspect the current screen's class, so a screen left open by one test
        // must not leak into the next.
        game.minecraft().gui.setScreen(null);
    }

    /** What the journal's buttons send; returns what the player was told meanwhile. */
    private static List<String> send(int kind, String step, int page, String value) {
        // The step argument names the step the journal view was drawn for, and value carries a
        // candle number or a travel choice as text. The server handles the packet during the
        // single tick run here. The returned list holds only what was output in that tick, so an
        // empty list means the player was told nothing.
        ClientPacketDistributor.sendToServer(new WelveniaChapterNetwork.Action(kind, step, page, value));
        return game.run("tick 1");
    }

    private static WelveniaChapterProgress progress() {
        // Reloaded on every call, so each assertion sees the state left by the last tick rather
        // than a cached copy.
        return WelveniaChapters.load(player);
    }

    private static void save(String step) {
        // Writes a minimal record holding the current schema, a step id and started=true. It
        // replaces any existing record wholesale, so puzzle count, opened flag and page all fall
        // back to whatever the loader assumes when they are absent.
        CompoundTag tag = new CompoundTag();
        tag.putInt("schema", WelveniaChapterProgress.SCHEMA);
        tag.putString("step", step);
        tag.putBoolean("started", true);
        player.getPersistentData().put(WelveniaChapters.SAVE, tag);
    }

    private static void tickUntil(BooleanSupplier done, int limit) {
        // Polls in 20-tick batches and checks before each batch, so it can overshoot by up to 19
        // ticks. A limit of 6000 allows at most 300 batches. The final assert turns a timeout into
        // a failure with the limit in its message.
        for (int i = 0; i < limit && !done.getAsBoolean(); i += 20) game.tick(20);
        assertTrue(done.getAsBoolean(), "not reached in " + limit + " ticks");
    }

    @Test
    void journalButtonsStartFightPlayTheCandlesAndContinue() {
        // H asks for the journal; the start button starts chapter one.
        send(WelveniaChapterNetwork.OPEN_JOURNAL, "", 0, "");
        assertInstanceOf(WelveniaChapterScreen.class, game.minecraft().gui.screen());
        // Opening the journal alone does not start the story.
        assertFalse(progress().started());
        assertTrue(send(WelveniaChapterNetwork.START, "", 0, "").contains("[action bar] ACT I — 움직이기 시작한 운명"));
        assertEquals("c1_elder_request", progress().current().id());

        // A button of a stale view (another step) is answered with a fresh view and does nothing.
        assertTrue(send(WelveniaChapterNetwork.ENCOUNTER, "c1_boss", 0, "").isEmpty());
        // The current step is c1_elder_request, so a candle press for c2_candles produces no
        // output.
        assertTrue(send(WelveniaChapterNetwork.CANDLE, "c2_candles", 0, "3").isEmpty());
        assertEquals("c1_elder_request", progress().current().id());
        // The goal button far from the elder asks to come closer.
        assertTrue(send(WelveniaChapterNetwork.INTERACT, "c1_elder_request", 0, "")
                .contains("[action bar] 먼저 해당 NPC나 조사 지점 가까이 이동해줘."));

        // The fight button on a boss step with no arena near.
        save("c1_boss");
        // Jumping to c1_boss by save leaves the player where the game started, so no boss arena is
        // near.
        assertTrue(send(WelveniaChapterNetwork.ENCOUNTER, "c1_boss", 0, "").contains("[action bar] 해당 보스의 전투 지점으로 이동해줘."));

        // The candle buttons play the seal of Erdia's church; its dialogue pages go on with CONTINUE.
        save("c2_candles");
        // Places the candle device at the player, so the following presses are in range of it.
        game.run("welvenia chapter bind church_candles");
        game.tick(61);
        // Correct presses go 3, 1, 7. After two of them the puzzle counter reads 2, and the third
        // opens the step.
        send(WelveniaChapterNetwork.CANDLE, "c2_candles", 0, "3");
        send(WelveniaChapterNetwork.CANDLE, "c2_candles", 0, "1");
        assertEquals(2, progress().puzzle());
        send(WelveniaChapterNetwork.CANDLE, "c2_candles", 0, "7");
        assertTrue(progress().opened());
        assertInstanceOf(WelveniaChapterScreen.class, game.minecraft().gui.screen());
        // Sends CONTINUE with rising page numbers while the step is unchanged. The cap of 20 makes
        // a step that never advances fail the next assertion instead of looping forever.
        for (int page = 0; page < 20 && progress().current().id().equals("c2_candles"); page++) {
            send(WelveniaChapterNetwork.CONTINUE, "c2_candles", page, "");
        }
        // Expects the step right after c2_candles in catalog order, that is, index + 1.
        assertEquals(WelveniaChapterCatalog.STEPS.get(WelveniaChapterCatalog.index("c2_candles") + 1).id(), progress().current().id());
        // Removes the bound device and the progress so the other tests start without them.
        game.run("welvenia chapter unbind church_candles");
        game.run("welvenia chapter reset confirm");
    }

    @Test
    void travelChoiceKeepsTheFirstReturnPointAcrossWorlds() {
        // Recorded before leaving, because the final return must land on exactly this block.
        BlockPos home = player.blockPosition();
        // The travel screen's choice of a town.
        send(WelveniaChapterNetwork.TRAVEL_TO, "", 0, "2");
        // Travel completes over several ticks, so this polls for up to 6000 ticks instead of
        // asserting at once.
        tickUntil(() -> WelveniaErdiaWorld.isErdia(player.level()), 6000);
        CompoundTag data = player.getPersistentData();
        assertEquals("welvenia:chapter_two", data.getStringOr(WelveniaChapterTravel.REGION, ""));
        assertTrue(data.getBooleanOr("WelveniaVillageActive", false));
        CompoundTag origin = data.getCompoundOrEmpty("WelveniaVillageReturn");
        assertEquals("minecraft:overworld", origin.getStringOr("dimension", ""));
        // The return point stores the block's center, so z is the block coordinate plus 0.5.
        assertEquals(home.getZ() + 0.5, origin.getDoubleOr("z", 0), 1e-9);
        // A second copy under WelveniaChapterReturn.BACKUP must equal the primary return point.
        assertEquals(origin, data.getCompoundOrEmpty(WelveniaChapterReturn.BACKUP));

        // Choices the catalog does not know are dropped without a word.
        BlockPos there = player.blockPosition();
        // Drains messages gathered during travel before the checks that expect no output.
        game.printNewMessages();
        // Neither "13" nor the non-number "north" is a known choice, and the position must not
        // change.
        assertTrue(send(WelveniaChapterNetwork.TRAVEL_TO, "", 0, "13").isEmpty());
        assertTrue(send(WelveniaChapterNetwork.TRAVEL_TO, "", 0, "north").isEmpty());
        assertEquals(there, player.blockPosition());

        // From one world to the next the return point stays the first one.
        game.run("welvenia chapter travel 1");
        tickUntil(() -> WelveniaVillageWorld.isVillage(player.level()), 6000);
        assertEquals("welvenia:chapter_one", data.getStringOr(WelveniaChapterTravel.REGION, ""));
        // The stored return point is still the overworld origin, not the Erdia position the player
        // left from.
        assertEquals(origin, data.getCompoundOrEmpty("WelveniaVillageReturn"));

        // The travel screen's "원래 세계" button.
        send(WelveniaChapterNetwork.TRAVEL_RETURN, "", 0, "");
        // Return takes effect within the single tick of send, so no polling is needed here.
        assertEquals(Level.OVERWORLD, player.level().dimension());
        assertEquals(home, player.blockPosition());
    }

    @Test
    void harborArrivalPlaysOnceWhenChapterSevenBegins() {
        // The step c7_enter is saved before travelling, so arriving at the harbor begins chapter
        // seven.
        save("c7_enter");
        game.run("welvenia chapter travel 7");
        tickUntil(() -> WelveniaHarborWorld.isHarbor(player.level()), 6000);
        assertTrue(WelveniaHarborArrival.locked(player));
        // The SEEN flag is still false while the scene plays and must be set only once it ends.
        assertFalse(player.getPersistentData().getBooleanOr(WelveniaHarborArrival.SEEN, false));
        assertEquals("IntroScreen", game.minecraft().gui.screen().getClass().getSimpleName(), "the arrival scene plays");
        // Waits one tick past the scene's duration.
        game.tick(WelveniaIveliaStory.duration(3) + 1);
        assertFalse(WelveniaHarborArrival.locked(player));
        assertTrue(player.getPersistentData().getBooleanOr(WelveniaHarborArrival.SEEN, false));
        assertInstanceOf(WelveniaChapterScreen.class, game.minecraft().gui.screen());
        game.minecraft().gui.setScreen(null);

        game.run("welvenia chapter return");
        game.run("welvenia chapter travel 7");
        // The second visit is asserted at once, without polling for arrival.
        assertTrue(WelveniaHarborWorld.isHarbor(player.level()));
        // SEEN is already set, so the player is not locked and the chapter screen opens directly.
        assertFalse(WelveniaHarborArrival.locked(player), "the arrival plays once");
        assertInstanceOf(WelveniaChapterScreen.class, game.minecraft().gui.screen());
        game.run("welvenia chapter return");
        game.run("welvenia chapter reset confirm");
    }
}
