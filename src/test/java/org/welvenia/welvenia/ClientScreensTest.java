package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Screens opened by their keys, what they and the HUD draw, and their buttons. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientScreensTest {
    private static Launcher game;

    @BeforeAll
    static void start() {
        game = Launcher.start();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    private static List<String> screenText() {
        return game.minecraft().gui.extractScreen(-1, -1, 0.0F).textStrings();
    }

    /** The centre of the first stat's "+" button: the 1x5 bar drawn across its middle. */
    private static GuiGraphicsExtractor.DrawnRect firstPlusBar() {
        return game.minecraft().gui.extractScreen(-1, -1, 0.0F).rects().stream()
                .filter(r -> r.x1() - r.x0() == 1 && r.y1() - r.y0() == 5).findFirst().orElseThrow();
    }

    private static void clickFirstPlus() {
        GuiGraphicsExtractor.DrawnRect bar = firstPlusBar();
        game.run("click " + bar.x0() + " " + (bar.y0() + 2));
        game.run("tick 1");
    }

    /** Character screen (J) on two inputs, its "+" with no stat point left, then with points, and a click beside every button. */
    @Test
    @Order(1)
    void characterScreenShowsTheStatsAndSpendsPointsOnlyWhenThereAreSome() {
        game.run("tick 20");
        game.run("key J");
        game.run("tick 1");
        assertInstanceOf(WelveniaCharacterScreen.class, game.minecraft().gui.screen());
        assertTrue(screenText().containsAll(List.of("Lv.1", "Dev", "SP 0")), screenText().toString());

        clickFirstPlus();
        assertTrue(game.run("welvenia stats").contains("남은 스탯 포인트: 0"));

        game.run("welvenia addexp 500");
        game.run("tick 20");
        assertTrue(screenText().containsAll(List.of("Lv.4", "SP 15")), screenText().toString());
        clickFirstPlus();
        List<String> stats = game.run("welvenia stats");
        assertTrue(stats.contains("남은 스탯 포인트: 14"), stats.toString());
        game.run("tick 20");
        assertTrue(screenText().contains("SP 14"), screenText().toString());

        game.run("click 1 1");
        assertInstanceOf(WelveniaCharacterScreen.class, game.minecraft().gui.screen());
        game.minecraft().gui.setScreen(null);
    }

    /** The RPG HUD draws the level and MP the server synced, and follows a level-up. */
    @Test
    @Order(2)
    void hudShowsTheSyncedLevelAndResources() {
        game.run("tick 20");
        List<String> before = game.run("hud");
        game.run("welvenia addexp 100000");
        game.run("tick 20");
        List<String> after = game.run("hud");
        String level = game.run("welvenia stats").stream().filter(line -> line.startsWith("=")).findFirst().orElseThrow().replaceAll("=+ Lv\\.(\\d+) .*", "$1");
        assertTrue(before.contains("  Lv. 4"), before.toString());
        assertTrue(after.contains("  Lv. " + level) && !level.equals("4"), level + " " + after);
        assertTrue(after.contains("  MP"), after.toString());
    }
}
