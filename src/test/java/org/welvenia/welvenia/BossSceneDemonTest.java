package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Belgras's story scenes as his fight starts them: the payload opens the client's
 * cinematic, viewers take no damage, and the skip vote (Esc, or Space/Esc held 12 ticks) ends a
 * scene only once every participant voted.
 */
class BossSceneDemonTest {
    private static final String WAIT = "  장면을 건너뛰었습니다. 다른 플레이어를 기다리는 중...";
    private Launcher game;
    private ServerPlayer player;
    private WelveniaDemonBossEntity belgras;

    @BeforeEach
    void belgrasComesIntoView() {
        game = Launcher.start();
        player = game.player();
        game.run("welvenia spawnmob belgras");
        belgras = player.level().getEntitiesOfClass(WelveniaDemonBossEntity.class, player.getBoundingBox().inflate(40)).getFirst();
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    /** A hit from the boss: 5 before the mod's scaling. Returns the health it took. */
    private float struck() {
        float before = player.getHealth();
        player.hurtServer(player.level(), player.damageSources().mobAttack(belgras), 5);
        float taken = before - player.getHealth();
        player.setHealth(player.getMaxHealth());
        return taken;
    }

    private List<String> screen() {
        return game.run("screen");
    }

    @Test
    void theIntroShieldsItsViewerAndEscEndsItForTheOnlyOne() {
        game.tick(1);
        assertEquals(WelveniaDemonBossStory.INTRO, belgras.getStoryScene());
        assertTrue(screen().containsAll(List.of("[screen] CinematicScreen", "  인색의 악마 벨그라스")));
        assertEquals(0.0F, struck(), "a viewer takes no damage");

        game.run("key ESCAPE");
        assertEquals(WelveniaDemonBossStory.NONE, belgras.getStoryScene(), "his only participant voted");
        assertEquals(List.of("[screen] none"), screen());
        assertTrue(struck() > 0.0F, "the scene is over");
    }

    @Test
    void thePhaseSceneWaitsForTheSecondViewersVote() {
        game.tick(1);
        game.run("key ESCAPE");
        ServerPlayer two = new ServerPlayer(game.server(), player.level(),
                UUID.nameUUIDFromBytes("OfflinePlayer:Two".getBytes(StandardCharsets.UTF_8)), "Two");
        two.snapTo(player.getX() + 1, player.getY(), player.getZ());
        game.server().getPlayerList().placeNewPlayer(two);

        // The hit that takes him to 70% starts the phase-two scene for both players in view.
        belgras.setHealth(belgras.getMaxHealth() * 0.7F + 0.1F);
        belgras.snapTo(player.getX(), player.getY(), player.getZ() + 2);
        player.attack(belgras);
        game.tick(1);
        assertEquals(WelveniaDemonBossStory.PHASE_TWO, belgras.getStoryScene());
        assertTrue(belgras.isStoryParticipant(two));
        assertTrue(screen().contains("[screen] CinematicScreen"));

        // Space held: 11 ticks are not enough, the 12th sends the vote and hands the view back.
        game.minecraft().holdKey(32);
        game.tick(11);
        assertTrue(screen().contains("[screen] CinematicScreen"));
        game.tick(1);
        game.minecraft().releaseKey(32);
        assertEquals(List.of("[screen] none"), screen());
        game.tick(5);
        assertEquals(WelveniaDemonBossStory.PHASE_TWO, belgras.getStoryScene(), "the second player has not voted");
        assertTrue(game.run("hud").contains(WAIT));
        assertEquals(0.0F, struck(), "still a participant while waiting");

        // A vote for an earlier scene does not count; the second player's own vote ends it.
        belgras.voteToSkipStory(two, belgras.getStorySerial() - 1);
        assertEquals(WelveniaDemonBossStory.PHASE_TWO, belgras.getStoryScene());
        belgras.voteToSkipStory(two, belgras.getStorySerial());
        assertEquals(WelveniaDemonBossStory.NONE, belgras.getStoryScene());
        game.tick(1);
        assertFalse(game.run("hud").contains(WAIT));
    }

    @Test
    void theDefeatSceneNeedsEscHeldAndItsVoteRemovesTheBoss() {
        game.tick(1);
        game.run("key ESCAPE");
        belgras.setHealth(0.1F);
        belgras.snapTo(player.getX(), player.getY(), player.getZ() + 2);
        player.attack(belgras);
        game.tick(1);
        assertEquals(WelveniaDemonBossStory.DEFEAT, belgras.getStoryScene());
        assertTrue(screen().contains("[screen] CinematicScreen"));

        // Unlike the other scenes, a press of Esc does not skip the defeat.
        game.run("key ESCAPE");
        game.tick(1);
        assertTrue(screen().contains("[screen] CinematicScreen"));
        assertFalse(belgras.isRemoved());

        game.minecraft().holdKey(256);
        game.tick(12);
        game.minecraft().releaseKey(256);
        assertTrue(belgras.isRemoved(), "every participant voted: the defeat ends");
        assertEquals(List.of("[screen] none"), screen());
    }
}
