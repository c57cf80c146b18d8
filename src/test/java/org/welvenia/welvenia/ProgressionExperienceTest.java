/*
 * Checks how EXP turns into levels from kills, addexp and quest grants, on a fresh game per test.
 * Progress is read straight from the player's persistent data: welvenia_level, welvenia_exp as
 * progress into the current level, and welvenia_stat_points. Advancing from level l needs 100 +
 * 50·(l−1) EXP, and each level gained gives 5 stat points.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** EXP from kills, quests and addexp; levels, level-up rewards and the cap. */
class ProgressionExperienceTest {
    private Launcher game;
    private ServerPlayer player;
    /**
     * Live reference to the player's persistent data, read after each action; the -1 fallbacks
     * make a missing key fail the checks.
     */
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

    /** Hits the mob as the player does, letting the hurt cooldown pass between hits. */
    private void killByHits(LivingEntity mob) {
        // Up to 200 hits, clearing invulnerableTime after each so the next attack lands at once
        // instead of being absorbed by the hurt cooldown.
        for (int i = 0; i < 200 && mob.isAlive(); i++) {
            player.attack(mob);
            mob.invulnerableTime = 0;
        }
        assertFalse(mob.isAlive());
    }

    @Test
    void killingAnEnemyGivesItsExp() {
        game.run("welvenia spawnmob slime");
        WelveniaSlimeEntity slime = player.level().getEntitiesOfClass(WelveniaSlimeEntity.class,
                player.getBoundingBox().inflate(8), e -> true).get(0);
        killByHits(slime);
        // A slime kill gives 4 EXP, too little to leave Lv.1.
        assertEquals(4, data.getIntOr("welvenia_exp", -1));
        assertEquals(1, data.getIntOr("welvenia_level", -1));
    }

    @Test
    void bossTableExpRaisesSeveralLevelsWithTheirRewards() {
        game.run("welvenia spawnmob bulga");
        WelveniaBulgaEntity bulga = player.level().getEntitiesOfClass(WelveniaBulgaEntity.class,
                player.getBoundingBox().inflate(16), e -> true).get(0);
        // At half a health point the first hit kills it.
        bulga.setHealth(0.5F);
        game.printNewMessages();
        killByHits(bulga);
        // 650 EXP from the boss table: 100 + 150 + 200 for levels 2..4, 200 left of 250.
        assertEquals(4, data.getIntOr("welvenia_level", -1));
        assertEquals(200, data.getIntOr("welvenia_exp", -1));
        // Three level-ups at 5 points each give 15, and one level-up line is printed for each
        // level.
        assertEquals(15, data.getIntOr("welvenia_stat_points", -1));
        assertEquals(8, data.getIntOr("welvenia_defense", -1));
        assertEquals(26.0F, player.getMaxHealth());
        List<String> lines = game.printNewMessages();
        assertTrue(lines.contains("레벨 업! 이제 Lv.4입니다. 스탯 포인트 5를 얻었습니다."), lines.toString());
        assertEquals(3, lines.stream().filter(l -> l.startsWith("레벨 업!")).count());
    }

    @Test
    void killingAnythingButAnEnemyGivesNothing() {
        WelveniaVillageNpcEntity npc = Welvenia.VILLAGE_NPC_ENTITY.get().create(player.level(), EntitySpawnReason.COMMAND);
        npc.setPos(player.getX() + 1, player.getY(), player.getZ());
        player.level().addFreshEntity(npc);
        killByHits(npc);
        // A village NPC's death leaves EXP at 0, so only enemies pay out.
        assertEquals(0, data.getIntOr("welvenia_exp", -1));
    }

    @Test
    void addexpLevelsUpAndRefusesAmountsOutOfRange() {
        // 260 = 100 for Lv.2 + 150 for Lv.3 + 10 left over, with 200 needed for Lv.4, as the EXP
        // line shows.
        List<String> lines = game.run("welvenia addexp 260");
        assertEquals(3, data.getIntOr("welvenia_level", -1));
        assertEquals(10, data.getIntOr("welvenia_exp", -1));
        assertTrue(lines.contains("경험치: 10 / 200"), lines.toString());

        // 0 and 100001 are refused with result 0 and leave EXP as it was; 100000 is accepted
        // below.
        assertEquals(0, game.command("welvenia addexp 0"));
        assertEquals(0, game.command("welvenia addexp 100001"));
        assertEquals(10, data.getIntOr("welvenia_exp", -1));
    }

    @Test
    void levelsStopAtTheCap() {
        // 300000 EXP is more than the cap needs; at the cap the leftover EXP is dropped to 0 and
        // the points stop at 5 per level gained.
        for (int i = 0; i < 3; i++) game.run("welvenia addexp 100000");
        assertEquals(Welvenia.MAX_LEVEL, data.getIntOr("welvenia_level", -1));
        assertEquals(0, data.getIntOr("welvenia_exp", -1));
        assertEquals(5 * (Welvenia.MAX_LEVEL - 1), data.getIntOr("welvenia_stat_points", -1));
        // More EXP at the cap only prints the max-level line and keeps EXP at 0.
        List<String> lines = game.run("welvenia addexp 500");
        assertTrue(lines.contains("최고 레벨에 도달했습니다."), lines.toString());
        assertEquals(0, data.getIntOr("welvenia_exp", -1));
    }

    @Test
    void questExpGoesTheSameWayAndIgnoresNonPositiveAmounts() {
        // Zero and negative amounts add nothing; 120 then gives Lv.2 with 20 left over and 5
        // points.
        Welvenia.grantQuestExp(player, 0);
        Welvenia.grantQuestExp(player, -50);
        assertEquals(0, data.getIntOr("welvenia_exp", -1));
        Welvenia.grantQuestExp(player, 120);
        assertEquals(2, data.getIntOr("welvenia_level", -1));
        assertEquals(20, data.getIntOr("welvenia_exp", -1));
        assertEquals(5, data.getIntOr("welvenia_stat_points", -1));
    }
}
