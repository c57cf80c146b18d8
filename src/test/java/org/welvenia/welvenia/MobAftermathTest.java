/*
 * Spawns a grave ghoul with the `welvenia` command in one shared game and waits for its
 * telegraphed strike to apply Hunger. It then beats the ghoul to death and checks the material
 * drop and the EXP gained. Each tick the player is healed and the ghoul is pinned 1.5 blocks along
 * +Z, so the fight runs at a fixed distance.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A grave ghoul (aftermath mobs) from {@code welvenia spawnmob grave_ghoul}. */
class MobAftermathTest {
    private static Launcher game;

    @BeforeAll
    static void start() {
        game = Launcher.start();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @Test
    void ghoulStrikesAfterItsWarningWithHungerThenDropsItsMaterialAndExp() {
        game.command("welvenia spawnmob grave_ghoul");
        WelveniaAftermathEntity ghoul = null;
        for (Entity e : game.player().level().entityList())
            if (e instanceof WelveniaAftermathEntity mob && mob.kind() == WelveniaAftermathRoster.GHOUL) ghoul = mob;
        boolean warned = false;
        // Stops as soon as Hunger appears, or after 200 ticks. `warned` is OR-accumulated because
        // the WINDUP action lasts only some of those ticks.
        for (int t = 0; t < 200 && !game.player().hasEffect(MobEffects.HUNGER); t++) {
            game.player().setHealth(game.player().getMaxHealth());
            ghoul.snapTo(game.player().getX(), game.player().getY(), game.player().getZ() + 1.5);
            game.tick(1);
            warned |= ghoul.action() == WelveniaAftermathEntity.WINDUP;
        }
        assertTrue(warned, "a telegraph before the hit");
        assertTrue(game.player().hasEffect(MobEffects.HUNGER), "a ghoul's hit starves");
        long before = PlayerExp.total(game.player());
        // Strength at amplifier 20 for 100000 ticks makes each swing heavy enough that the ghoul
        // dies well within the 50-hit cap. The 11 ticks between swings keep the hits apart.
        game.player().addEffect(new MobEffectInstance(MobEffects.STRENGTH, 100000, 20));
        for (int hits = 0; ghoul.isAlive() && hits < 50; hits++) {
            game.player().setHealth(game.player().getMaxHealth());
            game.player().attack(ghoul);
            game.tick(11);
        }
        assertFalse(ghoul.isAlive());
        game.tick(5);
        int material = 0;
        // Sums counts across every matching item entity, since the drop may lie in more than one
        // stack.
        for (Entity e : game.player().level().entityList())
            if (e instanceof ItemEntity drop && drop.getItem().is(WelveniaAftermathContent.material(WelveniaAftermathRoster.GHOUL)))
                material += drop.getItem().getCount();
        assertTrue(material == 1 || material == 2, "material " + material);
        // EXP is measured against the total taken before the fight, so exactly 72 must come from
        // this kill.
        assertEquals(72, PlayerExp.total(game.player()) - before);
    }
}
