// Stand-in for the host's net.minecraft.world.entity.projectile.arrow.Arrow (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.projectile.arrow;

public class Arrow {
}
