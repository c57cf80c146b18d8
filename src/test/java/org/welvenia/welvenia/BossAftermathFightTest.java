/*
 * Each test boots a fresh game, raises the player with EXP, attack stats and a strength effect,
 * spawns Morvain by command and finds him in the entity list. The fight runs through hit(), which
 * refills the player, puts Morvain two blocks off and swings once. The first test follows the boss
 * bar's color and phase numeral across the half-health line until he dies, then counts his drops
 * and EXP; the second leaves him idle and waits for his heal.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Morvain (aftermath family) from {@code welvenia spawnboss morvain}, hit by the player. */
class BossAftermathFightTest {
    private Launcher game;
    private WelveniaAftermathEntity morvain;

    @BeforeEach
    void start() {
        game = Launcher.start();
        game.run("welvenia addexp 3000");
        game.run("welvenia stat attack all");
        // A strength potion, so the fight takes a few dozen hits instead of hundreds.
        game.player().addEffect(new MobEffectInstance(MobEffects.STRENGTH, 100000, 9));
        game.command("welvenia spawnboss morvain");
        // The last matching entity wins; if the spawn made none, morvain stays null and the first
        // hit throws.
        for (Entity e : game.player().level().entityList())
            if (e instanceof WelveniaAftermathEntity boss && boss.kind() == WelveniaAftermathRoster.MORVAIN) morvain = boss;
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    /** One hit, spaced past the host's invulnerability window; the player is kept alive. */
    private void hit() {
        game.player().setHealth(game.player().getMaxHealth());
        // Moving him back to z + 2 before each swing keeps him in reach, however far the previous
        // hit knocked him.
        morvain.snapTo(game.player().getX(), game.player().getY(), game.player().getZ() + 2);
        game.player().attack(morvain);
        game.tick(11);
    }

    private int count(Item item) {
        // Sums the stack sizes of every matching item entity, so the total is the same however the
        // drops were split.
        int n = 0;
        for (Entity e : game.player().level().entityList())
            if (e instanceof ItemEntity drop && drop.getItem().is(item)) n += drop.getItem().getCount();
        return n;
    }

    @Test
    void morvainEnragesBelowHalfThenDropsOnceAndGivesHisExp() {
        long before = PlayerExp.total(game.player());
        // Two ticks let the boss bar reach the player before it is read.
        game.tick(2);
        ServerBossEvent bar = game.player().shownBossBars.stream().findFirst().orElseThrow();
        assertEquals(BossEvent.BossBarColor.BLUE, bar.getColor());
        // The name ends in full health, 680 of 680, and the phase numeral I.
        assertTrue(bar.getName().getString().endsWith("680 / 680  I"), bar.getName().getString());
        boolean sawEnraged = false;
        // At most 200 hits, so a boss that cannot die ends the loop, and the assertFalse after it
        // fails.
        for (int hits = 0; morvain.isAlive() && hits < 200; hits++) {
            hit();
            if (!morvain.isAlive()) break;
            // With 680 health the line is 340, so 339 must show enraged, a red bar and II.
            boolean below = morvain.getHealth() < morvain.getMaxHealth() * .5F;
            assertEquals(below, morvain.enraged());
            assertEquals(below ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.BLUE, bar.getColor());
            // Drops everything up to the last space, leaving only the phase numeral.
            assertEquals(below ? "II" : "I", bar.getName().getString().replaceAll(".* ", ""));
            sawEnraged |= below;
        }
        assertFalse(morvain.isAlive(), "Morvain fell");
        assertTrue(sawEnraged);
        assertTrue(game.player().shownBossBars.isEmpty(), "the bar left with him");
        game.tick(20);
        assertEquals(1, count(WelveniaAftermathContent.material(WelveniaAftermathRoster.MORVAIN)));
        assertEquals(4, count(Welvenia.REFINED_SOUL_CRYSTAL.get()));
        assertEquals(2400, PlayerExp.total(game.player()) - before);
    }

    @Test
    void morvainLeftWithoutATargetHealsFullyAfterTwoHundredTicks() {
        for (int i = 0; i < 3; i++) hit();
        float hurt = morvain.getHealth();
        assertTrue(hurt < morvain.getMaxHealth());
        // Sixty blocks is past the bar's 48, so he loses his target.
        game.player().snapTo(game.player().getX() + 60, game.player().getY(), game.player().getZ());
        // After 150 idle ticks he must still be hurt; 80 more make 230, past the 200 at which he
        // heals in full.
        game.tick(150);
        assertEquals(hurt, morvain.getHealth(), 1e-3, "no reset before 200 idle ticks");
        assertTrue(game.player().shownBossBars.isEmpty(), "out of the bar's 48 blocks");
        game.tick(80);
        assertEquals(morvain.getMaxHealth(), morvain.getHealth(), 1e-3);
    }
}
