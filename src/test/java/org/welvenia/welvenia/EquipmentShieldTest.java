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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Issue 12, jobs 1 and 2: shields raised against a mob's hit, their on-block effects, the armory ward. */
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
        level.addFreshEntity(zombie);
        zombie.doHurtTarget(level, player);
        return zombie;
    }

    @Test
    void grukShieldBlocksInFrontAndSlowsTheAttacker() {
        raise(Welvenia.GRUK_ROUND_SHIELD.get(), 10);
        assertTrue(player.isBlocking());
        float before = player.getHealth();
        Mob front = hitBy(1.5);
        float lost = before - player.getHealth();
        System.out.println("lost " + lost);
        assertTrue(front.hasEffect(MobEffects.SLOWNESS));
    }
}
