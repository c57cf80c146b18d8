// Stand-in for the host's net.minecraft.core.dispenser.DispenseItemBehavior (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core.dispenser;

public interface DispenseItemBehavior {
}
