// Stand-in for the host's net.minecraft.world.level.block.Blocks (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.block;

public class Blocks {
}
