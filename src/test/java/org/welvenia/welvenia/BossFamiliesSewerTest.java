/*
 * Each test starts a game, gives the player strength and a netherite sword, spawns the sewer
 * predator, finds it and waits out its opening frenzy. The single test sets the predator's health
 * by hand to walk it through the phases: one hit at full health stays in phase one, a hit from
 * just above half moves it to phase two, and a hit at 1 health kills it. It then checks that each
 * drop fell once and within its range, the EXP reward and the career flag.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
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

/** The sewer predator from {@code welvenia spawnboss sewer_predator}, fought by the player. */
class BossFamiliesSewerTest {
    private Launcher game;
    private WelveniaSewerPredatorEntity predator;

    @BeforeEach
    void start() {
        game = Launcher.start();
        game.player().addEffect(new MobEffectInstance(MobEffects.STRENGTH, 100000, 9));
        game.player().setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
        game.command("welvenia spawnboss sewer_predator");
        for (Entity e : game.player().level().entityList())
            if (e instanceof WelveniaSewerPredatorEntity boss) predator = boss;
        game.tick(40); // its opening frenzy
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    private void hit() {
        game.player().setHealth(game.player().getMaxHealth());
        // Pulled back to z + 2 each time, so knockback never puts it out of reach.
        predator.snapTo(game.player().getX(), game.player().getY(), game.player().getZ() + 2);
        game.player().attack(predator);
        game.tick(11);
    }

    /**
     * Returns one count per item entity, so the test can see both how many drops fell and how big
     * each is.
     */
    private List<Integer> stacks(Item item) {
        List<Integer> counts = new ArrayList<>();
        for (Entity e : game.player().level().entityList())
            if (e instanceof ItemEntity drop && drop.getItem().is(item)) counts.add(drop.getItem().getCount());
        return counts;
    }

    @Test
    void predatorFrenziesAtHalfThenDropsOnceGivesTableExpAndTheSoulbinderCredit() {
        long before = PlayerExp.total(game.player());
        assertEquals(900F, predator.getMaxHealth(), "the boss table's health");
        hit();
        assertTrue(predator.getHealth() < 900F);
        assertEquals(1, predator.getPredatorPhase());

        // 451 of 900, one point above the 450 line, so the next blow crosses it.
        predator.setHealth(predator.getMaxHealth() * .5F + 1F);
        hit();
        assertTrue(predator.getHealth() <= predator.getMaxHealth() * .5F);
        // The result must land between 405 and 450: the blow crossed half, but not by more than 5%
        // of 900.
        assertTrue(predator.getHealth() > predator.getMaxHealth() * .45F, "one blow past the line " + predator.getHealth());
        assertEquals(2, predator.getPredatorPhase(), "half health");

        // At 1 health the next blow kills it.
        predator.setHealth(1F);
        hit();
        assertFalse(predator.isAlive());
        game.tick(20);
        List<Integer> slime = stacks(Items.SLIME_BALL), shards = stacks(Items.PRISMARINE_SHARD);
        assertEquals(1, slime.size(), "one drop of each");
        // Slime must come as a single stack of 4 to 8, shards as a single stack of 3 to 6.
        assertTrue(slime.get(0) >= 4 && slime.get(0) <= 8, slime.toString());
        assertEquals(1, shards.size());
        assertTrue(shards.get(0) >= 3 && shards.get(0) <= 6, shards.toString());
        assertEquals(1150, PlayerExp.total(game.player()) - before, "the boss table's reward, not the mob's own 280");
        // Career progress lives in a compound under WelveniaProfessions.SAVE; the kill sets
        // defeated:sewer_predator there.
        CompoundTag careers = game.player().getPersistentData().getCompoundOrEmpty(WelveniaProfessions.SAVE);
        assertTrue(careers.getBooleanOr("defeated:sewer_predator", false), careers.toString());
    }
}
