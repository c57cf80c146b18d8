/*
 * Casts an ascension skill from a normal skill slot and checks the level gate that guards it. One
 * launcher is shared by the whole class, so each test writes the level it needs before acting. The
 * level 54 test resets the loadout because the other test may already have put crescent_follow
 * into slot 1. The hit test measures the zombie's health, the client particles and the cooldown
 * key that a cast writes.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.KeyMapping;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Ascension skills (ids 901-948) cast through the same slots at level 55+, with cues to the client. */
class SkillAscensionTest {
    private static Launcher game;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        player = game.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        player.getPersistentData().putInt("welvenia_job", Welvenia.Job.WARRIOR.getId());
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @Test
    void crescentFollowCastFromSlotOneHitsAndCuesTheClient() {
        // 60 is at or above the 55 needed, and MP is refilled so the cast is not refused.
        player.getPersistentData().putInt("welvenia_level", 60);
        game.run("welvenia refillmp");
        assertTrue(game.run("welvenia equip 1 crescent_follow").contains("1번 슬롯에 반월 추격 스킬을 장착했습니다."));
        game.run("welvenia spawnmob zombie");
        // One tick lets the zombie take its variant's health before the hit is measured.
        game.tick(1);
        Mob zombie = player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(20), Mob::isAlive).getFirst();
        // The zombie is moved 2.5 blocks from the player along z so the crescent can reach it.
        zombie.snapTo(player.getX(), player.getY(), player.getZ() + 2.5);
        float health = zombie.getHealth();
        // The particles are cleared so that any particle seen after the key press comes from the
        // cast's cue.
        game.minecraft().particleEngine.clearParticles();

        KeyMapping.get("key.welvenia.skill1").press();
        // Five ticks are enough for the client cue. The further 15 let the hit land before health
        // is compared.
        game.tick(5);
        assertFalse(game.minecraft().particleEngine.particles().isEmpty(), "ascension_cue played on the client");
        game.tick(15);

        assertTrue(zombie.getHealth() < health, "the crescent hit");
        // The cast writes a game-time value under welvenia_skill_cd_skill_ followed by the skill
        // id, so a value above 0 means the cooldown started.
        assertTrue(player.getPersistentData().getLongOr("welvenia_skill_cd_skill_" + WelveniaSkills.Skill.WARRIOR_CRESCENT_FOLLOW.getId(), 0L) > 0);
    }

    @Test
    void belowLevel55TheAscensionSkillIsNotLearned() {
        player.getPersistentData().putInt("welvenia_level", 54);
        // Slot 1 holds WARRIOR_SLASH after the reset, and the refused equip must leave it there.
        game.run("welvenia loadout reset");
        assertTrue(game.run("welvenia equip 1 crescent_follow").contains("아직 배우지 않은 스킬입니다. Lv.55에 배웁니다."));
        assertEquals(WelveniaSkills.Skill.WARRIOR_SLASH, WelveniaSkills.getEquippedSkill(player, 1));
    }
}
