package org.welvenia.welvenia;
import java.util.List;
import java.util.Set;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaSkills {
    private static final Identifier WARRIOR_VITALITY_HEALTH_MODIFIER_ID =
            Identifier.fromNamespaceAndPath("welvenia", "warrior_vitality_health");
    private static final Identifier WARRIOR_VITALITY_ARMOR_MODIFIER_ID =
            Identifier.fromNamespaceAndPath("welvenia", "warrior_vitality_armor");

    /**
     * Fires one volley of the storm per call once its scheduled time is reached. The pitch rises
     * as volleys run out: 6 remaining gives 1.10, 1 remaining gives 1.225.
     */
    private static void tickArcherStormShot(ServerPlayer player, long now) {
        int remaining = player.getPersistentData().getIntOr("welvenia_archer_storm_volleys", 0);
        if (remaining <= 0) {
            return;
        }
        if (now < player.getPersistentData().getLongOr("welvenia_archer_storm_next", 0L)) {
            return;
        }
        double range = 30.0 + getArcherRangeBonus(player);
        List<LivingEntity> targets = getTargetsInFront(player, range, 0.28);
        Vec3 start = archerShotStart(player);
        Vec3 direction = player.getLookAngle().normalize();
        Vec3 right = horizontalRight(player);

        // At most three targets take a shot per volley.
        int shots = Math.min(3, targets.size());
        swing(player);
        playArcherShotSound(player, 0.78F, 1.10F + (6 - remaining) * 0.025F);
        if (shots <= 0) {
            // With no target in front, five shots fan out for show only. They are spaced 1.25
            // blocks sideways, and because Java's % keeps the sign, the heights for i = -2..2 are
            // 0, -0.45, 0, 0.45, 0.
            for (int i = -2; i <= 2; i++) {
                Vec3 end = start.add(direction.scale(range))
                        .add(right.scale(i * 1.25))
                        .add(0.0, (i % 2) * 0.45, 0.0);
                WelveniaLegacyVfx.emit(player, Skill.ARCHER_STORM_SHOT, 1, start, end, 0.45F, 7, i + 2);
                spawnArcherShotTrail(player, start, end, ParticleTypes.CRIT, 1, 4);
            }
        } else {
            for (int i = 0; i < shots; i++) {
                LivingEntity target = targets.get(i);
                Vec3 end = archerAimPoint(target);
                archerDamage(player, target, 3.4F, true);
                WelveniaLegacyVfx.emit(player, Skill.ARCHER_STORM_SHOT, 1, start, end, 0.50F, 7, i + 2);
                spawnArcherShotTrail(player, start.add(right.scale((i - 1) * 0.10)), end, i == 0 ? ParticleTypes.END_ROD : ParticleTypes.CRIT, 1, 4, true);
                // Only the final volley marks, and only its first target.
                if (remaining == 1 && i == 0) {
                    applyArcherMark(player, target, 1);
                }
            }
        }
        particlesAt(player, player.position().add(0.0, 0.5, 0.0), ParticleTypes.CLOUD, 5);

        // The volley counter and next-fire time advance even when no target was hit, so a volley
        // is never retried.
        remaining--;
        player.getPersistentData().putInt("welvenia_archer_storm_volleys", remaining);
        player.getPersistentData().putLong("welvenia_archer_storm_next", now + 3L);
    }

    private static void tickWarriorPassiveSystems(ServerPlayer player) {
        AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance armor = player.getAttribute(Attributes.ARMOR);
        // Any job other than warrior resolves to rank 0, which strips both modifiers. Rank 1 gives
        // +4 health and +1.5 armor; rank 2 and up gives +8 and +3.
        int vitalityRank = Welvenia.getJob(player) == Welvenia.Job.WARRIOR ? getPassiveRank(player, Skill.WARRIOR_VITALITY) : 0;
        double desiredHealth = vitalityRank >= 2 ? 8.0 : (vitalityRank == 1 ? 4.0 : 0.0);
        double desiredArmor = vitalityRank >= 2 ? 3.0 : (vitalityRank == 1 ? 1.5 : 0.0);

        if (maxHealth != null) {
            if (desiredHealth > 0.0) {
                maxHealth.addOrUpdateTransientModifier(new AttributeModifier(
                        WARRIOR_VITALITY_HEALTH_MODIFIER_ID,
                        desiredHealth,
                        AttributeModifier.Operation.ADD_VALUE
                ));
            } else {
                maxHealth.removeModifier(WARRIOR_VITALITY_HEALTH_MODIFIER_ID);
            }
        }
        if (armor != null) {
            if (desiredArmor > 0.0) {
                armor.addOrUpdateTransientModifier(new AttributeModifier(
                        WARRIOR_VITALITY_ARMOR_MODIFIER_ID,
                        desiredArmor,
                        AttributeModifier.Operation.ADD_VALUE
                ));
            } else {
                armor.removeModifier(WARRIOR_VITALITY_ARMOR_MODIFIER_ID);
            }
        }
        // Removing the health modifier lowers max health, so current health is clamped to avoid
        // exceeding it.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /**
     * Bonuses multiply rather than add. Sword mastery 3 at or below 15% health gives 1.15 × 1.15 =
     * 1.3225. Warrior bonuses apply only to non-magic hits and mage bonuses only to magic ones.
     */
    public static float getBasicClassOutgoingDamageMultiplier(ServerPlayer player, boolean magic) {
        float multiplier = 1.0F;
        if (Welvenia.getJob(player) == Welvenia.Job.WARRIOR && !magic) {
            int swordMastery = getPassiveRank(player, Skill.WARRIOR_SWORD_MASTERY);
            if (swordMastery > 0 && Welvenia.isHoldingWelveniaSword(player)) {
                multiplier *= swordMastery >= 3 ? 1.15F : (swordMastery == 2 ? 1.10F : 1.05F);
            }
            if (getPassiveRank(player, Skill.WARRIOR_FIGHTING_SPIRIT) > 0) {
                // The max(1, ...) divisor keeps the ratio finite when max health is zero or tiny.
                float healthRatio = player.getHealth() / Math.max(1.0F, player.getMaxHealth());
                if (healthRatio <= 0.15F) {
                    multiplier *= 1.15F;
                } else if (healthRatio <= 0.30F) {
                    multiplier *= 1.10F;
                } else if (healthRatio <= 0.50F) {
                    multiplier *= 1.05F;
                }
            }
        }
        if (Welvenia.getJob(player) == Welvenia.Job.MAGE && magic) {
            int magicMastery = getPassiveRank(player, Skill.MAGE_MAGIC_MASTERY);
            if (magicMastery > 0) {
                multiplier *= magicMastery >= 3 ? 1.15F : (magicMastery == 2 ? 1.10F : 1.05F);
            }
            if (getPassiveRank(player, Skill.MAGE_OVERCHARGE) > 0) {
                // Example: 40 of 50 MP is 0.8, which reaches the top 1.12 tier. The max(1, ...)
                // guards a zero maximum.
                float mpRatio = (float) Welvenia.getCurrentMp(player) / Math.max(1, Welvenia.getMaxMp(player));
                if (mpRatio >= 0.80F) {
                    multiplier *= 1.12F;
                } else if (mpRatio >= 0.50F) {
                    multiplier *= 1.08F;
                } else if (mpRatio >= 0.25F) {
                    multiplier *= 1.04F;
                }
            }
        }
        return multiplier;
    }

    /**
     * Rank 1 mastery gives no crit chance; only rank 2 (+5%) and rank 3 (+8%) do.
     */
    public static double getBasicClassCritChanceBonus(ServerPlayer player, boolean magic) {
        if (Welvenia.getJob(player) == Welvenia.Job.WARRIOR && !magic && Welvenia.isHoldingWelveniaSword(player)) {
            int swordMastery = getPassiveRank(player, Skill.WARRIOR_SWORD_MASTERY);
            if (swordMastery >= 3) {
                return 0.08;
            }
            if (swordMastery >= 2) {
                return 0.05;
            }
        }
        if (Welvenia.getJob(player) == Welvenia.Job.MAGE && magic) {
            int magicMastery = getPassiveRank(player, Skill.MAGE_MAGIC_MASTERY);
            if (magicMastery >= 3) {
                return 0.08;
            }
            if (magicMastery >= 2) {
                return 0.05;
            }
        }
        return 0.0;
    }

    /**
     * Base critical multiplier is 1.5, raised to 1.7 at rank 3 mastery.
     */
    public static float getBasicClassCriticalDamageMultiplier(ServerPlayer player, boolean magic) {
        float multiplier = 1.5F;
        if (Welvenia.getJob(player) == Welvenia.Job.WARRIOR && !magic && Welvenia.isHoldingWelveniaSword(player)
                && getPassiveRank(player, Skill.WARRIOR_SWORD_MASTERY) >= 3) {
            multiplier += 0.20F;
        }
        if (Welvenia.getJob(player) == Welvenia.Job.MAGE && magic
                && getPassiveRank(player, Skill.MAGE_MAGIC_MASTERY) >= 3) {
            multiplier += 0.20F;
        }
        return multiplier;
    }

    /**
     * Mastery rank 1 or 2 adds 10 MP and rank 3 adds 15. Circulation rank 2 or more adds another
     * 10, for at most 25.
     */
    public static int getMageMaxMpBonus(ServerPlayer player) {
        if (Welvenia.getJob(player) != Welvenia.Job.MAGE) {
            return 0;
        }
        int magicMastery = getPassiveRank(player, Skill.MAGE_MAGIC_MASTERY);
        int circulation = getPassiveRank(player, Skill.MAGE_MANA_CIRCULATION);
        int bonus = 0;
        if (magicMastery >= 3) {
            bonus += 15;
        } else if (magicMastery >= 1) {
            bonus += 10;
        }
        if (circulation >= 2) {
            bonus += 10;
        }
        return bonus;
    }

    public static int getMageMpRegenBonus(ServerPlayer player) {
        if (Welvenia.getJob(player) != Welvenia.Job.MAGE) {
            return 0;
        }
        int circulation = getPassiveRank(player, Skill.MAGE_MANA_CIRCULATION);
        if (circulation >= 2) {
            return 2;
        }
        return circulation >= 1 ? 1 : 0;
    }

    /**
     * Rank is 0 when the current job cannot use the skill or the level is below its requirement.
     */
    private static int getPassiveRank(ServerPlayer player, Skill skill) {
        if (!canJobUseSkill(Welvenia.getJob(player), skill)) {
            return 0;
        }
        int level = Welvenia.getLevel(player);
        return level < skill.getRequiredLevel() ? 0 : skill.getRank(level);
    }

    /**
     * Id 0 is the cleared-mark value, so ids of 0 or less mean no target.
     */
    private static LivingEntity getRogueEntityById(ServerPlayer player, int entityId) {
        if (entityId <= 0) {
            return null;
        }
        return player.level().getEntity(entityId) instanceof LivingEntity living && living.isAlive() ? living : null;
    }

    private static void clearRogueMark(ServerPlayer player) {
        player.getPersistentData().putInt("welvenia_rogue_mark_target", 0);
        player.getPersistentData().putInt("welvenia_rogue_mark_stacks", 0);
        player.getPersistentData().putLong("welvenia_rogue_mark_expires", 0L);
    }

    /**
     * Expiry is checked before the target match. A stale mark is wiped even when the query is
     * about some other entity. The result is clamped to 0..3.
     */
    private static int getRogueMarkStacks(ServerPlayer player, LivingEntity entity) {
        long now = player.level().getGameTime();
        if (now >= player.getPersistentData().getLongOr("welvenia_rogue_mark_expires", 0L)) {
            clearRogueMark(player);
            return 0;
        }
        int targetId = player.getPersistentData().getIntOr("welvenia_rogue_mark_target", 0);
        if (entity == null || entity.getId() != targetId) {
            return 0;
        }
        return Math.max(0, Math.min(3, player.getPersistentData().getIntOr("welvenia_rogue_mark_stacks", 0)));
    }

    private static LivingEntity getRogueMarkedTarget(ServerPlayer player, double maxDistance) {
        LivingEntity target = getRogueEntityById(player, player.getPersistentData().getIntOr("welvenia_rogue_mark_target", 0));
        if (target == null) {
            clearRogueMark(player);
            return null;
        }
        // A live mark out of range yields null but is kept. Only a dead or missing target clears
        // it.
        return getRogueMarkStacks(player, target) <= 0 || player.distanceTo(target) > maxDistance ? null : target;
    }

    public static int getRogueMarkStacksForHud(ServerPlayer player) {
        if (Welvenia.getJob(player) != Welvenia.Job.ROGUE) {
            return 0;
        }
        LivingEntity target = getRogueMarkedTarget(player, 48.0);
        return target == null ? 0 : getRogueMarkStacks(player, target);
    }

    /**
     * Stacks add up only on the same target while earlier stacks are live. Marking a new target
     * replaces the old mark. Every application resets the timer to 140 ticks (7 seconds at 20
     * ticks per second).
     */
    private static void applyRogueMark(ServerPlayer player, LivingEntity target, int stacks) {
        if (target == null || stacks <= 0) {
            return;
        }
        int oldTargetId = player.getPersistentData().getIntOr("welvenia_rogue_mark_target", 0);
        // This may clear an expired mark as a side effect. The stored target is read first so the
        // comparison still uses the old id.
        int oldStacks = getRogueMarkStacks(player, target);
        int newStacks = oldTargetId == target.getId() && oldStacks > 0
                ? Math.min(3, oldStacks + stacks)
                : Math.min(3, stacks);
        player.getPersistentData().putInt("welvenia_rogue_mark_target", target.getId());
        player.getPersistentData().putInt("welvenia_rogue_mark_stacks", newStacks);
        player.getPersistentData().putLong("welvenia_rogue_mark_expires", player.level().getGameTime() + 140L);
        spawnRogueMarkVfx(player, target, newStacks);
    }

    private static int consumeRogueMarks(ServerPlayer player, LivingEntity target) {
        int stacks = getRogueMarkStacks(player, target);
        if (stacks > 0) {
            clearRogueMark(player);
        }
        return stacks;
    }

    /**
     * The player counts as behind when the angle from the target's horizontal facing exceeds about
     * 110 degrees (dot below -0.35). A near-vertical look or a shared position gives false.
     */
    private static boolean isBehindTarget(ServerPlayer player, LivingEntity target) {
        Vec3 targetLook = target.getLookAngle();
        Vec3 horizontalLook = new Vec3(targetLook.x, 0.0, targetLook.z);
        if (horizontalLook.lengthSqr() < 1.0E-3) {
            return false;
        }
        Vec3 toPlayer = player.position().subtract(target.position());
        Vec3 horizontalToPlayer = new Vec3(toPlayer.x, 0.0, toPlayer.z);
        if (horizontalToPlayer.lengthSqr() < 1.0E-3) {
            return false;
        }
        return horizontalLook.normalize().dot(horizontalToPlayer.normalize()) < -0.35;
    }

    private static Vec3 rogueTargetCenter(LivingEntity target) {
        // Aims at 55% of the hitbox height, at least 0.55 blocks up, so short mobs still get a
        // visible point.
        return target.position().add(0.0, Math.max(0.55, target.getBbHeight() * 0.55), 0.0);
    }

    private static Vec3 rogueHorizontalDirection(Vec3 direction) {
        Vec3 horizontal = new Vec3(direction.x, 0.0, direction.z);
        // +Z stands in when the direction is nearly vertical, so normalize never gets a zero
        // vector.
        return horizontal.lengthSqr() < 1.0E-3 ? new Vec3(0.0, 0.0, 1.0) : horizontal.normalize();
    }

    private static void teleportPlayer(ServerPlayer player, Vec3 target) {
        // The empty relative-flag set makes the coordinates absolute. Rotation is kept, and
        // velocity is zeroed so no momentum carries over.
        player.teleportTo(player.level(), target.x, target.y, target.z, Set.of(), player.getYRot(), player.getXRot(), false);
        player.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * The direction falls back from the target's facing, to the line from player to target, to +Z,
     * so normalize never sees a zero vector.
     */
    private static Vec3 getBehindPosition(ServerPlayer player, LivingEntity target, double distance) {
        Vec3 targetLook = target.getLookAngle();
        Vec3 behind = new Vec3(targetLook.x, 0.0, targetLook.z);
        if (behind.lengthSqr() < 1.0E-3) {
            Vec3 fromTarget = target.position().subtract(player.position());
            behind = new Vec3(fromTarget.x, 0.0, fromTarget.z);
        }
        if (behind.lengthSqr() < 1.0E-3) {
            behind = new Vec3(0.0, 0.0, 1.0);
        }
        return target.position().subtract(behind.normalize().scale(distance));
    }

    /**
     * Draws 19 points (0..18 inclusive) sweeping sideways from -radius to +radius. Height goes
     * from -0.46r to +0.49r, or the reverse when inverted, and the middle bulges 0.32 forward.
     */
    private static void spawnRogueSlashArc(ServerPlayer player, Vec3 center, Vec3 direction, double radius, boolean inverted, ParticleOptions particle) {
        ServerLevel level = player.level();
        Vec3 forward = rogueHorizontalDirection(direction);
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        int points = 18;
        for (int i = 0; i <= points; i++) {
            double t = i / (double) points;
            double side = (t * 2.0 - 1.0) * radius;
            double height = (inverted ? (1.0 - t) : t) * radius * 0.95 - radius * 0.46;
            double bulge = Math.sin(t * Math.PI) * 0.32;
            Vec3 point = center.add(right.scale(side)).add(forward.scale(bulge)).add(0.0, height, 0.0);
            level.sendParticles(particle, point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Two diagonals form an X, reaching radius sideways and 0.72 × radius up and down from the
     * target center.
     */
    private static void spawnRogueCrossSlash(ServerPlayer player, LivingEntity target, double radius) {
        Vec3 center = rogueTargetCenter(target);
        Vec3 forward = rogueHorizontalDirection(target.position().subtract(player.position()));
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        Vec3 topRight = center.add(right.scale(radius)).add(0.0, radius * 0.72, 0.0);
        Vec3 bottomLeft = center.add(right.scale(-radius)).add(0.0, -radius * 0.72, 0.0);
        Vec3 topLeft = center.add(right.scale(-radius)).add(0.0, radius * 0.72, 0.0);
        Vec3 bottomRight = center.add(right.scale(radius)).add(0.0, -radius * 0.72, 0.0);
        spawnLineBetween(player, topRight, bottomLeft, ParticleTypes.CRIT, 0.13);
        spawnLineBetween(player, topLeft, bottomRight, ParticleTypes.PORTAL, 0.16);
    }

    private static void spawnRogueDashTrail(ServerPlayer player, Vec3 start, Vec3 end) {
        Vec3 lifted = start.add(0.0, 0.90, 0.0);
        Vec3 target = end.add(0.0, 0.90, 0.0);
        spawnLineBetween(player, lifted, target, ParticleTypes.PORTAL, 0.18);
        spawnLineBetween(player, lifted, target, ParticleTypes.CRIT, 0.45);
        particlesAt(player, lifted, ParticleTypes.CLOUD, 7);
        particlesAt(player, target, ParticleTypes.PORTAL, 9);
    }

    private static void spawnRogueMarkVfx(ServerPlayer player, LivingEntity target, int stacks) {
        spawnRing(player, target.position(), 0.45 + stacks * 0.1, ParticleTypes.CRIT, 7 + stacks * 3);
        particlesAt(player, rogueTargetCenter(target), ParticleTypes.PORTAL, 1 + stacks);
    }

    private static void spawnRogueExecutionVfx(ServerPlayer player, LivingEntity target, int stacks) {
        spawnRogueCrossSlash(player, target, 1.15 + stacks * 0.12);
        spawnRing(player, target.position(), 1.0 + stacks * 0.12, ParticleTypes.PORTAL, 20 + stacks * 5);
        particlesAt(player, rogueTargetCenter(target), ParticleTypes.CRIT, 24 + stacks * 8);
    }

    private static void rogueDamage(ServerPlayer player, LivingEntity target, float amount, boolean instant, float critBonus, float critMultiplierBonus, float pierce) {
        float finalAmount = amount;
        int daggerMastery = getPassiveRank(player, Skill.ROGUE_DAGGER_MASTERY);
        if (daggerMastery == 1) {
            finalAmount *= 1.05F;
        } else if (daggerMastery == 2) {
            finalAmount *= 1.09F;
            critBonus += 0.05F;
        } else if (daggerMastery >= 3) {
            finalAmount *= 1.14F;
            critBonus += 0.10F;
            critMultiplierBonus += 0.20F;
        }
        if (getPassiveRank(player, Skill.ROGUE_ASSASSIN_SENSE) > 0) {
            if (isBehindTarget(player, target)) {
                critBonus += 0.12F;
                critMultiplierBonus += 0.25F;
            }
            if (target.getHealth() <= target.getMaxHealth() * 0.35F) {
                critBonus += 0.12F;
                critMultiplierBonus += 0.25F;
            }
        }
        long now = player.level().getGameTime();
        if (now < player.getPersistentData().getLongOr("welvenia_rogue_shadow_edge_until", 0L)) {
            finalAmount *= 1.20F;
            critBonus += 0.12F;
            critMultiplierBonus += 0.15F;
            // The shadow edge buff is spent on the first hit it boosts.
            player.getPersistentData().putLong("welvenia_rogue_shadow_edge_until", 0L);
        }
        // No roll happens without some crit bonus, and the chance is capped at 80%. Example:
        // dagger rank 3 from behind on a target at or below 35% health gives a multiplier bonus of
        // 0.20+0.25+0.25 = 0.70, so a crit deals 2.2x.
        boolean critical = critBonus > 0.0F && player.getRandom().nextFloat() < Math.min(0.80F, critBonus);
        if (critical) {
            finalAmount *= 1.5F + critMultiplierBonus;
            particlesAt(player, rogueTargetCenter(target), ParticleTypes.CRIT, 18);
        }
        // Every rogue hit breaks invisibility, whether or not it crits.
        player.removeEffect(MobEffects.INVISIBILITY);
        damagePhysical(player, target, finalAmount, instant, pierce);
    }

    private static void rogueQuickSlash(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }
        int rank = skill.getRank(Welvenia.getLevel(player));
        long now = player.level().getGameTime();
        int step = now < player.getPersistentData().getLongOr("welvenia_rogue_quick_chain_expires", 0L)
                ? player.getPersistentData().getIntOr("welvenia_rogue_quick_chain_step", 0) : 0;
        // The combo alternates between two steps. A use within 32 ticks of a step-1 slash becomes
        // step 2, which closes the window. Any other use, including one after step 2, starts again
        // at step 1.
        step = step == 1 ? 2 : 1;
        if (step == 1) {
            player.getPersistentData().putInt("welvenia_rogue_quick_chain_step", 1);
            player.getPersistentData().putLong("welvenia_rogue_quick_chain_expires", now + 32L);
        } else {
            player.getPersistentData().putInt("welvenia_rogue_quick_chain_step", 0);
            player.getPersistentData().putLong("welvenia_rogue_quick_chain_expires", 0L);
        }
        swing(player);
        LivingEntity target = getNearestTargetInFront(player, 3.7, 0.42);
        Vec3 look = horizontalLook(player);
        Vec3 slashPos = target == null ? player.position().add(look.scale(1.45)).add(0.0, 1.0, 0.0) : rogueTargetCenter(target);
        spawnRogueSlashArc(player, slashPos, look, 0.80, step == 2, step == 2 ? ParticleTypes.PORTAL : ParticleTypes.CRIT);
        if (target != null) {
            // Rank 2 step 2 deals 5.2 × 1.22 = 6.344 before rogue bonuses. Its 0.12 crit bonus
            // needs both step 2 and rank 2; otherwise 0.03.
            float hitDamage = rank >= 2 ? 5.2F : 4.6F;
            if (step == 2) {
                hitDamage *= 1.22F;
            }
            rogueDamage(player, target, hitDamage, false, step == 2 && rank >= 2 ? 0.12F : 0.03F, step == 2 ? 0.10F : 0.0F, 0.0F);
            applyRogueMark(player, target, 1);
        }
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0, 1.0, 0.0), slashPos, 0.95F, 10, step);
    }
}
