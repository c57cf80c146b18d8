// Stand-in for the host's net.minecraft.world.entity.projectile.ProjectileDeflection (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;

/** How a projectile bounces off what it hit; the stand-in only has NONE. */
@FunctionalInterface
public interface ProjectileDeflection {
    ProjectileDeflection NONE = (projectile, hitEntity, random) -> { };

    void deflect(Projectile projectile, Entity hitEntity, net.minecraft.util.RandomSource random);
}
