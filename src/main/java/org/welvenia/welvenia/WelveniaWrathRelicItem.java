/*
 * Defines the level 80 relic weapon item, built on netherite sword stats, in two variants chosen
 * by the awakened flag. The flag only changes numbers: attack bonus, durability and the values
 * shown in the tooltip. Using the item in the main hand starts a charge: the server checks first
 * and calls WelveniaWrathRelic.startCharge, while the client just begins the use animation.
 * Releasing it passes the number of ticks held to WelveniaWrathRelic.release on the server.
 */
package org.welvenia.welvenia;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public final class WelveniaWrathRelicItem extends Item
        implements Welvenia.LevelRestrictedEquipment {
    /**
     * Fixed at construction, so the plain and awakened relics must be two separate item instances.
     */
    private final boolean awakened;

    WelveniaWrathRelicItem(Properties properties, boolean awakened) {
        // Awakened gives 17 attack bonus and 3,600 durability, plain gives 15 and 3,200. Both use
        // an attack speed modifier of -3.0.
        super(properties
                .sword(ToolMaterial.NETHERITE, awakened ? 17f : 15f, -3.0f)
                .durability(awakened ? 3_600 : 3_200)
                .fireResistant());
        this.awakened = awakened;
    }

    public boolean awakened() { return awakened; }
    /**
     * Kept equal to the 80 shown by the required-level tooltip line in appendHoverText; change
     * both together.
     */
    @Override public int getRequiredLevel() { return 80; }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Off-hand use is passed on, so only a main-hand relic can charge.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer serverPlayer) {
            // The server refuses with FAIL when either Welvenia.canUseHeldEquipment or
            // WelveniaWrathRelic.canCharge returns false. Then the item is not used and no charge
            // starts.
            if (!Welvenia.canUseHeldEquipment(serverPlayer)
                    || !WelveniaWrathRelic.canCharge(serverPlayer)) {
                return InteractionResult.FAIL;
            }
            WelveniaWrathRelic.startCharge(serverPlayer);
        }
        // Reached on the client without any checks, so the holding animation starts at once. On
        // the server it is reached only after startCharge.
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.SPEAR;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72_000; }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // timeLeft counts down from 72,000, so releasing at 71,960 passes 40 ticks held.
        // Non-player entities and the client side always return false.
        return entity instanceof ServerPlayer player
                && WelveniaWrathRelic.release(player, stack, 72_000 - timeLeft);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
            TooltipDisplay display, Consumer<Component> output,
            TooltipFlag advanced) {
        output.accept(Component.translatable("relic.welvenia.rarity")
                .withStyle(ChatFormatting.GOLD));
        output.accept(Component.translatable(
                        "tooltip.welvenia.required_level",
                        80)
                .withStyle(ChatFormatting.GRAY));
        WelveniaEndgameGear.weaponTooltip(stack, output);
        // The second argument is 12 when awakened and 10 otherwise. The first is always 8.
        output.accept(Component.translatable("relic.welvenia.build",
                        8,
                        awakened ? 12 : 10)
                .withStyle(ChatFormatting.RED));
        output.accept(Component.translatable("relic.welvenia.berserk",
                        awakened ? 20 : 15)
                .withStyle(ChatFormatting.GOLD));
        output.accept(Component.translatable("relic.welvenia.use",
                        awakened ? 16 : 12)
                .withStyle(ChatFormatting.AQUA));
        // An unawakened relic shows the recipe key, an awakened one shows the lore key instead.
        output.accept(Component.translatable(awakened
                        ? "relic.welvenia.awakened_lore"
                        : "relic.welvenia.awaken_recipe")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
