package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Issue 13, job 3: Eoran and the clockwork warden from {@code welvenia spawnboss …}, fought to death. */
class BossLastClockTest {
    private static Launcher game;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        player = game.player();
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100000, 4));
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @AfterEach
    void sweep() {
        for (ItemEntity drop : player.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(40))) drop.discard();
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

    private static void hit(WelveniaClockEntity boss) {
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

    private static WelveniaClockEntity spawn(String id) {
        assertEquals(1, game.command("welvenia spawnboss " + id));
        return player.level().getEntitiesOfClass(WelveniaClockEntity.class, player.getBoundingBox().inflate(40)).getFirst();
    }

    @Test
    void eoranOpensWithHisIntroTurnsAtHalfHealthAndDropsThreePendulums() {
        long exp = totalExp();
        WelveniaClockEntity eoran = spawn("eoran");
        for (int t = 0; t < 400 && eoran.action() != WelveniaClockEntity.INTRO; t++) game.tick(1);
        assertEquals(WelveniaClockEntity.INTRO, eoran.action(), "his intro opens when he finds the player");
        holdEscape();
        assertFalse(eoran.action() == WelveniaClockEntity.INTRO);

        float max = eoran.getMaxHealth();
        eoran.setHealth(max * .5F + .01F);
        game.tick(1);
        assertFalse(eoran.enraged());
        game.printNewMessages();
        hit(eoran);
        assertTrue(eoran.enraged(), "at half health he enters his second phase");
        List<String> lines = game.printNewMessages();
        String told = "[action bar] " + Component.translatable("combat.welvenia.eoran.phase2").getString();
        assertTrue(lines.contains(told), lines.toString());

        eoran.setHealth(1F);
        hit(eoran);
        assertFalse(eoran.isAlive());
        game.tick(30);
        assertEquals(3, count(WelveniaClockContent.ROYAL_PENDULUM.get()));
        assertEquals(8, count(Welvenia.REFINED_SOUL_CRYSTAL.get()));
        assertEquals(WelveniaClockRoster.EORAN.experience, totalExp() - exp);
    }

    @Test
    void theWardenFallsToRealBlowsAndDropsThreeFragments() {
        long exp = totalExp();
        WelveniaClockEntity warden = spawn("clockwork_warden");
        float max = warden.getMaxHealth();
        hit(warden);
        assertTrue(warden.getHealth() < max);
        warden.setHealth(1F);
        hit(warden);
        assertFalse(warden.isAlive());
        game.tick(30);
        assertEquals(3, count(WelveniaClockContent.CLOCK_FRAGMENT.get()));
        assertEquals(3, count(Welvenia.REFINED_SOUL_CRYSTAL.get()));
        assertEquals(1600, totalExp() - exp);
    }
}
