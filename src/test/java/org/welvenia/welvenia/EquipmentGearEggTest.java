/*
 * Checks that the practice spawn eggs spawn their mob only when used on a block's top face; any
 * other face fails, shows an action-bar message and keeps the egg. use() lays a stone block under
 * the spot dx blocks along +x, gives the player two eggs and clicks that block's given face. at()
 * then looks for entities of one type around the player-height block at the same dx. Messages are
 * drained with printNewMessages before each check, so only new lines are matched.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The observatory and Dawn spawn eggs, used on a block's top face only. */
class EquipmentGearEggTest {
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

    /** Clicks the held egg (2 of them) on the given face of a stone block dx blocks away. */
    static InteractionResult use(Item egg, int dx, Direction face) {
        // The floor lies one block below the player's feet, so a mob spawned on its top face
        // stands at player height, where at() searches.
        BlockPos floor = player.blockPosition().offset(dx, -1, 0);
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        // With two eggs in hand, a spent egg shows as a count of 1 and a refusal leaves 2.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(egg, 2));
        // The click hits the centre of the stone block on the face the caller picks; false marks
        // it as outside the block.
        return player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), face, floor, false));
    }

    static List<Entity> at(int dx, net.minecraft.world.entity.EntityType<?> type) {
        BlockPos spot = player.blockPosition().offset(dx, 0, 0);
        // A one-block box inflated by 0.5 spans a 2×2×2 cube around the spot; the type is compared
        // by identity.
        return level.getEntitiesOfClass(Entity.class, new AABB(spot).inflate(0.5), e -> e.getType() == type);
    }

    @Test
    void observatoryEggsSpawnTheirPracticeMobOnTopAndRefuseASideFace() {
        // Drains older output, so the contains check below sees only this use's lines.
        game.printNewMessages();
        assertEquals(InteractionResult.FAIL, use(WelveniaObservatoryContent.STAR_DEER_EGG.get(), 4, Direction.NORTH));
        assertTrue(at(4, WelveniaObservatoryContent.STAR_DEER.get()).isEmpty());
        // The refused use keeps both eggs.
        assertEquals(2, player.getMainHandItem().getCount());
        assertTrue(game.printNewMessages().contains("[action bar] 연습전을 시작할 빈 공간이 부족합니다."));

        use(WelveniaObservatoryContent.STAR_DEER_EGG.get(), 4, Direction.UP);
        assertEquals(1, at(4, WelveniaObservatoryContent.STAR_DEER.get()).size());
        // One egg is spent for the one deer spawned.
        assertEquals(1, player.getMainHandItem().getCount());
        // Using -6 tests a second egg on the other side of the player.
        use(WelveniaObservatoryContent.ORBEL_EGG.get(), -6, Direction.UP);
        assertEquals(1, at(-6, WelveniaObservatoryContent.ORBEL.get()).size());
    }

    @Test
    void dawnEggSpawnsTheVanguardForADuelOnTopAndRefusesASideFace() {
        game.printNewMessages();
        // An east face at the player's own column is refused with the same message as the north
        // face above.
        assertEquals(InteractionResult.FAIL, use(WelveniaDawnContent.EGG.get(), 0, Direction.EAST));
        assertTrue(game.printNewMessages().contains("[action bar] 연습전을 시작할 빈 공간이 부족합니다."));
        // On the player's own spot the vanguard would overlap the user: refused too.
        assertEquals(InteractionResult.FAIL, use(WelveniaDawnContent.EGG.get(), 0, Direction.UP));
        // Neither refused use left a vanguard at the spot.
        assertTrue(at(0, WelveniaDawnContent.VANGUARD.get()).isEmpty());

        // Eight blocks out, the top face leaves room, and one egg is spent.
        use(WelveniaDawnContent.EGG.get(), 8, Direction.UP);
        assertEquals(1, at(8, WelveniaDawnContent.VANGUARD.get()).size());
        assertEquals(1, player.getMainHandItem().getCount());
    }
}
