/*
 * Covers the warrior skill book and loadout. Key N opens and closes WelveniaSkillScreen,
 * SkillEquipPayload changes a slot from that screen, and the equip, loadout reset and skills
 * commands do the same from chat. One launcher is shared by the class, so before each test any
 * open screen is closed and the warrior is put back at level 20 with the default loadout. Slots
 * are read directly from the per-job loadout keys.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The skill book: key N, skill_book_request/skill_book_data, skill_equip, and the loadout commands. */
class SkillBookTest {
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

    @BeforeEach
    void warrior() {
        // Closing any screen left by an earlier test makes the N press open the book rather than
        // close it.
        game.minecraft().gui.setScreen(null);
        player.getPersistentData().putInt("welvenia_job", Welvenia.Job.WARRIOR.getId());
        player.getPersistentData().putInt("welvenia_level", 20);
        // Resetting the loadout lets each test start from the default slots whatever earlier tests
        // equipped.
        game.run("welvenia loadout reset");
    }

    private static int slot(int slot) {
        // The loadout is stored per job and slot as welvenia_loadout_ followed by the job id and
        // slot number. 0 is read when the slot key is missing.
        return player.getPersistentData().getIntOr("welvenia_loadout_" + Welvenia.Job.WARRIOR.getId() + "_" + slot, 0);
    }

    private static Screen screen() {
        return game.minecraft().gui.screen();
    }

    @Test
    void keyNOpensTheBookAndAnEquipFromItChangesTheLoadout() {
        KeyMapping.get("key.welvenia.skill_book").press();
        game.tick(1);
        Screen book = assertInstanceOf(WelveniaSkillScreen.class, screen());

        // Equipping combo slash into slot 4 swaps it with spin slash. Combo slash therefore was
        // already in slot 5, which now holds spin slash.
        ClientPacketDistributor.sendToServer(new WelveniaSkills.SkillEquipPayload(4, WelveniaSkills.Skill.WARRIOR_COMBO_SLASH.getId()));
        game.tick(1);

        assertEquals(WelveniaSkills.Skill.WARRIOR_COMBO_SLASH.getId(), slot(4));
        assertEquals(WelveniaSkills.Skill.WARRIOR_SPIN_SLASH.getId(), slot(5), "the two slots swapped");
        // A new screen instance shows that the server answered with skill_book_data and the book
        // was rebuilt from it.
        assertNotSame(book, assertInstanceOf(WelveniaSkillScreen.class, screen()), "the book was refreshed from the new data");

        KeyMapping.get("key.welvenia.skill_book").press();
        game.tick(1);
        assertNull(screen(), "N again closes the book");
    }

    @Test
    void equipCommandChangesASlotAndRefusesWhatCannotBeEquipped() {
        // Dash slash moves from slot 3 to slot 1, and the slash that held slot 1 takes slot 3.
        assertTrue(game.run("welvenia equip 1 dash_slash").contains("1번 슬롯에 돌진 베기 스킬을 장착했습니다."));
        assertEquals(WelveniaSkills.Skill.WARRIOR_DASH_SLASH.getId(), slot(1));
        assertEquals(WelveniaSkills.Skill.WARRIOR_SLASH.getId(), slot(3), "the slash moved to the dash slash's old slot");

        // Four refusals follow: another job's skill, a passive skill, an unknown id, and flash,
        // which needs level 50 while the player is at 20.
        assertTrue(game.run("welvenia equip 2 fireball").contains("현재 직업으로는 사용할 수 없는 스킬입니다."));
        assertTrue(game.run("welvenia equip 2 sword_mastery").contains("액티브 스킬만 슬롯에 장착할 수 있습니다."));
        assertTrue(game.run("welvenia equip 2 nosuch").contains("스킬을 찾을 수 없습니다: nosuch"));
        assertTrue(game.run("welvenia equip 2 flash").contains("아직 배우지 않은 스킬입니다. Lv.50에 배웁니다."));
        assertEquals(WelveniaSkills.Skill.WARRIOR_HEAVY_STRIKE.getId(), slot(2), "refusals left slot 2 alone");

        assertTrue(game.run("welvenia loadout reset").contains("스킬 슬롯을 기본 구성으로 되돌렸습니다."));
        assertEquals(WelveniaSkills.Skill.WARRIOR_SLASH.getId(), slot(1));
        assertEquals(WelveniaSkills.Skill.WARRIOR_DASH_SLASH.getId(), slot(3));
    }

    @Test
    void skillsCommandListsTheLoadoutAndTheTree() {
        List<String> lines = game.run("welvenia skills");
        assertEquals("===== 전사 스킬 =====", lines.getFirst());
        assertTrue(lines.contains("[1] 검 휘두르기 (slash)"), lines.toString());
        // Locked skills are listed with their unlock level and id as well as the equipped slots.
        assertTrue(lines.contains("[잠김] Lv.50 [ACTIVE] 일섬 | ID: flash"), lines.toString());

        // With the NONE job the skills command only asks the player to choose a job.
        player.getPersistentData().putInt("welvenia_job", Welvenia.Job.NONE.getId());
        assertEquals(List.of("먼저 직업을 선택하세요."), game.run("welvenia skills"));
    }
}
