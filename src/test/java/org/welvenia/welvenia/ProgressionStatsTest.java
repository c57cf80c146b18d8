/*
 * Covers the stats, stat, resetstats and refillmp commands and the regeneration that runs on
 * ticks. Each test gets its own launcher and reads the player's persistent data directly. Most
 * tests first add 100 exp, which reaches level 2 with every stat at 6 and 5 points to spend. The
 * maxima checked afterwards follow 20 + (hp - 5) * 2 for health and 50 + (mp - 5) * 5 for MP.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Stats, stat points, resetstats, refillmp, derived maxima and regeneration. */
class ProgressionStatsTest {
    private Launcher game;
    private ServerPlayer player;
    private CompoundTag data;

    @BeforeEach
    void start() {
        game = Launcher.start();
        player = game.player();
        data = player.getPersistentData();
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    @Test
    void statsCommandShowsTheCharacter() {
        // 130 exp reaches level 2 with 30 left over toward the 150 needed for the next level.
        game.run("welvenia addexp 130");
        assertEquals(List.of(
                "===== Lv.2 무직 =====",
                "경험치: 30 / 150",
                "체력 6 · 마나 6 · 공격력 6 · 방어력 6 · 마력 6",
                "MP: 55 / 55",
                "남은 스탯 포인트: 5"), game.run("welvenia stats"));
    }

    @Test
    void spendingPointsRaisesStatsAndMaximaButNeverPastThePointsHeld() {
        game.run("welvenia addexp 100"); // level 2: every stat 6, 5 points
        // Current MP is set to 20 so the MP added by the next allocation can be measured.
        Welvenia.setCurrentMp(player, 20);
        // hp goes from 6 to 8, so maximum health becomes 20 + 3 * 2 = 26.
        assertEquals(List.of("체력에 2포인트를 사용했습니다. 현재 8"), game.run("welvenia stat hp 2"));
        assertEquals(26.0F, player.getMaxHealth());
        // Asking for 10 spends only the 3 points left. mp becomes 9, so maximum MP becomes 70.
        assertEquals(List.of("마나에 3포인트를 사용했습니다. 현재 9"), game.run("welvenia stat mp 10"));
        assertEquals(70, Welvenia.getMaxMp(player));
        assertEquals(35, Welvenia.getCurrentMp(player)); // the 15 MP gained is added
        assertEquals(0, data.getIntOr("welvenia_stat_points", -1));
        assertEquals(3, data.getIntOr("welvenia_alloc_mp", -1));

        // With no points left, "all" gets a message instead of an error, while the unknown stat
        // "luck" gets a command result of 0. Neither one touches attack.
        assertEquals(List.of("사용할 스탯 포인트가 없습니다."), game.run("welvenia stat attack all"));
        assertEquals(0, game.command("welvenia stat luck"));
        assertEquals(6, data.getIntOr("welvenia_attack", -1));
    }

    @Test
    void resetstatsAsksForConfirmThenReturnsEveryPoint() {
        game.run("welvenia addexp 100");
        // Three points go to hp and two to magic, and the first resetstats only prints the confirm
        // prompt, so hp is still 9 afterwards.
        game.run("welvenia stat hp 3");
        game.run("welvenia stat magic 2");
        assertEquals(List.of("모든 스탯 포인트를 돌려받으려면 /welvenia resetstats confirm 을 입력하세요."),
                game.run("welvenia resetstats"));
        assertEquals(9, data.getIntOr("welvenia_hp", -1));

        List<String> lines = game.run("welvenia resetstats confirm");
        // 3 + 2 = 5 points come back, and maximum health falls to 20 + (6 - 5) * 2 = 22.
        assertEquals("스탯을 초기화했습니다. 돌려받은 포인트: 5", lines.get(0));
        assertEquals(6, data.getIntOr("welvenia_hp", -1));
        assertEquals(6, data.getIntOr("welvenia_magic", -1));
        assertEquals(0, data.getIntOr("welvenia_alloc_hp", -1));
        assertEquals(5, data.getIntOr("welvenia_stat_points", -1));
        assertEquals(22.0F, player.getMaxHealth());
    }

    @Test
    void refillmpFillsMpToTheMaximum() {
        // useMp returns true here because 30 can be paid out of 50. refillmp then restores the
        // remaining 20.
        assertTrue(Welvenia.useMp(player, 30));
        assertEquals(List.of("MP를 모두 채웠습니다: 50 / 50"), game.run("welvenia refillmp"));
        assertEquals(50, Welvenia.getCurrentMp(player));
    }

    @Test
    void mpRegeneratesEveryTwentyTicks() {
        // One MP is regained every 20 ticks: 10, then 11, then 12.
        Welvenia.setCurrentMp(player, 10);
        game.tick(20);
        assertEquals(11, Welvenia.getCurrentMp(player));
        game.tick(20);
        assertEquals(12, Welvenia.getCurrentMp(player));
    }

    @Test
    void healthRegeneratesEveryFortyTicksOnlyOutOfCombat() {
        // Out of combat, one health point is regained every 40 ticks.
        player.setHealth(10.0F);
        game.tick(40);
        assertEquals(11.0F, player.getHealth());

        // A hit taken puts the player in combat for 100 ticks.
        var slime = WelveniaSlimeEntity.spawnTest(player);
        player.hurtServer(player.level(), player.damageSources().mobAttack(slime), 1.0F);
        slime.discard();
        // The hit takes health from 11 to 10. After 80 ticks the player is still in combat and
        // health stays at 10. At 140 ticks combat has ended at 100 and one regeneration has
        // landed.
        game.tick(80);
        assertEquals(10.0F, player.getHealth());
        game.tick(60);
        assertEquals(11.0F, player.getHealth());
    }
}
