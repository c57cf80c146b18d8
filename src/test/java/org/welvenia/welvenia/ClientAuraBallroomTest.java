package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Prime Belgras's awakening aura in the chapter dungeon, drawn by the client with the brush pipeline. */
class ClientAuraBallroomTest {
    private static Launcher game;

    @BeforeAll
    static void start() {
        game = Launcher.start();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /**
     * A world that has run a while: the client's level made on entering the dungeon takes the
     * server's clock, so the seal Prime Belgras casts under the player reaches the client live and
     * a frame draws its ink (WelveniaAwakeningBrush) through the registered boss brush pipeline.
     */
    @Test
    void primeBelgrasSealIsDrawnWithTheBrush() {
        game.tick(200);
        ServerPlayer player = game.player();
        player.getPersistentData().putInt("welvenia_level", 100);
        DungeonRunTest.readyAtGate(game, 0);
        List<String> entered = DungeonRunTest.enter(game, "first_contract_ballroom");
        assertTrue(entered.contains(DungeonRunTest.text("entered", net.minecraft.network.chat.Component.translatable(
                "dungeon.welvenia.first_contract_ballroom.name"))), entered.toString());
        assertEquals(player.level().getGameTime(), game.minecraft().level.getGameTime(), 1.0, "the client's clock is the server's");

        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100_000);
        player.setHealth(100_000);
        // The hall's centre lies 65 blocks in from the entrance; stand on its floor, near the boss.
        BlockPos centre = player.blockPosition().offset(0, 0, 65);
        player.teleportTo(centre.getX() + 0.5, centre.getY(), centre.getZ() - 1.5);
        game.minecraft().player.snapTo(player.getX(), player.getY(), player.getZ());

        SubmitNodeStorage.Submission ink = null;
        for (int i = 0; i < 80 && ink == null; i++) {
            game.tick(1);
            SubmitNodeStorage frame = game.minecraft().gameRenderer.renderFrame(DeltaTracker.ONE);
            ink = frame.submissions().stream().filter(s -> s.renderType() != null
                    && s.renderType().name().equals("welvenia_boss_brush") && s.vertices() > 0).findFirst().orElse(null);
        }
        assertTrue(ink != null, "no brush quads drawn for the seal");
        assertTrue(game.mods().renderPipelines().contains(ink.renderType().pipeline()), "drawn with the pipeline the mod registered");
    }
}
