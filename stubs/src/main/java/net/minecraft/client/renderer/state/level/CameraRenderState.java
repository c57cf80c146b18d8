// Stand-in for the host's net.minecraft.client.renderer.state.level.CameraRenderState (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Where the camera is this frame and which way it faces. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public boolean initialized;
    public Quaternionf orientation = new Quaternionf();
    public float xRot;
    public float yRot;
}
