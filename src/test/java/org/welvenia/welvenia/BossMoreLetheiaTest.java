package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Issue 13, job 3: Letheia from {@code welvenia spawnmob letheia}, her sloth and her two thresholds. */
class BossMoreLetheiaTest {
    private static Launcher game;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        player = game.player();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    private static void holdEscape() {
        game.minecraft().holdKey(256);
        game.tick(12);
        game.minecraft().releaseKey(256);
        game.tick(1);
    }

    private static long totalExp() {
        CompoundTag data = player.getPersistentData();
        int level = data.getIntOr("welvenia_level", 1);
        long total = data.getIntOr("welvenia_exp", 0);
        for (int l = 1; l < level; l++) total += 100 + (l - 1) * 50;
        return total;
    }

    private static void hit(WelveniaLetheiaEntity letheia) {
        player.setHealth(player.getMaxHealth());
        letheia.snapTo(player.getX(), player.getY(), player.getZ() + 3);
        player.attack(letheia);
        game.tick(11);
    }

    private static int count(Item item) {
        int n = 0;
        for (ItemEntity drop : player.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(40)))
            if (drop.getItem().is(item)) n += drop.getItem().getCount();
        return n;
    }

    @Test
    void herBlowsStackSlothUntilItBreaksIntoBlindnessThenSeventyAndThirtyPercentTurnHerPhases() {
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100000, 4));
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
        long exp = totalExp();
        double speed = player.getAttributeValue(Attributes.MOVEMENT_SPEED);
        assertEquals(1, game.command("welvenia spawnmob letheia"));
        WelveniaLetheiaEntity letheia = player.level().getEntitiesOfClass(WelveniaLetheiaEntity.class, player.getBoundingBox().inflate(40)).getFirst();
        letheia.snapTo(player.getX(), player.getY(), player.getZ() + 3);
        game.tick(2);
        assertEquals(1, letheia.getStoryScene(), "the intro opens when she finds a target");
        holdEscape();
        assertEquals(0, letheia.getStoryScene());

        // Phase one opens with the dream lash (stage 1): one stack of sloth, 4% slower once the
        // lash's own slowness is gone.
        assertTrue(waitFor(() -> WelveniaLetheiaSlothEffect.stacks(player) > 0, 200));
        assertEquals(1, letheia.getMotion());
        assertEquals(1, WelveniaLetheiaSlothEffect.stacks(player));
        player.removeEffect(MobEffects.SLOWNESS);
        assertEquals(speed * .96, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);

        float max = letheia.getMaxHealth();
        letheia.setHealth(max * .70F + 1F);
        hit(letheia);
        assertEquals(2, letheia.getLetheiaPhase(), "at 70% she turns to phase two");
        assertEquals(2, letheia.getStoryScene());
        holdEscape();
        player.removeEffect(Welvenia.LETHEIA_SLOTH);
        // Phase two starts at stage 5, whose dream zone keeps adding stacks: the third breaks
        // into slowness III, blindness and weakness and clears the sloth.
        assertTrue(waitFor(() -> player.hasEffect(MobEffects.BLINDNESS), 300));
        assertEquals(0, WelveniaLetheiaSlothEffect.stacks(player));
        assertEquals(2, player.getEffect(MobEffects.SLOWNESS).getAmplifier());
        assertTrue(player.hasEffect(MobEffects.WEAKNESS));

        letheia.setHealth(max * .30F + 1F);
        hit(letheia);
        assertEquals(3, letheia.getLetheiaPhase(), "at 30% phase three");
        assertEquals(3, letheia.getStoryScene());
        holdEscape();

        letheia.setHealth(1F);
        hit(letheia);
        assertFalse(letheia.isAlive());
        game.tick(5);
        assertEquals(1, count(Welvenia.LETHEIA_SOULSTONE.get()));
        assertEquals(1500, totalExp() - exp, "the boss table's reward");
        holdEscape(); // ends her defeat scene
    }

    private static boolean waitFor(java.util.function.BooleanSupplier done, int ticks) {
        for (int t = 0; t < ticks && !done.getAsBoolean(); t++) {
            player.setHealth(player.getMaxHealth());
            game.tick(1);
        }
        return done.getAsBoolean();
    }
}
