/*
 * Defines the slime gel material item. It has a fixed green name, a stack limit of 64 and a
 * three-line tooltip giving category, description and use, each line in its own style.
 */
package org.welvenia.welvenia;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

public final class WelveniaSlimeGelItem extends Item {
    public WelveniaSlimeGelItem(Properties properties) {
        super(properties.stacksTo(64));
    }

    @Override
    public Component getName(ItemStack stack) {
        // The stack argument is never read, so every stack shows the same green name.
        return WelveniaText.component("슬라임의 점액").withStyle(ChatFormatting.GREEN);
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> tooltipAdder, TooltipFlag flag) {
        // Lines appear in call order: the green category, then the gray description, then the
        // italic dark gray usage note.
        tooltipAdder.accept(WelveniaText.component("일반 재료").withStyle(ChatFormatting.GREEN));
        tooltipAdder.accept(WelveniaText.component("새싹 슬라임의 몸에서 떨어져 나온 말랑한 점액.")
                .withStyle(ChatFormatting.GRAY));
        tooltipAdder.accept(WelveniaText.component("연금술과 초반 제작 재료로 사용할 수 있다.")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
