/*
 * One game and one player are shared by the whole class. The test spawns Ordion, hands the player
 * a netherite sword, then loops: it refills the player, skips any blocking story scene while
 * noting its number, and otherwise pulls him close, hits him and tracks the lowest health ratio
 * seen in phase one. When he is removed it checks which scenes played, where phase one stopped,
 * what dropped and how his EXP moved the player's level.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Astral Sentinel (Ordion) fought from {@code welvenia spawnboss astral_sentinel} to his death. */
class BossAstralSentinelTest {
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

    @Test
    void phaseOneStopsAtFiftyFivePercentThenTheCoreDropsOnceAndTheExpIsPaid() {
        game.run("welvenia addexp 100000");
        game.run("welvenia stat attack all");
        // Read after the addexp grant, so the final assertion measures only his reward.
        int exp = player.getPersistentData().getIntOr("welvenia_exp", 0);
        game.run("welvenia spawnboss astral_sentinel");
        // Takes the first Astral entity within 40 blocks; getFirst throws if none is there.
        WelveniaAstralEntity ordion = player.level().getEntitiesOfClass(WelveniaAstralEntity.class, player.getBoundingBox().inflate(40)).getFirst();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_SWORD));

        Set<Integer> scenes = new TreeSet<>();
        float lowestInPhaseOne = 1.0F;
        // The loop waits for removal, not death, because he stays until the defeat scene ends; 400
        // passes bound it.
        for (int hits = 0; !ordion.isRemoved() && hits < 400; hits++) {
            player.setHealth(player.getMaxHealth());
            int scene = ordion.getStoryScene();
            if (WelveniaAstralStory.blocking(scene)) {
                // Every Astral scene is skipped by holding Esc for 12 ticks.
                scenes.add(scene);
                game.minecraft().holdKey(256);
                game.tick(12);
                game.minecraft().releaseKey(256);
                // One more tick after the release, so the key's release lands before the next
                // pass.
                game.tick(1);
                continue;
            }
            // Phase is read before the swing, so the blow that ends phase one still counts toward
            // the lowest ratio.
            boolean phaseOne = ordion.phase() == 1;
            ordion.snapTo(player.getX(), player.getY(), player.getZ() + 2);
            player.attack(ordion);
            if (phaseOne) lowestInPhaseOne = Math.min(lowestInPhaseOne, ordion.getHealth() / ordion.getMaxHealth());
            game.tick(10);
        }
        assertTrue(ordion.isRemoved(), "the defeat scene ended and took him away");
        assertEquals(Set.of(1, 2, 4), scenes, "intro, the phase-two scene and the defeat");
        // Phase one's hits stop at 55%, where phase two begins.
        assertEquals(0.55F, lowestInPhaseOne, 1e-4F);

        Map<String, Integer> drops = new HashMap<>();
        // Counts are merged by item id, so comparing with a one-entry map also proves nothing else
        // dropped.
        for (ItemEntity item : player.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(40)))
            drops.merge(BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).getPath(), item.getItem().getCount(), Integer::sum);
        assertEquals(Map.of("astral_core", 1), drops);
        // His 6400 EXP from level 62: 3150 fill level 62 and 3200 level 63.
        assertEquals(64, player.getPersistentData().getIntOr("welvenia_level", 0));
        // The 6400 less 6350 spent on two levels leaves exactly exp + 50.
        assertEquals(exp + 6400 - 3150 - 3200, player.getPersistentData().getIntOr("welvenia_exp", 0));
    }
}
