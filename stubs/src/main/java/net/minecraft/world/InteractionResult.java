// Stand-in for the host's net.minecraft.world.InteractionResult (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world;

public interface InteractionResult {
}
