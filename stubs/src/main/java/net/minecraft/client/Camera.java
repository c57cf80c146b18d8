// Stand-in for the host's net.minecraft.client.Camera (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** The point the world is seen from: the client's camera entity's eyes. */
public class Camera {
    public Entity entity() {
        return Minecraft.getInstance().getCameraEntity();
    }

    public Vec3 position() {
        Entity entity = entity();
        return entity != null ? entity.getEyePosition() : Vec3.ZERO;
    }
}
