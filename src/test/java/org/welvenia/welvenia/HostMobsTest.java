/*
 * Launches a fresh game before each test and stops it afterwards, so every case starts from a
 * newly started world. A goblin is summoned beside the player, a skeleton is spawned by the
 * `welvenia` command, and the awakened dagger's dash is fired through its key binding. Each case
 * ticks the world and then checks the result.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.KeyMapping;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The host's zombie and skeleton goals attack the player; a player on the grass is on the ground. */
class HostMobsTest {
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

    @Test
    void aGoblinBesideThePlayerHitsIt() {
        game.run("summon welvenia:goblin ~ ~ ~1");
        game.tick(100);
        assertTrue(player.getHealth() < player.getMaxHealth(), "the goblin hit");
    }

    @Test
    void aSkeletonsArrowHurtsThePlayer() {
        game.run("welvenia spawnmob skeleton");
        // `getFirst` throws if no skeleton is within 10 blocks of the player. The skeleton is then
        // moved 5 blocks along +Z so it shoots from a fixed distance.
        WelveniaSkeletonEntity skeleton = player.level().getEntitiesOfClass(WelveniaSkeletonEntity.class, player.getBoundingBox().inflate(10)).getFirst();
        skeleton.snapTo(player.getX(), player.getY(), player.getZ() + 5);
        game.tick(120);
        assertTrue(player.getHealth() < player.getMaxHealth(), "the player was hurt");
        assertInstanceOf(Arrow.class, player.getLastDamageSource().getDirectEntity());
    }

    @Test
    void theDaggersDashMovesAPlayerStandingOnTheGround() {
        // Two `addexp` commands raise the player's level for the awakened dagger. The `look`
        // command turns the player toward the zombie 5 blocks along +Z, and moving more than 3
        // blocks counts as the dash.
        for (int i = 0; i < 2; i++) game.run("welvenia addexp 100000");
        game.run("give welvenia:awakened_lucerina_dagger");
        game.run("summon welvenia:zombie ~ ~ ~5");
        game.run("look ~ ~1 ~5");
        Vec3 before = player.position();
        KeyMapping.get("key.welvenia.awakened_active").press();
        game.tick(10);
        assertTrue(player.position().distanceTo(before) > 3, "dashed from " + before + " to " + player.position());
    }
}
