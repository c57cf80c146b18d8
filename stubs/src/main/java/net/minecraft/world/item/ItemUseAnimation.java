// Stand-in for the host's net.minecraft.world.item.ItemUseAnimation (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.item;

public enum ItemUseAnimation {
    NONE,
    EAT,
    DRINK,
    BLOCK,
    BOW,
    TRIDENT,
    CROSSBOW,
    SPYGLASS,
    TOOT_HORN,
    BRUSH,
    BUNDLE,
    SPEAR
}
