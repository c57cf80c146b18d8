package org.welvenia.welvenia;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaSkills {

    private static void archerPiercingShot(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }
        int rank = skill.getRank(Welvenia.getLevel(player));
        double range = 23.0 + getArcherRangeBonus(player);
        List<LivingEntity> targets = getTargetsInFront(player, range, 0.955);
        int maxTargets = rank >= 2 ? 6 : 4;
        int count = 0;
        for (LivingEntity target : targets) {
            int marks = getArcherMarkStacks(player, target);
            float bonusRatio = marks > 0 ? (rank >= 2 ? 0.28F : 0.2F) : (rank >= 2 ? 0.12F : 0.06F);
            archerDamage(player, target, marks > 0 ? 7.2F : 6.2F, true, bonusRatio);
            spawnArcherImpact(player, archerAimPoint(target), false);
            count++;
            // At most 4 targets are hit, or 6 at rank 2. Marked targets take a higher base and
            // bonus ratio.
            if (count >= maxTargets) {
                break;
            }
        }
        Vec3 start = archerShotStart(player);
        Vec3 end = start.add(player.getLookAngle().normalize().scale(range));
        WelveniaLegacyVfx.emit(player, skill, 1, start, end, 0.48F, 10, 0);
        spawnArcherShotTrail(player, start, end, ParticleTypes.END_ROD, 2, 7);
        // The mark goes on the first entry of the full target list, which is always among those
        // hit.
        if (!targets.isEmpty()) {
            applyArcherMark(player, targets.getFirst(), 1);
        }
        swing(player);
        playArcherShotSound(player, 1.05F, 0.82F);
        showSkill(player, skill, rank);
    }

    private static void archerArrowRain(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }
        int rank = skill.getRank(Welvenia.getLevel(player));
        double range = 24.0 + getArcherRangeBonus(player);
        // Marked targets are searched 6 blocks beyond the normal rain range.
        LivingEntity marked = getArcherMarkedTarget(player, range + 6.0);
        LivingEntity nearest = getNearestTargetInFront(player, range, 0.7);
        LivingEntity target = marked != null ? marked : nearest;
        // With no target, the rain is centred 8 blocks ahead along the horizontal look direction.
        Vec3 center = target != null ? target.position() : player.position().add(horizontalLook(player).scale(8.0));
        int marks = marked != null ? getArcherMarkStacks(player, marked) : 0;
        // There are 4 base waves, +1 at rank 2, and +1 when the marked target holds 3 or more
        // stacks. So rank 2 with 3 marks gives 6 waves.
        player.getPersistentData().putInt("welvenia_archer_rain_waves", 4 + (rank >= 2 ? 1 : 0) + (marks >= 3 ? 1 : 0));
        // Setting the next time to the current game time lets the first wave fire without any
        // added delay.
        player.getPersistentData().putLong("welvenia_archer_rain_next", player.level().getGameTime());
        player.getPersistentData().putDouble("welvenia_archer_rain_x", center.x);
        player.getPersistentData().putDouble("welvenia_archer_rain_y", center.y);
        player.getPersistentData().putDouble("welvenia_archer_rain_z", center.z);
        // Power adds the mark count and the rank bonus. It sets the rain radius, damage and drop
        // count in tickArcherArrowRain.
        player.getPersistentData().putInt("welvenia_archer_rain_power", marks + (rank >= 2 ? 1 : 0));
        spawnRing(player, center.add(0.0, 0.1, 0.0), 3.0 + marks * 0.55, marks >= 2 ? ParticleTypes.END_ROD : ParticleTypes.CRIT, 28);
        swing(player);
        playArcherShotSound(player, 0.72F, 1.02F);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.point(player, skill, 0, center, 0.75F, 6, rank);
    }

    private static void archerFocusShot(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }
        double range = 28.0 + getArcherRangeBonus(player);
        LivingEntity target = getNearestTargetInFront(player, range, 0.965);
        swing(player);
        playArcherShotSound(player, 1.0F, 0.86F);
        Vec3 start = archerShotStart(player);
        Vec3 end = target != null ? archerAimPoint(target) : start.add(player.getLookAngle().normalize().scale(range));
        WelveniaLegacyVfx.emit(player, skill, 1, start, end, 0.48F, 10, 0);
        spawnArcherShotTrail(player, start, end, ParticleTypes.END_ROD, 2, 7, target != null);
        if (target != null) {
            int marks = consumeArcherMarks(player, target);
            // Damage is 9 plus 4 per mark, times 1.18 at 3+ marks. For example, 3 marks give 21 ×
            // 1.18, about 24.8.
            float damage = 9.0F + marks * 4.0F;
            float bonusRatio = marks >= 3 ? 0.4F : (marks == 2 ? 0.25F : 0.1F);
            if (marks >= 3) {
                damage *= 1.18F;
            }
            archerDamage(player, target, damage, false, bonusRatio);
            spawnArcherImpact(player, end, marks >= 2);
            if (marks > 0) {
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("표식 " + marks + "개 소모 — 약점 적중")
                        .withStyle(ChatFormatting.GOLD)), true);
            }
        }
        showSkill(player, skill, 1);
    }

    private static void archerBindingArrow(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }
        double range = 26.0 + getArcherRangeBonus(player);
        LivingEntity marked = getArcherMarkedTarget(player, range);
        LivingEntity target = marked != null ? marked : getNearestTargetInFront(player, range, 0.9);
        swing(player);
        playArcherShotSound(player, 0.92F, 0.78F);
        Vec3 start = archerShotStart(player);
        Vec3 end = target != null ? archerAimPoint(target) : start.add(player.getLookAngle().normalize().scale(range));
        WelveniaLegacyVfx.emit(player, skill, 1, start, end, 0.48F, 10, 0);
        spawnArcherShotTrail(player, start, end, ParticleTypes.PORTAL, 2, 6, target != null);
        if (target != null) {
            // Stacks are read before the new mark is applied, so this shot's mark does not raise
            // its own damage or slow.
            int marks = getArcherMarkStacks(player, target);
            archerDamage(player, target, 7.0F + marks * 0.8F, false);
            // Slowness lasts 80 ticks, or 110 at 3+ marks. The amplifier is 3, or 5 at 2+ marks.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, marks >= 3 ? 110 : 80, marks >= 2 ? 5 : 3, false, true, true));
            applyArcherMark(player, target, 1);
            spawnRing(player, target.position().add(0.0, 0.15, 0.0), 1.15, ParticleTypes.PORTAL, 26);
        }
        showSkill(player, skill, 1);
    }

    private static void archerSnipe(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }
        double range = 46.0 + getArcherRangeBonus(player);
        LivingEntity marked = getArcherMarkedTarget(player, range);
        // The marked target is preferred only when in line of sight. Otherwise the narrowest cone
        // of the archer skills is used.
        LivingEntity target = marked != null && player.hasLineOfSight(marked) ? marked : getNearestTargetInFront(player, range, 0.985);
        if (target == null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("저격할 대상이 없습니다.").withStyle(ChatFormatting.GRAY)), true);
            showSkill(player, skill, 1);
            return;
        }
        // The snipe is deferred. tickArcherSnipe fires it 12 game ticks later at this stored
        // entity id, drawing an aim line during the wait.
        player.getPersistentData().putInt("welvenia_archer_snipe_target", target.getId());
        player.getPersistentData().putLong("welvenia_archer_snipe_at", player.level().getGameTime() + 12L);
        Vec3 start = archerShotStart(player);
        Vec3 end = archerAimPoint(target);
        WelveniaLegacyVfx.emit(player, skill, 0, start, end, 0.65F, 12, 0);
        spawnLineBetween(player, start, end, ParticleTypes.END_ROD, 1.15);
        spawnRing(player, end, 0.85, ParticleTypes.END_ROD, 16);
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("조준 중...").withStyle(ChatFormatting.AQUA)), true);
        showSkill(player, skill, 1);
    }

    private static void archerStormShot(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }
        player.getPersistentData().putInt("welvenia_archer_storm_volleys", 6);
        player.getPersistentData().putLong("welvenia_archer_storm_next", player.level().getGameTime());
        particlesAt(player, player.position().add(0.0, 1.0, 0.0), ParticleTypes.CLOUD, 18);
        swing(player);
        showSkill(player, skill, 1);
        WelveniaLegacyVfx.directed(player, skill, 0, 1.8, 0.35F, 6, 0);
    }

    private static void archerUnerringArrow(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }
        double range = 52.0 + getArcherRangeBonus(player);
        LivingEntity marked = getArcherMarkedTarget(player, range);
        // A dot threshold of 0.18 makes this fallback cone very wide.
        LivingEntity target = marked != null ? marked : getNearestTargetInFront(player, range, 0.18);
        swing(player);
        playArcherShotSound(player, 1.2F, 0.72F);
        Vec3 start = archerShotStart(player);
        if (target == null) {
            Vec3 end = start.add(player.getLookAngle().normalize().scale(range));
            WelveniaLegacyVfx.emit(player, skill, 1, start, end, 0.75F, 12, 0);
            spawnArcherShotTrail(player, start, end, ParticleTypes.END_ROD, 3, 9);
            showSkill(player, skill, 1);
            return;
        }
        int marks = consumeArcherMarks(player, target);
        Vec3 end = archerAimPoint(target);
        WelveniaLegacyVfx.emit(player, skill, 1, start, end, 0.85F, 12, marks);
        spawnArcherCurvedTrail(player, start, end, marks >= 3 ? 2.8 : 1.7);
        // For example, 3 marks give (28 + 12) × 1.2 = 48.
        float damage = 28.0F + marks * 4.0F;
        if (marks >= 3) {
            damage *= 1.2F;
        }
        archerDamage(player, target, damage, false, marks >= 3 ? 0.5F : 0.25F);
        if (marks >= 3) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("필중 — 최대 표식 추적")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)), true);
        }
        showSkill(player, skill, 1);
    }

    private static void tickArcherSystems(ServerPlayer player) {
        long now = player.level().getGameTime();
        // The whole archer state is reset on every tick while the player is not an archer or is
        // dead, so no burst, rain or snipe outlives a job change or death.
        if (Welvenia.getJob(player) != Welvenia.Job.ARCHER || !player.isAlive()) {
            clearArcherCombatState(player);
            return;
        }
        tickArcherFocus(player, now);
        tickArcherRapidShot(player, now);
        tickArcherArrowRain(player, now);
        tickArcherSnipe(player, now);
        tickArcherStormShot(player, now);

        // Entity ids of 0 or below mean no mark is tracked. A tracked entity that can no longer be
        // resolved drops the mark. Otherwise the stack lookup runs for its side effects on the
        // stored mark state.
        int trackedId = player.getPersistentData().getIntOr("welvenia_archer_mark_target", 0);
        if (trackedId > 0) {
            LivingEntity tracked = getArcherEntityById(player, trackedId);
            if (tracked == null) {
                clearArcherMark(player);
            } else {
                // Called for its side effects on the stored mark state
                getArcherMarkStacks(player, tracked);
            }
        }
    }

    private static void clearArcherCombatState(ServerPlayer player) {
        clearArcherMark(player);
        player.getPersistentData().putInt("welvenia_archer_focus_ticks", 0);
        player.getPersistentData().putLong("welvenia_archer_momentum_until", 0L);
        player.getPersistentData().putInt("welvenia_archer_rapid_shots", 0);
        player.getPersistentData().putLong("welvenia_archer_rapid_next", 0L);
        player.getPersistentData().putInt("welvenia_archer_rapid_target", 0);
        player.getPersistentData().putInt("welvenia_archer_rapid_rank", 0);
        player.getPersistentData().putInt("welvenia_archer_rain_waves", 0);
        player.getPersistentData().putLong("welvenia_archer_rain_next", 0L);
        player.getPersistentData().putInt("welvenia_archer_snipe_target", 0);
        player.getPersistentData().putLong("welvenia_archer_snipe_at", 0L);
        player.getPersistentData().putInt("welvenia_archer_storm_volleys", 0);
        player.getPersistentData().putLong("welvenia_archer_storm_next", 0L);
    }

    private static void tickArcherFocus(ServerPlayer player, long now) {
        Vec3 current = player.position();
        double lastX = player.getPersistentData().getDoubleOr("welvenia_archer_last_x", current.x);
        double lastY = player.getPersistentData().getDoubleOr("welvenia_archer_last_y", current.y);
        double lastZ = player.getPersistentData().getDoubleOr("welvenia_archer_last_z", current.z);
        double dx = current.x - lastX;
        double dy = current.y - lastY;
        double dz = current.z - lastZ;
        double movedSquared = dx * dx + dy * dy + dz * dz;
        int focusTicks = player.getPersistentData().getIntOr("welvenia_archer_focus_ticks", 0);
        // Focus builds only while the passive is learned, a Welvenia bow is held, and the player
        // moved under 0.05 blocks since the last tick (0.0025 is 0.05 squared).
        boolean focusing = getPassiveRank(player, Skill.ARCHER_HUNTER_FOCUS) > 0
                && Welvenia.isHoldingWelveniaBow(player)
                && movedSquared < 0.0025;
        if (focusing) {
            // Focus is capped at 60 ticks. Particles show from 40 ticks on, once every 10 ticks.
            focusTicks = Math.min(60, focusTicks + 1);
        } else {
            focusTicks = 0;
        }
        player.getPersistentData().putInt("welvenia_archer_focus_ticks", focusTicks);
        // The position is saved every tick, so movement is always measured against the previous
        // tick, not against where focus started.
        player.getPersistentData().putDouble("welvenia_archer_last_x", current.x);
        player.getPersistentData().putDouble("welvenia_archer_last_y", current.y);
        player.getPersistentData().putDouble("welvenia_archer_last_z", current.z);
        if (focusTicks >= 40 && now % 10L == 0L) {
            particlesAt(player, player.getEyePosition().add(player.getLookAngle().normalize().scale(0.7)), ParticleTypes.END_ROD, 2);
        }
    }

    private static void tickArcherRapidShot(ServerPlayer player, long now) {
        int shots = player.getPersistentData().getIntOr("welvenia_archer_rapid_shots", 0);
        if (shots <= 0 || now < player.getPersistentData().getLongOr("welvenia_archer_rapid_next", 0L)) {
            return;
        }
        // The rank is clamped to at least 1, so a missing or zero rank still means a 3-shot burst.
        // shotIndex counts up from 0 as shots run down; it is clamped at 0 if more shots are
        // stored than the burst total.
        int rank = Math.max(1, player.getPersistentData().getIntOr("welvenia_archer_rapid_rank", 1));
        int total = rank >= 2 ? 4 : 3;
        int shotIndex = Math.max(0, total - shots);
        LivingEntity target = getArcherEntityById(player, player.getPersistentData().getIntOr("welvenia_archer_rapid_target", 0));
        double range = 19.0 + getArcherRangeBonus(player);
        // A target more than 4 blocks beyond range is dropped. The shot then flies straight ahead
        // and deals no damage.
        if (target != null && player.distanceTo(target) > range + 4.0) {
            target = null;
        }
        Vec3 start = archerShotStart(player);
        Vec3 right = horizontalRight(player);
        // The spread is centred on the aim line. With 4 shots, indices 0 to 3 give offsets of
        // -0.09, -0.03, 0.03 and 0.09.
        double spread = (shotIndex - (total - 1) * 0.5) * 0.06;
        Vec3 startPos = start.add(right.scale(spread));
        Vec3 end;
        if (target != null) {
            end = archerAimPoint(target).add(right.scale(spread * 0.25));
        } else {
            end = startPos.add(player.getLookAngle().normalize().scale(range)).add(right.scale(spread * 3.0));
        }
        boolean lastShot = shots == 1;
        swing(player);
        playArcherShotSound(player, lastShot ? 1.0F : 0.72F, 1.08F + shotIndex * 0.07F);
        WelveniaLegacyVfx.emit(player, Skill.ARCHER_RAPID_SHOT, 1, startPos, end, 0.4F, 7, shotIndex);
        spawnArcherShotTrail(player, startPos, end, lastShot ? ParticleTypes.END_ROD : ParticleTypes.CRIT, lastShot ? 2 : 1, 6, target != null);
        if (target != null) {
            archerDamage(player, target, lastShot ? 3.7F : 2.7F, true);
            if (lastShot) {
                applyArcherMark(player, target, 1);
            }
        }

        shots--;
        player.getPersistentData().putInt("welvenia_archer_rapid_shots", shots);
        // Shots are 2 ticks apart. A next time of 0 together with zero shots marks the burst as
        // finished.
        player.getPersistentData().putLong("welvenia_archer_rapid_next", shots > 0 ? now + 2L : 0L);
        if (shots <= 0) {
            player.getPersistentData().putInt("welvenia_archer_rapid_target", 0);
            player.getPersistentData().putInt("welvenia_archer_rapid_rank", 0);
        }
    }

    private static void tickArcherArrowRain(ServerPlayer player, long now) {
        int waves = player.getPersistentData().getIntOr("welvenia_archer_rain_waves", 0);
        if (waves <= 0 || now < player.getPersistentData().getLongOr("welvenia_archer_rain_next", 0L)) {
            return;
        }
        // If the stored centre is missing, the rain falls on the player's current position.
        Vec3 center = new Vec3(
                player.getPersistentData().getDoubleOr("welvenia_archer_rain_x", player.getX()),
                player.getPersistentData().getDoubleOr("welvenia_archer_rain_y", player.getY()),
                player.getPersistentData().getDoubleOr("welvenia_archer_rain_z", player.getZ())
        );
        int mark = player.getPersistentData().getIntOr("welvenia_archer_rain_power", 0);
        // Worked example: power 2 gives radius 4.1, 2.9 damage per target per wave, and 9 visual
        // drops.
        double radius = 3.2 + mark * 0.45;
        for (LivingEntity target : getLivingAround(player, center, radius)) {
            archerDamage(player, target, 2.4F + mark * 0.25F, true);
        }
        WelveniaLegacyVfx.point(player, Skill.ARCHER_ARROW_RAIN, 3, center, (float) radius, 8, waves);
        int drops = 5 + mark * 2;
        playArcherShotSound(player, 0.34F, 1.18F);
        for (int i = 0; i < drops; i++) {
            // Drops are scattered over a square of side twice the radius. They are visual only;
            // damage uses getLivingAround.
            double x = center.x + (player.getRandom().nextDouble() * 2.0 - 1.0) * radius;
            double z = center.z + (player.getRandom().nextDouble() * 2.0 - 1.0) * radius;
            Vec3 impact = new Vec3(x, center.y + 0.2, z);
            Vec3 air = impact.add(
                    (player.getRandom().nextDouble() - 0.5) * 1.4,
                    6.5 + player.getRandom().nextDouble() * 2.0,
                    (player.getRandom().nextDouble() - 0.5) * 1.4
            );
            spawnArcherShotTrail(player, air, impact, i % 3 == 0 ? ParticleTypes.END_ROD : ParticleTypes.CRIT, 1, 4, true);
        }
        waves--;
        player.getPersistentData().putInt("welvenia_archer_rain_waves", waves);
        // Waves are 4 ticks apart. The closing ring is drawn after the last one.
        player.getPersistentData().putLong("welvenia_archer_rain_next", now + 4L);
        if (waves <= 0) {
            spawnRing(player, center, radius, ParticleTypes.END_ROD, 28);
        }
    }

    private static void tickArcherSnipe(ServerPlayer player, long now) {
        long at = player.getPersistentData().getLongOr("welvenia_archer_snipe_at", 0L);
        if (at <= 0L) {
            return;
        }
        LivingEntity target = getArcherEntityById(player, player.getPersistentData().getIntOr("welvenia_archer_snipe_target", 0));
        // If the target can no longer be resolved during the wind-up, the snipe is cancelled
        // silently and nothing fires.
        if (target == null) {
            player.getPersistentData().putLong("welvenia_archer_snipe_at", 0L);
            player.getPersistentData().putInt("welvenia_archer_snipe_target", 0);
            return;
        }
        if (now < at) {
            if (now % 3L == 0L) {
                spawnLineBetween(player, archerShotStart(player), archerAimPoint(target), ParticleTypes.END_ROD, 1.6);
            }
            return;
        }
        // The pending snipe is cleared before any damage is dealt, so the shot fires exactly once
        // even if a later step throws or re-enters.
        player.getPersistentData().putLong("welvenia_archer_snipe_at", 0L);
        player.getPersistentData().putInt("welvenia_archer_snipe_target", 0);
        Vec3 start = archerShotStart(player);
        Vec3 target_pos = archerAimPoint(target);
        int marks = consumeArcherMarks(player, target);
        int focusStage = getArcherFocusStage(player);
        double distance = player.distanceTo(target);
        // Worked example: 3 marks, focus stage 2, 25 blocks away gives 14 + 13.5 + 5 = 32.5. Both
        // 1.12 multipliers then apply, for about 40.8.
        float damage = 14.0F + marks * 4.5F + focusStage * 2.5F;
        if (distance >= 20.0) {
            damage *= 1.12F;
        }
        if (marks >= 3) {
            damage *= 1.12F;
        }

        swing(player);
        playArcherShotSound(player, 1.25F, 0.7F);
        WelveniaLegacyVfx.emit(player, Skill.ARCHER_SNIPE, 1, start, target_pos, 0.85F, 12, marks);
        spawnArcherShotTrail(player, start, target_pos, ParticleTypes.END_ROD, 2, 9, true);
        archerDamage(player, target, damage, false, 0.18F + marks * 0.07F);
        WelveniaLegacyVfx.contact(player, Skill.ARCHER_SNIPE, target, 0);
        spawnArcherImpact(player, target_pos, true);
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(marks > 0
                ? "저격 명중 — 표식 " + marks + "개 소모"
                : "저격 명중").withStyle(ChatFormatting.AQUA)), true);
    }

}
