package org.welvenia.welvenia;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaSkills {

    private static void tickHealerBuffVisuals(ServerPlayer player, long now) {
        // Each buff is active while game time is before its stored "until" tick. A missing key
        // reads as 0, so it is never active.
        if (now < player.getPersistentData().getLongOr("welvenia_healer_blessing_until", 0L) && now % 20L == 0L) {
            spawnHealerRingAt(player, player.position(), 0.75D, 1.55D, 8, ParticleTypes.END_ROD);
        }
        if (now < player.getPersistentData().getLongOr("welvenia_healer_shield_until", 0L) && now % 10L == 0L) {
            spawnHealerRingAt(player, player.position(), 1.05D, 0.85D, 10, ParticleTypes.END_ROD);
        }
        if (now < player.getPersistentData().getLongOr("welvenia_healer_resurrection_until", 0L) && now % 20L == 0L) {
            particlesAt(player, player.position().add(0.0D, 1.2D, 0.0D), ParticleTypes.END_ROD, 3);
        }
    }

    private static void tickHealerHealingField(ServerPlayer player) {
        int remaining = player.getPersistentData().getIntOr("welvenia_healer_healing_field_ticks", 0);
        if (remaining <= 0) {
            return;
        }
        Vec3 center = new Vec3(
                player.getPersistentData().getDoubleOr("welvenia_healer_healing_field_x", player.getX()),
                player.getPersistentData().getDoubleOr("welvenia_healer_healing_field_y", player.getY()),
                player.getPersistentData().getDoubleOr("welvenia_healer_healing_field_z", player.getZ())
        );
        if (remaining % 10 == 0) {
            // Ring radius pulses over the 160-tick field duration
            double breath = 4.6D + Math.sin((1.0D - (double) remaining / 160.0D) * Math.PI * 6.0D) * 0.55D;
            spawnHealerRingAt(player, center, breath, 0.10D, 28, ParticleTypes.END_ROD);
        }
        if (remaining % 20 == 0) {
            WelveniaLegacyVfx.point(player, Skill.HEALER_HEALING_FIELD, 3, center.add(0.0D, 0.1D, 0.0D), 5.5F, 14, remaining / 20);
            for (ServerPlayer ally : getPlayersAroundPoint(player, center, 5.5D)) {
                healerRestore(player, ally, 1.75F, false);
            }
            spawnHealerCross(player, center.add(0.0D, 0.25D, 0.0D), 1.4D, ParticleTypes.END_ROD);
        }
        // The counter drops only after this tick's effects. Starting from 160, heals land at 160,
        // 140 … 20, which is eight pulses. A count of 0 never pulses because of the early return.
        player.getPersistentData().putInt("welvenia_healer_healing_field_ticks", remaining - 1);
    }

    private static void tickHealerJudgement(ServerPlayer player) {
        int remaining = player.getPersistentData().getIntOr("welvenia_healer_judgement_ticks", 0);
        if (remaining <= 0) {
            return;
        }
        Vec3 center = new Vec3(
                player.getPersistentData().getDoubleOr("welvenia_healer_judgement_x", player.getX()),
                player.getPersistentData().getDoubleOr("welvenia_healer_judgement_y", player.getY()),
                player.getPersistentData().getDoubleOr("welvenia_healer_judgement_z", player.getZ())
        );
        if (remaining % 2 == 0) {
            spawnHealerRingAt(player, center, 2.4D, 0.15D, 18, ParticleTypes.END_ROD);
        }
        // The light strikes once, four ticks before the effect runs out
        if (remaining == 4) {
            WelveniaLegacyVfx.point(player, Skill.HEALER_JUDGEMENT_LIGHT, 1, center.add(0.0D, 0.1D, 0.0D), 2.8F, 14, 0);
            spawnHealerPillar(player, center, 7.0D, ParticleTypes.END_ROD);
            spawnHealerRingAt(player, center, 3.0D, 0.25D, 38, ParticleTypes.END_ROD);
            for (LivingEntity enemy : getEnemiesAroundPoint(player, center, 2.8D)) {
                damageMagic(player, enemy, healerHolyDamage(player, 12.0F), false);
            }
            for (ServerPlayer ally : getPlayersAroundPoint(player, center, 2.8D)) {
                healerRestore(player, ally, 3.0F, false);
            }
        }
        player.getPersistentData().putInt("welvenia_healer_judgement_ticks", remaining - 1);
    }

    private static void tickHealerSanctuary(ServerPlayer player) {
        int remaining = player.getPersistentData().getIntOr("welvenia_healer_sanctuary_ticks", 0);
        if (remaining <= 0) {
            return;
        }
        Vec3 center = new Vec3(
                player.getPersistentData().getDoubleOr("welvenia_healer_sanctuary_x", player.getX()),
                player.getPersistentData().getDoubleOr("welvenia_healer_sanctuary_y", player.getY()),
                player.getPersistentData().getDoubleOr("welvenia_healer_sanctuary_z", player.getZ())
        );
        if (remaining % 10 == 0) {
            spawnHealerRingAt(player, center, 6.5D, 0.15D, 38, ParticleTypes.END_ROD);
            // This is nested in the 10-tick check, so the inner ring appears only every 20 ticks.
            if (remaining % 20 == 0) {
                spawnHealerRingAt(player, center, 4.2D, 1.4D, 28, ParticleTypes.END_ROD);
            }
        }
        if (remaining % 20 == 0) {
            WelveniaLegacyVfx.point(player, Skill.HEALER_SANCTUARY, 3, center.add(0.0D, 0.1D, 0.0D), 6.5F, 14, remaining / 20);
            long now = player.level().getGameTime();
            for (ServerPlayer ally : getPlayersAroundPoint(player, center, 6.5D)) {
                healerRestore(player, ally, 2.0F, false);
                // The 30-tick window outlasts the 20-tick pulse interval, so protection stays
                // unbroken while an ally remains inside. It lapses 30 ticks after the last pulse
                // that reached them.
                ally.getPersistentData().putLong("welvenia_healer_sanctuary_protect_until", now + 30L);
            }
            for (LivingEntity enemy : getEnemiesAroundPoint(player, center, 6.5D)) {
                damageMagic(player, enemy, healerHolyDamage(player, 2.5F), true);
            }
        }
        player.getPersistentData().putInt("welvenia_healer_sanctuary_ticks", remaining - 1);
    }

    private static void tickHealerLifePrayer(ServerPlayer player) {
        int remaining = player.getPersistentData().getIntOr("welvenia_healer_life_prayer_ticks", 0);
        if (remaining <= 0) {
            return;
        }
        if (remaining % 6 == 0) {
            // The progress step (30 - remaining) / 6 and the radius formula assume a 30-tick
            // start. That gives steps 0 to 4 and a radius growing from 0.8 at 30 to 2.72 at 6.
            WelveniaLegacyVfx.point(player, Skill.HEALER_LIFE_PRAYER, 3, player.position().add(0.0D, 0.1D, 0.0D), 1.5F, 6, (30 - remaining) / 6);
            double radius = 0.8D + (double) (30 - remaining) * 0.08D;
            spawnHealerRingAt(player, player.position(), radius, 0.20D, 22, ParticleTypes.END_ROD);
            // The spiral is capped at 1.8 blocks while the ring keeps widening.
            spawnHealerSpiral(player, player.position(), Math.min(1.8D, radius), 2.4D, 18, ParticleTypes.END_ROD);
        }
        // The closing burst fires on the last counted tick, before the counter reaches 0.
        if (remaining == 1) {
            WelveniaLegacyVfx.point(player, Skill.HEALER_LIFE_PRAYER, 1, player.position().add(0.0D, 0.1D, 0.0D), 8.0F, 20, 6);
            spawnHealerPillar(player, player.position(), 5.0D, ParticleTypes.END_ROD);
            spawnHealerRingAt(player, player.position(), 8.0D, 0.25D, 56, ParticleTypes.END_ROD);
            for (ServerPlayer ally : getPlayersAround(player, 8.0D)) {
                // The caster gets 12 and other players get 8, and the caster is matched only if
                // getPlayersAround returns them.
                healerRestore(player, ally, ally == player ? 12.0F : 8.0F, true);
                // Absorption is only raised to 4, never lowered if the ally already has more.
                ally.setAbsorptionAmount(Math.max(ally.getAbsorptionAmount(), 4.0F));
            }
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("기도에 생명이 응답했습니다.")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)), true);
        }
        player.getPersistentData().putInt("welvenia_healer_life_prayer_ticks", remaining - 1);
    }

    public static float getDruidOutgoingDamageMultiplier(ServerPlayer player) {
        return WelveniaDruid.outgoing(player);
    }

    public static float getDruidIncomingDamageMultiplier(ServerPlayer player) {
        return WelveniaDruid.incoming(player);
    }

    public static double getDruidCritChanceBonus(ServerPlayer player) {
        return WelveniaDruid.critBonus(player);
    }

    public static int getDruidFormForHud(ServerPlayer player) {
        return WelveniaDruid.form(player);
    }

    public static int getDruidFormRemainingTicks(ServerPlayer player) {
        return WelveniaDruid.remainingTicks(player);
    }

    /**
     * These package-level methods let other classes in this package reach private helpers of this
     * class.
     */
    static boolean prepareDruidSkill(ServerPlayer player, Skill skill) {
        return prepareSkill(player, skill);
    }

    static void showDruidSkill(ServerPlayer player, Skill skill, int warmupTicks) {
        showSkill(player, skill, warmupTicks);
    }

    static void damageDruidMagic(ServerPlayer player, LivingEntity target, float baseDamage) {
        damageMagic(player, target, baseDamage, true);
    }

    /**
     * A lifetime of 0 or less skips setVisualLifetime, so the visual stays until it is discarded.
     */
    private static WelveniaStaticVisualEntity spawnDruidStaticVisual(ServerPlayer player, Item item, Vec3 position, float yaw, int lifetimeTicks) {
        ServerLevel level = player.level();
        WelveniaStaticVisualEntity visual = new WelveniaStaticVisualEntity(Welvenia.DRUID_VISUAL_ENTITY.get(), level);
        visual.setPos(position.x, position.y, position.z);
        visual.setYRot(yaw);
        visual.setItem(new ItemStack(item));
        visual.setNeverPickUp();
        visual.setUnlimitedLifetime();
        visual.setNoGravity(true);
        visual.setDeltaMovement(Vec3.ZERO);
        if (lifetimeTicks > 0) {
            visual.setVisualLifetime(lifetimeTicks);
        }
        level.addFreshEntity(visual);
        return visual;
    }

    private static WelveniaStaticVisualEntity getDruidVisual(ServerPlayer player, String key) {
        int id = player.getPersistentData().getIntOr(key, -1);
        if (id < 0) {
            return null;
        }
        // Entity ids are runtime numbers for this level only. The type and alive check keeps a
        // stored id from matching an unrelated entity.
        if (player.level().getEntity(id) instanceof WelveniaStaticVisualEntity visual && visual.isAlive()) {
            return visual;
        }
        // Stale id: the visual is gone, so forget it
        player.getPersistentData().remove(key);
        return null;
    }

    /**
     * The key is removed even when no live visual was found.
     */
    private static void discardDruidVisual(ServerPlayer player, String key) {
        WelveniaStaticVisualEntity visual = getDruidVisual(player, key);
        if (visual != null) {
            visual.discard();
        }
        player.getPersistentData().remove(key);
    }

    public static void onNecromancerKill(ServerPlayer player, LivingEntity victim) {
        // Kills of necromancer soldiers never grant essence or leave a corpse.
        if (!isNecromancerLineJob(Welvenia.getJob(player)) || isNecromancerSoldier(victim)) {
            return;
        }
        int previous = player.getPersistentData().getIntOr("welvenia_necro_essence", 0);
        // Essence is capped at 5. A kill at the cap still refreshes the corpse but adds nothing.
        int essence = Math.min(5, previous + 1);
        player.getPersistentData().putInt("welvenia_necro_essence", essence);
        Vec3 corpse = victim.position();
        long now = player.level().getGameTime();
        player.getPersistentData().putDouble("welvenia_necro_corpse_x", corpse.x);
        player.getPersistentData().putDouble("welvenia_necro_corpse_y", corpse.y);
        player.getPersistentData().putDouble("welvenia_necro_corpse_z", corpse.z);
        // The corpse can be used for 30 seconds, which is 600 ticks from the kill.
        player.getPersistentData().putLong("welvenia_necro_corpse_until", now + 30L * 20L);
        // Identity is recorded only for the NECROMANCER job and for Mob victims. Any other kill
        // clears the previous identity, so an older corpse's type cannot be stored against this
        // one.
        if (Welvenia.getJob(player) == Welvenia.Job.NECROMANCER && victim instanceof Mob) {
            player.getPersistentData().putString("welvenia_necro_corpse_type", EntityType.getKey(victim.getType()).toString());
            player.getPersistentData().putString("welvenia_necro_corpse_name", WelveniaText.original(victim.getName()));
            // Power is max health rounded, with a floor of 1. For example, 19.6 gives 20.
            player.getPersistentData().putInt("welvenia_necro_corpse_power", Math.max(1, Math.round(victim.getMaxHealth())));
        } else {
            clearRecentNecromancerCorpseIdentity(player);
        }
        // Only one corpse visual exists per player. The previous one is discarded before the new
        // one is spawned.
        discardDruidVisual(player, "welvenia_necro_corpse_visual");
        WelveniaStaticVisualEntity corpseVisual = spawnDruidStaticVisual(player, Welvenia.NECRO_BONE_PILE_VISUAL.get(), corpse, player.getYRot(), 30 * 20);
        player.getPersistentData().putInt("welvenia_necro_corpse_visual", corpseVisual.getId());
        // The gain message appears only when essence actually rose, so not at the cap.
        if (essence > previous) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("사령 정수 +1  [" + essence + "/5]")
                    .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD)), true);
        }
        if (Welvenia.getJob(player) == Welvenia.Job.NECROMANCER) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("[사령 귀속 가능] " + victim.getName().getString() + "  · 30초 안에 사령 귀속 사용")
                    .withStyle(ChatFormatting.DARK_PURPLE)), true);
        }
    }

    public static int getNecromancerEssence(ServerPlayer player) {
        // The value is clamped to 0 to 5 whatever is stored, and is 0 for any job outside the
        // necromancer line.
        return isNecromancerLineJob(Welvenia.getJob(player))
                ? Math.max(0, Math.min(5, player.getPersistentData().getIntOr("welvenia_necro_essence", 0)))
                : 0;
    }

    public static int getNecromancerMinionCount(ServerPlayer player) {
        if (Welvenia.getJob(player) != Welvenia.Job.NECROMANCER) {
            return 0;
        }
        ServerLevel level = player.level();
        int count = 0;
        for (String key : necroMinionKeys()) {
            // Here an id of 0 or less means an empty slot. Stale ids are skipped but not removed.
            int id = player.getPersistentData().getIntOr(key, 0);
            Entity entity = id <= 0 ? null : level.getEntity(id);
            if (entity instanceof Mob mob && mob.isAlive() && isNecromancerSoldier(mob)) {
                count++;
            }
        }
        return count;
    }

    private static boolean consumeNecromancerEssence(ServerPlayer player, int amount) {
        int essence = getNecromancerEssence(player);
        if (essence < amount) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("사령 정수가 부족합니다.  [" + essence + "/" + amount + "]")
                    .withStyle(ChatFormatting.DARK_RED)), true);
            return false;
        }
        // Essence is deducted only on success. A failed check leaves it unchanged.
        player.getPersistentData().putInt("welvenia_necro_essence", essence - amount);
        return true;
    }

    private static boolean hasRecentNecromancerCorpse(ServerPlayer player) {
        return player.level().getGameTime() < player.getPersistentData().getLongOr("welvenia_necro_corpse_until", 0L);
    }

    /**
     * Each missing coordinate falls back to the player's current position separately.
     */
    private static Vec3 getRecentNecromancerCorpse(ServerPlayer player) {
        return new Vec3(
                player.getPersistentData().getDoubleOr("welvenia_necro_corpse_x", player.getX()),
                player.getPersistentData().getDoubleOr("welvenia_necro_corpse_y", player.getY()),
                player.getPersistentData().getDoubleOr("welvenia_necro_corpse_z", player.getZ())
        );
    }

    private static String necroArmyTypeKey(int slot) {
        return "welvenia_necro_army_" + slot + "_type";
    }

    private static String necroArmyNameKey(int slot) {
        return "welvenia_necro_army_" + slot + "_name";
    }

    private static String necroArmyPowerKey(int slot) {
        return "welvenia_necro_army_" + slot + "_power";
    }

    /**
     * A slot counts as occupied only when its type string is non-blank. Name and power are not
     * checked.
     */
    private static int getNecromancerStoredSoldierCount(ServerPlayer player) {
        int count = 0;
        for (int slot = 1; slot <= 12; slot++) {
            if (!player.getPersistentData().getStringOr(necroArmyTypeKey(slot), "").isBlank()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Slots run from 1 to 12. This returns -1 when all are taken.
     */
    private static int firstEmptyNecromancerArmySlot(ServerPlayer player) {
        for (int slot = 1; slot <= 12; slot++) {
            if (player.getPersistentData().getStringOr(necroArmyTypeKey(slot), "").isBlank()) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * This returns false when no corpse identity is recorded or every slot is full. The name falls
     * back to the type, and power to 20 with a floor of 1.
     */
    private static boolean storeRecentNecromancerSoldier(ServerPlayer player) {
        String type = player.getPersistentData().getStringOr("welvenia_necro_corpse_type", "");
        if (type.isBlank()) {
            return false;
        }
        int slot = firstEmptyNecromancerArmySlot(player);
        if (slot < 1) {
            return false;
        }
        String name = player.getPersistentData().getStringOr("welvenia_necro_corpse_name", type);
        int power = Math.max(1, player.getPersistentData().getIntOr("welvenia_necro_corpse_power", 20));
        player.getPersistentData().putString(necroArmyTypeKey(slot), type);
        player.getPersistentData().putString(necroArmyNameKey(slot), name);
        player.getPersistentData().putInt(necroArmyPowerKey(slot), power);
        return true;
    }

    private static void clearNecromancerStoredArmy(ServerPlayer player) {
        for (int slot = 1; slot <= 12; slot++) {
            player.getPersistentData().remove(necroArmyTypeKey(slot));
            player.getPersistentData().remove(necroArmyNameKey(slot));
            player.getPersistentData().remove(necroArmyPowerKey(slot));
        }
    }

    private static void clearRecentNecromancerCorpseIdentity(ServerPlayer player) {
        player.getPersistentData().remove("welvenia_necro_corpse_type");
        player.getPersistentData().remove("welvenia_necro_corpse_name");
        player.getPersistentData().remove("welvenia_necro_corpse_power");
    }

    public static boolean isNecromancerSoldier(Entity entity) {
        return entity != null && entity.entityTags().contains("welvenia_necro_soldier");
    }

    static String necromancerSoldierOwner(Entity entity) {
        return entity.getPersistentData().getStringOr("welvenia_necro_soldier_owner", "");
    }

    /**
     * A soldier is active only if it has the soldier tag, its owner UUID matches this player, and
     * its id is in one of the player's minion slots.
     */
    static boolean isActiveNecromancerSoldier(ServerPlayer player, Entity entity) {
        if (!isNecromancerSoldier(entity) || !necroOwnerMatches(player, entity)) {
            return false;
        }
        String[] keys = necroMinionKeys();
        for (String key : keys) {
            if (player.getPersistentData().getIntOr(key, 0) == entity.getId()) {
                return true;
            }
        }
        return false;
    }

    private static boolean necroOwnerMatches(ServerPlayer player, Entity entity) {
        return player.getStringUUID().equals(necromancerSoldierOwner(entity));
    }

    /**
     * Only the stored ids are forgotten. The soldier entities themselves are left in the world.
     */
    static void clearNecromancerDeployment(ServerPlayer player) {
        for (String key : necroMinionKeys()) {
            player.getPersistentData().remove(key);
        }
        player.getPersistentData().putLong("welvenia_necro_minion_until", 0L);
    }

    /**
     * This returns the first Enemy in the order getTargetsInFront yields. Other living targets are
     * skipped.
     */
    private static LivingEntity getNearestNecromancerEnemyInFront(ServerPlayer player, double range, double radius) {
        for (LivingEntity candidate : getTargetsInFront(player, range, radius)) {
            if (candidate instanceof Enemy) {
                return candidate;
            }
        }
        return null;
    }

    private static Vec3 getNecromancerGroundTarget(ServerPlayer player, double range) {
        // The search reaches 2 blocks past range with a narrow radius, so an enemy just beyond
        // range can still be targeted. Otherwise the point lies range blocks ahead horizontally.
        LivingEntity enemy = getNearestNecromancerEnemyInFront(player, range + 2.0D, 0.5D);
        if (enemy != null) {
            return enemy.position();
        }
        return player.position().add(horizontalLook(player).scale(range));
    }

    private static void undertakerFuneralScythe(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }
        swing(player);
        Vec3 front = horizontalLook(player);
        Vec3 sweepCenter = player.position().add(front.scale(2.0D));
        spawnNecromancerScytheSweep(player, sweepCenter, front, 3);
        int hits = 0;
        for (LivingEntity target : getTargetsInFront(player, 4.8D, 0.30D)) {
            if (!(target instanceof Enemy)) {
                continue;
            }
            damageMagic(player, target, 3.2F, true);
            Vec3 push = target.position().subtract(player.position());
            // Targets almost on top of the caster are not pushed, which avoids normalizing a
            // near-zero vector.
            if (push.lengthSqr() > 0.01D) {
                Vec3 horizontal = new Vec3(push.x, 0.0D, push.z);
                if (horizontal.lengthSqr() > 0.01D) {
                    Vec3 knocked = horizontal.normalize().scale(0.35D);
                    // Push is 0.35 horizontally plus a 0.08 upward lift, added to the current
                    // motion.
                    target.setDeltaMovement(target.getDeltaMovement().add(knocked.x, 0.08D, knocked.z));
                }
            }
            // At most five enemies are hit per sweep
            if (++hits >= 5) {
                break;
            }
        }
        WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0D, 1.0D, 0.0D), sweepCenter.add(0.0D, 1.0D, 0.0D), 1.7F, 14, 0);
    }

    private static void undertakerTombstone(ServerPlayer player, Skill skill) {
        double groundRange = 5.5D;
        Vec3 target = getNecromancerGroundTarget(player, groundRange);
        if (!prepareSkill(player, skill)) {
            return;
        }
        // The tombstone visual lasts 5 seconds, which is 100 ticks.
        spawnDruidStaticVisual(player, Welvenia.NECRO_TOMBSTONE_VISUAL.get(), target, player.getYRot(), 5 * 20);
        spawnRing(player, target, 2.8D, ParticleTypes.PORTAL, 14);
        for (LivingEntity enemy : getEnemiesAroundPoint(player, target, 3.1D)) {
            damageMagic(player, enemy, 3.8F, false);
            // Slowness lasts 70 ticks at amplifier 1, which is level II, with no particles but
            // with an icon.
            enemy.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 70, 1, false, false, true));
        }
        WelveniaLegacyVfx.point(player, skill, 1, target.add(0.0D, 0.08D, 0.0D), 2.8F, 24, 0);
    }
}
