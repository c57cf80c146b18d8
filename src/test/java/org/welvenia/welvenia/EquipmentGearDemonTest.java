/*
 * Runs one game per class with a level-50 player and an empty main hand, spawns a demon boss three
 * blocks along +x, and fights it through hit() and slay(). hit() sets the attack damage base to a
 * multiple of the boss's maximum health, while slay() alternates hits with ticks and waits one
 * tick at a time while a blocking story scene plays. sigils() then sums the dropped stacks of a
 * given sigil near the player. After each test 200 ticks pass, so the next boss's intro is not
 * held back by the previous defeat scene.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The demon bosses drop two sigils of their set when the player kills them. */
class EquipmentGearDemonTest {
    static Launcher game;
    static ServerPlayer player;
    static ServerLevel level;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        player = game.player();
        level = player.level();
        player.getPersistentData().putInt("welvenia_level", 50);
        // With nothing held, no item modifiers add to the attack damage, so hit() deals damage
        // from the base value alone.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /** The defeat scene holds the player as its viewer until it ends; another boss's intro waits for that. */
    @AfterEach
    void endDefeatScenes() {
        game.tick(200);
    }

    static <T extends WelveniaDemonBossEntity> T spawn(EntityType<T> type) {
        T boss = type.create(level, EntitySpawnReason.COMMAND);
        // The same height three blocks along +x puts the boss in reach, and its drops fall inside
        // the 8-block search of sigils().
        boss.snapTo(player.getX() + 3, player.getY(), player.getZ());
        level.addFreshEntity(boss);
        return boss;
    }

    /** A hit of the given share of the boss's maximum health. */
    static void hit(WelveniaDemonBossEntity boss, float share) {
        // With share 100F the base becomes 100 times maximum health: a boss with 500 health takes
        // a 50000 hit.
        player.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(boss.getMaxHealth() * share);
        player.attack(boss);
    }

    /** Strong hits, 11 ticks apart, waiting out the phase scenes (the boss is immune while one plays). */
    static void slay(WelveniaDemonBossEntity boss) {
        // The 200-round cap bounds the loop, and waiting rounds count toward it too.
        for (int round = 0; round < 200 && !boss.isDeadOrDying(); round++) {
            // Refills the player every round, so the boss's attacks do not end the fight early.
            player.setHealth(player.getMaxHealth());
            if (WelveniaDemonBossStory.blocking(boss.getStoryScene())) game.tick(1);
            else {
                hit(boss, 100F);
                // Waiting 11 ticks outlasts the 10-tick window in which a freshly hurt entity
                // ignores a hit of equal size; once the boss is dead, no ticks are spent.
                if (!boss.isDeadOrDying()) game.tick(11);
            }
        }
    }

    /**
     * Sums stack counts rather than entities, so one stack of 2 and two stacks of 1 both give 2.
     */
    static int sigils(String id) {
        return level.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(8),
                e -> e.getItem().is(WelveniaArmorContent.item(id))).stream().mapToInt(e -> e.getItem().getCount()).sum();
    }

    @Test
    void grimosIntroSkippedByVoteThenKilledDropsTwoSigils() {
        WelveniaDemonBossEntity grimos = spawn(Welvenia.GRIMOS_ENTITY.get());
        // Health is taken before any hit, so the intro check can compare against it.
        float full = grimos.getHealth();
        // The first hit starts the intro and is cancelled; while it plays the boss takes nothing.
        hit(grimos, 100F);
        assertEquals(WelveniaDemonBossStory.INTRO, grimos.getStoryScene());
        assertEquals(full, grimos.getHealth());
        // The skip names the boss by id, UUID and story serial; the assertion below shows it takes
        // effect before the next line runs.
        ClientPacketDistributor.sendToServer(new WelveniaDemonBossStoryNetwork.Skip(grimos.getId(), grimos.getUUID(), grimos.getStorySerial()));
        assertEquals(WelveniaDemonBossStory.NONE, grimos.getStoryScene());
        slay(grimos);
        assertTrue(grimos.isDeadOrDying());
        assertEquals(2, sigils("grimos_maw_sigil"));
    }

    @Test
    void belgrasIntroWaitedOutThenKilledDropsTwoSigilsButNotWhenNoPlayerHitIt() {
        WelveniaDemonBossEntity belgras = spawn(Welvenia.BELGRAS_ENTITY.get());
        hit(belgras, 100F);
        // The second hit, 90 ticks in, must still fall inside the intro, because the boss stays
        // alive.
        game.tick(90);
        hit(belgras, 100F);
        assertTrue(belgras.isAlive());
        // 180 ticks in total have waited the intro out, so the scene is back to NONE.
        game.tick(90);
        assertEquals(WelveniaDemonBossStory.NONE, belgras.getStoryScene());
        slay(belgras);
        assertTrue(belgras.isDeadOrDying());
        assertEquals(2, sigils("belgras_vault_sigil"));

        WelveniaDemonBossEntity lone = spawn(Welvenia.BELGRAS_ENTITY.get());
        // The kill has no player damage behind it; the count stays at 2 only if this boss drops
        // none, since the earlier sigils still lie nearby.
        lone.hurtServer(level, level.damageSources().genericKill(), Float.MAX_VALUE);
        assertTrue(lone.isDeadOrDying());
        assertEquals(2, sigils("belgras_vault_sigil"));
    }
}
