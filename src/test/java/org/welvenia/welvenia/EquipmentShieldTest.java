package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Shields raised against a mob's hit, their on-block effects, the armory ward; worn armor against the hit. */
class EquipmentShieldTest {
    static Launcher game;
    static ServerPlayer player;
    static ServerLevel level;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        player = game.player();
        level = player.level();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @BeforeEach
    void reset() {
        player.stopUsingItem();
        player.removeAllEffects();
        player.setAbsorptionAmount(0F);
        player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        player.setHealth(player.getMaxHealth());
        game.tick(40);
    }

    /** Raises the shield (right-click held) at the given level, facing +X, and waits out the block delay. */
    static InteractionResult raise(Item shield, int playerLevel) {
        player.getPersistentData().putInt("welvenia_level", playerLevel);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(shield));
        player.setYRot(-90F);
        player.setYHeadRot(-90F);
        InteractionResult result = player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        game.tick(4);
        return result;
    }

    /** A zombie standing 1.5 blocks away (dx) hits the player. */
    static Mob hitBy(double dx) {
        Mob zombie = Welvenia.ZOMBIE_ENTITY.get().create(level, EntitySpawnReason.COMMAND);
        zombie.snapTo(player.getX() + dx, player.getY(), player.getZ());
        zombie.setNoAi(true); // it hits only when told to
        level.addFreshEntity(zombie);
        zombie.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(10.0);
        zombie.doHurtTarget(level, player);
        return zombie;
    }

    static float lostTo(double dx) {
        float before = player.getHealth();
        hitBy(dx);
        return before - player.getHealth();
    }

    @Test
    void grukShieldBlocksInFrontAndSlowsTheAttackerOncePerCooldown() {
        assertEquals(InteractionResult.CONSUME, raise(Welvenia.GRUK_ROUND_SHIELD.get(), 10));
        // 10 damage in front: 2 + 72% is stopped; the attacker gets Slowness II.
        float before = player.getHealth();
        Mob front = hitBy(1.5);
        assertEquals(0.8F, before - player.getHealth(), 1e-4);
        assertEquals(1, front.getEffect(MobEffects.SLOWNESS).getAmplifier());
        // Within the 100-tick cooldown a second block slows nobody; a hit from behind is not blocked.
        game.tick(20);
        before = player.getHealth();
        Mob second = hitBy(1.5);
        assertEquals(0.8F, before - player.getHealth(), 1e-4);
        assertFalse(second.hasEffect(MobEffects.SLOWNESS));
        game.tick(20);
        player.setHealth(player.getMaxHealth());
        assertEquals(10F, lostTo(-1.5), 1e-4);
    }

    @Test
    void shieldAboveLevelIsNotRaised() {
        game.printNewMessages();
        assertEquals(InteractionResult.FAIL, raise(Welvenia.GRUK_ROUND_SHIELD.get(), 9));
        assertFalse(player.isBlocking());
        assertTrue(game.printNewMessages().stream().anyMatch(l -> l.startsWith("[action bar] ") && l.contains("Lv.10")));
        assertEquals(10F, lostTo(1.5), 1e-4);
    }

    @Test
    void arsenalShieldsWeakenTheAttackerOrShieldTheBlockerSharingOneCooldown() {
        player.getPersistentData().remove("welvenia_arsenal_shield");
        raise(WelveniaArsenal.item("rift_bulwark_shield"), 30);
        float before = player.getHealth();
        Mob attacker = hitBy(1.5);
        // Below Lv.60: 3 + 82% of 10 is more than the hit, so nothing gets through; Weakness on the attacker.
        assertEquals(before, player.getHealth());
        assertTrue(attacker.hasEffect(MobEffects.WEAKNESS));
        assertFalse(player.hasEffect(MobEffects.ABSORPTION));

        // The Lv.60 shield gives Absorption instead, but not while the shared shield cooldown runs.
        player.stopUsingItem();
        raise(WelveniaArsenal.item("eclipse_aegis_shield"), 60);
        game.tick(20);
        hitBy(1.5);
        assertFalse(player.hasEffect(MobEffects.ABSORPTION));
        game.tick(160);
        Mob third = hitBy(1.5);
        assertTrue(player.hasEffect(MobEffects.ABSORPTION));
        assertFalse(third.hasEffect(MobEffects.WEAKNESS));
    }

    @Test
    void armoryWardTakesFivePercentOffHostileHitsWhileBlockingFromLevel28() {
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(WelveniaArmorContent.item("armory_ward_chestplate")));
        raise(Welvenia.GRUK_ROUND_SHIELD.get(), 28);
        // 10 -> 9.5, then the shield stops 2 + 72% of 9.5; the chestplate's 5 armor takes 18.8% of the 0.66 left.
        assertEquals(0.536F, lostTo(1.5), 1e-3);
        game.tick(20);
        player.getPersistentData().putInt("welvenia_level", 27);
        assertEquals(0.652F, lostTo(1.5), 1e-3);
        // Without the shield raised the ward does nothing; the armor takes its least, a fifth of its 5 points at 4% each.
        player.getPersistentData().putInt("welvenia_level", 28);
        player.stopUsingItem();
        game.tick(20);
        player.setHealth(player.getMaxHealth());
        assertEquals(9.6F, lostTo(1.5), 1e-4);
    }

    @Test
    void wornArmorLowersAMobsHitButNotMagic() {
        player.getPersistentData().putInt("welvenia_level", 34);
        assertEquals(10F, lostTo(1.5), 1e-4);
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(WelveniaArmorContent.item("ironbound_chestplate")));
        game.tick(20);
        player.setHealth(player.getMaxHealth());
        // 4 armor against 10: the least part counts, a fifth of the points at 4% each.
        assertEquals(9.68F, lostTo(1.5), 1e-4);
        game.tick(20);
        float before = player.getHealth();
        player.hurtServer(level, level.damageSources().magic(), 4F);
        assertEquals(4F, before - player.getHealth(), 1e-4);
    }
}
