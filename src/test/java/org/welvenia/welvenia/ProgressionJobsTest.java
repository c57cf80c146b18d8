/*
 * Drives the job commands through a freshly started game and checks three things: the chat lines
 * each command returns, the job id stored in the player's persistent data, and the maxima derived
 * from that job. Each test places mentor NPCs beside the player before choosing. The launcher is
 * started before every test and stopped after it, so no job, mentor or unlock record carries over
 * from one test to the next.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Choosing a job at a mentor, job, resetjob and combat. */
class ProgressionJobsTest {
    /**
     * One refusal line covers three separate cases: no mentor nearby, a hidden job that is not
     * unlocked, and a mentor whose master does not offer the job asked for.
     */
    private static final String REFUSED = "전직관에게 대화해 직업을 선택해줘. 히든 직업은 먼저 시련을 완료해야 해.";
    private Launcher game;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        game = Launcher.start();
        player = game.player();
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    /** A mentor NPC of the given master standing two blocks from the player, as in the villages. */
    private void mentorNearby(String master) {
        // The NPC is created with the COMMAND spawn reason and given its master before it is added
        // to the level, so it already counts as that master's mentor when the next command looks
        // for one.
        WelveniaVillageNpcEntity npc = Welvenia.VILLAGE_NPC_ENTITY.get().create(player.level(), EntitySpawnReason.COMMAND);
        WelveniaProfessions.configure(npc, master);
        npc.setPos(player.getX() + 2, player.getY(), player.getZ());
        player.level().addFreshEntity(npc);
    }

    /**
     * The -1 default tells a missing key apart from the stored 0 these tests expect for a player
     * with no job.
     */
    private int job() {
        return player.getPersistentData().getIntOr("welvenia_job", -1);
    }

    @Test
    void choosingWarriorAtTheMentorSetsTheJobAndItsBonus() {
        mentorNearby("normal");
        assertEquals(List.of("직업을 선택했습니다: 전사", "직업 보너스: 최대 체력 +4, 물리 피해 +5%"),
                game.run("welvenia choose warrior"));
        assertEquals(Welvenia.Job.WARRIOR.getId(), job());
        // 24 is the base 20 plus the +4 maximum health that the warrior bonus line announces.
        assertEquals(24.0F, player.getMaxHealth());
        assertEquals(List.of("현재 직업: 전사", "직업 보너스: 최대 체력 +4, 물리 피해 +5%"), game.run("welvenia job"));
    }

    @Test
    void choosingIsRefusedAwayFromAMentorForALockedJobOrTheSameJob() {
        assertEquals(List.of(REFUSED), game.run("welvenia choose mage"));
        assertEquals(0, job());
        mentorNearby("normal");
        mentorNearby("grave");
        assertEquals(List.of(REFUSED), game.run("welvenia choose undertaker"));
        // For paladin, game.command yields 0 instead of a refusal line, which is why this case is
        // checked by its result rather than by chat.
        assertEquals(0, game.command("welvenia choose paladin"));
        // With both mentors nearby, mage is accepted, so the next identical choice reaches the
        // same-job check and leaves the job as mage.
        game.run("welvenia choose mage");
        assertEquals(List.of("이미 선택한 직업이야."), game.run("welvenia choose mage"));
        assertEquals(Welvenia.Job.MAGE.getId(), job());
    }

    @Test
    void anUnlockedHiddenJobIsChosenAtItsMaster() {
        // An undertaker entry in the record saved under WelveniaProfessions.SAVE is what lets the
        // hidden job be chosen here. Without it, the locked-job refusal seen in the previous test
        // applies.
        CompoundTag record = new CompoundTag();
        record.putInt("undertaker", 3);
        player.getPersistentData().put(WelveniaProfessions.SAVE, record);
        mentorNearby("normal");
        assertEquals(List.of(REFUSED), game.run("welvenia choose undertaker")); // not its master
        mentorNearby("grave");
        game.run("welvenia choose undertaker");
        assertEquals(Welvenia.Job.UNDERTAKER.getId(), job());
        // The undertaker's maximum MP is 55, which is 5 above the jobless 50.
        assertEquals(55, Welvenia.getMaxMp(player));
    }

    @Test
    void resetjobClearsTheJobAndItsMaxima() {
        mentorNearby("normal");
        game.run("welvenia choose mage");
        // Choosing mage raises current MP to 60 as well as the maximum. Resetting the job brings
        // both back to 50, so the current value does not stay above the new maximum.
        assertEquals(60, Welvenia.getCurrentMp(player));
        assertEquals(List.of("직업이 초기화되었습니다."), game.run("welvenia resetjob"));
        assertEquals(0, job());
        assertEquals(50, Welvenia.getMaxMp(player));
        assertEquals(50, Welvenia.getCurrentMp(player));
    }

    @Test
    void combatShowsTheCritChanceOfTheJob() {
        assertEquals(List.of("===== 전투 정보 =====", "현재 직업: 무직", "치명타 확률: 5%", "MP: 50 / 50"),
                game.run("welvenia combat"));
        mentorNearby("normal");
        game.run("welvenia choose rogue");
        // Index 2 of the combat output is the crit line: 5% with no job, 10% as a rogue.
        assertEquals("치명타 확률: 10%", game.run("welvenia combat").get(2));
    }
}
