/*
 * Checks soul remnants: which jobs leave one when they kill, how one is absorbed, and when it is
 * left lying. clean removes every entity except the player within 40 blocks and sets the soul
 * store to 0 and the level to 20 before each test. killZombie spawns a zombie, kills it with a
 * player attack, and ticks once so the death is handled. remnants lists the live remnants within
 * 30 blocks. The job is set in each test before the kill, because it decides what the kill leaves.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The soul line: kills leave soul remnants for their owner, who absorbs them by walking close. */
class SkillSoulTest {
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
    void clean() {
        for (var e : player.level().getEntitiesOfClass(net.minecraft.world.entity.Entity.class,
                player.getBoundingBox().inflate(40), e -> e != player)) e.discard();
        player.getPersistentData().putInt("welvenia_soul_stored", 0);
        player.getPersistentData().putInt("welvenia_level", 20);
    }

    private Mob killZombie() {
        game.run("welvenia spawnmob zombie");
        Mob zombie = player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(20), Mob::isAlive).getFirst();
        // A player-attack source credits the kill to the player, and 1000 damage is far above a
        // zombie's health, so one hit kills it.
        zombie.hurtServer(player.level(), player.damageSources().playerAttack(player), 1000);
        game.run("tick 1");
        return zombie;
    }

    private List<WelveniaSoulRemnantEntity> remnants() {
        return player.level().getEntitiesOfClass(WelveniaSoulRemnantEntity.class, player.getBoundingBox().inflate(30),
                WelveniaSoulRemnantEntity::isAlive);
    }

    @Test
    void aSoulEatersKillLeavesARemnantAbsorbedWhenWalkingUp() {
        player.getPersistentData().putInt("welvenia_job", Welvenia.Job.SOUL_EATER.getId());
        Mob zombie = killZombie();
        WelveniaSoulRemnantEntity remnant = remnants().getFirst();
        // Five ticks at the spawn distance must not draw the remnant in.
        game.tick(5);
        assertEquals(0, WelveniaSkills.getSoulStored(player), "too far to be drawn in");

        // Standing 1.5 blocks from the corpse is close enough for the ten ticks below to absorb
        // the remnant.
        player.snapTo(zombie.getX(), zombie.getY(), zombie.getZ() - 1.5);
        List<String> lines = game.run("tick 10");

        assertEquals(1, WelveniaSkills.getSoulStored(player));
        // The action bar shows the store after absorbing, out of five.
        assertTrue(lines.contains("[action bar] 영혼 +1  [1/5]"), lines.toString());
        assertFalse(remnant.isAlive());
    }

    @Test
    void reapersAbsorbDirectlyAndOtherJobsLeaveNoRemnant() {
        player.getPersistentData().putInt("welvenia_job", Welvenia.Job.SOUL_REAPER.getId());
        // A reaper's kill fills the store on the kill tick and leaves no remnant.
        killZombie();
        assertTrue(WelveniaSkills.getSoulStored(player) > 0);
        assertTrue(remnants().isEmpty());

        player.getPersistentData().putInt("welvenia_job", Welvenia.Job.WARRIOR.getId());
        killZombie();
        assertTrue(remnants().isEmpty());

        player.getPersistentData().putInt("welvenia_job", Welvenia.Job.SOUL_EATER.getId());
        // With the store already at five, the remnant must still be lying there after the move and
        // ten ticks.
        player.getPersistentData().putInt("welvenia_soul_stored", 5);
        killZombie();
        player.snapTo(player.getX(), player.getY(), player.getZ() + 6);
        game.tick(10);
        assertEquals(1, remnants().size(), "a full soul store leaves the remnant lying");
    }
}
