/*
 * Checks what the login, relogin and respawn paths write into the player's persistent data.
 * Launcher.start() already logs a player in, so the first test only reads the filled keys and the
 * first message received. Relogin is reproduced by removing the player from the player list and
 * placing it again. Death is a 1000-point generic hit followed by respawn, which hands back a
 * different player object whose data must carry the progress over.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** New player setup on login, the death clone and the respawn. */
class ProgressionSetupTest {
    private Launcher game;

    @BeforeEach
    void start() {
        game = Launcher.start();
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    @Test
    void loginFillsTheKeysAndWelcomesThePlayer() {
        CompoundTag data = game.player().getPersistentData();
        // A new player starts at level 1 with attack 5, no allocated points and a full 50 MP.
        assertEquals(1, data.getIntOr("welvenia_level", -1));
        assertEquals(5, data.getIntOr("welvenia_attack", -1));
        assertEquals(0, data.getIntOr("welvenia_alloc_attack", -1));
        assertEquals(50, data.getIntOr("welvenia_current_mp", -1));
        assertEquals("Welvenia에 오신 것을 환영합니다! 현재 Lv.1 · 직업: 무직",
                game.player().receivedMessages().get(0).getString());
    }

    @Test
    void reloginMovesOldTotalsToAllocatedPointsAndKeepsStoredKeys() {
        ServerPlayer player = game.player();
        CompoundTag data = player.getPersistentData();
        // Data written before allocations were tracked: level 4 (base 8) with totals only.
        for (String key : data.keySet().toArray(String[]::new)) data.remove(key);
        data.putInt("welvenia_level", 4);
        data.putInt("welvenia_hp", 12);
        data.putInt("welvenia_mp", 6);
        data.putInt("welvenia_alloc_magic", 2);
        game.server().getPlayerList().remove(player);
        game.server().getPlayerList().placeNewPlayer(player);

        // Level 4's base is 8, so the stored hp of 12 counts as 4 allocated points. mp 6 is kept
        // as it is, and the existing alloc_magic of 2 is left untouched.
        assertEquals(12, data.getIntOr("welvenia_hp", -1));
        assertEquals(4, data.getIntOr("welvenia_alloc_hp", -1));
        assertEquals(0, data.getIntOr("welvenia_alloc_mp", -1)); // below the base: none spent
        assertEquals(2, data.getIntOr("welvenia_alloc_magic", -1));
        // The missing attack key comes back as 5, the same value a fresh login writes.
        assertEquals(5, data.getIntOr("welvenia_attack", -1));
        assertEquals(34.0F, player.getMaxHealth()); // 20 + (12 - 5) * 2, derived at once
        assertEquals("Welvenia에 오신 것을 환영합니다! 현재 Lv.4 · 직업: 무직",
                player.receivedMessages().get(player.receivedMessages().size() - 1).getString());
    }

    @Test
    void deathCloneKeepsProgressAndRespawnRefillsMp() {
        ServerPlayer old = game.player();
        // 100 exp gives level 2 with every stat at 6. Two points then make hp 8 and three make mp
        // 9.
        game.run("welvenia addexp 100");
        game.run("welvenia stat hp 2");
        game.run("welvenia stat mp 3");
        // Current MP is forced to 7 before death so that a refill on respawn can be told apart
        // from a copied value.
        Welvenia.setCurrentMp(old, 7);
        old.hurtServer(old.level(), old.damageSources().generic(), 1000.0F);
        ServerPlayer fresh = game.server().getPlayerList().respawn(old, false);

        assertNotSame(old, fresh);
        CompoundTag data = fresh.getPersistentData();
        assertEquals(2, data.getIntOr("welvenia_level", -1));
        assertEquals(8, data.getIntOr("welvenia_hp", -1));
        assertEquals(3, data.getIntOr("welvenia_alloc_mp", -1));
        assertEquals(70, Welvenia.getMaxMp(fresh)); // 50 + (9 - 5) * 5
        assertEquals(70, Welvenia.getCurrentMp(fresh));
        // 26 is 20 + (8 - 5) * 2, from the hp of 8 carried through the clone.
        assertEquals(26.0F, fresh.getMaxHealth());
    }
}
