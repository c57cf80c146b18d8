/*
 * Drives the artifact screen and the equip, unequip and close payloads on one game shared by all
 * tests. send fills in the server's current revision, so a request is stale only when a test
 * builds the Action itself with an older number. One session id is opened and reused through
 * equips, refusals, an unequip and a close, and max health and revision are read after each step
 * to show what was accepted.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Artifacts (the screen is opened here; its drawing is tested elsewhere). */
class EquipmentArtifactsTest {
    static Launcher game;
    static ServerPlayer player;
    static ServerLevel level;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        player = game.player();
        level = player.level();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    static ItemStack artifact(String id) {
        return new ItemStack(WelveniaArtifactContent.item(id));
    }

    /** What the client sends: kind, its session token, the revision it saw, slots and the artifact id. */
    static void send(int kind, String session, int inventorySlot, int artifactSlot, String id) {
        // The revision is read at send time, so each request made through send matches the
        // server's current one.
        ClientPacketDistributor.sendToServer(new WelveniaArtifactNetwork.Action(kind, session,
                WelveniaArtifacts.revision(player), inventorySlot, artifactSlot, id));
    }

    static int urcans() {
        int count = 0;
        // Counts slots 0 to 35 holding urcan: it counts stacks, not items.
        for (int i = 0; i < 36; i++) if (player.getInventory().getItem(i).is(WelveniaArtifactContent.item("artifact_urcan"))) count++;
        return count;
    }

    @Test
    void commandAndRightClickOpenTheArtifactScreen() {
        // The game is shared, so any screen left open by another test is closed first.
        game.minecraft().gui.setScreen(null);
        game.command("welvenia artifacts");
        assertInstanceOf(WelveniaArtifactScreen.class, game.minecraft().gui.screen());
        game.minecraft().gui.setScreen(null);
        assertNull(game.minecraft().gui.screen());

        player.setItemInHand(InteractionHand.MAIN_HAND, artifact("artifact_boneweaver"));
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertInstanceOf(WelveniaArtifactScreen.class, game.minecraft().gui.screen());
        game.minecraft().gui.setScreen(null);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void equipUnequipAndRefusalsThroughThePayloads() {
        // Level 12 allows urcan but not ivelia.
        player.getPersistentData().putInt("welvenia_level", 12);
        player.getInventory().setItem(9, artifact("artifact_urcan"));
        player.getInventory().setItem(10, artifact("artifact_urcan"));
        player.getInventory().setItem(11, artifact("artifact_ivelia"));
        String session = "ui:" + UUID.randomUUID();
        // OPEN registers the session id; equips under an unregistered id are dropped.
        send(WelveniaArtifactNetwork.OPEN, session, -1, -1, "");

        int before = WelveniaArtifacts.revision(player);
        send(WelveniaArtifactNetwork.EQUIP, session, 9, 0, "artifact_urcan");
        assertTrue(WelveniaArtifacts.has(player, "artifact_urcan"));
        assertTrue(player.getInventory().getItem(9).isEmpty());
        // Each accepted change raises the revision by exactly one.
        assertEquals(before + 1, WelveniaArtifacts.revision(player));
        // Max health 20.8 is the base 20 plus 0.8 from urcan; after the unequip it drops back to
        // 20.
        assertEquals(20.8, player.getAttributeValue(Attributes.MAX_HEALTH), 1e-6);

        // The same artifact in a second slot, one above the level, a stale revision and an
        // unknown session change nothing.
        send(WelveniaArtifactNetwork.EQUIP, session, 10, 1, "artifact_urcan");
        send(WelveniaArtifactNetwork.EQUIP, session, 11, 2, "artifact_ivelia");
        // Passes before, one less than the current revision, so the server sees a stale request.
        ClientPacketDistributor.sendToServer(new WelveniaArtifactNetwork.Action(WelveniaArtifactNetwork.EQUIP, session,
                before, 10, 1, "artifact_urcan"));
        send(WelveniaArtifactNetwork.EQUIP, "ui:" + UUID.randomUUID(), 10, 1, "artifact_urcan");
        // The unchanged revision shows that all four requests above were refused.
        assertEquals(before + 1, WelveniaArtifacts.revision(player));
        assertTrue(WelveniaArtifacts.equipped(player).get(1).isEmpty() && WelveniaArtifacts.equipped(player).get(2).isEmpty());
        assertTrue(player.getInventory().getItem(10).is(WelveniaArtifactContent.item("artifact_urcan")));
        assertTrue(player.getInventory().getItem(11).is(WelveniaArtifactContent.item("artifact_ivelia")));

        // Unequipping slot 0 puts urcan back into the inventory, so two urcan stacks are counted.
        send(WelveniaArtifactNetwork.UNEQUIP, session, -1, 0, "artifact_urcan");
        assertTrue(WelveniaArtifacts.equipped(player).get(0).isEmpty());
        assertEquals(2, urcans());
        assertEquals(20.0, player.getAttributeValue(Attributes.MAX_HEALTH), 1e-6);

        // After close the session is gone: an equip is dropped.
        send(WelveniaArtifactNetwork.CLOSE, session, -1, -1, "");
        send(WelveniaArtifactNetwork.EQUIP, session, 10, 0, "artifact_urcan");
        assertTrue(WelveniaArtifacts.equipped(player).get(0).isEmpty());
    }

    @Test
    void bulgaKilledByThePlayerDropsItsArtifact() {
        LivingEntity bulga = Welvenia.BULGA_ENTITY.get().create(level, EntitySpawnReason.COMMAND);
        bulga.snapTo(player.getX() + 2, player.getY(), player.getZ());
        level.addFreshEntity(bulga);
        // Health 1 and 1000 damage from the player's attack kill Bulga in one hit, so the death
        // counts as a player kill.
        bulga.setHealth(1F);
        bulga.hurtServer(level, player.damageSources().playerAttack(player), 1000F);
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, bulga.getBoundingBox().inflate(2),
                e -> e.getItem().is(WelveniaArtifactContent.item("artifact_bulga"))).size() == 1);
    }
}
