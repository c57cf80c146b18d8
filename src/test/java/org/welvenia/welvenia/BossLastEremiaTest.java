package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Issue 13, job 3: Eremia from {@code welvenia spawnboss eremia}, fought to her death. */
class BossLastEremiaTest {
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

    private static void holdEscape() {
        game.minecraft().holdKey(256);
        game.tick(12);
        game.minecraft().releaseKey(256);
        game.tick(1);
    }

    private static long totalExp() {
        CompoundTag data = player.getPersistentData();
        int level = data.getIntOr("welvenia_level", 1);
        long total = data.getIntOr("welvenia_exp", 0);
        for (int l = 1; l < level; l++) total += 100 + (l - 1) * 50;
        return total;
    }

    private static void hit(WelveniaEremiaEntity boss) {
        player.setHealth(player.getMaxHealth());
        boss.snapTo(player.getX(), player.getY(), player.getZ() + 3);
        player.attack(boss);
        game.tick(11);
    }

    private static int count(Item item) {
        int n = 0;
        for (ItemEntity drop : player.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(40)))
            if (drop.getItem().is(item)) n += drop.getItem().getCount();
        return n;
    }

    @Test
    void phaseOneStopsAtFiftyFivePercentThenSheFallsDropsHerShardOnceAndGivesHerExp() {
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100000, 4));
        player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 100000, 9));
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
        long exp = totalExp();
        assertEquals(1, game.command("welvenia spawnboss eremia"));
        WelveniaEremiaEntity boss = player.level().getEntitiesOfClass(WelveniaEremiaEntity.class, player.getBoundingBox().inflate(40)).getFirst();
        boss.snapTo(player.getX(), player.getY(), player.getZ() + 3);
        game.tick(2);
        assertEquals(1, boss.getStoryScene(), "the intro opens on sight");
        holdEscape();
        assertEquals(0, boss.getStoryScene());

        float max = boss.getMaxHealth();
        float floor = max * .55F;
        boss.setHealth(floor + 1F);
        // The cut comes before her armour, so each blow takes part of what is left above the floor.
        for (int i = 0; i < 20 && boss.phase() == 1; i++) {
            hit(boss);
            assertTrue(boss.getHealth() >= floor - 1e-3F, "phase one never goes below 55%: " + boss.getHealth());
        }
        assertEquals(2, boss.phase());
        assertEquals(2, boss.getStoryScene(), "phase two opens with its scene");
        holdEscape();
        assertEquals(0, boss.getStoryScene());
        float phaseTwo = boss.getHealth();
        hit(boss);
        assertTrue(boss.getHealth() < phaseTwo, "no floor in phase two");

        boss.setHealth(1F);
        hit(boss);
        assertFalse(boss.isAlive());
        assertEquals(4, boss.getStoryScene(), "the defeat scene holds the body");
        holdEscape();
        assertTrue(boss.isRemoved());
        game.tick(5);
        assertEquals(1, count(WelveniaEremiaContent.MERCY_SHARD.get()));
        assertEquals(7600, totalExp() - exp, "the boss table's reward");
    }
}
