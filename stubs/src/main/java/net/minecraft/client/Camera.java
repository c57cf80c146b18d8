// Stand-in for the host's net.minecraft.client.Camera (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** The point the world is seen from: the client's camera entity's eyes. */
public class Camera {
    public Entity entity() {
        return Minecraft.getInstance().getCameraEntity();
    }

    public Vec3 position() {
        Entity entity = entity();
        return entity != null ? entity.getEyePosition() : Vec3.ZERO;
    }

    /** The camera entity's look angles, in degrees (yaw 0 faces +z, pitch > 0 looks down). */
    public float yRot() {
        Entity entity = entity();
        return entity != null ? entity.getYRot() : 0.0F;
    }

    public float xRot() {
        Entity entity = entity();
        return entity != null ? entity.getXRot() : 0.0F;
    }

    /** The way the camera faces, as the host builds it: -z of the view turned to the entity's yaw and pitch. */
    public Quaternionf rotation() {
        return new Quaternionf().rotationYXZ((float) Math.PI - yRot() * Mth.DEG_TO_RAD, -xRot() * Mth.DEG_TO_RAD, 0.0F);
    }
}
