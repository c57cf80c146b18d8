package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The soul gear (WelveniaSoulEquipment): multipliers, procs and cooldowns. */
class EquipmentGearSoulTest {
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
        player.getPersistentData().keySet().stream().filter(k -> k.startsWith("welvenia_soul_equipment_")).toList()
                .forEach(player.getPersistentData()::remove);
        // A mob left standing by another test would take the arrows meant for the target.
        for (LivingEntity mob : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(40), e -> e != player)) mob.discard();
        player.setYRot(-90F);
        player.setXRot(0F);
    }

    static void hold(Item item, int playerLevel) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        player.getPersistentData().putInt("welvenia_level", playerLevel);
    }

    /** A sturdy mob (a kill's experience would move the level) dx blocks ahead. */
    static <T extends LivingEntity> T spawn(EntityType<T> type, double dx) {
        T mob = type.create(level, EntitySpawnReason.COMMAND);
        mob.snapTo(player.getX() + dx, player.getY(), player.getZ());
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        mob.setHealth(1000);
        level.addFreshEntity(mob);
        return mob;
    }

    @Test
    void oathBowArrowsRefundMpOncePerCooldownFromLevel50() {
        hold(Welvenia.BELGRAS_OATH_BOW.get(), 50);
        player.getInventory().setItem(20, new ItemStack(Items.ARROW, 8));
        LivingEntity target = spawn(Welvenia.ZOMBIE_ENTITY.get(), 6);
        // Its first AI step sets the zombie variant's base health (19..30): made sturdy again after it.
        game.tick(1);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        target.setHealth(1000);
        assertEquals(2, shoot());
        assertTrue(target.getHealth() < 1000, "arrow hit");
        assertEquals(7, player.getInventory().getItem(20).getCount());
        // Within 80 ticks another oath arrow gives no MP.
        assertEquals(0, shoot());
        // Shot below Lv.50 the arrow is not an oath arrow, even once the level is back.
        game.tick(80);
        player.getPersistentData().putInt("welvenia_level", 49);
        Arrow under = new Arrow(level, player, new ItemStack(Items.ARROW), player.getMainHandItem().copy());
        level.addFreshEntity(under);
        player.getPersistentData().putInt("welvenia_level", 50);
        var source = player.damageSources().arrow(under, player);
        assertEquals(10F, WelveniaSoulEquipment.outgoing(player, target, source, false, 10F), 1e-4);
        Arrow oath = new Arrow(level, player, new ItemStack(Items.ARROW), player.getMainHandItem().copy());
        level.addFreshEntity(oath);
        assertEquals(12F, WelveniaSoulEquipment.outgoing(player, target, player.damageSources().arrow(oath, player), false, 10F), 1e-4);
    }

    /**
     * Draws the held bow fully, lets go and waits for the arrow to land; returns the MP gained in
     * flight (from 0, with the 20-tick MP regeneration just restarted).
     */
    static int shoot() {
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        game.tick(20);
        player.getPersistentData().putInt("welvenia_mp_regen_timer", 0);
        Welvenia.setCurrentMp(player, 0);
        player.releaseUsingItem();
        game.tick(3);
        return Welvenia.getCurrentMp(player);
    }

    @Test
    void meleeSoulBladesScaleOnlyUnderTheirCondition() {
        var melee = player.damageSources().playerAttack(player);
        LivingEntity zombie = spawn(Welvenia.ZOMBIE_ENTITY.get(), 1.5);
        hold(Welvenia.REED_FANG_DAGGER.get(), 18);
        zombie.setHealth(500.01F);
        assertEquals(10F, WelveniaSoulEquipment.outgoing(player, zombie, melee, false, 10F), 1e-4);
        zombie.setHealth(500F);
        assertEquals(11.5F, WelveniaSoulEquipment.outgoing(player, zombie, melee, false, 10F), 1e-4);
        hold(Welvenia.REED_FANG_DAGGER.get(), 17);
        assertEquals(10F, WelveniaSoulEquipment.outgoing(player, zombie, melee, false, 10F), 1e-4);
        // As magic damage the dagger gives nothing.
        hold(Welvenia.REED_FANG_DAGGER.get(), 18);
        assertEquals(10F, WelveniaSoulEquipment.outgoing(player, zombie, melee, true, 10F), 1e-4);

        hold(Welvenia.GILDED_SHELL_BLADE.get(), 38);
        zombie.getAttribute(Attributes.ARMOR).setBaseValue(0);
        assertEquals(10F, WelveniaSoulEquipment.outgoing(player, zombie, melee, false, 10F), 1e-4);
        zombie.getAttribute(Attributes.ARMOR).setBaseValue(2);
        assertEquals(11.5F, WelveniaSoulEquipment.outgoing(player, zombie, melee, false, 10F), 1e-4);
    }

    @Test
    void hungerBladeHealsTwoOnAHitOncePer80Ticks() {
        hold(Welvenia.GRIMOS_HUNGER_BLADE.get(), 45);
        assertEquals(2F, healedByAHit(), 1e-4);
        game.tick(20);
        assertEquals(0F, healedByAHit(), 1e-4);
        game.tick(60);
        assertEquals(2F, healedByAHit(), 1e-4);
        // Under the blade's level nothing heals.
        game.tick(80);
        hold(Welvenia.GRIMOS_HUNGER_BLADE.get(), 44);
        assertEquals(0F, healedByAHit(), 1e-4);
    }

    /** Health gained by one hit on a fresh zombie; the zombie is sent away after it. */
    private static float healedByAHit() {
        player.setHealth(10F);
        var zombie = spawn(Welvenia.ZOMBIE_ENTITY.get(), 1.5);
        player.attack(zombie);
        zombie.discard();
        return player.getHealth() - 10F;
    }
}
