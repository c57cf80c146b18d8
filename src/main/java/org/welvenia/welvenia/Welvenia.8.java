package org.welvenia.welvenia;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@Mod("welvenia")
public final class Welvenia {

    public static void grantQuestExp(ServerPlayer player, int amount) {
        if (amount > 0) {
            addExp(player, amount);
        }
    }

    /**
     * Runs for every living death. The dungeon boss hook fires before the Enemy and player-killer
     * checks, so it also sees deaths with no player credit.
     */
    private static void onLivingDeath(LivingDeathEvent event) {
        WelveniaNaturalDungeons.onBossDeath(event.getEntity());

        if (!(event.getEntity() instanceof Enemy)) {
            return;
        }
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        LivingEntity defeated = event.getEntity();
        if (defeated instanceof WelveniaArteonRelicEntity
                || defeated instanceof WelveniaDemonBossRelicEntity
                || defeated instanceof WelveniaIveliaEffigyEntity) {
            return;
        }
        if (defeated.getType() == EntityTypes.SPIDER || defeated.getType() == EntityTypes.CAVE_SPIDER) {
            boolean caveSpider = defeated.getType() == EntityTypes.CAVE_SPIDER;
            if (defeated.level() instanceof ServerLevel serverLevel) {
                if (defeated.getRandom().nextFloat() < 0.44F) {
                    defeated.spawnAtLocation(serverLevel, new ItemStack(
                            SPIDER_CHITIN.get()));
                }
                if (defeated.getRandom().nextFloat() < 0.28F) {
                    defeated.spawnAtLocation(serverLevel, new ItemStack(
                            SPIDER_SILK_GLAND.get()));
                }
                if (defeated.getRandom().nextFloat() < 0.18F) {
                    defeated.spawnAtLocation(serverLevel, new ItemStack(
                            SPIDER_FANG.get()));
                }
                if (defeated.getRandom().nextFloat() < (caveSpider ? 0.18F : 0.07F)) {
                    defeated.spawnAtLocation(serverLevel, new ItemStack(
                            SPIDER_VENOM_SAC.get()));
                }
            }
        }
        // This goblin hook runs before the echo, minion and owned-aftermath exits below, so those
        // goblins still get their death handling. Only experience and the later hooks are skipped
        // for them.
        if (defeated instanceof WelveniaGoblinEntity goblinDefeated) {
            WelveniaGoblinEntity.onGoblinDeath(goblinDefeated, player);
        }
        if (WelveniaBellWraithBoss.isMemoryEcho(defeated)) {
            return;
        }
        if (defeated instanceof WelveniaGoblinEntity goblin && goblin.isGrukMinion()) {
            return;
        }
        if (defeated instanceof WelveniaAftermathEntity
                && defeated.getPersistentData().contains("WelveniaAftermathOwner")) {
            return;
        }

        int reward;
        // Gruk and the bell wraith are tested before the instanceof chain so their fixed rewards
        // win over any entity class they share with ordinary mobs.
        if (WelveniaGrukBoss.isGruk(defeated)) {
            reward = 250;
        } else if (WelveniaBellWraithBoss.isBoss(defeated)) {
            reward = 300;
        } else if (defeated instanceof WelveniaMinePredatorEntity minePredator) {
            reward = minePredator.getRewardExp();
        } else if (defeated instanceof WelveniaClockEntity clock) {
            reward = clock.getRewardExp();
        } else if (defeated instanceof WelveniaAftermathEntity aftermath) {
            reward = aftermath.getRewardExp();
        } else if (defeated instanceof WelveniaWildMobEntity wild) {
            reward = wild.getRewardExp();
        } else if (defeated instanceof WelveniaFrontierMobEntity frontier) {
            reward = frontier.getRewardExp();
        } else if (defeated instanceof WelveniaForestSpiderEntity spider) {
            reward = spider.getRewardExp();
        } else if (defeated instanceof WelveniaZombieEntity zombie) {
            reward = zombie.getRewardExp();
        } else if (defeated instanceof WelveniaSkeletonEntity skeleton) {
            reward = skeleton.getRewardExp();
        } else if (defeated instanceof WelveniaBanditEntity bandit) {
            reward = bandit.getRewardExp();
        } else if (defeated instanceof WelveniaBulgaEntity bulga) {
            reward = bulga.getRewardExp();
        } else if (defeated instanceof WelveniaSleeplessOneEntity sleepless) {
            reward = sleepless.getRewardExp();
        } else if (defeated instanceof WelveniaLucerinaEntity lucerina) {
            reward = lucerina.getRewardExp();
        } else if (defeated instanceof WelveniaLetheiaEntity letheia) {
            reward = letheia.getRewardExp();
        } else if (defeated instanceof WelveniaArteonEntity arteon) {
            reward = arteon.getRewardExp();
        } else if (defeated instanceof WelveniaDemonBossEntity demonBoss) {
            reward = demonBoss.getRewardExp();
        } else if (defeated instanceof WelveniaDeserterKnightEntity deserter) {
            reward = deserter.getRewardExp();
        } else if (defeated instanceof WelveniaOrcEntity orc) {
            reward = orc.getRewardExp();
        } else if (defeated instanceof WelveniaBearEntity bear) {
            reward = bear.getRewardExp();
        } else if (defeated instanceof WelveniaWolfEntity wolf) {
            reward = wolf.getRewardExp();
        } else if (defeated instanceof WelveniaBoarEntity boar) {
            reward = boar.getRewardExp();
        } else if (defeated instanceof WelveniaSlimeEntity slime) {
            reward = slime.getRewardExp();
        } else if (defeated instanceof WelveniaGoblinEntity) {
            reward = ((WelveniaGoblinEntity) defeated).getRewardExp();
        } else {
            reward = 20;
        }

        String rewardId = BuiltInRegistries.ENTITY_TYPE.getKey(defeated.getType()).getPath();
        if (defeated instanceof WelveniaDemonBossEntity demon) {
            rewardId = WelveniaDemonBossProfile.id(demon.getProfile());
        } else if (WelveniaGrukBoss.isGruk(defeated)) {
            rewardId = "gruk";
        } else if (WelveniaBellWraithBoss.isBoss(defeated)) {
            rewardId = "belltower_wraith";
        }
        var bossReward = WelveniaBalance.boss(rewardId);
        // The boss table replaces the reward only when the chain above gave a positive amount, so
        // a mob whose own reward is zero still grants nothing even if it has a boss entry.
        if (bossReward != null && reward > 0) {
            reward = bossReward.experience();
        }
        reward = WelveniaExperience.killReward(reward,
                WelveniaDungeons.inside(defeated.level()));
        addExp(player, reward);
        WelveniaGrukBoss.onDeath(defeated, player);
        WelveniaBellWraithBoss.onDeath(defeated, player);
        WelveniaBelltowerDungeon.onWraithDeath(defeated, player);
        WelveniaSkills.onNecromancerKill(player, defeated);
        WelveniaSkills.onSoulLineKill(player, defeated);
    }

    private static void addExp(ServerPlayer player, int amount) {
        initializePlayer(player);

        CompoundTag data = player.getPersistentData();

        int level = data.getIntOr("welvenia_level", 1);
        int exp = data.getIntOr("welvenia_exp", 0);

        // At the cap, the level is pinned to 70 and exp is cleared. Nothing else changes, so extra
        // exp at 70 is discarded.
        if (level >= 70) {
            data.putInt("welvenia_level", 70);
            data.putInt("welvenia_exp", 0);
            return;
        }

        // Max MP is read before levelling so the MP gained from new mp points can be added to
        // current MP afterwards. Current MP is not left behind at the old amount.
        int oldMaxMp = getMaxMp(player);

        exp += amount;

        // One call can raise several levels. From level 1 with 0 exp, gaining 260 takes 100 to
        // reach level 2, then 150 to reach level 3, leaving 10.
        while (level < 70 && exp >= expNeeded(level)) {
            exp -= expNeeded(level);
            level++;

            addStatDirect(data, "welvenia_hp", 1);
            addStatDirect(data, "welvenia_mp", 1);
            addStatDirect(data, "welvenia_attack", 1);
            addStatDirect(data, "welvenia_defense", 1);
            addStatDirect(data, "welvenia_magic", 1);
            data.putInt("welvenia_stat_points", data.getIntOr("welvenia_stat_points", 0) + 5);

            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.level_up", level).withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD)));
        }

        if (level >= 70) {
            level = 70;
            exp = 0;
        }

        data.putInt("welvenia_level", level);
        data.putInt("welvenia_exp", exp);

        applyDerivedStats(player);

        int newMaxMp = getMaxMp(player);
        if (newMaxMp > oldMaxMp) {
            setCurrentMp(player, getCurrentMp(player) + (newMaxMp - oldMaxMp));
        }
    }

    private static void addStatDirect(CompoundTag data, String key, int amount) {
        // A missing stat counts as 5, so the first level-up stores 6. The derived formulas treat 5
        // as the base that adds nothing.
        data.putInt(key, data.getIntOr(key, 5) + amount);
    }

    private static int expNeeded(int level) {
        // Level 1 needs 100, level 2 needs 150, level 10 needs 550.
        return 100 + (level - 1) * 50;
    }

    private static void applyDerivedStats(ServerPlayer player) {
        int hpStat = getHp(player);

        var healthAttribute = player.getAttribute(Attributes.MAX_HEALTH);
        if (healthAttribute != null) {
            // Each hp point above 5 adds 2 max health. An hp stat of 10 gives 30, or 34 for a
            // warrior.
            double targetMaxHealth = 20.0 + Math.max(0, hpStat - 5) * 2.0;
            if (getJob(player) == Job.WARRIOR) {
                targetMaxHealth += 4.0;
            }

            double oldMax = player.getMaxHealth();
            healthAttribute.setBaseValue(targetMaxHealth);
            double newMax = player.getMaxHealth();

            // Raising max health also heals by the amount gained, so the health bar does not look
            // emptier after levelling.
            if (newMax > oldMax) {
                player.setHealth(Math.min((float) newMax, player.getHealth() + (float) (newMax - oldMax)));
            }

            // If max health dropped, current health is clamped down to it.
            if (player.getHealth() > newMax) {
                player.setHealth((float) newMax);
            }
        }

        if (getCurrentMp(player) > getMaxMp(player)) {
            setCurrentMp(player, getMaxMp(player));
        }
    }

    public static int getMaxMp(ServerPlayer player) {
        // Each mp point above 5 adds 5 MP. An mp stat of 10 gives 75 before job and skill bonuses.
        int result = 50 + Math.max(0, getMp(player) - 5) * 5;
        if (getJob(player) == Job.MAGE) {
            result += 10;
        }
        if (getJob(player) == Job.HEALER) {
            result += 5;
        }
        result += WelveniaSkills.getMageMaxMpBonus(player);
        if (getJob(player) == Job.UNDERTAKER) {
            result += 5;
        } else if (getJob(player) == Job.WRAITH) {
            result += 10;
        } else if (getJob(player) == Job.NECROMANCER) {
            result += 15;
        }
        return result;
    }

    public static int getCurrentMp(ServerPlayer player) {
        // A player with no stored value is treated as having full MP.
        return player.getPersistentData().getIntOr("welvenia_current_mp", getMaxMp(player));
    }

    public static void setCurrentMp(ServerPlayer player, int value) {
        // Stored MP is always clamped to the range 0 to current max.
        player.getPersistentData().putInt("welvenia_current_mp", Math.max(0, Math.min(value, getMaxMp(player))));
    }

    public static boolean useMp(ServerPlayer player, int amount) {
        int current = getCurrentMp(player);

        // A failed check sends the message and consumes nothing.
        if (current < amount) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.not_enough_mp").withStyle(ChatFormatting.RED)));
            return false;
        }

        setCurrentMp(player, current - amount);
        return true;
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Dungeon and boss ticks run before initializePlayer, on every server tick for each
        // player.
        WelveniaNaturalDungeons.tickFromPlayer(player);
        WelveniaGoblinRaidDungeon.tickFromPlayer(player);
        WelveniaBelltowerDungeon.tickFromPlayer(player);
        WelveniaCollapsedMineDungeon.tickFromPlayer(player);
        WelveniaBloodstainedKeepDungeon.tickFromPlayer(player);

        WelveniaGrukBoss.tickFromPlayer(player);
        WelveniaBellWraithBoss.tickFromPlayer(player);

        initializePlayer(player);

        CompoundTag data = player.getPersistentData();

        int timer = data.getIntOr("welvenia_mp_regen_timer", 0) + 1;
        // MP regenerates once per 20 ticks, one second at the normal tick rate. The counter is
        // kept in persistent data so it survives across ticks.
        if (timer >= 20) {
            timer = 0;
            int regen = WelveniaBalance.manaRegen(getLevel(player), getJob(player) == Job.HEALER);
            regen += WelveniaSkills.getMageMpRegenBonus(player);

            // Regen may overshoot max, but setCurrentMp clamps it.
            if (getCurrentMp(player) < getMaxMp(player)) {
                setCurrentMp(player, getCurrentMp(player) + regen);
            }
        }
        data.putInt("welvenia_mp_regen_timer", timer);

        // HP Regen logic (out of combat)
        long now = player.level().getGameTime();
        // The -1000 default makes a player with no recorded combat count as out of combat right
        // away.
        long lastCombat = data.getLongOr("welvenia_last_combat_time", -1000L);
        // 100 ticks, five seconds, must pass since the last hit dealt or taken.
        boolean outOfCombat = (now - lastCombat) >= 100;

        if (outOfCombat && player.isAlive() && player.getHealth() < player.getMaxHealth()) {
            int hpRegenTimer = data.getIntOr("welvenia_hp_regen_timer", 0) + 1;
            if (hpRegenTimer >= 40) { // Every 2 seconds
                hpRegenTimer = 0;
                float regenPercent = 0.01F; // 1% regen
                if (getJob(player) == Job.HEALER) {
                    regenPercent = 0.015F; // 1.5% regen
                }
                float healAmount = player.getMaxHealth() * regenPercent;
                // Small max health gives a tiny percentage. 40 max health at 1% is 0.4, which is
                // raised to 1.
                healAmount = Math.max(1.0F, healAmount); // Minimum 1 HP if regenerating
                player.heal(healAmount);
            }
            data.putInt("welvenia_hp_regen_timer", hpRegenTimer);
        } else {
            // Resetting here means regen always waits a full 40 ticks after combat ends or health
            // was full.
            data.putInt("welvenia_hp_regen_timer", 0);
        }
    }

    public static boolean isHoldingWelveniaSword(ServerPlayer player) {
        // Any compatible weapon counts as a sword, a dagger and a bow alike.
        return player.getMainHandItem().getItem() instanceof WelveniaSword
                || WelveniaWeaponCompatibility.weapon(player.getMainHandItem());
    }

    public static boolean isHoldingWelveniaDagger(ServerPlayer player) {
        return player.getMainHandItem().getItem() instanceof WelveniaDagger
                || WelveniaWeaponCompatibility.weapon(player.getMainHandItem());
    }

    public static boolean isHoldingWelveniaMageStaff(ServerPlayer player) {
        Item item = player.getMainHandItem().getItem();
        // && binds tighter than ||. A spell focus counts as both a mage and a healer staff
        // regardless of role.
        return item instanceof WelveniaStaff staff
                && staff.getRole() == StaffRole.MAGE
                || WelveniaWeaponCompatibility.spellFocus(player.getMainHandItem());
    }

    public static boolean isHoldingWelveniaHealerStaff(ServerPlayer player) {
        Item item = player.getMainHandItem().getItem();
        return item instanceof WelveniaStaff staff
                && staff.getRole() == StaffRole.HEALER
                || WelveniaWeaponCompatibility.spellFocus(player.getMainHandItem());
    }

    public static boolean isHoldingWelveniaBow(ServerPlayer player) {
        return player.getMainHandItem().getItem() instanceof WelveniaBow
                || WelveniaWeaponCompatibility.weapon(player.getMainHandItem());
    }

    public static int requiredEquipmentLevel(ItemStack stack) {
        return stack.getItem() instanceof LevelRestrictedEquipment equipment
                ? equipment.getRequiredLevel()
                : 0;
    }

    /**
     * Only the main hand item is checked. Armor and the off hand are not.
     */
    public static boolean canUseHeldEquipment(ServerPlayer player) {
        Item item = player.getMainHandItem().getItem();
        if (item instanceof LevelRestrictedEquipment equipment) {
            int requiredLevel = equipment.getRequiredLevel();
            if (getLevel(player) >= requiredLevel) {
                return true;
            }
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.level_too_low", requiredLevel).withStyle(ChatFormatting.RED)));
            return false;
        }
        return true;
    }

    private static void onAttackEntity(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Cancelling stops the melee attack entirely when the held item's level is too high.
        if (!canUseHeldEquipment(player)) event.setCanceled(true);
    }

    private static void onCriticalHit(CriticalHitEvent event) {
        // Vanilla crits are switched off so the only critical hits are the ones rolled in
        // onIncomingDamage.
        event.setCriticalHit(false);
        event.setDamageMultiplier(1.0F);
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Damage from necromancer soldiers is cancelled against every target, not just allies.
        if (WelveniaSkills.isNecromancerSoldier(event.getSource().getEntity()) || WelveniaSkills.isNecromancerSoldier(event.getSource().getDirectEntity())) {
            event.setCanceled(true);
            return;
        }
        float damage = event.getAmount();
        float armorPenetration = 0.0f;
        
        // Update combat timers
        long combatTime = event.getEntity().level().getGameTime();
        if (event.getEntity() instanceof ServerPlayer defender) {
            initializePlayer(defender);
            // Both sides of a hit are marked in combat, and their HP regen counters restart.
            defender.getPersistentData().putLong("welvenia_last_combat_time", combatTime);
            defender.getPersistentData().putInt("welvenia_hp_regen_timer", 0);
        }
        if (event.getSource().getEntity() instanceof ServerPlayer attacker) {
            initializePlayer(attacker);
            attacker.getPersistentData().putLong("welvenia_last_combat_time", combatTime);
            attacker.getPersistentData().putInt("welvenia_hp_regen_timer", 0);

            float currentArmorPenetration = WelveniaSkills.getArmorPenetration(attacker);
            // Kept outside the if so defender mitigation below can use the attacker's penetration.
            // This applies when the defender is also a player.
            armorPenetration = currentArmorPenetration;
            if (currentArmorPenetration > 0.0f) {
                // Scales vanilla armor reduction. A penetration of 0.25 keeps 75% of what armor
                // would absorb.
                event.addReductionModifier(DamageContainer.Reduction.ARMOR, (c, val) -> val * (1.0f - currentArmorPenetration));
            }
            if (WelveniaSkills.shouldIgnoreInvulnerability(attacker)) {
                event.setInvulnerabilityTicks(0);
            }

            boolean skillMagicDamage = WelveniaSkills.isMagicDamage(attacker);
            if (skillMagicDamage) {
                damage = calculateMagicDamage(attacker, damage);
            } else {
                damage *= WelveniaBalance.damageMultiplier(getAttack(attacker), false);
                if (getJob(attacker) == Job.WARRIOR) {
                    damage *= 1.05f;
                }
            }

            damage *= WelveniaSkills.getBasicClassOutgoingDamageMultiplier(attacker, skillMagicDamage);
            if (getJob(attacker) == Job.DRUID) {
                damage *= WelveniaSkills.getDruidOutgoingDamageMultiplier(attacker);
            }
            damage = WelveniaEquipmentEffects.outgoing(
                    attacker, event.getEntity(), event.getSource(), skillMagicDamage, damage);

            // Crit chance is capped at 95%, so a hit is never certain to crit.
            boolean critical = Math.random() < Math.min(0.95, getCritChance(attacker)
                    + WelveniaSkills.getBasicClassCritChanceBonus(attacker, skillMagicDamage));
            if (critical) {
                damage *= WelveniaSkills.getBasicClassCriticalDamageMultiplier(attacker, skillMagicDamage);
                // The flag is read and reset in onDamagePost to choose the damage message.
                attacker.getPersistentData().putInt("welvenia_last_crit", 1);
            } else {
                attacker.getPersistentData().putInt("welvenia_last_crit", 0);
            }
        }
        // Boss damage multipliers apply only to hits on players from a living source that is not a
        // necromancer soldier.
        if (event.getEntity() instanceof ServerPlayer
                && event.getSource().getEntity() instanceof LivingEntity sourceMob
                && !WelveniaSkills.isNecromancerSoldier(sourceMob)) {
            String bossId = BuiltInRegistries.ENTITY_TYPE.getKey(sourceMob.getType()).getPath();
            if (sourceMob instanceof WelveniaDemonBossEntity demon) {
                bossId = WelveniaDemonBossProfile.id(demon.getProfile());
            } else if (WelveniaGrukBoss.isGruk(sourceMob)) {
                bossId = "gruk";
            } else if (WelveniaBellWraithBoss.isBoss(sourceMob)) {
                bossId = "belltower_wraith";
            }
            var balance = WelveniaBalance.boss(bossId);
            if (balance != null) {
                damage *= balance.damageMultiplier();
            }
        }
        if (event.getEntity() instanceof ServerPlayer defender
                && (event.getSource().getEntity() instanceof LivingEntity || event.getSource().is(DamageTypes.GENERIC))) {
            initializePlayer(defender);
            float reduction = WelveniaBalance.mitigation(getDefense(defender), armorPenetration);
            damage *= 1f - reduction;
            if (getJob(defender) == Job.DRUID) {
                damage *= WelveniaSkills.getDruidIncomingDamageMultiplier(defender);
            }
            // After mitigation a hit always deals at least 1. The boss modifiers below run after
            // this floor and may lower it further.
            damage = Math.max(1f, damage);
        }
        damage = WelveniaGrukBoss.modifyIncomingDamage(event.getEntity(), event.getSource(), damage);
        damage = WelveniaBellWraithBoss.modifyIncomingDamage(event.getEntity(), damage);
        event.setAmount(damage);
    }

    private static void onDamagePost(LivingDamageEvent.Post event) {
        // Runs before the zero check, so equipment effects see hits that dealt no health damage.
        WelveniaEquipmentEffects.afterDamage(event);
        float damage = event.getHealthDamage();
        if (damage <= 0f) return;
        // These encounter entities report a transformed amount for display only. The health damage
        // itself is unchanged.
        float displayedDamage = event.getEntity() instanceof WelveniaVaelithEntity vaelith
                ? vaelith.encounterDamage(damage)
                : event.getEntity() instanceof WelveniaIveliaEntity ivelia
                ? ivelia.encounterDamage(damage)
                : event.getEntity() instanceof WelveniaClockEntity clock
                ? clock.encounterDamage(damage)
                : damage;
        String text = formatDamage(displayedDamage);
        if (event.getSource().getEntity() instanceof ServerPlayer attacker) {
            int critical = attacker.getPersistentData().getIntOr("welvenia_last_crit", 0);
            if (critical == 1) {
                // true sends the text to the action bar instead of chat.
                attacker.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.critical_damage", text).withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD)), true);
            } else {
                attacker.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.damage_dealt", text)), true);
            }
            attacker.getPersistentData().putInt("welvenia_last_crit", 0);
        }
        // Self-inflicted damage shows no damage-taken message.
        if (event.getEntity() instanceof ServerPlayer defender && event.getSource().getEntity() != defender) {
            defender.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.damage_taken", text).withStyle(ChatFormatting.RED)), true);
        }
    }

    public static double getCritChance(ServerPlayer player) {
        // Base 5%. Archers get 8% and rogues 10%. Druids add a skill-based bonus.
        double chance = 0.05;

        if (getJob(player) == Job.ARCHER) {
            chance += 0.03;
        }
        if (getJob(player) == Job.ROGUE) {
            chance += 0.05;
        }
        if (getJob(player) == Job.DRUID) {
            chance += WelveniaSkills.getDruidCritChanceBonus(player);
        }

        return chance;
    }

    private interface LevelRestrictedEquipment {
        int getRequiredLevel();

    }

    private enum StaffRole {
        MAGE,
        HEALER
    }
}
