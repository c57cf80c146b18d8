package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.DeltaTracker;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The wrath relics (WelveniaWrathRelic) beyond the first rage and wave: the
 * gauge's counting rules, the awakened greatsword's longer rage, bonus and reach, and the cut
 * the client draws (WelveniaWrathRelicEffects). Targets are sturdy: a swing
 * never kills them.
 */
class EquipmentRelicTest {
    static Launcher game;
    static ServerPlayer player;
    static ServerLevel level;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        player = game.player();
        level = player.level();
        player.getPersistentData().putInt("welvenia_level", 80);
        player.setYRot(-90F);
        player.setXRot(0F);
        player.setOnGround(true);
        BlockPos under = player.blockPosition().below();
        for (int dx = -1; dx <= 18; dx++) level.setBlockAndUpdate(under.offset(dx, 0, 0), Blocks.STONE.defaultBlockState());
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @BeforeEach
    void apart() {
        // Counted hits must be 16 ticks apart, even across tests and stacks.
        player.stopUsingItem();
        game.tick(16);
    }

    static LivingEntity zombieAt(double dx) {
        LivingEntity zombie = Welvenia.ZOMBIE_ENTITY.get().create(level, EntitySpawnReason.COMMAND);
        zombie.snapTo(player.getX() + dx, player.getY(), player.getZ());
        level.addFreshEntity(zombie);
        zombie.getAttribute(Attributes.MAX_HEALTH).addTransientModifier(new AttributeModifier(Identifier.parse("test:sturdy"),
                1000, AttributeModifier.Operation.ADD_VALUE));
        zombie.setHealth(1000);
        return zombie;
    }

    /** One swing at a fresh zombie in reach; returns the gauge after it. */
    static int swing() {
        LivingEntity zombie = zombieAt(1.5);
        player.attack(zombie);
        zombie.discard();
        return WelveniaWrathRelic.charges(player);
    }

    static void hold(Item relic) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(relic));
    }

    /** Eight counted swings, 16 ticks apart; the last one starts the rage. */
    static void rage() {
        for (int hit = 0; hit < 8; hit++) {
            if (hit > 0) game.tick(16);
            swing();
        }
    }

    @Test
    void gaugeCountsSpacedSwingsRestartsAfterAPauseAndEmptiesWhenRageEnds() {
        hold(WelveniaWrathRelic.GREATSWORD.get());
        assertEquals(1, swing());
        assertEquals(1, swing(), "a swing within 16 ticks does not count");
        game.tick(16);
        assertEquals(2, swing());
        // More than 160 ticks without a counted hit: the gauge is emptied.
        game.tick(161);
        assertEquals(0, WelveniaWrathRelic.charges(player));
        // Another stack in hand starts over too.
        swing();
        hold(WelveniaWrathRelic.GREATSWORD.get());
        assertEquals(0, WelveniaWrathRelic.charges(player));

        // The 16-tick spacing outlives the swap.
        game.tick(16);
        rage();
        assertEquals(200, WelveniaWrathRelic.rageTicks(player));
        // No charging during the rage; when it runs out the gauge is empty.
        game.tick(16);
        assertEquals(8, swing());
        game.tick(184);
        assertEquals(0, WelveniaWrathRelic.rageTicks(player));
        assertEquals(0, WelveniaWrathRelic.charges(player));
    }

    @Test
    void awakenedGreatswordRagesLongerHitsHarderAndItsWaveReachesSixteenBlocks() {
        var melee = player.damageSources().playerAttack(player);
        hold(WelveniaWrathRelic.AWAKENED.get());
        rage();
        assertEquals(240, WelveniaWrathRelic.rageTicks(player));
        assertEquals(12F, WelveniaWrathRelic.outgoing(player, melee, false, 10F), 1e-4);

        // The wave runs 16 blocks (the plain greatsword's 12 fall short of this zombie).
        LivingEntity far = zombieAt(14.5);
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        game.tick(20);
        player.releaseUsingItem();
        game.tick(20);
        assertTrue(far.getHealth() < 1000F, "wave reached 14.5 blocks");
        far.discard();
        // The client draws the cut (nothing else is in view) until the path's length + 15 ticks.
        assertTrue(game.minecraft().gameRenderer.renderFrame(DeltaTracker.ONE).vertexCount() > 0, "cut drawn");
        game.tick(12);
        assertEquals(0, game.minecraft().gameRenderer.renderFrame(DeltaTracker.ONE).vertexCount());
    }
}
