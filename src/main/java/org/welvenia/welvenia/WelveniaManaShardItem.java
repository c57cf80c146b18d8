/*
 * Implements right-click use of the mana shard. On the server it adds MP, consumes one item
 * outside creative mode, starts a cooldown and plays a chime. It also writes the three tooltip
 * lines.
 */
package org.welvenia.welvenia;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * MP 20을 회복하는 소비형 아이템으로 짧은 재사용 대기시간을 가진다.
 */
public final class WelveniaManaShardItem extends Item {
    private static final int RECOVER_AMOUNT = 20;
    /**
     * 200 ticks is 10 seconds at 20 ticks per second, which matches the tooltip.
     */
    private static final int COOLDOWN_TICKS = 200;

    public WelveniaManaShardItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // This is checked before the side test, so both client and server refuse while the
        // cooldown runs.
        if (player.getCooldowns().isOnCooldown(stack)) {
            return InteractionResult.FAIL;
        }
        // The client reports success without touching MP; the server branch below decides the real
        // outcome.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.SUCCESS;
        }

        int mp = Welvenia.getCurrentMp(serverPlayer);
        // At full MP nothing is consumed and no cooldown starts.
        if (mp >= Welvenia.getMaxMp(serverPlayer)) {
            return InteractionResult.FAIL;
        }

        // Adds 20 without capping here: at 95 of 100 MP it passes 115, so any clamp is left to
        // setCurrentMp.
        Welvenia.setCurrentMp(serverPlayer, mp + RECOVER_AMOUNT);
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        player.getCooldowns().addCooldown(builtInRegistryHolder().key().identifier(), COOLDOWN_TICKS);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.6F, 1.2F);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
            Consumer<Component> output, TooltipFlag flag) {
        // The amount and cooldown in these lines are fixed text and do not follow the constants
        // above.
        output.accept(WelveniaText.component("우클릭: MP 20 회복 · 재사용 10초").withStyle(ChatFormatting.AQUA));
        output.accept(WelveniaText.component("MP가 가득 차면 소모하지 않는다.").withStyle(ChatFormatting.GRAY));
        output.accept(WelveniaText.component("망령의 메아리 지팡이 제작에도 사용한다.").withStyle(ChatFormatting.DARK_GRAY));
    }
}
