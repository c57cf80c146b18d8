/*
 * Plays the artifact screen, the boss retry prompt and the wrath relic's HUD meter through one
 * running game, reading the open screen back after every input and checking the server-side player
 * state that each input changes. Clicks land at positions taken from the last extracted frame, so
 * they follow the layout rather than fixed coordinates. The three tests share the one game and run
 * in the order their @Order values give, so whatever one leaves on the player is still there for
 * the next; the relic test overwrites the level to 80 before relying on it.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The artifact screen's clicks and the boss retry prompt after a dungeon death. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientScreenGearTest {
    /**
     * Shared by all three tests: started once before them, stopped once after them.
     */
    private static Launcher game;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        // Twenty game ticks run before the first test, so the tests begin from a world that has
        // already ticked.
        game.run("tick 20");
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    private static GuiGraphicsExtractor frame() {
        // Each call extracts a new frame of the open screen, so text and items read after a click
        // show the screen as it is after that click's tick.
        return game.minecraft().gui.extractScreen(-1, -1, 0.0F);
    }

    private static List<String> screenText() {
        return frame().textStrings();
    }

    private static List<String> click(int x, int y) {
        // The tick after the click lets the server answer the click before the caller reads the
        // screen or the player again; the messages from both commands are returned together.
        List<String> said = new ArrayList<>(game.run("click " + x + " " + y));
        said.addAll(game.run("tick 1"));
        return said;
    }

    /** Clicks the last place the open screen draws the given text. */
    private static List<String> clickText(String text) {
        // reduce((a, b) -> b) keeps the last match, so if a label is drawn twice the later-drawn
        // copy is clicked; when it isn't drawn at all the test fails and lists every string on
        // screen.
        GuiGraphicsExtractor.DrawnText drawn = frame().texts().stream().filter(t -> t.text().equals(text)).reduce((a, b) -> b)
                .orElseThrow(() -> new AssertionError(text + " not drawn: " + screenText()));
        // Offsets of 2 and 3 put the click just inside the text's top-left corner rather than on
        // its edge.
        return click(drawn.x() + 2, drawn.y() + 3);
    }

    /** Clicks the inventory cell drawing the given artifact. */
    private static void clickItem(String id) {
        // Matches the last drawn stack of the named artifact item; orElseThrow fails with no
        // detail if the artifact is not shown in the grid.
        GuiGraphicsExtractor.DrawnItem item = frame().items().stream()
                .filter(i -> i.stack().is(WelveniaArtifactContent.item(id))).reduce((a, b) -> b).orElseThrow();
        click(item.x() + 4, item.y() + 4);
    }

    /** The artifact screen: an artifact picked in the inventory goes to the clicked slot; one above the level can't; the slot's button takes it off. */
    @Test
    @Order(1)
    void artifactScreenEquipsByClicksAndRefusesAboveTheLevel() {
        ServerPlayer player = game.player();
        player.getPersistentData().putInt("welvenia_level", 12);
        // Slots 9 and 10 are the first two main-inventory slots above the hotbar, where the
        // screen's inventory grid is expected to draw them.
        player.getInventory().setItem(9, new ItemStack(WelveniaArtifactContent.item("artifact_urcan")));
        player.getInventory().setItem(10, new ItemStack(WelveniaArtifactContent.item("artifact_ivelia")));
        game.command("welvenia artifacts");
        assertInstanceOf(WelveniaArtifactScreen.class, game.minecraft().gui.screen());
        assertTrue(screenText().containsAll(List.of("아티팩트", "장착 0/3", "아티팩트를 선택하면 정보가 표시됩니다.")), screenText().toString());

        // The higher-level artifact is picked first: the screen shows its slot-1 button together
        // with the low-level notice, and the click on that button must leave slot 0 empty.
        clickItem("artifact_ivelia");
        assertTrue(screenText().containsAll(List.of("1번 슬롯에 장착", "레벨이 부족합니다.")), screenText().toString());
        clickText("1번 슬롯에 장착");
        assertTrue(WelveniaArtifacts.equipped(player).get(0).isEmpty(), "a disabled equip button sends nothing");

        // This artifact's required level is 12, the level set above, so the same button now equips
        // it and empties inventory slot 9.
        clickItem("artifact_urcan");
        assertTrue(screenText().contains("필요 레벨: Lv.12"), screenText().toString());
        clickText("1번 슬롯에 장착");
        assertTrue(WelveniaArtifacts.has(player, "artifact_urcan"));
        assertTrue(player.getInventory().getItem(9).isEmpty());
        assertTrue(screenText().containsAll(List.of("장착 1/3", "장착했습니다.")), screenText().toString());

        // Coordinates (1, 1) lie beside every button, so the artifact must stay equipped.
        click(1, 1);
        assertTrue(WelveniaArtifacts.has(player, "artifact_urcan"), "a click beside every button changes nothing");
        clickText("장착 해제");
        assertFalse(WelveniaArtifacts.has(player, "artifact_urcan"));
        assertTrue(screenText().containsAll(List.of("장착 0/3", "장착을 해제했습니다.")), screenText().toString());

        // The back button closes the screen outright; no other screen takes its place.
        clickText("돌아가기");
        assertNull(game.minecraft().gui.screen());
    }

    /** A death in a dungeon: back at the gate the retry prompt opens and draws the dungeon; a click beside the buttons keeps it, "later" declines. */
    @Test
    @Order(2)
    void bossRetryPromptAfterADungeonDeathDeclinesOnLater() {
        DungeonRunTest.readyAtGate(game, 3000);
        DungeonRunTest.enter(game, "bone_spider");
        ServerPlayer player = game.player();
        Mob guard = DungeonRunTest.mobs(player).getFirst();
        // A million attack damage makes any hit that lands fatal.
        guard.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1_000_000);
        for (int i = 0; i < 20 && player.isAlive(); i++) {
            // Resetting invulnerableTime before each hit keeps the player's damage immunity window
            // from swallowing it; the loop stops as soon as the player dies, after at most 20
            // tries.
            player.invulnerableTime = 0;
            guard.doHurtTarget(player.level(), player);
        }
        game.run("tick 30");
        // Fetched again because respawning replaces the ServerPlayer; the earlier reference is the
        // dead one.
        ServerPlayer back = game.player();
        assertInstanceOf(WelveniaBossRetryScreen.class, game.minecraft().gui.screen());
        assertTrue(screenText().containsAll(List.of("던전 보스", "백골거미의 사냥터", "다시 도전하시겠습니까?",
                "이 던전을 다시 준비해 보스에게 도전합니다.", "도전", "나중에", "Enter 선택 · Tab 이동 · Esc 닫기")), screenText().toString());

        click(1, 1);
        assertInstanceOf(WelveniaBossRetryScreen.class, game.minecraft().gui.screen());
        clickText("나중에");
        assertNull(game.minecraft().gui.screen());
        assertFalse(WelveniaDungeons.hasRun(back), "declining starts nothing");
        assertTrue(WelveniaBossRetry.failed(back, "dungeon"), "the failure stays for a later visit");
        // Forty more ticks with no screen shows the same failure is not offered twice.
        game.run("tick 40");
        assertNull(game.minecraft().gui.screen(), "the same failure is not offered again while the player stays");
    }

    /** A full-strength swing at a mob kept alive through it. */
    private static void strike(Mob mob) {
        // Raising max health and health to 100,000 lets the zombie survive every swing, and
        // clearing invulnerableTime makes each swing register.
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100_000);
        mob.setHealth(100_000);
        mob.invulnerableTime = 0;
        game.player().attack(mob);
    }

    /** The wrath relic greatsword at Lv.80: each counted hit the server sends fills the HUD meter; a hit within 16 ticks of the last does not count. */
    @Test
    @Order(3)
    void wrathRelicMeterCountsHitsTheServerSends() {
        ServerPlayer player = game.player();
        player.getPersistentData().putInt("welvenia_level", 80);
        ItemStack relic = new ItemStack(WelveniaWrathRelic.GREATSWORD.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, relic);
        // The client's local player gets its own copy of the relic, so client and server each hold
        // the item.
        game.localPlayer().setItemInHand(InteractionHand.MAIN_HAND, relic.copy());
        game.run("tick 20");
        Mob zombie = Welvenia.ZOMBIE_ENTITY.get().create(player.level(), EntitySpawnReason.COMMAND);
        // The zombie stands two blocks east of the player, within reach.
        zombie.snapTo(player.getX() + 2, player.getY(), player.getZ());
        player.level().addFreshEntity(zombie);

        strike(zombie);
        game.run("tick 1");
        List<String> hud = game.run("hud");
        assertTrue(hud.containsAll(List.of("  분노", "  1/8")), hud.toString());
        // One tick after the first hit, inside the 16-tick window, so the meter stays at 1/8.
        strike(zombie);
        game.run("tick 1");
        assertTrue(game.run("hud").contains("  1/8"), "a hit 1 tick later is not counted");
        // Forty ticks clears the 16-tick window, so the next hit counts and the meter reads 2/8.
        game.run("tick 40");
        strike(zombie);
        game.run("tick 1");
        assertTrue(game.run("hud").contains("  2/8"));
        // Removes the zombie and empties both hands so nothing from this test stays in the shared
        // game.
        zombie.discard();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        game.localPlayer().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}
