package org.welvenia.welvenia;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Static handlers registered on the game event bus for the "welvenia" mod; per-player skill state
 * lives in the player's persistent data under "welvenia_*" keys.
 */
@EventBusSubscriber(modid = "welvenia")
public final class WelveniaSkills {

    @SubscribeEvent
    public static void onHealerProtectionIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            float amount = event.getAmount();
            // Zero or negative hits leave early, so they can never use up the resurrection seal or
            // trigger the saving hand.
            if (amount <= 0.0F) { return; }
            long gameTime = player.level().getGameTime();
            // Buff expiries are stored as absolute game time, and a missing key reads as 0, which
            // is never active. A missing rank counts as rank 1.
            if (gameTime < player.getPersistentData().getLongOr("welvenia_healer_shield_until", 0L)) {
                int shieldRank = player.getPersistentData().getIntOr("welvenia_healer_shield_rank", 1);
                amount *= shieldRank >= 2 ? 0.80F : 0.85F;
            }
            if (gameTime < player.getPersistentData().getLongOr("welvenia_healer_blessing_until", 0L)) {
                int blessingRank = player.getPersistentData().getIntOr("welvenia_healer_blessing_rank", 1);
                amount *= blessingRank >= 2 ? 0.85F : 0.90F;
            }
            if (gameTime < player.getPersistentData().getLongOr("welvenia_healer_sanctuary_protect_until", 0L)) {
                amount *= 0.85F;
            }
            // The lethal test uses the amount after all reductions and counts absorption too, so a
            // reduced hit that is no longer lethal leaves the seal unused.
            float totalHealth = player.getHealth() + player.getAbsorptionAmount();
            // A pending resurrection seal consumes a lethal hit entirely.
            if (gameTime < player.getPersistentData().getLongOr("welvenia_healer_resurrection_until", 0L) && amount >= totalHealth) {
                event.setAmount(0.0F);
                // No invulnerability window is granted after the cancelled hit.
                event.setInvulnerabilityTicks(0);
                // Setting the expiry back to 0 makes the seal single-use.
                player.getPersistentData().putLong("welvenia_healer_resurrection_until", 0L);
                // Health is raised, never lowered, to at least min(max health, 10). At 3 of 20 it
                // becomes 10; with a max of 6 it becomes 6.
                player.setHealth(Math.max(player.getHealth(), Math.min(player.getMaxHealth(), 10.0F)));
                player.setAbsorptionAmount(Math.max(player.getAbsorptionAmount(), 8.0F));
                spawnHealerPillar(player, player.position(), 4.0, ParticleTypes.END_ROD);
                spawnHealerRingAt(player, player.position(), 2.0, 0.2, 28, ParticleTypes.END_ROD);
                particlesAt(player, player.position().add(0.0, 1.0, 0.0), ParticleTypes.HEART, 18);
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("부활의 인장이 당신을 되살렸습니다!").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)), true);
                return;
            }
            event.setAmount(amount);
            // This is the same health plus absorption test as above, now against the amount just
            // set. Any hit that isn't lethal ends here.
            if (amount < player.getHealth() + player.getAbsorptionAmount()) { return; }
            // A nearby healer's saving hand leaves the player alive at one health point.
            ServerPlayer healer = findSavingHandHealer(player, 8.0);
            if (healer == null) { return; }
            // The hit is cut to health − 1, with a floor of 0 when health is already below 1. At 7
            // health the hit becomes 6.
            event.setAmount(Math.max(0.0F, player.getHealth() - 1.0F));
            event.setInvulnerabilityTicks(0);
            player.setAbsorptionAmount(Math.max(player.getAbsorptionAmount(), 6.0F));
            // The cooldown goes on the healer, not the saved player: 20 × 60 = 1200 ticks past
            // now.
            healer.getPersistentData().putLong("welvenia_healer_saving_hand_cooldown", gameTime + 20L * 60L);
            spawnHealerPillar(healer, player.position(), 3.0, ParticleTypes.END_ROD);
            particlesAt(healer, player.position().add(0.0, 1.0, 0.0), ParticleTypes.HEART, 12);
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("구원의 손길이 치명적인 공격을 막았습니다!").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD)), true);
            // The healer may be the damaged player, who already got the message above.
            if (healer != player) {
                healer.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(player.getName().getString() + "에게 구원의 손길이 발동했습니다.").withStyle(ChatFormatting.YELLOW)), true);
            }
        }
    }

    /**
     * The combo block runs last because it returns early. If it were moved above the other tick
     * calls, those would be skipped while no combo is running.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            tickWarriorPassiveSystems(player);
            tickRogueSystems(player);
            tickHealerSystems(player);
            WelveniaDruid.tick(player);
            tickNecromancerSystems(player);
            tickSoulLineSystems(player);
            WelveniaReaperCombat.tick(player);
            tickArcherSystems(player);
            tickMageMagicBolt3D(player);
            tickMageIceArrow3D(player);
            tickMageFireball(player);
            tickMageFreezingField(player);
            tickMageManaRampage(player);
            tickMageMeteor(player);
            tickMageElementalRampage(player);
            tickWarriorSwordWave3D(player);
            tickWarriorEarthSplit3D(player);
            tickWarriorStormCombo(player);
            // Step 0 means no combo is in progress. Steps 1 to 3 are the pending hit.
            int step = player.getPersistentData().getIntOr("welvenia_warrior_combo_step", 0);
            if (step <= 0) { return; }
            // A running combo is dropped if the player dies, changes job or stops holding the
            // Welvenia sword.
            if (!player.isAlive() || Welvenia.getJob(player) != Welvenia.Job.WARRIOR || !Welvenia.isHoldingWelveniaSword(player)) {
                clearCombo(player);
                return;
            }
            long gameTime = player.level().getGameTime();
            if (gameTime < player.getPersistentData().getLongOr("welvenia_warrior_combo_next", 0L)) { return; }
            executeWarriorComboHit(player, step);
            // Hit 3 is the last one. Cast at T, the hits land at T, T+4 and T+8.
            if (step >= 3) {
                clearCombo(player);
            } else {
                player.getPersistentData().putInt("welvenia_warrior_combo_step", step + 1);
                player.getPersistentData().putLong("welvenia_warrior_combo_next", gameTime + 4L);
            }
        }
    }

    private static void warriorSlash(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) { return; }
        int charLevel = Welvenia.getLevel(player);
        int rank = skill.getRank(charLevel);
        // Rank 2 or higher raises damage from 4.5 to 5.5 and adds more particles.
        float damage = rank >= 2 ? 5.5F : 4.5F;
        swing(player);
        for (LivingEntity target : getTargetsInFront(player, 3.5, 0.45)) {
            damagePhysical(player, target, damage, false);
        }
        spawnWarriorArc(player, 1.65, 118.0, ParticleTypes.END_ROD, rank >= 2 ? 14 : 10);
        spawnWarriorArc(player, 2.05, 112.0, ParticleTypes.SWEEP_ATTACK, rank >= 2 ? 14 : 10);
        spawnWarriorArc(player, 2.45, 104.0, ParticleTypes.CRIT, rank >= 2 ? 18 : 13);
        spawnWarriorBladeCross(player, player.position().add(horizontalLook(player).scale(2.1)).add(0.0, 1.0, 0.0), 1.15, rank >= 2 ? 9 : 6);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.directed(player, skill, 1, 2.1, 1.35F, 12, rank);
    }

    private static void warriorHeavyStrike(ServerPlayer player, Skill skill) {
        // The target is picked before prepareSkill, from a wider cone than the combo hits use.
        LivingEntity target = getNearestTargetInFront(player, 4.25, 0.62);
        if (!prepareSkill(player, skill)) { return; }
        int rank = skill.getRank(Welvenia.getLevel(player));
        float damage = rank >= 2 ? 10.5F : 8.5F;
        double knockback = rank >= 2 ? 1.15 : 0.75;
        swing(player);
        spawnWarriorArc(player, 2.1, 65.0, ParticleTypes.SWEEP_ATTACK, 7);
        spawnWarriorVerticalStrike(player, 3.8, ParticleTypes.END_ROD, rank >= 2 ? 18 : 13);
        // This point is used only when there is no target: 2.9 blocks ahead at chest height.
        Vec3 impact = player.position().add(horizontalLook(player).scale(target != null ? Math.min(3.4, player.distanceTo(target)) : 2.9)).add(0.0, 1.0, 0.0);
        if (target != null) {
            damagePhysical(player, target, damage, false);
            // The offset from target to player is passed so the knockback drives the target away
            // from the player.
            target.knockback(knockback, player.getX() - target.getX(), player.getZ() - target.getZ(), player.damageSources().playerAttack(player), damage, false);
            // With a target, the impact effects move to 55% of its bounding-box height.
            impact = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
        }
        spawnWarriorImpact(player, impact, rank >= 2 ? 30 : 22);
        particlesAt(player, impact, ParticleTypes.END_ROD, rank >= 2 ? 10 : 7);
        spawnRing(player, impact.add(0.0, -1.0, 0.0), rank >= 2 ? 1.65 : 1.35, ParticleTypes.CRIT, rank >= 2 ? 18 : 12);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0, 1.0, 0.0), impact, 1.60F, 14, rank);
    }

    private static void warriorDashSlash(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) { return; }
        int rank = skill.getRank(Welvenia.getLevel(player));
        boolean enhanced = rank >= 2;
        Vec3 look = horizontalLook(player);
        Vec3 start = player.position();
        double range = enhanced ? 5.4 : 4.3;
        swing(player);
        // push only adds velocity, so the targets below are still gathered from the starting
        // position.
        player.push(look.x * (enhanced ? 1.9 : 1.45), 0.05, look.z * (enhanced ? 1.9 : 1.45));
        for (LivingEntity target : getTargetsInFront(player, enhanced ? 5.2 : 4.3, 0.23)) {
            damagePhysical(player, target, enhanced ? 8.5F : 6.5F, false);
        }
        spawnGroundTrail(player, start, look, range, ParticleTypes.CLOUD, enhanced ? 18 : 14);
        spawnWarriorDashAfterimages(player, start, look, range, enhanced ? 6 : 4);
        spawnParallelLineForward(player, range, 0.28, ParticleTypes.CRIT);
        spawnLineBetween(player, start.add(0.0, 0.95, 0.0), start.add(look.scale(range)).add(0.0, 0.95, 0.0), ParticleTypes.END_ROD, 0.48);
        spawnWarriorArc(player, 2.6, 55.0, ParticleTypes.SWEEP_ATTACK, 7);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.emit(player, skill, 1, start.add(0.0, 1.0, 0.0), start.add(look.scale(range)).add(0.0, 1.0, 0.0), 1.25F, 14, rank);
    }

    private static void warriorSpinSlash(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) { return; }
        int rank = skill.getRank(Welvenia.getLevel(player));
        double range = rank >= 2 ? 3.80 : 3.25;
        float damage = rank >= 2 ? 8.0F : 6.0F;
        swing(player);
        // The inflated box is only a coarse prefilter. The distance check makes the hit area a
        // sphere of radius range around the caster, excluding the caster and dead entities.
        for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(range), candidate -> candidate != player && candidate.isAlive() && player.distanceTo(candidate) <= range)) {
            damagePhysical(player, target, damage, false);
        }
        spawnRing(player, player.position(), 2.0, ParticleTypes.SWEEP_ATTACK, 20);
        spawnRing(player, player.position(), rank >= 2 ? 3.25 : 2.75, ParticleTypes.CRIT, rank >= 2 ? 34 : 26);
        spawnRing(player, player.position().add(0.0, 0.18, 0.0), rank >= 2 ? 2.55 : 2.25, ParticleTypes.END_ROD, rank >= 2 ? 22 : 16);
        spawnRing(player, player.position().add(0.0, 0.55, 0.0), rank >= 2 ? 3.55 : 3.00, ParticleTypes.SWEEP_ATTACK, rank >= 2 ? 34 : 26);
        spawnRing(player, player.position().add(0.0, 1.10, 0.0), rank >= 2 ? 2.90 : 2.45, ParticleTypes.END_ROD, rank >= 2 ? 28 : 20);
        particlesAt(player, player.position().add(0.0, 0.9, 0.0), ParticleTypes.CLOUD, rank >= 2 ? 18 : 12);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.point(player, skill, 1, player.position().add(0.0, 0.6, 0.0), (float) range, 14, rank);
    }

    private static void warriorComboSlash(ServerPlayer player, Skill skill) {
        // A new combo is refused while a slash combo or storm combo is running. This check comes
        // before prepareSkill, so a refused cast never reaches it.
        if (player.getPersistentData().getIntOr("welvenia_warrior_combo_step", 0) > 0 || player.getPersistentData().getIntOr("welvenia_warrior_storm_step", 0) > 0) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.combo_already_active").withStyle(ChatFormatting.RED)), true);
            return;
        }
        if (!prepareSkill(player, skill)) { return; }
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
        executeWarriorComboHit(player, 1);
        // The remaining hits are driven from onPlayerTick.
        player.getPersistentData().putInt("welvenia_warrior_combo_step", 2);
        player.getPersistentData().putLong("welvenia_warrior_combo_next", player.level().getGameTime() + 4L);
    }

    /**
     * If all three hits land they deal 4.0 + 4.5 + 6.5 = 15. The arcs and effects spawn even when
     * there is no target.
     */
    private static void executeWarriorComboHit(ServerPlayer player, int step) {
        swing(player);
        LivingEntity target = getNearestTargetInFront(player, 4.25, 0.35);
        if (target != null) {
            float damage = switch (step) {
                case 1 -> 4.0F;
                case 2 -> 4.5F;
                case 3 -> 6.5F;
                default -> 4.0F;
            };
            damagePhysical(player, target, damage, true);
            particlesAt(player, target.position().add(0.0, 0.7 + step * 0.2, 0.0), step == 3 ? ParticleTypes.CRIT : ParticleTypes.SWEEP_ATTACK, step == 3 ? 22 : 5);
        }
        // Arc radius grows with the step: 2.03 at step 1 and 2.39 at step 3.
        spawnWarriorArc(player, 1.85 + step * 0.18, step == 3 ? 130.0 : 85.0, step == 3 ? ParticleTypes.CRIT : ParticleTypes.SWEEP_ATTACK, step == 3 ? 18 : 8);
        spawnWarriorArc(player, 1.45 + step * 0.12, step == 3 ? 110.0 : 68.0, ParticleTypes.END_ROD, step == 3 ? 12 : 5);
        spawnWarriorBladeCross(player, player.position().add(horizontalLook(player).scale(1.35 + step * 0.28)).add(0.0, 0.75 + step * 0.12, 0.0), step == 3 ? 1.55 : 0.85, step == 3 ? 12 : 5);
        if (step == 3) {
            Vec3 center = player.position().add(horizontalLook(player).scale(1.6));
            spawnRing(player, center, 1.25, ParticleTypes.CLOUD, 14);
            spawnRing(player, center.add(0.0, 0.12, 0.0), 1.50, ParticleTypes.END_ROD, 16);
        }
        WelveniaLegacyVfx.directed(player, Skill.WARRIOR_COMBO_SLASH, 1, 2.2, step == 3 ? 1.70F : 1.25F, 9, step);
    }

    /**
     * Step 0 is the idle state onPlayerTick checks for.
     */
    private static void clearCombo(ServerPlayer player) {
        player.getPersistentData().putInt("welvenia_warrior_combo_step", 0);
        player.getPersistentData().putLong("welvenia_warrior_combo_next", 0L);
    }

    private static void warriorSwordWave(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) { return; }
        // Any wave already in flight is removed first, so each player has at most one wave.
        clearWarriorSwordWave3D(player);
        int rank = skill.getRank(Welvenia.getLevel(player));
        Vec3 look = horizontalLook(player);
        Vec3 spawn = player.position().add(0.0, 1.05, 0.0).add(look.scale(1.25));

        WelveniaSkillVisualEntity waveVisual = spawnWarriorSkillVisual(
                player,
                Welvenia.SWORD_WAVE_VISUAL.get(),
                spawn,
                -1
        );

        // State is stored only if the visual spawned. Without it no wave moves and no damage is
        // dealt.
        if (waveVisual != null) {
            player.getPersistentData().putInt("welvenia_warrior_sword_wave_entity", waveVisual.getId());
            // The wave moves once per remaining tick at 1.35 blocks each: 9 moves reach 12.15
            // blocks and 11 reach 14.85.
            player.getPersistentData().putInt("welvenia_warrior_sword_wave_ticks", rank >= 2 ? 11 : 9);
            player.getPersistentData().putDouble("welvenia_warrior_sword_wave_dx", look.x);
            player.getPersistentData().putDouble("welvenia_warrior_sword_wave_dz", look.z);
            player.getPersistentData().putDouble("welvenia_warrior_sword_wave_damage", rank >= 2 ? 10.5 : 8.0);
        }

        swing(player);
        spawnWarriorArc(player, 2.20, 105.0, ParticleTypes.END_ROD, rank >= 2 ? 16 : 11);
        spawnWarriorArc(player, 2.55, 92.0, ParticleTypes.SWEEP_ATTACK, rank >= 2 ? 14 : 9);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.emit(player, skill, 0, spawn, spawn.add(look.scale(1.5)), 1.15F, 6, rank);
    }

    private static void tickWarriorSwordWave3D(ServerPlayer player) {
        int ticksLeft = player.getPersistentData().getIntOr("welvenia_warrior_sword_wave_ticks", 0);
        if (ticksLeft <= 0) {
            return;
        }

        Entity visualEntity = getWarriorVisualEntity(player, "welvenia_warrior_sword_wave_entity");
        // If the visual is gone or of another type, all wave state is cleared so the wave doesn't
        // keep ticking without a body.
        if (!(visualEntity instanceof WelveniaSkillVisualEntity waveVisual)) {
            clearWarriorSwordWave3D(player);
            return;
        }

        // Missing keys default to the direction (0, 1). A near-zero vector falls back to where the
        // player currently faces.
        Vec3 dir = new Vec3(
                player.getPersistentData().getDoubleOr("welvenia_warrior_sword_wave_dx", 0.0),
                0.0,
                player.getPersistentData().getDoubleOr("welvenia_warrior_sword_wave_dz", 1.0)
        );
        if (dir.lengthSqr() < 0.001) {
            dir = horizontalLook(player);
        }
        // Normalising keeps every step at exactly 1.35 blocks.
        dir = dir.normalize();

        Vec3 from = waveVisual.position();
        Vec3 to = from.add(dir.scale(1.35));
        waveVisual.setPos(to.x, to.y, to.z);

        WelveniaLegacyVfx.emit(player, Skill.WARRIOR_SWORD_WAVE, 3, from, to, 1.15F, 4, ticksLeft);
        particlesAt(player, to, ParticleTypes.END_ROD, 2);
        spawnLineBetween(player, from, to, ParticleTypes.CRIT, 0.28);

        // Only the first living entity on the segment is hit, and the wave ends there.
        LivingEntity target = getFirstLivingAlongPath(player, from, to, 1.15);
        if (target != null) {
            damagePhysical(player, target, (float) player.getPersistentData().getDoubleOr("welvenia_warrior_sword_wave_damage", 8.0), false);
            Vec3 impact = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
            WelveniaLegacyVfx.contact(player, Skill.WARRIOR_SWORD_WAVE, target, 0);
            spawnWarriorImpact(player, impact, 28);
            spawnWarriorBladeCross(player, impact, 1.80, 14);
            clearWarriorSwordWave3D(player);
            return;
        }

        // On the last tick the wave has already moved, so it ends with its final burst.
        if (ticksLeft <= 1) {
            spawnWarriorBladeCross(player, to, 1.10, 8);
            clearWarriorSwordWave3D(player);
            return;
        }

        player.getPersistentData().putInt("welvenia_warrior_sword_wave_ticks", ticksLeft - 1);
    }

    private static void clearWarriorSwordWave3D(ServerPlayer player) {
        // This runs before the id key is removed, since the discard is given that key to find the
        // entity.
        discardWarriorVisualEntity(player, "welvenia_warrior_sword_wave_entity");
        player.getPersistentData().remove("welvenia_warrior_sword_wave_entity");
        player.getPersistentData().remove("welvenia_warrior_sword_wave_ticks");
        player.getPersistentData().remove("welvenia_warrior_sword_wave_dx");
        player.getPersistentData().remove("welvenia_warrior_sword_wave_dz");
        player.getPersistentData().remove("welvenia_warrior_sword_wave_damage");
    }

    /**
     * Damage is fixed at 11.5 regardless of rank, and showSkill is always given rank 1.
     */
    private static void warriorEarthSplit(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) { return; }
        Vec3 look = horizontalLook(player);
        Vec3 origin = player.position();
        double range = 8.0;
        swing(player);
        for (LivingEntity target : getTargetsInFront(player, range, 0.62)) {
            damagePhysical(player, target, 11.5F, false);
            // Hit targets are thrown forward along the cast direction and slightly upward.
            target.push(look.x * 0.45, 0.28, look.z * 0.45);
        }
        // The origin and direction are saved for 7 ticks of follow-up handled by
        // tickWarriorEarthSplit3D. The damage itself has already been applied above.
        player.getPersistentData().putInt("welvenia_warrior_earth_split_ticks", 7);
        player.getPersistentData().putDouble("welvenia_warrior_earth_split_x", origin.x);
        player.getPersistentData().putDouble("welvenia_warrior_earth_split_y", origin.y);
        player.getPersistentData().putDouble("welvenia_warrior_earth_split_z", origin.z);
        player.getPersistentData().putDouble("welvenia_warrior_earth_split_dx", look.x);
        player.getPersistentData().putDouble("welvenia_warrior_earth_split_dz", look.z);
        spawnWarriorVerticalStrike(player, 3.2, ParticleTypes.CRIT, 12);
        spawnRing(player, origin, 1.35, ParticleTypes.CLOUD, 18);
        showSkill(player, skill, 1);
        WelveniaLegacyVfx.emit(player, skill, 1, origin.add(0.0, 0.08, 0.0), origin.add(look.scale(range)).add(0.0, 0.08, 0.0), 1.50F, 14, 0);
    }

}
