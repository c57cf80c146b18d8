/*
 * Presses the mod's keys through the launcher, ticking once per press, and checks which screen the
 * client then shows, including a key pressed while another screen is open; another test checks
 * that a skill key's reply comes back from the server.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod's key mappings, pressed as a player does, seen by its tick pollers. */
class ClientKeysTest {
    private static Launcher game;

    @BeforeAll
    static void start() {
        game = Launcher.start();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /**
     * Closes any screen a test left open, so the next one starts from the world view.
     */
    @AfterEach
    void closeScreen() {
        game.minecraft().gui.setScreen(null);
    }

    /**
     * Sends the key, ticks once so the tick pollers handle it, and returns the screen open
     * afterwards, or null.
     */
    private static Screen press(String keys) {
        game.run("key " + keys);
        game.run("tick 1");
        return game.minecraft().gui.screen();
    }

    @Test
    void eachKeyOpensItsScreenAndEscapeClosesIt() {
        assertInstanceOf(WelveniaCharacterScreen.class, press("J"));
        assertNull(press("ESCAPE"));
        assertInstanceOf(WelveniaSkillScreen.class, press("N"));
        assertNull(press("N"), "the skill book's key closes it from inside");
        assertInstanceOf(WelveniaDungeonScreen.class, press("K"));
        assertNull(press("ESCAPE"));
        assertInstanceOf(WelveniaGuideScreen.class, press("G"));
        assertNull(press("ESCAPE"));
        assertInstanceOf(WelveniaChapterScreen.class, press("H"));
        // The journal from the previous press is still open, so this checks a key that is handled
        // from inside that screen.
        assertInstanceOf(WelveniaTravelScreen.class, press("V"), "V inside the journal opens the travel screen");
    }

    @Test
    void aSkillKeyReachesTheServerWhichAsksForAJobFirst() {
        // The server's reply appears in the next tick's output, and no screen opens.
        game.run("key Z");
        List<String> said = game.run("tick 1");
        assertTrue(said.contains("먼저 직업을 선택하세요."), said.toString());
        assertEquals(null, game.minecraft().gui.screen());
    }
}
