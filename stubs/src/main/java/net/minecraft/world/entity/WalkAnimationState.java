// Stand-in for the host's net.minecraft.world.entity.WalkAnimationState (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity;

/** The limb swing of a walking entity, read by models. */
public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void setSpeed(float speed) { this.speed = speed; }

    public void update(float targetSpeed, float factor, float scale) {
        this.speedOld = speed;
        this.speed += (targetSpeed - speed) * factor;
        this.position += speed * scale;
    }

    public float speed() { return speed; }
    public float speed(float partialTick) { return speedOld + (speed - speedOld) * partialTick; }
    public float position() { return position; }
    public float position(float partialTick) { return position - speed * (1.0F - partialTick); }
    public boolean isMoving() { return speed > 1.0E-5F; }
}
