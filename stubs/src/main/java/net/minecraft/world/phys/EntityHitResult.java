// Stand-in for the host's net.minecraft.world.phys.EntityHitResult (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.phys;

public class EntityHitResult {
}
