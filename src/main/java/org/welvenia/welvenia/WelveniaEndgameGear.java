/*
 * Applies level-80 endgame bonuses. role sorts a stack by its exact required level and its weapon
 * family. outgoing, bowSkill, incoming and healing scale damage or healing when the player is
 * alive, not spectating and at level 80 or above. For damage, the other side must also be an
 * endgame boss, and for outgoing damage not allied either way. The tooltip methods add lines that
 * show the same percentages, with a closing trial line.
 */
package org.welvenia.welvenia;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.ArmorType;

final class WelveniaEndgameGear {
    /**
     * Items must require exactly this level, while players need at least this level.
     */
    private static final int LEVEL = 80;
    private static final int WEAPON_PERCENT = 10;
    private static final int HEAL_PERCENT = 10;
    private static final int ARMOR_PERCENT = 3;

    private enum Role {
        NONE,
        MELEE,
        BOW,
        MAGE,
        HEALER
    }

    private static Role role(ItemStack stack) {
        // The check is an exact match, so an item that requires any other level gets no role.
        if (Welvenia.requiredEquipmentLevel(stack) != LEVEL) {
            return Role.NONE;
        }
        if (WelveniaWrathRelic.relic(stack)) {
            return Role.MELEE;
        }
        // The arsenal entry is tried first; otherwise the awakened weapon's equipment entry
        // supplies the family.
        WelveniaArsenal.Entry payload = WelveniaArsenal.entry(stack);
        if (payload == null) {
            WelveniaAwakenedWeapons.Awakening awakening = WelveniaAwakenedWeapons.entry(stack);
            if (awakening == null) {
                return Role.NONE;
            }
            payload = awakening.equipment();
        }
        // Sword and dagger both count as melee; any other family gets no bonus.
        return switch (payload.family()) {
            case "sword", "dagger" -> Role.MELEE;
            case "bow" -> Role.BOW;
            case "staff" -> Role.MAGE;
            case "healing" -> Role.HEALER;
            default -> Role.NONE;
        };
    }

    private static boolean ready(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator()
                && Welvenia.getLevel(player) >= LEVEL;
    }

    private static boolean lateBoss(WelveniaEnemyBalance.Profile profile) {
        return profile != null && profile.endgameBoss();
    }

    /**
     * Alliance is checked in both directions, so a one-sided alliance also blocks the bonus.
     */
    private static boolean eligibleTarget(ServerPlayer player, LivingEntity target) {
        return lateBoss(WelveniaEnemyBalance.profile(target))
                && !player.isAlliedTo(target) && !target.isAlliedTo(player);
    }

    static float outgoing(ServerPlayer player, LivingEntity target, DamageSource source, boolean magic, float amount) {
        if (!ready(player) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return amount;
        }
        boolean qualifies;
        // For arrows, the bow that fired the arrow decides, not the item in the player's hand, and
        // the arrow's owner must be this player.
        if (source.getDirectEntity() instanceof AbstractArrow arrow) {
            ItemStack weapon = arrow.getWeaponItem();
            qualifies = arrow.getOwner() == player
                    && weapon != null && role(weapon) == Role.BOW;
        } else if (source.getDirectEntity() == player && source.is(DamageTypes.PLAYER_ATTACK)) {
            Role role = role(player.getMainHandItem());
            qualifies = magic
                    ? (role == Role.MAGE || role == Role.HEALER)
                    : role == Role.MELEE;
        } else {
            qualifies = false;
        }
        // A 10 percent bonus multiplies by 1.1: 20 damage becomes 22.
        return qualifies && eligibleTarget(player, target)
                ? amount * (1.0F + WEAPON_PERCENT / 100.0F) : amount;
    }

    static float bowSkill(ServerPlayer player, LivingEntity target, float amount) {
        // Needs a bow in the main hand, plus either the archer job or an active awakened emission.
        return ready(player)
                && (Welvenia.getJob(player) == Welvenia.Job.ARCHER
                || WelveniaAwakenedActives.emitting(player))
                && role(player.getMainHandItem()) == Role.BOW
                && eligibleTarget(player, target)
                ? amount * (1.0F + WEAPON_PERCENT / 100.0F) : amount;
    }

    static float incoming(ServerPlayer player, DamageSource source, float amount) {
        if (amount <= 0.0F || !ready(player)
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || !lateBoss(WelveniaEnemyBalance.attacker(source))) {
            return amount;
        }
        int pieces = 0;
        for (ArmorType type : WelveniaArmorContent.PARTS) {
            WelveniaArmorContent.Piece piece =
                    WelveniaArmorContent.piece(player.getItemBySlot(type.getSlot()));
            // A piece counts only if it is level 80 and its type matches the slot it is worn in.
            if (piece != null && piece.type() == type && piece.level() == LEVEL) {
                pieces++;
            }
        }
        // Each matching piece takes 3 percent off: with 4 pieces, 12/100 gives 0.12, so 10 damage
        // becomes 8.8.
        return amount * (1.0F - pieces * ARMOR_PERCENT / 100.0F);
    }

    static float healing(ServerPlayer player) {
        // Returns a healing multiplier of 1.1 while a level-80 healing weapon is held, and 1.0
        // otherwise.
        return ready(player) && role(player.getMainHandItem()) == Role.HEALER
                ? 1.0F + HEAL_PERCENT / 100.0F : 1.0F;
    }

    static void weaponTooltip(ItemStack stack, Consumer<Component> lines) {
        Role role = role(stack);
        String key = switch (role) {
            case MELEE -> "melee";
            case BOW -> "bow";
            // Mage and healer weapons share the staff line; healers get an extra healing line
            // below it.
            case MAGE, HEALER -> "staff";
            default -> null;
        };
        if (key == null) {
            return;
        }
        lines.accept(Component.translatable(
                "tooltip.welvenia.endgame.weapon." + key, WEAPON_PERCENT
        ).withStyle(ChatFormatting.AQUA));
        if (role == Role.HEALER) {
            lines.accept(Component.translatable(
                    "tooltip.welvenia.endgame.weapon.heal", HEAL_PERCENT
            ).withStyle(ChatFormatting.AQUA));
        }
        trialTooltip(lines);
    }

    static void armorTooltip(
            WelveniaArmorContent.Piece piece,
            Consumer<Component> lines
    ) {
        if (piece.level() != LEVEL) {
            return;
        }
        // The second argument is the total reduction with every armor part worn: 3 percent times
        // the number of parts.
        lines.accept(Component.translatable(
                "tooltip.welvenia.endgame.armor", ARMOR_PERCENT,
                ARMOR_PERCENT * WelveniaArmorContent.PARTS.size()
        ).withStyle(ChatFormatting.AQUA));
        trialTooltip(lines);
    }

    private static void trialTooltip(Consumer<Component> lines) {
        lines.accept(Component.translatable("tooltip.welvenia.endgame.trial")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    private WelveniaEndgameGear() {
    }
}
