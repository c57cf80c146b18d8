/*
 * Plays Belgras's whole chapter-3 fight with one player: levels the player, writes the chapter
 * save at its boss step, starts the encounter by command and then loops hits until the boss is
 * removed. While a blocking story scene is up, the loop records it and skips it instead of
 * attacking; otherwise it attacks and checks that any phase change crossed 70% or 30% of max
 * health. Afterwards it checks the single soulstone drop, the level and experience gained, and the
 * chapter step moving on.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Belgras, chapter 3's boss, fought from his encounter to the chapter credit. */
class BossStoryBelgrasTest {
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
    void belgrasTurnsAtSeventyAndThirtyPercentDropsOnceAndCreditsTheChapter() {
        // 100000 experience brings the player to level 62, asserted next, and the remainder is
        // kept in exp.
        game.run("welvenia addexp 100000");
        game.run("welvenia stat attack all");
        assertEquals(62, player.getPersistentData().getIntOr("welvenia_level", 0));
        int exp = player.getPersistentData().getIntOr("welvenia_exp", 0);
        game.run("welvenia chapter testsite 3");
        // The save is written directly at the current schema, step c3_boss and started, so the
        // encounter command starts this chapter's boss.
        CompoundTag save = new CompoundTag();
        save.putInt("schema", WelveniaChapterProgress.SCHEMA);
        save.putString("step", "c3_boss");
        save.putBoolean("started", true);
        player.getPersistentData().put(WelveniaChapters.SAVE, save);
        assertTrue(game.run("welvenia chapter encounter").contains("[action bar] 생명을 빼앗는 자 · 보스전 시작"));
        // Found by its own class and held as the demon-boss type it extends, which carries the
        // scene and phase accessors.
        WelveniaDemonBossEntity belgras = player.level().getEntitiesOfClass(WelveniaBelgrasEntity.class, player.getBoundingBox().inflate(64)).getFirst();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_SWORD));

        Set<Integer> scenes = new TreeSet<>();
        List<String> said = new ArrayList<>();
        // Health ratio after the previous hit, starting from full.
        float before = 1.0F;
        // At most 400 turns, so a stuck fight fails the assertions instead of looping forever.
        for (int hits = 0; !belgras.isRemoved() && hits < 400; hits++) {
            player.setHealth(player.getMaxHealth());
            int scene = belgras.getStoryScene();
            if (WelveniaDemonBossStory.blocking(scene)) {
                // Each scene is skipped as its only viewer does: Esc, held for the defeat.
                scenes.add(scene);
                if (scene == WelveniaDemonBossStory.DEFEAT) {
                    game.minecraft().holdKey(256);
                    game.tick(12);
                    game.minecraft().releaseKey(256);
                } else game.run("key ESCAPE");
                // After a skip the turn ends with one tick and no attack, so no hit lands while a
                // scene is up.
                game.tick(1);
                continue;
            }
            int phase = belgras.getBossPhase();
            belgras.snapTo(player.getX(), player.getY(), player.getZ() + 2);
            player.attack(belgras);
            game.tick(5);
            said.addAll(game.printNewMessages());
            float ratio = belgras.getHealth() / belgras.getMaxHealth();
            // A phase change while alive must come from this hit crossing its line: 0.70 for phase
            // 2, 0.30 otherwise; e.g. 0.72 before and 0.68 after passes for phase 2.
            if (belgras.getBossPhase() != phase && belgras.isAlive()) {
                float threshold = belgras.getBossPhase() == 2 ? 0.70F : 0.30F;
                assertTrue(before > threshold && ratio <= threshold, "phase " + belgras.getBossPhase() + " from " + before + " to " + ratio);
            }
            before = ratio;
        }
        assertTrue(belgras.isRemoved(), "the defeat scene ended and took him away");
        assertEquals(Set.of(1, 2, 3, 4), scenes, "intro, both phase scenes and the defeat");

        Map<String, Integer> drops = new HashMap<>();
        // Drops within 40 blocks are summed by item id path, so split stacks of one item add up.
        for (ItemEntity item : player.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(40)))
            drops.merge(BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).getPath(), item.getItem().getCount(), Integer::sum);
        assertEquals(1, drops.get("belgras_soulstone"), drops.toString());
        // Belgras's 2000 EXP: 3150 of them fill level 62.
        assertEquals(63, player.getPersistentData().getIntOr("welvenia_level", 0));
        assertEquals(exp + 2000 - 3150, player.getPersistentData().getIntOr("welvenia_exp", 0));
        said.addAll(game.printNewMessages());
        assertTrue(said.contains("[action bar] 보스전 완료 · 마지막 장면이 끝나면 다음 단서를 확인하자."), said.toString());
        // Once the fight is over the chapter save moves on to step c3_return.
        assertEquals("c3_return", player.getPersistentData().getCompoundOrEmpty(WelveniaChapters.SAVE).getStringOr("step", ""));
    }
}
