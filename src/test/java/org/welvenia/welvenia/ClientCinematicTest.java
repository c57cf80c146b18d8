/*
 * Drives a live client through each boss's story scenes and reads the text the GUI extracts from
 * screen or HUD. For every intro, the cinematic screen must show the boss's title or first line
 * together with the skip hint, then close once the boss is discarded. A second test checks that a
 * defeat scene draws on the HUD with no screen open. It also checks that skipping an intro while
 * another player is present leaves a waiting notice on the HUD. Both tests share one launched
 * game, so each step clears bosses and ticks before the next starts.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The bosses' cinematic screens opened by their scene payloads, and the story layers on the HUD. */
class ClientCinematicTest {
    private static Launcher game;
    /**
     * The skip hint each cinematic screen must show next to the boss's text, compared exactly
     * against the extracted screen strings.
     */
    private static final String SKIP = "Space 또는 Esc를 길게 눌러 건너뛰기";

    @BeforeAll
    static void start() {
        game = Launcher.start();
        game.run("tick 20");
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /**
     * Reads the open screen's text with the mouse at (-1, -1) and a partial tick of 0; callers
     * must make sure a screen is open first.
     */
    private static List<String> screenText() {
        return game.minecraft().gui.extractScreen(-1, -1, 0.0F).textStrings();
    }

    /** A boss of this type put 6 blocks from the player, whose own tick starts its intro. */
    private static Runnable spawn(EntityType<?> type) {
        // Creates the boss and adds it directly, with no spawn command, so only its own tick can
        // start the intro; used for the two bosses that have no command entry.
        return () -> {
            Entity boss = type.create(game.player().level(), EntitySpawnReason.COMMAND);
            boss.snapTo(game.player().getX() + 6, game.player().getY(), game.player().getZ());
            game.player().level().addFreshEntity(boss);
        };
    }

    private static Runnable command(String line) {
        return () -> game.run(line);
    }

    /**
     * Discards every living entity other than players within 40 blocks of the player's block,
     * which ends whatever scene those bosses started.
     */
    private static void clearBosses() {
        for (LivingEntity e : game.player().level().getEntitiesOfClass(LivingEntity.class,
                new AABB(game.player().blockPosition()).inflate(40), e -> !(e instanceof net.minecraft.world.entity.player.Player))) e.discard();
    }

    /** Ticks one at a time until the given frame shows the text (at most the given ticks); returns that frame's text. */
    private static List<String> until(boolean screen, String text, int ticks) {
        // Returns the last frame read even when the text never appears, so callers can put it in
        // their failure message; with 0 ticks the list stays empty.
        List<String> shown = List.of();
        for (int i = 0; i < ticks; i++) {
            game.tick(1);
            // In screen mode, a tick with no open screen yields an empty list instead of calling
            // screenText.
            shown = screen ? (game.minecraft().gui.screen() == null ? List.of() : screenText()) : game.minecraft().gui.extractHud(DeltaTracker.ONE).textStrings();
            if (shown.contains(text)) break;
        }
        return shown;
    }

    /** Each boss's intro: its scene payload opens the cinematic, which draws the boss's title or first line and the skip hint; the boss gone, it closes. */
    @Test
    void everyBossIntroOpensItsCinematicWithItsTitleAndLine() {
        // The insertion order fixes the order in which bosses are spawned, one at a time; each key
        // is the exact line that the screen must show.
        Map<String, Runnable> bosses = new LinkedHashMap<>();
        bosses.put("색욕의 악마 루세리나", command("welvenia spawnmob lucerina"));
        bosses.put("나태의 악마 레테아", command("welvenia spawnmob letheia story intro"));
        bosses.put("잊혀진 왕실기사 아르테온", command("welvenia spawnmob arteon story intro"));
        bosses.put("인색의 악마 벨그라스", command("welvenia spawnmob belgras story intro"));
        bosses.put("심연의 네라크", command("welvenia spawnboss nerakh"));
        bosses.put("성해의 파수자 오르디온", command("welvenia spawnboss astral_sentinel"));
        bosses.put("에오란: 이 도시는 마지막 한 시간에 멈춰 있다. 아무도 죽지 않게.", command("welvenia spawnboss eoran"));
        bosses.put("자비의 천사 에레미아", command("welvenia spawnboss eremia"));
        bosses.put("백색의 우상: 이름을 지운 것은 너희를 위해서였다. 빛 아래에서는 아무도 아프지 않다.", command("welvenia spawnboss pride_idol"));
        bosses.put("분노의 군주", command("welvenia spawnboss wrath_warlord"));
        bosses.put("깨진 반영의 주인: 그 이름, 내게 주지 않겠나? 거울 속에서는 모두 빛난다.", spawn(Welvenia.VAELITH_ENTITY.get()));
        bosses.put("이벨리아: 모두가 너를 바라보는구나. 그 재능, 나에게도 나누어 줘.", spawn(Welvenia.IVELIA_ENTITY.get()));
        List<String> failed = new ArrayList<>();
        // Failures are collected rather than asserted at once, so one broken boss does not hide
        // the others.
        for (Map.Entry<String, Runnable> boss : bosses.entrySet()) {
            boss.getValue().run();
            List<String> shown = until(true, boss.getKey(), 200);
            if (!shown.contains(boss.getKey()) || !shown.contains(SKIP)) failed.add(boss.getKey() + " " + shown);
            clearBosses();
            // Ten ticks let the client see that the boss is gone; a screen still open afterwards
            // means the cinematic outlived its boss.
            game.run("tick 10");
            if (game.minecraft().gui.screen() != null) failed.add(boss.getKey() + ": still open without its boss");
            // Forces the screen closed either way, so a lingering cinematic cannot carry over into
            // the next boss's check.
            game.minecraft().gui.setScreen(null);
        }
        assertEquals(List.of(), failed);
    }

    /** Arteon's defeat plays on the HUD with no screen; a skipped intro waits on the HUD for the other viewer. */
    @Test
    void storyLayersDrawTheDefeatCaptionsAndTheWaitAfterASkip() {
        // The defeat scene's caption must reach the HUD text while no screen is ever opened.
        game.run("welvenia spawnmob arteon story defeat");
        assertTrue(until(false, "검이… 무거워졌군.", 200).contains("검이… 무거워졌군."));
        assertNull(game.minecraft().gui.screen(), "the defeat is not a cinematic screen");
        clearBosses();
        game.run("tick 10");

        // A second server-side player with the name-based offline UUID, placed 2 blocks away, so
        // the skip has another viewer to wait for.
        ServerPlayer ally = new ServerPlayer(game.server(), game.player().level(),
                UUID.nameUUIDFromBytes("OfflinePlayer:Ally".getBytes(StandardCharsets.UTF_8)), "Ally");
        ally.snapTo(game.player().getX() + 2, game.player().getY(), game.player().getZ());
        game.server().getPlayerList().placeNewPlayer(ally);
        try {
            game.run("welvenia spawnmob letheia story intro");
            assertTrue(until(true, "나태의 악마 레테아", 100).contains("나태의 악마 레테아"));
            // Escape skips the intro for this viewer only; two ticks later the screen is closed,
            // but the HUD reports that it is waiting for the other player.
            game.run("key ESCAPE");
            game.run("tick 2");
            assertNull(game.minecraft().gui.screen());
            assertTrue(game.run("hud").contains("  장면을 건너뛰었습니다. 다른 플레이어를 기다리는 중..."));
        } finally {
            game.server().getPlayerList().remove(ally);
            clearBosses();
            game.run("tick 10");
        }
    }
}
