package org.welvenia.welvenia;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaSkills {
    /**
     * This id is shared by the add and remove calls below.
     */
    private static final Identifier ROGUE_ATTACK_SPEED_MODIFIER_ID = Identifier.fromNamespaceAndPath("welvenia",
            "rogue_attack_speed");

    private static void rogueDoubleSlash(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        int rank = skill.getRank(Welvenia.getLevel(player));
        LivingEntity target = getNearestTargetInFront(player, 3.8D, 0.42D);
        Vec3 look = horizontalLook(player);
        // With no target, the effects still play 1.55 blocks ahead at chest height.
        Vec3 effectPos = target != null ? rogueTargetCenter(target)
                : player.position().add(look.scale(1.55D)).add(0.0D, 1.0D, 0.0D);
        spawnRogueSlashArc(player, effectPos, look, 0.92D, false, ParticleTypes.CRIT);
        spawnRogueSlashArc(player, effectPos, look, 0.92D, true, ParticleTypes.PORTAL);

        if (target != null) {
            // Whether the player is behind is decided before the hits. Being behind gives 2 mark
            // stacks instead of 1.
            boolean behindTarget = isBehindTarget(player, target);
            swing(player);
            rogueDamage(player, target, rank >= 2 ? 4.0F : 3.5F, false, rank >= 2 ? 0.08F : 0.03F,
                    0.0F, 0.0F);
            swing(player);
            rogueDamage(player, target, rank >= 2 ? 4.6F : 4.0F, true, rank >= 2 ? 0.14F : 0.06F,
                    0.10F, 0.05F);
            applyRogueMark(player, target, behindTarget ? 2 : 1);
        }

        showSkill(player, skill, rank);
        WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0D, 1.0D, 0.0D),
                effectPos, 1.1F, 12, rank);
    }

    private static void rogueShadowMovement(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        int rank = skill.getRank(Welvenia.getLevel(player));
        Vec3 origin = player.position();
        // The dash uses the horizontal look direction, so it never moves up or down. The distance
        // is 3.5 blocks, or 5 at rank 2.
        Vec3 target = origin.add(horizontalLook(player).scale(rank >= 2 ? 5.0D : 3.5D));
        spawnRogueDashTrail(player, origin, target);
        teleportPlayer(player, target);

        long now = player.level().getGameTime();
        // These keys hold absolute game ticks and are compared against getGameTime, as the walking
        // speed update does.
        player.getPersistentData().putLong("welvenia_rogue_evasion_until", now + (rank >= 2 ? 18L : 12L));
        player.getPersistentData().putLong("welvenia_rogue_shadow_edge_until", now + 3L * 20L);
        player.getPersistentData().putLong("welvenia_rogue_speed_until", now + 2L * 20L);
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, rank >= 2 ? 14 : 10, 0,
                false, false, false));
        if (rank >= 2) {
            clearRogueSmokeAggro(player, 3.5D);
        }

        showSkill(player, skill, rank);
        WelveniaLegacyVfx.emit(player, skill, 1, origin.add(0.0D, 0.8D, 0.0D),
                player.position().add(0.0D, 0.8D, 0.0D), 1.0F, 14, rank);
    }

    private static void rogueAmbush(ServerPlayer player, Skill skill) {
        // A marked target is preferred. The cone search runs only when there is no mark in range
        // or the mark is out of sight.
        LivingEntity target = getRogueMarkedTarget(player, 8.0D);
        if (target == null || !player.hasLineOfSight(target)) {
            target = getNearestTargetInFront(player, 7.5D, 0.40D);
        }

        if (target == null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("기습 대상이 없습니다.")
                    .withStyle(ChatFormatting.RED)), true);
            return;
        }

        // The target checks come before prepareSkill, so a cast with no target returns without
        // reaching it.
        if (!prepareSkill(player, skill)) {
            return;
        }

        Vec3 from = player.position();
        Vec3 behind = getBehindPosition(player, target, 1.15D);
        spawnRogueDashTrail(player, from, behind);
        teleportPlayer(player, behind);
        swing(player);
        rogueDamage(player, target, 9.5F, false, 0.20F, 0.30F, 0.15F);
        applyRogueMark(player, target, 2);
        spawnRogueCrossSlash(player, target, 0.9D);
        showSkill(player, skill, 1);
        WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0D, 1.0D, 0.0D),
                rogueTargetCenter(target), 1.2F, 12, 0);
    }

    private static void rogueFlurry(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        int rank = skill.getRank(Welvenia.getLevel(player));
        int slashes = rank >= 2 ? 6 : 4;
        double radius = rank >= 2 ? 3.8D : 3.2D;
        // Targets are collected once. Every slash hits every one of them: rank 1 deals 4 × 2.15 =
        // 8.6 and rank 2 deals 6 × 2.05 = 12.3 per target.
        List<LivingEntity> targets = getLivingAround(player, player.position(), radius);
        LivingEntity mark = getRogueMarkedTarget(player, radius + 1.0D);
        // With no mark in range, the first target found gets the mark.
        if (mark == null && !targets.isEmpty()) {
            mark = targets.getFirst();
        }

        for (int i = 0; i < slashes; i++) {
            swing(player);
            // Slash directions are spread evenly around the player, for example 0, 90, 180 and 270
            // degrees for 4 slashes.
            double angle = Math.PI * 2.0D * i / slashes;
            Vec3 direction = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            Vec3 effectCenter = player.position().add(direction.scale(1.1D)).add(0.0D, 1.0D, 0.0D);
            WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0D, 1.0D, 0.0D),
                    effectCenter, 1.15F, 9, i);
            spawnRogueSlashArc(player, effectCenter, direction, 1.05D, i % 2 == 1,
                    i % 2 == 1 ? ParticleTypes.PORTAL : ParticleTypes.CRIT);
            for (LivingEntity target : targets) {
                rogueDamage(player, target, rank >= 2 ? 2.05F : 2.15F, true, 0.04F, 0.0F, 0.0F);
            }
        }

        if (mark != null && mark.isAlive()) {
            applyRogueMark(player, mark, 1);
        }

        spawnRing(player, player.position(), radius - 0.25D, ParticleTypes.PORTAL, rank >= 2 ? 34 : 26);
        showSkill(player, skill, rank);
    }

    private static void rogueVitalStrike(ServerPlayer player, Skill skill) {
        LivingEntity target = getRogueMarkedTarget(player, 4.2D);
        if (target == null || !player.hasLineOfSight(target)) {
            target = getNearestTargetInFront(player, 3.8D, 0.50D);
        }

        if (target == null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("급소를 노릴 대상이 없습니다.")
                    .withStyle(ChatFormatting.RED)), true);
            return;
        }

        if (!prepareSkill(player, skill)) {
            return;
        }

        int rank = skill.getRank(Welvenia.getLevel(player));
        // Marks are consumed before the damage is computed, so their bonus applies only to this
        // strike.
        int markStacks = consumeRogueMarks(player, target);
        // For example, rank 2 with 3 marks gives 10.5 × 1.84 = 19.32. If the target is at or below
        // 40% health, this becomes × 1.45 = 28.01.
        float damage = (rank >= 2 ? 10.5F : 8.0F) * (1.0F + markStacks * 0.28F);
        if (markStacks >= 3 && target.getHealth() <= target.getMaxHealth() * 0.40F) {
            damage *= 1.45F;
        }

        // The 0.65 cap only matters from 5 marks (0.75). At 4 marks the chance is 0.63.
        float assassinChance = Math.min(0.65F, 0.15F + markStacks * 0.12F);
        swing(player);
        rogueDamage(player, target, damage, false, 0.10F + markStacks * 0.12F,
                0.15F + markStacks * 0.15F, assassinChance);
        spawnRogueExecutionVfx(player, target, markStacks);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0D, 1.0D, 0.0D),
                rogueTargetCenter(target), 1.25F, 12, markStacks);
    }

    private static void clearRogueSmokeAggro(ServerPlayer player, double radius) {
        for (Mob mob : player.level().getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(radius),
                entity -> entity.isAlive() && player.distanceTo(entity) <= radius)) {
            if (mob.getTarget() == player) {
                mob.setTarget(null);
            }
        }
    }

    private static void rogueSmoke(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        long now = player.level().getGameTime();
        player.getPersistentData().putLong("welvenia_rogue_smoke_until", now + 4L * 20L);
        player.getPersistentData().putLong("welvenia_rogue_speed_until", now + 4L * 20L);
        // Evasion lasts 24 ticks, while smoke and speed last 4 seconds and shadow edge 5 seconds.
        player.getPersistentData().putLong("welvenia_rogue_evasion_until", now + 24L);
        player.getPersistentData().putLong("welvenia_rogue_shadow_edge_until", now + 5L * 20L);
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 70, 0, false, false, false));
        // Aggro is cleared in a slightly wider radius (6) than the slow (5.5).
        clearRogueSmokeAggro(player, 6.0D);

        for (Mob mob : player.level().getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(5.5D),
                entity -> entity.isAlive() && player.distanceTo(entity) <= 5.5D)) {
            // Only Enemy mobs are slowed. Amplifier 1 is Slowness II, lasting 3 seconds.
            if (mob instanceof Enemy) {
                mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 3 * 20, 1, false, false, false));
            }
        }

        particlesAt(player, player.position().add(0.0D, 1.0D, 0.0D), ParticleTypes.CLOUD, 55);
        spawnRing(player, player.position(), 2.2D, ParticleTypes.CLOUD, 28);
        spawnRing(player, player.position(), 4.2D, ParticleTypes.PORTAL, 30);
        showSkill(player, skill, 1);
        WelveniaLegacyVfx.point(player, skill, 1, player.position().add(0.0D, 0.1D, 0.0D),
                4.2F, 20, 0);
    }

    private static void rogueShadowAssault(ServerPlayer player, Skill skill) {
        List<LivingEntity> targets = getTargetsInFront(player, 10.0D, 0.15D);
        if (targets.isEmpty()) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("그림자 습격 대상이 없습니다.")
                    .withStyle(ChatFormatting.RED)), true);
            return;
        }

        if (!prepareSkill(player, skill)) {
            return;
        }

        // At most 4 targets are hit, in list order. The last one takes the heavier 9.5 hit.
        int hits = Math.min(4, targets.size());
        LivingEntity mark = targets.getFirst();
        Vec3 previousBehind = player.position();
        for (int i = 0; i < hits; i++) {
            LivingEntity target = targets.get(i);
            if (!target.isAlive()) {
                continue;
            }

            Vec3 behind = getBehindPosition(player, target, 1.15D);
            spawnRogueDashTrail(player, previousBehind, behind);
            teleportPlayer(player, behind);
            swing(player);
            rogueDamage(player, target, i == hits - 1 ? 9.5F : 7.4F, true, 0.12F, 0.20F, 0.10F);
            WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0D, 1.0D, 0.0D),
                    rogueTargetCenter(target), 1.15F, 10, i);
            spawnRogueCrossSlash(player, target, i == hits - 1 ? 1.05D : 0.78D);
            // Each dash trail starts where the previous hit landed, so the trail chains from
            // target to target.
            previousBehind = behind;
        }

        // The first target may have died during the hits, so it is only marked if still alive.
        if (mark.isAlive()) {
            applyRogueMark(player, mark, 1);
        }

        showSkill(player, skill, 1);
    }

    private static void rogueShadowFlurry(ServerPlayer player, Skill skill) {
        // A step above zero means a flurry is running. The step, target and next keys are written
        // together here and reset together in clearRogueShadowFlurry.
        if (player.getPersistentData().getIntOr("welvenia_rogue_shadow_flurry_step", 0) > 0) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("그림자 난무가 이미 진행 중입니다.")
                    .withStyle(ChatFormatting.RED)), true);
            return;
        }

        LivingEntity target = getRogueMarkedTarget(player, 9.0D);
        if (target == null || !player.hasLineOfSight(target)) {
            target = getNearestTargetInFront(player, 8.5D, 0.45D);
        }

        if (target == null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("그림자 난무 대상이 없습니다.")
                    .withStyle(ChatFormatting.RED)), true);
            return;
        }

        if (!prepareSkill(player, skill)) {
            return;
        }

        applyRogueMark(player, target, 1);

        player.getPersistentData().putInt("welvenia_rogue_shadow_flurry_target", target.getId());
        player.getPersistentData().putInt("welvenia_rogue_shadow_flurry_step", 1);
        player.getPersistentData().putLong("welvenia_rogue_shadow_flurry_next", player.level().getGameTime());
        showSkill(player, skill, 1);
        WelveniaLegacyVfx.emit(player, skill, 0, player.position().add(0.0D, 0.8D, 0.0D),
                rogueTargetCenter(target), 0.6F, 6, 0);
    }

    private static void executeRogueShadowFlurryHit(ServerPlayer player, LivingEntity target,
            int hit) {
        int markStacks = getRogueMarkStacks(player, target);
        // Each hit moves 60 degrees around the target from its yaw, so hits 0–5 circle it once.
        // Hit 6 and later land closer (1.15 instead of 1.45) as the heavy finisher.
        double angle = Math.toRadians(60.0D * hit + target.getYRot());
        double distance = hit >= 6 ? 1.15D : 1.45D;
        Vec3 near = target.position().add(Math.cos(angle) * distance,
                hit % 2 == 0 ? 0.10D : 0.0D, Math.sin(angle) * distance);
        spawnRogueDashTrail(player, player.position(), near);
        teleportPlayer(player, near);
        swing(player);
        // Marks are only read here, not consumed. For example, 2 stacks give 3.1 × 1.10 = 3.41 on
        // a normal hit and 7.8 × 1.10 = 8.58 on a finisher.
        rogueDamage(player, target, (hit >= 6 ? 7.8F : 3.1F) * (1.0F + markStacks * 0.05F), true,
                hit >= 6 ? 0.25F : 0.08F, hit >= 6 ? 0.35F : 0.08F,
                hit >= 6 ? 0.20F : 0.05F);
        // The slash faces from the player's new position toward the target.
        spawnRogueSlashArc(player, rogueTargetCenter(target), target.position().subtract(player.position()),
                hit >= 6 ? 1.10D : 0.78D, hit % 2 == 0,
                hit % 2 == 0 ? ParticleTypes.PORTAL : ParticleTypes.CRIT);
        if (hit >= 6) {
            spawnRogueCrossSlash(player, target, 1.15D);
        }
        WelveniaLegacyVfx.emit(player, Skill.ROGUE_SHADOW_FLURRY, 1,
                player.position().add(0.0D, 1.0D, 0.0D), rogueTargetCenter(target),
                hit >= 6 ? 1.5F : 1.0F, 8, hit);
    }

    private static void clearRogueShadowFlurry(ServerPlayer player) {
        player.getPersistentData().putInt("welvenia_rogue_shadow_flurry_step", 0);
        player.getPersistentData().putInt("welvenia_rogue_shadow_flurry_target", 0);
        player.getPersistentData().putLong("welvenia_rogue_shadow_flurry_next", 0L);
    }

    private static void rogueAssassination(ServerPlayer player, Skill skill) {
        // A nonzero stored entity id marks a pending assassination. clearRogueAssassination writes
        // 0 to end it.
        if (player.getPersistentData().getIntOr("welvenia_rogue_assassination_target", 0) > 0) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("암살이 이미 준비 중입니다.")
                    .withStyle(ChatFormatting.RED)), true);
            return;
        }

        LivingEntity target = getRogueMarkedTarget(player, 10.0D);
        if (target == null || !player.hasLineOfSight(target)) {
            target = getNearestTargetInFront(player, 9.0D, 0.40D);
        }

        if (target == null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("암살 대상이 없습니다.")
                    .withStyle(ChatFormatting.RED)), true);
            return;
        }

        if (!prepareSkill(player, skill)) {
            return;
        }

        long now = player.level().getGameTime();
        player.getPersistentData().putInt("welvenia_rogue_assassination_target", target.getId());
        // The strike is stored for 10 ticks later. Evasion and invisibility last 12 ticks, so they
        // cover the whole wait.
        player.getPersistentData().putLong("welvenia_rogue_assassination_at", now + 10L);
        player.getPersistentData().putLong("welvenia_rogue_evasion_until", now + 12L);
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 12, 0, false, false,
                false));
        spawnRing(player, target.position(), 1.15D, ParticleTypes.PORTAL, 24);
        particlesAt(player, rogueTargetCenter(target), ParticleTypes.CRIT, 8);
        showSkill(player, skill, 1);
        WelveniaLegacyVfx.point(player, skill, 0, target.position().add(0.0D, 0.15D, 0.0D),
                1.15F, 10, 0);
    }

    private static void executeRogueAssassination(ServerPlayer player, LivingEntity target) {
        int markStacks = consumeRogueMarks(player, target);
        Vec3 origin = player.position();
        Vec3 behind = getBehindPosition(player, target, 1.05D);
        spawnRogueDashTrail(player, origin, behind);
        teleportPlayer(player, behind);
        swing(player);
        // For example, 3 marks give 20 + 13.5 = 33.5. If the target is at or below 35% health,
        // this becomes × 1.35 = 45.225. The last chance argument reaches its 0.75 cap at 4 marks.
        float damage = 20.0F + markStacks * 4.5F;
        if (markStacks >= 3 && target.getHealth() <= target.getMaxHealth() * 0.35F) {
            damage *= 1.35F;
        }
        rogueDamage(player, target, damage, false, 0.25F + markStacks * 0.15F, 0.50F + markStacks * 0.20F,
                Math.min(0.75F, 0.25F + markStacks * 0.15F));
        spawnRogueExecutionVfx(player, target, markStacks);
        WelveniaLegacyVfx.emit(player, Skill.ROGUE_ASSASSINATION, 1,
                player.position().add(0.0D, 1.0D, 0.0D), rogueTargetCenter(target), 1.8F, 14,
                markStacks);
    }

    private static void clearRogueAssassination(ServerPlayer player) {
        player.getPersistentData().putInt("welvenia_rogue_assassination_target", 0);
        player.getPersistentData().putLong("welvenia_rogue_assassination_at", 0L);
    }

    private static void updateRogueWalkingSpeed(ServerPlayer player, long gameTime) {
        // 0.10 is the default player walking speed, used for anyone who is not a rogue.
        float desired = 0.10F;
        if (Welvenia.getJob(player) == Welvenia.Job.ROGUE) {
            int agility = getPassiveRank(player, Skill.ROGUE_AGILITY);
            if (agility == 1) {
                desired = 0.105F;
            } else if (agility >= 2) {
                desired = 0.112F;
            }

            if (gameTime < player.getPersistentData().getLongOr("welvenia_rogue_speed_until", 0L)) {
                // The timed buff only raises the speed, so it never lowers an agility bonus.
                desired = Math.max(desired, 0.132F);
            }
        }

        // The tolerance check avoids calling setWalkingSpeed and onUpdateAbilities, which resends
        // abilities to the client, when the speed already matches. An exact float comparison could
        // keep failing on tiny rounding differences.
        if (Math.abs(player.getAbilities().getWalkingSpeed() - desired) > 0.0001F) {
            player.getAbilities().setWalkingSpeed(desired);
            player.onUpdateAbilities();
        }
    }

    private static void updateRogueAttackSpeed(ServerPlayer player) {
        AttributeInstance attackSpeed = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attackSpeed == null) {
            return;
        }

        double bonus = 0.0D;
        if (Welvenia.getJob(player) == Welvenia.Job.ROGUE && Welvenia.isHoldingWelveniaDagger(player)) {
            int rogueLevel = Welvenia.getLevel(player);
            if (Skill.ROGUE_QUICK_SLASH.getRank(rogueLevel) >= 2) {
                bonus += 0.05D;
            }

            int mastery = getPassiveRank(player, Skill.ROGUE_DAGGER_MASTERY);
            if (mastery >= 1) {
                bonus += mastery >= 3 ? 0.12D : mastery == 2 ? 0.08D : 0.05D;
            }

            if (getPassiveRank(player, Skill.ROGUE_AGILITY) >= 2) {
                bonus += 0.05D;
            }
        }

        // The modifier always uses the same id, so each call replaces the previous bonus instead
        // of stacking. ADD_MULTIPLIED_TOTAL scales the final value: quick slash rank 2, mastery 3
        // and agility 2 give 0.05 + 0.12 + 0.05 = 0.22, which is ×1.22 attack speed.
        if (bonus > 0.0D) {
            attackSpeed.addOrUpdateTransientModifier(new AttributeModifier(
                    ROGUE_ATTACK_SPEED_MODIFIER_ID, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else {
            attackSpeed.removeModifier(ROGUE_ATTACK_SPEED_MODIFIER_ID);
        }
    }
}
