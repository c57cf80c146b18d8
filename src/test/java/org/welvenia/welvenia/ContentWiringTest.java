package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Boss content joined to the running program (creative tab, damage routing). */
class ContentWiringTest {
    private static Launcher game;

    @BeforeAll
    static void start() {
        game = Launcher.start();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /** The mod's tab, as BuildCreativeModeTabContentsEvent left it, lists the five boss eggs, after the gear. */
    @Test
    void theCreativeTabListsTheBossEggsAfterTheGear() {
        List<Item> tab = game.mods().creativeTabContents()
                .get(ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.fromNamespaceAndPath("welvenia", "welvenia")))
                .stream().map(ItemStack::getItem).toList();
        List<Item> eggs = List.of(WelveniaEremiaContent.EGG.get(), WelveniaNerakhContent.EGG.get(), WelveniaPrideContent.EGG.get(),
                WelveniaAstralContent.EGG.get(), WelveniaWrathContent.EGG.get());
        assertTrue(tab.containsAll(eggs), tab.toString());
        int firstEgg = tab.indexOf(tab.stream().filter(i -> i instanceof SpawnEggItem).findFirst().orElseThrow());
        assertTrue(tab.subList(firstEgg, tab.size()).stream().allMatch(i -> i instanceof SpawnEggItem), "eggs list last");
        assertTrue(tab.indexOf(WelveniaWrathRelic.GREATSWORD.get()) < firstEgg);
    }

    /**
     * After its intro, a 2000-point hit on a phase-one Wrath Warlord is read on the 6800 scale and
     * cut at the 55 % floor: unrouted it would kill the 600 real health left. His 12 armor then
     * takes its least part, 9.6 %, off the cut blow of 36.8.
     */
    @Test
    void aHeavyHitIsCutAtThePhaseOneWarlordsFloor() {
        assertEquals(1, game.command("welvenia spawnboss wrath_warlord"));
        WelveniaWrathEntity boss = game.player().level().getEntitiesOfClass(WelveniaWrathEntity.class,
                new AABB(game.player().blockPosition()).inflate(30), e -> true).getFirst();
        game.player().getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(2000);
        game.player().attack(boss);
        assertTrue(WelveniaWrathStory.blocking(boss.getStoryScene()), "the first hit starts the intro");
        for (int i = 0; i < 400 && WelveniaWrathStory.blocking(boss.getStoryScene()); i++) game.tick(1);
        assertEquals(boss.getMaxHealth(), boss.getHealth());

        boss.setHealth(600);
        boss.invulnerableTime = 0;
        game.player().attack(boss);
        assertTrue(boss.isAlive());
        assertEquals(1, boss.phase());
        assertEquals(600F - (600F - boss.getMaxHealth() * 0.55F) * 0.904F, boss.getHealth(), 1e-3);
        boss.discard();
    }
}
