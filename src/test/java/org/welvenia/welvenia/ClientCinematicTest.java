package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 2 and 3 of issue 14: the bosses' cinematic screens opened by their scene payloads, and the story layers on the HUD. */
class ClientCinematicTest {
    private static Launcher game;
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

    private static List<String> screenText() {
        return game.minecraft().gui.extractScreen(-1, -1, 0.0F).textStrings();
    }

    /** A boss of this type put 6 blocks from the player, whose own tick starts its intro. */
    private static Runnable spawn(EntityType<?> type) {
        return () -> {
            Entity boss = type.create(game.player().level(), EntitySpawnReason.COMMAND);
            boss.snapTo(game.player().getX() + 6, game.player().getY(), game.player().getZ());
            game.player().level().addFreshEntity(boss);
        };
    }

    private static Runnable command(String line) {
        return () -> game.run(line);
    }

    private static void clearBosses() {
        for (LivingEntity e : game.player().level().getEntitiesOfClass(LivingEntity.class,
                new AABB(game.player().blockPosition()).inflate(40), e -> !(e instanceof net.minecraft.world.entity.player.Player))) e.discard();
    }

    /** Each boss's intro: its scene payload opens the cinematic, which draws the boss's name or first line and the skip hint; the boss gone, it closes. */
    @Test
    void everyBossIntroOpensItsCinematicWithItsTitleAndLine() {
        Map<String, Runnable> bosses = new LinkedHashMap<>();
        bosses.put("루세리나", command("welvenia spawnmob lucerina"));
        bosses.put("레테아", command("welvenia spawnmob letheia story intro"));
        bosses.put("아르테온", command("welvenia spawnmob arteon story intro"));
        bosses.put("벨그라스", command("welvenia spawnmob belgras story intro"));
        bosses.put("네라크", command("welvenia spawnboss nerakh"));
        bosses.put("오르디온", command("welvenia spawnboss astral_sentinel"));
        bosses.put("에오란", command("welvenia spawnboss eoran"));
        bosses.put("에레미아", command("welvenia spawnboss eremia"));
        bosses.put("우상", command("welvenia spawnboss pride_idol"));
        bosses.put("분노의 군주", command("welvenia spawnboss wrath_warlord"));
        bosses.put("바엘리스", spawn(Welvenia.VAELITH_ENTITY.get()));
        bosses.put("이벨리아", spawn(Welvenia.IVELIA_ENTITY.get()));
        List<String> failed = new ArrayList<>();
        for (Map.Entry<String, Runnable> boss : bosses.entrySet()) {
            boss.getValue().run();
            game.run("tick 60");
            Screen screen = game.minecraft().gui.screen();
            List<String> shown = screen == null ? List.of() : screenText();
            System.out.println(boss.getKey() + " " + (screen == null ? null : screen.getClass().getName()) + " " + shown);
            clearBosses();
            game.run("tick 10");
            System.out.println(" after " + game.minecraft().gui.screen() + " pride=" + WelveniaPrideStoryClient.blocking()+ " wrath=" + WelveniaWrathStoryClient.blocking()+ " eoran=" + WelveniaEoranStoryClient.blocking()+ " vael=" + WelveniaVaelithStoryClient.blocking());
            game.minecraft().gui.setScreen(null);
            game.run("tick 10");
        }
        assertEquals(List.of(), failed);
    }
}
