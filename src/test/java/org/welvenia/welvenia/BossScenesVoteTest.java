/*
 * Checks six story-scene bosses, each spawned by its own command, against one shared vote rule,
 * with two players on one launcher. Each Family holds the command, the boss class and lambdas
 * casting to that class for scene, serial, participation and voting. The test spawns each boss,
 * expects scene 1 with both players shielded, sends the first player's vote by holding Esc, then
 * casts the second player's votes directly and expects scene 0 only after a vote that matches the
 * current serial. Every boss is discarded before the next spawns.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.ToIntFunction;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The story networks that share the demon boss's rule (every participant votes,
 * by serial, and participants take no damage), each through its own boss, payload and listener.
 */
class BossScenesVoteTest {
    private static Launcher game;
    private static ServerPlayer player, two;

    /** One boss family: its spawn command and its story members (no common type joins them). */
    private record Family(String command, Class<? extends LivingEntity> type, ToIntFunction<LivingEntity> scene,
                          ToIntFunction<LivingEntity> serial, BiPredicate<LivingEntity, ServerPlayer> participant,
                          Vote vote) {
    }

    /**
     * A three-argument callback for a vote, as no standard functional interface takes a boss, a
     * player and an int serial.
     */
    private interface Vote {
        void cast(LivingEntity boss, ServerPlayer player, int serial);
    }

    /**
     * Every lambda casts to the class in the same entry; a wrong pairing would throw
     * ClassCastException inside the test.
     */
    private static final List<Family> FAMILIES = List.of(
            new Family("welvenia spawnmob lucerina", WelveniaLucerinaEntity.class,
                    b -> ((WelveniaLucerinaEntity) b).getStoryScene(), b -> ((WelveniaLucerinaEntity) b).getStorySerial(),
                    (b, p) -> ((WelveniaLucerinaEntity) b).isStoryParticipant(p),
                    (b, p, s) -> ((WelveniaLucerinaEntity) b).voteToSkipStory(p, s)),
            new Family("welvenia spawnmob letheia", WelveniaLetheiaEntity.class,
                    b -> ((WelveniaLetheiaEntity) b).getStoryScene(), b -> ((WelveniaLetheiaEntity) b).getStorySerial(),
                    (b, p) -> ((WelveniaLetheiaEntity) b).isStoryParticipant(p),
                    (b, p, s) -> ((WelveniaLetheiaEntity) b).voteToSkipStory(p, s)),
            new Family("welvenia spawnmob arteon", WelveniaArteonEntity.class,
                    b -> ((WelveniaArteonEntity) b).getStoryScene(), b -> ((WelveniaArteonEntity) b).getStorySerial(),
                    (b, p) -> ((WelveniaArteonEntity) b).isStoryParticipant(p),
                    (b, p, s) -> ((WelveniaArteonEntity) b).voteToSkipStory(p, s)),
            new Family("welvenia spawnboss nerakh", WelveniaNerakhEntity.class,
                    b -> ((WelveniaNerakhEntity) b).getStoryScene(), b -> ((WelveniaNerakhEntity) b).getStorySerial(),
                    (b, p) -> ((WelveniaNerakhEntity) b).isStoryParticipant(p),
                    (b, p, s) -> ((WelveniaNerakhEntity) b).voteToSkipStory(p, s)),
            new Family("welvenia spawnboss eremia", WelveniaEremiaEntity.class,
                    b -> ((WelveniaEremiaEntity) b).getStoryScene(), b -> ((WelveniaEremiaEntity) b).getStorySerial(),
                    (b, p) -> ((WelveniaEremiaEntity) b).isStoryParticipant(p),
                    (b, p, s) -> ((WelveniaEremiaEntity) b).voteToSkipStory(p, s)),
            new Family("welvenia spawnboss wrath_warlord", WelveniaWrathEntity.class,
                    b -> ((WelveniaWrathEntity) b).getStoryScene(), b -> ((WelveniaWrathEntity) b).getStorySerial(),
                    (b, p) -> ((WelveniaWrathEntity) b).isStoryParticipant(p),
                    (b, p, s) -> ((WelveniaWrathEntity) b).voteToSkipStory(p, s)));

    @BeforeAll
    static void twoPlayers() {
        game = Launcher.start();
        player = game.player();
        // nameUUIDFromBytes gives the same UUID for the same name on every run, so the second
        // player is stable.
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

    /** A hit of 5 from the boss; returns the health it took. */
    private static float struck(ServerPlayer target, LivingEntity boss) {
        // Health is read before and after a 5-damage mob attack; 0 taken means the hit was
        // blocked.
        float before = target.getHealth();
        target.hurtServer(target.level(), target.damageSources().mobAttack(boss), 5);
        float taken = before - target.getHealth();
        // Healing to max after each probe keeps both players alive across all six bosses.
        target.setHealth(target.getMaxHealth());
        return taken;
    }

    @Test
    void eachIntroShieldsBothViewersAndEndsOnlyOnTheSecondVoteForItsSerial() {
        for (Family family : FAMILIES) {
            // The simple class name labels each failure message.
            String name = family.type().getSimpleName();
            // A result of 1 from the spawn command is required before the boss is looked up.
            assertEquals(1, game.command(family.command()), name);
            // Two ticks let the boss spawn and open its scene.
            game.tick(2);
            // The first boss of the class within 40 blocks of the first player; getFirst throws if
            // none is there.
            LivingEntity boss = player.level().getEntitiesOfClass(family.type(), player.getBoundingBox().inflate(40)).getFirst();
            assertEquals(1, family.scene().applyAsInt(boss), name + " opens its intro");
            assertTrue(family.participant().test(boss, two), name);
            assertTrue(game.run("screen").contains("[screen] CinematicScreen"), name);
            assertEquals(0F, struck(player, boss), name + " shields its viewer");
            assertEquals(0F, struck(two, boss), name);

            // Esc held 12 ticks sends this client's Skip payload: one vote of two.
            game.minecraft().holdKey(256);
            game.tick(12);
            game.minecraft().releaseKey(256);
            // The voter's cinematic closes at once, while the boss keeps scene 1 until the other
            // vote.
            assertEquals(List.of("[screen] none"), game.run("screen"), name);
            assertEquals(1, family.scene().applyAsInt(boss), name + " waits for the second player");
            assertEquals(0F, struck(player, boss), name + " still shields a voter");

            // The serial is read after the first vote; it is the value the last vote must carry.
            int serial = family.serial().applyAsInt(boss);
            // serial - 1 stands for a vote from an earlier scene, which must not count.
            family.vote().cast(boss, two, serial - 1);
            assertEquals(1, family.scene().applyAsInt(boss), name + " ignores a vote for an earlier scene");
            family.vote().cast(boss, two, serial);
            // No tick passes between this vote and the check, so the scene must end inside the
            // vote call itself.
            assertEquals(0, family.scene().applyAsInt(boss), name + " ends on the last vote");
            assertTrue(struck(player, boss) > 0F, name + " no longer shields");
            // Discarding and ticking once removes the boss before the next family spawns its own.
            boss.discard();
            game.tick(1);
        }
    }
}
