package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaSkills {

    /**
     * Advances one ground spike of the earth split per call while the stored tick counter is
     * positive. All state lives in the player's persistent data, so a missing key falls back to
     * the player's current position or a +Z heading.
     */
    private static void tickWarriorEarthSplit3D(ServerPlayer player) {
        int ticks = player.getPersistentData().getIntOr("welvenia_warrior_earth_split_ticks", 0);
        if (ticks <= 0) {
            return;
        }

        Vec3 start = new Vec3(
                player.getPersistentData().getDoubleOr("welvenia_warrior_earth_split_x", player.getX()),
                player.getPersistentData().getDoubleOr("welvenia_warrior_earth_split_y", player.getY()),
                player.getPersistentData().getDoubleOr("welvenia_warrior_earth_split_z", player.getZ())
        );

        Vec3 direction = new Vec3(
                player.getPersistentData().getDoubleOr("welvenia_warrior_earth_split_dx", 0.0D),
                0.0D,
                player.getPersistentData().getDoubleOr("welvenia_warrior_earth_split_dz", 1.0D)
        );

        // A stored heading shorter than about 0.03 cannot be normalized meaningfully, so the
        // current horizontal look is used instead. The Y component is always 0, so the spikes stay
        // level.
        if (direction.lengthSqr() < 0.001D) {
            direction = horizontalLook(player);
        }

        direction = direction.normalize();

        // If the counter starts at 8, progress runs 0 to 7 as ticks count down. Distance then
        // grows from 0.9 to 0.9 + 7 * 1.05 = 8.25 blocks.
        int progress = 8 - ticks;
        double distance = 0.9D + progress * 1.05D;
        Vec3 position = start.add(direction.scale(distance)).add(0.0D, 0.15D, 0.0D);

        WelveniaLegacyVfx.point(player, Skill.WARRIOR_EARTH_SPLIT, 3, position, 1.0F, 8, progress);

        spawnWarriorSkillVisual(player, Welvenia.EARTH_SPLIT_SPIKE_VISUAL.get(), position, 13);
        particlesAt(player, position, ParticleTypes.CLOUD, 10);
        particlesAt(player, position.add(0.0D, 0.55D, 0.0D), ParticleTypes.CRIT, 8);
        spawnRing(player, position, 0.75D + progress * 0.05D, ParticleTypes.END_ROD, 10);

        // The last tick places the finishing impact at a fixed 8 blocks along the heading, not at
        // the last spike. It then removes every earth split key, so the next call returns early.
        if (ticks <= 1) {
            Vec3 end = start.add(direction.scale(8.0D)).add(0.0D, 0.6D, 0.0D);
            spawnWarriorImpact(player, end, 34);
            clearWarriorEarthSplit3D(player);
            return;
        }

        player.getPersistentData().putInt("welvenia_warrior_earth_split_ticks", ticks - 1);
    }

    /**
     * Removes all six keys together, so a later cast cannot inherit a stale origin or heading.
     */
    private static void clearWarriorEarthSplit3D(ServerPlayer player) {
        player.getPersistentData().remove("welvenia_warrior_earth_split_ticks");
        player.getPersistentData().remove("welvenia_warrior_earth_split_x");
        player.getPersistentData().remove("welvenia_warrior_earth_split_y");
        player.getPersistentData().remove("welvenia_warrior_earth_split_z");
        player.getPersistentData().remove("welvenia_warrior_earth_split_dx");
        player.getPersistentData().remove("welvenia_warrior_earth_split_dz");
    }

    private static void warriorShatter(ServerPlayer player, Skill skill) {
        // The target is checked before prepareSkill, so a missing target returns before that call
        // is made.
        LivingEntity target = getNearestTargetInFront(player, 4.6D, 0.60D);
        if (target == null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("파쇄할 대상이 없습니다.").withStyle(ChatFormatting.RED)), true);
            return;
        }
        if (!prepareSkill(player, skill)) {
            return;
        }

        swing(player);

        damagePhysical(player, target, 14.0F, true, 0.35F);

        target.push(0.0D, 0.22D, 0.0D);

        Vec3 coreCenter = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
        spawnWarriorSkillVisual(player, Welvenia.SHATTER_CORE_VISUAL.get(), coreCenter, 12);
        spawnWarriorImpact(player, coreCenter, 44);
        spawnRing(player, target.position(), 1.6D, ParticleTypes.CRIT, 24);
        spawnRing(player, target.position().add(0.0D, 0.15D, 0.0D), 2.0D, ParticleTypes.CLOUD, 18);
        particlesAt(player, coreCenter, ParticleTypes.END_ROD, 12);
        spawnWarriorBladeCross(player, coreCenter, 2.25D, 18);
        spawnWarriorRockBurst(player, coreCenter, 14);

        showSkill(player, skill, 1);
        WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0D, 1.0D, 0.0D), coreCenter, 1.8F, 15, 0);
    }

    /**
     * Only one multi-hit attack may run at a time. A nonzero storm or combo step blocks a new
     * cast.
     */
    private static void warriorStormCombo(ServerPlayer player, Skill skill) {
        int stormStep = player.getPersistentData().getIntOr("welvenia_warrior_storm_step", 0);
        int comboStep = player.getPersistentData().getIntOr("welvenia_warrior_combo_step", 0);

        if (stormStep > 0 || comboStep > 0) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("연속 공격이 이미 진행 중입니다.").withStyle(ChatFormatting.RED)), true);
            return;
        }

        if (!prepareSkill(player, skill)) {
            return;
        }

        // Hit 1 lands at once. Hits 2 to 6 follow from the tick handler, one every 3 game ticks.
        showSkill(player, skill, 1);
        executeWarriorStormHit(player, 1);

        player.getPersistentData().putInt("welvenia_warrior_storm_step", 2);
        player.getPersistentData().putLong("welvenia_warrior_storm_next", player.level().getGameTime() + 3L);
    }

    /**
     * Aborts the combo if the player dies, changes job or stops holding the sword. After step 6
     * resolves, the state is reset to 0.
     */
    private static void tickWarriorStormCombo(ServerPlayer player) {
        int step = player.getPersistentData().getIntOr("welvenia_warrior_storm_step", 0);
        if (step <= 0) {
            return;
        }

        if (!player.isAlive() || Welvenia.getJob(player) != Welvenia.Job.WARRIOR || !Welvenia.isHoldingWelveniaSword(player)) {
            clearWarriorStormCombo(player);
            return;
        }

        long now = player.level().getGameTime();
        long next = player.getPersistentData().getLongOr("welvenia_warrior_storm_next", 0L);
        // The stored time is an absolute game time. A missing key reads as 0, so the hit fires on
        // the first tick that sees a positive step.
        if (now < next) {
            return;
        }

        executeWarriorStormHit(player, step);

        if (step >= 6) {
            clearWarriorStormCombo(player);
            return;
        }

        player.getPersistentData().putInt("welvenia_warrior_storm_step", step + 1);
        player.getPersistentData().putLong("welvenia_warrior_storm_next", now + 3L);
    }

    private static void executeWarriorStormHit(ServerPlayer player, int step) {
        swing(player);

        Vec3 dir = horizontalLook(player);

        // 1타~5타는 소폭 전진하고, 6타는 제자리에서 친다.
        if (step < 6) {
            player.push(dir.x * 0.16D, 0.010D, dir.z * 0.16D);
        }

        LivingEntity target = getNearestTargetInFront(player, 5.0D, 0.22D);

        float damage;
        // Per hit damage is 3, 3, 3.5, 3.5, 4, 7, so a full combo totals 24 before any modifiers.
        // Steps outside 1 to 6 use 3.
        switch (step) {
            case 1 -> damage = 3.0F;
            case 2 -> damage = 3.0F;
            case 3 -> damage = 3.5F;
            case 4 -> damage = 3.5F;
            case 5 -> damage = 4.0F;
            case 6 -> damage = 7.0F;
            default -> damage = 3.0F;
        }

        if (target != null) {
            damagePhysical(player, target, damage, true);
            particlesAt(
                    player,
                    target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D),
                    step == 6 ? ParticleTypes.CRIT : ParticleTypes.SWEEP_ATTACK,
                    step == 6 ? 30 : 6
            );

            if (step == 6) {
                target.push(dir.x * 0.75D, 0.25D, dir.z * 0.75D);
            }
        }

        // 큰 호와 작은 호를 겹쳐 그리며, 6타에서는 호가 더 넓어진다.
        spawnWarriorArc(player, 1.70D + step * 0.15D, step == 6 ? 150.0D : 78.0D, step == 6 ? ParticleTypes.CRIT : ParticleTypes.SWEEP_ATTACK, step == 6 ? 24 : 8);
        // Arc radii grow with the step. For example, the outer arc is 1.70 + 6 * 0.15 = 2.6 at the
        // final hit.
        spawnWarriorArc(player, 1.35D + step * 0.10D, step == 6 ? 125.0D : 58.0D, ParticleTypes.END_ROD, step == 6 ? 16 : 4);

        // 검광은 단계마다 플레이어 좌/우를 번갈아 배치한다.
        Vec3 right = horizontalRight(player);
        // Odd steps place the forward slash on the left and even steps on the right. For step 1,
        // it sits 1.58 ahead, 1.15 to the left and 1.25 up.
        double side = (step % 2 == 0) ? 1.0D : -1.0D;
        Vec3 forwardSlashCenter = player.position()
                .add(dir.scale(1.30D + step * 0.28D))
                .add(right.scale(side * (1.05D + step * 0.10D)))
                .add(0.0D, 1.0D + (step % 3) * 0.25D, 0.0D);
        spawnWarriorSkillVisual(player, Welvenia.STORM_BLADE_VISUAL.get(), forwardSlashCenter, step == 6 ? 12 : 8);

        // From step 4 on, a second blade is mirrored to the opposite side of the forward slash.
        if (step >= 4) {
            Vec3 counterSlashCenter = player.position()
                    .add(dir.scale(1.00D + step * 0.22D))
                    .add(right.scale(-side * (0.90D + step * 0.08D)))
                    .add(0.0D, 1.30D, 0.0D);
            spawnWarriorSkillVisual(player, Welvenia.STORM_BLADE_VISUAL.get(), counterSlashCenter, step == 6 ? 12 : 7);
        }

        if (step == 6) {
            spawnRing(player, player.position(), 2.4D, ParticleTypes.CLOUD, 24);
            spawnRing(player, player.position().add(0.0D, 0.20D, 0.0D), 2.75D, ParticleTypes.END_ROD, 26);
            spawnRing(player, player.position().add(0.0D, 0.75D, 0.0D), 3.5D, ParticleTypes.SWEEP_ATTACK, 42);
            spawnWarriorBladeCross(player, player.position().add(dir.scale(2.10D)).add(0.0D, 1.10D, 0.0D), 2.8D, 24);
        }

        WelveniaLegacyVfx.directed(player, Skill.WARRIOR_STORM_COMBO, 1, 2.5D, step == 6 ? 2.0F : 1.3F, 8, step);
    }

    /**
     * Writes zeros instead of removing the keys. The tick handler treats any step of 0 or less as
     * idle.
     */
    private static void clearWarriorStormCombo(ServerPlayer player) {
        player.getPersistentData().putInt("welvenia_warrior_storm_step", 0);
        player.getPersistentData().putLong("welvenia_warrior_storm_next", 0L);
    }

    private static void warriorFlash(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        int rank = skill.getRank(Welvenia.getLevel(player));
        Vec3 direction = horizontalLook(player);
        Vec3 origin = player.position().add(0.0D, 1.0D, 0.0D);
        double dashDistance = 7.5D;

        Vec3 destination = origin.add(direction.scale(dashDistance));
        // Targets are gathered once, before the dash, over 9 blocks. This reaches past the 7.5
        // block visual path. Each one is hit once, whatever the player's actual movement turns out
        // to be.
        List<LivingEntity> targets = getTargetsInFront(player, 9.0D, 0.86D);

        swing(player);

        // 모션 패킷을 같이 보내 클라이언트에도 돌진 속도를 바로 적용한다.
        Vec3 motion = new Vec3(direction.x * 3.35D, 0.08D, direction.z * 3.35D);
        player.setDeltaMovement(motion);
        player.connection.send(new ClientboundSetEntityMotionPacket(player.getId(), motion));

        for (LivingEntity target : targets) {
            damagePhysical(player, target, 18.0F, true, 0.25F);
            particlesAt(player, target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D), ParticleTypes.CRIT, 26);
        }

        spawnLineBetween(player, origin, destination, ParticleTypes.END_ROD, 0.23D);
        spawnLineBetween(player, origin, destination, ParticleTypes.CRIT, 0.38D);
        Vec3 right = horizontalRight(player).scale(0.24D);
        spawnLineBetween(player, origin.add(right), destination.add(right), ParticleTypes.END_ROD, 0.46D);
        spawnLineBetween(player, origin.subtract(right), destination.subtract(right), ParticleTypes.END_ROD, 0.46D);
        particlesAt(player, origin, ParticleTypes.CLOUD, 18);
        spawnRing(player, origin.add(0.0D, -1.0D, 0.0D), 1.15D, ParticleTypes.END_ROD, 16);
        particlesAt(player, destination, ParticleTypes.SWEEP_ATTACK, 12);
        spawnRing(player, destination.add(0.0D, -1.0D, 0.0D), 1.5D, ParticleTypes.CRIT, 24);
        Vec3 sidePath = horizontalRight(player).scale(0.75D);
        spawnLineBetween(player, origin.add(sidePath), destination.subtract(sidePath), ParticleTypes.SWEEP_ATTACK, 0.22D);
        spawnWarriorBladeCross(player, destination, 2.4D, 20);

        showSkill(player, skill, rank);
        // The rank only affects the display and effects here. Dash damage is a flat 18.
        WelveniaLegacyVfx.emit(player, skill, 1, origin, destination, 1.7F, 14, rank);
    }

    private static void mageMagicBolt(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        WelveniaMageVfx.cast(player, skill);
        // Any bolt still in flight from an earlier cast is cleared first, so only one is tracked
        // per player.
        clearMageMagicBolt3D(player);

        LivingEntity target = getNearestTargetInFront(player, 18.0D, 0.88D);

        // The projectile starts one block in front of the eyes. With a target, it aims at 55% of
        // the target's height. Without one, it follows the look direction.
        Vec3 start = player.getEyePosition().add(player.getLookAngle().normalize().scale(1.0D));
        Vec3 direction = target == null
                ? player.getLookAngle().normalize()
                : target.position()
                .add(0.0D, target.getBbHeight() * 0.55D, 0.0D)
                .subtract(start)
                .normalize();

        WelveniaSkillVisualEntity visual = spawnMageSkillVisual(player, Welvenia.MAGIC_BOLT_VISUAL.get(), start);

        // Flight state is stored only when the visual entity was spawned. Without it, no bolt is
        // tracked at all.
        if (visual != null) {
            player.getPersistentData().putInt("welvenia_mage_magic_bolt_entity", visual.getId());
            player.getPersistentData().putInt("welvenia_mage_magic_bolt_ticks", 11);
            player.getPersistentData().putDouble("welvenia_mage_magic_bolt_dx", direction.x);
            player.getPersistentData().putDouble("welvenia_mage_magic_bolt_dy", direction.y);
            player.getPersistentData().putDouble("welvenia_mage_magic_bolt_dz", direction.z);
        }

        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void mageFireball(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        WelveniaMageVfx.cast(player, skill);
        clearMageFireball(player);

        LivingEntity target = getNearestTargetInFront(player, 20.0D, 0.78D);

        Vec3 start = player.getEyePosition().add(player.getLookAngle().normalize().scale(1.0D));
        Vec3 direction = target == null
                ? player.getLookAngle().normalize()
                : target.position()
                .add(0.0D, target.getBbHeight() * 0.50D, 0.0D)
                .subtract(start)
                .normalize();

        WelveniaSkillVisualEntity visual = spawnMageSkillVisual(player, Welvenia.FIREBALL_VISUAL.get(), start);

        if (visual != null) {
            player.getPersistentData().putInt("welvenia_mage_fireball_entity", visual.getId());
        }

        // Unlike the bolt and the ice arrow, the fireball stores its position and heading even
        // when no visual entity exists. Only the entity id depends on the spawn.
        player.getPersistentData().putInt("welvenia_mage_fireball_ticks", 16);
        player.getPersistentData().putDouble("welvenia_mage_fireball_x", start.x);
        player.getPersistentData().putDouble("welvenia_mage_fireball_y", start.y);
        player.getPersistentData().putDouble("welvenia_mage_fireball_z", start.z);
        player.getPersistentData().putDouble("welvenia_mage_fireball_dx", direction.x);
        player.getPersistentData().putDouble("welvenia_mage_fireball_dy", direction.y);
        player.getPersistentData().putDouble("welvenia_mage_fireball_dz", direction.z);

        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void mageIceArrow(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        WelveniaMageVfx.cast(player, skill);
        clearMageIceArrow3D(player);

        LivingEntity target = getNearestTargetInFront(player, 18.0D, 0.88D);

        // The ice arrow starts 0.9 blocks ahead, slightly closer than the bolt and the fireball.
        Vec3 start = player.getEyePosition().add(player.getLookAngle().normalize().scale(0.9D));
        Vec3 direction = target == null
                ? player.getLookAngle().normalize()
                : target.position()
                .add(0.0D, target.getBbHeight() * 0.55D, 0.0D)
                .subtract(start)
                .normalize();

        WelveniaSkillVisualEntity visual = spawnMageSkillVisual(player, Welvenia.ICE_ARROW_VISUAL.get(), start);

        if (visual != null) {
            player.getPersistentData().putInt("welvenia_mage_ice_arrow_entity", visual.getId());
            player.getPersistentData().putInt("welvenia_mage_ice_arrow_ticks", 14);
            player.getPersistentData().putDouble("welvenia_mage_ice_arrow_dx", direction.x);
            player.getPersistentData().putDouble("welvenia_mage_ice_arrow_dy", direction.y);
            player.getPersistentData().putDouble("welvenia_mage_ice_arrow_dz", direction.z);
        }

        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void mageLightning(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        WelveniaMageVfx.cast(player, skill);

        LivingEntity target = getNearestTargetInFront(player, 20.0D, 0.88D);
        // With no target, the strike point is 9 blocks ahead along the horizontal look and 1 block
        // up. The bolt is drawn from 11 blocks above that point.
        Vec3 point = target == null
                ? player.position().add(horizontalLook(player).scale(9.0D)).add(0.0D, 1.0D, 0.0D)
                : target.position().add(0.0D, target.getBbHeight() * 0.45D, 0.0D);

        WelveniaMageVfx.bolt(player, point.add(0.0D, 11.0D, 0.0D), point, false);
        WelveniaMageVfx.impact(player, WelveniaMageVfx.Kind.ARCANE_HIT, point, 0.9F);

        // Only the visuals play when nothing is targeted. No damage is dealt.
        if (target != null) {
            damageElement(player, target, 9.0F, false, 3);
        }

        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void mageFireBurst(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        WelveniaMageVfx.cast(player, skill);

        LivingEntity center = getNearestTargetInFront(player, 16.0D, 0.76D);
        Vec3 point = WelveniaMageVfx.ground(player, center == null
                ? player.position().add(horizontalLook(player).scale(5.0D))
                : center.position());

        WelveniaMageVfx.impact(player, WelveniaMageVfx.Kind.FIRE_HIT, point, 4.0F);

        for (LivingEntity entity : getMageTargets(player, point, 4.0D)) {
            damageElement(player, entity, 9.0F, false, 1);

            Vec3 pushing = entity.position().subtract(point);

            // Entities within 0.1 blocks of the blast center are damaged but not pushed, because
            // their offset is too short to normalize into a direction.
            if (pushing.lengthSqr() > 0.01D) {
                pushing = pushing.normalize().scale(0.34D);
                entity.push(pushing.x, 0.18D, pushing.z);
            }
        }

        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void mageChainLightning(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        WelveniaMageVfx.cast(player, skill);

        // Copies the list, because candidates are removed from it as the chain consumes them.
        List<LivingEntity> candidates = new ArrayList<>(getTargetsInFront(player, 19.0D, 0.15D));
        if (candidates.isEmpty()) {
            // 대상이 없으면 시선 방향으로 번개만 날린다.
            Vec3 eye = player.getEyePosition();
            WelveniaMageVfx.bolt(player, eye, eye.add(player.getLookAngle().normalize().scale(12.0D)), true);
        } else {
            // The first entry of the list becomes the first link. Each later link is taken from
            // the remaining candidates.
            LivingEntity current = candidates.removeFirst();

            Vec3 previous = player.getEyePosition();

            // 최대 5명까지, 8.5칸 안에서 시야가 닿는 가장 가까운 대상으로 번개가 이어진다.
            for (int hit = 0; hit < 5 && current != null; hit++) {
                Vec3 point = current.position().add(0.0D, current.getBbHeight() * 0.55D, 0.0D);
                WelveniaMageVfx.bolt(player, previous, point, true);

                // Damage falls by 0.75 per link: 8.5, 7.75, 7.0, 6.25, 5.5.
                damageElement(player, current, 8.5F - hit * 0.75F, false, 3);

                LivingEntity next = null;
                // This is a squared distance, 72.25, to match distanceToSqr. A jump must be
                // strictly shorter than 8.5 blocks and have line of sight from the current target.
                double bestDistance = 8.5D * 8.5D;

                for (LivingEntity candidate : candidates) {
                    double distance = candidate.distanceToSqr(current);

                    if (distance < bestDistance && current.hasLineOfSight(candidate)) {
                        bestDistance = distance;
                        next = candidate;
                    }
                }

                // Removing the chosen entity keeps the chain from returning to it. If no candidate
                // qualifies, current becomes null and the loop ends early.
                if (next != null) {
                    candidates.remove(next);
                }

                previous = point;
                current = next;
            }
        }

        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void mageFreezingField(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        WelveniaMageVfx.cast(player, skill);

        LivingEntity target = getNearestTargetInFront(player, 18.0D, 0.62D);
        Vec3 center = WelveniaMageVfx.ground(player, target == null
                ? player.position().add(horizontalLook(player).scale(6.0D))
                : target.position());

        // The field visual lasts 60 ticks, the same as the stored duration below.
        WelveniaMageVfx.scene(player, WelveniaMageVfx.Kind.FROST_FIELD, center.add(0.0D, 0.04D, 0.0D), 4.8F, 60);

        // Any earlier field is replaced rather than stacked. Its state is cleared before the new
        // center and the 60 tick counter are written.
        clearMageFreezingField(player);
        player.getPersistentData().putInt("welvenia_mage_freezing_ticks", 60);
        player.getPersistentData().putDouble("welvenia_mage_freezing_x", center.x);
        player.getPersistentData().putDouble("welvenia_mage_freezing_y", center.y);
        player.getPersistentData().putDouble("welvenia_mage_freezing_z", center.z);

        // The first damage pulse is applied on cast. Later pulses depend on the stored field
        // state.
        for (LivingEntity entity : getMageTargets(player, center, 4.8D)) {
            damageElement(player, entity, 4.0F, false, 2);
        }

        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }
}
