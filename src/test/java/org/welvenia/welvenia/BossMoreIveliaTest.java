package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Issue 13, job 3: Ivelia hatched from her egg, her effigies, her 50% awakening and her death. */
class BossMoreIveliaTest {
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

    private static void hit(WelveniaIveliaEntity ivelia) {
        player.setHealth(player.getMaxHealth());
        player.attack(ivelia);
        game.tick(11);
    }

    @Test
    void breakingEveryEffigyStaggersHerThenHalfHealthAwakensHerAndSheDropsHerThornsOnce() {
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100000, 4));
        long exp = totalExp();
        BlockPos floor = player.blockPosition().offset(0, -1, 3);
        player.level().setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Welvenia.IVELIA_SPAWN_EGG.get()));
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
        WelveniaIveliaEntity ivelia = player.level().getEntitiesOfClass(WelveniaIveliaEntity.class, player.getBoundingBox().inflate(20)).getFirst();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_SWORD));
        game.tick(2);
        assertEquals(0, ivelia.sceneKind(), "the intro opens on sight");
        holdEscape();
        assertTrue(ivelia.sceneKind() < 0);

        // Her cycle is talent, sanctuary, talent, adoration: the fourth cast raises the effigies.
        for (int t = 0; t < 900 && ivelia.action() != WelveniaIveliaEntity.ADORATION; t++) {
            player.setHealth(player.getMaxHealth());
            game.tick(1);
        }
        assertEquals(WelveniaIveliaEntity.ADORATION, ivelia.action());
        List<WelveniaIveliaEffigyEntity> effigies = player.level().getEntitiesOfClass(WelveniaIveliaEffigyEntity.class, ivelia.getBoundingBox().inflate(20));
        assertEquals(4, effigies.size(), "four effigies round her home");
        for (int i = 0; i < effigies.size(); i++) {
            effigies.get(i).setHealth(1F);
            player.attack(effigies.get(i));
            game.tick(1);
            assertEquals(i < 3 ? WelveniaIveliaEntity.ADORATION : WelveniaIveliaEntity.STAGGER, ivelia.action());
        }

        float max = ivelia.getMaxHealth();
        ivelia.setHealth(max * .5F + 1F);
        hit(ivelia);
        assertEquals(2, ivelia.phase(), "at half health she awakens");
        assertEquals(1, ivelia.sceneKind(), "the awakening scene");
        holdEscape();
        assertTrue(ivelia.sceneKind() < 0);

        ivelia.setHealth(1F);
        hit(ivelia);
        assertFalse(ivelia.isAlive());
        int thorns = 0;
        for (ItemEntity drop : player.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(30)))
            if (drop.getItem().is(Welvenia.ENVY_THORN.get())) thorns += drop.getItem().getCount();
        assertEquals(2, thorns);
        assertEquals(5000, totalExp() - exp, "the boss table's reward");
        holdEscape(); // ends her defeat scene, whose client playback would decline the next class's scenes
    }
}
