// Stand-in for the host's net.minecraft.world.item.component.TooltipDisplay (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.item.component;

public class TooltipDisplay {
}
