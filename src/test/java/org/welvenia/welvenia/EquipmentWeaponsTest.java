/*
 * Runs the level-gated arsenal weapons in one launched game that is shared by every test in the
 * class. Each test sets its own held item and `welvenia_level` through `hold`, because health,
 * persistent data and effects carry over from one test to the next. `reset` wipes the arsenal
 * cooldown keys and restores health before each test. The tests cover the dagger's refusal and
 * poison proc, tooltip text, the outgoing-damage and healing multipliers, and how a fired arrow
 * keeps the bow it came from.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The level-gated arsenal weapons. */
class EquipmentWeaponsTest {
    /**
     * Started once in `start` and stopped once in `stop`; `player` and `level` point at that
     * game's only player and its level for the whole class.
     */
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

    @BeforeEach
    void reset() {
        // Collects every persistent key with the `welvenia_arsenal_` prefix into a list first and
        // removes them afterwards, so the key set is not changed while it is being streamed. This
        // clears cooldowns such as the dagger's proc, so one test cannot block another's proc.
        player.getPersistentData().keySet().stream().filter(k -> k.startsWith("welvenia_arsenal_")).toList()
                .forEach(player.getPersistentData()::remove);
        player.setHealth(player.getMaxHealth());
    }

    /**
     * Sets both inputs the level gate reads: a fresh stack of the arsenal item in the main hand,
     * and the player's `welvenia_level`.
     */
    static void hold(String id, int playerLevel) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WelveniaArsenal.item(id)));
        player.getPersistentData().putInt("welvenia_level", playerLevel);
    }

    /**
     * Puts the mob 1.5 blocks along +X from the player, in reach for `player.attack`. The cast to
     * `Mob` assumes every type passed in creates one.
     */
    static <T extends LivingEntity> T spawn(EntityType<T> type) {
        T mob = type.create(level, EntitySpawnReason.COMMAND);
        mob.snapTo(player.getX() + 1.5, player.getY(), player.getZ());
        ((Mob) mob).setNoAi(true); // a foe to hit, not one that hits back
        level.addFreshEntity(mob);
        return mob;
    }

    static List<String> tooltip(Item item) {
        // Uses the NORMAL tooltip flag and flattens each component to its plain string, so the
        // assertions compare the visible text only.
        return new ItemStack(item).getTooltipLines(Item.TooltipContext.of(level), player, TooltipFlag.NORMAL)
                .stream().map(Component::getString).toList();
    }

    @Test
    void daggerAboveLevelIsRefusedAndPoisonsOnceLevelReached() {
        // At level 1 the swing is refused outright: the zombie's health stays at `full`, and the
        // printed refusal names Lv.15.
        hold("bramblefang_dagger", 1);
        LivingEntity zombie = spawn(Welvenia.ZOMBIE_ENTITY.get());
        float full = zombie.getHealth();
        player.attack(zombie);
        assertEquals(full, zombie.getHealth());
        assertTrue(game.printNewMessages().contains("레벨이 부족합니다. Lv.15 이상이어야 합니다."));

        player.getPersistentData().putInt("welvenia_level", 15);
        player.attack(zombie);
        assertTrue(zombie.getHealth() < full);
        assertTrue(zombie.hasEffect(MobEffects.POISON));

        // The dagger proc shares one cooldown (100 ticks): a second hit at once gives no poison.
        LivingEntity other = spawn(Welvenia.ZOMBIE_ENTITY.get());
        player.attack(other);
        assertFalse(other.hasEffect(MobEffects.POISON));
        // Ticking exactly the cooldown length shows the proc is ready again once 100 ticks have
        // passed.
        game.tick(100);
        LivingEntity third = spawn(Welvenia.ZOMBIE_ENTITY.get());
        player.attack(third);
        assertTrue(third.hasEffect(MobEffects.POISON));
    }

    @Test
    void tooltipShowsNameEffectRarityAndLevel() {
        List<String> sword = tooltip(WelveniaArsenal.item("barkwarden_sword"));
        // `containsAll` ignores line order and any other lines; the whole tooltip is the failure
        // message, so a mismatch shows what was actually listed.
        assertEquals("수피 파수꾼의 검", new ItemStack(WelveniaArsenal.item("barkwarden_sword")).getHoverName().getString());
        assertTrue(sword.containsAll(List.of("언데드에게 근접 피해 +15%", "희귀", "필요 레벨: 15")), sword.toString());
        List<String> staff = tooltip(WelveniaArsenal.item("bloodrite_staff"));
        assertTrue(staff.containsAll(List.of("영웅", "필요 레벨: 45")), staff.toString());
    }

    @Test
    void meleeAndMagicMultipliersFollowWeaponTargetAndLevel() {
        LivingEntity zombie = spawn(Welvenia.ZOMBIE_ENTITY.get());
        LivingEntity boar = spawn(Welvenia.BOAR_ENTITY.get());
        var melee = player.damageSources().playerAttack(player);
        hold("barkwarden_sword", 15);
        // At Lv.15 the sword gives 10 × 1.15 = 11.5 against the zombie but leaves the boar's 10
        // unchanged, so the bonus depends on the target. One level lower, the same zombie hit
        // stays at 10.
        assertEquals(11.5F, WelveniaEquipmentEffects.outgoing(player, zombie, melee, false, 10F), 1e-4);
        assertEquals(10F, WelveniaEquipmentEffects.outgoing(player, boar, melee, false, 10F), 1e-4);
        hold("barkwarden_sword", 14);
        assertEquals(10F, WelveniaEquipmentEffects.outgoing(player, zombie, melee, false, 10F), 1e-4);
        hold("cavern_prism_staff", 15);
        // With the magic flag set, the prism staff turns 10 into 11.2 (×1.12) against a boar, so
        // its bonus is not tied to undead targets.
        assertEquals(11.2F, WelveniaEquipmentEffects.outgoing(player, boar, melee, true, 10F), 1e-4);
        hold("dawnroot_healing_staff", 15);
        assertEquals(1.08F, WelveniaArsenalEffects.healing(player), 1e-4);
    }

    @Test
    void arrowsKeepTheBowThatFiredThem() {
        hold("briar_hunting_bow", 15);
        // The bow's copy is passed as the firing weapon; the arrow is expected to record the bow
        // id under `WelveniaArsenalArrow`. The `?` default tells an absent tag apart from an empty
        // one.
        Arrow tagged = new Arrow(level, player, new ItemStack(Items.ARROW), player.getMainHandItem().copy());
        level.addFreshEntity(tagged);
        assertEquals("briar_hunting_bow", tagged.getPersistentData().getStringOr("WelveniaArsenalArrow", "?"));
        // The shooter now holds something else: the arrow still counts as the bow's (x1.12).
        hold("barkwarden_sword", 15);
        LivingEntity boar = spawn(Welvenia.BOAR_ENTITY.get());
        // Damage runs through an arrow damage source whose direct entity is the tagged arrow. It
        // gives 10 × 1.12 = 11.2 even though the shooter now holds the sword.
        assertEquals(11.2F, WelveniaEquipmentEffects.outgoing(player, boar, player.damageSources().arrow(tagged, player), false, 10F), 1e-4);

        // Below the bow's level the arrow still gets the key, but with an empty string: the
        // assertion would read `?` if the key were missing.
        hold("briar_hunting_bow", 1);
        Arrow under = new Arrow(level, player, new ItemStack(Items.ARROW), player.getMainHandItem().copy());
        level.addFreshEntity(under);
        assertEquals("", under.getPersistentData().getStringOr("WelveniaArsenalArrow", "?"));
    }
}
