/*
 * Tests WelveniaBossRetry in chapter 1's village after the player dies to Lucerina. The setup
 * writes a chapter save at the c1_boss step and waits for the move into the village level.
 * dieToLucerina clears any earlier retry record, starts the encounter at the arena and kills the
 * player with hits credited to Lucerina. It then checks that the failure is recorded, the
 * encounter is removed and the record survives into the respawned player. The tests drive the
 * client's retry screen with key presses. Accepting restarts the fight and clears the failure.
 * Declining or letting the offer expire keeps the failure, and an offer returns only after the
 * player leaves the arena. All three tests share one game and rely on dieToLucerina to reset the
 * retry record.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Boss retry (WelveniaBossRetry) after a death in chapter 1's boss encounter with Lucerina. */
class DungeonRetryChapterTest {
    private static Launcher game;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        BlockPos spawn = game.server().overworld().getRespawnData().pos();
        game.server().overworld().setBlock(spawn.below(), Blocks.STONE.defaultBlockState(), 3);
        // The save carries the current schema number, the c1_boss step and the started flag, which
        // put the player at chapter 1's boss encounter.
        CompoundTag save = new CompoundTag();
        save.putInt("schema", WelveniaChapterProgress.SCHEMA);
        save.putString("step", "c1_boss");
        save.putBoolean("started", true);
        game.player().getPersistentData().put(WelveniaChapters.SAVE, save);
        game.run("welvenia chapter village 1");
        // Ticks in 20-tick steps, for at most 4000 ticks, until the player is in the village
        // level.
        for (int i = 0; i < 4000 && !WelveniaVillageWorld.isVillage(game.player().level()); i += 20) game.tick(20);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    private static void toArena(ServerPlayer player) {
        // Stands the player 0.5 blocks in x and 2.5 blocks in z from the arena anchor. Every test
        // uses this spot as being at the arena.
        WelveniaVillageLayout.Pos p = WelveniaVillageLayout.point("lucerina_arena").anchor();
        player.snapTo(p.x() + 0.5, p.y(), p.z() + 2.5);
    }

    private static List<WelveniaLucerinaEntity> bosses() {
        ServerPlayer player = game.player();
        // Only living Lucerinas within 96 blocks of the player count, so a killed or removed boss
        // reads as gone.
        return player.level().getEntitiesOfClass(WelveniaLucerinaEntity.class, player.getBoundingBox().inflate(96), LivingEntity::isAlive);
    }

    /** Starts (or joins) the encounter in the arena, lets Lucerina kill the player, and returns the respawned player. */
    private static ServerPlayer dieToLucerina() {
        ServerPlayer player = game.player();
        // Clearing the saved retry record first lets each test start with no failure, even when an
        // earlier test left one.
        player.getPersistentData().remove(WelveniaBossRetry.SAVE);
        toArena(player);
        game.run("welvenia chapter encounter");
        WelveniaLucerinaEntity boss = bosses().getFirst();
        // Up to 40 hits of 1000 damage, each with a damage source naming Lucerina as the attacker.
        // invulnerableTime is cleared before each hit so every hit lands.
        for (int i = 0; i < 40 && player.isAlive(); i++) {
            player.invulnerableTime = 0;
            player.hurtServer(player.level(), player.damageSources().mobAttack(boss), 1000.0F);
        }
        assertTrue(player.isDeadOrDying());
        assertTrue(WelveniaBossRetry.failed(player, "c1_boss"), "the failure is recorded");
        assertTrue(bosses().isEmpty(), "with nobody left fighting, the encounter is taken down");
        // The 30 ticks let the respawn happen. game.player() then returns a new ServerPlayer,
        // which is why the returned object must be used from here on.
        game.tick(30);
        ServerPlayer back = game.player();
        assertNotSame(player, back);
        assertTrue(WelveniaBossRetry.failed(back, "c1_boss"), "the failure survives the respawn");
        return back;
    }

    @Test
    void deathInTheEncounterIsOfferedBackOnSiteAndTheRetryRestartsIt() {
        ServerPlayer player = dieToLucerina();
        assertTrue(WelveniaVillageWorld.isVillage(player.level()));
        game.tick(40);
        // Forty ticks away from the arena, after the respawn, bring no screen.
        assertNull(game.minecraft().gui.screen(), "no offer away from the arena");

        // Back at the arena, 20 ticks are enough for the offer to reach the client as
        // WelveniaBossRetryScreen.
        toArena(player);
        game.tick(20);
        assertInstanceOf(WelveniaBossRetryScreen.class, game.minecraft().gui.screen(), "boss_retry_view opened the offer");
        game.minecraft().pressKey(258); // Tab: from "later" (selected first) to "retry"
        // Key 257 is Enter, which activates the focused retry button. The encounter is back before
        // any further tick runs.
        game.minecraft().pressKey(257);
        assertEquals(1, bosses().size(), "boss_retry_answer restarted the encounter");
        assertTrue(WelveniaChapters.enrolled(bosses().getFirst(), player));
        assertFalse(WelveniaBossRetry.failed(player, "c1_boss"));
        assertNull(game.minecraft().gui.screen());
    }

    @Test
    void aFailedFightIsNotRestartedByHandAndADeclinedOfferReturnsOnlyAfterLeaving() {
        ServerPlayer player = dieToLucerina();
        toArena(player);
        // Returns 0 and spawns nothing while the failure stands. A single tick is then enough for
        // the offer to appear.
        assertEquals(0, game.command("welvenia chapter encounter"), "the guard blocks the plain start");
        assertTrue(bosses().isEmpty());
        game.tick(1);
        assertInstanceOf(WelveniaBossRetryScreen.class, game.minecraft().gui.screen(), "and offers the retry instead");
        game.minecraft().pressKey(257); // Enter on "later"
        assertNull(game.minecraft().gui.screen());
        // Forty more ticks at the arena after declining bring no new offer and no boss, and the
        // failure stays recorded.
        game.tick(40);
        assertTrue(bosses().isEmpty());
        assertTrue(WelveniaBossRetry.failed(player, "c1_boss"));
        assertNull(game.minecraft().gui.screen(), "not offered again while staying");

        // Twenty ticks at the village entry and a return to the arena count as leaving the site,
        // so the offer is shown again.
        WelveniaVillageLayout.Pos entry = WelveniaVillageLayout.ENTRY;
        player.snapTo(entry.x() + 0.5, entry.y(), entry.z() + 0.5);
        game.tick(20);
        toArena(player);
        game.tick(20);
        assertInstanceOf(WelveniaBossRetryScreen.class, game.minecraft().gui.screen(), "offered again after leaving the site");
        // Closes the screen without answering so no screen stays open after the test.
        game.minecraft().gui.screen().onClose();
    }

    @Test
    void anUnansweredOfferExpiresAfterAMinute() {
        ServerPlayer player = dieToLucerina();
        toArena(player);
        game.tick(20);
        assertInstanceOf(WelveniaBossRetryScreen.class, game.minecraft().gui.screen());
        // The offer appears within the first 20 ticks. At 20 + 1100 = 1120 ticks, 56 seconds at 20
        // ticks a second, it must still be open. At 1240 ticks, 62 seconds, it must be gone.
        game.tick(1100);
        assertInstanceOf(WelveniaBossRetryScreen.class, game.minecraft().gui.screen(), "still open before the minute is up");
        game.tick(120);
        assertNull(game.minecraft().gui.screen(), "the server withdrew the offer");
        // Expiry counts as no answer: no boss is spawned and the failure stays recorded.
        assertTrue(bosses().isEmpty(), "a withdrawn offer is no answer");
        assertTrue(WelveniaBossRetry.failed(player, "c1_boss"));
        game.tick(40);
        assertNull(game.minecraft().gui.screen(), "not offered again while staying");
    }
}
