/*
 * Drives one started game through chat commands and entity spawns to check the guide text, the
 * spawn report, the side-quest commands and the removal of side-quest leftovers. One Launcher is
 * started before all tests and stopped after them, so the player, its persistent data and the
 * overworld are shared between the tests; the side-quest test writes quest records into that
 * player. Commands go in through run, which returns the chat lines they printed, or through
 * command, which returns the command's result value.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The guide's chat commands and the retired side quests, in the overworld of a fresh start. */
class ProfessionGuideAndSideQuestTest {
    /**
     * Shared by every test of the class; started once in start and stopped once in stop.
     */
    private static Launcher game;

    @BeforeAll
    static void start() {
        game = Launcher.start();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @Test
    void guideAndSpawnsAnswerInChat() {
        List<String> guide = game.run("welvenia guide");
        // The guide answers with exactly five lines, and only the first is compared word for word.
        assertEquals(5, guide.size());
        assertEquals("Welvenia v176 · G: 가이드/조합법 · H: 모험 기록/마을 이동 · J: 캐릭터/스킬", guide.get(0));

        List<String> spawns = game.run("welvenia spawns");
        // Only the line prefixes are checked, because the text after them depends on the current
        // world and its difficulty.
        assertTrue(spawns.get(0).startsWith("자연 생성 점검 · minecraft:overworld · "), spawns::toString);
        assertTrue(spawns.get(1).startsWith("난이도: "), spawns::toString);
        assertTrue(spawns.get(spawns.size() - 1).startsWith("후보는 생성 보장이 아닙니다."), spawns::toString);
    }

    @Test
    void sideCommandsAnswerFromTheCatalogAndOpenNoRetiredScreen() {
        // A result of 1 means the command ran; the single tick lets the client handle what it was
        // sent before its screen is checked.
        assertEquals(1, game.command("welvenia side"));
        game.tick(1);
        assertNull(game.minecraft().gui.screen(), "the client drops the retired side-quest view");
        // An unknown ID, a known quest that is not in progress, and a quest never discovered each
        // get a different answer, and show prints nothing at all for the last.
        assertEquals(List.of("없는 의뢰 ID야. 예: /welvenia side reset sq06"), game.run("welvenia side reset sq99"));
        assertEquals(List.of("진행 중이거나 보고 대기 중인 의뢰만 초기화할 수 있어."), game.run("welvenia side reset sq01"));
        assertEquals(List.of(), game.run("welvenia side show sq01"), "an undiscovered quest stays hidden");

        // An older save with sq01 under way.
        CompoundTag quest = new CompoundTag();
        quest.putInt("status", 1);
        CompoundTag root = new CompoundTag();
        root.put("sq01", quest);
        // Quest records live as one compound per ID under WelveniaSideQuests.SAVE, so writing that
        // shape into persistent data gives the commands a quest already under way.
        game.player().getPersistentData().put(WelveniaSideQuests.SAVE, root);
        List<String> shown = game.run("welvenia side show sq01");
        // The first shown line pairs the quest title with its objective and its count, 0 of 1
        // here.
        assertEquals("사라진 목걸이 · 떨어진 목걸이 찾기 0/1", shown.get(0));
        assertTrue(shown.get(1).startsWith("목적지 · "), shown::toString);

        // Once the quest is under way the reset is accepted, and show then falls back to the
        // quest's opening step of talking to the giver to accept.
        assertTrue(game.run("welvenia side reset sq01").stream().anyMatch(line -> line.startsWith("사라진 목걸이 초기화 완료")));
        assertTrue(game.run("welvenia side show sq01").contains("사라진 목걸이 · 의뢰인과 대화해 수락"));
    }

    @Test
    void retirementRemovesOldMarkersAndTheirPropsButKeepsResidents() {
        ServerLevel level = game.player().level();
        // The prop sits three blocks along X from the player, and the marker's SideX, SideY and
        // SideZ tags point at it, which is how the block to clear is found.
        BlockPos prop = game.player().blockPosition().offset(3, 0, 0);
        level.setBlock(prop, Blocks.FLOWER_POT.defaultBlockState(), 3);
        ArmorStand marker = EntityTypes.ARMOR_STAND.create(level, EntitySpawnReason.COMMAND);
        marker.setPos(prop.getX() + .5, prop.getY() + 1, prop.getZ() + .5);
        marker.getPersistentData().putString(WelveniaRetiredQuests.MARKER, "sq01:0");
        marker.getPersistentData().putInt("SideX", prop.getX());
        marker.getPersistentData().putInt("SideY", prop.getY());
        marker.getPersistentData().putInt("SideZ", prop.getZ());
        // A false return means the marked stand is refused outright: it never joins the level, and
        // the block its Side tags name is turned to air.
        assertFalse(level.addFreshEntity(marker));
        assertFalse(level.getEntities(null, marker.getBoundingBox().inflate(2)).contains(marker));
        assertTrue(level.getBlockState(prop).isAir(), "the old prop block is removed");

        // A village resident carrying a marker with the same quest prefix is still let in, but its
        // marker tag is stripped and its name tag hidden.
        WelveniaVillageNpcEntity resident = Welvenia.VILLAGE_NPC_ENTITY.get().create(level, EntitySpawnReason.COMMAND);
        resident.setPos(prop.getX() + .5, prop.getY(), prop.getZ() + 2.5);
        resident.setCustomNameVisible(true);
        resident.getPersistentData().putString(WelveniaRetiredQuests.MARKER, "sq01:-1");
        resident.getPersistentData().putBoolean("WelveniaVillageResident", true);
        assertTrue(level.addFreshEntity(resident));
        assertFalse(resident.getPersistentData().contains(WelveniaRetiredQuests.MARKER));
        assertFalse(resident.isCustomNameVisible());
    }
}
