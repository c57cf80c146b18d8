// Stand-in for the host's net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrowableItemProjectile {
}
