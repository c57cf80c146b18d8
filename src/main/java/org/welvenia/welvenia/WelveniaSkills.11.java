package org.welvenia.welvenia;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaSkills {

    /**
     * Runs every tick for every player. The speed updates come before the job check so that they
     * also run for players who are not rogues.
     */
    private static void tickRogueSystems(ServerPlayer player) {
        long now = player.level().getGameTime();
        updateRogueAttackSpeed(player);
        updateRogueWalkingSpeed(player, now);

        // A player who is not a rogue has every rogue timer and chain zeroed. If they become a
        // rogue again, no old smoke, speed, evasion or chain state comes back.
        if (Welvenia.getJob(player) != Welvenia.Job.ROGUE) {
            clearRogueMark(player);
            clearRogueShadowFlurry(player);
            clearRogueAssassination(player);
            player.getPersistentData().putLong("welvenia_rogue_smoke_until", 0L);
            player.getPersistentData().putLong("welvenia_rogue_speed_until", 0L);
            player.getPersistentData().putLong("welvenia_rogue_evasion_until", 0L);
            player.getPersistentData().putLong("welvenia_rogue_shadow_edge_until", 0L);
            player.getPersistentData().putInt("welvenia_rogue_quick_chain_step", 0);
            player.getPersistentData().putLong("welvenia_rogue_quick_chain_expires", 0L);
            return;
        }

        // On death only the target-bound effects (mark, flurry, assassination) are cleared. The
        // timed buffs keep their absolute end tick and run out on their own.
        if (!player.isAlive()) {
            clearRogueMark(player);
            clearRogueShadowFlurry(player);
            clearRogueAssassination(player);
            return;
        }

        long quickChainExpires =
                player.getPersistentData().getLongOr("welvenia_rogue_quick_chain_expires", 0L);
        // An expiry of 0 means no chain is active. Otherwise the step resets once the game time
        // reaches the stored tick.
        if (quickChainExpires > 0L && now >= quickChainExpires) {
            player.getPersistentData().putInt("welvenia_rogue_quick_chain_step", 0);
            player.getPersistentData().putLong("welvenia_rogue_quick_chain_expires", 0L);
        }

        LivingEntity markedTarget = getRogueMarkedTarget(player, 48.0D);
        // Mark particles refresh every 10 ticks, and only while the mark has at least one stack
        // and the target is within 48 blocks.
        if (markedTarget != null && now % 10L == 0L) {
            int markStacks = getRogueMarkStacks(player, markedTarget);
            if (markStacks > 0) {
                spawnRogueMarkVfx(player, markedTarget, markStacks);
            }
        }

        // While smoke lasts, nearby aggro is cleared every 4 ticks within 6 blocks. Particles are
        // drawn every 8 ticks.
        if (now < player.getPersistentData().getLongOr("welvenia_rogue_smoke_until", 0L)) {
            if (now % 4L == 0L) {
                clearRogueSmokeAggro(player, 6.0D);
            }
            if (now % 8L == 0L) {
                particlesAt(player, player.position().add(0.0D, 0.8D, 0.0D),
                        ParticleTypes.CLOUD, 6);
                spawnRing(player, player.position(), 2.4D, ParticleTypes.PORTAL, 12);
            }
        }

        // A flurry step of 0 means no flurry. Steps 1 to 6 each land one hit, 3 ticks apart. If
        // step 1 lands at tick t, step 6 lands at t + 15.
        int flurryStep = player.getPersistentData().getIntOr("welvenia_rogue_shadow_flurry_step", 0);
        if (flurryStep > 0 &&
                now >= player.getPersistentData().getLongOr("welvenia_rogue_shadow_flurry_next", 0L)) {
            int targetId = player.getPersistentData().getIntOr("welvenia_rogue_shadow_flurry_target", 0);
            Entity entity = player.level().getEntity(targetId);
            // A missing, dead or out-of-range (over 12 blocks) target ends the flurry without a
            // hit. An unknown id fails the instanceof check the same way.
            if (entity instanceof LivingEntity living && living.isAlive() &&
                    player.distanceTo(living) <= 12.0F) {
                executeRogueShadowFlurryHit(player, living, flurryStep);
                if (flurryStep >= 6) {
                    clearRogueShadowFlurry(player);
                } else {
                    player.getPersistentData().putInt("welvenia_rogue_shadow_flurry_step",
                            flurryStep + 1);
                    player.getPersistentData().putLong("welvenia_rogue_shadow_flurry_next",
                            now + 3L);
                }
            } else {
                clearRogueShadowFlurry(player);
            }
        }

        int executionTargetId =
                player.getPersistentData().getIntOr("welvenia_rogue_assassination_target", 0);
        // A target id above 0 marks a pending assassination that fires at or after the stored
        // tick.
        if (executionTargetId > 0 &&
                now >= player.getPersistentData().getLongOr("welvenia_rogue_assassination_at", 0L)) {
            Entity entity = player.level().getEntity(executionTargetId);
            if (entity instanceof LivingEntity living && living.isAlive() &&
                    player.distanceTo(living) <= 12.0F) {
                executeRogueAssassination(player, living);
            }
            // This is cleared whether or not the hit landed, so an assassination is tried at most
            // once.
            clearRogueAssassination(player);
        }
    }

    private static int getHealerMasteryRank(ServerPlayer player) {
        return getPassiveRank(player, org.welvenia.welvenia.WelveniaSkills.Skill.HEALER_DIVINE_MASTERY);
    }

    /**
     * Mastery ranks 1, 2 and 3+ scale healing by 1.08, 1.16 and 1.25. Magic and soul equipment
     * multipliers then apply on top. Example: base 5.5 at rank 3 gives 6.875 before those
     * multipliers.
     */
    private static float healerHealingAmount(ServerPlayer player, float base) {
        int rank = getHealerMasteryRank(player);
        float masteryMult = 1.0F;
        if (rank == 1) masteryMult = 1.08F;
        else if (rank == 2) masteryMult = 1.16F;
        else if (rank >= 3) masteryMult = 1.25F;
        return base * masteryMult * WelveniaBalance.healingMultiplier(Welvenia.getMagic(player)) *
                WelveniaSoulEquipment.healing(player);
    }

    /**
     * Holy damage scales only with mastery (1.05, 1.10, 1.18), not with magic or equipment.
     * Example: base 8 at rank 2 gives 8.8.
     */
    private static float healerHolyDamage(ServerPlayer player, float base) {
        int rank = getHealerMasteryRank(player);
        float masteryMult = 1.0F;
        if (rank == 1) masteryMult = 1.05F;
        else if (rank == 2) masteryMult = 1.10F;
        else if (rank >= 3) masteryMult = 1.18F;
        return base * masteryMult;
    }

    /**
     * Returns the nearest other player inside a cone from the eye. minDot is the cosine of the
     * half-angle, so 0.78 is about 39 degrees. Aim is taken at chest height, one block above the
     * feet. Returns null if no player qualifies.
     */
    private static ServerPlayer getHealerAllyInFront(ServerPlayer player, double distance, double minDot,
            boolean injuredOnly) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        ServerPlayer best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer other : getPlayersAround(player, distance)) {
            if (other == player || (injuredOnly && other.getHealth() >= other.getMaxHealth())) continue;
            Vec3 point = other.position().add(0.0D, 1.0D, 0.0D);
            Vec3 delta = point.subtract(eye);
            double dist = delta.length();
            // A near-zero delta is skipped so it is never normalized.
            if (dist < 0.001D || dist > distance) continue;
            if (look.dot(delta.normalize()) < minDot) continue;
            if (dist < bestDistance) {
                best = other;
                bestDistance = dist;
            }
        }
        return best;
    }

    /**
     * Only Enemy instances in line of sight count. The inflated box is a cube, so the length check
     * trims its corners to a sphere. Ties go to the one closest to the player's position, not the
     * eye.
     */
    private static LivingEntity getHealerEnemyInFront(ServerPlayer player, double distance, double minDot) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        return player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(distance),
                        entity -> {
                            if (entity == player || !entity.isAlive() || !(entity instanceof Enemy) ||
                                    !player.hasLineOfSight(entity)) return false;
                            Vec3 delta = entity.position().add(0.0D, entity.getBbHeight() * 0.5D, 0.0D)
                                    .subtract(eye);
                            if (delta.lengthSqr() < 0.001D || delta.length() > distance) return false;
                            return look.dot(delta.normalize()) >= minDot;
                        }).stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }

    /**
     * A line restore draws the larger heart burst plus a ring and spiral. The amount passed in is
     * still scaled by healerHealingAmount.
     */
    private static void healerRestore(ServerPlayer caster, ServerPlayer target, float amount, boolean line) {
        target.heal(healerHealingAmount(caster, amount));
        particlesAt(caster, target.position().add(0.0D, 1.0D, 0.0D), ParticleTypes.HEART,
                line ? 12 : 5);
        if (line) {
            spawnHealerRingAt(caster, target.position(), 1.1D, 0.3D, 18, ParticleTypes.END_ROD);
            spawnHealerSpiral(caster, target.position(), 0.85D, 1.8D, 24, ParticleTypes.END_ROD);
        }
    }

    private static void healerHeal(ServerPlayer player, org.welvenia.welvenia.WelveniaSkills.Skill skill) {
        if (!prepareSkill(player, skill)) return;
        int rank = skill.getRank(Welvenia.getLevel(player));
        ServerPlayer target = getHealerAllyInFront(player, 12.0D, 0.78D, true);
        // With no injured ally in the cone, the caster heals themselves.
        if (target == null) target = player;

        if (target != player) {
            spawnLineBetween(player, player.getEyePosition().add(horizontalLook(player).scale(0.4D)),
                    target.position().add(0.0D, 1.0D, 0.0D), ParticleTypes.END_ROD, 0.28D);
        }
        healerRestore(player, target, rank >= 2 ? 7.5F : 5.5F, true);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0D, 0.6D, 0.0D),
                target.position().add(0.0D, 0.6D, 0.0D), 1.1F, 16, rank);
    }

    private static void healerHolyLight(ServerPlayer player, org.welvenia.welvenia.WelveniaSkills.Skill skill) {
        if (!prepareSkill(player, skill)) return;
        int rank = skill.getRank(Welvenia.getLevel(player));
        // Holy Light uses a narrow cone (0.965, about 15 degrees). It prefers an injured ally,
        // then an enemy, and otherwise only shows visuals. It never falls back to the caster.
        ServerPlayer ally = getHealerAllyInFront(player, 14.0D, 0.965D, true);
        if (ally != null) {
            spawnLineBetween(player, player.getEyePosition(), ally.position().add(0.0D, 1.0D, 0.0D),
                    ParticleTypes.END_ROD, 0.22D);
            WelveniaLegacyVfx.emit(player, skill, 1, player.getEyePosition(),
                    ally.position().add(0.0D, 1.0D, 0.0D), 0.7F, 12, 1);
            healerRestore(player, ally, rank >= 2 ? 6.0F : 4.0F, true);
        } else {
            LivingEntity enemy = getHealerEnemyInFront(player, 16.0D, 0.88D);
            if (enemy != null) {
                Vec3 point = enemy.position().add(0.0D, 1.0D, 0.0D);
                spawnLineBetween(player, player.getEyePosition(), point, ParticleTypes.END_ROD, 0.2D);
                spawnHealerCross(player, point, 0.75D, ParticleTypes.END_ROD);
                WelveniaLegacyVfx.emit(player, skill, 1, player.getEyePosition(), point, 0.7F, 12, 0);
                damageMagic(player, enemy, healerHolyDamage(player, rank >= 2 ? 8.0F : 6.0F), false);
            } else {
                WelveniaLegacyVfx.directed(player, skill, 1, 9.0D, 0.6F, 12, 0);
                spawnLineForward(player, 9.0D, ParticleTypes.END_ROD);
            }
        }
        showSkill(player, skill, rank);
    }

    private static void healerShield(ServerPlayer player, org.welvenia.welvenia.WelveniaSkills.Skill skill) {
        if (!prepareSkill(player, skill)) return;
        int rank = skill.getRank(Welvenia.getLevel(player));
        ServerPlayer target = getHealerAllyInFront(player, 10.0D, 0.8D, false);
        if (target == null) target = player;
        
        float absorb = rank >= 2 ? 10.0F : 7.0F;
        absorb = healerHealingAmount(player, absorb);
        // Taking the max means a recast never stacks absorption or lowers a larger existing
        // shield. The duration is 160 or 120 ticks, which is 8 or 6 seconds at 20 ticks per
        // second.
        target.setAbsorptionAmount(Math.max(target.getAbsorptionAmount(), absorb));
        long now = player.level().getGameTime();
        target.getPersistentData().putLong("welvenia_healer_shield_until",
                now + (rank >= 2 ? 160L : 120L));
        target.getPersistentData().putInt("welvenia_healer_shield_rank", rank);
        
        spawnHealerDome(player, target.position(), 1.55D, ParticleTypes.END_ROD);
        particlesAt(player, target.position().add(0.0D, 1.0D, 0.0D), ParticleTypes.END_ROD, 18);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.point(player, skill, 1, target.position().add(0.0D, 0.12D, 0.0D),
                1.55F, 20, rank);
    }

    private static void healerAreaHeal(ServerPlayer player, org.welvenia.welvenia.WelveniaSkills.Skill skill) {
        if (!prepareSkill(player, skill)) return;
        int rank = skill.getRank(Welvenia.getLevel(player));
        double radius = rank >= 2 ? 7.5D : 6.0D;
        float amount = rank >= 2 ? 6.5F : 4.5F;
        for (ServerPlayer ally : getPlayersAround(player, radius)) {
            healerRestore(player, ally, amount, false);
            spawnHealerCross(player, ally.position().add(0.0D, 1.15D, 0.0D), 0.36D,
                    ParticleTypes.END_ROD);
        }
        spawnHealerRingAt(player, player.position(), radius * 0.55D, 0.15D, 28, ParticleTypes.END_ROD);
        spawnHealerRingAt(player, player.position(), radius, 0.35D, 42, ParticleTypes.END_ROD);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.point(player, skill, 1, player.position().add(0.0D, 0.12D, 0.0D),
                (float) radius, 18, rank);
    }

    private static void healerBlessing(ServerPlayer player, org.welvenia.welvenia.WelveniaSkills.Skill skill) {
        if (!prepareSkill(player, skill)) return;
        int rank = skill.getRank(Welvenia.getLevel(player));
        long now = player.level().getGameTime();
        // 300 or 220 ticks is 15 or 11 seconds. Each recast overwrites both end tick and rank, so
        // a rank 1 cast replaces a running rank 2 blessing.
        long duration = rank >= 2 ? 300L : 220L;
        for (ServerPlayer ally : getPlayersAround(player, 7.5D)) {
            ally.getPersistentData().putLong("welvenia_healer_blessing_until", now + duration);
            ally.getPersistentData().putInt("welvenia_healer_blessing_rank", rank);
            spawnHealerRingAt(player, ally.position(), 0.9D, 0.25D, 14, ParticleTypes.END_ROD);
        }
        spawnHealerSpiral(player, player.position(), 3.0D, 3.2D, 48, ParticleTypes.END_ROD);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.point(player, skill, 1, player.position().add(0.0D, 0.12D, 0.0D),
                3.0F, 20, rank);
    }

    private static void healerCleanse(ServerPlayer player, org.welvenia.welvenia.WelveniaSkills.Skill skill) {
        if (!prepareSkill(player, skill)) return;
        int rank = skill.getRank(Welvenia.getLevel(player));
        ServerPlayer target = getHealerAllyInFront(player, 10.0D, 0.80D, false);
        if (target == null) target = player;
        
        // The effects are copied first because removeEffect changes the active-effect map while it
        // is being iterated. Every effect not flagged beneficial is removed, neutral ones
        // included.
        for (MobEffectInstance effect : List.copyOf(target.getActiveEffects())) {
            if (!effect.getEffect().value().isBeneficial()) target.removeEffect(effect.getEffect());
        }
        
        healerRestore(player, target, rank >= 2 ? 4.5F : 2.5F, true);
        // This flat 3-point absorption floor at rank 2 is not scaled by mastery.
        if (rank >= 2) target.setAbsorptionAmount(Math.max(target.getAbsorptionAmount(), 3.0F));
        
        spawnHealerPillar(player, target.position(), 2.8D, ParticleTypes.END_ROD);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.point(player, skill, 1, target.position().add(0.0D, 0.12D, 0.0D),
                1.3F, 16, rank);
    }

    /**
     * The field is anchored where it was cast and does not follow the player. Its 160-tick
     * countdown runs in tickHealerHealingField.
     */
    private static void healerHealingField(ServerPlayer player, org.welvenia.welvenia.WelveniaSkills.Skill skill) {
        if (!prepareSkill(player, skill)) return;
        Vec3 origin = player.position();
        player.getPersistentData().putInt("welvenia_healer_healing_field_ticks", 160);
        player.getPersistentData().putDouble("welvenia_healer_healing_field_x", origin.x);
        player.getPersistentData().putDouble("welvenia_healer_healing_field_y", origin.y);
        player.getPersistentData().putDouble("welvenia_healer_healing_field_z", origin.z);
        spawnHealerRingAt(player, origin, 5.5D, 0.1D, 44, ParticleTypes.END_ROD);
        spawnHealerCross(player, origin.add(0.0D, 0.25D, 0.0D), 2.2D, ParticleTypes.END_ROD);
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
        WelveniaLegacyVfx.point(player, skill, 0, origin.add(0.0D, 0.1D, 0.0D), 5.5F, 12, 0);
    }

    private static void healerJudgementLight(ServerPlayer player, org.welvenia.welvenia.WelveniaSkills.Skill skill) {
        if (!prepareSkill(player, skill)) return;
        LivingEntity enemy = getHealerEnemyInFront(player, 18.0D, 0.76D);
        // The target point is fixed at cast time. A moving enemy can leave it before the 12-tick
        // delay ends. With no enemy, the point sits 9 blocks ahead horizontally.
        Vec3 target = enemy != null ? enemy.position() : player.position().add(horizontalLook(player).scale(9.0D));
        player.getPersistentData().putInt("welvenia_healer_judgement_ticks", 12);
        player.getPersistentData().putDouble("welvenia_healer_judgement_x", target.x);
        player.getPersistentData().putDouble("welvenia_healer_judgement_y", target.y);
        player.getPersistentData().putDouble("welvenia_healer_judgement_z", target.z);
        spawnHealerRingAt(player, target, 2.6D, 0.15D, 32, ParticleTypes.END_ROD);
        spawnHealerCross(player, target.add(0.0D, 0.25D, 0.0D), 1.5D, ParticleTypes.END_ROD);
        showSkill(player, skill, 1);
        WelveniaLegacyVfx.point(player, skill, 0, target.add(0.0D, 0.1D, 0.0D), 2.6F, 8, 0);
    }

    private static void healerSanctuary(ServerPlayer player, org.welvenia.welvenia.WelveniaSkills.Skill skill) {
        if (!prepareSkill(player, skill)) return;
        Vec3 origin = player.position();
        // The sanctuary lasts 200 ticks and is anchored at the cast position.
        player.getPersistentData().putInt("welvenia_healer_sanctuary_ticks", 200);
        player.getPersistentData().putDouble("welvenia_healer_sanctuary_x", origin.x);
        player.getPersistentData().putDouble("welvenia_healer_sanctuary_y", origin.y);
        player.getPersistentData().putDouble("welvenia_healer_sanctuary_z", origin.z);
        spawnHealerDome(player, origin, 6.5D, ParticleTypes.END_ROD);
        spawnHealerRingAt(player, origin, 6.5D, 0.2D, 52, ParticleTypes.END_ROD);
        showSkill(player, skill, 1);
        WelveniaLegacyVfx.point(player, skill, 0, origin.add(0.0D, 0.1D, 0.0D), 6.5F, 12, 0);
    }

    private static void healerLifePrayer(ServerPlayer player, org.welvenia.welvenia.WelveniaSkills.Skill skill) {
        if (!prepareSkill(player, skill)) return;
        player.getPersistentData().putInt("welvenia_healer_life_prayer_ticks", 30);
        spawnHealerRingAt(player, player.position(), 1.5D, 0.15D, 24, ParticleTypes.END_ROD);
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("생명의 기도를 올립니다...").withStyle(ChatFormatting.YELLOW)), true);
        showSkill(player, skill, 1);
        WelveniaLegacyVfx.point(player, skill, 0, player.position().add(0.0D, 0.1D, 0.0D), 1.5F, 6, 0);
    }

    /**
     * The ward lasts 1200 ticks (60 seconds at 20 ticks per second). Recasting restarts it from
     * now instead of extending it.
     */
    private static void healerResurrection(ServerPlayer player, org.welvenia.welvenia.WelveniaSkills.Skill skill) {
        if (!prepareSkill(player, skill)) return;
        ServerPlayer target = getHealerAllyInFront(player, 12.0D, 0.76D, false);
        if (target == null) target = player;
        
        long now = player.level().getGameTime();
        target.getPersistentData().putLong("welvenia_healer_resurrection_until", now + 1200L);
        
        spawnHealerPillar(player, target.position(), 4.5D, ParticleTypes.END_ROD);
        spawnHealerSpiral(player, target.position(), 1.5D, 3.5D, 52, ParticleTypes.END_ROD);
        particlesAt(player, target.position().add(0.0D, 1.0D, 0.0D), ParticleTypes.HEART, 14);
        
        target.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("부활의 인장이 새겨졌습니다. 60초 동안 치명적인 피해를 한 번 막습니다.").withStyle(ChatFormatting.GOLD)), true);
        showSkill(player, skill, 1);
        WelveniaLegacyVfx.point(player, skill, 1, target.position().add(0.0D, 0.1D, 0.0D), 1.6F, 24, 0);
    }

    /**
     * Finds the nearest living healer who has Saving Hand ranked and off cooldown. The distance
     * check turns the cubic search box into a sphere. Returns null when none qualifies.
     */
    private static ServerPlayer findSavingHandHealer(ServerPlayer dying, double radius) {
        ServerLevel level = dying.level();
        long now = level.getGameTime();
        ServerPlayer found = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer healer : level.getEntitiesOfClass(ServerPlayer.class, dying.getBoundingBox().inflate(radius),
                player -> player.isAlive() && Welvenia.getJob(player) == Welvenia.Job.HEALER)) {
            if (getPassiveRank(healer, org.welvenia.welvenia.WelveniaSkills.Skill.HEALER_SAVING_HAND) <= 0) continue;
            if (now < healer.getPersistentData().getLongOr("welvenia_healer_saving_hand_cooldown", 0L)) continue;
            double distance = healer.distanceTo(dying);
            if (distance <= radius && distance < bestDistance) {
                found = healer;
                bestDistance = distance;
            }
        }
        return found;
    }

    private static void tickHealerSystems(ServerPlayer player) {
        long now = player.level().getGameTime();
        // Buff visuals run for every job, because shields and blessings sit on whichever player
        // received them.
        tickHealerBuffVisuals(player, now);
        if (Welvenia.getJob(player) != Welvenia.Job.HEALER) return;
        // A dead healer has every zone countdown zeroed, so none of them resume after respawn.
        if (!player.isAlive()) {
            player.getPersistentData().putInt("welvenia_healer_healing_field_ticks", 0);
            player.getPersistentData().putInt("welvenia_healer_judgement_ticks", 0);
            player.getPersistentData().putInt("welvenia_healer_sanctuary_ticks", 0);
            player.getPersistentData().putInt("welvenia_healer_life_prayer_ticks", 0);
            return;
        }
        tickHealerHealingField(player);
        tickHealerJudgement(player);
        tickHealerSanctuary(player);
        tickHealerLifePrayer(player);
    }
}
