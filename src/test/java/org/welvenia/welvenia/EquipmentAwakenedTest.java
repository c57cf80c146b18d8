package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.KeyMapping;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The awakened weapons (WelveniaAwakenedEffects): multipliers, procs and their
 * cooldowns. Targets are sturdy, so they live through every hit.
 */
class EquipmentAwakenedTest {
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
        player.getPersistentData().keySet().stream()
                .filter(k -> k.startsWith("welvenia_soul_equipment_") || k.startsWith("welvenia_skill_cd_")).toList()
                .forEach(player.getPersistentData()::remove);
        for (LivingEntity mob : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(40), e -> e != player)) mob.discard();
        player.removeAllEffects();
        player.setHealth(player.getMaxHealth());
        player.setYRot(-90F);
        player.setXRot(0F);
    }

    static void hold(String id, int playerLevel) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WelveniaAwakenedWeapons.item(id)));
        player.getPersistentData().putInt("welvenia_level", playerLevel);
    }

    /** A sturdy mob dx blocks ahead (+X), facing the given yaw (-90 is away from the player). */
    static <T extends LivingEntity> T spawn(EntityType<T> type, double dx, float yaw) {
        T mob = type.create(level, EntitySpawnReason.COMMAND);
        mob.snapTo(player.getX() + dx, player.getY(), player.getZ());
        mob.setYRot(yaw);
        ((Mob) mob).setNoAi(true); // a foe to hit, not one that hits back or turns
        level.addFreshEntity(mob);
        // A modifier, since the zombie sets its base health on its first tick.
        mob.getAttribute(Attributes.MAX_HEALTH).addTransientModifier(new AttributeModifier(Identifier.parse("test:sturdy"),
                1000, AttributeModifier.Operation.ADD_VALUE));
        mob.setHealth(1000);
        return mob;
    }

    static float melee(LivingEntity target) {
        return WelveniaEquipmentEffects.outgoing(player, target, player.damageSources().playerAttack(player), false, 10F);
    }

    @Test
    void daggerHitsHarderFromBehindAndSlowsAndHastesOncePer80Ticks() {
        hold("awakened_lucerina_dagger", 80);
        LivingEntity back = spawn(Welvenia.ZOMBIE_ENTITY.get(), 1.5, -90F);
        LivingEntity front = spawn(Welvenia.ZOMBIE_ENTITY.get(), 1.5, 90F);
        assertEquals(13.5F, melee(back), 1e-4);
        assertEquals(10F, melee(front), 1e-4);
        // Only enemies: a villager from behind gives nothing; nor does the dagger under Lv.80.
        assertEquals(10F, melee(spawn(Welvenia.VILLAGE_NPC_ENTITY.get(), 1.5, -90F)), 1e-4);
        hold("awakened_lucerina_dagger", 79);
        assertEquals(10F, melee(back), 1e-4);

        hold("awakened_lucerina_dagger", 80);
        player.attack(front);
        assertFalse(front.hasEffect(MobEffects.SLOWNESS), "a hit from the front procs nothing");
        player.attack(back);
        assertEquals(1, back.getEffect(MobEffects.SLOWNESS).getAmplifier());
        assertTrue(player.hasEffect(MobEffects.SPEED));
        // The front hit did not spend the cooldown; the proc did: 80 ticks.
        game.tick(79);
        LivingEntity again = spawn(Welvenia.ZOMBIE_ENTITY.get(), 1.5, -90F);
        player.attack(again);
        assertFalse(again.hasEffect(MobEffects.SLOWNESS));
        game.tick(1);
        LivingEntity later = spawn(Welvenia.ZOMBIE_ENTITY.get(), 1.5, -90F);
        player.attack(later);
        assertTrue(later.hasEffect(MobEffects.SLOWNESS));
    }

    @Test
    void hungerBladeScalesAtHalfHealthAndHealsTwelvePercentCappedAtSix() {
        hold("awakened_grimos_blade", 80);
        LivingEntity zombie = spawn(Welvenia.ZOMBIE_ENTITY.get(), 1.5, 90F);
        player.setHealth(player.getMaxHealth() * 0.5F + 0.01F);
        assertEquals(10F, melee(zombie), 1e-4);
        player.setHealth(player.getMaxHealth() * 0.5F);
        assertEquals(11.5F, melee(zombie), 1e-4);

        player.setHealth(10F);
        player.attack(zombie);
        zombie.discard();
        float dealt = 1000F - zombie.getHealth();
        assertEquals(10F + Math.min(6F, dealt * 0.12F), player.getHealth(), 1e-3);
        float healed = player.getHealth();
        // Within 80 ticks no second heal.
        game.tick(40);
        player.attack(spawn(Welvenia.ZOMBIE_ENTITY.get(), 1.5, 90F));
        assertEquals(healed, player.getHealth(), 1e-4);
        // A blow of more than 50 heals only 6.
        reset();
        game.tick(40);
        player.setHealth(10F);
        player.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(200);
        LivingEntity big = spawn(Welvenia.ZOMBIE_ENTITY.get(), 1.5, 90F);
        player.attack(big);
        player.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1);
        assertTrue(1000F - big.getHealth() > 50F, "dealt " + (1000F - big.getHealth()));
        assertEquals(16F, player.getHealth(), 1e-4);
    }

    /** Casts the skill in slot 1 (Z) as the given job, with the awakened staff in hand, at the target ahead. */
    static void cast(Welvenia.Job job, String skill, String staff) {
        player.getPersistentData().putInt("welvenia_job", job.getId());
        hold(staff, 80);
        game.run("welvenia equip 1 " + skill);
        game.run("welvenia refillmp");
        player.getPersistentData().putInt("welvenia_mp_regen_timer", 0);
        KeyMapping.get("key.welvenia.skill1").press();
        game.tick(1);
    }

    @Test
    void staffsScaleSkillMagicAndProcOncePer120Ticks() {
        var magic = player.damageSources().playerAttack(player);
        LivingEntity zombie = spawn(Welvenia.ZOMBIE_ENTITY.get(), 3, 90F);
        hold("awakened_letheia_staff", 80);
        assertEquals(13.2F, WelveniaEquipmentEffects.outgoing(player, zombie, magic, true, 10F), 1e-4);
        hold("awakened_prayer_staff", 80);
        assertEquals(12.2F, WelveniaEquipmentEffects.outgoing(player, zombie, magic, true, 10F), 1e-4);
        // Healing: the awakened x1.36 times the Lv.80 healing gear's x1.1.
        assertEquals(1.36F * 1.1F, WelveniaSoulEquipment.healing(player), 1e-4);

        // A lightning bolt with the dream staff: Slowness II and Weakness, then 120 ticks' rest.
        cast(Welvenia.Job.MAGE, "lightning", "awakened_letheia_staff");
        assertTrue(zombie.getHealth() < 1000F, "bolt hit");
        assertEquals(1, zombie.getEffect(MobEffects.SLOWNESS).getAmplifier());
        assertTrue(zombie.hasEffect(MobEffects.WEAKNESS));
        zombie.removeAllEffects();
        game.tick(80);
        player.getPersistentData().keySet().stream().filter(k -> k.startsWith("welvenia_skill_cd_")).toList()
                .forEach(player.getPersistentData()::remove);
        float before = zombie.getHealth();
        cast(Welvenia.Job.MAGE, "lightning", "awakened_letheia_staff");
        assertTrue(zombie.getHealth() < before, "second bolt hit");
        assertFalse(zombie.hasEffect(MobEffects.SLOWNESS));

        // Holy light with the prayer staff gives back 4 MP of its cost, then not again within 120 ticks.
        game.tick(20);
        cast(Welvenia.Job.HEALER, "holy_light", "awakened_prayer_staff");
        int refunded = Welvenia.getMaxMp(player) - Welvenia.getCurrentMp(player);
        game.tick(40);
        player.getPersistentData().keySet().stream().filter(k -> k.startsWith("welvenia_skill_cd_")).toList()
                .forEach(player.getPersistentData()::remove);
        cast(Welvenia.Job.HEALER, "holy_light", "awakened_prayer_staff");
        assertEquals(refunded + 4, Welvenia.getMaxMp(player) - Welvenia.getCurrentMp(player));
    }

    /** Draws the held bow for the given ticks and lets go; returns the arrow once landed, with MP counted from 0 at the release. */
    static net.minecraft.world.entity.projectile.arrow.AbstractArrow shoot(int draw) {
        player.getInventory().setItem(20, new ItemStack(Items.ARROW, 8));
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        game.tick(draw);
        player.getPersistentData().putInt("welvenia_mp_regen_timer", 0);
        Welvenia.setCurrentMp(player, 0);
        player.releaseUsingItem();
        var arrow = level.getEntitiesOfClass(net.minecraft.world.entity.projectile.arrow.AbstractArrow.class,
                player.getBoundingBox().inflate(3), a -> a.getOwner() == player).getFirst();
        game.tick(8);
        return arrow;
    }

    @Test
    void oathBowFullDrawRefundsMpAndWeakensOncePer80Ticks() {
        hold("awakened_belgras_bow", 80);
        LivingEntity zombie = spawn(Welvenia.ZOMBIE_ENTITY.get(), 6, 90F);
        var arrow = shoot(20);
        assertTrue(zombie.getHealth() < 1000F, "arrow hit");
        assertEquals(4, Welvenia.getCurrentMp(player));
        assertTrue(zombie.hasEffect(MobEffects.WEAKNESS));
        // Oath arrows deal x1.44 whatever is held when they land.
        hold("awakened_grimos_blade", 80);
        assertEquals(14.4F, WelveniaEquipmentEffects.outgoing(player, zombie, player.damageSources().arrow(arrow, player), false, 10F), 1e-4);
        hold("awakened_belgras_bow", 80);
        shoot(20);
        assertEquals(0, Welvenia.getCurrentMp(player), "within 80 ticks");
        // A half-drawn arrow hits but refunds nothing and leaves the cooldown unspent.
        game.tick(80);
        float before = zombie.getHealth();
        shoot(10);
        assertTrue(zombie.getHealth() < before, "half-drawn arrow hit");
        assertEquals(0, Welvenia.getCurrentMp(player));
        shoot(20);
        assertEquals(4, Welvenia.getCurrentMp(player));
    }
}
