/*
 * Fights Gruk to death with the player's own blows in one game shared by the class
 * (`BeforeAll`/`AfterAll`). The player is first given 3000 EXP and spends it on attack. Each round
 * heals the player, brings Gruk two blocks ahead, strikes, ticks five times and collects the new
 * chat lines. While he lives, his attack damage is checked against his health ratio: above 0.5 it
 * must equal his opening value, above 0.2 it must be 6.7, and at or below 0.2 it must be 7.4.
 * After death the test checks for the kill message, a single gold stack of 2 to 11 ingots, and a
 * changed stats line.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Gruk fought from {@code welvenia spawnboss gruk} to his death by the player's own hits. */
class BossGrukFightTest {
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
    void grukChangesPhaseAtHalfAndAFifthThenDropsGoldAndExpOnce() {
        game.run("welvenia addexp 3000");
        // Spends the granted points on attack, so the hits are strong enough to finish him within
        // the 600-blow cap.
        game.run("welvenia stat attack all");
        // The second line of the stats output, kept only to show later that the kill changed it.
        String before = game.run("welvenia stats").get(1);
        game.command("welvenia spawnboss gruk");
        LivingEntity gruk = null;
        // Matched by the registry path "gruk" rather than by class, then cast; the cast fails if
        // that entity is not living.
        for (Entity e : game.player().level().entityList())
            if (EntityType.getKey(e.getType()).getPath().equals("gruk")) gruk = (LivingEntity) e;
        // Phase one's damage, read before any blow, is the value the first band compares against.
        double opening = gruk.getAttributeValue(Attributes.ATTACK_DAMAGE);
        List<String> said = new ArrayList<>();
        boolean sawTwo = false, sawLast = false;
        // At most 600 blows; a fight that never ends fails on `assertFalse(gruk.isAlive())` below.
        for (int hits = 0; gruk.isAlive() && hits < 600; hits++) {
            game.player().setHealth(game.player().getMaxHealth());
            gruk.snapTo(game.player().getX(), game.player().getY(), game.player().getZ() + 2);
            game.player().attack(gruk);
            game.tick(5);
            said.addAll(game.printNewMessages());
            // The ratio is taken after the blow; the break below stops a dead Gruk from being
            // judged against a band.
            float ratio = gruk.getHealth() / gruk.getMaxHealth();
            if (!gruk.isAlive()) break;
            double damage = gruk.getAttributeValue(Attributes.ATTACK_DAMAGE);
            // The bands use strict "greater than", so exactly half is phase two: with 200 max
            // health and 100 left, the ratio is 0.5 and 6.7 is expected.
            if (ratio > 0.5F) assertEquals(opening, damage, "phase one above half");
            else if (ratio > 0.2F) { assertEquals(6.7D, damage, 1e-6, "phase two"); sawTwo = true; }
            else { assertEquals(7.4D, damage, 1e-6, "last stand"); sawLast = true; }
        }
        assertFalse(gruk.isAlive());
        assertTrue(sawTwo && sawLast, "both phases were seen");
        // Five more ticks let the kill message and drops arrive after the loop ends on death.
        game.tick(5);
        said.addAll(game.printNewMessages());
        assertTrue(said.contains("그룩 처치 완료"), said.toString());
        int gold = 0, stacks = 0;
        for (Entity e : game.player().level().entityList())
            if (e instanceof ItemEntity item && item.getItem().is(Items.GOLD_INGOT)) { gold += item.getItem().getCount(); stacks++; }
        // Exactly one gold stack means the loot was dropped only once.
        assertEquals(1, stacks);
        assertTrue(gold >= 2 && gold <= 11, "gold " + gold);
        assertNotEquals(before, game.run("welvenia stats").get(1), "the kill gave EXP");
    }
}
