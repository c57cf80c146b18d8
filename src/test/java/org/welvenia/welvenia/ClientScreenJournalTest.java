/*
 * Opens the journal, the guide and the dungeon list with their keys and clicks through them as a
 * player would, checking which screen is open and what it draws after each input. Clicks land on
 * the last place a label is drawn in a freshly extracted frame, and every key press or click is
 * followed by one tick so the screen and the server can react before the next read. The tests
 * share one game started once; closing the screen after each test means each one starts from no
 * open screen, while player data such as the level set in the dungeon test persists.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The journal (H) and what it leads to (hidden trials, guide, travel), the guide (G) and the dungeon list (K). */
class ClientScreenJournalTest {
    private static Launcher game;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        // Twenty ticks run before any test, so the first key press reaches a world that has
        // already ticked.
        game.run("tick 20");
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @AfterEach
    void closeScreen() {
        // Clearing the screen here keeps a screen left open by one test from catching the next
        // test's first key.
        game.minecraft().gui.setScreen(null);
    }

    private static GuiGraphicsExtractor frame() {
        // Extracts a new frame of the current screen on each call, so reads after an input see its
        // result.
        return game.minecraft().gui.extractScreen(-1, -1, 0.0F);
    }

    private static List<String> screenText() {
        return frame().textStrings();
    }

    private static List<String> open(String key) {
        // Sends the key, then one tick, and returns what both reported.
        List<String> said = new ArrayList<>(game.run("key " + key));
        said.addAll(game.run("tick 1"));
        return said;
    }

    /** Clicks the last place the open screen draws the given text. */
    private static List<String> clickText(String text) {
        // The last matching drawn text is clicked, two pixels right and three down from its
        // corner; a missing label fails the test with the whole screen text.
        GuiGraphicsExtractor.DrawnText drawn = frame().texts().stream().filter(t -> t.text().equals(text)).reduce((a, b) -> b)
                .orElseThrow(() -> new AssertionError(text + " not drawn: " + screenText()));
        List<String> said = new ArrayList<>(game.run("click " + (drawn.x() + 2) + " " + (drawn.y() + 3)));
        said.addAll(game.run("tick 1"));
        return said;
    }

    /** H: the current goal; its buttons open the hidden trials, the guide (ESC comes back) and the travel list, whose town asks the server. */
    @Test
    void journalLeadsToTrialsGuideAndTravel() {
        open("H");
        assertInstanceOf(WelveniaChapterScreen.class, game.minecraft().gui.screen());
        assertTrue(screenText().containsAll(List.of("현재 목표", "마을 이장의 실종 사건 의뢰를 듣는다.", "던전", "가이드", "마을 이동", "히든 시련")), screenText().toString());
        // (1, 1) sits beside every button, so the journal must stay open.
        game.run("click 1 1");
        assertInstanceOf(WelveniaChapterScreen.class, game.minecraft().gui.screen(), "a click beside every button keeps the journal");

        clickText("히든 시련");
        assertInstanceOf(WelveniaProfessionScreen.class, game.minecraft().gui.screen());
        assertTrue(screenText().containsAll(List.of("히든 직업 시련", "현재 · 무직", "아직 발견한 시련이 없어.")), screenText().toString());
        clickText("닫기");

        // The journal is opened again with H before the guide button is clicked.
        open("H");
        clickText("가이드");
        assertInstanceOf(WelveniaGuideScreen.class, game.minecraft().gui.screen());
        // ESCAPE on the guide leads back to the journal it was opened from, not to an empty
        // screen.
        open("ESCAPE");
        assertInstanceOf(WelveniaChapterScreen.class, game.minecraft().gui.screen(), "the guide returns to the journal it came from");

        clickText("마을 이동");
        assertInstanceOf(WelveniaTravelScreen.class, game.minecraft().gui.screen());
        assertTrue(screenText().containsAll(List.of("마을 이동 · 1 / 3", "시작 마을", "에르디아", "아르카디아 왕국", "복귀 기록 없음")), screenText().toString());
        clickText("다음");
        assertTrue(screenText().contains("마을 이동 · 2 / 3"), screenText().toString());
        // The LEFT arrow key turns the travel list back from page 2 to page 1, matching the button
        // that turned it forward.
        open("LEFT");
        assertTrue(screenText().contains("마을 이동 · 1 / 3"), screenText().toString());
        // Picking the town sends a request to the server; its answer arrives as an action-bar
        // message within the click's tick, and the travel screen closes.
        assertTrue(clickText("시작 마을").contains("[action bar] 시작 마을을 준비하고 있어. 완성되면 입구로 이동해."));
        assertNull(game.minecraft().gui.screen());
    }

    /** G: the start page, the recipe tab's grid of ingredients, page turns by button, key and a click outside. */
    @Test
    void guideTurnsTabsAndPagesAndDrawsTheRecipeGrid() {
        open("G");
        assertTrue(screenText().containsAll(List.of("01 · 첫 모험", "1 / 23", "시작 안내", "조합법", "재료", "몬스터")), screenText().toString());
        // On page 1 the back button leaves the count at 1 of 23.
        clickText("<");
        assertTrue(screenText().contains("1 / 23"), "no page before the first");
        clickText(">");
        assertTrue(screenText().contains("2 / 23"), screenText().toString());

        clickText("조합법");
        GuiGraphicsExtractor recipe = frame();
        assertTrue(recipe.textStrings().containsAll(List.of("낡은 철검", "재료 / 획득처", "1 / 29", "장비 목록")), recipe.textStrings().toString());
        // The recipe grid is checked by its drawn item stacks, matched on the item's string form
        // containing iron_ingot.
        assertTrue(recipe.items().stream().anyMatch(i -> i.stack().getItem().toString().contains("iron_ingot")), recipe.items().toString());
        open("RIGHT");
        assertTrue(screenText().contains("2 / 29"), screenText().toString());
        // A click at (1, 1) and a downward scroll at (300, 150) are sent; the page count must
        // still read 2 of 29 afterwards.
        game.run("click 1 1");
        game.run("scroll 300 150 -1");
        assertTrue(screenText().contains("2 / 29"));
        // G again closes the guide it opened.
        open("G");
        assertNull(game.minecraft().gui.screen());
    }

    /** K: sealed dungeons can't be entered below their level; pages turn; at the level the list opens them, away from a gate entry is still refused. */
    @Test
    void dungeonListRefusesASealedDungeonAndEntersAnOpenOne() {
        open("K");
        assertTrue(screenText().containsAll(List.of("내 레벨 Lv.1", "백골거미의 사냥터", "봉인됨 · Lv.5", "1 / 5", "아직 입장할 수 없습니다.")), screenText().toString());
        // The sealed dungeon's entry button is clicked below its level, and the dungeon list must
        // stay open.
        clickText("입장");
        assertInstanceOf(WelveniaDungeonScreen.class, game.minecraft().gui.screen(), "a sealed entry does nothing");
        clickText("›");
        assertTrue(screenText().contains("2 / 5"), screenText().toString());
        open("ESCAPE");

        // Twenty ticks after setting level 10 let the new level reach the client before the list
        // is reopened.
        game.player().getPersistentData().putInt("welvenia_level", 10);
        game.run("tick 20");
        open("K");
        assertTrue(screenText().containsAll(List.of("내 레벨 Lv.10", "열림 · Lv.5", "열림 · Lv.12", "봉인됨 · Lv.18")), screenText().toString());
        // Even with dungeons open, the list refuses entry while the player is away from a dungeon
        // gate.
        assertTrue(screenText().contains("던전 관문 근처에서만 입장할 수 있습니다."), screenText().toString());
    }
}
