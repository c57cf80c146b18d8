/*
 * Exercises the server's handling of StatAdjustPayload and the periodic HUD sync. Each test reads
 * both the server's persistent data and the HUD values held by WelveniaClient. adjust sends the
 * payload the way the character screen would. The assertions that follow it show that the server
 * applies the change and the client's HUD values update without any tick, while other changes,
 * such as added exp, reach the client only once the sync timer has run.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Server side: stat_adjust from the character screen and the hud_sync timer. */
class ProgressionStatSyncTest {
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

    /**
     * From the assertions, index 2 changes attack and index 1 changes mana. The delta is signed:
     * positive spends points and negative refunds them.
     */
    private static void adjust(int statIndex, int delta) {
        ClientPacketDistributor.sendToServer(new WelveniaHudSync.StatAdjustPayload(statIndex, delta));
    }

    @Test
    void statAdjustSpendsAndRefundsAndTheClientSeesItAtOnce() {
        game.run("welvenia addexp 100"); // level 2: attack 6, 5 points
        // Attack goes from 6 to 9 and points from 5 to 2. Both values are already on the client
        // when the next assertions run.
        adjust(2, 3);
        assertEquals(9, data.getIntOr("welvenia_attack", -1));
        assertEquals(2, data.getIntOr("welvenia_stat_points", -1));
        assertEquals(9, WelveniaClient.getHudAttackStat());
        assertEquals(2, WelveniaClient.getHudStatPoints());
        // Refunding one point returns attack to 8 and points to 3.
        adjust(2, -1);
        assertEquals(8, data.getIntOr("welvenia_attack", -1));
        assertEquals(3, WelveniaClient.getHudStatPoints());
    }

    @Test
    void statAdjustNeverSpendsOrRefundsMoreThanThereIsAndDropsBadRequests() {
        game.run("welvenia addexp 100");
        // Asking for 99 spends only the 5 points held, so mp goes from 6 to 11 and points drop to
        // 0.
        adjust(1, 99); // only the 5 points held
        assertEquals(11, data.getIntOr("welvenia_mp", -1));
        assertEquals(0, data.getIntOr("welvenia_stat_points", -1));
        adjust(1, -99); // only the 5 allocated, down to the level base
        assertEquals(6, data.getIntOr("welvenia_mp", -1));
        assertEquals(5, data.getIntOr("welvenia_stat_points", -1));
        // None of these four requests changes the points, hp or mp: a refund below the level base,
        // an index of 5, a zero delta and a delta of 100000.
        adjust(1, -1);
        adjust(5, 1);
        adjust(0, 0);
        adjust(0, 100000);
        assertEquals(5, data.getIntOr("welvenia_stat_points", -1));
        assertEquals(6, data.getIntOr("welvenia_hp", -1));
        assertEquals(6, data.getIntOr("welvenia_mp", -1));
    }

    @Test
    void hudSyncBringsTheStatsToTheClientWithinFiveTicks() {
        // Five ticks first let the starting level 1 reach the client, so the later check sees a
        // real change.
        game.tick(5);
        assertEquals(1, WelveniaClient.getHudLevel());
        game.run("welvenia addexp 300");
        assertEquals(1, WelveniaClient.getHudLevel());
        // After five ticks the client shows level 3 with 50 exp over, 10 points (5 per level
        // gained) and a maximum MP of 60, which is 50 + (7 - 5) * 5.
        game.tick(5);
        assertEquals(3, WelveniaClient.getHudLevel());
        assertEquals(50, WelveniaClient.getHudExp());
        assertEquals(60, WelveniaClient.getHudMaxMp());
        assertEquals(10, WelveniaClient.getHudStatPoints());
    }
}
