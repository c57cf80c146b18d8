/*
 * Checks chapters 9 to 12 in the chapter catalog, restoring a schema-4 save, and building the
 * Calion world, all on one shared launcher. The first two tests read the catalog and progress
 * classes directly; the third runs commands, ticks until the world reports it is finished, then
 * searches it for marker entities.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Chapters 9 to 12 stand in the catalog, and the worlds that read them place their markers. */
class ChapterCatalogJoinTest {
    private static Launcher game;

    @BeforeAll
    static void start() { game = Launcher.start(); }

    @AfterAll
    static void stop() { game.stop(); }

    @Test
    void chaptersNineToTwelveResolveWithTheirTargetsAndBosses() {
        for (int number = 9; number <= 12; number++) {
            assertEquals(number, WelveniaChapterCatalog.chapter(number).number());
        }
        assertTrue(WelveniaChapterCatalog.TARGET_BY_ID.containsKey("calion_gate"));
        long chapterTwelve = WelveniaChapterCatalog.TARGETS.stream().filter(target -> target.chapter() == 12).count();
        assertTrue(chapterTwelve > 0);
        // Clears queued messages so the next command's output holds only its own lines.
        game.printNewMessages();
        // The targets command must print one line per chapter-12 target in the catalog.
        assertEquals(chapterTwelve, game.run("welvenia chapter targets 12").size());
        WelveniaChapterCatalog.Step midboss = WelveniaChapterCatalog.STEPS.stream()
                .filter(step -> step.id().equals("c10_midboss")).findFirst().orElseThrow();
        assertEquals("star_warden", WelveniaChapterCatalog.bossFor(midboss));
    }

    @Test
    void aFinishedSaveAtSchemaFourResumesAtChapterNine() {
        // A snapshot at schema 4 with its finished flags set must restore as compatible and resume
        // at c9_enter.
        WelveniaChapterProgress progress = WelveniaChapterProgress.restore(
                new WelveniaChapterProgress.Snapshot(4, "", true, true, false, 0, 0, 0, 0));
        assertTrue(progress.compatible());
        assertEquals("c9_enter", progress.current().id());
    }

    @Test
    void calionIsBuiltWithItsStoryMarkers() {
        assertEquals(List.of("백금성도 칼리온 준비 · 0%"), game.run("welvenia chapter status 9"));
        game.run("welvenia chapter village 9");
        ServerLevel calion = game.server().getLevel(WelveniaCalionWorld.DIMENSION);
        // Checks up to 200 times, 20 ticks apart, that is 4000 ticks, for the world build to
        // finish.
        for (int i = 0; i < 200 && !WelveniaCalionWorld.finished(calion); i++) game.tick(20);
        assertTrue(WelveniaCalionWorld.finished(calion));
        game.tick(40);
        // A box of ±30000000 across and ±2048 in height covers the whole dimension; markers are
        // entities whose saved target id starts with calion_.
        List<Entity> markers = calion.getEntitiesOfClass(Entity.class, new AABB(-30000000, -2048, -30000000, 30000000, 2048, 30000000),
                entity -> entity.getPersistentData().getStringOr("WelveniaChapterTarget", "").startsWith("calion_"));
        assertFalse(markers.isEmpty());
        // The village command has also moved the player into Calion.
        assertEquals(calion, game.player().level());
    }
}
