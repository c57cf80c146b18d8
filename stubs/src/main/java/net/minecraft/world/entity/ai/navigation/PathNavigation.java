// Stand-in for the host's net.minecraft.world.entity.ai.navigation.PathNavigation (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Pathfinding is not simulated: the navigation only remembers where the mob was sent. */
public class PathNavigation {
    protected final Mob mob;
    private Vec3 target;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speedModifier = speed;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
    }

    public void stop() {
        this.target = null;
    }

    public boolean isDone() { return target == null; }
    public boolean isInProgress() { return target != null; }
    public Vec3 getTargetPos() { return target; }
    public double getSpeedModifier() { return speedModifier; }
    public void setSpeedModifier(double speed) { this.speedModifier = speed; }

    public void tick() {
    }
}
