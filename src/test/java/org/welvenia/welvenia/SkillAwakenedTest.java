/*
 * Uses the R-key active of the awakened Grimos blade on a high-level warrior. The setup levels the
 * player and gives the same blade to both the server player and the client player, because the
 * client side checks the held item before it sends the request. pressR presses the key and ticks
 * once. The lines that tick returns are where refusals show up as action-bar text, while a success
 * shows up as MP spent and a cooldown stored under COOLDOWN.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Awakened actives: key R with an awakened weapon in hand, awakened_active_use, WelveniaAwakenedActives.activate. */
class SkillAwakenedTest {
    /**
     * The cooldown key is the awakened-active prefix followed by the weapon's item name. It stays
     * 0 until a use succeeds.
     */
    private static final String COOLDOWN = "welvenia_awakened_active_awakened_grimos_blade";
    private Launcher game;
    private ServerPlayer player;

    @BeforeEach
    void grimosBladeInHand() {
        game = Launcher.start();
        player = game.player();
        player.getPersistentData().putInt("welvenia_job", Welvenia.Job.WARRIOR.getId());
        // Two large addexp runs level the warrior before the blade is handed over.
        for (int i = 0; i < 2; i++) game.run("welvenia addexp 100000");
        game.run("welvenia refillmp");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WelveniaAwakenedWeapons.item("awakened_grimos_blade")));
        // The host syncs the held item to the client, whose poller checks it before sending.
        game.localPlayer().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WelveniaAwakenedWeapons.item("awakened_grimos_blade")));
        // One tick lets both sides settle on the held blade before any test presses R.
        game.tick(1);
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    private Mob zombieAhead() {
        game.run("welvenia spawnmob zombie");
        // One tick lets the zombie take its variant's health before the hit is measured.
        game.tick(1);
        Mob zombie = player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(20), Mob::isAlive).getFirst();
        zombie.snapTo(player.getX(), player.getY(), player.getZ() + 2.5);
        return zombie;
    }

    private List<String> pressR() {
        KeyMapping.get("key.welvenia.awakened_active").press();
        return game.run("tick 1");
    }

    @Test
    void pressingRDevoursTheMobInFront() {
        Mob zombie = zombieAhead();
        float health = zombie.getHealth();
        int mp = Welvenia.getCurrentMp(player);

        pressR();
        // A use costs 18 MP and stores a ready time 320 ticks after the current game time.
        assertEquals(mp - 18, Welvenia.getCurrentMp(player));
        assertEquals(player.level().getGameTime() + 320, player.getPersistentData().getLongOr(COOLDOWN, 0L));
        // Thirty ticks let the bite land before health is compared.
        game.tick(30);

        assertTrue(zombie.getHealth() < health, "Grimos bit the zombie");
    }

    @Test
    void refusalsGoToTheOverlay() {
        // With no mob in front the use is refused before any cost, so the cooldown key stays 0.
        assertTrue(pressR().contains("[action bar] 대상이 없습니다."));
        assertEquals(0L, player.getPersistentData().getLongOr(COOLDOWN, 0L));

        zombieAhead();
        // 10 MP is below the cost of 18. The 20-tick wait regenerates only one MP, leaving 11.
        Welvenia.setCurrentMp(player, 10);
        game.tick(20);
        assertTrue(pressR().contains("[action bar] MP가 부족합니다."));

        game.run("welvenia refillmp");
        game.tick(20);
        // After a successful use, 40 ticks is far short of the 320-tick cooldown, so the next
        // press is refused as not ready.
        pressR();
        game.tick(40);
        assertTrue(pressR().contains("[action bar] 각성 기술이 아직 준비되지 않았습니다."));
    }

    /** addexp stops at the cap 80, where the awakened blade hits and a Lv.80 skill is equipped. */
    @Test
    void addexpStopsAtEightyWhereTheBladeHitsAndALevelEightySkillIsEquipped() {
        // Another addexp run reports the maximum level, and the level is 80.
        assertTrue(game.run("welvenia addexp 100000").contains("최고 레벨에 도달했습니다."));
        assertEquals(80, Welvenia.getLevel(player));
        Mob zombie = zombieAhead();
        // A direct melee attack with the blade must lower the zombie's health below its maximum.
        player.attack(zombie);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the blade hit");
        assertTrue(game.run("welvenia equip 3 divine_blade").contains("3번 슬롯에 신의 검 스킬을 장착했습니다."));
    }
}
