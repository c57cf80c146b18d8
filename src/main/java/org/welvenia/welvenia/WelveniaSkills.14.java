package org.welvenia.welvenia;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaSkills {

    /**
     * Deals 1.25 damage and heals 0.9 every 10 ticks while the counter is positive. The channel
     * ends at once, with the counter set to 0, if the target is gone, dead or more than 15 blocks
     * away.
     */
    private static void tickNecromancerLifeDrain(ServerPlayer player) {
        int ticks = player.getPersistentData().getIntOr("welvenia_necro_life_drain_ticks", 0);
        if (ticks <= 0) return;
        int targetId = player.getPersistentData().getIntOr("welvenia_necro_life_drain_target", 0);
        if (!(player.level().getEntity(targetId) instanceof LivingEntity target)
                || !target.isAlive()
                || player.distanceTo(target) > 15.0F) {
            player.getPersistentData().putInt("welvenia_necro_life_drain_ticks", 0);
            return;
        }

        if (ticks % 10 == 0) {
            WelveniaLegacyVfx.emit(
                    player,
                    Skill.NECROMANCER_LIFE_DRAIN,
                    3,
                    target.position().add(0.0, target.getBbHeight() * 0.55, 0.0),
                    player.position().add(0.0, 1.0, 0.0),
                    0.70f,
                    9,
                    ticks / 10
            );
            damageMagic(player, target, 1.25f, true);
            player.heal(0.90f);
            spawnNecromancerSoulPath(player, target.position().add(0.0, target.getBbHeight() * 0.55, 0.0), player.position().add(0.0, 1.0, 0.0), 4, 12);
            particlesAt(player, player.position().add(0.0, 1.0, 0.0), ParticleTypes.HEART, 2);
        }
        // Decremented after the pulse, so a counter of 1 is the last tick that can pulse.
        player.getPersistentData().putInt("welvenia_necro_life_drain_ticks", ticks - 1);
    }

    /**
     * The ritual visual is created on demand with 30 ticks more life than the channel, and it
     * follows the player's position and facing every tick.
     */
    private static void tickNecromancerDominion(ServerPlayer player) {
        int ticks = player.getPersistentData().getIntOr("welvenia_necro_dominion_ticks", 0);
        if (ticks <= 0) {
            discardDruidVisual(player, "welvenia_necro_ritual_entity");
            return;
        }
        WelveniaStaticVisualEntity ritual = getDruidVisual(player, "welvenia_necro_ritual_entity");
        if (ritual == null) {
            ritual = spawnDruidStaticVisual(player, Welvenia.NECRO_RITUAL_VISUAL.get(), player.position(), player.getYRot(), ticks + 30);
            player.getPersistentData().putInt("welvenia_necro_ritual_entity", ritual.getId());
        }
        ritual.setPos(player.getX(), player.getY(), player.getZ());
        ritual.setYRot(player.getYRot());
        if (ticks % 20 == 0) {
            WelveniaLegacyVfx.point(player, Skill.NECROMANCER_DEATH_DOMINION, 3, player.position().add(0.0, 0.08, 0.0), 6.5F, 16, ticks / 20);
            List<LivingEntity> targets = getEnemiesAroundPoint(player, player.position(), 6.8);
            for (LivingEntity target : targets) {
                damageMagic(player, target, 3.2f, false);
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 1, false, false, true));
            }
            if (!targets.isEmpty()) {
                // The heal is 0.45 per enemy hit, capped at 2.5. Four enemies give 1.8, and six or
                // more give 2.5.
                player.heal(Math.min(2.5f, 0.45f * targets.size()));
            }
            spawnRing(player, player.position(), 6.2, ParticleTypes.END_ROD, 18);
        }
        player.getPersistentData().putInt("welvenia_necro_dominion_ticks", ticks - 1);
        // On the final tick the visual is removed now rather than on the next call.
        if (ticks <= 1) {
            discardDruidVisual(player, "welvenia_necro_ritual_entity");
        }
    }

    /**
     * The five keys are the only active soldier slots, so at most five soldiers are out at once. A
     * new array is built on every call.
     */
    private static String[] necroMinionKeys() {
        return new String[]{
                "welvenia_necro_minion_1",
                "welvenia_necro_minion_2",
                "welvenia_necro_minion_3",
                "welvenia_necro_minion_4",
                "welvenia_necro_minion_5"
        };
    }

    /**
     * Besides checking the slot, this removes any key whose entity is no longer a live soldier.
     */
    private static boolean isNecromancerStoredSlotActive(ServerPlayer player, int storedSlot) {
        ServerLevel level = player.level();
        for (String key : necroMinionKeys()) {
            int entityId = player.getPersistentData().getIntOr(key, 0);
            if (entityId <= 0) continue;
            if (level.getEntity(entityId) instanceof Mob mob && mob.isAlive() && isNecromancerSoldier(mob)) {
                if (mob.getPersistentData().getIntOr("welvenia_necro_soldier_slot", 0) == storedSlot) {
                    return true;
                }
            } else {
                player.getPersistentData().remove(key);
            }
        }
        return false;
    }

    /**
     * Returns the first active index whose stored entity is missing, dead or not a soldier,
     * clearing that key first. Returns -1 only when all five keys hold live soldiers.
     */
    private static int firstFreeNecromancerActiveIndex(ServerPlayer player) {
        ServerLevel level = player.level();
        String[] keys = necroMinionKeys();
        for (int index = 0; index < keys.length; index++) {
            int entityId = player.getPersistentData().getIntOr(keys[index], 0);
            if (!((entityId <= 0 ? null : level.getEntity(entityId)) instanceof Mob mob) || !mob.isAlive() || !isNecromancerSoldier(mob)) {
                player.getPersistentData().remove(keys[index]);
                return index;
            }
        }
        return -1;
    }

    private static boolean summonNecromancerStoredSoldierSlot(ServerPlayer player, int storedSlot) {
        // Order matters: a stored slot already on the field is refused before a free index is
        // searched for, and searching frees stale keys.
        if (isNecromancerStoredSlotActive(player, storedSlot)) return false;
        int activeIndex = firstFreeNecromancerActiveIndex(player);
        if (activeIndex < 0) return false;
        String type = player.getPersistentData().getStringOr(necroArmyTypeKey(storedSlot), "");
        if (type.isBlank()) return false;
        Mob minion = spawnNecromancerStoredSoldier(player, storedSlot, activeIndex, type);
        if (minion == null) return false;
        // Long.MAX_VALUE is written while any soldier is out. Recall and discard-all set it back
        // to 0.
        player.getPersistentData().putInt(necroMinionKeys()[activeIndex], minion.getId());
        player.getPersistentData().putLong("welvenia_necro_minion_until", Long.MAX_VALUE);
        return true;
    }

    private static boolean recallNecromancerStoredSoldierSlot(ServerPlayer player, int storedSlot) {
        ServerLevel level = player.level();
        for (String key : necroMinionKeys()) {
            int entityId = player.getPersistentData().getIntOr(key, 0);
            if (entityId <= 0) continue;
            if (level.getEntity(entityId) instanceof Mob mob && mob.isAlive() && isNecromancerSoldier(mob)) {
                if (mob.getPersistentData().getIntOr("welvenia_necro_soldier_slot", 0) == storedSlot) {
                    particlesAt(player, mob.position().add(0.0, 0.80, 0.0), ParticleTypes.SOUL, 6);
                    mob.discard();
                    player.getPersistentData().remove(key);
                    if (getNecromancerMinionCount(player) <= 0) {
                        player.getPersistentData().putLong("welvenia_necro_minion_until", 0L);
                    }
                    return true;
                }
            } else {
                player.getPersistentData().remove(key);
            }
        }
        return false;
    }

    /**
     * Clears every current soldier, then fills up to count active indices (clamped to 0..5, so 8
     * gives 5) from stored slots 1 to 12 in order. A failed spawn does not use up an active index.
     */
    private static int summonNecromancerStoredSoldiers(ServerPlayer player, int count) {
        discardAllNecromancerMinions(player);
        int desired = Math.max(0, Math.min(5, count));
        String[] keys = necroMinionKeys();
        int active = 0;
        for (int storedSlot = 1; storedSlot <= 12 && active < desired; storedSlot++) {
            String type = player.getPersistentData().getStringOr(necroArmyTypeKey(storedSlot), "");
            if (type.isBlank()) continue;
            Mob minion = spawnNecromancerStoredSoldier(player, storedSlot, active, type);
            if (minion != null) {
                player.getPersistentData().putInt(keys[active], minion.getId());
                active++;
            }
        }
        player.getPersistentData().putLong("welvenia_necro_minion_until", active > 0 ? Long.MAX_VALUE : 0L);
        return active;
    }

    /**
     * Returns null when the type string is not a valid identifier or names no registered entity
     * type.
     */
    private static Mob spawnNecromancerStoredSoldier(ServerPlayer player, int storedSlot, int activeIndex, String type) {
        Identifier id = Identifier.tryParse(type);
        if (id == null) return null;
        EntityType<?> value = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        if (value == null) return null;
        ServerLevel level = player.level();
        Entity created = value.create(level, EntitySpawnReason.MOB_SUMMONED);
        // A created entity that is not a Mob was never added to the level. It is discarded here
        // and the spawn reports null.
        if (!(created instanceof Mob minion)) {
            if (created != null) created.discard();
            return null;
        }
        // Spread summoned soldiers evenly on a circle around the player
        double angle = Math.PI * 2.0 * activeIndex / Math.max(1, 5);
        Vec3 spawn = player.position().add(Math.cos(angle) * 2.2, 0.15, Math.sin(angle) * 2.2);
        minion.setPos(spawn.x, spawn.y, spawn.z);
        minion.setYRot(player.getYRot());
        // With AI off the mob does not move by itself. tickNecromancerMinions drives every step
        // through moveNecromancerSoldier.
        minion.setNoAi(true);
        minion.setInvulnerable(true);
        minion.setSilent(true);
        minion.setGlowingTag(false);
        minion.setCanPickUpLoot(false);
        minion.setAggressive(false);
        minion.addTag("welvenia_necro_soldier");
        minion.getPersistentData().putString("welvenia_necro_soldier_owner", player.getStringUUID());
        minion.getPersistentData().putInt("welvenia_necro_soldier_slot", storedSlot);
        minion.setCustomName(WelveniaText.component("[사령] " + player.getPersistentData().getStringOr(necroArmyNameKey(storedSlot), type)).withStyle(ChatFormatting.DARK_PURPLE));
        minion.setCustomNameVisible(false);
        // Power defaults to the type's rounded base max health. The new base never falls below the
        // type's own maximum and never rises above 120 through this formula. For example, power 50
        // at level 20 gives 50 * 0.8 + 20 * 0.35 = 47.
        int power = Math.max(1, player.getPersistentData().getIntOr(necroArmyPowerKey(storedSlot), Math.round(minion.getMaxHealth())));
        AttributeInstance maxHealth = minion.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(Math.max(minion.getMaxHealth(), Math.min(120.0, power * 0.80 + Welvenia.getLevel(player) * 0.35)));
        }
        // Set after the attribute change so the soldier starts at its new full health.
        minion.setHealth(minion.getMaxHealth());
        // Seeds the stuck tracker with the spawn point, so the first stuck check measures movement
        // from there.
        minion.getPersistentData().putDouble("welvenia_necro_soldier_last_x", spawn.x);
        minion.getPersistentData().putDouble("welvenia_necro_soldier_last_z", spawn.z);
        minion.getPersistentData().putInt("welvenia_necro_soldier_stuck_ticks", 0);
        level.addFreshEntity(minion);
        particlesAt(player, spawn.add(0.0, Math.max(0.5, minion.getBbHeight() * 0.45), 0.0), ParticleTypes.SOUL, 8);
        spawnRing(player, spawn.add(0.0, 0.08, 0.0), Math.max(0.65, Math.min(1.8, minion.getBbWidth() * 0.85)), ParticleTypes.SOUL_FIRE_FLAME, 18);
        return minion;
    }

    private static float necromancerStoredSoldierDamage(ServerPlayer player, int storedSlot) {
        // Damage is 1.5 + sqrt(power) * 0.35, with power 20 when unset and at least 1. Power 100
        // gives 5.0, and under dominion that becomes 6.75, which is capped to 6.5.
        float base = (float) (1.50 + Math.sqrt(Math.max(1, player.getPersistentData().getIntOr(necroArmyPowerKey(storedSlot), 20))) * 0.35);
        if (player.getPersistentData().getIntOr("welvenia_necro_dominion_ticks", 0) > 0) {
            base *= 1.35f;
        }
        return Math.min(6.5f, base);
    }

    /**
     * The entity is discarded only if it is a soldier owned by this player, but every key is
     * cleared regardless.
     */
    private static void discardAllNecromancerMinions(ServerPlayer player) {
        ServerLevel level = player.level();
        for (String key : necroMinionKeys()) {
            int entityId = player.getPersistentData().getIntOr(key, 0);
            Entity entity = entityId <= 0 ? null : level.getEntity(entityId);
            if (entity != null && isNecromancerSoldier(entity) && necroOwnerMatches(player, entity)) {
                particlesAt(player, entity.position().add(0.0, 0.80, 0.0), ParticleTypes.SOUL, 6);
                spawnRing(player, entity.position().add(0.0, 0.08, 0.0), 0.65, ParticleTypes.SOUL, 10);
                entity.discard();
            }
            player.getPersistentData().remove(key);
        }
        player.getPersistentData().putLong("welvenia_necro_minion_until", 0L);
    }

    private static void tickNecromancerMinions(ServerPlayer player) {
        if (Welvenia.getJob(player) != Welvenia.Job.NECROMANCER) return;
        ServerLevel level = player.level();
        long nowTick = player.level().getGameTime();
        boolean dominionActive = player.getPersistentData().getIntOr("welvenia_necro_dominion_ticks", 0) > 0;
        List<LivingEntity> nearbyEnemies = getEnemiesAroundPoint(player, player.position(), 18.0);
        LivingEntity commanded = WelveniaAscension.commandedEnemy(player);
        // An enemy commanded through WelveniaAscension takes priority over the nearest enemy
        // within 18 blocks.
        LivingEntity target = commanded != null
                ? commanded
                : nearbyEnemies.stream()
                .filter(candidate -> !isNecromancerSoldier(candidate))
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
        String[] keys = necroMinionKeys();
        Vec3 look = horizontalLook(player);
        Vec3 right = horizontalRight(player);
        // Formation spacing uses the widest live soldier, but never less than 0.6.
        double soldierFootprint = 0.6;
        for (String key : keys) {
            int entityId = player.getPersistentData().getIntOr(key, 0);
            if (!(level.getEntity(entityId) instanceof Mob sample) || !isNecromancerSoldier(sample)) continue;
            soldierFootprint = Math.max(soldierFootprint, sample.getBbWidth());
        }
        for (int i = 0; i < keys.length; i++) {
            int entityId = player.getPersistentData().getIntOr(keys[i], 0);
            if (entityId <= 0) continue;
            if (!(level.getEntity(entityId) instanceof Mob minion) || !minion.isAlive() || !isNecromancerSoldier(minion)) {
                player.getPersistentData().remove(keys[i]);
                continue;
            }
            // AI, invulnerability and name visibility are reapplied every tick, so these flags
            // hold even if something else changes them.
            minion.setNoAi(true);
            minion.setInvulnerable(true);
            minion.setGlowingTag(false);
            minion.setCustomNameVisible(false);
            minion.setAggressive(target != null);
            minion.setTarget(null);
            // A soldier owned by another player is dropped from this player's keys but left in the
            // world.
            if (!minion.getPersistentData().getStringOr("welvenia_necro_soldier_owner", "").equals(player.getStringUUID())) {
                player.getPersistentData().remove(keys[i]);
                continue;
            }
            // Falls back to the active index plus one when the soldier has no stored slot.
            int storedSlot = Math.max(1, minion.getPersistentData().getIntOr("welvenia_necro_soldier_slot", i + 1));
            boolean fighting = target != null;
            Vec3 desired;
            if (target != null) {
                // Fighting soldiers circle the target at 72 degree steps. Odd indices stand 0.30
                // farther out (2.05 against 1.75), so neighbours don't overlap.
                double ring = Math.PI * 2.0 * i / Math.max(1, keys.length);
                double orbitRadius = 1.75 + (i % 2) * 0.30;
                desired = target.position().add(Math.cos(ring) * orbitRadius, 0.05, Math.sin(ring) * orbitRadius);
                minion.lookAt(target, 35.0f, 35.0f);
                int attackCadence = dominionActive ? 14 : 20;
                // Soldiers strike on staggered ticks so they don't all hit at once. For example,
                // with a cadence of 20, soldier 2 strikes when the game time modulo 20 is 6. It
                // must also be within 4.5 blocks of the target.
                if (nowTick % attackCadence == (i * 3L) % attackCadence && minion.distanceTo(target) <= 4.5f) {
                    minion.swing(InteractionHand.MAIN_HAND);
                    damageMagic(player, target, necromancerStoredSoldierDamage(player, storedSlot), true);
                    spawnNecromancerSoulPath(player, minion.position().add(0.0, Math.max(0.5, minion.getBbHeight() * 0.55), 0.0), target.position().add(0.0, target.getBbHeight() * 0.55, 0.0), 3, 10);
                }
            } else {
                double lane = WelveniaSoldierAppearance.followSide(i, soldierFootprint);
                double followDistance = Math.max(2.25, soldierFootprint + 1.0);
                // Soldiers past the first three form a second rank further behind
                if (i >= 3) {
                    followDistance += Math.max(1.45, soldierFootprint + 0.6);
                }
                desired = player.position().subtract(look.scale(followDistance)).add(right.scale(lane)).add(0.0, 0.05, 0.0);
            }
            double dx = desired.x - minion.getX();
            double dz = desired.z - minion.getZ();
            double horizontalDirect = new Vec3(dx, 0.0, dz).length();
            double verticalGap = Math.abs(desired.y - minion.getY());
            // Too far from the player or from the goal: the soldier jumps there instead of
            // walking. Stuck checks and sparks are skipped on that tick.
            if (player.distanceTo(minion) > 22.0f || horizontalDirect > 9.0 || verticalGap > 5.0) {
                teleportNecromancerSoldier(player, minion, desired);
            } else {
                moveNecromancerSoldier(minion, desired, fighting, dominionActive);
                updateNecromancerSoldierStuckState(player, minion, desired, nowTick, i);
                // Spark bursts repeat every 20 ticks, staggered by index times 4.
                if (nowTick % 20L == (i * 4L) % 20L) {
                    double orbit = Math.max(0.22, Math.min(1.25, minion.getBbWidth() * 0.48));
                    for (int spark = 0; spark < 4; spark++) {
                        double angle = nowTick * 0.055 + spark * Math.PI * 0.5;
                        Vec3 particlePos = minion.position().add(Math.cos(angle) * orbit, Math.max(0.35, minion.getBbHeight() * 0.48), Math.sin(angle) * orbit);
                        level.sendParticles(spark == 0 ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.SOUL,
                                particlePos.x, particlePos.y, particlePos.z,
                                1, 0.015, 0.025, 0.015, 0.002);
                    }
                }
            }
        }
    }

    private static void moveNecromancerSoldier(Mob minion, Vec3 desired, boolean fighting, boolean boosted) {
        Vec3 flatDelta = new Vec3(desired.x - minion.getX(), 0.0, desired.z - minion.getZ());
        double distance = flatDelta.length();
        // Within 0.22 blocks only horizontal motion is stopped; the vertical speed is kept.
        if (distance <= 0.22) {
            minion.setDeltaMovement(0.0, minion.getDeltaMovement().y, 0.0);
            return;
        }
        // Dominion raises the fighting speed from 0.245 to about 0.314 blocks per tick.
        double speed = fighting ? 0.245 : 0.185;
        if (boosted) speed *= 1.28;
        Vec3 planar = flatDelta.normalize();
        // The step is clamped to the remaining distance so the soldier never overshoots the goal.
        Vec3 motion = planar.scale(Math.min(speed, distance));
        // This constant downward push applies unless the soldier hops.
        double vertical = -0.08;
        // Hop up when the target point is noticeably higher
        if (minion.onGround() && desired.y - minion.getY() > 0.85) {
            vertical = 0.24;
        }
        minion.setDeltaMovement(motion.x, vertical, motion.z);
        minion.move(MoverType.SELF, new Vec3(motion.x, vertical, motion.z));
        if (motion.lengthSqr() > 0.0001) {
            // atan2(-x, z) gives Minecraft's yaw convention, where 0 faces +Z.
            minion.setYRot((float) Math.toDegrees(Math.atan2(-motion.x, motion.z)));
        }
    }

    /**
     * Runs once every 20 ticks per soldier, staggered by index times 3. A soldier counts as stuck
     * when it is more than 1.5 blocks from its goal (squared 2.25) but has moved under 0.2 blocks
     * (squared 0.04) since the last check. Each such check adds 20, so two failing checks in a row
     * reach 40 and teleport it.
     */
    private static void updateNecromancerSoldierStuckState(ServerPlayer player, Mob minion, Vec3 desired, long nowTick, int index) {
        if (nowTick % 20L != (index * 3L) % 20L) return;
        double lastX = minion.getPersistentData().getDoubleOr("welvenia_necro_soldier_last_x", minion.getX());
        double lastZ = minion.getPersistentData().getDoubleOr("welvenia_necro_soldier_last_z", minion.getZ());
        double moved = (minion.getX() - lastX) * (minion.getX() - lastX) + (minion.getZ() - lastZ) * (minion.getZ() - lastZ);
        double remaining = (desired.x - minion.getX()) * (desired.x - minion.getX()) + (desired.z - minion.getZ()) * (desired.z - minion.getZ());
        int stuckTicks = minion.getPersistentData().getIntOr("welvenia_necro_soldier_stuck_ticks", 0);
        // Still far from the goal but barely moved since the last check
        if (remaining > 2.25 && moved < 0.04) {
            stuckTicks += 20;
        } else {
            stuckTicks = 0;
        }
        minion.getPersistentData().putDouble("welvenia_necro_soldier_last_x", minion.getX());
        minion.getPersistentData().putDouble("welvenia_necro_soldier_last_z", minion.getZ());
        minion.getPersistentData().putInt("welvenia_necro_soldier_stuck_ticks", stuckTicks);
        if (stuckTicks >= 40) {
            teleportNecromancerSoldier(player, minion, desired);
        }
    }

    /**
     * Resets the stuck tracking so the next check measures from the new position.
     */
    private static void teleportNecromancerSoldier(ServerPlayer player, Mob minion, Vec3 desired) {
        minion.setPos(desired.x, desired.y, desired.z);
        minion.setDeltaMovement(Vec3.ZERO);
        minion.getPersistentData().putDouble("welvenia_necro_soldier_last_x", desired.x);
        minion.getPersistentData().putDouble("welvenia_necro_soldier_last_z", desired.z);
        minion.getPersistentData().putInt("welvenia_necro_soldier_stuck_ticks", 0);
        particlesAt(player, desired.add(0.0, Math.max(0.5, minion.getBbHeight() * 0.45), 0.0), ParticleTypes.SOUL, 6);
    }

    private static void spawnNecromancerScytheSweep(ServerPlayer player, Vec3 left, Vec3 forward, int index) {
        spawnDruidStaticVisual(player, Welvenia.NECRO_SCYTHE_VISUAL.get(), left, player.getYRot(), 18);
        spawnRing(player, left, 1.7, ParticleTypes.SOUL_FIRE_FLAME, 10);
    }

    /**
     * Four hands stand 90 degrees apart on a 0.78 radius around the point, raised 0.55, each
     * turned to its own angle.
     */
    private static void spawnNecromancerChainCage(ServerPlayer player, Vec3 forward, int lifeTicks) {
        int links = 4;
        for (int i = 0; i < links; i++) {
            double angle = Math.PI * 2.0 * i / links;
            Vec3 place = forward.add(Math.cos(angle) * 0.78, 0.55, Math.sin(angle) * 0.78);
            spawnDruidStaticVisual(player, Welvenia.NECRO_GHOST_HAND_VISUAL.get(), place, (float) Math.toDegrees(angle), lifeTicks);
        }
        spawnRing(player, forward, 1.0, ParticleTypes.END_ROD, 10);
    }

    /**
     * Hand distance cycles through 0.35, 0.57 and 0.79 of the radius. A radius of 3 gives 1.05,
     * 1.71 and 2.37. The ring is at least 1.2 wide.
     */
    private static void spawnNecromancerGhostHands(ServerPlayer player, Vec3 center, double radius, int lifeTicks) {
        int hands = 7;
        for (int i = 0; i < hands; i++) {
            double angle = Math.PI * 2.0 * i / hands;
            double distance = radius * (0.35 + (i % 3) * 0.22);
            Vec3 place = center.add(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
            spawnDruidStaticVisual(player, Welvenia.NECRO_GHOST_HAND_VISUAL.get(), place, (float) Math.toDegrees(angle), lifeTicks);
        }
        spawnRing(player, center, Math.max(1.2, radius * 0.85), ParticleTypes.PORTAL, 16);
    }

}
