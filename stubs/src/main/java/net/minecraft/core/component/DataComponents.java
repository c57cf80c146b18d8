// Stand-in for the host's net.minecraft.core.component.DataComponents (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core.component;

public class DataComponents {
}
