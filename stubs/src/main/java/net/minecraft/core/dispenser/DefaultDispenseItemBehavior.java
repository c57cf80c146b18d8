// Stand-in for the host's net.minecraft.core.dispenser.DefaultDispenseItemBehavior (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core.dispenser;

public class DefaultDispenseItemBehavior {
}
