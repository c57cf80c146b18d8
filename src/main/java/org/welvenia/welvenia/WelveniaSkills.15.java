package org.welvenia.welvenia;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Soul-line skill handlers. All soul state lives in the player's persistent data, so it is read
 * and written through the helpers here rather than held in fields.
 */
@EventBusSubscriber(modid = "welvenia")
public final class WelveniaSkills {

    private static void spawnNecromancerSoulPath(ServerPlayer player, Vec3 start, Vec3 end, int souls, int ticks) {
        // Draws 2 to 3 orbs whatever the soul count. Travel is ticks minus 4, clamped to 8..24, so
        // 20 ticks gives 16.
        int visuals = Math.max(2, Math.min(3, souls));
        int travel = Math.max(8, Math.min(24, ticks - 4));
        for (int i = 0; i < visuals; i++) {
            int launch = i * 3;
            // Orb i launches 3*i ticks late, so its lifetime adds the launch delay plus 4 ticks to
            // outlive its flight.
            WelveniaStaticVisualEntity visual = spawnDruidStaticVisual(player, Welvenia.NECRO_SOUL_ORB_VISUAL.get(), start, player.getYRot(), travel + launch + 4);
            visual.setSoulFlight(start, end, travel, launch);
        }
    }

    private static List<ServerPlayer> getPlayersAroundPoint(ServerPlayer player, Vec3 center, double radius) {
        ServerLevel level = player.level();
        AABB area = new AABB(center.x - radius, center.y - radius, center.z - radius, center.x + radius, center.y + radius, center.z + radius);
        // The box is only a cheap prefilter. The distance test to the entity's feet makes the area
        // a sphere.
        return level.getEntitiesOfClass(ServerPlayer.class, area, target -> target.isAlive() && target.position().distanceTo(center) <= radius);
    }

    private static List<LivingEntity> getEnemiesAroundPoint(ServerPlayer player, Vec3 center, double radius) {
        ServerLevel level = player.level();
        AABB area = new AABB(center.x - radius, center.y - radius, center.z - radius, center.x + radius, center.y + radius, center.z + radius);
        return level.getEntitiesOfClass(LivingEntity.class, area, target -> target != player && target.isAlive() && target instanceof Enemy && !isNecromancerSoldier(target) && target.position().distanceTo(center) <= radius);
    }

    public static void onSoulLineKill(ServerPlayer player, LivingEntity dead) {
        Welvenia.Job job = Welvenia.getJob(player);
        if (!isSoulLineJob(job)) {
            return;
        }
        int baseAmount = soulValueFor(dead);
        long now = player.level().getGameTime();
        if (job == Welvenia.Job.SOUL_REAPER) {
            // The Reaper absorbs directly with no remnant, and only from Enemy kills that are not
            // necromancer soldiers. The other soul-line jobs spawn a remnant for any kill.
            if (!(dead instanceof Enemy) || isNecromancerSoldier(dead)) return;
            if (WelveniaReaperCombat.consumeMarkedKill(player, dead)) {
                baseAmount = Math.min(5, baseAmount + 2);
            }
            tryAbsorbSoulRemnant(player, baseAmount);
            return;
        }
        int marked = player.getPersistentData().getIntOr("welvenia_soul_mark_target", -1);
        long markedUntil = player.getPersistentData().getLongOr("welvenia_soul_mark_until", 0L);
        // The mark is cleared only when it is used. An expired mark stays in the data until it is
        // overwritten.
        if (dead.getId() == marked && now <= markedUntil) {
            // The bonus is capped at 5. A 2-soul kill becomes 4, and a 5-soul kill stays 5.
            baseAmount = Math.min(5, baseAmount + 2);
            player.getPersistentData().remove("welvenia_soul_mark_target");
            player.getPersistentData().remove("welvenia_soul_mark_until");
        }
        spawnSoulRemnant(player, dead, baseAmount);
    }

    public static int getSoulStored(ServerPlayer player) {
        if (!isSoulLineJob(Welvenia.getJob(player))) {
            return 0;
        }
        // The read value is clamped to the current job's capacity. After a switch to a smaller
        // job, the raw count stays above capacity until the next write. Non-soul-line jobs always
        // read 0.
        return Math.max(0, Math.min(getSoulCapacity(player), player.getPersistentData().getIntOr("welvenia_soul_stored", 0)));
    }

    public static int getSoulCapacity(ServerPlayer player) {
        return switch (Welvenia.getJob(player)) {
            case SOUL_EATER -> 5;
            case SOUL_BINDER -> 10;
            case SOUL_REAPER -> 15;
            default -> 0;
        };
    }

    public static boolean tryAbsorbSoulRemnant(ServerPlayer player, int amount) {
        if (!isSoulLineJob(Welvenia.getJob(player))) return false;
        int capacity = getSoulCapacity(player);
        int stored = getSoulStored(player);
        // A full store returns false before anything changes, so a full player gets no heal, MP or
        // message.
        if (capacity <= 0 || stored >= capacity) return false;
        int safeAmount = Math.max(1, amount);
        // The gain is at least 1 and never more than the free room. For example, with capacity 10,
        // 8 stored and an amount of 5, the gain is 2 and the total becomes 10. An amount of 0 or
        // less still counts as 1.
        int gained = Math.max(1, Math.min(safeAmount, capacity - stored));
        int next = stored + gained;
        player.getPersistentData().putInt("welvenia_soul_stored", next);
        if (Welvenia.getJob(player) == Welvenia.Job.SOUL_EATER) {
            // A Soul Eater heals 0.9 and gains 2 MP per soul, so 3 souls give 2.7 health and 6 MP.
            // A Binder gets 1 MP per soul and a Reaper gets neither.
            player.heal(0.9f * gained);
            Welvenia.setCurrentMp(player, Math.min(Welvenia.getMaxMp(player), Welvenia.getCurrentMp(player) + gained * 2));
        } else if (Welvenia.getJob(player) == Welvenia.Job.SOUL_BINDER) {
            Welvenia.setCurrentMp(player, Math.min(Welvenia.getMaxMp(player), Welvenia.getCurrentMp(player) + gained));
        }
        spawnSoulAbsorbVfx(player, gained);
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("영혼 +" + gained + "  [" + next + "/" + capacity + "]").withStyle(Welvenia.getJob(player) == Welvenia.Job.SOUL_REAPER ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.AQUA, ChatFormatting.BOLD)), true);
        return true;
    }

    /**
     * The tiers use max health, not current health: 180+ gives 5, 80+ gives 3, 40+ gives 2 and
     * anything lower gives 1.
     */
    private static int soulValueFor(LivingEntity entity) {
        float health = entity.getMaxHealth();
        if (health >= 180) return 5;
        if (health >= 80) return 3;
        if (health >= 40) return 2;
        return 1;
    }

    /**
     * Lifetimes are 45, 30, 20 and 15 seconds at 20 ticks per second, with the same tiers as
     * soulValueFor.
     */
    private static int soulLifetimeTicksFor(LivingEntity entity) {
        float health = entity.getMaxHealth();
        if (health >= 180) return 45 * 20;
        if (health >= 80) return 30 * 20;
        if (health >= 40) return 20 * 20;
        return 15 * 20;
    }

    // Picks the remnant model from the dead entity's class name
    private static Item soulVisualFor(LivingEntity entity, int value) {
        // Any value of 4 or more uses the greater model, including a marked 2-soul kill raised to
        // 4.
        if (value >= 4) return Welvenia.SOUL_REMNANT_GREATER_VISUAL.get();
        String type = entity.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        // Substring checks run in order, so creeper wins over the beast list, and anything
        // unmatched falls back to humanoid.
        if (type.contains("creeper")) return Welvenia.SOUL_REMNANT_CREEPER_VISUAL.get();
        if (type.contains("spider") || type.contains("wolf") || type.contains("hog")
                || type.contains("pig") || type.contains("cow") || type.contains("sheep")
                || type.contains("slime") || type.contains("silverfish") || type.contains("endermite")) {
            return Welvenia.SOUL_REMNANT_BEAST_VISUAL.get();
        }
        return Welvenia.SOUL_REMNANT_HUMANOID_VISUAL.get();
    }

    private static void spawnSoulRemnant(ServerPlayer player, LivingEntity dead, int value) {
        ServerLevel level = player.level();
        WelveniaSoulRemnantEntity remnant = new WelveniaSoulRemnantEntity(Welvenia.SOUL_REMNANT_ENTITY.get(), level);
        // The remnant sits at 28% of the body height, but never lower than 0.35. A 1.8-tall body
        // gives 0.504.
        Vec3 pos = dead.position().add(0.0, Math.max(0.35, dead.getBbHeight() * 0.28), 0.0);
        remnant.setPos(pos.x, pos.y, pos.z);
        remnant.setYRot(dead.getYRot());
        remnant.setItem(new ItemStack(soulVisualFor(dead, value)));
        remnant.configureSoul(player, value, soulLifetimeTicksFor(dead));
        level.addFreshEntity(remnant);
    }

    private static boolean requireSouls(ServerPlayer player, int required) {
        int stored = getSoulStored(player);
        if (stored >= required) return true;
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("저장된 영혼이 부족합니다.  [" + stored + "/" + required + "]").withStyle(ChatFormatting.DARK_PURPLE)), true);
        return false;
    }

    private static void consumeSouls(ServerPlayer player, int amount) {
        int stored = getSoulStored(player);
        // The clamped stored value is used, so any excess over capacity is dropped on write. A
        // negative amount spends nothing and the result never goes below 0.
        player.getPersistentData().putInt("welvenia_soul_stored", Math.max(0, stored - Math.max(0, amount)));
    }

    private static int pullSoulRemnants(ServerPlayer player, double radius, int max) {
        List<WelveniaSoulRemnantEntity> remnants = player.level().getEntitiesOfClass(WelveniaSoulRemnantEntity.class,
                player.getBoundingBox().inflate(radius), entity -> entity.isAlive() && entity.canBeCollectedBy(player));
        int pulled = 0;
        for (WelveniaSoulRemnantEntity remnant : remnants.stream()
                .sorted(Comparator.comparingDouble(player::distanceToSqr) )
                .toList()) {
            if (pulled >= max) break;
            remnant.beginPull(player);
            pulled++;
        }
        return pulled;
    }

    private static LivingEntity getSoulEnemyInFront(ServerPlayer player, double range, double radius) {
        return getTargetsInFront(player, range, radius).stream()
                .filter(entity -> entity instanceof Enemy)
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }

    private static void soulEaterDevour(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) return;
        int pulled = pullSoulRemnants(player, 10.0, 8);
        // The fallback applies only when nothing was pulled and a soul is stored: 1 soul buys 3
        // health and 6 MP.
        if (pulled <= 0 && getSoulStored(player) > 0) {
            consumeSouls(player, 1);
            player.heal(3.0f);
            Welvenia.setCurrentMp(player, Math.min(Welvenia.getMaxMp(player), Welvenia.getCurrentMp(player) + 6));
        }
        spawnSoulAbsorbVfx(player, Math.max(1, pulled));
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
        WelveniaLegacyVfx.point(player, skill, 1, player.position().add(0, 0.25, 0), 1.7f, 16, Math.max(1, pulled));
    }

    private static void soulEaterSoulShard(ServerPlayer player, Skill skill) {
        // The soul and target checks run before prepareSkill, so a missing target returns before
        // it.
        if (!requireSouls(player, 1)) return;
        LivingEntity target = getSoulEnemyInFront(player, 11.0, 0.45);
        if (target == null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("영혼 파편을 던질 대상이 없습니다.").withStyle(ChatFormatting.GRAY)), true);
            return;
        }
        if (!prepareSkill(player, skill)) return;
        consumeSouls(player, 1);
        Vec3 start = player.getEyePosition().add(horizontalLook(player).scale(0.45));
        Vec3 end = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
        spawnSoulShardPath(player, start, end, 5, 14);
        damageMagic(player, target, 8.0f, true);
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
        WelveniaLegacyVfx.emit(player, skill, 1, start, end, 0.65f, 12, 0);
    }

    private static void soulEaterHungryStep(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) return;
        Vec3 look = horizontalLook(player);
        Vec3 start = player.position();
        // Push only changes velocity, so the targets below are found from the pre-dash position.
        player.push(look.x * 1.75, 0.08, look.z * 1.75);
        for (LivingEntity target : getTargetsInFront(player, 4.8, 0.15).stream().filter(entity -> entity instanceof Enemy).toList()) {
            damageMagic(player, target, 5.5f, true);
        }
        for (int i = 0; i < 4; i++) {
            Vec3 particle = start.add(look.scale(0.7 + i * 0.9)).add(0.0, 0.55, 0.0);
            spawnDruidStaticVisual(player, Welvenia.SOUL_SHARD_VISUAL.get(), particle, player.getYRot(), 10 + i * 2);
        }
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
        WelveniaLegacyVfx.emit(player, skill, 1, start.add(0.0, 0.8, 0.0), start.add(look.scale(4.5)).add(0.0, 0.8, 0.0), 1.1f, 14, 0);
    }

    private static void soulEaterEndlessHunger(ServerPlayer player, Skill skill) {
        // Spends at most 3 souls. Effects last 120 + 20 per soul ticks, so 3 souls gives 180.
        // Speed II needs 3 souls and Absorption II needs 2.
        int stored = Math.min(3, getSoulStored(player));
        if (stored <= 0) {
            // Called only for its shortage message, since stored is 0 here.
            requireSouls(player, 1);
            return;
        }
        if (!prepareSkill(player, skill)) return;
        consumeSouls(player, stored);
        player.heal(2.0f * stored);
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, 120 + stored * 20, stored >= 3 ? 1 : 0, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 120 + stored * 20, 0, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 120 + stored * 20, stored >= 2 ? 1 : 0, false, true));
        for (int i = 0; i < 6; i++) {
            // Six points 60 degrees apart, at alternating heights of 0.65 and 1.0.
            double angle = (Math.PI * 2.0 * i) / 6.0;
            Vec3 particle = player.position().add(Math.cos(angle) * 1.15, 0.65 + (i % 2) * 0.35, Math.sin(angle) * 1.15);
            spawnDruidStaticVisual(player, Welvenia.SOUL_SHARD_VISUAL.get(), particle, (float) Math.toDegrees(angle), 24);
        }
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
        WelveniaLegacyVfx.point(player, skill, 1, player.position().add(0, 0.15, 0), 1.7f, 22, stored);
    }

    private static void soulBinderSoulChain(ServerPlayer player, Skill skill) {
        if (!requireSouls(player, 1)) return;
        LivingEntity target = getSoulEnemyInFront(player, 10.0, 0.35);
        if (target == null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("영혼 사슬을 묶을 대상이 없습니다.").withStyle(ChatFormatting.GRAY)), true);
            return;
        }
        if (!prepareSkill(player, skill)) return;
        consumeSouls(player, 1);
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 70, 4, false, true));
        damageMagic(player, target, 5.0f, true);
        spawnSoulChainCage(player, target.position(), 4, 74);
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
        WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0, 1.0, 0.0), target.position().add(0.0, 0.8, 0.0), 1.4f, 22, 0);
    }

    private static void soulBinderSoulPrison(ServerPlayer player, Skill skill) {
        if (!requireSouls(player, 2)) return;
        // The cage centre is 4.5 blocks ahead on the horizontal look and is fixed before
        // prepareSkill.
        Vec3 center = player.position().add(horizontalLook(player).scale(4.5));
        if (!prepareSkill(player, skill)) return;
        consumeSouls(player, 2);
        spawnSoulChainCage(player, center, 8, 100);
        for (LivingEntity target : getEnemiesAroundPoint(player, center, 3.2)) {
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 90, 5, false, true));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 90, 0, false, true));
            damageMagic(player, target, 6.0f, true);
        }
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
        WelveniaLegacyVfx.point(player, skill, 1, center.add(0.0, 0.08, 0.0), 3.2f, 24, 0);
    }

    private static void soulBinderBoundSpirit(ServerPlayer player, Skill skill) {
        if (!requireSouls(player, 2)) return;
        if (!prepareSkill(player, skill)) return;
        consumeSouls(player, 2);
        // The previous spirit is discarded first, so the stored id always refers to the newest
        // one.
        discardDruidVisual(player, "welvenia_soul_bound_spirit_entity");
        Vec3 look = horizontalLook(player);
        // This is the look vector turned 90 degrees in the horizontal plane.
        Vec3 side = new Vec3(-look.z, 0.0, look.x);
        // Spirit floats slightly behind and beside the player
        Vec3 pos = player.position().subtract(look.scale(0.7)).add(side.scale(0.65)).add(0.0, 0.7, 0.0);
        WelveniaStaticVisualEntity visual = spawnDruidStaticVisual(player, Welvenia.SOUL_BOUND_SPIRIT_VISUAL.get(), pos, player.getYRot(), 220);
        player.getPersistentData().putInt("welvenia_soul_bound_spirit_entity", visual.getId());
        player.getPersistentData().putInt("welvenia_soul_bound_spirit_ticks", 220);
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
        WelveniaLegacyVfx.point(player, skill, 1, pos, 0.7f, 20, 0);
    }

    private static void soulBinderSoulCollection(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) return;
        int pulled = pullSoulRemnants(player, 18.0, 16);
        if (pulled <= 0) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("회수할 영혼 잔재가 주변에 없습니다.").withStyle(ChatFormatting.GRAY)), true);
        }
        // The absorb effect is drawn for at least 2 souls, even when nothing was pulled.
        spawnSoulAbsorbVfx(player, Math.max(2, pulled));
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
        WelveniaLegacyVfx.point(player, skill, 1, player.position().add(0.0, 0.25, 0.0), 2.4f, 20, Math.max(2, pulled));
    }

    private static void soulReaperCrescent(ServerPlayer player, Skill skill) {
        if (!WelveniaReaperCombat.canCast(player) || !prepareSkill(player, skill)) return;
        WelveniaReaperCombat.cast(player, 1, 1, null);
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void soulReaperSoulBurst(ServerPlayer player, Skill skill) {
        int cost = 5;
        // Short-circuit order keeps prepareSkill and the soul spend from running unless canCast
        // and the soul check both pass.
        if (!WelveniaReaperCombat.canCast(player) || !requireSouls(player, cost) || !prepareSkill(player, skill)) return;
        consumeSouls(player, cost);
        WelveniaReaperCombat.cast(player, 2, cost, null);
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void soulReaperDeathMark(ServerPlayer player, Skill skill) {
        if (!WelveniaReaperCombat.canCast(player)) return;
        LivingEntity target = getTargetsInFront(player, 12.0, 0.45).stream()
                .filter(candidate -> WelveniaReaperCombat.markTarget(player, candidate))
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
        if (target == null) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.reaper.no_mark_target")).withStyle(ChatFormatting.GRAY), true);
            return;
        }
        if (!prepareSkill(player, skill)) return;
        WelveniaReaperCombat.cast(player, 3, 0, target);
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void soulReaperProcession(ServerPlayer player, Skill skill) {
        if (!WelveniaReaperCombat.canCast(player) || !prepareSkill(player, skill)) return;
        WelveniaReaperCombat.cast(player, 4, 4, null);
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void soulReaperFinalHarvest(ServerPlayer player, Skill skill) {
        int cost = 10;
        if (!WelveniaReaperCombat.canCast(player) || !requireSouls(player, cost) || !prepareSkill(player, skill)) return;
        consumeSouls(player, cost);
        WelveniaReaperCombat.cast(player, 5, cost, null);
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    static boolean usingSkillDamage(ServerPlayer player) {
        // Either flag being nonzero marks the damage as skill damage.
        return player.getPersistentData().getIntOr("welvenia_skill_magic_damage", 0) != 0
                || player.getPersistentData().getIntOr("welvenia_skill_ignore_iframes", 0) != 0;
    }

    static boolean reaperDamage(ServerPlayer player, LivingEntity target, float damage) {
        // Absorption is counted too, so a hit that only strips absorption still reports true.
        float before = target.getHealth() + target.getAbsorptionAmount();
        damageMagic(player, target, damage, true);
        return target.getHealth() + target.getAbsorptionAmount() < before;
    }

    static void reaperRestoreSoul(ServerPlayer player) {
        reaperRestoreSouls(player, 1);
    }
}
