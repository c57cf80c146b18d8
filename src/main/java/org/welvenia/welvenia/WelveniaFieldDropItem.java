/*
 * An item whose name and tooltip come from fixed strings given at construction, each turned into a
 * component by WelveniaText. The name is coloured with the given ChatFormatting. The tooltip
 * starts with WelveniaSoulEquipment's material lines, then adds the category in gray and the
 * description in dark gray italics.
 */
package org.welvenia.welvenia;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

public final class WelveniaFieldDropItem extends Item {
    private final String displayName;
    private final ChatFormatting nameColor;
    private final String categoryText;
    private final String description;

    public WelveniaFieldDropItem(
            Properties properties,
            String displayName,
            ChatFormatting nameColor,
            String categoryText,
            String description
    ) {
        super(properties);
        this.displayName = displayName;
        this.nameColor = nameColor;
        this.categoryText = categoryText;
        this.description = description;
    }

    @Override
    public Component getName(ItemStack stack) {
        // The stack is ignored, so every stack of this item shows the same name.
        return WelveniaText.component(displayName).withStyle(nameColor);
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            TooltipDisplay display,
            Consumer<Component> tooltip,
            TooltipFlag flag
    ) {
        // The material lines go first, which places them above the category and description lines
        // in the tooltip.
        WelveniaSoulEquipment.materialTooltip(stack, tooltip);
        tooltip.accept(WelveniaText.component(categoryText).withStyle(ChatFormatting.GRAY));
        tooltip.accept(
                WelveniaText.component(description)
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)
        );
    }
}
