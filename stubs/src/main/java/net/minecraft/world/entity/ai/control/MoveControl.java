// Stand-in for the host's net.minecraft.world.entity.ai.control.MoveControl (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Remembers the wanted position; movement itself is not simulated. */
public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    private boolean hasWanted;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.hasWanted = true;
    }

    public boolean hasWanted() { return hasWanted; }
    public double getSpeedModifier() { return speedModifier; }

    public void tick() {
        hasWanted = false;
    }
}
