/*
 * Checks the mod's damage rules through real attacks and hurts, on a freshly started game for each
 * test. Each hit spawns a new mob of a given type beside the player with its armor zeroed, attacks
 * it once, measures the health lost, takes the last chat line as the report, then discards the
 * mob. Because a 1.5× critical can land on any hit, comparisons go through Hit.plain, which
 * divides it back out, so two blows compare whether or not either rolled a critical. Levels are
 * reached with addexp at the same per-level cost PlayerExp uses, and stat points are spent with
 * the stat command.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The damage rules on hits dealt and taken, crits and level-gated equipment. */
class ProgressionCombatTest {
    /**
     * A new game per test, so levels, stats and jobs never carry from one test to the next.
     */
    private Launcher game;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        game = Launcher.start();
        player = game.player();
        // Drains the startup messages so the first hit's last line is its own report.
        game.printNewMessages();
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    private <T extends LivingEntity> T spawn(EntityType<T> type) {
        T mob = type.create(player.level(), EntitySpawnReason.COMMAND);
        // 1.5 blocks along X from the player, well within melee reach.
        mob.setPos(player.getX() + 1.5, player.getY(), player.getZ());
        mob.getAttribute(Attributes.ARMOR).setBaseValue(0.0); // blows compare, and a critical divides out, without armor's curve
        player.level().addFreshEntity(mob);
        return mob;
    }

    /** The player hits a fresh mob of the type once; returns the health lost and the action-bar line. */
    private Hit hit(EntityType<? extends LivingEntity> type) {
        // A fresh mob each time sidesteps the hurt cooldown of the mob struck before, and
        // discarding it afterwards keeps struck mobs from piling up around the player.
        LivingEntity mob = spawn(type);
        float before = mob.getHealth();
        player.attack(mob);
        List<String> lines = game.printNewMessages();
        mob.discard();
        // When the hit printed nothing the line is empty, so critical() is false and plain()
        // returns the damage unchanged.
        return new Hit(before - mob.getHealth(), lines.isEmpty() ? "" : lines.get(lines.size() - 1));
    }

    private record Hit(float damage, String line) {
        boolean critical() {
            return line.startsWith("[action bar] 치명타!");
        }

        /** The damage without the mod's own critical roll (x1.5 for the jobless player). */
        float plain() {
            // For example a critical that took 6.0 health reads as 4.0 plain.
            return critical() ? damage / 1.5F : damage;
        }
    }

    private void levelUpTo(int level) {
        int exp = 0;
        // Level l costs 100 + 50·(l−1) EXP, so levelUpTo(11) sums 1000 + 50·45 = 3250 and grants
        // it in one addexp.
        for (int l = 1; l < level; l++) exp += 100 + 50 * (l - 1);
        game.run("welvenia addexp " + exp);
    }

    private void mentorNearby() {
        WelveniaVillageNpcEntity npc = Welvenia.VILLAGE_NPC_ENTITY.get().create(player.level(), EntitySpawnReason.COMMAND);
        WelveniaProfessions.configure(npc, "normal");
        npc.setPos(player.getX() - 2, player.getY(), player.getZ());
        player.level().addFreshEntity(npc);
    }

    @Test
    void theAttackStatMultipliesDamageAndTheActionBarReportsIt() {
        Hit base = hit(Welvenia.SLIME_ENTITY.get());
        assertTrue(base.damage() > 0);
        // The report shows the measured damage with one decimal, with the critical prefix only
        // when the roll hit.
        assertEquals(String.format(java.util.Locale.ROOT, "%s피해 %.1f",
                base.critical() ? "[action bar] 치명타! " : "[action bar] ", base.damage()), base.line());

        levelUpTo(11); // attack 15 and 50 points
        game.run("welvenia stat attack 40"); // attack 55: x2.0
        // The tolerance absorbs float rounding from dividing a critical back out.
        assertEquals(2.0F * base.plain(), hit(Welvenia.SLIME_ENTITY.get()).plain(), 1e-4F);
    }

    @Test
    void aCriticalRollMultipliesByOneAndAHalfAndTheHostsFallingCritIsOff() {
        float plain = hit(Welvenia.SLIME_ENTITY.get()).plain();
        // A hit while falling is a critical for the host; the mod turns that off.
        player.fallDistance = 2.0;
        player.setOnGround(false);
        // A fall distance of 2 while off the ground meets the host's falling-critical condition,
        // yet the plain damage matches the grounded hit.
        Hit falling = hit(Welvenia.SLIME_ENTITY.get());
        assertEquals(plain, falling.plain(), 1e-4F);
        player.fallDistance = 0.0;
        player.setOnGround(true);

        Hit critical = null;
        // At a 5% chance, 400 hits with no critical has a probability of about 0.95^400 ≈ 1.2e-9,
        // so the loop almost surely finds one.
        for (int i = 0; i < 400 && critical == null; i++) {
            Hit h = hit(Welvenia.SLIME_ENTITY.get());
            if (h.critical()) critical = h;
        }
        assertTrue(critical != null, "no critical in 400 hits at 5%");
        assertEquals(1.5F * plain, critical.damage(), 1e-4F);
        // The saved key reads 0 rather than the -1 fallback, so the attack path wrote it.
        assertEquals(0, player.getPersistentData().getIntOr("welvenia_last_crit", -1));
    }

    @Test
    void theWarriorBonusAndAWeaponEffectApply() {
        levelUpTo(40);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Welvenia.OLD_IRON_SWORD.get()));
        float slime = hit(Welvenia.SLIME_ENTITY.get()).plain();
        float zombie = hit(Welvenia.ZOMBIE_ENTITY.get()).plain();

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Welvenia.ANCIENT_SOUL_BLADE.get()));
        assertEquals(1.2F * zombie, hit(Welvenia.ZOMBIE_ENTITY.get()).plain(), 1e-4F); // undead bane
        // The undead bane leaves slime damage equal to the old iron sword's.
        assertEquals(slime, hit(Welvenia.SLIME_ENTITY.get()).plain(), 1e-4F);

        // Bare-handed, so the warrior's sword mastery stays out of it.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // A job mentor configured as normal stands two blocks away when choose warrior runs; the
        // warrior bonus then shows as 1.05× on a bare-handed hit.
        mentorNearby();
        game.run("welvenia choose warrior");
        assertEquals(1.05F * slime, hit(Welvenia.SLIME_ENTITY.get()).plain(), 1e-4F);
    }

    @Test
    void defenseMitigatesDamageTakenDownToOne() {
        LivingEntity slime = spawn(Welvenia.SLIME_ENTITY.get());
        player.hurtServer(player.level(), player.damageSources().mobAttack(slime), 10.0F);
        // At Lv.1 with no spent defense a 10-point hit passes through whole and is reported as
        // damage received.
        assertEquals(10.0F, player.getMaxHealth() - player.getHealth(), 1e-4F);
        assertEquals(List.of("[action bar] 받은 피해 10.0"), game.printNewMessages());

        levelUpTo(21); // defense 25 and 100 points
        game.run("welvenia stat defense 80"); // defense 105: half the damage
        player.setHealth(player.getMaxHealth());
        // Health is refilled and the hurt cooldown cleared so the next hurt is not skipped and its
        // loss is measured from full.
        player.invulnerableTime = 0;
        player.hurtServer(player.level(), player.damageSources().mobAttack(slime), 10.0F);
        assertEquals(5.0F, player.getMaxHealth() - player.getHealth(), 1e-4F);

        player.setHealth(player.getMaxHealth());
        player.invulnerableTime = 0;
        player.hurtServer(player.level(), player.damageSources().mobAttack(slime), 1.0F);
        // At defense 105 a 1.0 hit would halve to 0.5, but the taken damage stays at the floor of
        // 1.0.
        assertEquals(1.0F, player.getMaxHealth() - player.getHealth(), 1e-4F);
    }

    @Test
    void aWeaponAboveThePlayersLevelCannotAttack() {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Welvenia.GRIMOS_HUNGER_BLADE.get()));
        Hit refused = hit(Welvenia.SLIME_ENTITY.get());
        assertEquals(0.0F, refused.damage());
        // The refused weapon deals 0, and its level message is the last line, sent without the
        // action-bar prefix.
        assertEquals("레벨이 부족합니다. Lv.45 이상이어야 합니다.", refused.line());

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Welvenia.OLD_IRON_SWORD.get()));
        assertTrue(hit(Welvenia.SLIME_ENTITY.get()).damage() > 0);
    }

    @Test
    void aBowOrShieldAboveThePlayersLevelCannotBeUsed() {
        ItemStack bow = new ItemStack(Welvenia.BELGRAS_OATH_BOW.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, bow);
        // FAIL with no use in progress; the bow's refusal comes through the action bar instead.
        assertEquals(InteractionResult.FAIL, player.gameMode.useItem(player, player.level(), bow, InteractionHand.MAIN_HAND));
        assertFalse(player.isUsingItem());
        assertEquals(List.of("[action bar] 레벨이 부족합니다. Lv.50 이상이어야 합니다."), game.printNewMessages());

        ItemStack shield = new ItemStack(Welvenia.GRUK_ROUND_SHIELD.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, shield);
        assertEquals(InteractionResult.FAIL, player.gameMode.useItem(player, player.level(), shield, InteractionHand.MAIN_HAND));
        assertFalse(player.isUsingItem());

        levelUpTo(10);
        // At Lv.10 the same shield use returns CONSUME and starts using it, so the shield needs
        // Lv.10 or less.
        assertEquals(InteractionResult.CONSUME, player.gameMode.useItem(player, player.level(), shield, InteractionHand.MAIN_HAND));
        assertTrue(player.isUsingItem());
    }
}
