/*
 * Applies the passive bonuses of awakened weapons on the server. When an arrow joins the level,
 * arrow() tags it as an oath shot if its shooter is eligible and the weapon is
 * awakened_belgras_bow. outgoing and healing return scaled amounts based on the weapon id.
 * afterDamage triggers on-hit effects, each gated by a cooldown stored in the player's persistent
 * data. Both outgoing and afterDamage leave hits untouched while WelveniaAwakenedActives reports
 * an active arrow or emission. tooltip adds three lines to any stack that has an awakening entry.
 */
package org.welvenia.welvenia;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaAwakenedEffects {
    /**
     * Persistent-data key on arrows. Once an arrow from a server player has been examined, the
     * key's presence stops arrow() from looking at it again, and its true value marks an oath
     * shot.
     */
    private static final String SHOT = "WelveniaAwakenedOath";
    private static final String OWNER = SHOT + "Owner";
    private static final String DRAW = SHOT + "FullDraw";

    private WelveniaAwakenedEffects() {}

    /**
     * Returns the stack's awakening only if the player is alive, not spectating, chapter-return
     * ready and at or above the equipment's level. Otherwise it returns null, which includes
     * stacks with no awakening entry.
     */
    private static WelveniaAwakenedWeapons.Awakening eligible(ServerPlayer player, ItemStack stack) {
        WelveniaAwakenedWeapons.Awakening a = WelveniaAwakenedWeapons.entry(stack);
        return player.isAlive() && !player.isSpectator() && WelveniaChapterReturn.ready(player)
                && a != null && Welvenia.getLevel(player)
                >= a.equipment().level() ? a : null;
    }

    /**
     * Counts only Enemy targets that are not allied in either direction and are not necromancer
     * soldiers, so summoned allies never receive these effects.
     */
    private static boolean enemy(ServerPlayer player, LivingEntity target) {
        return target instanceof Enemy && !player.isAlliedTo(target) && !target.isAlliedTo(player)
                && !WelveniaSkills.isNecromancerSoldier(target);
    }

    @SubscribeEvent
    public static void arrow(EntityJoinLevelEvent event) {
        // Client copies are skipped, and so is any arrow that already carries the key. An arrow
        // that joins again keeps its first verdict instead of being rechecked against the current
        // weapon.
        if (event.getLevel().isClientSide()
                || !(event.getEntity() instanceof AbstractArrow arrow)
                || arrow.getPersistentData().contains(SHOT)) {
            return;
        }
        if (arrow.getOwner() instanceof ServerPlayer player) {
            ItemStack weapon = arrow.getWeaponItem();
            // getWeaponItem may be null, for example for arrows not fired from a weapon; that
            // counts as no awakening.
            WelveniaAwakenedWeapons.Awakening a = weapon == null ? null
                    : eligible(player, weapon);
            boolean oath = a != null && a.id().equals("awakened_belgras_bow");
            // False is stored as well, so a non-oath arrow is marked as examined and never
            // rechecked.
            arrow.getPersistentData().putBoolean(SHOT, oath);
            if (oath) {
                // The shooter's UUID is stored so that shot() credits only this player, even if
                // ownership data changes later.
                arrow.getPersistentData().putString(OWNER, player.getUUID().toString());
                // The crit flag at spawn stands for a full draw; only full-draw hits may trigger
                // the oath effect in afterDamage.
                arrow.getPersistentData().putBoolean(DRAW, arrow.isCritArrow());
            }
        }
    }

    /**
     * Returns the arrow only when it is tagged as an oath shot and its stored owner UUID matches
     * this player; otherwise it returns null.
     */
    private static AbstractArrow shot(ServerPlayer player, DamageSource source) {
        return source.getDirectEntity() instanceof AbstractArrow arrow
                && arrow.getPersistentData().getBooleanOr(SHOT, false)
                && arrow.getPersistentData().getStringOr(OWNER, "").equals(player.getUUID().toString())
                ? arrow : null;
    }

    /**
     * Returns the scaled damage of a hit by the player. Checks run in order: actives, player
     * state, arrows, main-hand eligibility, the magic multiplier, then melee. For example, 10
     * damage from an oath arrow becomes 14.4, and a 10-damage spell with awakened_letheia_staff
     * becomes 13.2.
     */
    public static float outgoing(ServerPlayer player, LivingEntity target, DamageSource source, boolean magic, float damage) {
        if (WelveniaAwakenedActives.emitting(player)
                || WelveniaAwakenedActives.activeArrow(source.getDirectEntity())) {
            return damage;
        }
        if (!player.isAlive() || player.isSpectator() || !WelveniaChapterReturn.ready(player)) {
            return damage;
        }
        // Every arrow hit returns here, so the main-hand weapon never scales arrow damage. Only
        // oath arrows are multiplied by 1.44.
        if (source.getDirectEntity() instanceof AbstractArrow) {
            AbstractArrow arrow = shot(player, source);
            return arrow == null ? damage : damage * 1.44F;
        }
        WelveniaAwakenedWeapons.Awakening a = eligible(player, player.getMainHandItem());
        if (a == null) {
            return damage;
        }
        if (magic) {
            float baseMagic = switch (a.id()) {
                case "awakened_letheia_staff" -> 1.32F;
                case "awakened_prayer_staff" -> 1.22F;
                default -> 1.0F;
            };
            return damage * baseMagic;
        }
        // The melee bonus needs a direct hit of the player-attack damage type on an enemy; thrown
        // or indirect hits stay unscaled.
        if (source.getDirectEntity() != player
                || !source.is(DamageTypes.PLAYER_ATTACK)
                || !enemy(player, target)) {
            return damage;
        }
        float meleeScale = switch (a.id()) {
            case "awakened_lucerina_dagger" -> WelveniaEquipmentEffects.behind(player, target) ? 1.35F : 1.0F;
            // Applies at half health or lower. With 20 max health, 10 health gets 1.15 and 10.5
            // gets 1.0.
            case "awakened_grimos_blade" -> player.getHealth()
                    <= player.getMaxHealth() * 0.5F
                    ? 1.15F : 1.0F;
            default -> 1.0F;
        };
        return damage * meleeScale;
    }

    /**
     * Returns a healing multiplier: 1.36 while an eligible awakened_prayer_staff is held in the
     * main hand, otherwise 1.0.
     */
    public static float healing(ServerPlayer player) {
        WelveniaAwakenedWeapons.Awakening a = eligible(player, player.getMainHandItem());
        return a != null && a.id().equals("awakened_prayer_staff")
                ? 1.36F : 1.0F;
    }

    // Per-effect cooldown keyed on the game time of the last trigger.
    private static boolean ready(ServerPlayer player, String effect, int cooldown) {
        String key = "welvenia_soul_equipment_" + effect;
        long now = player.level().getGameTime();
        long next = player.getPersistentData().getLongOr(key, Long.MIN_VALUE);
        // Passes when the effect has never fired, when game time is now lower than the stored
        // value, or when at least cooldown ticks have passed. For example, with cooldown 80 after
        // a trigger at 1000, it passes again at 1080. Passing stores now, so each call both tests
        // the cooldown and consumes it.
        if (next == Long.MIN_VALUE || now < next || now - next >= cooldown) {
            player.getPersistentData().putLong(key, now);
            return true;
        }
        return false;
    }

    private static void effect(LivingEntity target, ServerPlayer by, Holder<MobEffect> effect, int ticks, int amp) {
        // Dead targets are skipped; the player is credited as the source of the effect.
        if (target.isAlive()) {
            target.addEffect(new MobEffectInstance(effect, ticks, amp), by);
        }
    }

    /**
     * Runs on-hit effects after damage lands. Oath arrows come first, other arrows exit, and then
     * the main-hand weapon chooses a magic effect or a melee effect. In each branch the cooldown
     * is checked last, so it is consumed only when every other condition holds.
     */
    public static void afterDamage(LivingDamageEvent.Post event) {
        if (WelveniaAwakenedActives.activeArrow(event.getSource().getDirectEntity())
                || event.getSource().getEntity() instanceof ServerPlayer p
                && WelveniaAwakenedActives.emitting(p)) {
            return;
        }
        // Hits that dealt no health damage, such as fully absorbed ones, and hits on non-enemies
        // trigger nothing.
        if (event.getHealthDamage() <= 0.0F
                || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || !player.isAlive() || player.isSpectator()
                || !WelveniaChapterReturn.ready(player)
                || !enemy(player, event.getEntity())) {
            return;
        }
        LivingEntity target = event.getEntity();
        AbstractArrow arrow = shot(player, event.getSource());
        if (arrow != null) {
            // Only full-draw oath arrows trigger, at most once per 80 ticks. They give 4 MP and 60
            // ticks of Weakness.
            if (arrow.getPersistentData().getBooleanOr(DRAW, false) && ready(player,
                    "oath", 80)) {
                Welvenia.setCurrentMp(player, Welvenia.getCurrentMp(player) + 4);
                effect(target, player, MobEffects.WEAKNESS, 60, 0);
                WelveniaAwakeningPulse.emit(player, target, 3);
            }
            return;
        }
        // Any other arrow stops here, so a melee weapon held while shooting never fires its melee
        // effects.
        if (event.getSource().getDirectEntity() instanceof AbstractArrow) {
            return;
        }
        WelveniaAwakenedWeapons.Awakening a = eligible(player,
                player.getMainHandItem());
        if (a == null) {
            return;
        }
        // Magic hits end here whichever staff is held, so a magic hit never falls through to the
        // melee checks below.
        if (WelveniaSkills.isMagicDamage(player)) {
            if (a.id().equals("awakened_letheia_staff")
                    && target.isAlive() && ready(player, "dream", 120)) {
                effect(target, player, MobEffects.SLOWNESS, 60, 1);
                effect(target, player, MobEffects.WEAKNESS, 40, 0);
                WelveniaAwakeningPulse.emit(player, target, 1);
            } else if (a.id().equals("awakened_prayer_staff")
                    && ready(player, "prayer", 120)) {
                Welvenia.setCurrentMp(player, Welvenia.getCurrentMp(player) + 4);
                WelveniaAwakeningPulse.emit(player, target, 4);
            }
            return;
        }
        if (event.getSource().getDirectEntity() != player
                || !event.getSource().is(DamageTypes.PLAYER_ATTACK)) {
            return;
        }
        if (a.id().equals("awakened_lucerina_dagger")
                && WelveniaEquipmentEffects.behind(player, target)
                && ready(player, "whisper", 80)) {
            effect(target, player, MobEffects.SLOWNESS, 40, 1);
            effect(player, player, MobEffects.SPEED, 60, 0);
            WelveniaAwakeningPulse.emit(player, target, 0);
        } else if (a.id().equals("awakened_grimos_blade")
                && player.getHealth() < player.getMaxHealth()
                && ready(player, "hunger", 80)) {
            // Heals 12% of the damage dealt, capped at 6. A 20-damage hit heals 2.4, and a
            // 60-damage hit would give 7.2 but heals 6.
            player.heal(Math.min(6.0F, event.getHealthDamage() * 0.12F));
            WelveniaAwakeningPulse.emit(player, target, 2);
        }
    }

    /**
     * Returns false and adds no lines for stacks without an awakening entry. Eligibility is not
     * checked here.
     */
    public static boolean tooltip(ItemStack stack, Consumer<Component> lines) {
        WelveniaAwakenedWeapons.Awakening a = WelveniaAwakenedWeapons.entry(stack);
        if (a == null) {
            return false;
        }
        lines.accept(Component.translatable("awakening.welvenia." + a.id() + ".effect")
                .withStyle(ChatFormatting.AQUA));
        lines.accept(Component.translatable("active.welvenia." + a.id() + ".tooltip")
                .withStyle(ChatFormatting.GOLD));
        lines.accept(Component.translatable("awakening.welvenia.smithing_hint")
                .withStyle(ChatFormatting.DARK_AQUA));
        return true;
    }
}
