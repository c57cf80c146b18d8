/*
 * Server-side bonuses for soul equipment items. When a player's arrow first joins the level, it is
 * tagged with whether it came from the oath bow at level 50 or above. outgoing scales damage for
 * such arrows. When the player meets the held item's required level, it also scales magic hits or
 * direct melee hits made with particular staves and blades. afterDamage applies on-hit effects
 * guarded by per-player cooldowns kept in the player's persistent data. healing combines
 * multipliers from other gear classes, and the tooltip methods add description lines for the items
 * they recognize.
 */
package org.welvenia.welvenia;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaSoulEquipment {
    /**
     * Arrow persistent-data key. Its presence marks the arrow as already evaluated, and its
     * boolean value says whether the oath bonus applies.
     */
    private static final String OATH = "WelveniaOathArrow";

    @SubscribeEvent
    public static void arrow(EntityJoinLevelEvent event) {
        // Acts only on the server and only on untagged arrows, so an arrow that joins a level
        // again keeps the verdict from its first evaluation.
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof AbstractArrow arrow
                && !arrow.getPersistentData().contains(OATH)) {
            // Arrows without a player owner stay untagged and read as false later through
            // getBooleanOr's default.
            if (arrow.getOwner() instanceof ServerPlayer player) {
                arrow.getPersistentData().putBoolean(OATH, Welvenia.getLevel(player) >= 50
                        && arrow.getWeaponItem() != null
                        && arrow.getWeaponItem().is(Welvenia.BELGRAS_OATH_BOW.get()));
            }
        }
    }

    public static float outgoing(ServerPlayer player, LivingEntity victim, DamageSource source,
                                 boolean magic, float original) {
        float damage = original;
        ItemStack held = player.getMainHandItem();
        // Oath arrows return 1.2 times the damage at once, skipping the level check and item
        // bonuses below; 10 becomes 12.
        if (source.getDirectEntity() instanceof AbstractArrow arrow
                && arrow.getPersistentData().getBooleanOr(OATH, false)) {
            return damage * 1.2F;
        }
        // Below the held item's required level, the damage is returned unchanged.
        if (Welvenia.getLevel(player) < Welvenia.requiredEquipmentLevel(held)) return damage;
        if (magic) {
            // Magic damage depends only on the staff held. For example, 10 becomes 11.2 with the
            // cinder staff, 11.8 with the dream staff or 11 with the prayer staff.
            if (held.is(Welvenia.CINDER_RITUAL_STAFF.get())) damage *= 1.12F;
            else if (held.is(Welvenia.LETHEIA_DREAM_STAFF.get())) damage *= 1.18F;
            else if (held.is(Welvenia.RECLAIMED_PRAYER_STAFF.get())) damage *= 1.1F;
        } else if (source.getDirectEntity() == player) {
            // Melee bonuses need the player as the direct attacker, so projectiles never get them,
            // and only the first matching item applies. The reed dagger qualifies at exactly half
            // health, such as 10 of 20.
            if (held.is(Welvenia.REED_FANG_DAGGER.get()) && victim.getHealth() <= victim.getMaxHealth() * .5F) {
                damage *= 1.15F;
            } else if (held.is(Welvenia.GILDED_SHELL_BLADE.get()) && victim.getAttributeValue(Attributes.ARMOR) > 0D) {
                damage *= 1.15F;
            } else if (held.is(Welvenia.LUCERINA_WHISPER_DAGGER.get())
                    && WelveniaEquipmentEffects.behind(player, victim)) {
                damage *= 1.2F;
            }
        }
        return damage;
    }

    public static float healing(ServerPlayer player) {
        // Product of three gear multipliers. If all three return 1, the prayer staff at level 55
        // or above raises the result to 1.2.
        float amount = WelveniaEndgameGear.healing(player)
                * WelveniaArsenalEffects.healing(player)
                * WelveniaAwakenedEffects.healing(player);
        if (Welvenia.getLevel(player) >= 55
                && player.getMainHandItem().is(Welvenia.RECLAIMED_PRAYER_STAFF.get())) amount *= 1.2F;
        return amount;
    }

    /**
     * Per-player, per-key cooldown stored as the game time of the last trigger. Returns true and
     * records now when the key is unset, when at least cooldown ticks have passed, or when the
     * stored time is ahead of now. With cooldown 80 and last 1000, time 1079 gives false and 1080
     * gives true. Since a true result stamps the time, callers test it last so it is only consumed
     * when the other conditions hold.
     */
    private static boolean ready(ServerPlayer player, String key, int cooldown) {
        CompoundTag root = player.getPersistentData();
        String name = "welvenia_soul_equipment_" + key;
        long now = player.level().getGameTime();
        long last = root.getLongOr(name, Long.MIN_VALUE);
        if (last != Long.MIN_VALUE && now >= last && now - last < cooldown) return false;
        root.putLong(name, now);
        return true;
    }

    public static void afterDamage(ServerPlayer player, LivingEntity victim, DamageSource source,
                                   boolean magic) {
        // Dead players trigger no effects.
        if (!player.isAlive()) return;
        ItemStack held = player.getMainHandItem();
        // Oath arrows restore 2 MP at most once per 80 ticks, before and regardless of the level
        // check below.
        if (source.getDirectEntity() instanceof AbstractArrow arrow
                && arrow.getPersistentData().getBooleanOr(OATH, false)
                && ready(player, "oath", 80)) {
            Welvenia.setCurrentMp(player, Welvenia.getCurrentMp(player) + 2);
        }
        // The same level gate as outgoing blocks every item effect below.
        if (Welvenia.getLevel(player) < Welvenia.requiredEquipmentLevel(held)) return;
        if (magic) {
            if (held.is(Welvenia.CINDER_RITUAL_STAFF.get()) && victim.isAlive() && ready(player, "cinder", 100)) {
                victim.igniteForSeconds(2F);
            } else if (held.is(Welvenia.LETHEIA_DREAM_STAFF.get()) && victim.isAlive() && ready(player, "dream", 120)) {
                victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 0), player);
            }
        } else if (source.getDirectEntity() == player) {
            // The hunger blade heals only when the player is below max health, so hits at full
            // health do not use up its cooldown.
            if (held.is(Welvenia.GRIMOS_HUNGER_BLADE.get()) && player.getHealth() < player.getMaxHealth()
                    && ready(player, "hunger", 80)) {
                player.heal(2F);
            } else if (held.is(Welvenia.LUCERINA_WHISPER_DAGGER.get()) && victim.isAlive()
                    && ready(player, "whisper", 100)) {
                victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0), player);
            }
        }
    }

    /**
     * Adds one aqua line for a recognized item; any other stack adds nothing.
     */
    public static void tooltip(ItemStack stack, Consumer<Component> list) {
        String text;
        if (stack.is(Welvenia.REED_FANG_DAGGER.get())) text = "체력이 절반 이하인 적에게 근접 피해 +15%";
        else if (stack.is(Welvenia.CINDER_RITUAL_STAFF.get())) text = "마법 스킬 피해 +12% · 마법 명중 시 발화 2초 (재사용 5초)";
        else if (stack.is(Welvenia.GILDED_SHELL_BLADE.get())) text = "방어력이 있는 적에게 근접 피해 +15%";
        else if (stack.is(Welvenia.LUCERINA_WHISPER_DAGGER.get())) text = "후방 근접 피해 +20% · 근접 명중 시 둔화 I 2초 (재사용 5초)";
        else if (stack.is(Welvenia.LETHEIA_DREAM_STAFF.get())) text = "마법 스킬 피해 +18% · 마법 명중 시 둔화 I 2.5초 (재사용 6초)";
        else if (stack.is(Welvenia.GRIMOS_HUNGER_BLADE.get())) text = "근접 명중 시 HP 2 회복 (재사용 4초)";
        else if (stack.is(Welvenia.BELGRAS_OATH_BOW.get())) text = "발사한 화살 피해 +20% · 화살 명중 시 MP 2 회복 (재사용 4초)";
        else if (stack.is(Welvenia.RECLAIMED_PRAYER_STAFF.get())) text = "치유 스킬 회복량 +20% · 마법 스킬 피해 +10%";
        else return;
        list.accept(WelveniaText.component(text).withStyle(ChatFormatting.AQUA));
    }

    public static void materialTooltip(ItemStack stack, Consumer<Component> list) {
        String text;
        // A soulstone adds its craft target plus two grey lines. The envy thorn adds only its own
        // aqua line and returns early.
        if (stack.is(Welvenia.LUCERINA_SOULSTONE.get())) text = "영혼 제작: 유혹의 속삭임 · Lv.25 단검";
        else if (stack.is(Welvenia.LETHEIA_SOULSTONE.get())) text = "영혼 제작: 몽환 사슬 지팡이 · Lv.35 마법 지팡이";
        else if (stack.is(Welvenia.GRIMOS_SOULSTONE.get())) text = "영혼 제작: 허기의 대검 · Lv.45 대검";
        else if (stack.is(Welvenia.BELGRAS_SOULSTONE.get())) text = "영혼 제작: 황금 서약의 활 · Lv.50 활";
        else if (stack.is(Welvenia.ENVY_THORN.get())) { list.accept(WelveniaText.component("제작: 되찾은 기도의 지팡이 · Lv.55 치유 지팡이").withStyle(ChatFormatting.AQUA)); return; }
        else return;
        list.accept(WelveniaText.component(text).withStyle(ChatFormatting.AQUA));
        list.accept(WelveniaText.component("작업대에 단독 배치: 정제 영혼 결정 8개").withStyle(ChatFormatting.GRAY));
        list.accept(WelveniaText.component("가이드의 조합법에서 재료와 획득처를 확인하세요.").withStyle(ChatFormatting.GRAY));
    }

    private WelveniaSoulEquipment() {}
}
