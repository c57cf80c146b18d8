package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Issue 13, job 3: Arteon from {@code welvenia spawnmob arteon}, through his relic phase to his death. */
class BossMoreArteonTest {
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

    /** One real blow; returns the health he lost without the mod's own critical roll (x1.5). */
    private static float hit(WelveniaArteonEntity arteon) {
        player.setHealth(player.getMaxHealth());
        arteon.snapTo(player.getX(), player.getY(), player.getZ() + 3);
        float before = arteon.getHealth();
        game.printNewMessages();
        player.attack(arteon);
        boolean critical = game.printNewMessages().stream().anyMatch(line -> line.startsWith("[action bar] 치명타!"));
        return (before - arteon.getHealth()) / (critical ? 1.5F : 1F);
    }

    private static List<WelveniaArteonRelicEntity> relics() {
        return player.level().getEntitiesOfClass(WelveniaArteonRelicEntity.class, player.getBoundingBox().inflate(40));
    }

    @Test
    void phaseTwoAtSixtyPercentBringsTheRelicsWhichShieldHimUntilBrokenThenTheFeatherDropsOnce() {
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100000, 4));
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
        long exp = totalExp();
        assertEquals(1, game.command("welvenia spawnmob arteon"));
        WelveniaArteonEntity arteon = player.level().getEntitiesOfClass(WelveniaArteonEntity.class, player.getBoundingBox().inflate(40)).getFirst();
        arteon.snapTo(player.getX(), player.getY(), player.getZ() + 3);
        game.tick(2);
        assertEquals(1, arteon.getStoryScene(), "the intro opens when he finds a target");
        holdEscape();
        assertEquals(0, arteon.getStoryScene());

        float max = arteon.getMaxHealth();
        arteon.setHealth(max * .60F + 1F);
        float plain = hit(arteon);
        assertTrue(plain > 1F, "a full hit lands: " + plain);
        game.tick(1);
        assertEquals(2, arteon.getBossPhase(), "at 60% he turns to phase two");
        assertEquals(2, arteon.getStoryScene());
        holdEscape();

        // Phase two's cycle starts at index 4: the blade sweep, then the relic square.
        for (int t = 0; t < 400 && relics().isEmpty(); t++) {
            player.setHealth(player.getMaxHealth());
            game.tick(1);
        }
        List<WelveniaArteonRelicEntity> relics = relics();
        assertEquals(4, relics.size(), "four relics at the square's corners");
        game.tick(11);
        float shielded = hit(arteon);
        assertEquals(plain * .60F, shielded, plain * .02F, "relics alive: his hits are cut to 60%");

        // The relics live 160 ticks; each is broken with one real blow.
        for (WelveniaArteonRelicEntity relic : relics) {
            relic.setHealth(1F);
            player.attack(relic);
            assertFalse(relic.isAlive());
        }
        game.tick(11);
        float exposed = hit(arteon);
        assertEquals(plain * 1.25F, exposed, plain * .02F, "the last relic broken leaves him exposed");

        game.tick(11);
        arteon.setHealth(1F);
        hit(arteon);
        assertFalse(arteon.isAlive());
        game.tick(5);
        int feathers = 0;
        for (ItemEntity item : player.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(40)))
            if (item.getItem().is(Welvenia.BROKEN_ANGEL_FEATHER.get())) feathers += item.getItem().getCount();
        assertEquals(1, feathers);
        assertEquals(3000, totalExp() - exp, "the boss table's reward");
    }
}
