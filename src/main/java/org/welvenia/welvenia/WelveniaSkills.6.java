package org.welvenia.welvenia;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaSkills {

    private static void mageManaRampage(ServerPlayer player, Skill skill) {
        // Recasting is refused while the previous rampage is still counting down. This check comes
        // before prepareSkill, so a refused cast never reaches it.
        if (player.getPersistentData().getIntOr(
                "welvenia_mage_mana_rampage_ticks", 0) > 0) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("마력 폭주가 이미 진행 중입니다.")
                    .withStyle(ChatFormatting.RED)), true);
            return;
        }

        if (!prepareSkill(player, skill)) {
            return;
        }

        WelveniaMageVfx.cast(player, skill);

        // Discards the previous orb entities before spawnMageManaOrbSet overwrites their stored
        // ids. Otherwise the old orbs would be left in the world with no tag pointing at them.
        clearMageManaOrbs3D(player);
        // 16 * 5 = 80 ticks, matching the aura scene duration below.
        player.getPersistentData().putInt(
                "welvenia_mage_mana_rampage_ticks", 16 * 5);

        Vec3 origin = player.position();
        WelveniaMageVfx.scene(player, WelveniaMageVfx.Kind.MANA_AURA,
                origin.add(0.0D, 0.04D, 0.0D),
                2.1F,
                16 * 5);
        spawnMageManaOrbSet(player, origin.add(0.0D, 1.2D, 0.0D));
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void mageMeteor(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        WelveniaMageVfx.cast(player, skill);

        LivingEntity target = getNearestTargetInFront(player, 24.0D, 0.68D);
        // With no target in front, the meteor aims 8 blocks ahead along the horizontal look
        // direction.
        Vec3 target2D = target != null
                ? target.position()
                : player.position().add(horizontalLook(player).scale(8.0D));
        Vec3 impact = WelveniaMageVfx.ground(player, target2D);

        WelveniaMageVfx.scene(player, WelveniaMageVfx.Kind.METEOR_MARK,
                impact.add(0.0D, 0.04D, 0.0D),
                7.0F,
                44);
        // Runs before the new meteor's id is written to welvenia_mage_meteor_entity, so the
        // previous meteor's state is cleared while its id is still stored.
        clearMageMeteor(player);

        ServerLevel level = player.level();
        WelveniaMeteorEntity meteor =
                new WelveniaMeteorEntity(Welvenia.METEOR_ENTITY.get(), level);

        // The meteor starts high above the impact point and falls from there.
        meteor.setPos(impact.x, impact.y + 16.0D, impact.z);
        meteor.setItem(new ItemStack(Welvenia.GREAT_METEOR_VISUAL.get()));

        meteor.setNeverPickUp();
        meteor.setUnlimitedLifetime();
        // Gravity is off and motion is zeroed, so vanilla physics alone does not move the meteor.
        meteor.setNoGravity(true);
        meteor.setDeltaMovement(Vec3.ZERO);
        meteor.setMageOwner(player);
        WelveniaMageVfx.orient(meteor, new Vec3(0.0D, -1.0D, 0.0D));

        level.addFreshEntity(meteor);

        // This is the runtime entity id, which is resolved through the level.
        player.getPersistentData().putInt(
                "welvenia_mage_meteor_entity", meteor.getId());
        player.getPersistentData().putInt(
                "welvenia_mage_meteor_ticks", 44);
        player.getPersistentData().putDouble(
                "welvenia_mage_meteor_target_y", impact.y);

        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void mageElementalRampage(ServerPlayer player, Skill skill) {
        // Same recast guard as the mana rampage, checked before prepareSkill.
        if (player.getPersistentData().getIntOr(
                "welvenia_mage_elemental_ticks", 0) > 0) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("원소 폭주가 이미 진행 중입니다.")
                    .withStyle(ChatFormatting.RED)), true);
            return;
        }

        if (!prepareSkill(player, skill)) {
            return;
        }

        WelveniaMageVfx.cast(player, skill);

        LivingEntity target = getNearestTargetInFront(player, 20.0D, 0.62D);
        Vec3 target2D = target != null
                ? target.position()
                : player.position().add(horizontalLook(player).scale(7.0D));
        Vec3 center = WelveniaMageVfx.ground(player, target2D);
        WelveniaMageVfx.scene(player, WelveniaMageVfx.Kind.ELEMENTAL_FIELD,
                center.add(0.0D, 0.04D, 0.0D),
                6.2F,
                64);

        player.getPersistentData().putInt("welvenia_mage_elemental_ticks", 64);
        player.getPersistentData().putDouble("welvenia_mage_elemental_x", center.x);
        player.getPersistentData().putDouble("welvenia_mage_elemental_y", center.y);
        player.getPersistentData().putDouble("welvenia_mage_elemental_z", center.z);

        // Always shown at rank 1, unlike the other skills, which take their rank from the player's
        // level.
        showSkill(player, skill, 1);
    }

    /**
     * Drives the 64-tick elemental timeline, counting down: ticks 64-49 pulse at 60 and 54, ticks
     * 48-33 drag targets and pulse at 44 and 36, ticks 32-17 pulse at 28 and 20, and tick 1 fires
     * the final impact. Only ticks 60 down to 1 actually hit, since 64 opens the first phase
     * without a wave.
     */
    private static void tickMageElementalRampage(ServerPlayer player) {
        int ticks = player.getPersistentData().getIntOr(
                "welvenia_mage_elemental_ticks", 0);
        if (ticks <= 0) {
            return;
        }

        // Death or a job change ends the field at once, with no final impact. The stored center
        // keys are removed with the counter.
        if (!player.isAlive() || Welvenia.getJob(player) != Welvenia.Job.MAGE) {
            clearMageElementalRampage(player);
            return;
        }

        Vec3 center = new Vec3(
                player.getPersistentData().getDoubleOr(
                        "welvenia_mage_elemental_x", player.getX()),
                player.getPersistentData().getDoubleOr(
                        "welvenia_mage_elemental_y", player.getY()),
                player.getPersistentData().getDoubleOr(
                        "welvenia_mage_elemental_z", player.getZ()));

        // Phase counts up from 0 on the first tick. For example, ticks 64 gives phase 0, radius
        // 3.0 and y 1.25, and ticks 54 gives phase 10, radius about 3.35.
        int phase = 64 - ticks;
        double radius = 3.0D + Math.sin(phase * 0.16D) * 0.35D;
        double angle = phase * 0.34D;
        double y = 1.25D + Math.sin(phase * 0.28D) * 0.35D;

        for (int i = 0; i < 4; i++) {
            double a = angle + Math.PI * i / 2.0D;
            Vec3 orb = center.add(
                    Math.cos(a) * radius,
                    y + (i % 2) * 0.25D,
                    Math.sin(a) * radius);

        }

        if (ticks > 48) {
            if (ticks % 4 == 0) {
            }

            if (ticks == 60 || ticks == 54) {
                elementalDamageWave(player, center, 5.5D, 4.0F);
            }
        } else if (ticks > 32) {
            if (ticks % 4 == 0) {
            }
            // Runs every tick of this phase. It keeps 72% of horizontal motion and caps upward
            // speed at 0.04, so targets cannot jump out of the field.
            for (LivingEntity entity : getMageTargets(player, center, 5.5D)) {
                Vec3 motion = entity.getDeltaMovement().scale(0.72D);
                entity.setDeltaMovement(
                        motion.x,
                        Math.min(motion.y, 0.04D),
                        motion.z);
            }
            if (ticks == 44 || ticks == 36) {
                elementalDamageWave(player, center, 5.8D, 3.5F);
            }
        } else if (ticks > 16) {
            if (ticks % 4 == 0) {
                for (LivingEntity entity : getMageTargets(player, center, 6.2D)) {
                }
            }
            if (ticks == 28 || ticks == 20) {
                elementalDamageWave(player, center, 6.2D, 4.5F);
            }
        } else {
            double transition = Math.max(0.7D, ticks * 0.34D);
            if (ticks % 2 == 0) {
            }
            // Returns before the decrement at the end so the counter is not written back after
            // clearMageElementalRampage has removed it. Otherwise a stray counter would restart
            // ticking with no center keys.
            if (ticks <= 1) {
                impactMageElementalRampage(player, center);
                clearMageElementalRampage(player);
                return;
            }
        }

        player.getPersistentData().putInt("welvenia_mage_elemental_ticks", ticks - 1);
    }

    private static void elementalDamageWave(ServerPlayer player, Vec3 center,
                                            double radius, float magicDamage) {
        for (LivingEntity entity : getMageTargets(player, center, radius)) {
            damageMagic(player, entity, magicDamage, false);
        }
    }

    private static void impactMageElementalRampage(ServerPlayer player, Vec3 center) {
        WelveniaMageVfx.impact(player, WelveniaMageVfx.Kind.ELEMENTAL_HIT, center, 7.0F);

        for (LivingEntity entity : getMageTargets(player, center, 7.5D)) {
            // Damage falls off by distance from the center inside 7.5 blocks. A target within 2
            // blocks takes 16, within 4.5 takes 13, and anything further takes 9.
            double distance = entity.position().distanceTo(center);
            float magicDamage = distance <= 2.0D
                    ? 16.0F
                    : distance <= 4.5D ? 13.0F : 9.0F;

            damageMagic(player, entity, magicDamage, false);

            Vec3 away = entity.position().subtract(center);
            // Skips knockback when the target is within 0.1 blocks of the center (0.01 squared),
            // where the direction away is too short to normalise. Such a target still takes the
            // damage above.
            if (away.lengthSqr() > 0.01D) {
                Vec3 push = away.normalize().scale(0.65D);
                entity.push(push.x, 0.32D, push.z);
            }
        }
    }

    private static void clearMageElementalRampage(ServerPlayer player) {
        player.getPersistentData().remove("welvenia_mage_elemental_ticks");
        player.getPersistentData().remove("welvenia_mage_elemental_x");
        player.getPersistentData().remove("welvenia_mage_elemental_y");
        player.getPersistentData().remove("welvenia_mage_elemental_z");
    }

    /**
     * Steps the bolt 1.65 blocks per tick along its stored direction. It ends on the first living
     * hit, on a wall, or when the counter runs out.
     */
    private static void tickMageMagicBolt3D(ServerPlayer player) {
        int ticks = player.getPersistentData().getIntOr(
                "welvenia_mage_magic_bolt_ticks", 0);

        if (ticks <= 0) {
            return;
        }

        Entity visual = getMageVisualEntity(player, "welvenia_mage_magic_bolt_entity");

        // A missing or wrong-typed visual ends the bolt. Unlike the fireball, the bolt's position
        // lives only in its visual entity.
        if (!(visual instanceof WelveniaSkillVisualEntity magicVisual)) {
            clearMageMagicBolt3D(player);
            return;
        }

        Vec3 direction = new Vec3(
                player.getPersistentData().getDoubleOr(
                        "welvenia_mage_magic_bolt_dx", 0.0D),
                player.getPersistentData().getDoubleOr(
                        "welvenia_mage_magic_bolt_dy", 0.0D),
                player.getPersistentData().getDoubleOr(
                        "welvenia_mage_magic_bolt_dz", 1.0D));

        // The stored direction defaults to (0, 0, 1). A near-zero direction falls back to the
        // player's current look.
        if (direction.lengthSqr() < 0.001D) {
            direction = player.getLookAngle().normalize();
        }

        Vec3 oldPosition = magicVisual.position();
        Vec3 nextPosition = oldPosition.add(direction.normalize().scale(1.65D));
        WelveniaMageVfx.orient(magicVisual, direction);
        // The step is cut short at a wall, so the hit test below covers only the part of the path
        // in front of the wall.
        Vec3 wall = WelveniaMageVfx.wall(player, oldPosition, nextPosition);
        if (wall != null) {
            nextPosition = wall;
        }

        magicVisual.setPos(nextPosition.x, nextPosition.y, nextPosition.z);
        LivingEntity hitEntity =
                getFirstLivingAlongPath(player, oldPosition, nextPosition, 0.62D);

        // Targets the player cannot see are ignored, even if the bolt's path crosses them.
        if (hitEntity != null && !player.hasLineOfSight(hitEntity)) {
            hitEntity = null;
        }

        // A hit wins over a wall when both happen in the same step.
        if (hitEntity != null) {
            WelveniaMageVfx.impact(player, WelveniaMageVfx.Kind.ARCANE_HIT, nextPosition, 1.25F);
            damageMagic(player, hitEntity, 5.5F, false);

            clearMageMagicBolt3D(player);
            return;
        }

        if (wall != null) {
            WelveniaMageVfx.impact(player, WelveniaMageVfx.Kind.ARCANE_HIT, nextPosition, 0.8F);
            clearMageMagicBolt3D(player);
            return;
        }

        // On expiry the bolt is removed without any impact effect.
        if (ticks <= 1) {
            clearMageMagicBolt3D(player);
            return;
        }

        player.getPersistentData().putInt("welvenia_mage_magic_bolt_ticks", ticks - 1);
    }

    private static void clearMageMagicBolt3D(ServerPlayer player) {
        discardMageVisualEntity(player, "welvenia_mage_magic_bolt_entity");
        player.getPersistentData().remove("welvenia_mage_magic_bolt_entity");
        player.getPersistentData().remove("welvenia_mage_magic_bolt_ticks");
        player.getPersistentData().remove("welvenia_mage_magic_bolt_dx");
        player.getPersistentData().remove("welvenia_mage_magic_bolt_dy");
        player.getPersistentData().remove("welvenia_mage_magic_bolt_dz");
    }

    /**
     * Same flight loop as the magic bolt, with a 1.45-block step and a 0.58 hit radius.
     */
    private static void tickMageIceArrow3D(ServerPlayer player) {
        int ticks = player.getPersistentData().getIntOr(
                "welvenia_mage_ice_arrow_ticks", 0);

        if (ticks <= 0) {
            return;
        }

        Entity visual = getMageVisualEntity(player, "welvenia_mage_ice_arrow_entity");

        if (!(visual instanceof WelveniaSkillVisualEntity iceVisual)) {
            clearMageIceArrow3D(player);
            return;
        }

        Vec3 direction = new Vec3(
                player.getPersistentData().getDoubleOr(
                        "welvenia_mage_ice_arrow_dx", 0.0D),
                player.getPersistentData().getDoubleOr(
                        "welvenia_mage_ice_arrow_dy", 0.0D),
                player.getPersistentData().getDoubleOr(
                        "welvenia_mage_ice_arrow_dz", 1.0D));

        if (direction.lengthSqr() < 0.001D) {
            direction = player.getLookAngle().normalize();
        }

        Vec3 oldPosition = iceVisual.position();
        Vec3 nextPosition = oldPosition.add(direction.normalize().scale(1.45D));
        WelveniaMageVfx.orient(iceVisual, direction);
        Vec3 wall = WelveniaMageVfx.wall(player, oldPosition, nextPosition);
        if (wall != null) {
            nextPosition = wall;
        }

        iceVisual.setPos(nextPosition.x, nextPosition.y, nextPosition.z);
        LivingEntity hitEntity =
                getFirstLivingAlongPath(player, oldPosition, nextPosition, 0.58D);

        if (hitEntity != null && !player.hasLineOfSight(hitEntity)) {
            hitEntity = null;
        }

        if (hitEntity != null) {
            WelveniaMageVfx.impact(player, WelveniaMageVfx.Kind.FROST_HIT, nextPosition, 1.25F);
            // Uses element argument 2, the same value the freezing field passes.
            damageElement(player, hitEntity, 6.5F, false, 2);
            // Keeps only 30% of the target's horizontal motion and caps upward speed at 0.03.
            Vec3 motion = hitEntity.getDeltaMovement();
            hitEntity.setDeltaMovement(
                    motion.x * 0.30D,
                    Math.min(motion.y, 0.03D),
                    motion.z * 0.30D);
            clearMageIceArrow3D(player);
            return;
        }

        if (wall != null) {
            WelveniaMageVfx.impact(player, WelveniaMageVfx.Kind.FROST_HIT, nextPosition, 0.8F);
            clearMageIceArrow3D(player);
            return;
        }

        if (ticks <= 1) {
            clearMageIceArrow3D(player);
            return;
        }

        player.getPersistentData().putInt("welvenia_mage_ice_arrow_ticks", ticks - 1);
    }

    private static void clearMageIceArrow3D(ServerPlayer player) {
        discardMageVisualEntity(player, "welvenia_mage_ice_arrow_entity");
        player.getPersistentData().remove("welvenia_mage_ice_arrow_entity");
        player.getPersistentData().remove("welvenia_mage_ice_arrow_ticks");
        player.getPersistentData().remove("welvenia_mage_ice_arrow_dx");
        player.getPersistentData().remove("welvenia_mage_ice_arrow_dy");
        player.getPersistentData().remove("welvenia_mage_ice_arrow_dz");
    }

    private static WelveniaSkillVisualEntity spawnMageSkillVisual(ServerPlayer player, Item item, Vec3 pos) {
        ServerLevel level = player.level();
        WelveniaSkillVisualEntity visual = new WelveniaSkillVisualEntity(Welvenia.SKILL_VISUAL_ENTITY.get(), level);
        visual.setPos(pos.x, pos.y, pos.z);
        visual.setItem(new ItemStack(item));
        visual.setNeverPickUp();
        visual.setUnlimitedLifetime();
        visual.setNoGravity(true);
        visual.setDeltaMovement(Vec3.ZERO);
        visual.setMageOwner(player);
        WelveniaMageVfx.orient(visual, player.getLookAngle());
        level.addFreshEntity(visual);
        return visual;
    }

    /**
     * The default of -1 stands for no stored id. This returns null when no entity with that id
     * exists in the player's level.
     */
    private static Entity getMageVisualEntity(ServerPlayer player, String tag) {
        int id = player.getPersistentData().getIntOr(tag, -1);
        if (id < 0) {
            return null;
        }
        return player.level().getEntity(id);
    }

    private static void discardMageVisualEntity(ServerPlayer player, String tag) {
        Entity entity = getMageVisualEntity(player, tag);
        if (entity != null) {
            entity.discard();
        }
    }

    /**
     * Places four orbs 90 degrees apart, 2.6 blocks from the center. Orb 0 sits at +2.6 x and orb
     * 1 at +2.6 z. The tag order matches clearMageManaOrbs3D.
     */
    private static void spawnMageManaOrbSet(ServerPlayer player, Vec3 center) {
        String[] tags = new String[]{
                "welvenia_mage_mana_orb_1",
                "welvenia_mage_mana_orb_2",
                "welvenia_mage_mana_orb_3",
                "welvenia_mage_mana_orb_4"
        };

        for (int i = 0; i < 4; i++) {
            double angle = Math.PI * 0.5D * i;
            Vec3 pos = center.add(Math.cos(angle) * 2.6D, 0.0D, Math.sin(angle) * 2.6D);
            WelveniaSkillVisualEntity orb = spawnMageSkillVisual(player, Welvenia.MANA_ORB_VISUAL.get(), pos);
            if (orb != null) {
                player.getPersistentData().putInt(tags[i], orb.getId());
            }
        }
    }

    private static void clearMageManaOrbs3D(ServerPlayer player) {
        String[] tags = new String[]{
                "welvenia_mage_mana_orb_1",
                "welvenia_mage_mana_orb_2",
                "welvenia_mage_mana_orb_3",
                "welvenia_mage_mana_orb_4"
        };
        for (String tag : tags) {
            discardMageVisualEntity(player, tag);
            player.getPersistentData().remove(tag);
        }
    }

    /**
     * The fireball's position is kept in persistent data rather than read from its visual. Flight
     * and impact therefore continue even if the visual entity is gone, moving 1.25 blocks per
     * tick.
     */
    private static void tickMageFireball(ServerPlayer player) {
        int ticks = player.getPersistentData().getIntOr("welvenia_mage_fireball_ticks", 0);
        if (ticks <= 0) {
            return;
        }

        if (!player.isAlive() || Welvenia.getJob(player) != Welvenia.Job.MAGE) {
            clearMageFireball(player);
            return;
        }

        // With no stored position, flight starts 1 block above the player's feet.
        Vec3 old = new Vec3(
                player.getPersistentData().getDoubleOr("welvenia_mage_fireball_x", player.getX()),
                player.getPersistentData().getDoubleOr("welvenia_mage_fireball_y", player.getY() + 1.0D),
                player.getPersistentData().getDoubleOr("welvenia_mage_fireball_z", player.getZ()));
        Vec3 advance = new Vec3(
                player.getPersistentData().getDoubleOr("welvenia_mage_fireball_dx", 0.0D),
                player.getPersistentData().getDoubleOr("welvenia_mage_fireball_dy", 0.0D),
                player.getPersistentData().getDoubleOr("welvenia_mage_fireball_dz", 1.0D));
        if (advance.lengthSqr() < 0.001D) {
            advance = player.getLookAngle().normalize();
        }
        Vec3 next = old.add(advance.normalize().scale(1.25D));
        Vec3 wall = WelveniaMageVfx.wall(player, old, next);
        if (wall != null) {
            next = wall;
        }

        Entity visual = getMageVisualEntity(player, "welvenia_mage_fireball_entity");
        if (visual instanceof WelveniaSkillVisualEntity sphere) {
            WelveniaMageVfx.orient(sphere, advance);
            sphere.setPos(next.x, next.y, next.z);
        }

        if (ticks % 3 == 0) {
        }

        // Unlike the bolt and the ice arrow, there is no line-of-sight filter here.
        LivingEntity hit = getFirstLivingAlongPath(player, old, next, 0.95D);
        // Every end condition explodes, including simple expiry. A hit, a wall and the last tick
        // all call impactMageFireball at the final position.
        if (hit != null || wall != null || ticks <= 1) {
            impactMageFireball(player, next);
            clearMageFireball(player);
            return;
        }

        player.getPersistentData().putDouble("welvenia_mage_fireball_x", next.x);
        player.getPersistentData().putDouble("welvenia_mage_fireball_y", next.y);
        player.getPersistentData().putDouble("welvenia_mage_fireball_z", next.z);
        player.getPersistentData().putInt("welvenia_mage_fireball_ticks", ticks - 1);
    }

    private static void impactMageFireball(ServerPlayer player, Vec3 center) {
        WelveniaMageVfx.impact(player, WelveniaMageVfx.Kind.FIRE_HIT, center, 3.0F);
        for (LivingEntity entity : getMageTargets(player, center, 3.2D)) {
            double dist = entity.position().distanceTo(center);
            // A target within 1.2 of the center takes 9, and the rest of the 3.2-block radius
            // takes 6.5.
            float damage = dist <= 1.2D ? 9.0F : 6.5F;
            damageElement(player, entity, damage, false, 1);
        }
    }

    private static void clearMageFireball(ServerPlayer player) {
        discardMageVisualEntity(player, "welvenia_mage_fireball_entity");
        player.getPersistentData().remove("welvenia_mage_fireball_entity");
        player.getPersistentData().remove("welvenia_mage_fireball_ticks");
        player.getPersistentData().remove("welvenia_mage_fireball_x");
        player.getPersistentData().remove("welvenia_mage_fireball_y");
        player.getPersistentData().remove("welvenia_mage_fireball_z");
        player.getPersistentData().remove("welvenia_mage_fireball_dx");
        player.getPersistentData().remove("welvenia_mage_fireball_dy");
        player.getPersistentData().remove("welvenia_mage_fireball_dz");
    }

    /**
     * Age is taken as 60 minus the remaining ticks. Every tick, targets within 4.8 blocks keep 58%
     * of their horizontal motion, and upward speed is capped at 0.03.
     */
    private static void tickMageFreezingField(ServerPlayer player) {
        int ticks = player.getPersistentData().getIntOr("welvenia_mage_freezing_ticks", 0);
        if (ticks <= 0) {
            return;
        }

        if (!player.isAlive() || Welvenia.getJob(player) != Welvenia.Job.MAGE) {
            clearMageFreezingField(player);
            return;
        }

        Vec3 center = new Vec3(
                player.getPersistentData().getDoubleOr("welvenia_mage_freezing_x", player.getX()),
                player.getPersistentData().getDoubleOr("welvenia_mage_freezing_y", player.getY()),
                player.getPersistentData().getDoubleOr("welvenia_mage_freezing_z", player.getZ()));
        int age = 60 - ticks;

        if (ticks % 4 == 0) {
            double radius = 4.35D + Math.sin(age * 0.22D) * 0.35D;
        }

        for (LivingEntity entity : getMageTargets(player, center, 4.8D)) {
            Vec3 motion = entity.getDeltaMovement();
            entity.setDeltaMovement(motion.x * 0.58D, Math.min(motion.y, 0.03D), motion.z * 0.58D);
        }

        // Three pulses of 2.5 damage at ticks 48, 32 and 16.
        if (ticks == 48 || ticks == 32 || ticks == 16) {
            for (LivingEntity entity : getMageTargets(player, center, 4.8D)) {
                damageElement(player, entity, 2.5F, false, 2);
            }
        }

        if (ticks <= 1) {
            // The final burst uses a slightly wider 5.2 radius than the slowing area and does 5.0
            // damage before the field is cleared.
            for (LivingEntity entity : getMageTargets(player, center, 5.2D)) {
                damageElement(player, entity, 5.0F, false, 2);
            }
            clearMageFreezingField(player);
            return;
        }

        player.getPersistentData().putInt("welvenia_mage_freezing_ticks", ticks - 1);
    }
}
