/*
 * Adjusts player damage and adds on-hit effects for a set of named weapons and one shield, and
 * writes their tooltip lines. `outgoing` passes the damage through several other gear systems
 * first, then applies this class's multipliers only when the player's level meets the held item's
 * requirement. `afterDamage` runs the other systems' post-damage hooks, then shield retaliation
 * and weapon procs. Each proc is gated by a per-player cooldown stored in the player's persistent
 * data. `tooltip` lets the other systems claim an item first and falls back to fixed lines here,
 * or to the soul-equipment tooltip.
 */
package org.welvenia.welvenia;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/** Attack doctrines and compact equipment identities for the main gear families. */
public final class WelveniaEquipmentEffects {
    private WelveniaEquipmentEffects() {}

    /**
     * The nested calls run from the inside out: the endgame gear sees the raw damage, and each
     * result feeds the next system outward, with soul equipment applied last. This class's own
     * bonuses return on the first matching weapon, so they never stack. Example: a dagger strike
     * from behind that leaves the chain at 10 returns 12.5.
     */
    public static float outgoing(ServerPlayer player, LivingEntity target, DamageSource source, boolean magic, float damage) {
        float result = WelveniaSoulEquipment.outgoing(player, target, source, magic,
                WelveniaArsenalEffects.outgoing(player, target, source, magic,
                WelveniaAwakenedEffects.outgoing(player, target, source, magic,
                WelveniaWrathRelic.outgoing(player, source, magic,
                WelveniaPrideBow.outgoing(player, source,
                WelveniaEndgameGear.outgoing(player, target, source, magic, damage))))));
        if (!eligible(player)) return result;
        ItemStack weapon = player.getMainHandItem();
        // Checked before the melee test because magic damage never counts as melee, so this bonus
        // would otherwise be unreachable.
        if (magic && weapon.is(Welvenia.BELLTOWER_WRAITH_STAFF.get())) return result * 1.15F;
        if (!melee(player, source, magic)) return result;
        if (weapon.is(Welvenia.GRUK_RAIDER_DAGGER.get()) && behind(player, target)) return result * 1.25F;
        if (weapon.is(Welvenia.ANCIENT_SOUL_BLADE.get()) && undead(target)) return result * 1.20F;
        return result;
    }

    /**
     * Aftermath entities count as undead only for four roster kinds. Every other entity counts if
     * it has the vanilla undead tag or is one of the listed mod types.
     */
    static boolean undead(LivingEntity target) {
        if (target instanceof WelveniaAftermathEntity aftermath) {
            WelveniaAftermathRoster type = WelveniaAftermathContent.kind(aftermath.getType());
            if (type == WelveniaAftermathRoster.GHOUL || type == WelveniaAftermathRoster.ARCANIST
                    || type == WelveniaAftermathRoster.MORVAIN || type == WelveniaAftermathRoster.NEREZ) return true;
        }
        EntityType<?> type = target.getType();
        return type.builtInRegistryHolder().is(EntityTypeTags.UNDEAD)
                || type == Welvenia.ZOMBIE_ENTITY.get() || type == Welvenia.SKELETON_ENTITY.get()
                || type == Welvenia.VILLAGE_WRAITH_ENTITY.get() || type == Welvenia.BELL_WRAITH_ENTITY.get()
                || type == Welvenia.BELL_WRAITH_ECHO_ENTITY.get()
                || type == Welvenia.ANCIENT_ARMOR_ENTITY.get() || type == Welvenia.ANCIENT_ARMOR_LORD_ENTITY.get()
                || type == Welvenia.BLOODSTAINED_ARMOR_ENTITY.get() || type == Welvenia.DESERTER_KNIGHT_ENTITY.get();
    }

    /**
     * The offset is flattened to the horizontal plane, and a near-zero offset returns false rather
     * than normalizing a zero vector. Yaw 0 gives a forward vector of (0,0,1). An attacker counts
     * as behind when the dot product is below -0.5, meaning more than 120 degrees from the facing.
     * Example: a target at yaw 0 with the attacker 2 blocks toward -Z gives a dot product of -1,
     * so the attacker is behind.
     */
    public static boolean behind(LivingEntity attacker, LivingEntity target) {
        Vec3 toAttacker = attacker.position().subtract(target.position()).multiply(1.0, 0.0, 1.0);
        if (toAttacker.lengthSqr() < 0.0001) return false;
        double facing = Math.toRadians(target.getYRot());
        Vec3 forward = new Vec3(-Math.sin(facing), 0.0, Math.cos(facing));
        return forward.dot(toAttacker.normalize()) < -0.5;
    }

    /**
     * The level requirement is taken from the main-hand item, so the shield check in afterDamage
     * uses its own fixed level instead.
     */
    private static boolean eligible(ServerPlayer player) {
        return player.isAlive() && Welvenia.getLevel(player) >= Welvenia.requiredEquipmentLevel(player.getMainHandItem());
    }
    /**
     * Requires the player to be the direct entity, so projectiles, whose direct entity is the
     * projectile itself, are excluded.
     */
    private static boolean melee(ServerPlayer player, DamageSource source, boolean magic) {
        return !magic && source.getDirectEntity() == player;
    }

    /**
     * Each key is stored as a game-time stamp, and Long.MIN_VALUE means it has never been used. A
     * call that returns true also records the current time, so callers put it last in their
     * conditions to spend the cooldown only when the effect fires. If the stored time is ahead of
     * the current time, the key counts as ready. Example: with a stamp of 1000 and a cooldown of
     * 80, tick 1079 returns false and tick 1080 returns true and stores 1080.
     */
    private static boolean ready(ServerPlayer player, String key, int cooldown) {
        long now = player.level().getGameTime(), last;
        String name = "welvenia_equipment_" + key;
        if ((last = player.getPersistentData().getLongOr(name, Long.MIN_VALUE)) != Long.MIN_VALUE && now >= last && now - last < cooldown) return false;
        player.getPersistentData().putLong(name, now);
        return true;
    }

    public static void afterDamage(LivingDamageEvent.Post event) {
        WelveniaAwakenedEffects.afterDamage(event);
        WelveniaArsenalEffects.afterDamage(event);
        // Shield retaliation runs when the damaged entity is a player blocking with the round
        // shield. It also requires level 10 or higher and a living direct attacker other than the
        // blocker.
        if (event.getBlockedDamage() > 0.0F && event.getEntity() instanceof ServerPlayer blocker
                && blocker.getUseItem().is(Welvenia.GRUK_ROUND_SHIELD.get()) && Welvenia.getLevel(blocker) >= 10
                && event.getSource().getDirectEntity() instanceof LivingEntity attacker
                && attacker != blocker && attacker.isAlive() && ready(blocker, "iron_guard", 100)) {
            attacker.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), blocker);
            particles(attacker, ParticleTypes.CRIT);
        }
        // getEntity is the damage owner, so a player's projectiles pass this check even though the
        // later melee test rejects them.
        if (event.getHealthDamage() <= 0.0F || !(event.getSource().getEntity() instanceof ServerPlayer attacker)
                || event.getEntity() == attacker) return;
        ItemStack weapon = attacker.getMainHandItem();
        LivingEntity target = event.getEntity();
        // Whether the hit is magic comes from the skill system's state for the attacker, not from
        // the damage source.
        boolean magic = WelveniaSkills.isMagicDamage(attacker);
        // Runs before the eligibility check, so soul equipment reacts regardless of the attacker's
        // level.
        WelveniaSoulEquipment.afterDamage(attacker, target, event.getSource(), magic);
        if (!eligible(attacker)) return;
        if (magic && weapon.is(Welvenia.BELLTOWER_WRAITH_STAFF.get())
                && Welvenia.getCurrentMp(attacker) < Welvenia.getMaxMp(attacker) && ready(attacker, "wraith_echo", 80)) {
            Welvenia.setCurrentMp(attacker, Welvenia.getCurrentMp(attacker) + 3);
            particles(target, ParticleTypes.SOUL);
        }
        // Weapon procs need a direct melee hit on a target that survived. Only the held weapon's
        // cooldown key is consulted.
        if (!melee(attacker, event.getSource(), magic) || !target.isAlive()) return;
        if (weapon.is(Welvenia.GRUK_RAIDER_DAGGER.get()) && ready(attacker, "raider_cut", 80)) {
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 0), attacker);
            particles(target, ParticleTypes.CRIT);
        } else if (weapon.is(Welvenia.VENOM_FANG_DAGGER.get()) && ready(attacker, "venom_fang", 100)) {
            target.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 0), attacker);
            particles(target, ParticleTypes.SPORE_BLOSSOM_AIR);
        } else if (weapon.is(Welvenia.URKAN_FANG_BLADE.get()) && ready(attacker, "forest_crush", 120)) {
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), attacker);
            particles(target, ParticleTypes.CRIT);
        }
    }

    /**
     * Particles are sent only on the server, seven of them at 60% of the target's bounding-box
     * height.
     */
    private static void particles(LivingEntity target, SimpleParticleType type) {
        if (target.level() instanceof ServerLevel level) level.sendParticles(type,
                target.getX(), target.getY() + target.getBbHeight() * 0.6, target.getZ(), 7, 0.25, 0.25, 0.25, 0.01);
    }

    /**
     * The endgame weapon tooltip is always added. Pride bow, awakened and arsenal tooltips can
     * each claim the stack and end the method.
     */
    public static void tooltip(ItemStack stack, Consumer<Component> add) {
        WelveniaEndgameGear.weaponTooltip(stack, add);
        if (WelveniaPrideBow.tooltip(stack, add)) return;
        if (WelveniaAwakenedEffects.tooltip(stack, add)) return;
        if (WelveniaArsenalEffects.tooltip(stack, add)) return;
        String[] lines = stack.is(Welvenia.GRUK_RAIDER_DAGGER.get())
                ? new String[]{"후방 공격 피해 +25%", "근접 명중 시 둔화 I · 3초 (재사용 4초)"}
                : stack.is(Welvenia.GRUK_ROUND_SHIELD.get())
                        ? new String[]{"전방 방어: 피해의 72% + 2 감소", "근접 방어 성공 시 적 둔화 II · 2초 (재사용 5초)"}
                : stack.is(Welvenia.BELLTOWER_WRAITH_STAFF.get())
                        ? new String[]{"마법 스킬 피해 +15%", "마법 명중 시 MP 3 회복 (재사용 4초)"}
                : stack.is(Welvenia.VENOM_FANG_DAGGER.get())
                        ? new String[]{"근접 명중 시 독 I · 4초 (재사용 5초)", "제작: 백골거미 맹독핵 + 갑각 + 거미 송곳니 + 쓸만한 단검"}
                : stack.is(Welvenia.URKAN_FANG_BLADE.get())
                        ? new String[]{"근접 명중 시 둔화 II · 2초 (재사용 6초)", "제작: 고대 곰의 심장 + 곰 발톱 2개 + 곰 가죽 + 쓸만한 전투검"}
                : stack.is(Welvenia.ANCIENT_SOUL_BLADE.get())
                        ? new String[]{"언데드 대상 근접 피해 +20%", "제작: 영혼의 코어 + 고대 검 조각 2개 + 갑옷 조각 + 정제된 기사검"}
                : null;
        // Items not listed above fall back to the soul-equipment tooltip.
        if (lines == null) {
            WelveniaSoulEquipment.tooltip(stack, add);
            return;
        }
        for (String line : lines) add.accept(WelveniaText.component(line).withStyle(ChatFormatting.AQUA));
    }
}
