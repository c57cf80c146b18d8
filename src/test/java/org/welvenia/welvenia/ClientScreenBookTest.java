package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The skill book (N) and the necromancer's army screen (J, then its tab), clicked as a player does. */
class ClientScreenBookTest {
    private static Launcher game;

    @BeforeAll
    static void start() {
        game = Launcher.start();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @AfterEach
    void closeScreen() {
        game.minecraft().gui.setScreen(null);
    }

    private static void job(Welvenia.Job job) {
        game.player().getPersistentData().putInt("welvenia_job", job.getId());
        game.player().getPersistentData().putInt("welvenia_level", 50);
        game.run("tick 20");
    }

    private static List<String> screenText() {
        return game.minecraft().gui.extractScreen(-1, -1, 0.0F).textStrings();
    }

    /** Clicks the last place the open screen draws the given text (the text's own first pixels). */
    private static List<String> clickText(String text) {
        GuiGraphicsExtractor.DrawnText drawn = game.minecraft().gui.extractScreen(-1, -1, 0.0F).texts().stream()
                .filter(t -> t.text().equals(text)).reduce((a, b) -> b).orElseThrow(() -> new AssertionError(text + " not drawn: " + screenText()));
        List<String> said = new java.util.ArrayList<>(game.run("click " + (drawn.x() + 2) + " " + (drawn.y() + 3)));
        said.addAll(game.run("tick 1"));
        return said;
    }

    /** The text drawn right after the given slot key at the bottom of the skill book (the skill in that slot). */
    private static String slot(String key) {
        List<GuiGraphicsExtractor.DrawnText> texts = game.minecraft().gui.extractScreen(-1, -1, 0.0F).texts();
        int at = texts.size() - 1;
        while (!(texts.get(at).text().equals(key) && texts.get(at + 1).y() == texts.get(at).y())) at--;
        return texts.get(at + 1).text();
    }

    /** A warrior opens the book with N, picks a skill and a slot: the server equips it and the book follows; a passive is never sent. */
    @Test
    void skillBookEquipsTheSelectedActiveSkillIntoTheClickedSlot() {
        job(Welvenia.Job.WARRIOR);
        game.run("key N");
        game.run("tick 1");
        assertInstanceOf(WelveniaSkillScreen.class, game.minecraft().gui.screen());
        assertTrue(screenText().containsAll(List.of("전사 · Lv.50", "기본 스킬", "승급 스킬", "일섬", "스킬 슬롯   5/5")), screenText().toString());
        assertEquals("검 휘두르기", slot("Z"));

        clickText("일섬");
        assertTrue(screenText().contains("순식간에 전방을 가르며 지나가 경로의"), "the detail panel shows the picked skill");
        clickText("Z");
        assertEquals("일섬", slot("Z"));
        assertTrue(String.join("\n", game.run("welvenia skills")).contains("일섬"));

        // A passive picked, then a slot clicked: nothing is sent, the slot's own skill is selected.
        clickText("검술 숙련");
        clickText("X");
        assertEquals("강타", slot("X"));
        assertTrue(screenText().contains("X 키에 장착됨"), screenText().toString());

        // A click outside the book's buttons changes nothing; N closes it.
        game.run("click 1 1");
        assertEquals("일섬", slot("Z"));
        game.run("key N");
        assertEquals(null, game.minecraft().gui.screen());
    }

    /** The army tab of the character screen asks the server for the army; its buttons summon and (on a second click) release. */
    @Test
    void armyScreenSummonsAndReleasesOnlyAfterAConfirmingSecondClick() {
        job(Welvenia.Job.NECROMANCER);
        CompoundTag data = game.player().getPersistentData();
        data.putString("welvenia_necro_army_1_type", "welvenia:zombie");
        data.putString("welvenia_necro_army_1_name", "좀비");
        data.putInt("welvenia_necro_army_1_power", 3);
        data.putInt("welvenia_necro_essence", 2);
        game.run("key J");
        game.run("tick 1");
        clickText("군단 관리");
        assertInstanceOf(WelveniaArmyScreen.class, game.minecraft().gui.screen());
        assertTrue(screenText().containsAll(List.of("1/12", "좀비", "근접 / 망자형", "2/5", "0/5", "소환", "회수", "해방")), screenText().toString());

        assertTrue(clickText("소환").contains("[action bar] [군단 소환] 좀비"));
        assertTrue(screenText().containsAll(List.of("1/5", "1/5")), "essence 1 left and one soldier out: " + screenText());

        clickText("회수");
        clickText("해방");
        assertEquals("welvenia:zombie", data.getStringOr("welvenia_necro_army_1_type", ""), "the first release click only arms it");
        assertTrue(clickText("확정?").contains("[action bar] [사령 해방] 좀비"));
        assertEquals("", data.getStringOr("welvenia_necro_army_1_type", ""));
        assertTrue(screenText().contains("0/12"), screenText().toString());
    }
}
