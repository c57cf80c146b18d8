/*
 * Drives the mine predator boss through a real game launch. Each test starts a fresh launcher,
 * gives the player experience, attack stats and a long strength effect, spawns the boss by
 * command, and keeps a reference to it after its emergence. The hit helper restores the player,
 * places them 2 blocks off the boss on z and attacks, then waits 11 ticks, so tests only need to
 * call it in a loop. One test follows phase, bar colour, drops, experience and the defeat flag
 * over a whole fight; the other follows healing away from its territory.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mine predator from {@code welvenia spawnboss mine_predator}, hit by the player. */
class BossPredatorFightTest {
    private Launcher game;
    private WelveniaMinePredatorEntity predator;

    @BeforeEach
    void start() {
        // A fresh launch per test, closed in stop, so the two tests never share a boss or an
        // experience total.
        game = Launcher.start();
        game.run("welvenia addexp 3000");
        game.run("welvenia stat attack all");
        // Amplifier 9 for 100000 ticks keeps every hit large, so the fight loops end well under
        // their 200-hit cap.
        game.player().addEffect(new MobEffectInstance(MobEffects.STRENGTH, 100000, 9));
        game.command("welvenia spawnboss mine_predator");
        // The last predator found in the entity list is kept; if none spawned, predator stays null
        // and the first hit fails.
        for (Entity e : game.player().level().entityList())
            if (e instanceof WelveniaMinePredatorEntity boss) predator = boss;
        game.tick(60); // its emergence
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    private void hit() {
        // Healing before each swing keeps the player alive through the boss's counterattacks over
        // many hits.
        game.player().setHealth(game.player().getMaxHealth());
        game.player().snapTo(predator.getX(), predator.getY(), predator.getZ() - 2);
        game.player().attack(predator);
        // The world runs 11 ticks so the hit's effects have settled before the caller reads
        // health, phase or the bar.
        game.tick(11);
    }

    /**
     * One entry per dropped item entity of that item, holding its stack size, so size() counts
     * separate drops and the values check amounts.
     */
    private List<Integer> stacks(Item item) {
        List<Integer> counts = new ArrayList<>();
        for (Entity e : game.player().level().entityList())
            if (e instanceof ItemEntity drop && drop.getItem().is(item)) counts.add(drop.getItem().getCount());
        return counts;
    }

    @Test
    void predatorTurnsRedAtHalfThenDropsOnceGivesTableExpAndTrialCredit() {
        // Experience is measured as a difference, so the 3000 given in setup does not matter.
        long before = PlayerExp.total(game.player());
        ServerBossEvent bar = game.player().shownBossBars.stream().findFirst().orElseThrow();
        assertEquals(620F, predator.getMaxHealth());
        boolean sawTwo = false;
        // Capped at 200 hits so a boss that stops taking damage fails the assertions instead of
        // hanging the test.
        for (int hits = 0; predator.isAlive() && hits < 200; hits++) {
            hit();
            if (!predator.isAlive()) break;
            // With 620 max health, 310 or less means phase 2 and a red bar; anything above means
            // phase 1 and purple.
            int phase = predator.getHealth() <= predator.getMaxHealth() * .5F ? 2 : 1;
            assertEquals(phase, predator.getPredatorPhase());
            assertEquals(phase == 2 ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.PURPLE, bar.getColor());
            sawTwo |= phase == 2;
        }
        assertFalse(predator.isAlive());
        assertTrue(sawTwo);
        game.tick(20);
        assertTrue(game.player().shownBossBars.isEmpty(), "the bar left with it");
        List<Integer> iron = stacks(Items.IRON_INGOT), shards = stacks(Items.AMETHYST_SHARD);
        assertEquals(1, iron.size(), "one iron drop");
        assertTrue(iron.get(0) >= 6 && iron.get(0) <= 11, iron.toString());
        assertEquals(1, shards.size());
        assertTrue(shards.get(0) >= 4 && shards.get(0) <= 8, shards.toString());
        assertEquals(900, PlayerExp.total(game.player()) - before, "the boss table's reward, not the mob's own 320");
        CompoundTag careers = game.player().getPersistentData().getCompoundOrEmpty(WelveniaProfessions.SAVE);
        assertTrue(careers.getBooleanOr("defeated:mine_predator", false), careers.toString());
    }

    @Test
    void predatorDraggedOutOfItsTerritoryHealsBackToPhaseOne() {
        while (predator.getPredatorPhase() < 2) hit();
        float hurt = predator.getHealth();
        // The boss is moved 80 blocks along x and the player 200 beyond it, so the player does not
        // follow it back while it heals.
        predator.snapTo(predator.getX() + 80, predator.getY(), predator.getZ());
        game.player().snapTo(predator.getX() + 200, predator.getY(), predator.getZ());
        game.tick(80);
        // 80 ticks at 6 health per 8 ticks is 10 heals, 60 health; the 6.01 tolerance allows one
        // heal more or fewer, and phase 2 holds while health is not yet full.
        assertEquals(hurt + 60F, predator.getHealth(), 6.01F, "6 health every 8 ticks");
        assertEquals(2, predator.getPredatorPhase());
        // Ticks for the rest: missing health / 6 heals times 8 ticks, plus 16 spare; e.g. 250
        // missing gives 333.3, cut to 333, plus 16 is 349.
        game.tick((int) ((predator.getMaxHealth() - predator.getHealth()) / 6F * 8F) + 16);
        assertEquals(predator.getMaxHealth(), predator.getHealth(), 1e-3);
        assertEquals(1, predator.getPredatorPhase());
    }
}
