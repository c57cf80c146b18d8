/*
 * Runs the intro scene of four boss families with one shared launcher and two players, the second
 * placed a block from the first. Each Family bundles how its boss is started (spawn egg, command,
 * or command plus a strike) and lambdas that cast to the boss class to ask whether a player is a
 * viewer, read the scene serial and cast a skip vote, since the classes share no type. The single
 * test walks the families in list order and discards each boss before the next, so only the
 * players and the world carry over between them.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The intro networks of Ivelia, Vaelith, Eoran and Pride. Their own rule: the
 * boss is shielded along with its viewers, the scene ends once every viewer voted for its serial,
 * and Eoran alone stops shielding a viewer who has voted.
 */
class BossScenesIntroTest {
    private static Launcher game;
    private static ServerPlayer player, two;

    /**
     * voterShielded says whether a viewer who already voted still takes no damage; eoran's entry
     * is the only one set to false.
     */
    private record Family(String name, Supplier<LivingEntity> start, BiPredicate<LivingEntity, ServerPlayer> viewer,
                          ToIntFunction<LivingEntity> serial, Vote vote, boolean voterShielded) {
    }

    /**
     * A three-argument callback for a vote, since no standard functional interface takes a boss, a
     * player and an int serial.
     */
    private interface Vote {
        void cast(LivingEntity boss, ServerPlayer player, int serial);
    }

    /**
     * Every lambda casts to its own boss class; a start that returns another class would throw
     * ClassCastException inside the test.
     */
    private static final List<Family> FAMILIES = List.of(
            new Family("ivelia", () -> egg(Welvenia.IVELIA_SPAWN_EGG.get(), WelveniaIveliaEntity.class),
                    (b, p) -> ((WelveniaIveliaEntity) b).introViewer(p), b -> ((WelveniaIveliaEntity) b).introSerial(),
                    (b, p, s) -> ((WelveniaIveliaEntity) b).skipIntro(p, s), true),
            new Family("vaelith", () -> egg(Welvenia.VAELITH_SPAWN_EGG.get(), WelveniaVaelithEntity.class),
                    (b, p) -> ((WelveniaVaelithEntity) b).introViewer(p), b -> ((WelveniaVaelithEntity) b).introSerial(),
                    (b, p, s) -> ((WelveniaVaelithEntity) b).skipIntro(p, s), true),
            new Family("eoran", () -> command("welvenia spawnboss eoran", WelveniaClockEntity.class),
                    (b, p) -> ((WelveniaClockEntity) b).introViewer(p), b -> ((WelveniaClockEntity) b).introSerial(),
                    (b, p, s) -> ((WelveniaClockEntity) b).skipIntro(p, s), false),
            new Family("pride", BossScenesIntroTest::pride,
                    (b, p) -> ((WelveniaPrideEntity) b).sceneViewer(p), b -> ((WelveniaPrideEntity) b).sceneSerial(),
                    (b, p, s) -> ((WelveniaPrideEntity) b).skipScene(p, s), true));

    @BeforeAll
    static void twoPlayers() {
        game = Launcher.start();
        player = game.player();
        // nameUUIDFromBytes derives the same UUID from the same name on every run, so the second
        // player's identity is stable.
        two = new ServerPlayer(game.server(), player.level(),
                UUID.nameUUIDFromBytes("OfflinePlayer:Two".getBytes(StandardCharsets.UTF_8)), "Two");
        // Placed one block over before joining, so both players stand where each boss appears.
        two.snapTo(player.getX() + 1, player.getY(), player.getZ());
        game.server().getPlayerList().placeNewPlayer(two);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /**
     * Takes the first entity of the class within 40 blocks of the first player; getFirst throws if
     * the list is empty.
     */
    private static <T extends LivingEntity> T only(Class<T> type) {
        return player.level().getEntitiesOfClass(type, player.getBoundingBox().inflate(40)).getFirst();
    }

    /** The spawn egg used on a stone floor 8 blocks ahead. */
    private static LivingEntity egg(Item egg, Class<? extends LivingEntity> type) {
        // The block one below the player and 8 along z is set to stone so the egg has a solid top
        // face to be used on.
        BlockPos floor = player.blockPosition().offset(0, -1, 8);
        player.level().setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(egg));
        // Using the egg on that block's top face makes the server spawn the boss; the hand is
        // emptied afterwards so later attacks are bare-handed.
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Three ticks let the spawned boss enter the level before it is looked up.
        game.tick(3);
        return only(type);
    }

    private static LivingEntity command(String command, Class<? extends LivingEntity> type) {
        // A result of 1 from the spawn command is required before the boss is looked up.
        assertEquals(1, game.command(command), command);
        game.tick(3);
        return only(type);
    }

    /** The idol wakes into its introduction when a player strikes it. */
    private static LivingEntity pride() {
        LivingEntity pride = command("welvenia spawnboss pride_idol", WelveniaPrideEntity.class);
        player.attack(pride);
        game.tick(3);
        return pride;
    }

    /**
     * Hurts the target by 5 as a mob attack from the boss and reports the health lost, then heals
     * fully so every check starts from max health; 0 means the hit was blocked.
     */
    private static float struck(ServerPlayer target, LivingEntity boss) {
        float before = target.getHealth();
        target.hurtServer(target.level(), target.damageSources().mobAttack(boss), 5);
        float taken = before - target.getHealth();
        target.setHealth(target.getMaxHealth());
        return taken;
    }

    /**
     * Hits the boss by 5 as the first player's attack; true only when its health fell.
     */
    private static boolean bossStruck(LivingEntity boss) {
        float before = boss.getHealth();
        boss.hurtServer((net.minecraft.server.level.ServerLevel) boss.level(), player.damageSources().playerAttack(player), 5);
        return boss.getHealth() < before;
    }

    @Test
    void eachIntroShieldsBossAndViewersAndEndsWhenEveryViewerVotedItsSerial() {
        for (Family family : FAMILIES) {
            String name = family.name();
            LivingEntity boss = family.start().get();
            // The loop stops early once the first player becomes a viewer, and gives up after 400
            // ticks.
            for (int t = 0; t < 400 && !family.viewer().test(boss, player); t++) game.tick(1); // its target goal's random pick
            assertTrue(family.viewer().test(boss, player) && family.viewer().test(boss, two), name + " opens its intro");
            assertTrue(game.run("screen").contains("[screen] IntroScreen"), name);
            assertEquals(0F, struck(player, boss), name + " shields its viewer");
            assertFalse(bossStruck(boss), name + " is shielded itself");

            // Esc held for 12 ticks makes the first player's client send its skip vote.
            game.minecraft().holdKey(256);
            game.tick(12);
            game.minecraft().releaseKey(256);
            game.tick(1);
            assertEquals(List.of("[screen] none"), game.run("screen"), name);
            assertTrue(family.viewer().test(boss, two), name + " waits for the second viewer");
            // With one of two votes in, the first player is unhurt only in families marked
            // voterShielded.
            assertEquals(family.voterShielded(), struck(player, boss) == 0F, name + " and a viewer who voted");

            int serial = family.serial().applyAsInt(boss);
            // A vote one serial behind the current one stands for an earlier scene and must leave
            // the second player a viewer.
            family.vote().cast(boss, two, serial - 1);
            game.tick(1);
            assertTrue(family.viewer().test(boss, two), name + " ignores a vote for an earlier scene");
            family.vote().cast(boss, two, serial);
            game.tick(1);
            assertFalse(family.viewer().test(boss, two), name + " ends on the last vote");
            assertTrue(struck(two, boss) > 0F, name + " no longer shields");
            assertTrue(bossStruck(boss), name + " can be hurt again");
            // Discarding and ticking once removes the boss before the next family spawns its own.
            boss.discard();
            game.tick(1);
        }
    }
}
