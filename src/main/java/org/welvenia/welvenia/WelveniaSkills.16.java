package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Static skill helpers shared by the job skills. Soul, blessing and per-hit damage state all live
 * in the player's persistent data under "welvenia_" keys.
 */
@EventBusSubscriber(modid = "welvenia")
public final class WelveniaSkills {

    /**
     * Only a living soul reaper gains souls, and a non-positive amount does nothing. Each call
     * adds at most 15, and the total never exceeds capacity. With capacity 40, stored 35 and
     * amount 20, the result is 40.
     */
    static void reaperRestoreSouls(ServerPlayer player, int amount) {
        if (Welvenia.getJob(player) != Welvenia.Job.SOUL_REAPER || !player.isAlive() || amount <= 0) {
            return;
        }

        int capacity = getSoulCapacity(player);
        int amountToAdd = Math.min(15, amount);

        int stored = getSoulStored(player);

        player.getPersistentData().putInt(
                "welvenia_soul_stored",
                Math.min(capacity, stored + amountToAdd)
        );
    }

    /**
     * Runs per player tick. Jobs outside the soul line lose all stored souls, the mark and the
     * bound spirit.
     */
    private static void tickSoulLineSystems(ServerPlayer player) {
        Welvenia.Job job = Welvenia.getJob(player);

        if (!isSoulLineJob(job)) {
            player.getPersistentData().putInt("welvenia_soul_stored", 0);
            player.getPersistentData().remove("welvenia_soul_mark_target");
            player.getPersistentData().remove("welvenia_soul_mark_until");
            discardDruidVisual(player, "welvenia_soul_bound_spirit_entity");
            player.getPersistentData().putInt("welvenia_soul_bound_spirit_ticks", 0);
            return;
        }

        int capacity = getSoulCapacity(player);
        int stored = player.getPersistentData().getIntOr("welvenia_soul_stored", 0);

        // Trims the stored souls if capacity has dropped below what is held.
        if (stored > capacity) {
            player.getPersistentData().putInt("welvenia_soul_stored", capacity);
        }

        long now = player.level().getGameTime();
        long markUntil = player.getPersistentData().getLongOr("welvenia_soul_mark_until", 0L);

        // An end tick of 0 means no mark, so only a real, passed end tick clears the mark.
        if (markUntil > 0L && now > markUntil) {
            player.getPersistentData().remove("welvenia_soul_mark_target");
            player.getPersistentData().remove("welvenia_soul_mark_until");
        }

        int spiritTicks = player.getPersistentData().getIntOr("welvenia_soul_bound_spirit_ticks", 0);

        if (spiritTicks <= 0) {
            discardDruidVisual(player, "welvenia_soul_bound_spirit_entity");
            return;
        }

        WelveniaStaticVisualEntity spirit = getDruidVisual(player, "welvenia_soul_bound_spirit_entity");

        // The spirit entity is gone, so the remaining ticks are zeroed and the spirit is not
        // restarted.
        if (spirit == null) {
            player.getPersistentData().putInt("welvenia_soul_bound_spirit_ticks", 0);
            return;
        }

        Vec3 look = horizontalLook(player);
        // The look direction rotated 90 degrees about the vertical axis, so the spirit floats
        // behind and to one side of the player.
        Vec3 side = new Vec3(-look.z, 0.0, look.x);
        Vec3 pos = player.position()
                .subtract(look.scale(0.7))
                .add(side.scale(0.65))
                .add(0.0, 0.70 + Math.sin(now * 0.16) * 0.08, 0.0);

        spirit.setPos(pos.x, pos.y, pos.z);
        spirit.setYRot(player.getYRot());

        player.getPersistentData().putInt("welvenia_soul_bound_spirit_ticks", spiritTicks - 1);

        // Fires once every 20 game ticks. It hits the nearest enemy within 8 blocks of the player
        // for 3.3 magic damage and ignores invulnerability frames.
        if (now % 20L == 0L) {
            LivingEntity target = getEnemiesAroundPoint(player, player.position(), 8.0D)
                    .stream()
                    .min(Comparator.comparingDouble(player::distanceToSqr))
                    .orElse(null);

            if (target != null) {
                damageMagic(player, target, 3.3F, true);
                WelveniaLegacyVfx.emit(player, Skill.SOUL_BINDER_BOUND_SPIRIT, 3, pos.add(0.0, 0.45, 0.0), target.position().add(0.0, target.getBbHeight() * 0.5, 0.0), 0.65F, 12, 0);

                spawnSoulShardPath(player, pos.add(0.0, 0.45, 0.0), target.position().add(0.0, target.getBbHeight() * 0.5, 0.0), 3, 10);
            }
        }
    }

    private static void spawnSoulAbsorbVfx(
            ServerPlayer player,
            int souls
    ) {
        // Shards are clamped to 3..6. One soul gives 3, and five souls give 6 rather than 7.
        int shards = Math.max(3, Math.min(6, souls + 2));
        Vec3 target = player.position().add(0.0, 1.1, 0.0);

        for (int i = 0; i < shards; i++) {
            double angle = Math.PI * 2.0D * i / shards;
            Vec3 start = player.position()
                    .add(Math.cos(angle) * 1.15D, 0.4D + (i % 3) * 0.18D, Math.sin(angle) * 1.15D);

            WelveniaStaticVisualEntity shard = spawnDruidStaticVisual(
                    player,
                    Welvenia.SOUL_SHARD_VISUAL.get(),
                    start,
                    (float) Math.toDegrees(angle),
                    18 + i * 2
            );

            shard.setSoulFlight(start, target, 12, i * 2);
        }
    }

    private static void spawnSoulShardPath(
            ServerPlayer player,
            Vec3 start,
            Vec3 target,
            int count,
            int travelTicks
    ) {
        // Clamps to 2..4 shards and 8..24 travel ticks. Each shard stays alive 4 ticks past its
        // delayed arrival.
        int shards = Math.max(2, Math.min(4, count));
        int duration = Math.max(8, Math.min(24, travelTicks));

        for (int i = 0; i < shards; i++) {
            int delay = i * 2;

            WelveniaStaticVisualEntity shard = spawnDruidStaticVisual(
                    player,
                    Welvenia.SOUL_SHARD_VISUAL.get(),
                    start,
                    player.getYRot(),
                    duration + delay + 4
            );

            shard.setSoulFlight(start, target, duration, delay);
        }
    }

    private static void spawnSoulChainCage(
            ServerPlayer player,
            Vec3 center,
            int links,
            int lifetimeTicks
    ) {
        // Always at least 4 links, even when fewer are requested.
        int count = Math.max(4, links);

        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0D * i / count;
            Vec3 pos = center.add(Math.cos(angle) * 1.05D, 0.15D, Math.sin(angle) * 1.05D);

            spawnDruidStaticVisual(
                    player,
                    Welvenia.SOUL_CHAIN_VISUAL.get(),
                    pos,
                    (float) Math.toDegrees(angle),
                    lifetimeTicks
            );
        }

        // spawnRing lifts points by 1.0, so this ring sits one block above the cage center, just
        // outside the 1.05 chain radius.
        spawnRing(player, center, 1.25D, ParticleTypes.SOUL_FIRE_FLAME, 12);
    }

    private static void spawnHealerRingAt(ServerPlayer player, Vec3 center, double radius, double y, int points, ParticleOptions particle) {
        ServerLevel level = player.level();
        // Always at least 4 points. The y argument is an offset from the center, not an absolute
        // height.
        int safePoints = Math.max(4, points);
        for (int i = 0; i < safePoints; i++) {
            double angle = Math.PI * 2.0D * i / safePoints;
            level.sendParticles(particle, center.x + Math.cos(angle) * radius, center.y + y, center.z + Math.sin(angle) * radius, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    private static void spawnHealerCross(ServerPlayer player, Vec3 center, double width, ParticleOptions particle) {
        spawnLineBetween(player, center.add(-width, 0.0D, 0.0D), center.add(width, 0.0D, 0.0D), particle, 0.18D);
        spawnLineBetween(player, center.add(0.0D, -width, 0.0D), center.add(0.0D, width, 0.0D), particle, 0.18D);
    }

    private static void spawnHealerPillar(ServerPlayer player, Vec3 center, double height, ParticleOptions particle) {
        spawnLineBetween(player, center.add(0.0D, 0.1D, 0.0D), center.add(0.0D, height, 0.0D), particle, 0.22D);
        spawnHealerRingAt(player, center, 0.70D, 0.15D, 16, particle);
    }

    private static void spawnHealerSpiral(ServerPlayer player, Vec3 center, double radius, double height, int points, ParticleOptions particle) {
        ServerLevel level = player.level();
        int safePoints = Math.max(8, points);
        for (int i = 0; i < safePoints; i++) {
            double t = i / (double) safePoints;
            double y = center.y + 0.15D + height * t;
            // Three full turns over the height. The radius swells from 0.72 of the given radius at
            // the ends to the full radius midway.
            double angle = t * Math.PI * 6.0D;
            double currentRadius = radius * (0.72D + 0.28D * Math.sin(t * Math.PI));
            level.sendParticles(particle, center.x + Math.cos(angle) * currentRadius, y, center.z + Math.sin(angle) * currentRadius, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    private static void spawnHealerDome(ServerPlayer player, Vec3 center, double radius, ParticleOptions particle) {
        spawnHealerRingAt(player, center, radius, 0.25D, 28, particle);
        spawnHealerRingAt(player, center, radius * 0.82D, radius * 0.45D, 24, particle);
        spawnHealerRingAt(player, center, radius * 0.52D, radius * 0.78D, 18, particle);
        // The pillar is never taller than 3.2 blocks, whatever the dome radius.
        spawnHealerPillar(player, center, Math.min(3.2D, radius), particle);
    }

    private static void damagePhysical(ServerPlayer player, LivingEntity target, float amount, boolean ignoreIFrames) {
        damagePhysical(player, target, amount, ignoreIFrames, 0.0F);
    }

    private static void damagePhysical(ServerPlayer player, LivingEntity target, float amount, boolean ignoreIFrames, float armorPenetration) {
        damageTarget(player, target, amount, false, ignoreIFrames, armorPenetration);
    }

    /**
     * The elemental effect triggers only when the hit actually lowered health.
     */
    private static void damageElement(ServerPlayer player, LivingEntity target, float amount, boolean ignoreIFrames, int element) {
        float before = target.getHealth();
        damageMagic(player, target, amount, ignoreIFrames);
        if (target.getHealth() < before) {
            WelveniaAscension.elementalHit(player, target, element);
        }
    }

    static boolean ascensionDamage(ServerPlayer player, LivingEntity target, float amount, boolean magic) {
        return ascensionDamage(player, target, amount, magic, 0.20F);
    }

    /**
     * Routes damage by job and reports whether health dropped. The magic flag is not passed to the
     * archer or rogue routes.
     */
    static boolean ascensionDamage(ServerPlayer player, LivingEntity target, float amount, boolean magic, float armorPenetration) {
        float before = target.getHealth();
        switch (Welvenia.getJob(player)) {
            case ARCHER -> archerDamage(player, target, amount, true, armorPenetration);
            case ROGUE -> rogueDamage(player, target, amount, true, 0.0F, 0.0F, armorPenetration);
            case HEALER -> damageTarget(
                    player,
                    target,
                    healerHolyDamage(player, amount),
                    magic,
                    true,
                    armorPenetration
            );
            case SOUL_REAPER -> {
                float reaperDamage = WelveniaReaperCombat.markedDamage(
                        player,
                        target,
                        amount
                );

                damageTarget(
                        player,
                        target,
                        reaperDamage,
                        magic,
                        true,
                        armorPenetration
                );
            }
            default -> damageTarget(player, target, amount, magic, true, armorPenetration);
        }
        return target.getHealth() < before;
    }

    static void ascensionShown(ServerPlayer player, Skill skill) {
        showSkill(player, skill, 1);
    }

    static int ascensionSouls(ServerPlayer player) {
        return getSoulStored(player);
    }

    static void ascensionSpendSouls(ServerPlayer player, int amount) {
        consumeSouls(player, amount);
    }

    static List<Mob> ascensionSoldiers(ServerPlayer player) {
        List<Mob> result = new ArrayList<>();
        for (String key : necroMinionKeys()) {
            int id = player.getPersistentData().getIntOr(key, 0);
            // Id 0 means the slot is empty. The contains check stops one mob stored under two keys
            // from being listed twice.
            if (id > 0 && player.level().getEntity(id) instanceof Mob mob
                    && mob.isAlive() && isActiveNecromancerSoldier(player, mob)
                    && !result.contains(mob)) {
                result.add(mob);
            }
        }
        return result;
    }

    static void ascensionMoveSoldier(ServerPlayer player, Mob soldier, Vec3 target) {
        if (isActiveNecromancerSoldier(player, soldier)) teleportNecromancerSoldier(player, soldier, target);
    }

    /**
     * Returns the health actually removed, never negative. This path respects invulnerability
     * frames and has no armor penetration.
     */
    static float awakenedDamage(ServerPlayer player, LivingEntity target, float amount, boolean magic) {
        float before = target.getHealth();
        damageTarget(player, target, amount, magic, false, 0.0F);
        return Math.max(0.0F, before - target.getHealth());
    }

    static void awakenedHeal(ServerPlayer player, ServerPlayer target, float healthAmount, float outputCap) {
        float healed = healerHealingAmount(player, healthAmount);
        // Healer scaling is applied first, then the result is capped by outputCap.
        target.heal(Math.min(outputCap, healed));
    }

    private static void damageMagic(ServerPlayer player, LivingEntity target, float amount, boolean ignoreIFrames) {
        damageTarget(player, target, amount, true, ignoreIFrames, 0.0F);
    }

    /**
     * All skill damage ends up here. Order matters: the blessing bonus is applied first, then the
     * bow adjustment for non-magic hits, and only then are the per-hit flags written.
     */
    private static void damageTarget(ServerPlayer player, LivingEntity target, float amount, boolean magic, boolean ignoreIFrames, float armorPenetration) {
        ServerLevel level = player.level();
        long blessingUntil = player.getPersistentData().getLongOr("welvenia_healer_blessing_until", 0L);
        // The blessing is active only while game time is strictly below the stored end tick. An
        // absent key reads as 0, so it never applies.
        if (level.getGameTime() < blessingUntil) {
            amount *= player.getPersistentData().getIntOr("welvenia_healer_blessing_rank", 1) >= 2 ? 1.15F : 1.10F;
        }
        if (!magic) amount = WelveniaEndgameGear.bowSkill(player, target, amount);

        // Flags stay set only for the duration of this hit.
        player.getPersistentData().putInt("welvenia_skill_magic_damage", magic ? 1 : 0);
        player.getPersistentData().putInt("welvenia_skill_ignore_iframes", ignoreIFrames ? 1 : 0);
        // Penetration is clamped to 0..1 and stored as an integer in ten-thousandths. For example,
        // 0.20 is stored as 2000, and 1.5 becomes 10000.
        int clamped = Math.round(Math.max(0.0F, Math.min(1.0F, armorPenetration)) * 10_000.0F);
        player.getPersistentData().putInt("welvenia_skill_armor_penetration", clamped);
        // The finally block zeroes the flags even if hurtServer throws. Otherwise a failed hit
        // would leave magic, i-frame or penetration state on the player for the next ordinary
        // attack.
        try {
            target.hurtServer(level, player.damageSources().playerAttack(player), amount);
        } finally {
            player.getPersistentData().putInt("welvenia_skill_magic_damage", 0);
            player.getPersistentData().putInt("welvenia_skill_ignore_iframes", 0);
            player.getPersistentData().putInt("welvenia_skill_armor_penetration", 0);
        }
    }

    private static void healPlayer(ServerPlayer player, float amount) {
        player.heal(amount);
        particlesAt(player, player.position().add(0.0D, 1.0D, 0.0D), ParticleTypes.HEART, 10);
    }

    /**
     * The box is only a coarse filter, and true distance decides. The center player counts too
     * when alive.
     */
    private static List<ServerPlayer> getPlayersAround(ServerPlayer center, double radius) {
        return center.level().getEntitiesOfClass(
                ServerPlayer.class,
                center.getBoundingBox().inflate(radius),
                other -> other.isAlive() && center.distanceTo(other) <= radius
        );
    }

    /**
     * minDot is the cosine of the allowed half-angle. For example, 0.5 admits targets within 60
     * degrees of the look direction. Results are sorted nearest first by distance to the player's
     * position.
     */
    private static List<LivingEntity> getTargetsInFront(ServerPlayer player, double range, double minDot) {
        ServerLevel level = player.level();
        Vec3 look = player.getLookAngle().normalize();
        return level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(range), target -> {
            if (target == player || !target.isAlive() || isNecromancerSoldier(target)) return false;
            if (!player.hasLineOfSight(target)) return false;
            Vec3 targetVector = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D).subtract(player.getEyePosition());
            // Skips a target at the eye itself, since normalizing a zero vector has no direction.
            if (targetVector.lengthSqr() < 0.001D) return false;
            if (targetVector.length() > range) return false;
            return look.dot(targetVector.normalize()) >= minDot;
        }).stream().sorted(Comparator.comparingDouble(player::distanceToSqr)).toList();
    }

    private static LivingEntity getNearestTargetInFront(ServerPlayer player, double range, double minDot) {
        List<LivingEntity> targets = getTargetsInFront(player, range, minDot);
        if (targets.isEmpty()) return null;
        return targets.getFirst();
    }

    /**
     * Returns the living entity whose inflated box the start-to-end segment enters earliest, or
     * null. Earliness is compared as a fraction of the path, not per entity distance.
     */
    private static LivingEntity getFirstLivingAlongPath(ServerPlayer player, Vec3 start, Vec3 end, double blockRadius) {
        ServerLevel level = player.level();
        double minX = Math.min(start.x, end.x) - blockRadius;
        double minY = Math.min(start.y, end.y) - blockRadius;
        double minZ = Math.min(start.z, end.z) - blockRadius;
        double maxX = Math.max(start.x, end.x) + blockRadius;
        double maxY = Math.max(start.y, end.y) + blockRadius;
        double maxZ = Math.max(start.z, end.z) + blockRadius;

        var area = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        List<LivingEntity> livingList = level.getEntitiesOfClass(LivingEntity.class, area, living -> living != player && living.isAlive());
        if (livingList.isEmpty()) return null;

        Vec3 pathVector = end.subtract(start);
        double pathLength = pathVector.length();

        // On a near-zero path there is no direction to sample, so only the start point is tested.
        if (pathLength < 0.001D) {
            for (LivingEntity living : livingList) {
                if (living.getBoundingBox().inflate(blockRadius).contains(start)) return living;
            }
            return null;
        }

        // Samples about every 0.2 blocks with at least 2 steps. A 1.0-block path gives 5 steps and
        // 6 points, including both ends.
        int steps = Math.max(2, (int) Math.ceil(pathLength / 0.20D));
        LivingEntity hitTarget = null;
        double hitDistance = Double.MAX_VALUE;

        for (LivingEntity living : livingList) {
            var box = living.getBoundingBox().inflate(blockRadius);
            for (int step = 0; step <= steps; step++) {
                double progress = step / (double) steps;
                Vec3 point = start.add(pathVector.scale(progress));

                if (box.contains(point)) {
                    if (progress < hitDistance) {
                        hitDistance = progress;
                        hitTarget = living;
                    }
                    // Only the first sample inside this entity's box matters, so later samples are
                    // skipped.
                    break;
                }
            }
        }

        return hitTarget;
    }

    private static List<LivingEntity> getMageTargets(ServerPlayer player, Vec3 center, double radius) {
        return getLivingAround(player, center, radius).stream().filter(player::hasLineOfSight).toList();
    }

    private static List<LivingEntity> getLivingAround(ServerPlayer player, Vec3 center, double radius) {
        ServerLevel level = player.level();
        var box = new AABB(
                center.x - radius,
                center.y - radius,
                center.z - radius,
                center.x + radius,
                center.y + radius,
                center.z + radius
        );
        // The cube is a coarse filter, and the final test is a sphere measured to the entity's
        // feet.
        return level.getEntitiesOfClass(LivingEntity.class, box, living -> living != player && living.isAlive() && living.position().distanceTo(center) <= radius);
    }

    private static void swing(ServerPlayer player) {
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    private static Vec3 horizontalLook(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
        // Looking straight up or down has no horizontal part, so +Z is used instead.
        if (horizontal.lengthSqr() < 0.001D) return new Vec3(0.0D, 0.0D, 1.0D);
        return horizontal.normalize();
    }

    private static void particlesAt(ServerPlayer player, Vec3 pos, ParticleOptions particle, int count) {
        ServerLevel level = player.level();
        level.sendParticles(particle, pos.x, pos.y, pos.z, count, 0.30D, 0.30D, 0.30D, 0.08D);
    }

    private static void spawnFrontSweep(ServerPlayer player, double distance) {
        Vec3 look = player.getLookAngle().normalize();
        particlesAt(player, player.getEyePosition().add(look.scale(distance)).add(0.0D, -0.35D, 0.0D), ParticleTypes.SWEEP_ATTACK, 2);
    }

    private static void spawnLineForward(ServerPlayer player, double distance, ParticleOptions particle) {
        Vec3 look = player.getLookAngle().normalize();
        Vec3 end = player.getEyePosition().add(look.scale(distance));
        spawnLineTo(player, end, particle);
    }

    private static void spawnLineTo(ServerPlayer player, Vec3 end, ParticleOptions particle) {
        ServerLevel level = player.level();
        Vec3 start = player.getEyePosition();
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        if (length < 0.1D) return;

        Vec3 direction = delta.normalize();
        // Points are 0.5 apart. Length 3.3 gives 6 steps and 7 points, reaching 3.0 along the
        // line. Lines shorter than 0.1 draw nothing.
        int steps = Math.max(1, (int) (length * 2.0D));

        for (int i = 0; i <= steps; i++) {
            Vec3 point = start.add(direction.scale(i * 0.5D));
            level.sendParticles(particle, point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    private static void spawnRing(ServerPlayer player, Vec3 center, double radius, ParticleOptions particle, int points) {
        ServerLevel level = player.level();
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0D * i / points;
            double x = center.x + Math.cos(angle) * radius;
            double z = center.z + Math.sin(angle) * radius;
            level.sendParticles(particle, x, center.y + 1.0D, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    private static Vec3 mageSideVector(Vec3 direction) {
        Vec3 side = new Vec3(-direction.z, 0.0D, direction.x);
        // A vertical direction has no horizontal perpendicular, so +X is used instead.
        if (side.lengthSqr() < 0.001D) return new Vec3(1.0D, 0.0D, 0.0D);
        return side.normalize();
    }

    private static void spawnMageHelix(ServerPlayer player, Vec3 start, Vec3 end, ParticleOptions particle, double radius, double turns, int points) {
        if (points <= 0) return;
        ServerLevel level = player.level();
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        if (length < 0.05D) return;

        Vec3 forward = delta.normalize();
        Vec3 side = mageSideVector(forward);
        Vec3 vertical = new Vec3(
                -forward.y * side.z,
                forward.z * side.x - forward.x * side.z,
                forward.y * side.x
        );

        // Falls back to straight up when the computed axis degenerates.
        if (vertical.lengthSqr() < 0.001D) vertical = new Vec3(0.0D, 1.0D, 0.0D);
        vertical = vertical.normalize();

        // Inclusive loop, so points + 1 particles are drawn, covering both endpoints.
        for (int i = 0; i <= points; i++) {
            double t = i / (double) points;
            double angle = Math.PI * 2.0D * turns * t;
            Vec3 point = start
                    .add(forward.scale(length * t))
                    .add(side.scale(Math.cos(angle) * radius))
                    .add(vertical.scale(Math.sin(angle) * radius));
            level.sendParticles(particle, point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    private static void spawnMageRadialBurst(ServerPlayer player, Vec3 center, ParticleOptions particle, int points, double radius) {
        if (points <= 0) return;
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0D * i / points;
            // Ray heights cycle through -0.35, 0 and +0.35.
            double yOffset = ((i % 3) - 1) * 0.35D;
            Vec3 point = center.add(Math.cos(angle) * radius, yOffset, Math.sin(angle) * radius);
            spawnLineBetween(player, center, point, particle, 0.42D);
        }
    }

}
