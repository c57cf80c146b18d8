// Stand-in for the host's net.neoforged.neoforge.event.EventHooks (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.event;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

/** Helpers through which the host posts its events. */
public final class EventHooks {
    private EventHooks() {
    }

    /** Posts {@link ProjectileImpactEvent}; returns true when a listener cancelled the impact. */
    public static boolean onProjectileImpact(Projectile projectile, HitResult ray) {
        return NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, ray)).isCanceled();
    }
}
