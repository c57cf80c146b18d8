/*
 * Measures the pride bow arrow bonuses on one shared game. shot sets level 80, gives the bow and
 * arrows, fires at a sturdy zombie placed dx blocks east and waits for the arrow to land. It then
 * asks WelveniaEquipmentEffects.outgoing what 10 damage from that arrow becomes. The test compares
 * two bows at 6 and 14 blocks, and a shorter draw.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The pride bows (WelveniaPrideBow): arrows scaled by bow, draw and flight distance. */
class EquipmentAwakenedPrideBowTest {
    static Launcher game;
    static ServerPlayer player;
    static ServerLevel level;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        player = game.player();
        level = player.level();
        // A yaw of -90 faces +X, so arrows fly toward zombies placed east of the player.
        player.setYRot(-90F);
        player.setXRot(0F);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /**
     * Shoots the bow at Lv.80 after drawing it for the given ticks at a sturdy zombie dx blocks
     * ahead; returns what 10 damage from that arrow
     * becomes once it landed.
     */
    static float shot(Item bow, int draw, double dx) {
        player.getPersistentData().putInt("welvenia_level", 80);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(bow));
        // Arrows in slot 20 give the bow ammunition to draw with.
        player.getInventory().setItem(20, new ItemStack(Items.ARROW, 8));
        LivingEntity zombie = Welvenia.ZOMBIE_ENTITY.get().create(level, EntitySpawnReason.COMMAND);
        zombie.snapTo(player.getX() + dx, player.getY(), player.getZ());
        level.addFreshEntity(zombie);
        // The +1000 max-health modifier and full health keep the zombie alive, so a landed hit
        // shows up as lost health.
        zombie.getAttribute(Attributes.MAX_HEALTH).addTransientModifier(new AttributeModifier(Identifier.parse("test:sturdy"),
                1000, AttributeModifier.Operation.ADD_VALUE));
        zombie.setHealth(1000);
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        game.tick(draw);
        // A vanilla bow reaches full power after 20 ticks of drawing, so a 15-tick draw is not
        // full.
        player.releaseUsingItem();
        // The arrow is found just after release, while it is still within three blocks of the
        // player.
        AbstractArrow arrow = level.getEntitiesOfClass(AbstractArrow.class, player.getBoundingBox().inflate(3),
                a -> a.getOwner() == player).getFirst();
        game.tick(12);
        assertTrue(zombie.getHealth() < 1000F, "arrow hit at " + dx);
        zombie.discard();
        // The damage is computed after landing, so the arrow's recorded shot (draw and distance)
        // feeds into the result.
        return WelveniaEquipmentEffects.outgoing(player, zombie, player.damageSources().arrow(arrow, player), false, 10F);
    }

    @Test
    void prideBowsScaleByBowAndFullDrawPastTwelveBlocks() {
        Item wyrm = WelveniaArsenal.item("pride_wyrm_bow");
        // The wyrm bow gives x1.4 at 6 blocks and x1.6 at 14 blocks, past the 12-block mark.
        assertEquals(14F, shot(wyrm, 20, 6), 1e-4);
        assertEquals(16F, shot(wyrm, 20, 14), 1e-4);
        // Not fully drawn: no crit arrow, no full-draw bonus however far it flew.
        assertEquals(14F, shot(wyrm, 15, 14), 1e-4);

        Item awakened = WelveniaAwakenedWeapons.item("awakened_pride_bow");
        // The awakened bow gives x1.55 at 6 blocks and x1.85 at 14 blocks.
        assertEquals(15.5F, shot(awakened, 20, 6), 1e-4);
        assertEquals(18.5F, shot(awakened, 20, 14), 1e-4);
    }
}
