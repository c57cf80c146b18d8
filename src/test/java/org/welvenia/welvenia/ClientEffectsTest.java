package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** HUD layers fed by what the server sends, the boss music, the cinematic and the frame hooks. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientEffectsTest {
    private static Launcher game;
    /** The HUD layers whose RenderGuiLayerEvent.Pre ended cancelled in the last HUD frame. */
    private static final List<Identifier> hidden = new ArrayList<>();

    @BeforeAll
    static void start() {
        game = Launcher.start();
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderGuiLayerEvent.Pre.class, event -> {
            if (event.isCanceled()) hidden.add(event.getName());
        });
        game.player().getPersistentData().putInt("welvenia_level", 100);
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

    private static List<String> hud() {
        hidden.clear();
        return game.run("hud");
    }

    /** The awakened dagger in hand: the server's meter puts its active on the HUD, ready, and R with nothing to hit is refused; vanilla hearts stay hidden. */
    @Test
    @Order(1)
    void awakenedActiveHudShowsTheMeterOfTheWeaponInHand() {
        assertTrue(hud().contains("  Lv. 100"));
        assertTrue(hidden.contains(VanillaGuiLayers.PLAYER_HEALTH), "the RPG HUD replaces the hearts");

        hold(new ItemStack(WelveniaAwakenedWeapons.item("awakened_lucerina_dagger")));
        game.run("welvenia refillmp");
        game.run("tick 20");
        game.run("key R");
        assertTrue(game.run("tick 2").contains("[action bar] 대상이 없습니다."));
        List<String> shown = hud();
        assertTrue(shown.containsAll(List.of("  R", "  유혹의 야습", "  준비됨", "  MP 12")), shown.toString());

        hold(new ItemStack(WelveniaWrathRelic.GREATSWORD.get()));
        assertFalse(hud().contains("  유혹의 야습"), "another weapon in hand hides the meter");
        hold(ItemStack.EMPTY);
    }

    /** A Grimos in range: its battle loop replaces the game music, a frame draws it with every hook, and its intro is a cinematic that hides the HUD. */
    @Test
    @Order(2)
    void demonBossMusicFrameAndCinematic() {
        assertEquals(List.of("식욕의 악마 그리모스이(가) 모습을 드러냈습니다."), game.run("welvenia spawnmob grimos"));
        game.run("tick 40");
        assertEquals("[BattleLoop[welvenia:grimos_battle]]", game.minecraft().getSoundManager().playing().toString());
        assertTrue(game.minecraft().getMusicManager().stops() > 0);
        assertTrue(game.minecraft().gameRenderer.renderFrame(DeltaTracker.ONE).vertexCount() > 0);

        game.run("welvenia spawnmob grimos story intro");
        game.run("tick 10");
        List<String> screen = game.run("screen");
        assertTrue(screen.containsAll(List.of("[screen] CinematicScreen", "  식욕의 악마 그리모스", "  Space 또는 Esc를 길게 눌러 건너뛰기")), screen.toString());
        assertEquals(List.of("[hud]"), hud(), "the story hides every HUD layer");
        assertTrue(game.minecraft().gameRenderer.renderFrame(DeltaTracker.ONE).vertexCount() > 0);
    }
}
