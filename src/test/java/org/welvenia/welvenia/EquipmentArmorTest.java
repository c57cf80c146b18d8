/*
 * Checks level-gated armor, set bonuses, boss seal drops and the boots' cobweb easing, all on one
 * game and player shared by every test (BeforeAll). Because of this, each test clears armor and
 * sets the welvenia_level persistent int itself, and does not rely on test order. spawn puts an
 * AI-less mob 1.5 blocks east of the player, and strideIn measures a single one-block step with or
 * without a cobweb at the player's feet.
 */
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Level-gated armor, set bonuses and sigil drops. */
class EquipmentArmorTest {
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

    static ItemStack piece(String id) {
        return new ItemStack(WelveniaArmorContent.item(id));
    }

    static <T extends LivingEntity> T spawn(EntityType<T> type) {
        T mob = type.create(level, EntitySpawnReason.COMMAND);
        // 1.5 blocks east keeps the mob within melee reach for player.attack.
        mob.snapTo(player.getX() + 1.5, player.getY(), player.getZ());
        ((Mob) mob).setNoAi(true); // a foe to hit, not one that hits back
        level.addFreshEntity(mob);
        return mob;
    }

    static void clearArmor() {
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
            player.setItemSlot(slot, ItemStack.EMPTY);
    }

    @Test
    void pieceAboveLevelIsRefusedThenWornAndTakenOffWhenLevelDrops() {
        clearArmor();
        // Level 1 is below the chestplate's requirement of 10.
        player.getPersistentData().putInt("welvenia_level", 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, piece("trailguard_chestplate"));
        InteractionResult refused = player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertEquals(InteractionResult.FAIL, refused);
        assertTrue(player.getItemBySlot(EquipmentSlot.CHEST).isEmpty());
        // The refusal reaches the action bar, and the message ends with the required level.
        assertTrue(game.printNewMessages().stream().anyMatch(l -> l.startsWith("[action bar] ") && l.endsWith("Lv.10부터 착용할 수 있습니다.")));

        player.getPersistentData().putInt("welvenia_level", 10);
        // The same use succeeds once the level reaches the requirement.
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertTrue(player.getItemBySlot(EquipmentSlot.CHEST).is(WelveniaArmorContent.item("trailguard_chestplate")));

        // Worn pieces above the level come off on the next tick and go back to the inventory;
        // vanilla-free slots and pieces within the level stay.
        player.setItemSlot(EquipmentSlot.HEAD, piece("ironbound_helmet"));
        // Pieces above the level are only checked on a tick, so one tick must pass.
        game.tick(1);
        assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
        assertTrue(player.getInventory().contains(piece("ironbound_helmet")));
        assertFalse(player.getItemBySlot(EquipmentSlot.CHEST).isEmpty());
        assertTrue(game.printNewMessages().stream().anyMatch(l -> l.endsWith("Lv.20부터 착용할 수 있습니다.")));
    }

    @Test
    void letheiaTwoPiecesRestoreMpAndFourPiecesSlowNearbyFoes() {
        clearArmor();
        player.getPersistentData().putInt("welvenia_level", 26);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setItemSlot(EquipmentSlot.HEAD, piece("letheia_chain_helmet"));
        player.setItemSlot(EquipmentSlot.CHEST, piece("letheia_chain_chestplate"));
        // Starting MP at 10 makes the two-piece restore of 4 visible as 14.
        Welvenia.setCurrentMp(player, 10);
        LivingEntity first = spawn(Welvenia.ZOMBIE_ENTITY.get());
        player.attack(first);
        assertEquals(14, Welvenia.getCurrentMp(player));
        // Two pieces restore MP but do not slow foes.
        assertFalse(first.hasEffect(MobEffects.SLOWNESS));

        // The MP proc waits 120 ticks; the full set adds the slumber on foes around the target.
        player.setItemSlot(EquipmentSlot.LEGS, piece("letheia_chain_leggings"));
        player.setItemSlot(EquipmentSlot.FEET, piece("letheia_chain_boots"));
        LivingEntity second = spawn(Welvenia.ZOMBIE_ENTITY.get());
        player.attack(second);
        // MP stays at 14 because the restore is still on cooldown. first is slowed too because it
        // stands at the same spot beside the target.
        assertEquals(14, Welvenia.getCurrentMp(player));
        assertTrue(second.hasEffect(MobEffects.SLOWNESS) && first.hasEffect(MobEffects.SLOWNESS));
        game.tick(120);
        Welvenia.setCurrentMp(player, 10);
        player.attack(spawn(Welvenia.ZOMBIE_ENTITY.get()));
        assertEquals(14, Welvenia.getCurrentMp(player));

        // Below the set's level no piece counts.
        player.getPersistentData().putInt("welvenia_level", 25);
        game.tick(120);
        Welvenia.setCurrentMp(player, 10);
        player.attack(spawn(Welvenia.ZOMBIE_ENTITY.get()));
        // At level 25 the two pieces no longer count and MP stays at 10.
        assertEquals(10, Welvenia.getCurrentMp(player));
        clearArmor();
    }

    static void slay(LivingEntity boss, net.minecraft.world.damagesource.DamageSource source) {
        // Health 1 and 1000 damage kill the boss in one hit, whatever its armor.
        boss.setHealth(1F);
        boss.hurtServer(level, source, 1000F);
    }

    @Test
    void bulgaKilledByThePlayerDropsItsSeal() {
        LivingEntity bulga = spawn(Welvenia.BULGA_ENTITY.get());
        slay(bulga, player.damageSources().playerAttack(player));
        assertTrue(bulga.isDeadOrDying());
        var drops = level.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(8), e -> true);
        assertTrue(drops.stream().anyMatch(e -> e.getItem().is(WelveniaArmorContent.item("bulga_iron_seal"))));
        // A boss killed without a player's hit drops no sigil.
        drops.forEach(e -> e.discard());
        LivingEntity lone = spawn(Welvenia.BULGA_ENTITY.get());
        slay(lone, level.damageSources().generic());
        assertTrue(lone.isDeadOrDying());
        assertFalse(level.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(8), e -> e.getItem().is(WelveniaArmorContent.item("bulga_iron_seal"))).stream().findAny().isPresent());
    }

    static double strideIn(boolean web) {
        var feet = player.blockPosition();
        // Sets a cobweb or air at the player's feet, then ticks once so the player is affected by
        // the block before the move.
        level.setBlockAndUpdate(feet, web ? net.minecraft.world.level.block.Blocks.COBWEB.defaultBlockState()
                : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        game.tick(1);
        double x = player.getX();
        // A one-block move along +X; the distance actually covered shows how much the web slows
        // it.
        player.move(net.minecraft.world.entity.MoverType.SELF, new net.minecraft.world.phys.Vec3(1, 0, 0));
        double moved = player.getX() - x;
        // Restores the start position and clears the block, so each call measures from the same
        // spot.
        player.setPos(x, player.getY(), player.getZ());
        level.setBlockAndUpdate(feet, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        return moved;
    }

    @Test
    void boneweaverBootsEaseTheCobwebFromLevel5() {
        clearArmor();
        player.setItemSlot(EquipmentSlot.FEET, piece("boneweaver_boots"));
        player.getPersistentData().putInt("welvenia_level", 5);
        // At level 5 the boots let a cobweb step cover 0.65 of a block; in air the step covers the
        // whole block.
        assertEquals(0.65, strideIn(true), 1e-9);
        assertEquals(1.0, strideIn(false), 1e-9);
        // Below the boots' level they come off on the tick and the web is not eased.
        player.getPersistentData().putInt("welvenia_level", 4);
        // At level 4 the eased 0.65 must no longer appear.
        assertTrue(Math.abs(strideIn(true) - 0.65) > 1e-3);
        clearArmor();
    }
}
