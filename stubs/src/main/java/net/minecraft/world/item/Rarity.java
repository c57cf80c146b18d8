// Stand-in for the host's net.minecraft.world.item.Rarity (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.item;

import java.util.Locale;

import net.minecraft.ChatFormatting;

public enum Rarity {
    COMMON(ChatFormatting.WHITE),
    UNCOMMON(ChatFormatting.YELLOW),
    RARE(ChatFormatting.AQUA),
    EPIC(ChatFormatting.LIGHT_PURPLE);

    private final ChatFormatting color;

    Rarity(ChatFormatting color) {
        this.color = color;
    }

    public ChatFormatting color() { return color; }

    public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
}
