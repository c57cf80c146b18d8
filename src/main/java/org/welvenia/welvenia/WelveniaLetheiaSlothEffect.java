/*
 * Defines a harmful mob effect that lowers movement speed by 4% and attack speed by 10% through
 * total-multiplier modifiers, with helpers that treat its amplifier as a stack count. inflict adds
 * stacks to a player, and once three are reached it trades the effect for a short burst of
 * slowness, blindness and weakness. skillCooldownTicks stretches a cooldown according to the
 * current stacks.
 */
package org.welvenia.welvenia;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class WelveniaLetheiaSlothEffect extends MobEffect {
    public static final int MAX_STACKS = 3;
    public static final int LIFETIME = 180;

    public WelveniaLetheiaSlothEffect() {
        super(MobEffectCategory.HARMFUL, 0xA781DA);
        addAttributeModifier(Attributes.MOVEMENT_SPEED,
            Identifier.fromNamespaceAndPath("welvenia", "letheia_sloth_movement"),
            -.04, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.ATTACK_SPEED,
            Identifier.fromNamespaceAndPath("welvenia", "letheia_sloth_attack"),
            -.10, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    public static int stacks(LivingEntity entity) {
        MobEffectInstance effect = entity.getEffect(Welvenia.LETHEIA_SLOTH);
        // Amplifier 0 counts as one stack, no effect counts as zero, and higher amplifiers are
        // capped at MAX_STACKS.
        return effect == null ? 0 : Math.min(MAX_STACKS, effect.getAmplifier() + 1);
    }

    public static int skillCooldownTicks(LivingEntity entity, int baseTicks) {
        if (baseTicks <= 0) return baseTicks;
        // Each stack adds 10% of the base, and the +9 rounds up: base 40 with 2 stacks gives (80 +
        // 9) / 10 = 8, so 48. The long math and the clamp keep large bases from overflowing, and
        // non-positive bases are returned unchanged.
        long extra = (long) baseTicks * stacks(entity) + 9L;
        return (int) Math.min((long) Integer.MAX_VALUE, baseTicks + extra / 10L);
    }

    public static boolean inflict(ServerPlayer player, LivingEntity source, int additionalStacks) {
        if (additionalStacks <= 0 || !player.isAlive() || player.isCreative() || player.isSpectator()) return false;
        // The added count is capped before it is summed, so 1 held plus 1 gives 2 (amplifier 1),
        // while 2 held plus 1 reaches the cap.
        int stacks = stacks(player) + Math.min(MAX_STACKS, additionalStacks);
        // At the cap the stacks are cleared and the burst is applied, and true reports that the
        // burst fired. Dead, creative and spectator players, and non-positive counts, get nothing
        // and false.
        if (stacks >= MAX_STACKS) {
            player.removeEffect(Welvenia.LETHEIA_SLOTH);
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 2), source);
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 24, 0), source);
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0), source);
            return true;
        }
        player.addEffect(new MobEffectInstance(Welvenia.LETHEIA_SLOTH, LIFETIME, stacks - 1), source);
        return false;
    }
}
