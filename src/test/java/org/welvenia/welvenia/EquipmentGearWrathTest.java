package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The wrath greatsword's held-use shockwave along the ground. */
class EquipmentGearWrathTest {
    static Launcher game;
    static ServerPlayer player;
    static ServerLevel level;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        player = game.player();
        level = player.level();
        player.snapTo(0.5, 64, 0.5); // above the flat overworld's grass: the test lays and clears its own ground
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    static LivingEntity zombieAt(double dx) {
        LivingEntity zombie = Welvenia.ZOMBIE_ENTITY.get().create(level, EntitySpawnReason.COMMAND);
        zombie.snapTo(player.getX() + dx, player.getY(), player.getZ());
        level.addFreshEntity(zombie);
        return zombie;
    }

    /** Eight counted swings (on sturdy zombies: a kill's experience would reset the level) , 16 ticks apart, fill the rage. */
    static void rage() {
        for (int hit = 0; hit < 8; hit++) {
            LivingEntity zombie = zombieAt(1.5);
            zombie.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(1000);
            zombie.setHealth(1000);
            player.attack(zombie);
            zombie.discard();
            game.tick(16);
        }
    }

    /** Right-click held for the given ticks, then let go. */
    static InteractionResult charge(int ticks) {
        InteractionResult result = player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        game.tick(ticks);
        player.releaseUsingItem();
        return result;
    }

    static void ground(boolean stone) {
        BlockPos under = player.blockPosition().below();
        for (int dx = -1; dx <= 14; dx++)
            level.setBlockAndUpdate(under.offset(dx, 0, 0), stone || dx <= 0 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
    }

    @Test
    void shockwaveRunsAlongTheGroundHurtsFoesAheadAndSpendsTheRage() {
        player.getPersistentData().putInt("welvenia_level", 80);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WelveniaWrathRelic.GREATSWORD.get()));
        player.setYRot(-90F);
        player.setOnGround(true);
        rage();
        assertTrue(WelveniaWrathRelic.rageTicks(player) > 0);

        // No ground ahead: the release does nothing and the rage stays.
        ground(false);
        LivingEntity ahead = zombieAt(6.5);
        game.tick(1); // its first AI step sets its variant's max health
        float full = ahead.getHealth();
        assertEquals(InteractionResult.CONSUME, charge(20));
        game.tick(14);
        assertEquals(full, ahead.getHealth());
        assertEquals(8, WelveniaWrathRelic.charges(player));

        // Ground laid: a release after the 18-tick wind-up sends the wave; a shorter hold does not.
        ground(true);
        charge(10);
        game.tick(14);
        assertEquals(full, ahead.getHealth());
        charge(20);
        game.tick(14);
        assertTrue(ahead.getHealth() < full, "wave hit " + ahead.getHealth());
        assertEquals(0, WelveniaWrathRelic.charges(player));
        assertEquals(0, WelveniaWrathRelic.rageTicks(player));
        // With the rage spent it cannot be charged again.
        assertEquals(InteractionResult.FAIL, player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND));
        ground(false);
    }
}
