package org.welvenia.welvenia;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaSkills {

    private static void clearMageFreezingField(ServerPlayer player) {
        player.getPersistentData().remove("welvenia_mage_freezing_ticks");
        player.getPersistentData().remove("welvenia_mage_freezing_x");
        player.getPersistentData().remove("welvenia_mage_freezing_y");
        player.getPersistentData().remove("welvenia_mage_freezing_z");
    }

    private static void tickMageManaRampage(ServerPlayer player) {
        int ticks = player.getPersistentData().getIntOr("welvenia_mage_mana_rampage_ticks", 0);
        if(ticks <= 0) {
            return;
        } else if(player.isAlive() && Welvenia.getJob(player) == Welvenia.Job.MAGE) {
            Vec3 center = player.position().add(0.0, 1.0, 0.0);
            // elapsed counts up as ticks falls: at ticks 40 it is 40, so the orbit angle is 11.2
            // radians and the radius wobbles between 2.32 and 2.88.
            int elapsed = 80 - ticks;
            double orbit = (double)elapsed * 0.28D;
            double orbitRadius = 2.6D + Math.sin((double)elapsed * 0.18D) * 0.28D;
            String[] orbKeys = new String[]{"welvenia_mage_mana_orb_1", "welvenia_mage_mana_orb_2", "welvenia_mage_mana_orb_3", "welvenia_mage_mana_orb_4"};

            for(int index = 0; index < orbKeys.length; ++index) {
                // The four orbs sit a quarter turn apart, so they stay evenly spaced as the ring
                // spins.
                double angle = orbit + Math.PI / 2.0D * (double)index;
                Vec3 target = center.add(Math.cos(angle) * orbitRadius, 0.35D + Math.sin(angle * 1.6D) * 0.55D, Math.sin(angle) * orbitRadius);
                Entity entity = getMageVisualEntity(player, orbKeys[index]);
                if(entity instanceof WelveniaSkillVisualEntity visual) {
                    visual.setPos(target.x, target.y, target.z);
                }
            }

            if(ticks % 8 == 0) {}

            // Pulses land every 16 ticks, four in all, each dealing 3.5 to targets within 5.2
            // blocks, before the final burst.
            if(ticks == 64 || ticks == 48 || ticks == 32 || ticks == 16) {
                for(LivingEntity entity : getMageTargets(player, player.position(), 5.2D)) {
                    damageMagic(player, entity, 3.5F, false);
                }
            }

            // The last tick deals the 6.0 burst and clears the state, so the counter never goes
            // below 1 while it is stored.
            if(ticks <= 1) {
                for(LivingEntity entity : getMageTargets(player, player.position(), 5.8D)) {
                    damageMagic(player, entity, 6.0F, false);
                    Vec3 away = entity.position().subtract(player.position());
                    // Knockback is skipped for a target standing on the caster, because there is
                    // no direction to push it.
                    if(away.lengthSqr() > 0.01D) {
                        Vec3 knockback = away.normalize().scale(0.45D);
                        entity.push(knockback.x, 0.24D, knockback.z);
                    }
                }
                clearMageManaRampage(player);
            } else {
                player.getPersistentData().putInt("welvenia_mage_mana_rampage_ticks", ticks - 1);
            }
        } else {
            // Death or a job change ends the rampage early and removes the orbs, with no final
            // burst.
            clearMageManaRampage(player);
        }
    }

    private static void clearMageManaRampage(ServerPlayer player) {
        clearMageManaOrbs3D(player);
        player.getPersistentData().remove("welvenia_mage_mana_rampage_ticks");
    }

    private static void tickMageMeteor(ServerPlayer player) {
        int id = player.getPersistentData().getIntOr("welvenia_mage_meteor_entity", -1);
        // -1 marks "no meteor", since 0 is a valid entity id here. Archer ids use 0 instead.
        if(id < 0) return;

        if(!player.isAlive() || Welvenia.getJob(player) != Welvenia.Job.MAGE) {
            clearMageMeteor(player);
            return;
        }

        // If the meteor entity can no longer be found, the data is dropped with no impact and no
        // damage.
        if(!(player.level().getEntity(id) instanceof WelveniaMeteorEntity meteor)) {
            clearMageMeteorData(player);
            return;
        }

        int ticks = player.getPersistentData().getIntOr("welvenia_mage_meteor_ticks", 0);
        double targetY = player.getPersistentData().getDoubleOr("welvenia_mage_meteor_target_y", meteor.getY() - 1.0D);
        Vec3 drop = new Vec3(meteor.getX(), targetY, meteor.getZ());

        // Impact happens when the counter runs out or the meteor is within 0.8 blocks above the
        // landing height, whichever comes first.
        if(ticks <= 1 || (double)meteor.getY() <= targetY + 0.8D) {
            meteor.discard();
            impactMageMeteor(player, drop);
            clearMageMeteorData(player);
            return;
        }

        // Above 24 ticks the meteor hovers 16 blocks over the target, bobbing by up to 0.16.
        // Targets within 9 blocks are pulled toward a point 3.2 above the landing spot.
        if(ticks > 24) {
            meteor.setNoGravity(true);
            meteor.setDeltaMovement(Vec3.ZERO);
            double hover = targetY + 16.0D + Math.sin((double)ticks * 0.42D) * 0.16D;
            meteor.setPos(meteor.getX(), hover, meteor.getZ());

            Vec3 center = drop.add(0.0, 3.2D, 0.0D);
            for(LivingEntity entity : getMageTargets(player, drop, 9.0D)) {
                Vec3 toCenter = center.subtract(entity.position().add(0.0, 0.7D, 0.0D));
                double distance = toCenter.length();
                if(distance > 0.35D) {
                    // Entities farther than 5 blocks get a stronger pull so they close the gap.
                    double power = distance > 5.0D ? 0.19D : 0.12D;
                    Vec3 pull = toCenter.normalize().scale(power);
                    // The vertical push is at least 0.04, so pulled entities are always lifted a
                    // little.
                    entity.push(pull.x, Math.max(0.04D, pull.y * 0.55D + 0.04D), pull.z);
                }
            }

            if(ticks % 4 == 0) {}
        } else {
            meteor.setNoGravity(true);
            // The fall speeds up as the counter drops: 0.55 at 24 ticks, 1.09 at 12, capped at
            // 1.65.
            double speed = Math.min(1.65D, 0.55D + (double)(24 - ticks) * 0.045D);
            // The clamp stops the meteor at the impact height instead of overshooting below it.
            double nextY = Math.max(targetY + 0.8D, meteor.getY() - speed);
            meteor.setPos(meteor.getX(), nextY, meteor.getZ());
            meteor.setDeltaMovement(Vec3.ZERO);
            if(nextY <= targetY + 0.8D) {
                meteor.discard();
                impactMageMeteor(player, drop);
                clearMageMeteorData(player);
                return;
            }
        }

        // This is only reached when no impact happened this tick.
        player.getPersistentData().putInt("welvenia_mage_meteor_ticks", ticks - 1);
    }

    private static void impactMageMeteor(ServerPlayer player, Vec3 impact) {
        WelveniaMageVfx.impact(player, WelveniaMageVfx.Kind.METEOR_HIT, impact, 7.0F);

        for(LivingEntity entity : getMageTargets(player, impact, 8.5D)) {
            double distance = entity.position().distanceTo(impact);
            // Damage falls off with distance from the entity's feet: 22 within 2.2 blocks, 16
            // within 5, otherwise 11.
            float damage = distance <= 2.2D ? 22.0F : (distance <= 5.0D ? 16.0F : 11.0F);
            damageMagic(player, entity, damage, false);

            Vec3 away = entity.position().subtract(impact);
            // The push direction is flattened so the lift is always the fixed 0.34.
            away = new Vec3(away.x, 0.0D, away.z);
            if(away.lengthSqr() > 0.001D) {
                Vec3 knockback = away.normalize().scale(distance <= 3.0D ? 0.95D : 0.60D);
                entity.push(knockback.x, 0.34D, knockback.z);
            }
        }
    }

    private static void spawnMeteorFragment(ServerPlayer player, Vec3 from, double power) {
        ServerLevel level = player.level();
        ItemEntity fragment = new ItemEntity(level, from.x, from.y, from.z, new ItemStack((ItemLike) Welvenia.SMALL_METEOR_VISUAL.get()));
        // The fragment is only a visual and can never be picked up.
        fragment.setNeverPickUp();
        double angle = player.getRandom().nextDouble() * Math.PI * 2.0D;
        double speed = power * (0.55D + player.getRandom().nextDouble() * 0.45D);
        fragment.setDeltaMovement(Math.cos(angle) * speed, 0.16D + player.getRandom().nextDouble() * 0.28D, Math.sin(angle) * speed);
        level.addFreshEntity(fragment);
    }

    private static void clearMageMeteor(ServerPlayer player) {
        int id = player.getPersistentData().getIntOr("welvenia_mage_meteor_entity", -1);
        if(id >= 0) {
            Entity entity = player.level().getEntity(id);
            if(entity != null) entity.discard();
        }
        clearMageMeteorData(player);
    }

    private static void clearMageMeteorData(ServerPlayer player) {
        player.getPersistentData().remove("welvenia_mage_meteor_entity");
        player.getPersistentData().remove("welvenia_mage_meteor_ticks");
        player.getPersistentData().remove("welvenia_mage_meteor_target_y");
    }

    private static int getArcherRangeBonus(ServerPlayer player) {
        return switch(getPassiveRank(player, Skill.ARCHER_HAWK_EYE)) {
            case 1 -> 4;
            case 2 -> 8;
            default -> 0;
        };
    }

    private static LivingEntity getArcherEntityById(ServerPlayer player, int id) {
        // Dead entities are treated the same as missing ones.
        if(id <= 0) return null;
        if(player.level().getEntity(id) instanceof LivingEntity living) {
            return living.isAlive() ? living : null;
        }
        return null;
    }

    private static int getArcherMarkStacks(ServerPlayer player, LivingEntity target) {
        // The expiry is checked before the target, so an expired mark is wiped whichever entity is
        // asked about.
        if(player.level().getGameTime() >= player.getPersistentData().getLongOr("welvenia_archer_mark_expires", 0L)) {
            clearArcherMark(player);
            return 0;
        }
        int markedId = player.getPersistentData().getIntOr("welvenia_archer_mark_target", 0);
        if(target != null && target.getId() == markedId) {
            return Math.max(0, Math.min(3, player.getPersistentData().getIntOr("welvenia_archer_mark_stacks", 0)));
        }
        return 0;
    }

    private static LivingEntity getArcherMarkedTarget(ServerPlayer player, double range) {
        LivingEntity marked = getArcherEntityById(player, player.getPersistentData().getIntOr("welvenia_archer_mark_target", 0));
        if(marked == null) {
            clearArcherMark(player);
            return null;
        }
        if(getArcherMarkStacks(player, marked) <= 0) return null;
        if(player.distanceTo(marked) > range) return null;
        return marked;
    }

    private static void clearArcherMark(ServerPlayer player) {
        // Zeros are written rather than removed: target 0 means none, and expiry 0 is always in
        // the past.
        player.getPersistentData().putInt("welvenia_archer_mark_target", 0);
        player.getPersistentData().putInt("welvenia_archer_mark_stacks", 0);
        player.getPersistentData().putLong("welvenia_archer_mark_expires", 0L);
    }

    private static void applyArcherMark(ServerPlayer player, LivingEntity target, int amount) {
        if(target == null || amount <= 0) return;
        int markedId = player.getPersistentData().getIntOr("welvenia_archer_mark_target", 0);
        int current = getArcherMarkStacks(player, target);
        // Stacks only carry over when the same target is still marked
        int stacks = markedId == target.getId() && current > 0 ? Math.min(3, current + amount) : Math.min(3, amount);
        player.getPersistentData().putInt("welvenia_archer_mark_target", target.getId());
        player.getPersistentData().putInt("welvenia_archer_mark_stacks", stacks);
        // Each new stack resets the 200-tick lifetime.
        player.getPersistentData().putLong("welvenia_archer_mark_expires", player.level().getGameTime() + 200L);
        spawnArcherMarkVfx(player, target, stacks);
        // Shown on the action bar as stacks out of 3, in gold once full.
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("\uc0ac\ub0e5 \ud45c\uc2dd " + stacks + "/3")
                .withStyle(stacks >= 3 ? ChatFormatting.GOLD : ChatFormatting.YELLOW)), true);
    }

    private static int consumeArcherMarks(ServerPlayer player, LivingEntity target) {
        int stacks = getArcherMarkStacks(player, target);
        // Consuming the mark takes every stack at once.
        if(stacks > 0) clearArcherMark(player);
        return stacks;
    }

    private static int getArcherFocusStage(ServerPlayer player) {
        if(getPassiveRank(player, Skill.ARCHER_HUNTER_FOCUS) <= 0) return 0;
        int focusTicks = player.getPersistentData().getIntOr("welvenia_archer_focus_ticks", 0);
        if(focusTicks >= 40) return 2;
        if(focusTicks >= 20) return 1;
        return 0;
    }

    /**
     * Bonuses multiply together. Mastery 3, hawk eye 2 at range, focus 2 and momentum give 1.15 ×
     * 1.15 × 1.16 × 1.15 ≈ 1.76. Calling this spends momentum, so call it only once per real hit.
     */
    private static float getArcherDamageMultiplier(ServerPlayer player, LivingEntity target) {
        float multiplier = 1.0F;
        int masteryRank = getPassiveRank(player, Skill.ARCHER_ARCHERY_MASTERY);
        if(masteryRank == 1) {
            multiplier *= 1.05F;
        } else if(masteryRank == 2) {
            multiplier *= 1.10F;
        } else if(masteryRank >= 3) {
            multiplier *= 1.15F;
        }

        double distance = player.position().distanceTo(target.position());
        int hawkEyeRank = getPassiveRank(player, Skill.ARCHER_HAWK_EYE);
        // Rank 1 needs 12 blocks, but rank 2 applies its larger bonus from 10 blocks.
        if(hawkEyeRank == 1 && distance >= 12.0D) {
            multiplier *= 1.08F;
        } else if(hawkEyeRank >= 2 && distance >= 10.0D) {
            multiplier *= 1.15F;
        }

        int focusStage = getArcherFocusStage(player);
        if(focusStage == 1) {
            multiplier *= 1.08F;
        } else if(focusStage >= 2) {
            multiplier *= 1.16F;
        }

        // Momentum from the backstep shot boosts one hit and is then used up
        if(player.level().getGameTime() < player.getPersistentData().getLongOr("welvenia_archer_momentum_until", 0L)) {
            multiplier *= 1.15F;
            player.getPersistentData().putLong("welvenia_archer_momentum_until", 0L);
        }
        return multiplier;
    }

    private static void archerDamage(ServerPlayer player, LivingEntity target, float damage, boolean crit) {
        archerDamage(player, target, damage, crit, 0.0F);
    }

    private static void archerDamage(ServerPlayer player, LivingEntity target, float damage, boolean crit, float knockback) {
        damagePhysical(player, target, damage * getArcherDamageMultiplier(player, target), crit, knockback);
    }

    private static Vec3 archerShotStart(ServerPlayer player) {
        // Shots start 0.28 blocks left of the eyes and 0.16 below them.
        return player.getEyePosition().add(horizontalRight(player).scale(-0.28D)).add(0.0D, -0.16D, 0.0D);
    }

    private static Vec3 archerAimPoint(LivingEntity target) {
        return target.position().add(0.0D, target.getBbHeight() * 0.58D, 0.0D);
    }

    private static WelveniaArcherArrowEntity spawnArcherArrowVisual(ServerPlayer player, Vec3 from, Vec3 to, int style,
            int ticks, double curve, double curveHeight, boolean hit) {
        double length = to.subtract(from).length();
        // Paths under 0.05 blocks get no arrow, and null is returned.
        if(length < 0.05D) return null;
        double speed = switch(style) {
            case 1 -> 5.2D;
            case 2 -> 4.6D;
            case 3 -> 6.2D;
            default -> 4.4D;
        };
        // The flight time is at least 2 ticks and at most the distance over the speed. For 20
        // blocks at style 1 (5.2), ceil(3.85) = 4, so a request for 6 ticks becomes 4.
        int maxTicks = Math.max(2, (int)Math.ceil(length / speed));
        int flightTicks = Math.min(Math.max(2, ticks), maxTicks);
        ServerLevel level = player.level();
        WelveniaArcherArrowEntity arrow = new WelveniaArcherArrowEntity((EntityType) Welvenia.ARCHER_ARROW_ENTITY.get(), level);
        arrow.setOwner(player);
        arrow.configureFlight(from, to, flightTicks, curve, curveHeight, style, hit);
        level.addFreshEntity(arrow);
        return arrow;
    }

    private static void spawnArcherShotTrail(ServerPlayer player, Vec3 from, Vec3 to, ParticleOptions particle, int power, int ticks) {
        spawnArcherShotTrail(player, from, to, particle, power, ticks, false);
    }

    private static void spawnArcherShotTrail(ServerPlayer player, Vec3 from, Vec3 to, ParticleOptions particle, int power,
            int ticks, boolean hit) {
        // Portal gives style 2, power 3 or more gives style 3, a non-end-rod particle under power
        // 2 gives style 0, and everything else gives style 1. For example, CRIT at power 1 is
        // style 0.
        int style;
        if(particle == ParticleTypes.PORTAL) {
            style = 2;
        } else if(power >= 3) {
            style = 3;
        } else if(particle != ParticleTypes.END_ROD && power < 2) {
            style = 0;
        } else {
            style = 1;
        }
        spawnArcherArrowVisual(player, from, to, style, ticks, 0.0D, 0.0D, hit);
        Vec3 path = to.subtract(from);
        if(path.lengthSqr() > 0.01D) {
            // Particles only cover the first 1.6 blocks from the muzzle; the arrow entity shows
            // the rest of the path.
            spawnLineBetween(player, from, from.add(path.normalize().scale(Math.min(1.6D, path.length()))), particle,
                    style == 3 ? 0.18D : 0.32D);
        }
    }

    private static void playArcherShotSound(ServerPlayer player, float volume, float pitch) {
        player.level().playSound(null, player.getX(), player.getY() + 1.0D, player.getZ(), SoundEvents.ARROW_SHOOT,
                SoundSource.PLAYERS, volume, pitch);
    }

    private static void spawnArcherMarkVfx(ServerPlayer player, LivingEntity target, int stacks) {
        Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
        spawnRing(player, center, 0.65D + stacks * 0.12D, stacks >= 3 ? ParticleTypes.END_ROD : ParticleTypes.CRIT, 10 + stacks * 4);
        particlesAt(player, center, stacks >= 3 ? ParticleTypes.END_ROD : ParticleTypes.CRIT, 4 + stacks * 3);
    }

    private static void spawnArcherImpact(ServerPlayer player, Vec3 at, boolean strong) {}

    private static void spawnArcherCurvedTrail(ServerPlayer player, Vec3 from, Vec3 to, double curve) {
        spawnArcherArrowVisual(player, from, to, 3, 10, curve, 0.85D, true);
        particlesAt(player, from, ParticleTypes.END_ROD, 5);
    }

    private static void archerPowerShot(ServerPlayer player, Skill skill) {
        if(!prepareSkill(player, skill)) return;
        int rank = skill.getRank(Welvenia.getLevel(player));
        int boost = getArcherRangeBonus(player);
        // The base range of 20 grows by 4 or 8 with hawk eye.
        double range = 20.0D + (double)boost;
        LivingEntity target = getNearestTargetInFront(player, range, 0.93D);
        swing(player);
        playArcherShotSound(player, 0.95F, 0.92F);

        Vec3 muzzle = archerShotStart(player);
        Vec3 endPoint = target != null ? archerAimPoint(target) : muzzle.add(player.getLookAngle().normalize().scale(range));
        WelveniaLegacyVfx.emit(player, skill, 1, muzzle, endPoint, 0.48F, 10, 0);
        spawnArcherShotTrail(player, muzzle, endPoint, ParticleTypes.END_ROD, 2, 6, target != null);

        if(target != null) {
            // Stacks are read before this hit adds its own mark, so the rank 2 bonus (6.5 × 1.10 =
            // 7.15) needs an earlier mark.
            int stacks = getArcherMarkStacks(player, target);
            float damage = rank >= 2 ? 6.5F : 5.5F;
            if(rank >= 2 && stacks > 0) damage *= 1.10F;
            archerDamage(player, target, damage, false);
            applyArcherMark(player, target, 1);
            spawnArcherImpact(player, endPoint, false);
        }

        showSkill(player, skill, rank);
    }

    private static void archerMultiShot(ServerPlayer player, Skill skill) {
        if(!prepareSkill(player, skill)) return;
        int rank = skill.getRank(Welvenia.getLevel(player));
        LivingEntity target = getNearestTargetInFront(player, 19.0D + (double)getArcherRangeBonus(player), 0.88D);
        int totalShots = rank >= 2 ? 4 : 3;
        // The volley is stored in persistent data, with the next shot due this tick. Target 0
        // means nothing was in front.
        player.getPersistentData().putInt("welvenia_archer_rapid_shots", totalShots);
        player.getPersistentData().putLong("welvenia_archer_rapid_next", player.level().getGameTime());
        player.getPersistentData().putInt("welvenia_archer_rapid_target", target != null ? target.getId() : 0);
        player.getPersistentData().putInt("welvenia_archer_rapid_rank", rank);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.directed(player, skill, 0, 1.8D, 0.35F, 6, 0);
    }

    private static void archerBackstepShot(ServerPlayer player, Skill skill) {
        if(!prepareSkill(player, skill)) return;
        int rank = skill.getRank(Welvenia.getLevel(player));
        double range = 18.0D + (double)getArcherRangeBonus(player);
        LivingEntity target = getNearestTargetInFront(player, range, 0.82D);
        Vec3 start = archerShotStart(player);
        Vec3 facing = horizontalLook(player);

        double recoil = rank >= 2 ? 1.55D : 1.30D;
        // The recoil pushes opposite the horizontal facing, with a small hop.
        Vec3 push = new Vec3(-facing.x * recoil, 0.18D, -facing.z * recoil);
        player.setDeltaMovement(push);
        // The client controls player movement, so the new velocity must be sent for the leap to
        // happen on screen.
        player.connection.send(new ClientboundSetEntityMotionPacket(player.getId(), push));

        swing(player);
        playArcherShotSound(player, 0.88F, 1.06F);
        Vec3 end = target != null ? archerAimPoint(target) : start.add(player.getLookAngle().normalize().scale(range));
        WelveniaLegacyVfx.emit(player, skill, 1, start, end, 0.48F, 10, 0);
        spawnArcherShotTrail(player, start, end, ParticleTypes.CRIT, 1, 5, target != null);

        if(target != null) {
            archerDamage(player, target, rank >= 2 ? 7.5F : 6.5F, false);
            applyArcherMark(player, target, 1);
            spawnArcherImpact(player, end, false);
        }
        // The momentum window opens only after this shot's damage, so its own hit does not use it
        // up.
        player.getPersistentData().putLong("welvenia_archer_momentum_until", player.level().getGameTime() + (rank >= 2 ? 70L : 50L));
        particlesAt(player, player.position().add(0.0D, 0.2D, 0.0D), ParticleTypes.CLOUD, 12);
        showSkill(player, skill, rank);
    }

}
