/*
 * Drives a running game through console lines as the host would: give, summon, look, attack, key
 * presses, teleports, bow use and release, spawning and boss intros, then checks both server
 * entities and the client's HUD and frame output. Each test starts its own game and stops it in a
 * finally block, so a failed assertion still shuts the game down. The second test kills a boss by
 * repeated teleport-and-attack and then walks onto its gold drop, using the entity listing's
 * fields to find where to stand.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.Test;

/** The console's host actions, as the start runs its input lines. */
class ConsoleActionsTest {
    @Test
    void theConsoleLinesActAsTheHost() {
        Launcher game = Launcher.start();
        try {
            ServerPlayer player = game.player();
            game.run("give welvenia:barkwarden_sword");
            game.run("summon welvenia:orc ~ ~ ~2.5");
            // The orc was summoned 2.5 blocks along +z; a box 4 blocks around the player is enough
            // to find it.
            LivingEntity orc = player.level().getEntitiesOfClass(WelveniaOrcEntity.class, player.getBoundingBox().inflate(4)).getFirst();
            // Looking toward -z faces away from the orc, so the attack reports nothing.
            game.run("look ~ ~1 ~-3");
            assertEquals(List.of(), game.run("attack"), "it points at nothing");
            game.run("look ~ ~1 ~2.5");
            // Facing the orc, the sword's Lv.15 requirement refuses the swing.
            assertTrue(game.run("attack").contains("레벨이 부족합니다. Lv.15 이상이어야 합니다."));
            // 6000 experience lifts the player to at least Lv.15, which the following hit proves.
            game.run("welvenia addexp 6000");
            game.run("attack");
            assertTrue(orc.getHealth() < orc.getMaxHealth(), "the sword hits at Lv.15");
            assertTrue(game.run("entities").get(1).startsWith("  welvenia:orc 오크 "));
            assertTrue(game.run("frame").stream().anyMatch(line -> line.startsWith("  welvenia:orc ") && !line.startsWith("  welvenia:orc 0 ")));

            game.run("welvenia stat hp 3");
            game.run("tick 5");
            // The HUD line is formatted with %.0f like the expected string, so server HP and max
            // HP must match the client's whole-number display.
            assertTrue(game.run("hud").contains(String.format("  %.0f/%.0f", player.getHealth(), player.getMaxHealth())), "the client has the server's HP");
            // F moves the sword from the main hand to the offhand.
            game.run("key F");
            assertTrue(player.getOffhandItem().is(WelveniaArsenal.item("barkwarden_sword")) && player.getMainHandItem().isEmpty());
            // Key 2 selects the second hotbar slot, which is empty, so the given bow does not
            // appear in the main hand until key 1 selects it.
            game.run("key 2");
            game.run("give welvenia:briar_hunting_bow");
            assertTrue(player.getMainHandItem().isEmpty());
            game.run("key 1");
            assertTrue(player.getMainHandItem().is(WelveniaArsenal.item("briar_hunting_bow")));
            game.run("give minecraft:arrow 8");

            game.run("tp 5 64 -5");
            game.run("tp welvenia:orc");
            // After teleporting to the orc the player is within 2.5 blocks of it and the client
            // position equals the server's.
            assertTrue(player.distanceTo(orc) < 2.5F && game.localPlayer().position().equals(player.position()));
            float before = orc.getHealth();
            // Holding use for 20 ticks draws the bow; release fires, and three ticks let the arrow
            // reach the orc.
            game.run("use");
            game.run("tick 20");
            game.run("release");
            game.run("tick 3");
            assertTrue(orc.getHealth() < before, "the drawn bow shot the orc");

            assertEquals("[spawn] joined", game.run("spawn welvenia:orc ~3 ~ ~").getLast());
            assertEquals("[spawn] refused", game.run("spawn welvenia:ancient_bear ~3 ~ ~").getLast(), "its placement rule refuses everywhere");
            game.run("welvenia spawnboss eremia");
            game.run("tick 5");
            // Holding SPACE for 20 ticks skips the boss intro, so no screen is left open.
            game.run("hold SPACE 20");
            assertEquals(null, game.minecraft().gui.screen(), "the intro was skipped");
            game.run("kill");
            assertTrue(player.isDeadOrDying());
        } finally {
            game.stop();
        }
    }

    /** The boss bar's colour in the HUD, a boss's drop listed on the ground and picked up by walking onto it. */
    @Test
    void aBossKilledAtTheConsoleLeavesItsDropToPickUp() {
        Launcher game = Launcher.start();
        try {
            game.run("welvenia addexp 20000");
            game.run("welvenia stat attack all");
            game.run("give welvenia:barkwarden_sword");
            game.run("welvenia spawnboss gruk");
            assertTrue(game.run("hud").stream().anyMatch(line -> line.startsWith("  [boss bar] ") && line.endsWith("% GREEN")));
            LivingEntity gruk = game.player().level().getEntitiesOfClass(LivingEntity.class, game.player().getBoundingBox().inflate(16),
                    e -> EntityType.getKey(e.getType()).getPath().equals("gruk")).getFirst();
            // Up to 100 rounds of teleporting onto the boss and attacking, five ticks apart, stop
            // as soon as it dies.
            for (int hits = 0; gruk.isAlive() && hits < 100; hits++) {
                game.run("tp welvenia:gruk");
                game.run("attack");
                game.run("tick 5");
            }
            game.run("tick 30");
            // The listing line is split on spaces and commas; field 2 must reappear after the item
            // id in an inventory line, and fields 4 to 6 serve as the coordinates to teleport
            // onto.
            String[] gold = game.run("entities").stream().filter(line -> line.startsWith("  minecraft:item minecraft:gold_ingot ")).findFirst().orElseThrow().strip().split("[ ,]+");
            game.run("tp " + gold[4] + " " + gold[5] + " " + gold[6]);
            game.run("tick 1");
            assertTrue(game.run("inventory").stream().anyMatch(line -> line.matches("  \\d+ minecraft:gold_ingot " + gold[2])));
            // Once picked up, no gold ingot entity remains listed.
            assertTrue(game.run("entities").stream().noneMatch(line -> line.startsWith("  minecraft:item minecraft:gold_ingot ")));
        } finally {
            game.stop();
        }
    }
}
