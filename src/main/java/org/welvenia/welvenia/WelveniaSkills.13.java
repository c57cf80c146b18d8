package org.welvenia.welvenia;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaSkills {

    private static void undertakerCoffinChain(ServerPlayer player, Skill skill) {
        // Aiming is checked before prepareSkill, so a cast with no target returns before
        // prepareSkill runs.
        LivingEntity target = getNearestNecromancerEnemyInFront(player, 9.0D, 0.58D);
        if (target == null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("관에 가둘 대상을 조준해야 합니다.").withStyle(net.minecraft.ChatFormatting.GRAY)), true);
            return;
        }

        if (!prepareSkill(player, skill)) {
            return;
        }

        damageMagic(player, target, 4.4F, true);
        // Slowness amplifier 4 is level V, and 65 ticks is about 3.25 seconds.
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 65, 4, false, false, true));
        Vec3 targetPos = target.position();
        spawnDruidStaticVisual(player, Welvenia.NECRO_COFFIN_VISUAL.get(), targetPos, target.getYRot(), 66);
        spawnNecromancerChainCage(player, targetPos, 66);
        WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0D, 1.0D, 0.0D), targetPos.add(0.0D, 1.0D, 0.0D), 1.1F, 22, 0);
    }

    private static void undertakerFuneralBell(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        spawnDruidStaticVisual(player, Welvenia.NECRO_BELL_VISUAL.get(), player.position().add(0.0D, 2.0D, 0.0D), player.getYRot(), 42);
        // The ring, the damage radius and the point effect all share the 5.8 radius.
        spawnRing(player, player.position(), 5.8D, ParticleTypes.PORTAL, 24);
        for (LivingEntity enemy : getEnemiesAroundPoint(player, player.position(), 5.8D)) {
            damageMagic(player, enemy, 3.6F, false);
            enemy.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 2, false, false, true));
            spawnDruidStaticVisual(player, Welvenia.NECRO_SOUL_ORB_VISUAL.get(), enemy.position().add(0.0D, 1.35D, 0.0D), enemy.getYRot(), 26);
        }
        WelveniaLegacyVfx.point(player, skill, 1, player.position().add(0.0D, 0.08D, 0.0D), 5.8F, 22, 0);
    }

    private static void wraithForm(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        Vec3 start = player.position();
        Vec3 forward = horizontalLook(player);
        Vec3 vec = start.add(forward.scale(4.5D));
        // Trail orbs sit at 0.9, 1.8, 2.7 and 3.6 along the dash. Their lifetimes grow from 20 to
        // 26 ticks, so the farther orbs linger longer.
        for (int i = 1; i <= 4; ++i) {
            Vec3 trail = start.add(forward.scale(i * 0.9D)).add(0.0D, 0.9D, 0.0D);
            spawnDruidStaticVisual(player, Welvenia.NECRO_SOUL_ORB_VISUAL.get(), trail, player.getYRot(), 18 + i * 2);
        }
        // Damage lands before the teleport. The sphere at 2.2 with radius 2.7 spans the path from
        // just behind the start to past the 4.5 end point.
        for (LivingEntity enemy : getEnemiesAroundPoint(player, start.add(forward.scale(2.2D)), 2.7D)) {
            damageMagic(player, enemy, 2.6F, true);
        }
        teleportPlayer(player, vec);
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 80, 0, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, 80, 1, false, false, false));
        spawnRing(player, player.position(), 1.4D, ParticleTypes.PORTAL, 16);
        WelveniaLegacyVfx.emit(player, skill, 1, start.add(0.0D, 0.8D, 0.0D), player.position().add(0.0D, 0.8D, 0.0D), 1.2F, 16, 0);
    }

    private static void wraithSoulBolt(ServerPlayer player, Skill skill) {
        LivingEntity target = getNearestNecromancerEnemyInFront(player, 13.0D, 0.68D);
        if (target == null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("혼령탄을 보낼 적을 조준해야 합니다.").withStyle(net.minecraft.ChatFormatting.GRAY)), true);
            return;
        }

        if (!prepareSkill(player, skill)) {
            return;
        }

        Vec3 start = player.getEyePosition().add(0.0D, -0.2D, 0.0D);
        // The bolt ends at 55% of the target's height. Its start is 0.2 below the caster's eyes.
        Vec3 end = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
        spawnNecromancerSoulPath(player, start, end, 7, 20);
        damageMagic(player, target, 5.0F, true);
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 35, 0, false, false, true));
        WelveniaLegacyVfx.emit(player, skill, 1, start, end, 0.65F, 14, 0);
    }

    private static void wraithGhostHands(ServerPlayer player, Skill skill) {
        // The ground target is taken before prepareSkill and is used without a null check.
        Vec3 center = getNecromancerGroundTarget(player, 6.5D);
        if (!prepareSkill(player, skill)) {
            return;
        }
        // The visual radius is 4.0 while damage reaches 4.1, so enemies at the visible edge are
        // still hit.
        spawnNecromancerGhostHands(player, center, 4.0D, 75);
        for (LivingEntity enemy : getEnemiesAroundPoint(player, center, 4.1D)) {
            damageMagic(player, enemy, 4.2F, true);
            enemy.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 4, false, false, true));
        }
        WelveniaLegacyVfx.point(player, skill, 1, center.add(0.0D, 0.08D, 0.0D), 4.0F, 24, 0);
    }

    private static void wraithSoulReap(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        Vec3 forward = horizontalLook(player);
        Vec3 center = player.position().add(forward.scale(2.7D));
        spawnNecromancerScytheSweep(player, center, forward, 5);
        // This counts targets hit, not targets killed. Only Enemy targets count, and at most 6 are
        // damaged.
        int kills = 0;
        // The cone is narrow, with a 0.18 threshold, but long at 6.8.
        for (LivingEntity target : getTargetsInFront(player, 6.8D, 0.18D)) {
            if (!(target instanceof Enemy)) {
                continue;
            }
            damageMagic(player, target, 5.8F, true);
            spawnDruidStaticVisual(player, Welvenia.NECRO_SOUL_ORB_VISUAL.get(), target.position().add(0.0D, 1.35D, 0.0D), target.getYRot(), 22);
            ++kills;
            if (kills >= 6) {
                break;
            }
        }

        if (kills > 0) {
            // The heal is 0.9 per target hit, capped at 5. For example, 6 hits give 5.4, which is
            // capped to 5.
            player.heal(Math.min(5.0F, kills * 0.9F));
            // One hit shows 3 hearts, and six hits reach the cap of 8.
            particlesAt(player, player.position().add(0.0D, 1.0D, 0.0D), ParticleTypes.HEART, Math.min(8, kills + 2));
        }
        WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0D, 1.0D, 0.0D), center.add(0.0D, 1.0D, 0.0D), 2.0F, 16, 0);
    }

    private static void necromancerRaiseBones(ServerPlayer player, Skill skill) {
        if (!hasRecentNecromancerCorpse(player)) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("귀속할 최근 시체가 없습니다.").withStyle(net.minecraft.ChatFormatting.GRAY)), true);
            return;
        }

        String corpseModelId = player.getPersistentData().getStringOr("welvenia_necro_corpse_type", "");
        // A recent corpse with a blank type cannot become a soldier.
        if (corpseModelId.isBlank()) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("이 대상은 사령 병사로 귀속할 수 없습니다.").withStyle(net.minecraft.ChatFormatting.GRAY)), true);
            return;
        }
        Vec3 corpse = getRecentNecromancerCorpse(player);
        // The corpse must lie within 18 blocks of the player.
        if (corpse.distanceTo(player.position()) > 18.0D) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("시체의 흔적이 너무 멀리 있습니다.").withStyle(net.minecraft.ChatFormatting.GRAY)), true);
            return;
        }
        // Storage holds at most 12 soldiers.
        if (getNecromancerStoredSoldierCount(player) >= 12) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("사령 군단 저장소가 가득 찼습니다.  [12/12]").withStyle(net.minecraft.ChatFormatting.RED)), true);
            return;
        }
        if (getNecromancerEssence(player) < 1) {
            consumeNecromancerEssence(player, 1);
            return;
        }

        if (!prepareSkill(player, skill)) {
            return;
        }
        consumeNecromancerEssence(player, 1);
        // The soldier name must be read before clearRecentNecromancerCorpseIdentity below. It
        // falls back to the model id when no name was stored.
        String soldierName = player.getPersistentData().getStringOr("welvenia_necro_corpse_name", corpseModelId);
        if (!storeRecentNecromancerSoldier(player)) {
            return;
        }
        discardDruidVisual(player, "welvenia_necro_corpse_visual");
        // A zero deadline is what tickNecromancerSystems treats as no corpse trace.
        player.getPersistentData().putLong("welvenia_necro_corpse_until", 0L);
        clearRecentNecromancerCorpseIdentity(player);
        spawnNecromancerGhostHands(player, corpse, 2.4D, 36);
        spawnNecromancerSoulPath(player, corpse.add(0.0D, 0.8D, 0.0D), player.position().add(0.0D, 1.1D, 0.0D), 6, 24);
        // The count is read after storing, so it includes the new soldier.
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("[사령 귀속] " + soldierName + "  [" + getNecromancerStoredSoldierCount(player) + "/12]").withStyle(net.minecraft.ChatFormatting.DARK_PURPLE, net.minecraft.ChatFormatting.BOLD)), true);
        WelveniaLegacyVfx.emit(player, skill, 1, corpse.add(0.0D, 0.8D, 0.0D), player.position().add(0.0D, 1.1D, 0.0D), 1.6F, 24, 0);
    }

    private static void necromancerCorpseExplosion(ServerPlayer player, Skill skill) {
        if (getNecromancerEssence(player) < 1) {
            consumeNecromancerEssence(player, 1);
            return;
        }
        if (!hasRecentNecromancerCorpse(player)) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("최근에 남은 시체의 흔적이 없습니다.").withStyle(net.minecraft.ChatFormatting.GRAY)), true);
            return;
        }
        Vec3 corpse = getRecentNecromancerCorpse(player);
        if (corpse.distanceTo(player.position()) > 18.0D) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("시체의 흔적이 너무 멀리 있습니다.").withStyle(net.minecraft.ChatFormatting.GRAY)), true);
            return;
        }

        if (!prepareSkill(player, skill)) {
            return;
        }
        consumeNecromancerEssence(player, 1);
        discardDruidVisual(player, "welvenia_necro_corpse_visual");
        player.getPersistentData().putLong("welvenia_necro_corpse_until", 0L);
        clearRecentNecromancerCorpseIdentity(player);
        spawnDruidStaticVisual(player, Welvenia.NECRO_BONE_PILE_VISUAL.get(), corpse, player.getYRot(), 22);
        spawnNecromancerGhostHands(player, corpse, 3.8D, 26);
        for (int i = 0; i < 6; ++i) {
            // Six orbs sit 60 degrees apart at radius 1.3. Heights alternate between 0.8 and 1.25,
            // and each orb flies outward to about radius 3.1.
            double angle = Math.PI * 2.0D * i / 6.0D;
            Vec3 orbit = corpse.add(Math.cos(angle) * 1.3D, 0.8D + (i % 2) * 0.45D, Math.sin(angle) * 1.3D);
            spawnDruidStaticVisual(player, Welvenia.NECRO_SOUL_ORB_VISUAL.get(), corpse.add(0.0D, 0.4D, 0.0D), (float) Math.toDegrees(angle), 22)
                    .setSoulFlight(corpse.add(0.0D, 0.4D, 0.0D), orbit.add(Math.cos(angle) * 1.8D, 0.35D, Math.sin(angle) * 1.8D), 18, 0);
        }
        spawnRing(player, corpse, 4.4D, ParticleTypes.PORTAL, 32);
        for (LivingEntity enemy : getEnemiesAroundPoint(player, corpse, 4.5D)) {
            damageMagic(player, enemy, 9.0F, true);
            Vec3 push = enemy.position().subtract(corpse);
            // Enemies within 0.1 of the corpse, or straight above it, get no push. This keeps
            // normalize away from a near-zero vector.
            if (push.lengthSqr() > 0.01D) {
                Vec3 horizontal = new Vec3(push.x, 0.0D, push.z);
                if (horizontal.lengthSqr() > 0.01D) {
                    horizontal = horizontal.normalize().scale(0.65D);
                    // The push is 0.65 horizontally plus a fixed 0.22 upward, added to the current
                    // motion.
                    enemy.setDeltaMovement(enemy.getDeltaMovement().add(horizontal.x, 0.22D, horizontal.z));
                }
            }
        }
        WelveniaLegacyVfx.point(player, skill, 1, corpse.add(0.0D, 0.10D, 0.0D), 4.5F, 22, 0);
    }

    private static void necromancerLifeDrain(ServerPlayer player, Skill skill) {
        LivingEntity target = getNearestNecromancerEnemyInFront(player, 12.0D, 0.65D);
        if (target == null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("생명력을 흡수할 적을 조준해야 합니다.").withStyle(net.minecraft.ChatFormatting.GRAY)), true);
            return;
        }
        if (!prepareSkill(player, skill)) {
            return;
        }
        // The target is kept by entity id and a 60-tick counter. tickNecromancerLifeDrain consumes
        // both later.
        player.getPersistentData().putInt("welvenia_necro_life_drain_target", target.getId());
        player.getPersistentData().putInt("welvenia_necro_life_drain_ticks", 60);
        spawnNecromancerSoulPath(player, target.position().add(0.0D, 1.1D, 0.0D), player.position().add(0.0D, 1.1D, 0.0D), 5, 18);
        WelveniaLegacyVfx.emit(player, skill, 0, target.position().add(0.0D, 1.1D, 0.0D), player.position().add(0.0D, 1.0D, 0.0D), 0.5F, 6, 0);
    }

    private static void necromancerArmyOfDead(ServerPlayer player, Skill skill) {
        // With minions out, this acts as a recall. It returns before the essence check and before
        // prepareSkill runs.
        if (getNecromancerMinionCount(player) > 0) {
            WelveniaLegacyVfx.point(player, skill, 3, player.position().add(0.0D, 0.08D, 0.0D), 3.5F, 18, 31);
            discardAllNecromancerMinions(player);
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("사령 군단을 그림자 속으로 회수했습니다.").withStyle(net.minecraft.ChatFormatting.GRAY)), true);
            return;
        }
        if (getNecromancerStoredSoldierCount(player) <= 0) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("저장된 사령 병사가 없습니다. 적을 처치한 뒤 '사령 귀속'을 사용하세요.").withStyle(net.minecraft.ChatFormatting.GRAY)), true);
            return;
        }
        if (getNecromancerEssence(player) < 3) {
            consumeNecromancerEssence(player, 3);
            return;
        }
        if (!prepareSkill(player, skill)) {
            return;
        }
        // Essence is spent before summoning, even when no soldier ends up spawning.
        consumeNecromancerEssence(player, 3);
        // At most 5 stored soldiers are summoned per cast.
        int spawned = summonNecromancerStoredSoldiers(player, 5);
        spawnDruidStaticVisual(player, Welvenia.NECRO_RITUAL_VISUAL.get(), player.position(), player.getYRot(), 55);
        spawnRing(player, player.position(), 4.0D, ParticleTypes.END_ROD, 24);
        if (spawned > 0) {
            WelveniaLegacyVfx.point(player, skill, 1, player.position().add(0.0D, 0.08D, 0.0D), 4.0F, 24, spawned);
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("망자의 군세가 응답합니다.  [" + spawned + "체]").withStyle(net.minecraft.ChatFormatting.DARK_PURPLE, net.minecraft.ChatFormatting.BOLD)), true);
        } else {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("소환 가능한 사령 병사가 없습니다.").withStyle(net.minecraft.ChatFormatting.GRAY)), true);
        }
    }

    private static void necromancerDeathDominion(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }
        // Stored soldiers are summoned only when none are already out.
        if (getNecromancerMinionCount(player) <= 0 && getNecromancerStoredSoldierCount(player) > 0) {
            summonNecromancerStoredSoldiers(player, 5);
        }
        player.getPersistentData().putInt("welvenia_necro_dominion_ticks", 240);
        // The previous ritual visual is discarded first, so the key only ever tracks one dominion
        // visual.
        discardDruidVisual(player, "welvenia_necro_ritual_entity");
        // The visual lasts 280 ticks, which outlasts the 240-tick dominion timer and regeneration.
        WelveniaStaticVisualEntity dominion = spawnDruidStaticVisual(player, Welvenia.NECRO_RITUAL_VISUAL.get(), player.position(), player.getYRot(), 280);
        player.getPersistentData().putInt("welvenia_necro_ritual_entity", dominion.getId());
        spawnNecromancerGhostHands(player, player.position(), 5.4D, 70);
        spawnRing(player, player.position(), 6.5D, ParticleTypes.PORTAL, 38);
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 240, 0, false, false, false));
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("죽음의 지배가 펼쳐집니다.").withStyle(net.minecraft.ChatFormatting.DARK_PURPLE, net.minecraft.ChatFormatting.BOLD)), true);
        WelveniaLegacyVfx.point(player, skill, 0, player.position().add(0.0D, 0.08D, 0.0D), 6.5F, 12, 0);
    }

    private static void tickNecromancerSystems(ServerPlayer player) {
        Welvenia.Job job = Welvenia.getJob(player);
        // A dead player loses all minions, and the other timers are left untouched.
        if (!player.isAlive()) {
            discardAllNecromancerMinions(player);
            return;
        }
        // Leaving the necromancer line clears every timer, minion, visual and corpse identity, so
        // nothing carries over to another job.
        if (!isNecromancerLineJob(job)) {
            player.getPersistentData().putInt("welvenia_necro_life_drain_ticks", 0);
            player.getPersistentData().putInt("welvenia_necro_dominion_ticks", 0);
            discardAllNecromancerMinions(player);
            discardDruidVisual(player, "welvenia_necro_ritual_entity");
            discardDruidVisual(player, "welvenia_necro_corpse_visual");
            clearRecentNecromancerCorpseIdentity(player);
            return;
        }
        if (job != Welvenia.Job.NECROMANCER) {
            // Necromancer-line jobs other than NECROMANCER lose their minions every tick, but keep
            // their drain, dominion and corpse state.
            discardAllNecromancerMinions(player);
        }
        long now = player.level().getGameTime();
        long corpseUntil = player.getPersistentData().getLongOr("welvenia_necro_corpse_until", 0L);
        // The recent corpse trace expires once its deadline has passed
        if (corpseUntil > 0L && now >= corpseUntil) {
            player.getPersistentData().putLong("welvenia_necro_corpse_until", 0L);
            clearRecentNecromancerCorpseIdentity(player);
            discardDruidVisual(player, "welvenia_necro_corpse_visual");
        }

        // Corpse expiry runs before these ticks, so they never see a trace past its deadline.
        tickNecromancerLifeDrain(player);
        tickNecromancerMinions(player);
        tickNecromancerDominion(player);
    }
}
