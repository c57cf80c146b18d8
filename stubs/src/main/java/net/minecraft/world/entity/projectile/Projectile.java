// Stand-in for the host's net.minecraft.world.entity.projectile.Projectile (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.projectile;

public class Projectile {
}
