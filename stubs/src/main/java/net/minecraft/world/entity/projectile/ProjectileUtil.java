// Stand-in for the host's net.minecraft.world.entity.projectile.ProjectileUtil (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Finds what a projectile hits along its motion this tick: the nearest block, or an entity before it. */
public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Vec3 motion = projectile.getDeltaMovement();
        Level level = projectile.level();
        Vec3 from = projectile.position();
        Vec3 to = from.add(motion);
        HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        EntityHitResult entityHit = getEntityHitResult(level, projectile, from, to,
                projectile.getBoundingBox().expandTowards(motion).inflate(1.0), filter);
        return entityHit != null ? entityHit : hit;
    }

    /** The crosshair's entity: the nearest one (closer than maxDistanceSq) whose box the ray from..to crosses. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter, double maxDistanceSq) {
        double best = maxDistanceSq;
        EntityHitResult result = null;
        for (Entity entity : shooter.level().getEntities(shooter, area, filter)) {
            // Boxes are used as they are in this stub, whereas Minecraft first grows each by the
            // entity's pick radius.
            AABB box = entity.getBoundingBox();
            Optional<Vec3> point = box.contains(from) ? Optional.of(from) : box.clip(from, to);
            if (point.isPresent() && from.distanceToSqr(point.get()) < best) {
                best = from.distanceToSqr(point.get());
                result = new EntityHitResult(entity, point.get());
            }
        }
        return result;
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        EntityHitResult result = null;
        for (Entity entity : level.getEntities(projectile, area, filter)) {
            AABB box = entity.getBoundingBox().inflate(0.3);
            Optional<Vec3> point = box.clip(from, to);
            if (point.isEmpty() && box.contains(from)) point = Optional.of(from);
            if (point.isPresent()) {
                double distance = from.distanceToSqr(point.get());
                if (distance < best) {
                    best = distance;
                    result = new EntityHitResult(entity, point.get());
                }
            }
        }
        return result;
    }
}
