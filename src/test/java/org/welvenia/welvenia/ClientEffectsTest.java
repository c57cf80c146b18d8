package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 3 and 5 of issue 14: HUD layers fed by the server's cues, and the frame hooks and music clients on them. */
class ClientEffectsTest {
    private static Launcher game;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        game.run("tick 20");
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    private static void hold(ItemStack stack) {
        game.player().setItemInHand(InteractionHand.MAIN_HAND, stack);
        game.localPlayer().setItemInHand(InteractionHand.MAIN_HAND, stack.copy());
    }

    @Test
    void explore() {
        System.out.println("HUD0 " + game.run("hud"));
        hold(new ItemStack(WelveniaAwakenedWeapons.item("awakened_lucerina_dagger")));
        game.player().getPersistentData().putInt("welvenia_level", 100);
        game.run("welvenia refillmp");
        game.run("tick 20");
        System.out.println("R " + game.run("key R") + game.run("tick 2"));
        System.out.println("HUD1 " + game.run("hud"));
        var frame = game.minecraft().gameRenderer.renderFrame(DeltaTracker.ONE);
        System.out.println("frame " + frame.vertexCount());
        System.out.println("sounds " + game.minecraft().getSoundManager().played());
    }
}
