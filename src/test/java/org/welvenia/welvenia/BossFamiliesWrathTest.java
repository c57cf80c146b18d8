/*
 * Plays one Wrath Warlord fight from spawn to reward against a real player. Each test gets a fresh
 * game with a strengthened, sword-armed player, spawns the boss by command and keeps a reference
 * to it. The `hit` helper heals the player, brings the boss two blocks ahead, strikes and waits
 * out the hurt window. `holdEscape` closes whichever cinematic scene is open. The test relies on
 * this order: close the intro, push phase one onto its 55% floor, close the phase-two scene, kill,
 * close the defeat scene, then count drops and EXP.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Wrath Warlord from {@code welvenia spawnboss wrath_warlord}, fought by the player. */
class BossFamiliesWrathTest {
    private Launcher game;
    /**
     * Set in `start` from the game's entity list; it stays null if no Wrath entity was spawned.
     */
    private WelveniaWrathEntity wrath;

    @BeforeEach
    void start() {
        game = Launcher.start();
        // Strength at amplifier 9 for 100000 ticks, so every blow in the test carries the same
        // large bonus.
        game.player().addEffect(new MobEffectInstance(MobEffects.STRENGTH, 100000, 9));
        game.player().setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
        // The spawn command must report exactly one success.
        assertEquals(1, game.command("welvenia spawnboss wrath_warlord"));
        // Keeps the last matching entity found.
        for (Entity e : game.player().level().entityList())
            if (e instanceof WelveniaWrathEntity boss) wrath = boss;
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    private void hit() {
        // Refills the player first, so the boss's own blows between hits never end the fight
        // early.
        game.player().setHealth(game.player().getMaxHealth());
        // Two blocks ahead on z keeps the boss within sword reach for every swing.
        wrath.snapTo(game.player().getX(), game.player().getY(), game.player().getZ() + 2);
        game.player().attack(wrath);
        game.tick(11); // past the host's invulnerability window
    }

    /** Esc held for the 12 ticks the cinematic screen asks for. */
    private void holdEscape() {
        game.minecraft().holdKey(256);
        game.tick(12);
        game.minecraft().releaseKey(256);
    }

    /**
     * Sums stack sizes across every dropped item in the level, so one stack of two counts as 2.
     */
    private int count(Item item) {
        int n = 0;
        for (Entity e : game.player().level().entityList())
            if (e instanceof ItemEntity drop && drop.getItem().is(item)) n += drop.getItem().getCount();
        return n;
    }

    @Test
    void warlordStopsAtFiftyFivePercentInPhaseOneThenFallsDropsOnceAndGivesHisExp() {
        // EXP baseline; the reward is checked as a difference at the end.
        long before = PlayerExp.total(game.player());
        // Two ticks let the boss see the player and open the intro.
        game.tick(2);
        assertEquals(WelveniaWrathStory.INTRO, wrath.getStoryScene(), "the intro opens on sight");
        assertTrue(game.run("screen").contains("[screen] CinematicScreen"));
        holdEscape();
        assertEquals(WelveniaWrathStory.NONE, wrath.getStoryScene());
        // The boss bar shown to the player, kept so its name can be re-read after each phase
        // change.
        ServerBossEvent bar = game.player().shownBossBars.stream().findFirst().orElseThrow();

        hit();
        float max = wrath.getMaxHealth();
        assertTrue(wrath.getHealth() < max, "hits land once the intro is over");
        assertTrue(bar.getName().getString().endsWith("  I"), bar.getName().getString());

        // Phase one cuts any blow at 55%, and his 12 armor takes its part of what is left, so the
        // blows close in on 55% without passing it; there the second phase and its scene begin.
        wrath.setHealth(max * .55F + 2F);
        // Capped at 30 blows, so a floor that is never reached fails on the asserts below rather
        // than looping forever.
        for (int i = 0; i < 30 && wrath.phase() == 1; i++) {
            hit();
            assertTrue(wrath.getHealth() >= max * .55F - 1e-3, "never below the floor");
        }
        assertEquals(max * .55F, wrath.getHealth(), 1e-3);
        assertEquals(2, wrath.phase());
        assertEquals(WelveniaWrathStory.PHASE_TWO, wrath.getStoryScene());
        assertTrue(bar.getName().getString().endsWith("  II"), bar.getName().getString());
        holdEscape();
        assertEquals(WelveniaWrathStory.NONE, wrath.getStoryScene());
        float phaseTwo = wrath.getHealth();
        hit();
        assertTrue(wrath.getHealth() < phaseTwo, "no floor in phase two");

        // At 1 health, one more blow kills him.
        wrath.setHealth(1F);
        hit();
        assertFalse(wrath.isAlive());
        assertEquals(WelveniaWrathStory.DEFEAT, wrath.getStoryScene());
        assertFalse(wrath.isRemoved(), "the body stays for its defeat scene");
        holdEscape();
        assertTrue(wrath.isRemoved(), "the only participant's vote ends the defeat");
        // Twenty ticks for the drops to appear before they are counted.
        game.tick(20);
        assertEquals(1, count(WelveniaWrathContent.CORE.get()));
        assertEquals(1, count(WelveniaArtifactContent.item("artifact_wrath")));
        assertEquals(7200, PlayerExp.total(game.player()) - before, "the boss table's reward");
    }
}
